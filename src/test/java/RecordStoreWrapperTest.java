/*
 * Exercises RecordStoreWrapper on MicroEmulator's in-memory record stores, with no emulator
 * running. Before each test, a proxy MicroEmulator answers getRecordStoreManager with this
 * instance's MemoryRecordStoreManager and returns null for every other call. One test covers
 * offset writes and reads, overwrites and an empty record. The other runs the wrapper as a script
 * operation and checks that it closes the store it read.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class RecordStoreWrapperTest {
    private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();

    @Before
    public void memoryStores() {
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class },
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
    }

    @Test
    public void recordReadsBack() throws Exception {
        RecordStoreWrapper store = RecordStoreWrapper.openStore("t", true);
        // Stores 2 bytes starting at offset 1, so the leading 9 is left out and the record size is
        // 2.
        int id = store.writeRecords(new byte[] { 9, 1, 2 }, 1, 2);
        byte[] buf = new byte[store.getRecordSize(id) + 1];
        // Reading at offset 1 into the three-byte buffer fills indexes 1 and 2 and leaves index 0
        // at 0.
        assertEquals(2, store.readRecord(id, buf, 1));
        assertArrayEquals(new byte[] { 0, 1, 2 }, buf);
        store.writeRecord(id, new byte[] { 4, 5, 6 }, 0, 3);
        assertArrayEquals(new byte[] { 4, 5, 6 }, store.fetchRecord(id));
        // A null array with length 0 makes an empty record, which reads back as 0 bytes.
        assertEquals(0, store.readRecord(store.writeRecords(null, 0, 0), buf, 0));
        store.close();
    }

    @Test
    public void readingANamedStoreClosesIt() throws Exception {
        RecordStoreWrapper store = RecordStoreWrapper.openStore("named", true);
        store.writeRecords("hi".getBytes("UTF-8"), 0, 2);
        store.close();
        // The int constructor is private. evaluate is given a frame holding the pushed store name
        // and slot 1, where the text must land.
        Constructor<RecordStoreWrapper> make = RecordStoreWrapper.class.getDeclaredConstructor(int.class);
        make.setAccessible(true);
        StackFrame frame = new StackFrame(new ExecState(new ConstantPool(), null));
        frame.push("named");
        assertEquals(1, make.newInstance(3).evaluate(frame, 1)); // read the whole store as text
        assertEquals("hi", frame.getSlot(1));
        // recordStores is the manager's private table of stores by name. The store found there
        // must be closed after the read.
        Field stores = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
        stores.setAccessible(true);
        assertFalse(((RecordStoreImpl) ((Hashtable<?, ?>) stores.get(rms)).get("named")).isOpen());
    }
}
