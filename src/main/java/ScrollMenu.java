/*
 * Holds Widget cells and draws them in one of two ways. paint draws a scrolling grid or one-column
 * list, and paintRow draws a single row centred on the cursor that slides one cell at a time. The
 * constructor fits whole cells of pitch plus gap into the requested box and aligns the trimmed
 * box. moveCursor and setCursor change the cursor, and paint then moves scrollOffset so the
 * cursor's row stays in view. Callers read the current choice through the selected accessors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget cells drawn either as a grid (paint) or as a centred horizontal strip (paintRow);
 * cursor is the selected index, scrollOffset the first visible row.
 */
public final class ScrollMenu {
	private byte kind;
	private Image arrowImage;

	public short originX;
	public short originY;
	public short cellWidth;
	private short cellHeight;
	private short cellGapX;
	private short cellGapY;
	public short columnWidth;
	public short rowHeight;
	public byte visibleRows;/*真实可见数*/
	private byte columns;
	private short scrollOffset;
	private short cursor;
	private boolean focused;
	private boolean visible;
	private boolean countsShown;
	private boolean namesShown;
	private Widget[] items;
	/**
	 * The slide direction is 0 when idle, and 2 or 5 while a slide runs. slideOffset counts the
	 * pixels moved so far.
	 */
	private byte slideDirection;
	private short slideOffset;

	/**
	 * Kinds 0, 1 and 3 are a one-column list, kind 2 a grid. The pitch argument is the
	 * item pitch in pixels (rowHeight) and gap the space between: height 100, gap 4, pitch 20 gives
	 * 4 visible rows in a 92-pixel box.
	 */
	public ScrollMenu(byte kind, int originX, int originY, int width, int height, int gap, int pitch, int align) {
		this.kind = kind;

		this.arrowImage = GraphicsUtil.loadImage(this.arrowImage, "/sys/arrow_h.png", 1);

		switch (kind) {
			case 3:
			case 0:
			case 1:
				this.cellGapX = 0;
				this.cellGapY = (short) gap;
				this.cellWidth = (short) width;
				this.cellHeight = ScrollMenu.trimmedLength(height, gap, pitch);
				this.columns = 1;
				this.visibleRows = ScrollMenu.fitCount(height, gap, pitch);
				this.columnWidth = this.cellWidth;
				this.rowHeight = (short) pitch;
				break;

			case 2:
				this.cellGapX = (short) gap;
				this.cellGapY = (short) gap;
				// A grid fits cells along its width as well. For example, width 100, gap 4 and
				// pitch 20 give 4 columns in 92 pixels, and columnWidth becomes the pitch rather
				// than the box width.
				this.cellWidth = ScrollMenu.trimmedLength(width, gap, pitch);
				this.cellHeight = ScrollMenu.trimmedLength(height, gap, pitch);
				this.columns = ScrollMenu.fitCount(width, gap, pitch);
				this.visibleRows = ScrollMenu.fitCount(height, gap, pitch);
				this.columnWidth = (short) pitch;
				this.rowHeight = (short) pitch;
				BaseScreen.loadChooseRect();
				// Grids start out visible, while the list kinds stay hidden until setVisible is
				// called.
				this.visible = true;
				break;
		}

		// The trimmed size is passed, not the requested one, so alignment applies to the fitted
		// box.
		int[] offset = GraphicsUtil.alignPosition(this.cellWidth, this.cellHeight, originX, originY, width, height,
				align);
		this.originX = (short) offset[0];
		this.originY = (short) offset[1];
		this.focused = true;
	}

	public final void addTexts(String[] texts) {
		if (texts != null) {
			for (byte i = 0; i < texts.length; i++) {
				// Each text becomes a Button with id, value and count 0 and no image.
				this.addItem(0, 0, 0, texts[i], null, null);
			}
		}

	}

	public final void addItem(int id, int value, int count, String text, byte[] imageData, Image image) {
		Widget widget = new Button(this, id, value, count, text, imageData, image);
		this.addEntry(widget);
	}

	public final void addEntry(Widget widget) {
		// The array grows by one with a full copy on each add. items is therefore null until the
		// first add and never an empty array, and clearItems restores null.
		if (this.items == null) {
			this.items = new Widget[1];
		} else {
			Widget[] widgets = new Widget[this.items.length + 1];
			System.arraycopy(this.items, 0, widgets, 0, this.items.length);
			this.items = widgets;
		}

		this.items[this.items.length - 1] = widget;
	}

	public final void clearItems() {
		this.items = null;
		this.cursor = 0;
	}

	public final void setFocused(boolean focused) {
		if (this.focused != focused)
			this.focused = focused;
	}

	public final short getScrollOffset() {
		return this.scrollOffset;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final void showCounts() {
		this.countsShown = true;
	}

	public final void setNamesShown(boolean namesShown) {
		this.namesShown = namesShown;
	}

	// 按键移动光标: 2/5 左右移动一项, 1/6 上下移动一行; wrap 为真时首尾循环
	public final void moveCursor(int direction, boolean wrap) {
		// Direction 2 steps back one item. At index 0 it jumps to the last item only when wrap is
		// set.
		if (direction == 2) {
			if (this.items != null) {
				if (this.cursor > 0) {
					this.cursor--;
					return;
				}
				if (wrap)
					this.cursor = (short) (this.items.length - 1);
			}
			return;
		}
		if (direction == 5) {
			if (this.items != null) {
				if (this.cursor < this.items.length - 1) {
					this.cursor++;
					return;
				}
				if (wrap)
					this.cursor = 0;
			}
			return;
		}
		// Moves up a row when possible; on the first row it steps back one item instead. For
		// example, with 3 columns, cursor 4 goes to 1 and cursor 2 goes to 1.
		if (direction == 1) {
			if (this.items != null) {
				if (this.cursor >= this.columns) {
					this.cursor -= this.columns;
					return;
				}
				if (this.cursor > 0) {
					this.cursor--;
					return;
				}
				if (wrap)
					this.cursor = (short) (this.items.length - 1);
			}
			return;
		}
		if (direction == 6) {
			if (this.items != null) {
				// For example, with 7 items and 3 columns, cursor 3 goes to 6 and cursor 5 steps
				// to 6. Cursor 6 is the last item and wraps to 0 only when wrap is set.
				if (this.cursor < this.items.length - this.columns) {
					this.cursor += this.columns;
					return;
				}
				if (this.cursor + 1 <= this.items.length - 1) {
					this.cursor++;
					return;
				}
				if (wrap)
					this.cursor = 0;
			}
		}
	}

	// 网格方式绘制, 保证光标所在行可见
	public final void paint(Graphics g) {
		if (this.itemCount() > 0) {
			// scrollOffset changes only here, while painting. For example, with 4 visible rows,
			// offset 0 and the cursor on row 6, the offset becomes 3.
			if (this.cursor / this.columns < this.scrollOffset)
				this.scrollOffset = (short) (this.cursor / this.columns);
			if (this.cursor / this.columns > this.scrollOffset + this.visibleRows - 1)
				this.scrollOffset = (short) (this.cursor / this.columns - this.visibleRows + 1);

			// Draws at most visibleRows complete rows, starting with the first cell of the row at
			// scrollOffset.
			for (int i = this.scrollOffset * this.columns; i < this.items.length
					&& i < this.scrollOffset * this.columns + this.visibleRows * this.columns; i++) {
				int x = this.originX + (this.columnWidth + this.cellGapX) * (i % this.columns);
				int y = this.originY + (i - this.scrollOffset * this.columns) / this.columns
						* (this.rowHeight + this.cellGapY);
				this.items[i].draw(g, x, y, this.focused && this.cursor == i);
			}

			// Rounds up to whole rows, so 7 items in 3 columns make 3 rows.
			byte rowCount = (byte) (this.itemCount() / this.columns + (this.itemCount() % this.columns > 0 ? 1 : 0));
			// 上方或下方还有内容时绘制箭头
			if (this.scrollOffset > 0) {
				// The arrow image holds two frames stacked vertically; frame 0 sits above the box
				// and frame 1 below it.
				Utils.drawFrame(g, this.arrowImage, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 2, 0,
						this.originX + this.cellWidth / 2, this.originY - 2 - GameCanvas.instance.blinkPhase, Graphics.BOTTOM | Graphics.HCENTER);
			}
			// The lower arrow appears while rows remain below the window. For example, 3 rows with
			// 2 visible and offset 0 shows it.
			if (this.scrollOffset < rowCount - this.visibleRows) {
				Utils.drawFrame(g, this.arrowImage, this.arrowImage.getWidth(), this.arrowImage.getHeight() / 2, 1,
						this.originX + this.cellWidth / 2,
						this.originY + this.cellHeight + 2 + GameCanvas.instance.blinkPhase, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The debug outline is drawn even when there are no items.
		CheatForm.drawDebugRect(g, this.originX, this.originY, this.cellWidth, this.cellHeight);
	}

	// 横向滚动方式绘制, 光标项居中, 并推进滑动动画
	public final void paintRow(Graphics g) {
		if (this.itemCount() > 0) {
			for (byte i = 0; i < this.itemCount(); i++) {
				// Draws the cursor plus columns/2 + 1 items on each side, positioned relative to
				// cursor so the cursor cell is centred.
				if (i >= this.cursor - this.columns / 2 - 1 && i <= this.cursor + this.columns / 2 + 1) {
					// For example, with cursor 5, columnWidth 40 and gap 0, item 6 is drawn at
					// originX + cellWidth/2 - 20 + 40, one cell right of the centred cursor.
					this.items[i].draw(g, this.originX + this.cellWidth / 2 - this.columnWidth / 2
							+ (this.columnWidth + this.cellGapX) * (i - this.cursor), this.originY,
							this.focused && this.cursor == i);
				}
			}
			// 每帧移动 10 像素, 移满一格后更新光标
			if (this.slideDirection != 0) {
				if (this.slideDirection == 2) {
					// During a slide originX itself shifts, carrying every cell. Direction 2 moves
					// them right and 5 moves them left.
					this.originX += 10;
					this.slideOffset += 10;
				} else if (this.slideDirection == 5) {
					this.originX -= 10;
					this.slideOffset -= 10;
				}
				// Once the shift covers one cell pitch, the cursor steps with wrapping, originX is
				// moved back by the accumulated offset, and focus returns. For example, with a
				// pitch of 44, five frames reach 50, so the row moves back 50 pixels as the cursor
				// advances.
				if (Math.abs(this.slideOffset) >= this.columnWidth + this.cellGapX) {
					this.cursor = (short) GraphicsUtil.stepIndex(this.cursor, this.items.length - 1,
							this.slideDirection, true);
					this.slideDirection = 0;
					this.originX -= this.slideOffset;
					this.slideOffset = 0;
					this.setFocused(true);
				}
			}
		}
		CheatForm.drawDebugRect(g, this.originX, this.originY, this.cellWidth, this.cellHeight);
	}

	public final boolean isIdle() {
		return this.slideDirection == 0;
	}

	// 开始向左(2)或向右(5)的滑动动画
	public final void slide(int direction) {
		// A slide starts only when idle, with items present and a step that would change the
		// cursor. Focus is dropped so no cell is highlighted during the slide.
		if (this.items != null && this.isIdle() && (direction == 2 || direction == 5)
				&& (short) GraphicsUtil.stepIndex(this.cursor, this.items.length - 1, direction, true) != this.cursor) {
			this.setFocused(false);
			this.slideDirection = (byte) direction;
		}
	}

	/**
	 * These return the selected widget's getValue and getCount, not the cursor; with no selection they
	 * give 0, selectedId -1 and selectedText null.
	 */
	public final short selectedValue() {
		return this.items != null && this.cursor < this.items.length
		        ? this.items[this.cursor].getValue() : 0;
	}

	public final int selectedCount() {
		return this.items != null && this.cursor < this.items.length
		        ? this.items[this.cursor].getCount() : 0;
	}

	public final int selectedId() {
		return this.items != null && this.cursor < this.items.length
		        ? this.items[this.cursor].getId() : -1;
	}

	public final String selectedText() {
		return this.items != null && this.cursor < this.items.length
		        ? this.items[this.cursor].getText() : null;
	}

	public final int itemCount() {
		return this.items != null ? this.items.length : 0;
	}

	public final void setCursor(int n) {
		// The value is cast to short first, then clamped. For example, with 5 items, -3 becomes 0
		// and 9 becomes 4; with no items the cursor is 0.
		this.cursor = (short) n;
		if (this.items != null) {
			if (this.cursor < 0)
				this.cursor = 0;
			if (this.cursor > this.items.length - 1)
				this.cursor = (short) (this.items.length - 1);
		} else {
			this.cursor = 0;
		}

	}

	public final short getCursor() {
		return this.cursor;
	}

	public static short trimmedLength(int length, int gap, int pitch) {
		// Removes the remainder that is not a whole pitch plus gap. For example, length 50, gap 2
		// and pitch 10 give 50 - 52%12 = 46, which is four 10-pixel cells and three gaps.
		return (short) (length - (length + gap) % (pitch + gap));
	}

	private static byte fitCount(int length, int gap, int pitch) {
		// Adding one gap to the length accounts for there being one gap fewer than cells. For
		// example, 52 / 12 gives 4.
		return (byte) ((length + gap) / (pitch + gap));
	}

    /**
     * These package-level static readers expose private state to other classes.
     */
    static byte getKind(ScrollMenu menu) {
        return menu.kind;
    }

    static boolean isVisibleState(ScrollMenu menu) {
        return menu.visible;
    }

    static boolean areCountsShown(ScrollMenu menu) {
        return menu.countsShown;
    }

    static boolean areNamesShown(ScrollMenu menu) {
        return menu.namesShown;
    }
}
