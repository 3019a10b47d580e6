/*
 * Boots the headless emulator that the game classes run in. start() runs setUp() at most once per
 * JVM behind a synchronized flag, and setUp() builds the emulator with --rms memory plus any
 * arguments a caller adds.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: sets up MicroEmulator's headless device once (fonts, images, in-memory RMS). */
public final class Emulator {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        setUp();
        // started is set only after setUp returns, so a setup that throws is tried again on the
        // next call.
        started = true;
    }

    /** The headless emulator with --rms memory and the given further arguments. */
    static Common setUp(String... more) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Headless keeps its emulator in a private field, so reflection reads it from a fresh
        // instance.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory"));
        args.addAll(Arrays.asList(more));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return common;
    }
}
