import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The Class ItemScroller.
 */
public final class ItemScroller {

  /** The mode. */
  private byte mode; // 2: autoscroll, 3: reveal, 4: show all
  
  /** The origin x. */
  private int originX;
  
  /** The origin y. */
  private int originY;
  
  /** The view width. */
  private int viewWidth;
  
  /** The view height. */
  private int viewHeight;
  
  /** The padding. */
  private byte padding;
  
  /** The visible count. */
  private byte visibleCount;
  
  /** The content height. */
  private int contentHeight;
  
  /** The scroll offset. */
  private int scrollOffset;
  
  /** The started. */
  private boolean started; // Used to initialize items before rendering starts
  
  /** The entry counter. */
  private byte entryCounter; // Per-text segment ID (0, 1, ...)
  
  /** The marker segments. */
  private byte[] markerSegments; // Text segment ID per style marker
  
  /** The marker positions. */
  private short[] markerPositions; // Position of style marker (character index)
  
  /** The marker lengths. */
  private byte[] markerLengths; // Length of styled text
  
  /** The marker colors. */
  private int[] markerColors; // Color for styled segment
  
  /** The bouncing. */
  private boolean bouncing; // Auto-scroll state
  
  /** The last tick time. */
  private long lastTickTime;
  
  /** The current item. */
  private ScrollerLine currentItem; // Used in reveal mode
  
  /** The current index. */
  private byte currentIndex; // Index of current item
  
  /** The last visible index. */
  private byte lastVisibleIndex; // Last visible element index (limited by range capacity)
  
  /** The advancing. */
  private boolean advancing; // Guard while skipping the reveal
  
  /** The reached end. */
  private boolean reachedEnd;
  
  /** The items. */
  private Vector items;

  // Mode 2: autoscroll
  // Mode 3: reveal by typing
  // Mode 4: show all (scroll down one row if last line is reached)
  /**
   * Instantiates a new item scroller.
   *
   * @param mode the mode
   * @param x the x
   * @param y the y
   * @param width the width
   * @param height the height
   * @param padding the padding
   */
  public ItemScroller(byte mode, int x, int y, int width, int height, int padding) {
    // Padding is taken off every side: x and y move in by it, and width and height shrink by twice
    // it. With height 100, padding 5 and lineHeight 15, viewHeight is 90 and visibleCount is 6.
    this.mode = mode;
    this.padding = (byte) padding;
    this.originX = x + this.padding;
    this.originY = y + this.padding;
    this.viewWidth = width - (this.padding << 1);
    this.viewHeight = height - (this.padding << 1);
    this.visibleCount = (byte)(viewHeight / Utils.lineHeight);
    this.items = new Vector();
  }

  /**
   * Entry type 1; the last two colour arguments are fixed at 0xFFFFFF and 0.
   */
  public final void addText(String text, String delimiter, int anchor) {
    addEntry((byte) 1, text, delimiter, anchor, 0xFFFFFF, 0);
  }

  public final void addColoredText(String text, String delimiter, int anchor, int textColor, int outlineColor) {
    addEntry((byte) 2, text, delimiter, anchor, textColor, outlineColor);
  }

  /**
   * Each call forms one segment. Its markers and its lines all carry the current entryCounter,
   * which is incremented only at the end.
   */
  private void addEntry(byte entryType, String text, String delimiter, int anchor, int textColor, int outlineColor) {
    // nothing to add
    if ((text == null) || text.equals("") || (viewWidth <= 0)) {
      return;
    }
    StringBuffer strBuff;
    int i = 0;
    int markerStart;
    int markerEnd;
    byte segmentId = entryCounter;

    String plainText = text;

    // Strip styled segments (inline markers like <0xRRGGBBtext>) and record them
    while ((i < plainText.length() - 1) && (plainText.indexOf("<0x", i) != -1)) {
      // A marker is "<0x", six hex digits, the styled text, then ">". The 9-character prefix and
      // the ">" are cut out, 10 characters in all. For "<0xAAD0E5120>" at 0, markerEnd is 12, the
      // recorded length is 3 ("120") and "0xAAD0E5" goes to parseHex.
      markerStart = plainText.indexOf("<0x", i);
      markerEnd = plainText.indexOf(">", markerStart);

      this.markerSegments = Utils.append(this.markerSegments, segmentId);
      this.markerPositions = Utils.append(this.markerPositions, markerStart);
      this.markerLengths = Utils.append(this.markerLengths, markerEnd - markerStart - 10 + 1);
      this.markerColors = Utils.append(this.markerColors, Utils.parseHex(plainText.substring(markerStart + 1, markerStart + 9)));
      strBuff = new StringBuffer();
      strBuff.append(plainText.substring(0, markerStart));
      strBuff.append(plainText.substring(markerStart + 9, markerEnd));
      strBuff.append(plainText.substring(markerEnd + 1, plainText.length()));
      plainText = strBuff.toString();
      // Resume just after the styled text in the shortened string, which is markerEnd - 9.
      i = markerEnd - 10 + 1;
    }

    // Shift marker positions past the delimiters that precede them
    if ((delimiter != null) && (this.markerPositions != null) && (plainText.indexOf(delimiter) != -1)) {
      // Collect every delimiter index, then add the last index of the text as an end mark.
      int searchFrom = 0;
      int[] breaks = null;
      while (searchFrom < plainText.length() - 1) {
        if (plainText.indexOf(delimiter, searchFrom) == -1) {
          break;
        }

        breaks = Utils.append(breaks, plainText.indexOf(delimiter, searchFrom));

        searchFrom = breaks[breaks.length - 1] + 1;
      }

      breaks = Utils.append(breaks, plainText.length() - 1);

      // Each marker of this segment moves left by one for every delimiter before it, so positions
      // count characters without delimiters. With a delimiter at 2 and a marker at 5, the marker
      // becomes 4. Markers of earlier segments were already shifted against their own text.
      for (byte marker = 0; marker < this.markerPositions.length; ++marker) {
        for (byte breakIndex = 0; breakIndex < breaks.length; ++breakIndex) {
          if (this.markerSegments[marker] == segmentId && this.markerPositions[marker] < breaks[breakIndex]) {
            this.markerPositions[marker] -= breakIndex;
            break;
          }
        }
      }
    }

    String[] lines = Utils.wrapText(plainText, delimiter, this.viewWidth);
    short[] lineStarts = null;
    short[] lineLengths = null;
    short offset = 0;

    // lineStarts holds each wrapped line's offset into plainText as the running sum of earlier
    // lengths. Every line adds one lineHeight to contentHeight.
    for (short lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
      lineStarts = Utils.append(lineStarts, offset);

      lineLengths = Utils.append(lineLengths, lines[lineIndex].length());

      offset = (short) (offset + lines[lineIndex].length());

      ScrollerLine line = new ScrollerLine(this, entryType, lines[lineIndex], anchor, textColor, outlineColor, this.entryCounter, lineStarts[lineIndex]);

      this.items.addElement(line);

      this.contentHeight += Utils.lineHeight;
    }

    // This must run before entryCounter is incremented, because adjustMarkers only touches markers
    // whose ID equals entryCounter.
    this.adjustMarkers(lineStarts, lineLengths);

    ++this.entryCounter;
  }

  /**
   * lineStarts and lineLengths are each wrapped line's start and length, while markerPositions
   * and markerLengths describe the markers.
   */
  private void adjustMarkers(short[] lineStarts, short[] lineLengths) {
    if (this.markerPositions == null) {
      return;
    }

    byte count = (byte) this.markerPositions.length;
    byte marker = 0;

    while (marker < count) {
      byte advance = 1;

      for (byte line = 0; line < lineStarts.length; ++line) {
        if (this.entryCounter == this.markerSegments[marker]) {
          boolean startsInside = (this.markerPositions[marker] >= lineStarts[line])
              && (this.markerPositions[marker] <= ((lineStarts[line] + lineLengths[line]) - 1));

          boolean endsPast = ((this.markerPositions[marker] + this.markerLengths[marker]) - 1) > ((lineStarts[line] + lineLengths[line]) - 1);

          // Split a styled segment that runs past the end of its line
          if (startsInside && endsPast) {
            // A marker that starts inside a line and ends past its last character becomes two
            // markers appended at the end: the head up to the line end, and the overflow from the
            // next line's start. With lines at 0 (length 10) and 10, a marker at 7 of length 5
            // ends at 11 and overflow is 2, giving (7, 3) and (10, 2).
            int overflow = (((this.markerPositions[marker] + this.markerLengths[marker]) - 1) - ((lineStarts[line] + lineLengths[line]) - 1));

            this.markerSegments = Utils.append(this.markerSegments, this.markerSegments[marker]);
            this.markerPositions = Utils.append(this.markerPositions, this.markerPositions[marker]);
            this.markerLengths = Utils.append(this.markerLengths, (this.markerLengths[marker] - overflow));
            this.markerColors = Utils.append(this.markerColors, this.markerColors[marker]);
            this.markerSegments = Utils.append(this.markerSegments, this.markerSegments[marker]);
            this.markerPositions = Utils.append(this.markerPositions, lineStarts[line + 1]);
            this.markerLengths = Utils.append(this.markerLengths, overflow);
            this.markerColors = Utils.append(this.markerColors, this.markerColors[marker]);
            this.markerSegments = Utils.removeAt(this.markerSegments, marker);
            this.markerPositions = Utils.removeAt(this.markerPositions, marker);
            this.markerLengths = Utils.removeAt(this.markerLengths, marker);
            this.markerColors = Utils.removeAt(this.markerColors, marker);

            // The original is removed, so the same index now holds the next marker. It is not
            // advanced, and count drops by one. The appended pieces lie beyond count and are not
            // examined again.
            advance = 0;
          }
        }
      }

      if (advance != 0) {
        marker = (byte) (marker + 1);
        continue;
      }

      count = (byte) (count - 1);
    }
  }

  /**
   * The first paint does setup. Mode 2 stamps the pause timer. Modes 3 and 4 limit
   * lastVisibleIndex to min(visibleCount, size) - 1 and start typing the item at currentIndex.
   */
  public final void paint(Graphics g) {
    if (!this.started) {
      if (this.mode == 2) {
        this.lastTickTime = System.currentTimeMillis();
      } else {
        if ((this.mode == 3) || (this.mode == 4)) {
          this.lastVisibleIndex = (byte) (this.visibleCount - 1);

          if (this.lastVisibleIndex > (this.items.size() - 1)) {
            this.lastVisibleIndex = (byte) (this.items.size() - 1);
          }

          // With no lines there is nothing to reveal, so the reveal has already reached its end.
          this.reachedEnd = this.items.isEmpty();
          if (!this.reachedEnd) {
            this.currentItem = ((ScrollerLine) this.items.elementAt(this.currentIndex));
            this.currentItem.start();
          }
        }
      }
      this.started = true;
    }

    if (this.contentHeight > 0) {
      if (this.mode == 2) {
        if ((this.contentHeight > this.viewHeight)) {
          // Bounce cycle: move up one pixel per paint to the bottom, wait 2000 ms, jump back to 0,
          // wait 2000 ms again, then scroll. Nothing moves while the content fits the view.
          if (this.bouncing) {
            --this.scrollOffset;
            if (this.scrollOffset <= -(this.contentHeight - this.viewHeight)) {
              this.bouncing = false;
              this.lastTickTime = System.currentTimeMillis();
            }
          } else {
            final int pauseTime = 2000;

            if ((System.currentTimeMillis() - this.lastTickTime) >= pauseTime) {
              if (this.scrollOffset <= -(this.contentHeight - this.viewHeight)) {
                this.scrollOffset = 0;
                this.lastTickTime = System.currentTimeMillis();
              } else {
                if (this.scrollOffset == 0) {
                  this.lastTickTime = 0L;
                  this.bouncing = true;
                }
              }
            }
          }
        }
      } else if (this.mode != 1) {
        if (this.mode == 3) {
          this.moveToNextItem();
        } else {
          if (this.mode == 4) {
            this.moveToNextItem();
            // Mode 4 scrolls one line once the last visible line has finished and more lines
            // remain, so revealing continues below.
            if (((ScrollerLine) this.items.elementAt(this.lastVisibleIndex)).isDone()
                && (this.lastVisibleIndex < (this.items.size() - 1))) {
              this.scrollOffset -= Utils.lineHeight;
              ++this.lastVisibleIndex;

              if (this.lastVisibleIndex > (this.items.size() - 1)) {
                this.lastVisibleIndex = (byte) (this.items.size() - 1);
              }
            }
          }
        }
      }

      CheatForm.drawDebugRect(g, this.originX, this.originY, this.viewWidth, this.viewHeight);

      // The clip spans the full screen width but only the view height.
      GraphicsUtil.pushClip(g, 0, this.originY, GameCanvas.instance.screenWidth, this.viewHeight);

      if (this.contentHeight > this.viewHeight) {
        // This translate and the reverse one below must stay paired and under the same condition,
        // or later drawing is shifted.
        g.translate(0, this.scrollOffset);
      }

      int offsetY = 0;

      for (byte lineIndex = 0; lineIndex < this.items.size(); ++lineIndex) {
        ScrollerLine line = (ScrollerLine) this.items.elementAt(lineIndex);

        // draw only lines that intersect the view
        if ((((offsetY + this.scrollOffset) + Utils.lineHeight) >= 0)
            && (((this.viewHeight - ((offsetY + this.scrollOffset) - Utils.lineHeight)) >= 0))) {
          line.paint(g, this.originX, (this.originY + offsetY));
        }

        offsetY += line.height;
      }

      if (this.contentHeight > this.viewHeight) {
        g.translate(0, -this.scrollOffset);
      }

      GraphicsUtil.popClip(g);
    }
  }

  /**
   * Scroll by key.
   */
  public final void scrollByKey() {
    if (!this.started) {
      return;
    }

    // Each key step moves 4 pixels, and the offset is kept between -(contentHeight - viewHeight)
    // and 0.
    if (GameCanvas.isKeyDown(1)) {
      this.scrollOffset += 4;

      if (this.scrollOffset > 0) {
        this.scrollOffset = 0;
      }

    } else if (GameCanvas.isKeyDown(6) || GameCanvas.isKeyDown(8)
        || GameCanvas.isKeyDown(51)) {
      this.scrollOffset -= 4;

      if (this.scrollOffset < -(this.contentHeight - this.viewHeight)) {
        this.scrollOffset = -(this.contentHeight - this.viewHeight);
        return;
      }

    }
  }

  /**
   * Advances only after the current item finishes typing, and never past lastVisibleIndex.
   * reachedEnd is set only when the current item is the last one.
   */
  private void moveToNextItem() {
    if (!this.currentItem.isDone()) {
      return;
    }

    if (this.currentIndex < this.lastVisibleIndex) {
      ++this.currentIndex;

      this.currentItem = ((ScrollerLine) this.items.elementAt(this.currentIndex));
      this.currentItem.start();
    } else {
      if (this.currentIndex >= (this.items.size() - 1)) {
        this.reachedEnd = true;
      }
    }
  }

  public final void onKeyPressed(int keyCode) {
    if (!this.started || (this.mode != 3)) {
      return;
    }

    // If the last visible line is done, page down by visibleCount lines when more remain.
    // Otherwise stop the typing effect on every line from currentIndex to lastVisibleIndex so they
    // show at once.
    if ((keyCode == 8) || (keyCode == 51)) {
      if (((ScrollerLine) this.items.elementAt(this.lastVisibleIndex)).isDone()) {
        if (this.lastVisibleIndex < (this.items.size() - 1)) {
          this.scrollOffset -= (this.visibleCount * Utils.lineHeight);

          this.lastVisibleIndex += this.visibleCount;

          if (this.lastVisibleIndex > (this.items.size() - 1)) {
            this.lastVisibleIndex = (byte) (this.items.size() - 1);
          }
        }
      } else if (!this.advancing) {
        this.advancing = true;

        byte lineIndex = this.currentIndex;

        while (lineIndex <= this.lastVisibleIndex) {
          ((ScrollerLine) this.items.elementAt(lineIndex)).setTyping(false);

          lineIndex = (byte) (lineIndex + 1);
        }

        this.advancing = false;
      }

    }

  }

  public final void resetScroll() {
    this.scrollOffset = 0;
  }

  /**
   * Checks if is finished.
   *
   * @return true, if is finished
   */
  public final boolean isFinished() {
    // In modes 3 and 4, finishing means the reveal has reached the last item. Otherwise it means
    // the view is scrolled to the bottom, so content no taller than the view counts as finished at
    // offset 0.
    if ((this.mode == 3) || (this.mode == 4)) {
      return this.reachedEnd;
    }

    if (this.scrollOffset <= -(this.contentHeight - this.viewHeight)) {
      return true;
    }
    return false;
  }

  /**
   * started, currentIndex, lastVisibleIndex and reachedEnd keep their values here.
   */
  public final void clear() {
    this.items.removeAllElements();
    this.contentHeight = 0;

    this.scrollOffset = 0;
    this.entryCounter = 0;

    this.markerSegments = null;
    this.markerPositions = null;
    this.markerLengths = null;
    this.markerColors = null;
    this.bouncing = false;
    this.lastTickTime = 0L;
  }

  public final int getContentHeight() {
    return this.contentHeight;
  }
  
  /**
   * Package-level accessors. The arrays are returned as the same references, not copies.
   */
  static byte getMode(ItemScroller scroller) {
    return scroller.mode;
  }
  
  static int getViewWidth(ItemScroller scroller) {
    return scroller.viewWidth;
  }
  
  static byte[] getMarkerSegments(ItemScroller scroller) {
    return scroller.markerSegments;
  }
  
  static short[] getMarkerPositions(ItemScroller scroller) {
    return scroller.markerPositions;
  }
  
  static byte[] getMarkerLengths(ItemScroller scroller) {
    return scroller.markerLengths;
  }
  
  static int[] getMarkerColors(ItemScroller scroller) {
    return scroller.markerColors;
  }
}
