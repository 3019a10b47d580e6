/*
 * All state is static, so the game has one black screen, and show, hold, hide and describe only
 * set fields while paint does the rest each frame. The timeout is checked in paint, so a timed
 * screen clears on the first frame drawn at or after startTime plus duration. Paint also consumes
 * the advance flag and calls advance(0) on the current script runner once per set, even when
 * nothing is showing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The scripts' black screen with centred white text ("Màn-hình-đen", "Nghỉ-ngơi",
 * "Giữ-màn-hình-đen", "Hết-màn-hình-đen", "Đổi-màn-hình-đen", "Đặc-tả"). A shown screen stays for
 * its time, then clears; a held one stays until hide(). The waiting script line moves on
 * (advance 0) when a timed screen clears, once a held screen has been drawn, and once it is
 * hidden. "|" breaks the text into lines. GameScreen draws it over the scene.
 */
public final class Fader {
    /** How long a close-up ("Đặc-tả": title and text) stays, in ms. */
    private static final int DESCRIBE_TIME = 3000;
    private static boolean showing;
    private static String text;
    private static long startTime;
    /** Time on screen in ms, or -1 while held. */
    private static int duration;
    /**
     * Set when the waiting script line may move on; paint clears it before calling advance(0), so
     * each event advances the script once.
     */
    private static boolean advancePending;

    private Fader() {
    }

    public static void show(String message, int ms) {
        showing = true;
        text = message;
        startTime = System.currentTimeMillis();
        duration = ms;
    }

    public static void hold(String message) {
        show(message, -1);
        // Set now, so the script moves on after the first frame that draws the held screen while
        // the screen itself stays up.
        advancePending = true;
    }

    public static void hide() {
        showing = false;
        text = null;
        advancePending = true;
    }

    public static void setText(String message) {
        text = message;
    }

    public static void describe(String title, String message) {
        show(title + "|" + message, DESCRIBE_TIME);
    }

    public static boolean isShowing() {
        return showing;
    }

    public static void paint(Graphics g) {
        if (showing) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            if (text != null) {
                String[] lines = Utils.wrapText(text, "|", GameCanvas.instance.screenWidth - 20);
                // Centres the text block vertically; e.g. a 320-high screen with 3 lines of 16
                // gives y = (320 - 48) / 2 = 136.
                int y = (GameCanvas.instance.screenHeight - lines.length * Utils.lineHeight) / 2;
                g.setColor(0xFFFFFF);
                g.setFont(Utils.font);
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], GameCanvas.instance.screenWidth / 2, y + i * Utils.lineHeight, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // A duration of -1 fails the first test, so a held screen never times out; e.g.
            // show(text, 2000) clears on the first frame at least 2000 ms later.
            if (duration >= 0 && System.currentTimeMillis() - startTime >= duration) {
                showing = false;
                text = null;
                advancePending = true;
            }
        }
        if (advancePending) {
            advancePending = false;
            GameCanvas.instance.gameScreen.scriptEngine.advance(0);
        }
    }
}
