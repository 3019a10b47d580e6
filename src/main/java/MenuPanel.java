/*
 * Builds a centred popup list sized to its longest option, then paints and steers it. The
 * constructor measures the options and creates the ScrollMenu and its JumpBgRect frame. paint
 * shows the frame growing in before the list appears, and key handling only moves the list's
 * cursor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Small popup list of text options centred on the screen, drawn like ChatDialog's choice box: a
 * JumpBgRect panel that grows in, then a kind-0 ScrollMenu inside it. The owner reads the choice
 * with getSelected and acts on it.
 */
final class MenuPanel {
    private JumpBgRect panel;
    private ScrollMenu list;

    MenuPanel(String[] options) {
        int widest = 0;
        for (int i = 0; i < options.length; i++) {
            widest = Math.max(widest, Utils.font.stringWidth(options[i]));
        }
        // One text line per option plus 5 px padding on every side.
        int w = Math.min(widest + 40, GameCanvas.instance.screenWidth - 6);
        int h = Utils.lineHeight * options.length + 10;
        int x = (GameCanvas.instance.screenWidth - w) / 2;
        int y = (GameCanvas.instance.screenHeight - h) / 2;
        this.list = new ScrollMenu((byte) 0, x + 5, y + 5, w - 10, h - 10, 0, Utils.lineHeight, Graphics.TOP | Graphics.HCENTER);
        this.list.addTexts(options);
        this.panel = new JumpBgRect(3, x, y, w, h, 3);
    }

    /** The list shows once the panel has finished growing. */
    void paint(Graphics g) {
        this.panel.paint(g);
        if (this.panel.isFinished()) {
            this.list.paint(g);
        }
    }

    /** Keys 1 and 6 move the selection, wrapping at the ends. */
    void handleKey(int key) {
        if (key == 1 || key == 6) {
            this.list.moveCursor(key, true);
        }
    }

    /** Same as handleKey (Formation's name for it). */
    void setSelected(int key) {
        handleKey(key);
    }

    String getSelected() {
        return this.list.selectedText();
    }
}
