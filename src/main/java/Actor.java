/**
 * A weapon: the stats of its row in GameData's weapon table. Gun is a gun and Player the
 * melee weapon; owner is the hero holding it, null while it is put away.
 */
public abstract class Actor extends Equipment {
    /** 1 melee (Player), 3 seven-shot fan, 5 special; anything else a plain gun. */
    public byte weaponType;
    /** Magazine size. */
    public short magazineSize;
    /**
     * Damage of one hit; recalcPower derives knockback from it.
     */
    public short hitPower;
    /**
     * Reach of an attack, read from the weapon table.
     */
    public short range;
    /** Spread steps: pairs (shots fired, spread) and a last spread, or one spread. */
    public byte[] spreadSteps;
    /** Reload time in ms. */
    public int reloadTime;
    /** Hero stance code (7-17); the attack plays at stance + 1. */
    public byte stance;
    /** Knock-back force of a hit. */
    public byte knockback;
    /** Costume set the hero wears with it, 0 none. */
    public byte costume;
    /** Attack sound. */
    public String attackSound;
    /** Frame in the HUD weapon strips. */
    public byte iconFrame;
    /**
     * Set by whoever equips the weapon; the constructor leaves it null.
     */
    public Hero owner;

    /**
     * Fills every stat from the parallel GameData weapon tables at the row whose idTable entry
     * equals itemId.
     */
    public Actor(int itemId) {
        super(itemId);
        this.kind = 0;
        this.description = Equipment.getName(itemId);
        // The same index is used for all the tables below, so they must stay aligned row for row.
        short index = GameData.indexOfShort(GameData.idTable, itemId);
        this.weaponType = GameData.weaponKinds[index];
        this.magazineSize = GameData.weaponWeights[index];
        this.hitPower = GameData.weaponPowers[index];
        this.range = GameData.weaponRanges[index];
        // A copy of its own, as upgrades change the steps in place.
        byte[] steps = GameData.weaponSpreads[index];
        this.spreadSteps = new byte[steps.length];
        System.arraycopy(steps, 0, this.spreadSteps, 0, steps.length);
        this.reloadTime = GameData.weaponDurations[index];
        this.stance = GameData.weaponElements[index];
        this.costume = GameData.weaponLevels[index];
        this.attackSound = GameData.weaponSounds[index];
        this.iconFrame = GameData.weaponIconFrames[index];
        // Run last so knockback matches the freshly loaded hitPower.
        this.recalcPower();
    }

    /** Runs every frame while the hero carries it. */
    public abstract void update();

    /** True while the attack key is held, false when it is let go. */
    public abstract void setFocused(boolean focused);

    /** The attack key: raise the weapon, then attack. */
    public abstract void trigger();

    /** The knock-back follows the power: a tenth of it. */
    public final void recalcPower() {
        // Integer division: a power of 35 gives a knock-back of 3, and any power below 10 gives 0;
        // call again whenever hitPower changes.
        this.knockback = (byte) (this.hitPower / 10);
    }
}
