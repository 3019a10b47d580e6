/*
 * Draws a block of wrapped text inside a FormPanel; update must run before draw. update places the
 * label at the form's margin and current offset, wraps the text to the inner width and sets the
 * height from the line count. draw then paints each stored line in white.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A text row of a FormPanel that cannot take focus; the text wraps to the form's width.
 */
final class Label extends Sprite {
    private String text;
    private String[] lines;

    public Label(String text) {
        super(false);
        this.text = text == null ? "" : text;
    }

    public final void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        for (int i = 0; lines != null && i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * Utils.lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Laid out like FormButton and InputField: one row at the form's cursor, as tall as its lines. */
    public final void update(FormPanel form) {
        this.grid = form;
        x = form.getMarginX();
        y = (short) (form.getMarginY() + form.getOffsetY());
        width = (short) (form.getWidth() - (form.getMarginX() << 1));
        lines = Utils.wrapText(text, null, width);
        height = (short) (lines.length * Utils.lineHeight);
    }
}
