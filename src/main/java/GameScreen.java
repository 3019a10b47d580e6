/*
 * Some state follows the current controller (instance fields), and some is static and shared with
 * the scene code (world, countdown, battle flags). A game starts with clearGameState and then
 * startLoading; startSceneChange only switches to state 2, the next paint starts the loader
 * thread, and its run sets state 3 and ready once the scene is loaded. From then on paint is the
 * game loop: it updates the script, the hero, the scene and quests before drawing, and returns
 * early for the modal states. The HudHints and ScriptSignal inner classes pass unit and overlay
 * events to whichever EventRunner is current.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The in-game controller, GameCanvas.instance.gameScreen while a game runs. It owns the scene
 * screen and the scene's script runner, loads scenes on a worker thread behind the loading
 * screen, runs one update per painted frame and hands each key to whatever is open: a BaseScreen
 * (state 1), the death menu (state 4), the wave-failure menu (state 7), the password keypad
 * (subState 3), a capture (subState 5), a dialogue, or the scene itself (state 3, playing).
 * In play, keys 1/2/5/6 walk (a quick double press dashes), 8 fires while held, 3 (51)
 * investigates or talks, 1 (49) folds the minimap, 7 (55) uses the shortcut item, 9 (57)
 * reloads, KeyMap.KEY_SWITCH swaps weapons and the left soft key opens the status hub.
 */
public final class GameScreen implements Runnable {
    /** 1 a BaseScreen is open, 2 loading a scene, 3 playing, 4 death menu, 7 wave-failure menu. */
    public int state;
    /** 0 scene, 2 chapter card, 3 password keypad, 5 capture. */
    public byte subState;
    /**
     * Made once in startLoading; each later scene change reloads into this same object through
     * run.
     */
    public SceneScreen sceneScreen;
    /** The script runner of the scene on display; SceneScreen makes a new one per scene. */
    public EventRunner scriptEngine;
    public final HudHints hud = new HudHints();
    public final ScriptSignal barsSignal = new ScriptSignal();
    /** Set by the script that ends the game. */
    public boolean gameOver;
    private LoadingScreen loading;
    /**
     * Ensures one loader thread per scene change, since paint runs every frame while state is 2.
     */
    private boolean loaderStarted;

    /**
     * The current scene's entity layer; findUnitById and removeUnit search it, and clearGameState
     * drops it.
     */
    public static EntityLayer world;
    public static TreasureBox[] boxes;
    public static Mechanism[] mechanisms;
    /** Seconds of the running countdown (0 none), its start time and the event it triggers. */
    public static int countdown;
    public static long countdownStart;
    public static int countdownEvent;
    /** A scripted battle is running; the hero ends it once no enemy, wave or shot is left. */
    public static boolean scriptedBattle;
    public static boolean killAllRequired;
    /** A scripted battle the hero must lose: death hands control back to the script. */
    public static boolean scriptedDeath;
    public static byte defeatType;
    public static long defeatStart;
    public static short defeatDuration;
    /**
     * False from the start of a scene change until the loader thread's run has finished.
     */
    private static boolean ready;
    /**
     * Set once loadTables completes; later games then only reset the save state instead of
     * reloading the tables.
     */
    private static boolean tablesLoaded;

    /**
     * Runs before every new or loaded game: the one-time tables the first time, a fresh save state
     * on later games, and the old scene is cleared so the next one starts from the game's start
     * point (or the point a loaded save sets).
     */
    public static void clearGameState() {
        ready = false;
        if (tablesLoaded) {
            SaveManager.resetState();
        } else {
            loadTables();
        }
        // SceneScreen.reset runs only once a controller with a scene screen exists, that is, after
        // a game has already been loaded.
        if (GameCanvas.instance.gameScreen != null && GameCanvas.instance.gameScreen.sceneScreen != null) {
            SceneScreen.reset();
        }
        // With world null, findUnitById returns null until the next scene makes a new layer.
        world = null;
        resetWorld();
        ChatDialog.clear();
        MessageBox.clear();
    }

    /** Loads the tables once; Hero.initResources (through loadSharedResources) makes the hero. */
    private static void loadTables() {
        // The guard also covers startLoading, which calls this again after clearGameState has
        // already loaded the tables.
        if (!tablesLoaded) {
            GameData.loadData();
            SceneScreen.loadScenes();
            Mechanism.loadData();
            TreasureBox.loadData();
            Enemy.initEnemies();
            BattleRole.initList();
            Task.loadTasks();
            ShopScreen.loadShopData();
            EventRunner.loadAutoEvents();
            GameCanvas.loadClips();
            GraphicsUtil.loadSharedResources();
            // Set only after every loader returns, so an exception part way leaves it false and
            // the next call starts over.
            tablesLoaded = true;
        }
    }

    public final void startLoading() {
        loadTables();
        this.sceneScreen = new SceneScreen(this);
        this.startSceneChange();
    }

    /** The load itself starts on the next frame, so the frame that asked for it ends first. */
    public final void startSceneChange() {
        ready = false;
        // State 2 makes paint draw only the loading screen and, on its first frame, start the
        // loader thread.
        this.state = 2;
        this.loading = new LoadingScreen();
        this.loaderStarted = false;
    }

    /** Loader thread body. */
    public final void run() {
        // Runs on the loader thread while paint keeps drawing the same LoadingScreen that is
        // passed in here.
        this.sceneScreen.loadScene(this.loading);
        // Set only after loadScene returns, so paint keeps the loading screen up until the scene
        // is complete.
        this.state = 3;
        this.subState = 0;
        ready = true;
    }

    public static boolean isReadyToPlay() {
        return ready;
    }

    /** True while nothing holds play: no menu, dialogue, message or script (a scripted battle does not hold it). */
    public static boolean isIdle() {
        GameScreen game = GameCanvas.instance.gameScreen;
        // State 3 with subState 0 is plain play; an open dialogue or message box still holds it.
        if (game == null || game.state != 3 || game.subState != 0 || ChatDialog.isShowing() || MessageBox.isShowing()) {
            return false;
        }
        // A running script holds play unless it is a scripted battle or scripted death, where the
        // player keeps control.
        return game.scriptEngine == null || !game.scriptEngine.active || scriptedBattle || scriptedDeath;
    }

    public final void paint(Graphics g) {
        if (this.state == 2) {
            if (!this.loaderStarted) {
                this.loaderStarted = true;
                // paint returns right after, so no update or scene drawing runs while the loader
                // thread rebuilds the scene.
                new Thread(this).start();
            }
            this.loading.paint(g);
            return;
        }
        if (this.state == 1) {
            BaseScreen.renderScreen(g);
            return;
        }
        if (this.state == 4) {
            // The death animation and a scripted death's script still run on the black screen.
            SaveManager.profile.update();
            this.scriptEngine.update();
            this.sceneScreen.paintDeath(g);
            SaveManager.drawSaveMenu(g);
            return;
        }
        // A capture takes the whole screen and nothing updates underneath it, so play is frozen
        // until it ends.
        if (this.subState == 5) {
            Enemy.drawCapture(g);
            return;
        }
        // Only states 3 and 7 reach here; the script runs before the hero and scene updates of the
        // same frame.
        this.scriptEngine.update();
        if (this.gameOver) {
            // Leaves for the menu without drawing this frame.
            GameCanvas.instance.openMenu();
            return;
        }
        // Rechecked because the script update above may have switched state, e.g. to 2 for a scene
        // change, in which case nothing is updated.
        if (this.state == 3 || this.state == 7) {
            SaveManager.profile.tick();
            this.sceneScreen.update();
            Task.updateAll();
        }
        if (this.state == 2) {
            // An exit or a script asked for another scene during this update.
            return;
        }
        // The draw order sets the layering: scene, black fader screen, credits, then the
        // wave-failure menu, keypad, dialogue and save slots on top.
        this.sceneScreen.paint(g);
        Fader.paint(g);
        Credits.paint(g);
        if (this.state == 7) {
            Formation.drawMenu(g);
        }
        if (this.subState == 3) {
            Mechanism.drawPanel(g);
        }
        ChatDialog.paint(g);
        SaveManager.drawSaveMenu(g);
    }

    /** Screen-space overlay at the end of the scene's HUD: quest markers, then the cinema bars. */
    public static void paintOverlay(Graphics g) {
        // The camera offset is passed as the negated screen position of world point 0.
        Task.drawAll(g, -SceneScreen.toScreenX(0), -SceneScreen.toScreenY(0));
        FadeOverlay.draw(g);
    }

    public final void onKeyPressed(int key) {
        // Checked first so that, except under a BaseScreen, an open save slot list gets keys in
        // every state.
        if (this.state != 1 && SaveManager.isMenuVisible()) {
            // The slot list of the death menu's load or a script's save takes every key.
            SaveManager.handleKey(key);
        } else if (this.state == 1) {
            BaseScreen.handleKey(key);
        } else if (this.state == 4) {
            this.sceneScreen.onKey(key);
        } else if (this.state == 7) {
            Formation.onKeyPressed(key);
        } else if (this.state == 3) {
            if (this.subState == 3) {
                Mechanism.onKeyPressed(key);
            } else if (this.subState == 5) {
                Enemy.handleCaptureInput(key);
            } else if (ChatDialog.isShowing()) {
                ChatDialog.onKey(key);
            } else if (!SceneScreen.takeCaptureKey(key)) {
                this.handleCommand(key);
            }
        }
    }

    /** A key the script presses ("Ấn-phím"). */
    public final void pressKey(int key) {
        // Goes through the same routing as a real press, so the key reaches whichever screen or
        // dialogue is open.
        this.onKeyPressed(key);
    }

    /** Play keys, from the keypad or the touch HUD. */
    public final void handleCommand(int key) {
        // Every play command is dropped while anything holds play, a running script included.
        if (!isIdle()) {
            return;
        }
        Hero hero = SaveManager.profile;
        if (key == 1 || key == 2 || key == 5 || key == 6) {
            hero.onDirectionInput(key);
        } else if (key == 51) {
            this.investigate(hero);
        } else if (key == 49) {
            SaveManager.allowShowRadar = !SaveManager.allowShowRadar;
        } else if (key == 55) {
            // A shortcut item number of 0 or less means none is set, so nothing is used.
            if (hero.getShortcutItemNum() > 0) {
                ItemEffects.useItem(hero.getShortcutItemNum(), true);
            }
        } else if (key == 57) {
            hero.reloadWeapon();
        } else if (key == KeyMap.KEY_SWITCH) {
            this.sceneScreen.startWeaponSwap();
        } else if (key == KeyMap.softLeftCode) {
            BaseScreen.setScreen((byte) 5);
        } else if (key == 35 && GameConfig.debug) {
            this.sceneScreen.nextScene();
        }
    }

    /**
     * The first that applies: the event whose area the hero stands in, the marked role's talk
     * script, taking hold of (or letting go) a pushable box, a switch or lock in reach, then the
     * capture of a worn-down boss in reach.
     */
    private void investigate(Hero hero) {
        // A triggered event starts only when no script is running; the same check guards the boss
        // talk script below.
        if (!this.scriptEngine.active && this.scriptEngine.hasTriggered && this.scriptEngine.triggeredEvent != null) {
            this.scriptEngine.startEvent(this.scriptEngine.triggeredEvent);
        } else if (!this.scriptEngine.active && this.sceneScreen.bossTarget != null) {
            this.sceneScreen.runSceneScript();
        } else if (!TreasureBox.attachToTarget(hero) && !Mechanism.updatePrompts(new Component[]{hero})) {
            Enemy.tryStartCapture(hero.getSelectBox());
        }
    }

    /** Per-scene flags; called when a scene's new EntityLayer is made. */
    public static void resetWorld() {
        // Clears the countdown and battle flags; defeatType and the defeat timer keep their
        // values.
        countdown = 0;
        countdownStart = 0L;
        killAllRequired = false;
        scriptedBattle = false;
        scriptedDeath = false;
    }

    public static void startCountdown(int seconds) {
        // Starting again replaces a running countdown and its start time rather than adding to it.
        countdown = seconds;
        countdownStart = System.currentTimeMillis();
    }

    /** The unit of the scene whose id (unitId) is id, or null. */
    public static Fighter findUnitById(int id) {
        // Linear scan of the entity array; null slots are skipped, and only kind 1 components with
        // a matching unitId count.
        for (int i = 0; world != null && world.entities != null && i < world.entities.length; i++) {
            Component c = world.entities[i];
            if (c != null && c.kind == 1 && c.unitId == id) {
                // Kind 1 entries are taken to be Fighters; the cast throws if one is not.
                return (Fighter) c;
            }
        }
        return null;
    }

    public static void addToParty(Fighter member) {
        if (member != null) {
            // Copies into an array one longer and appends at the end, so a member added twice
            // appears twice.
            int n = SaveManager.teamRoles == null ? 0 : SaveManager.teamRoles.length;
            Fighter[] grown = new Fighter[n + 1];
            if (n > 0) {
                System.arraycopy(SaveManager.teamRoles, 0, grown, 0, n);
            }
            grown[n] = member;
            SaveManager.teamRoles = grown;
            printParty();
        }
    }

    public static void printParty() {
        // Builds the label followed by each member's unitId, separated by spaces, for the debug
        // log.
        StringBuffer ids = new StringBuffer("\u0110\u1ed9i ng\u0169:");
        for (int i = 0; SaveManager.teamRoles != null && i < SaveManager.teamRoles.length; i++) {
            ids.append(' ').append(SaveManager.teamRoles[i].unitId);
        }
        CheatForm.debugLog(ids.toString());
    }

    /** Removes a role from the scene for good: its id is saved as deleted. */
    public static void removeUnit(short id) {
        // The id is recorded first, so it is saved as deleted even when no unit with it is in the
        // current scene.
        SaveManager.deletedRoleIds = Utils.append(SaveManager.deletedRoleIds, id);
        Fighter unit = findUnitById(id);
        // BattleRoles go through BattleRole.unregister; any other unit is taken out of the world
        // directly.
        if (unit instanceof BattleRole) {
            BattleRole.unregister((BattleRole) unit);
        } else if (unit != null) {
            world.remove(unit);
        }
    }

    /** The HUD hints scripts, quests and units send. */
    public final class HudHints {
        /** A line in the scene's message list. */
        public final void showText(String text, int color) {
            GameScreen.this.sceneScreen.addMessage(text, color);
        }

        /** The HUD reads the live values every frame, so there is nothing to refresh. */
        public final void refresh(int what) {
        }

        /** A unit's walk or action ended: a script waiting on it moves on. */
        public final void actionEnded(int waitType) {
            GameScreen.this.scriptEngine.advance(waitType);
        }
    }

    /** FadeOverlay reports each end of its bars here; a script waiting on them moves on. */
    public final class ScriptSignal {
        public final void send(int waitType) {
            GameScreen.this.scriptEngine.advance(waitType);
        }
    }
}
