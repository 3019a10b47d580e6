/*
 * Runs one timed formation of enemy waves in the current scene. start builds the single shared
 * formation, and update, called repeatedly, walks it through two phases. In the waiting phase it
 * waits for the delay, then queues the formation on TaskPool. The wave phase begins when run
 * builds a wave into spawnedMonsters under the static lock; update moves those enemies into
 * Enemy's list and returns to waiting once no enemy is active. In mode 2, any enemy reaching
 * hitZone fails the formation: drawMenu and onKeyPressed then show the failure message and the
 * reload or main-menu choice.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Formation implements PoolTask {
    /**
     * Zero-length array used only as a monitor; run adds to spawnedMonsters and update drains it,
     * both while holding it.
     */
    private static byte[] lock = new byte[0];
    /**
     * Mode 1 gives enemies a minimum range of 2000. Mode 2 gives them zero range and a guard area,
     * and turns on the hitZone failure check and the failure menu.
     */
    private byte mode;
    private short[] hitZone;
    private short[] monsterIds;
    /**
     * Parallel to monsterIds: how many of each monster type are created per spawn area in each
     * wave.
     */
    private byte[] monsterCounts;
    private byte maxRounds;
    /**
     * Delays in seconds: element 0 before the first wave, element 1, when present, before each
     * later wave.
     */
    private byte[] roundTimes;
    private short[] spawnPoints;
    private byte roundsLeft;
    /**
     * Start of the current countdown. After the last wave it is set to 0, so the next elapsed
     * check passes immediately.
     */
    private long startTime;
    private byte currentDelay;
    /**
     * Set from the moment a wave is queued until run has built it. It stops a second enqueue, and
     * it stops update ending the wave phase early.
     */
    private boolean spawnDone;
    private boolean active;
    private boolean waiting;
    private MenuPanel menu;
    /**
     * Failure menu progress: 0 waits for the view to settle, 1 shows the message, and 2 shows the
     * live menu.
     */
    private byte menuStep;
    private Vector spawnedMonsters = new Vector();
    /**
     * The one running formation; null when none is running.
     */
    private static Formation current;

    /**
     * Assumes id is present in formationIdTable, which start checks. The formation begins waiting
     * out roundTimes[0].
     */
    private Formation(byte id) {
        short index = GameData.indexOfByte(GameData.formationIdTable, id);
        this.mode = GameData.modeTable[index];
        this.hitZone = GameData.formationZones[index];
        this.monsterIds = GameData.monsterIdTable[index];
        this.maxRounds = GameData.roundCountTable[index];
        this.monsterCounts = GameData.monsterCountTable[index];
        this.spawnPoints = GameData.formationSpawnAreas[index];
        this.roundTimes = GameData.formationWaveDelays[index];
        this.roundsLeft = this.maxRounds;
        this.startTime = System.currentTimeMillis();
        this.currentDelay = this.roundTimes[0];
        this.waiting = true;
        this.active = true;
    }

    public final void run() {
        System.out.println("Tiến công hình thức: chờ đợi thời gian chấm dứt, gia nhập quái vật trình diện cảnh!");
        short hpBonus = 0;
        short heroIndex;
        // The check short-circuits, so the challenge index is looked up only when a challenge is
        // selected.
        if(ChallengeScreen.selectedChallenge > 0 && (heroIndex = GameData.indexOfByte(GameData.challengeIds, ChallengeScreen.selectedChallenge)) >= 0) {
            // Percentage added to each monster's HP in challenge mode
            hpBonus = (short)(SaveManager.challengeStates[heroIndex] * 50);
            System.out.println(new StringBuffer("Đang trong chế độ Khiêu chiến, máu quái vật tăng: ").append(hpBonus).toString());
        }

        // spawnPoints holds x, y, width and height of each spawn area
        for(int i = 0; this.spawnPoints != null && i < this.spawnPoints.length - 3; i += 4) {
            for(int j = 0; j < this.monsterIds.length; j++) {
                int count = 0;
                while(count < this.monsterCounts[j]) {
                    // The point lands within the area's x..x+width and y..y+height range, and the
                    // facing is a random value from 0 to 3.
                    int x = GraphicsUtil.randomInRange(this.spawnPoints[i], this.spawnPoints[i] + this.spawnPoints[i + 2]);
                    int y = GraphicsUtil.randomInRange(this.spawnPoints[i + 1], this.spawnPoints[i + 1] + this.spawnPoints[i + 3]);
                    int face = GraphicsUtil.randomInRange(0, 3);
                    Enemy enemy = new Enemy(this.monsterIds[j], x, y, face, 3);
                    if(hpBonus > 0) {
                        // Integer percentage: a bonus of 100 (challenge state 2) raises a maxHp of
                        // 40 to 80, and hp is refilled to the new maximum.
                        enemy.maxHp += enemy.maxHp * hpBonus / 100;
                        enemy.hp = enemy.maxHp;
                    }

                    if(this.mode == 1) {
                        enemy.setMinRange(2000);
                    } else if(this.mode == 2) {
                        enemy.setMinRange(0);
                        enemy.setGuardArea(this.hitZone);
                    }

                    // Adding under the lock keeps update from draining the vector while an element
                    // is being appended.
                    synchronized(lock) {
                        this.spawnedMonsters.addElement(enemy);
                        count++;
                    }
                }
            }
        }

        // Clearing spawnDone lets update() start the next delay once no enemy is active. It is
        // cleared once the whole wave is built, also when it has no spawn area.
        this.spawnDone = false;
    }

    /**
     * Remaining time in milliseconds is delay * 1000 minus elapsed, shown as mm:ss. For a delay of
     * 90 and 15500 ms elapsed, 74500 remains, which shows as 01:14. Nothing is drawn while a wave
     * is out, when the delay is 0, or once time is up.
     */
    public static void drawCountdown(Graphics graphics, int y) {
        if(current != null) {
            Formation formation = current;
            if(formation.waiting) {
                long remaining = formation.currentDelay * 1000 - (System.currentTimeMillis() - formation.startTime);
                if(formation.currentDelay > 0 && remaining > 0L) {
                    byte minutes = (byte)(remaining / 1000L / 60L);
                    byte seconds = (byte)(remaining / 1000L % 60L);
                    String minuteText = Utils.digitCount(minutes) == 2 ? new StringBuffer().append(minutes).toString()
                            : new StringBuffer("0").append(minutes).toString();
                    String secondText = Utils.digitCount(seconds) == 2 ? new StringBuffer().append(seconds).toString()
                            : new StringBuffer("0").append(seconds).toString();
                    GraphicsUtil.drawTextColored(graphics, new StringBuffer("Đợt tiếp theo ").append(minuteText).append(":").append(secondText).toString(), 0, y, 0xFFFFFF, 0xC01F1F, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static void update() {
        Formation formation;
        if(current != null && (formation = current).active) {
            if(formation.waiting) {
                // Once the delay has passed, the formation either queues the next wave or, with no
                // rounds left, ends as a victory.
                if(System.currentTimeMillis() - formation.startTime >= formation.currentDelay * 1000) {
                    if(formation.roundsLeft > 0) {
                        if(!formation.spawnDone) {
                            formation.spawnDone = true;
                            TaskPool.getInstance().enqueue(formation);
                            --formation.roundsLeft;
                            formation.waiting = false;
                        }
                    } else {
                        // Every wave is cleared: a stage picked from the challenge list counts.
                        ChallengeScreen.recordVictory(ChallengeScreen.selectedChallenge);
                        stop();
                    }
                }
            } else {
                // Newly built enemies join the scene on this call, before the anyActive check
                // below can see them.
                synchronized(lock) {
                    if(formation.spawnedMonsters.size() > 0) {
                        for(int i = 0; i < formation.spawnedMonsters.size(); ++i) {
                            Enemy.addEnemy((Enemy)formation.spawnedMonsters.elementAt(i));
                        }

                        formation.spawnedMonsters.removeAllElements();
                    }
                }

                // The wave ends only after run has finished and no enemy is active. With a single
                // roundTimes entry, the first delay is used again.
                if(!formation.spawnDone && !Enemy.anyActive()) {
                    if(formation.roundTimes.length >= 2) {
                        formation.currentDelay = formation.roundTimes[1];
                    }

                    if(formation.roundsLeft > 0) {
                        formation.startTime = System.currentTimeMillis();
                    } else {
                        formation.startTime = 0L;
                    }

                    formation.waiting = true;
                }
            }

            // Any enemy not of type 10 inside hitZone fails the formation. Clearing active freezes
            // update, but current stays set, so drawMenu and onKeyPressed keep working.
            if(formation.mode == 2) {
                for(int i = 0; i < Enemy.enemies.size(); ++i) {
                    Enemy enemy;
                    if((enemy = (Enemy)Enemy.enemies.elementAt(i)).enemyType != 10 && GraphicsUtil.hitTestPoint(enemy.posX, enemy.posY, formation.hitZone)) {
                        formation.active = false;
                        GameCanvas.instance.gameScreen.state = 7;
                        SceneScreen.focusOnFighter(enemy, SaveManager.profile.stepSize, false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Advances one step per call: it builds the menu once the view settles, then shows the failure
     * message, then paints the menu after the message closes.
     */
    public static void drawMenu(Graphics graphics) {
        if(current != null) {
            Formation formation = current;
            if(formation.mode == 2) {
                if(formation.menuStep == 0) {
                    if(GameCanvas.instance.gameScreen.sceneScreen.isViewSettled()) {
                        String[] options = new String[]{"Đọc dữ liệu", "Về menu chính"};
                        formation.menu = new MenuPanel(options);
                        ++formation.menuStep;
                        return;
                    }
                } else {
                    if(formation.menuStep == 1) {
                        MessageBox.show("Nhiệm vụ thất bại!");
                        ++formation.menuStep;
                        return;
                    }

                    if(formation.menuStep == 2 && !MessageBox.isShowing()) {
                        formation.menu.paint(graphics);
                    }
                }
            }
        }
    }

    /**
     * Keys act only once the menu is live and no message is open. Codes softLeft, 8 and 51
     * confirm, 1 and 6 move the selection, and options are matched by label.
     */
    public static void onKeyPressed(int keyCode) {
        if(current != null) {
            Formation formation = current;
            if(formation.menuStep == 2 && !MessageBox.isShowing()) {
                if(keyCode != KeyMap.softLeftCode && keyCode != 8 && keyCode != 51) {
                    if(keyCode == 1 || keyCode == 6) {
                        formation.menu.setSelected(keyCode);
                    }
                } else {
                    if(formation.menu.getSelected().equals("Đọc dữ liệu")) {
                        GameCanvas.instance.resetGame();
                        return;
                    }

                    if(formation.menu.getSelected().equals("Về menu chính")) {
                        GameCanvas.instance.openMenu();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds a formation only when id exists and belongs to the scene now shown, replacing any
     * current one. Otherwise it logs why and leaves current unchanged.
     */
    public static void start(byte id) {
        short index;
        // Keeps the challenge just picked from the list for this formation, clears it for any later one.
        ChallengeScreen.resetSelection();
        if((index = GameData.indexOfByte(GameData.formationIdTable, id)) >= 0 && GameData.formationScenes[index] == GameCanvas.instance.gameScreen.sceneScreen.getSceneId()) {
            current = new Formation(id);
        } else if(index < 0) {
            System.out.println(new StringBuffer("Không tìm được nên đánh số tiến công hình thức! Đánh số: ").append(id).toString());
        } else {
            System.out.println(new StringBuffer("Này tiến công hình thức không thuộc về này tràng cảnh! Đánh số: ").append(id).toString());
        }
    }

    /**
     * Releases cache group 3 and clears the formation; it does nothing when none is running.
     */
    public static void stop() {
        if(current != null) {
            GraphicsUtil.releaseCacheGroup((byte)3);
            current = null;
            System.out.println("Chấm dứt tiến công hình thức!");
        }
    }

    /**
     * Stays true after a mode 2 failure, because that clears only active and not current.
     */
    public static boolean isActive() {
        if(current != null) {
            return true;
        }

        return false;
    }
}
