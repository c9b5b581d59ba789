/*
 * Drives fresh GameScreens through the menus with key presses. choose presses fire and then ticks
 * once, so the selected state has taken effect before the assertions. Each test starts from empty
 * record stores through Harness.screen, with or without saved options, so the menu positions it
 * counts down to depend only on whether a saved game exists. Option changes are checked both on
 * the live storage and on a new GameStorage loaded from the record stores, as after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Language choice, title menu, options, credits and help. */
public class MenuTest {

    static void choose( GameScreen screen ) {
        // The one tick after fire is what lets the screen act on the selection, so gameState
        // checks come after choose and not straight after the press.
        Harness.press( screen, Harness.fire() );
        Harness.tick( screen, 1 );
    }

    @Test
    public void languageChoiceLoadsThatLanguageAndSavesTheOptions() throws Exception {
        GameScreen screen = Harness.screen( false );
        // Two downs highlight the third language, index 2, whose loaded text 18 is the French
        // title entry.
        Harness.down( screen );
        Harness.down( screen );
        choose( screen );
        assertEquals( 2, Harness.canvas.storage.language );
        assertEquals( "Nouvelle partie", Harness.canvas.storage.texts[ 18 ] );
        assertTrue( Harness.canvas.storage.optionsExist() );
        Harness.tickUntil( screen, 1 );
    }

    @Test
    public void titleMenuLeadsToOptionsAndHelpAndOffersContinueOnlyWithASave() throws Exception {
        GameScreen screen = Harness.screen( true );
        // With no save the title menu has four entries. A save adds Continue as the second, making
        // five and moving every later entry down one.
        assertEquals( 4, screen.optionCount );
        Harness.down( screen );
        choose( screen );
        assertEquals( 2, screen.gameState );
        // Leaving the options reads the save again: now there is one.
        Harness.canvas.storage.saveGame( 1, 3 );
        Harness.press( screen, Harness.BACK );
        Harness.tick( screen, 1 );
        assertEquals( 1, screen.gameState );
        assertEquals( 5, screen.optionCount );
        // Help, two downs away without a save, is now three away because Continue sits above it.
        Harness.down( screen );
        Harness.down( screen );
        Harness.down( screen );
        choose( screen );
        assertEquals( 4, screen.gameState );
    }

    @Test
    public void optionsAreToggledSavedAndThereAgainAfterARestart() throws Exception {
        GameScreen screen = Harness.screen( true );
        Harness.down( screen );
        choose( screen );
        // In the options menu the first entry leads to the credits; one down reaches the language
        // entry, and each choice on it steps to the next language.
        Harness.down( screen );
        choose( screen );
        assertEquals( 1, Harness.canvas.storage.language );
        assertEquals( "Opzioni", Harness.canvas.storage.texts[ 7 ] );
        // The next two entries turn sound and then vibration off.
        Harness.down( screen );
        choose( screen );
        Harness.down( screen );
        choose( screen );
        // BACK returns to the title menu at once, without a tick, and the options are already
        // stored by then, as the freshly loaded GameStorage below shows.
        Harness.press( screen, Harness.BACK );
        assertEquals( 1, screen.gameState );
        GameStorage restarted = new GameStorage();
        restarted.load();
        assertEquals( 1, restarted.language );
        assertFalse( restarted.soundOn );
        assertFalse( restarted.vibrationOn );
        assertEquals( "Opzioni", restarted.texts[ 7 ] );
    }

    @Test
    public void languageCyclesBackToTheFirst() throws Exception {
        GameScreen screen = Harness.screen( true );
        Harness.down( screen );
        choose( screen );
        Harness.down( screen );
        // Five choices on the language entry bring the index from 0 back to 0, so it wraps after
        // the fifth language.
        for( int i = 0; i < 5; i++ ) {
            choose( screen );
        }
        assertEquals( 0, Harness.canvas.storage.language );
    }

    @Test
    public void creditsSlideInScrollAndEndByThemselvesOrOnAKey() throws Exception {
        GameScreen screen = Harness.screen( true );
        Harness.down( screen );
        choose( screen );
        choose( screen );
        assertEquals( 3, screen.gameState );
        // After 50 ticks the credits have started to scroll, and the first line's offset is
        // already inside the screen's width.
        Harness.tick( screen, 50 );
        assertTrue( screen.creditScroll > 0 );
        assertTrue( screen.creditOffsets[ 0 ] < screen.screenWidth );
        // Left alone, the credits end and return to the title menu; on the second visit a key cuts
        // them short, without a tick.
        Harness.tickUntil( screen, 1 );
        Harness.down( screen );
        choose( screen );
        choose( screen );
        Harness.press( screen, '1' );
        assertEquals( 1, screen.gameState );
    }

    @Test
    public void helpScrollsOnlyOnShortScreensAndAnyKeyReturns() throws Exception {
        GameScreen screen = Harness.screen( true );
        Harness.down( screen );
        Harness.down( screen );
        choose( screen );
        assertEquals( 4, screen.gameState );
        // At the real screen height the help text fits and helpScroll stays 0.
        Harness.tick( screen, 20 );
        assertEquals( 0, screen.helpScroll );
        // At a height of 150 helpScroll rises by one per tick to 42. Eleven ticks later it is 41,
        // so within those ticks it has turned back.
        screen.screenHeight = 150;
        Harness.tick( screen, 42 );
        assertEquals( 42, screen.helpScroll );
        Harness.tick( screen, 11 );
        assertEquals( 41, screen.helpScroll );
        Harness.press( screen, '1' );
        assertEquals( 1, screen.gameState );
    }

    @Test
    public void tunesAndVibrationAreAskedForOnlyWhenTheOptionsAllow() throws Exception {
        // System.out is captured twice: first with sound and vibration allowed, then with both
        // options off, where nothing must be printed even when a tune and a vibration are asked
        // for.
        PrintStream out = System.out;
        ByteArrayOutputStream allowed = new ByteArrayOutputStream();
        ByteArrayOutputStream barred = new ByteArrayOutputStream();
        try {
            System.setOut( new PrintStream( allowed, true ) );
            // Building the screen through its intro to the title menu starts that menu's tune,
            // which is what the first capture finds.
            GameScreen screen = Harness.screen( true );
            screen.vibrate( 200 );
            System.setOut( new PrintStream( barred, true ) );
            Harness.canvas.storage.soundOn = false;
            Harness.canvas.storage.vibrationOn = false;
            screen.playMusic( 1 );
            screen.vibrate( 200 );
        } finally {
            System.setOut( out );
        }
        // The title menu's tune is 17 bytes long.
        assertTrue( allowed.toString().contains( "play a tone sequence of 17 bytes" ) );
        assertTrue( allowed.toString().contains( "vibrate 200 ms" ) );
        assertEquals( "", barred.toString() );
    }
}
