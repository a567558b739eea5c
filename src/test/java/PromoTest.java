/*
 * Turns the promotional pages and list rows reached from main-menu entry 3, then follows a link.
 * The first test edits the shared urls table in place to show how pages and rows without a link
 * behave. A finally block restores every row so the link test sees the descriptor's values. The
 * last test registers a MicroEmulator message listener to catch the URL handed to platformRequest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The "more games" pages (main-menu entry 3) with the JAD's links; following a link ends the game,
 * so that test runs last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu(false);
    }

    private static void turn(int key, int... pages) throws InterruptedException {
        for (int page : pages) {
            Emulator.press(key);
            assertEquals(page, Emulator.get("promoPage"));
        }
    }

    @Test
    public void pagesAndListRowsTurnAndSkipWhatHasNoLink() throws Exception {
        Emulator.menuEntry(3);
        Emulator.waitFor("state", 13, 2000);
        assertEquals(0, Emulator.get("promoPage"));
        // Seven pages, 0 to 6, wrapping at both ends.
        turn(Emulator.RIGHT, 1, 2, 3, 4, 5, 6, 0);
        turn(Emulator.LEFT, 6, 5, 4, 3);
        // On page 3, DOWN steps through four rows and wraps to 0; UP then returns to row 3 for
        // FIRE.
        for (int item : new int[]{1, 2, 3, 0}) {
            Emulator.press(Emulator.DOWN);
            assertEquals(item, Emulator.get("promoRow"));
        }
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        // State 18 asks before following the link; LEFT_SOFT declines and returns with row 3 kept.
        assertEquals(18, Emulator.get("state"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(13, Emulator.get("state"));
        assertEquals(3, Emulator.get("promoRow"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("state", 7, 2000);

        // Pages and rows whose link the descriptor left out: "DEL" is skipped, "NOLINK" is shown
        // and offers nothing to follow.
        String[][] urls = (String[][]) Emulator.get("urls");
        // Rows are cloned because they are edited in place, and urls[3] is replaced outright, so
        // the outer array is restored slot by slot.
        String[][] saved = new String[urls.length][];
        for (int i = 0; i < urls.length; i++) {
            saved[i] = urls[i].clone();
        }
        try {
            urls[1][0] = "NOLINK";
            urls[3] = new String[]{"DEL", "DEL", "DEL", "DEL"};
            urls[4][0] = "DEL";
            urls[5][0] = "DEL";
            Emulator.menuEntry(3);
            Emulator.waitFor("state", 13, 2000);
            // Page 1's first row is NOLINK, so FIRE leaves state 13 as it was.
            turn(Emulator.RIGHT, 1);
            Emulator.press(Emulator.FIRE);
            assertEquals(13, Emulator.get("state"));
            // Page 3, all DEL, is skipped both ways, and so is page 5 once its first row is DEL.
            // On page 4 the cursor starts on row 1, and UP wraps past the DEL row to row 3.
            turn(Emulator.RIGHT, 2, 4);
            assertEquals(1, Emulator.get("promoRow"));
            Emulator.press(Emulator.UP);
            assertEquals(3, Emulator.get("promoRow"));
            turn(Emulator.RIGHT, 6, 0);
            turn(Emulator.LEFT, 6, 4, 2);
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor("state", 7, 2000);
        } finally {
            for (int i = 0; i < urls.length; i++) {
                urls[i] = saved[i];
            }
        }
    }

    @Test
    public void theChosenLinkGoesToPlatformRequestAndTheGameExits() throws Exception {
        final String[] shown = new String[1];
        Message.addListener((level, title, text, throwable) -> shown[0] = text);
        Emulator.menuEntry(3);
        Emulator.waitFor("state", 13, 2000);
        turn(Emulator.RIGHT, 1, 2, 3, 4);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(18, Emulator.get("state"));
        Emulator.press(Emulator.RIGHT_SOFT);
        // Accepting sets exitRequested, which ends the game; that is why this test must sort last.
        assertEquals(true, Emulator.get("exitRequested"));
        // Headless MicroEmulator reports the URL a MIDlet hands to platformRequest as a message.
        for (int i = 0; i < 200 && shown[0] == null; i++) {
            Thread.sleep(10L);
        }
        assertTrue(shown[0], shown[0].endsWith(": http://localhost/bs/mdpl"));
    }
}
