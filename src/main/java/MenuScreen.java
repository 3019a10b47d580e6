/*
 * Runs the front menu as a state machine: startLoading loads images and data and builds the lists,
 * then paint draws and onKeyPressed routes keys by state. Choosing a main row opens a mode's
 * sub-list, a BaseScreen panel, the about scroller, a browser link or exit. Choosing a sub row
 * starts a game, opens the save slots or requests ranks. The cursor shot is a frame counter that
 * moveCursor resets and paint advances; ItemSlot reads it through the static accessors while
 * drawing each row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The front menu, opened by GameCanvas.openMenu. A title prompt leads to the main list: the three
 * game modes (endless and survival stay locked until unlocked), options, help, about, the extra
 * entry configured in sms.txt and exit. A free mode opens its sub-list: new game, continue a saved
 * slot, the rank list (survival only) and back. Rows are ItemSlot widgets drawn with the item1
 * (main) and item2 (sub) label images; moving the cursor fires a shot from the gun at the new row.
 */
public final class MenuScreen {
   public static final byte STATE_TITLE = 1;
   public static final byte STATE_MAIN = 2;
   public static final byte STATE_SUB = 3;
   public static final byte STATE_SLOTS = 4;
   public static final byte STATE_RANK = 5;
   public static final byte STATE_OPTIONS = 6;
   public static final byte STATE_HELP = 7;
   public static final byte STATE_ABOUT = 8;

   /**
    * Main rows; an ItemSlot's level is its row number, so levels 0-2 are the modes that
    * isModeAvailable checks and the others are always available. The row number is also the
    * frame in the item1 images.
    */
   private static final byte ROW_OPTIONS = 3;
   private static final byte ROW_HELP = 4;
   private static final byte ROW_ABOUT = 5;
   private static final byte ROW_EXTRA = 6;
   private static final byte ROW_EXIT = 7;
   /**
    * Frames stacked in the item1 images, one per main row.
    */
   private static final byte ITEM1_FRAMES = 8;
   /**
    * Sub rows; the row number is also the frame in the item2 images (4 frames).
    */
   private static final byte SUB_NEW = 0;
   private static final byte SUB_CONTINUE = 1;
   private static final byte SUB_RANK = 2;
   private static final byte SUB_BACK = 3;
   private static final String[] MODE_NAMES = {"Chế độ Kịch bản", "Chế độ Vô hạn", "Chế độ Sinh tồn"};
   private static final String[] SUB_NAMES = {"Trò chơi mới", "Tiếp tục", "Xếp hạng", "Quay lại"};
   /**
    * A shot travels for SHOT_FRAMES paints, then bursts for BURST_FRAMES.
    */
   private static final byte SHOT_FRAMES = 6;
   private static final byte BURST_FRAMES = 4;

   /**
    * It is 0 until startLoading sets STATE_TITLE, so before then paint only fills the background
    * and onKeyPressed reacts to nothing.
    */
   private byte state;
   /**
    * Index of the open mode, 0 to 2. It picks the sub-list's title from MODE_NAMES and is also
    * passed to SaveManager.setMode.
    */
   private byte mode;
   private ScrollMenu menuList;
   private ScrollMenu submenuList;
   private ItemScroller aboutText;
   /**
    * moveCursor sets the frame to 0, and each paint of a list adds one. After SHOT_FRAMES +
    * BURST_FRAMES = 10 paints the shot ends.
    */
   private boolean bombActive;
   private byte bombFrame;
   /**
    * Each image stacks its rows' frames vertically, so a row is the image height divided by the
    * frame count, as the ScrollMenus built in startLoading use.
    */
   private Image item1ImageA;
   private Image item1ImageB;
   private Image item1ImageLockedA;
   private Image item1ImageLockedB;
   private Image item2ImageA;
   private Image item2ImageB;
   private Image lockImage;
   private Image smsIcon;

   public MenuScreen() {
   }

   /**
    * Loads the images, the save slot index and the network account, builds the lists and shows
    * the title prompt.
    */
   public final void startLoading() {
      // Slot data must be loaded before the player can reach selectMain and openModeList, which
      // ask SaveManager whether a mode is open and whether a slot holds data.
      SaveManager.initSlots();
      SaveManager.loadSlots();
      ScoreManager.loadAccount();
      this.item1ImageA = GraphicsUtil.loadImage(null, "/sys/menu_item1a.png", -1);
      this.item1ImageB = GraphicsUtil.loadImage(null, "/sys/menu_item1b.png", -1);
      this.item1ImageLockedA = GraphicsUtil.loadImage(null, "/sys/menu_item1a_lock.png", -1);
      this.item1ImageLockedB = GraphicsUtil.loadImage(null, "/sys/menu_item1b_lock.png", -1);
      this.item2ImageA = GraphicsUtil.loadImage(null, "/sys/menu_item2a.png", -1);
      this.item2ImageB = GraphicsUtil.loadImage(null, "/sys/menu_item2b.png", -1);
      this.lockImage = GraphicsUtil.loadImage(null, "/sys/menu_lock.png", -1);
      this.smsIcon = GraphicsUtil.loadImage(null, "/sys/menu_sms.png", -1);
      int width = GameCanvas.instance.screenWidth;
      int height = GameCanvas.instance.screenHeight;
      // The lists start a quarter down the screen and end above the soft-key line.
      int listY = height / 4;
      // Example: a 320 px screen with 16 px lines gives listY 80 and listHeight 320 - 80 - 32 - 10
      // = 198.
      int listHeight = height - listY - (Utils.lineHeight << 1) - 10;
      // Row height is the item1 image height over its 8 stacked frames. The list is as wide as the
      // image and centred horizontally.
      this.menuList = new ScrollMenu((byte) 1, (width - this.item1ImageA.getWidth()) / 2, listY, this.item1ImageA.getWidth(), listHeight, 4, this.item1ImageA.getHeight() / ITEM1_FRAMES, Graphics.TOP | Graphics.HCENTER);
      for (byte row = 0; row < MODE_NAMES.length; ++row) {
         // Both numeric arguments are the row number, so the value selectMain receives is the row
         // constant. Rows left out (options, extra) leave gaps in the numbers but not in the list.
         this.menuList.addEntry(new ItemSlot(this, row, row, MODE_NAMES[row]));
      }
      // The options row appears only when music or sound effects are enabled, so ROW_OPTIONS may
      // be absent from the list.
      if (GameData.musicEnabled || GameData.sfxEnabled) {
         this.menuList.addEntry(new ItemSlot(this, ROW_OPTIONS, ROW_OPTIONS, "Tùy chọn"));
      }
      this.menuList.addEntry(new ItemSlot(this, ROW_HELP, ROW_HELP, "Trợ giúp"));
      this.menuList.addEntry(new ItemSlot(this, ROW_ABOUT, ROW_ABOUT, "Giới thiệu"));
      if (ConfigStore.addMenu != null && !ConfigStore.addMenu.equals("")) {
         this.menuList.addEntry(new ItemSlot(this, ROW_EXTRA, ROW_EXTRA, ConfigStore.addMenu));
      }
      this.menuList.addEntry(new ItemSlot(this, ROW_EXIT, ROW_EXIT, "Thoát"));
      // The sub-list starts empty; openModeList fills it each time a mode opens, with rows one
      // quarter of the item2 image height.
      this.submenuList = new ScrollMenu((byte) 1, (width - this.item2ImageA.getWidth()) / 2, listY, this.item2ImageA.getWidth(), listHeight, 4, this.item2ImageA.getHeight() / 4, Graphics.TOP | Graphics.HCENTER);
      // The about text is the aboutus section of sms.txt, one entry per line.
      this.aboutText = new ItemScroller((byte) 1, 4, BaseScreen.getTitleBarHeight(), width - 8, height - BaseScreen.getTitleBarHeight() - (Utils.lineHeight << 1) - 5, 0);
      String[] lines = Utils.split(ConfigStore.aboutUs, "\n");
      for (int i = 0; lines != null && i < lines.length; ++i) {
         // A trailing carriage return from CRLF text is removed so it is not drawn.
         String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
         this.aboutText.addText(line, "|", Graphics.TOP | Graphics.HCENTER);
      }
      this.state = STATE_TITLE;
   }

   /**
    * Any tap on the menu canvas: it leaves the title prompt for the main list.
    */
   public final void startFromTitle() {
      if (this.state == STATE_TITLE) {
         this.state = STATE_MAIN;
      }
   }

   /**
    * Called by MessageHandler once the rank data has arrived: shows the rank list.
    */
   public final void showRank() {
      this.state = STATE_RANK;
   }

   public final void paint(Graphics g) {
      g.setColor(858407);
      g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      if (this.state == STATE_TITLE) {
         // The prompt blinks with the canvas blink phase.
         if (GameCanvas.instance.blinkPhase == 0) {
            g.setColor(16777215);
            g.drawString("Nhấn phím bất kỳ để bắt đầu", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight * 3 / 4, Graphics.TOP | Graphics.HCENTER);
         }
      } else if (this.state == STATE_MAIN || this.state == STATE_SUB) {
         // Main and sub states share one drawing path and differ only in which list is shown and
         // whether the mode title is drawn.
         ScrollMenu list = this.state == STATE_MAIN ? this.menuList : this.submenuList;
         if (this.state == STATE_SUB) {
            BaseScreen.drawCenteredTitle(g, MODE_NAMES[this.mode]);
         }
         list.paint(g);
         // The frame advances after the list is painted, so ItemSlot sees frame 0 on the first
         // paint after a move.
         if (this.bombActive) {
            ++this.bombFrame;
            if (this.bombFrame >= SHOT_FRAMES + BURST_FRAMES) {
               this.bombActive = false;
            }
         }
         // The selected row's name sits between the soft-key labels.
         g.setColor(16777215);
         // The selected text is drawn on every paint, so the bottom label follows the cursor at
         // once.
         g.drawString(list.selectedText(), GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
         BaseScreen.drawSoftKeyText(g, "Chọn", "Quay lại");
      } else if (this.state == STATE_SLOTS) {
         SaveManager.drawSaveMenu(g);
      } else if (this.state == STATE_RANK) {
         // Until ScoreManager reports the rank as shown, only the back label is drawn, so the
         // right soft key still works while the reply is pending.
         if (ScoreManager.isRankShown()) {
            ScoreManager.drawRank(g);
         } else {
            BaseScreen.drawSoftKeyText(g, "", "Quay lại");
         }
      } else if (this.state == STATE_OPTIONS) {
         BaseScreen.drawMusicPanel(g);
         BaseScreen.drawCenteredTitle(g, "Tùy chọn");
         BaseScreen.drawSoftKeyText(g, "Đổi", "Quay lại");
      } else if (this.state == STATE_HELP) {
         BaseScreen.drawHelp(g);
         if (BaseScreen.isHelpListVisible()) {
            BaseScreen.drawCenteredTitle(g, "Trợ giúp");
            BaseScreen.drawSoftKeyText(g, "Xem", "Quay lại");
         } else {
            BaseScreen.drawSoftKeyText(g, "", "Quay lại");
         }
      } else if (this.state == STATE_ABOUT) {
         BaseScreen.drawCenteredTitle(g, "Giới thiệu");
         this.aboutText.paint(g);
         this.aboutText.scrollByKey();
         BaseScreen.drawSoftKeyText(g, "", "Quay lại");
      }
   }

   public final void onKeyPressed(int keyCode) {
      // Any key leaves the title, as startFromTitle does for taps.
      if (this.state == STATE_TITLE) {
         this.state = STATE_MAIN;
      } else if (this.state == STATE_MAIN) {
         // Confirm is the left soft key or key 8; keys 1 and 6 move with wrap; the right soft key
         // goes back one level.
         if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
            this.selectMain((byte) this.menuList.selectedValue());
         } else if (keyCode == 1 || keyCode == 6) {
            this.moveCursor(this.menuList, keyCode);
         } else if (keyCode == KeyMap.softRightCode) {
            this.state = STATE_TITLE;
         }
      } else if (this.state == STATE_SUB) {
         if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
            this.selectSub((byte) this.submenuList.selectedValue());
         } else if (keyCode == 1 || keyCode == 6) {
            this.moveCursor(this.submenuList, keyCode);
         } else if (keyCode == KeyMap.softRightCode) {
            this.state = STATE_MAIN;
         }
      } else if (this.state == STATE_SLOTS) {
         // A chosen slot makes SaveManager call GameCanvas.resetGame, which leaves this menu.
         SaveManager.handleKey(keyCode);
         // SaveManager also receives the right soft key before the state returns to the sub-list.
         if (keyCode == KeyMap.softRightCode) {
            this.state = STATE_SUB;
         }
      } else if (this.state == STATE_RANK) {
         if (keyCode == KeyMap.softRightCode) {
            ScoreManager.clearRank();
            this.state = STATE_SUB;
         } else {
            ScoreManager.onRankKey(keyCode);
         }
      } else if (this.state == STATE_OPTIONS) {
         if (keyCode == KeyMap.softRightCode) {
            // Leaving options or help disposes its BaseScreen panel, which selectMain initialises
            // again on the next visit.
            BaseScreen.disposeMusicPanel();
            this.state = STATE_MAIN;
         } else {
            BaseScreen.handleMusicKey(keyCode);
         }
      } else if (this.state == STATE_HELP) {
         // The right soft key leaves help only from its topic list; on a page it goes back to the
         // list.
         if (keyCode == KeyMap.softRightCode && BaseScreen.isHelpListVisible()) {
            BaseScreen.disposeHelp();
            this.state = STATE_MAIN;
         } else {
            BaseScreen.handleHelpKey(keyCode);
         }
      } else if (this.state == STATE_ABOUT) {
         if (keyCode == KeyMap.softRightCode) {
            this.aboutText.resetScroll();
            this.state = STATE_MAIN;
         }
      }
   }

   /**
    * Moves the cursor with wrap; a move to another row fires a shot at it.
    */
   private void moveCursor(ScrollMenu list, int keyCode) {
      // The shot restarts only when the cursor index actually changes, so a move that leaves it in
      // place does not disturb a running shot.
      short before = list.getCursor();
      list.moveCursor(keyCode, true);
      if (list.getCursor() != before) {
         this.bombActive = true;
         this.bombFrame = 0;
      }
   }

   private void selectMain(byte row) {
      // Rows 0 to 2 are modes; a locked mode is either offered for purchase or refused with a
      // message.
      if (row < MODE_NAMES.length) {
         if (SaveManager.isModeAvailable(row)) {
            this.openModeList(row);
         } else if (GameData.bonusEnabled && row == 1 && SaveManager.passUnlocked) {
            // The SMS icon offers to buy the endless mode; billing answers unpaid.
            if (TopUpPage.paid) {
               SaveManager.unlockMode(row);
            } else {
               MessageBox.show("Không thể thanh toán!");
            }
         } else {
            MessageBox.show("Chế độ này chưa mở!");
         }
      } else if (row == ROW_OPTIONS) {
         BaseScreen.initMusicPanel();
         this.state = STATE_OPTIONS;
      } else if (row == ROW_HELP) {
         BaseScreen.initHelp();
         this.state = STATE_HELP;
      } else if (row == ROW_ABOUT) {
         this.state = STATE_ABOUT;
      } else if (row == ROW_EXTRA) {
         // The extra entry opens its link from sms.txt in the phone's browser.
         try {
            Main.instance.platformRequest(ConfigStore.addMenuLink);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if (row == ROW_EXIT) {
         Main.instance.destroyApp(true);
      }
   }

   /**
    * The sub-list of a free mode: continue only with a saved slot, the rank list only in survival.
    */
   private void openModeList(byte newMode) {
      this.mode = newMode;
      SaveManager.setMode(newMode);
      // The sub-list is rebuilt on every open, so the continue and rank rows match the current
      // mode and save data.
      this.submenuList.clearItems();
      this.submenuList.addEntry(new ItemSlot(this, SUB_NEW, SUB_NEW, SUB_NAMES[SUB_NEW]));
      if (SaveManager.hasSlotData(newMode)) {
         this.submenuList.addEntry(new ItemSlot(this, SUB_CONTINUE, SUB_CONTINUE, SUB_NAMES[SUB_CONTINUE]));
      }
      // Example: survival with a saved slot gives four rows (new, continue, rank, back), while
      // mode 0 with no save gives two (new and back).
      if (newMode == 2) {
         this.submenuList.addEntry(new ItemSlot(this, SUB_RANK, SUB_RANK, SUB_NAMES[SUB_RANK]));
      }
      this.submenuList.addEntry(new ItemSlot(this, SUB_BACK, SUB_BACK, SUB_NAMES[SUB_BACK]));
      // The cursor goes back to the first row and any shot from the main list is stopped, so the
      // new list opens still.
      this.submenuList.setCursor(0);
      this.bombActive = false;
      this.state = STATE_SUB;
   }

   private void selectSub(byte row) {
      if (row == SUB_NEW) {
         // A new game goes straight to GameCanvas.openGame; the menu state is left unchanged.
         GameCanvas.instance.openGame();
      } else if (row == SUB_CONTINUE) {
         SaveManager.showSaveMenu(false);
         this.state = STATE_SLOTS;
      } else if (row == SUB_RANK) {
         // The rank list shows when the reply arrives (MessageHandler calls showRank).
         ScoreManager.sendLogin(new MessageHandler(this));
      } else if (row == SUB_BACK) {
         this.state = STATE_MAIN;
      }
   }

   // Accessors for ItemSlot, which draws the rows.

   static byte getState(MenuScreen ms) {
      return ms.state;
   }

   static ScrollMenu getMenuList(MenuScreen ms) {
      return ms.menuList;
   }

   static ScrollMenu getSubmenuList(MenuScreen ms) {
      return ms.submenuList;
   }

   /**
    * True while a shot is flying or bursting; the selected row then shows only the gun.
    */
   static boolean getBombActive(MenuScreen ms) {
      return ms.bombActive;
   }

   static int getItem1Frames(MenuScreen ms) {
      return ITEM1_FRAMES;
   }

   static Image getItem1ImageA(MenuScreen ms) {
      return ms.item1ImageA;
   }

   static Image getItem1ImageB(MenuScreen ms) {
      return ms.item1ImageB;
   }

   static Image getItem1ImageLockedA(MenuScreen ms) {
      return ms.item1ImageLockedA;
   }

   static Image getItem1ImageLockedB(MenuScreen ms) {
      return ms.item1ImageLockedB;
   }

   static Image getItem2ImageA(MenuScreen ms) {
      return ms.item2ImageA;
   }

   static Image getItem2ImageB(MenuScreen ms) {
      return ms.item2ImageB;
   }

   static Image getLockImage(MenuScreen ms) {
      return ms.lockImage;
   }

   static Image getSmsIcon(MenuScreen ms) {
      return ms.smsIcon;
   }

   /**
    * A red sight centred on (x, y) that pulses with the canvas blink phase.
    */
   static void drawAim(MenuScreen ms, Graphics g, int x, int y) {
      // The radius is 6 px at blink phase 0 and grows by one per phase step, so the ring pulses.
      int radius = 6 + GameCanvas.instance.blinkPhase;
      g.setColor(16711680);
      g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
      // Each tick runs from 3 px inside to 3 px outside the ring, on its left, right, top and
      // bottom.
      g.drawLine(x - radius - 3, y, x - radius + 3, y);
      g.drawLine(x + radius - 3, y, x + radius + 3, y);
      g.drawLine(x, y - radius - 3, x, y - radius + 3);
      g.drawLine(x, y + radius - 3, x, y + radius + 3);
   }

   /**
    * The gun sits left of (x1, y1) with its barrel towards (x2, y2). While a shot is active its
    * tracer runs from the barrel to the target over SHOT_FRAMES paints, then a burst grows there.
    */
   static void drawGun(MenuScreen ms, Graphics g, int x1, int y1, int x2, int y2) {
      g.setColor(10526880);
      // The barrel is a 14 by 4 block ending at (x1, y1), and the grip is a 5 by 7 block under its
      // rear end.
      g.fillRect(x1 - 14, y1 - 2, 14, 4);
      g.fillRect(x1 - 14, y1, 5, 7);
      if (ms.bombActive) {
         if (ms.bombFrame < SHOT_FRAMES) {
            g.setColor(16776960);
            // Example: from (0,0) to (60,30), frame 2 draws the tracer to (30,15), half way, and
            // frame 5 reaches the target.
            g.drawLine(x1, y1, x1 + (x2 - x1) * (ms.bombFrame + 1) / SHOT_FRAMES, y1 + (y2 - y1) * (ms.bombFrame + 1) / SHOT_FRAMES);
         } else {
            // Burst frames 6 to 9 give radii of 4, 8, 12 and 16.
            int radius = (ms.bombFrame - SHOT_FRAMES + 1) * 4;
            g.setColor(16744448);
            g.fillArc(x2 - radius, y2 - radius, radius << 1, radius << 1, 0, 360);
         }
      }
   }
}
