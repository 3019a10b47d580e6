/*
 * Base for positioned screen elements: subclasses draw themselves and update from a FormPanel,
 * visibility is fixed at construction, and containsPoint tests a 1 by 1 rect at the point against
 * the element's bounds.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    protected short x;
    protected short y;
    protected short width;
    protected short height;
    private boolean visible;
    protected FormPanel grid;
    protected boolean focused;

    public Sprite(boolean shown) {
        visible = shown;
    }

    public abstract void draw(Graphics g);

    public abstract void update(FormPanel content);

    public final boolean containsPoint(int px, int py) {
        return Utils.rectsIntersect(x, y, width, height, px, py, 1, 1);
    }

    public final short getY() {
        return y;
    }

    public final short getHeight() {
        return height;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setFocused(boolean flag) {
        focused = flag;
    }
}
