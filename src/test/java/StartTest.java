/*
 * Runs the start-up from a fresh canvas. RIGHT_SOFT on state 5 leaves audioEnabled true, and '1'
 * takes state 6 to the main menu (state 7), where version reads 1.0.0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: the MIDlet runs the start-up screens in order and reaches the main menu. */
public class StartTest {
    @Test
    public void startUpReachesTheMainMenu() throws Exception {
        Emulator.canvas();
        Emulator.waitFor("state", 5, 30000);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(Boolean.TRUE, Emulator.get("audioEnabled"));
        Emulator.waitFor("state", 6, 5000);
        Emulator.press('1');
        Emulator.waitFor("state", 7, 5000);
        assertEquals("1.0.0", Emulator.get("version"));
    }
}
