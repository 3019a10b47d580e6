/*
 * Status hub screen showing the health pair stats[1] of stats[0], the stats[3] of stats[2] pair,
 * team money, and a row of five menu icons. The constructor loads images and reads layout values
 * from the "state" UI entry. render redraws everything each call and moves a heart image across a
 * strip above the health bar. onKey moves the static lastState over entries 0 to 4 and opens the
 * chosen one through setScreen, so the selection survives closing and reopening the hub.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusScreen extends BaseScreen {
    private Image menuOpenImage;
    private Image menuClosedImage;
    private Image titleImage;
    private Image stateHpImage;
    private Image statePhyImage;
    private Image stateFaceImage;
    private String[] menuNames;
    private int margin;
    private int topY;
    private int panelWidth;
    private int panelHeight;
    private int faceX;
    private int faceY;
    private int proX;
    private int proY;
    private int barWidth;
    private int hpY;
    private int phyY;
    private int barEndX;
    private int moneyY;
    private int menuListX;
    private int menuListW;
    private int menuListY;
    private int menuItemHeight;
    private int menuItemSpacing;
    private int noteX;
    private int noteY;
    private int noteW;
    private int noteH;
    private boolean hasNote;
    private Image heartImage;
    private Image heartBgImage;
    /**
     * Position of the heart's right edge relative to proX; it grows by animStep on each render and
     * wraps to 0.
     */
    private int animOffset;
    /**
     * Pixels per render: 3 at low health, otherwise 2.
     */
    private byte animStep;
    /** Selected hub entry (0-4, the setScreen ids); kept while the hub is closed. */
    static byte lastState;

    public StatusScreen() {
        String uiName = GameData.uiPosition("state");
        this.menuOpenImage = GraphicsUtil.loadImage(null, "/sys/menushow.png", 2);
        this.menuClosedImage = GraphicsUtil.loadImage(null, "/sys/menuhidden.png", 2);
        this.titleImage = GraphicsUtil.loadImage(null, "/sys/titlesys.png", 2);
        this.stateHpImage = GraphicsUtil.loadImage(null, "/sys/statehp.png", 2);
        this.statePhyImage = GraphicsUtil.loadImage(null, "/sys/statephy.png", 2);
        this.stateFaceImage = GraphicsUtil.loadImage(null, "/sys/stateface.png", 2);
        this.loadChooseRect();
        // The heart image and its scroll speed depend on the remaining health
        String heartPath;
        // With stats[0] at 90, health up to 30 uses heartav3 at step 3, up to 60 uses heartav2,
        // and anything above uses heartav1, the last two both at step 2.
        if (SaveManager.profile.stats[1] <= SaveManager.profile.stats[0] / 3) {
            heartPath = "/sys/heartav3.png";
            this.animStep = 3;
        } else if (SaveManager.profile.stats[1] <= (SaveManager.profile.stats[0] << 1) / 3) {
            heartPath = "/sys/heartav2.png";
            this.animStep = 2;
        } else {
            heartPath = "/sys/heartav1.png";
            this.animStep = 2;
        }
        this.heartImage = GraphicsUtil.loadImage(null, heartPath, 2);
        this.heartBgImage = GraphicsUtil.loadImage(null, "/sys/heartavbg.png", 2);
        margin = 4;
        topY = 10;
        // On a 240x320 screen with 20 px of info bar space, the panel is 232 wide and 285 high.
        panelWidth = GameCanvas.instance.screenWidth - (margin << 1);
        panelHeight = GameCanvas.instance.screenHeight - topY - 5 - getInfoBarSpace();
        this.faceX = Utils.readInt(uiName, "faceX");
        this.faceY = Utils.readInt(uiName, "faceY");
        this.proX = Utils.readInt(uiName, "proX");
        this.proY = Utils.readInt(uiName, "proY");
        this.barWidth = this.heartBgImage.getWidth();
        this.hpY = this.proY;
        // The second label sits below the health label, the heart strip and an 18 px gap; money
        // sits 12 px below that label.
        this.phyY = this.proY + this.stateHpImage.getHeight() + this.heartBgImage.getHeight() + 18;
        this.barEndX = this.proX + this.barWidth;
        this.moneyY = this.phyY + this.statePhyImage.getHeight() + 12;
        this.menuListX = Utils.readInt(uiName, "menuListX");
        this.menuListW = Utils.readInt(uiName, "menuListW");
        this.menuListY = Utils.readInt(uiName, "menuListY");
        this.menuItemHeight = this.menuOpenImage.getHeight();
        // menuOpenImage holds five icon frames side by side, so the six gaps around five icons
        // share the width left over. With menuListW 220 and a 150 px image, the gap is 11 and each
        // icon is 30 px wide.
        this.menuItemSpacing = (this.menuListW - this.menuOpenImage.getWidth()) / 6;
        // Without a note, or without a title image, the entry names go to menuNames, and render
        // shows the selected one in infoLabel.
        this.hasNote = Utils.readByte(uiName, "menuNote") == 1;
        if (this.hasNote && this.titleImage != null) {
            this.noteX = this.menuListX;
            this.noteY = this.menuListY + this.menuItemHeight + 8;
            this.noteW = this.menuListW;
            this.noteH = this.titleImage.getHeight() + 6;
        } else {
            this.menuNames = new String[]{"Trang b\u1ecb", "\u0110\u1ea1o c\u1ee5", "Nhi\u1ec7m v\u1ee5", "H\u1ec7 th\u1ed1ng", "Th\u01b0\u01a1ng th\u00e0nh"};
        }
    }

    /**
     * Draws the panel, face, the health label, bar, fraction and heart strip, the second stat,
     * money and the icon row. It then draws either the note's title frame or the info label text,
     * and advances the heart by one step.
     */
    public final void render(Graphics graphics) {
        this.drawFramedBar(graphics, margin, topY, panelWidth, panelHeight, topY + 10, panelHeight - 15);
        if (this.stateFaceImage != null) {
            graphics.drawImage(this.stateFaceImage, this.faceX, this.faceY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(stateHpImage, proX, hpY, Graphics.TOP | Graphics.LEFT);
        // The health bar lies just below the heart strip, and its fraction is right-aligned at
        // barEndX with its bottom touching the strip's top.
        this.drawProgressBar(graphics, SaveManager.profile.stats[1], 16711680, SaveManager.profile.stats[0], 4718592, proX, hpY + stateHpImage.getHeight() + heartBgImage.getHeight(), barWidth);
        this.drawFraction(graphics, SaveManager.profile.stats[1], SaveManager.profile.stats[0], barEndX, hpY + stateHpImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(0);
        // The strip is cleared to black first, so the heart is drawn over black inside the clip.
        graphics.fillRect(proX, hpY + stateHpImage.getHeight(), barWidth, heartBgImage.getHeight());
        // The heart scrolls across the bar, clipped to the bar's area
        GraphicsUtil.pushClip(graphics, proX, hpY + stateHpImage.getHeight(), heartBgImage.getWidth(), heartBgImage.getHeight());
        // Anchored TOP|RIGHT, the heart's right edge sits at animOffset. It starts fully
        // left of the clip and slides in.
        graphics.drawImage(heartImage, proX + animOffset, hpY + stateHpImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(heartBgImage, proX, hpY + stateHpImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.popClip(graphics);
        animOffset += animStep;
        // With barWidth 100, heart 30 and step 2, the offset runs 0 to 128 and resets at 130, when
        // the heart has fully passed the strip's right edge.
        if (animOffset >= barWidth + heartImage.getWidth()) {
            animOffset = 0;
        }
        graphics.setColor(12708607);
        GraphicsUtil.drawRectFrame(graphics, proX, hpY + stateHpImage.getHeight(), barWidth, heartBgImage.getHeight());
        graphics.drawImage(statePhyImage, proX, phyY, Graphics.TOP | Graphics.LEFT);
        this.drawProgressBar(graphics, SaveManager.profile.stats[3], 6160129, SaveManager.profile.stats[2], 4735488, proX, phyY + statePhyImage.getHeight(), barWidth);
        this.drawFraction(graphics, SaveManager.profile.stats[3], SaveManager.profile.stats[2], barEndX, phyY + statePhyImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        this.drawMoney(graphics, SaveManager.teamMoney, proX, moneyY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        for (byte b = 0; b < 5; b = (byte) (b + 1)) {
            // With an 11 px gap and 30 px icons, icon b starts at menuListX + 11 + 41*b.
            int rowX = menuListX + menuItemSpacing + (menuOpenImage.getWidth() / 5 + menuItemSpacing) * b;
            int rowY = menuListY;
            if (b == lastState) {
                // The selection rectangle is centered on the selected icon.
                this.drawChooseRect(graphics, rowX + menuOpenImage.getWidth() / 5 / 2, rowY + menuOpenImage.getHeight() / 2);
            }
            // Each icon draws its own frame b, taken from the open image when selected and from
            // the closed image otherwise.
            Utils.drawFrame(graphics, BaseScreen.pickImage(menuOpenImage, menuClosedImage, lastState == b), menuOpenImage.getWidth() / 5, menuOpenImage.getHeight(), b, rowX, rowY, Graphics.TOP | Graphics.LEFT);
        }
        if (hasNote && titleImage != null) {
            graphics.setColor(6456990);
            graphics.fillRect(noteX, noteY, noteW, noteH);
            // The title frame for the selected entry is right-aligned in the note rectangle and
            // centered vertically.
            Utils.drawFrame(graphics, titleImage, titleImage.getWidth() / 5, titleImage.getHeight(), lastState, noteX + noteW, noteY + noteH / 2, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            this.infoLabel.setText(this.menuNames[lastState]);
        }
        this.drawTitle(graphics);
        this.drawInfoBar(graphics, (byte) 5);
    }

    public final void onKey(int key) {
        if (key == 2 || key == 5) {
            // Keys 2 and 5 step the selection through stepIndex with an upper bound of 4.
            lastState = (byte) GraphicsUtil.stepIndex(lastState, 4, key, false);
        } else if (key == 8 || key == KeyMap.softLeftCode) {
            // In survival mode entry 4 only shows a message, and the screen stays open.
            if (SaveManager.isSurvivalMode() && lastState == 4) {
                MessageBox.show("Chế độ Sinh tồn không được sử dụng Thương thành");
                return;
            }
            this.setScreen(lastState);
        } else if (key == KeyMap.softRightCode) {
            this.leaveScreen();
        }
    }
}
