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
     */
    public void startApp() {
        // The Display is made here, before the canvas starts its frame thread, which also asks for it.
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
