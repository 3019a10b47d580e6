/*
 * Plays fights in scene 1 of one new game. The tests run in name order because they share that
 * game, and its hero, enemies, money and save slot carry over from test to test. CheatForm's
 * static switches freeze the enemies or keep the hero alive where a test needs it, and restore()
 * clears them and releases fire after every test. enemy() and standBeside() pick a living enemy
 * and set up a fight at a known spot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fights in scene 1 of a new game: shots, enemy aim, kills and drops, the hero's death and revive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Key code -5 fires the weapon in play and confirms in menus and boxes.
     */
    private static final int FIRE = -5;

    @BeforeClass
    public static void newGame() throws Exception {
        Game.start();
        Game.toFrontMenu();
        Game.key(FIRE); // story mode
        Game.key(FIRE); // new game
        Game.settle();
    }

    @After
    public void restore() {
        CheatForm.closeAiEnabled = false;
        CheatForm.godEnabled = false;
        Game.canvas.keyReleased(FIRE);
    }

    /**
     * Returns the first enemy of the given type whose action is not 10, the action a killed unit
     * is asserted to have below, or null when none is left.
     */
    private static Enemy enemy(int type) {
        for (int i = 0; i < Enemy.enemies.size(); i++) {
            Enemy e = (Enemy) Enemy.enemies.elementAt(i);
            if (e.enemyType == type && e.action != 10) {
                return e;
            }
        }
        return null;
    }

    /**
     * Puts the enemy on open ground away from the others and the hero dx left of it, facing it,
     * with no target kept from an earlier test to aim at instead.
     */
    private static void standBeside(Enemy e, int dx) {
        e.setPosition(300, 60);
        Hero hero = SaveManager.profile;
        hero.setPosition(300 - dx, 60);
        hero.setDirection(3);
        hero.partner = null;
        Game.frames(1);
    }

    @Test
    public void a_enemyWalksTowardTheHero() {
        CheatForm.godEnabled = true;
        Enemy e = enemy(1);
        e.setDirection(2);
        standBeside(e, 80);
        int x = e.posX;
        int y = e.posY;
        // Waits up to 40 frames for the enemy's first step, then 4 more so that it is mid-walk
        // when checked.
        for (int i = 0; i < 40 && e.posX == x && e.posY == y; i++) {
            Game.frames(1);
        }
        Game.frames(4);
        assertEquals(2, e.state);
        assertTrue(e.posX < x);
        assertEquals(y, e.posY);
    }

    @Test
    public void b_shotLowersHpByPowerLessArmourAndPushes() throws Exception {
        CheatForm.closeAiEnabled = true;
        Enemy e = enemy(1);
        // closeAiEnabled holds the enemy still, so the push it gets shows in posX alone.
        standBeside(e, 60);
        int x = e.posX;
        Game.canvas.keyPressed(FIRE);
        // The gun may still be reloading, which takes real time.
        for (int i = 0; i < 300 && e.hp == e.maxHp; i++) {
            Game.frames(1);
            Thread.sleep(10);
        }
        // Fire stays held, but the loop above stops on the first frame that hp drops, so exactly
        // one hit's damage is compared.
        Actor gun = SaveManager.profile.weapon;
        assertTrue(gun instanceof Gun);
        // The armour is read at the position of enemy id 1 in GameData.enemyIds.
        short armour = GameData.armors[GameData.indexOfShort(GameData.enemyIds, 1)];
        assertTrue(armour > 0);
        assertEquals(gun.hitPower - armour, e.maxHp - e.hp);
        assertTrue(e.posX > x);
    }

    @Test
    public void c_killedEnemyLeavesTheSceneAndDropsItsItem() throws Exception {
        CheatForm.godEnabled = true;
        Random random = GameCanvas.random;
        // Every roll at its lowest: each drop of the row passes its chance.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        try {
            Enemy e = enemy(1);
            CheatForm.closeAiEnabled = true;
            standBeside(e, 60);
            Game.canvas.keyPressed(FIRE);
            for (int i = 0; i < 600 && e.action != 10; i++) {
                Game.frames(1);
                Thread.sleep(5);
            }
            Game.canvas.keyReleased(FIRE);
            assertEquals(10, e.action);
            // The switch is cleared before waiting, so the killed enemy's own update runs until it
            // leaves Enemy.enemies.
            CheatForm.closeAiEnabled = false;
            for (int i = 0; i < 300 && Enemy.enemies.contains(e); i++) {
                Game.frames(1);
                Thread.sleep(10);
            }
            assertFalse(Enemy.enemies.contains(e));
            assertNull(GameScreen.findUnitById(e.unitId));
            int money = SaveManager.teamMoney;
            // Moves the hero to 8 px up and left of where the enemy fell, so that it collects the
            // drop there.
            SaveManager.profile.setPosition(e.posX - 8, e.posY - 8);
            for (int i = 0; i < 50 && SaveManager.teamMoney == money; i++) {
                Game.frames(1);
                Thread.sleep(10);
            }
            assertEquals(money + 20, SaveManager.teamMoney);
        } finally {
            // GameCanvas.random is shared by the whole game, so the fixed rolls must not outlive
            // this test.
            GameCanvas.random = random;
        }
    }

    @Test
    public void d_heroDeathOpensTheDeathMenuWhoseReviveIsPaid() throws Exception {
        Hero hero = SaveManager.profile;
        CheatForm.godEnabled = true;
        hero.setPosition(319, 345); // at the switch, which opens the iron gate
        // God mode keeps the hero alive until the switch has been used and the scene has settled.
        Game.frames(2);
        Game.key(51);
        Game.settle();
        CheatForm.godEnabled = false;
        Mechanism[] mechanisms = GameScreen.mechanisms;
        assertEquals(2, mechanisms[1].animator.getAnimIndex());
        Enemy e = enemy(2);
        // With stats[1] at 1, a single hit from the type 2 enemy beside the hero kills it.
        hero.stats[1] = 1;
        e.setDirection(2);
        standBeside(e, 30);
        for (int i = 0; i < 400 && Game.canvas.gameScreen.state != 4; i++) {
            Game.frames(1);
            Thread.sleep(10);
        }
        assertEquals(4, Game.canvas.gameScreen.state);
        assertEquals(10, hero.action);
        // The 200 frames let the death menu finish opening before it takes keys.
        for (int i = 0; i < 200; i++) {
            Game.frames(1);
            Thread.sleep(5);
        }
        // The first entry, revive, goes to billing, which refuses.
        Game.key(FIRE);
        assertTrue(MessageBox.isShowing());
        assertEquals(4, Game.canvas.gameScreen.state);
        assertEquals(0, hero.stats[1]);
        assertEquals(10, hero.action);
        Game.key(FIRE);
        assertFalse(MessageBox.isShowing());
        // paid is reset in finally so later tests see billing refuse again, which test f relies
        // on.
        TopUpPage.paid = true;
        try {
            Game.canvas.keyPressed(FIRE);
            Game.canvas.keyReleased(FIRE);
        } finally {
            TopUpPage.paid = false;
        }
        assertEquals(3, Game.canvas.gameScreen.state);
        assertEquals(hero.stats[0], hero.stats[1]);
        assertEquals(0, hero.action);
        // The revive keeps the scene's switch and gate, and the gate stays open.
        assertSame(mechanisms, GameScreen.mechanisms);
        assertEquals(2, GameScreen.mechanisms[1].animator.getAnimIndex());
    }

    @Test
    public void e_deathMenuLoadsTheSlotSavedBefore() throws Exception {
        Game.settle();
        Hero hero = SaveManager.profile;
        short x = hero.posX, y = hero.posY;
        // The money differs from the 1 set later, so the check after loading shows that the slot
        // was read.
        SaveManager.teamMoney = 321;
        Game.openSystemMenu();
        Game.key(FIRE); // save panel
        Game.key(FIRE); // slot 1
        Game.key(FIRE); // close the done box
        Game.key(-7);
        Game.key(-7);
        Game.key(-7); // back in play
        SaveManager.teamMoney = 1;
        hero.stats[1] = 1;
        Enemy e = enemy(2);
        e.setDirection(2);
        standBeside(e, 30);
        for (int i = 0; i < 600 && Game.canvas.gameScreen.state != 4; i++) {
            Game.frames(1);
            Thread.sleep(10);
        }
        Game.frames(200);
        // -2 moves the death menu's cursor to its second entry before fire.
        Game.key(-2);
        Game.key(FIRE); // "Đọc dữ liệu"
        assertTrue(SaveManager.isMenuVisible());
        Game.key(FIRE); // slot 1
        Game.settle();
        // Loading may leave a different profile object, so the hero is read again before it is
        // checked.
        hero = SaveManager.profile;
        assertEquals(3, Game.canvas.gameScreen.state);
        assertEquals(321, SaveManager.teamMoney);
        assertEquals(x, hero.posX);
        assertEquals(y, hero.posY);
    }

    @Test
    public void f_boxTheScriptDidNotOpenLeavesTheBattleWaiting() throws Exception {
        Hero hero = SaveManager.profile;
        hero.setPosition(230, 60);
        Game.frames(2);
        Game.key(51); // the nest event
        // Each round steps 3 frames and confirms any dialogue line, for up to 100 rounds, until
        // the script sets scriptedBattle.
        for (int i = 0; i < 100 && !GameScreen.scriptedBattle; i++) {
            Game.frames(3);
            if (ChatDialog.isShowing()) {
                Game.key(FIRE);
            }
        }
        assertTrue("the script waits on Vào-chiến-đấu", GameScreen.scriptedBattle);
        // With one hp left, the hero dies at the first hit it takes.
        hero.stats[1] = 1;
        for (int i = 0; i < 600 && Game.canvas.gameScreen.state != 4; i++) {
            Game.frames(1);
            Thread.sleep(10);
        }
        assertEquals(4, Game.canvas.gameScreen.state);
        Game.frames(200);
        // Revive asks billing, whose refusal is a box of its own.
        Game.key(FIRE);
        assertTrue(MessageBox.isShowing());
        Game.key(FIRE);
        Game.frames(20);
        assertFalse(MessageBox.isShowing());
        // scriptedBattle still set and no type 3 enemy together show the script is still paused at
        // its wait.
        assertTrue(GameScreen.scriptedBattle);
        assertNull("the boss line after the wait has not run", enemy(3));
    }
}
