/*
 * Plays the game through the emulator as a player would. Tests read and set GameCanvas fields by
 * name to wait on its state machine and to set up boards. play runs one whole game by polling
 * gamePhase and callStep and pressing the key each step needs. It then checks how many boxes were
 * opened by each call and which win was recorded. The other tests set up the offer calculation and
 * the board cursor directly on the game thread. All tests in the class share one running game, so
 * each one ends back on the main menu (state 7) for the next.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The box game: main-menu entry 1, name entry, loading and the game played by key presses to a
 * deal and to the last box, with the win recorded; then the offer rule, the round counts and the
 * board cursor.
 */
public class BoxGameTest {
    /**
     * Static, so only the first test in the JVM goes through the start-up screens; later tests
     * only wait for the main menu.
     */
    private static boolean started = false;

    @Test
    public void aDealTakenIsRecorded() throws Exception {
        int won = play(true, false);
        assertEquals(won, stored("DOND", 178)); // highest deal
        // AMT holds won / 100 when won is 100 or more and won itself below that: 250 gives 2,
        // while 50 gives 50.
        assertEquals(won >= 100 ? won / 100 : won, stored("AMT", 72)); // newest of the last ten wins
    }

    /** Refuses every offer: the rounds open 5, 3, 3, 3, 3 and 3 boxes, then keep or swap. */
    @Test
    public void noDealPlaysEveryRoundToTheLastBox() throws Exception {
        int won = play(false, false);
        assertEquals(won, stored("DOND", 162)); // highest box won
        assertEquals(won >= 100 ? won / 100 : won, stored("AMT", 72));
    }

    /** Quitting while the host reacts to a No Deal: the next game's first offer waits for the player. */
    @Test
    public void nextGameAfterQuittingDuringNoDealWaitsForTheChoice() throws Exception {
        // This returns as soon as the first offer shows (callStep 8), leaving the game mid-call.
        play(false, true);
        Emulator.press(Emulator.FIRE); // No Deal
        Emulator.waitFor("callStep", 9, 5000); // the host reacts
        Emulator.quit(Emulator.RIGHT_SOFT);
        play(false, true);
        Thread.sleep(1000L);
        // After a second the second game still shows its offer at step 8, so no choice was carried
        // over from the quit game.
        assertEquals("8", at("callStep"));
        Emulator.quit(Emulator.RIGHT_SOFT);
    }

    /** The offer: the average of the amounts left, your box's included, less 5%, 6%, ... a call. */
    @Test
    public void offerIsTheAverageLeftLessARisingCut() throws Exception {
        final GameCanvas game = toMenu();
        final int[] offers = new int[3];
        Emulator.onGameThread(new Runnable() {
            public void run() {
                // Your box holds 1p and one box is left with 10p: no rounding below £1.
                board(0, 1);
                // Taking the amounts in the comment, 1p and 10p average 5.5. Less 5% this is
                // 5.225, kept as 5.
                offers[0] = game.computePayout();
                // Your box holds 1p; two boxes are left, holding £1 and £100,000.
                board(0, 3, 20);
                // The average of 1p, 100p and 10,000,000p is 3,333,367p. Less 5% this is
                // 3,166,698, kept to whole pounds as 3,166,600.
                offers[1] = game.computePayout();
                // On the same board the second call cuts 6%: 3,333,367 less 6% is 3,133,364, kept
                // as 3,133,300.
                offers[2] = game.computePayout();
            }
        });
        assertEquals("[5, 3166600, 3133300]", Arrays.toString(offers));
        // bestOffer keeps the higher first offer, not the latest one; board reset it to 0.
        assertEquals(3166600, Emulator.get("bestOffer")); // the best offer
    }

    /** Arrows and 2/4/6/8 move the cursor; opened boxes, and rows with none left, are skipped. */
    @Test
    public void cursorMovesAndSkipsOpenedBoxes() throws Exception {
        final GameCanvas game = toMenu();
        final StringBuffer path = new StringBuffer();
        Emulator.onGameThread(new Runnable() {
            public void run() {
                // Boxes 21, 18..14 (all of row 1) and 3..1 are opened, box 4 alone is left in row 4.
                // The cursor starts on box 22, row 0 column 0; the path lists row and column.
                boolean[] opened = GameCanvas.caseOpened;
                Arrays.fill(opened, false);
                for (int box : new int[] {21, 18, 17, 16, 15, 14, 3, 2, 1}) {
                    opened[box - 1] = true;
                }
                set("boardStep", 2);
                set("boxOpening", false);
                set("bannerSliding", false);
                set("boardRow", 0);
                set("boardColumn", 0);
                // state 9 with gamePhase 2 is the board as play reaches it, so keyPressed and
                // updateScene treat the keys as cursor moves.
                GameCanvas.state = 9;
                GameCanvas.gamePhase = 2;
                int[] keys = {'6', Emulator.RIGHT, Emulator.RIGHT, Emulator.LEFT, '4', '4', Emulator.DOWN, '2',
                        Emulator.UP, Emulator.RIGHT};
                for (int key : keys) {
                    // Clears the timer and lastKey by hand, since press is not used here and a
                    // pending wait or key would block the next one.
                    GameCanvas.setWaitTimer(0);
                    game.keyPressed(key);
                    game.updateScene();
                    GameCanvas.lastKey = -1;
                    path.append(Emulator.get("boardRow")).append(Emulator.get("boardColumn")).append(' ');
                }
                // Puts the game back on the main menu, which the next test's toMenu waits for.
                GameCanvas.state = 7;
                GameCanvas.gamePhase = 0;
            }
        });
        // RIGHT from column 3 wraps to 0 and LEFT from 0 wraps to 3. The second '4' goes from
        // column 2 to 0 past the opened box. DOWN from row 0 lands on row 2 because row 1 has none
        // left, and UP from row 0 wraps to row 4.
        assertEquals("02 03 00 03 02 00 20 00 40 00 ", path.toString());
    }

    /**
     * Plays a game from the main menu by key presses: the first offer taken, or every offer
     * refused and your box kept. Returns the amount won in pence once the statistics show, or 0
     * when the first offer shows if toOffer is set.
     */
    private static int play(boolean deal, boolean toOffer) throws Exception {
        toMenu();
        Emulator.waitFor("offsetY", 52, 5000); // the menu has slid open
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", 17, 5000);
        // A name kept from an earlier game is offered for confirmation instead of being typed
        // again.
        if (Boolean.TRUE.equals(Emulator.get("confirmingName"))) {
            Emulator.press(Emulator.UP); // "yes, this is my name"
            Emulator.press(Emulator.FIRE);
        } else {
            Emulator.press("2345"); // A, D and G committed by the next key, J by the soft key
            Emulator.press(Emulator.RIGHT_SOFT);
            assertEquals("ADGJ", Emulator.get("playerName"));
        }
        Emulator.waitFor("state", 9, 10000);
        Emulator.press(Emulator.LEFT_SOFT); // skips the host's intro to the contestant roulette
        Emulator.waitFor("hostIntroStep", 67, 5000);
        Emulator.waitFor("gamePhase", 2, 10000);
        Emulator.waitFor("boardStep", 2, 5000);
        Emulator.press(Emulator.RIGHT_SOFT); // pause, then resume
        Emulator.waitFor("gamePhase", 5, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("gamePhase", 2, 5000);
        Emulator.press(Emulator.FIRE); // picks your box
        // Boxes opened before each call of the banker, one entry a round.
        StringBuffer opened = new StringBuffer();
        int round = 1;
        int won = -1;
        while (won < 0) {
            String phase = at("gamePhase");
            String step = at("callStep");
            // Counts a round once: when a call has passed step 1 and roundNumber differs from the
            // last one seen, it appends 21 - free().
            if (phase.equals("4") && !step.equals("1") && !at("roundNumber").equals(String.valueOf(round))) {
                round = (Integer) Emulator.get("roundNumber");
                opened.append(21 - free()).append(' ');
            }
            // && binds tighter than ||, so this fires on any of the three conditions: the board
            // waiting for a pick, phase 7, or step 9.
            if (phase.equals("2") && at("boardStep").equals("2") && at("bannerSliding").equals("false")
                    || phase.equals("7") || phase.equals("4") && step.equals("9")) {
                Emulator.press(Emulator.FIRE); // opens a box; ends a remark or the host's reaction
            } else if (phase.equals("4") && (step.equals("2") || step.equals("5") && at("answeredCallShown").equals("true"))) {
                Emulator.press(Emulator.LEFT_SOFT); // skips the round's summary and the banker's words
            } else if (phase.equals("4") && (step.equals("3") || step.equals("4"))) {
                Emulator.press('5'); // answers the phone; hears the offer
            } else if (phase.equals("4") && step.equals("8")) {
                if (toOffer) {
                    return 0;
                }
                if (deal) {
                    // The offer is read before the keys. LEFT moves the choice away from the
                    // default, which FIRE alone takes as No Deal, so the FIRE below accepts.
                    won = (Integer) Emulator.get("currentOffer");
                    Emulator.press(Emulator.LEFT);
                }
                Emulator.press(Emulator.FIRE); // accept or refuse the offer
            } else if (phase.equals("4") && step.equals("10")) {
                int prize = GameCanvas.caseValues[(Integer) Emulator.get("keptBox") - 1];
                // The value is multiplied by 1 for prize indexes below 3 and by 100 otherwise, to
                // give pence. A value of 5 at index 3 would give 500.
                won = GameCanvas.prizeValues[prize] * (prize < 3 ? 1 : 100);
                Emulator.press(Emulator.FIRE); // keeps your box
            } else {
                Thread.sleep(5L);
            }
        }
        // Taking the first offer ends after round 1's 5 boxes. Refusing them all gives six rounds,
        // opening 5 and then 3 more each time.
        assertEquals(deal ? "5 " : "5 8 11 14 17 20 ", opened.toString());
        Emulator.waitFor("gamePhase", 9, 10000);
        Emulator.waitFor("winToRecord", false, 10000); // the win is recorded
        assertEquals(won, Emulator.get("amountWon"));
        Emulator.waitFor("boxOpening", false, 10000); // your box is revealed
        // Up to three FIRE presses, stopping as soon as the statistics (state 11) show.
        for (int i = 0; i < 3 && !at("state").equals("11"); i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("state", 11, 5000); // statistics
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", 7, 5000);
        return won;
    }

    private static GameCanvas toMenu() throws Exception {
        if (!started) {
            started = true;
            Emulator.toMainMenu(false);
        }
        Emulator.waitFor("state", 7, 5000);
        return Emulator.canvas();
    }

    private static String at(String field) {
        return String.valueOf(Emulator.get(field));
    }

    private static int free() {
        int free = 0;
        for (boolean opened : GameCanvas.caseOpened) {
            free += opened ? 0 : 1;
        }
        return free;
    }

    /** Sets the amounts left: your box holds the first prize index, unopened boxes the others. */
    private static void board(int kept, int... left) {
        // Marks every box opened and every amount removed first, then reopens only the first
        // left.length boxes with the given amounts. kept is set apart in keptPrize and does not
        // need a box.
        Arrays.fill(GameCanvas.caseOpened, true);
        Arrays.fill(GameCanvas.amountRemoved, true);
        for (int i = 0; i < left.length; i++) {
            GameCanvas.caseOpened[i] = false;
            GameCanvas.caseValues[i] = left[i];
            GameCanvas.amountRemoved[left[i]] = false;
        }
        set("keptPrize", kept);
        set("offerCutPercent", 5);
        set("bestOffer", 0);
    }

    /**
     * Unlike Emulator.set, this writes on the calling thread; it is only called from code already
     * running through onGameThread.
     */
    private static void set(String field, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(Emulator.canvas(), value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads the int that the game stored at offset in the first record of a record store. */
    private static int stored(final String store, final int offset) throws Exception {
        // A one-slot array carries the value out of the Runnable.
        final int[] value = new int[1];
        Emulator.onGameThread(new Runnable() {
            public void run() {
                try {
                    RecordStore rs = RecordStore.openRecordStore(store, false);
                    // Takes whichever record the enumeration returns first and reads the int at
                    // offset with GameCanvas.readLong.
                    byte[] b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
                    rs.closeRecordStore();
                    value[0] = GameCanvas.readLong(b, offset);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return value[0];
    }
}
