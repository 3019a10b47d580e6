/*
 * Draws a panel that pops open. The constructor builds a list of rectangles that ends in the
 * target rect, and each paint call draws the current one and then steps to the next until the
 * last. isFinished reports when stepping has stopped, and reset clears the state so that paint
 * draws nothing.
 */
import javax.microedition.lcdui.Graphics;

final class JumpBgRect {
    private byte style;
    private byte frame;
    private int[][] rects;
    private boolean animating;
    private boolean active;

    public JumpBgRect(int style, int x, int y, int width, int height, int anchor) {
        if (!this.active) {
            int[][] steps = null;
            // anchor matches Graphics anchors: 3 HCENTER|VCENTER, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM,
            // 20 LEFT|TOP, 24 RIGHT|TOP. Two rects grow from that point. Other values skip
            // straight to the last two.
            if (anchor == 3) {
                steps = Utils.append(Utils.append(steps, new int[]{x + width * 3 / 8, y + height * 3 / 8, width / 4, height / 4}), new int[]{x + width / 4, y + height / 4, width / 2, height / 2});
            } else if (anchor == 36) {
                steps = Utils.append(Utils.append(steps, new int[]{x, y + height * 3 / 4, width / 4, height / 4}), new int[]{x, y + height / 2, width / 2, height / 2});
            } else if (anchor == 40) {
                steps = Utils.append(Utils.append(steps, new int[]{x + width * 3 / 4, y + height * 3 / 4, width / 4, height / 4}), new int[]{x + width / 2, y + height / 2, width / 2, height / 2});
            } else if (anchor == 20) {
                steps = Utils.append(Utils.append(steps, new int[]{x, y, width / 4, height / 4}), new int[]{x, y, width / 2, height / 2});
            } else if (anchor == 24) {
                steps = Utils.append(Utils.append(steps, new int[]{x + width * 3 / 4, y, width / 4, height / 4}), new int[]{x + width / 2, y, width / 2, height / 2});
            }
            // The anchored steps, if any, are followed by an overshoot rect and then the exact
            // rect. For x=10, y=20, w=40, h=40 and anchor 20, the list is {10,20,10,10},
            // {10,20,20,20}, {7,14,46,46}, {10,20,40,40}.
            int[][] sequence = Utils.append(Utils.append(steps, new int[]{x - 3, y - 6, width + 6, height + 6}), new int[]{x, y, width, height});
            this.style = (byte) style;
            this.frame = 0;
            this.rects = sequence;
            this.animating = true;
            this.active = true;
        } else {
            System.out.println("C\u00f3 JumpBgRect \u0111ang t\u1ea1i bi\u1ec3u hi\u1ec7n!");
        }
    }

    public final void paint(Graphics graphics) {
        if (this.active) {
            GraphicsUtil.drawPanel(graphics, this.style, this.rects[this.frame][0], this.rects[this.frame][1], this.rects[this.frame][2], this.rects[this.frame][3]);
            if (this.animating) {
                // The last rect is drawn before animating is cleared, so with 4 rects the fourth
                // call draws it and isFinished turns true. Later calls keep drawing that last
                // rect.
                if (this.frame < this.rects.length - 1) {
                    this.frame += 1;
                    return;
                }
                this.animating = false;
            }
        }
    }

    public final boolean isFinished() {
        if (!this.animating) {
            return true;
        }
        return false;
    }

    /**
     * Stops all drawing, since paint requires active.
     */
    public final void reset() {
        this.style = 0;
        this.animating = false;
        this.frame = 0;
        this.rects = null;
        this.active = false;
    }
}
