import javax.microedition.lcdui.Graphics;

/**
 * A rect sequence drawn one step per paint, ending on the target rect.
 */
final class JumpBgRect {
    private byte index;
    private byte frame;
    private int[][] rects;
    private boolean visible;
    private boolean disposed;

    public JumpBgRect(int value1, int value2, int value3, int value4, int value5, int value6) {
        if (!this.disposed) {
            int[][] array0 = null;
            // value6 matches Graphics anchors: 3 HCENTER|VCENTER, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM,
            // 20 LEFT|TOP, 24 RIGHT|TOP. Two rects grow from that point. Other values skip
            // straight to the last two.
            if (value6 == 3) {
                array0 = Utils.append(Utils.append(array0, new int[]{value2 + value4 * 3 / 8, value3 + value5 * 3 / 8, value4 / 4, value5 / 4}), new int[]{value2 + value4 / 4, value3 + value5 / 4, value4 / 2, value5 / 2});
            } else if (value6 == 36) {
                array0 = Utils.append(Utils.append(array0, new int[]{value2, value3 + value5 * 3 / 4, value4 / 4, value5 / 4}), new int[]{value2, value3 + value5 / 2, value4 / 2, value5 / 2});
            } else if (value6 == 40) {
                array0 = Utils.append(Utils.append(array0, new int[]{value2 + value4 * 3 / 4, value3 + value5 * 3 / 4, value4 / 4, value5 / 4}), new int[]{value2 + value4 / 2, value3 + value5 / 2, value4 / 2, value5 / 2});
            } else if (value6 == 20) {
                array0 = Utils.append(Utils.append(array0, new int[]{value2, value3, value4 / 4, value5 / 4}), new int[]{value2, value3, value4 / 2, value5 / 2});
            } else if (value6 == 24) {
                array0 = Utils.append(Utils.append(array0, new int[]{value2 + value4 * 3 / 4, value3, value4 / 4, value5 / 4}), new int[]{value2 + value4 / 2, value3, value4 / 2, value5 / 2});
            }
            // Overshoot rect, 3 wider on each side and 6 taller at the top, then the target.
            // Anchor 3 at 0,0,80,40 gives (30,15,20,10), (20,10,40,20), (-3,-6,86,46),
            // (0,0,80,40).
            int[][] array = Utils.append(Utils.append(array0, new int[]{value2 - 3, value3 - 6, value4 + 6, value5 + 6}), new int[]{value2, value3, value4, value5});
            this.index = (byte) value1;
            this.frame = 0;
            this.rects = array;
            this.visible = true;
            this.disposed = true;
        } else {
            System.out.println("C\u00f3 JumpBgRect \u0111ang t\u1ea1i bi\u1ec3u hi\u1ec7n!");
        }
    }

    /**
     * Advances one rect per call. After the last, the target keeps being drawn until reset.
     */
    public final void paint(Graphics graphics) {
        if (this.disposed) {
            GraphicsUtil.drawPanel(graphics, this.index, this.rects[this.frame][0], this.rects[this.frame][1], this.rects[this.frame][2], this.rects[this.frame][3]);
            if (this.visible) {
                if (this.frame < this.rects.length - 1) {
                    this.frame += 1;
                    return;
                }
                this.visible = false;
            }
        }
    }

    public final boolean isFinished() {
        if (!this.visible) {
            return true;
        }
        return false;
    }

    /**
     * Stops all drawing, since paint requires disposed.
     */
    public final void reset() {
        this.index = 0;
        this.visible = false;
        this.frame = 0;
        this.rects = null;
        this.disposed = false;
    }
}
