/*
 * Wraps a MIDP RecordStore in two kinds of instance. Ones built around an open RecordStore expose
 * its operations as Java methods. Ones built with an action code hold no store and act only
 * through evaluate: it reads arguments from a StackFrame's slots, pushes results, and returns 0
 * when it pushes nothing. The static block registers one action instance per code, in code order,
 * on a host created from dispatcher. It then loads a bundle from a resource stream against that
 * host and executes it. Exceptions in evaluate and in the static block are printed and swallowed,
 * so a failing action yields 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreWrapper
    implements Evaluator
{

    /**
     * Each code picks one case in evaluate and is fixed per instance at construction.
     */
    private static final int ActionOpen = 1;
    private static final int ActionSetRecord = 2;
    private static final int ActionNamedStore = 3;
    private static final int ActionOpenClose = 4;
    public static ConstantPool dispatcher;
    /**
     * Null for action instances, which are built by the int constructor.
     */
    private RecordStore store;
    /**
     * Stays 0 for store-wrapping instances, so evaluate on them reaches the default case and
     * returns 0.
     */
    private int commandType;

    private RecordStoreWrapper(int type)
    {
        commandType = type;
    }

    private RecordStoreWrapper(RecordStore recordStore)
    {
        store = recordStore;
    }

    public static RecordStoreWrapper openStore(String name, boolean create)
        throws RecordStoreException
    {
        return new RecordStoreWrapper(RecordStore.openRecordStore(name, create));
    }

    public static RecordStoreWrapper openStoreWithMode(String name, boolean create, int mode, boolean writable)
        throws RecordStoreException
    {
        // mode and writable are passed through as the RecordStore authorization mode and writable
        // flag.
        return new RecordStoreWrapper(RecordStore.openRecordStore(name, create, mode, writable));
    }

    private static RecordStoreWrapper openNamedStore(String name, String vendor, String suite)
        throws RecordStoreException
    {
        // Opens a store that belongs to another suite, identified by vendor and suite name.
        return new RecordStoreWrapper(RecordStore.openRecordStore(name, vendor, suite));
    }

    public final void close()
        throws RecordStoreException
    {
        store.closeRecordStore();
    }

    public static void deleteStore(String name)
        throws RecordStoreException
    {
        RecordStore.deleteRecordStore(name);
    }

    private void setStoreMode(int mode, boolean writable)
        throws RecordStoreException
    {
        store.setMode(mode, writable);
    }

    private static String[] listStores()
    {
        return RecordStore.listRecordStores();
    }

    private String getStoreName()
        throws RecordStoreException
    {
        return store.getName();
    }

    private int getStoreVersion()
        throws RecordStoreException
    {
        return store.getVersion();
    }

    public final int getRecordCount()
        throws RecordStoreException
    {
        return store.getNumRecords();
    }

    private int getStoreSize()
        throws RecordStoreException
    {
        return store.getSize();
    }

    private int getFreeSize()
        throws RecordStoreException
    {
        return store.getSizeAvailable();
    }

    private long getLastModified()
        throws RecordStoreException
    {
        return store.getLastModified();
    }

    private void addListener(RecordListener listener)
    {
        store.addRecordListener(listener);
    }

    private void removeListener(RecordListener listener)
    {
        store.removeRecordListener(listener);
    }

    private int getNextRecordId()
        throws RecordStoreException
    {
        return store.getNextRecordID();
    }

    public final int writeRecords(byte data[], int offset, int length)
        throws RecordStoreException
    {
        // Adds one record holding length bytes from offset and returns the id that the store
        // assigns to it.
        return store.addRecord(data, offset, length);
    }

    
    public final int evaluate(StackFrame frame, int argCount)
    {
        try
        {
        switch(commandType)
        {

        case ActionOpen: // 打开
        {
            // With one argument, slot 0 is a wrapper and its raw RecordStore is pushed. With two,
            // slot 0 is a raw RecordStore and slot 1 a record id. For example, a 3-byte record
            // pushes a stream and Integer 3 and returns 2, while a record with no data pushes
            // nothing and returns 0.
            if(argCount == 1)
                return frame.push(((RecordStoreWrapper)frame.getSlot(0)).store);
            RecordStore store = (RecordStore)frame.getSlot(0);
            byte record[] = store.getRecord(frame.getInt(1));
            if(record != null)
            {
                frame.push(new ByteArrayInputStream(record));
                frame.push(new Integer(record.length));
                return 2;
            }
            return 0;
        }

        case ActionSetRecord:
        {
            
            // Slot 0 is a raw RecordStore and slot 1 is null or a ByteArrayOutputStream. Two
            // arguments add a record and push its id; a third argument is the id of an existing
            // record to overwrite.
            RecordStore store = (RecordStore)frame.getSlot(0);
            
            if(frame.getSlot(1) == null)
            {
                if(argCount == 2)
                    return frame.push(new Integer(store.addRecord(null, 0, 0))); // 新增记录
                store.setRecord(frame.getInt(2), null, 0, 0);
                return 0;
            }
            ByteArrayOutputStream baos = (ByteArrayOutputStream)frame.getSlot(1);
            byte data[] = baos.toByteArray();
            if(argCount == 2) // 新增记录
                return frame.push(new Integer(store.addRecord(data, 0, data.length)));
            store.setRecord(frame.getInt(2), data, 0, data.length); // 覆盖记录
            return 0;
        }
        case ActionNamedStore: // 按名称读写整个存储
        
            try {
                // One argument, or two with a Boolean second, means read. Any other call replaces
                // the store's contents.
                String storeName = (String)frame.getSlot(0);
                RecordStoreWrapper rs = openStore(storeName, true);
                if(argCount != 1 && (argCount != 2 || !(frame.getSlot(1) instanceof Boolean))){
                    // The write path closes and deletes the store before checking the payload. A
                    // null payload therefore leaves the store deleted and returns 0.
                    rs.store.closeRecordStore();                    
                    RecordStore.deleteRecordStore(storeName);

                    Object payload = frame.getSlot(1);
                    if(payload == null) // 空载荷
                        return 0;
                    rs = openStore(storeName, true);
                    byte bytes[] = null; 
                    // A String is written as UTF-8, a ByteArrayOutputStream as its bytes, and
                    // anything else is cast to byte[]. Whatever the payload, the recreated store
                    // holds exactly one record.
                    if(payload instanceof String)
                        bytes = ((String)payload).getBytes("UTF-8");
                    else if(payload instanceof ByteArrayOutputStream)
                        bytes = ((ByteArrayOutputStream)payload).toByteArray();
                    else
                        bytes = (byte[])payload;
                    rs.writeRecords(bytes, 0, bytes.length);                                                      
                } else {
                    // Reads only the first record the unfiltered, unsorted enumeration yields. An
                    // empty store skips to the close below and returns 0.
                    RecordEnumeration re = rs.enumerate(null, null, false);
                    if(re.hasNextElement()){ // 有内容
                        byte bytes[] = rs.fetchRecord(re.nextRecordId());
                        // The store is closed before anything is pushed, so none of the returns
                        // below leave it open.
                        rs.store.closeRecordStore();
                        if(argCount == 2){
                            // With a Boolean argument, true pushes Integer 1 as a presence flag
                            // only, and false pushes the record as a stream. With one argument,
                            // the record is pushed as a UTF-8 String.
                            if(frame.getBoolean(1))
                                return frame.push(new Integer(1));
                            return frame.push(new ByteArrayInputStream(bytes));
                        } else {
                            return frame.push(new String(bytes, "UTF-8"));
                        }
                    }
                }
                rs.store.closeRecordStore();
            } catch(Exception exception1) {
                exception1.printStackTrace();
            }
            return 0;

        case ActionOpenClose:
            // A String opens or creates that store and pushes a new wrapper, the form that
            // ActionOpen's one-argument call unwraps. Any other slot value is cast to a wrapper
            // and its store is closed.
            Object recordOrPacket = frame.getSlot(0);
            if(recordOrPacket instanceof String) // 按名称打开
                return frame.push(openStore((String)recordOrPacket, true));
            ((RecordStoreWrapper)recordOrPacket).store.closeRecordStore(); // 关闭已打开的存储
            return 0;
            
        default:
            return 0;
        }
        } catch(Exception exception){
            exception.printStackTrace();
        }
        return 0;
            
    }

    private void deleteRecord(int id)
        throws RecordStoreException
    {
        store.deleteRecord(id);
    }

    public final int getRecordSize(int id)
        throws RecordStoreException
    {
        return store.getRecordSize(id);
    }

    public final int readRecord(int id, byte buffer[], int offset)
        throws RecordStoreException
    {
        // Copies as many record bytes as fit from offset and returns the count. For example, a
        // 10-byte record, an 8-byte buffer and offset 2 give n = 6. A record with no data returns
        // 0 and leaves the buffer unchanged.
        byte source[] = fetchRecord(id);
        if(source == null) // a record with no data
            return 0;
        int n = source.length;
        if(offset + n > buffer.length)
            n = buffer.length - offset;
        System.arraycopy(source, 0, buffer, offset, n);
        return n;
    }

    public final byte[] fetchRecord(int id)
        throws RecordStoreException
    {
        return store.getRecord(id);
    }

    public final void writeRecord(int id, byte data[], int offset, int length)
        throws RecordStoreException
    {
        store.setRecord(id, data, offset, length);
    }

    public final RecordEnumeration enumerate(RecordFilter filter, RecordComparator comparator, boolean flag)
        throws RecordStoreException
    {
        // flag is passed as the enumeration's keepUpdated argument.
        return store.enumerateRecords(filter, comparator, flag);
    }

    static 
    {
        // dispatcher is assigned before anything that can throw, so it is set even when loading
        // the bundle fails.
        dispatcher = new ConstantPool();
        ScriptHost host = dispatcher.createHost();
        host.putPair("", new RecordStoreWrapper(ActionOpen));
        host.putPair("", new RecordStoreWrapper(ActionSetRecord));
        host.putPair("", new RecordStoreWrapper(ActionNamedStore));
        host.putPair("", new RecordStoreWrapper(ActionOpenClose));
        try
        {
            InputStream stream = "".getClass().getResourceAsStream("");
            // The bundle is loaded against the host holding the four actions, and the stream is
            // closed before the bundle runs.
            ItemBundle bundle = FunctionProto.load(stream, host);
            stream.close();
            // Runs once, when the class is initialised, with null for the last three arguments.
            dispatcher.execute(bundle, null, null, null);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
