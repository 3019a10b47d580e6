/*
 * Draws one line of colored text that scrolls horizontally inside a clip when it is wider than its
 * box, pausing at each end. draw both paints the text and advances the scroll, so the animation
 * runs at the rate draw is called.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollingLabel {
    private short x;
    private short y;
    private short width;
    private short height;
    private String text;
    private int textColor;
    private int backColor;
    private int alignFlags;
    private int widthDiff;
    private int offset;
    private byte pauseFrames;

    public ScrollingLabel(String label, int x, int y, int width, int height, int textColor, int backColor, int alignFlags) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.setText(label);
        this.height = (short) height;
        this.textColor = textColor;
        this.backColor = backColor;
        this.alignFlags = alignFlags;
    }

    public final void setText(String label) {
        // Scroll state resets only when the text actually changes, so calling setText every frame
        // with the same string keeps the animation running.
        if (text == null || !text.equals(label)) {
            widthDiff = 0;
            offset = 0;
            pauseFrames = 20;
            text = label;
            int fullWidth;
            if ((fullWidth = Utils.font.stringWidth(label)) > width) {
                widthDiff = fullWidth - width;
            }

        }
    }

    public final void draw(Graphics g) {
        if (text != null) {
            if (widthDiff <= 0) {
                // Text that fits is drawn only for LEFT (4) or HCENTER (1) alignment, and HCENTER
                // draws at x plus half the width; other flags draw nothing.
                if ((alignFlags & 4) == 4) {
                    GraphicsUtil.drawTextColored(g, text, x, y, textColor, backColor, alignFlags);
                    return;
                }

                if ((alignFlags & 1) == 1) {
                    GraphicsUtil.drawTextColored(g, text, x + width / 2, y, textColor, backColor, alignFlags);
                    return;
                }
            } else {
                GraphicsUtil.pushClip(g, x, y, width, height);
                GraphicsUtil.drawTextColored(g, text, x - offset, y, this.textColor, this.backColor, 20);
                GraphicsUtil.popClip(g);
                // Example with widthDiff 30: the label waits 20 frames, moves 1 pixel per frame
                // for 30 frames, waits 20 frames at the end, then jumps back to offset 0 and waits
                // again.
                if (offset >= widthDiff) {
                    if (pauseFrames < 20) {
                        ++pauseFrames;
                        return;
                    }

                    offset = 0;
                    return;
                }

                if (pauseFrames > 0) {
                    --pauseFrames;
                    return;
                }

                ++offset;
            }

        }
    }
}
