/*
 * Holds a field's raw text and a rendered copy, draws it as a one-line box inside a FormPanel, and
 * hands editing to an InputForm screen. setText builds displayText from the mode: mode 0 shows the
 * text, mode 1 shows one asterisk per character, and any other mode shows only the leading space.
 * update must run before draw or open, because it sets grid and the box geometry from the panel.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class InputField
        extends Sprite {

    private String hintText;
    private String text;
    private byte mode;
    private String displayText;

    public InputField(byte mode, String text, String hint) {
        super(true);
        this.mode = mode;
        setText(text);
        this.hintText = hint;
    }

    public final void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        if (focused) {
            g.setColor(0xFFBD43);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x3E3830);
        g.drawString(" " + displayText, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A null value is stored as empty text, so getText does not return null once the constructor
     * has run.
     */
    public final void setText(String newText) {
        if (newText == null) {
            newText = "";
        }
        this.text = newText;
        StringBuffer buf;
        (buf = new StringBuffer()).append(" ");
        if (mode == 0) {
            buf.append(newText);
        } else if (mode == 1) {
            // one mask character per input character, after the leading space
            while (buf.length() < newText.length() + 1) {
                buf.append("*");
            }
        }
        displayText = buf.toString();
    }

    public final String getText() {
        return this.text;
    }

    public final void open() {
        Display.getDisplay(grid.getMidlet()).setCurrent(new InputForm(this));
    }

    /**
     * Spans the panel width minus both margins, is one line high, and sits at the panel's current
     * vertical offset.
     */
    public final void update(FormPanel grid) {
        this.grid = grid;
        x = grid.getMarginX();
        y = (short) (grid.getMarginY() + grid.getOffsetY());
        width = (short) (grid.getWidth() - (grid.getMarginX() << 1));
        height = Utils.lineHeight;
    }

    static String getHintText(InputField self) {
        return self.hintText;
    }

    static String getRawText(InputField self) {
        return self.text;
    }
}
