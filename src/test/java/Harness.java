/*
 * Boots the game once through MicroEmulator's headless runner, with record stores held in memory,
 * and then gives tests two ways in. One is the live GameCanvas, whose private game field is read
 * by reflection. The other is a fresh GameScreen on that same canvas, which the test advances
 * itself with tick. canvas() must run before anything else, since every other helper reads the
 * canvas and image it sets. screen and restart reset stored state and replay the intro, while
 * press, release and pixel turn key codes into game actions and read back the last frame painted.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way its host does (MicroEmulator's Headless, once per test JVM) and lets
 * tests drive either the running game or a GameScreen of their own on its canvas, which they tick
 * themselves instead of waiting on the 50 ms loop.
 */
public class Harness {
    /**
     * Copied before the game starts, because the intro clears GameScreen.slidePaths when it ends;
     * restart hands each new screen a fresh copy so its intro can run again.
     */
    static final String[] SLIDES = GameScreen.slidePaths.clone();
    static final int SELECT = -6;
    static final int BACK = -7;
    static GameCanvas canvas;
    static Image image;

    /** The running game's canvas, once its intro has ended. */
    static synchronized GameCanvas canvas() throws Exception {
        if( canvas == null ) {
            // Runs only while canvas is still null, so the MIDlet is started once per test JVM and
            // later tests share it.
            Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "TheMain" } );
            // The intro releases its slide names when it ends.
            for( int i = 0; i < 400 && ( canvas == null || GameScreen.slidePaths != null ); i++ ) {
                Thread.sleep( 50 );
                canvas = (GameCanvas) Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent();
            }
            // One off-screen image the canvas's size takes every paint, so pixel reads whatever
            // any screen drew last.
            image = Image.createImage( canvas.getWidth(), canvas.getHeight() );
        }
        return canvas;
    }

    /** The screen the running canvas drives. */
    static GameScreen game() throws Exception {
        Field field = GameCanvas.class.getDeclaredField( "game" );
        field.setAccessible( true );
        return (GameScreen) field.get( canvas() );
    }

    /** A new screen on empty record stores (but for the options, if asked), through its intro. */
    static GameScreen screen( boolean optionsSaved ) throws Exception {
        canvas();
        // Every record store is deleted so the new screen starts as on a first run; the null check
        // covers the case where there are no stores to list.
        String[] stores = RecordStore.listRecordStores();
        for( int i = 0; stores != null && i < stores.length; i++ ) {
            RecordStore.deleteRecordStore( stores[ i ] );
        }
        // Loading after the deletion puts the storage's fields back to their empty-store values
        // before the options are written or not.
        canvas.storage.load();
        if( optionsSaved ) {
            canvas.storage.saveOptions();
        }
        return restart();
    }

    /** A new screen on what is stored, as after a restart, through its intro to the first menu. */
    static GameScreen restart() throws Exception {
        canvas.storage.load();
        GameScreen.slidePaths = SLIDES.clone();
        GameScreen screen = new GameScreen( canvas );
        // With stored options the intro runs straight to the title menu, state 1; without them it
        // stops at the language choice, state 11.
        tickUntil( screen, canvas.storage.optionsExist() ? 1 : 11 );
        return screen;
    }

    /** From the title menu: new game, through the level's intro text and walk-in into play. */
    static GameScreen play() throws Exception {
        GameScreen screen = screen( true );
        press( screen, fire() );
        tickUntil( screen, 17 );
        pageOn( screen );
        tickUntil( screen, 5 );
        return screen;
    }

    /** Keys through a story screen until it ends. */
    static void pageOn( GameScreen screen ) {
        tick( screen, 11 );
        for( int i = 0; i < 20 && screen.gameState == 17; i++ ) {
            press( screen, fire() );
            tick( screen, 1 );
        }
    }

    static void tick( GameScreen screen, int ticks ) {
        for( int i = 0; i < ticks; i++ ) {
            screen.update();
            screen.paint( image.getGraphics() );
        }
    }

    static void tickUntil( GameScreen screen, int state ) {
        // Stops after 2000 ticks so that the assertion reports the state actually reached instead
        // of looping forever.
        for( int i = 0; i < 2000 && screen.gameState != state; i++ ) {
            tick( screen, 1 );
        }
        assertEquals( state, screen.gameState );
    }

    /** The game action of a key, as GameCanvas finds it. */
    static int action( int keyCode ) {
        // Any exception from getGameAction yields -666 instead of failing the test, so raw codes
        // such as SELECT, BACK or digits can still be pressed.
        try {
            return canvas.getGameAction( keyCode );
        } catch( Exception e ) {
            return -666;
        }
    }

    static int fire() {
        return canvas.getKeyCode( Canvas.FIRE );
    }

    static void down( GameScreen screen ) {
        press( screen, canvas.getKeyCode( Canvas.DOWN ) );
    }

    static void press( GameScreen screen, int keyCode ) {
        // press goes to handleKey and release to handleKeyAction, each with the game action the
        // canvas maps the code to.
        screen.handleKey( keyCode, action( keyCode ) );
    }

    static void release( GameScreen screen, int keyCode ) {
        screen.handleKeyAction( keyCode, action( keyCode ) );
    }

    /** The colour at x, y of the last paint. */
    static int pixel( int x, int y ) {
        int[] rgb = new int[ 1 ];
        image.getRGB( rgb, 0, 1, x, y, 1, 1 );
        // The alpha byte is masked off so tests compare plain 0xRRGGBB values.
        return rgb[ 0 ] & 0xffffff;
    }
}
