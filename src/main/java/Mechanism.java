/*
 * Loads mechanism rows and type rows from one table file, creates the mechanisms of a scene, and
 * runs their per-frame state machine. loadData parses everything once into parallel static arrays
 * indexed by row, and seeds SaveManager.mechStates from the initial states. loadMechanism then
 * creates one Mechanism per matching row, and that row index is its slot in mechStates. Each
 * frame, updateAll moves states between 0, armed, active, failed and done using condition lists,
 * while updatePrompts shows messages on contact and, for type 4, opens a keypad drawn by
 * drawPanel, whose result closePanel passes back through closePending.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mechanism extends Component {

    /**
     * Parallel per-row arrays filled by loadData: index i in each describes the same row, and that
     * index is also the row's slot in SaveManager.mechStates.
     */
    private static short[] sceneIds;
    public static short[] numbers;
    private static byte[] typeIndexes;
    private static short[][] positions;
    /**
     * Per-row condition lists whose inner arrays start with a code read by checkConditions (1 item
     * count, 2 another mechanism's state, 3 event requirements, 4 phase, 5 password). A column
     * that held "0" leaves null, which checkConditions treats as satisfied.
     */
    private static short[][][] activeRules;
    private static short[][][] failRules;
    private static short[][][] preconditions;
    public static byte[] initialStates;
    private static byte[] sequencedFlags;
    private static byte[] types;
    private static byte[] repeatableFlags;
    private static String[] inactiveMessages;
    private static String[] failMessages;
    private static String[] successMessages;
    /**
     * typeIds is searched with a row's typeIndexes value, and the same position gives the
     * animation name under /mech/ and the kind that picks world.add or world.insert.
     */
    private static byte[] typeIds;
    private static String[] typeNames;
    private static byte[] typeKinds;
    private static byte defaultKind;

    /**
     * States double as animation indexes: setState writes the same number to mechStates and to the
     * animator, and 0 is the state that failed and done return to.
     */
    private static byte armedState = 0x1;
    private static byte doneState = 0x2;
    private static byte failedState = 0x3;
    private static byte activeState = 0x4;
    private short number;
    private short slotIndex;
    private boolean sequenced;
    private short[][] activeConditions;
    private short[][] failConditions;
    private boolean repeatable;
    private String inactiveMessage;
    private String failMessage;
    private String successMessage;
    /**
     * Set once a non-repeatable mechanism leaves active or failed, and restored at load from
     * SaveManager.mechAlreadyIds; a solved mechanism skips updateAll's transitions and the
     * prompts.
     */
    private boolean solved;
    /**
     * pending is set by updatePrompts when a type 1 or 4 mechanism passes its checks, and
     * updateAll clears it; closePending and passwordOk carry the keypad result from closePanel and
     * onKeyPressed.
     */
    private boolean pending;
    private boolean closePending;
    private boolean passwordOk;
    private byte type;
    /**
     * Keypad session state shared by all instances, so only one type 4 mechanism holds the panel
     * at a time; closePanel clears all of it.
     */
    private static Mechanism activeMechanism;
    private static String password;
    private static StringBuffer enteredInput;
    private static Image enterKeyImage;
    private static Image passwordLabel;
    private static boolean inputPending;
    private static short[] keypadRegion;

    /**
     * digitKeys and digitValues match by index: key codes 0x30 to 0x39 map to digits 0 to 9, and
     * key code 8 maps to value 10, the confirm key drawn wide in drawPanel.
     */
    private static final byte[] digitKeys = new byte[]{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x8};
    private static final byte[] digitValues = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0xA};

    private Mechanism(Animator sheet) {
        kind = 5;
        animator = sheet;
        // unitId holds a per-instance id from SaveManager, and isTriggeredBy compares it to skip
        // overlaps with itself.
        unitId = SaveManager.allocateId();
    }

    public final void paint(Graphics g) {
        if (animator != null) {
            animator.paint(g);
        }
    }

    /**
     * Box type 1 follows the current frame, while every other type is read from frame 0 of the
     * current animation, so the boxes used for overlap (2) and hits (6, 7) stay fixed while the
     * animation plays.
     */
    public final short[] getRects(int boxType) {
        if (boxType == 1) {
            return loadFrame(animator.getAnimIndex(), animator.getFrameIndex(), boxType);
        }
        return loadFrame(animator.getAnimIndex(), 0, boxType);
    }

    private short[] loadFrame(int animId, int frameId, int boxType) {
        return animator.getRectsAt(animId, frameId, boxType);
    }

    public final short[] getBounds() {
        return animator.getBounds();
    }

    public final void drawHitboxes(Graphics g) {
        animator.drawHitboxes(g);
    }

    /**
     * Does nothing when the animation already equals newState. Leaving active or failed marks a
     * non-repeatable mechanism solved and appends its number to mechAlreadyIds, and leaving any
     * other state records nothing. The new state is then saved to mechStates and the animation
     * restarts at frame 0.
     */
    private void setState(int newState) {
        int currentState;
        if ((currentState = animator.getAnimIndex()) != newState) {
            if (currentState == doneState) {
            } else if (currentState != failedState && currentState != activeState) {
            } else {
                if (!repeatable) {
                    solved = true;
                    SaveManager.mechAlreadyIds = Utils.append(SaveManager.mechAlreadyIds, number);
                }
            }
            SaveManager.mechStates[slotIndex] = (byte) newState;
            animator.setAnimIndex(newState);
            animator.setFrameIndex(0);
        }
    }

    /**
     * True on the first actor, other than this mechanism itself, whose box type 1 overlaps this
     * mechanism's box type 2. The type test lets every actor through unless type is 3, where only
     * actors of kind 1 count; a null array or null entries are skipped.
     */
    private boolean isTriggeredBy(Component[] actors) {
        boolean triggered = false;
        for (int i = 0; actors != null && i < actors.length; ++i) {
            if (actors[i] != null && actors[i].unitId != unitId && (type == 2 || (type == 1 || type == 4) || type != 3 || actors[i].kind == 1) && GraphicsUtil.rectsOverlap(getRects(2), actors[i].getRects(1))) {
                triggered = true;
                break;
            }
        }
        return triggered;
    }

    public final void setPosition(int px, int py) {
        posX = (short) px;
        posY = (short) py;
        animator.setPosition(px, py);
    }

    /**
     * Checks only the player profile, against type 1 and 4 mechanisms that are not done and are
     * either repeatable or unsolved, stopping at the first overlap.
     */
    public static boolean anyTriggered() {
        boolean triggered = false;
        for (short i = 0; GameScreen.mechanisms != null && i < GameScreen.mechanisms.length; ++i) {
            if ((GameScreen.mechanisms[i].type == 1 || GameScreen.mechanisms[i].type == 4) && SaveManager.mechStates[GameScreen.mechanisms[i].slotIndex] != doneState && (GameScreen.mechanisms[i].repeatable || !GameScreen.mechanisms[i].solved) && GameScreen.mechanisms[i].isTriggeredBy(new Fighter[]{SaveManager.profile})) {
                triggered = true;
                break;
            }
        }
        return triggered;
    }

    /**
     * A hit counts if the shot reaches box type 6 through Shot.hitsTarget or the owner's rects
     * meet box type 7; both tests always run.
     */
    public static boolean checkHit(Mechanism self, Shot attacker, short[] ownerRects) {
        boolean hit = false;
        if (Shot.hitsTarget(attacker, ownerRects, self.getRects(6))) {
            hit = true;
        }
        if (Shot.intersects(ownerRects, self.getRects(7))) {
            hit = true;
        }
        return hit;
    }

    /**
     * Per-frame state machine for every loaded mechanism. checkConditions can consume stats and
     * set the password, so each call here has side effects.
     */
    public static void updateAll(Component[] actors) {
        for (short i = 0; GameScreen.mechanisms != null && i < GameScreen.mechanisms.length; ++i) {
            Mechanism self = GameScreen.mechanisms[i];
            // Failing active conditions send the mechanism to done unless it is already there.
            // Passing them while done returns it to 0 on this frame, and the transitions below
            // start on the next one.
            if (checkConditions(self.activeConditions)) {
                if (SaveManager.mechStates[self.slotIndex] == doneState) {
                    self.setState(0);
                } else if (!self.solved) {
                    // Active and failed are passing states: while in them only the
                    // end-of-animation branch below runs, moving active to armed and failed back
                    // to 0.
                    if (SaveManager.mechStates[self.slotIndex] != activeState && SaveManager.mechStates[self.slotIndex] != failedState) {
                        // Sequenced mechanisms ignore contact: passing fail conditions from 0
                        // starts active, and failing them while armed goes to failed, but only
                        // once nothing occupies the frame-0 box 2.
                        if (self.sequenced) {
                            if (checkConditions(self.failConditions)) {
                                if (SaveManager.mechStates[self.slotIndex] == 0) {
                                    self.setState(activeState);
                                }
                            } else if (SaveManager.mechStates[self.slotIndex] == armedState && !GameScreen.world.isOccupied(self.loadFrame(0, 0, 2), self)) {
                                self.setState(failedState);
                            }
                        } else if (self.type == 2 || self.type == 3) {
                            if (SaveManager.mechStates[self.slotIndex] == 0 || SaveManager.mechStates[self.slotIndex] == armedState) {
                                if (self.isTriggeredBy(actors) && checkConditions(self.failConditions)) {
                                    if (SaveManager.mechStates[self.slotIndex] == 0) {
                                        self.setState(activeState);
                                    }
                                } else if (SaveManager.mechStates[self.slotIndex] == armedState) {
                                    self.setState(failedState);
                                }
                            }
                        } else if ((self.type == 1 || self.type == 4) && self.pending) {
                            if (self.type == 1) {
                                if (SaveManager.mechStates[self.slotIndex] == 0) {
                                    self.setState(activeState);
                                } else if (SaveManager.mechStates[self.slotIndex] == armedState) {
                                    self.setState(failedState);
                                }
                                self.pending = false;
                            } else if (self.type == 4 && self.closePending) {
                                if (self.passwordOk) {
                                    if (SaveManager.mechStates[self.slotIndex] == 0) {
                                        self.setState(activeState);
                                    } else if (SaveManager.mechStates[self.slotIndex] == armedState) {
                                        self.setState(failedState);
                                    }
                                    self.passwordOk = false;
                                }
                                self.closePending = false;
                                self.pending = false;
                            }
                        }
                    } else if (self.animator.getFrameIndex() >= self.animator.getCurrentFrameCount() - 1) {
                        if (SaveManager.mechStates[self.slotIndex] == activeState) {
                            self.setState(armedState);
                            // Only non-sequenced type 1 and 4 mechanisms show their success
                            // message on reaching armed.
                            if (!self.sequenced && (self.type == 1 || self.type == 4)) {
                                MessageBox.show(self.successMessage);
                                System.out.println("Đánh số:" + self.number + " thành công nhắc nhở:" + self.successMessage);
                            }
                        } else if (SaveManager.mechStates[self.slotIndex] == failedState) {
                            self.setState(0);
                        }
                    }
                }
            } else if (SaveManager.mechStates[self.slotIndex] != doneState) {
                self.setState(doneState);
            }
            // Each mechanism advances its animation every frame, whichever branch ran.
            self.animator.nextFrame(true);
        }
    }

    /**
     * For each unsolved type 1 or 4 mechanism an actor touches, shows the inactive message if
     * active conditions fail, the fail message if fail conditions fail, and otherwise sets
     * pending. Returns true while any mechanism is pending, which includes an open keypad. Calling
     * checkConditions here can take items and set the password.
     */
    public static boolean updatePrompts(Component[] actors) {
        boolean overlayActive = false;
        for (short i = 0; GameScreen.mechanisms != null && i < GameScreen.mechanisms.length; ++i) {
            Mechanism self = GameScreen.mechanisms[i];
            if ((self.type == 1 || self.type == 4) && self.isTriggeredBy(actors) && !self.solved) {
                if (!checkConditions(self.activeConditions)) {
                    MessageBox.show(self.inactiveMessage);
                    System.out.println("Đánh số:" + self.number + " không kích hoạt nhắc nhở:" + self.inactiveMessage);
                } else if (!checkConditions(self.failConditions)) {
                    MessageBox.show(self.failMessage);
                    System.out.println("Đánh số:" + self.number + " thất bại nhắc nhở:" + self.failMessage);
                } else {
                    // Type 4 opens the keypad: sub-state 3, the alternate key map, cleared held
                    // keys and two loaded images, each of which closePanel undoes.
                    if (self.type == 4) {
                        activeMechanism = self;
                        GameScreen game = GameCanvas.instance.gameScreen;
                        GameCanvas.instance.keysDown = null;
                        GameCanvas.useAltKeyMap = true;
                        game.subState = 3;
                        Mechanism.enterKeyImage = GraphicsUtil.loadImage(null, "/sys/password_enter.png", -1);
                        passwordLabel = GraphicsUtil.loadImage(null, "/sys/passwordword.png", -1);
                    }
                    self.pending = true;
                }
            }
            if (self.pending) {
                overlayActive = true;
            }
        }
        return overlayActive;
    }

    /**
     * Centres a 127 by 197 panel with a shadow offset by 3 pixels. Example: on a 240 by 320 screen
     * panelX = (240 - 127) / 2 = 56 and panelY = (320 - 197) / 2 = 61.
     */
    public static void drawPanel(Graphics g) {
        short panelX = (short) ((GameCanvas.instance.screenWidth - 127) / 2);
        short panelY = (short) ((GameCanvas.instance.screenHeight - 197) / 2);

        g.setColor(0x11141F);
        g.fillRect(panelX + 3, panelY + 3, 127, 197);
        g.setColor(0x161D26);
        GraphicsUtil.drawRectFrame(g, panelX, panelY, 127, 197);
        g.setColor(0xFFFFFF);
        g.fillRect(panelX + 1, panelY + 1, 125, 195);
        g.setColor(0x35475F);
        g.fillRect(panelX + 3, panelY + 3, 121, 191);

        if (passwordLabel != null) {
            g.drawImage(passwordLabel, panelX + 10, panelY + 8, Graphics.TOP | Graphics.LEFT);
        }
        short displayX = (short) (panelX + 12);
        short displayY = (short) (panelY + 15 + 16);
        short displayH = (short) (GraphicsUtil.numEleHeight + 10);
        GraphicsUtil.pushClip(g, displayX, displayY, 103, displayH);
        g.setColor(0x455D58);
        g.fillRect(displayX, displayY, 103, displayH);
        g.setColor(0x334541);
        GraphicsUtil.drawRectFrame(g, displayX, displayY, 103, displayH);
        g.setColor(0x6A8E87);
        GraphicsUtil.drawRectFrame(g, displayX - 1, displayY - 1, 104, displayH + 1);
        GraphicsUtil.popClip(g);

        // Eight placeholder sprites (number 10) fill the display right-aligned, and typed digits
        // are drawn over the rightmost cells, so the last digit typed sits in the right-most cell.
        for (byte i = 0; i < 8; ++i) {
            GraphicsUtil.drawNumberSpriteAligned(g, (byte) 3, 10, displayX + 103 - 4 - (GraphicsUtil.numEleSpacing + 1) * (8 - i), displayY + displayH / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        if (enteredInput.toString() != null && !enteredInput.toString().equals("")) {
            for (byte i = 0; i <= enteredInput.length() - 1; ++i) {
                String digit = String.valueOf(enteredInput.toString().charAt(i));
                GraphicsUtil.drawNumberSprite(g, (byte) 3, Utils.toCode(digit), displayX + 103 - 4 - (GraphicsUtil.numEleSpacing + 1) * (enteredInput.length() - i), displayY + displayH / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }

        // The height left below the display is split into four key rows with three 6-pixel gaps,
        // hence keyH = (keypadH - 18) / 4.
        short keypadY = (short) (displayY + displayH + 10);
        short keypadH = (short) (197 - (keypadY - panelY) - 10);
        short keyH = (short) ((keypadH - 18) / 4);
        // Keys 1 to 9 fill a 3 by 3 grid at a 36-pixel pitch (a 30-pixel key plus a 6-pixel gap),
        // numbered row by row by count.
        byte count = 1;
        for (byte row = 0; row < 3; ++row) {
            for (byte col = 0; col < 3; ++col) {
                short keyX = (short) (displayX + col * 36);
                short keyY = (short) (keypadY + row * (keyH + 6));
                // drawKey sets the colour and may fire a touch press before the fill, and the fill
                // then uses that colour.
                drawKey(g, (byte) count, new short[]{keyX, keyY, 30, keyH}, 0x5D6E80);
                g.fillRect(keyX, keyY, 30, keyH);
                GraphicsUtil.drawNumberSprite(g, (byte) 2, count++, keyX + 15, keyY + keyH / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        short lastRowY = (short) (keypadY + 3 * (keyH + 6));
        drawKey(g, 0, new short[]{displayX, lastRowY, 30, keyH}, 0x5D6E80);
        g.fillRect(displayX, lastRowY, 30, keyH);
        GraphicsUtil.drawNumberSprite(g, (byte) 2, 0, displayX + 15, lastRowY + keyH / 2, Graphics.HCENTER | Graphics.VCENTER);
        // The confirm key covers the last two columns: 66 = 30 + 6 + 30.
        short okX = (short) (displayX + 30 + 6);
        drawKey(g, 0xA, new short[]{okX, lastRowY, 66, keyH}, 0x4E9943);
        g.fillRect(okX, lastRowY, 66, keyH);
        // A touch on OK with the right code has just closed the panel and let go of its images.
        if (enterKeyImage != null) {
            g.drawImage(enterKeyImage, okX + 33, lastRowY + keyH / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        BaseScreen.drawSoftKeys(g, (byte) 3);
    }

    /**
     * Highlights a key when its hardware key is held or the touch point lies inside it. A touch
     * fires onKeyPressed only once, because inputPending is cleared by the first key that contains
     * the point.
     */
    private static void drawKey(Graphics g, int keyValue, short[] keyRect, int normalColor) {
        g.setColor(normalColor);
        short index = GameData.indexOfByte(digitValues, keyValue);
        if (GameCanvas.isKeyDown(digitKeys[index])) {
            g.setColor(0xC2FF43);
        }
        if (GraphicsUtil.rectsOverlap(keypadRegion, keyRect)) {
            g.setColor(0xC2FF43);
            if (inputPending) {
                short keyIndex;
                if ((keyIndex = GameData.indexOfByte(digitValues, keyValue)) >= 0) {
                    onKeyPressed(digitKeys[keyIndex]);
                }
                inputPending = false;
            }
        }
    }

    /**
     * Key 8 confirms: a match sets passwordOk and closes the panel, and a mismatch empties the
     * input and shows a message. The right soft key closes with no result. Any other key adds its
     * digit while fewer than 8 are entered, and unknown keys are ignored. Example: password
     * "1234", keys 1, 2, 3, 4 and then 8 give passwordOk.
     */
    public static void onKeyPressed(int key) {
        if (key == 0x8) {
            CheatForm.debugLog("Mật khẩu: " + password + " đưa vào : " + enteredInput.toString());
            if (password.equals(enteredInput.toString())) {
                activeMechanism.passwordOk = true;
                closePanel();
            } else {
                enteredInput = new StringBuffer();
                MessageBox.show("Mật mã sai!");
            }
            return;
        }
        if (key == KeyMap.softRightCode) {
            closePanel();
            return;
        }
        if (enteredInput.length() < 8) {
            short keyIndex;
            if ((keyIndex = GameData.indexOfByte(digitKeys, key)) >= 0) {
                enteredInput.append(String.valueOf(digitValues[keyIndex]));
            }
        }
    }

    /**
     * Stores the touch as a zero-size rect; the next drawPanel tests it against each key through
     * drawKey.
     */
    public static void setKeypadRegion(int touchX, int touchY) {
        keypadRegion = new short[]{(short) touchX, (short) touchY, 0, 0};
        inputPending = true;
    }

    public static void clearKeypad() {
        keypadRegion = null;
    }

    /**
     * Sets closePending before dropping activeMechanism, so the next updateAll can still apply the
     * result; every keypad static is then released.
     */
    private static void closePanel() {
        GameScreen game = GameCanvas.instance.gameScreen;
        GameCanvas.useAltKeyMap = false;
        game.subState = 0;
        activeMechanism.closePending = true;
        activeMechanism = null;
        password = null;
        enteredInput = null;
        Mechanism.enterKeyImage = null;
        passwordLabel = null;
        inputPending = false;
        keypadRegion = null;
        GameCanvas.instance.keysDown = null;
    }

    /**
     * Checks every condition with no early exit, and a null or empty list counts as satisfied.
     * Code 1 items with a fourth value of 1 are collected as (id, count) pairs and taken only if
     * all conditions passed. Example: {1, 7, 2, 1} needs two of item 7 and removes two on success.
     */
    private static boolean checkConditions(short[][] conditions) {
        boolean satisfied = true;
        short[] toConsume = null;
        for (int i = 0; conditions != null && i < conditions.length; ++i) {
            if (conditions[i][0] == 2) {
                short mechIndex;
                // Maps a mechanism number to its row, which is its slot in mechStates; an unknown
                // number only prints and leaves the condition passing.
                if ((mechIndex = GameData.indexOfShort(numbers, conditions[i][1])) >= 0) {
                    if (SaveManager.mechStates[mechIndex] != conditions[i][2]) {
                        satisfied = false;
                    }
                } else {
                    System.out.println("Cơ quan điều kiện ngón giữa định cơ quan không tồn tại!");
                }
            } else if (conditions[i][0] == 3) {
                // Code 3 passes the rest of the row to EventRunner.checkRequirements, and code 4
                // passes it as bytes to EventRunner.checkPhase.
                short[] events = new short[conditions[i].length - 1];
                System.arraycopy(conditions[i], 1, events, 0, conditions[i].length - 1);
                if (!EventRunner.checkRequirements(events)) {
                    satisfied = false;
                }
            } else if (conditions[i][0] == 4) {
                byte[] phases = new byte[conditions[i].length - 1];
                for (int n = 0; n < phases.length; ++n) {
                    phases[n] = (byte) conditions[i][n + 1];
                }
                if (!EventRunner.checkPhase(phases)) {
                    satisfied = false;
                }
            } else if (conditions[i][0] == 5) {
                if (conditions[i][1] >= 10000 || conditions[i][2] >= 10000) {
                    System.out.println("Nhưng hạng mật mã quá dài!");
                }
                // Code 5 never fails: it sets the password to the two values joined as decimal
                // text, so 12 and 345 give "12345". Values of 10000 or more only print a warning.
                password = conditions[i][1] + "" + conditions[i][2];
                System.out.println("Mật khẩu: " + password);
                // Typed digits are kept until the panel closes or a wrong code is confirmed.
                if (enteredInput == null) {
                    enteredInput = new StringBuffer();
                }
            } else if (conditions[i][0] == 1) {
                if (ItemEffects.countOf(conditions[i][1]) < conditions[i][2]) {
                    satisfied = false;
                } else if (conditions[i].length > 3 && conditions[i][3] == 1) {
                    toConsume = Utils.append(Utils.append(toConsume, conditions[i][1]), conditions[i][2]);
                }
            }
        }
        if (satisfied) {
            // Walks the pairs two at a time; the length - 1 bound keeps c + 1 inside the array.
            for (byte c = 0; toConsume != null && c < toConsume.length - 1; c = (byte) (c + 2)) {
                ItemEffects.takeItem(toConsume[c], toConsume[c + 1]);
            }
        }
        return satisfied;
    }

    /**
     * Only the first mechanism with this number is looked at, and only type 1 changes: mode 1 sets
     * active, mode 0 sets failed, and other modes do nothing.
     */
    public static void setStateById(int mechNumber, int displayMode) {
        for (byte i = 0; GameScreen.mechanisms != null && i < GameScreen.mechanisms.length; ++i) {
            if (GameScreen.mechanisms[i].number == mechNumber) {
                if (GameScreen.mechanisms[i].type == 1) {
                    if (displayMode == 1) {
                        GameScreen.mechanisms[i].setState(activeState);
                    } else if (displayMode == 0) {
                        GameScreen.mechanisms[i].setState(failedState);
                    }
                }
                break;
            }
        }
    }

    public static void loadMechanism(short sceneId) {
        for (short slotIdx = 0; numbers != null && slotIdx < numbers.length; ++slotIdx) {
            // sceneIds is the lookup key, while numbers is the mechanism's own number. Every row with
            // this scene id whose preconditions pass is created, and its row index is its slot in
            // mechStates.
            if (sceneIds[slotIdx] == sceneId && checkConditions(preconditions[slotIdx])) {
                // A row whose type id is not in typeIds is skipped with a message.
                byte typeSlot = (byte) GameData.indexOfByte(typeIds, typeIndexes[slotIdx]);
                if (typeSlot < 0) {
                    System.out.println("Cơ quan loại hình không tồn tại: " + typeIndexes[slotIdx]);
                    continue;
                }
                Animator anim = GraphicsUtil.loadAnimation(null, "/mech/" + typeNames[typeSlot], 0, true);
                Mechanism mech = new Mechanism(anim);
                mech.setPosition(positions[slotIdx][0], positions[slotIdx][1]);
                mech.number = numbers[slotIdx];
                mech.slotIndex = slotIdx;
                mech.sequenced = 1 == sequencedFlags[slotIdx];
                mech.type = types[slotIdx];
                mech.activeConditions = activeRules[slotIdx];
                mech.failConditions = failRules[slotIdx];
                mech.repeatable = repeatableFlags[slotIdx] == 1;
                // Solved is restored from the saved list, whatever state follows.
                if (Utils.contains(SaveManager.mechAlreadyIds, mech.number)) {
                    mech.solved = true;
                }
                mech.inactiveMessage = inactiveMessages[slotIdx];
                mech.failMessage = failMessages[slotIdx];
                mech.successMessage = successMessages[slotIdx];
                // Restores the saved state, then jumps to the last frame so the animation does not
                // replay. With a saved active state, the next updateAll moves it straight to
                // armed.
                mech.setState(SaveManager.mechStates[slotIdx]);
                anim.setFrameIndex(anim.getCurrentFrameCount() - 1);
                // The instance array grows by one copy per creation; kind 0 adds to the world,
                // kind 1 inserts, and any other kind leaves it out of the world.
                byte insertKind = typeKinds[typeSlot];
                if (GameScreen.mechanisms == null) {
                    GameScreen.mechanisms = new Mechanism[1];
                    GameScreen.mechanisms[0] = mech;
                } else {
                    Mechanism[] expanded = new Mechanism[GameScreen.mechanisms.length + 1];
                    System.arraycopy(GameScreen.mechanisms, 0, expanded, 0, GameScreen.mechanisms.length);
                    expanded[expanded.length - 1] = mech;
                    GameScreen.mechanisms = expanded;
                }
                if (insertKind == 0) {
                    GameScreen.world.add(mech);
                } else if (insertKind == 1) {
                    GameScreen.world.insert(mech);
                }
            }
        }
    }

    /**
     * Parses only once, guarded by numbers being null. Both tables come from the same text: the
     * mech: section gives fourteen tab-separated columns per row, where "0" in a rule or message
     * column means none, and the type: section gives id, file name and kind.
     */
    public static void loadData() {
        if (numbers == null) {
            String content;
            String[][] mechRows;
            if ((mechRows = Utils.parseTable(content = Utils.readText("/bin/mech.txt"), "mech:", "mechEnd", null, "\t")) != null) {
                activeRules = new short[mechRows.length][][];
                failRules = new short[mechRows.length][][];
                preconditions = new short[mechRows.length][][];
                inactiveMessages = new String[mechRows.length];
                failMessages = new String[mechRows.length];
                successMessages = new String[mechRows.length];
                for (short row = 0; row < mechRows.length; ++row) {
                    sceneIds = Utils.append(sceneIds, Utils.parseShort(mechRows[row][0]));
                    numbers = Utils.append(numbers, Utils.parseShort(mechRows[row][1]));
                    typeIndexes = Utils.append(typeIndexes, Utils.parseByte(mechRows[row][2]));
                    positions = Utils.append(positions, Utils.splitShorts(mechRows[row][3], ","));
                    if (!mechRows[row][4].equals("0")) {
                        activeRules[row] = Utils.splitShortMatrix(mechRows[row][4], "|", ",");
                    }
                    if (!mechRows[row][5].equals("0")) {
                        failRules[row] = Utils.splitShortMatrix(mechRows[row][5], "|", ",");
                    }
                    if (!mechRows[row][6].equals("0")) {
                        preconditions[row] = Utils.splitShortMatrix(mechRows[row][6], "|", ",");
                    }
                    initialStates = Utils.append(initialStates, Utils.parseByte(mechRows[row][7]));
                    sequencedFlags = Utils.append(sequencedFlags, Utils.parseByte(mechRows[row][8]));
                    types = Utils.append(types, Utils.parseByte(mechRows[row][9]));
                    repeatableFlags = Utils.append(repeatableFlags, Utils.parseByte(mechRows[row][10]));
                    if (!mechRows[row][11].equals("0")) {
                        inactiveMessages[row] = mechRows[row][11];
                    }
                    if (!mechRows[row][12].equals("0")) {
                        failMessages[row] = mechRows[row][12];
                    }
                    if (!mechRows[row][13].equals("0")) {
                        successMessages[row] = mechRows[row][13];
                    }
                }
            }
            String[][] typeRows = Utils.parseTable(content, "type:", "typeEnd", null, "\t");
            for (byte t = 0; typeRows != null && t < typeRows.length; ++t) {
                typeIds = Utils.append(typeIds, Utils.parseByte(typeRows[t][0]));
                typeNames = Utils.append(typeNames, typeRows[t][1]);
                typeKinds = Utils.append(typeKinds, Utils.parseByte(typeRows[t][2]));
            }
            // mechStates is seeded from initialStates, one entry per row, which gives each row its
            // slot.
            SaveManager.mechStates = GraphicsUtil.cloneBytes(initialStates);
        }
    }

    /**
     * Drops only the scene's instance list; the parsed tables and mechStates remain.
     */
    public static void clearAll() {
        GameScreen.mechanisms = null;
    }
}
