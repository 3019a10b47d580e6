/*
 * Plays one story through in test-name order, each test starting where the last one left the hero,
 * scene and save. walk and go move the hero by holding direction keys, closeDialogs answers
 * dialogues and boxes, and waitLoaded waits out scene loads. The tests then read SaveManager,
 * GameScreen and the script engine to check the result. Reflection reaches private fields where a
 * test must reset an error, a clock or the record cache.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scene scripts played from the front menu, in story order: the villager's choice and quest,
 * the switch that opens the iron gate (kept by the save), the quest's reward, the crate, then
 * scene 2 with the story phase and the password lock, and the chest whose credits end the story.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventScriptTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Game.start();
        Game.toFrontMenu();
        // Two presses of -5 on the front menu start story mode's new game.
        Game.key(-5);
        Game.key(-5);
        waitLoaded();
        // Waits up to 50 frames for the opening script to start, so that closeDialogs has it to
        // answer.
        for (int i = 0; i < 50 && !screen().scriptEngine.active; i++) {
            Game.frames(1);
        }
        closeDialogs();
        // Scene 1's enemies would shoot and push the hero at random; the cheat switch holds them still.
        CheatForm.closeAiEnabled = true;
    }

    private static GameScreen screen() {
        return GameCanvas.instance.gameScreen;
    }

    private static void waitLoaded() throws Exception {
        // Waits up to 200 frames, 30 ms apart, for a game screen in state 3. Five more frames then
        // let the scene's first updates run.
        for (int i = 0; i < 200 && (screen() == null || screen().state != 3); i++) {
            Game.frames(1);
            Thread.sleep(30);
        }
        Game.frames(5);
    }

    /** Confirms dialogue lines and message boxes until the script ends; stops at a choice. */
    private static void closeDialogs() throws Exception {
        // Each round steps 10 frames. The loop returns early once nothing shows and the script
        // engine is idle, and gives up after 200 rounds.
        for (int i = 0; i < 200 && ChatDialog.getMode() != 2; i++) {
            Game.frames(10);
            if (ChatDialog.isShowing() && ChatDialog.getMode() != 2 || MessageBox.isShowing()) {
                Game.key(-5);
            } else if (!screen().scriptEngine.active) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static void walk(int target, boolean x) {
        Hero hero = SaveManager.profile;
        int from = x ? hero.posX : hero.posY;
        // The key follows the direction: -4 and -3 raise and lower x, and -2 and -1 raise and
        // lower y.
        int code = x ? (target > from ? -4 : -3) : (target > from ? -2 : -1);
        Game.canvas.keyPressed(code);
        // Holds the key until the hero is within 2 px of the target, or until it has not moved for
        // 10 frames in a row and so is blocked. The cap is 300 frames.
        for (int i = 0, last = -1, still = 0; i < 300 && still < 10; i++) {
            Game.frames(1);
            int at = x ? hero.posX : hero.posY;
            if (target > from ? at >= target - 2 : at <= target + 2) {
                break;
            }
            still = at == last ? still + 1 : 0;
            last = at;
        }
        // Releasing the key and stepping one frame makes the next walk start from a standing hero.
        Game.canvas.keyReleased(code);
        Game.frames(1);
    }

    private static void go(int x, int y) {
        // x is walked first, then y, so each route is given as legs that turn once.
        walk(x, true);
        walk(y, false);
    }

    /** Talks to the villager (role 5) and answers its choice with the given row. */
    private static void askVillager(int row) throws Exception {
        go(100, 67);
        Game.key(51);
        closeDialogs();
        assertEquals(2, ChatDialog.getMode());
        // Twenty frames pass before the row presses of -2 move the choice's cursor down from the
        // top.
        Game.frames(20);
        for (int i = 0; i < row; i++) {
            Game.key(-2);
        }
        Game.key(-5);
        closeDialogs();
    }

    @Test
    public void a_choiceTakesTheBranchOfTheAnswer() throws Exception {
        // Row 1 leaves event 10 unfinished, and play goes on.
        askVillager(1);
        assertFalse(Utils.contains(SaveManager.finishedEvents, 10));
        assertEquals(3, screen().state);
        askVillager(0);
        assertTrue(Utils.contains(SaveManager.finishedEvents, 10));
        assertEquals(2, SaveManager.taskStates[0]);
        assertEquals("the script opens the quest screen", 1, screen().state);
        Game.key(-7);
        Game.key(-7);
        assertEquals(3, screen().state);
    }

    @Test
    public void ab_conditionLinesRunTheirChainedCommandOrMoveOn() throws Exception {
        Hero hero = SaveManager.profile;
        hero.stats[1] = hero.stats[0];
        int money = SaveManager.teamMoney;
        // The expected 1101 below is 1 + 100 + 1000. The first and third lines run their chained
        // money command and the second line, with its bound of 1, does not. The line with -99 does
        // not stop the script from reaching the last line.
        String[] lines = {"Có-ko-đầy-máu\t1\tĐổi-tiền\t1",
                "Đoán-thuộc-tính\t" + hero.unitId + "\t1\t<\t1\tĐổi-tiền\t10",
                "Đoán-thuộc-tính\t" + hero.unitId + "\t1\t<\t30000\tĐổi-tiền\t100",
                "Đổi-focus\t1\t-99", "Đổi-tiền\t1000"};
        Event e = new Event();
        e.script = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            e.script[i] = lines[i].split("\t");
        }
        screen().scriptEngine.startEvent(e);
        Game.frames(10);
        assertFalse("the script ran to its end", screen().scriptEngine.active);
        assertEquals(money + 1101, SaveManager.teamMoney);
    }

    @Test
    public void b_switchOpensTheGateAndTheSaveKeepsIt() throws Exception {
        go(100, 345);
        go(319, 345);
        Game.key(51);
        Game.frames(20);
        closeDialogs();
        assertArrayEquals(new byte[]{1, 2, 0, 0}, SaveManager.mechStates);
        SaveManager.saveGame();
        closeDialogs();
        // Wiping the states and ids first means the values after loadGame can only come from the
        // saved record.
        SaveManager.mechStates = new byte[4];
        SaveManager.mechAlreadyIds = null;
        SaveManager.loadGame();
        // A scene change rebuilds the mechanisms, so the gate's animation is checked on the
        // reloaded scene.
        screen().startSceneChange();
        waitLoaded();
        assertArrayEquals(new byte[]{1, 2, 0, 0}, SaveManager.mechStates);
        assertTrue(Utils.contains(SaveManager.mechAlreadyIds, 1));
        assertEquals("the reloaded gate stands open", 2, GameScreen.mechanisms[1].animator.getAnimIndex());
    }

    @Test
    public void c_questCompletesWithItsReward() throws Exception {
        int money = SaveManager.teamMoney;
        int potions = ItemEffects.countOf(2);
        // These are the same legs the first tests used to reach the villager at (100, 67).
        go(100, 345);
        go(100, 67);
        Game.key(51);
        closeDialogs();
        assertEquals(4, SaveManager.taskStates[0]);
        assertEquals(money + 100, SaveManager.teamMoney);
        assertEquals(potions + 1, ItemEffects.countOf(2));
        assertEquals(2, SaveManager.phase);
    }

    @Test
    public void ca_clearingTheChallengePickedFromTheListRaisesItsStars() throws Exception {
        byte stars = SaveManager.challengeStates[0];
        // After the quest the villager's seventh answer opens the list; its first row is picked.
        askVillager(6);
        assertTrue(BaseScreen.currentScreen instanceof ChallengeScreen);
        Game.key(-5);
        assertTrue(Formation.isActive());
        // Each frame every enemy takes a hit of 10000, so the formation clears quickly. The cap is
        // 2000 frames.
        for (int i = 0; i < 2000 && Formation.isActive(); i++) {
            for (int k = 0; k < Enemy.enemies.size(); k++) {
                ((Enemy) Enemy.enemies.elementAt(k)).takeHit(10000, 0, 0, (byte) 0, 0, 0);
            }
            Game.frames(1);
            Thread.sleep(10);
        }
        assertFalse(Formation.isActive());
        assertEquals(stars + 1, SaveManager.challengeStates[0]);
    }

    @Test
    public void cb_aFormationWithNoSpawnAreaStillEnds() throws Exception {
        short[][] points = GameData.formationSpawnAreas;
        // A same-length array of null rows leaves every formation without a spawn area. The
        // finally puts the real table back for later tests.
        GameData.formationSpawnAreas = new short[points.length][];
        try {
            Formation.start((byte) 2);
            for (int i = 0; i < 1000 && Formation.isActive(); i++) {
                Game.frames(1);
                Thread.sleep(20);
            }
            assertFalse(Formation.isActive());
        } finally {
            GameData.formationSpawnAreas = points;
        }
    }

    @Test
    public void d_boxIsPushedBrokenAndLootedOnce() throws Exception {
        int parts = ItemEffects.countOf(3);
        TreasureBox box = GameScreen.boxes[0];
        go(205, 67);
        go(205, 100);
        Game.key(51);
        // Between two presses of 51 the hero holds -4 for 20 frames, which moves the box right to
        // x 240.
        Game.canvas.keyPressed(-4);
        Game.frames(20);
        Game.canvas.keyReleased(-4);
        Game.key(51);
        assertEquals("pushed right", 240, box.posX);
        // Three legs bring the hero round and under the box, ending 10 px below it before firing.
        go(box.posX - 16, box.posY + 25);
        go(box.posX, box.posY + 25);
        go(box.posX, box.posY + 10);
        // The second round shows that more hits neither reopen the box nor record it again.
        for (int round = 0; round < 2; round++) {
            Game.canvas.keyPressed(-5);
            Game.frames(30);
            Game.canvas.keyReleased(-5);
            // Real time passes so the gun can reload before the next round.
            Thread.sleep(200);
            // Walking across the box's front from left to right collects what it dropped.
            go(box.posX - 12, box.posY + 6);
            go(box.posX + 12, box.posY + 6);
            assertTrue(box.isState((byte) 2));
            assertArrayEquals("opened once", new short[]{1}, SaveManager.openedBoxNums);
            assertTrue("looted", ItemEffects.countOf(3) >= parts + 2);
            go(box.posX, box.posY + 10);
        }
    }

    @Test
    public void e_storyPhaseOutlivesTheSceneChange() throws Exception {
        go(100, 345);
        // The route ends at (470, 190), where the hero crosses into scene 2.
        go(440, 345);
        go(440, 190);
        go(470, 190);
        waitLoaded();
        assertEquals("Rừng rậm", screen().sceneScreen.getSceneName());
        assertEquals(2, SaveManager.phase);
        boolean chest = false;
        for (int i = 0; i < screen().scriptEngine.events.length; i++) {
            // Finding event 23, the phase-2 chest, shows the phase survived the scene change.
            chest |= screen().scriptEngine.events[i].id == 23;
        }
        assertTrue("the phase-2 chest event is loaded", chest);
    }

    @Test
    public void f_onlyTheRightPasswordOpensTheSecondGate() throws Exception {
        // Scene 2's opening script is waited for and answered first.
        for (int i = 0; i < 50 && !screen().scriptEngine.active; i++) {
            Game.frames(1);
        }
        closeDialogs();
        go(130, 200);
        go(130, 302);
        Game.key(51);
        assertEquals(3, screen().subState);
        // 57 on its own is a wrong code.
        Game.key(57);
        Game.key(-5);
        closeDialogs();
        assertEquals("a wrong code keeps the keypad open", 3, screen().subState);
        // Codes 49 to 52 are the MIDP digit keys 1 to 4, typed in order.
        for (int digit = 49; digit <= 52; digit++) {
            Game.key(digit);
        }
        // This time a touch on the keypad's OK key confirms, and the frame still draws to its end.
        Field error = GameCanvas.class.getDeclaredField("lastError");
        error.setAccessible(true);
        // lastError is cleared so that any exception thrown during the touch frame shows up in the
        // check below.
        error.set(null, null);
        Game.canvas.pointerPressed(137, 232);
        Game.frames(1);
        Game.canvas.pointerReleased(137, 232);
        assertNull(error.get(null));
        Game.frames(20);
        closeDialogs();
        // subState 0 means the keypad has closed, and the last two mechanism states have changed
        // from 0, 0 to 1, 2.
        assertEquals(0, screen().subState);
        assertArrayEquals(new byte[]{1, 2, 1, 2}, SaveManager.mechStates);
    }

    @Test
    public void g_theChestEndsTheStoryAndOpensSurvival() throws Exception {
        go(250, 302);
        go(250, 180);
        Game.key(51);
        for (int i = 0; i < 300 && !Credits.isShowing(); i++) {
            Game.frames(1);
            Thread.sleep(20);
        }
        assertTrue("the credits roll", Credits.isShowing());
        // The credits scroll by the clock: let them start a minute ago.
        Field start = Credits.class.getDeclaredField("startTime");
        start.setAccessible(true);
        // Backdating startTime by 60000 ms lets the next 3 frames reach the end of the credits.
        start.set(null, System.currentTimeMillis() - 60000);
        Game.frames(3);
        assertEquals("back at the front menu", GameCanvas.STATE_MENU, GameCanvas.state);
        // The game's records read back as on a restart.
        Field names = SaveManager.class.getDeclaredField("recordNames");
        names.setAccessible(true);
        // Clearing recordNames and passUnlocked makes initSlots and loadSlots read them from the
        // records, as a fresh start would.
        names.set(null, null);
        SaveManager.passUnlocked = false;
        SaveManager.initSlots();
        SaveManager.loadSlots();
        assertTrue(SaveManager.passUnlocked);
        assertTrue(SaveManager.isModeAvailable((byte) 2));
        assertFalse(SaveManager.isModeAvailable((byte) 1));
    }
}

