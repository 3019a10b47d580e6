/*
 * Drives the running game from its front menu with key presses to check the debug keys and the
 * cheat form. '*' toggles debug only once GameConfig.alowDebug is set, and '#' opens the form. A
 * typed code is confirmed by invoking the form's private confirm command. Both tests share one
 * game and CheatForm's static flags.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 10: the debug keys and the cheat form, from the front menu of the running game. */
public class CheatFormTest {
    @BeforeClass
    public static void startAtFrontMenu() throws Exception {
        Game.start();
        Game.toFrontMenu();
    }

    /**
     * The short sleep lets a display switch caused by a key take effect before the current screen
     * is read.
     */
    private static Displayable current() throws Exception {
        Thread.sleep(100);
        return Main.display.getCurrent();
    }

    /** '#' opens the form; the code is typed and confirmed. */
    private static void enter(String code) throws Exception {
        Game.key(35);
        CheatForm form = (CheatForm) current();
        ((TextField) form.get(0)).setString(code);
        // The confirm command is a private field, so reflection fetches it and commandAction is
        // called as a press would call it.
        Field confirm = CheatForm.class.getDeclaredField("confirmCommand");
        confirm.setAccessible(true);
        form.commandAction((Command) confirm.get(form), form);
        assertSame(Game.canvas, current());
    }

    @Test
    public void debugKeysNeedAlowDebugAndAllmodeOpensALockedMode() throws Exception {
        assertFalse(GameConfig.alowDebug);
        Game.key(42);
        Game.key(35);
        assertFalse(GameConfig.debug);
        assertSame(Game.canvas, current());

        // -2 moves the menu cursor down a row and -5 picks that mode, which is still locked, so a
        // message box shows instead of a sub menu.
        Game.key(-2);
        Game.key(-5);
        assertTrue(MessageBox.isShowing());
        Game.key(-5);
        assertEquals(MenuScreen.STATE_MAIN, MenuScreen.getState(Game.canvas.menuScreen));

        GameConfig.alowDebug = true;
        Game.key(42);
        assertTrue(GameConfig.debug);
        Game.key(42);
        assertFalse(GameConfig.debug);
        enter("allmode");
        // The cursor has stayed on that row, so the same -5 that met the box before now reaches
        // the sub menu. The -7 after it backs out again.
        Game.key(-5);
        assertEquals(MenuScreen.STATE_SUB, MenuScreen.getState(Game.canvas.menuScreen));
        Game.key(-7);
    }

    @Test
    public void unknownCodeChangesNothing() throws Exception {
        GameConfig.alowDebug = true;
        boolean[] before = {CheatForm.noLimitEnabled, CheatForm.allModeEnabled, CheatForm.closeAiEnabled,
                CheatForm.godEnabled, CheatForm.killEnabled, CheatForm.freeEnabled, CheatForm.fpsEnabled};
        enter("allmodes");
        boolean[] after = {CheatForm.noLimitEnabled, CheatForm.allModeEnabled, CheatForm.closeAiEnabled,
                CheatForm.godEnabled, CheatForm.killEnabled, CheatForm.freeEnabled, CheatForm.fpsEnabled};
        assertArrayEquals(before, after);
        // Because no code ran, the team's equipment and item arrays stay unset.
        assertNull(SaveManager.teamEquips);
        assertNull(SaveManager.teamItems);
    }
}
