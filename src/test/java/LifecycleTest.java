/*
 * Runs the real MIDlet through its life in fixed name order, because each test builds on what the
 * previous one left in the single running game. The a test starts it and finds the language
 * choice, b keys through to play and hides the canvas, and c ends the MIDlet from a fresh screen's
 * title menu. Unlike the other tests, these wait in real time on the game's own loop, polling
 * every 50 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The running game, as the host starts, hides and ends it. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LifecycleTest {

    @Test
    public void a_startShowsTheLanguageChoice() throws Exception {
        GameCanvas canvas = Harness.canvas();
        assertTrue( Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent() == canvas );
        assertEquals( 11, Harness.game().gameState );
        // The language choice highlights its first entry.
        canvas.paint( Harness.image.getGraphics() );
        assertEquals( 0xeeeeee, Harness.pixel( 20, Harness.game().viewTop + 30 ) );
    }

    /**
     * Polls the live game for up to 100 × 50 ms, five seconds, then asserts so that a timeout
     * shows the state reached.
     */
    static void waitFor( GameScreen game, int state ) throws InterruptedException {
        for( int i = 0; i < 100 && game.gameState != state; i++ ) {
            Thread.sleep( 50 );
        }
        assertEquals( state, game.gameState );
    }

    @Test
    public void b_inPlayThePlayerIsPaintedWhereHeStandsAndHidingTheCanvasPauses() throws Exception {
        GameCanvas canvas = Harness.canvas();
        GameScreen game = Harness.game();
        // The first fire leaves the language choice for the title menu; the second starts a new
        // game and reaches its story screen, state 17.
        canvas.keyPressed( Harness.fire() );
        waitFor( game, 1 );
        canvas.keyPressed( Harness.fire() );
        waitFor( game, 17 );
        // Keys keep coming every 50 ms while the story lasts, at most 100 times, since the running
        // loop decides when a key pages on.
        for( int i = 0; i < 100 && game.gameState == 17; i++ ) {
            canvas.keyPressed( Harness.fire() );
            Thread.sleep( 50 );
        }
        waitFor( game, 5 );
        canvas.paint( Harness.image.getGraphics() );
        // The player's sheets are blue, (0, 90, 255), which 4444 ARGB keeps as (0, 85, 255).
        assertEquals( 0x0055ff, Harness.pixel( game.player.startX - game.cameraX,
                game.viewTop + game.player.startY - game.cameraY ) );
        // Hiding the canvas moves the game into state 14, keeps play's state 5 in savedState for
        // the return, and flags a pause.
        canvas.hideNotify();
        assertEquals( 14, game.gameState );
        assertEquals( 5, game.savedState );
        assertTrue( game.pauseRequested );
    }

    @Test
    public void c_exitFromTheTitleMenuEndsTheMidlet() throws Exception {
        GameScreen screen = Harness.screen( true );
        TheMain midlet = Harness.canvas.midlet;
        // BACK on the title menu ends the MIDlet itself, which is why this test has to come last
        // in name order.
        Harness.press( screen, Harness.BACK );
        assertTrue( MIDletBridge.getCurrentMIDlet() != midlet );
        assertNull( MIDletBridge.getMIDletContext( midlet ) );
    }
}
