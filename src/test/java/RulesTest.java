/*
 * Checks the lower-level rules directly: FrameSequence and AnimationPlayer timing, SpriteAnimator
 * steps, the overlap test, the drop roll, GameStorage reading, writing and line splitting, and
 * loadLevel on level files. The animation tests build their objects by hand with the sequence
 * helper and a null first argument. The screen-based tests still go through Harness.screen, so
 * that the canvas and record stores exist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The rules the jobs rest on: animation, collision, drops, storage and level files. */
public class RulesTest {

    static FrameSequence sequence( int frames, boolean looping, int duration ) {
        FrameSequence sequence = new FrameSequence( frames, looping );
        for( int i = 0; i < frames; i++ ) {
            // The 18 and 2 given for every frame are what the knife test sees as its steps in x
            // and y.
            sequence.addFrame( 0, i, 18, 2, false, duration, 0, 0, 0, 0, 0, 0, 0, 0 );
        }
        return sequence;
    }

    @Test
    public void addFrameStoresTheDurationLessOneAndDropsFramesPastCapacity() {
        // With capacity 2 the third addFrame is dropped. The stored duration is the given one less
        // one, so 3 becomes 2 and 0 becomes -1.
        FrameSequence sequence = new FrameSequence( 2, false );
        sequence.addFrame( 0, 0, 0, 0, false, 3, 0, 0, 0, 0, 0, 0, 0, 0 );
        sequence.addFrame( 0, 1, 0, 0, true, 0, 0, 0, 0, 0, 0, 0, 0, 0 );
        sequence.addFrame( 0, 2, 0, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0 );
        assertEquals( 2, sequence.frameCount );
        assertEquals( 2, sequence.frames[ 0 ].duration );
        assertEquals( -1, sequence.frames[ 1 ].duration );
        assertTrue( sequence.frames[ 1 ].hitActive );
    }

    @Test
    public void oneShotAnimationEndsOnceAndWrapsWhileALoopNeverEnds() {
        // Both sequences have two frames of duration 2. Two advance calls on the one-shot reach
        // frame 1 without ending it.
        AnimationPlayer player = new AnimationPlayer( null,
                new FrameSequence[] { sequence( 2, false, 2 ), sequence( 2, true, 2 ) }, 0, (byte) 0 );
        assertFalse( player.advance() );
        assertFalse( player.advance() );
        assertEquals( 1, player.frameIndex );
        // Twice the speed ends the second frame in one call.
        assertTrue( player.advanceFrame( true ) );
        assertEquals( 0, player.frameIndex );
        assertFalse( player.advance() );
        player.animIndex = 1;
        // The looping sequence returns false on all 20 calls.
        for( int i = 0; i < 20; i++ ) {
            assertFalse( player.advance() );
        }
    }

    @Test
    public void spriteAnimatorStartsWhenToldAndStepsXForwardOrBack() {
        SpriteAnimator knife = new SpriteAnimator( (byte) 1, (byte) 0, (byte) 0, 100, 50 );
        knife.sequence = sequence( 1, false, 0 );
        // advance does nothing and returns false until frameIndex is 0. From then on each call
        // moves x 18 forward or back and y 2 down either way: 100, 50 to 118, 52, then back to
        // 100, 54.
        assertFalse( knife.advance() );
        assertEquals( 100, knife.x );
        knife.frameIndex = 0;
        assertTrue( knife.advance() );
        assertEquals( 118, knife.x );
        assertEquals( 52, knife.y );
        knife.forward = false;
        knife.advance();
        assertEquals( 100, knife.x );
        assertEquals( 54, knife.y );
    }

    @Test
    public void rectanglesOverlapOnlyWhenTheyShareAPixel() throws Exception {
        GameScreen screen = Harness.screen( true );
        // Each case is checked both ways round, as x, y, width, height. A 10-wide box at 0 covers
        // up to 9, so one at 9 shares a pixel and one at 10 on either axis shares none.
        assertTrue( screen.rectsOverlap( 0, 0, 10, 10, 9, 9, 5, 5 ) );
        assertTrue( screen.rectsOverlap( 9, 9, 5, 5, 0, 0, 10, 10 ) );
        assertTrue( screen.rectsOverlap( 9, 0, 5, 5, 0, 3, 10, 10 ) );
        assertTrue( screen.rectsOverlap( 0, 3, 10, 10, 9, 0, 5, 5 ) );
        assertFalse( screen.rectsOverlap( 0, 0, 10, 10, 10, 0, 5, 5 ) );
        assertFalse( screen.rectsOverlap( 10, 0, 5, 5, 0, 0, 10, 10 ) );
        assertFalse( screen.rectsOverlap( 0, 0, 10, 10, 0, 10, 5, 5 ) );
        assertFalse( screen.rectsOverlap( 0, 10, 5, 5, 0, 0, 10, 10 ) );
    }

    @Test
    public void dropsFollowTheEnemyTypeOrTheRoll() throws Exception {
        GameScreen screen = Harness.screen( true );
        // Enemy types 1 and 3 give drops 1 and 5 outright, while type 0 rolls.
        assertEquals( 1, screen.rollDrop( (byte) 1 ) );
        assertEquals( 5, screen.rollDrop( (byte) 3 ) );
        // Fed in order through nextInt, -49 and 20 give no drop, 21 and 34 give 0, 35 gives 4, 39
        // gives 3, 44 gives 6 and 49 gives 2.
        final int[] remainders = { -49, 20, 21, 34, 35, 39, 44, 49 };
        screen.random = new Random() {
            int next = 0;

            public int nextInt() {
                return remainders[ next++ ];
            }
        };
        byte[] drops = new byte[ remainders.length ];
        for( int i = 0; i < drops.length; i++ ) {
            drops[ i ] = screen.rollDrop( (byte) 0 );
        }
        assertArrayEquals( new byte[] { -1, -1, 0, 0, 4, 3, 6, 2 }, drops );
    }

    @Test
    public void storageDefaultsWhenEmptyAndReadsBackWhatItSaved() throws Exception {
        Harness.screen( true );
        // Both stores are deleted by name, so load finds nothing: language 4, set beforehand,
        // falls back to 0, sound and vibration default on, and saveLevel is 0.
        javax.microedition.rms.RecordStore.deleteRecordStore( "OptionsDrow" );
        javax.microedition.rms.RecordStore.deleteRecordStore( "SaveGameDrow" );
        GameStorage storage = new GameStorage();
        storage.language = 4;
        storage.load();
        assertFalse( storage.optionsExist() );
        assertEquals( 0, storage.language );
        assertTrue( storage.soundOn && storage.vibrationOn );
        assertEquals( 0, storage.saveLevel );
        storage.language = 3;
        storage.soundOn = false;
        // Each save is written twice; the reload sees the second save's 5 lives, and language 3
        // brings its own texts, whose entry 6 reads Continuar.
        storage.saveOptions();
        storage.saveOptions();
        storage.saveGame( 1, 4 );
        storage.saveGame( 1, 5 );
        GameStorage restarted = new GameStorage();
        restarted.load();
        assertEquals( 3, restarted.language );
        assertFalse( restarted.soundOn );
        assertTrue( restarted.vibrationOn );
        assertEquals( "Continuar", restarted.texts[ 6 ] );
        assertEquals( 1, restarted.saveLevel );
        assertEquals( 5, restarted.saveLives );
    }

    @Test
    public void readLineDropsTheLineEndingAndGivesEmptyPastTheEnd() {
        GameStorage storage = new GameStorage();
        String text = "one\r\n\r\ntwo\r\n";
        // The reader keeps its place between calls on the same text. It drops the \r\n, gives an
        // empty string for an empty line and keeps giving empty strings past the end.
        assertEquals( "one", storage.readLine( text ) );
        assertEquals( "", storage.readLine( text ) );
        assertEquals( "two", storage.readLine( text ) );
        assertEquals( "", storage.readLine( text ) );
        assertEquals( "", storage.readLine( text ) );
    }

    @Test
    public void levelZeroLoadsAsItsFileHoldsIt() throws Exception {
        GameScreen screen = Harness.screen( true );
        // loadLevel returns 0 for this file. Level 0 is 60 by 6 tiles, its segments end at 320,
        // 640 and 912, and winX equals the last end.
        assertEquals( 0, screen.loadLevel( "00.lvl" ) );
        assertEquals( 60, screen.mapCols );
        assertEquals( 6, screen.mapRows );
        assertEquals( 1, screen.levelCode );
        assertArrayEquals( new int[] { 320, 640, 912 }, screen.segmentEnds );
        assertEquals( 912, screen.winX );
        assertEquals( 20, screen.player.startX );
        assertEquals( 60, screen.player.startY );
        // The first segment's three enemies are out, the other six wait in x order.
        assertEquals( 3, screen.visibleCount );
        assertEquals( 6, screen.spawnCount );
        assertArrayEquals( new int[] { 450, 560, 600, 780, 820, 870 }, Arrays.copyOf( screen.spawnX, 6 ) );
        assertEquals( 7, screen.itemCount );
        // tileData is row-major, so row 4, column 0 is index 4 × 60 = 240, which holds 1.
        assertEquals( 1, screen.tileData[ 4 * 60 ] );
    }

    @Test
    public void loadLevelFoldsEnemyTypesWithoutSheetsOntoThoseWithSheets() throws Exception {
        GameScreen screen = Harness.screen( true );
        screen.loadLevel( "fold.lvl" );
        // No enemy is out after this load, and the spawn types come back already mapped onto types
        // that have sheets.
        assertEquals( 0, screen.visibleCount );
        assertArrayEquals( new byte[] { 5, 2, 2, 0, 15, 12, 12 }, screen.spawnTypes );
        // A spawn placed as type 0 plus 10 comes out waiting, as type 0.
        screen.spawnTypes[ 0 ] = 10;
        // buildVisibleEnemies takes spawns by the current segment, so setting segmentIndex to 1
        // lets spawn 0 in, arriving facing right.
        screen.segmentIndex = 1;
        screen.buildVisibleEnemies();
        assertEquals( 0, screen.nearbyEnemies[ 0 ].type );
        assertTrue( screen.nearbyEnemies[ 0 ].facingRight );
    }
}
