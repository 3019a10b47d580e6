import javax.microedition.lcdui.Graphics;

/**
 * A box placed in the level for an event. The static tables are loaded once from
 * /bin/treasureBox.txt, and live boxes are kept in GameScreen.boxes. Animation 0 is idle, 1
 * plays the opening and 2 is the opened state recorded in SaveManager.openedBoxNums.
 */
public final class TreasureBox
        extends Component {
    private static short[] sceneIds;
    private static short[] boxIds;
    private static byte[] boxTypes;
    private static short[][] boxPositions;

    public byte[] flags;

    private boolean floorWhenOpened, blastDealt;
    private short blastDamage;
    private short id;
    /**
     * Index into GameScreen.boxes of the box the fighter is attached to, or -1. It is set
     * together with attached and reset by detach.
     */
    public static short attachedIndex = -1;
    public static byte attachSide;

    private static boolean attached;
    public static byte[] pushDirections;
    /**
     * Step length in pixels for one moveActive or moveCheck call.
     */
    public static byte pushStep = 1;

    private static Animator arrowAnim, buttonAnim;


    private static byte[] typeIds;
    private static String[] typeFiles;
    private static byte[][] typeFlags;
    private static short[][] typeStates;

    private static short[][][] openDrops;
    private static short[][][] spawnConditions;

    private static byte[] subList;
    private static byte[] boxLevels;

    private TreasureBox(Animator sheet) {
        this.kind = 12;
        this.animator = sheet;
        this.unitId = SaveManager.allocateId();
    }


    public final void paint(Graphics g) {
        if (animator != null) {
            animator.paint(g);
        }
    }


    public final void drawHitboxes(Graphics g) {
        if (animator != null) {
            animator.drawHitboxes(g);
        }
    }


    /**
     * Rect type 3 follows the current frame. Every other type uses frame 0, so those boxes do not
     * shift while the box animates.
     */
    public final short[] getRects(int rectType) {
        if (rectType == 3) {
            return animator.getRectsAt(animator.getAnimIndex(), animator.getFrameIndex(), rectType);
        }
        return animator.getRectsAt(animator.getAnimIndex(), 0, rectType);
    }


    public final short[] getBounds() {
        return animator.getBounds();
    }


    private void setState(byte animIndex) {
        animator.setAnimIndex(animIndex);
        animator.setFrameIndex(0);
    }


    public final void setPosition(int posX, int posY) {
        this.posX = (short) posX;
        this.posY = (short) posY;
        animator.setPosition(posX, posY);
    }


    public final boolean isState(byte animIndex) {
        if (animator.getAnimIndex() == animIndex) {
            return true;
        }
        return false;
    }


    public final short getHitY() {
        short[] rects = animator.getDefaultRects();
        // Five pixels above the top of the default rect. For example, posY 100 with a rect top of
        // -40 gives 55.
        return (short) (this.posY + rects[1] - 5);
    }


    /**
     * Runs every frame but only acts on every third. A box in state 1 steps its opening. With
     * flag 2, the frame's type-3 rect hits enemies, the hero and other boxes. At the last
     * frame, boxes flagged 2 or 3 settle in state 2.
     */
    public static void updateAll() {
        for (int j = 0; GameScreen.boxes != null && j < GameScreen.boxes.length; j++) {
            TreasureBox box = GameScreen.boxes[j];
            // animations only advance every third frame
            if (GameCanvas.instance.frameCounter % 3 == 0) {


                if (box.animator.getAnimIndex() == 1) {

                    box.animator.nextFrame(false);
                    short[] blastRect;
                    if (Utils.contains(box.flags, 2) && (blastRect = box.getRects(3)) != null) {


                        // the blast damage is dealt only once, on the first opening frame
                        short damage;
                        if (!box.blastDealt) {
                            SceneScreen.startShake(SceneScreen.SHAKE_Y, (byte) 6, new byte[]{3, -3, 2, -2, 1, -1, 1, -1});
                            damage = box.blastDamage;
                            box.blastDealt = true;
                        } else {
                            damage = 0;
                        }
                        for (int k = 0; k < Enemy.enemies.size(); k++) {
                            Enemy enemy;
                            if (GraphicsUtil.rectsOverlap((enemy = (Enemy) Enemy.enemies.elementAt(k)).getRects(2), blastRect)) {

                                // Knockback strength is damage / 10. On later frames damage is 0,
                                // so overlapping enemies still get takeHit but with no damage
                                // and no push.
                                long[] knockback = GraphicsUtil.polarOffset(Utils.angleBetween(box.posX, box.posY, enemy.posX, enemy.posY), damage / 10);
                                // Even enemy state n maps to n - 1 and odd to n + 1, so 4 gives 3
                                // and 3 gives 4.
                                int enemyFacing = (enemy.state % 2 == 0) ? (enemy.state - 1) : (enemy.state + 1);
                                enemy.takeHit(damage, FixedMath.fixedToInt(knockback[0]), FixedMath.fixedToInt(knockback[1]), (byte) enemyFacing, 0, 0);
                            }
                        }
                        // The hero takes a tenth of the blast damage, and only on the first opening
                        // frame. With a blast damage of 45 the hero takes 4 and enemies take 45.
                        if (GraphicsUtil.rectsOverlap(SaveManager.profile.getRects(2), blastRect) && damage / 10 > 0) {
                            long[] knockback = GraphicsUtil.polarOffset(Utils.angleBetween(box.posX, box.posY, SaveManager.profile.posX, SaveManager.profile.posY), damage / 10);
                            // Here even hero state n maps to n + 1 and odd to n - 1, so 2 gives 3
                            // and 3 gives 2.
                            int heroFacing = (SaveManager.profile.state % 2 == 0) ? (SaveManager.profile.state + 1) : (SaveManager.profile.state - 1);
                            SaveManager.profile.takeHit(damage / 10, FixedMath.fixedToInt(knockback[0]), FixedMath.fixedToInt(knockback[1]), (byte) heroFacing, 0, 0);
                        }
                        for (int m = 0; GameScreen.boxes != null && m < GameScreen.boxes.length; m++) {

                            // The opening box is skipped by id, so any box sharing its id is
                            // skipped as well.
                            if (GameScreen.boxes[m].id != box.id) {
                                collideWith(GameScreen.boxes[m], blastRect);
                            }
                        }
                    }

                    // Boxes with neither flag 2 nor 3 stay in state 1 after the last frame.
                    if (box.animator.getFrameIndex() >= box.animator.getCurrentFrameCount() - 1) {
                        if (Utils.contains(box.flags, 3) || Utils.contains(box.flags, 2)) {
                            box.setState((byte) 2);
                            if (box.floorWhenOpened) {

                                GameScreen.world.addRemovable(box);
                            }
                            // Reached once per opening, because the box leaves state 1 here.
                            SaveManager.openedBoxNums = Utils.append(SaveManager.openedBoxNums, box.id);
                        }
                    }


                } else {
                    box.animator.nextFrame(true);
                }
            }
        }
    }

    /**
     * Detaches the fighter as soon as the attached box is no longer idle. This relies on attachedIndex
     * being valid whenever attached is true.
     */
    public static boolean isActive() {
        if (attached && GameScreen.boxes[attachedIndex].animator.getAnimIndex() != 0) {
            detach(SaveManager.profile);
        }
        return attached;
    }


    /**
     * Direction codes: 2 left, 3 right, 1 up, 0 down. The box state is set to the direction even
     * if tryMove is blocked.
     */
    public static void moveActive(byte direction) {
        if (attached && attachedIndex >= 0) {
            TreasureBox box = GameScreen.boxes[attachedIndex];

            int dx = 0;
            int dy = 0;
            box.state = direction;

            if (box.state == 2) {
                dx = -pushStep;
            } else if (box.state == 3) {
                dx = pushStep;
            } else if (box.state == 1) {
                dy = -pushStep;
            } else if (box.state == 0) {
                dy = pushStep;
            }
            Fighter.tryMove(box, dx, dy);
        }
    }

    /**
     * Tests whether mover, moved one pushStep in direction, would collide with obstacle using
     * rect type 1. The direction codes are the same as in moveActive.
     */
    public static boolean moveCheck(byte direction, Component mover, Component obstacle) {
        int dx = 0;
        int dy = 0;

        if (direction == 2) {
            dx = -pushStep;
        } else if (direction == 3) {
            dx = pushStep;
        } else if (direction == 1) {
            dy = -pushStep;
        } else if (direction == 0) {
            dy = pushStep;
        }
        return Fighter.checkCollision(mover, new Component[]{obstacle}, mover.getRects(1), dx, dy);
    }


    public static void loadImages() {
        arrowAnim = GraphicsUtil.loadAnimation(null, "/battle/pro_arrow.av", 1, true);

        buttonAnim = GraphicsUtil.loadAnimation(null, "/battle/pro_button_3.av", 1, true);
    }


    /**
     * While detached, shows the button over the first flag-1 box whose type-4 rect holds the
     * hero's position. While attached, shows the arrow over the attached box.
     */
    public static void paintArrow(Graphics g, int offsetX, int offsetY) {
        if (GameScreen.isReadyToPlay()) {

            short boxIndex = -1;
            if (!attached) {
                for (int k = 0; GameScreen.boxes != null && k < GameScreen.boxes.length; k++) {


                    if (GameScreen.boxes[k] != null) {


                        if (Utils.contains(GameScreen.boxes[k].flags, 1)) {

                            if (TreasureBox.attachedIndex == k) {
                                boxIndex = (short) k;
                                break;
                            }
                            if (GraphicsUtil.rectsOverlap(new short[]{SaveManager.profile.posX, SaveManager.profile.posY, 0, 0}, GameScreen.boxes[k].getRects(4))) {
                                boxIndex = (short) k;
                                break;
                            }

                        }
                    }
                }
            } else {
                boxIndex = TreasureBox.attachedIndex;
            }
            if (boxIndex >= 0) {
                // The origin is shifted to world coordinates and restored at the end.
                g.translate(-offsetX, -offsetY);
                TreasureBox box = GameScreen.boxes[boxIndex];
                if (attached) {
                    arrowAnim.setPosition(box.posX, box.getRects(1)[1] - 5);
                } else {
                    buttonAnim.setPosition(box.posX, box.getRects(1)[1] + box.getRects(1)[3] - box.animator.getFrameRects()[3] - 5);
                }


                // Arrow animation 1 is used for the horizontal pair {2, 3} and animation 0 for the
                // vertical pair {0, 1}.
                if (Utils.contains(pushDirections, 2)) {
                    arrowAnim.setAnimIndex(1);
                } else if (Utils.contains(pushDirections, 0)) {
                    arrowAnim.setAnimIndex(0);
                }
                if (attached) {
                    arrowAnim.paint(g);
                } else {
                    buttonAnim.paint(g);
                }


                // Both animators advance whichever one was drawn.
                if (GameCanvas.instance.frameCounter % 3 == 0) {
                    arrowAnim.nextFrame(true);
                    buttonAnim.nextFrame(true);
                }

                g.translate(offsetX, offsetY);
            }
        }
    }


    /**
     * Works as a toggle. When detached, attaches to the first flag-1 box whose type-4 rect holds
     * the fighter's position, then returns true, or false if none matches. When attached, detaches
     * and returns true.
     */
    public static boolean attachToTarget(Fighter fighter) {
        boolean flag = false;
        if (!attached) {
            for (short k = 0; GameScreen.boxes != null && k < GameScreen.boxes.length; k++) {
                if (GameScreen.boxes[k] != null && Utils.contains(GameScreen.boxes[k].flags, 1) && GraphicsUtil.rectsOverlap(new short[]{fighter.posX, fighter.posY, 0, 0}, GameScreen.boxes[k].getRects(4))) {
                    attached = true;
                    attachedIndex = k;

                    // determine on which side of the box the fighter stands
                    short[] fighterRect = fighter.getRects(1);
                    short[] boxRect = GameScreen.boxes[k].getRects(1);
                    // Side codes give where the fighter stands relative to the box: 2 left, 3
                    // right, 1 above, 0 below.
                    if (fighterRect[0] + fighterRect[2] <= boxRect[0]) {
                        attachSide = 2;
                    } else if (fighterRect[0] >= boxRect[0] + boxRect[2]) {
                        attachSide = 3;
                    } else if (fighterRect[1] + fighterRect[3] <= boxRect[1]) {
                        attachSide = 1;
                    } else if (fighterRect[1] >= boxRect[1] + boxRect[3]) {
                        attachSide = 0;
                    }

                    if (attachSide == 0 || attachSide == 1) {
                        pushDirections = new byte[]{0, 1};
                        // Snaps the fighter flush to the box edge and aligns it to the box's x.
                        // Below a box at y 100 with h 20, a fighter top of 130 moves by -10.
                        int offsetY = (attachSide == 0) ? (boxRect[1] + boxRect[3] - fighterRect[1]) : (boxRect[1] - (fighterRect[1] + fighterRect[3]));
                        Fighter.tryMove(fighter, GameScreen.boxes[k].posX - fighter.posX, offsetY);

                    } else if (attachSide == 2 || attachSide == 3) {
                        pushDirections = new byte[]{2, 3};
                        int offsetX = (attachSide == 2) ? (boxRect[0] - (fighterRect[0] + fighterRect[2])) : (boxRect[0] + boxRect[2] - fighterRect[0]);
                        // Sets the x gap to zero and places the fighter 6 pixels below the box's
                        // posY.
                        Fighter.tryMove(fighter, offsetX, GameScreen.boxes[k].posY - fighter.posY + 6);
                    }

                    // Faces the other member of the pair, toward the box. Standing on side 2 faces
                    // 3.
                    fighter.setDirection((pushDirections[0] == attachSide) ? pushDirections[1] : pushDirections[0]);


                    fighter.setPhase((byte) 6);
                    return true;
                }
            }
            return flag;
        }

        detach(fighter);
        flag = true;
        return flag;
    }

    /**
     * Does nothing unless attached. Otherwise clears all attach state and returns the fighter to
     * phase 0.
     */
    public static void detach(Fighter target) {
        if (attached && target != null) {
            attached = false;
            attachedIndex = -1;
            attachSide = -1;
            pushDirections = null;
            target.setPhase((byte) 0);
        }
    }


    /**
     * Returns true on any overlap, even when flags 2 and 3 are unset. Only an idle box (state 0)
     * with flag 2 or 3 starts opening and spawns its drops; an opening or opened box
     * does not drop them again.
     */
    public static boolean collideWith(TreasureBox box, short[] area) {
        if (GraphicsUtil.rectsOverlap(box.getRects(2), area)) {
            if ((Utils.contains(box.flags, 3) || Utils.contains(box.flags, 2)) && box.isState((byte) 0)) {
                box.setState((byte) 1);
                short row = GameData.indexOfShort(boxIds, box.id);
                for (int m = 0; openDrops[row] != null && m < openDrops[row].length; m++) {
                    PickupEffect.spawn(openDrops[row][m], box.posX, box.posY, true);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Creates every box whose scene id equals sceneId and whose spawn conditions all pass. A null
     * condition list means none, and every row is checked without early exit.
     */
    public static void spawnBoxes(short sceneId) {
        for (int j = 0; boxIds != null && j < boxIds.length; j++) {


            if (sceneIds[j] == sceneId) {
                short[][] conditions = spawnConditions[j];


                boolean create = true;

                // each condition row starts with its kind: 2 = requirements, 1 = phases
                for (int k = 0; conditions != null && k < conditions.length; k++) {
                    // Kind 2 passes the rest of the row to checkRequirements. Kind 1 passes it as
                    // bytes to checkPhase. Other kinds are ignored.
                    if (conditions[k][0] == 2) {
                        short[] requirements = new short[conditions[k].length - 1];
                        System.arraycopy(conditions[k], 1, requirements, 0, conditions[k].length - 1);
                        if (!EventRunner.checkRequirements(requirements)) {
                            create = false;
                        }
                    } else if (conditions[k][0] == 1) {
                        byte[] phases = new byte[conditions[k].length - 1];
                        for (int n = 0; n < phases.length; n++) {
                            phases[n] = (byte) conditions[k][n + 1];
                        }
                        if (!EventRunner.checkPhase(phases)) {
                            create = false;
                        }
                    }
                }

                if (create) {


                    Animator anim = GraphicsUtil.loadAnimation(null, "/box/" + typeFiles[GameData.indexOfByte(typeIds, boxTypes[j])], 0, true);
                    TreasureBox box;
                    (box = new TreasureBox(anim)).setPosition(boxPositions[j][0], boxPositions[j][1]);

                    box.flags = typeFlags[GameData.indexOfByte(typeIds, boxTypes[j])];
                    // State row: [0] == 1 sets floorWhenOpened, and the optional [1] is the blast damage,
                    // which stays 0 if missing.
                    box.floorWhenOpened = (typeStates[GameData.indexOfByte(typeIds, boxTypes[j])][0] == 1);


                    if ((typeStates[GameData.indexOfByte(typeIds, boxTypes[j])]).length >= 2) {
                        box.blastDamage = typeStates[GameData.indexOfByte(typeIds, boxTypes[j])][1];
                    }

                    // Boxes already opened in this save come back in state 2.
                    if (Utils.contains(SaveManager.openedBoxNums, boxIds[j])) {
                        box.setState((byte) 2);

                    } else {
                        box.setState((byte) 0);
                    }

                    box.id = boxIds[j];

                    // The array grows by one copy per spawned box.
                    if (GameScreen.boxes == null) {
                        (GameScreen.boxes = new TreasureBox[1])[0] = box;
                    } else {
                        TreasureBox[] expanded = new TreasureBox[GameScreen.boxes.length + 1];
                        System.arraycopy(GameScreen.boxes, 0, expanded, 0, GameScreen.boxes.length);
                        expanded[expanded.length - 1] = box;
                        GameScreen.boxes = expanded;

                    }

                    GameScreen.world.registerBox(box);
                    if (box.floorWhenOpened && box.isState((byte) 2)) {
                        GameScreen.world.addRemovable(box);
                    }
                }
            }
        }
    }


    /**
     * Only the box list is dropped. The attach state and static tables are kept.
     */
    public static void clearAll() {
        GameScreen.boxes = null;
    }

    /**
     * Parses once, guarded by boxIds. Box rows are tab-separated: scene id, box id, type, "x,y",
     * subList, level, drops and spawn conditions. Lists use "|" between rows and "," within,
     * and "0" means none.
     */
    public static void loadData() {
        if (boxIds == null) {
            String text;
            String[][] boxRows = Utils.parseTable(text = Utils.readText("/bin/treasureBox.txt"), "box:", "end", null, "\t");
            // If no box section is found, boxIds stays null and the next call parses again.
            if (boxRows != null) {

                openDrops = new short[boxRows.length][][];
                spawnConditions = new short[boxRows.length][][];

                for (int j = 0; j < boxRows.length; j++) {
                    sceneIds = Utils.append(sceneIds, Utils.parseShort(boxRows[j][0]));
                    boxIds = Utils.append(boxIds, Utils.parseShort(boxRows[j][1]));
                    boxTypes = Utils.append(boxTypes, Utils.parseByte(boxRows[j][2]));
                    boxPositions = Utils.append(boxPositions, Utils.splitShorts(boxRows[j][3], ","));
                    subList = Utils.append(subList, Utils.parseByte(boxRows[j][4]));
                    boxLevels = Utils.append(boxLevels, Utils.parseByte(boxRows[j][5]));
                    if (!boxRows[j][6].equals("0")) {
                        openDrops[j] = Utils.splitShortMatrix(boxRows[j][6], "|", ",");
                    }
                    if (!boxRows[j][7].equals("0")) {
                        spawnConditions[j] = Utils.splitShortMatrix(boxRows[j][7], "|", ",");
                    }
                }
            }

            // Type rows: type id, animation file under /box/, property flags and state values.
            // They are looked up by type id through typeIds.
            String[][] typeRows = Utils.parseTable(text, "type:", "typeEnd", null, "\t");
            for (int k = 0; typeRows != null && k < typeRows.length; k++) {
                typeIds = Utils.append(typeIds, Utils.parseByte(typeRows[k][0]));
                typeFiles = Utils.append(typeFiles, typeRows[k][1]);
                typeFlags = Utils.append(typeFlags, Utils.splitBytes(typeRows[k][2], ","));
                typeStates = Utils.append(typeStates, Utils.splitShorts(typeRows[k][3], ","));
            }
        }
    }

}
