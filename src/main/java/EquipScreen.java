/*
 * Shows the profile's equipment slots as tabs on the left, a stats panel that compares the worn
 * item with a candidate, an ammo picker inside that panel, and a scrolling row of wearable items
 * along the bottom. The constructor lays out every region from image sizes, the screen size and
 * values read from the "equip" UI position data, then fills both lists. onKey moves between three
 * modes (slot tabs, equipment list, ammo list) and changes SaveManager.profile through setWeapon,
 * selectWeapon, unequip and setAmmo. After any change it rebuilds the affected lists. Every key
 * ends with updateStatus, which rewrites the info line for the current mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipScreen extends BaseScreen {
    private byte mode;          // 0=slot tabs, 1=equipment list, 2=ammo list
    private byte selectedTab;   // 0,1,2

    private Equipment[] items;        // all equipment, worn or in the team inventory

    private ScrollMenu equipList;     // bottom list: equipment to wear
    private ScrollMenu ammoList;      // right column: ammo slot picker

    private Image fontImage;
    private Image hiddenFontImage;
    private Image emptyIcon;
    private Image equippedIcon;
    private Image cursorIcon;

    /**
     * Height of the empty-slot icon, used as the square size for slot icons and for cells in both
     * lists.
     */
    private int iconSize;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    private int gap;        // vertical gap between slot rows

    private int margin;     // left tab list margin
    private int listY;
    private int listWidth;
    private int rowHeight;

    private int infoHeight;
    private boolean showName;

    private int detailX;
    private int detailY;
    private int detailWidth;

    private int equipBarY;
    private int equipBarHeight;

    public EquipScreen() {
        String file = GameData.uiPosition("equip");

        fontImage       = GraphicsUtil.loadImage(null, "/sys/cureqshowfont.png", 2);
        hiddenFontImage = GraphicsUtil.loadImage(null, "/sys/cureqhiddenfont.png", 2);
        emptyIcon       = GraphicsUtil.loadImage(null, "/sys/emptyicon.png", 2);
        cursorIcon      = GraphicsUtil.loadImage(null, "/sys/iconC.png", 2);
        equippedIcon    = GraphicsUtil.loadImage(null, "/sys/iconeq.png", 2);
        iconSize        = emptyIcon.getHeight();

        // top equip status panel
        this.panelY      = 11;
        this.panelHeight = Utils.readInt(file, "bgH");
        this.gap         = 7;
        this.margin      = 5;
        this.listY       = panelY + 1;
        // The font image holds three tab labels side by side, so one label is a third of its
        // width. The tab column fits a label, an icon and 8 pixels of padding.
        this.listWidth   = fontImage.getWidth() / 3 + iconSize + 8;
        // Three rows share the panel height after two gaps and 2 pixels. For example, panelHeight
        // 80 gives (80 - 14 - 2) / 3 = 21.
        this.rowHeight   = (panelHeight - (gap << 1) - 2) / 3;
        // The stats panel starts 6 pixels right of the tab column and reaches the right margin.
        this.panelX      = margin + listWidth + 6;
        this.panelWidth  = GameCanvas.instance.screenWidth - panelX - margin;

        this.infoHeight = Utils.readInt(file, "infoBgH");
        this.showName   = Utils.readByte(file, "showName") == 1;
        this.detailX    = panelX + 10;
        // When names are shown, one text line at the top of the info area is kept for the name
        // badge drawn in render, and the weapon panel is centred in the space left below it.
        if (showName) {
            this.detailY = panelY + 5 + Utils.lineHeight + (infoHeight - Utils.lineHeight - getWeaponPanelHeight()) / 2;
        } else {
            this.detailY = panelY + 5 + (infoHeight - getWeaponPanelHeight()) / 2;
        }
        // Leaves room for the weapon icon plus 5 pixels, five times numGreenSpacing and 20 pixels
        // of padding.
        this.detailWidth = panelWidth - (getWeaponIconWidth() + 5) - GraphicsUtil.numGreenSpacing * 5 - 20;

        int ammoX = detailX;
        // Centres the ammo row in the part of the panel below the info area, after reserving 20
        // pixels plus numBlueHeight + 2.
        int ammoY = panelY + 5 + infoHeight + (panelHeight - 5 - infoHeight - 20 - GraphicsUtil.numBlueHeight - 2) / 2;
        int ammoWidth = panelWidth - 20;
        int ammoCell = iconSize;
        // The gap between three 20-pixel ammo cells is the leftover width split in two, capped at
        // 20. For example, ammoWidth 160 gives min(20, 50) = 20.
        int ammoGap = Math.min(20, (ammoWidth - 3 * 20) / 2);

        // bottom equipment grid
        equipBarY      = panelY + panelHeight + 8;
        // The bottom bar fills the space from 8 pixels below the panel down to 5 pixels above the
        // info bar.
        equipBarHeight = GameCanvas.instance.screenHeight - equipBarY - getInfoBarSpace() - 5;
        int equipWidth = GameCanvas.instance.screenWidth - 20;
        int equipY = equipBarY + (equipBarHeight - iconSize) / 2;
        int equipCell = iconSize;
        // The gap is capped at 40. For example, with a 240-pixel screen and 24-pixel icons, (220 -
        // 72) / 3 = 49, which becomes 40.
        int equipGap = Math.min((equipWidth - iconSize * 3) / 3, 40);

        // The list must exist before refreshList runs, because refreshList reads and restores its
        // cursor.
        equipList = new ScrollMenu((byte) 2, 10, equipY, equipWidth, equipCell, equipGap, iconSize, 17);
        equipList.setFocused(false);
        equipList.setNamesShown(showName);
        refreshList();

        ammoList = new ScrollMenu((byte) 2, ammoX, ammoY, ammoWidth, ammoCell, ammoGap, 20, 20);
        ammoList.setFocused(false);
        ammoList.showCounts();
        refreshAmmo();

        updateStatus();
        mode = 0;
    }

    @Override
    public void render(Graphics g) {
        drawFramedBar(g, panelX, panelY, panelWidth, panelHeight, panelY + 5, infoHeight);

        // The name badge is drawn only when names are shown and the current slot is occupied.
        if (showName && SaveManager.profile.weapons[selectedTab] != null) {
            String name = SaveManager.profile.weapons[selectedTab].description;
            g.setColor(6456990);
            g.fillRect(panelX + 5, panelY + 5, Utils.font.stringWidth(name) + 10, Utils.lineHeight);
            GraphicsUtil.drawTextColored(g, name, panelX + 5 + 5, panelY + 5, 16777215, 0, 20);
        }

        Equipment selected = SaveManager.profile.weapons[selectedTab];
        Equipment compare = null;
        // A candidate is compared only while the equipment list has focus. In the other modes
        // compare stays null.
        if (mode == 1) {
            compare = Equipment.findByUid(equipList.selectedId());
        }

        // Tab 2 lists kind 1 items, which are drawn as ShopItem. The other tabs are cast to Actor.
        if (selectedTab == 2) {
            drawDefenseCompare(g, (ShopItem) selected, (ShopItem) compare, detailX, detailY, detailWidth);
        } else {
            drawWeaponCompare(g, (Actor) selected, (Actor) compare, detailX, detailY, detailWidth);
        }

        ammoList.paint(g);

        for (byte i = 0; i < SaveManager.profile.weapons.length; i++) {
            // Row i is centred at listY + rowHeight / 2 + (gap + rowHeight) * i. With rowHeight 21
            // and gap 7, each row sits 28 pixels below the one before. Anchor 6 is VCENTER | LEFT.
            drawSelectBox(g, margin, listY + (gap + rowHeight) * i, listWidth, rowHeight, i == selectedTab);
            Utils.drawFrame(g, pickImage(fontImage, hiddenFontImage, i == selectedTab),
                    fontImage.getWidth() / 3, fontImage.getHeight(), i,
                    margin + 3, listY + rowHeight / 2 + (gap + rowHeight) * i, 6);

            if (SaveManager.profile.weapons[i] == null) {
                // The empty icon has two frames: frame 1 marks the selected tab.
                Utils.drawFrame(g, emptyIcon, iconSize, iconSize, i == selectedTab ? 1 : 0,
                        margin + 3 + fontImage.getWidth() / 3 + 2,
                        listY + rowHeight / 2 + (gap + rowHeight) * i, 6);
            } else {
                drawIconAt(g, Equipment.getIconData(SaveManager.profile.weapons[i].itemId),
                        margin + 3 + fontImage.getWidth() / 3 + 2,
                        listY + rowHeight / 2 + (gap + rowHeight) * i, 6,
                        i == selectedTab);

                // The cursor marker is drawn only on an occupied slot that matches curWeaponSlot.
                if (i == SaveManager.profile.curWeaponSlot) {
                    // Anchor 24 is TOP | RIGHT. The top edge is placed half an icon plus 2 pixels
                    // above the row centre.
                    g.drawImage(cursorIcon,
                            margin + 3 + fontImage.getWidth() / 3 + 2 + iconSize + 2,
                            listY + rowHeight / 2 - iconSize / 2 - 2 + (gap + rowHeight) * i, 24);
                }
            }
        }

        // Fills the bottom bar behind the equipment row before the row is painted over it.
        g.setColor(3491679);
        g.fillRect(0, equipBarY, GameCanvas.instance.screenWidth, equipBarHeight);
        equipList.paintRow(g);

        drawTitle(g);
        drawInfoBar(g, (byte) 4);
    }

    @Override
    public void onKey(int key) {
        if (mode == 0) {
            if (key == 1 || key == 6) {
                // Keys 1 and 6 step selectedTab through 0..2. Both lists are then rebuilt, because
                // their contents depend on the tab.
                selectedTab = (byte) GraphicsUtil.stepIndex(selectedTab, 2, key, true);
                refreshList();
                refreshAmmo();
            } else if (key == 5) {
                // Ammo mode is entered only when the ammo list has entries.
                if (ammoList.itemCount() > 0) {
                    ammoList.setFocused(true);
                    mode = 2;
                }
            } else if (key == 8 || key == KeyMap.softLeftCode) {
                // With nothing to wear for this tab, a message is shown and the mode stays 0.
                if (equipList.itemCount() > 0) {
                    equipList.setFocused(true);
                    mode = 1;
                } else {
                    MessageBox.show("Trong ha\u0300nh trang kh\u00f4ng n\u00ean lo\u1ea1i h\u00ecnh trang b\u1ecb!");
                }
            } else if (key == KeyMap.softRightCode) {
                setScreen((byte) 5);
            }
        } else if (mode == 2) {
            if (key == 2 || key == 5) {
                // Key 2 on the first ammo cell returns focus to the tabs. Any other move goes to
                // moveCursor.
                if (key == 2 && ammoList.getCursor() == 0) {
                    ammoList.setFocused(false);
                    mode = 0;
                } else {
                    ammoList.moveCursor(key, false);
                }
            } else if (key == 8 || key == KeyMap.softLeftCode) {
                Gun sprite;
                // Reachable only with a non-empty ammo list, which refreshAmmo fills only for a
                // worn item it also treats as a Gun. Picking the ammo already loaded shows a
                // message instead.
                if ((sprite = (Gun) SaveManager.profile.weapons[selectedTab]).ammoId != ammoList.selectedValue()) {
                    // A zero count for the chosen ammo shows a message instead of loading it.
                    if (ammoList.selectedCount() > 0) {
                        sprite.setAmmo(ammoList.selectedValue());
                        // Rebuilding moves the equipped marker onto the newly loaded ammo.
                        refreshAmmo();
                    } else {
                        MessageBox.show("Trong ha\u0300nh trang kh\u00f4ng c\u00f3 lo\u1ea1i n\u00e0y h\u00ecnh vi\u00ean \u0111\u1ea1n!");
                    }
                } else {
                    MessageBox.show("Ch\u00ednh s\u1eed d\u1ee5ng lo\u1ea1i n\u00e0y h\u00ecnh vi\u00ean \u0111\u1ea1n!");
                }
            } else if (key == KeyMap.softRightCode) {
                ammoList.setFocused(false);
                mode = 0;
            }
        } else if (mode == 1 && equipList.isIdle()) {
            if (key == 2 || key == 5) {
                equipList.slide(key);
            } else if (key == 8 || key == KeyMap.softLeftCode) {
                Equipment equipped;
                // A selected uid that is absent from the team inventory belongs to a worn item, so
                // choosing it takes that item off. The loop finds the slot holding the uid (the
                // last match wins) and unequips it. Otherwise the item is worn in the current
                // tab's slot, and that slot becomes the selected weapon.
                if ((equipped = Equipment.findByUid(SaveManager.teamEquips, equipList.selectedId())) == null) {
                    byte found = 0;
                    for (byte k = 0; k < SaveManager.profile.weapons.length; k++) {
                        if (SaveManager.profile.weapons[k] != null && equipList.selectedId() == SaveManager.profile.weapons[k].uid) {
                            found = k;
                        }
                    }
                    SaveManager.profile.unequip(found);
                } else {
                    SaveManager.profile.setWeapon(selectedTab, equipped);
                    SaveManager.profile.selectWeapon(selectedTab);
                }
                // Both lists are rebuilt so that the equipped markers and the ammo choices follow
                // the new slot contents.
                refreshAmmo();
                refreshList();
            } else if (key == KeyMap.softRightCode) {
                equipList.setFocused(false);
                mode = 0;
            }
        }
        // Runs after every key, including keys no branch handled.
        updateStatus();
    }

    private void refreshList() {
        // The combined worn and inventory array is built only on the first call. Later calls reuse
        // it and only recompute which uids are worn.
        if (items == null) {
            for (int i = 0; SaveManager.profile.weapons != null && i < SaveManager.profile.weapons.length; i++) {
                items = Equipment.append(items, SaveManager.profile.weapons[i]);
            }
            for (int i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; i++) {
                items = Equipment.append(items, SaveManager.teamEquips[i]);
            }
            items = (Equipment[]) Utils.trimArray(items);
        }

        int[] equippedUids = null;
        for (byte slot = 0; slot < SaveManager.profile.weapons.length; slot++) {
            if (SaveManager.profile.weapons[slot] != null) {
                equippedUids = Utils.append(equippedUids, SaveManager.profile.weapons[slot].uid);
            }
        }

        // The cursor is saved before clearing and restored afterwards, so rebuilding keeps the
        // list near its old position.
        short savedCursor = equipList.getCursor();
        equipList.clearItems();
        for (int i = 0; items != null && i < items.length; i++) {
            byte itemKind = items[i].kind;
            byte tab = selectedTab;
            // Tabs 0 and 1 both list kind 0 items and tab 2 lists kind 1. Any other tab value
            // falls back to 0.
            int wantKind = 0;
            if (tab == 0) wantKind = 0;
            else if (tab == 1) wantKind = 0;
            else if (tab == 2) wantKind = 1;
            if (itemKind == wantKind) {
                // The equippedIcon badge marks items whose uid is worn in any slot.
                equipList.addItem(items[i].uid, items[i].itemId, 0, items[i].description,
                        Equipment.getIconData(items[i].itemId),
                        Utils.contains(equippedUids, items[i].uid) ? equippedIcon : null);
            }
        }
        equipList.setCursor(savedCursor);
    }

    private void refreshAmmo() {
        short savedCursor = ammoList.getCursor();
        ammoList.clearItems();
        Equipment equipped;
        // Only kind 0 items whose weaponType is not 1 have ammo. Otherwise the list stays empty, which
        // keeps mode 2 from being entered.
        if ((equipped = SaveManager.profile.weapons[selectedTab]) != null && equipped.kind == 0 && ((Actor) equipped).weaponType != 1) {
            Gun sprite = (Gun) equipped;
            for (byte i = 0; i < sprite.usableAmmo.length; i++) {
                short itemId;
                // stat is the owned count of this ammo. It is shown as the cell's count, and onKey
                // checks it through selectedCount before loading.
                short stat = ItemEffects.countOf(itemId = sprite.usableAmmo[i]);
                // Each ammo id is expected to be present in itemIds, since idx indexes the
                // name and icon tables directly.
                short idx = GameData.indexOfShort(GameData.itemIds, itemId);
                String name = GameData.itemNames[idx];
                byte[] icon = GameData.itemIcons[idx];
                // Every ammo entry has id 0, and the entry is keyed by its item id through
                // selectedValue. The badge marks the ammo currently loaded.
                ammoList.addItem(0, itemId, stat, name, icon, sprite.getAmmoId() == itemId ? equippedIcon : null);
            }
        }
        ammoList.setCursor(savedCursor);
    }

    private void updateStatus() {
        if (mode != 0 && mode != 1) {
            if (mode == 2) {
                short idx;
                // An ammo id missing from itemIds leaves the info line blank.
                if ((idx = GameData.indexOfShort(GameData.itemIds, ammoList.selectedValue())) >= 0) {
                    infoLabel.setText(new StringBuffer().append(GameData.itemNames[idx]).append(": ").append(GameData.itemDescriptions[idx]).toString());
                    return;
                }
                infoLabel.setText("");
            }
            return;
        }

        short value = 0;
        if (mode == 0) {
            if (SaveManager.profile.weapons[selectedTab] != null) {
                value = SaveManager.profile.weapons[selectedTab].itemId;
            }
        } else if (mode == 1) {
            value = equipList.selectedValue();
        }

        // An empty slot or an unselected list leaves value at 0, which blanks the info line.
        if (value > 0) {
            StringBuffer buffer = new StringBuffer();
            // The name prefix is added only when names are hidden, because otherwise render
            // already draws the name as a badge in the panel.
            if (!showName) {
                buffer.append(new StringBuffer().append(Equipment.getName(value)).append(": ").toString());
            }
            buffer.append(Equipment.getDescription(value));
            infoLabel.setText(buffer.toString());
        } else {
            infoLabel.setText("");
        }
    }
}
