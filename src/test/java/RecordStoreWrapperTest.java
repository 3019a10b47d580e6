import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordStoreWrapperTest {
    @Test
    public void recordReadsBack() throws Exception {
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class },
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
        RecordStoreWrapper store = RecordStoreWrapper.openStore("t", true);
        int id = store.writeRecords(new byte[] { 9, 1, 2 }, 1, 2);
        byte[] buf = new byte[store.getRecordSize(id) + 1];
        assertEquals(2, store.readRecord(id, buf, 1));
        assertArrayEquals(new byte[] { 0, 1, 2 }, buf);
        store.writeRecord(id, new byte[] { 4, 5, 6 }, 0, 3);
        assertArrayEquals(new byte[] { 4, 5, 6 }, store.fetchRecord(id));
        store.close();
    }
}
