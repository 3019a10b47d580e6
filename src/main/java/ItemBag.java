/*
 * Runs the item bag screen: three category tabs on the left, a grid of the team's items of the
 * chosen category, a description box below, and a popup of actions for the focused item. Key
 * handling moves through three states: picking a tab, browsing the grid, and choosing from the
 * popup. The constructor works out the whole layout once from the "item" UI position data and the
 * screen size. Every action that can change the inventory calls refreshSlots, which rebuilds the
 * grid from SaveManager.teamItems, and refreshDetails, which refills the name and description from
 * the focused slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemBag extends BaseScreen {
    /**
     * 0 means the tabs have focus, 1 means the slot grid has focus, and 2 means the popup menu is
     * open.
     */
    private byte state;

    /**
     * Focused tab, 0 to 2: tab 0 lists item kinds 1, 2 and 4, tab 1 lists kind 3, and tab 2 lists
     * kind 5.
     */
    private byte selected;
    /**
     * Empty whenever no slot is focused, so render then draws no name.
     */
    private String currentName;
    private ScrollMenu slotGrid;
    private ItemScroller descriptionPanel;
    private MenuPanel popupMenu;
    /**
     * Holds the three tab icons side by side, so one frame is a third of its width.
     */
    private Image typeImage;
    private Image hiddenImage;

    private int panelX;

    private int topY;
    private int panelWidth;
    private int panelHeight;
    private int padding;
    private int margin;
    private int tabY;
    private int tabWidth;
    private int tabHeight;
    private int listHeight;
    private int descX;
    private int descY;
    private int descWidth;
    private int descHeight;

    /**
     * Tab height splits the panel into three tabs with padding gaps: a panelHeight of 110 gives
     * (110 - 10 - 2) / 3 = 32, so the tabs start at y 12, 49 and 86. The grid must exist before
     * refreshSlots runs, because refreshSlots does nothing while slotGrid is null.
     */
    public ItemBag() {
        String layout = GameData.uiPosition("item");
        this.typeImage = GraphicsUtil.loadImage(null, "/sys/itemtypeshow.png", 2);
        this.hiddenImage = GraphicsUtil.loadImage(null, "/sys/itemtypehidden.png", 2);
        this.currentName = "";
        this.topY = 11;
        this.panelHeight = Utils.readInt(layout, "bagBgH");
        this.padding = 5;
        this.margin = 5;
        this.tabY = this.topY + 1;
        this.tabWidth = this.typeImage.getWidth() / 3 + 2;
        this.tabHeight = (this.panelHeight - (this.padding << 1) - 2) / 3;
        this.panelX = this.margin + this.tabWidth + 6;
        this.panelWidth = GameCanvas.instance.screenWidth - this.panelX - this.margin;
        this.listHeight = this.panelHeight - getMoneyIconHeight() - 14;
        this.descX = 4;
        this.descY = this.topY + this.panelHeight + 5;
        this.descWidth = GameCanvas.instance.screenWidth - (this.descX << 1);
        this.descHeight = GameCanvas.instance.screenHeight - this.descY - getInfoBarSpace() - 5;
        byte iconSize = Utils.readByte(layout, "iconSize");
        // The grid is 20 pixels narrower than the panel and centred, which leaves 10 pixels on
        // each side.
        int gridWidth = this.panelWidth - 20;
        int gridX = this.panelX + (this.panelWidth - gridWidth) / 2;
        int gridY = getTitleHeight() + 5;
        int gridHeight = this.listHeight - (gridY - this.topY + 5);
        this.slotGrid = new ScrollMenu((byte)2, gridX, gridY, gridWidth, gridHeight, 8, iconSize, 17);
        // The grid starts unfocused because key handling begins in state 0, on the tabs.
        this.slotGrid.setFocused(false);
        this.slotGrid.showCounts();
        this.refreshSlots();
        this.descriptionPanel = new ItemScroller((byte)2, this.descX, this.descY + Utils.gap, this.descWidth, this.descHeight - Utils.gap, 5);
    }

    /**
     * Paint order sets the layering: the popup is drawn over the grid, and the tabs are drawn
     * last.
     */
    public final void render(Graphics graphics) {
        this.drawFramedBar(graphics, this.panelX, this.topY, this.panelWidth, this.panelHeight, this.topY + 5, this.listHeight);
        // The money is centred vertically in the strip between the list's bottom and the panel's
        // bottom.
        this.drawMoney(graphics, SaveManager.teamMoney, this.panelX + this.panelWidth - 10, this.topY + this.panelHeight - (this.panelHeight - this.listHeight) / 2, 10);
        graphics.setColor(3491679);
        graphics.fillRect(this.descX, this.descY, this.descWidth, this.descHeight);
        GraphicsUtil.drawTextColored(graphics, this.currentName, this.descX + 5, this.descY + 5, 16448250, 2373186, 20);
        this.descriptionPanel.paint(graphics);
        this.slotGrid.paint(graphics);
        this.drawTitle(graphics);
        this.drawSoftKeys(graphics, (byte)4);
        if(this.popupMenu != null) {
            this.popupMenu.paint(graphics);
        }

        // Item category tabs down the left side
        for(byte tab = 0; tab < 3; tab++) {
            // Each tab sits padding + tabHeight lower than the one before, and only the selected
            // tab is drawn highlighted.
            this.drawSelectBox(graphics, this.margin, this.tabY + (this.padding + this.tabHeight) * tab, this.tabWidth, this.tabHeight, tab == this.selected);
            Utils.drawFrame(graphics, this.pickImage(this.typeImage, this.hiddenImage, tab == this.selected), this.typeImage.getWidth() / 3, this.typeImage.getHeight(), tab, this.margin + this.tabWidth / 2, this.tabY + this.tabHeight / 2 + (this.padding + this.tabHeight) * tab, 3);
        }
    }

    public final void onKey(int keyCode) {
        if(this.state == 0) {
            if(keyCode == 1 || keyCode == 6) {
                // Switching tabs rebuilds the grid at once, so it shows only the newly chosen
                // kind.
                this.selected = (byte)GraphicsUtil.stepIndex(this.selected, 2, keyCode, false);
                this.refreshSlots();
                return;
            }

            if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
                // Focus moves into the grid only when it has at least one item; an empty category
                // shows a message and stays in state 0.
                if(this.slotGrid.itemCount() > 0) {
                    this.slotGrid.setFocused(true);
                    this.state = 1;
                    this.refreshDetails();
                    return;
                }

                MessageBox.show("Không loại này hình vật phẩm!");
                return;
            }

            if(keyCode == KeyMap.softRightCode) {
                this.setScreen((byte)5);
                return;
            }
        } else {
            if(this.state == 1) {
                if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
                    if(keyCode == KeyMap.softRightCode) {
                        this.slotGrid.setFocused(false);
                        this.state = 0;
                        this.refreshDetails();
                        return;
                    }

                    // Any other key moves the grid cursor, and the description follows the new
                    // slot.
                    this.slotGrid.moveCursor(keyCode, true);
                    this.refreshDetails();
                    return;
                }

                // The grid only holds ids that refreshSlots found in itemIds, so the index is
                // valid here.
                short index = GameData.indexOfShort(GameData.itemIds, this.slotGrid.selectedValue());
                String[] options = null;
                // Kind 1 offers a shortcut, use and discard; kind 2 offers use and discard; kinds
                // 3 and 5 offer discard only. Kind 4 gets no options, so the screen stays in state
                // 1.
                if(GameData.itemKinds[index] == 1) {
                    options = new String[]{"Phím tắt", "Sử dụng", "Vứt bỏ"};
                } else if(GameData.itemKinds[index] == 2) {
                    options = new String[]{"Sử dụng", "Vứt bỏ"};
                } else if(GameData.itemKinds[index] == 3 || GameData.itemKinds[index] == 5) {
                    options = new String[]{"Vứt bỏ"};
                }

                if(options != null) {
                    this.popupMenu = new MenuPanel(options);
                    this.state = 2;
                }

                return;
            }

            if(this.state == 2) {
                if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
                    if(keyCode == KeyMap.softRightCode) {
                        this.closeMenu();
                        return;
                    }

                    if(keyCode == 1 || keyCode == 6) {
                        // Only the up and down codes, 1 and 6, move the popup selection.
                        this.popupMenu.handleKey(keyCode);
                    }
                } else {
                    // Actions are matched by their label text, so these strings must equal those
                    // built for the popup.
                    if(this.popupMenu.getSelected().equals("Phím tắt")) {
                        SaveManager.profile.setShortcutItemNum(this.slotGrid.selectedValue());
                        MessageBox.show(new StringBuffer("Phím tắt: ").append(this.slotGrid.selectedText()).toString());
                    } else if(this.popupMenu.getSelected().equals("Sử dụng")) {
                        ItemEffects.useItem(this.slotGrid.selectedValue(), true);
                    } else if(this.popupMenu.getSelected().equals("Vứt bỏ")) {
                        ItemEffects.discardItem(this.slotGrid.selectedValue());
                    }

                    // Use or discard can change counts or remove the item, so the grid and details
                    // are rebuilt before the popup closes. When the grid is left empty, the screen
                    // returns to tab selection.
                    this.refreshSlots();
                    this.refreshDetails();
                    this.closeMenu();
                    if(this.slotGrid.itemCount() <= 0) {
                        this.state = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Closing the popup always returns focus to the grid.
     */
    private void closeMenu() {
        this.popupMenu = null;
        this.state = 1;
    }

    /**
     * Keeps the cursor position across the rebuild; with an empty grid the cursor restarts at 0.
     * Each teamItems row is read as an id followed by a count, and ids not found in itemIds are
     * skipped.
     */
    private void refreshSlots() {
        if(this.slotGrid != null) {
            short cursor = 0;
            if(this.slotGrid.itemCount() > 0) {
                cursor = this.slotGrid.getCursor();
            }

            this.slotGrid.clearItems();

            for(int i = 0; SaveManager.teamItems != null && i < SaveManager.teamItems.length; ++i) {
                short index;
                if((index = GameData.indexOfShort(GameData.itemIds, SaveManager.teamItems[i][0])) >= 0 && (this.selected == 0
                        ? GameData.itemKinds[index] == 1 || GameData.itemKinds[index] == 2 || GameData.itemKinds[index] == 4
                        : this.selected == 1 ? GameData.itemKinds[index] == 3 : this.selected != 2 || GameData.itemKinds[index] == 5)) {
                    this.slotGrid.addItem(0, SaveManager.teamItems[i][0], SaveManager.teamItems[i][1], GameData.itemNames[index], GameData.itemIcons[index], null);
                }
            }

            this.slotGrid.setCursor(cursor);
        }
    }

    /**
     * Always clears first, so the box goes blank when the grid is empty or focus is back on the
     * tabs.
     */
    private void refreshDetails() {
        this.descriptionPanel.clear();
        this.currentName = "";
        if(this.slotGrid.itemCount() > 0 && (this.state == 1 || this.state == 2)) {
            short index = GameData.indexOfShort(GameData.itemIds, this.slotGrid.selectedValue());
            this.currentName = GameData.itemNames[index];
            this.descriptionPanel.addColoredText(GameData.itemDescriptions[index], "|", 20, 11194597, 2373186);
        }
    }
}
