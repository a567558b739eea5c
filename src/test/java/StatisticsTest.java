/*
 * Drives the running game through the Emulator helpers to check that wins update the statistics
 * and that the two record stores save and reload them whole. Each test first reaches the main menu
 * with toMenu, then empties the in-memory progress with clear. The sync helper calls the private
 * syncRecords and syncLastWins by reflection on the game thread: true saves and false loads. The
 * win helper records one result by calling recordScore and then shiftScores, in that order. The
 * static game field holds the canvas that the helpers and tests share.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Statistics (state 11) and the saved progress: record store "DOND" (syncRecords: flags, level
 * wins, highest and lowest wins of each mode, total, name) and "AMT" (syncLastWins: last ten wins).
 */
public class StatisticsTest {
    /**
     * Set by toMenu; formatThousands, statisticsPage and the reflective calls in sync all go
     * through it, so toMenu must run before anything else in a test.
     */
    private static GameCanvas game;

    @Test
    public void winOfAGameIsReadBackAfterANewLoad() throws Exception {
        toMenu();
        clear();
        // Saves the emptied progress, so the load later in this test can only see what this one
        // game adds.
        sync(true);
        Emulator.press(Emulator.FIRE);
        Emulator.enterName();
        Emulator.waitFor("state", 9, 10000);
        Object name = Emulator.get("playerName");
        // Skip the host's intro and the contestants to the board.
        for (int i = 0; i < 50 && GameCanvas.gamePhase != 2; i++) {
            if (GameCanvas.gamePhase == 0) {
                Emulator.press(Emulator.LEFT_SOFT);
            }
            Thread.sleep(100L);
        }
        // The end of a game: the player keeps box 1 holding £5,000 (prize 13); the result screen
        // records it.
        Emulator.set("keptPrize", 13, "keptBox", 1);
        Emulator.call("resetBoard");
        // Presses FIRE every 200 ms, at most 40 times (about 8 s), to move through the result
        // screens; the assert below fails if statistics (state 11) never comes up.
        for (int i = 0; i < 40 && GameCanvas.state != 11; i++) {
            Thread.sleep(200L);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(11, GameCanvas.state);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", 7, 5000);

        // Clearing before the load proves that the values checked below come from the stores and
        // not from fields left over from the game.
        clear();
        sync(false);
        Emulator.select(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", 11, 5000);
        assertEquals("£ 5,000", game.formatThousands("£ " + GameCanvas.totalPounds));
        assertEquals(0, GameCanvas.totalPence);
        // Box amounts are held in pence: 500000 pence is the £5,000 kept in box 1.
        assertEquals(500000, Emulator.get("highestBoxWin"));
        assertEquals(500000, Emulator.get("lowestBoxWin"));
        assertEquals(0, Emulator.get("highestDeal"));
        assertEquals(name, Emulator.get("playerName"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, game.statisticsPage);
        // On the chart page the newest win sits at index 9, in pounds: 500000 pence becomes 5000.
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 5000}, GameCanvas.lastWins);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("state", 7, 5000);
    }

    @Test
    public void totalHighestLowestAndChartFollowTheirRules() throws Exception {
        toMenu();
        clear();
        // Box kept: the first win sets highest and lowest, later ones only widen them.
        win(false, 500000);
        win(false, 25000);
        win(false, 60);
        assertEquals(500000, Emulator.get("highestBoxWin"));
        assertEquals(60, Emulator.get("lowestBoxWin"));
        // Pence under £1 collect apart and carry a pound at 100: 60p + 70p is £1.30.
        win(false, 70);
        // 5000 + 250 pounds from the first two wins, plus the pound carried from 130 pence, gives
        // 5251, with 30 pence left over.
        assertEquals(5251L, GameCanvas.totalPounds);
        assertEquals(30, GameCanvas.totalPence);
        // A deal counts in the deal's own highest and lowest only.
        win(true, 1234500);
        win(true, 7000);
        assertEquals(1234500, Emulator.get("highestDeal"));
        assertEquals(7000, Emulator.get("lowestDeal"));
        assertEquals(60, Emulator.get("lowestBoxWin"));
        // The deals add 12345 and 70 pounds: 5251 + 12345 + 70 = 17666.
        assertEquals(17666L, GameCanvas.totalPounds);
        // The chart keeps the last ten, newest last, in pounds (pence under £1).
        assertArrayEquals(new int[]{0, 0, 0, 0, 5000, 250, 60, 70, 12345, 70}, GameCanvas.lastWins);
    }

    @Test
    public void recordsKeepTheirLayoutAndLoadWhole() throws Exception {
        toMenu();
        clear();
        // This is the game's own array, so writing into it changes the game state, and the checks
        // after the reload read the same array.
        int[] levels = (int[]) Emulator.get("scoreTable");
        levels[0] = 120;
        levels[19] = 1000;
        Emulator.set("nameAccepted", true, "highestBoxWin", 300000, "lowestBoxWin", 5, "highestDeal", 2500000,
                "lowestDeal", 40000);
        GameCanvas.nameBuffer = "ADGJMPT";
        GameCanvas.totalPounds = 1234567L;
        GameCanvas.totalPence = 42;
        GameCanvas.lastWins[9] = 250000;
        sync(true);

        byte[] b = record("DOND");
        // 209 fixed bytes followed by the total in pounds as 7 decimal characters.
        assertEquals(209 + 7, b.length);
        assertEquals(1, b[0]);
        assertEquals(120, b[2]);
        assertEquals(120, b[2 + 4]);
        // Each level takes 8 bytes from offset 2, low byte first, so level 19 starts at 154; 1000
        // needs two bytes, and offset 6 repeats level 0's 120.
        assertEquals(1000, (b[2 + 19 * 8] & 0xFF) | (b[3 + 19 * 8] & 0xFF) << 8);
        assertEquals(5, b[170]);
        assertEquals(42, b[194]);
        assertEquals(7, b[196]);
        assertEquals(7, b[198]);
        assertEquals("ADGJMPT", new String(b, 200, 7));
        assertEquals(0, b[207]);
        assertEquals("1234567", new String(b, 209, 7));
        b = record("AMT");
        // Ten wins of 8 bytes each; the newest, index 9, starts at 9 × 8 = 72.
        assertEquals(80, b.length);
        assertEquals(250000, GameCanvas.readLong(b, 72));

        clear();
        sync(false);
        // The load restores every field, including nameAccepted and the name in both of its
        // places.
        assertEquals(Boolean.TRUE, Emulator.get("nameAccepted"));
        assertEquals(120, levels[0]);
        assertEquals(1000, levels[19]);
        assertEquals(300000, Emulator.get("highestBoxWin"));
        assertEquals(5, Emulator.get("lowestBoxWin"));
        assertEquals(2500000, Emulator.get("highestDeal"));
        assertEquals(40000, Emulator.get("lowestDeal"));
        assertEquals("ADGJMPT", Emulator.get("playerName"));
        assertEquals("ADGJMPT", GameCanvas.nameBuffer);
        assertEquals(1234567L, GameCanvas.totalPounds);
        assertEquals(42, GameCanvas.totalPence);
        assertEquals(250000, GameCanvas.lastWins[9]);
    }

    @Test
    public void formatThousandsPutsCommasBetweenGroupsOfThree() throws Exception {
        toMenu();
        assertEquals("£ 1,234", game.formatThousands("£ 1234"));
        assertEquals("£ 1,234,567", game.formatThousands("£ 1234567"));
        assertEquals("£ 123,456", game.formatThousands("£ 123456"));
        assertEquals("£ 123", game.formatThousands("£ 123"));
        // Only a run of digits is grouped, so an amount in pence such as "99P" comes back
        // unchanged.
        assertEquals("99P", game.formatThousands("99P"));
    }

    private static void toMenu() throws Exception {
        game = Emulator.canvas();
        // State 7 is the main menu; the menu is reached from anywhere else only when needed, and
        // the wait for offsetY 52 lets it settle before the first item is selected.
        if (GameCanvas.state != 7) {
            Emulator.toMainMenu(false);
        }
        Emulator.waitFor("offsetY", 52, 5000);
        Emulator.select(0);
    }

    /** One win of amountWon pence, as the result screen records it (recordScore, shiftScores). */
    private static void win(boolean deal, int pence) throws Exception {
        // Both fields must be set before recordScore reads them, and shiftScores then moves the
        // chart along.
        Emulator.set("wonByDeal", deal, "amountWon", pence);
        Emulator.call("recordScore");
        Emulator.call("shiftScores");
    }

    /** Empties what the game holds of the saved progress (the stores keep theirs). */
    private static void clear() throws Exception {
        // Resets only the game's copy; the record stores keep what was last saved until a later
        // sync(true).
        Emulator.set("nameAccepted", false, "highestBoxWin", 0, "lowestBoxWin", 0, "highestDeal", 0, "lowestDeal", 0,
                "playerName", "", "quizMode", false);
        GameCanvas.totalPounds = 0L;
        GameCanvas.totalPence = 0;
        Arrays.fill(GameCanvas.lastWins, 0);
        Arrays.fill((int[]) Emulator.get("scoreTable"), 0);
    }

    /** syncRecords and syncLastWins: false is the start-up's load step, true a save. */
    private static void sync(final boolean write) throws Exception {
        // Runs on the game thread, so the record-store calls happen where the game itself makes
        // them.
        Emulator.onGameThread(new Runnable() {
            public void run() {
                try {
                    for (String name : new String[]{"syncRecords", "syncLastWins"}) {
                        // getDeclaredMethod finds the private methods; setAccessible lets invoke
                        // reach them.
                        Method m = GameCanvas.class.getDeclaredMethod(name, boolean.class);
                        m.setAccessible(true);
                        m.invoke(game, write);
                    }
                } catch (Exception e) {
                    // Wraps checked failures, since Runnable.run cannot throw them.
                    throw new RuntimeException(e);
                }
            }
        });
    }


    /**
     * Opens an existing store without creating it, reads the first record the enumeration returns
     * and always closes the store, even when getRecord throws.
     */
    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }
}
