import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator's headless device, sharing classes with
 * the test, stops the canvas thread and lets the test run frames and press keys itself.
 */
public final class Game {
    public static GameCanvas canvas;
    private static Graphics screen;

    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        List<String> args = new ArrayList<>();
        args.add("--rms");
        args.add("memory");
        args.add("--appclassloader");
        args.add("system");
        args.add("Main");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        for (int i = 0; i < 100 && GameCanvas.instance == null; i++) {
            Thread.sleep(50);
        }
        canvas = GameCanvas.instance;
        canvas.stopThread();
        Thread.sleep(200);
        screen = Image.createImage(canvas.screenWidth, canvas.screenHeight).getGraphics();
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(screen);
        }
    }

    /** Presses and releases a raw key code, then runs a few frames. */
    public static void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(2);
    }

    /** Runs frames until the slides are over and the front menu shows, answering no to music. */
    public static void toFrontMenu() throws Exception {
        for (int i = 0; i < 400 && GameCanvas.state == GameCanvas.STATE_TITLE; i++) {
            frames(1);
            Thread.sleep(20);
        }
        if (GameCanvas.state == GameCanvas.STATE_PRESENTATION) {
            key(-7);
        }
        key(-5);
    }
}
