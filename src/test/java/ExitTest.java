/*
 * Opens the exit confirmation (state 15) from main-menu entry 8 twice. The left soft key declines,
 * and the MIDlet must still be alive. The right soft key accepts, and the test then reads
 * MicroEmulator's private destroyed flag by reflection until it turns true.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit from the main menu: no returns to the menu, yes ends the MIDlet (the last thing in this JVM). */
public class ExitTest {
    @Test
    public void yesEndsTheMidletThroughDestroyApp() throws Exception {
        Emulator.toMainMenu(false);
        Emulator.menuEntry(8);
        Emulator.waitFor("state", 15, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.menuEntry(8);
        Emulator.waitFor("state", 15, 2000);
        assertEquals(false, destroyed());
        Emulator.press(Emulator.RIGHT_SOFT);
        // Polls at most 200 times, 10 ms apart (about two seconds), because destruction may
        // complete after press returns.
        for (int i = 0; i < 200 && !destroyed(); i++) {
            Thread.sleep(10L);
        }
        assertEquals(true, destroyed());
    }

    /** MicroEmulator's MIDlet records notifyDestroyed, which GloftDOND.destroyApp calls. */
    private static boolean destroyed() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(GloftDOND.instance);
    }
}
