/*
 * Shows a single top-up page whose only action is a payment request through BaseScreen.pay with
 * ShopItems.topUp. The page is built either from the hub or from a script. The script constructor
 * only sets fromScript, which decides whether render redraws the message box on top and where the
 * right soft key goes. When a script opened the page, leaving closes the screen first and only
 * then advances the script engine, so the script resumes after the page is gone.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Mall / top-up page (hub entry 4, "Thương thành", and the target of the script command "Gửi").
 * The confirm key or the left soft key pays for a top-up (ShopItems.topUp) through BaseScreen.pay,
 * whose billing stand-in answers unpaid. The right soft key leaves: back to the hub, or, when a
 * script opened the page, out of it and on to the next script line.
 */
public final class TopUpPage extends BaseScreen {
    /** Billing stand-in answer: false (unpaid) unless a test sets it. Read by BaseScreen.pay. */
    static boolean paid;

    /** True when a script opened the page and waits for it to close. */
    private boolean fromScript;
    private int margin = 4;
    private int topY = 11;

    /**
     * The info bar label is set once here; render never changes it.
     */
    public TopUpPage() {
        infoLabel.setText("Nạp tiền");
    }

    /** Opened by a script ("Gửi type"); nothing is sold, so type is not used. */
    public TopUpPage(byte type) {
        this();
        fromScript = true;
    }

    /** Nothing is bought, so there are no purchase counters to clear after a save. */
    public static void resetCounters() {
    }

    public final void render(Graphics g) {
        // The box reaches from topY to 5 pixels above the info bar.
        paintMenuBox(g, margin, topY, GameCanvas.instance.screenWidth - (margin << 1), GameCanvas.instance.screenHeight - topY - getInfoBarSpace() - 5);
        g.setColor(16777215);
        // The line is centred horizontally, its baseline on the middle of the area above the info
        // bar.
        g.drawString("Nạp tiền vào trò chơi", GameCanvas.instance.screenWidth / 2, (GameCanvas.instance.screenHeight - getInfoBarSpace()) / 2, Graphics.BASELINE | Graphics.HCENTER);
        drawTitle(g);
        drawInfoBar(g, (byte) 4);
        // A page a script opened is drawn after the canvas's message box, so the billing answer
        // is drawn again on top of it.
        if (fromScript) {
            MessageBox.paint(g);
        }
    }

    public final void onKey(int keyCode) {
        // Key 8 and the left soft key both pay.
        if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
            pay(ShopItems.topUp);
        } else if (keyCode == KeyMap.softRightCode) {
            if (fromScript) {
                leaveScreen();
                GameCanvas.instance.gameScreen.scriptEngine.advance(0);
            } else {
                // Screen 5 is the hub, the same target TaskPanel uses.
                setScreen((byte) 5);
            }
        }
    }
}
