/*
 * Keeps a single modal box in static fields, so only one box exists and a second open overwrites
 * the first. open measures the text, sizes and centres the frame, and notes the scene script that
 * is waiting, if any. paint draws the box each frame, and handleKey and handleTouch route input to
 * close. close resets all state before it resumes the waiting script and runs the action for yes.
 * clear must run when a game starts, so that a script from the previous game is dropped.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The modal message box. GameCanvas paints it over every state and offers it each key and tap
 * first; while it shows it takes them all. show opens an OK box; showConfirm opens a yes/no box
 * whose id picks what "yes" does: 1 answers a script question, 4 goes back to the front menu, 7
 * opens the registration screen, 9 sends the survival score. Text uses "|" line breaks and
 * <0xRRGGBBtext> colour tags. A box that a scene script's line opens lets the script go on when
 * it closes, as a closed dialogue does; a box opened by anything else leaves the script alone.
 */
public final class MessageBox {
   /**
    * Set true only at the end of open and false by close or clear; while it is false, paint draws
    * nothing and both input handlers return false.
    */
   private static boolean showing;
   /**
    * 0 for an OK box, otherwise the id given to showConfirm.
    */
   private static byte confirmId;
   /**
    * The running script that waits for this box, or null.
    */
   private static EventRunner script;
   /**
    * text and frame are set together in open and nulled together in close; paint checks both for
    * null.
    */
   private static ItemScroller text;
   private static JumpBgRect frame;

   public static void show(String message) {
      open(message, (byte) 0);
   }

   public static void showConfirm(String message, byte id) {
      open(message, id);
   }

   /**
    * A new box replaces one already showing. The box is as wide as the screen less 10 px on each
    * side and as tall as its text, centred on the screen.
    */
   private static void open(String message, byte id) {
      GameCanvas canvas = GameCanvas.instance;
      int boxX = 10;
      // With a 240 px screen the box is 220 px wide, starting at x 10.
      int boxWidth = canvas.screenWidth - (boxX << 1);
      // Four line heights are left free, so with a 320 px screen and 16 px lines the box is at
      // most 256 px tall.
      int maxHeight = canvas.screenHeight - (Utils.lineHeight << 2);
      // This first scroller sits at y 0 and only measures the wrapped text; the real one is built
      // again once the centred y is known.
      ItemScroller measure = new ItemScroller((byte) 1, boxX, 0, boxWidth, maxHeight, 5);
      measure.addText(message, "|", Graphics.TOP | Graphics.HCENTER);
      // The 10 px adds padding. Taller text is capped and scrolls inside the box: content 60 gives
      // 70, while content 300 with a 256 cap gives 256.
      int boxHeight = Math.min(measure.getContentHeight() + 10, maxHeight);
      // A 70 px box on a 320 px screen starts at y 125.
      int boxY = (canvas.screenHeight - boxHeight) / 2;
      ItemScroller scroller = new ItemScroller((byte) 1, boxX, boxY, boxWidth, boxHeight, 5);
      scroller.addText(message, "|", Graphics.TOP | Graphics.HCENTER);
      EventRunner runner = null;
      // Only a script in the middle of a line during gameplay is tied to the box; otherwise runner
      // stays null and closing advances no script.
      if (GameCanvas.state == GameCanvas.STATE_GAMEPLAY && canvas.gameScreen != null && canvas.gameScreen.scriptEngine != null
            && canvas.gameScreen.scriptEngine.runningLine) {
         runner = canvas.gameScreen.scriptEngine;
      }
      frame = new JumpBgRect(3, boxX, boxY, boxWidth, boxHeight, 3);
      text = scroller;
      confirmId = id;
      script = runner;
      // showing is set last, so a paint that runs before the first box is fully opened still finds
      // showing false.
      showing = true;
   }

   /** A new or loaded game starts with no box left from the game before. */
   public static void clear() {
      showing = false;
      script = null;
   }

   public static boolean isShowing() {
      return showing;
   }

   public static void paint(Graphics g) {
      // Local copies, because a network reply may open or close a box while a frame is painted.
      ItemScroller scroller = text;
      JumpBgRect panel = frame;
      if (!showing || scroller == null || panel == null) {
         return;
      }
      // The screen behind is dimmed and its soft-key line covered, since the box takes the keys.
      GameCanvas canvas = GameCanvas.instance;
      // Fills the whole screen with black blended at level 50, behind the panel.
      GraphicsUtil.fillBlendRect(g, 0, 0, canvas.screenWidth, canvas.screenHeight, 0, 50);
      g.setColor(0);
      // A black band one line height plus 6 px tall covers the soft-key row at the bottom.
      g.fillRect(0, canvas.screenHeight - Utils.lineHeight - 6, canvas.screenWidth, Utils.lineHeight + 6);
      panel.paint(g);
      // The text appears once the panel has grown to its full size.
      if (panel.isFinished()) {
         scroller.paint(g);
         // scrollByKey runs on each painted frame, so scrolling of long text is driven from paint.
         scroller.scrollByKey();
      }
      // An OK box shows only a left label; a confirm box shows yes on the left and no on the
      // right.
      if (confirmId == 0) {
         BaseScreen.drawSoftKeyText(g, "Xác nhận", "");
      } else {
         BaseScreen.drawSoftKeyText(g, "Có", "Không");
      }
   }

   /**
    * Left soft key or confirm is OK or yes, right soft key closes an OK box or answers no. Every
    * key is consumed while the box shows.
    */
   public static boolean handleKey(int keyCode) {
      if (!showing) {
         return false;
      }
      // Code 8 is also what handleTouch passes for a tap on an OK box, so it counts as OK or yes.
      if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
         close(true);
      } else if (keyCode == KeyMap.softRightCode) {
         // The right key closes an OK box as OK (yes true), but on a confirm box it answers no.
         // Any other key leaves the box open and is still swallowed.
         close(confirmId == 0);
      }
      return true;
   }

   /**
    * The bottom 50×50 corners act as the soft keys, as on the canvas; any other tap closes an OK
    * box.
    */
   public static boolean handleTouch(int x, int y) {
      if (!showing) {
         return false;
      }
      GameCanvas canvas = GameCanvas.instance;
      // On a 240×320 screen the left corner is x below 50 with y from 270; the right corner is x
      // from 190.
      if (y >= canvas.screenHeight - 50 && x < 50) {
         handleKey(KeyMap.softLeftCode);
      } else if (y >= canvas.screenHeight - 50 && x >= canvas.screenWidth - 50) {
         handleKey(KeyMap.softRightCode);
      } else if (confirmId == 0) {
         // On a confirm box, a tap outside both corners does nothing but is still consumed.
         handleKey(8);
      }
      return true;
   }

   /**
    * The box is gone before the answer is acted on, so an action may open a new box.
    */
   private static void close(boolean yes) {
      // Kept in locals because the fields are reset before the answer is handled.
      byte id = confirmId;
      EventRunner runner = script;
      showing = false;
      text = null;
      frame = null;
      confirmId = 0;
      script = null;
      if (runner != null) {
         // A script question stores the answer under the command word its test compares with.
         if (id == 1) {
            runner.recordChoice(yes ? "Hỏi-thăm-xác-định" : "Hỏi-thăm-phản-hồi");
         }
         // Runs after any answer, for every box tied to a script, not only questions with id 1.
         runner.advance(3);
      }
      // A no, or an OK box whose id 0 matches no branch below, ends here.
      if (!yes) {
         return;
      }
      if (id == 4) {
         BaseScreen.clearScreen();
         GameCanvas.stopMusic();
         GameCanvas.instance.openMenu();
      } else if (id == 7) {
         // The canvas is marked suspended before the display switches to the login screen.
         GameCanvas.instance.suspended = true;
         LoginScreen login = new LoginScreen(Main.instance, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
         login.startLoop();
         Main.display.setCurrent(login);
      } else if (id == 9) {
         // sendScore uploads the run's score that ScoreManager counts; the int is the best score
         // it must beat, and none is kept on this side during play, so every positive score may
         // be sent. MessageHandler ends the run when the upload succeeds.
         ScoreManager.sendScore(new MessageHandler(null), 0);
      }
   }
}
