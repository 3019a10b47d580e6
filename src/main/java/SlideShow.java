/*
 * Plays the configured logo slides in order, one drawSlide call per frame. Each slide is loaded
 * once and then shown either as a still image for its configured time, or as an animation that
 * plays through and then waits. After the last slide, control goes to GameCanvas.leaveTitle. The
 * index, loaded and kinds arrays carry progress between calls, and nextSlide is the only place
 * index moves.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideShow {
    private Image image;
    private Animator animation;
    private String[] paths;
    private short[] durations;
    private int[] colors;
    private byte[] kinds;
    private boolean[] loaded;
    private byte index;
    private long startTime;
    private boolean timerStarted;

    /**
     * Takes the slide lists from ConfigStore; with no logos, paths stays null and drawSlide leaves
     * at once.
     */
    public SlideShow() {
        if (ConfigStore.logos != null) {
            this.paths = ConfigStore.logos;
            this.durations = ConfigStore.logoTimes;
            this.colors = ConfigStore.logoBgColors;
            this.kinds = new byte[this.paths.length];
        }

        if (this.paths != null) {
            this.loaded = new boolean[this.paths.length];
        }

    }

    public final void drawSlide(Graphics graphics) {
        // Without configured slides the show ends at once.
        if (this.paths == null) {
            GameCanvas.instance.leaveTitle();
            return;
        }

        graphics.setColor(0);
        // The background is black when no colour is configured for this slide.
        if (this.colors != null && this.index < this.colors.length) {
            graphics.setColor(this.colors[this.index]);
        }

        graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        // Load the current slide once: 1 = still image, 2 = animation
        if (!this.loaded[this.index]) {
            // A path with any other extension leaves the kind at 0 and falls straight through to
            // the next slide.
            if (this.paths[this.index].toLowerCase().endsWith(".gf") || this.paths[this.index].toLowerCase().endsWith(".png")) {
                this.image = GraphicsUtil.loadImage(null, this.paths[this.index], -1);
                this.startTime = System.currentTimeMillis();
                this.kinds[this.index] = 1;
            } else if (this.paths[this.index].toLowerCase().endsWith(".av")) {
                this.animation = new Animator();
                this.animation.load(this.paths[this.index], "pics", -1);
                this.animation.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
                this.kinds[this.index] = 2;
            }

            this.loaded[this.index] = true;
        }

        if (this.kinds[this.index] == 1) {
            if (this.image == null) {
                this.nextSlide();
                return;
            }

            graphics.drawImage(this.image, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            // The wait counts from the first painted frame, not from loading, so a slow load does
            // not shorten the slide.
            if (!this.timerStarted) {
                this.startTime = System.currentTimeMillis();
                this.timerStarted = true;
                return;
            }

            if (System.currentTimeMillis() - this.startTime < this.slideTime()) {
                return;
            }
        } else if (this.kinds[this.index] == 2) {
            if (this.animation == null) {
                this.nextSlide();
                return;
            }

            this.animation.paint(graphics);
            // The animation advances every third frame until the last frame of sequence 0;
            // reaching the end of the current sequence restarts the wait timer.
            if (this.animation.getFrameIndex() < this.animation.getFrameCount(0) - 1) {
                if (GameCanvas.instance.frameCounter % 3 == 0) {
                    this.animation.nextFrame(false);
                }

                if (this.animation.getFrameIndex() >= this.animation.getCurrentFrameCount() - 1) {
                    this.startTime = System.currentTimeMillis();
                    return;
                }

                return;
            }

            // Once the animation is done, it stays on its last frame for slideTime ms before
            // moving on.
            if (System.currentTimeMillis() - this.startTime < this.slideTime()) {
                return;
            }
        }

        this.nextSlide();
    }

    /**
     * The wait of the current slide in ms; 0 when logoTime lists no value for it.
     */
    private short slideTime() {
        return this.durations != null && this.index < this.durations.length ? this.durations[this.index] : 0;
    }

    private void nextSlide() {
        // Moving on clears timerStarted so the next image restarts its own wait; at the last slide
        // the index stays put and leaveTitle is called.
        if (this.index < this.paths.length - 1) {
            ++this.index;
            this.timerStarted = false;
        } else {
            GameCanvas.instance.leaveTitle();
        }

    }
}
