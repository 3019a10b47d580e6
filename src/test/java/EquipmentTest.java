/*
 * Builds equipment from ids after the game tables are loaded. Each id must yield the class its
 * table row calls for, with that row's stats, and id 0 must yield null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EquipmentTest {
    @Test
    public void idsGiveAGunAMeleeWeaponOrArmourWithTheirTableStats() throws Exception {
        Emulator.start();
        // createById takes its stats from these tables, so they must be loaded first.
        GameData.loadData();
        // weapon.txt row 1: pistol, kind 2, magazine 12, power 120, range 150, reload 1500 ms, ammo item 1.
        Equipment gun = Equipment.createById(1);
        assertTrue(gun instanceof Gun);
        Gun pistol = (Gun) gun;
        assertEquals(2, pistol.weaponType);
        assertEquals(12, pistol.magazineSize);
        assertEquals(120, pistol.hitPower);
        assertEquals(150, pistol.range);
        assertEquals(1500, pistol.reloadTime);
        assertEquals(1, pistol.ammoId);
        assertEquals("Súng lục", pistol.description);
        // Row 2: dagger, kind 1, power 200, range 24.
        Equipment melee = Equipment.createById(2);
        // The melee row comes back as a Player, not a Gun.
        assertTrue(melee instanceof Player);
        assertEquals(200, ((Player) melee).hitPower);
        assertEquals(24, ((Player) melee).range);
        // Armour row 101: leather, defence 3.
        Equipment armour = Equipment.createById(101);
        assertTrue(armour instanceof ShopItem);
        assertEquals(1, armour.kind);
        assertEquals(3, ((ShopItem) armour).getDefence());
        // Id 0 gives null instead of an object.
        assertNull(Equipment.createById(0));
    }
}
