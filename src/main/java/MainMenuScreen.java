/*
 * Runs an in-game menu with two states. In state 0 it paints and steers a ScrollMenu; in state 1
 * it shows the panel for the chosen entry until the right soft key returns it to state 0. Both
 * render and onKey pick the panel by comparing menu.selectedText() with the label strings added in
 * the constructor, so a label renamed in one place must be renamed in all three. The constructor
 * also computes the panel and menu geometry and fills a credits scroller from a text resource.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends BaseScreen {
    private String[] menuItems = null;
    /**
     * 0 shows the menu and 1 shows the selected entry's panel; no other value is set here.
     */
    private byte state;
    private ScrollMenu menu;
    private int margin = 4;
    private int topY = 11;
    private int panelWidth;
    private int panelHeight;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private ItemScroller textPanel;

    public MainMenuScreen() {
        // Layout example on a 240-pixel-wide screen: panelWidth is 240 - 8 = 232, and the menu
        // sits 12 pixels inside the panel at x 16 and is 232 - 24 = 208 wide.
        panelWidth = GameCanvas.instance.screenWidth - (this.margin << 1);
        panelHeight = GameCanvas.instance.screenHeight - this.topY - this.getInfoBarSpace() - 5;
        menuX = this.margin + 12;
        menuY = this.topY + this.getTitleHeight() + 5;
        menuWidth = panelWidth - 24;
        // The menu height is the part of the panel left below the menu top, less a 10-pixel bottom
        // gap, which works out to panelHeight - titleHeight - 15.
        menuHeight = panelHeight - (menuY - this.topY) - 10;
        // Survival mode adds the score-sending and challenge-time entries; otherwise the "Chơi
        // tiếp" entry is added instead.
        if (SaveManager.isSurvivalMode()) {
            this.menuItems = Utils.append(this.menuItems, "Gửi điểm");
            this.menuItems = Utils.append(this.menuItems, "Thời gian khiêu chiến");
        } else {
            this.menuItems = Utils.append(this.menuItems, "Chơi tiếp");
        }

        // The options entry appears only when GameData.musicEnabled or sfxEnabled is set, and the
        // save-reading entry appears only when GameConfig.debug is set.
        if (GameData.musicEnabled || GameData.sfxEnabled) {
            this.menuItems = Utils.append(this.menuItems, "Tùy chọn");
        }

        if (GameConfig.debug) {
            this.menuItems = Utils.append(this.menuItems, "Đọc lưu trữ");
        }

        this.menuItems = Utils.append(this.menuItems, "Trợ giúp");
        this.menuItems = Utils.append(this.menuItems, "Người-sản-xuất");
        this.menuItems = Utils.append(this.menuItems, "Về menu chính");
        this.menu = new ScrollMenu((byte) 1, this.menuX, this.menuY, this.menuWidth, this.menuHeight, 5, Utils.lineHeight + 10, Graphics.TOP | Graphics.HCENTER);
        this.menu.addTexts(this.menuItems);
        this.textPanel = new ItemScroller((byte) 1, this.margin, this.getTitleBarHeight(), this.panelWidth, GameCanvas.instance.screenHeight - this.getInfoBarSpace() - this.getTitleBarHeight() - 5, 0);
        // The credits are the CRLF-separated lines between "content:" and "contentEnd" inside the
        // "chapter1:" to "chapter1End" section, and each line is added centred.
        String[] creditLines = Utils.splitSection(Utils.extractSection(Utils.readText("/data/chapter.txt"), "chapter1:", "chapter1End"), "content:", "contentEnd", "\r\n");

        for (int line = 0; line < creditLines.length; ++line) {
            this.textPanel.addText(creditLines[line], "|", Graphics.TOP | Graphics.HCENTER);
        }

    }

    public final void render(Graphics g) {
        String title;
        if (this.state == 0) {
            this.paintMenuBox(g, this.margin, this.topY, this.panelWidth, this.panelHeight);
            this.menu.paint(g);
        } else if (this.state == 1) {
            title = "";
            // Both save-related entries draw the save menu that onKey opened and use their own
            // label as the title.
            if (!this.menu.selectedText().equals("Chơi tiếp") && !this.menu.selectedText().equals("Đọc lưu trữ")) {
                if (this.menu.selectedText().equals("Trợ giúp")) {
                    this.drawHelp(g);
                    // The help title is drawn only while the help list is visible; otherwise an
                    // empty title is passed.
                    if (BaseScreen.isHelpListVisible()) {
                        title = "Trợ giúp";
                    }
                } else if (this.menu.selectedText().equals("Tùy chọn")) {
                    this.drawMusicPanel(g);
                    title = "Tùy chọn";
                } else if (this.menu.selectedText().equals("Người-sản-xuất")) {
                    this.textPanel.paint(g);
                    // The credits scroller is painted and then advanced on every frame while this
                    // panel is open.
                    this.textPanel.scrollByKey();
                    title = "Người-sản-xuất";
                } else if (this.menu.selectedText().equals("Thời gian khiêu chiến")) {
                    short textX;
                    String startTime = GraphicsUtil.formatTime(ScoreManager.getStartTime());
                    String currentTime = GraphicsUtil.formatTime(System.currentTimeMillis());
                    // If the start-time line fits the screen width, two full lines are drawn two
                    // line heights apart, both starting at the x that centres the start line.
                    // Otherwise labels and values go on rows 0, 1, 3 and 4 line heights down, all
                    // starting at the x that centres the start-time string.
                    boolean fitsOneLine = GameCanvas.instance.screenWidth > Utils.font.stringWidth("Thời gian bắt đầu: " + startTime);
                    short textY = this.getTitleBarHeight();
                    g.setColor(16777215);
                    if (fitsOneLine) {
                        textX = (short) ((GameCanvas.instance.screenWidth - Utils.font.stringWidth("Thời gian bắt đầu: " + startTime)) / 2);
                        g.drawString("Thời gian bắt đầu: " + startTime, textX, textY, Graphics.TOP | Graphics.LEFT);
                        g.drawString("Thời gian hiện tại: " + currentTime, textX, textY + (Utils.lineHeight << 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        textX = (short) ((GameCanvas.instance.screenWidth - Utils.font.stringWidth(startTime)) / 2);
                        g.drawString("Thời gian bắt đầu: ", textX, textY, Graphics.TOP | Graphics.LEFT);
                        g.drawString(startTime, textX, textY + Utils.lineHeight, Graphics.TOP | Graphics.LEFT);
                        g.drawString("Thời gian hiện tại: ", textX, textY + Utils.lineHeight * 3, Graphics.TOP | Graphics.LEFT);
                        g.drawString(currentTime, textX, textY + (Utils.lineHeight << 2), Graphics.TOP | Graphics.LEFT);
                    }

                    title = "Thời gian khiêu chiến";
                }
            } else {
                SaveManager.drawSaveMenu(g);
                title = this.menu.selectedText();
            }

            BaseScreen.drawCenteredTitle(g, title);
        }

        this.drawTitle(g);
        this.drawInfoBar(g, (byte) 4);
    }

    public final void onKey(int code) {
        if (this.state == 0) {
            // Key code 8 selects just like the left soft key. Codes 1 and 6 move the cursor, and
            // the right soft key switches to screen 5.
            if (code == KeyMap.softLeftCode || code == 8) {
                if (this.menu.selectedText().equals("Đọc lưu trữ")) {
                    SaveManager.showSaveMenu(false);
                    this.state = 1;
                } else if (this.menu.selectedText().equals("Gửi điểm")) {
                    // Sending scores and the return-to-menu confirmation leave state at 0.
                    ScoreManager.warnBeforeSend();
                } else if (this.menu.selectedText().equals("Chơi tiếp")) {
                    SaveManager.showSaveMenu(true);
                    this.state = 1;
                } else if (this.menu.selectedText().equals("Tùy chọn")) {
                    this.initMusicPanel();
                    this.state = 1;
                } else if (this.menu.selectedText().equals("Trợ giúp")) {
                    this.initHelp();
                    this.state = 1;
                } else if (this.menu.selectedText().equals("Người-sản-xuất")) {
                    this.state = 1;
                } else if (this.menu.selectedText().equals("Về menu chính")) {
                    MessageBox.showConfirm("Bạn muốn trở về menu chính?", (byte) 4);
                } else if (this.menu.selectedText().equals("Thời gian khiêu chiến")) {
                    this.state = 1;
                }
            } else if (code == 1 || code == 6) {
                this.menu.moveCursor(code, true);
            } else if (code == KeyMap.softRightCode) {
                this.setScreen((byte) 5);
            }
        } else if (this.state == 1) {
            if (this.menu.selectedText().equals("Trợ giúp")) {
                if (code == KeyMap.softRightCode) {
                    // The right soft key leaves help only while the help list is showing; from any
                    // other help view, the key goes to the help key handler instead.
                    if (BaseScreen.isHelpListVisible()) {
                        this.state = 0;
                        this.disposeHelp();
                    } else {
                        BaseScreen.handleHelpKey(code);
                    }
                } else {
                    BaseScreen.handleHelpKey(code);
                }
            } else if (this.menu.selectedText().equals("Người-sản-xuất")) {
                if (code == KeyMap.softRightCode) {
                    // Resetting the scroll makes the credits start at the top the next time they
                    // are opened.
                    this.textPanel.resetScroll();
                    this.state = 0;
                }
            } else if (this.menu.selectedText().equals("Tùy chọn")) {
                if (code == KeyMap.softRightCode) {
                    this.state = 0;
                    this.disposeMusicPanel();
                } else {
                    BaseScreen.handleMusicKey(code);
                }
            } else if (this.menu.selectedText().equals("Đọc lưu trữ") || this.menu.selectedText().equals("Chơi tiếp")) {
                // The save menu receives every key, including the right soft key, before that key
                // sends the screen back to state 0.
                SaveManager.handleKey(code);
                if (code == KeyMap.softRightCode) {
                    this.state = 0;
                }
            } else if (this.menu.selectedText().equals("Thời gian khiêu chiến") && code == KeyMap.softRightCode) {
                this.state = 0;
            }
        }
    }
}
