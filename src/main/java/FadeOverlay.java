import javax.microedition.lcdui.Graphics;

/**
 * Bars at the top and bottom of the screen. start() grows them 2 pixels per draw up to barHeight,
 * and close() shrinks them. barsSignal is sent once when they are fully grown and again when
 * they are gone, and the instance is then dropped.
 */
public final class FadeOverlay {
    private final byte barHeight = (byte)(GameCanvas.instance.screenHeight / 8); // Fixed height of fade bars
    private short currentHeight; // Current fade height
    private boolean opening = true; // True while the bars grow
    private boolean fullyShown; // Set once the bars are fully shown
    private static FadeOverlay instance; // Singleton instance

    private FadeOverlay() {
    }

    // Render fade overlay on screen
    public static void draw(Graphics graphics) {
        if (instance != null) {
            FadeOverlay overlay = instance;

            // Handle fade state
            if (overlay.opening) {
                // Heights grow in steps of 2, so an odd barHeight is overshot by 1. With
                // screenHeight 320, barHeight is 40 and is reached after 20 draws.
                if (overlay.currentHeight < overlay.barHeight) {
                    overlay.currentHeight = (short)(overlay.currentHeight + 2); // Grow bars
                } else if (!overlay.fullyShown) {
                    GameCanvas.instance.gameScreen.barsSignal.send(0);
                    overlay.fullyShown = true;
                }
            } else if (overlay.currentHeight > 0) {
                overlay.currentHeight = (short)(overlay.currentHeight - 2); // Shrink bars
            } else {
                GameCanvas.instance.gameScreen.barsSignal.send(0);
                FadeOverlay.instance = null; // Destroy instance
            }

            // Draw top and bottom black bars
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, overlay.currentHeight);
            graphics.fillRect(0, GameCanvas.instance.screenHeight - overlay.currentHeight, 
                GameCanvas.instance.screenWidth, overlay.currentHeight);
        }
    }

    // Start opening fade effect
    public static void start() {
        // Calling this while an overlay is active restarts it from height 0.
        FadeOverlay.instance = new FadeOverlay();
    }

    // Close fade effect
    public static void close() {
        // Needs a prior start(); with no instance this throws NullPointerException.
        FadeOverlay.instance.opening = false;
    }
}
