/*
 * Plays level 0, and level 1 where a test reaches it, on fresh screens that the test ticks itself.
 * Checks cover movement, fighting, items, enemy waking, segments, level ends, pausing and the
 * save. The helpers set up the field directly: park sends every visible enemy to x 5000 in a
 * waiting state, opponent then brings one type 0 enemy to the player's height at a chosen distance
 * with a long attack delay, and pickUp moves items under the player and presses 5. Keys are digit
 * characters passed as raw codes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** A level in play: moving, fighting, items, enemies, segments and the level's end. */
public class PlayTest {

    /** Holds a number key for some ticks, then lets it go. */
    static void hold( GameScreen screen, int key, int ticks ) {
        // Ticks between press and release, so the test decides how many ticks the key counts as
        // held.
        Harness.press( screen, key );
        Harness.tick( screen, ticks );
        Harness.release( screen, key );
    }

    /** Sends the level's enemies far off, waiting, so that they stay out of the way. */
    static void park( GameScreen screen ) {
        // State 9 with mode 0 is the waiting state that waitingEnemyWakesWhenThePlayerNears shows
        // waking only near the player, so at x 5000 these enemies stay put.
        for( int i = 0; i < screen.visibleCount; i++ ) {
            screen.nearbyEnemies[ i ].startX = 5000;
            screen.nearbyEnemies[ i ].state = 9;
            screen.nearbyEnemies[ i ].mode = 0;
        }
    }

    /** The first segment's type 0 enemy, face to face with the player at dx, not attacking yet. */
    static AnimationPlayer opponent( GameScreen screen, int dx ) {
        park( screen );
        AnimationPlayer enemy = null;
        // Scans every visible enemy, so the last type 0 found is the one returned.
        for( int i = 0; i < screen.visibleCount; i++ ) {
            if( screen.nearbyEnemies[ i ].type == 0 ) {
                enemy = screen.nearbyEnemies[ i ];
            }
        }
        // Same y as the player, dx pixels to his right, idle at frame 0 in state 0. An attackDelay
        // of 100 keeps it from striking during the test; tests that want a hit set it to 0.
        enemy.startX = screen.player.startX + dx;
        enemy.startY = screen.player.startY;
        enemy.state = 0;
        enemy.animIndex = GameScreen.idleAnim[ enemy.type ];
        enemy.frameIndex = 0;
        enemy.attackDelay = 100;
        return enemy;
    }

    /** Puts the level's item of that type at the player's feet and picks it up. */
    static void pickUp( GameScreen screen, int type ) {
        // Every item of that type is moved, not just the first, to the player's x and 16 below his
        // y.
        for( int slot = 0; slot < screen.itemCount; slot++ ) {
            if( screen.items[ slot ].type == type ) {
                screen.items[ slot ].x = screen.player.startX;
                screen.items[ slot ].y = screen.player.startY + 16;
            }
        }
        // With an item underfoot, key 5 starts state 7, the pick-up. The wait for state 0 lets the
        // next key be taken.
        Harness.press( screen, '5' );
        assertEquals( 7, screen.player.state );
        untilIdle( screen );
    }

    static void untilIdle( GameScreen screen ) {
        // Ticks for at most 100 ticks; the assertion then reports the state the player is still
        // in.
        for( int i = 0; i < 100 && screen.player.state != 0; i++ ) {
            Harness.tick( screen, 1 );
        }
        assertEquals( 0, screen.player.state );
    }

    /** Kills the visible enemies until the next segment opens, or the whole map after the last. */
    static void clearSegment( GameScreen screen ) {
        // Each pass deals 100 damage to every visible enemy not in state 4 and ticks once. A rise
        // in levelEndX shows that the next segment has opened. After 200 passes without it, the
        // assertion fails.
        int end = screen.levelEndX;
        for( int i = 0; i < 200 && screen.levelEndX == end; i++ ) {
            for( int index = 0; index < screen.visibleCount; index++ ) {
                if( screen.nearbyEnemies[ index ].state != 4 ) {
                    screen.damageEnemy( screen.nearbyEnemies[ index ], 100 );
                }
            }
            Harness.tick( screen, 1 );
        }
        assertTrue( screen.levelEndX > end );
    }

    static void clearSegments( GameScreen screen ) {
        // Stops once levelEndX reaches the map's full pixel width. A segment that never opens
        // fails clearSegment's assertion, so the loop cannot run forever.
        while( screen.levelEndX != screen.mapPixelWidth ) {
            clearSegment( screen );
        }
    }

    /** After a restart with a save of that level and lives, Continue on the title menu. */
    static GameScreen continueFrom( int level, int lives ) throws Exception {
        // The save is written before restart, which loads storage, so the title menu offers
        // Continue as its second entry. One down and fire choose it, and the saved level's story
        // screen follows.
        Harness.canvas.storage.saveGame( level, lives );
        GameScreen screen = Harness.restart();
        Harness.down( screen );
        Harness.press( screen, Harness.fire() );
        Harness.tickUntil( screen, 17 );
        return screen;
    }

    /** The save is reset, and a key returns to the title menu. */
    static void saveResetAndAKeyReturns( GameScreen screen ) {
        // Reads the save record from the store again, so it sees what the game wrote; level 0 is
        // what the reset leaves.
        Harness.canvas.storage.loadSaveGame();
        assertEquals( 0, Harness.canvas.storage.saveLevel );
        Harness.press( screen, '1' );
        Harness.tickUntil( screen, 1 );
    }

    @Test
    public void newGameLoadsLevelZeroThenItsIntroTheWalkInAndPlay() throws Exception {
        // New game passes through state 8 and then state 22 on single ticks before the story,
        // state 17. By then level 0 is loaded, with 60 columns and a tile image 16 pixels wide.
        GameScreen screen = Harness.screen( true );
        Harness.press( screen, Harness.fire() );
        assertEquals( 8, screen.gameState );
        Harness.tick( screen, 1 );
        assertEquals( 22, screen.gameState );
        Harness.tick( screen, 1 );
        assertEquals( 17, screen.gameState );
        assertEquals( 60, screen.mapCols );
        assertEquals( 16, screen.tileMap.getWidth() );
        assertTrue( screen.storyText.startsWith( "Spike, the gang has taken the streets" ) );
        // The intro text ignores keys at first, then pages on.
        Harness.press( screen, Harness.fire() );
        assertEquals( 0, screen.storyPos );
        // Eleven ticks carry the story past the time in which keys are ignored, after which fire
        // moves storyPos on.
        Harness.tick( screen, 11 );
        Harness.press( screen, Harness.fire() );
        assertTrue( screen.storyPos > 0 );
        Harness.pageOn( screen );
        // Paging past the last page starts state 21, the walk-in. It ends in play, state 5, with
        // the player at x 50 or more, from his start at 20.
        assertEquals( 21, screen.gameState );
        Harness.tickUntil( screen, 5 );
        assertTrue( screen.player.startX >= 50 );
    }

    @Test
    public void playerWalksFourWaysWithTheCameraAndStaysInTheOpenSegment() throws Exception {
        GameScreen screen = Harness.play();
        park( screen );
        int x = screen.player.startX;
        hold( screen, '6', 10 );
        assertTrue( screen.player.startX > x );
        // Walking left stops at furthestX plus marginX, so he cannot go back past the ground
        // already left behind; 30 ticks is more than the 10 that took him right.
        hold( screen, '4', 30 );
        assertEquals( screen.furthestX + screen.marginX, screen.player.startX );
        // The walkable band is measured at the feet.
        Harness.press( screen, '2' );
        Harness.tick( screen, 30 );
        FrameData frame = screen.player.getCurrentFrame();
        int top = screen.player.startY;
        // The feet's y is startY plus the frame's step less its y offset, both looked up by the
        // frame's srcX. Key 2 stops the feet at 64, the top of the band.
        assertEquals( 64, top + screen.player.layer.steps[ frame.srcX ] - screen.player.layer.offsetsY[ frame.srcX ] );
        hold( screen, '8', 30 );
        // Key 8 stops the feet two pixels above the map's bottom.
        assertEquals( screen.mapPixelHeight - 2, screen.player.startY + screen.player.layer.steps[ frame.srcX ] - screen.player.layer.offsetsY[ frame.srcX ] );
        // Walking right stops marginX short of levelEndX, the open segment's end, and the camera
        // stops with its right edge on levelEndX.
        hold( screen, '6', 100 );
        assertEquals( screen.levelEndX - screen.marginX, screen.player.startX );
        assertEquals( screen.levelEndX - screen.screenWidth, screen.cameraX );
    }

    @Test
    public void quickPunchesChainTwoFourThreeUntilTheEnemyDiesAndDrops() throws Exception {
        GameScreen screen = Harness.play();
        // A roll of 78 drops energy.
        screen.random = new Random() {
            public int nextInt() {
                return 28;
            }
        };
        AnimationPlayer enemy = opponent( screen, 12 );
        int items = screen.itemCount;
        List<Integer> moves = new ArrayList<Integer>();
        // Whenever the player is idle, key 5 is pressed and the animation it starts is logged,
        // until the enemy reaches state 6. The first four moves 2, 4, 3, 2 show the chain starting
        // over after three.
        for( int i = 0; i < 600 && enemy.state != 6; i++ ) {
            if( screen.player.state == 0 ) {
                Harness.press( screen, '5' );
                moves.add( screen.player.animIndex );
            }
            Harness.tick( screen, 1 );
        }
        assertEquals( Arrays.asList( 2, 4, 3, 2 ), moves.subList( 0, 4 ) );
        assertEquals( 6, enemy.state );
        // The dead enemy's drop adds exactly one item.
        assertEquals( items + 1, screen.itemCount );
    }

    @Test
    public void specialMoveHurtsTheEnemyAndCostsTwoHealth() throws Exception {
        GameScreen screen = Harness.play();
        AnimationPlayer enemy = opponent( screen, 12 );
        // Key 3 starts animation 10, and by the time the player is idle his health has gone from
        // 40 to 38.
        Harness.press( screen, '3' );
        assertEquals( 10, screen.player.animIndex );
        untilIdle( screen );
        assertEquals( 38, screen.player.health );
        assertTrue( enemy.health < GameScreen.enemyHealth[ enemy.type ] );
    }

    @Test
    public void waitingEnemyWakesWhenThePlayerNears() throws Exception {
        GameScreen screen = Harness.play();
        AnimationPlayer heavy = null;
        for( int i = 0; i < screen.visibleCount; i++ ) {
            if( screen.nearbyEnemies[ i ].type == 2 ) {
                heavy = screen.nearbyEnemies[ i ];
            }
        }
        // At 40 pixels to the left of the type 2 enemy it keeps waiting in state 9. At 20 pixels
        // it leaves that state within two ticks, so the waking distance lies between the two.
        screen.player.startX = heavy.startX - 40;
        Harness.tick( screen, 2 );
        assertEquals( 9, heavy.state );
        screen.player.startX = heavy.startX - 20;
        Harness.tick( screen, 2 );
        assertFalse( heavy.state == 9 );
    }

    @Test
    public void itemsHealAddALifeShieldAndSpeedUp() throws Exception {
        GameScreen screen = Harness.play();
        park( screen );
        int items = screen.itemCount;
        // From 20 health, item 0 heals 10 to 30. Item 2 lifts lives from 3 to 4, and items 3 and 4
        // start shieldTimer and speedBoostTimer. The timers are read after the pick-up animation
        // has already used some ticks. Each pick-up removes one item.
        screen.player.health = 20;
        pickUp( screen, 0 );
        assertEquals( 30, screen.player.health );
        pickUp( screen, 2 );
        assertEquals( 4, screen.lives );
        pickUp( screen, 3 );
        assertTrue( screen.shieldTimer > 290 );
        pickUp( screen, 4 );
        assertTrue( screen.speedBoostTimer > 190 );
        assertEquals( items - 4, screen.itemCount );
    }

    @Test
    public void thrownKnifeHurtsTheEnemyItMeets() throws Exception {
        GameScreen screen = Harness.play();
        // The enemy stands 38 away so the knife has to fly. The first loop waits for thrownItem to
        // be set after key 5, the second for the flight to end.
        AnimationPlayer enemy = opponent( screen, 38 );
        pickUp( screen, 1 );
        assertEquals( 1, screen.heldItem );
        int items = screen.itemCount;
        Harness.press( screen, '5' );
        for( int i = 0; i < 40 && screen.thrownItem == null; i++ ) {
            Harness.tick( screen, 1 );
        }
        for( int i = 0; i < 40 && screen.thrownItem != null; i++ ) {
            Harness.tick( screen, 1 );
        }
        assertNull( screen.thrownItem );
        // The knife stayed among the items while held and in flight and leaves the list only when
        // its flight ends, leaving nothing held, heldItem -1.
        assertEquals( items - 1, screen.itemCount );
        assertEquals( -1, screen.heldItem );
        assertTrue( enemy.health < GameScreen.enemyHealth[ enemy.type ] );
    }

    @Test
    public void aKnifeInFlightKeepsItsSlotWhileOtherItemsAreSortedOrRemoved() throws Exception {
        GameScreen screen = Harness.play();
        park( screen );
        pickUp( screen, 1 );
        Harness.press( screen, '5' );
        for( int i = 0; i < 40 && screen.thrownItem == null; i++ ) {
            Harness.tick( screen, 1 );
        }
        // The knife sorts last, then the first item goes and the knife's data moves into its slot.
        screen.thrownItem.y += 1000;
        screen.sortItemsByY();
        // kept holds the types of slots 1 to count − 2. That excludes slot 0, which is about to be
        // removed, and the last slot, the knife, which leaves when it lands.
        byte[] kept = new byte[ screen.itemCount - 2 ];
        for( int slot = 0; slot < kept.length; slot++ ) {
            kept[ slot ] = screen.items[ slot + 1 ].type;
        }
        screen.removeItem( (byte) 0 );
        for( int i = 0; i < 40 && screen.thrownItem != null; i++ ) {
            Harness.tick( screen, 1 );
        }
        assertNull( screen.thrownItem );
        byte[] left = new byte[ screen.itemCount ];
        for( int slot = 0; slot < left.length; slot++ ) {
            left[ slot ] = screen.items[ slot ].type;
        }
        // Both lists are sorted before comparing, because removal may reorder the survivors; only
        // which types remain is checked.
        Arrays.sort( kept );
        Arrays.sort( left );
        assertArrayEquals( kept, left );
    }

    @Test
    public void thrownDynamiteExplodesAtTheEndOfItsFlight() throws Exception {
        GameScreen screen = Harness.play();
        park( screen );
        pickUp( screen, 6 );
        Harness.press( screen, '5' );
        boolean exploded = false;
        // thrownType turns 7 at some tick of the flight. The loop runs until that has been seen
        // and the thrown item is gone, or for 60 ticks.
        for( int i = 0; i < 60 && !( exploded && screen.thrownItem == null ); i++ ) {
            Harness.tick( screen, 1 );
            exploded |= screen.thrownType == 7;
        }
        assertTrue( exploded );
        assertNull( screen.thrownItem );
    }

    @Test
    public void swungPipeHurtsForFour() throws Exception {
        GameScreen screen = Harness.play();
        AnimationPlayer enemy = opponent( screen, 12 );
        pickUp( screen, 5 );
        Harness.press( screen, '5' );
        // The pipe, type 5, swings as animation 11, takes exactly 4 health, and unlike the knife
        // stays held afterwards, heldItem 5.
        assertEquals( 11, screen.player.animIndex );
        untilIdle( screen );
        assertEquals( GameScreen.enemyHealth[ enemy.type ] - 4, enemy.health );
        assertEquals( 5, screen.heldItem );
    }

    @Test
    public void anAttackingEnemyHurtsThePlayerWhoDropsHisWeapon() throws Exception {
        GameScreen screen = Harness.play();
        AnimationPlayer enemy = opponent( screen, 12 );
        pickUp( screen, 5 );
        // With attackDelay 0 the enemy strikes at once. One hit costs 1 health, puts the player in
        // state 3 and knocks the pipe from his hand.
        enemy.attackDelay = 0;
        for( int i = 0; i < 100 && screen.player.health == 40; i++ ) {
            Harness.tick( screen, 1 );
        }
        assertEquals( 39, screen.player.health );
        assertEquals( 3, screen.player.state );
        assertEquals( -1, screen.heldItem );
    }

    @Test
    public void atNoHealthThePlayerLosesALifeBlinksAndComesBackWhole() throws Exception {
        GameScreen screen = Harness.play();
        AnimationPlayer enemy = opponent( screen, 12 );
        // From 1 health the first hit ends the life: lives fall from 3 to 2, health returns to the
        // full 40 and blinkTimer starts running.
        screen.player.health = 1;
        enemy.attackDelay = 0;
        for( int i = 0; i < 200 && screen.lives == 3; i++ ) {
            Harness.tick( screen, 1 );
        }
        assertEquals( 2, screen.lives );
        assertEquals( 40, screen.player.health );
        assertTrue( screen.blinkTimer > 0 );
    }

    @Test
    public void hudShowsTheHealthBarAndOneBlockALife() throws Exception {
        GameScreen screen = Harness.play();
        park( screen );
        screen.player.health = 20;
        screen.lives = 2;
        Harness.tick( screen, 1 );
        // The HUD lies 96 pixels below viewTop. At health 20 the bar's colour reaches x 20 and x
        // 21 is black.
        int barTop = screen.viewTop + 96;
        assertEquals( 0xffbd00, Harness.pixel( 20, barTop + 5 ) );
        assertEquals( 0, Harness.pixel( 21, barTop + 5 ) );
        // With 2 lives, x 42 and 50 match while 46 differs, two blocks with a gap, and x 58, where
        // a third would be, is black.
        assertEquals( Harness.pixel( 42, barTop + 3 ), Harness.pixel( 50, barTop + 3 ) );
        assertTrue( Harness.pixel( 42, barTop + 3 ) != Harness.pixel( 46, barTop + 3 ) );
        assertEquals( 0, Harness.pixel( 58, barTop + 3 ) );
    }

    @Test
    public void clearingTheSegmentsAndReachingTheirEndShowsTheOutroThenLevelOne() throws Exception {
        GameScreen screen = Harness.play();
        // Level 0 opens with its first segment ending at 320. Each cleared segment moves levelEndX
        // to the next end, 640 and 912, then to the map's full width, 960, after the last.
        assertEquals( 320, screen.levelEndX );
        for( int end : new int[] { 640, 912, 960 } ) {
            clearSegment( screen );
            assertEquals( end, screen.levelEndX );
        }
        // Key 6 is pressed with no release following, and the outro comes once the player has
        // walked to winX.
        Harness.press( screen, '6' );
        Harness.tickUntil( screen, 17 );
        assertTrue( screen.player.startX >= screen.winX );
        assertTrue( screen.storyText.startsWith( "The first streets are free" ) );
        Harness.pageOn( screen );
        // Paging the outro loads level 1, whose story screen shows levelCode 127.
        Harness.tickUntil( screen, 17 );
        assertEquals( 1, screen.levelId );
        assertEquals( 127, screen.levelCode );
    }

    @Test
    public void theBossLevelEndsInTheWinScreenAndResetsTheSave() throws Exception {
        // Harness.screen clears the stores and saves options. continueFrom then saves level 1 and
        // continues it.
        Harness.screen( true );
        GameScreen screen = continueFrom( 1, 3 );
        Harness.pageOn( screen );
        Harness.tickUntil( screen, 5 );
        clearSegments( screen );
        // After level 1's segments the story that follows has bossActive set with the player past
        // x 1450, and paging it leads to state 18, the win screen.
        Harness.tickUntil( screen, 17 );
        assertTrue( screen.bossActive );
        assertTrue( screen.player.startX >= 1450 );
        Harness.pageOn( screen );
        assertEquals( 18, screen.gameState );
        saveResetAndAKeyReturns( screen );
    }

    @Test
    public void losingTheLastLifeShowsGameOverResetsTheSaveAndAKeyReturns() throws Exception {
        GameScreen screen = Harness.play();
        // A save of level 1 is written first, so the reset that game over performs can be seen.
        Harness.canvas.storage.saveGame( 1, 1 );
        park( screen );
        // With no lives left and 2 health, key 3's special move costs the last 2 health, 2 − 2 =
        // 0, which leads to game over, state 6.
        screen.lives = 0;
        screen.player.health = 2;
        Harness.press( screen, '3' );
        Harness.tickUntil( screen, 6 );
        saveResetAndAKeyReturns( screen );
    }

    @Test
    public void softKeyPausesContinueResumesAndExitQuitsToTheMenu() throws Exception {
        GameScreen screen = Harness.play();
        // SELECT pauses into state 14, and the player does not move over five ticks; fire resumes
        // play at once without a tick.
        Harness.press( screen, Harness.SELECT );
        assertEquals( 14, screen.gameState );
        int x = screen.player.startX;
        Harness.tick( screen, 5 );
        assertEquals( x, screen.player.startX );
        Harness.press( screen, Harness.fire() );
        assertEquals( 5, screen.gameState );
        // BACK, then one down and fire, lead to state 10, from which the title menu follows.
        Harness.press( screen, Harness.BACK );
        Harness.down( screen );
        Harness.press( screen, Harness.fire() );
        assertEquals( 10, screen.gameState );
        Harness.tickUntil( screen, 1 );
    }

    @Test
    public void everyLevelStartSavesAndContinueStartsThatLevelWithThoseLives() throws Exception {
        // Starting level 0 writes a save of level 0 with 3 lives. Continuing level 1 with 2 lives
        // plays with them and writes them back.
        Harness.play();
        GameStorage saved = new GameStorage();
        saved.loadSaveGame();
        assertEquals( 0, saved.saveLevel );
        assertEquals( 3, saved.saveLives );
        // As if level 1 had been reached with two lives.
        GameScreen screen = continueFrom( 1, 2 );
        assertEquals( 1, screen.levelId );
        assertEquals( 2, screen.lives );
        saved.loadSaveGame();
        assertEquals( 1, saved.saveLevel );
        assertEquals( 2, saved.saveLives );
    }
}
