/*
 * Exercises the about pages, help pages and options screen on one shared game, started once with
 * sound on so the music track can be checked. Name order runs about, then help, then options. Each
 * test ends by waiting for state 7, the main menu, so the next one can open its entry from there.
 * The options test plants saved data on the game thread and reloads it from the record stores by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options, sound, help and about from the main menu and the pause menu, played with the keys. The
 * tests share one game and run in name order; each returns to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu(true);
        // The start-up with sound on starts the menu music.
        Emulator.waitFor("musicTrack", 3, 5000);
    }

    @Test
    public void aboutPagesStayInBoundsWithTheVersionOnLine1() throws Exception {
        Emulator.menuEntry(7);
        Emulator.waitFor("state", 14, 2000);
        String[] lines = (String[]) Emulator.get("aboutTextLines");
        assertEquals("VERSION 1.0.0", lines[1] + Emulator.get("version"));
        // Pages are 11 lines each, so last is the scroll of the final page: with 30 lines, (29 /
        // 11) * 11 = 22, giving scrolls 0, 11 and 22.
        int last = (lines.length - 1) / 11 * 11;
        // Presses RIGHT two more times than there are page steps, so the final presses check that
        // the scroll stays at last instead of wrapping.
        for (int i = 1; i <= last / 11 + 2; i++) {
            Emulator.press(Emulator.RIGHT);
            assertEquals(Math.min(11 * i, last), Emulator.get("aboutScroll"));
        }
        // One LEFT more than needed to reach 0 checks that the scroll does not go below zero.
        for (int i = 0; i <= last / 11 + 1; i++) {
            Emulator.press(Emulator.LEFT);
        }
        assertEquals(0, Emulator.get("aboutScroll"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("state", 7, 2000);
    }

    @Test
    public void helpPagesStayInBoundsAndBackReturnsToWhereHelpWasOpened() throws Exception {
        Emulator.menuEntry(6);
        Emulator.waitFor("state", 22, 2000);
        Emulator.press(Emulator.FIRE);
        assertEquals(23, Emulator.get("state"));
        // In state 23, RIGHT steps through five pages and wraps from page 4 to 0; LEFT from 0 then
        // wraps back to 4.
        int[] pages = {1, 2, 3, 4, 0};
        for (int page : pages) {
            Emulator.press(Emulator.RIGHT);
            assertEquals(page, Emulator.get("selectedRow"));
        }
        Emulator.press(Emulator.LEFT);
        assertEquals(4, Emulator.get("selectedRow"));
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
            // A page shows 14 lines, so the first line may go no further than the line count minus
            // 14, or 0 for shorter texts.
            int most = Math.max(0, ((String[]) Emulator.get("messageLines")).length - 14);
            assertTrue((Integer) Emulator.get("messageLine") <= most);
        }
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(24, Emulator.get("state"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(22, Emulator.get("state"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("state", 7, 2000);

        // From the pause menu of a box game, back returns to the pause menu on its help entry.
        Emulator.menuEntry(1);
        Emulator.waitFor("state", 17, 2000);
        Emulator.press("2345");
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("state", 9, 10000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gamePhase", 5, 2000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(22, Emulator.get("state"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(9, Emulator.get("state"));
        assertEquals(5, Emulator.get("gamePhase"));
        // Row 17 is two rows below the resume row 15, the help entry the test opened.
        assertEquals(17, Emulator.get("selectedRow"));
        // Main menu, yes.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("state", 7, 5000);
    }

    @Test
    public void optionsToggleTheSoundAndResetWipesSavedDataAfterYes() throws Exception {
        Emulator.menuEntry(5);
        Emulator.waitFor("state", 25, 2000);
        // Opening options with sound on plays track 9. Turning sound off sets musicTrack to -1,
        // and turning it on restores 9.
        assertEquals(9, Emulator.get("musicTrack"));
        Emulator.press(Emulator.FIRE);
        assertEquals(false, Emulator.get("audioEnabled"));
        assertEquals(-1, Emulator.get("musicTrack"));
        Emulator.press(Emulator.FIRE);
        assertEquals(true, Emulator.get("audioEnabled"));
        assertEquals(9, Emulator.get("musicTrack"));

        final int[] levels = (int[]) Emulator.get("scoreTable");
        // Plants a level score, a last win and a name, so the reset has data to wipe.
        Emulator.onGameThread(() -> {
            levels[0] = 12;
            GameCanvas.lastWins[0] = 500;
            GameCanvas.nameBuffer = "ANN";
        });
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(27, Emulator.get("state"));
        // LEFT_SOFT declines the reset confirmation (state 27) and leaves lastWins untouched. FIRE
        // then RIGHT_SOFT confirm it, and options comes back on row 10.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(25, Emulator.get("state"));
        assertEquals(500, GameCanvas.lastWins[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("state", 25, 3000);
        assertEquals(10, Emulator.get("selectedRow"));

        // What the stores "DOND" and "AMT" hold now replaces what is in memory.
        Emulator.onGameThread(() -> {
            // Memory is set to 7 first, so the zeros afterwards can only come from the stores.
            levels[0] = 7;
            GameCanvas.lastWins[0] = 7;
            try {
                for (String name : new String[]{"syncRecords", "syncLastWins"}) {
                    Method m = GameCanvas.class.getDeclaredMethod(name, boolean.class);
                    m.setAccessible(true);
                    m.invoke(Emulator.canvas(), false);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(0, levels[0]);
        assertEquals(0, GameCanvas.lastWins[0]);
        assertEquals("", Emulator.get("playerName"));
        assertEquals(false, Emulator.get("nameAccepted"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("state", 7, 2000);
    }
}
