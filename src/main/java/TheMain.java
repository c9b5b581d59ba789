import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point.
 *
 * Creates the game canvas and passes controls for lifecycle management.
 */
public class TheMain
extends MIDlet {
    // ─── Attributes ─────────────────────────────────────────────────────
    private GameCanvas canvas;

    // ─── Constructor ────────────────────────────────────────────────────
    public TheMain() {
        // Show the game canvas
        canvas = new GameCanvas( this );
        // The canvas constructor has already started the game loop, so the game runs from here and
        // startApp has nothing to begin.
        Display.getDisplay( this ).setCurrent( canvas );
    }

    // ─── MIDlet Lifecycle ───────────────────────────────────────────────

    public void startApp()
    throws MIDletStateChangeException {
    }

    public void pauseApp() {
    }

    public void destroyApp( boolean unconditional )
    throws MIDletStateChangeException {
        Display.getDisplay( this ).setCurrent( null );
        canvas.stopThread();
    }

    // ─── Public Methods ─────────────────────────────────────────────────
    public void quit() {
        // notifyDestroyed ends the MIDlet without calling destroyApp, so its display cleanup does
        // not run on this path; GameCanvas.exit stops the game loop before calling this.
        notifyDestroyed();
    }

}
