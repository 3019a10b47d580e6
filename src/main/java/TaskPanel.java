/*
 * Lists the accepted tasks in a scroll menu above a text panel and keeps the panel and the info
 * bar in step with the cursor. The constructor splits the space below the title between the two
 * and fills the menu from SaveManager.tasks in array order. It then calls refresh once, and every
 * cursor move calls it again. refresh looks the task up by the cursor index, so menu positions
 * must stay equal to task array indexes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Quest list (hub entry 2): the accepted tasks (SaveManager.tasks) by name, the description of
 * the selected one below and its state in the info bar. Keys 1 and 6 move, the right soft key
 * returns to the hub.
 */
public final class TaskPanel extends BaseScreen {
    private ScrollMenu list;
    private ItemScroller description;
    private int margin = 4;
    private int topY = 11;
    private int panelWidth;
    private int listHeight;
    private int textY;
    private int textHeight;

    public TaskPanel() {
        panelWidth = GameCanvas.instance.screenWidth - (margin << 1);
        int listY = topY + getTitleHeight() + 5;
        // The list takes half of the room below the title, the description the rest.
        int room = GameCanvas.instance.screenHeight - getInfoBarSpace() - 5 - listY;
        // Example: a title height of 20 puts listY at 36; with a 320-pixel screen and 30 pixels of
        // info bar, room is 249, listHeight 124, textY 165 and textHeight 120.
        listHeight = room / 2;
        textY = listY + listHeight + 5;
        textHeight = GameCanvas.instance.screenHeight - getInfoBarSpace() - 5 - textY;
        list = new ScrollMenu((byte) 1, margin + 12, listY, panelWidth - 24, listHeight - 5, 5, Utils.lineHeight + 10, 17);
        for (int i = 0; SaveManager.tasks != null && i < SaveManager.tasks.length; i++) {
            list.addItem(SaveManager.tasks[i].taskId, 0, 0, SaveManager.tasks[i].name, null, null);
        }
        description = new ItemScroller((byte) 2, margin, textY, panelWidth, textHeight, 5);
        refresh();
    }

    public final void render(Graphics g) {
        // The menu box stops 3 pixels above the description panel.
        paintMenuBox(g, margin, topY, panelWidth, textY - topY - 3);
        if (list.itemCount() > 0) {
            list.paint(g);
        } else {
            g.setColor(6456990);
            g.drawString("Không có nhiệm vụ", GameCanvas.instance.screenWidth / 2, topY + getTitleHeight() + 10, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(3491679);
        g.fillRect(margin, textY, panelWidth, textHeight);
        description.paint(g);
        // Title and info bar come last so they are drawn over the panels.
        drawTitle(g);
        drawInfoBar(g, (byte) 2);
    }

    public final void onKey(int keyCode) {
        if (keyCode == 1 || keyCode == 6) {
            list.moveCursor(keyCode, true);
            refresh();
        } else if (keyCode == KeyMap.softRightCode) {
            setScreen((byte) 5);
        }
    }

    /** Show the selected task's description and state. */
    private void refresh() {
        description.clear();
        infoLabel.setText("");
        if (list.itemCount() > 0) {
            // The cursor indexes SaveManager.tasks directly because the items were added in array
            // order.
            Task task = SaveManager.tasks[list.getCursor()];
            description.addText(task.description, "|", Graphics.TOP | Graphics.LEFT);
            // States are looked up by the task's own index, not its list position; 4 and 3 pick
            // their own labels and every other value the third one.
            byte state = SaveManager.taskStates[task.index];
            infoLabel.setText(state == 4 ? "Đã hoàn thành" : state == 3 ? "Có thể hoàn thành" : "Đang tiến hành");
        }
    }
}
