import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {

    public abstract void render(Graphics g);

    public abstract void onKey(int keyCode);

    // ───────────────────────── Bottom screen bar ─────────────────────────────────────────────
    /** Gap between the bottom bar panels and the screen edges. */
    private int barMargin;
    /** Height of the bottom screen bar. */
    private int barHeight;
    /** Y position of the bottom screen bar. */
    private int barY;
    /** Width of the left and right panels. */
    private int sidePanelWidth;
    /** X of left panel. */
    private int leftPanelX;
    /** X of the content panel. */
    private int centerPanelX;
    /** X of right panel. */
    private int rightPanelX;
    /** Width of the content panel. */
    private int centerPanelWidth;
    /** ScrollingLabel for the info bar content panel. */
    public ScrollingLabel infoLabel;

    public BaseScreen() {
        barMargin = 4;
        // Compute bottom screen bar panel bounds.
        // panel height = max(or.png icon height + 10, font height)
        barHeight = getOrIconHeight() + 10;
        // The bar must fit at least one line of text, even when the icon is short.
        if (barHeight < Utils.lineHeight) {
            barHeight = Utils.lineHeight;
        }
        // The bar sits barMargin above the screen bottom.
        barY = GameCanvas.instance.screenHeight - barHeight - barMargin;
        // or.png holds three soft key frames side by side, so a side panel is one frame wide plus
        // 10. For example, a 60px wide image gives 30.
        sidePanelWidth = (orImage = GraphicsUtil.loadImage(orImage, "/sys/or.png", 1)).getWidth() / 3 + 10;
        leftPanelX = barMargin;
        rightPanelX = GameCanvas.instance.screenWidth - sidePanelWidth - barMargin;
        centerPanelX = leftPanelX + sidePanelWidth + barMargin;
        // Because the right panel mirrors the left, the content panel width is the screen width
        // minus twice its x. For example, width 240, margin 4 and side width 30 give centerPanelX
        // 38 and width 164. That leaves a 4px gap before the right panel at 206.
        centerPanelWidth = GameCanvas.instance.screenWidth - (centerPanelX << 1);
        // The label is inset 5px inside the content panel on both sides and centred vertically in
        // the bar.
        infoLabel = new ScrollingLabel("", centerPanelX + 5, barY + (barHeight - Utils.lineHeight) / 2, centerPanelWidth - 10, Utils.lineHeight, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
    }

    public final int getTitleHeight() {
        titleBg = GraphicsUtil.loadImage(titleBg, "/sys/titlebg.png", 2);
        return titleBg.getHeight();
    }

    private Image titleBg;
    private Image titleSysImage;
    private Image titleImage;
    private int titleX;
    private int titleY;
    private boolean titleLoaded;
    private String titleText;

    /**
     * Draw the tab title bar (titlebg.png from the right) followed by the
     * title icon of the current screen, or its title text when no icon is loaded.
     */
    public final void drawTitle(Graphics g) {
        // The title image and text are picked once, from the static screenId at the time of the
        // first draw. They are not picked again until a new instance is built.
        if (!titleLoaded) {
            titleBg = GraphicsUtil.loadImage(null, "/sys/titlebg.png", 2);
   			if(screenId == 5)
            {
                titleImage = GraphicsUtil.loadImage(null,"/sys/titlestate.png", 2);
                titleText = "Trạng thái";
            }
            else if(screenId == 7)
            {
                titleImage = GraphicsUtil.loadImage(null,"/sys/titleshop.png", 2);
                titleText = "Cửa hàng";
            }
            else if(screenId == 6)
            {
                titleImage = GraphicsUtil.loadImage(null,"/sys/titleremould.png", 2);
                titleText = "Cải tạo";
            }
            else if(screenId == 10)
            {
                titleImage = GraphicsUtil.loadImage(null,"/sys/titlemap.png", 2);
                titleText = "Bản đồ";
            }
            else if(screenId == 0 || screenId == 1 || screenId == 2 || screenId == 3 || screenId == 4){
                titleSysImage = GraphicsUtil.loadImage(null,"/sys/titlesys.png", 2);
                // This array is indexed by screenId, so its order must match setScreen ids 0 to 4
                // and the frame order of titlesys.png.
                titleText = new String[]{"Trang bị","Đạo cụ","Nhiệm vụ","Hệ thống","Thương thành"}[screenId];
            }
            else titleText = "";
            
			
            // The title is right-aligned 6px from the screen edge and centred 2px above the middle
            // of titlebg.png.
            titleX = GameCanvas.instance.screenWidth - 6;
            titleY = titleBg.getHeight() / 2 - 2;
            titleLoaded = true;
        }
        g.drawImage(titleBg, GameCanvas.instance.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        // The text title is drawn only when neither title image was loaded.
        if (titleSysImage == null && titleImage == null) {
            GraphicsUtil.drawTextColored(g, titleText, titleX, titleY - Utils.lineHeight / 2, 16777215, 7574440, Graphics.TOP | Graphics.RIGHT);
            g.setColor(16777215);
        } else if(screenId < 5){
            // titlesys.png holds the five system tab titles side by side
            Utils.drawFrame(g, titleSysImage, titleSysImage.getWidth() / 5, titleSysImage.getHeight(), screenId, titleX, titleY, Graphics.VCENTER | Graphics.RIGHT);
        } else
        {   
            // Screens 5, 6, 7 and 10 use a single title image rather than a frame of titlesys.png.
            g.drawImage(titleImage,titleX,titleY,Graphics.VCENTER | Graphics.RIGHT);
        }

    }

    /**
     * Draw the bottom screen bar: content panel, both side panels,
     * the soft key icons and the info label.
     */
    public final void drawInfoBar(Graphics g, byte softKeys) {
        paintMenuBox(g, centerPanelX, barY, centerPanelWidth, barHeight);
        paintMenuBox(g, barMargin, barY, sidePanelWidth, barHeight);
        paintMenuBox(g, rightPanelX, barY, sidePanelWidth, barHeight);
        drawSoftKeyIcons(g, softKeys, barMargin + sidePanelWidth / 2, barY + barHeight / 2, Graphics.HCENTER | Graphics.VCENTER,
                rightPanelX + sidePanelWidth / 2, barY + barHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        infoLabel.draw(g);
    }

    /** Soft key icons (or.png, 3 frames). */
    private static Image orImage;

    /**
     * Return the height from the top of the bottom info bar to the screen bottom.
     */
    public final int getInfoBarSpace() {
        return GameCanvas.instance.screenHeight - barY;
    }
    
   /**
     * Draw a bordered panel: frame, a 1px inset fill and a 3px inset fill.
     */
    public static void paintMenuBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(3491679);
        GraphicsUtil.drawRectFrame(g, x, y, w, h);
        g.setColor(10274526);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(3491679);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

    /** Bordered panel with an additional inner strip at innerY of height innerH. */
    public static void drawFramedBar(Graphics g, int x, int y, int w, int h, int innerY, int innerH)
    {
    	g.setColor(3491679);
    	GraphicsUtil.drawRectFrame(g, x, y, w, h);
    	g.setColor(10274526);
    	g.fillRect(x + 1, y + 1, w - 2, h - 2);
    	g.setColor(6456990);
    	g.fillRect(x + 3, y + 3, w - 6, h - 6);
    	g.setColor(3491679);
    	g.fillRect(x + 5, innerY, w - 10, innerH);
    }

    /**
     * Draw a selection box. When selected, draws a frame, a fill and a
     * strip on the right side; otherwise just a plain fill.
     */
    public static void drawSelectBox(Graphics g, int x, int y, int w, int h, boolean selected)
    {
    	if(selected)
    	{
    		g.setColor(3491679);
    		GraphicsUtil.drawRectFrame(g, x - 1, y - 1, w + 5 + 2, h + 2);

    		g.setColor(10274526);
    		g.fillRect(x, y, w + 7, h);

    		g.setColor(6456990);
    		g.fillRect(x + w + 2, y + 2, 7, h - 4);
    	} else {
    		g.setColor(3491679);
    		g.fillRect(x, y, w, h);
    	}
    }

    /**
     * Draw a weapon compare panel with aligned icons and stat bars.
     * Each row: icon (weapro.png, 5 rows) + stat bar.
     *
     * @param g          graphics context
     * @param left       current weapon, may be null
     * @param right      compared weapon, may be null
     * @param x          x position for icons
     * @param y          y position for first icon
     * @param barWidth   total width of the bar area
     */
    public final void drawWeaponCompare(Graphics g, Actor left, Actor right,
                                         int x, int y, int barWidth) {
        if (left == null && right == null) return;
        weaponIcon = GraphicsUtil.loadImage(weaponIcon, "/sys/weapro.png", 2);
        short[] leftVals = new short[5];
        short[] rightVals = new short[5];
        // The order of maxVals must match the icon rows in weapro.png: weight, power, hit rate,
        // interval, range.
        short[] maxVals = {maxWeight, maxPower, maxHitRate, maxInterval, maxRange};
        if (left != null) {
            leftVals[0] = left.magazineSize;
            leftVals[1] = left.hitPower;
            // Hit rate and interval are inverted so that a smaller raw value draws a longer bar.
            // For example, reloadTime 1500 gives 35 - 15 = 20. spreadSteps must not be empty.
            leftVals[2] = (short)(maxHitRate - left.spreadSteps[left.spreadSteps.length - 1]);
            leftVals[3] = (short)(maxInterval - left.reloadTime / 100);
            leftVals[4] = left.range;
        }
        if (right != null) {
            rightVals[0] = right.magazineSize;
            rightVals[1] = right.hitPower;
            rightVals[2] = (short)(maxHitRate - right.spreadSteps[right.spreadSteps.length - 1]);
            rightVals[3] = (short)(maxInterval - right.reloadTime / 100);
            rightVals[4] = right.range;
        }
        for (byte i = 0; i < leftVals.length; i++) {
            // Rows are one icon frame high with a 2px gap between them.
            short yy = (short)((weaponIcon.getHeight() / 5 + 2) * i);
            Utils.drawFrame(g, weaponIcon, weaponIcon.getWidth(), weaponIcon.getHeight() / 5, i, x, y + yy, Graphics.TOP | Graphics.LEFT);
            // A missing weapon contributes zeros. The gain or loss part is drawn only when there
            // is a weapon on the right to compare with.
            drawCompareBar(g, leftVals[i], rightVals[i], maxVals[i],
                                x + weaponIcon.getWidth() + 5, y + 5 + yy, barWidth, right != null);
        }
    }

    /** Per-row weapon compare (icon at exact position rx, ty). */
    public final void drawWeaponCompareRow(Graphics g, Actor left, Actor right,
                                         int rx, int ty, int barWidth, int row) {
        if (left == null && right == null) return;
        weaponIcon = GraphicsUtil.loadImage(weaponIcon, "/sys/weapro.png", 2);
        short[] leftVals = new short[5];
        short[] rightVals = new short[5];
        short[] maxVals = {maxWeight, maxPower, maxHitRate, maxInterval, maxRange};
        if (left != null) {
            leftVals[0] = left.magazineSize;
            leftVals[1] = left.hitPower;
            leftVals[2] = (short)(maxHitRate - left.spreadSteps[left.spreadSteps.length - 1]);
            leftVals[3] = (short)(maxInterval - left.reloadTime / 100);
            leftVals[4] = left.range;
        }
        if (right != null) {
            rightVals[0] = right.magazineSize;
            rightVals[1] = right.hitPower;
            rightVals[2] = (short)(maxHitRate - right.spreadSteps[right.spreadSteps.length - 1]);
            rightVals[3] = (short)(maxInterval - right.reloadTime / 100);
            rightVals[4] = right.range;
        }
        // row selects both the icon frame and the stat and must be 0 to 4.
        Utils.drawFrame(g, weaponIcon, weaponIcon.getWidth(), weaponIcon.getHeight() / 5, row, rx, ty, Graphics.TOP | Graphics.LEFT);
        drawCompareBar(g, leftVals[row], rightVals[row], maxVals[row],
              rx + weaponIcon.getWidth() + 5, ty + 5, barWidth, right != null);
    }

    /** Width of the weapon stat icons. */
    public final int getWeaponIconWidth() {
        weaponIcon = GraphicsUtil.loadImage(weaponIcon, "/sys/weapro.png", 2);
        return weaponIcon.getWidth();
    }

    /** Height of one weapon stat row (weapro.png holds 5 rows). */
    public final int getWeaponRowHeight() {
        weaponIcon = GraphicsUtil.loadImage(weaponIcon, "/sys/weapro.png", 2);
        return weaponIcon.getHeight() / 5;
    }

    /**
     * This matches the layout of drawWeaponCompare: five rows plus four 2px gaps. For example, a
     * 100px tall image gives 108.
     */
    public final int getWeaponPanelHeight() {
        weaponIcon = GraphicsUtil.loadImage(weaponIcon, "/sys/weapro.png", 2);
        // This is the full image height, that is all five rows, plus 8.
        return weaponIcon.getHeight() + 8;
    }

    /** Max defense stat (reference value for the bar). */
    private static short maxDefense = 12;

    /**
     * Draw a defense compare panel using defword.png icon + bar + value.
     */
    public final void drawDefenseCompare(Graphics g, ShopItem left, ShopItem right,
                                           int x, int y, int barWidth) {
        if (left == null && right == null) return;

        defenseIcon = GraphicsUtil.loadImage(defenseIcon, "/sys/defword.png", 2);
        short leftDefense = 0, rightDefense = 0;
        if (left != null) leftDefense = left.getDefence();
        if (right != null) rightDefense = right.getDefence();

        g.drawImage(defenseIcon, x, y, Graphics.TOP | Graphics.LEFT);
        // The bar is scaled against maxDefense, so a value of 12 fills it.
        drawCompareBar(g, leftDefense, rightDefense, maxDefense,
                            x + defenseIcon.getWidth() + 5, y + 5, barWidth, right != null);
    }

    // ── Money display ──────────────────────────────────────────────────────

    private Image moneyIcon;

    /**
     * Draw the money icon (money.png) and the amount next to it,
     * laid out according to the given anchor.
     */
    public final void drawMoney(Graphics g, int money, int x, int y, int drawAnchor) {
        moneyIcon = GraphicsUtil.loadImage(moneyIcon, "/sys/money.png", 2);
        short iconX = 0, iconY = 0, textX = 0, textY = 0;
        // Determine horizontal layout
        if ((drawAnchor & Graphics.LEFT) == Graphics.LEFT) {
            iconX = (short) x;
            textX = (short)(x + moneyIcon.getWidth() + 3);
        } else if ((drawAnchor & Graphics.RIGHT) == Graphics.RIGHT) {
            // With a right anchor, the digits end at x and the icon ends 3px before the first
            // digit. For example, 4 digits at spacing 8 put the icon's right edge at x - 35.
            iconX = (short)(x - GraphicsUtil.numBlueSpacing * Utils.digitCount(money) - 3);
            textX = (short) x;
        }
        // Determine vertical layout (icon and text side by side)
        if ((drawAnchor & Graphics.TOP) == Graphics.TOP) {
            iconY = (short) y;
            // The digits are centred vertically against the taller money icon.
            textY = (short)(y + (moneyIcon.getHeight() - GraphicsUtil.numBlueHeight) / 2);
        } else if ((drawAnchor & Graphics.VCENTER) == Graphics.VCENTER) {
            // With a vertically centred anchor, both the icon and the digits already centre on y.
            textY = iconY = (short) y;
        } else if ((drawAnchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            iconY = (short) y;
            textY = (short)(y - (moneyIcon.getHeight() - GraphicsUtil.numBlueHeight) / 2);
        }
        g.drawImage(moneyIcon, iconX, iconY, drawAnchor);
        GraphicsUtil.drawNumberSprite(g, (byte) 1, money, textX, textY, drawAnchor);
    }

    public final int getMoneyIconHeight() {
        moneyIcon = GraphicsUtil.loadImage(moneyIcon, "/sys/money.png", 2);
        return moneyIcon.getHeight();
    }

    // ── Reference values for the weapon stat bars ─────────────────────────

    private static short maxWeight = 150;
    private static short maxPower = 1800;
    private static short maxHitRate = 18;
    private static short maxInterval = 35;
    private static short maxRange = 330;

    // ── Weapon compare panel ───────────────────────────────────

    /** Icon image for weapon compare (weapro.png, 5-row frames). */
    private Image weaponIcon;

    
    private Image defenseIcon;

    // ── Icon cache (shared across all sub-screens) ─────────────

    private static Image[] iconCache;

    /** Animated selection rectangle (chooserect.av). */
    private static Animator chooseRect;

    // ── Screen state ────────────────────────────────────────────

    public static byte screenPage;
    private static byte screenId;

    public static boolean isSimpleScreen;

    // ── Currently active screen (null = none open) ─────────────

    public static BaseScreen currentScreen;

    // ── Music & Sound settings panel ──────────────────────────

    /** Music slider image (filled part). */
    private static Image musicBarFull;
    /** Music slider image (empty part). */
    private static Image musicBarEmpty;
    /** Music slider position marker image. */
    private static Image musicKnob;

    /** X of the row panels. */
    private static int musicPanelX;
    /** Y of the first row. */
    private static int musicPanelY;
    /** Width of each row panel. */
    private static int musicPanelWidth;
    /** Height of each row panel. */
    private static int musicRowHeight;
    /** X of the text label. */
    private static int musicLabelX;
    /** X of the slider. */
    private static int sliderX;
    /** Y of the slider center in the first row. */
    private static int sliderY;
    /** Vertical distance between rows. */
    private static int musicRowSpacing;

    /** Selected row: 0 = music, 1 = sound. */
    private static byte musicRow;

    // ── Help panel ───────────────────────────────────────────

    /** 0 = help list, 1 = help detail. */
    private static byte helpState;
    /** Help topic list. */
    private static ScrollMenu helpList;
    /** Help detail scrolling text. */
    private static ItemScroller helpText;
    /** Help topic titles. */
    private static String[] helpTitles;
    /** Help topic texts. */
    private static String[] helpPages;

    // ═════════════════════════════════════════════════════
    // Shared icon rendering helper
    // ═════════════════════════════════════════════════════

    /**
     * Draw an equipment icon at the given position.
     * Caches the loaded icon image in iconCache.
     */
    public static void drawIconAt(Graphics g, byte[] eq, int rx, int ty, int anchor, boolean drawHealthIcon) {
        // eq[0] is an icon set id. The two cache slots per icon set are adjacent: slot setIndex*2
        // holds the health icon variant and setIndex*2+1 the other variant.
        short setIndex = GameData.indexOfByte(GameData.iconSetIds, eq[0]);
        // two cache slots per icon set, one for each icon variant
        short cacheSlot = (short) ((setIndex << 1) + (drawHealthIcon ? 0 : 1));
        if (iconCache == null) {
            // The cache is sized for every icon set and is dropped in clearScreen, so icons are
            // reloaded the next time a screen opens.
            iconCache = new Image[GameData.iconSetIds.length<<1];
        }
        if (iconCache[cacheSlot] == null) {
            // An alternate file name of "0" or null means the set has no second variant, so both
            // slots load the main icon.
            String imgName = (GameData.altIconFiles[setIndex] != null && !GameData.altIconFiles[setIndex].equals("0"))
                    ? ("/icon/" + (drawHealthIcon?GameData.iconFiles[setIndex]:GameData.altIconFiles[setIndex]))
                    : ("/icon/" + GameData.iconFiles[setIndex]);
            iconCache[cacheSlot] = GraphicsUtil.loadImage(null, imgName, 1);
        }
        // Icon frames are square with side iconSizes. eq[1] is a 1-based frame number.
        Utils.drawFrame(g, iconCache[cacheSlot],
                GameData.iconSizes[setIndex], GameData.iconSizes[setIndex],
                eq[1] - 1, rx, ty, anchor);
    }

    // ── Selection rectangle ─────────────────────────────────────────────────

    public static void loadChooseRect() {
        if (chooseRect == null) {
            chooseRect = GraphicsUtil.loadAnimation(null, "/sys/chooserect.av", 2, true);
        }
    }

    /** Draw the selection rectangle; it advances one frame every third tick. */
    public static void drawChooseRect(Graphics g, int x, int y) {
        // loadChooseRect must have been called before the first draw.
        chooseRect.setPosition(x, y);
        chooseRect.paint(g);
        // Advancing only when frameCount is a multiple of 3 slows the animation to a third of the
        // frame rate.
        if (GameCanvas.instance.frameCounter % 3 == 0) {
            chooseRect.nextFrame(true);
        }
    }

    // ── Numbers and bars ────────────────────────────────────────────────────

    /** Draw "value/max" using the number sprites, laid out by the anchor. */
    public static void drawFraction(Graphics g, int value, int max, int x, int y, int anchor) {
        int valueW = Utils.digitCount(value) * GraphicsUtil.numBlueSpacing;
        int maxW = Utils.digitCount(max) * GraphicsUtil.numBlueSpacing;
        byte spacing = GraphicsUtil.numBlueSpacing;
        if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
            GraphicsUtil.drawNumberSprite(g, (byte) 1, value, x, y, anchor);
            // Glyph 10, which follows the digit glyphs, is the separator between value and max.
            GraphicsUtil.drawNumberSpriteAligned(g, (byte) 1, 10, x + valueW, y, anchor);
            GraphicsUtil.drawNumberSprite(g, (byte) 1, max, x + valueW + spacing, y, anchor);
            return;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            // Each number is centred half a glyph away from the separator. For example, with
            // spacing 8, value 120 is centred at x - 4 - 12 = x - 16.
            GraphicsUtil.drawNumberSprite(g, (byte) 1, value, x - spacing / 2 - valueW / 2, y, anchor);
            GraphicsUtil.drawNumberSpriteAligned(g, (byte) 1, 10, x, y, anchor);
            GraphicsUtil.drawNumberSprite(g, (byte) 1, max, x + spacing / 2 + maxW / 2, y, anchor);
            return;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            // With a right anchor, max ends at x, the separator ends where max starts, and value
            // ends one glyph before that.
            GraphicsUtil.drawNumberSprite(g, (byte) 1, value, x - maxW - spacing, y, anchor);
            GraphicsUtil.drawNumberSpriteAligned(g, (byte) 1, 10, x - maxW, y, anchor);
            GraphicsUtil.drawNumberSprite(g, (byte) 1, max, x, y, anchor);
        }
    }

    /** Draw a framed progress bar filled to value/max. */
    public static void drawProgressBar(Graphics g, int value, int color, int max, int bgColor, int x, int y, int w) {
        g.setColor(0);
        g.fillRect(x, y, w, 8);
        g.setColor(12708607);
        GraphicsUtil.drawRectFrame(g, x, y, w, 8);
        g.setColor(bgColor);
        g.fillRect(x + 2, y + 2, w - 4, 3);
        g.setColor(color);
        // max must not be zero. The fill scales into the inner w-4 pixels; for example, 30 of 60
        // with w 104 fills 50px.
        g.fillRect(x + 2, y + 2, value * (w - 4) / max, 3);
    }

    /**
     * Draw a stat bar for the current value and, when comparing, the gain or
     * loss towards the other value together with the difference.
     */
    private static void drawCompareBar(Graphics g, int current, int other, int max, int x, int y, int w, boolean compare) {
        // max must not be zero. The fill covers the inner w-4 pixels in proportion to current/max.
        short fill = (short) (current * (w - 4) / max);
        g.setColor(170986);
        g.fillRect(x + 2, y, fill, 5);
        if (compare) {
            short diff;
            // any nonzero difference shows at least one pixel
            if ((diff = (short) ((w - 4) * (other - current) / max)) == 0) {
                if (other - current > 0) {
                    diff = 1;
                } else if (other - current < 0) {
                    diff = -1;
                }
            }
            // With a gain, the bar is extended to the right in a second colour. The current value
            // follows the extension and the signed difference follows the current value.
            if (diff >= 0) {
                GraphicsUtil.drawScoreLabel(g, (byte) 1, current, x + 2 + fill + diff + 2, y + 3);
                if (diff > 0) {
                    g.setColor(8502575);
                    g.fillRect(x + 2 + fill, y, diff, 5);
                    // The difference is drawn with number style 5 for a gain, and style 6 for a
                    // loss in the branch below.
                    GraphicsUtil.drawScoreLabel(g, (byte) 5, other - current, x + 2 + fill + diff + 2 + Utils.digitCount(current) * GraphicsUtil.numBlueSpacing + 1, y + 3);
                    return;
                }
            } else if (diff < 0) {
                GraphicsUtil.drawScoreLabel(g, (byte) 1, current, x + 2 + fill + 2, y + 3);
                short loss = (short) Math.abs(diff);
                g.setColor(14166056);
                // A loss is drawn over the end of the existing fill rather than past it, so the
                // whole bar still shows current.
                g.fillRect(x + 2 + fill - loss, y, loss, 5);
                GraphicsUtil.drawScoreLabel(g, (byte) 6, other - current, x + 2 + fill + 2 + Utils.digitCount(current) * GraphicsUtil.numBlueSpacing + 1, y + 3);
            }
            return;
        }
        // With no comparison, the number follows the fill 2px after its end.
        GraphicsUtil.drawScoreLabel(g, (byte) 1, current, x + 2 + fill + 2, y + 3);
    }

    // ── Soft keys ───────────────────────────────────────────────────────────

    /** Draw the soft key icons in the bottom screen corners. */
    public static void drawSoftKeys(Graphics g, byte softKeys) {
        drawSoftKeyIcons(g, softKeys, 3, GameCanvas.instance.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT,
                GameCanvas.instance.screenWidth - 3, GameCanvas.instance.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draw the soft key icons from or.png: 1, 4 and 5 show the left icon,
     * 2 and 4 the right icon frame 2, 3 and 5 the right icon frame 1.
     */
    private static void drawSoftKeyIcons(Graphics g, byte softKeys, int leftX, int leftY, int leftAnchor,
                                         int rightX, int rightY, int rightAnchor) {
        // Frame 0 is the left soft key icon. Frames 1 and 2 are alternative right soft key icons.
        orImage = GraphicsUtil.loadImage(orImage, "/sys/or.png", 1);
        if (softKeys == 1 || softKeys == 4 || softKeys == 5) {
            Utils.drawFrame(g, orImage, orImage.getWidth() / 3, orImage.getHeight(), 0, leftX, leftY, leftAnchor);
        }
        if (softKeys == 2 || softKeys == 4) {
            Utils.drawFrame(g, orImage, orImage.getWidth() / 3, orImage.getHeight(), 2, rightX, rightY, rightAnchor);
        }
        if (softKeys == 3 || softKeys == 5) {
            Utils.drawFrame(g, orImage, orImage.getWidth() / 3, orImage.getHeight(), 1, rightX, rightY, rightAnchor);
        }
    }

    public static int getOrIconHeight() {
        return (orImage = GraphicsUtil.loadImage(orImage, "/sys/or.png", 1)).getHeight();
    }

    /** Draw soft key labels in the bottom screen corners. */
    public static void drawSoftKeyText(Graphics g, String left, String right) {
        drawSoftKeyLabels(g, (byte) 4, left, right, 3, GameCanvas.instance.screenHeight - 3,
                GameCanvas.instance.screenWidth - 3, GameCanvas.instance.screenHeight - 3);
    }

    public static void drawSoftKeyLabels(Graphics g, byte softKeys, String left, String right,
                                         int leftX, int leftY, int rightX, int rightY) {
        g.setColor(13224393);
        g.drawString(left, leftX, leftY, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, rightX, rightY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Draw a filled box with a frame, highlighted when selected. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, boolean selected) {
        int frameColor = 6123136;
        if (selected) {
            frameColor = 12779331;
        }
        g.setColor(1055008);
        g.fillRect(x, y, w, h);
        g.setColor(frameColor);
        GraphicsUtil.drawRectFrame(g, x, y, w, h);
    }

    // ── Utility: pick current or new image ──────────────────────────────────

    /**
     * Returns `current` if `other` is null or `keepCurrent` is set, `other` otherwise.
     */
    public static Image pickImage(Image current, Image other, boolean keepCurrent) {
        if (other != null) return keepCurrent ? current : other;
        return current;
    }

    /** Draw a centered screen title. */
    public static void drawCenteredTitle(Graphics g, String title) {
        GraphicsUtil.drawTextColored(g, title,
                GameCanvas.instance.screenWidth / 2, (getTitleBarHeight() - Utils.lineHeight) / 2,
                12779331, 3491679, Graphics.TOP | Graphics.HCENTER);
    }

    // ── Title heights ───────────────────────────────────────────────────────

    /** Cached title bar height. */
    private static byte titleBarHeight;

    /** Get the scaled title bar height (at least the font height). */
    public static byte getTitleBarHeight() {
        if (titleBarHeight == 0) {
        	// The result is cached in a byte, and 0 means not yet computed. For example, 60 scaled
        	// for a 240px high screen gives 45.
        	titleBarHeight = (byte) scaleY(60);
            if (titleBarHeight < Utils.lineHeight) titleBarHeight = (byte) Utils.lineHeight;
        }
        return titleBarHeight;
    }

    /**
     * Get a panel height scaled to screens narrower than 240 pixels.
     */
    public static int getScaledPanelHeight() { return GameCanvas.instance.screenWidth < 240 ? 80 * GameCanvas.instance.screenWidth / 240 : 80; }

    /** Scale a value to screens lower than 320 pixels. */
    public static int scaleY(int value)
    {
        // Screens are only scaled down, never up. Integer division rounds down; for example, 60 at
        // a 200px height gives 37.
        if (GameCanvas.instance.screenHeight < 320) return value * GameCanvas.instance.screenHeight / 320;
        return value;
    }

    // ═════════════════════════════════════════════════════
    // Global screen management
    // ═════════════════════════════════════════════════════

    /** Open a specific screen (EquipScreen, ItemBag, etc.). */
    public static void setScreen(byte screenId) {
    	// screenId is stored before the screen is built, because drawTitle reads it when picking
    	// the title.
    	BaseScreen.screenId = screenId;
        if (screenId == 0)   currentScreen = new EquipScreen();
        else if (screenId == 1)    currentScreen = new ItemBag();
        else if (screenId == 2)    currentScreen = new TaskPanel();
        else if (screenId == 3)    {
        	currentScreen = new MainMenuScreen();
        }
        else if (screenId == 4)    {
        	currentScreen = new TopUpPage();
        }
        else if (screenId == 5) 
        {
        	currentScreen = new StatusScreen();
        }
        else if (screenId == 6)
        {
        	// only open when some weapon can be remodelled
        	boolean remodelable = false;
        	for(byte i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length ; i++)
			{
        		// Entries of teamEquips are read without a null check, and only kind 0 entries
        		// are cast to Actor.
        		if(SaveManager.teamEquips[i].kind == 0 && ((Actor) SaveManager.teamEquips[i]).weaponType != 1){
					remodelable = true;
					break;
        		}
			}
        	if(!remodelable)
        	{
				for (byte i = 0; i < SaveManager.profile.weapons.length; ++i)
				{
					if (SaveManager.profile.weapons[i] != null && SaveManager.profile.weapons[i].kind == 0
							&& ((Actor) SaveManager.profile.weapons[i]).weaponType != 1)
					{
						remodelable = true;
						break;
					}
				}

        		
        	}
        	// The remodel screen is not opened when neither the team nor the player has a kind 0
        	// weapon with weaponType other than 1. A message is shown instead.
        	if(!remodelable) {
        		MessageBox.show("Không có vũ khí có thể cải tạo!"); 
        		return;
        	}
            currentScreen = new CraftScreen();
        }
        else if (screenId == 10)   currentScreen = new MapScreen();
        else if(screenId == 11) currentScreen = new ChallengeScreen();
        // State 1 marks a screen as open; leaveScreen sets it back to 0.
        GameCanvas.instance.gameScreen.state = 1;
        GameCanvas.selectPointerImages(KeyMap.softRightCode);
    }
        
    public static void openShopScreen(byte type, int npcId, byte shopType){
        screenId = 7;
        currentScreen = new ShopScreen(type, (byte)npcId, shopType);
        GameCanvas.instance.gameScreen.state = 1;
        GameCanvas.selectPointerImages(KeyMap.softRightCode);
    }

    public static void openSystemScreen(byte type) {
        screenId = 4;
        currentScreen = new TopUpPage(type);
        // Here gameScreen.state is left unchanged, and this flag tells leaveScreen not to reset
        // it.
        isSimpleScreen = true;
        GameCanvas.selectPointerImages(KeyMap.softRightCode);
    }

    /**
     * Buy a paid product (a ShopItems id) through the billing stand-in. Billing answers unpaid
     * unless TopUpPage.paid is set; only a paid revive brings the hero back.
     */
    public static void pay(Object product) {
        if (!TopUpPage.paid) {
            MessageBox.show("Không thể thanh toán!");
            return;
        }
        if (ShopItems.revive.equals(product)) {
            SceneScreen.resumeAfterDeath();
        }
    }

    public static void leaveScreen() {
        // A simple screen returns to the underlying state unchanged. Any other screen resets the
        // game screen to the playing state, 3.
        if(isSimpleScreen){
            isSimpleScreen = false;
        } else
        GameCanvas.instance.gameScreen.state = 3;
        clearScreen();
        GameCanvas.selectPointerImages(51);
    }

    /**
     * Draw the current screen if active.
     */
    public static void renderScreen(Graphics g) {
        if (currentScreen != null) {
            // The whole screen is cleared before the screen renders, so screens need not paint
            // their own background.
            g.setColor(858407);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            currentScreen.render(g);
        }
    }

    /** Handle a key press for the current screen. */
    public static void handleKey(int keyCode) {
        if (currentScreen != null) {
            currentScreen.onKey(keyCode);
        }
    }

    /** Exit the current screen and clean up. */
    public static void clearScreen() {
        // Closing resets the page, id and simple-screen flag, so the next screen starts from page
        // 0.
        currentScreen = null;
        iconCache = null;
        screenPage = 0;
        screenId = 0;
        isSimpleScreen = false;
        GraphicsUtil.releaseCacheGroup((byte)2);
    }

    // ═════════════════════════════════════════════════════
    // Music & Sound settings panel
    // ═════════════════════════════════════════════════════

    /** Load the slider images and compute the panel layout. */
    public static void initMusicPanel() {
        musicBarFull = GraphicsUtil.loadImage(null, "/sys/setmusicshow.png", 2);
        musicBarEmpty = GraphicsUtil.loadImage(null, "/sys/setmusichidden.png", 2);
        musicKnob = GraphicsUtil.loadImage(null, "/sys/setmusicpos.png", 2);
        musicPanelX = 10;
        musicPanelWidth = GameCanvas.instance.screenWidth - (musicPanelX << 1);
        musicPanelY = getTitleBarHeight();
        // A row is tall enough for both text and slider, with 10px of padding. Rows are 5px apart.
        musicRowHeight = Math.max(Utils.lineHeight, musicBarFull.getHeight()) + 10;
        musicLabelX = musicPanelX + 10;
        sliderX = GameCanvas.instance.screenWidth / 2;
        sliderY = musicPanelY + musicRowHeight / 2;
        musicRowSpacing = musicRowHeight + 5;
        // Without music the sound row is the only one, so it starts selected.
        musicRow = (byte) (GameData.musicEnabled ? 0 : 1);
    }

    /** Draw the music and sound settings panel and apply volume keys. */
    public static void drawMusicPanel(Graphics g) {
        byte selectedVolume = 0;
        // A row is drawn only when its feature exists, but row offsets stay fixed, so the sound
        // row keeps its position.
        for (byte row = 0; row <= 1; row++) {
            if ((row==0&&GameData.musicEnabled) || (row==1&&GameData.sfxEnabled)) {
                String label = "";
                String onOff = "";
                int color = 0;
                byte volume = 0;
                int offsetY = musicRowSpacing * row;
                // row 0: 音乐
                if (row == 0) {
                    label = "Âm nhạc";
                    volume = SaveManager.musicVolume;
                    onOff = SaveManager.musicOn ? "Mở" : "Đóng";
                    color = SaveManager.musicOn ? 0x00FF00 : 0xFF0000;
                } else if (row == 1) { // 音效
                    label = "Âm thanh";
                    volume = SaveManager.soundVolume;
                    onOff = SaveManager.soundOn ? "Mở" : "Đóng";
                    color = SaveManager.soundOn ? 0x00FF00 : 0xFF0000;
                }
                // Only the selected row's volume is changed by the keys below.
                if (row == musicRow) selectedVolume = volume;
                // Draw row panel
                drawBox(g, musicPanelX, musicPanelY + offsetY, musicPanelWidth, musicRowHeight, row == musicRow);
                // TEXT
                if (row == musicRow) g.setColor(16777215);
                else g.setColor(6456990);
                g.drawString(label, musicLabelX, sliderY - Utils.lineHeight / 2 + offsetY, Graphics.TOP | Graphics.LEFT);
                // MUSIC SLIDER
                g.drawImage(musicBarEmpty, sliderX, sliderY + offsetY, Graphics.VCENTER | Graphics.LEFT);
                // Clipping shows the full bar only up to volume percent of its width. For example,
                // a 100px bar at volume 40 shows 40px.
                GraphicsUtil.pushClip(g, sliderX, sliderY + offsetY - musicBarFull.getHeight() / 2, musicBarFull.getWidth() * volume / 100, musicBarFull.getHeight());
                g.drawImage(musicBarFull, sliderX, sliderY + offsetY, Graphics.VCENTER | Graphics.LEFT);
                GraphicsUtil.popClip(g);
                // The knob travels over the bar width minus its own width, so at 100 it still ends
                // inside the bar.
                g.drawImage(musicKnob, sliderX + (musicBarFull.getWidth() - musicKnob.getWidth()) * volume / 100, sliderY + offsetY, Graphics.VCENTER | Graphics.LEFT);
                // ON/OFF
                g.setColor(color);
                g.drawString(onOff, sliderX + musicBarFull.getWidth() + 5, sliderY - Utils.lineHeight / 2 + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Apply input
        if (GameCanvas.isKeyDown(2)) { if (selectedVolume > 0) selectedVolume -= 2; }
        else if (GameCanvas.isKeyDown(5) && selectedVolume < 100) { selectedVolume += 2; }
        // Volume keys are read on every draw, so a held key changes the volume by 2 per frame,
        // within 0 to 100. Music volume goes through setVolume only when it changed; sound volume
        // is stored directly.
        if (musicRow == 0) {
            if (SaveManager.musicVolume != selectedVolume) GameCanvas.setVolume(selectedVolume);
        }
        else if (musicRow == 1) SaveManager.soundVolume = selectedVolume;
    }

    /** Handle key for the music/sound settings panel. */
    public static void handleMusicKey(int keyCode) {
        if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
            if (musicRow==0) {
                SaveManager.musicOn = !SaveManager.musicOn;
                // The music is resumed after every toggle, so the new on/off state takes effect.
                GameCanvas.resumeMusic();
            } else if (musicRow==1) {
                SaveManager.soundOn = !SaveManager.soundOn;
            }
        } else if (keyCode == 1 || keyCode == 6) {
            // The selection moves between rows 0 and 1 only when both rows exist.
            if (GameData.musicEnabled && GameData.sfxEnabled) musicRow = (byte)GraphicsUtil.stepIndex(musicRow, 1, keyCode, true);
        }
    }

    /** Free music panel resources when no longer needed. */
    public static void disposeMusicPanel() {
        musicBarFull = null; musicBarEmpty = null; musicKnob = null;
        musicPanelX = 0; musicPanelY = 0; musicPanelWidth = 0; musicRowHeight = 0;
        musicLabelX = 0; sliderX = 0; sliderY = 0; musicRowSpacing = 0;
        musicRow = 0;
    }

    // ═════════════════════════════════════════════════════
    // Help panel
    // ═════════════════════════════════════════════════════

    /** Initialize help data loaded from /data/help.txt. */
    public static void initHelp() {
        String text = Utils.readText("/data/help.txt");
        // Rows lie between the "help:" and "helpEnd" markers and are split on tabs. Column 0 is
        // the title and column 1 the page text.
        String[][] rows = Utils.parseTable(text,
                "help:", "helpEnd", null, "\t");
        for (byte i = 0; i < rows.length; i++) {
            // appendString appends to the existing arrays, so disposeHelp must clear them before
            // initHelp runs again or the topics repeat.
            helpTitles = Utils.append(helpTitles, rows[i][0]);
            helpPages = Utils.append(helpPages, rows[i][1]);
        }
        // List and text share the area between the title bar and the bottom bar
        byte y = getTitleBarHeight();
        // The area below the title bar leaves room for a bottom bar of or.png height plus 10.
        int h = GameCanvas.instance.screenHeight - getTitleBarHeight() - (getOrIconHeight() + 10);
        (helpList = new ScrollMenu((byte) 1, 15, y, GameCanvas.instance.screenWidth - 30, h, 5, Utils.lineHeight + 10, Graphics.TOP | Graphics.HCENTER)).addTexts(helpTitles);
        helpText = new ItemScroller((byte) 1, 15, y, GameCanvas.instance.screenWidth - 30, h, 5);
    }

    /** Draw the help panel. */
    public static void drawHelp(Graphics g) {
        if (helpState == 0) {
            // Draw help list
            helpList.paint(g);
        } else if (helpState == 1) {
            drawCenteredTitle(g, helpTitles[helpList.getCursor()]);
            // Draw scrolling help text
            helpText.paint(g);
            // Scrolling is driven from the draw call, once per frame.
            helpText.scrollByKey();
        }
    }

    /** Handle key for the help panel. */
    public static void handleHelpKey(int keyCode) {
        if (helpState == 0) {
            // Help list control
            if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
                // The page opened belongs to the topic under the list cursor.
                helpText.addText(helpPages[helpList.getCursor()], "|", Graphics.TOP | Graphics.LEFT);
                helpState = 1;
            } else {
                helpList.moveCursor(keyCode, true);
            }
        } else if (helpState == 1) {
            // HELP TEXT CONTROL
            if (keyCode == KeyMap.softRightCode) {
                helpState = 0;
                // The text is cleared on return, so the next page opened does not add to the old
                // one.
                helpText.clear();
            }
        }
    }

    /** Free help panel resources. */
    public static void disposeHelp() {
        helpState = 0;
        helpList = null;
        helpText = null;
        helpTitles = null;
        helpPages = null;
    }

    /** Return true if the help list is currently visible. */
    public static boolean isHelpListVisible() { return helpState == 0; }
}
