/*
 * Lays the world map out in a menu box between the title and the info bar, reading the place
 * tables that SceneScreen filled. The constructor sizes the panel, remembers the current scene id
 * and puts the cursor on it. render draws links, area rects, markers, the cursor frame and names
 * in that order under a clip. onKey moves the cursor and refreshes the info bar text.
 */
import javax.microedition.lcdui.Graphics;

/**
 * World map (screen 10) drawn from the uimap table of /data/scene.txt (SceneScreen.ui*): one place
 * per row, id = scene id, then name, ids of the linked places (drawn as lines; 0 = none), an
 * optional area rect x,y,w,h (0 = none) and the marker position x,y. Coordinates are relative to
 * the map panel. The place of the current scene blinks; keys 1/2 and 5/6 step through the places
 * (their names show in the info bar) and the right soft key closes the map.
 */
public final class MapScreen extends BaseScreen {
    private int panelX = 4;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int cursor;
    private short hereId;

    public MapScreen() {
        panelY = getTitleHeight() + 2;
        panelWidth = GameCanvas.instance.screenWidth - (panelX << 1);
        panelHeight = GameCanvas.instance.screenHeight - panelY - getInfoBarSpace() - 5;
        // hereId is read once, so the blinking place stays fixed while the map is open.
        hereId = GameCanvas.instance.gameScreen.sceneScreen.getSceneId();
        // The cursor starts on the current place.
        for (int i = 0; SceneScreen.uiIds != null && i < SceneScreen.uiIds.length; i++) {
            // With no match the cursor stays at 0; if an id repeats, the last match wins.
            if (SceneScreen.uiIds[i] == hereId) {
                cursor = i;
            }
        }
        refresh();
    }

    public final void render(Graphics g) {
        paintMenuBox(g, panelX, panelY, panelWidth, panelHeight);
        int count = SceneScreen.uiIds != null ? SceneScreen.uiIds.length : 0;
        GraphicsUtil.pushClip(g, panelX, panelY, panelWidth, panelHeight);
        // Links first, so markers and names lie on top of them.
        g.setColor(6456990);
        for (int i = 0; i < count; i++) {
            for (int k = 0; SceneScreen.uiConnects[i] != null && k < SceneScreen.uiConnects[i].length; k++) {
                // Each link is looked up by id, so a 0 or an id with no row is skipped, and a pair
                // listed in both directions is drawn twice over the same line.
                int j = indexOf(SceneScreen.uiConnects[i][k]);
                if (j >= 0) {
                    g.drawLine(markerX(i), markerY(i), markerX(j), markerY(j));
                }
            }
        }
        for (int i = 0; i < count; i++) {
            short[] rect = SceneScreen.uiRects[i];
            if (rect != null && rect.length >= 4) {
                g.setColor(i == cursor ? 12779331 : 6123136);
                GraphicsUtil.drawRectFrame(g, panelX + rect[0], panelY + rect[1], rect[2], rect[3]);
            }
            // The current place blinks red; the others are drawn in the panel colour.
            boolean here = SceneScreen.uiIds[i] == hereId;
            // Any blinkPhase other than 0 skips the fill, so the current marker vanishes on
            // alternate phases.
            if (!here || GameCanvas.instance.blinkPhase == 0) {
                g.setColor(here ? 16711680 : 10274526);
                // The 7 px square runs from 3 px before to 3 px after the position, so it is
                // centred; the 11 px cursor frame likewise reaches 5 px each side.
                g.fillRect(markerX(i) - 3, markerY(i) - 3, 7, 7);
            }
            if (i == cursor) {
                g.setColor(16777215);
                GraphicsUtil.drawRectFrame(g, markerX(i) - 5, markerY(i) - 5, 11, 11);
            }
            GraphicsUtil.drawTextColored(g, SceneScreen.uiNames[i], markerX(i), markerY(i) + 6, i == cursor ? 16777215 : 6456990, 0, Graphics.TOP | Graphics.HCENTER);
        }
        GraphicsUtil.popClip(g);
        drawTitle(g);
        drawInfoBar(g, (byte) 2);
    }

    public final void onKey(int keyCode) {
        int count = SceneScreen.uiIds != null ? SceneScreen.uiIds.length : 0;
        if (count > 0 && (keyCode == 1 || keyCode == 2 || keyCode == 5 || keyCode == 6)) {
            // Keys 1/2 and 5/6 all go to stepIndex with the last index, count - 1; with no places
            // the keys do nothing.
            cursor = GraphicsUtil.stepIndex(cursor, count - 1, keyCode, true);
            refresh();
        } else if (keyCode == KeyMap.softRightCode) {
            leaveScreen();
        }
    }

    private void refresh() {
        infoLabel.setText(SceneScreen.uiNames != null && cursor < SceneScreen.uiNames.length ? SceneScreen.uiNames[cursor] : "");
    }

    private static int indexOf(int id) {
        // An id of 0 means no link, so it returns -1 at once without scanning.
        for (int i = 0; id != 0 && i < SceneScreen.uiIds.length; i++) {
            if (SceneScreen.uiIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private int markerX(int i) {
        return panelX + SceneScreen.uiPositions[i][0];
    }

    private int markerY(int i) {
        return panelY + SceneScreen.uiPositions[i][1];
    }
}
