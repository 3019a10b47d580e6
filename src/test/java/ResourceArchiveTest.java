/*
 * Builds a small archive in a temporary folder and checks that an entry starting in one part file
 * and ending in the next reads back whole. The index file, icon, is written by hand. It holds a
 * jzy tag, a byte, the part prefix d, an int 1, and one entry. That entry is the path's hashCode
 * as a string, the content length, a byte, and an int 8 matching d0's 8 leading bytes.
 * ResourceArchive is then loaded through a MIDletClassLoader over the compiled classes and the
 * folder, and its static open and readFile are called by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

public class ResourceArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entrySpansTwoPartFiles() throws Exception {
        Emulator.start();
        File dir = new File(tmp.getRoot(), "arc");
        dir.mkdirs();
        // These are 13 bytes: 2 go into d0 after the 8 filler bytes, and the other 11 fill d1.
        byte[] content = "hello archive".getBytes("UTF-8");
        // Part d0 holds 8 bytes of another entry, then the first 2 bytes; part d1 holds the rest.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "d0"))) {
            out.write(new byte[8]);
            out.write(content, 0, 2);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "d1"))) {
            out.write(content, 2, content.length - 2);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "icon")))) {
            out.write("jzy".getBytes("UTF-8"));
            out.writeByte(1);
            out.writeUTF("d");
            out.writeInt(1);
            // The key is the hashCode of the path without the leading slash that readFile is later
            // given.
            out.writeUTF(String.valueOf("arc/x.txt".hashCode()));
            out.writeInt(content.length);
            out.writeByte(0);
            out.writeInt(8);
        }
        // The archive opens its index through String.class, which only the emulator's MIDlet class
        // loader redirects to the application's resources.
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.addAppClassPath("target/classes");
        config.addAppClassPath(tmp.getRoot().getPath());
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        loader.configure(config, true);
        loader.disableClassPreporcessing(Injected.class);
        // MIDletResourceLoader's static classLoader is pointed at this loader so resource lookups
        // go through it.
        MIDletResourceLoader.classLoader = loader;
        // The class comes from this loader, not the test's, so its members are reached only by
        // reflection.
        Class<?> archive = loader.loadClass("ResourceArchive");
        assertTrue((Boolean) archive.getMethod("open", String.class).invoke(null, "/arc/icon"));
        Method readFile = archive.getMethod("readFile", String.class);
        assertArrayEquals(content, (byte[]) readFile.invoke(null, "/arc/x.txt"));
        // A path with no index entry gives null.
        assertNull(readFile.invoke(null, "/arc/missing.txt"));
    }
}
