/*
 * Runs the game loop on its own thread, drawing whichever screen the static state selects and
 * routing key and touch input to it. Each loop pass repaints and then sleeps out the frame delay.
 * Painting and key handling lock the canvas, so a key is applied between frames, not during one.
 * Touches on the on-screen pad and its two round buttons become key codes and go through the same
 * press and release path as hardware keys, with heldTouchKey tracking the single touch key held.
 * Hiding the canvas pauses frames and music, and showing it again leads to a pause screen that key
 * 8 leaves. Static helpers manage one background track, one jingle player and three rotating
 * players per sound effect, and loadClips must run before any effect can be found.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   //   gamestate
   public static final byte STATE_TITLE = 1;
   public static final byte STATE_MUSIC_PROMPT = 2;
   public static final byte STATE_MENU = 4;
   public static final byte STATE_GAMEPLAY = 5;
   public static final byte STATE_PAUSED = 6;
   /**
    * Current screen: one of the STATE_ constants, or 0 while resetGame loads a save. Both paint
    * and handleKeyPress branch on it, and it is static so other classes can switch screens.
    */
   public static byte state;
   
   //   update 
   public short screenWidth;
   public short screenHeight;
   /**
    * Counts frames in paintIndicators and wraps to 0 on reaching 127. blinkPhase flips each time
    * the counter is a multiple of 4.
    */
   public short frameCounter;
   private boolean running;
   /**
    * While set, run sleeps in 2-second steps instead of drawing frames. pauseGame sets it and
    * resumeGame clears it.
    */
   private boolean paused;
   private long frameStart;
   private long frameEnd;
   long frameNow;
   /**
    * Measured over the last frame, including its sleep. For example, a 28 ms frame gives 1000 / 28
    * = 35.
    */
   private long fps;
   /**
    * Target milliseconds per frame, set by setFrameRate. For example, 35 fps gives 1000 / 35 = 28.
    */
   private short frameDelay;
   /**
    * Screen to return to after the pause screen. pauseGame saves it, and key 8 in STATE_PAUSED
    * restores it.
    */
   private static byte lastState;
   /**
    * Key codes currently held, each stored once. resumeGame sets it to null, so nothing counts as
    * held after a pause.
    */
   public int[] keysDown;
   public byte blinkPhase;
   /**
    * Message of the last exception caught in paint or handleKeyPress. It is drawn at the top left
    * while GameConfig.debug is on.
    */
   private static String lastError;
   /**
    * Set before the cheat form is shown, so the hide that follows does not lead to the pause
    * screen. resumeGame clears it.
    */
   public boolean suspended;
   
   //   screens
   public static GameCanvas instance;
   public static Random random;
   private Thread gameThread;
   public SlideShow titleScreen;
   public MenuScreen menuScreen;
   public GameScreen gameScreen;
   /**
    * Set by SceneScreen; nothing in the canvas reads it.
    */
   public Object pendingData;
   private Image musicIcon;
   /**
    * When set, translateKey uses KeyMap.mapKeyAlt instead of KeyMap.mapKey, for every press and
    * release.
    */
   public static boolean useAltKeyMap;
   
   //   sound
   private static Board bgMusic;
   private static Board jinglePlayer;
   private static String[] clipNames;
   /**
    * Holds three players per name in clipNames, so name i uses slots i*3 to i*3+2.
    */
   private static Board[] clipPlayers;
   /**
    * For each clip name, which of its three players findClip hands out next: 0, 1 or 2.
    */
   private static byte[] nextClipPlayer;
   
   //   touch controls
   private static Image pointerDirImage;
   private static Image pointerDirImageA;
   private static Image pointerDirImageB;
   private static Image point5ImageA;
   private static Image point5ImageB;
   private static Image point3ImageA;
   private static Image point3ImageB;
   private static Image pointRsImageA;
   private static Image pointRsImageB;
   /**
    * Centre of the direction pad. Touches within pointerRadius of it count as pad touches.
    */
   private static short pointerX;
   private static short pointerY;
   private static short point3X;
   private static short point3Y;
   private static short pointRsX;
   private static short pointRsY;
   private static short pointerRadius;
   /**
    * Hit radius shared by both round buttons.
    */
   private static short pointerRadiusSmall;
   /**
    * Set by loadImages once the pad image has loaded. Every touch-control path checks it.
    */
   private static boolean pointersReady;
   /**
    * Key code of the touch control being held, or 0 when none is held. Only one touch key can be
    * held at a time.
    */
   private static int heldTouchKey;
   private static int pointerAngle;
   /**
    * Key sent by the button at point3X and point3Y. loadImages sets it to 8.
    */
   private static int point3Key;
   private static Image pointerImageA;
   private static Image pointerImageB;
   /**
    * Key sent by the button at pointRsX and pointRsY. It is changed only through
    * selectPointerImages.
    */
   private static int pointRsKey;
   private static Image currentImageA;
   private static Image currentImageB;
   
   //   constructor
   public GameCanvas() {
      this.setFullScreenMode(true);
      instance = this;
      this.setFrameRate(35);
      this.running = false;
      this.paused = false;
      if (random == null) {
         random = new Random();
         random.setSeed(System.currentTimeMillis());
      }
      if (GameConfig.screenSize == null || GameConfig.screenSize[0] <= 0 || GameConfig.screenSize[1] <= 0) {
         this.screenWidth = (short)super.getWidth();
         this.screenHeight = (short)super.getHeight();
         return;
      }
      this.screenWidth = GameConfig.screenSize[0];
      this.screenHeight = GameConfig.screenSize[1];
      GameConfig.screenSize = null;
   }
   
   /**
    * Frees titleScreen on either path. With music allowed, it loads the icon and asks the music
    * question; otherwise it opens the menu at once.
    */
   public final void leaveTitle() {
      if (GameConfig.allowMusic) {
         this.musicIcon = GraphicsUtil.loadImage(null, "/sys/musicicon.png", -1);
         state = STATE_MUSIC_PROMPT;
      } else {
         openMenu();
      }
      titleScreen = null;
   }
   
   /**
    * The music icon is released because the prompt is over. The right touch button switches to the
    * soft-right key and its images.
    */
   public final void openMenu() {
      this.menuScreen = new MenuScreen();
      this.menuScreen.startLoading();
      state = STATE_MENU;
      this.musicIcon = null;
      selectPointerImages(KeyMap.softRightCode);
   }
   
   /**
    * The menu and GraphicsUtil caches are cleared once gameplay has begun loading. The right touch
    * button switches to key 51 with the point_3 images.
    */
   public final void openGame() {
      GameScreen.clearGameState();
      state = STATE_GAMEPLAY;
      this.gameScreen = new GameScreen();
      this.gameScreen.startLoading();
      this.menuScreen = null;
      GraphicsUtil.clearCaches();
      selectPointerImages(51);
   }
   
   public final void resetGame() {
      // State 0 matches no branch in paint or handleKeyPress, so while SaveManager.loadGame runs
      // only the black background and overlays are drawn and no screen receives keys.
      state = 0;
      GameScreen.clearGameState();
      this.gameScreen = new GameScreen();
      SaveManager.loadGame();
      state = STATE_GAMEPLAY;
      this.gameScreen.startLoading();
      this.menuScreen = null;
      GraphicsUtil.clearCaches();
      selectPointerImages(51);
   }
   
   /**
    * Starts only when no thread object exists and running is false. gameThread is never cleared in
    * this class, so at most one thread is started per canvas.
    */
   public final void startThread() {
      if (this.gameThread == null && !this.running) {
         this.running = true;
         this.gameThread = new Thread(this);
         this.gameThread.start();
         CheatForm.debugLog("Khởi động trò chơi đầu mối chính trình");
      }
   }
   
   /**
    * Only clears the flag. run sees it on its next pass, leaves the loop and ends the thread.
    */
   public final void stopThread() {
      this.running = false;
   }
   
   /**
    * Locks the canvas, the same lock used by the key handlers, and clears the screen to black each
    * frame. Any exception is caught and its message kept in lastError, so the loop keeps running.
    */
   protected final void paint(Graphics g) {
      synchronized(this) {
         try {
            g.setFont(Utils.font);
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (state == STATE_TITLE) {
               if (this.titleScreen != null) {
                  this.titleScreen.drawSlide(g);
               }
            } else if (state == STATE_MUSIC_PROMPT) {
               g.setColor(10122077);
               g.drawString("Có bật nhạc không?", this.screenWidth / 2, this.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
               g.setColor(16711680);
               // Draws the hint on one line only if it fits with 10 px to spare on each side.
               // Otherwise it splits the hint over two lines under the question.
               if (Utils.font.stringWidth("Tắt nhạc giúp chơi game mượt hơn") <= this.screenWidth - 20) {
                  g.drawString("Tắt nhạc giúp chơi game mượt hơn", this.screenWidth / 2, this.screenHeight / 2 + Utils.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
               } else {
                  g.drawString("Tắt nhạc", this.screenWidth / 2, this.screenHeight / 2 + Utils.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                  g.drawString("Chơi game mượt hơn", this.screenWidth / 2, this.screenHeight / 2 + (Utils.lineHeight << 1), Graphics.BOTTOM | Graphics.HCENTER);
               }
               // The icon is bottom-anchored, so it ends 5 px above the line holding the
               // question.
               g.drawImage(this.musicIcon, this.screenWidth / 2, this.screenHeight / 2 - Utils.lineHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
               // The left label means yes and the right label means no, matching the keys handled
               // for this state in handleKeyPress.
               BaseScreen.drawSoftKeyText(g, "Có", "Không");
            } else if (state == STATE_MENU) {
               if (this.menuScreen != null) {
                  this.menuScreen.paint(g);
               }
            } else if (state == STATE_GAMEPLAY) {
               if (this.gameScreen != null) {
                  this.gameScreen.paint(g);
               }
            } else if (state == STATE_PAUSED) {
               g.setColor(0);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(16777215);
               g.drawString("Nhấn phím Xác nhận để tiếp tục", this.screenWidth / 2, this.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            // The message box and indicators are drawn after every state, so they appear on top of
            // it.
            MessageBox.paint(g);
            this.paintIndicators(g);
         } catch (Exception e) {
            lastError = e.getMessage();
            e.printStackTrace();
         }
      }
   }
   
   protected final void keyPressed(int keyCode) {
      // Hardware codes are translated here; touch handlers pass codes that need no translation
      // straight to handleKeyPress.
      int mapped = translateKey(keyCode);
      handleKeyPress(mapped);
   }
   
   private void handleKeyPress(int keyCode) {
      // The key is recorded as held before any consumer runs, so isKeyDown sees it even when it is
      // swallowed. Consumers are checked in order: connection, message box, simple-screen overlay,
      // debug keys, then the current state.
      synchronized(this) {
         try {
            // Prevents duplicates when a key repeats or a touch resends a key that is still held.
            if (!Utils.contains(this.keysDown, keyCode)) {
               this.keysDown = Utils.append(this.keysDown, keyCode);
            }
            if (ScoreManager.hasPendingCommand()) {
               return;
            }
            if (MessageBox.handleKey(keyCode)) {
               return;
            }
            if (BaseScreen.isSimpleScreen) {
               BaseScreen.handleKey(keyCode);
               return;
            }
            if (GameConfig.alowDebug) {
               // 42 is '*', which toggles the debug overlay. Neither key returns, so both still
               // reach the state dispatch below.
               if (keyCode == 42) {
                  GameConfig.debug = !GameConfig.debug;
               } else if (keyCode == 35) {
                  // Set before the display switches, so the hideNotify that follows pauses without
                  // marking Main.pausedByHide.
                  this.instance.suspended = true;
                  Main.display.setCurrent(new CheatForm());
               }
            }
            if (state == STATE_TITLE) {
               // A key can skip the title only when debugging is allowed.
               if (this.titleScreen != null && GameConfig.alowDebug) {
                  this.instance.leaveTitle();
               }
            } else if (state == STATE_MUSIC_PROMPT) {
               // "Yes" sets musicOn, which resumeMusic and playJingle require. It also sets
               // soundOn, which every sound-effect path requires.
               if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
                  SaveManager.musicOn = true;
                  SaveManager.soundOn = true;
                  this.openMenu();
               } else if (keyCode == KeyMap.softRightCode) {
                  this.openMenu();
               }
            } else if (state == STATE_MENU) {
               if (this.menuScreen != null) {
                  this.menuScreen.onKeyPressed(keyCode);
                  return;
               }
            } else if (state == STATE_GAMEPLAY) {
               if (this.gameScreen != null) {
                  this.gameScreen.onKeyPressed(keyCode);
                  return;
               }
            } else if (state == STATE_PAUSED && keyCode == 8) {
               resumeMusic();
               state = lastState;
            }
         } catch (Exception e) {
            lastError = e.getMessage();
            e.printStackTrace();
         }
      }
   }
   
   protected final void keyReleased(int keyCode) {
      int mapped = translateKey(keyCode);
      handleKeyRelease(mapped);
   }
   
   private void handleKeyRelease(int keyCode) {
      synchronized(this) {
         // A release for a key that is not held leaves keysDown unchanged.
         if (Utils.contains(this.keysDown, keyCode)) {
            this.keysDown = Utils.removeValue(this.keysDown, keyCode);
         }
      }
   }
   
   public static boolean isKeyDown(int keyCode) {
      // Static shortcut over the single instance's keysDown, so a canvas must have been
      // constructed first.
      return Utils.contains(instance.keysDown, keyCode);
   }
   
   private static int translateKey(int keyCode) {
      int mapped;
      if (useAltKeyMap) {
         mapped = KeyMap.mapKeyAlt(keyCode, false);
      } else {
         mapped = KeyMap.mapKey(keyCode);
      }
      return mapped;
   }
   
   public final void pointerPressed(int x, int y) {
      boolean consumed = false;
      int key = 0;
      // Touch controls are tried first, and only while no touch key is held. Outside the pad, the
      // two round buttons send point3Key or pointRsKey.
      if (GameConfig.touchScreen && pointersReady && heldTouchKey == 0) {
         if (Utils.distance(pointerX, pointerY, x, y) <= pointerRadius) {
            pointerAngle = Utils.angleBetween(pointerX, pointerY, x, y);
            // The angle around the pad centre picks the key: 45 to 134 gives 6, 135 to 224 gives
            // 2, 225 to 314 gives 1, and anything else gives 5. For example, 90 sends 6 and 350
            // sends 5.
            if (pointerAngle < 315 && pointerAngle >= 45) {
               if (pointerAngle >= 45 && pointerAngle < 135) {
                  key = 6;
               } else if (pointerAngle >= 135 && pointerAngle < 225) {
                  key = 2;
               } else if (pointerAngle >= 225 && pointerAngle < 315) {
                  key = 1;
               }
            } else {
               key = 5;
            }
         } else if (Utils.distance(point3X, point3Y, x, y) <= pointerRadiusSmall) {
            key = point3Key;
         } else if (Utils.distance(pointRsX, pointRsY, x, y) <= pointerRadiusSmall) {
            key = pointRsKey;
         }
         // Pressed through the normal path and remembered, so pointerReleased or pointerDragged
         // can release it.
         if (key != 0) {
            this.handleKeyPress(key);
            heldTouchKey = key;
            consumed = true;
         }
      }
      if (consumed) {
         return;
      }
      if (MessageBox.handleTouch(x, y)) {
         return;
      }
      // On the pause screen, any touch outside the controls acts as key 8, which resumes the game.
      if (GameCanvas.state == STATE_PAUSED) {
         this.handleKeyPress(8);
         return;
      }
      // Each rectangle is x, y, width, height. The bottom-left corner sends the left soft key and
      // the bottom-right corner sends the right soft key.
      short[] leftButtonRect = {0, (short)(this.screenHeight - 50), 50, 50};
      short[] rightButtonRect = {(short)(this.screenWidth - 50), (short)(this.screenHeight - 50), 50, 50};
      short[] topRightRect = {(short)(this.screenWidth - 50), 0, 50, 50};
      if (GraphicsUtil.hitTestPoint(x, y, leftButtonRect)) {
         this.handleKeyPress(KeyMap.softLeftCode);
         return;
      }
      if (GraphicsUtil.hitTestPoint(x, y, rightButtonRect)) {
         this.handleKeyPress(KeyMap.softRightCode);
         return;
      }
      // With debugging allowed, the top-right corner sends '#', which opens the cheat form on
      // phones without that key.
      if (GameConfig.alowDebug && GraphicsUtil.hitTestPoint(x, y, topRightRect)) {
         this.handleKeyPress(35);
         return;
      }
      // Remaining touches go to the current screen. In the menu any tap calls startFromTitle. In
      // gameplay they are handled only when the game screen's state is 3: an open chat dialog
      // takes key 8 first, and otherwise subState picks the handler.
      if (GameCanvas.state == STATE_MENU) {
         if (this.menuScreen != null) {
            this.menuScreen.startFromTitle();
            return;
         }
      } else if (GameCanvas.state == STATE_GAMEPLAY && this.gameScreen != null && this.gameScreen.state == 3) {
         if (ChatDialog.isShowing()) {
            ChatDialog.onKey(8);
            return;
         }
         if (GameScreen.isReadyToPlay()) {
            if (this.gameScreen.subState == 0) {
               this.gameScreen.sceneScreen.onPointer(x, y);
               return;
            }
            if (this.gameScreen.subState == 3) {
               Mechanism.setKeypadRegion(x, y);
               return;
            }
            if (this.gameScreen.subState == 5) {
               Enemy.confirmCapture();
               return;
            }
         }
      }
   }
   
   public final void pointerDragged(int x, int y) {
      boolean consumed = false;
      if (GameConfig.touchScreen && pointersReady) {
         // Only a held pad direction follows the drag; held buttons ignore it.
         if (heldTouchKey != 6 && heldTouchKey != 1 && heldTouchKey != 2 && heldTouchKey != 5) {
            return;
         }
         int key = 0;
         // The angle is recomputed from the pad centre without a radius check, so dragging off the
         // pad keeps steering. For example, holding 6 and dragging to 200 degrees releases 6 and
         // presses 2.
         pointerAngle = Utils.angleBetween(pointerX, pointerY, x, y);
         if (pointerAngle < 315 && pointerAngle >= 45) {
            if (pointerAngle >= 45 && pointerAngle < 135) {
               key = 6;
            } else if (pointerAngle >= 135 && pointerAngle < 225) {
               key = 2;
            } else if (pointerAngle >= 225 && pointerAngle < 315) {
               key = 1;
            }
         } else {
            key = 5;
         }
         if (key != heldTouchKey) {
            this.handleKeyRelease(heldTouchKey);
            heldTouchKey = key;
            this.handleKeyPress(heldTouchKey);
            consumed = true;
         }
      }
      if (consumed) {
         return;
      }
   }
   
   public final void pointerReleased(int x, int y) {
      boolean consumed = false;
      // A held touch key is released and cleared. Otherwise, in gameplay with game-screen state 3,
      // the keypad region set on press is cleared.
      if (GameConfig.touchScreen && pointersReady && heldTouchKey != 0) {
         this.handleKeyRelease(heldTouchKey);
         heldTouchKey = 0;
         consumed = true;
      }
      if (consumed) {
         return;
      }
      if (GameCanvas.state == STATE_GAMEPLAY && this.gameScreen != null && this.gameScreen.state == 3) {
         Mechanism.clearKeypad();
      }
   }
   
   /**
    * Each pass draws one frame synchronously and then sleeps out the rest of frameDelay. For
    * example, a 28 ms delay and a 10 ms frame give an 18 ms sleep, and a frame slower than the
    * delay gets no sleep. While paused, it checks again every 2 s. Once running is false, it
    * returns.
    */
   public final void run() {
      while (true) {
         if (this.running) {
            if (!this.paused) {
               this.frameStart = System.currentTimeMillis();
               this.repaint();
               this.serviceRepaints();
               this.frameEnd = System.currentTimeMillis();
               if (this.frameEnd - this.frameStart < this.frameDelay) {
                  try {
                     Thread.sleep(this.frameDelay - (this.frameEnd - this.frameStart));
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }
               this.frameNow = System.currentTimeMillis();
               // Guards against dividing by zero when the clock has not advanced.
               if (this.frameNow > this.frameStart) {
                  this.fps = 1000L / (this.frameNow - this.frameStart);
               }
            } else {
               try {
                  Thread.sleep(2000L);
                  continue;
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
               continue;
            }
         }else {
             break;  // Thoát khỏi vòng lặp chính khi this.running = false
         }
      }
   }
   
   protected final void showNotify() {
      // The platform calls showNotify and hideNotify when the canvas is shown or hidden.
      this.resumeGame();
   }
   
   protected final void hideNotify() {
      this.pauseGame();
   }
   
   public final void pauseGame() {
      // Main.pausedByHide marks a pause caused by hiding. It is skipped when suspended is set.
      // lastState is not overwritten when already paused, so a second hide keeps the real screen.
      if (!Main.pausedByHide && !this.suspended) {
         Main.pausedByHide = true;
         if (state != STATE_PAUSED) {
            lastState = state;
         }
      }
      // Music stops and frames pause in every case, marked or not.
      stopMusic();
      this.paused = true;
   }
   
   /**
    * After a marked hide, shows the pause screen and leaves music off until key 8. After a
    * suspend, music resumes at once. Held keys are forgotten, so a key held when the canvas was
    * hidden does not stay down.
    */
   public final void resumeGame() {
      if (Main.pausedByHide) {
         Main.pausedByHide = false;
         state = STATE_PAUSED;
      } else {
         resumeMusic();
      }
      this.keysDown = null;
      this.suspended = false;
      this.paused = false;
   }
   
   public final void setFrameRate(int fps) {
      // Uses integer division, so 35 gives 28 ms, about 35.7 fps in practice. An fps of 0 throws
      // ArithmeticException.
      this.frameDelay = (short)(1000 / fps);
   }
   
   /**
    * Drawn last in every frame that paints without an exception, so the frame counter and blink
    * phase tick once per such frame.
    */
   private void paintIndicators(Graphics g) {
      
      g.setColor(16711680);
      if (GameConfig.debug) {
         // Free and total heap in KB, since >> 10 divides by 1024. For example, 524288 bytes shows
         // as 512.
         g.drawString(new StringBuffer("Trong tồn:").append(Runtime.getRuntime().freeMemory() >> 10).append("/").append(Runtime.getRuntime().totalMemory() >> 10).toString(), 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
         if (lastError != null) {
            g.setColor(16777215);
            g.drawString(lastError, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
      }
      // The FPS line sits one text line above the memory line and shows when debug or the cheat
      // form's FPS switch is on.
      if (GameConfig.debug || CheatForm.fpsEnabled) {
         g.drawString(new StringBuffer("FPS:").append(this.fps).toString(), 2, this.screenHeight - Utils.lineHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
      ++this.frameCounter;
      if (this.frameCounter >= 127) {
         this.frameCounter = 0;
      }
      if (instance.frameCounter % 4 == 0) {
         if (this.blinkPhase == 0) {
            this.blinkPhase = 1;
         } else {
            this.blinkPhase = 0;
         }
      }
      
      ScoreManager.drawConnecting(g);
      if (BaseScreen.isSimpleScreen) {
         BaseScreen.renderScreen(g);
      }
      if (GameConfig.touchScreen && pointersReady) {
         // Draws the pad base first, then overlays the part for the held direction:
         // drawImageRegion for 6 and 5, plain anchors for 1 and 2.
         g.drawImage(pointerDirImage, pointerX, pointerY, Graphics.HCENTER | Graphics.VCENTER);
         if (heldTouchKey == 6) {
            GraphicsUtil.drawImageRegion(g, pointerDirImageA, 3, pointerX, pointerY, Graphics.TOP | Graphics.HCENTER);
         } else if (heldTouchKey == 1) {
            g.drawImage(pointerDirImageA, pointerX, pointerY, Graphics.BOTTOM | Graphics.HCENTER);
         } else if (heldTouchKey == 2) {
            g.drawImage(pointerDirImageB, pointerX, pointerY, Graphics.VCENTER | Graphics.RIGHT);
         } else if (heldTouchKey == 5) {
            GraphicsUtil.drawImageRegion(g, pointerDirImageB, 2, pointerX, pointerY, Graphics.VCENTER | Graphics.LEFT);
         }
         // The A image is shown while that button is held.
         g.drawImage(BaseScreen.pickImage(pointerImageA, pointerImageB, heldTouchKey == point3Key), point3X, point3Y, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(BaseScreen.pickImage(currentImageA, currentImageB, heldTouchKey == pointRsKey), pointRsX, pointRsY, Graphics.HCENTER | Graphics.VCENTER);
      }
   }
   
   /**
    * Replaces the background track with soundName, reusing the same player at loop count -1 and
    * the music volume. resumeMusic then decides: with music off or volume 0 the track loads but
    * stays stopped, and a later resumeMusic starts it.
    */
   public static void playSound(String soundName) {
      if (GameData.musicEnabled) {
         if (soundName != null && !soundName.equals("")) {
            if (bgMusic == null) {
               bgMusic = new Board();
            } else {
               bgMusic.stop();
               bgMusic.reset();
            }
            bgMusic.load(soundName);
            bgMusic.setLoops(-1);
            bgMusic.setVolume(SaveManager.musicVolume);
            resumeMusic();
         } else {
            System.out.println("Lỗi âm nhạc!");
         }
      }
   }
   
   /**
    * Central check for the background track: it plays only when musicOn is set and the volume is
    * above 0, and stops otherwise. Volume changes, playSound and leaving the pause screen all go
    * through it.
    */
   public static void resumeMusic() {
      if (GameData.musicEnabled && bgMusic != null) {
         if (SaveManager.musicOn && SaveManager.musicVolume > 0) {
            bgMusic.play();
         } else {
            bgMusic.stop();
         }
      }
   }
   
   public static void stopMusic() {
      if (GameData.musicEnabled && bgMusic != null) {
         bgMusic.stop();
      }
   }
   
   /**
    * With music enabled, stores the volume even when no track exists yet, so the next playSound
    * uses it. A volume of 0 stops the current track through resumeMusic.
    */
   public static void setVolume(byte volume) {
      if (GameData.musicEnabled) {
         SaveManager.musicVolume = volume;
         if (bgMusic != null) {
            bgMusic.setVolume(SaveManager.musicVolume);
            resumeMusic();
         }
      }
   }
   
   /**
    * Unlike playSound, nothing loads when music is off or silent. The jingle has its own player,
    * so it does not stop the background track, and each call stops and replaces the previous
    * jingle.
    */
   public static void playJingle(String soundName, int loops) {
      if (GameData.musicEnabled && SaveManager.musicOn && SaveManager.musicVolume > 0) {
         if (soundName != null && !soundName.equals("")) {
            if (jinglePlayer == null) {
               jinglePlayer = new Board();
            } else {
               jinglePlayer.stop();
               jinglePlayer.reset();
            }
            jinglePlayer.load(soundName);
            jinglePlayer.setLoops(loops);
            jinglePlayer.setVolume(SaveManager.musicVolume);
            jinglePlayer.play();
         } else {
            System.out.println("Lỗi âm nhạc!");
         }
      }
   }
   
   public static void playSfx(String soundName) {
      if (GameData.sfxEnabled && SaveManager.soundOn && SaveManager.soundVolume > 0) {
         // An unknown name gives null, which playClip ignores.
         Board clip = findClip(soundName);
         playClip(clip);
      }
   }
   
   public static void playClip(Board board) {
      if (GameData.sfxEnabled && board != null && SaveManager.soundOn && SaveManager.soundVolume > 0) {
         // The volume is applied on every play, so a change to soundVolume takes effect on the
         // next effect played.
         board.setVolume(SaveManager.soundVolume);
         board.play();
      }
   }
   
   public static Board getClip(short soundId) {
      Board clip = null;
      // Only ids above 0 are looked up. The name comes from the matching position in
      // GameData.soundNames; an id missing from GameData.soundIds gives no clip.
      if (GameData.sfxEnabled && SaveManager.soundOn && SaveManager.soundVolume > 0 && soundId > 0) {
         short index = GameData.indexOfShort(GameData.soundIds, soundId);
         if (index >= 0) {
            // The player is taken from the rotation here even if the caller never plays it.
            clip = findClip(GameData.soundNames[index]);
         }
      }
      return clip;
   }
   
   // Each sound has three preloaded players used in rotation so overlapping plays don't cut each other off
   private static Board findClip(String soundName) {
      Board clip = null;
      if (GameData.sfxEnabled && SaveManager.soundOn && SaveManager.soundVolume > 0 && soundName != null && !soundName.equals("")) {
         short index = -1;
         // Searches by name because clipNames holds only the sound types 1 and 2, so its positions
         // need not match GameData.soundIds.
         for (short i = 0; clipNames != null && i < clipNames.length; i++) {
            if (clipNames[i].equals(soundName)) {
               index = i;
               break;
            }
         }
         if (index >= 0) {
            // For example, the name at index 2 uses slots 6, 7 and 8, handed out in the order 6,
            // 7, 8, 6.
            clip = clipPlayers[index * 3 + nextClipPlayer[index]];
            nextClipPlayer[index]++;
            if (nextClipPlayer[index] > 2) {
               nextClipPlayer[index] = 0;
            }
         }
      }
      return clip;
   }
   
   /**
    * Collects the names of sound types 1 and 2, then creates three players for each, loaded from
    * /music/ plus the name with loop count 1. findClip returns nothing until this has run.
    */
   public static void loadClips() {
      byte i;
      if (GameData.sfxEnabled) {
         for (i = 0; GameData.soundIds != null && i < GameData.soundIds.length; ++i) {
            if (GameData.soundTypes[i] == 1 || GameData.soundTypes[i] == 2) {
               clipNames = Utils.append(clipNames, GameData.soundNames[i]);
            }
         }
         if (clipNames != null) {
            clipPlayers = new Board[clipNames.length * 3];
            for (i = 0; clipNames != null && i < clipNames.length; ++i) {
               for (byte j = 0; j < 3; ++j) {
                  clipPlayers[i * 3 + j] = new Board();
                  clipPlayers[i * 3 + j].load(new StringBuffer("/music/").append(clipNames[i]).toString());
                  clipPlayers[i * 3 + j].setLoops(1);
               }
            }
            // Every name's rotation starts at its first player.
            nextClipPlayer = new byte[clipNames.length];
         }
      }
   }
   
   /**
    * Reads screen size through instance, so the canvas must already exist. Positions come from
    * image widths. For example, a 100 px pad on a 320 px high screen has centre (70, 170) and hit
    * radius 60. One round button sits at the right edge at pad height, and the point3 button sits
    * left of it and lower.
    */
   public static void loadImages() {
      if (GameConfig.touchScreen) {
         pointerDirImage = GraphicsUtil.loadImage(null, "/sys/point_dir_1.png", 1);
         pointerDirImageA = GraphicsUtil.loadImage(null, "/sys/point_dir_2_a.png", 1);
         pointerDirImageB = GraphicsUtil.loadImage(null, "/sys/point_dir_2_b.png", 1);
         point5ImageA = GraphicsUtil.loadImage(null, "/sys/point_5_a.png", 1);
         point5ImageB = GraphicsUtil.loadImage(null, "/sys/point_5_b.png", 1);
         point3ImageA = GraphicsUtil.loadImage(null, "/sys/point_3_a.png", 1);
         point3ImageB = GraphicsUtil.loadImage(null, "/sys/point_3_b.png", 1);
         pointRsImageA = GraphicsUtil.loadImage(null, "/sys/point_rs_a.png", 1);
         pointRsImageB = GraphicsUtil.loadImage(null, "/sys/point_rs_b.png", 1);
         if (pointerDirImage != null) {
            pointerX = (short)(pointerDirImage.getWidth() / 2 + 20);
            pointerY = (short)(instance.screenHeight / 2 + 10);
            pointRsX = (short)(instance.screenWidth - point3ImageA.getWidth() / 2 - 10);
            pointRsY = pointerY;
            point3X = (short)(instance.screenWidth - point5ImageA.getWidth() * 3 / 2 - 10);
            point3Y = (short)(pointerY + point5ImageA.getWidth() * 3 / 4);
            pointerRadius = (short)(pointerDirImage.getWidth() / 2 + 10);
            pointerRadiusSmall = (short)(point5ImageB.getWidth() / 2 + 5);
            pointersReady = true;
            // The point3 button sends key 8 and shows the point_5 images.
            if (GameConfig.touchScreen && pointersReady && point3Key != 8) {
               point3Key = 8;
               pointerImageA = point5ImageA;
               pointerImageB = point5ImageB;
            }
            selectPointerImages(KeyMap.softRightCode);
         }
      }
   }
   
   /**
    * Does nothing before loadImages, or when keyMode is already the button's key. Key 51 selects
    * the point_3 images and KeyMap.softRightCode selects the point_rs images. Any other key
    * changes pointRsKey but keeps the previous images.
    */
   public static void selectPointerImages(int keyMode) {
      if (GameConfig.touchScreen && pointersReady && pointRsKey != keyMode) {
         pointRsKey = keyMode;
         if (keyMode == 51) {
            currentImageA = point3ImageA;
            currentImageB = point3ImageB;
         } else if (pointRsKey == KeyMap.softRightCode) {
            currentImageA = pointRsImageA;
            currentImageB = pointRsImageB;
         }
      }
   }
}
