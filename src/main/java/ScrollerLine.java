/*
 * A single wrapped line that reads its placement and colours from its owner. paint first advances
 * the typing counter, then places the line by its anchor within the owner's view width and draws
 * runs of same-coloured characters, outlined for type 2 and plain otherwise. colorAt reads the
 * owner's marker arrays on every call, so marker changes show on the next paint. Typing is driven
 * from outside: the constructor sets shown from the owner's mode, start begins typing, and
 * setTyping(false) completes the line.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One wrapped line of an ItemScroller. Type 1 is plain text, type 2 outlined text. Colour markers
 * of the owner whose segment id matches recolour their character ranges; positions count from the
 * start of the segment, and this line starts at startOffset in it. In the owner's reveal modes (3
 * and 4) the line types itself out one character per paint after start().
 */
final class ScrollerLine {
  private final ItemScroller owner;
  private final byte entryType;
  private final String text;
  private final int anchor;
  private final int textColor;
  private final int outlineColor;
  private final byte segmentId;
  private final short startOffset;
  /** Characters shown so far. */
  private int shown;
  private boolean typing;

  /** Height of the line in pixels. */
  int height;

  ScrollerLine(ItemScroller owner, byte entryType, String text, int anchor, int textColor, int outlineColor, byte segmentId, short startOffset) {
    this.owner = owner;
    this.entryType = entryType;
    this.text = text;
    this.anchor = anchor;
    this.textColor = textColor;
    this.outlineColor = outlineColor;
    this.segmentId = segmentId;
    this.startOffset = startOffset;
    // The height is fixed at one font line when the line is built.
    this.height = Utils.lineHeight;
    // Outside the reveal modes the whole line shows at once.
    byte mode = ItemScroller.getMode(owner);
    if (mode != 3 && mode != 4) {
      this.shown = text.length();
    }
  }

  /** Start typing the line out. */
  void start() {
    // A line that is already complete, as in non-reveal modes, never starts typing.
    this.typing = this.shown < this.text.length();
  }

  boolean isDone() {
    return this.shown >= this.text.length();
  }

  /** false stops typing and shows the whole line. */
  void setTyping(boolean typing) {
    this.typing = typing;
    if (!typing) {
      this.shown = this.text.length();
    }
  }

  /** Draw the shown part at (x, y), placed inside the owner's view width by the anchor. */
  void paint(Graphics g, int x, int y) {
    if (this.typing) {
      // One character per paint: a 10-character line takes 10 paints to appear.
      ++this.shown;
      if (this.shown >= this.text.length()) {
        this.typing = false;
      }
    }
    // In a reveal mode before start, shown is 0 and nothing is drawn.
    if (this.shown <= 0) {
      return;
    }
    int lineX = x;
    int width = ItemScroller.getViewWidth(this.owner);
    if ((this.anchor & Graphics.HCENTER) != 0) {
      // The position uses the full text width even while typing, so the text does not shift as it
      // appears: a view 200 px wide and text 120 px wide gives x + 40.
      lineX = x + (width - Utils.font.stringWidth(this.text)) / 2;
    } else if ((this.anchor & Graphics.RIGHT) != 0) {
      lineX = x + width - Utils.font.stringWidth(this.text);
    }
    // Draw runs of equal colour from left to right.
    int from = 0;
    while (from < this.shown) {
      int color = colorAt(from);
      int to = from + 1;
      // colorAt is called for each character, scanning all markers each time.
      while (to < this.shown && colorAt(to) == color) {
        ++to;
      }
      String part = this.text.substring(from, to);
      // Each run starts after the width of all text before it, so the runs line up as the whole
      // string would.
      int partX = lineX + Utils.font.substringWidth(this.text, 0, from);
      if (this.entryType == 2) {
        GraphicsUtil.drawTextColored(g, part, partX, y, color, this.outlineColor, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(color);
        g.drawString(part, partX, y, Graphics.TOP | Graphics.LEFT);
      }
      from = to;
    }
  }

  /** Colour of character i of this line: a matching marker's colour, else the text colour. */
  private int colorAt(int i) {
    byte[] ids = ItemScroller.getMarkerSegments(this.owner);
    short[] positions = ItemScroller.getMarkerPositions(this.owner);
    byte[] lengths = ItemScroller.getMarkerLengths(this.owner);
    int[] colors = ItemScroller.getMarkerColors(this.owner);
    // With startOffset 20 and i 3, pos is 23; a marker at 21 with length 5 covers 21–25, so its
    // colour is used.
    int pos = this.startOffset + i;
    for (int m = 0; ids != null && m < ids.length; m++) {
      // The first matching marker wins over any later ones that overlap it.
      if (ids[m] == this.segmentId && pos >= positions[m] && pos < positions[m] + lengths[m]) {
        return colors[m];
      }
    }
    return this.textColor;
  }
}
