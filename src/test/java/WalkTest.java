/*
 * Drives a new story-mode game with key holds and frame steps and checks walking in scene 1: a
 * block stops the hero the same distance short from every side, a double press dashes at a stamina
 * cost that refills, and the exits of scenes 1 and 2 place the hero at each other's spawn points.
 * The tests share one hero and run in name order because each starts where the last left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game from the front menu, then walking in scene 1: obstacles, the dash, and the exits between scenes 1 and 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
    private static Hero hero;

    @BeforeClass
    public static void newGame() throws Exception {
        Game.start();
        Game.toFrontMenu();
        Game.key(-5); // story mode
        Game.key(-5); // new game
        Game.settle();
        // Scene 1's enemies would shoot and push the hero at random; the cheat switch holds them still.
        CheatForm.closeAiEnabled = true;
        hero = SaveManager.profile;
        assertEquals(1, Game.canvas.gameScreen.sceneScreen.getSceneId());
        assertEquals(60, hero.posX);
        assertEquals(200, hero.posY);
    }



    @Test
    public void a_anObstacleStopsTheHero() {
        // The first block of scene 1 is 264,120,48,96; the hero walks right into it along y 200.
        Game.hold(-4, 70);
        int x = hero.posX;
        // The stop point lies past x 200 and at least 6 short of the block's left edge at 264.
        assertTrue(x > 200 && x + 6 <= 264);
        Game.hold(-4, 10);
        assertEquals(x, hero.posX);
        assertEquals(200, hero.posY);
    }

    @Test
    public void ab_theBlockStopsTheHeroAsCloseFromEachSide() {
        // Block 264,120,48,96: the hero stops as far short of it walking right (a_) or down as
        // walking left or up.
        int x = hero.posX;
        short[] box = hero.getRects(1);
        // box[0] + box[2] is the right edge of the hero's rect 1; walking left, its left edge must
        // stop the same gap from the block's right edge, 264 + 48 = 312.
        int fromLeft = 264 - (box[0] + box[2]);
        hero.setPosition(340, 200);
        Game.hold(-3, 30);
        assertEquals(fromLeft, hero.getRects(1)[0] - 312);
        hero.setPosition(290, 60);
        Game.hold(-2, 30);
        box = hero.getRects(1);
        // Likewise, the gap to the block's top at 120 must match the gap when walking up to its
        // bottom at 120 + 96 = 216.
        int fromAbove = 120 - (box[1] + box[3]);
        hero.setPosition(290, 260);
        Game.hold(-1, 30);
        assertEquals(fromAbove, hero.getRects(1)[1] - 216);
        // Putting the hero back at the spot where a_ left it lets b_ start from the same place.
        hero.setPosition(x, 200);
        Game.frames(1);
    }

    @Test
    public void b_aDoublePressDashesForStaminaWhichRefills() throws Exception {
        Game.hold(-2, 12); // below the block
        int x = hero.posX;
        int stamina = hero.stats[3];
        Game.key(-4);
        Game.key(-4);
        assertEquals(stamina - 30, hero.stats[3], 1);
        Game.frames(10);
        assertTrue(hero.posX - x > 12);
        int spent = hero.stats[3];
        // The sleeps let real time pass between frames; the assertion expects stamina to have
        // risen over that time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(110);
            Game.frames(2);
        }
        assertTrue(hero.stats[3] > spent);
    }

    @Test
    public void c_theExitsLeadToEachOthersSpawnPoints() throws Exception {
        // East of the iron gate, before scene 1's exit (456,168,24,48), which leads to point 1 of scene 2.
        hero.setPosition(440, 200);
        Game.hold(-4, 10);
        Game.settle();
        assertEquals(2, Game.canvas.gameScreen.sceneScreen.getSceneId());
        assertEquals(48, hero.posX);
        assertEquals(168, hero.posY);
        // Scene 2's exit (0,144,24,48) leads back to point 2 of scene 1.
        Game.hold(-3, 10);
        Game.settle();
        assertEquals(1, Game.canvas.gameScreen.sceneScreen.getSceneId());
        assertEquals(420, hero.posX);
        assertEquals(192, hero.posY);
    }
}
