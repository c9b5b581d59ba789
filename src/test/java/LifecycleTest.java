import static org.junit.Assert.assertEquals;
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
}
