/*
 * Task definitions are read once by loadTasks into parallel static arrays indexed by definition
 * row, and each Task object binds to one row while keeping its state in SaveManager.taskStates, so
 * loadTasks must run before any Task is built. activateGroup fills activeTasks with offered tasks
 * of a group, setReady moves one into SaveManager.tasks as state 2, and complete grants its
 * rewards and marks it 4. updateAll re-evaluates offered and accepted tasks against items, other
 * tasks, events, equipment, mechanisms and kill counts, and places each task's icon over its start
 * or end unit. onKill feeds the kill counts, and drawAll paints the icons.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Task states: 0/1 not yet accepted (1 = preconditions met), 2/3 accepted (3 = conditions met), 4 = completed.
public final class Task {
    /**
     * Parallel arrays with one entry per row of the task table, indexed by a Task's index; they
     * stay null until loadTasks runs.
     */
    private static short[] groupIds;
    public static short[] taskIds;
    private static String[] taskNames;
    private static byte[] taskTypes;
    private static short[] startUnits;
    private static short[] endUnits;
    private static String[] taskDescriptions;
    /**
     * Per-row rule lists, each rule a short array whose first entry is its type; a null row means
     * no rules.
     */
    private static short[][][] preconditions;
    private static short[][][] conditions;
    private static short[][][] rewards;
    public short taskId;
    public short index;
    private short startUnit;
    private short endUnit;
    public String name;
    public byte type;
    public String description;
    /**
     * Unit the icon is placed over: the start unit in state 1, the end unit in states 2 and 3,
     * otherwise 0.
     */
    private short markedUnit;
    private Animator icon;
    // Pairs of (enemy id, kill count).
    private short[] progress;
    /**
     * Offered tasks of the activated group that are not yet accepted; null when empty.
     */
    private static Task[] activeTasks;

    public Task() {}

    public static int stringWidth(String s, Font font) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += font.charWidth(s.charAt(i));
        return w;
    }

    /**
     * Looks up the definition row for id and copies its fields; loadTasks must have run so that
     * the arrays and SaveManager.taskStates exist.
     */
    public Task(int id) {
        this.taskId = (short)id;
        this.index = GameData.indexOfShort(taskIds, this.taskId);
        this.name = taskNames[this.index];
        this.type = taskTypes[this.index];
        this.startUnit = startUnits[this.index];
        this.endUnit = endUnits[this.index];
        this.description = taskDescriptions[this.index];
        this.setState(SaveManager.taskStates[this.index]);
        this.icon = GraphicsUtil.loadAnimation(null, "/battle/taskIcon.av", 1, true);
    }

    /**
     * Recomputes the state from scratch on each call, leaving only completed tasks (4) alone:
     * offered tasks become 1 or 0 by their preconditions and accepted tasks 3 or 2 by their
     * conditions, so a condition that stops holding drops the task back to 2.
     */
    private void updateState() {
        if (this.getState() != 4) {
            if (this.getState() == 0 || this.getState() == 1) {
                boolean allMet = true;
                if (preconditions[this.index] != null) {
                    short[][] p = preconditions[this.index];
                    for (short i = 0; p != null && i < p.length; ++i) {
                        // Precondition types: 1 needs ItemEffects.countOf of the id to reach the
                        // amount, 2 needs the referenced task completed, 3 needs an event
                        // requirement; other types, and a referenced task id that is not found,
                        // count as met.
                        if (p[i][0] == 1) {
                            if (ItemEffects.countOf(p[i][1]) < p[i][2]) {
                                allMet = false;
                                break;
                            }
                        } else if (p[i][0] == 2) {
                            short tidx = GameData.indexOfShort(Task.taskIds, p[i][1]);
                            if (tidx >= 0) {
                                if (SaveManager.taskStates[tidx] != 4) {
                                    allMet = false;
                                    break;
                                }
                            } else System.out.println("Tiếp nhận vụ điều kiện nhiệm vụ không tồn tại!");
                        } else if (p[i][0] == 3 && !EventRunner.checkRequirements(new short[] { p[i][1] })) {
                            allMet = false;
                            break;
                        }
                    }
                }
                if (allMet) this.setState((byte) 1);
                else this.setState((byte) 0);
            } else {
                boolean allMet = true;
                if (this.index >= 0 && conditions[this.index] != null) {
                    short[][] c = conditions[this.index];
                    for (short i = 0; c != null && i < c.length; ++i) {
                        // Condition types: 1 kill count from progress, 2 stat sum, 3 team
                        // equipment holds the id, 4 event requirement, 5 mechanism state equals
                        // the amount, 6 the hero's weapons hold the id. Unknown types count as met.
                        short type = c[i][0];
                        if (type == 1) {
                            short idx = -1;
                            // progress holds (enemy id, count) pairs, so the scan steps by 2 and
                            // stops before the last slot to keep j + 1 in range. Example: progress
                            // {12, 3} against condition {1, 12, 5} finds idx 0 and fails because 3
                            // < 5; an enemy with no pair yet is unmet.
                            for (byte j = 0; this.progress != null && j < this.progress.length - 1; j += 2) {
                                if (this.progress[j] == c[i][1]) {
                                    idx = j;
                                    break;
                                }
                            }
                            if (idx < 0) {
                                allMet = false;
                                break;
                            }
                            if (this.progress[idx + 1] < c[i][2]) {
                                allMet = false;
                                break;
                            }
                        } else if (type == 2) {
                            if (ItemEffects.countOf(c[i][1]) < c[i][2]) {
                                allMet = false;
                                break;
                            }
                        } else if (type == 3) {
                            if (!Equipment.containsId(SaveManager.teamEquips, c[i][1])) {
                                allMet = false;
                                break;
                            }
                        } else if (type == 4) {
                            if (!EventRunner.checkRequirements(new short[] { c[i][1] })) {
                                allMet = false;
                                break;
                            }
                        } else if (type == 5) {
                            short mechNo = GameData.indexOfShort(Mechanism.numbers, c[i][1]);
                            if (SaveManager.mechStates[mechNo] != c[i][2]) {
                                allMet = false;
                                break;
                            }
                        } else if (type == 6) {
                            if (!Equipment.containsId(SaveManager.profile.weapons, c[i][1])) {
                                allMet = false;
                                break;
                            }
                        }
                    }
                }
                if (allMet) this.setState((byte) 3);
                else this.setState((byte) 2);
            }
        }
        // The icon is hidden first and shown again only when the state is not 4 and the marked
        // unit is found, so completed tasks never show one.
        this.icon.visible = false;
        if (this.getState() != 4) {
            this.markedUnit = 0;
            if (this.getState() == 1) this.markedUnit = this.startUnit;
            else if (this.getState() == 2 || this.getState() == 3) this.markedUnit = this.endUnit;
            Fighter unit = GameScreen.findUnitById(this.markedUnit);
            if (unit != null) {
                // Animation index follows the state: 0 for ready to accept (1), 1 for accepted
                // (2), 2 for conditions met (3).
                if (this.getState() == 1) this.setIconState(0);
                else if (this.getState() == 2) this.setIconState(1);
                else if (this.getState() == 3) this.setIconState(2);
                this.icon.setPosition(unit.posX, unit.getBottomY());
                this.icon.visible = true;
            }
        }
    }

    private void setState(byte state) {
        // Every Task object built for the same row reads and writes this same slot, so they all
        // see one shared state.
        if (SaveManager.taskStates[this.index] != state) {
            SaveManager.taskStates[this.index] = state;
        }
    }

    private byte getState() {
        return SaveManager.taskStates[this.index];
    }

    private void setIconState(int state) {
        // Restarts the animation only when the index changes, so calling this on every update
        // keeps the current frame running.
        if (this.icon.getAnimIndex() != state) {
            this.icon.setAnimIndex(state);
            this.icon.setFrameIndex(0);
        }
    }

    private void draw(Graphics g) {
        if (this.icon.visible) {
            this.icon.paint(g);
            // Advances the icon one frame on every third tick of the canvas frame counter.
            if (GameCanvas.instance.frameCounter % 3 == 0) {
                this.icon.nextFrame(true);
            }
        }
    }

    public static void drawAll(Graphics g, int offset_x, int offset_y) {
        // Translating by the negative offset draws icon positions relative to it; translating back
        // afterwards leaves the caller's origin unchanged. Offered icons draw before accepted
        // ones.
        g.translate(-offset_x, -offset_y);
        for (int i = 0; activeTasks != null && i < activeTasks.length; ++i) activeTasks[i].draw(g);
        for (int i = 0; SaveManager.tasks != null && i < SaveManager.tasks.length; ++i) SaveManager.tasks[i].draw(g);
        g.translate(offset_x, offset_y);
    }

    public static void updateAll() {
        for (byte i = 0; activeTasks != null && i < activeTasks.length; ++i) activeTasks[i].updateState();
        for (byte i = 0; SaveManager.tasks != null && i < SaveManager.tasks.length; ++i) SaveManager.tasks[i].updateState();
    }

    /**
     * Counts a kill only for accepted tasks still in state 2 that have a kill condition for that
     * enemy. The first kill appends the pair (enemyId, 1); later kills add 1 only while the count
     * is below the condition's amount.
     */
    public static void onKill(short enemyId) {
        for (byte i = 0; SaveManager.tasks != null && i < SaveManager.tasks.length; ++i) {
            Task t = SaveManager.tasks[i];
            if (t.getState() == 2 && t.index >= 0 && conditions[t.index] != null) {
                short[][] c = conditions[t.index];
                for (short j = 0; c != null && j < c.length; ++j) {
                    if (c[j][0] == 1 && c[j][1] == enemyId) {
                        short idx = -1;
                        for (byte k = 0; t.progress != null && k < t.progress.length - 1; k += 2) {
                            if (t.progress[k] == c[j][1]) {
                                idx = k;
                                break;
                            }
                        }
                        if (idx >= 0) {
                            if (t.progress[idx + 1] < c[j][2]) {
                                t.progress[idx + 1]++;
                            }
                        } else {
                            t.progress = Utils.append(t.progress, enemyId);
                            t.progress = Utils.append(t.progress, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts an offered task: it is appended to SaveManager.tasks, set to state 2 and removed
     * from activeTasks by shifting later entries left and copying all but the last slot into a
     * shorter array; a list of one becomes null. An id that is not offered only prints a message.
     */
    public static void setReady(short id) {
        short index = indexOfTask(Task.activeTasks, id);
        if (index >= 0) {
            SaveManager.tasks = addTask(SaveManager.tasks, Task.activeTasks[index]);
            Task.activeTasks[index].setState((byte) 2);
            Task[] offered = Task.activeTasks;
            if (offered != null && offered.length != 1) {
                while (index < offered.length - 1) { offered[index] = offered[index + 1]; index++; }
                Task[] n = new Task[offered.length - 1];
                System.arraycopy(offered, 0, n, 0, offered.length - 1);
                offered = n;
            } else offered = null;
            Task.activeTasks = offered;
        } else System.out.println(new StringBuffer().append("Tràng cảnh trung không nhiệm vụ này vụ!").append(id).toString());
    }

    /**
     * Grants each reward once and then sets state 4, so repeating the call for the same id grants
     * nothing. If the id is not among the accepted tasks, or is already completed, the waiting
     * script moves on at once instead of after the message.
     */
    public static void complete(short id) {
        boolean advanceAtOnce = true;
        short index = indexOfTask(SaveManager.tasks, id);
        if (index >= 0) {
            if (SaveManager.tasks[index].getState() != 4) {
                Task task = SaveManager.tasks[index];
                StringBuffer sb = new StringBuffer();
                sb.append(new StringBuffer().append("<0xffff00Nhiệm vụ ").append(task.name).append(" hoàn thành>|").toString());
                // task.index selects the definition row for rewards, while index is only the
                // task's position in SaveManager.tasks.
                if (rewards != null && rewards[task.index] != null) {
                    sb.append("Đạt được: |");
                    short[][] p = rewards[task.index];
                    for (short k = 0; p != null && k < p.length; ++k) {
                        // Reward types: 1 adds p[k][1] to team money, 2 adds p[k][2] of item
                        // p[k][1], with kinds 2 and 4 listed inside the same angle-bracket markup
                        // as the heading, and 3 adds equipment p[k][1]. An item id that is not
                        // found is skipped, and other types grant nothing.
                        short type = p[k][0];
                        if (type == 1) {
                            SaveManager.teamMoney += p[k][1];
                            sb.append(new StringBuffer().append("Tiền tài ").append(p[k][1]).append("|").toString());
                            GameCanvas.instance.gameScreen.hud.showText(new StringBuffer().append("Tiền +").append(p[k][1]).toString(), 0);
                        } else if (type == 2) {
                            short itemIndex = GameData.indexOfShort(GameData.itemIds, p[k][1]);
                            if (itemIndex >= 0) {
                                if (GameData.itemKinds[itemIndex] == 2 || GameData.itemKinds[itemIndex] == 4) {
                                    sb.append(new StringBuffer().append("<0xFFF043").append(GameData.itemNames[itemIndex]).append(" X").append(p[k][2]).append(">|").toString());
                                } else {
                                    sb.append(new StringBuffer().append(GameData.itemNames[itemIndex]).append(" X").append(p[k][2]).append("|").toString());
                                }
                                ItemEffects.addItem(p[k][1], p[k][2]);
                                GameCanvas.instance.gameScreen.hud.showText(new StringBuffer().append(GameData.itemNames[itemIndex]).append(" +").append(p[k][2]).toString(), 0);
                            }
                        } else if (type == 3) {
                            sb.append(new StringBuffer().append("<0xFFF043").append(Equipment.getName(p[k][1])).append(">|").toString());
                            Equipment.addById(p[k][1]);
                            GameCanvas.instance.gameScreen.hud.showText(new StringBuffer().append("Đạt được ").append(Equipment.getName(p[k][1])).toString(), 0);
                        }
                    }
                }
                MessageBox.show(sb.toString());
                SaveManager.tasks[index].setState((byte) 4);
                advanceAtOnce = false;
            } else System.out.println(new StringBuffer().append("Đánh số ").append(id).append("Nhiệm vụ đã bị dời trừ qua!").toString());
        }
        if (advanceAtOnce) GameCanvas.instance.gameScreen.scriptEngine.advance(0);
    }

    /**
     * Scans every definition row, so i indexes groupIds and SaveManager.taskStates alike; only
     * rows of the group still in state 0 or 1 become new Task objects. Nothing checks for
     * duplicates, so activating the same group again without clearActive offers those tasks twice.
     */
    public static void activateGroup(short groupNumber) {
        for (short i = 0; taskIds != null && i < taskIds.length; ++i) {
            if (groupIds[i] == groupNumber && (SaveManager.taskStates[i] == 0 || SaveManager.taskStates[i] == 1)) {
                activeTasks = addTask(activeTasks, new Task(taskIds[i]));
            }
        }
    }

    /**
     * Drops only the offered list; accepted tasks in SaveManager.tasks are kept.
     */
    public static void clearActive() {
        activeTasks = null;
    }

    /**
     * Runs only while taskIds is null. The columns are group, id, name, description, type, start
     * unit and end unit. Preconditions, conditions and rewards follow as "|"-separated rows of
     * ","-separated numbers, with "0" meaning none.
     */
    public static void loadTasks() {
        if (taskIds == null) {
            String[][] table = Utils.parseTable(Utils.readText("/data/task.txt"), "task:", "taskEnd", null, "\t");
            if (table != null) {
                preconditions = new short[table.length][][];
                conditions = new short[table.length][][];
                rewards = new short[table.length][][];
                for (short i = 0; i < table.length; ++i) {
                    // The parallel arrays grow by one entry per row in order, so row i of the
                    // table is definition index i everywhere, matching preconditions[i],
                    // conditions[i] and rewards[i].
                    groupIds = Utils.append(groupIds, Utils.parseShort(table[i][0]));
                    taskIds = Utils.append(taskIds, Utils.parseShort(table[i][1]));
                    taskNames = Utils.append(taskNames, table[i][2]);
                    taskDescriptions = Utils.append(taskDescriptions, table[i][3]);
                    taskTypes = Utils.append(taskTypes, Utils.parseByte(table[i][4]));
                    startUnits = Utils.append(startUnits, Utils.parseShort(table[i][5]));
                    endUnits = Utils.append(endUnits, Utils.parseShort(table[i][6]));
                    if (table[i][7] != null && !table[i][7].equals("0")) preconditions[i] = Utils.splitShortMatrix(table[i][7], "|", ",");
                    if (table[i][8] != null && !table[i][8].equals("0")) conditions[i] = Utils.splitShortMatrix(table[i][8], "|", ",");
                    if (table[i][9] != null && !table[i][9].equals("0")) rewards[i] = Utils.splitShortMatrix(table[i][9], "|", ",");
                }
            }
            // One state per definition row, each starting at 0, not yet accepted with
            // preconditions unmet.
            SaveManager.taskStates = new byte[taskIds.length];
        }
    }

    /**
     * Returns a new array one longer with item at the end and leaves the argument unchanged, so
     * callers must keep the result; a null array gives a one-element array.
     */
    public static Task[] addTask(Task[] array, Task item) {
        if (array == null) {
            Task[] newArray = new Task[1];
            newArray[0] = item;
            return newArray;
        }
        Task[] newArray = new Task[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[newArray.length - 1] = item;
        return newArray;
    }

    /**
     * Linear search by taskId; the result is a position in the given array, not a definition
     * index, and -1 when the array is null or holds no match.
     */
    public static short indexOfTask(Task[] array, int id) {
        short i = 0;
        while (array != null && i < array.length) {
            if (array[i].taskId == id) return i;
            ++i;
        }
        return -1;
    }
}
