/*
 * Starts one game for the whole class and drives in-game screens through keys and direct calls.
 * Covered are the options panel's volume rows, pausing through hide and show notifications, and an
 * empty chat line. Also covered are emotion animations that expire together, a scroll strip, a
 * centred label and a sixty-fifth icon set. Tests share the game, so most begin with settle to
 * clear what the previous one left. The icon test grows GameData's static tables and puts the
 * originals back in a finally block.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** In-game screens reached through the program's own keys: the options panel and the pause screen. */
public class ScreensTest {
    @BeforeClass
    public static void startANewGame() throws Exception {
        Game.start();
        Game.toFrontMenu();
        FrontMenuTest.newGame();
        Game.settle();
    }


    @Test
    public void theOptionsPanelChangesTheSavedVolumes() throws Exception {
        Game.settle();
        // Hub, system menu, its second row: options, on the music row.
        Game.openSystemMenu();
        Game.key(-2);
        Game.key(-5);
        byte music = SaveManager.musicVolume;
        byte sound = SaveManager.soundVolume;
        // Each frame the left key is held takes 2 off the selected row.
        Game.hold(-3, 5);
        // Five held frames at 2 each take 10 off the music row. The sound row is untouched.
        assertEquals(music - 10, SaveManager.musicVolume);
        assertEquals(sound, SaveManager.soundVolume);
        // The sound row stops at 100.
        Game.key(-2);
        // Forty held frames are enough to reach the cap, which then keeps the value at 100.
        Game.hold(-4, 40);
        assertEquals(100, SaveManager.soundVolume);
        assertEquals(music - 10, SaveManager.musicVolume);
        Game.key(-7);
        Game.key(-7);
        Game.key(-7);
        assertEquals(3, Game.canvas.gameScreen.state);
    }

    @Test
    public void aPausedGameResumesOnTheConfirmKey() throws Exception {
        // Hiding and then showing the canvas puts it in the paused state. Two frames let that
        // show.
        Game.canvas.hideNotify();
        Game.canvas.showNotify();
        Game.frames(2);
        assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.state);
        // Other keys leave the pause screen up.
        Game.key(-6);
        // Neither of these keys resumes the game; the confirm key below does.
        Game.key(-2);
        assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.state);
        Game.key(-5);
        assertEquals(GameCanvas.STATE_GAMEPLAY, GameCanvas.state);
    }

    @Test
    public void anEmptyChatLineClosesOnTheConfirmKey() throws Exception {
        Game.settle();
        ChatDialog.show((byte) 0, new String[]{""});
        // A dialog whose only line is empty must still wait for confirm rather than close by
        // itself within 30 frames.
        Game.frames(30);
        assertTrue(ChatDialog.isShowing());
        Game.key(-5);
        assertFalse(ChatDialog.isShowing());
    }

    @Test
    public void emotionsEndingTogetherLeaveTheLaterOne() throws Exception {
        Game.settle();
        Field field = SceneScreen.class.getDeclaredField("emotionAnims");
        field.setAccessible(true);
        SceneScreen.addEmotion(SaveManager.profile, 1);
        SceneScreen.addEmotion(SaveManager.profile, 1);
        Game.frames(2);
        // Two emotions start together and a third two frames later. When the first two expire on
        // the same frame, both must go, leaving the later one alone at index 0.
        SceneScreen.addEmotion(SaveManager.profile, 1);
        Animator later = ((Animator[]) field.get(null))[2];
        for (int i = 0; i < 100 && ((Animator[]) field.get(null)).length == 3; i++) {
            Game.frames(1);
        }
        assertEquals(1, ((Animator[]) field.get(null)).length);
        assertSame(later, ((Animator[]) field.get(null))[0]);
        // Waits for the last emotion to end, so the array is null again for later tests.
        for (int i = 0; i < 100 && field.get(null) != null; i++) {
            Game.frames(1);
        }
    }

    @Test
    public void aStripWithAWidePitchSlidesOneItemAndStops() {
        ScrollMenu strip = new ScrollMenu((byte) 0, 0, 0, 200, 100, 0, 20, 20);
        strip.addTexts(new String[]{"a", "b"});
        // On a two-item strip, slide(5) must move to cursor 1 and stop within 50 painted rows.
        strip.slide(5);
        Graphics g = Image.createImage(240, 100).getGraphics();
        for (int i = 0; i < 50 && !strip.isIdle(); i++) {
            strip.paintRow(g);
        }
        assertTrue(strip.isIdle());
        assertEquals(1, strip.getCursor());
    }

    @Test
    public void aShortLabelIsCentredInItsBox() {
        Image image = Image.createImage(200, Utils.lineHeight);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 200, Utils.lineHeight);
        // The label is drawn in white on a black strip one line tall.
        new ScrollingLabel("ab", 0, 0, 200, Utils.lineHeight, 0xFFFFFF, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER).draw(g);
        // Nothing is drawn in the left quarter; the text sits around x 100.
        int[] left = new int[50 * Utils.lineHeight];
        image.getRGB(left, 0, 50, 0, 0, 50, Utils.lineHeight);
        for (int i = 0; i < left.length; i++) {
            // The mask drops alpha, so only colour is compared. Any lit pixel in the left 50
            // columns means the text is not centred.
            assertEquals(0, left[i] & 0xFFFFFF);
        }
    }

    @Test
    public void theIconOfTheSixtyFifthIconSetDraws() {
        byte[] ids = GameData.iconSetIds;
        String[] files = GameData.iconFiles;
        String[] alts = GameData.altIconFiles;
        byte[] sizes = GameData.iconSizes;
        try {
            // Pads all four tables with copies of entry 0 until there are 65 sets, with ids
            // running from the old length + 1 up to 65.
            for (int i = ids.length; i < 65; i++) {
                GameData.iconSetIds = Utils.append(GameData.iconSetIds, i + 1);
                GameData.iconFiles = Utils.append(GameData.iconFiles, files[0]);
                GameData.altIconFiles = Utils.append(GameData.altIconFiles, alts[0]);
                GameData.iconSizes = Utils.append(GameData.iconSizes, sizes[0]);
            }
            BaseScreen.clearScreen();
            // Draws icon 1 of set 65. Finishing without an exception is the check.
            BaseScreen.drawIconAt(Image.createImage(40, 40).getGraphics(), new byte[]{65, 1}, 0, 0, 20, true);
        } finally {
            GameData.iconSetIds = ids;
            GameData.iconFiles = files;
            GameData.altIconFiles = alts;
            GameData.iconSizes = sizes;
            BaseScreen.clearScreen();
        }
    }
}
