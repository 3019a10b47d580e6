/*
 * Runs the game's online features against the stub server in a separate JVM, whose port is read
 * from the first line it prints. Tests run in name order because each builds on the last. a
 * creates and stores the account tester. b uploads a survival score under it and finds that score
 * first in the rank list. c makes the rank-list request fail and checks the game recovers. A
 * refused connection comes from a port freshly released by a closed ServerSocket, and payServer is
 * always set back to the stub's address afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online part against stubs/PayServer.java, started on a free port and set as the payServer
 * setting: the rank list of the survival menu, accounts through LoginScreen, the score upload from
 * the system menu, and a refused connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static Process server;
    private static String address;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // The stub is given port 0 and reports the port it bound as the last space-separated word
        // of its first output line. Its error stream is merged into the same stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PayServer.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        address = "127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
        Game.start();
        // Set after start and before any menu work, so every online request goes to the stub.
        GameConfig.payServer = address;
        Game.toFrontMenu();
        SaveManager.unlockMode((byte) 2);
        CheatForm.closeAiEnabled = true;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Front menu → survival → rank list, then waits for the answer. */
    private static void openRankList() throws Exception {
        Game.canvas.openMenu();
        Game.key(-5);
        Game.key(-2);
        Game.key(-2);
        Game.key(-5);
        Game.key(-2);
        Game.key(-5);
        waitForAnswer();
    }

    private static void waitForAnswer() throws Exception {
        // Polls every 50 ms, for about five seconds at most, until ScoreManager has no request
        // outstanding. Two frames then put the result on screen.
        for (int i = 0; i < 100 && ScoreManager.hasPendingCommand(); i++) {
            Thread.sleep(50);
        }
        Game.frames(2);
    }

    /** The current screen once it is of the given class (Display.setCurrent takes effect later). */
    private static Object shown(Class<?> type) throws Exception {
        // Display.setCurrent switches screens later, so up to 100 polls of 20 ms wait for the
        // expected class. If a screen of another class is still current, cast throws
        // ClassCastException.
        for (int i = 0; i < 100 && !type.isInstance(Main.display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return type.cast(Main.display.getCurrent());
    }

    private static LoginScreen login() throws Exception {
        return (LoginScreen) shown(LoginScreen.class);
    }

    private static void press(int code) throws Exception {
        LoginScreen screen = login();
        screen.keyPressed(code);
        // After a key, a request may run while a non-alert message shows. The loop waits, up to
        // five seconds, until the message clears or turns into an alert.
        for (int i = 0; i < 100 && screen.form.message != null && !screen.form.alert; i++) {
            Thread.sleep(50);
        }
    }

    /** Opens the focused field's text form, enters the text and confirms it. */
    private static void type(String text) throws Exception {
        press(-5);
        Form form = (Form) shown(InputForm.class);
        ((TextField) form.get(0)).setString(text);
        // okCommand is private to InputForm, so it is fetched by reflection and commandAction is
        // fired directly instead of through a soft key.
        Field ok = InputForm.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        ((CommandListener) form).commandAction((Command) ok.get(form), form);
    }

    @Test
    public void a_registerThenLogInAndEditTheProfile() throws Exception {
        openRankList();
        assertTrue(ScoreManager.isRankShown());
        // No score has reached this server yet, so the first list is empty.
        assertEquals(0, ScoreManager.getRankRows().length);
        // The left soft key leads from the rank list to LoginScreen. Three steps down reach the
        // new-account row.
        Game.key(-6);
        press(-2);
        press(-2);
        press(-2);
        press(-5); // new account
        type("tester");
        press(-2);
        type("123");
        press(-2);
        type("Tester");
        press(-2);
        type("0912345678");
        press(-2);
        press(-5);
        // A three-character password fails the 6 to 15 length rule. The box is closed, and three
        // steps back return to the password field.
        assertEquals("Chiều dài mật khẩu từ 6-15 ký tự", login().form.message);
        press(-5);
        press(-1);
        press(-1);
        press(-1);
        type("secret1");
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        // getAccount holds user, password, display name and phone, in that order.
        assertArrayEquals(new String[]{"tester", "secret1", "Tester", "0912345678"}, ScoreManager.getAccount());

        press(-2);
        // With the account deleted locally, the same name and password log in again, and the
        // profile comes back from the stub unchanged.
        press(-5); // delete the account here, then log in with it
        assertFalse(ScoreManager.isRegistered());
        type("tester");
        press(-2);
        type("secret1");
        press(-2);
        press(-5);
        assertArrayEquals(new String[]{"tester", "secret1", "Tester", "0912345678"}, ScoreManager.getAccount());

        press(-5); // edit the profile
        type("Ace");
        press(-2);
        press(-2);
        press(-5);
        assertEquals("Ace", ScoreManager.getAccount()[2]);
        // The gnet record starts with user, password and display name as consecutive UTF strings.
        // The phone that follows is not read.
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(SaveManager.readRecord("gnet")));
        assertEquals("tester", stored.readUTF());
        assertEquals("secret1", stored.readUTF());
        assertEquals("Ace", stored.readUTF());
        press(-7);
        // The right soft key leaves LoginScreen, and the game canvas must be the current screen
        // again.
        assertTrue(shown(GameCanvas.class) == Game.canvas);
    }

    @Test
    public void b_aSentScoreEndsTheRunAndShowsInTheRankList() throws Exception {
        Game.canvas.openMenu();
        Game.key(-5);
        Game.key(-2);
        Game.key(-2);
        Game.key(-5);
        Game.key(-5); // survival, new game
        Game.settle();
        ScoreManager.recordKill(GameData.enemyIds[2]); // as a dying enemy counts itself
        // This score is the value expected later in the stub's rank list.
        int score = ScoreManager.getScore();
        Game.openSystemMenu();
        // refused first: the run goes on with its score
        GameConfig.payServer = "127.0.0.1:" + closedPort();
        Game.key(-5);
        Game.key(-6);
        waitForAnswer();
        assertTrue(MessageBox.isShowing());
        Game.key(-6);
        assertEquals(GameCanvas.STATE_GAMEPLAY, GameCanvas.state);
        // Once its message box is closed, a failed upload leaves both play and the score as they
        // were.
        assertEquals(score, ScoreManager.getScore());

        GameConfig.payServer = address;
        Game.key(-5);
        Game.key(-6);
        waitForAnswer();
        // A successful upload ends the run: the game is back at the menu and the score is reset to
        // 0.
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
        assertEquals(0, ScoreManager.getScore());
        Game.key(-6);
        openRankList();
        // A rank row reads position, user, display name (changed to Ace in test a) and score.
        assertArrayEquals(new String[]{"1", "tester", "Ace", String.valueOf(score)}, ScoreManager.getRankRows()[0]);
    }

    @Test
    public void c_aRefusedRankListReportsAndReleasesTheKeys() throws Exception {
        openRankList();
        Game.key(-7); // back to the survival list
        // The closed port makes the request fail. The finally block restores payServer even if
        // waiting throws.
        GameConfig.payServer = "127.0.0.1:" + closedPort();
        try {
            Game.key(-5);
            waitForAnswer();
        } finally {
            GameConfig.payServer = address;
        }
        // The failure must leave no request pending, or the list would not take the confirm below.
        assertFalse(ScoreManager.hasPendingCommand());
        assertFalse(ScoreManager.isRankShown());
        assertTrue(MessageBox.isShowing());
        Game.key(-6);
        assertFalse(MessageBox.isShowing());
        Game.key(-5); // the list takes keys again: the rank list, answered this time
        waitForAnswer();
        assertTrue(ScoreManager.isRankShown());
    }

    private static int closedPort() throws Exception {
        // Binds a free port and closes it on return. Connecting there is then refused unless
        // something else takes the port meanwhile.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
