/*
 * Keeps the single MIDlet and its single canvas. The constructor publishes the instance, startApp
 * builds or reshows the canvas on the MIDlet's Display, and destroyApp ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameCanvas reaches it through instance: its static block reads the descriptor's
 * properties, run() queues frames on its Display, a promo link is handed to platformRequest, and
 * the exit calls destroyApp(true).
 */
public class GloftDOND extends MIDlet {
    static GloftDOND instance;
    private GameCanvas canvas;

    public GloftDOND() {
        // Set before startApp can run, so instance is non-null whenever Emulator.current looks up
        // the MIDlet's context through it.
        instance = this;
    }

    /**
     * The first call creates the one canvas; a call after a pause shows the same canvas again.
     * The Display is fetched before the canvas starts its frame thread, which fetches it too:
     * MicroEmulator makes a MIDlet's Display on first use without a lock, so two threads at once
     * could get two. The canvas is set only when not already current: MicroEmulator hides the
     * current Displayable after showing the new one, so setting the shown canvas again would
     * leave it hidden and paused.
     */
    public void startApp() {
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    /**
     * Nothing is released here, so the canvas and its state stay as they are until startApp shows
     * it again.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
