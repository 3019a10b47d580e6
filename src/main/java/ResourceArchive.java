/*
 * Reads files packed into numbered part resources, using an index that open loads into static
 * fields. For each entry, open records its size, its first part number and its byte offset into
 * that part, keyed by the entry name. readFile joins bytes across consecutive parts until the size
 * is met, and exists checks the same index. open must run first: before it, readFile returns null
 * and exists returns false.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceArchive {
    private static String archiveName;
    private static String basePath;
    private static int fileCount;
    private static int[] fileSizes;
    private static short[] fileParts;
    private static int[] fileOffsets;
    private static Hashtable fileIndex;

    public static boolean open(String path) {
        InputStream resourceAsStream;
        if ((resourceAsStream = path.getClass().getResourceAsStream(path)) == null) {
            return false;
        }
        DataInputStream stream = new DataInputStream(resourceAsStream);
        byte[] magic = new byte[3];
        try {
            stream.read(magic);
            fileIndex = new Hashtable();
            // The header is "jzy" followed by version 1. Any other header leaves the index empty,
            // yet open still returns true; false means the resource is missing or fails to read.
            if ("jzy".equals(new String(magic)) && 1 == stream.readByte()) {
                archiveName = stream.readUTF();
                fileSizes = new int[fileCount = stream.readInt()];
                fileParts = new short[fileCount];
                fileOffsets = new int[fileCount];
                for (int i = 0; i < fileCount; i++) {
                    String name = stream.readUTF();
                    fileSizes[i] = stream.readInt();
                    // The part number is read as an unsigned byte, so it ranges from 0 to 255.
                    fileParts[i] = (short) (stream.readByte() & 0xff);
                    fileOffsets[i] = stream.readInt();
                    fileIndex.put(name, new Integer(i));
                }
                // Part resources are looked up in the same directory as the index resource.
                basePath = path.substring(0, path.lastIndexOf('/'));
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            try { stream.close(); } catch (IOException closeError) { }
            return false;
        }
        return true;
    }

    public static synchronized byte[] readFile(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            // Entries are keyed by the decimal string of the path's hashCode, after dropping one
            // leading slash. An unknown path yields a null Integer, whose intValue throws, and the
            // catch turns that into null.
            int idx = ((Integer) fileIndex.get(String.valueOf(path.hashCode()))).intValue();
            short part = fileParts[idx];
            int remaining = fileSizes[idx];
            int partIndex = 0;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            while (remaining > 0) {
                String partPath;
                byte[] data;
                // A part resource is named basePath + "/" + archiveName + the part number.
                if ((data = Utils.loadBytes(partPath = new StringBuffer(String.valueOf(basePath)).append("/").append(archiveName).append(part + partIndex).toString(), false)) == null) {
                    System.out.println(new StringBuffer("Load file: ").append(partPath).append(" lỗi").toString());
                    return null;
                }
                // Only the first part is read from the entry's offset. Later parts start at byte
                // 0. For example, a 5000-byte entry at offset 3000 in a 4096-byte part takes 1096
                // bytes, then up to 3904 from the next part.
                if (partIndex == 0) {
                    int count = remaining <= data.length - fileOffsets[idx] ? remaining : data.length - fileOffsets[idx];
                    stream.write(data, fileOffsets[idx], count);
                    remaining -= count;
                } else {
                    int count = remaining <= data.length ? remaining : data.length;
                    stream.write(data, 0, count);
                    remaining -= count;
                }
                partIndex++;
            }
            return stream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean exists(String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (fileIndex != null && fileIndex.containsKey(String.valueOf(path.hashCode()))) {
            return true;
        }
        return false;
    }

    public static byte[] emptyBytes() {
        return null;
    }
}
