/*
 * Keeps at most one open dialog in a static instance, built by show: modes 0 and 1 show a line of
 * speech, either as a bubble pointing at a visible speaker or as a box along the bottom, and mode
 * 2 shows a list of choices. paint and onKey act only on that instance, and a confirm key ends it
 * through dismiss, which advances the script that opened it. The static record helpers keep one
 * SaveData per key in a record store, and readRecord expects exactly the field layout that
 * writeRecord produces.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ChatDialog {
    /**
     * After construction this is 0 for speech or 2 for choices; mode 1 differs from 0 only in the
     * corner image and bubble style, then becomes 0.
     */
    private byte mode;
    /**
     * margin is the box's left inset and is taken twice from the screen width: 15 for a bubble, 3
     * for a bottom box.
     */
    private short margin;
    private short boxY;
    private short boxWidth;
    private short boxHeight;
    /**
     * Set only when the bubble points at an on-screen speaker; paint then draws the corner arrow
     * at targetX, targetY.
     */
    private boolean hasTarget;
    /**
     * Frame index into bubbleCorner, whose frames are half its width and half its height;
     * cornerAnchor is the matching anchor.
     */
    private byte cornerFrame;
    private int cornerAnchor;
    private short targetX;
    private short targetY;
    /**
     * Stays 0 when the line has no "<id>." prefix, and findUnitById is still called with that
     * value.
     */
    private short npcId;
    private String speakerName;
    private Image avatarImage;
    private ItemScroller textBox;
    private ScrollMenu choiceBox;
    private JumpBgRect bubble;
    private Image bubbleCorner;
    private static ChatDialog instance;
    /** The running script whose line opened this dialog, or null. */
    private EventRunner script;

    /**
     * Lays out the box from the mode and lines[0]. It reads the speaker prefix, places a bubble
     * near the speaker if it is on screen, and otherwise uses a fixed box at the bottom.
     */
    private ChatDialog(byte mode, String[] lines) {
        GameCanvas.instance.keysDown = null;
        this.mode = mode;
        if (this.mode == 0 || this.mode == 1) {
            String line;
            int dot;
            // A line of the form "<id>.<text>" names the speaking unit
            if ((dot = (line = lines[0]).indexOf(".")) >= 0) {
                // For example "12.Hello" gives npcId 12, and line becomes "Hello".
                this.npcId = Utils.parseShort(line.substring(0, dot));
                short nameIdx = GameData.indexOfShort(SceneScreen.roleIds, this.npcId);
                line = line.substring(dot + 1);
                // A name prefix and an avatar are set only when the id appears in
                // SceneScreen.roleIds; an id outside that list still strips the prefix.
                if (nameIdx >= 0) {
                    this.speakerName = SceneScreen.getRoleName(this.npcId);
                    short faceIdx;
                    // The avatar is loaded from "/face/" plus the face name, and only when the id
                    // has a non-empty entry in faceNames.
                    if ((faceIdx = GameData.indexOfShort(SceneScreen.faceIds, this.npcId)) >= 0
                            && !SceneScreen.faceNames[faceIdx].equals("")) {
                        this.avatarImage = GraphicsUtil.loadImage(null, new StringBuffer().append("/face/").append(SceneScreen.faceNames[faceIdx]).toString(), 0);
                    }
                }
            }
            if (line != null) {
                Fighter fighter = GameScreen.findUnitById(this.npcId);
                // hit becomes 1 only when the unit exists and its position lies inside the view
                // rectangle that starts at getViewPosition() and spans one screen, edges included.
                int hit = 0;
                if (fighter != null) {
                    short[] bounds = SceneScreen.getViewPosition();
                    if (fighter.posX >= bounds[0] && fighter.posX <= bounds[0] + GameCanvas.instance.screenWidth && fighter.posY >= bounds[1] && fighter.posY <= bounds[1] + GameCanvas.instance.screenHeight) {
                        hit = 1;
                    }
                }
                if (hit != 0) {
                    // Speaker is on screen: show a bubble pointing at it
                    this.boxHeight = (short) (Utils.lineHeight * 2 + 10);
                    this.boxY = 0;
                    this.margin = 15;
                    // For example, a 240 px wide screen gives a 210 px wide box.
                    this.boxWidth = (short) (GameCanvas.instance.screenWidth - (this.margin << 1));
                    this.targetX = SceneScreen.toScreenX(fighter.posX);
                    this.targetY = SceneScreen.toScreenY(fighter.getBottomY());
                    if (this.mode == 0) {
                        this.bubbleCorner = GraphicsUtil.loadImage(null, "/sys/chatcor.png", 1);
                    } else if (this.mode == 1) {
                        this.bubbleCorner = GraphicsUtil.loadImage(null, "/sys/chatcor2.png", 1);
                    }
                    // The room needed above the speaker is the avatar's height when there is one,
                    // otherwise the box height.
                    int bubbleH = this.avatarImage != null ? this.avatarImage.getHeight() : this.boxHeight;
                    // A speaker in the left half gets corner frame 1 or 3, and one in the right half
                    // gets 0 or 2. The arrow points from above when there is room, otherwise from
                    // below.
                    if (this.targetX <= GameCanvas.instance.screenWidth / 2) {
                        // Worked case: targetY 100, corner height 20, box height 38. Since
                        // 100-10=90 is at least 38, the arrow points from above, and
                        // boxY=100-38-10+1=53. The box then ends at 91, overlapping the 10 px
                        // arrow frame (90 to 100) by one pixel.
                        if (this.targetY - this.bubbleCorner.getHeight() / 2 >= bubbleH) {
                            this.cornerFrame = 1;
                            this.cornerAnchor = Graphics.BOTTOM | Graphics.LEFT;
                            this.boxY = (short) (this.targetY - this.boxHeight - this.bubbleCorner.getHeight() / 2 + 1);
                        } else {
                            this.cornerFrame = 3;
                            this.cornerAnchor = Graphics.TOP | Graphics.LEFT;
                            // Below the speaker, targetY moves down by half of the value at index
                            // 3 of the animator's frame rects. The box then starts
                            // cornerHeight/2-1 below it, overlapping the top-anchored arrow by one
                            // pixel.
                            this.targetY += fighter.animator.getFrameRects()[3] / 2;
                            this.boxY = (short) (this.targetY + this.bubbleCorner.getHeight() / 2 - 1);
                        }
                    } else if (this.targetY - this.bubbleCorner.getHeight() / 2 >= bubbleH) {
                        this.cornerFrame = 0;
                        this.cornerAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                        this.boxY = (short) (this.targetY - this.boxHeight - this.bubbleCorner.getHeight() / 2 + 1);
                    } else {
                        this.cornerFrame = 2;
                        this.cornerAnchor = Graphics.TOP | Graphics.RIGHT;
                        this.targetY += fighter.animator.getFrameRects()[3] / 2;
                        this.boxY = (short) (this.targetY + this.bubbleCorner.getHeight() / 2 - 1);
                    }
                    this.hasTarget = true;
                    if (this.mode == 0) {
                        // Bubble style 1 serves mode 0 and style 2 serves mode 1. Both get the
                        // arrow's anchor, while the bottom box passes 3.
                        this.bubble = new JumpBgRect(1, this.margin, this.boxY, this.boxWidth, this.boxHeight, this.cornerAnchor);
                    } else if (this.mode == 1) {
                        this.bubble = new JumpBgRect(2, this.margin, this.boxY, this.boxWidth, this.boxHeight, this.cornerAnchor);
                    }
                } else {
                    // The bottom box holds three lines plus 10 px and sits 3 px above the screen's
                    // bottom: with lineHeight 14 on a 320 px screen it is 52 high at y 265.
                    this.boxHeight = (short) (Utils.lineHeight * 3 + 10);
                    this.boxY = (short) (GameCanvas.instance.screenHeight - this.boxHeight - 3);
                    this.margin = 3;
                    this.boxWidth = (short) (GameCanvas.instance.screenWidth - (this.margin << 1));
                    this.hasTarget = false;
                    this.bubble = new JumpBgRect(1, this.margin, this.boxY, this.boxWidth, this.boxHeight, 3);
                }
                StringBuffer buffer = new StringBuffer();
                if (this.speakerName != null) {
                    // The speaker's name is wrapped in a "<0xffff00...>" tag ahead of the line,
                    // and addColoredText receives the combined string with "|" as its separator
                    // argument.
                    buffer.append(new StringBuffer().append("<0xffff00").append(this.speakerName).append(">: ").toString());
                }
                buffer.append(line);
                byte leftPad = 0;
                byte rightPad = 0;
                if (this.avatarImage != null) {
                    leftPad = rightPad = (byte) this.avatarImage.getWidth();
                }
                // The text area starts 5 px past the avatar and ends 5 px before the box's right
                // edge. With margin 15, avatar 40 and box width 210, it runs from x 60 with width
                // 160, ending at 220 inside the box edge at 225.
                this.textBox = new ItemScroller((byte) 3, this.margin + leftPad + 5, this.boxY, this.boxWidth - rightPad - 10, this.boxHeight, 5);
                this.textBox.addColoredText(buffer.toString(), "|", Graphics.TOP | Graphics.LEFT, 16448250, 1251875);
                // From here on paint and onKey handle mode 1 exactly like mode 0.
                this.mode = 0;
            } else {
                System.out.println("Trong lúc nói chuyện với nhau dung vi không!");
                dismiss();
            }
        } else if (this.mode == 2) {
            // Choices use the same bottom-box geometry as speech whose speaker is off screen.
            this.boxHeight = (short) (Utils.lineHeight * 3 + 10);
            this.boxY = (short) (GameCanvas.instance.screenHeight - this.boxHeight - 3);
            this.margin = 3;
            this.boxWidth = (short) (GameCanvas.instance.screenWidth - (this.margin << 1));
            if (lines != null) {
                // The menu is inset 5 px on every side of the box, with one row per lineHeight and
                // centered text.
                this.choiceBox = new ScrollMenu((byte) 0, this.margin + 5, this.boxY + 5, this.boxWidth - 10, this.boxHeight - 10, 0, Utils.lineHeight, Graphics.TOP | Graphics.HCENTER);
                this.choiceBox.addTexts(lines);
                this.mode = 2;
            } else {
                System.out.println("Lựa chọn nội dung vi không!");
                dismiss();
            }
            // The bubble is built even when lines is null; show then drops the dialog because
            // choiceBox stays null.
            this.bubble = new JumpBgRect(3, this.margin, this.boxY, this.boxWidth, this.boxHeight, 3);
        }
    }

    /**
     * Draws nothing but the bubble until the bubble reports finished. For speech it draws the
     * text, then the arrow, then the avatar, each over the one before; for choices it draws the
     * menu.
     */
    public static void paint(Graphics graphics) {
        if (instance != null) {
            ChatDialog dialog = instance;
            dialog.bubble.paint(graphics);
            if (dialog.bubble.isFinished()) {
                if (dialog.mode == 0) {
                    dialog.textBox.paint(graphics);
                    if (dialog.hasTarget) {
                        // Draws frame cornerFrame, half the image's width by half its height, at
                        // the speaker point with the stored anchor.
                        Utils.drawFrame(graphics, dialog.bubbleCorner, dialog.bubbleCorner.getWidth() / 2, dialog.bubbleCorner.getHeight() / 2, dialog.cornerFrame, dialog.targetX, dialog.targetY, dialog.cornerAnchor);
                    }
                    if (dialog.avatarImage != null) {
                        // The avatar is bottom-anchored, so its bottom rests 1 px above the
                        // box's lower edge.
                        graphics.drawImage(dialog.avatarImage, dialog.margin + 1, dialog.boxY + dialog.boxHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else if (dialog.mode == 2) {
                    dialog.choiceBox.paint(graphics);
                }
            }
        }
    }

    /**
     * Keys do nothing while the bubble is still animating. In speech mode only the left soft key,
     * 8 and 51 act: they go to the text box until it reports finished, and the next one dismisses.
     * In choice mode 6 and 1 move the cursor, and a confirm key records the selected text before
     * dismissing.
     */
    public static void onKey(int key) {
        if (instance != null) {
            ChatDialog dialog = instance;
            if (dialog.bubble.isFinished()) {
                if (dialog.mode == 0) {
                    if (key != KeyMap.softLeftCode && key != 8 && key != 51) {
                        return;
                    }
                    if (!dialog.textBox.isFinished()) {
                        dialog.textBox.onKeyPressed(key);
                        return;
                    }
                } else {
                    if (dialog.mode != 2) {
                        return;
                    }
                    if (key == 6 || key == 1) {
                        dialog.choiceBox.moveCursor(key, true);
                        return;
                    }
                    if (key != KeyMap.softLeftCode && key != 8 && key != 51) {
                        return;
                    }
                    if (GameCanvas.instance.gameScreen.scriptEngine != null) {
                        GameCanvas.instance.gameScreen.scriptEngine.recordChoice(dialog.choiceBox.selectedText());
                    }
                }
                dismiss();
            }
        }
    }

    /**
     * A new dialog replaces any open one without dismissing it, so the replaced dialog's script is
     * not advanced.
     */
    public static void show(byte mode, String[] lines) {
        ChatDialog dialog = new ChatDialog(mode, lines);
        EventRunner runner = GameCanvas.instance.gameScreen.scriptEngine;
        // The runner is linked only while runningLine is set, so dismiss reports back only to a
        // script whose line opened this dialog.
        if (runner != null && runner.runningLine) {
            dialog.script = runner;
        }
        // A dialog the constructor dismissed (no text, no choices) is not kept.
        if (dialog.textBox != null || dialog.choiceBox != null) {
            instance = dialog;
        }
    }

    /** A new or loaded game starts with no dialog left from the game before. */
    public static void clear() {
        instance = null;
    }

    public static boolean isShowing() {
        return instance != null;
    }

    /** The open dialog's mode (0 text, 2 choices), or -1 with none open. */
    public static byte getMode() {
        return instance != null ? instance.mode : -1;
    }

    private static void dismiss() {
        // Only a dialog that a script line opened reports 3, to that script's runner.
        if (instance != null && instance.script != null) {
            instance.script.advance(3);
        }
        instance = null;
    }

    /**
     * Leaves every field at its default; the static record helpers below need no instance.
     */
    public ChatDialog() {}

    /**
     * Opens the store named by buildRecordKey. Any exception is printed and null is returned, so
     * every caller checks for null before use.
     */
    private static RecordStoreWrapper openRecordStore(String part1, String part2, String part3, String part4, int index) {
        RecordStoreWrapper store = null;
        try {
            store = RecordStoreWrapper.openStoreWithMode(buildRecordKey(part1, part2, part3, part4, index), true, 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return store;
    }

    /**
     * Joins "dcn", part1, part2, part3 and index, with part3 replaced by "00" when it is null or
     * empty. For example ("A", "B", null, any, 3) gives "dcnAB003".
     */
    public static String buildRecordKey(String part1, String part2, String part3, String part4, int index) {
        if (part3 == null || part3.length() == 0) {
            part3 = "00";
        }
        if (part4 == null || part4.length() == 0) {
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("dcn").append(part1).append(part2).append(part3).append(index);
        return buffer.toString();
    }

    /**
     * Returns null when the store cannot be opened, is empty, or the read throws. Otherwise it
     * decodes record 1 into a new SaveData, and the finally block closes the store on every path
     * after it opens.
     */
    public static SaveData readRecord(String part1, String part2, String part3, String part4, int index) {
        RecordStoreWrapper store;
        if ((store = openRecordStore(part1, part2, part3, part4, index)) == null) {
            return null;
        }
        try {
            if (store.getRecordCount() == 0) {
                return null;
            }
            // The buffer is sized to record 1, and the stream is limited to the length readRecord
            // reports.
            byte[] data = new byte[store.getRecordSize(1)];
            int len = store.readRecord(1, data, 0);
            ByteArrayInputStream in = new ByteArrayInputStream(data, 0, len);
            DataInputStream dataIn = new DataInputStream(in);
            SaveData record = new SaveData();
            int version = dataIn.readInt();
            record.setVersion(version);
            // The remaining fields are present only for versions below the requested one
            if (version < index && data.length > 4) {
                record.setId(dataIn.readInt());
                record.setName(dataIn.readUTF());
                record.setRegion(dataIn.readUTF());
                record.setTitle(dataIn.readUTF());
                record.setLevel(dataIn.readInt());
                record.setNote(dataIn.readUTF());
                record.setSlotName(dataIn.readUTF());
                record.setFlagged(dataIn.readBoolean());
                record.setScore(dataIn.readInt());
                record.setTimestamp(dataIn.readLong());
            }
            in.close();
            dataIn.close();
            return record;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                store.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the version int, then the ten fields under the same version < index rule that
     * readRecord uses. A null string field makes writeUTF throw, which is printed, and nothing is
     * stored; the store is closed in every case.
     */
    public static void writeRecord(SaveData record, String part1, String part2, String part3, String part4, int index) {
        RecordStoreWrapper store;
        if ((store = openRecordStore(part1, part2, part3, part4, index)) != null) {
            try {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream dataOut;
                    (dataOut = new DataOutputStream(out)).writeInt(record.getVersion());
                    if (record.getVersion() < index) {
                        dataOut.writeInt(record.getId());
                        dataOut.writeUTF(record.getName());
                        dataOut.writeUTF(record.getRegion());
                        dataOut.writeUTF(record.getTitle());
                        dataOut.writeInt(record.getLevel());
                        dataOut.writeUTF(record.getNote());
                        dataOut.writeUTF(record.getSlotName());
                        dataOut.writeBoolean(record.isFlagged());
                        dataOut.writeInt(record.getScore());
                        dataOut.writeLong(record.getTimestamp());
                    }
                    byte[] data = out.toByteArray();
                    // An empty store gets the bytes through writeRecords; otherwise record 1, the
                    // one readRecord reads, is overwritten.
                    if (store.getRecordCount() == 0) {
                        store.writeRecords(data, 0, data.length);
                    } else {
                        store.writeRecord(1, data, 0, data.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    store.close();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
