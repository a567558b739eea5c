/*
 * Plays one quiz episode with key presses, then checks its rules by setting GameCanvas fields and
 * calling private methods on the game's thread. The started flag lets whichever test runs first
 * reach the main menu once; later tests continue from wherever the previous one left the canvas.
 * load sets the fields that begin a level's question loading. answer reads correctAnswers to pick
 * a right or wrong option. run finds a method by name with all-int parameters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quiz episodes (main-menu entry 2, state 8): one episode played as a player does, then the
 * rules it rests on: question picking, the win/lose rule and the level target. Name order runs
 * the played episode first, from the start-up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {
    /**
     * Static, so the start-up to the main menu runs at most once for the whole class.
     */
    private static boolean started = false;

    @Test
    public void a_episodeIsLostThenWonFromTheMainMenu() throws Exception {
        started = true;
        Emulator.toMainMenu(false);
        Emulator.waitFor("offsetY", 52, 5000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", 17, 3000);
        Emulator.press("2342");
        Emulator.press(Emulator.RIGHT_SOFT);
        // First visit: the intro text, then the grid, whose row 1 is locked.
        Emulator.waitFor("state", 8, 3000);
        assertEquals(2, get("quizStep"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quizStep", 1, 3000);
        // Row 1 is locked, so DOWN leaves gridRow at 0.
        Emulator.press(Emulator.DOWN);
        assertEquals(0, get("gridRow"));

        // Level 1 has two questions: two misses lose it, back to the grid.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quizStep", 3, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quizStep", 5, 5000);
        answer(false);
        answer(false);
        assertEquals(6, get("quizStep"));
        assertEquals(Boolean.FALSE, get("quizWon"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quizStep", 1, 3000);

        // The two cheats (answers shown, all rows open), then a won quiz, the pause menu and back,
        // the target and the box game.
        Emulator.press("11973#");
        assertEquals(Boolean.TRUE, get("answersCheatOn"));
        Emulator.press("1973#3");
        assertEquals(3, get("lastOpenRow"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quizStep", 5, 5000);
        answer(true);
        assertEquals(6, get("quizStep"));
        assertEquals(Boolean.TRUE, get("quizWon"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(20, get("state"));
        Emulator.press(Emulator.FIRE);
        assertEquals(8, get("state"));
        Emulator.press(Emulator.FIRE);
        assertEquals(7, get("quizStep"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", 9, 10000);
    }

    /** A level-target win is kept and moves the cursor on; the grid then opens the next row. */
    @Test
    public void b_boxGameWinIsKeptOnlyFromTheLevelTarget() throws Exception {
        start();
        int[] scores = (int[]) get("scoreTable");
        // Level 5's target is compared with amountWon at a scale of 100. target * 100 - 1 leaves
        // scores[4] at 0 and the cursor in place. Exactly target * 100 stores target and moves the
        // cursor to level 6, row 1, column 0.
        int target = ((int[]) get("targetScores"))[4];
        Emulator.set("quizMode", Boolean.TRUE, "rowsCheatOn", Boolean.FALSE, "selectedLevel", 5, "gridRow", 0,
                "gridColumn", 4, "finishedLevelCount", 0);
        // Marks levels 1 to 4 won and clears the rest, so only level 5's record can change here.
        for (int i = 0; i < 20; i++) {
            scores[i] = i < 4 ? 1 : 0;
        }
        Emulator.set("amountWon", target * 100 - 1);
        run("recordScore");
        assertEquals(0, scores[4]);
        assertEquals(4, get("gridColumn"));
        Emulator.set("amountWon", target * 100);
        run("recordScore");
        assertEquals(target, scores[4]);
        assertEquals(6, get("selectedLevel"));
        assertEquals(1, get("gridRow"));
        assertEquals(0, get("gridColumn"));
        // Back from the box game (state 19): row 1 is open now.
        run("setScreen", 19);
        Emulator.waitFor("state", 8, 3000);
        assertEquals(1, get("quizStep"));
        assertEquals(1, get("lastOpenRow"));

        // All 20 won: the closing screen, then the promo pages.
        for (int i = 0; i < 20; i++) {
            scores[i] = 1;
        }
        run("setScreen", 19);
        Emulator.waitFor("quizStep", 8, 3000);
        Emulator.waitFor("state", 13, 8000);
    }

    /**
     * Level 20 asks three type-3 questions (56 in all) and one type 2; as picks seen in the last 40
     * of a type are skipped, 13 loadings repeat none. Each question gets its own answer index.
     */
    @Test
    public void c_questionsArePickedWithoutRepeats() throws Exception {
        start();
        String[] table = GameCanvas.loadStrings("/minigame0.str");
        int[] types = ((int[][]) get("levelQuestionTypes"))[19];
        Set<Integer> seen = new HashSet<Integer>();
        for (int round = 0; round < 13; round++) {
            load(20);
            int[] starts = (int[]) get("questionIds");
            int[] correct = (int[]) get("correctAnswers");
            String[][] lines = (String[][]) get("questionLines");
            for (int i = 0; i < starts.length; i++) {
                int q = starts[i];
                // Each table block holds 150 entries, and the offset within a block gives the
                // type: 0 to 9 are type 1, 10 to 17 are type 2, the rest type 3. Answers start at
                // offset 25, five entries per question, with the fifth holding the correct option.
                int o = q % 150;
                assertEquals(types[i], o < 10 ? 1 : o < 18 ? 2 : 3);
                // HashSet.add returns false for a duplicate, so a question picked twice in 13
                // rounds fails here.
                assertTrue("repeated question " + q, seen.add(Integer.valueOf(q)));
                // The first wrapped line of each question must be a prefix of its table entry.
                assertTrue(table[q].startsWith(lines[i][0]));
                assertEquals(Integer.parseInt(table[150 * (q / 150) + 25 + 5 * o + 4]), correct[i]);
            }
        }
    }

    /** Level 12 has four questions: three right answers win, a second miss loses. */
    @Test
    public void d_oneMissIsAllowed() throws Exception {
        start();
        String[] plays = {"WRW", "RWRR", "RRR"};
        for (int p = 0; p < plays.length; p++) {
            load(12);
            for (int i = 0; i < plays[p].length(); i++) {
                assertEquals(plays[p] + " " + i, 5, get("quizStep"));
                answer(plays[p].charAt(i) == 'R');
            }
            assertEquals(plays[p], 6, get("quizStep"));
            // Won exactly when the play has at most one W: indexOf and lastIndexOf agree on a
            // single W, or are both -1. WRW loses after three answers, RWRR wins after four, and
            // RRR wins after three.
            boolean won = plays[p].indexOf('W') == plays[p].lastIndexOf('W');
            assertEquals(plays[p], Boolean.valueOf(won), get("quizWon"));
        }
    }

    private static void start() throws Exception {
        if (!started) {
            started = true;
            Emulator.toMainMenu(false);
        }
    }

    /** Starts the loading of a level's quiz (state 8, quizStep 4) and waits for question 1. */
    private static void load(int level) throws Exception {
        Emulator.set("selectedLevel", level, "screenTicks", 0, "quizStep", 4, "state", 8, "isViewportDirty", Boolean.TRUE);
        Emulator.waitFor("quizStep", 5, 5000);
    }

    /** Opens the question after its band, picks the right or a wrong answer and waits for the outcome. */
    private static void answer(boolean right) throws Exception {
        Emulator.waitFor("bandOpening", false, 3000);
        Emulator.press(Emulator.FIRE);
        int correct = ((int[]) get("correctAnswers"))[((Integer) get("questionIndex")).intValue()];
        // The wrong answer is the next option in a cycle of four: correct 4 gives 1, correct 2
        // gives 3.
        int wanted = right ? correct : correct % 4 + 1;
        // Relies on DOWN cycling the selection through all four options, or the loop would not
        // end.
        while (((Integer) get("selectedAnswer")).intValue() != wanted) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("awaitingAnswer", true, 3000);
    }

    private static Object get(String field) {
        return Emulator.get(field);
    }


    /** Calls a GameCanvas method with int arguments on the game's thread. */
    private static void run(final String method, final Object... args) throws Exception {
        Emulator.onGameThread(new Runnable() {
            public void run() {
                try {
                    Class<?>[] types = new Class<?>[args.length];
                    // Every parameter is looked up as primitive int, so Integer arguments unbox in
                    // Method.invoke; a method with other parameter types is not found.
                    java.util.Arrays.fill(types, int.class);
                    Method m = GameCanvas.class.getDeclaredMethod(method, types);
                    m.setAccessible(true);
                    m.invoke(Emulator.canvas(), args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
