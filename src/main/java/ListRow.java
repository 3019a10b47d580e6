/*
 * Paints one row of ScoreManager's rank table, chosen by the index given at construction. The
 * Widget accessors return only fixed zero or null values, so draw holds all the behavior.
 */
import javax.microedition.lcdui.Graphics;

final class ListRow implements Widget {
    private byte index;

    public ListRow(byte index) {
        this.index = index;
    }

    public final int getId() {
        return 0;
    }

    public final short getValue() {
        return 0;
    }

    public final short getCount() {
        return 0;
    }

    public final String getText() {
        return null;
    }

    public final void draw(Graphics g, int x, int y, boolean selected) {
        byte category;
        // Column 0 of the row picks the background color. Categories 1, 2 and 3 each get their own
        // shade, and any other value gets the default one.
        if ((category = Utils.categoryOf(ScoreManager.getRankRows()[index][0])) == 1) {
            g.setColor(6184542);
        } else if (category == 2) {
            g.setColor(3947580);
        } else if (category == 3) {
            g.setColor(2960685);
        } else {
            g.setColor(1973790);
        }

        g.fillRect(x, y, ScoreManager.getRankList().columnWidth, ScoreManager.getRankList().rowHeight);
        if (ScoreManager.isRegistered() && category == ScoreManager.getMyRank()) {
            g.setColor(12796225);
        } else {
            g.setColor(16777215);
        }

        // Right-aligned, so the rank ends at x+15.
        g.drawString(ScoreManager.getRankRows()[index][0], x + 15, y, Graphics.TOP | Graphics.RIGHT);
        // Column 2 is shown unless it is exactly "0", in which case column 1 is used. The text
        // starts one "999 " width in, which leaves room for a three-digit rank.
        g.drawString(ScoreManager.getRankRows()[index][2].equals("0") ? ScoreManager.getRankRows()[index][1] : ScoreManager.getRankRows()[index][2], x + Utils.font.stringWidth("999 "), y, Graphics.TOP | Graphics.LEFT);
        g.drawString(ScoreManager.getRankRows()[index][3], GameCanvas.instance.screenWidth - x - 10, y, Graphics.TOP | Graphics.RIGHT);
    }
}
