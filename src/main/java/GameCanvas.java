import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas, based on Nokia's FullCanvas.
 *
 * This is the central hub for:
 * - Game loop (Thread, 50 ms per frame)
 * - Key input handling
 * - Game state management
 */
public class GameCanvas
extends FullCanvas
implements Runnable {
    // ─── Constants ───────────────────────────────────────────────────────
    /**
     * Target frame time in milliseconds
     */
    private final int frameDelay = 50;
    // ─── Attributes ──────────────────────────────────────────────────────

    /**
     * Persistent storage for game settings and progress
     */
    public GameStorage storage;
    public TheMain midlet;
    /**
     * Main game loop thread - handles update and rendering
     */
    private Thread gameThread;

    private GameScreen game = null;

    // ─── Constructor ─────────────────────────────────────────────────────

    /**
     * Creates the game canvas and initializes all managers.
     *
     * Initialization order:
     * 1. Store midlet reference
     * 2. Load persistent data (options, saved game)
     * 3. Initialize GameScreen
     * 4. Start game thread
     *
     * @param midlet Reference to parent MIDlet for lifecycle management
     */
    public GameCanvas( TheMain midlet ) {
        super();

        // Store midlet reference
        this.midlet = midlet;

        // Initialize persistent storage and load settings/progress
        storage = new GameStorage();
        // Strings and options are loaded before GameScreen is constructed.
        storage.load();

        // Initialize main game controller
        game = new GameScreen( this );

        // Hand this canvas to the game screen
        game.setupViewport( this );

        // Start main game loop
        gameThread = new Thread( this );
        // Started last, so the loop never runs before the screen is set up; it begins before
        // startApp is called.
        gameThread.start();
    }

    // ─── Public Methods ──────────────────────────────────────────────────

    /**
     * Clears the game loop thread reference, which ends the game loop.
     *
     * Called from TheMain during app shutdown.
     */
    public void stopThread() {
        gameThread = null;
    }

    /**
     * Exits the game.
     *
     * Cleanup sequence:
     * 1. Notify the game screen
     * 2. Clear the game loop thread reference
     * 3. Notify midlet to destroy app
     */
    public void exit() {
        // The game screen is notified before the MIDlet is destroyed; quit does not lead to
        // destroyApp.
        game.onDestroy();
        stopThread();
        midlet.quit();
    }

    /**
     * Draws current game frame to the display.
     */
    public void paint( Graphics g ) {
        try {
            // A throwing paint is discarded, so the game loop keeps running after a failed frame.
            game.paint( g );
        } catch( Exception e ) {
        }
    }

    // ─── Input Handling ──────────────────────────────────────────────────

    /**
     * Called when a physical key is pressed.
     *
     * Translates key code to game action and routes to game screen.
     *
     * @param keyCode The key code from the mobile device keypad
     */
    public void keyPressed( int keyCode ) {

        // Stays at this value when getGameAction rejects the key code, so the raw key code still
        // reaches the game screen.
        int action = -666;

        try {
            action = getGameAction( keyCode );
        } catch( Exception e ) {
        }

        game.handleKey( keyCode, action );
    }

    /**
     * Called when a physical key is released.
     *
     * Translates key code to game action and routes to game screen.
     *
     * @param keyCode The key code from the mobile device keypad
     */
    public void keyReleased( int keyCode ) {
        // Same fallback as keyPressed, so every release is routed.
        int action = -666;

        try {
            action = getGameAction( keyCode );
        } catch( Exception e ) {
        }

        game.handleKeyAction( keyCode, action );
    }

    // ─── Game Loop ───────────────────────────────────────────────────────

    /**
     * Main game loop running on separate thread.
     *
     * Each frame:
     * 1. Update game logic
     * 2. Request canvas repaint
     * 3. Wait to maintain target frame time
     *
     * Exits when an exception occurs or stopThread has been called.
     */
    public void run() {
        while( gameThread != null ) {
            try {
                // Record start time of this frame
                long frameStart = System.currentTimeMillis();

                // Update all game systems (one tick)
                game.update();

                // Request canvas redraw
                repaint();
                // Blocks until paint has finished, so update and paint never overlap and drawing
                // time counts toward the frame budget.
                serviceRepaints();

                // Calculate time spent in this frame
                long elapsedTime = System.currentTimeMillis() - frameStart;

                // If we have time left until next frame, wait
                if( elapsedTime < frameDelay ) {
                    // wait needs this object's monitor. A 30 ms frame waits the remaining 20 ms.
                    synchronized( this ) {
                        try {
                            wait( frameDelay - elapsedTime );
                        } catch( Exception ignored ) {
                        }
                    }
                } else {
                    // We're running behind: yield to other threads
                    Thread.yield();
                }
            } catch( Exception exc ) {
                // Any exception from update or repaint ends the loop for good; nothing restarts
                // it.
                break;  // Exit loop on error
            }
        }
    }

    /**
     * Called when the canvas is no longer visible (incoming call, etc.).
     *
     * Pauses the game if currently playing by:
     * 1. Setting pause flag
     * 2. Saving current game state
     * 3. Transitioning to paused state
     */
    public void hideNotify() {
        // Only pause if in state 5 (playing)
        if( game.gameState == 5 ) {
            // Only the playing state is switched to paused; every other state is left as it was
            // while hidden.
            game.pauseRequested = true;
            game.pauseCursor = 0;      // Reset pause menu cursor
            game.savedState = game.gameState;  // Save state for resume
            game.gameState = 14;       // Paused state
        }
    }

}
