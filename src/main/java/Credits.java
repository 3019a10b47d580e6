/*
 * Scrolls text lines from /data/chapter.txt up a black screen, placing each line from the time
 * elapsed since show. While lines is set the credits are showing; paint clears it when the last
 * line has passed the top and lets the script go on, so the credits end only while paint keeps
 * being called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * End credits for the script command "Người-sản-xuất": the credit lines of /data/chapter.txt
 * (chapter1 content, the same text the in-game menu's "Người-sản-xuất" page shows) roll up over a
 * black screen. When the last line has left the top, the credits close and the waiting script
 * line moves on (advance 0). GameScreen draws them over the scene.
 */
public final class Credits {
    /** Milliseconds per pixel of scrolling. */
    private static final int SCROLL_TIME = 30;
    /**
     * Null when the credits are not showing.
     */
    private static String[] lines;
    /**
     * Time of show; the scroll position depends on it alone, not on the frame rate.
     */
    private static long startTime;

    private Credits() {
    }

    public static void show() {
        lines = Utils.splitSection(Utils.extractSection(Utils.readText("/data/chapter.txt"), "chapter1:", "chapter1End"), "content:", "contentEnd", "\r\n");
        startTime = System.currentTimeMillis();
        // When the section is missing nothing is shown and the script continues at once.
        if (lines == null) {
            GameCanvas.instance.gameScreen.scriptEngine.advance(0);
        }
    }

    public static boolean isShowing() {
        return lines != null;
    }

    public static void paint(Graphics g) {
        if (lines != null) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            g.setColor(0xFFFFFF);
            g.setFont(Utils.font);
            // The first line starts at the bottom edge and rises one pixel every 30 ms: on a
            // 240-pixel screen it is at 140 after 3 seconds.
            int top = GameCanvas.instance.screenHeight - (int) ((System.currentTimeMillis() - startTime) / SCROLL_TIME);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], GameCanvas.instance.screenWidth / 2, top + i * Utils.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            // Once the bottom of the last line is above 0 the credits close and the waiting script
            // line moves on.
            if (top + lines.length * Utils.lineHeight < 0) {
                lines = null;
                GameCanvas.instance.gameScreen.scriptEngine.advance(0);
            }
        }
    }
}
