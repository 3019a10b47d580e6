/*
 * Rows live in an array that grows by one on each append, and each row is placed once from
 * offsetY, the running cursor, so rows must be appended top to bottom after clear(). Drawing
 * shifts the rows up by scrollY inside a clip that leaves the soft-key bar free at the bottom, and
 * pointer presses add scrollY back so they hit the same rows. While message is set, keys and
 * presses only close an alert, and a status blocks all input until the caller replaces or clears
 * it. Every action goes to the single listener with the row or backButton as its source.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The one-column form LoginScreen draws: rows (Label, InputField, FormButton) laid out top to bottom
 * as they are appended, a focused row moved with up/down, soft-key labels, and one message line
 * (an alert closed by any key, or a status shown while a request is under way).
 */
final class FormPanel {
    private static final int MARGIN_X = 6;
    private static final int MARGIN_Y = 6;
    private static final int ROW_GAP = 4;

    private final MIDlet midlet;
    private final short width;
    private final short height;
    private ActionListener listener;
    private Sprite[] rows;
    /**
     * -1 while no row has focus; setFocus then has no old row to unfocus.
     */
    private int focus = -1;
    private short offsetY; // y of the next row, below the top margin
    /**
     * How far the rows are scrolled up, in pixels; scrollBy keeps it between 0 and the amount the
     * content overruns the view.
     */
    private int scrollY;
    private int lastPointerY;
    private final FormButton backButton = new FormButton("Quay lại");
    String message;
    boolean alert;

    public FormPanel(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        this.width = (short) width;
        this.height = (short) height;
    }

    public final void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    public final Sprite getBackButton() {
        return backButton;
    }

    public final short getMarginX() {
        return MARGIN_X;
    }

    public final short getMarginY() {
        return MARGIN_Y;
    }

    public final short getOffsetY() {
        return offsetY;
    }

    public final short getWidth() {
        return width;
    }

    /**
     * Leaves the listener and the alert flag alone; with message null the flag has no effect until
     * the next showAlert or showStatus.
     */
    public final void clear() {
        rows = null;
        focus = -1;
        offsetY = 0;
        scrollY = 0;
        message = null;
    }

    /** Lays the row out at the cursor and moves the cursor below it; the first focusable row gets focus. */
    public final void append(Sprite s) {
        // update must run before the cursor moves, because the row reads getOffsetY() for its own
        // y.
        s.update(this);
        // Copies into an array one longer, so the last appended row is always the last element.
        Sprite[] grown = new Sprite[rows == null ? 1 : rows.length + 1];
        if (rows != null) {
            System.arraycopy(rows, 0, grown, 0, rows.length);
        }
        grown[grown.length - 1] = s;
        rows = grown;
        // Example: with offsetY 0, a 20-high row moves the cursor to 24, so the next row starts 4
        // pixels below it.
        offsetY = (short) (offsetY + s.getHeight() + ROW_GAP);
        if (focus < 0 && s.isVisible()) {
            setFocus(grown.length - 1);
        }
    }

    public final void showAlert(String text) {
        message = text;
        alert = true;
    }

    public final void showStatus(String text) {
        message = text;
        alert = false;
    }

    /**
     * The soft-key bar is one text line plus 4 pixels high; the rows get the rest of the height.
     */
    private int barHeight() {
        return Utils.lineHeight + 4;
    }

    private int viewHeight() {
        return height - barHeight();
    }

    private void setFocus(int index) {
        if (focus >= 0 && focus < rows.length) {
            rows[focus].setFocused(false);
        }
        focus = index;
        rows[focus].setFocused(true);
        // scroll so the focused row is in view
        Sprite s = rows[focus];
        // Scrolls down so the row's bottom plus the gap meets the view's bottom; e.g. a row at y
        // 150, 20 high, in a 100-high view gives scrollY = 150 + 20 + 4 - 100 = 74.
        if (s.getY() + s.getHeight() + ROW_GAP > scrollY + viewHeight()) {
            scrollY = s.getY() + s.getHeight() + ROW_GAP - viewHeight();
        }
        // Checked second, so a row taller than the view ends up showing its top rather than its
        // bottom.
        if (s.getY() - MARGIN_Y < scrollY) {
            scrollY = s.getY() - MARGIN_Y;
        }
    }

    private void scrollBy(int dy) {
        // max is how far the content (top margin plus cursor) overruns the view; when the rows
        // fit, max is negative and the later clamp to 0 wins.
        int max = MARGIN_Y + offsetY - viewHeight();
        scrollY += dy;
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /** Moves the focus to the next focusable row in direction step; scrolls when there is none. */
    private void moveFocus(int step) {
        Sprite[] r = rows;
        // Walks away from the current focus one row at a time and stops at either end of the
        // array.
        for (int i = focus + step; r != null && i >= 0 && i < r.length; i += step) {
            if (r[i].isVisible()) {
                setFocus(i);
                return;
            }
        }
        // With no focusable row that way, scrolls by one text line instead, so rows past the last
        // focusable one can still be brought into view.
        scrollBy(step * Utils.lineHeight);
    }

    private void fire(Sprite s) {
        if (listener != null && s != null) {
            listener.handleAction(s);
        }
    }

    public final void handleKey(int code) {
        if (message != null) {
            // an alert closes on any key; while a status is shown the form waits for the answer
            if (alert) {
                message = null;
            }
            return;
        }
        // 1 moves up and 6 down; 8 or the left soft key fires the focused row, whatever kind of
        // row it is.
        if (code == 1) {
            moveFocus(-1);
        } else if (code == 6) {
            moveFocus(1);
        } else if (code == 8 || code == KeyMap.softLeftCode) {
            if (focus >= 0) {
                fire(rows[focus]);
            }
        } else if (code == KeyMap.softRightCode) {
            // backButton is never appended, laid out or drawn here; it only serves as the action
            // source for the right soft key.
            fire(backButton);
        }
    }

    public final void handlePress(int px, int py) {
        // Stored even when the press is swallowed, so a drag that follows scrolls from this point.
        lastPointerY = py;
        if (message != null) {
            // Any press acts like key 8, which closes an alert and is ignored under a status.
            handleKey(8);
            return;
        }
        // A press on the soft-key bar maps to the left or right soft key by the half of the width
        // it lands in.
        if (py >= viewHeight()) {
            handleKey(px < width / 2 ? KeyMap.softLeftCode : KeyMap.softRightCode);
            return;
        }
        Sprite[] r = rows;
        for (int i = 0; r != null && i < r.length; i++) {
            // Rows are laid out in content space, so the screen y is shifted by scrollY before the
            // hit test.
            if (r[i].isVisible() && r[i].containsPoint(px, py + scrollY)) {
                setFocus(i);
                fire(r[i]);
                return;
            }
        }
    }

    public final void handleDrag(int py) {
        // Dragging up (py falling) scrolls the content up; e.g. moving from 200 to 180 adds 20 to
        // scrollY, clamped by scrollBy.
        scrollBy(lastPointerY - py);
        lastPointerY = py;
    }

    public final void draw(Graphics g) {
        g.setFont(Utils.font);
        g.setClip(0, 0, width, height);
        g.setColor(0x2A2620);
        g.fillRect(0, 0, width, height);
        Sprite[] r = rows;
        g.setClip(0, 0, width, viewHeight());
        // Rows draw in content coordinates; the translate is undone right after, so the bar and
        // message box use screen coordinates.
        g.translate(0, -scrollY);
        for (int i = 0; r != null && i < r.length; i++) {
            r[i].draw(g);
        }
        g.translate(0, scrollY);
        g.setClip(0, 0, width, height);
        // soft-key bar
        g.setColor(0x3E3830);
        g.fillRect(0, viewHeight(), width, barHeight());
        g.setColor(0xFFFFFF);
        // The left label reads Chọn when idle, OK for an alert, and is blank while a status blocks
        // input.
        g.drawString(message == null ? "Chọn" : (alert ? "OK" : ""), 3, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        if (message == null) {
            g.drawString("Quay lại", width - 3, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (message != null) {
            String[] lines = Utils.wrapText(message, "|", width - 4 * MARGIN_X);
            // The box is centred in the view area, not the full height; e.g. 2 lines of 16 give
            // boxH 44 and, in a 280-high view, boxY 118.
            int boxH = lines.length * Utils.lineHeight + 2 * MARGIN_Y;
            int boxY = (viewHeight() - boxH) / 2;
            g.setColor(0);
            g.fillRect(MARGIN_X, boxY, width - 2 * MARGIN_X, boxH);
            g.setColor(0xFFBD43);
            g.drawRect(MARGIN_X, boxY, width - 2 * MARGIN_X - 1, boxH - 1);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], width / 2, boxY + MARGIN_Y + i * Utils.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
