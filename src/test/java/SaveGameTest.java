/*
 * Plays a real story game in the emulator and saves it to slot 1 from the system menu. It then
 * returns to the front menu and continues from that slot. The restored scene, spawn points,
 * position, weapons, ammo, items, money and finished events are compared with values captured
 * before the save. A second new game must start from 500 money and the default bag, not the saved
 * ones. Finally, a record store reporting 100 bytes free makes a save fail, and slot 1 reads as
 * empty. Every step shares one game and SaveManager's static state, so the order matters.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** A game saved from the in-game system menu comes back from the front menu's continue. */
public class SaveGameTest {
    /**
     * Reads a private field by reflection. The owner is null for a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void savedSlotLoadsBackFromTheFrontMenu() throws Exception {
        Game.start();
        Game.toFrontMenu();
        Game.key(-5); // story mode
        Game.key(-5); // new game
        Game.settle();
        assertEquals(500, SaveManager.teamMoney);
        assertTrue(SaveManager.weaponUiOpen && SaveManager.mapUiOpen);
        // Changes scene with the array {2, 1}. The scene id after loading must be 2.
        GameCanvas.instance.gameScreen.sceneScreen.changeScene(new short[]{2, 1});
        Game.settle();
        Game.canvas.keyPressed(-4);
        // The key is held for eight frames before the gun is raised and fired, so the magazine is
        // no longer full.
        Game.frames(8);
        Game.canvas.keyReleased(-4);
        Game.key(-5); // raise the gun
        Game.key(-5); // shoot
        Game.frames(10);
        // Money and items are changed directly so the saved values differ from a new game's.
        SaveManager.teamMoney = 577;
        ItemEffects.addItem(4, 2);
        Hero hero = SaveManager.profile;
        short x = hero.posX, y = hero.posY;
        Object gun = hero.weapons[0];
        short ammo = (Short) field(Gun.class, gun, "charges");
        assertTrue(ammo < ((Gun) gun).magazineSize);
        // These references are kept from before the save. After loading, the deep comparisons need
        // equal contents.
        int[][] items = SaveManager.teamItems;
        int[] events = SaveManager.finishedEvents;
        // pendingPoints is a private static of SceneScreen, so it is read with a null owner.
        short[] spawn = (short[]) field(SceneScreen.class, null, "pendingPoints");

        Game.key(-6); // status hub
        Game.key(-4);
        Game.key(-4);
        Game.key(-4);
        Game.key(-5); // system menu
        Game.key(-5); // save panel
        Game.key(-5); // slot 1
        Game.key(-5); // close the done box
        Game.key(-7);
        Game.key(-1); // to "back to main menu"
        Game.key(-5);
        Game.key(-5); // yes
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);

        Game.key(-5); // title
        Game.key(-5); // story mode
        Game.key(-2); // continue
        Game.key(-5);
        Game.key(-5); // slot 1
        Game.settle();
        hero = SaveManager.profile;
        assertEquals(2, GameCanvas.instance.gameScreen.sceneScreen.getSceneId());
        assertArrayEquals(spawn, (short[]) field(SceneScreen.class, null, "pendingPoints"));
        assertEquals(x, hero.posX);
        assertEquals(y, hero.posY);
        assertEquals(1, hero.weapons[0].itemId);
        assertEquals(ammo, field(Gun.class, hero.weapons[0], "charges"));
        assertTrue(hero.weapons[1] instanceof Player);
        assertEquals(101, hero.weapons[2].itemId);
        assertTrue(Arrays.deepEquals(items, SaveManager.teamItems));
        assertEquals(577, SaveManager.teamMoney);
        assertArrayEquals(events, SaveManager.finishedEvents);

        // A later new game starts again with team.txt's money and bag.
        Game.key(-6);
        Game.key(-5);
        Game.key(-1);
        Game.key(-5);
        Game.key(-5);
        Game.key(-5);
        Game.key(-5);
        Game.key(-5); // new game
        Game.settle();
        assertEquals(500, SaveManager.teamMoney);
        // Item 2 is back at 3 and item 4, added before the save, is absent, so the bag came from
        // the defaults.
        assertEquals(3, ItemEffects.countOf(2));
        assertEquals(0, ItemEffects.countOf(4));

        // A store too full for the game record: the save fails and slot 1 shows empty again.
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 100;
            }
        });
        Game.key(-6); // status hub, still on the system menu
        Game.key(-5);
        Game.key(-5); // save panel
        Game.key(-5); // slot 1
        // Index 0 is the slot shown as slot 1. After the failed write it holds no data.
        assertFalse(SaveManager.hasSlotData((byte) 0));
    }
}
