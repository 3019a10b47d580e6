import static org.junit.Assert.assertEquals;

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
        assertEquals(music - 10, SaveManager.musicVolume);
        assertEquals(sound, SaveManager.soundVolume);
        // The sound row stops at 100.
        Game.key(-2);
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
        Game.canvas.hideNotify();
        Game.canvas.showNotify();
        Game.frames(2);
        assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.state);
        // Other keys leave the pause screen up.
        Game.key(-6);
        Game.key(-2);
        assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.state);
        Game.key(-5);
        assertEquals(GameCanvas.STATE_GAMEPLAY, GameCanvas.state);
    }
}
