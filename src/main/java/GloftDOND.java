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
        instance = this;
    }

    /**
     * The first call creates the one canvas; a call after a pause shows the same canvas again.
     * The Display is fetched first: the canvas's constructor starts the frame thread, which fetches
     * it too, and two first fetches at once can each make a Display (MicroEmulator does not guard
     * this), leaving the canvas current on one that is never shown.
     */
    public void startApp() {
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
