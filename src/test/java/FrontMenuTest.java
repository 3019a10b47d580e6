/*
 * Drives the real MIDlet through Game from its start to the front menu once per class, then checks
 * two paths. The first is that the new-game entry reaches play with a profile loaded. The second
 * is that the system menu's back row, after one refused confirm, returns to the title prompt. Both
 * tests share one running game, so the second starts a new game only when the first has not
 * already left it in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The front menu's entries and the way back to it, driven from the program's start. */
public class FrontMenuTest {
    @BeforeClass
    public static void startAtFrontMenu() throws Exception {
        Game.start();
        Game.toFrontMenu();
    }

    /** From the front menu (title prompt or list): story mode, then its new-game entry. */
    static void newGame() {
        // The title prompt takes one confirm before the list shows. If the list is already up,
        // that press would pick an entry, so it is skipped.
        if (MenuScreen.getState(Game.canvas.menuScreen) == MenuScreen.STATE_TITLE) {
            Game.key(-5);
        }
        assertEquals("Chế độ Kịch bản", MenuScreen.getMenuList(Game.canvas.menuScreen).selectedText());
        Game.key(-5);
        assertEquals("Trò chơi mới", MenuScreen.getSubmenuList(Game.canvas.menuScreen).selectedText());
        Game.key(-5);
    }


    @Test
    public void newGameEntryReachesTheGameScreen() throws Exception {
        newGame();
        assertEquals(GameCanvas.STATE_GAMEPLAY, GameCanvas.state);
        assertNull(Game.canvas.menuScreen);
        // The profile exists only once the scene has loaded, so settle runs before it is checked.
        Game.settle();
        assertNotNull(SaveManager.profile);
    }

    @Test
    public void yesOnTheBackToMenuConfirmReturnsToTheFrontMenu() throws Exception {
        if (GameCanvas.state != GameCanvas.STATE_GAMEPLAY) {
            newGame();
        }
        Game.settle();
        // Left soft key: the status hub; its fourth entry is the system menu, whose last row goes back.
        Game.openSystemMenu();
        Game.key(-1);
        Game.key(-5);
        assertTrue(MessageBox.isShowing());
        // No keeps the game and its system menu.
        Game.key(-7);
        assertFalse(MessageBox.isShowing());
        assertEquals(GameCanvas.STATE_GAMEPLAY, GameCanvas.state);
        assertEquals(1, Game.canvas.gameScreen.state);
        // Confirm reopens the same question, and this time the left soft key answers yes.
        Game.key(-5);
        Game.key(-6);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertEquals(MenuScreen.STATE_TITLE, MenuScreen.getState(Game.canvas.menuScreen));
    }
}
