/*
 * Armour item built from the item tables. The constructor sets kind 1 and the name, and reads the
 * defence value once. getDefence returns it, and save and load write and read nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Armour: ids above 100, worn in the hero's slot 2. Its defence is
 * taken off every hit the hero suffers.
 */
public final class ShopItem extends Equipment {
    private short defence;

    public ShopItem(int itemId) {
        super(itemId);
        this.kind = 1;
        this.description = Equipment.getName(itemId);
        // The index is used unchecked, so itemId must appear in bigIdTable.
        this.defence = GameData.armorDefense[GameData.indexOfShort(GameData.bigIdTable, itemId)];
    }

    /** The defence value. */
    public final short getDefence() {
        return this.defence;
    }

    /** Nothing changes in play; the defence comes from the table. */
    public final void save(DataOutputStream out) throws IOException {
    }

    public final void load(DataInputStream in) throws IOException {
    }
}
