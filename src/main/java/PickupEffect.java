/*
 * Tracks ground items in two lists: pending, filled by worker threads under lock, and items, which
 * only the game loop touches. updateAll first moves pending into items, then tests each item
 * against the hero's rect 1 and applies any pickup. paintAll draws the remaining items in map
 * coordinates. clear empties both lists, so items from a scene that was left vanish.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item lying on the ground: money {1, amount} or an item {2, itemId, count} dropped by a
 * killed enemy, a box or a script. spawn queues a GroundItemTask,
 * which picks a free spot beside the drop point on a TaskPool worker and hands the new item back
 * through addPending; updateAll takes it in on the game loop. The hero picks an item up by walking
 * over it; leaving the scene clears the ground.
 */
public final class PickupEffect {
    /** Half the side of the square the hero must touch to pick an item up. */
    private static final int REACH = 8;
    /** Guards pending, which worker threads fill while the game loop drains it. */
    private static byte[] lock = new byte[0];
    /**
     * Filled by addPending from worker threads; read and emptied only inside synchronized (lock).
     */
    private static Vector pending = new Vector();
    /**
     * Used only from the game loop, without the lock.
     */
    private static Vector items = new Vector();
    /**
     * Loaded on the first paint of a money item and kept for later paints.
     */
    private static Image moneyIcon;

    /**
     * data[0] is the kind (1 money, 2 item), data[1] the amount or item id, and data[2] the count
     * for items.
     */
    private short[] data;
    private short posX;
    private short posY;

    public PickupEffect(short[] data, short x, short y) {
        this.data = data;
        this.posX = x;
        this.posY = y;
    }

    /** Drops data at (x, y); with scatter the item lands at a random free spot up to 8 px away. */
    public static void spawn(short[] data, int x, int y, boolean scatter) {
        TaskPool.getInstance().enqueue(new GroundItemTask(data, x, y, scatter));
    }

    public static void addPending(PickupEffect item) {
        synchronized (lock) {
            pending.addElement(item);
        }
    }

    public static void updateAll() {
        synchronized (lock) {
            // The copy and removeAllElements share one lock hold, so an item added in between
            // cannot be lost.
            for (int i = 0; i < pending.size(); i++) {
                items.addElement(pending.elementAt(i));
            }
            pending.removeAllElements();
        }
        Hero hero = SaveManager.profile;
        // With no hero, the loop condition fails at once and items stay on the ground until a
        // later update.
        short[] body = hero != null ? hero.getRects(1) : null;
        // Runs backwards so that removeElementAt(i) does not skip the element after the removed
        // one.
        for (int i = items.size() - 1; body != null && i >= 0; i--) {
            PickupEffect item = (PickupEffect) items.elementAt(i);
            // The touch square is 16×16 around the item: an item at (100, 50) gives (92, 42, 16,
            // 16).
            if (GraphicsUtil.rectsOverlap(body, new short[]{(short) (item.posX - REACH), (short) (item.posY - REACH), REACH * 2, REACH * 2})) {
                // The item is removed before pickUp runs, so it cannot be collected twice.
                items.removeElementAt(i);
                item.pickUp();
            }
        }
    }

    private void pickUp() {
        String text = null;
        if (this.data[0] == 1) {
            // Money is added straight to teamMoney with no cap applied here.
            SaveManager.teamMoney += this.data[1];
            text = new StringBuffer("Tiền +").append(this.data[1]).toString();
        } else if (this.data[0] == 2) {
            ItemEffects.addItem(this.data[1], this.data[2]);
            short index = GameData.indexOfShort(GameData.itemIds, this.data[1]);
            // An item id missing from itemIds is still added to the inventory, but no message is
            // shown.
            if (index >= 0) {
                text = new StringBuffer(GameData.itemNames[index]).append(" +").append(this.data[2]).toString();
            }
        }
        if (text != null) {
            GameCanvas.instance.gameScreen.sceneScreen.addMessage(text, 0);
        }
    }

    /** Items hold map positions, so the view offset is undone for them and restored after. */
    public static void paintAll(Graphics g, int viewX, int viewY) {
        // With viewX 40, an item at map x 100 is drawn at screen x 60.
        g.translate(-viewX, -viewY);
        for (int i = 0; i < items.size(); i++) {
            PickupEffect item = (PickupEffect) items.elementAt(i);
            if (item.data[0] == 1) {
                moneyIcon = GraphicsUtil.loadImage(moneyIcon, "/sys/money.png", 2);
                if (moneyIcon != null) {
                    g.drawImage(moneyIcon, item.posX, item.posY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (item.data[0] == 2) {
                short index = GameData.indexOfShort(GameData.itemIds, item.data[1]);
                if (index >= 0) {
                    BaseScreen.drawIconAt(g, GameData.itemIcons[index], item.posX, item.posY, Graphics.HCENTER | Graphics.VCENTER, false);
                }
            }
        }
        g.translate(viewX, viewY);
    }

    /** Scene data places no items of its own: the ground of a newly loaded scene stays empty. */
    public static void load(short id) {
    }

    public static void clear() {
        synchronized (lock) {
            pending.removeAllElements();
        }
        // pending is emptied under the lock, while items is replaced by a fresh Vector.
        items = new Vector();
    }
}
