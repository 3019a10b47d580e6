/*
 * Boots the MIDlet inside MicroEmulator, then takes over its frame loop. start stops the canvas
 * thread, so from then on a frame runs only when a test calls frames, which paints into an
 * off-screen image. key and hold feed raw key codes between frames. settle, newGame and
 * toFrontMenu poll game state in loops that give up after a fixed count. All state is static and
 * shared by every test class in the same JVM.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator's headless device, sharing classes with
 * the test, stops the canvas thread and lets the test run frames and press keys itself.
 */
public final class Game {
    /**
     * Set once by start and driven by every helper. It stays null if the canvas never appeared.
     */
    public static GameCanvas canvas;
    private static Graphics screen;

    public static void start() throws Exception {
        Common common = Emulator.setUp("--appclassloader", "system", "Main");
        common.initMIDlet(true);
        // The MIDlet creates its canvas on another thread. Up to 100 polls of 50 ms, about five
        // seconds, wait for it.
        for (int i = 0; i < 100 && GameCanvas.instance == null; i++) {
            Thread.sleep(50);
        }
        canvas = GameCanvas.instance;
        // With the canvas thread stopped, paint calls from the test are the only frames. The sleep
        // gives that thread time to stop before the test paints.
        canvas.stopThread();
        Thread.sleep(200);
        // The paint target is an off-screen image of the canvas size, so frames draw nothing
        // visible.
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
        // One frame runs between press and release, so the game sees the key down for at least one
        // frame.
        frames(1);
        canvas.keyReleased(code);
        frames(2);
    }

    /** Holds a raw key down for n frames, then releases it. */
    public static void hold(int code, int n) {
        canvas.keyPressed(code);
        frames(n);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Runs frames until the scene is loaded and no script or box blocks play, answering every box. */
    public static void settle() throws Exception {
        // Waits up to 300 rounds, each one frame plus a 20 ms sleep, for the scene to be ready.
        // Five more frames then run before the check for blocking scripts.
        for (int i = 0; i < 300 && !GameScreen.isReadyToPlay(); i++) {
            frames(1);
            Thread.sleep(20);
        }
        frames(5);
        for (int i = 0; i < 300 && !GameScreen.isIdle(); i++) {
            frames(3);
            Thread.sleep(20);
            // Every chat or message box is answered with the confirm key so scripted events can
            // run to their end. The assertion below fails if play is still blocked after 300
            // rounds.
            if (ChatDialog.isShowing() || MessageBox.isShowing()) {
                key(-5);
            }
        }
        org.junit.Assert.assertTrue(GameScreen.isIdle());
    }

    /** From the front menu: story mode, new game, then play until scene 1's opening event is over. */
    public static void newGame() throws Exception {
        key(-5);
        key(-5);
        key(-5);
        // The loop ends when event 1 is in finishedEvents and play is idle, or after 1500 rounds.
        for (int i = 0; i < 1500 && !(GameScreen.isIdle() && Utils.contains(SaveManager.finishedEvents, 1)); i++) {
            if (ChatDialog.isShowing() || MessageBox.isShowing()) {
                key(-5);
            } else {
                frames(1);
                Thread.sleep(5);
            }
        }
        org.junit.Assert.assertTrue(GameScreen.isIdle());
    }

    /** In play: the left soft key opens the status hub, whose fourth entry is the system menu. */
    public static void openSystemMenu() {
        key(-6);
        key(-4);
        key(-4);
        key(-4);
        key(-5);
    }

    /** Runs frames until the slides are over and the front menu shows, answering no to music. */
    public static void toFrontMenu() throws Exception {
        for (int i = 0; i < 400 && GameCanvas.state == GameCanvas.STATE_TITLE; i++) {
            frames(1);
            Thread.sleep(20);
        }
        // The music question is answered only when the state shows it. One confirm press follows
        // either way.
        if (GameCanvas.state == GameCanvas.STATE_MUSIC_PROMPT) {
            key(-7);
        }
        key(-5);
    }
}
