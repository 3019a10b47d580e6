/*
 * Draws one menu entry in one of three styles chosen by the owning ScrollMenu's kind: 0 is a plain
 * text row, 1 is a framed text row with an optional image, and 2 is an icon cell that can also
 * show an overlay image, a count and a name. The owner supplies the column, cell and row sizes and
 * the display flags. The constructor caches the icon's pixel size, which only the kind 2 layout
 * uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Button implements Widget {
	private final ScrollMenu owner;
	private int id;
	private String text;
	private byte[] icon;
	private Image image;
	private short value;
	private short count;
	private byte iconSize;

	public Button(ScrollMenu owner, int id, int value, int count, String text, byte[] icon, Image image) {
		this.owner = owner;
		this.id = id;
		// Value and count are narrowed to short, so ints outside the short range wrap.
		this.value = (short) value;
		this.count = (short) count;
		this.text = text;
		this.icon = icon;
		this.image = image;
		if (icon != null) {
			// The first icon byte is a set id. Its position in iconSetIds selects the pixel size
			// from iconSizes, so the id must be present in that list.
			int index = GameData.indexOfByte(GameData.iconSetIds, icon[0]);
			iconSize = GameData.iconSizes[index];
		}
	}

	@Override
	public final int getId() {
		return id;
	}

	@Override
	public final short getValue() {
		return value;
	}

	@Override
	public final short getCount() {
		return count;
	}

	@Override
	public final String getText() {
		return text;
	}

	@Override
	public final void draw(Graphics g, int x, int y, boolean focused) {
		// A kind other than 0, 1 or 2 draws nothing at all.
		if (ScrollMenu.getKind(owner) == 0) {
			int bgColor = 1055008;
			int textColor = 6456990;
			int outlineColor = 2504256;
			int selectedOutlineColor = 6456990;
			int offset = 0;
			if (focused) {
				bgColor = 10274526;
				textColor = 12779331;
				outlineColor = 3491679;
				selectedOutlineColor = 3491679;
				offset = 2;
			}

			// Draw background
			g.setColor(bgColor);
			// Focus widens the fill by offset on each side: it starts 2 pixels left and is 4
			// pixels wider. It leaves a 1-pixel gap above and below, so neighbouring rows stay
			// apart.
			g.fillRect(x - offset, y + 1, owner.columnWidth + (offset << 1), owner.rowHeight - 2);

			// Draw text centered
			GraphicsUtil.drawTextOutlined(g, text, x + owner.cellWidth / 2, y, textColor, outlineColor,
					selectedOutlineColor, Graphics.TOP | Graphics.HCENTER);

		} else if (ScrollMenu.getKind(owner) == 1) {
			int bgColor = 1055008;
			int borderColor = 6123136;
			int textColor = 6456990;
			int outlineColor = 6456990;
			if (focused) {
				bgColor = 10274526;
				borderColor = 12779331;
				textColor = 12779331;
				outlineColor = 3491679;
			}

			// Fill background
			g.setColor(bgColor);
			g.fillRect(x, y, owner.columnWidth, owner.rowHeight);

			// Draw border
			g.setColor(borderColor);
			GraphicsUtil.drawRectFrame(g, x, y, owner.columnWidth, owner.rowHeight);

			// Draw text centered
			GraphicsUtil.drawTextOutlined(g, text, x + owner.cellWidth / 2, y + (owner.rowHeight - Utils.lineHeight) / 2,
					textColor, 3491679, outlineColor, Graphics.TOP | Graphics.HCENTER);

			// Draw icon if present
			if (image != null) {
				// The image shares the text's top, which is (rowHeight - lineHeight) / 2 below y.
				// For a rowHeight of 30 and a lineHeight of 16 that is y + 7, placed 5 pixels in
				// from the left.
				g.drawImage(image, x + 5, y + (owner.rowHeight - Utils.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
			}

		} else if (ScrollMenu.getKind(owner) == 2) {
			if (!focused) {
				g.setColor(4150385);
				g.fillRect(x, y, owner.columnWidth, owner.rowHeight);
			} else {
				g.setColor(10274526);
				g.fillRect(x, y, owner.columnWidth, owner.rowHeight);
				// The choose rectangle is drawn around the focused cell only while the owner
				// reports the visible state.
				if (ScrollMenu.isVisibleState(owner))
					BaseScreen.drawChooseRect(g, x + owner.columnWidth / 2, y + owner.rowHeight / 2);
			}

			BaseScreen.drawIconAt(g, icon, x + owner.columnWidth / 2, y + owner.rowHeight / 2,
					3, focused);
			// The overlay is anchored bottom-right at the centre plus iconSize / 2 + 1, so it
			// covers the icon's lower-right corner. For example, a centre of (20, 20) with
			// iconSize 16 gives (29, 29).
			if (image != null)
				g.drawImage(
						image,
						x + owner.columnWidth / 2 + iconSize / 2 + 1,
						y + owner.rowHeight / 2 + iconSize / 2 + 1,
						Graphics.BOTTOM | Graphics.RIGHT);
			// The count sits 2 pixels below the icon's bottom edge.
			if (ScrollMenu.areCountsShown(owner)) {
				GraphicsUtil.drawNumberSprite(g, (byte) 1, this.count, x + owner.columnWidth / 2,
						y + owner.rowHeight / 2 + iconSize / 2 + 2, Graphics.TOP | Graphics.HCENTER);
			}
			// The name appears only under the focused cell, 5 pixels below the row, outside the
			// cell's own area.
			if (ScrollMenu.areNamesShown(owner) && focused) {
				GraphicsUtil.drawTextColored(g, text, x + owner.columnWidth / 2, y + owner.rowHeight + 5,
						16448250, 2373186,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
}
