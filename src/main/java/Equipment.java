/*
 * Keeps the team's equipment in the shared teamEquips array and builds items from numeric ids.
 * createById picks Player, Gun or ShopItem from the id range and the weaponKinds table, and
 * appendTo grows teamEquips by one array copy each time. Lookups scan teamEquips and the hero's
 * weapons by itemId or uid. The static getters read names, descriptions and icons from GameData,
 * using weapon tables for ids up to 100 and armor tables above.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Equipment extends SaveManager implements Coded {
    /**
     * Per-instance number from SaveManager.allocateId, separate from itemId; findByUid matches on
     * this value, not on the item id.
     */
    public int uid = SaveManager.allocateId();
    public short itemId;
    public String description;
    public byte kind;


    public Equipment(int itemId) {
        // The id is narrowed to short, and getCode and containsId compare against this narrowed
        // value.
        this.itemId = (short) itemId;
    }

    public final short getCode() {
        return this.itemId;
    }


    public abstract void save(DataOutputStream out) throws IOException;


    public abstract void load(DataInputStream in) throws IOException;


    /**
     * With an id of 0 or below nothing is added, since createById returns null and append skips
     * it.
     */
    public static void addById(int id) {
        appendTo(createById(id));
    }


    /**
     * Ids 1 to 100 use idTable, where weaponKinds value 1 gives a Player and anything else a
     * Gun. Ids above 100 give a ShopItem. An id of 0 or below is logged and yields null, which
     * appendTo then ignores.
     */
    public static Equipment createById(int id) {
        Equipment item = null;
        if (id > 0) {
            if (id <= 100) {
                short index = GameData.indexOfShort(GameData.idTable, id);
                if (GameData.weaponKinds[index] == 1) {
                    item = new Player(id);
                } else {
                    item = new Gun(id);
                }
            } else {
                item = new ShopItem(id);
            }
        } else {
            System.out.println("Muốn sáng tạo trang bị đánh số sai lầm: " + id);
        }
        return item;
    }


    public static void appendTo(Equipment item) {
        teamEquips = append(teamEquips, item);
    }


    /**
     * Never changes items in place: it returns a new array one longer with eq last, so callers
     * must keep the result. A 3-element array becomes 4 with eq at index 3, a null array gives a
     * 1-element array, and a null eq returns items as passed.
     */
    public static Equipment[] append(Equipment[] items, Equipment eq) {
        if (eq != null) {
            if (items == null) {
                (items = new Equipment[1])[0] = eq;
            } else {
                Equipment[] array = new Equipment[items.length + 1];
                System.arraycopy(items, 0, array, 0, items.length);
                array[array.length - 1] = eq;
                items = array;
            }
        }
        return items;
    }


    public static boolean isOwned(int id) {
        if (!containsId(teamEquips, id)) {
            // Reached only when teamEquips has no match, so an item counts as owned if either
            // array holds its itemId.
            if (!containsId(SaveManager.profile.weapons, id)) {
                return false;
            }
        }
        return true;
    }


    public static boolean containsId(Equipment[] array, int id) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] != null && array[i].itemId == id) {
                return true;
            }
        }
        return false;
    }


    /**
     * Matches uid. Hero weapons are searched before teamEquips.
     */
    public static Equipment findByUid(int uid) {
        Equipment item;
        if ((item = findByUid(SaveManager.profile.weapons, uid)) == null) {
            item = findByUid(teamEquips, uid);
        }
        return item;
    }


    public static Equipment findByUid(Equipment[] array, int uid) {
        Equipment temp = null;
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] != null && array[i].uid == uid) {
                temp = array[i];
                break;
            }
        }
        return temp;
    }


    public static String getName(int id) {
        String name;
        // Unlike createById, ids of 0 or below also go to the weapon tables here, and ids from 101
        // up use bigIdTable.
        if (id <= 100) {
            short value = GameData.indexOfShort(GameData.idTable, id);
            name = GameData.weaponNames[value];
        } else {
            short value = GameData.indexOfShort(GameData.bigIdTable, id);
            name = GameData.armorNames[value];
        }
        return name;
    }


    public static String getDescription(int id) {
        String desc;
        if (id <= 100) {
            short index = GameData.indexOfShort(GameData.idTable, id);
            desc = GameData.weaponDescriptions[index];
        } else {
            short index = GameData.indexOfShort(GameData.bigIdTable, id);
            desc = GameData.armorDescriptions[index];
        }
        return desc;
    }


    public static byte[] getIconData(int id) {
        if (id <= 100) {
            short index = GameData.indexOfShort(GameData.idTable, id);
            return GameData.weaponIcons[index];
        }
        short index = GameData.indexOfShort(GameData.bigIdTable, id);
        return GameData.armorIcons[index];
    }


    /**
     * Kind-0 items must be Gun instances, or the cast throws.
     */
    public static short[] getFrames(Equipment eq) {
        // Returns usableAmmo only for kind 0 items whose weaponType is not 1, and null in every
        // other case, including a null item.
        if (eq != null && eq.kind == 0 && ((Actor) eq).weaponType != 1) {
            return ((Gun) eq).usableAmmo;
        }
        return null;
    }
}
