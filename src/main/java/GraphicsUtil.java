/*
 * Static drawing and utility helpers for a MIDP canvas: timestamp text, key-driven index stepping,
 * growing and shrinking animator arrays, image and animation loading with debug logging, outlined
 * text, translucent rectangle fills, digit-sprite numbers, framed panels, rectangle hit tests,
 * direction-code/angle mapping, fixed-point polar offsets and random ranges. Several drawing paths
 * branch on GameConfig flags (outline, alphaFill, noCache) and fall back to plain Graphics calls
 * when a flag is off. Two pieces of shared static state exist: a cache of translucent tiles held
 * in three parallel arrays, and a stack of saved clip rectangles; every pushClip should be matched
 * by a popClip, and resetClips empties both. loadSharedResources has to run before any digit
 * sprite is drawn, since it fills the image fields those draws read.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

	/**
	 * Cell width and height for each digit sheet; each pair is passed to Utils together with the
	 * matching sheet image.
	 */
	public static byte numBlueSpacing = 6;
	public static byte numBlueHeight = 8;
	public static byte numEleSpacing = 10;
	public static byte numEleHeight = 15;
	public static byte numEle2Spacing = 14;
	public static byte numEle2Height = 17;
	public static byte numGreenSpacing = 7;

	private static byte numBlue2Spacing = 9;
	private static byte numBlue2Height = 10;
	private static byte numGreenHeight = 8;
	private static byte numRedSpacing = 7;
	private static byte numRedHeight = 8;

	/**
	 * cacheColors, cacheAlphas and cachedImages are parallel arrays: index i in all three
	 * describes one cached tile, so they are always grown together.
	 */
	private static int[] cacheColors;
	private static byte[] cacheAlphas;
	private static Image[] cachedImages;
	/**
	 * Each entry holds {x, y, width, height} of a saved clip; the last entry is the top of the
	 * stack.
	 */
	private static int[][] clipStack;

	private static Image numBlueImage;
	private static Image numBlue2Image;
	private static Image numEleImage;
	private static Image numEle2Image;
	private static Image numGreenImage;
	private static Image numRedImage;

	// direction code -> angle in degrees
	private static final short[][] dirAngles = {
		{0, 90}, {1, 270}, {2, 180}, {3, 0}, {4, 135}, {5, 315}, {6, 225}, {7, 45}
	};

	public static String formatCurrentTime() {
		return formatTime(System.currentTimeMillis());
	}

	/**
	 * Produces "year/month/day hh:mm:ss" in the default time zone; the month gets +1 because
	 * Calendar months start at 0, and only the hour, minute and second are zero-padded, so hour 7
	 * becomes "07" while day 5 stays "5".
	 */
	public static String formatTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(millis));

		StringBuffer text = new StringBuffer();
		text.append(c.get(Calendar.YEAR) + "/");
		text.append((c.get(Calendar.MONTH) + 1) + "/");
		text.append(c.get(Calendar.DAY_OF_MONTH) + " ");

		int value = c.get(Calendar.HOUR_OF_DAY);
		String prefix = Utils.digitCount(value) < 2 ? "0" : "";
		text.append(prefix + value + ":");

		value = c.get(Calendar.MINUTE);
		prefix = Utils.digitCount(value) < 2 ? "0" : "";
		text.append(prefix + value + ":");

		value = c.get(Calendar.SECOND);
		prefix = Utils.digitCount(value) < 2 ? "0" : "";
		text.append(prefix + value);

		return text.toString();
	}

	/**
	 * Moves value within 0..maxValue: keys 1, 2 and 42 step back, keys 6, 5 and 35 step forward,
	 * and any other key returns value unchanged. With wrap, stepping back from 0 gives maxValue
	 * and stepping forward from maxValue gives 0; without wrap the ends hold, e.g. value 4, max 4,
	 * key 6 stays 4.
	 */
	public static int stepIndex(int value, int maxValue, int keyCode, boolean wrap) {
		if (keyCode == 1 || keyCode == 2 || keyCode == 42) {
			if (value > 0) { value--; } else if (wrap) { value = maxValue; }
		} else if (keyCode == 6 || keyCode == 5 || keyCode == 35) {
			if (value < maxValue) { value++; } else if (wrap) { value = 0; }
		}
		return value;
	}

	/**
	 * Returns a new array one longer with animation last; a null src is treated as empty, and src
	 * itself is not modified.
	 */
	public static Animator[] appendAnimation(Animator[] src, Animator animation) {
		if (src == null) {
			Animator[] one = new Animator[1];
			one[0] = animation;
			return one;
		}
		Animator[] newArr = new Animator[src.length + 1];
		System.arraycopy(src, 0, newArr, 0, src.length);
		newArr[newArr.length - 1] = animation;
		return newArr;
	}

	/**
	 * Shifts the entries after index down inside src itself, then copies all but the last slot
	 * into a new shorter array; e.g. [A,B,C] with index 1 leaves src as [A,C,C] and returns [A,C].
	 * A null or single-element src yields null, so callers must treat null as an empty list.
	 */
	public static Animator[] removeAnimation(Animator[] src, int index) {
		if (src != null) {
			if (src.length == 1) {
				return null;
			}
			for (int i = index; i < src.length - 1; i++) {
				src[i] = src[i + 1];
			}
			Animator[] newArr = new Animator[src.length - 1];
			System.arraycopy(src, 0, newArr, 0, src.length - 1);
			return newArr;
		}
		return null;
	}

	public static void releaseCacheGroup(byte group) {
		// The group is released only when GameConfig.noCache is set.
		if (GameConfig.noCache) {
			Loader.releaseGroup(group);
		}
	}

	/**
	 * A non-null img is returned untouched; loading happens only when img is null and the path is
	 * non-empty, and a still-null result is logged.
	 */
	public static Image loadImage(Image img, String path, int variant) {
		if (img == null && path != null && !path.equals("")) {
			img = Loader.loadImage(path, variant);
		}
		if (img == null) {
			CheatForm.debugLog("the img path : " + path + " is not found!!");
		}
		return img;
	}

	/**
	 * The condition reduces to "not forceReload, or ani is null": with forceReload false a fresh
	 * Animator always replaces ani, with it true an existing ani is kept. An empty or null path
	 * leaves ani as passed.
	 */
	public static Animator loadAnimation(Animator ani, String path, int variant, boolean forceReload) {
		if ((forceReload && ani == null) || !forceReload) {
			if (path != null && !path.equals("")) {
				ani = new Animator();
				ani.load(path, "pics", variant);
			}
		}
		if (ani == null) {
			CheatForm.debugLog("the Ani path : " + path + " is not found!!");
		}
		return ani;
	}

	public static void drawTextColored(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
		drawTextOutlined(g, text, x, y, color, outlineColor, color, anchor);
	}

	/**
	 * With GameConfig.outline the text uses textColor and outlineColor; otherwise only plainColor
	 * is used and the other two are ignored.
	 */
	public static void drawTextOutlined(Graphics g, String text, int x, int y, int textColor, int outlineColor, int plainColor, int anchor) {
		if (GameConfig.outline) {
			Utils.drawOutlinedText(g, text, x, y, textColor, outlineColor, anchor);
		} else {
			g.setColor(plainColor);
			g.drawString(text, x, y, anchor);
		}
	}

	// Fills the area by tiling a cached 16x16 translucent image of the given color and alpha
	public static void fillBlendRect(Graphics g, int x, int y, int w, int h, int color, int alphaPercent) {
		if (GameConfig.alphaFill) {
			Image img = null;

			// Linear search; a tile matches only when both the color and the alpha percentage are
			// equal.
			for (byte i = 0; cachedImages != null && i < cachedImages.length; i++) {
				if (cacheColors[i] == color && cacheAlphas[i] == alphaPercent) {
					img = cachedImages[i];
					break;
				}
			}

			if (img == null) {
				// Percent maps to an 8-bit alpha, e.g. 50 gives 50*255/100 = 127. Out-of-range
				// input only prints a message, leaving img null so tileImage draws nothing.
				int alphaByte = alphaPercent * 255 / 100;
				if (alphaByte < 0 || alphaByte > 255) {
					System.out.println("Trong suốt chất tham số sai lầm!");
				} else {
					int[] pixels = new int[256];
					for (int idx = 0; idx < pixels.length; idx++) {
						// The alpha goes into the top byte and the color is added below it, so
						// color is expected to fit in the low 24 bits.
						pixels[idx] = (alphaByte << 24) + color;
					}
					// 256 pixels form one 16x16 tile with alpha processing enabled.
					img = Image.createRGBImage(pixels, 16, 16, true);

					// Appending to the three arrays in the same call sequence keeps their indexes
					// aligned for the lookup above.
					cacheColors = Utils.append(cacheColors, color);
					cacheAlphas = Utils.append(cacheAlphas, (byte) alphaPercent);

					Image[] grown;
					if (cachedImages == null) {
						grown = new Image[1];
						grown[0] = img;
					} else {
						grown = new Image[cachedImages.length + 1];
						System.arraycopy(cachedImages, 0, grown, 0, cachedImages.length);
						grown[grown.length - 1] = img;
					}
					cachedImages = grown;

					System.out.println("Sáng tạo trong suốt hình ảnh, trước mặt đồ khối số lượng:" + cachedImages.length);
				}
			}

			tileImage(g, x, y, w, h, img);
		} else {
			// Without alphaFill the area is filled opaque and alphaPercent has no effect.
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
	}

	/**
	 * After this, the next fillBlendRect builds its tile again.
	 */
	public static void clearCaches() {
		cacheColors = null;
		cacheAlphas = null;
		cachedImages = null;
	}

	public static Image loadPlaceholderImage(Image img, int w, int h) {
		// A new image is made only when alphaFill is on and none was given; otherwise img is
		// returned unchanged.
		if (GameConfig.alphaFill && img == null) {
			img = Utils.createPlaceholderImage(w, h, 65280, 70);
		}
		return img;
	}

	// Draws the image centered, or two filled circles when translucent fills are disabled
	public static void drawDot(Graphics g, Image img, int x, int y, int innerRadius, int outerRadius) {
		// With alphaFill only the image is drawn, centered, and a null image draws nothing;
		// without it the outer circle in 65280 is filled first and the inner one in black on top,
		// giving a ring.
		if (GameConfig.alphaFill) {
			if (img != null) {
				g.drawImage(img, x, y, Graphics.VCENTER | Graphics.HCENTER);
				return;
			}
		} else {
			g.setColor(65280);
			fillCircle(g, x, y, outerRadius);
			g.setColor(0);
			fillCircle(g, x, y, innerRadius);
		}
	}

	public static void drawRectFrame(Graphics g, int x, int y, int w, int h) {
		// Graphics.drawRect covers width+1 by height+1 pixels, so subtracting one makes the frame
		// span exactly w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}

	private static void drawRoundFrame(Graphics g, int x, int y, int w, int h, int radius) {
		g.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
	}

	public static void drawCircleOutline(Graphics g, int cx, int cy, int radius) {
		// The bounding box starts one pixel up and left of cx-radius, cy-radius, and is 2*radius
		// wide and high.
		g.drawArc(cx - radius - 1, cy - radius - 1, radius << 1, radius << 1, 0, 360);
	}

	private static void fillCircle(Graphics g, int cx, int cy, int radius) {
		// Fills the full 360 degrees inside a 2*radius square centered on cx, cy.
		g.fillArc(cx - radius, cy - radius, radius << 1, radius << 1, 0, 360);
	}

	public static boolean hitTestPoint(int px, int py, short[] rects) {
		// The point is tested as a zero-sized rectangle, so the result depends on how
		// Utils.rectsIntersect treats zero sizes.
		short[] one = new short[]{(short) px, (short) py, 0, 0};
		return GraphicsUtil.rectsOverlap(one, rects);
	}

	/**
	 * Both arrays are packed in groups of four shorts passed in order to Utils.rectsIntersect; a
	 * trailing group of fewer than four is skipped. Returns true if any pair of groups intersects,
	 * false for a null array.
	 */
	public static boolean rectsOverlap(short[] a, short[] b) {
		boolean hit = false;
		if (a != null && b != null) {
			for (int i = 0; i < a.length - 3; i += 4) {
				for (int j = 0; j < b.length - 3; j += 4) {
					if (Utils.rectsIntersect(a[i], a[i + 1], a[i + 2], a[i + 3],
							b[j], b[j + 1], b[j + 2], b[j + 3])) {
						hit = true;
						break;
					}
				}
			}
		}
		return hit;
	}

	/**
	 * Linear lookup in dirAngles; a code not in the table returns 0, the same angle as code 3.
	 */
	public static int angleForCode(byte code) {
		for (int i = 0; i < dirAngles.length; i++) {
			if (dirAngles[i][0] == code) {
				return dirAngles[i][1];
			}
		}
		return 0;
	}

	/**
	 * Rounds to the nearest step by adding half a step and truncating. Eight-way, 100 becomes 122
	 * minus 32 = 90, code 0; four-way, 350 becomes 395 minus 35 = 360, reduced to 0, code 3. If no
	 * table angle matches, code stays 0.
	 */
	public static byte codeForAngle(int angle, boolean fourWay) {
		byte code = 0;
		byte step = (byte) (fourWay ? 90 : 45);
		int value = angle + step / 2;
		int quantized = value - value % step;
		quantized %= 360;

		for (int i = 0; i < dirAngles.length; i++) {
			if (dirAngles[i][1] == quantized) {
				code = (byte) dirAngles[i][0];
				break;
			}
		}
		return code;
	}

	/**
	 * Sets the digit sheet fields read by drawNumberSprite and drawNumberSpriteAligned, then
	 * triggers other classes' image loading.
	 */
	public static void loadSharedResources() {
		numBlueImage = loadImage(null, "/sys/num_blue.png", 1);
		numBlue2Image = loadImage(null, "/sys/num_blue2.png", 1);
		numEleImage = loadImage(null, "/sys/num_ele.png", 1);
		numEle2Image = loadImage(null, "/sys/num_ele2.png", 1);
		numGreenImage = loadImage(null, "/sys/num_green.png", 1);
		numRedImage = loadImage(null, "/sys/num_red.png", 1);

		GameCanvas.loadImages();
		TreasureBox.loadImages();
		BattleRole.loadButton();
		Hero.initResources();
		Fighter.preloadBlood();

		loadAnimation(null, "/battle/taskIcon.av", 1, true);
		SceneScreen.loadImages();
	}

	/**
	 * Negative values are drawn directly. Otherwise glyph 11 of the sheet is drawn at x and the
	 * number after it, shifted by the green or red cell width; for other modes the shift is 0.
	 * Anchor 6 is LEFT | VCENTER.
	 */
	public static void drawScoreLabel(Graphics g, byte mode, int value, int x, int y) {
		if (value < 0) {
			drawNumberSprite(g, mode, value, x, y, 6);
			return;
		}

		byte spacing = 0;
		if (mode == 5) {
			spacing = numGreenSpacing;
		} else if (mode == 6) {
			spacing = numRedSpacing;
		}
		drawNumberSpriteAligned(g, mode, 11, x, y, 6);
		drawNumberSprite(g, mode, value, x + spacing, y, 6);
	}

	/**
	 * Modes 1 to 6 pick a digit sheet with its cell size; any other mode draws nothing.
	 */
	public static void drawNumberSprite(Graphics g, byte mode, int value, int x, int y, int anchor) {
		if (mode == 1) {
			Utils.drawNumberImage(g, value, x, y, numBlueImage, numBlueSpacing, numBlueHeight, anchor);
		} else if (mode == 2) {
			Utils.drawNumberImage(g, value, x, y, numBlue2Image, numBlue2Spacing, numBlue2Height, anchor);
		} else if (mode == 3) {
			Utils.drawNumberImage(g, value, x, y, numEleImage, numEleSpacing, numEleHeight, anchor);
		} else if (mode == 4) {
			Utils.drawNumberImage(g, value, x, y, numEle2Image, numEle2Spacing, numEle2Height, anchor);
		} else if (mode == 5) {
			Utils.drawNumberImage(g, value, x, y, numGreenImage, numGreenSpacing, numGreenHeight, anchor);
		} else if (mode == 6) {
			Utils.drawNumberImage(g, value, x, y, numRedImage, numRedSpacing, numRedHeight, anchor);
		}
	}

	/**
	 * Same mode-to-sheet mapping, but draws the single glyph index given instead of a number.
	 */
	public static void drawNumberSpriteAligned(Graphics g, byte mode, int glyph, int x, int y, int anchor) {
		if (mode == 1) {
			Utils.drawNumberImageAligned(g, numBlueImage, numBlueSpacing, numBlueHeight, glyph, x, y, anchor);
		} else if (mode == 2) {
			Utils.drawNumberImageAligned(g, numBlue2Image, numBlue2Spacing, numBlue2Height, glyph, x, y, anchor);
		} else if (mode == 3) {
			Utils.drawNumberImageAligned(g, numEleImage, numEleSpacing, numEleHeight, glyph, x, y, anchor);
		} else if (mode == 4) {
			Utils.drawNumberImageAligned(g, numEle2Image, numEle2Spacing, numEle2Height, glyph, x, y, anchor);
		} else if (mode == 5) {
			Utils.drawNumberImageAligned(g, numGreenImage, numGreenSpacing, numGreenHeight, glyph, x, y, anchor);
		} else if (mode == 6) {
			Utils.drawNumberImageAligned(g, numRedImage, numRedSpacing, numRedHeight, glyph, x, y, anchor);
		}
	}

	/**
	 * Styles 1 to 3 draw a filled box with layered frames; each frame is drawn after the fill so
	 * it stays visible. Any other style draws nothing.
	 */
	public static void drawPanel(Graphics g, int style, int x, int y, int w, int h) {
		if (style == 1) {
			g.setColor(2569285);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			g.setColor(166874);
			drawRectFrame(g, x, y - 1, w, h + 2);
			g.setColor(14086655);
			drawRectFrame(g, x, y, w, h);
		} else if (style == 2) {
			g.setColor(166874);
			// This frame is narrowed by 6 on each side and drawn first, so the rounded fill covers
			// its middle and only its ends show.
			drawRectFrame(g, x + 6, y - 1, w - 12, h + 2);
			g.setColor(2569285);
			g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 12, 12);
			drawRoundFrame(g, x + 1, y + 1, w - 2, h - 2, 10);
			g.setColor(16777215);
			drawRoundFrame(g, x, y, w, h, 12);
		} else if (style == 3) {
			g.setColor(2569285);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			g.setColor(1449254);
			drawRectFrame(g, x, y, w, h);
			g.setColor(16448250);
			drawRectFrame(g, x + 1, y + 1, w - 2, h - 2);
			drawRectFrame(g, x + 2, y + 2, w - 4, h - 4);
		}
	}

	/**
	 * Returns an independent copy; a null src prints a message and returns null.
	 */
	public static byte[] cloneBytes(byte[] src) {
		byte[] copy = null;
		if (src != null) {
			copy = new byte[src.length];
			System.arraycopy(src, 0, copy, 0, src.length);
		} else {
			System.out.println("cloneByteArray phục chế nguyên vi không");
		}
		return copy;
	}

	public static short[] cloneShorts(short[] src) {
		short[] copy = null;
		if (src != null) {
			copy = new short[src.length];
			System.arraycopy(src, 0, copy, 0, src.length);
		} else {
			System.out.println("cloneShortArr phục chế nguyên vi không");
		}
		return copy;
	}

	public static long[] polarOffset(int angle, int radius) {
		// One +360 turns -90 into 270; angles below -360 stay negative.
		if (angle < 0) {
			angle += 360;
		}
		long angleFixed = FixedMath.intToFixed(angle);
		long radFixed = FixedMath.toRadians(angleFixed);
		long radiusFixed = FixedMath.intToFixed(radius);
		// Results are in FixedMath fixed-point: x = radius*cos, y = radius*sin, each then capped
		// from above at radius.
		long cosFixed = FixedMath.multiply(radiusFixed, FixedMath.cos(radFixed));
		long sinFixed = FixedMath.multiply(radiusFixed, FixedMath.sin(radFixed));
		if (cosFixed > radiusFixed) {
			cosFixed = radiusFixed;
		}
		if (sinFixed > radiusFixed) {
			sinFixed = radiusFixed;
		}
		return new long[]{cosFixed, sinFixed};
	}

	public static int randomInRange(int min, int max) {
		// Both ends are inclusive and max must be at least min; e.g. 3..5 takes a value mod 3 and
		// adds 3.
		return min + Math.abs(GameCanvas.random.nextInt()) % (max - min + 1);
	}

	/**
	 * Anchor bits as in Graphics: LEFT 4, HCENTER 1, RIGHT 8 horizontally, TOP 16, VCENTER 2,
	 * BOTTOM 32 vertically, tested in that order. E.g. w 20 in boxW 100 at x 10 with HCENTER gives
	 * 10 + 40 = 50. An axis with none of its bits set stays 0.
	 */
	public static int[] alignPosition(int w, int h, int x, int y, int boxW, int boxH, int anchor) {
		int[] pos = new int[2];
		if ((anchor & 4) == 4) {
			pos[0] = (short) x;
		} else if ((anchor & 1) == 1) {
			pos[0] = (short) (x + (boxW - w) / 2);
		} else if ((anchor & 8) == 8) {
			pos[0] = (short) (x + (boxW - w));
		}

		if ((anchor & 16) == 16) {
			pos[1] = (short) y;
		} else if ((anchor & 2) == 2) {
			pos[1] = (short) (y + (boxH - h) / 2);
		} else if ((anchor & 32) == 32) {
			pos[1] = (short) (y + (boxH - h));
		}
		return pos;
	}

	private static void tileImage(Graphics g, int x, int y, int w, int h, Image img) {
		if (img != null) {
			pushClip(g, x, y, w, h);
			// Rows and columns round up so a partial tile covers the edge, e.g. h 40 with 16-pixel
			// tiles gives 3 rows; the clip cuts off the overflow and is restored afterwards.
			int rows = h / img.getHeight();
			if (h % img.getHeight() != 0) {
				rows++;
			}
			int cols = w / img.getWidth();
			if (w % img.getWidth() != 0) {
				cols++;
			}
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					g.drawImage(img, x + col * img.getWidth(), y + row * img.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
			}
			popClip(g);
		}
	}

	// Saves the current clip on a stack and sets a new one
	public static void pushClip(Graphics g, int x, int y, int w, int h) {
		// The current clip is saved before setting the new one, so popClip can restore it.
		clipStack = Utils.append(clipStack, new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
		g.setClip(x, y, w, h);
	}

	/**
	 * Restores the most recently saved clip and drops it from the stack; with nothing saved it
	 * only prints a message and the clip is unchanged.
	 */
	public static void popClip(Graphics g) {
		if (clipStack != null) {
			g.setClip(clipStack[clipStack.length - 1][0], clipStack[clipStack.length - 1][1],
					clipStack[clipStack.length - 1][2], clipStack[clipStack.length - 1][3]);
			clipStack = Utils.removeAt(clipStack, clipStack.length - 1);
		} else {
			System.out.println("Có không thiết trí Clip khôi phục! ");
		}
	}

	/**
	 * Discards all saved clips and also the translucent tile cache.
	 */
	public static void resetClips() {
		clipStack = null;
		clearCaches();
	}

	public static void drawImageRegion(Graphics g, Image img, int transform, int x, int y, int anchor) {
		// Draws the whole image with the given transform, placed at x, y by the anchor.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
