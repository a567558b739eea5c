/*
 * Every helper goes through canvas() or current(), so the first call starts the emulator and later
 * calls find the same MIDlet. Fields and methods are reached by name through reflection. Changes
 * to the game run through callSerially, so they never overlap a frame. press and waitFor poll
 * every 5 ms and fail with an AssertionError when a wait runs out.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per JVM (surefire forks one JVM per test class) in
 * MicroEmulator without a window (Headless, record stores in memory) on the phone of
 * device/siemens/device.xml, with the properties of target/boxgame.jad. The MIDlet is loaded by
 * the tests' own class loader, so a test reads GameCanvas's fields and presses keys directly.
 */
public final class Emulator {
    /**
     * The negative codes that keyPressed receives for these keys; digit keys are sent as their
     * character codes.
     */
    public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
            FIRE = -26;
    private static boolean started = false;

    /**
     * Starts the game on the first call; returns the GameCanvas that the MIDlet shows.
     */
    public static synchronized GameCanvas canvas() throws InterruptedException {
        // synchronized, so two threads calling at once cannot both pass this check and start the
        // emulator twice.
        if (!started) {
            started = true;
            Headless.main(new String[]{"--device", "siemens/device.xml", "--appclassloader", "system",
                    "--rms", "memory", "GloftDOND", "--propertiesjad", "target/boxgame.jad"});
        }
        // setCurrent takes effect later, on the emulator's event thread.
        for (int i = 0; i < 500 && !(current() instanceof GameCanvas); i++) {
            Thread.sleep(10L);
        }
        return (GameCanvas) current();
    }

    /**
     * The MIDlet's current screen, or null before startApp has made its Display or after the MIDlet
     * has ended. Display.getDisplay is not used here: it makes a Display when the MIDlet has none
     * yet, and one made here while startApp makes its own can replace that one, so the canvas is
     * never shown.
     */
    private static Object current() {
        // Each lookup is guarded, so this yields null rather than throwing while the MIDlet or its
        // Display does not yet exist.
        MIDletContext context = GloftDOND.instance == null ? null : MIDletBridge.getMIDletContext(GloftDOND.instance);
        DisplayAccess access = context == null ? null : context.getMIDletAccess().getDisplayAccess();
        return access == null ? null : access.getDisplay().getCurrent();
    }

    /**
     * Starts the game and plays the start-up as a player does: sound off (left soft key) or on,
     * then any key on the title; returns once the main menu (state 7) shows.
     */
    public static GameCanvas toMainMenu(boolean sound) throws InterruptedException {
        GameCanvas canvas = canvas();
        waitFor("state", 5, 30000);
        press(sound ? RIGHT_SOFT : LEFT_SOFT);
        waitFor("state", 6, 5000);
        press(FIRE);
        waitFor("state", 7, 5000);
        return canvas;
    }

    /**
     * Presses a key as the phone does, on the game's thread, once the game takes keys again
     * (waitTimer 0), and returns once a frame has handled it.
     */
    public static void press(final int keyCode) throws InterruptedException {
        final GameCanvas canvas = canvas();
        // Both waits must pass before sending, so an earlier key is not overwritten before a frame
        // has read it.
        waitFor("waitTimer", 0, 5000);
        waitFor("lastKey", -1, 5000);
        onGameThread(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
        // lastKey back at -1 shows that a frame has taken the key.
        waitFor("lastKey", -1, 5000);
        // One more frame, so the timed logic and the drawing of the new screen have run.
        Thread.sleep(30L);
    }

    public static void press(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            // charAt gives a char, which widens to the int overload, so '2' is sent as code 50.
            press(digits.charAt(i));
        }
    }

    /**
     * From the main menu, once it has slid open, moves the cursor down to the entry that
     * selectMenuItem numbers entry (1 play ... 8 exit) and selects it.
     */
    public static void menuEntry(int entry) throws InterruptedException {
        waitFor("state", 7, 5000);
        waitFor("offsetY", 52, 5000);
        // menuEntries maps each row to its entry number, so the loop works whatever order the menu
        // lists its entries in.
        while (((int[]) get("menuEntries"))[(Integer) get("selectedRow")] != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Opens the pause menu with pauseKey, chooses its main-menu entry and confirms. */
    public static void quit(int pauseKey) throws InterruptedException {
        press(pauseKey);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(RIGHT_SOFT);
        waitFor("state", 7, 5000);
    }

    /** Moves the highlight of the menu shown down to row (selectedRow). */
    public static void select(int row) throws InterruptedException {
        // At most 8 presses. equals compares the boxed selectedRow with the boxed row.
        for (int i = 0; i < 8 && !get("selectedRow").equals(row); i++) {
            press(DOWN);
        }
    }

    /** On the name entry: types a name, or keeps the stored one. */
    public static void enterName() throws InterruptedException {
        waitFor("state", 17, 5000);
        if (Boolean.TRUE.equals(get("confirmingName"))) {
            press(UP);
            press(FIRE);
        } else {
            press("2345");
            press(RIGHT_SOFT);
        }
    }

    /** Waits until the GameCanvas field holds value; fails the test after millis. */
    public static void waitFor(String field, Object value, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Both sides are compared as strings, so an Integer field matches 9 or "9", and a Boolean
        // matches false.
        while (!String.valueOf(value).equals(String.valueOf(get(field)))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(field) + ", not " + value);
            }
            Thread.sleep(5L);
        }
    }

    /** Reads a GameCanvas field, private ones included. */
    public static Object get(String field) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            // For static fields the object is ignored, so these reads work even while current() is
            // null.
            return f.get(current());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets GameCanvas fields (name, value pairs), private ones included, in one step on the game's thread. */
    public static void set(final Object... pairs) throws InterruptedException {
        onGameThread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < pairs.length; i += 2) {
                        Field f = GameCanvas.class.getDeclaredField((String) pairs[i]);
                        f.setAccessible(true);
                        f.set(current(), pairs[i + 1]);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Calls a GameCanvas method with no arguments, private ones included, on the game's thread. */
    public static void call(final String method) throws InterruptedException {
        onGameThread(new Runnable() {
            public void run() {
                try {
                    Method m = GameCanvas.class.getDeclaredMethod(method);
                    m.setAccessible(true);
                    m.invoke(current());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Runs r on the thread that runs the game's frames and keys, and waits for it. */
    public static void onGameThread(final Runnable r) throws InterruptedException {
        final Object[] done = new Object[1];
        // callSerially runs r on the display's event thread. "" only marks that r finished, and a
        // RuntimeException is kept to be rethrown.
        Display.getDisplay(GloftDOND.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                    done[0] = "";
                } catch (RuntimeException e) {
                    done[0] = e;
                }
            }
        });
        while (done[0] == null) {
            Thread.sleep(5L);
        }
        // Rethrows on the test's thread, so a failure inside r fails the test that called
        // onGameThread.
        if (done[0] instanceof RuntimeException) {
            throw (RuntimeException) done[0];
        }
    }
}
