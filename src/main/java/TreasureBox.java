import javax.microedition.lcdui.Graphics;

/**
 * A box placed in the level for an event. The static tables are loaded once from
 * /bin/treasureBox.txt, and live boxes are kept in GameScreen.panels. Animation 0 is idle, 1
 * plays the opening and 2 is the opened state recorded in SaveManager.openedBoxNums.
 */
public final class TreasureBox
        extends Component {
    private static short[] idEvents;
    private static short[] IDBox;
    private static byte[] typeBox;
    private static short[][] PosAndTypeBox;

    public byte[] Property;

    private boolean IsShowCharPro, bOpenBox;
    private short reward;
    private short id;
    /**
     * Index into GameScreen.panels of the box the fighter is attached to, or -1. It is set
     * together with bProfessional and reset by detach.
     */
    public static short idx = -1;
    public static byte OrderIdx;

    private static boolean bProfessional;
    public static byte[] OrderIdxs;
    /**
     * Step length in pixels for one moveActive or moveCheck call.
     */
    public static byte Distance = 1;

    private static Animator Arrow, ButtonAnim;


    private static byte[] arrayListTypeBox;
    private static String[] arrayListNameTypeBox;
    private static byte[][] arrayPropertyBox;
    private static short[][] arrayStateBox;

    private static short[][][] arrayBsCreate;
    private static short[][][] arrayBsOpen;

    private static byte[] subList;
    private static byte[] boxLevels;

    private TreasureBox(Animator val) {
        this.kind = 12;
        this.animator = val;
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
    public final short[] getRects(int val) {
        if (val == 3) {
            return animator.getRectsAt(animator.getAnimIndex(), animator.getFrameIndex(), val);
        }
        return animator.getRectsAt(animator.getAnimIndex(), 0, val);
    }


    public final short[] getBounds() {
        return animator.getBounds();
    }


    private void setState(byte val) {
        animator.setAnimIndex(val);
        animator.setFrameIndex(0);
    }


    public final void setPosition(int posX, int posY) {
        this.posX = (short) posX;
        this.posY = (short) posY;
        animator.setPosition(posX, posY);
    }


    public final boolean isState(byte idx) {
        if (animator.getAnimIndex() == idx) {
            return true;
        }
        return false;
    }


    public final short getHitY() {
        short[] val = animator.getDefaultRects();
        // Five pixels above the top of the default rect. For example, posY 100 with a rect top of
        // -40 gives 55.
        return (short) (this.posY + val[1] - 5);
    }


    /**
     * Runs every frame but only acts on every third. A box in state 1 steps its opening. With
     * Property flag 2, the frame's type-3 rect hits enemies, the hero and other boxes. At the last
     * frame, boxes flagged 2 or 3 settle in state 2.
     */
    public static void updateAll() {
        for (int j = 0; GameScreen.panels != null && j < GameScreen.panels.length; j++) {
            TreasureBox val = GameScreen.panels[j];
            // animations only advance every third frame
            if (GameCanvas.instance.frameCounter % 3 == 0) {


                if (val.animator.getAnimIndex() == 1) {

                    val.animator.nextFrame(false);
                    short[] rectA;
                    if (Utils.contains(val.Property, 2) && (rectA = val.getRects(3)) != null) {


                        // the reward damage is dealt only once, on the first opening frame
                        short damage;
                        if (!val.bOpenBox) {
                            SceneScreen.startShake(SceneScreen.SHAKE_Y, (byte) 6, new byte[]{3, -3, 2, -2, 1, -1, 1, -1});
                            damage = val.reward;
                            val.bOpenBox = true;
                        } else {
                            damage = 0;
                        }
                        for (int k = 0; k < Enemy.enemies.size(); k++) {
                            Enemy val1;
                            if (GraphicsUtil.rectsOverlap((val1 = (Enemy) Enemy.enemies.elementAt(k)).getRects(2), rectA)) {

                                // Knockback strength is damage / 10. On later frames damage is 0,
                                // so overlapping enemies still get takeHit but with no damage
                                // and no push.
                                long[] array2 = GraphicsUtil.computeAngleRange(Utils.angleBetween(val.posX, val.posY, val1.posX, val1.posY), damage / 10);
                                // Even enemy state n maps to n - 1 and odd to n + 1, so 4 gives 3
                                // and 3 gives 4.
                                int oriX = (val1.state % 2 == 0) ? (val1.state - 1) : (val1.state + 1);
                                val1.takeHit(damage, FixedMath.fixedToInt(array2[0]), FixedMath.fixedToInt(array2[1]), (byte) oriX, 0, 0);
                            }
                        }
                        // The hero takes a tenth of the reward, and only on the first opening
                        // frame. With a reward of 45 the hero takes 4 and enemies take 45.
                        if (GraphicsUtil.rectsOverlap(SaveManager.profile.getRects(2), rectA) && damage / 10 > 0) {
                            long[] array2 = GraphicsUtil.computeAngleRange(Utils.angleBetween(val.posX, val.posY, SaveManager.profile.posX, SaveManager.profile.posY), damage / 10);
                            // Here even hero state n maps to n + 1 and odd to n - 1, so 2 gives 3
                            // and 3 gives 2.
                            int oriY = (((Hero) SaveManager.profile).state % 2 == 0) ? (((Hero) SaveManager.profile).state + 1) : (((Hero) SaveManager.profile).state - 1);
                            SaveManager.profile.takeHit(damage / 10, FixedMath.fixedToInt(array2[0]), FixedMath.fixedToInt(array2[1]), (byte) oriY, 0, 0);
                        }
                        for (int m = 0; GameScreen.panels != null && m < GameScreen.panels.length; m++) {

                            // The opening box is skipped by id, so any box sharing its id is
                            // skipped as well.
                            if (GameScreen.panels[m].id != val.id) {
                                collideWith(GameScreen.panels[m], rectA);
                            }
                        }
                    }

                    // Boxes with neither flag 2 nor 3 stay in state 1 after the last frame.
                    if (val.animator.getFrameIndex() >= val.animator.getCurrentFrameCount() - 1) {
                        TreasureBox panelA = val;
                        if (Utils.contains(val.Property, 3) || Utils.contains(panelA.Property, 2)) {
                            panelA.setState((byte) 2);
                            if (panelA.IsShowCharPro) {

                                GameScreen.world.addRemovable(panelA);
                            }
                            // Reached once per opening, because the box leaves state 1 here.
                            SaveManager.openedBoxNums = Utils.append(SaveManager.openedBoxNums, panelA.id);
                        }
                    }


                } else {
                    val.animator.nextFrame(true);
                }
            }
        }
    }

    /**
     * Detaches the fighter as soon as the attached box is no longer idle. This relies on idx being
     * valid whenever bProfessional is true.
     */
    public static boolean isActive() {
        if (bProfessional && GameScreen.panels[idx].animator.getAnimIndex() != 0) {
            detach(SaveManager.profile);
        }
        return bProfessional;
    }


    /**
     * Direction codes: 2 left, 3 right, 1 up, 0 down. The box state is set to the direction even
     * if tryMove is blocked.
     */
    public static void moveActive(byte val) {
        if (bProfessional && idx >= 0) {
            TreasureBox panelA = GameScreen.panels[idx];

            int dx = 0;
            int dy = 0;
            panelA.state = val;

            if (panelA.state == 2) {
                dx = -Distance;
            } else if (panelA.state == 3) {
                dx = Distance;
            } else if (panelA.state == 1) {
                dy = -Distance;
            } else if (panelA.state == 0) {
                dy = Distance;
            }
            Fighter.tryMove(panelA, dx, dy);
        }
    }

    /**
     * Tests whether val, moved one Distance step in direction b, would collide with val0 using
     * rect type 1. The direction codes are the same as in moveActive.
     */
    public static boolean moveCheck(byte b, Component val, Component val0) {
        int c = 0;
        int off = 0;

        if (b == 2) {
            c = -Distance;
        } else if (b == 3) {
            c = Distance;
        } else if (b == 1) {
            off = -Distance;
        } else if (b == 0) {
            off = Distance;
        }
        return Fighter.checkCollision(val, new Component[]{val0}, val.getRects(1), c, off);
    }


    public static void loadImages() {
        Arrow = GraphicsUtil.loadAnimation(null, "/battle/pro_arrow.av", 1, true);

        ButtonAnim = GraphicsUtil.loadAnimation(null, "/battle/pro_button_3.av", 1, true);
    }


    /**
     * While detached, shows the button over the first flag-1 box whose type-4 rect holds the
     * hero's position. While attached, shows the arrow over the attached box. The local idx
     * shadows the static one.
     */
    public static void paintArrow(Graphics g, int offsetX, int offsetY) {
        if (GameScreen.isReadyToPlay()) {

            short idx = -1;
            if (!bProfessional) {
                for (int k = 0; GameScreen.panels != null && k < GameScreen.panels.length; k++) {


                    if (GameScreen.panels[k] != null) {


                        if (Utils.contains(GameScreen.panels[k].Property, 1)) {

                            if (TreasureBox.idx == k) {
                                idx = (short) k;
                                break;
                            }
                            if (GraphicsUtil.rectsOverlap(new short[]{SaveManager.profile.posX, SaveManager.profile.posY, 0, 0}, GameScreen.panels[k].getRects(4))) {
                                idx = (short) k;
                                break;
                            }

                        }
                    }
                }
            } else {
                idx = TreasureBox.idx;
            }
            if (idx >= 0) {
                // The origin is shifted to world coordinates and restored at the end.
                g.translate(-offsetX, -offsetY);
                TreasureBox panelA = GameScreen.panels[idx];
                if (bProfessional) {
                    Arrow.setPosition(panelA.posX, panelA.getRects(1)[1] - 5);
                } else {
                    ButtonAnim.setPosition(panelA.posX, panelA.getRects(1)[1] + panelA.getRects(1)[3] - panelA.animator.getFrameRects()[3] - 5);
                }


                // Arrow animation 1 is used for the horizontal pair {2, 3} and animation 0 for the
                // vertical pair {0, 1}.
                if (Utils.contains(OrderIdxs, 2)) {
                    Arrow.setAnimIndex(1);
                } else if (Utils.contains(OrderIdxs, 0)) {
                    Arrow.setAnimIndex(0);
                }
                if (bProfessional) {
                    Arrow.paint(g);
                } else {
                    ButtonAnim.paint(g);
                }


                // Both animators advance whichever one was drawn.
                if (GameCanvas.instance.frameCounter % 3 == 0) {
                    Arrow.nextFrame(true);
                    ButtonAnim.nextFrame(true);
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
    public static boolean attachToTarget(Fighter val) {
        boolean flag = false;
        if (!bProfessional) {
            for (short k = 0; GameScreen.panels != null && k < GameScreen.panels.length; k++) {
                if (GameScreen.panels[k] != null && Utils.contains(GameScreen.panels[k].Property, 1) && GraphicsUtil.rectsOverlap(new short[]{val.posX, val.posY, 0, 0}, GameScreen.panels[k].getRects(4))) {
                    bProfessional = true;
                    idx = k;

                    // determine on which side of the box the fighter stands
                    short[] rectA = val.getRects(1);
                    short[] rectB = GameScreen.panels[k].getRects(1);
                    // Side codes give where the fighter stands relative to the box: 2 left, 3
                    // right, 1 above, 0 below.
                    if (rectA[0] + rectA[2] <= rectB[0]) {
                        OrderIdx = 2;
                    } else if (rectA[0] >= rectB[0] + rectB[2]) {
                        OrderIdx = 3;
                    } else if (rectA[1] + rectA[3] <= rectB[1]) {
                        OrderIdx = 1;
                    } else if (rectA[1] >= rectB[1] + rectB[3]) {
                        OrderIdx = 0;
                    }

                    if (OrderIdx == 0 || OrderIdx == 1) {
                        OrderIdxs = new byte[]{0, 1};
                        // Snaps the fighter flush to the box edge and aligns it to the box's x.
                        // Below a box at y 100 with h 20, a fighter top of 130 moves by -10.
                        int offsetY = (OrderIdx == 0) ? (rectB[1] + rectB[3] - rectA[1]) : (rectB[1] - (rectA[1] + rectA[3]));
                        Fighter.tryMove(val, GameScreen.panels[k].posX - val.posX, offsetY);

                    } else if (OrderIdx == 2 || OrderIdx == 3) {
                        OrderIdxs = new byte[]{2, 3};
                        int offsetX = (OrderIdx == 2) ? (rectB[0] - (rectA[0] + rectA[2])) : (rectB[0] + rectB[2] - rectA[0]);
                        // Sets the x gap to zero and places the fighter 6 pixels below the box's
                        // posY.
                        Fighter.tryMove(val, offsetX, GameScreen.panels[k].posY - val.posY + 6);
                    }

                    // Faces the other member of the pair, toward the box. Standing on side 2 faces
                    // 3.
                    val.setDirection((OrderIdxs[0] == OrderIdx) ? OrderIdxs[1] : OrderIdxs[0]);


                    val.setPhase((byte) 6);
                    return true;
                }
            }
            return flag;
        }

        detach(val);
        flag = true;
        return flag;
    }

    /**
     * Does nothing unless attached. Otherwise clears all attach state and returns the fighter to
     * phase 0.
     */
    public static void detach(Fighter target) {
        if (bProfessional && target != null) {
            bProfessional = false;
            idx = -1;
            OrderIdx = -1;
            OrderIdxs = null;
            target.setPhase((byte) 0);
        }
    }


    /**
     * Returns true on any overlap, even when flags 2 and 3 are unset. Only an idle box (state 0)
     * with flag 2 or 3 starts opening and spawns its create pickups; an opening or opened box
     * does not drop them again.
     */
    public static boolean collideWith(TreasureBox val, short[] rectA) {
        if (GraphicsUtil.rectsOverlap(val.getRects(2), rectA)) {
            TreasureBox panelA = val;
            if ((Utils.contains(val.Property, 3) || Utils.contains(panelA.Property, 2)) && panelA.isState((byte) 0)) {
                panelA.setState((byte) 1);
                TreasureBox panelB = panelA;
                short idxBox = GameData.indexOfShort(IDBox, panelA.id);
                for (int m = 0; arrayBsCreate[idxBox] != null && m < arrayBsCreate[idxBox].length; m++) {
                    PickupEffect.spawn(arrayBsCreate[idxBox][m], panelB.posX, panelB.posY, true);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Creates every box whose event id equals val and whose open conditions all pass. A null
     * condition list means none, and every row is checked without early exit.
     */
    public static void spawnBoxes(short val) {
        for (int j = 0; IDBox != null && j < IDBox.length; j++) {


            if (idEvents[j] == val) {
                short[][] arrayEpisodeBox = arrayBsOpen[j];


                boolean bCreateBox = true;

                // each condition row starts with its kind: 2 = requirements, 1 = phases
                for (int k = 0; arrayEpisodeBox != null && k < arrayEpisodeBox.length; k++) {
                    // Kind 2 passes the rest of the row to checkRequirements. Kind 1 passes it as
                    // bytes to checkPhase. Other kinds are ignored.
                    if (arrayEpisodeBox[k][0] == 2) {
                        short[] binCondition = new short[arrayEpisodeBox[k].length - 1];
                        System.arraycopy(arrayEpisodeBox[k], 1, binCondition, 0, arrayEpisodeBox[k].length - 1);
                        if (!EventRunner.checkRequirements(binCondition)) {
                            bCreateBox = false;
                        }
                    } else if (arrayEpisodeBox[k][0] == 1) {
                        byte[] Profession = new byte[arrayEpisodeBox[k].length - 1];
                        for (int n = 0; n < Profession.length; n++) {
                            Profession[n] = (byte) arrayEpisodeBox[k][n + 1];
                        }
                        if (!EventRunner.checkPhase(Profession)) {
                            bCreateBox = false;
                        }
                    }
                }

                if (bCreateBox) {


                    Animator Box = GraphicsUtil.loadAnimation(null, "/box/" + arrayListNameTypeBox[GameData.indexOfByte(arrayListTypeBox, typeBox[j])], 0, true);
                    TreasureBox val1;
                    (val1 = new TreasureBox(Box)).setPosition(PosAndTypeBox[j][0], PosAndTypeBox[j][1]);

                    val1.Property = arrayPropertyBox[GameData.indexOfByte(arrayListTypeBox, typeBox[j])];
                    // State row: [0] == 1 sets IsShowCharPro, and the optional [1] is the reward,
                    // which stays 0 if missing.
                    val1.IsShowCharPro = (arrayStateBox[GameData.indexOfByte(arrayListTypeBox, typeBox[j])][0] == 1);


                    if ((arrayStateBox[GameData.indexOfByte(arrayListTypeBox, typeBox[j])]).length >= 2) {
                        val1.reward = arrayStateBox[GameData.indexOfByte(arrayListTypeBox, typeBox[j])][1];
                    }

                    // Boxes already opened in this save come back in state 2.
                    if (Utils.contains(SaveManager.openedBoxNums, IDBox[j])) {
                        val1.setState((byte) 2);

                    } else {
                        val1.setState((byte) 0);
                    }

                    val1.id = IDBox[j];


                    TreasureBox item = val1;


                    // The array grows by one copy per spawned box.
                    if (GameScreen.panels == null) {
                        (GameScreen.panels = new TreasureBox[1])[0] = item;
                    } else {
                        TreasureBox[] array2 = new TreasureBox[GameScreen.panels.length + 1];
                        System.arraycopy(GameScreen.panels, 0, array2, 0, GameScreen.panels.length);
                        array2[array2.length - 1] = item;
                        GameScreen.panels = array2;

                    }

                    GameScreen.world.registerBox(item);
                    if (val1.IsShowCharPro && val1.isState((byte) 2)) {
                        GameScreen.world.addRemovable(val1);
                    }
                }
            }
        }
    }


    /**
     * Only the box list is dropped. The attach state and static tables are kept.
     */
    public static void clearAll() {
        GameScreen.panels = null;
    }

    /**
     * Parses once, guarded by IDBox. Box rows are tab-separated: event id, box id, type, "x,y",
     * subList, level, create list and open conditions. Lists use "|" between rows and "," within,
     * and "0" means none.
     */
    public static void loadData() {
        if (IDBox == null) {
            String text;
            String[][] arrayData = Utils.parseTable(text = Utils.readText("/bin/treasureBox.txt"), "box:", "end", null, "\t");
            // If no box section is found, IDBox stays null and the next call parses again.
            if (arrayData != null) {

                arrayBsCreate = new short[arrayData.length][][];
                arrayBsOpen = new short[arrayData.length][][];

                for (int j = 0; j < arrayData.length; j++) {
                    idEvents = Utils.append(idEvents, Utils.parseShort(arrayData[j][0]));
                    IDBox = Utils.append(IDBox, Utils.parseShort(arrayData[j][1]));
                    typeBox = Utils.append(typeBox, Utils.parseByte(arrayData[j][2]));
                    PosAndTypeBox = Utils.append(PosAndTypeBox, Utils.splitShorts(arrayData[j][3], ","));
                    subList = Utils.append(subList, Utils.parseByte(arrayData[j][4]));
                    boxLevels = Utils.append(boxLevels, Utils.parseByte(arrayData[j][5]));
                    if (!arrayData[j][6].equals("0")) {
                        arrayBsCreate[j] = Utils.splitShortMatrix(arrayData[j][6], "|", ",");
                    }
                    if (!arrayData[j][7].equals("0")) {
                        arrayBsOpen[j] = Utils.splitShortMatrix(arrayData[j][7], "|", ",");
                    }
                }
            }

            // Type rows: type id, animation file under /box/, property flags and state values.
            // They are looked up by type id through arrayListTypeBox.
            String[][] arrayInfoBox = Utils.parseTable(text, "type:", "typeEnd", null, "\t");
            for (int k = 0; arrayInfoBox != null && k < arrayInfoBox.length; k++) {
                arrayListTypeBox = Utils.append(arrayListTypeBox, Utils.parseByte(arrayInfoBox[k][0]));
                arrayListNameTypeBox = Utils.append(arrayListNameTypeBox, arrayInfoBox[k][1]);
                arrayPropertyBox = Utils.append(arrayPropertyBox, Utils.splitBytes(arrayInfoBox[k][2], ","));
                arrayStateBox = Utils.append(arrayStateBox, Utils.splitShorts(arrayInfoBox[k][3], ","));
            }
        }
    }

}
