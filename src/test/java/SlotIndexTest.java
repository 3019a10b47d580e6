/*
 * Checks that SaveManager.loadSlots falls back to the ghand_bak record when the ghand store exists
 * but has no record. The backup is written in the index layout: nine pairs of UTF strings, then
 * four booleans.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SlotIndexTest {
    @Test
    public void damagedMainIndexIsReadFromTheBackup() throws Exception {
        Emulator.start();
        GameConfig.load("/data/config.txt");
        SaveManager.initSlots();
        // The backup index: slot 2 of the story mode saved, the endless mode open, the story passed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only entry 1 gets a name and a time; every other pair is written as two empty strings.
        for (int i = 0; i < 9; i++) {
            out.writeUTF(i == 1 ? "Rừng rậm" : "");
            out.writeUTF(i == 1 ? "12:30" : "");
        }
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(true);
        SaveManager.writeRecord("ghand_bak", bytes.toByteArray());
        // The main index store is there but its record is lost.
        SaveManager.writeRecord("ghand", new byte[]{1});
        // Deleting record 1 of the store just written leaves the store in place but empty, which
        // is the damage loadSlots must get past.
        RecordStore main = RecordStore.openRecordStore("ghand", false);
        main.deleteRecord(1);
        main.closeRecordStore();

        SaveManager.loadSlots();
        assertTrue(SaveManager.hasSlotData((byte) 0));
        assertFalse(SaveManager.hasSlotData((byte) 1));
        assertTrue(SaveManager.isModeAvailable((byte) 1));
        assertFalse(SaveManager.isModeAvailable((byte) 2));
        assertTrue(SaveManager.passUnlocked);
    }
}
