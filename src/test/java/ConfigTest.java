/*
 * Reads the game's config and key files and checks Utils' text helpers. Missing keys, sections and
 * files give 0, false or null rather than failing, and section and table parsing keep to their own
 * bounds and keep empty cells.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigTest {
    @Test
    public void configAndKeysLoadFromTheirFiles() throws Exception {
        Emulator.start();
        GameConfig.load("/data/config.txt");
        assertEquals("g", GameConfig.rmsNames[0]);
        assertEquals(3, GameConfig.rmsCount);
        assertArrayEquals(new short[]{240, 320}, GameConfig.screenSize);
        KeyMap.loadKeys("/data/key.txt");
        // Key codes map to game codes: -5 gives 8 and 50 gives 1, while mapKeyAlt returns 52 just
        // as it came in.
        assertEquals(8, KeyMap.mapKey(-5));
        assertEquals(KeyMap.softLeftCode, KeyMap.mapKey(-21));
        assertEquals(1, KeyMap.mapKey(50));
        assertEquals(52, KeyMap.mapKeyAlt(52, false));
    }

    @Test
    public void missingKeysAndSectionsReadAsZeroFalseNull() throws Exception {
        Emulator.start();
        String text = "a=1\r\nlist=3,4\r\n";
        assertEquals(0, Utils.readInt(text, "b"));
        assertFalse(Utils.readBoolean(text, "b"));
        assertNull(Utils.readString(text, "b"));
        // A null text yields null instead of throwing.
        assertNull(Utils.readShorts(null, "list"));
        assertNull(Utils.extractSection(text, "s:", "sEnd"));
        assertNull(Utils.readText("/data/none.txt"));
    }

    @Test
    public void sectionsEndAtTheirOwnMarkerAndKeepEmptyCells() throws Exception {
        Emulator.start();
        // Two sections closed by the same "end": each reads up to the end after its own start.
        String text = "one:\nk=1,2\nend\ntwo:\nk=3\nfriend=4\nend\n";
        assertArrayEquals(new short[]{3}, Utils.parseShortTable(text, "two:", "end", "=")[0]);
        // The section has two rows, k=3 and friend=4, so the "end" inside "friend" does not close
        // it.
        assertEquals(2, Utils.parseShortTable(text, "two:", "end", "=").length);
        assertArrayEquals(new short[]{1, 2}, Utils.readShorts(Utils.extractSection(text, "one:", "end"), "k"));
        // Two tabs in a row leave an empty middle cell rather than being merged.
        String[][] rows = Utils.parseTable("t:\r\na\t\tc\r\ntEnd", "t:", "tEnd", null, "\t");
        assertArrayEquals(new String[]{"a", "", "c"}, rows[0]);
    }
}
