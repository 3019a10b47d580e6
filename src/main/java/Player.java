/*
 * Melee weapon whose damage comes from the owning hero's attack box rather than from shots.
 * trigger moves the hero between stance 3 and swing 4. update deals hits only while the hero's
 * action is 4. setFocused just sets autoRepeat. save and load write and read nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The melee weapon (weaponType 1). It hits with the hero's own attack box while the attack plays, and
 * the combo goes on past its repeat frames while the attack key stays held (autoRepeat).
 */
public final class Player extends Actor {
    /**
     * Written only by setFocused in this class.
     */
    public boolean autoRepeat;

    public Player(int itemId) {
        super(itemId);
    }

    /** During the attack, whatever the hero's attack box (rect 3) touches is hit, on due ticks. */
    public final void update() {
        // A weapon with no owner deals no damage.
        if (this.owner != null && this.owner.action == 4) {
            this.owner.hitWithAttackBox(this.hitPower, this.knockback);
        }
    }

    public final void setFocused(boolean focused) {
        this.autoRepeat = focused;
    }

    /** As the gun: from the ready stance (3) the swing (4) starts, otherwise the stance is taken. */
    public final void trigger() {
        // While the swing (4) is playing nothing changes, so a swing is never restarted midway.
        if (this.owner.action == 3) {
            this.owner.setPhase((byte) 4);
        } else if (this.owner.action != 4) {
            this.owner.setPhase((byte) 3);
        }
    }

    /** Nothing changes in play; the stats come from the table. */
    public final void save(DataOutputStream out) throws IOException {
    }

    public final void load(DataInputStream in) throws IOException {
    }
}
