/*
 * A weapon upgrade screen. The constructor collects equipment of kind 0 whose weaponType is not 1
 * from the profile and the team, sorts it, fills the item list, lays out the panels, and calls
 * refreshRecipes to find the recipes for the selected item. In state 1 the player browses items.
 * In state 2 the player picks a recipe, and onKey charges its cost and applies it. After each key,
 * onKey rebuilds previewItem and the cost text in detailScroller, and render draws both.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CraftScreen extends BaseScreen {

  // 1: item list, 2: recipe selection
  private byte state;
  /**
   * refreshRecipes finds the selected item through selectedId and findByUid, while onKey builds
   * the preview through selectedValue and createById.
   */
  private ScrollMenu itemList;
  /**
   * Holds the cost lines and the recipe note. onKey clears and refills it after every key, and
   * render paints it in state 2 when the chosen recipe is not yet applied.
   */
  private ItemScroller detailScroller;

  private Gun selectedItem;   // selected sprite
  /**
   * Reset to null after every key. In state 2, for a recipe not yet applied, it becomes a fresh
   * copy that carries the selected item's applied upgrades plus the chosen recipe, and render
   * compares it with selectedItem.
   */
  private Gun previewItem;    // preview sprite, created temp when selecting an upgrading method
  /**
   * Index into recipeOptions. refreshRecipes sets it back to 0 whenever the selected item changes.
   */
  private byte selectedIndex;     // to select method
  /**
   * Holds recipe numbers, which also serve as frame indexes into the icon strips. It is null when
   * no recipe matches the item.
   */
  private short[] recipeOptions;   // upgrading method list
  /**
   * Written only while onKey builds the cost text. A later confirm key reads the value left for
   * the same selection.
   */
  private boolean canAfford;

  private Image recipeShowIcon; // icon strip for the recipe options, five frames
  private Image recipeHiddenIcon;
  private Image finishIcon; // drawn over recipes already applied

  // Layout values for the upgrade screen
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;

  private int rowGap; // spacing between rows in the upgrade menu
  private int detailX; // x coordinate of right details panel
  private int detailY; // y coordinate of right details panel
  private int detailWidth;
  private int detailHeight;

  private int iconX;
  private int rowTop; // y coordinate of first row
  private int rowWidth;
  private int rowHeight; // height of a recipe row
  private int textX; // x of the text in the details panel
  private int nameY; // y of the selected item name
  private int compareX; // x of the comparison area
  private int compareY; // y of the comparison area
  private int compareWidth; // width available for the comparison
  
  public CraftScreen() {
    // Layout source read by the Utils.readInt and Utils.readByte calls below.
    String uiInfo = GameData.uiPosition("rem");

    this.recipeShowIcon = GraphicsUtil.loadImage(null, "/sys/remitemshow.png", 2);
    this.recipeHiddenIcon = GraphicsUtil.loadImage(null, "/sys/remitemhidden.png", 2);

    this.finishIcon = GraphicsUtil.loadImage(null, "/sys/iconfinish2.png", 2);
    this.panelX = 4;
    this.panelY = 11;
    // The panel has equal margins on both sides; for example, a screen width of 240 gives 240 - 4
    // - 4 = 232.
    this.panelWidth = GameCanvas.instance.screenWidth - this.panelX - this.panelX;

    this.panelHeight = Utils.readInt(uiInfo, "weaPanBgH");

    byte iconSize = Utils.readByte(uiInfo, "iconSize");

 // initialize item menu
    int listWidth = this.panelWidth - 20;

    // listWidth is panelWidth - 20, so this centres the list with 10 pixels on each side.
    int listX = this.panelX + (this.panelWidth - listWidth) / 2;

    int listY = this.getTitleHeight() + 5;

    // The list runs from listY down to 5 pixels above the panel bottom, so its height is the panel
    // height minus the gap from the panel top to the list top, minus 5.
    int listHeight = this.panelHeight - ((listY - this.panelY) + 5);

    this.itemList = new ScrollMenu(((byte) 2), listX, listY, listWidth, listHeight, 8, iconSize, 17);

    // Stays null if nothing qualifies. The later loop checks for null, so the list then stays
    // empty.
    Equipment[] equips = null;

    // Only entries of type 0 are listed, and those with weaponType 1 are skipped. Inventory and
    // teamEquips are merged and then sorted.
    for (int idx = 0; idx < SaveManager.profile.weapons.length; ++idx) {
      // Empty inventory slots are skipped.
      if (SaveManager.profile.weapons[idx] == null) {
        continue;
      }

      if (SaveManager.profile.weapons[idx].kind == 0) {
        // The cast to Actor is made only after kind is known to be 0.
        if (((Actor) SaveManager.profile.weapons[idx]).weaponType == 1) {
          continue;
        }

        equips = Equipment.append(equips, SaveManager.profile.weapons[idx]);

      }
    }

    // teamEquips may be null, so the loop condition checks it before each index.
    for (int idx = 0; ((SaveManager.teamEquips != null)) && (idx < SaveManager.teamEquips.length); ++idx) {
      if (SaveManager.teamEquips[idx].kind != 0) {
        continue;
      }

      if (((Actor) SaveManager.teamEquips[idx]).weaponType == 1) {
        continue;
      }

      equips = Equipment.append(equips, SaveManager.teamEquips[idx]);
    }

    Equipment[] sortedEquips = ((Equipment[]) Utils.sortArray(equips));

    for (int idx = 0; ((sortedEquips != null)) && (idx < sortedEquips.length); ++idx) {
      // Each row is added with the entry's uid, itemId, description and icon data.
      this.itemList.addItem(sortedEquips[idx].uid, sortedEquips[idx].itemId, 0, sortedEquips[idx].description,
          Equipment.getIconData(sortedEquips[idx].itemId), null);

    }

    this.rowGap = 5;

    this.iconX = this.panelX;
    // Each recipe row is the icon strip width plus 4 pixels.
    this.rowWidth = this.recipeShowIcon.getWidth() + 4;
    this.detailX = (this.iconX + this.rowWidth) + 6;

    this.detailWidth = (GameCanvas.instance.screenWidth - this.detailX) - this.panelX;

    // The details area sits 8 pixels below the list panel. rowTop puts the recipe column level
    // with it.
    this.detailY = this.panelY + this.panelHeight + 8;
    this.detailHeight = ((GameCanvas.instance.screenHeight - this.detailY) - this.getInfoBarSpace()) - 5;
    this.rowTop = this.detailY + 1;

    // Takes the smaller of the frame height + 6 and the height that fits five rows with four gaps.
    // For example, detailHeight 100 and rowGap 5 give (100 - 20 - 2) / 5 = 15; a frame of 20 gives
    // 26, so rows are 15 high.
    this.rowHeight = Math.min(((byte) ((this.recipeShowIcon.getHeight() / 5) + 6)), ((byte) ((((this.detailHeight
        - (this.rowGap << 2)) - 2) / 5))));

    this.textX = this.detailX + 7;
    this.nameY = this.detailY + 10;
    this.compareX = this.textX;
    this.compareY = this.nameY
        + Utils.lineHeight;

    // Leaves room in the details panel for the weapon icon plus 5 pixels and for seven steps of
    // GraphicsUtil.numGreenSpacing.
    this.compareWidth = ((this.detailWidth - (this.textX - this.detailX)) - (this.getWeaponIconWidth() + 5))
        - GraphicsUtil.numGreenSpacing * 7;

    // Must run after the item list is filled, because it reads the list's selection to set
    // selectedItem and recipeOptions, and render needs both.
    this.refreshRecipes();

    // Shift binds looser than minus, so the width is detailWidth - 14, that is, (textX -
    // detailX) << 1 subtracted. The scroller starts 5 below the comparison row and ends 5 above
    // the bottom of the details panel.
    this.detailScroller = new ItemScroller(((byte) 2), (short) this.compareX,
        (short) (this.compareY + this.getWeaponRowHeight() + 5),
        (short) (this.detailWidth - (this.textX - this.detailX << 1)),
        (short) ((((this.detailY + this.detailHeight) - (this.compareY + this.getWeaponRowHeight())) - 5) - 5), 0);

    this.itemList.setFocused(true);
    this.state = 1;

  }

  public final void render(Graphics g) {
    g.setColor(3491679);
    g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);

    this.itemList.paint(g);
    this.drawFramedBar(g, this.detailX, this.detailY, this.detailWidth, this.detailHeight, this.detailY + 10,
        this.detailHeight - 15);

    // The name of the selected list entry shows in both states.
    GraphicsUtil.drawTextColored(g, this.itemList.selectedText(), this.textX, this.nameY, 16777215, 2373186, 20);

    for (byte row = 0; ((this.recipeOptions != null)) && (row < this.recipeOptions.length); ++row) {
      // For example, rowHeight 15 and rowGap 5 put row 2 at 40 pixels below rowTop.
      short rowOffset = ((short) ((this.rowHeight + this.rowGap) * row));

      short iconCenterX = ((short) (this.iconX + (this.rowWidth / 2)));

      short iconCenterY = ((short) (((this.rowTop + (this.rowHeight / 2)) + rowOffset)));

      // A row is highlighted only in state 2 and only on the selected row, so state 1 shows the
      // whole column as unselected.
      boolean unselected = (this.state != 2) || (row != this.selectedIndex);

      drawSelectBox(g, this.iconX, this.rowTop + rowOffset, this.rowWidth, this.rowHeight, !unselected);

      // The recipe number picks the frame of the five-frame strip, so recipe values are expected
      // in 0..4. The highlight flag chooses between the two strips.
      Utils.drawFrame(g, pickImage(this.recipeShowIcon, this.recipeHiddenIcon, !unselected), this.recipeShowIcon.getWidth(),
          this.recipeShowIcon.getHeight() / 5, this.recipeOptions[row], iconCenterX, iconCenterY, 3);

      // The finish icon marks recipes already applied to the selected item.
      if (this.selectedItem.isUpgraded(this.recipeOptions[row])) {
        g.drawImage(this.finishIcon, iconCenterX, iconCenterY, Graphics.VCENTER | Graphics.HCENTER);
      }

    }

    if (this.state == 1) {
      // previewItem is null in state 1, because onKey builds a preview only in state 2.
      this.drawWeaponCompare(g, this.selectedItem, this.previewItem, this.compareX, this.compareY, this.compareWidth);

    } else if (this.state == 2) {
      // For an applied recipe onKey builds no preview and leaves detailScroller empty, so only the
      // plain comparison is drawn.
      if (this.selectedItem.isUpgraded(this.recipeOptions[this.selectedIndex])) {
        // already upgraded with this recipe
        this.drawWeaponCompare(g, this.selectedItem, this.previewItem, this.compareX, this.compareY, this.compareWidth);
      } else {
        // options for crafting item
        if (this.recipeOptions[this.selectedIndex] == 0) {
          // Recipes 0, 1, 3 and 4 pass the modes 2, 4, 0 and 1 to drawWeaponCompareRow.
          drawWeaponCompareRow(g, this.selectedItem, this.previewItem, this.compareX, this.compareY,
              this.compareWidth, 2);
        } else if (this.recipeOptions[this.selectedIndex] == 1) {
          drawWeaponCompareRow(g, this.selectedItem, this.previewItem, this.compareX, this.compareY,
              this.compareWidth, 4);
        } else if (this.recipeOptions[this.selectedIndex] == 2) {
          // Recipe 2 shows the icons of allAmmo from index 1 on, 23 pixels apart.
          for (byte path = 1; path < this.selectedItem.allAmmo.length; ++path) {
            // For example, path 3 is drawn at compareX + 46.
            short itemIndex = GameData.indexOfShort(GameData.itemIds, this.selectedItem.allAmmo[path]);

            BaseScreen.drawIconAt(g, GameData.itemIcons[itemIndex], this.compareX + (23 * (path - 1)), this.compareY, 20, false);
          }

        } else if (this.recipeOptions[this.selectedIndex] == 3) {
          drawWeaponCompareRow(g, this.selectedItem, this.previewItem, this.compareX, this.compareY,
              this.compareWidth, 0);
        } else if (this.recipeOptions[this.selectedIndex] == 4) {
          drawWeaponCompareRow(g, this.selectedItem, this.previewItem, this.compareX, this.compareY,
              this.compareWidth, 1);
        }

        // Painted only for unapplied recipes, which are the only ones onKey writes text for.
        this.detailScroller.paint(g);
      }

    }

    // Title and info bar are drawn last, on top of the panels.
    this.drawTitle(g);
    this.drawInfoBar(g, (byte) 5);
  }

  public final void onKey(int keyCode) {
    // Each branch handles the key first. The code after the branches then rebuilds the preview and
    // the cost text from the resulting state.
    if (this.state == 1) {
      // State 2 is entered only when the list has items and the selected one has recipes.
      if ((keyCode == KeyMap.softLeftCode) || (keyCode == 8)) {
        if (this.itemList.itemCount() > 0 && this.recipeOptions != null) {
          this.itemList.setVisible(false);
          this.state = 2;
        }
      } else if (keyCode == KeyMap.softRightCode) {
        // The right soft key leaves the screen from the item list.
        this.leaveScreen();
      } else if ((keyCode == 2) || (keyCode == 5) || (keyCode == 1) || (keyCode == 6)) {
        // Moving the cursor changes the item, so refreshRecipes must follow to reload
        // recipeOptions and reset selectedIndex.
        this.itemList.moveCursor(keyCode, false);
        this.refreshRecipes();
      }

    } else if (this.state == 2) { // selecting upgrading methods
      if ((keyCode == 1) || (keyCode == 6)) {
        // The upper bound passed is the last valid index of recipeOptions.
        this.selectedIndex = ((byte) GraphicsUtil.stepIndex(this.selectedIndex, this.recipeOptions.length - 1, keyCode,
            false));
      } else if ((keyCode == KeyMap.softLeftCode) || (keyCode == 8)) {
        // canAfford was computed at the end of the previous onKey call for this same selection,
        // when the cost text was built. An applied recipe builds none, so only the others warn.
        if ((this.selectedItem.isUpgraded(this.recipeOptions[this.selectedIndex])) || (!this.canAfford)) {
          if (!this.selectedItem.isUpgraded(this.recipeOptions[this.selectedIndex])) {
            MessageBox.show("Không đủ t\u01b0 liệu cần thiết!");// "Insufficient Resources!"
          }

        } else {
       // Handle upgrade process
          short weaponIndex = GameData.indexOfShort(GameData.idTable, this.selectedItem.itemId);
          short recipe = this.recipeOptions[this.selectedIndex];
          // The price comes from the entry at the item's position in idTable. Item 21 uses a fixed
          // 15000 instead.
          int price = GameData.weaponPrices[weaponIndex];
          if (this.selectedItem.itemId == 21) {
            price = 15000;
          }

          // cost multiplier: price in thousands, rounded up
          byte costFactor = ((byte) (((price / 1000) + (price % 1000 > 0 ? 1 : 0))));

          // Walks the recipe's cost rows. In row[0], 1 means money (amount in row[1]) and 2 means
          // an item (id in row[1], amount in row[2]). Each amount is scaled by costFactor, for
          // example 2500 rounds to 3 and 15000 gives 15.
          byte cost = 0;

          // A null cost table makes the recipe free. These are the same rows used for the cost
          // text, so the amount charged matches the amount shown.
          while (((GameData.recipeCosts[recipe] != null)) && (cost < GameData.recipeCosts[recipe].length)) {
            if (GameData.recipeCosts[recipe][cost][0] == 1) {
              SaveManager.teamMoney -= (GameData.recipeCosts[recipe][cost][1] * costFactor);
            } else if (GameData.recipeCosts[recipe][cost][0] == 2) {
              ItemEffects.takeItem(GameData.recipeCosts[recipe][cost][1], (GameData.recipeCosts[recipe][cost][2] * costFactor));
            }

            ++cost;
          }

          // Once the recipe is applied, the code below sees it as upgraded, so no preview or cost
          // text is built.
          this.selectedItem.upgrade(this.recipeOptions[this.selectedIndex]);
          MessageBox.show("Cải tạo thành công"); // "Crafting Successful"
        }

      } else if (keyCode == KeyMap.softRightCode) {
        this.itemList.setVisible(true);
        this.state = 1;
      }

    }

    this.previewItem = null;

    if (this.state == 2) {
      if (!this.selectedItem.isUpgraded(this.recipeOptions[this.selectedIndex])) {
        // A fresh copy of the selected item's type, so the preview does not change selectedItem
        // itself.
        this.previewItem = ((Gun) Equipment.createById(this.itemList.selectedValue()));

        // The position in upgraded is the recipe number, so every applied recipe is replayed on
        // the preview.
        for (byte option = 0; option < this.selectedItem.upgraded.length; ++option) {
          if (this.selectedItem.upgraded[option]) {
            this.previewItem.upgrade(option);
          }

        }

        this.previewItem.upgrade(this.recipeOptions[this.selectedIndex]);

      }

    }

    // Cleared before each rebuild so text from earlier keys does not pile up.
    this.detailScroller.clear();

    if (this.state != 2) {
      return;
    }

    // An applied recipe gets no cost text, and canAfford keeps its previous value.
    if (this.selectedItem.isUpgraded(this.recipeOptions[this.selectedIndex])) {
      return;
    }

    StringBuffer text;
    short weaponIndex = GameData.indexOfShort(GameData.idTable, this.selectedItem.itemId);
    short recipe = this.recipeOptions[this.selectedIndex];
    int price = GameData.weaponPrices[weaponIndex];

    if (this.selectedItem.itemId == 21) {
      price = 15000;
    }

    // Must match the factor in the confirm branch so that the shown cost equals the charged cost.
    byte costFactor = ((byte) (((price / 1000) + (price % 1000 > 0 ? 1 : 0))));

    // "|" is passed as the line delimiter for wrapping in ItemScroller.
    this.detailScroller.addColoredText("Cải tạo tiêu hao: ", "|", 20, 11194597, 2373186); // "Crafting Cost: "

    // Starts true and is cleared by any cost the player cannot cover.
    this.canAfford = true;
    byte cost = 0;
    short itemIndex = 0;

    while (((GameData.recipeCosts[recipe] != null)) && (cost < GameData.recipeCosts[recipe].length)) {
      text = new StringBuffer();

      if (GameData.recipeCosts[recipe][cost][0] == 1) {

        text.append("Tiền tài: ");
        
        if (SaveManager.teamMoney >= (GameData.recipeCosts[recipe][cost][1] * costFactor)) {
          // The "<0x" colour marker, closed by ">" after the numbers, is stripped by
          // ItemScroller.addEntry and shown as a coloured segment. For example, 100 × 3 against
          // 250 money gives "300 / 250" in the red branch.
          text.append("<0xAAD0E5"); // blue
        } else {
          text.append("<0xF23131"); // red
          this.canAfford = false;
        }

        text.append(new StringBuffer().append(GameData.recipeCosts[recipe][cost][1] * costFactor).append(" / ")
            .append(SaveManager.teamMoney).append(">").toString());

      } else if (GameData.recipeCosts[recipe][cost][0] == 2) {
        // The item's row in itemIds gives its display name.
        itemIndex = GameData.indexOfShort(GameData.itemIds, GameData.recipeCosts[recipe][cost][1]);

        text.append(new StringBuffer().append("Tài liệu: ").append(GameData.itemNames[itemIndex]).append(" ").toString());

        if (ItemEffects.countOf(GameData.recipeCosts[recipe][cost][1]) >= (GameData.recipeCosts[recipe][cost][2] * costFactor)) {
          text.append("<0xAAD0E5"); // blue
        } else {
          text.append("<0xF23131"); // red
          this.canAfford = false;
        }

        text.append(new StringBuffer().append(GameData.recipeCosts[recipe][cost][2] * costFactor).append(" / ")
            .append(ItemEffects.countOf(GameData.recipeCosts[recipe][cost][1])).append(">").toString());

      }

      this.detailScroller.addColoredText(text.toString(), "|", 20, 11194597, 2373186);

      ++cost;
    }

    text = new StringBuffer();
    text.append("Nói rõ: "); // Clarification

    if (this.recipeOptions[this.selectedIndex] == 2) {
      // Lists allAmmo names from index 1 on. For example, four entries give name1 "," name2 "Cùng"
      // name3.
      text.append("Cải tạo sau có đủ phóng ra");
      for (byte path = 1; path < this.selectedItem.allAmmo.length; ++path) {
        itemIndex = GameData.indexOfShort(GameData.itemIds, this.selectedItem.allAmmo[path]);

        if (path > 1) {
          if (path == (this.selectedItem.allAmmo.length - 1)) {
            text.append("Cùng"); // "and"
          } else {
            text.append(",");
          }

        }

        text.append(GameData.itemNames[itemIndex]);
      }

      text.append(" năng lực"); // "abilities"

    } else {
      // Other recipes use their fixed description, indexed by recipe number.
      text.append(GameData.recipeDescriptions[this.recipeOptions[this.selectedIndex]]);
    }

    this.detailScroller.addColoredText(text.toString(), "|", 20, 11194597, 2373186);

  }

  private void refreshRecipes() {
    // With an empty list, selectedItem and recipeOptions keep their earlier values, which are null
    // right after construction.
    if (this.itemList.itemCount() <= 0) {
      System.out.println("Lỗi, nhân vật không c\u00f3 vũ khí!"); // Error, actor has no weapon!
      return;
    }

    this.selectedItem = ((Gun) Equipment.findByUid(this.itemList.selectedId()));

    this.recipeOptions = null;

    // A recipe is offered when its kind list contains the item's weaponType; in endless mode
    // Gun.KIND_MAGAZINE is left out. If none match, recipeOptions stays null.
    for (byte recipe = 0; recipe < GameData.recipeIds.length; ++recipe) {
      if (!Utils.contains(GameData.recipeKinds[recipe], this.selectedItem.weaponType)) {
        continue;
      }

      // The recipe number is compared with Gun.KIND_MAGAZINE, so this only drops that one recipe
      // in endless mode.
      if ((!SaveManager.isEndlessMode()) || (recipe != Gun.KIND_MAGAZINE)) {
        this.recipeOptions = Utils.append(this.recipeOptions, recipe);
      }

    }

    // Reset so the index stays inside the new recipeOptions.
    this.selectedIndex = 0;
  }
}
