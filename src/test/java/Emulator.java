import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per JVM in MicroEmulator without a window (Headless, record
 * stores in memory) on the phone of device/siemens/device.xml, with the properties of
 * target/boxgame.jad. The MIDlet is loaded by the tests' own class loader, so a test reads
 * GameCanvas's static fields and calls canvas().keyPressed(code) directly.
 */
public final class Emulator {
    private static boolean started = false;

    /**
     * Starts the game on the first call; returns the GameCanvas that the MIDlet shows.
     */
    public static synchronized GameCanvas canvas() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--device", "siemens/device.xml", "--appclassloader", "system",
                    "GloftDOND", "--propertiesjad", "target/boxgame.jad"});
        }
        // setCurrent takes effect later, on the emulator's event thread.
        for (int i = 0; i < 500 && !(current() instanceof GameCanvas); i++) {
            Thread.sleep(10L);
        }
        return (GameCanvas) current();
    }

    private static Object current() {
        return GloftDOND.instance == null ? null : Display.getDisplay(GloftDOND.instance).getCurrent();
    }
}
