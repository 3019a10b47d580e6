/**
 * The team bag: SaveManager.teamItems holds one row {item id, count} per item held.
 */
public final class ItemEffects {

    /** How many of the item the team holds, 0 when none. */
    public static short countOf(int id) {
        int i = indexOf(id);
        return i >= 0 ? (short) SaveManager.teamItems[i][1] : 0;
    }

    /** Adds n of the item, making its row when it is new. */
    public static void addItem(int id, int n) {
        // An existing row is adjusted by n whatever its sign; a new item is added only for
        // positive n, so no zero-count row is created here.
        int i = indexOf(id);
        if (i >= 0) {
            SaveManager.teamItems[i][1] += n;
        } else if (n > 0) {
            // The new row is {id, n}, the {item id, count} layout that indexOf and countOf read.
            SaveManager.teamItems = Utils.append(SaveManager.teamItems, new int[]{id, n});
        }
    }

    /** Takes n of the item; the row goes when none is left. */
    public static void takeItem(int id, int n) {
        int i = indexOf(id);
        if (i >= 0) {
            SaveManager.teamItems[i][1] -= n;
            // Example: a row {7, 2} taken by 3 drops to -1, so the <= 0 test removes the row
            // instead of keeping a negative count.
            if (SaveManager.teamItems[i][1] <= 0) {
                SaveManager.teamItems = Utils.removeAt(SaveManager.teamItems, i);
            }
        }
    }

    /** Throws the item away, every one of it. */
    public static void discardItem(int id) {
        int i = indexOf(id);
        if (i >= 0) {
            SaveManager.teamItems = Utils.removeAt(SaveManager.teamItems, i);
        }
    }

    /**
     * Gives the hero the item's effect (GameData.consumableEffects {code, value}: 1 heal, 2
     * stamina, 3 buff seconds) and, with consume, uses one up. Nothing happens when none is held.
     */
    public static void useItem(int id, boolean consume) {
        // This check runs before the effect lookup, so an item that is not held neither gives an
        // effect nor is taken.
        if (countOf(id) <= 0) {
            return;
        }
        // The item's position in GameData.itemIds selects its row in consumableEffects. An id not
        // listed there, or a null row, gives no effect but is still consumed below.
        short index = GameData.indexOfShort(GameData.itemIds, id);
        short[] effect = index >= 0 ? GameData.consumableEffects[index] : null;
        if (effect != null) {
            if (effect[0] == 1) {
                SaveManager.profile.heal(effect[1]);
            } else if (effect[0] == 2) {
                SaveManager.profile.restoreStamina(effect[1]);
            } else if (effect[0] == 3) {
                SaveManager.profile.startBuff(effect[1]);
            }
        }
        if (consume) {
            takeItem(id, 1);
        }
    }

    private static int indexOf(int id) {
        // The null test is in the loop condition, so an unset bag gives -1 for every id and the
        // methods above treat the item as not held.
        for (int i = 0; SaveManager.teamItems != null && i < SaveManager.teamItems.length; i++) {
            if (SaveManager.teamItems[i][0] == id) {
                return i;
            }
        }
        return -1;
    }
}
