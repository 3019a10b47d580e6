/*
 * Plays through a new game's first scene and checks shop purchases end to end: price times
 * quantity, refusal when the money falls short, markup on the ammo of owned guns, and refusal of
 * weapon 21. One game is started for the whole class, so each test sets the money itself and
 * closes the shop with leave(), which lets the next test start from the scene again.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 11: buying in the shops a script opens, in a new game's first scene. */
public class ShopTest {
    @BeforeClass
    public static void startNewGame() throws Exception {
        Game.start();
        Game.toFrontMenu();
        Game.newGame();
        assertTrue(GameScreen.isIdle());
    }

    private static void runScript(String... line) {
        Event event = new Event();
        event.script = new String[][]{line};
        // The event carries a single script line; the two frames let the engine run it and open
        // the shop.
        Game.canvas.gameScreen.scriptEngine.startEvent(event);
        Game.frames(2);
    }

    /** Opens the quantity dialog on the selected entry, raises the quantity and confirms. */
    private static void buy(int extra) {
        Game.key(-5);
        Game.frames(6);
        // Each press adds one to the quantity, so buy(2) buys three.
        for (int i = 0; i < extra; i++) {
            Game.key(-4);
        }
        Game.key(-6);
    }

    private static void leave() {
        // A refusal leaves a message box up that would take the first press, so it is dismissed
        // before the shop is closed.
        if (MessageBox.isShowing()) {
            Game.key(-5);
        }
        Game.key(-7);
        assertEquals(3, Game.canvas.gameScreen.state);
    }

    @Test
    public void villagersShopChargesPriceTimesQuantity() throws Exception {
        // With the iron-door quest done, the villager's talk ends in the shop question.
        SaveManager.finishedEvents = Utils.append(Utils.append(SaveManager.finishedEvents, 10), 11);
        Game.canvas.gameScreen.sceneScreen.bossTarget = (BattleRole) GameScreen.findUnitById(5);
        Game.canvas.gameScreen.sceneScreen.runSceneScript();
        for (int i = 0; i < 10 && !(BaseScreen.currentScreen instanceof ShopScreen); i++) {
            Game.key(-5);
        }
        assertTrue(BaseScreen.currentScreen instanceof ShopScreen);
        SaveManager.teamMoney = 500;
        int ammo = ItemEffects.countOf(1);
        buy(2);
        // Three at 10 each: 500 - 30 = 470.
        assertEquals(500 - 3 * 10, SaveManager.teamMoney);
        assertEquals(ammo + 3, ItemEffects.countOf(1));
        leave();
    }

    @Test
    public void purchaseBeyondTheMoneyIsRefused() throws Exception {
        runScript("Mở-cửa-hàng", "2", "1");
        Game.key(-4);
        SaveManager.teamMoney = 449;
        Game.key(-5);
        assertTrue(MessageBox.isShowing());
        // 449 is expected to fall short of the second entry's price, so nothing is charged or
        // given.
        assertEquals(449, SaveManager.teamMoney);
        assertFalse(Equipment.isOwned(102));
        leave();
    }

    @Test
    public void markupShopListsOwnedGunsAmmoAtItsMarkup() throws Exception {
        runScript("Mở-cửa-hàng", "3", "2");
        // After its own item comes the ammo of the pistol the hero holds: 10 plus 10%.
        Game.key(-4);
        SaveManager.teamMoney = 100;
        int ammo = ItemEffects.countOf(1);
        buy(0);
        assertEquals(100 - 11, SaveManager.teamMoney);
        assertEquals(ammo + 1, ItemEffects.countOf(1));
        leave();
    }

    @Test
    public void refusedWeapon21CostsNothing() throws Exception {
        // Weapon 21 is refused while other weapons are unowned; here it has a price.
        short index = GameData.indexOfShort(GameData.idTable, 21);
        int price = GameData.weaponPrices[index];
        // weaponPrices is static and shared with later tests, so the old price is put back in
        // finally even when an assertion fails.
        GameData.weaponPrices[index] = 100;
        try {
            runScript("Mở-cửa-hàng", "1", "1");
            Game.key(-4);
            Game.key(-4);
            Game.key(-4);
            SaveManager.teamMoney = 500;
            buy(0);
            assertTrue(MessageBox.isShowing());
            assertEquals(500, SaveManager.teamMoney);
            assertFalse(Equipment.isOwned(21));
            leave();
        } finally {
            GameData.weaponPrices[index] = price;
        }
    }
}
