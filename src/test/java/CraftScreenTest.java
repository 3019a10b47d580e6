/*
 * Upgrades the new game's pistol through the craft screen that a one-line script opens. A paid
 * recipe must take its money and items and raise hitPower, while a refused one must change
 * nothing. Both tests share the pistol and the running game, and leave() closes the result box and
 * backs out to play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 11: upgrading the hero's pistol in the craft screen a script opens. */
public class CraftScreenTest {
    private static Gun pistol;

    @BeforeClass
    public static void startNewGame() throws Exception {
        Game.start();
        Game.toFrontMenu();
        Game.newGame();
        pistol = (Gun) SaveManager.profile.weapons[0];
    }

    /** Opens the craft screen, picks the pistol and the recipe at that row, and confirms. */
    private static void upgrade(int recipeRow) {
        Event event = new Event();
        // The synthetic event holds a single script line with the argument 6. The scene's script
        // engine runs it within the two frames that follow.
        event.script = new String[][]{{"Mở-giao-diện", "6"}};
        Game.canvas.gameScreen.scriptEngine.startEvent(event);
        Game.frames(2);
        assertTrue(BaseScreen.currentScreen instanceof CraftScreen);
        Game.key(-5);
        for (int i = 0; i < recipeRow; i++) {
            Game.key(-2);
        }
        Game.key(-5);
    }

    private static void leave() {
        assertTrue(MessageBox.isShowing());
        Game.key(-5);
        Game.key(-7);
        Game.key(-7);
        assertEquals(3, Game.canvas.gameScreen.state);
    }

    @Test
    public void upgradeTakesItsCostsAndRaisesTheGun() {
        // Recipe 4 (stronger charge) for a gun of price 500: 400 money, 4 scrap, 1 charge part.
        SaveManager.teamMoney = 1000;
        ItemEffects.addItem(33, 1);
        int scrap = ItemEffects.countOf(3);
        short power = pistol.hitPower;
        upgrade(4);
        assertEquals(600, SaveManager.teamMoney);
        assertEquals(scrap - 4, ItemEffects.countOf(3));
        assertEquals(0, ItemEffects.countOf(33));
        // The raise uses integer division: a hitPower of 120 becomes 120 + 24 = 144.
        assertEquals(power + power / 5, pistol.hitPower);
        leave();
    }

    @Test
    public void upgradeWithoutItsPartIsRefused() {
        SaveManager.teamMoney = 1000;
        // Ten extra scrap rule out a shortage of scrap, so a refusal must come from something else
        // the recipe needs.
        ItemEffects.addItem(3, 10);
        int scrap = ItemEffects.countOf(3);
        byte spread = pistol.spreadSteps[pistol.spreadSteps.length - 1];
        upgrade(0);
        assertEquals(1000, SaveManager.teamMoney);
        assertEquals(scrap, ItemEffects.countOf(3));
        assertFalse(pistol.isUpgraded(0));
        assertEquals(spread, pistol.spreadSteps[pistol.spreadSteps.length - 1]);
        leave();
    }
}
