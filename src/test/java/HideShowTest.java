/*
 * Hides and shows the game the way the host does, then checks where each screen lands. menuEntry
 * reaches the main menu and stores the canvas in the shared game field. show sets a Displayable on
 * the game's thread and polls isHidden until it matches. A box game or a quiz question must wait
 * in its pause menu on row 15 and keep its step until FIRE resumes it. The main menu must come
 * back unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Being hidden and shown again as the host does it: another Displayable is made current and then
 * the game again (MicroEmulator calls hideNotify and showNotify), or the MIDlet is paused and
 * started again (what MicroEmulator's window does when it is iconified and restored).
 */
public class HideShowTest {
    /**
     * Set by menuEntry before any show call; show compares every Displayable against it.
     */
    private static GameCanvas game;

    @Test
    public void boxGameWaitsInItsPauseMenuAndResumesItsStep() throws Exception {
        menuEntry(0);
        Emulator.enterName();
        Emulator.waitFor("state", 9, 10000);
        Emulator.waitFor("gamePhase", 0, 1000);
        int introStep = GameCanvas.hostIntroStep;
        hideAndShow();
        // Hiding during the box-game intro (gamePhase 0) switches to gamePhase 5 with row 15
        // selected, and isPaused stays false.
        assertEquals(5, GameCanvas.gamePhase);
        assertEquals(15, Emulator.get("selectedRow"));
        assertFalse(GameCanvas.isPaused);
        Thread.sleep(800L);
        // It waits: the intro, which moves on every 41 frames, has not gone on.
        assertEquals(5, GameCanvas.gamePhase);
        assertEquals(introStep, GameCanvas.hostIntroStep);
        // FIRE on row 15 brings back gamePhase 0 at the same intro step it had reached.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameCanvas.gamePhase);
        assertEquals(introStep, GameCanvas.hostIntroStep);
        Emulator.quit(Emulator.RIGHT_SOFT);
    }

    @Test
    public void quizQuestionShowsThePauseMenuAndResumeReturnsToIt() throws Exception {
        menuEntry(1);
        Emulator.enterName();
        Emulator.waitFor("state", 8, 5000);
        // Presses FIRE at most three times until quizStep reads 3. Comparing through
        // String.valueOf avoids depending on the boxed type Emulator.get returns.
        for (int i = 0; i < 3 && !"3".equals(String.valueOf(Emulator.get("quizStep"))); i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quizStep", 5, 10000);
        hideAndShow();
        // Hiding a shown question moves it to state 20; FIRE there returns to state 8 with
        // quizStep still 5.
        assertEquals(20, GameCanvas.state);
        assertEquals(15, Emulator.get("selectedRow"));
        Emulator.press(Emulator.FIRE);
        assertEquals(8, GameCanvas.state);
        assertEquals(5, Emulator.get("quizStep"));
        Emulator.quit(Emulator.LEFT_SOFT);
    }

    @Test
    public void menuComesBackAsItWasAndTheHostsResumeLeavesItShown() throws Exception {
        menuEntry(-1);
        Emulator.select(3);
        show(new Form("CALL"));
        // Waits up to 400 × 5 ms for waitTimer to reach 0, so the timer cannot be what holds back
        // the FIRE sent while the Form is current. The menu staying in state 7 on row 3 then shows
        // that the hidden menu ignored the key.
        for (int i = 0; i < 400 && !"0".equals(String.valueOf(Emulator.get("waitTimer"))); i++) {
            Thread.sleep(5L);
        }
        Emulator.onGameThread(new Runnable() {
            public void run() {
                game.keyPressed(Emulator.FIRE);
            }
        });
        show(game);
        Thread.sleep(200L);
        assertEquals(7, GameCanvas.state);
        assertEquals(3, Emulator.get("selectedRow"));
        // The host's pause and resume: startApp must not leave the shown canvas hidden.
        Emulator.onGameThread(new Runnable() {
            public void run() {
                try {
                    MIDletBridge.getMIDletAccess(GloftDOND.instance).pauseApp();
                    MIDletBridge.getMIDletAccess(GloftDOND.instance).startApp();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Thread.sleep(200L);
        assertFalse(game.isHidden);
        assertFalse(GameCanvas.isPaused);
    }

    /** Goes to the main menu and chooses entry (none when entry is -1). */
    private static void menuEntry(int entry) throws Exception {
        game = Emulator.canvas();
        // Skips the trip when an earlier test already left the game on the main menu.
        if (GameCanvas.state != 7) {
            Emulator.toMainMenu(false);
        }
        Emulator.waitFor("offsetY", 52, 5000);
        if (entry >= 0) {
            Emulator.select(entry);
            Emulator.press(Emulator.FIRE);
        }
    }

    private static void hideAndShow() throws Exception {
        show(new Form("CALL"));
        show(game);
    }

    /** Makes d current on the game's thread, as a MIDlet does, and waits for the notifications. */
    private static void show(final Displayable d) throws Exception {
        Emulator.onGameThread(new Runnable() {
            public void run() {
                Display.getDisplay(GloftDOND.instance).setCurrent(d);
            }
        });
        // A Form must leave isHidden true and the game must clear it. The loop ends early once
        // that holds; otherwise the assertion below fails after about two seconds.
        for (int i = 0; i < 400 && game.isHidden != (d != game); i++) {
            Thread.sleep(5L);
        }
        assertEquals(d != game, game.isHidden);
    }
}
