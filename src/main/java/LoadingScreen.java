/*
 * Holds the load's progress percentage and paints it as a centred bar on a black screen. The
 * loader thread writes progress while paint reads it. Step mode stays on once it is enabled.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The screen shown while SceneScreen.loadScene runs on the loader thread: a progress bar the load
 * advances through setProgress (0-100). In step mode (slow debug mode) the percentage is printed
 * under the bar, so each slow step can be followed.
 */
public final class LoadingScreen {
    private int progress;
    private boolean stepMode;

    public final void setProgress(int percent) {
        this.progress = percent;
    }

    public final void enableStepMode() {
        this.stepMode = true;
    }

    public final void paint(Graphics g) {
        int w = GameCanvas.instance.screenWidth;
        int h = GameCanvas.instance.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int barW = w * 2 / 3;
        int barX = (w - barW) / 2;
        int barY = h / 2;
        g.setColor(0xFFFFFF);
        g.drawString("\u0110ang t\u1ea3i...", w / 2, barY - 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRect(barX, barY, barW, 6);
        // The fill sits 2 px inside the frame. On a 240 px screen the bar is 160 px wide, so 50%
        // fills (157 * 50) / 100 = 78 px.
        g.fillRect(barX + 2, barY + 2, (barW - 3) * this.progress / 100, 3);
        if (this.stepMode) {
            g.drawString(this.progress + "%", w / 2, barY + 10, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
