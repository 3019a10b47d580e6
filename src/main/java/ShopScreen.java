/*
 * Runs a shop screen: a grid of the wares one shop offers in one category, an info panel with
 * name, price, description and, for equipment, a stat comparison, a status bar with ownership or
 * backpack count and team money, and a quantity dialog for buying. The static side loads the shop
 * lists from /data/shop.txt and keeps stockTable, a per-shop stock level that picks which data
 * row's list is shown; save and load write and read that table. For each screen, onKey either
 * moves the grid cursor and calls refreshInfo or opens the dialog. Confirming the dialog calls
 * completePurchase, which charges money and, for equipment, rebuilds the grid through refreshGrid.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen for one shop. The category field selects the list: 1 weapons, 2 armor, 3 items. The
 * shopId field is matched against column 1 of stockTable.
 */
public final class ShopScreen extends BaseScreen {
   /**
    * 1 or 2: picks the info bar that render draws and what the right soft key does (2 leaves the
    * screen, 1 switches to screen 4); other values do neither.
    */
   private byte actionMode;
   private byte category;
   private byte shopId;
   /**
    * True while the quantity dialog is open; onKey and render then handle only the dialog.
    */
   private boolean buying;
   /**
    * Units in the pending purchase: 1 when the dialog opens and 0 after it closes; keys change it
    * only for category 3.
    */
   private int quantity;
   /**
    * Time of the last direction press inside the dialog; 0 means no hold is being tracked.
    */
   private long holdStartTime;
   private ScrollMenu itemGrid;
   private ItemScroller descScroller;
   /**
    * Created each time the dialog opens and null until the first purchase attempt, so it is
    * touched only while buying is true.
    */
   private JumpBgRect quantityDialog;
   private ScrollingLabel nameLabel;
   private Image sellIcon;
   private Image arrowIcon;
   private Equipment shownItem; // the selected weapon or armour, built once per selection
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelBgHeight;
   private int marginX;
   private int statusWidth;
   private int statusHeight;
   private int statusY;
   private int infoY;
   private int infoHeight;
   private int infoWidth;
   private int innerMargin;
   private int contentX;
   private int contentY;
   private int compareWidth;
   private int compareX;
   private int compareY;
   private int dialogX;
   private int dialogHeight;
   private int dialogY;
   private int dialogWidth;
   // Rows of {category, shop id, stock level}
   private static byte[][] stockTable;
   /**
    * The weapon, armor and item arrays are parallel, one entry per data row. The *Shops arrays hold
    * the shop id, the *Levels arrays the stock level that row applies to, and the *Items/Lists
    * arrays the ids offered.
    */
   private static byte[] weaponShops;
   private static byte[] weaponLevels;
   private static short[][] weaponItems;
   private static byte[] armorShops;
   private static byte[] armorLevels;
   private static short[][] armorItems;
   private static byte[] itemShops;
   private static byte[] itemLevels;
   private static short[][] itemLists;

   /**
    * Lays out every area from the screen size and the "shop" UI config, then builds the grid,
    * fills it and shows the selected entry.
    */
   public ShopScreen(byte category, byte shopId, byte actionMode) {
      String config = GameData.uiPosition("shop");
      this.sellIcon = GraphicsUtil.loadImage(null, "/sys/iconsell.png", 2);
      this.arrowIcon = GraphicsUtil.loadImage(null, "/sys/arrow_w_2.png", 2);
      this.panelX = 4;
      this.panelY = 11;
      // The panel spans the screen less panelX on each side; on a 240-wide screen panelWidth is
      // 232, gridWidth 212 and gridX 4 + 10 = 14, so the grid is centred in the panel.
      this.panelWidth = GameCanvas.instance.screenWidth - (this.panelX << 1);
      this.panelBgHeight = Utils.readInt(config, "shopPanBgH");
      byte iconSize = Utils.readByte(config, "iconSize");
      int gridWidth = this.panelWidth - 20;
      int gridX = this.panelX + ((this.panelWidth - gridWidth) / 2);
      int gridY = this.getTitleHeight() + 5;
      // The grid fills the panel background below the title and leaves 5 px at the bottom.
      int gridHeight = this.panelBgHeight - (gridY - this.panelY + 5);
      this.marginX = 4;
      this.statusWidth = GameCanvas.instance.screenWidth - (this.marginX << 1);
      this.statusHeight = Math.max(Utils.lineHeight, this.getMoneyIconHeight());
      // The status bar sits 5 px above the info-bar space at the bottom of the screen.
      this.statusY = GameCanvas.instance.screenHeight - this.getInfoBarSpace() - 5 - this.statusHeight;
      this.innerMargin = 4;
      this.infoWidth = GameCanvas.instance.screenWidth - (this.innerMargin << 1);
      this.infoY = this.panelY + this.panelBgHeight + 5;
      // This reduces to statusY - infoY - 5, so the info panel ends 5 px above the status bar.
      this.infoHeight = GameCanvas.instance.screenHeight - this.infoY - (GameCanvas.instance.screenHeight - this.statusY) - 5;
      this.contentX = this.innerMargin + 8;
      this.contentY = this.infoY + 7;
      int descX = this.contentX;
      int descWidth = this.infoWidth - 16;
      // The description starts below the name line and the price row, which render draws at
      // contentY + lineHeight + 2.
      int descY = this.contentY + Utils.lineHeight + this.getMoneyIconHeight() + 4;
      int descHeight = this.infoY + this.infoHeight - descY - 10;
      // Weapons and armor use half the width for the description; the right half holds the stat
      // comparison drawn at compareX/compareY.
      if (category == 1 || category == 2) {
         descWidth /= 2;
         // compareX starts just right of the info panel's middle; compareWidth leaves room for a
         // weapon icon and three number spacings. For category 3 these fields stay 0 and are never
         // read.
         this.compareX = this.innerMargin + this.infoWidth / 2 + 3;
         this.compareY = this.contentY + 2;
         this.compareWidth = descWidth - (this.getWeaponIconWidth() + 5) - GraphicsUtil.numBlueSpacing * 3;
      }

      this.dialogX = 15;
      this.dialogHeight = Utils.lineHeight * 7;
      // The dialog is seven lines tall, vertically centred and inset 15 px on each side.
      this.dialogY = (GameCanvas.instance.screenHeight - this.dialogHeight) / 2;
      this.dialogWidth = GameCanvas.instance.screenWidth - (this.dialogX << 1);
      this.category = category;
      this.shopId = shopId;
      this.itemGrid = new ScrollMenu((byte)2, gridX, gridY, gridWidth, gridHeight, 8, iconSize, 17);
      // itemGrid must exist before refreshGrid. refreshInfo runs later because it needs both
      // labels, and it does nothing while descScroller is null.
      this.refreshGrid();
      this.descScroller = new ItemScroller((byte)2, descX, descY, descWidth, descHeight, 0);
      this.nameLabel = new ScrollingLabel("", this.contentX, this.contentY, descWidth, Utils.lineHeight, 16777215, 2373186, 20);
      this.refreshInfo();
      this.actionMode = actionMode;
   }

   /**
    * Paints back to front: panel and grid, info panel, status bar, title and info bar, then the
    * quantity dialog on top while buying. Because it runs every frame, it also drives the held-key
    * repeat in the dialog.
    */
   public final void render(Graphics graphics) {
      graphics.setColor(3491679);
      graphics.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelBgHeight);
      this.itemGrid.paint(graphics);
      this.drawFramedBar(graphics, this.innerMargin, this.infoY, this.infoWidth, this.infoHeight, this.infoY + 5, this.infoHeight - 8);
      this.nameLabel.draw(graphics);
      short priceX = (short)this.contentX;
      short priceY = (short)(this.contentY + Utils.lineHeight + 2);
      // The price is recomputed by getPrice each frame, so it follows the grid selection.
      this.drawMoney(graphics, this.getPrice(), priceX, priceY, Graphics.TOP | Graphics.LEFT);
      this.descScroller.paint(graphics);
      if (this.category == 1) {
         // shownItem is rebuilt by refreshInfo on every cursor move; category 3 draws no
         // comparison.
         this.drawWeaponCompare(graphics, (Actor)this.shownItem, null, this.compareX, this.compareY, this.compareWidth);
      } else if (this.category == 2) {
         this.drawDefenseCompare(graphics, (ShopItem)this.shownItem, null, this.compareX, this.compareY, this.compareWidth);
      }

      graphics.setColor(3491679);
      graphics.fillRect(this.marginX, this.statusY, this.statusWidth, this.statusHeight);
      String statusText = null;
      int statusColor = 0;
      // Equipment shows an owned or not-owned text in green (65280) or red (16711680); items show
      // how many are in the backpack, in white.
      if (this.category != 3) {
         if (this.category == 1 || this.category == 2) {
            if (Equipment.isOwned(this.itemGrid.selectedValue())) {
               statusText = "Đã có được";
               statusColor = 65280;
            } else {
               statusText = "Không có được";
               statusColor = 16711680;
            }
         }
      } else {
         short backpackCount;
         // countOf is read every frame, so the count reflects purchases at once.
         if ((backpackCount = ItemEffects.countOf(this.itemGrid.selectedValue())) > 0) {
            statusText = new StringBuffer("Trong ba lô có ").append(backpackCount).append(" cái/viên").toString();
         } else {
            statusText = "Trong ba lô không có";
         }

         statusColor = 16777215;
      }

      GraphicsUtil.drawTextColored(graphics, statusText, this.marginX + 3, this.statusY + (this.statusHeight - Utils.lineHeight) / 2, statusColor, 0, 20);
      // Anchor 10 is RIGHT|VCENTER, so the money ends 10 px from the right edge of the status bar
      // and is centred on it vertically.
      this.drawMoney(graphics, SaveManager.teamMoney, this.marginX + this.statusWidth - 10, this.statusY + this.statusHeight / 2, 10);
      this.drawTitle(graphics);
      if (this.actionMode == 2) {
         this.drawInfoBar(graphics, (byte)5);
      } else if (this.actionMode == 1) {
         this.drawInfoBar(graphics, (byte)4);
      }

      if (this.buying) {
         this.quantityDialog.paint(graphics);
         // The dialog text appears only once isFinished reports true; until then only the dialog
         // background is painted, and onKey ignores keys.
         if (this.quantityDialog.isFinished()) {
            graphics.setColor(16777215);
            graphics.drawString("Mua sắm", this.dialogX + this.dialogWidth / 2, this.dialogY, Graphics.TOP | Graphics.HCENTER);
            graphics.drawLine(this.dialogX + 5, this.dialogY + Utils.lineHeight, this.dialogX + this.dialogWidth - 5, this.dialogY + Utils.lineHeight);
            int rowY = this.dialogY + Utils.lineHeight + 3;
            int textX = this.dialogX + 10;
            graphics.drawString("Mua sắm", textX, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Đơn giá", textX, rowY + Utils.lineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Số lượng", textX, rowY + (Utils.lineHeight << 1), Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Tổng giá trị", textX, rowY + Utils.lineHeight * 3, Graphics.TOP | Graphics.LEFT);
            // Values start four character widths to the right of the labels.
            textX += Utils.charWidth << 2;
            graphics.setColor(2424320);
            graphics.drawString(this.itemGrid.selectedText(), textX, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16776960);
            graphics.drawString((new StringBuffer()).append(this.getPrice()).toString(), textX, rowY + Utils.lineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append(this.quantity).toString(), textX, rowY + (Utils.lineHeight << 1), Graphics.TOP | Graphics.LEFT);
            // The total is quantity times the current unit price, the same product that
            // completePurchase subtracts.
            graphics.drawString((new StringBuffer()).append(this.quantity * this.getPrice()).toString(), textX, rowY + Utils.lineHeight * 3, Graphics.TOP | Graphics.LEFT);
            this.drawSoftKeyLabels(graphics, (byte)4, "Xác nhận", "Quay lại", this.dialogX + 5, this.dialogY + this.dialogHeight - 1, this.dialogX + this.dialogWidth - 5, this.dialogY + this.dialogHeight - 1);
            // Only items have a changeable quantity, so only they get arrows. The right-anchored
            // (10) and left-anchored (6) frames sit on either side of the number and are pushed
            // outward by blinkPhase.
            if (this.category == 3) {
               Utils.drawFrame(graphics, this.arrowIcon, this.arrowIcon.getWidth() / 2, this.arrowIcon.getHeight(), 0, textX - 2 - GameCanvas.instance.blinkPhase, rowY + (Utils.lineHeight << 1) + Utils.lineHeight / 2, 10);
               Utils.drawFrame(graphics, this.arrowIcon, this.arrowIcon.getWidth() / 2, this.arrowIcon.getHeight(), 1, textX + Utils.font.stringWidth((new StringBuffer()).append(this.quantity).toString()) + 2 + GameCanvas.instance.blinkPhase, rowY + (Utils.lineHeight << 1) + Utils.lineHeight / 2, 6);
               // Holding a direction key keeps changing the quantity after 300 ms
               if (this.holdStartTime != 0L) {
                  int heldKey = -1;
                  if (GameCanvas.isKeyDown(2)) {
                     heldKey = 2;
                  } else if (GameCanvas.isKeyDown(5)) {
                     heldKey = 5;
                  } else if (GameCanvas.isKeyDown(1)) {
                     heldKey = 1;
                  } else if (GameCanvas.isKeyDown(6)) {
                     heldKey = 6;
                  }

                  if (heldKey != -1) {
                     // After the 300 ms have passed, the quantity changes once per rendered frame,
                     // not at a fixed rate.
                     if (System.currentTimeMillis() - this.holdStartTime >= 300L) {
                        this.adjustQuantity();
                     }
                  } else {
                     // Releasing all four keys stops the repeat until the next press in onKey sets
                     // the timer again.
                     this.holdStartTime = 0L;
                  }
               }
            }
         }
      }

   }

   /**
    * Steps the quantity by 1 (codes 2 and 5) or by 10 (codes 1 and 6); the first key found down
    * wins. It then clamps to at least 1 and at most what teamMoney can pay for. With 350 money and
    * price 100, quantity 2 plus 10 is 12 and is clamped to 3; quantity 1 minus 10 is -9 and
    * becomes 1.
    */
   private void adjustQuantity() {
      if (GameCanvas.isKeyDown(2)) {
         --this.quantity;
      } else if (GameCanvas.isKeyDown(5)) {
         ++this.quantity;
      } else if (GameCanvas.isKeyDown(1)) {
         this.quantity += 10;
      } else if (GameCanvas.isKeyDown(6)) {
         this.quantity -= 10;
      }

      if (this.quantity <= 0) {
         this.quantity = 1;
      } else if (this.quantity > SaveManager.teamMoney / this.getPrice()) {
         this.quantity = SaveManager.teamMoney / this.getPrice();
      }

   }

   /**
    * Inside the dialog, keys confirm, cancel or change the quantity. Outside it, the left soft key
    * or code 8 starts a purchase, the right soft key leaves, and direction codes move the grid
    * cursor.
    */
   public final void onKey(int keyCode) {
      if (this.buying) {
         if (this.quantityDialog.isFinished()) {
            if (keyCode == KeyMap.softLeftCode || keyCode == 8 || keyCode == KeyMap.softRightCode) {
               if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
                  this.completePurchase();
               }

               // The cleanup runs after confirm and cancel alike, and also when completePurchase
               // refused the sale and returned early.
               this.quantity = 0;
               this.quantityDialog.reset();
               this.buying = false;
               return;
            }

            if (keyCode == 2 || keyCode == 5 || keyCode == 1 || keyCode == 6) {
               if (this.category == 3) {
                  this.adjustQuantity();
                  // Starts the hold timer that render checks to keep repeating the change.
                  this.holdStartTime = System.currentTimeMillis();
               }
            }
         }

      } else if (keyCode != KeyMap.softLeftCode && keyCode != 8) {
         if (keyCode == KeyMap.softRightCode) {
            if (this.actionMode == 2) {
               this.leaveScreen();
            } else if (this.actionMode == 1) {
               this.setScreen((byte)4);
            }
         } else if (keyCode == 2 || keyCode == 5 || keyCode == 1 || keyCode == 6) {
            this.itemGrid.moveCursor(keyCode, false);
            // A cursor move changes the selection, so the name, description and comparison are
            // rebuilt.
            this.refreshInfo();
         }

      } else if (this.itemGrid.itemCount() > 0) {
         if (this.category == 1 || this.category == 2) {
            // Equipment already owned cannot be bought again; a message box shows instead.
            if (Equipment.isOwned(this.itemGrid.selectedValue())) {
               MessageBox.show("Không có tồn kho!");
               return;
            }
         }

         // The dialog opens only when at least one unit is affordable, which keeps
         // adjustQuantity's upper bound at 1 or more.
         if (SaveManager.teamMoney >= this.getPrice()) {
            this.quantity = 1;
            this.quantityDialog = new JumpBgRect(1, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight, 3);
            this.buying = true;
         } else {
            MessageBox.show("Không đủ tiền");
         }

      }
   }

   /**
    * Adds the selected ware, charges price times quantity and shows a message naming the ware,
    * plus the count for items. It is called from the dialog's confirm key, after quantity has been
    * set.
    */
   public final void completePurchase() {
      if (this.category == 1) {
         // Weapon 21 is sold only once every other weapon in GameData.idTable is owned; missing
         // counts those still not owned and is shown in the refusal message.
         if (this.itemGrid.selectedValue() == 21) {
            byte missing = 0;

            for(byte i = 0; i < GameData.idTable.length; ++i) {
               if (GameData.idTable[i] != 21 && !Equipment.isOwned(GameData.idTable[i])) {
                  ++missing;
               }
            }

            if (missing > 0) {
               MessageBox.show((new StringBuffer("Hàng không bán, đương đạt được tất cả vũ khí sau có thể miễn phí đạt được. (còn cần thu thập")).append(missing).append("Bả vũ khí)").toString());
               return;
            }
         }

         Equipment.addById(this.itemGrid.selectedValue());
         // Rebuilding re-evaluates Equipment.isOwned for each entry, which decides the sell icon.
         this.refreshGrid();
      } else if (this.category == 2) {
         Equipment.addById(this.itemGrid.selectedValue());
         this.refreshGrid();
      } else if (this.category == 3) {
         // Only items use the chosen quantity; equipment keeps the quantity of 1 set in onKey.
         ItemEffects.addItem(this.itemGrid.selectedValue(), this.quantity);
      }

      // Only a purchase that goes through is paid for, so a refused weapon 21 costs nothing.
      SaveManager.teamMoney -= this.getPrice() * this.quantity;
      StringBuffer message;
      (message = new StringBuffer()).append((new StringBuffer("Đạt được ")).append(this.itemGrid.selectedText()).toString());
      if (this.category == 3) {
         message.append((new StringBuffer("x")).append(this.quantity).toString());
      }

      MessageBox.show(message.toString());
   }

   /**
    * Looks the selected id up in the category's id table and returns the price at the same index;
    * an unknown id logs a message and yields 0.
    */
   private int getPrice() {
      int price = 0;
      short id = this.itemGrid.selectedValue();
      short index;
      if (this.category == 1) {
         if ((index = GameData.indexOfShort(GameData.idTable, id)) >= 0) {
            price = GameData.weaponPrices[index];
         } else {
            System.out.println((new StringBuffer("Không tồn tại vũ khí đánh số: ")).append(id).toString());
         }
      } else if (this.category == 2) {
         if ((index = GameData.indexOfShort(GameData.bigIdTable, id)) >= 0) {
            price = GameData.armorPrices[index];
         } else {
            System.out.println((new StringBuffer("Không tồn tại đồ phòng ngự đánh số: ")).append(id).toString());
         }
      } else if (this.category == 3) {
         if ((index = GameData.indexOfShort(GameData.itemIds, id)) >= 0) {
            price = GameData.itemPrices[index];
            // This shop charges 10% more, at least 1
            if (this.shopId == GameData.markupShopId) {
               // Integer division: price 25 gives a markup of 2 and a price of 27; price 5 gives
               // 0, which is raised to 1, for a price of 6.
               int markup;
               if ((markup = price * 10 / 100) <= 0) {
                  markup = 1;
               }

               price += markup;
            }
         } else {
            System.out.println((new StringBuffer("Không tồn tại đạo cụ đánh số: ")).append(id).toString());
         }
      }

      return price;
   }

   /**
    * Rebuilds the grid for this shop and category. It takes the first data row whose shop id
    * matches and whose level equals the shop's current level from getStock, lists that row's ids
    * and stops. If no row matches, the grid stays empty.
    */
   private void refreshGrid() {
      if (this.itemGrid != null) {
         // The cursor is saved before clearing and restored at the end, so a rebuild after a
         // purchase keeps the selection position.
         short cursor = 0;
         if (this.itemGrid.itemCount() > 0) {
            cursor = this.itemGrid.getCursor();
         }

         this.itemGrid.clearItems();
         if (this.category == 1) {
            for(byte entry = 0; entry < weaponShops.length; ++entry) {
               if (weaponShops[entry] == this.shopId && weaponLevels[entry] == getStock(this.category, this.shopId)) {
                  for(byte slot = 0; weaponItems[entry] != null && slot < weaponItems[entry].length; ++slot) {
                     short index = GameData.indexOfShort(GameData.idTable, weaponItems[entry][slot]);
                     // Owned weapons get sellIcon as their extra image; the armor loop below does
                     // the same.
                     this.itemGrid.addItem(0, weaponItems[entry][slot], 1, GameData.weaponNames[index], Equipment.getIconData(weaponItems[entry][slot]), Equipment.isOwned(weaponItems[entry][slot]) ? this.sellIcon : null);
                  }
                  break;
               }
            }
         } else if (this.category == 2) {
            for(byte entry = 0; entry < armorShops.length; ++entry) {
               if (armorShops[entry] == this.shopId && armorLevels[entry] == getStock(this.category, this.shopId)) {
                  for(byte slot = 0; armorItems[entry] != null && slot < armorItems[entry].length; ++slot) {
                     short index = GameData.indexOfShort(GameData.bigIdTable, armorItems[entry][slot]);
                     this.itemGrid.addItem(0, armorItems[entry][slot], 1, GameData.armorNames[index], GameData.armorIcons[index], Equipment.isOwned(armorItems[entry][slot]) ? this.sellIcon : null);
                  }
                  break;
               }
            }
         } else if (this.category == 3) {
            for(byte entry = 0; entry < itemShops.length; ++entry) {
               if (itemShops[entry] == this.shopId && itemLevels[entry] == getStock(this.category, this.shopId)) {
                  for(byte slot = 0; itemLists[entry] != null && slot < itemLists[entry].length; ++slot) {
                     short index;
                     // Unknown item ids are logged and skipped, so the grid can hold fewer entries
                     // than the row lists.
                     if ((index = GameData.indexOfShort(GameData.itemIds, itemLists[entry][slot])) >= 0) {
                        this.itemGrid.addItem(0, itemLists[entry][slot], 1, GameData.itemNames[index], GameData.itemIcons[index], null);
                     } else {
                        System.out.println((new StringBuffer("Không tồn tại đạo cụ đánh số:")).append(itemLists[entry][slot]).toString());
                     }
                  }

                  // After the shop's own list, addOwnedItems may append more entries, but only for
                  // the markup shop.
                  this.addOwnedItems();
                  break;
               }
            }
         }

         this.itemGrid.setCursor(cursor);
      }
   }

   /**
    * For the markup shop's item list, gathers the positive values Equipment.getFrames returns for
    * each profile weapon and each team equip, dropping duplicates with Utils.contains. Each value
    * found in GameData.itemIds is added to the grid; owned stays null when nothing qualifies, and
    * the final loop then adds nothing.
    */
   private void addOwnedItems() {
      if (this.category == 3 && this.shopId == GameData.markupShopId) {
         short[] owned = null;

         for(byte i = 0; i < SaveManager.profile.weapons.length; ++i) {
            short[] held = Equipment.getFrames(SaveManager.profile.weapons[i]);

            for(byte j = 0; held != null && j < held.length; ++j) {
               if (held[j] > 0 && !Utils.contains(owned, held[j])) {
                  owned = Utils.append(owned, held[j]);
               }
            }
         }

         for(byte i = 0; SaveManager.teamEquips != null && i < SaveManager.teamEquips.length; ++i) {
            short[] held = Equipment.getFrames(SaveManager.teamEquips[i]);

            for(byte j = 0; held != null && j < held.length; ++j) {
               if (held[j] > 0 && !Utils.contains(owned, held[j])) {
                  owned = Utils.append(owned, held[j]);
               }
            }
         }

         for(byte i = 0; owned != null && i < owned.length; ++i) {
            short index;
            if ((index = GameData.indexOfShort(GameData.itemIds, owned[i])) >= 0) {
               this.itemGrid.addItem(0, owned[i], 1, GameData.itemNames[index], GameData.itemIcons[index], null);
            } else {
               System.out.println((new StringBuffer("Gia nhập vào tùy thân cửa hàng vật phẩm đánh số sai lầm: ")).append(owned[i]).toString());
            }
         }
      }

   }

   /**
    * Finds a shop's current stock level for a category by linear search in stockTable; returns 0
    * when no row matches, the same level every row starts at.
    */
   private static byte getStock(byte category, byte shopId) {
      for(byte i = 0; i < stockTable.length; ++i) {
         if (category == stockTable[i][0] && shopId == stockTable[i][1]) {
            return stockTable[i][2];
         }
      }

      return 0;
   }

   /**
    * Shows the selected entry: sets the name label, rebuilds shownItem and refills descScroller
    * with the category's description. An unknown id logs a message and passes a null description.
    */
   private void refreshInfo() {
      if (this.descScroller != null) {
         this.nameLabel.setText(this.itemGrid.selectedText());
         this.descScroller.clear();
         short id = this.itemGrid.selectedValue();
         // render casts shownItem for its comparisons, so it is built only for equipment and is
         // null for items.
         this.shownItem = this.category == 1 || this.category == 2 ? Equipment.createById(id) : null;
         String description = null;
         short index;
         if (this.category == 1) {
            if ((index = GameData.indexOfShort(GameData.idTable, id)) >= 0) {
               description = GameData.weaponDescriptions[index];
            } else {
               System.out.println((new StringBuffer("Không tồn tại vũ khí đánh số: ")).append(id).toString());
            }
         } else if (this.category == 2) {
            if ((index = GameData.indexOfShort(GameData.bigIdTable, id)) >= 0) {
               description = GameData.armorDescriptions[index];
            } else {
               System.out.println((new StringBuffer("Không tồn tại đồ phòng ngự đánh số: ")).append(id).toString());
            }
         } else if (this.category == 3) {
            if ((index = GameData.indexOfShort(GameData.itemIds, id)) >= 0) {
               description = GameData.itemDescriptions[index];
            } else {
               System.out.println((new StringBuffer("Không tồn tại đạo cụ đánh số: ")).append(id).toString());
            }
         }

         this.descScroller.addColoredText(description, "|", 20, 11194597, 2373186);
      }
   }

   /**
    * Expects tab-separated rows of shop id, stock level and a comma-separated id list.
    * weaponShops[row] and the others read back the value just appended only while the arrays start
    * empty, so this must run once.
    */
   public static void loadShopData() {
      String text = Utils.readText("/data/shop.txt");
      // Each section lies between its start and end markers and is split on tabs; the loops below
      // accept a null section and then add nothing.
      String[][] weapons = Utils.parseTable(text, "weapon:", "weaponEnd", null, "\t");
      String[][] armors = Utils.parseTable(text, "armor:", "armorEnd", null, "\t");
      String[][] items = Utils.parseTable(text, "item:", "itemEnd", null, "\t");

      byte row;
      for(row = 0; weapons != null && row < weapons.length; ++row) {
         weaponShops = Utils.append(weaponShops, Utils.parseByte(weapons[row][0]));
         weaponLevels = Utils.append(weaponLevels, Utils.parseByte(weapons[row][1]));
         weaponItems = Utils.append(weaponItems, Utils.splitShorts(weapons[row][2], ","));
         // The third value passed is overwritten with 0 in addStockRow, so each shop starts
         // at stock level 0.
         addStockRow(new byte[]{1, weaponShops[row], weaponLevels[row]});
      }

      for(row = 0; armors != null && row < armors.length; ++row) {
         armorShops = Utils.append(armorShops, Utils.parseByte(armors[row][0]));
         armorLevels = Utils.append(armorLevels, Utils.parseByte(armors[row][1]));
         armorItems = Utils.append(armorItems, Utils.splitShorts(armors[row][2], ","));
         addStockRow(new byte[]{2, armorShops[row], armorLevels[row]});
      }

      for(row = 0; items != null && row < items.length; ++row) {
         itemShops = Utils.append(itemShops, Utils.parseByte(items[row][0]));
         itemLevels = Utils.append(itemLevels, Utils.parseByte(items[row][1]));
         itemLists = Utils.append(itemLists, Utils.splitShorts(items[row][2], ","));
         addStockRow(new byte[]{3, itemShops[row], itemLevels[row]});
      }

   }

   /**
    * Appends a stockTable row for a category and shop pair not seen before, using the passed array
    * itself as the row. Later data rows for the same pair at other levels add nothing, so each
    * pair has exactly one row.
    */
   private static void addStockRow(byte[] entry) {
      boolean isNew = true;

      for(byte i = 0; stockTable != null && i < stockTable.length; ++i) {
         if (entry[0] == stockTable[i][0] && entry[1] == stockTable[i][1]) {
            isNew = false;
            break;
         }
      }

      if (isNew) {
         entry[2] = 0;
         stockTable = Utils.append(stockTable, entry);
      }

   }

   /**
    * Sets a shop's stock level, which picks the data row that refreshGrid shows the next time it
    * runs; a pair with no row is ignored.
    */
   public static void setStock(byte category, byte shopId, byte stock) {
      for(byte i = 0; i < stockTable.length; ++i) {
         if (category == stockTable[i][0] && shopId == stockTable[i][1]) {
            stockTable[i][2] = stock;
            return;
         }
      }

   }

   /**
    * Writes the row count, then the category, shop id and level of each row, each through
    * writeByteField with the tag "shop"; load reads them back in the same order.
    */
   public static void save(DataOutputStream out) throws IOException {
      SaveManager.writeByteField(out, (byte)(stockTable != null ? stockTable.length : 0), "shop");

      for(byte i = 0; stockTable != null && i < stockTable.length; ++i) {
         SaveManager.writeByteField(out, stockTable[i][0], "shop");
         SaveManager.writeByteField(out, stockTable[i][1], "shop");
         SaveManager.writeByteField(out, stockTable[i][2], "shop");
      }

   }

   /**
    * Replaces stockTable with the rows read in save's order, so only the pairs held in the save
    * remain.
    */
   public static void load(DataInputStream in) throws IOException {
      byte count = SaveManager.readByteField(in, "shop");
      stockTable = new byte[count][3];

      for(byte i = 0; i < count; ++i) {
         byte category = SaveManager.readByteField(in, "shop");
         byte shopId = SaveManager.readByteField(in, "shop");
         byte stock = SaveManager.readByteField(in, "shop");
         stockTable[i] = new byte[]{category, shopId, stock};
      }

   }

   /**
    * Returns every shop to level 0 and keeps all rows.
    */
   public static void resetStock() {
      for(byte i = 0; stockTable != null && i < stockTable.length; ++i) {
         stockTable[i][2] = 0;
      }

   }
}
