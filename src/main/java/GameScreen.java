/*
 * Runs a side-scrolling fighting game on a MIDP canvas, with the integer gameState choosing what
 * paint draws, what handleKey does with a press and what update does on each tick. A new game goes
 * from the title menu (1) to state 8, which update turns into 22 so a loading screen paints before
 * startLevel loads the level and opens the story box (17). A key there starts the walk-in (21),
 * which hands over to play (5), where updatePlayer applies the rules while paint both draws and
 * moves the actors. Reaching winX reopens the story box with the outro, after which state 8 loads
 * the level named by the code byte of the finished level file, or, when that byte was 127, state
 * 18 shows the win screen. Enemies live in a window of at most five actors refilled segment by
 * segment from x-sorted spawn lists, pickups in ten packed item slots, and images are loaded
 * lazily, with null fields such as shadowSheet telling the loaders what to reload after
 * unloadLevel, releasePlayer or releaseAssets.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    public String playerLabel = "PLAYER";
    public Sound sound = null;
    /**
     * Screen y of the top of the play area. Every y passed to drawText and drawBox and every
     * sprite y is drawn relative to it; setupViewport centers a 130 pixel band with it, or uses 0
     * on short screens.
     */
    public int viewTop;
    /**
     * Image holding the level's tiles, loaded by loadLevel; drawTiles takes one 16 by 16 tile from
     * it for each visible map cell.
     */
    public SpriteImage tileMap = null;
    /**
     * Map cells, one byte per cell in row order, so cell (col, row) is at col + row * mapCols; the
     * byte is the tile number drawTiles draws there.
     */
    public byte[] tileData;
    /**
     * Tile window set by drawTiles on every paint: the first and last row and column to draw, and
     * the negative pixel offsets of the first tile when the camera is not on a 16 pixel boundary.
     */
    public int startRow;
    public int endRow;
    public int startCol;
    public int endCol;
    public int offsetX;
    public int offsetY;
    public boolean introDone = true;
    /**
     * Map size in tiles as read from the level file, and in pixels as tiles times 16.
     */
    public int mapCols;
    public int mapRows;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Whole-screen size and its halves, used by the screens that draw outside the play band, such
     * as the logos, loading, game over and win screens.
     */
    public int clipWidth;
    public int clipHeight;
    public int halfClipWidth;
    public int halfClipHeight;
    /**
     * Tiles that fit across and down the play area, the second capped at 5; drawTiles draws one
     * more of each when the view is partly scrolled.
     */
    public int viewTilesX;
    public int viewTilesY;
    /**
     * Eight percent of the screen height and width. marginY keeps the player that far from the top
     * and bottom of the view in updateCamera; marginX keeps actors that far inside their
     * horizontal bounds in drawActor.
     */
    public int marginY;
    public int marginX;
    /**
     * Shared source for drops and enemy attack choices. nextInt() % n keeps the sign of nextInt,
     * so it lies in -(n - 1)..(n - 1), which is the range rollDrop and updateEnemyAI work with.
     */
    public Random random = new Random();
    public GameCanvas midlet;
    public int slotCount = 10;
    public final int maxIndex = 20;
    /**
     * Current screen: 0 logos, 1 title menu, 2 settings, 3 credits, 4 help, 5 play, 6 game over, 8
     * and 22 level loading, 9 and 19 menu loading, 10 quitting to the menu, 11 language choice, 14
     * pause, 17 story text, 18 win screen, 20 switch to the title, 21 walk-in.
     */
    public int gameState;
    /**
     * The state pause returns to when its first entry is chosen; handleActionKey stores it on
     * opening the pause box.
     */
    public int savedState;
    public boolean pauseRequested;
    /**
     * Logo and background images shown one after another in state 0, indexed by slideIndex.
     */
    public static String[] slidePaths = {"/dr.png", "/logob.png", "/iwlogo.png", "/nglogo.png", "/bgMenu.png"};
    public Image[] slideImages;
    /**
     * Ticks the current slide has been shown; updateIntro moves on after 22 updates.
     */
    public int frameCounter = 0;
    public int slideIndex = 0;
    public int screenWidth;
    public int screenHeight;
    public int halfScreenWidth;
    public int halfScreenHeight;
    public int touchHeld = 0;
    public boolean isUnloading;
    /**
     * True from startLevel until the player reaches winX. It selects the intro line in
     * loadIntroText and the mentor portrait in drawStory; false selects the outro line and the
     * other portrait.
     */
    public boolean levelStarted;
    /**
     * Countdown in state 17 before keys act, set to 10 each time the story box opens.
     */
    public byte storyDelay;
    /**
     * Number of entries in the menu painted last. drawMenu sets it and the title and settings key
     * handlers use it to bound menuCursor.
     */
    public int optionCount;
    /**
     * Highlighted entry in the title, settings and language menus, counted from 0.
     */
    public int menuCursor;
    /**
     * Highlighted pause entry: 0 resumes, 1 quits to the menu.
     */
    public byte pauseCursor;
    /**
     * Map position of the view's top-left corner in pixels; every sprite and tile is drawn at its
     * map position minus these values.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Item slots. type is the item type (-1 empty) and carried marks a carried item. The
     * first itemCount slots are in use, kept sorted by bottom edge.
     */
    public SpriteAnimator[] items = new SpriteAnimator[10];
    /**
     * Images per item type, filled by loadItemImage. Slot 5 stays null because that type is drawn
     * with lines, and slot 7 holds the explosion frames stacked vertically.
     */
    public Image[] itemImages;
    /**
     * Number of used slots at the front of items.
     */
    public int itemCount;
    /**
     * heldItem is the type in the player's hand (-1 none) and activeSlot its slot. targetItem is
     * the slot being picked up. savedSlot and thrownItem are the slot and item in flight, and
     * thrownType its kind.
     */
    public byte heldItem = -1;
    public byte activeSlot = -1;
    public byte targetItem = -1;
    public byte savedSlot = -1;
    public SpriteAnimator thrownItem = null;
    public byte thrownType = -1;
    /**
     * Item sequences built in loadCommonAssets and cleared in releaseAssets: 0 is the flight of a
     * thrown knife (type 1), 1 the flight of thrown dynamite (type 6) and 2 the explosion (type
     * 7); 3 is built with them.
     */
    public FrameSequence[] attackAnims = new FrameSequence[4];
    /**
     * Weapon drawings for the hand and for flight. Layers 0 and 1 serve item type 6, layers 2 and
     * 3 type 1; the even layer is used while swinging or flying and the odd one while the weapon
     * is held still.
     */
    public SpriteLayer itemSheet;
    /**
     * Counter that lets updateEnemyAI run on every second play tick.
     */
    public byte enemyAiTick;
    /**
     * Sprite layers per folded enemy type 0..7, loaded by loadEnemySheet and shared by every enemy
     * of that type.
     */
    public SpriteLayer[] enemySheets;
    /**
     * Cache of enemy sequences shared by all enemies of a type: types 0, 5, 2 and 7 keep theirs
     * from slot 0, 11, 24 and 42 on, as buildAnimations places them.
     */
    public FrameSequence[] animations;
    /**
     * Per-type tables, indexed by the folded enemy type 0..7 that AnimationPlayer.type holds.
     * Their values are animIndex slots in the arrays from buildAnimations. waitAnim gives the
     * waiting pose of enemies placed as type plus 10.
     */
    public static final byte[] deathAnim = {4, 5, 4, 4, 3, 4, 4, 3};
    public static final byte[] hurtAnim = {3, 4, 3, 3, 2, 3, 3, 2};
    public static final byte[] idleAnim = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] waitAnim = {0, 1, 1, 1, 0, 1, 1, 0};
    public static final byte[] walkAnim = {1, 2, 2, 2, 1, 2, 2, 1};
    /**
     * Horizontal distance updateEnemyAI keeps from the player: an enemy approaches while farther
     * than this and backs off while closer than this minus 6.
     */
    public static final byte[] sightRange = {14, 14, 12, 19, 17, 12, 13, 16};
    /**
     * Layer index whose height and anchor place a dropped item at the defeated enemy's feet in
     * updatePlayer.
     */
    public static final byte[] dropKind = {0, 1, 0, 1, 0, 1, 1, 0};
    /**
     * enemyHealth is each enemy type's starting and maximum health (health and maxHealth).
     */
    public static final byte[] enemyHealth = {10, 10, 14, 11, 18, 12, 12, 9};
    /**
     * The player actor. initPlayer builds it, handleStoryKey releases it at the end of each level,
     * and loadLevel rebuilds it for the next one.
     */
    public AnimationPlayer player;
    /**
     * Spare lives. Losing one when none are left ends the game; the HUD shows up to three as icons
     * and more as a number, and pickups stop adding at 99.
     */
    public byte lives;
    /**
     * Ticks left of the speed boost, 200 when picked up; while positive every player step and
     * camera step gains 2 pixels.
     */
    public short speedBoostTimer = 0;
    /**
     * Ticks left of the shield, 300 when picked up; while positive updatePlayer doubles the
     * player's melee damage.
     */
    public short shieldTimer = 0;
    /**
     * Shadow drawn under actors. A null value also tells loadLevel and startMenu that
     * loadCommonAssets has not run since the last releaseAssets.
     */
    public SpriteLayer shadowSheet;
    /**
     * Step in the punch combo, advanced by handleActionKey and reset to 0 when the player is hit.
     */
    public byte attackPhase;
    /**
     * Ticks of invulnerability after a lost life. While positive enemy hits are ignored, and on
     * even values the player is skipped in drawSprites, so he flickers.
     */
    public byte blinkTimer;
    /**
     * Ticks since the last punch, counting up to 50; above 10 the next punch restarts the combo.
     */
    public short idleTimer;
    /**
     * Enemies not yet in play, as parallel arrays of x, y and type. Coordinates are already halved
     * from the file, and the entries are sorted by x so buildVisibleEnemies can take them from the
     * front.
     */
    public int[] spawnX;
    public int[] spawnY;
    public byte[] spawnTypes;
    /**
     * Five reused actors; the first visibleCount of them are in play and kept sorted by startY for
     * drawing.
     */
    public AnimationPlayer[] nearbyEnemies = new AnimationPlayer[5];
    /**
     * Number of pending entries left at the front of the spawn arrays.
     */
    public int spawnCount;
    public int visibleCount;
    /**
     * Code of the level being played: it picks the level's text block in loadIntroText and is what
     * startLevel saves.
     */
    public byte levelId;
    /**
     * Before startLevel, the number of the level file to load; after loadLevel, the code byte read
     * from that file, which the next startLevel loads in turn.
     */
    public byte levelCode;
    /**
     * Right edges in pixels of the level's segments. The player cannot pass the current one until
     * all enemies of the window are defeated.
     */
    public int[] segmentEnds;
    public byte segmentIndex;
    public byte segmentCount;
    /**
     * Right bound for the player in drawActor and for the camera: the current segment's end, or
     * the map width once the last segment is cleared or the boss walk starts.
     */
    public int levelEndX;
    public int furthestX;
    /**
     * x the player must reach to finish the level, the end of the last segment.
     */
    public int winX;
    /**
     * Kind of level from the file. Only type 0 has a player, enemies and items; for other types
     * loadLevel reads just the names, sizes and map.
     */
    public byte levelType;
    public byte introPhase = 0;
    /**
     * Set once the last enemy of the boss level falls: it shows bossImage and blocks movement keys
     * while updatePlayer steers the player.
     */
    public boolean bossActive;
    /**
     * Images loaded on demand: menuBg is the title background reused by the game over screen,
     * winBg the win screen, bgImage the title background, statusBar the HUD strip and bossImage
     * the boss level's picture.
     */
    public Image menuBg = null;
    public Image winBg = null;
    public Image bgImage = null;
    public Image statusBar = null;
    public Image bossImage = null;
    public Image cachedImage = null;
    /**
     * Index in storyText of the first drawn character. storyBreak is where the second drawn line
     * begins, or -1 when all remaining text fits.
     */
    public int storyPos;
    public int storyBreak;
    public Image spikeImage = null;
    public Image mentorImage = null;
    public Image mentorImage2 = null;
    public String storyText = null;
    public Font font;
    /**
     * Credits text, one entry per 12 pixel row; an entry starting with '^' is a heading, drawn
     * without the mark on a colored band.
     */
    public static final String[] creditLines = {"^EXAMPLELABEL", "(c) 2005 Example", "Label.", "All Rights Reserved ", " ",
            "^Executive Producer:  ", "Jane Doe and ", " The Sample Group", " ", "^Exclusive by ", "^ Example Publisher",
            " ", " ", " ", "^Developed by ", "Example Studio", " ", "^Programming", "John Doe", " ", "^Graphics",
            "Alex Roe", "Sam Poe", " ", "^Music", "Artist One", "Artist Two", " ", "^Project manager:",
            " Max Moe", "^www.", "^examplestudio", "^.example", " "};
    /**
     * Current x of each credit line, animated by drawCredits; initCredits allocates it and
     * releaseCredits frees it.
     */
    public int[] creditOffsets = null;
    /**
     * Pixels the credits have scrolled up, 2 per tick.
     */
    public int creditScroll = 0;
    /**
     * Vertical scroll of the help box on screens shorter than its 192 pixels; it bounces between
     * the top and the bottom, pausing for helpPause ticks at each end.
     */
    public int helpScroll = 0;
    public boolean helpScrollDown = true;
    public byte helpPause = 0;
    public int extraCounter = 0;

    /**
     * Sets the screen metrics, makes sure a save exists, prepares the empty enemy actors and loads
     * the logo slides; the game then starts in state 0.
     */
    public GameScreen(GameCanvas midlet) {
        this.midlet = midlet;
        viewTop = 0;
        setupViewport(midlet);
        // A missing save is written with saveGame(0, 0), the same call used when a game ends.
        if (!this.midlet.storage.loadSaveGame()) {
            this.midlet.storage.saveGame(0, 0);
        }
        gameState = 0;
        slideImages = new Image[slidePaths.length];
        enemySheets = new SpriteLayer[8];
        animations = new FrameSequence[47];
        itemImages = new Image[9];
        // Placeholder enemies with no layer or sequences; buildVisibleEnemies gives them both
        // before they are drawn.
        for (int index = 0; index < 5; index++) {
            nearbyEnemies[index] = new AnimationPlayer(null, null, -1, (byte) 127);
        }
        onCreate();
        int index = 0;
        // An IOException ends the loop and leaves the later slides null; drawIntroSlide skips null
        // slides.
        try {
            for (; index < slidePaths.length; index++) {
                slideImages[index] = Image.createImage(slidePaths[index]);
            }
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } catch (IOException e) {
        }
    }

    /**
     * Sets an item's draw box from its type. offsetX and offsetY are the
     * offsets from the item's x, y to its top-left corner; width and height are the width and
     * height, as drawItem and findItemAtFeet read them. A type 0 item at (100, 80) is drawn from
     * (94, 74) in a 13 by 7 box. Any other type leaves all four at 0.
     */
    public void setItemBox(SpriteAnimator item) {
        int offsetX = 0;
        int offsetY = 0;
        int width = 0;
        int height = 0;
        switch (item.type) {
            case 0:
                offsetX = 6;
                offsetY = 6;
                width = 13;
                height = 7;
                break;
            case 1:
                offsetX = 3;
                offsetY = 1;
                width = 10;
                height = 3;
                break;
            case 2:
                offsetX = 2;
                offsetY = 0;
                width = 7;
                height = 8;
                break;
            case 3:
                offsetX = 3;
                offsetY = 4;
                width = 5;
                height = 7;
                break;
            case 4:
                offsetX = 3;
                offsetY = 2;
                width = 8;
                height = 6;
                break;
            case 5:
                offsetX = 5;
                offsetY = 1;
                width = 12;
                height = 2;
                break;
            case 6:
                offsetX = 3;
                offsetY = 1;
                width = 10;
                height = 3;
                break;
            case 7:
                offsetX = 12;
                offsetY = 16;
                width = 24;
                height = 17;
                break;
            case 8:
                offsetX = 4;
                offsetY = 11;
                width = 7;
                height = 12;
                break;
            default:
                break;
        }
        item.offsetX = (byte) offsetX;
        item.offsetY = (byte) offsetY;
        item.width = (byte) width;
        item.height = (byte) height;
    }

    /**
     * Loads the image for one item type once. Type 5 gets no image, type 6 also loads the
     * explosion image into slot 7, type 7 loads only that one, and any other value does nothing. A
     * failed load is swallowed and leaves the slot null, so a later call tries again.
     */
    public void loadItemImage(int index) {
        try {
            if (itemImages[index] == null) {
                switch ((byte) index) {
                    case 0:
                        itemImages[0] = Image.createImage("/energyup.png");
                        return;
                    case 1:
                        itemImages[1] = Image.createImage("/knifeh.png");
                        return;
                    case 2:
                        itemImages[2] = Image.createImage("/lifeup.png");
                        return;
                    case 3:
                        itemImages[3] = Image.createImage("/powerup.png");
                        return;
                    case 4:
                        itemImages[4] = Image.createImage("/speedup.png");
                        return;
                    case 5:
                        itemImages[5] = null;
                        return;
                    case 6:
                        itemImages[6] = Image.createImage("/tnth.png");
                        break;
                    case 7:
                        break;
                    default:
                        return;
                }
                // Dynamite needs the explosion frames as well
                if (itemImages[7] == null) {
                    itemImages[7] = Image.createImage("/explosion.png");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the sprite layers for one enemy type, once per level. Types 10 and up share the sheet
     * of the type minus 10, and only 0, 2, 5 and 7 build anything; loadLevel folds several other
     * types onto these. A failure is swallowed and leaves the entry null.
     */
    public void loadEnemySheet(int type) throws Exception {
        try {
            if (type >= 10) {
                type -= 10;
            }
            if (enemySheets[type] == null) {
                switch ((byte) type) {
                    case 0:
                        enemySheets[type] = new SpriteLayer(5);
                        enemySheets[type].setLayer(0, "/buddy/b0.png", 13, 26, 6, 9);
                        enemySheets[type].setLayer(1, "/buddy/b1.png", 14, 27, 7, 9);
                        enemySheets[type].setLayer(2, "/buddy/b2.png", 20, 26, 6, 8);
                        enemySheets[type].setLayer(3, "/buddy/b3.png", 15, 24, 10, 7);
                        enemySheets[type].setLayer(4, "/buddy/b4.png", 27, 23, 18, 6);
                        break;
                    case 2:
                    case 12:
                        enemySheets[type] = new SpriteLayer(6);
                        enemySheets[type].setLayer(0, "/heavy/h0.png", 13, 27, 6, 8);
                        enemySheets[type].setLayer(2, "/heavy/h1.png", 16, 27, 7, 9);
                        enemySheets[type].setLayer(3, "/heavy/h2.png", 20, 26, 8, 8);
                        enemySheets[type].setLayer(4, "/heavy/h3.png", 19, 25, 11, 8);
                        enemySheets[type].setLayer(5, "/heavy/h4.png", 21, 19, 12, 4);
                        enemySheets[type].setLayer(1, "/heavy/h5.png", 15, 27, 6, 9);
                        break;
                    case 5:
                    case 15:
                        enemySheets[type] = new SpriteLayer(6);
                        enemySheets[type].setLayer(0, "/b1.png", 10, 26, 5, 9);
                        enemySheets[type].setLayer(1, "/b2.png", 13, 26, 7, 8);
                        enemySheets[type].setLayer(4, "/b3.png", 25, 19, 7, 1);
                        enemySheets[type].setLayer(5, "/b4.png", 31, 21, 16, 4);
                        enemySheets[type].setLayer(2, "/b5.png", 20, 23, 12, 9);
                        enemySheets[type].setLayer(3, "/b6.png", 27, 9, 16, -7);
                        break;
                    case 7:
                        enemySheets[type] = new SpriteLayer(4);
                        enemySheets[type].setLayer(0, "/waiter/w0.png", 15, 27, 5, 10);
                        enemySheets[type].setLayer(1, "/waiter/w1.png", 21, 26, 5, 9);
                        enemySheets[type].setLayer(2, "/waiter/w2.png", 15, 24, 11, 7);
                        enemySheets[type].setLayer(3, "/waiter/w3.png", 27, 23, 17, 6);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the sequences for one enemy type indexed by animIndex, building them into the shared
     * animations cache on the first call for the type. Each call allocates a new result array but
     * fills it with the cached sequence objects, so all enemies of one type share their frame
     * data. Types other than 0, 2, 5 and 7, after subtracting 10 from types of 10 and up, return
     * null.
     */
    public FrameSequence[] buildAnimations(int type) {
        FrameSequence[] result = null;
        if (type >= 10) {
            type -= 10;
        }
        switch ((byte) type) {
            // Type 0 slots: 0 idle, 1 walk, 2 attack, 3 hurt, 4 death, matching the per-type
            // tables and the attack pose chosen in updateEnemyAI.
            case 0:
                {
                    int base = 0;
                    result = new FrameSequence[5];
                    // Only the first slot of the type is tested, because all of a type's slots are
                    // filled together here and cleared together by unloadLevel.
                    if (animations[base + 0] == null) {
                        FrameSequence seq0 = new FrameSequence(1, true);
                        seq0.addFrame(0, 0, 0, 0, false, 2, 0, 0, 0, 0, 3, 1, 5, 12);
                        animations[base + 0] = seq0;
                        FrameSequence seq1 = new FrameSequence(6, true);
                        seq1.addFrame(1, 0, 4, -4, false, 2, 0, 0, 0, 0, 3, 1, 4, 12);
                        seq1.addFrame(1, 1, 4, -4, false, 2, 0, 0, 0, 0, 3, 2, 4, 12);
                        seq1.addFrame(1, 0, 4, -4, false, 2, 0, 0, 0, 0, 3, 1, 4, 12);
                        seq1.addFrame(1, 2, 4, -4, false, 2, 0, 0, 0, 0, 2, 1, 5, 12);
                        seq1.addFrame(1, 3, 4, -4, false, 2, 0, 0, 0, 0, 3, 1, 4, 12);
                        seq1.addFrame(1, 2, 4, -4, false, 2, 0, 0, 0, 0, 2, 1, 5, 12);
                        animations[base + 1] = seq1;
                        FrameSequence seq2 = new FrameSequence(2, false);
                        seq2.addFrame(0, 0, 0, 0, false, 2, 0, 0, 0, 0, 3, 1, 5, 12);
                        seq2.addFrame(2, 0, 0, 0, true, 3, 5, 3, 15, 6, 3, 1, 7, 11);
                        animations[base + 2] = seq2;
                        FrameSequence seq3 = new FrameSequence(3, false);
                        seq3.addFrame(1, 0, -4, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq3.addFrame(3, 0, 0, 0, false, 4, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq3.addFrame(1, 0, 0, 0, false, 2, 0, 0, 0, 0, 3, 1, 5, 12);
                        animations[base + 3] = seq3;
                        FrameSequence seq4 = new FrameSequence(6, false);
                        seq4.addFrame(3, 0, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq4.addFrame(4, 0, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq4.addFrame(4, 1, 0, 0, false, 3, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq4.addFrame(4, 2, 0, 0, false, 50, 0, 0, 0, 0, 0, 0, 0, 0);
                        animations[base + 4] = seq4;
                    }
                    result[0] = animations[base + 0];
                    result[1] = animations[base + 1];
                    result[2] = animations[base + 2];
                    result[3] = animations[base + 3];
                    result[4] = animations[base + 4];
                    break;
                }
            // Type 2 slots: 0 idle, 1 waiting, 2 walk, 3 hurt, 4 death and 5 attack.
            case 2:
            case 12:
                {
                    int base = 24;
                    result = new FrameSequence[6];
                    if (animations[base + 0] == null) {
                        FrameSequence seq0 = new FrameSequence(1, true);
                        seq0.addFrame(0, 0, 0, 0, false, 2, 0, 0, 0, 0, 2, 1, 10, 18);
                        animations[base + 0] = seq0;
                        FrameSequence seq1 = new FrameSequence(1, true);
                        seq1.addFrame(1, 0, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
                        animations[base + 1] = seq1;
                        FrameSequence seq2 = new FrameSequence(4, true);
                        seq2.addFrame(2, 0, 4, -4, false, 3, 0, 0, 0, 0, 2, 1, 10, 20);
                        seq2.addFrame(2, 1, 4, -4, false, 3, 0, 0, 0, 0, 3, 1, 19, 18);
                        seq2.addFrame(2, 0, 4, -4, false, 3, 0, 0, 0, 0, 2, 1, 10, 20);
                        seq2.addFrame(2, 2, 4, -4, false, 3, 0, 0, 0, 0, 3, 1, 10, 18);
                        animations[base + 2] = seq2;
                        FrameSequence seq3 = new FrameSequence(4, false);
                        seq3.addFrame(3, 0, 0, 0, false, 4, 0, 0, 0, 0, 3, 1, 10, 17);
                        seq3.addFrame(3, 1, -1, 0, true, 3, 7, 4, 14, 6, 4, 1, 11, 17);
                        seq3.addFrame(3, 0, 0, 0, false, 8, 0, 0, 0, 0, 3, 1, 10, 17);
                        seq3.addFrame(3, 1, 1, 0, true, 8, 7, 4, 14, 6, 4, 1, 11, 17);
                        animations[base + 5] = seq3;
                        FrameSequence seq4 = new FrameSequence(3, false);
                        seq4.addFrame(2, 0, -4, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq4.addFrame(4, 0, 0, 0, false, 4, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq4.addFrame(2, 0, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
                        animations[base + 3] = seq4;
                        FrameSequence seq5 = new FrameSequence(3, false);
                        seq5.addFrame(4, 0, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq5.addFrame(5, 0, 0, 0, false, 4, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq5.addFrame(5, 1, 0, 0, false, 50, 0, 0, 0, 0, 0, 0, 0, 0);
                        animations[base + 4] = seq5;
                    }
                    result[0] = animations[base + 0];
                    result[1] = animations[base + 1];
                    result[2] = animations[base + 2];
                    result[5] = animations[base + 5];
                    result[3] = animations[base + 3];
                    result[4] = animations[base + 4];
                    break;
                }
            // Type 5 slots: 0 idle, 1 waiting, 2 walk, 3 hurt, 4 death, and two attacks in 5 and 6
            // that updateEnemyAI picks between at random.
            case 5:
            case 15:
                {
                    int base = 11;
                    result = new FrameSequence[7];
                    if (animations[base + 0] == null) {
                        FrameSequence seq0 = new FrameSequence(1, true);
                        seq0.addFrame(1, 0, 0, 0, false, 2, 0, 0, 0, 0, 9, 1, 12, 24);
                        animations[base + 0] = seq0;
                        FrameSequence seq1 = new FrameSequence(1, true);
                        seq1.addFrame(0, 0, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
                        animations[base + 1] = seq1;
                        FrameSequence seq2 = new FrameSequence(6, true);
                        seq2.addFrame(1, 0, 4, -4, false, 2, 0, 0, 0, 0, 5, 1, 6, 12);
                        seq2.addFrame(1, 1, 4, -4, false, 2, 0, 0, 0, 0, 5, 1, 6, 12);
                        seq2.addFrame(1, 2, 4, -4, false, 3, 0, 0, 0, 0, 5, 1, 6, 12);
                        seq2.addFrame(1, 1, 4, -4, false, 2, 0, 0, 0, 0, 5, 1, 6, 12);
                        seq2.addFrame(1, 0, 4, -4, false, 2, 0, 0, 0, 0, 5, 1, 6, 12);
                        seq2.addFrame(1, 3, 4, -4, false, 2, 0, 0, 0, 0, 5, 1, 6, 12);
                        animations[base + 2] = seq2;
                        FrameSequence seq3 = new FrameSequence(4, false);
                        seq3.addFrame(4, 0, 0, 0, false, 2, 0, 0, 0, 0, 5, 1, 8, 16);
                        seq3.addFrame(4, 1, 0, 0, true, 2, 11, 6, 15, 7, 0, 0, 0, 0);
                        seq3.addFrame(4, 2, 0, 0, true, 2, 11, 6, 15, 7, 0, 0, 0, 0);
                        seq3.addFrame(4, 0, 0, 0, false, 2, 0, 0, 0, 0, 5, 1, 8, 16);
                        animations[base + 5] = seq3;
                        FrameSequence seq4 = new FrameSequence(10, false);
                        seq4.addFrame(5, 0, 0, 0, true, 2, 6, 4, 26, 11, 0, 0, 0, 0);
                        seq4.addFrame(5, 1, 0, 0, true, 2, 12, 1, 17, 9, 0, 0, 0, 0);
                        seq4.addFrame(5, 2, 0, 0, true, 2, 3, 1, 17, 9, 0, 0, 0, 0);
                        seq4.addFrame(5, 3, 0, 0, true, 3, 0, 3, 26, 11, 0, 0, 0, 0);
                        seq4.addFrame(5, 0, 0, 0, true, 2, 6, 4, 26, 11, 0, 0, 0, 0);
                        seq4.addFrame(5, 1, 0, 0, true, 2, 12, 1, 17, 9, 0, 0, 0, 0);
                        seq4.addFrame(5, 2, 0, 0, true, 2, 6, 1, 17, 9, 0, 0, 0, 0);
                        seq4.addFrame(5, 3, 0, 0, true, 3, 0, 3, 26, 12, 0, 0, 0, 0);
                        animations[base + 6] = seq4;
                        FrameSequence seq5 = new FrameSequence(3, false);
                        seq5.addFrame(1, 0, -4, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq5.addFrame(2, 0, 0, 0, false, 4, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq5.addFrame(1, 0, 0, 0, false, 2, 0, 0, 0, 0, 5, 1, 6, 12);
                        animations[base + 3] = seq5;
                        FrameSequence seq6 = new FrameSequence(2, false);
                        seq6.addFrame(2, 0, 0, 0, false, 5, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq6.addFrame(3, 0, 0, 0, false, 50, 0, 0, 0, 0, 0, 0, 0, 0);
                        animations[base + 4] = seq6;
                    }
                    result[0] = animations[base + 0];
                    result[1] = animations[base + 1];
                    result[2] = animations[base + 2];
                    result[5] = animations[base + 5];
                    result[6] = animations[base + 6];
                    result[3] = animations[base + 3];
                    result[4] = animations[base + 4];
                    break;
                }
            // Type 7 slots: 0 idle, 1 walk, 2 hurt, 3 death and 4 attack.
            case 7:
                {
                    int base = 42;
                    result = new FrameSequence[5];
                    if (animations[base + 0] == null) {
                        FrameSequence seq0 = new FrameSequence(1, true);
                        seq0.addFrame(0, 0, 0, 0, false, 2, 0, 0, 0, 0, 2, 1, 6, 13);
                        animations[base + 0] = seq0;
                        FrameSequence seq1 = new FrameSequence(6, true);
                        seq1.addFrame(0, 0, 4, -4, false, 2, 0, 0, 0, 0, 2, 1, 6, 13);
                        seq1.addFrame(0, 1, 4, -4, false, 2, 0, 0, 0, 0, 2, 1, 6, 13);
                        seq1.addFrame(0, 0, 4, -4, false, 2, 0, 0, 0, 0, 2, 1, 6, 13);
                        seq1.addFrame(0, 2, 4, -4, false, 2, 0, 0, 0, 0, 2, 1, 6, 13);
                        seq1.addFrame(0, 3, 4, -4, false, 2, 0, 0, 0, 0, 2, 1, 6, 13);
                        seq1.addFrame(0, 2, 4, -4, false, 2, 0, 0, 0, 0, 2, 1, 6, 13);
                        animations[base + 1] = seq1;
                        FrameSequence seq2 = new FrameSequence(4, false);
                        seq2.addFrame(0, 0, 0, 0, false, 1, 0, 0, 0, 0, 2, 1, 6, 13);
                        seq2.addFrame(1, 0, 0, 0, true, 2, 6, 5, 16, 5, 2, 1, 7, 15);
                        animations[base + 4] = seq2;
                        FrameSequence seq3 = new FrameSequence(3, false);
                        seq3.addFrame(0, 0, -4, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq3.addFrame(2, 0, 0, 0, false, 4, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq3.addFrame(0, 0, 0, 0, false, 2, 0, 0, 0, 0, 2, 1, 6, 13);
                        animations[base + 2] = seq3;
                        FrameSequence seq4 = new FrameSequence(6, false);
                        seq4.addFrame(2, 0, 0, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq4.addFrame(3, 0, 0, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq4.addFrame(3, 1, 0, 2, false, 3, 0, 0, 0, 0, 0, 0, 0, 0);
                        seq4.addFrame(3, 2, 0, 0, false, 50, 0, 0, 0, 0, 0, 0, 0, 0);
                        animations[base + 3] = seq4;
                    }
                    result[0] = animations[base + 0];
                    result[1] = animations[base + 1];
                    result[4] = animations[base + 4];
                    result[2] = animations[base + 2];
                    result[3] = animations[base + 3];
                    break;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Loads what every level shares: the shadow, the ten item slots, the item sequences, the item
     * sheet, the status bar and the story portraits, then the item images. An exception skips the
     * rest of the first block, but the item images are still tried afterwards.
     */
    public void loadCommonAssets() {
        try {
            if (shadowSheet == null) {
                shadowSheet = new SpriteLayer(1);
                shadowSheet.setLayer(0, "/shadow.png", 11, 3, 6, 2);
            }
            // New empty slot objects (type -1) replace whatever items held; loadLevel fills them
            // from the level file.
            for (int index = 0; index < 10; index++) {
                items[index] = new SpriteAnimator((byte) -1, (byte) 0, (byte) 0, 0, 0);
            }
            attackAnims[0] = new FrameSequence(1, true);
            attackAnims[0].addFrame(1, 0, 18, 0, true, 0, 0, 0, 7, 2, 0, 0, 0, 0);
            attackAnims[1] = new FrameSequence(5, false);
            attackAnims[1].addFrame(1, 0, 6, -3, true, 0, 0, 0, 8, 2, 0, 0, 0, 0);
            attackAnims[1].addFrame(1, 0, 8, 6, true, 0, 0, 0, 8, 2, 0, 0, 0, 0);
            attackAnims[1].addFrame(1, 0, 4, 8, true, 0, 0, 0, 8, 2, 0, 0, 0, 0);
            attackAnims[1].addFrame(1, 0, 1, 9, true, 0, 0, 0, 8, 2, 0, 0, 0, 0);
            attackAnims[1].addFrame(1, 0, 0, 0, true, 0, 0, 0, 8, 2, 0, 0, 0, 0);
            attackAnims[2] = new FrameSequence(6, false);
            attackAnims[2].addFrame(0, 0, 0, 0, true, 0, 12, 12, 3, 3, 0, 0, 0, 0);
            attackAnims[2].addFrame(0, 1, 0, 0, true, 0, 9, 11, 7, 4, 0, 0, 0, 0);
            attackAnims[2].addFrame(0, 2, 0, 0, true, 0, 7, 8, 11, 7, 0, 0, 0, 0);
            attackAnims[2].addFrame(0, 3, 0, 0, true, 0, 3, 7, 19, 10, 0, 0, 0, 0);
            attackAnims[2].addFrame(0, 4, 0, 0, true, 0, 0, 3, 23, 13, 0, 0, 0, 0);
            attackAnims[2].addFrame(0, 5, 0, 0, false, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            attackAnims[3] = new FrameSequence(2, false);
            attackAnims[3].addFrame(0, 4, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
            attackAnims[3].addFrame(0, 5, 0, 0, false, 6, 0, 0, 0, 0, 0, 0, 0, 0);
            loadItemSheet();
            loadStatusBar();
            if (spikeImage == null) {
                spikeImage = Image.createImage("/spike.png");
            }
            if (mentorImage == null) {
                mentorImage = Image.createImage("/mentor.png");
            }
            if (mentorImage2 == null) {
                mentorImage2 = Image.createImage("/mentor2.png");
            }
        } catch (Exception e) {
        }
        enemyAiTick = 0;
        loadItemImage(1);
        loadItemImage(2);
        loadItemImage(0);
        loadItemImage(6);
        loadItemImage(5);
        loadItemImage(3);
        loadItemImage(4);
    }

    public void loadItemSheet() throws Exception {
        itemSheet = new SpriteLayer(4);
        itemSheet.setLayer(0, "/tnth.png", 10, 3, 0, 0);
        itemSheet.setLayer(1, "/tntv.png", 3, 10, 0, 10);
        itemSheet.setLayer(2, "/knifeh.png", 10, 3, 0, 3);
        itemSheet.setLayer(3, "/knifev.png", 3, 10, 0, 10);
    }

    public void loadStatusBar() {
        try {
            statusBar = Image.createImage("/statusbar.png");
        } catch (Exception e) {
        }
    }

    public String loadIntroText() {
        String text = "";
        try {
            int line;
            if (levelId == 0) {
                line = midlet.storage.language;
            } else if (levelId == 2) {
                line = 10 + midlet.storage.language;
            } else if (levelId == 3) {
                line = 20 + midlet.storage.language;
            } else if (levelId == 5) {
                line = 30 + midlet.storage.language;
            } else {
                line = 40 + midlet.storage.language;
            }
            // The outro of a level follows its intro
            if (!levelStarted) {
                line += 5;
            }
            // A resource name without a leading slash is resolved relative to this class's
            // package.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("intro.txt"));
            for (int skipped = 0; skipped < line; skipped++) {
                readUntilByte(10, stream);
            }
            // Each byte becomes one char, so the file is read as single-byte text; the line ends
            // at a line feed or carriage return. On any failure the method returns what it read so
            // far, possibly the empty string.
            for (int value = stream.readUnsignedByte(); value != 10
                    && value != 13; value = stream.readUnsignedByte()) {
                text = text + (char) value;
            }
            stream.close();
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Skips bytes up to and including the terminator and returns it. readUnsignedByte throws
     * EOFException at the end of the stream, so a missing terminator ends in that exception, which
     * loadIntroText catches.
     */
    public int readUntilByte(int terminator, DataInputStream stream) throws IOException {
        int value;
        for (value = stream.readUnsignedByte(); value != terminator && value != -1; value = stream.readUnsignedByte()) {
        }
        return value;
    }

    /**
     * Builds the player once. Sequence slots are his animIndex values: 0 stand, 1 walk, 2, 3 and 4
     * punches, 5 hurt, 6 dying, 7 after a lost life, 8 pick up, 9 entry pose, 10 special move, 11
     * weapon swing or throw, 12 walk holding, 13 stand holding. Health starts at 40 (maxHealth and
     * health).
     */
    public void initPlayer() {
        if (player == null) {
            SpriteLayer layer = new SpriteLayer(13);
            // A failed image load is swallowed; the remaining layers after it are skipped, while
            // the sequences below are still built.
            try {
                layer.setLayer(0, "/s0.png", 14, 24, 7, 8);
                layer.setLayer(1, "/s1.png", 13, 25, 6, 8);
                layer.setLayer(2, "/s2.png", 19, 24, 6, 7);
                layer.setLayer(3, "/s3.png", 24, 24, 8, 7);
                layer.setLayer(4, "/s4.png", 20, 24, 6, 7);
                layer.setLayer(5, "/s5.png", 14, 22, 9, 5);
                layer.setLayer(6, "/s6.png", 26, 21, 18, 4);
                layer.setLayer(8, "/s8.png", 14, 16, 8, 0);
                layer.setLayer(9, "/s9.png", 10, 24, 5, 7);
                layer.setLayer(10, "/sc.png", 25, 24, 7, 8);
                layer.setLayer(11, "/sd.png", 27, 24, 11, 8);
                layer.setLayer(12, "/se.png", 18, 25, 8, 9);
            } catch (Exception e) {
            }
            FrameSequence[] sequences = new FrameSequence[14];
            FrameSequence seq0 = new FrameSequence(1, true);
            seq0.addFrame(0, 0, 0, 0, false, 2, 0, 0, 0, 0, 3, 0, 6, 16);
            sequences[0] = seq0;
            FrameSequence seq1 = new FrameSequence(8, true);
            seq1.addFrame(1, 0, 4, -4, false, 1, 0, 0, 0, 0, 3, 0, 6, 15);
            seq1.addFrame(1, 1, 4, -4, false, 1, 0, 0, 0, 0, 3, 1, 5, 15);
            seq1.addFrame(1, 2, 4, -4, false, 2, 0, 0, 0, 0, 3, 1, 5, 15);
            seq1.addFrame(1, 1, 4, -4, false, 1, 0, 0, 0, 0, 3, 0, 5, 15);
            seq1.addFrame(1, 0, 4, -4, false, 1, 0, 0, 0, 0, 3, 0, 6, 15);
            seq1.addFrame(1, 3, 4, -4, false, 1, 0, 0, 0, 0, 3, 1, 5, 15);
            seq1.addFrame(1, 4, 4, -4, false, 2, 0, 0, 0, 0, 3, 1, 5, 15);
            seq1.addFrame(1, 3, 4, -4, false, 1, 0, 0, 0, 0, 3, 1, 5, 15);
            sequences[1] = seq1;
            FrameSequence seq2 = new FrameSequence(5, false);
            seq2.addFrame(0, 0, 0, 0, false, 1, 0, 0, 0, 0, 3, 0, 5, 16);
            seq2.addFrame(4, 0, 0, 0, false, 1, 0, 0, 0, 0, 7, 1, 5, 11);
            seq2.addFrame(2, 0, 0, 0, false, 1, 0, 0, 0, 0, 6, 0, 5, 14);
            seq2.addFrame(2, 1, 0, 0, true, 2, 11, 4, 10, 4, 6, 0, 6, 14);
            seq2.addFrame(2, 0, 0, 0, false, 1, 0, 0, 0, 0, 6, 0, 5, 14);
            sequences[2] = seq2;
            FrameSequence seq3 = new FrameSequence(5, false);
            seq3.addFrame(0, 0, 0, 0, false, 1, 0, 0, 0, 0, 3, 0, 6, 16);
            seq3.addFrame(3, 0, 0, 0, false, 1, 0, 0, 0, 0, 6, 0, 5, 12);
            seq3.addFrame(3, 1, 0, 0, true, 2, 15, 6, 12, 5, 7, 0, 5, 13);
            seq3.addFrame(3, 2, 0, 0, false, 1, 0, 0, 0, 0, 5, 0, 5, 12);
            sequences[3] = seq3;
            FrameSequence seq4 = new FrameSequence(4, false);
            seq4.addFrame(4, 0, 2, 0, false, 2, 0, 0, 0, 0, 7, 1, 5, 11);
            seq4.addFrame(4, 1, 0, 0, false, 1, 0, 0, 0, 0, 7, 1, 7, 10);
            seq4.addFrame(4, 2, 0, 0, true, 3, 11, 3, 10, 4, 8, 1, 7, 9);
            seq4.addFrame(4, 0, 0, 0, false, 2, 0, 0, 0, 0, 7, 1, 5, 11);
            sequences[4] = seq4;
            FrameSequence seq5 = new FrameSequence(3, false);
            seq5.addFrame(5, 0, 0, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            seq5.addFrame(5, 1, 0, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            seq5.addFrame(5, 0, 0, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            sequences[5] = seq5;
            FrameSequence seq6 = new FrameSequence(6, false);
            seq6.addFrame(5, 1, 0, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            seq6.addFrame(6, 0, 0, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            seq6.addFrame(6, 1, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
            seq6.addFrame(6, 1, -1, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            seq6.addFrame(6, 2, 0, 0, false, 19, 0, 0, 0, 0, 0, 0, 0, 0);
            seq6.addFrame(6, 2, 1, 0, false, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            sequences[6] = seq6;
            FrameSequence seq7 = new FrameSequence(1, false);
            seq7.addFrame(0, 0, 0, 0, false, 2, 0, 0, 0, 0, 0, 0, 0, 0);
            sequences[7] = seq7;
            FrameSequence seq8 = new FrameSequence(1, false);
            seq8.addFrame(8, 0, 0, 0, false, 5, 0, 0, 0, 0, 5, 0, 6, 10);
            sequences[8] = seq8;
            FrameSequence seq9 = new FrameSequence(1, true);
            seq9.addFrame(9, 0, 7, 31, false, 2, 0, 0, 0, 0, 1, 0, 6, 14);
            sequences[9] = seq9;
            FrameSequence seq10 = new FrameSequence(9, false);
            seq10.addFrame(10, 0, 0, 0, true, 1, 6, 0, 18, 22, 0, 0, 0, 0);
            seq10.addFrame(10, 1, 0, 0, true, 1, 11, 1, 5, 12, 0, 0, 0, 0);
            seq10.addFrame(10, 2, 0, 0, true, 1, 6, 0, 18, 22, 0, 0, 0, 0);
            seq10.addFrame(10, 0, 0, 0, true, 1, 6, 0, 18, 22, 0, 0, 0, 0);
            seq10.addFrame(10, 1, 0, 0, true, 1, 11, 1, 5, 12, 0, 0, 0, 0);
            seq10.addFrame(10, 2, 0, 0, true, 1, 6, 0, 18, 22, 0, 0, 0, 0);
            seq10.addFrame(10, 0, 0, 0, true, 1, 14, 5, 11, 8, 0, 0, 0, 0);
            seq10.addFrame(10, 1, 0, 0, true, 1, 11, 1, 5, 12, 0, 0, 0, 0);
            seq10.addFrame(10, 2, 0, 0, true, 1, 6, 0, 18, 22, 0, 0, 0, 0);
            sequences[10] = seq10;
            FrameSequence seq11 = new FrameSequence(4, false);
            seq11.addFrame(11, 0, 0, 0, false, 1, 0, 0, 0, 0, 9, 1, 5, 12);
            seq11.addFrame(11, 1, 0, 0, true, 1, 7, 8, 28, 7, 6, 0, 5, 10);
            seq11.addFrame(11, 2, 0, 0, true, 1, 7, 8, 28, 7, 8, 1, 7, 9);
            seq11.addFrame(11, 2, 0, 0, true, 1, 7, 8, 28, 7, 8, 1, 7, 9);
            sequences[11] = seq11;
            FrameSequence seq12 = new FrameSequence(4, true);
            seq12.addFrame(12, 0, 1, -1, false, 2, 1, 6, 0, 0, 6, 3, 4, 11);
            seq12.addFrame(12, 1, 1, -1, false, 2, 1, 6, 0, 0, 6, 2, 4, 11);
            seq12.addFrame(12, 2, 1, -1, false, 2, 1, 6, 0, 0, 6, 1, 4, 11);
            seq12.addFrame(12, 1, 1, -1, false, 2, 1, 6, 0, 0, 6, 2, 4, 11);
            sequences[12] = seq12;
            FrameSequence seq13 = new FrameSequence(1, true);
            seq13.addFrame(12, 0, 0, 0, false, 2, 0, 0, 0, 0, 6, 1, 4, 11);
            sequences[13] = seq13;
            player = new AnimationPlayer(layer, sequences, 0, (byte) 127);
            player.maxHealth = 40;
            player.health = 40;
        }
    }

    /**
     * Derives every screen metric from the canvas size. For a 176 by 208 screen: viewTop (208 -
     * 130) / 2 = 39, viewTilesX 11, viewTilesY min(199 / 16, 5) = 5, marginX 14 and marginY 16.
     */
    public void setupViewport(GameCanvas canvas) {
        screenWidth = ((Canvas) canvas).getWidth();
        screenHeight = ((Canvas) canvas).getHeight();
        halfScreenWidth = ((Canvas) canvas).getWidth() / 2;
        halfScreenHeight = ((Canvas) canvas).getHeight() / 2;
        clipHeight = screenHeight;
        clipWidth = screenWidth;
        halfClipHeight = clipHeight / 2;
        halfClipWidth = clipWidth / 2;
        // Center the 130 pixel high play area vertically
        viewTop = (screenHeight - 130) / 2;
        if (viewTop < 0) {
            viewTop = 0;
        }
        viewTilesX = screenWidth / 16;
        viewTilesY = (screenHeight - 9) / 16;
        if (viewTilesY > 5) {
            viewTilesY = 5;
        }
        marginX = 8 * screenWidth / 100;
        marginY = 8 * screenHeight / 100;
    }

    public void onDestroy() {
    }

    /**
     * Draws the current state, synchronized with update so a tick never runs in the middle of a
     * frame. Because drawActor moves the actors and updateCamera moves the view during paint, play
     * speed follows the paint rate rather than the update rate.
     */
    public synchronized void paint(Graphics graphics) {
        switch (gameState) {
            case 0:
                drawIntroSlide(graphics);
                break;
            case 1:
                drawTitleMenu(graphics);
                break;
            case 2:
                drawSettings(graphics);
                break;
            case 3:
                drawCredits(graphics);
                break;
            case 4:
                drawHelp(graphics);
                break;
            case 5:
                drawTiles(graphics);
                drawSprites(graphics, false);
                updateCamera();
                drawHud(graphics);
                break;
            case 6:
                drawGameOver(graphics);
                break;
            case 7:
            // These states only show the loading text while update does the work.
            case 9:
            case 10:
            case 20:
                drawLoading(graphics);
                break;
            case 8:
            case 22:
                drawLoading(graphics);
                break;
            case 11:
                drawLanguageChoice(graphics);
                break;
            case 14:
                drawTiles(graphics);
                // In pause the sprites are drawn with paused true, so no one moves, and the camera
                // stays still.
                if (levelType == 0) {
                    drawSprites(graphics, true);
                    drawHud(graphics);
                }
                drawDialog(graphics);
                break;
            case 17:
                drawTiles(graphics);
                // Behind the story box the actors are drawn without moving, but the camera still
                // eases toward the player.
                if (levelType == 0) {
                    drawSprites(graphics, true);
                    updateCamera();
                    drawHud(graphics);
                }
                drawStory(graphics);
                break;
            case 18:
                drawWinScreen(graphics);
                break;
            case 19:
                // Shows the loading screen for one frame; state 9 then makes the next update run
                // startMenu.
                drawLoading(graphics);
                gameState = 9;
                break;
            case 21:
                drawTiles(graphics);
                drawSprites(graphics, false);
                updateCamera();
                drawHud(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key press by state. In credits, help, game over and the win screen any key leaves.
     * Game over and win set state 19 before enterMenu, which keeps it only when the title
     * background is not loaded, so startMenu reloads it.
     */
    public void handleKey(int keyCode, int action) {
        switch (gameState) {
            case 0:
                handleIntroKey(keyCode, action);
                break;
            case 1:
                handleTitleKey(keyCode, action);
                break;
            case 2:
                handleSettingsKey(keyCode, action);
                break;
            case 3:
                releaseCredits();
                enterMenu();
                break;
            case 4:
                onSuspend();
                enterMenu();
                break;
            case 5:
                handleActionKey(keyCode, action);
                break;
            case 6:
                gameState = 19;
                releaseMenuBg();
                enterMenu();
                break;
            case 11:
                handleLanguageKey(keyCode, action);
                break;
            case 14:
                handlePauseKey(keyCode, action);
                break;
            case 15:
                gameState = 5;
                break;
            case 17:
                handleStoryKey(keyCode, action);
                break;
            case 18:
                gameState = 19;
                releaseWinBg();
                enterMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Handles key releases, which only matter during play.
     */
    public void handleKeyAction(int keyCode, int action) {
        switch (gameState) {
            case 5:
                handleReleaseKey(keyCode, action);
                break;
            default:
                break;
        }
    }

    /**
     * Keys do nothing while slides are showing; once slideIndex is past the last slide a key
     * leaves for the menu, as updateIntro would on its next tick.
     */
    public void handleIntroKey(int keyCode, int action) {
        if (slideIndex > slidePaths.length - 1) {
            unloadSlides();
            gameState = 19;
            enterMenu();
        }
    }

    /**
     * Acts only after storyDelay has run out. While more text remains a key scrolls it; after the
     * intro it starts play; after the outro it frees the level and the player and moves on to the
     * next level or to the win screen.
     */
    public void handleStoryKey(int keyCode, int action) {
        if (storyDelay < 0) {
            if (storyBreak > 0) {
                storyPos = storyBreak;
            } else if (levelStarted) {
                if (levelType == 0) {
                    // He enters facing right in walk pose 1 with state 1, so drawShadow and
                    // drawActor treat him as walking during the walk-in.
                    gameState = 21;
                    player.facingRight = true;
                    player.animIndex = 1;
                    player.mode = 2;
                    player.state = 1;
                } else {
                    gameState = 16;
                }
            } else {
                // The player is released as well; loadLevel rebuilds him through initPlayer for
                // the next level, while lives stays in this object.
                unloadLevel();
                if (player != null) {
                    releasePlayer();
                }
                if (levelCode == 127) {
                    releaseAssets();
                    midlet.storage.saveGame(0, 0);
                    gameState = 18;
                } else {
                    gameState = 8;
                }
            }
        }
    }

    /**
     * Advances the current state by one tick. System.gc runs on every tick, and an
     * OutOfMemoryError abandons the rest of the tick instead of ending the game.
     */
    public synchronized void update() {
        System.gc();
        try {
            switch (gameState) {
                case 0:
                    updateIntro();
                    break;
                case 1:
                case 2:
                    updateMenuIdle();
                    break;
                case 3:
                    updateCredits();
                    break;
                case 4:
                    updateHelpScroll();
                    break;
                case 5:
                    updatePlayer();
                    break;
                case 6:
                    updateGameOver();
                    break;
                // Loading takes two ticks: state 8 becomes 22 so paint can show the loading screen
                // before the slow startLevel call runs.
                case 8:
                    gameState = 22;
                    break;
                // startMenu and resetAll both end by letting enterMenu choose the next state.
                case 9:
                    startMenu();
                    break;
                case 10:
                    resetAll();
                    break;
                case 14:
                    updatePause();
                    break;
                case 17:
                    tickStoryDelay();
                    break;
                case 18:
                    updateWin();
                    break;
                case 20:
                    showTitle();
                    break;
                case 21:
                    updateWalkIn();
                    break;
                case 22:
                    startLevel();
                    gameState = 17;
                    break;
                default:
                    break;
            }
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Picks the first menu screen: the language choice when no options are stored, loading state
     * 19 when the title background is not loaded, otherwise the title menu with its music. State
     * 19 leads to startMenu, which loads the background and calls back here.
     */
    public void enterMenu() {
        // The save is reread so the title menu's continue entry follows the last saveGame call.
        midlet.storage.loadSaveGame();
        if (!midlet.storage.optionsExist()) {
            menuCursor = midlet.storage.language;
            gameState = 11;
        } else if (bgImage == null) {
            gameState = 19;
        } else {
            menuCursor = 0;
            gameState = 1;
            playMusic(0);
        }
    }

    public synchronized void startLevel() {
        stopMusic();
        // levelId keeps the code of the level being started, because loadLevel overwrites
        // levelCode with the code byte from the level file. From then on, levelCode 127 marks the
        // boss level, and finishing that level ends the game in handleStoryKey.
        levelId = levelCode;
        // levelCode 3 gives the name 03.lvl and 12 gives 012.lvl. loadLevel returns the level
        // type, and only type 0 places the player here.
        if (loadLevel("0" + levelCode + ".lvl") == 0) {
            player.facingRight = false;
            player.animIndex = 9;
            player.frameIndex = 0;
            player.mode = 0;
            // The player starts in pose 9 with state 9 and full health. State 21 later walks
            // him in.
            player.state = 9;
            player.health = player.maxHealth;
            if (levelCode == 127) {
                try {
                    if (bossImage == null) {
                        bossImage = Image.createImage("/boss1.png");
                    }
                } catch (Exception e) {
                }
            }
        }
        storyBreak = -1;
        introPhase = 0;
        attackPhase = 0;
        idleTimer = 0;
        heldItem = -1;
        speedBoostTimer = 0;
        shieldTimer = 0;
        blinkTimer = 0;
        // levelStarted true makes loadIntroText pick the intro line. storyDelay 10 makes state 17
        // ignore keys for its first 11 updates: tickStoryDelay counts it down to -1, and
        // handleStoryKey acts only below 0.
        levelStarted = true;
        storyPos = 0;
        storyText = loadIntroText();
        storyDelay = 10;
        cameraX = 0;
        cameraY = 0;
        if (cameraY > mapPixelHeight - (screenHeight - 9)) {
            cameraY = mapPixelHeight - (screenHeight - 9);
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        bossActive = false;
        // Progress is saved at every level start as the level code and current lives. The title
        // menu's continue entry reads these back as saveLevel and saveLives.
        midlet.storage.saveGame(levelId, lives);
    }

    /**
     * Frees every loaded enemy sheet; loadEnemySheet builds them again for the next level.
     */
    public void releaseEnemySheets() {
        if (enemySheets != null) {
            for (int index = 0; index < enemySheets.length; index++) {
                if (enemySheets[index] != null) {
                    enemySheets[index].release();
                    enemySheets[index] = null;
                }
            }
        }
    }

    /**
     * Frees the per-level data. The enemy players and item slots stay as objects; only their data
     * is dropped, and every item slot is marked empty with type -1.
     */
    public synchronized void unloadLevel() {
        tileData = null;
        tileMap = null;
        segmentEnds = null;
        if (nearbyEnemies != null) {
            for (int index = 0; index < nearbyEnemies.length; index++) {
                if (nearbyEnemies[index] != null) {
                    nearbyEnemies[index].layer = null;
                    nearbyEnemies[index].sequences = null;
                }
            }
        }
        bossImage = null;
        releaseEnemySheets();
        // The enemies dropped their references to these sequences above, so clearing them here
        // leaves nothing pointing at emptied data.
        if (animations != null) {
            for (int index = 0; index < animations.length; index++) {
                if (animations[index] != null) {
                    animations[index].clear();
                    animations[index] = null;
                }
            }
        }
        if (items != null) {
            for (int index = 0; index < items.length; index++) {
                if (items[index] != null) {
                    items[index].type = -1;
                }
            }
        }
        spawnX = null;
        spawnY = null;
        spawnTypes = null;
        storyText = null;
        System.gc();
    }

    /**
     * Frees the player's images and sequences and drops him; loadLevel and startMenu rebuild him
     * through initPlayer. It expects the layer and every sequence slot to be set, as initPlayer
     * leaves them.
     */
    public void releasePlayer() {
        if (player != null) {
            player.layer.release();
            player.layer = null;
            for (int index = 0; index < player.sequences.length; index++) {
                player.sequences[index].clear();
                player.sequences[index] = null;
            }
            player.sequences = null;
            player = null;
            System.gc();
        }
    }

    public void releaseExtra() {
    }

    /**
     * Frees what loadCommonAssets loaded together with all item images. Afterwards shadowSheet is
     * null, which makes the next loadLevel or startMenu load them again.
     */
    public void releaseAssets() {
        itemSheet.release();
        itemSheet = null;
        shadowSheet.release();
        shadowSheet = null;
        attackAnims[2].clear();
        attackAnims[0].clear();
        attackAnims[1].clear();
        attackAnims[3].clear();
        attackAnims[2] = null;
        attackAnims[0] = null;
        attackAnims[1] = null;
        attackAnims[3] = null;
        statusBar = null;
        spikeImage = null;
        mentorImage = null;
        mentorImage2 = null;
        bossImage = null;
        if (itemImages != null) {
            for (int index = 0; index < itemImages.length; index++) {
                itemImages[index] = null;
            }
        }
        System.gc();
    }

    /**
     * Reads a level file and its map. The file holds two UTF names (tile image and map), then
     * column, row, type and code bytes; type 0 levels go on with the player position, segment
     * ends, spawns and items. Positions in the file are twice the pixel values and are halved on
     * reading. Any exception is swallowed, leaving what was read, and levelType is returned either
     * way.
     */
    public int loadLevel(String name) {
        try {
            if (shadowSheet == null) {
                loadCommonAssets();
            }
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name));
            String tileName = stream.readUTF();
            String tileFile = tileName + ".png";
            String mapName = stream.readUTF();
            String mapFile = mapName + ".map";
            // Sizes are single signed bytes, so at most 127 columns and rows.
            mapCols = stream.readByte();
            mapRows = stream.readByte();
            mapPixelWidth = mapCols * 16;
            mapPixelHeight = mapRows * 16;
            levelType = stream.readByte();
            levelCode = stream.readByte();
            if (levelType == 0) {
                int playerX = stream.readInt() / 2;
                int playerY = stream.readInt() / 2;
                // A segment byte of 40 gives a segment end at 640 pixels.
                if (segmentEnds == null) {
                    byte count = stream.readByte();
                    segmentEnds = new int[count];
                    segmentCount = count;
                    for (int index = 0; index < count; index++) {
                        segmentEnds[index] = stream.readByte() * 16;
                    }
                    winX = segmentEnds[count - 1];
                }
                // Every level starts in segment 0.
                segmentIndex = 0;
                spawnCount = 0;
                // The spawn count is one byte, and each spawn is a type byte followed by x and y
                // ints.
                byte remaining = stream.readByte();
                spawnCount = remaining;
                spawnX = new int[remaining];
                spawnY = new int[remaining];
                spawnTypes = new byte[remaining];
                for (; remaining > 0; remaining--) {
                    // Fold enemy types without own sprites onto the loaded ones
                    spawnTypes[spawnCount - remaining] = stream.readByte();
                    if (spawnTypes[spawnCount - remaining] == 4) {
                        spawnTypes[spawnCount - remaining] = 2;
                    }
                    if (spawnTypes[spawnCount - remaining] == 6) {
                        spawnTypes[spawnCount - remaining] = 0;
                    }
                    if (spawnTypes[spawnCount - remaining] == 16) {
                        spawnTypes[spawnCount - remaining] = 12;
                    }
                    if (spawnTypes[spawnCount - remaining] == 1) {
                        spawnTypes[spawnCount - remaining] = 5;
                    }
                    if (spawnTypes[spawnCount - remaining] == 11) {
                        spawnTypes[spawnCount - remaining] = 15;
                    }
                    if (spawnTypes[spawnCount - remaining] == 3) {
                        spawnTypes[spawnCount - remaining] = 2;
                    }
                    if (spawnTypes[spawnCount - remaining] == 13) {
                        spawnTypes[spawnCount - remaining] = 12;
                    }
                    spawnX[spawnCount - remaining] = stream.readInt() / 2;
                    spawnY[spawnCount - remaining] = stream.readInt() / 2;
                    // The returned array is discarded; the call only fills the animations cache
                    // for this type.
                    buildAnimations((int) spawnTypes[spawnCount - remaining]);
                }
                itemCount = 0;
                byte itemsLeft = stream.readByte();
                // items holds 10 slots, so further items in the file are cut off. Nothing after
                // the item list is read from this stream, so the unread bytes shift nothing.
                if (itemsLeft > 10) {
                    itemsLeft = 10;
                }
                itemCount = itemsLeft;
                for (; itemsLeft > 0; itemsLeft--) {
                    byte itemType = stream.readByte();
                    int itemX = stream.readInt();
                    int itemY = stream.readInt();
                    // Items fill the slots from 0 in file order and are sorted afterwards.
                    items[itemCount - itemsLeft].type = itemType;
                    items[itemCount - itemsLeft].x = itemX / 2;
                    items[itemCount - itemsLeft].y = itemY / 2;
                    setItemBox(items[itemCount - itemsLeft]);
                }
                sortItemsByY();
                // The player is first bounded by the end of segment 0 and by x 0 on the left.
                levelEndX = segmentEnds[segmentIndex];
                furthestX = 0;
                System.gc();
                try {
                    tileMap = new SpriteImage();
                    tileMap.load("/tiles/" + tileFile);
                } catch (OutOfMemoryError e) {
                }
                // releasePlayer at the end of the previous level leaves player null, so he is
                // rebuilt here.
                if (player == null) {
                    initPlayer();
                }
                player.startX = playerX;
                player.startY = playerY;
                for (int index = 0; index < spawnCount; index++) {
                    loadEnemySheet(spawnTypes[index]);
                }
                // Spawns must be sorted by x before buildVisibleEnemies takes the first segment's
                // enemies from the front; the window is then sorted by y for drawing.
                sortSpawnsByX();
                buildVisibleEnemies();
                sortVisibleByY();
            }
            stream.close();
            if (tileData != null) {
                tileData = null;
            }
            // The map is read for every level type: mapRows * mapCols bytes from the .map file
            // named in the level file.
            tileData = new byte[mapRows * mapCols];
            DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream("/" + mapFile));
            mapStream.readFully(tileData, 0, mapRows * mapCols);
            mapStream.close();
            System.gc();
        } catch (Exception e) {
        }
        return levelType;
    }

    /**
     * Chooses what a defeated enemy leaves, -1 for nothing. Types 1 and 3 always leave item types
     * 1 and 5. For the others roll is 50 plus a value in -49..49, so 1..99: 1..70 nothing, 71..84
     * type 0, 85..88 type 4, 89..93 type 3, 94..98 type 6 and 99 type 2; a roll of 90 gives type
     * 3. A remainder of 0 comes up about twice as often as any other, so 50 is the likeliest roll.
     */
    public byte rollDrop(byte type) {
        switch (type) {
            case 1:
                return 1;
            case 3:
                return 5;
            default:
                {
                    int roll = 50 + random.nextInt() % 50;
                    if (roll < 71) {
                        return -1;
                    }
                    if (roll < 85) {
                        return 0;
                    }
                    if (roll < 89) {
                        return 4;
                    }
                    if (roll < 94) {
                        return 3;
                    }
                    if (roll < 99) {
                        return 6;
                    }
                    return 2;
                }
        }
    }

    /**
     * Moves the pending spawns that lie within the current segment into the enemy window, at most
     * five, and removes them from the front of the spawn arrays. It counts from the front, so it
     * needs the arrays sorted by x. With segment end 640 and spawns at x 100, 300 and 700, two
     * enter and the third moves to index 0 with spawnCount 1; spawns over the cap of five stay at
     * the front for the next call.
     */
    public void buildVisibleEnemies() {
        visibleCount = 0;
        for (int index = 0; index < spawnCount; index++) {
            if (spawnX[index] <= segmentEnds[segmentIndex]) {
                visibleCount++;
            }
        }
        if (visibleCount > 5) {
            visibleCount = 5;
        }
        for (int index = 0; index < visibleCount && index < spawnCount; index++) {
            nearbyEnemies[index].startX = spawnX[index];
            nearbyEnemies[index].startY = spawnY[index];
            byte type = spawnTypes[index];
            // Types of 10 and above start in their waiting pose
            if (type >= 10) {
                type -= 10;
                nearbyEnemies[index].animIndex = waitAnim[type];
                nearbyEnemies[index].facingRight = true;
            } else {
                nearbyEnemies[index].animIndex = idleAnim[type];
                nearbyEnemies[index].facingRight = false;
            }
            // type holds the folded type 0..7, which indexes the per-type tables.
            nearbyEnemies[index].type = type;
            nearbyEnemies[index].layer = enemySheets[type];
            nearbyEnemies[index].sequences = buildAnimations((int) type);
            // Every enemy starts waiting (state 9) until updateEnemyAI wakes it.
            nearbyEnemies[index].state = 9;
            nearbyEnemies[index].mode = 0;
            nearbyEnemies[index].frameIndex = 0;
            nearbyEnemies[index].frameTick = 0;
            nearbyEnemies[index].attackDelay = 0;
            if (type > 10) {
                type -= 10;
            }
            // Health and maxHealth come from the type table, e.g. 18 for type 4.
            nearbyEnemies[index].health = enemyHealth[type];
            nearbyEnemies[index].maxHealth = enemyHealth[type];
        }
        for (int index = 0; index < spawnCount - visibleCount; index++) {
            spawnX[index] = spawnX[visibleCount + index];
            spawnY[index] = spawnY[visibleCount + index];
            spawnTypes[index] = spawnTypes[visibleCount + index];
        }
        spawnCount -= visibleCount;
    }

    /**
     * Selection sort of the three spawn arrays by x, swapping all three together so each entry
     * keeps its y and type.
     */
    public void sortSpawnsByX() {
        for (int index = 0; index < spawnCount - 1; index++) {
            int min = index;
            for (int other = index + 1; other < spawnCount; other++) {
                if (spawnX[other] < spawnX[min]) {
                    min = other;
                }
            }
            if (min != index) {
                int x = spawnX[min];
                spawnX[min] = spawnX[index];
                spawnX[index] = x;
                int y = spawnY[min];
                spawnY[min] = spawnY[index];
                spawnY[index] = y;
                byte type = spawnTypes[min];
                spawnTypes[min] = spawnTypes[index];
                spawnTypes[index] = type;
            }
        }
    }

    /**
     * Selection sort of the active enemies by startY. drawSprites merges them in this order, so an
     * enemy lower on the screen is drawn later and covers those above it.
     */
    public void sortVisibleByY() {
        for (int index = 0; index < visibleCount - 1; index++) {
            int min = index;
            for (int other = index + 1; other < visibleCount; other++) {
                if (nearbyEnemies[other].startY < nearbyEnemies[min].startY) {
                    min = other;
                }
            }
            if (min != index) {
                AnimationPlayer enemy = nearbyEnemies[min];
                nearbyEnemies[min] = nearbyEnemies[index];
                nearbyEnemies[index] = enemy;
            }
        }
    }

    /**
     * Orders the first itemCount item slots by bottom edge (y - offsetY + height), the order
     * drawSprites merges in. Selection sort; activeSlot, targetItem and savedSlot follow their
     * items across swaps.
     */
    public void sortItemsByY() {
        for (int index = 0; index < itemCount - 1; index++) {
            int min = index;
            for (int other = index + 1; other < itemCount; other++) {
                // An item at y 100 with offsetY 6 and height 7 has its bottom edge at 101.
                if (items[other].y - items[other].offsetY + items[other].height < items[min].y - items[min].offsetY + items[min].height) {
                    min = other;
                }
            }
            if (min != index) {
                // Keep the slot references pointing at the same items
                if (activeSlot == min) {
                    activeSlot = (byte) index;
                } else if (activeSlot == index) {
                    activeSlot = (byte) min;
                }
                if (targetItem == min) {
                    targetItem = (byte) index;
                } else if (targetItem == index) {
                    targetItem = (byte) min;
                }
                if (savedSlot == min) {
                    savedSlot = (byte) index;
                } else if (savedSlot == index) {
                    savedSlot = (byte) min;
                }
                SpriteAnimator item = items[min];
                items[min] = items[index];
                items[index] = item;
            }
        }
    }

    /**
     * Fills from viewTop downward; the height screenHeight reaches past the bottom, where the clip
     * stops it.
     */
    public void fillViewBand(int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.setClip(0, viewTop, screenWidth, screenHeight);
        graphics.fillRect(0, viewTop, screenWidth, screenHeight);
    }

    /**
     * Loads what the menu and later levels need if missing (background, player, shared assets),
     * then lets enterMenu pick the screen. If the background still failed to load, enterMenu sends
     * it back through state 19 and this runs again.
     */
    public void startMenu() {
        try {
            System.gc();
            if (bgImage == null) {
                bgImage = Image.createImage("/bgMenu.png");
            }
            if (player == null) {
                initPlayer();
            }
            if (shadowSheet == null) {
                loadCommonAssets();
            }
            enterMenu();
        } catch (Exception e) {
        }
    }

    /**
     * The game over screen shares the title background object as menuBg, loading it first if a new
     * game freed it.
     */
    public void loadMenuBg() {
        try {
            if (bgImage == null) {
                bgImage = Image.createImage("/bgMenu.png");
            }
            menuBg = bgImage;
        } catch (Exception e) {
        }
    }

    public void loadWinBg() {
        try {
            winBg = Image.createImage("/bgWin.png");
        } catch (Exception e) {
        }
    }

    /**
     * Slides 1 to 3 are shown on white, the first and last on black, each centered. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT, as in every drawImage and drawString call here.
     */
    public void drawIntroSlide(Graphics graphics) {
        if (slideIndex != 0 && slideIndex < 4) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
        if (slideIndex < slidePaths.length && slideImages[slideIndex] != null) {
            graphics.drawImage(slideImages[slideIndex], halfScreenWidth - slideImages[slideIndex].getWidth() / 2, halfScreenHeight - slideImages[slideIndex].getHeight() / 2, 20);
        }
    }

    /**
     * Draws a filled box with y relative to viewTop. drawRect covers width + 1 by height + 1
     * pixels, so the fill inset by one leaves a one pixel border on every side.
     */
    public void drawBox(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
        graphics.setColor(borderColor);
        graphics.drawRect(x, viewTop + y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, viewTop + y + 1, width - 1, height - 1);
    }

    /**
     * Lists the five language names, texts 0 to 4, 12 pixels apart from y 25, with a bar under the
     * entry at menuCursor and text 20 at the bottom left.
     */
    public void drawLanguageChoice(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, viewTop, screenWidth, screenHeight);
        graphics.fillRect(0, viewTop, screenWidth, screenHeight);
        graphics.setColor(15658734);
        graphics.fillRect(10, viewTop + 25 + menuCursor * 12, screenWidth - 20, 11);
        for (int index = 0; index < 5; index++) {
            drawCentered(graphics, midlet.storage.texts[index], 25 + index * 12);
        }
        drawText(graphics, midlet.storage.texts[20], 1, screenHeight - 12);
    }

    /**
     * Shows texts 18, 7, 8 and 9, adding text 6 as the second entry when the save holds a level
     * above 0; handleTitleKey reads menuCursor against the same two layouts.
     */
    public void drawTitleMenu(Graphics graphics) {
        int[] entries = {18, 7, 8, 9};
        int[] entriesWithContinue = {18, 6, 7, 8, 9};
        if (midlet.storage.saveLevel > 0) {
            drawMenu(graphics, entriesWithContinue);
        } else {
            drawMenu(graphics, entries);
        }
    }

    /**
     * Draws the background at the top, a highlight bar at 59 + 12 * menuCursor and the entries
     * from y 60. optionCount is set from the entries drawn, so the key handlers bound the cursor
     * by the menu painted last. A missing background is loaded here and shows from the next paint
     * on.
     */
    public void drawMenu(Graphics graphics, int[] entries) {
        optionCount = entries.length;
        fillViewBand(0, graphics);
        graphics.setClip(0, 0, clipWidth, clipHeight);
        if (bgImage != null) {
            graphics.drawImage(bgImage, halfScreenWidth - bgImage.getWidth() / 2, 5, 20);
        } else {
            try {
                bgImage = Image.createImage("/bgMenu.png");
            } catch (Exception e) {
            }
        }
        drawBox(graphics, 0, 59 + menuCursor * 12, screenWidth - 1, 12, 16720418, 6710886);
        for (int index = 0; index < entries.length; index++) {
            drawCentered(graphics, midlet.storage.texts[entries[index]], 60 + index * 12);
        }
        drawText(graphics, midlet.storage.texts[20], 4, screenHeight - 15);
        if (gameState == 1) {
            String label = midlet.storage.texts[9];
            drawText(graphics, label, screenWidth - 4 - textWidth(midlet.storage.texts[9]), screenHeight - 15);
        } else {
            String label = midlet.storage.texts[21];
            drawText(graphics, label, screenWidth - 4 - textWidth(midlet.storage.texts[21]), screenHeight - 15);
        }
    }

    /**
     * The pause box: entries 6 and 9 around the middle of the screen, the box as wide as the wider
     * label plus 6, with the bar on pauseCursor 0 or 1.
     */
    public void drawDialog(Graphics graphics) {
        int[] entries = {6, 9};
        int width = textWidth(midlet.storage.texts[6]);
        int otherWidth = textWidth(midlet.storage.texts[9]);
        if (otherWidth > width) {
            width = otherWidth;
        }
        graphics.setClip(0, viewTop, screenWidth, screenHeight);
        width += 6;
        drawBox(graphics, halfScreenWidth - width / 2, screenHeight / 2 - 14, width, 28, 2293538, 4473924);
        drawBox(graphics, 2 + halfScreenWidth - width / 2, screenHeight / 2 - 12 + pauseCursor * 12, width - 4, 12, 16720418, 6710886);
        for (int index = 0; index < entries.length; index++) {
            drawCentered(graphics, midlet.storage.texts[entries[index]], screenHeight / 2 - 10 + index * 12);
        }
    }

    /**
     * Draws the story strip: a 37 pixel black band at the top of the play area, the intro or outro
     * portrait at its left and up to three word-wrapped lines of storyText from storyPos, 12
     * pixels apart at x 19.
     */
    public void drawStory(Graphics graphics) {
        graphics.setClip(0, viewTop, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, viewTop, screenWidth, 37);
        if (levelStarted) {
            if (mentorImage != null) {
                graphics.drawImage(mentorImage, 1, viewTop + 1, 20);
            }
        } else if (spikeImage != null) {
            graphics.drawImage(spikeImage, 1, viewTop + 1, 20);
        }
        // Width left for text beside the portrait; 157 pixels on a 176 pixel screen.
        int lineWidth = screenWidth - 19;
        int pos = storyPos;
        int maxLines = 3;
        if (storyText == null) {
            storyText = "";
        }
        int length = storyText.length();
        int line = 0;
        // storyBreak becomes the start of the second drawn line, so each key press in
        // handleStoryKey scrolls the text up by one line. It stays -1 when everything fits,
        // which lets the key
        // end the story instead.
        storyBreak = -1;
        // Word-wrap up to three lines; storyBreak remembers where the next page starts
        try {
            for (; line < maxLines && pos < length; line++) {
                if (line == 1) {
                    storyBreak = pos;
                }
                int width = 0;
                for (; storyText.charAt(pos) == ' ' && pos < length; pos++) {
                }
                int start = pos;
                // Takes characters until their width reaches lineWidth, then steps back one
                // character and on to the previous space, so the line ends before a word that
                // would not fit.
                for (; width < lineWidth && pos < length; width += font.charWidth(storyText.charAt(pos)), pos++) {
                }
                if (pos > 0 && pos < length) {
                    pos--;
                }
                for (; pos > 0 && pos < length && storyText.charAt(pos) != ' '; pos--) {
                }
                // substring stops before the space at pos; the next line starts by skipping it.
                drawText(graphics, storyText.substring(start, pos), 19, 2 + 12 * line);
            }
        } catch (Exception e) {
        }
        if (pos >= length) {
            storyBreak = -1;
        }
    }

    /**
     * Puts every credit line at the right edge of the screen and the scroll at 0.
     */
    public void initCredits() {
        creditOffsets = new int[creditLines.length];
        for (int index = 0; index < creditLines.length; index++) {
            creditOffsets[index] = screenWidth;
        }
        creditScroll = 0;
    }

    /**
     * Each line sits at y index * 12 - creditScroll + screenHeight and is handled once it is above
     * the bottom edge. Below the upper third its x loses an eighth each frame down to 4: from 176
     * it goes 154, 135, 119 and on. In the upper third x gains an eighth, at least 1, so the line
     * slides off to the right.
     */
    public void drawCredits(Graphics graphics) {
        fillViewBand(0, graphics);
        for (int index = 0; index < creditLines.length; index++) {
            if (index * 12 - creditScroll + screenHeight < screenHeight) {
                // Lines slide in from the right and leave again in the upper third
                if (index * 12 - creditScroll + screenHeight < screenHeight / 3) {
                    if (creditOffsets[index] >> 3 == 0) {
                        creditOffsets[index]++;
                    } else {
                        creditOffsets[index] += creditOffsets[index] >> 3;
                    }
                } else {
                    creditOffsets[index] -= creditOffsets[index] >> 3;
                    if (creditOffsets[index] < 4) {
                        creditOffsets[index] = 4;
                    }
                }
                if (creditLines[index].charAt(0) == '^') {
                    String heading = creditLines[index].substring(1);
                    graphics.setColor(3355511);
                    // The heading band starts 2 pixels above the text and is 13 pixels high.
                    graphics.fillRect(0, viewTop + index * 12 - creditScroll + screenHeight - 2, screenWidth, 13);
                    drawText(graphics, heading, creditOffsets[index], index * 12 - creditScroll + screenHeight);
                } else {
                    drawText(graphics, creditLines[index], creditOffsets[index], index * 12 - creditScroll + screenHeight);
                }
            }
        }
    }

    public void releaseCredits() {
        creditOffsets = null;
        System.gc();
    }

    /**
     * Restarts the help scroll and loads the four item images drawHelp shows.
     */
    public void resetHelp() {
        helpScroll = 0;
        helpScrollDown = true;
        helpPause = 0;
        loadItemImage(2);
        loadItemImage(0);
        loadItemImage(4);
        loadItemImage(3);
    }

    /**
     * On screens shorter than the 192 pixel help box, scrolls it one pixel per tick until
     * helpScroll + screenHeight reaches 192, pauses 10 ticks, scrolls back until helpScroll goes
     * below 0 and pauses again. On a 160 pixel screen it moves between -1 and 32.
     */
    public void updateHelpScroll() {
        if (helpPause > 0) {
            helpPause--;
        } else if (screenHeight < 192) {
            if (helpScrollDown) {
                helpScroll++;
                if (helpScroll + screenHeight >= 192) {
                    helpScrollDown = false;
                    helpPause = 10;
                }
            } else {
                helpScroll--;
                if (helpScroll < 0) {
                    helpScrollDown = true;
                    helpPause = 10;
                }
            }
        }
    }

    /**
     * Draws the 120 by 190 help box over the menu background, raised by helpScroll. Each row is
     * skipped once the scroll has moved it a full row above the top of the play area. The digit
     * labels are the keys handleActionKey maps: 2, 8, 4 and 6 move, 5 acts and 3 is the special
     * move.
     */
    public void drawHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, viewTop, screenWidth, screenHeight);
        graphics.fillRect(0, viewTop, screenWidth, screenHeight);
        graphics.drawImage(bgImage, halfScreenWidth - bgImage.getWidth() / 2, viewTop + halfScreenHeight - bgImage.getHeight() / 2, 20);
        int left = (screenWidth - 120) / 2;
        int boxTop;
        if (192 > screenHeight) {
            boxTop = 0;
        } else {
            boxTop = (screenHeight - 192) / 2;
        }
        int top = boxTop - helpScroll;
        graphics.setColor(3355443);
        drawBox(graphics, left, top, 120, 190, 16720418, 6710886);
        if (helpScroll <= 13) {
            drawText(graphics, midlet.storage.texts[26] + ":", left + 1, top + 1);
        }
        if (helpScroll <= 25) {
            drawText(graphics, "2", left + 5, top + 13);
            drawText(graphics, ": " + midlet.storage.texts[27], left + 20, top + 13);
        }
        if (helpScroll <= 37) {
            drawText(graphics, "8", left + 5, top + 25);
            drawText(graphics, ": " + midlet.storage.texts[28], left + 20, top + 25);
        }
        if (helpScroll <= 49) {
            drawText(graphics, "4", left + 5, top + 37);
            drawText(graphics, ": " + midlet.storage.texts[29], left + 20, top + 37);
        }
        if (helpScroll <= 61) {
            drawText(graphics, "6", left + 5, top + 49);
            drawText(graphics, ": " + midlet.storage.texts[30], left + 20, top + 49);
        }
        if (helpScroll <= 73) {
            drawText(graphics, "5", left + 5, top + 61);
            drawText(graphics, ": " + midlet.storage.texts[31], left + 20, top + 61);
        }
        if (helpScroll <= 85) {
            drawText(graphics, "5", left + 5, top + 73);
            drawText(graphics, ": " + midlet.storage.texts[32], left + 20, top + 73);
        }
        if (helpScroll <= 97) {
            drawText(graphics, ": " + midlet.storage.texts[33], left + 20, top + 85);
        }
        if (helpScroll <= 109) {
            drawText(graphics, "3", left + 5, top + 97);
            drawText(graphics, ": " + midlet.storage.texts[34], left + 20, top + 97);
        }
        if (helpScroll <= 122) {
            drawText(graphics, midlet.storage.texts[35], left + 5, top + 109);
        }
        if (helpScroll <= 134) {
            drawText(graphics, midlet.storage.texts[36] + ":", left + 1, top + 122);
        }
        if (helpScroll <= 147) {
            graphics.drawImage(itemImages[2], left + 10, viewTop + top + 134, 20);
            drawText(graphics, ": " + midlet.storage.texts[37], left + 28, top + 134);
        }
        if (helpScroll <= 162) {
            graphics.drawImage(itemImages[0], left + 5, viewTop + top + 147, 20);
            drawText(graphics, ": " + midlet.storage.texts[38], left + 28, top + 147);
        }
        if (helpScroll <= 178) {
            graphics.drawImage(itemImages[4], left + 7, viewTop + top + 162, 20);
            drawText(graphics, ": " + midlet.storage.texts[39], left + 28, top + 162);
        }
        if (helpScroll <= 192) {
            graphics.drawImage(itemImages[3], left + 9, viewTop + top + 178, 20);
            drawText(graphics, ": " + midlet.storage.texts[40], left + 28, top + 178);
        }
    }

    public void onSuspend() {
    }

    /**
     * Entry 1 shows the current language's name, which is text number language; sound and
     * vibration show text 11 or 13 and 12 or 14 for on or off.
     */
    public void drawSettings(Graphics graphics) {
        int[] entries = {10, midlet.storage.language, 11, 12};
        if (!midlet.storage.soundOn) {
            entries[2] = 13;
        }
        if (!midlet.storage.vibrationOn) {
            entries[3] = 14;
        }
        drawMenu(graphics, entries);
    }

    public void drawLoading(Graphics graphics) {
        try {
            graphics.setColor(3355443);
            graphics.fillRect(0, 0, clipWidth, clipHeight);
            drawCentered(graphics, midlet.storage.texts[19], halfClipHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Loads menuBg on first use, then shows it centered with texts 41 and 15 below the middle.
     */
    public void drawGameOver(Graphics graphics) {
        graphics.setClip(0, 0, clipWidth, clipHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
        if (menuBg == null) {
            loadMenuBg();
        }
        graphics.drawImage(menuBg, halfScreenWidth - menuBg.getWidth() / 2, halfScreenHeight - menuBg.getHeight() / 2, 20);
        drawCentered(graphics, midlet.storage.texts[41], halfScreenHeight + 12);
        drawCentered(graphics, midlet.storage.texts[15], halfScreenHeight + 28);
    }

    /**
     * Loads the win background on first use and shows it centered with texts 23, 24 and 25 over
     * the middle.
     */
    public void drawWinScreen(Graphics graphics) {
        if (winBg == null) {
            loadWinBg();
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
        graphics.setClip(0, 0, clipWidth, clipHeight);
        graphics.drawImage(winBg, halfClipWidth - winBg.getWidth() / 2, halfClipHeight - winBg.getHeight() / 2, 20);
        drawCentered(graphics, midlet.storage.texts[23], halfClipHeight - 6);
        drawCentered(graphics, midlet.storage.texts[24], halfClipHeight + 6);
        drawCentered(graphics, midlet.storage.texts[25], halfClipHeight + 18);
    }

    /**
     * Draws the status strip at viewTop + 96 with the health bar, lives and the power-up timers.
     * The bar color shows which timers run: amber with none, cyan with the shield only, green with
     * the speed boost only and purple with both.
     */
    public void drawHud(Graphics graphics) {
        int barWidth = 57;
        byte[] digitWidths = {4, 4, 4, 4, 6, 4, 4, 5, 4, 4};
        if (player != null) {
            barWidth = 57 * player.health / player.maxHealth;
        }
        int barTop = viewTop + 96;
        if (player != null) {
            // The health bar is 27 pixels when full, scaled by health / maxHealth; 20 of 40 gives
            // 13.
            barWidth = 27 * player.health / player.maxHealth;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, clipWidth, clipHeight);
        // The strip is cleared to black from 2 pixels above barTop to the bottom of the screen.
        graphics.fillRect(0, barTop - 2, screenWidth, clipHeight - barTop);
        if (speedBoostTimer <= 0 && shieldTimer <= 0) {
            graphics.setColor(255, 189, 0);
        } else if (speedBoostTimer <= 0 && shieldTimer > 0) {
            graphics.setColor(92, 189, 194);
        } else if (speedBoostTimer > 0 && shieldTimer <= 0) {
            graphics.setColor(92, 189, 0);
        } else {
            graphics.setColor(190, 110, 191);
        }
        graphics.setClip(8, barTop + 4, barWidth, 3);
        graphics.fillRect(8, barTop + 4, barWidth, 3);
        // The status bar image is drawn 12 pixels above barTop, clipped to a 73 by 21 window.
        graphics.setClip(0, barTop - 2, 73, 21);
        graphics.drawImage(statusBar, 0, barTop - 12, 20);
        if (lives > 3) {
            // Draw "icon x count" using glyphs cut out of the status bar image
            int ones = lives % 10;
            int tens = (lives - ones) / 10;
            int x = 39;
            graphics.setClip(x, barTop - 1, 8, 10);
            graphics.drawImage(statusBar, x, barTop - 1, 20);
            graphics.setClip(x + 8, barTop - 3, 4, 10);
            graphics.drawImage(statusBar, x, barTop - 3, 20);
            if (tens != 0) {
                graphics.setClip(x + 12, barTop - 3, digitWidths[tens], 10);
                graphics.drawImage(statusBar, x - 6 * tens, barTop - 3, 20);
                x += digitWidths[tens];
            }
            graphics.setClip(x + 12, barTop - 3, digitWidths[ones], 10);
            graphics.drawImage(statusBar, x - 6 * ones, barTop - 3, 20);
        } else {
            // Up to three lives are drawn as separate icons 8 pixels apart, each showing the
            // leftmost 8 pixels of the status bar image.
            for (int index = 0; index < lives; index++) {
                graphics.setClip(39 + index * 8, barTop - 1, 8, 10);
                graphics.drawImage(statusBar, 39 + index * 8, barTop - 1, 20);
            }
        }
        graphics.setClip(0, viewTop, screenWidth, screenHeight);
        if (speedBoostTimer > 0) {
            if (itemImages[4] != null) {
                graphics.drawImage(itemImages[4], 67, barTop + 8, 20);
            }
            // Timer bars are 1 to 26 pixels long: a boost with 100 of 200 ticks left gives 1 + 25
            // * 100 / 200 = 13 pixels.
            int width = 1 + 25 * speedBoostTimer / 200;
            graphics.setColor(92, 189, 0);
            graphics.fillRect(80, barTop + 8, width, 3);
        }
        if (shieldTimer > 0) {
            if (itemImages[3] != null) {
                graphics.drawImage(itemImages[3], 65, barTop + 1, 20);
            }
            int width = 1 + 25 * shieldTimer / 300;
            graphics.setColor(92, 189, 194);
            graphics.fillRect(80, barTop + 2, width, 3);
        }
    }

    /**
     * Draws text at x and viewTop + y + 1 in the one text color, after resetting the clip to the
     * whole screen so an earlier clip cannot cut it.
     */
    public void drawText(Graphics graphics, String text, int x, int y) {
        graphics.setFont(font);
        graphics.setClip(0, 0, clipWidth, clipHeight);
        graphics.setColor(16746632);
        graphics.drawString(text, x, viewTop + y + 1, 20);
    }

    /**
     * Draws shadows, then items, enemies and the player back to front. paused goes on to
     * drawActor, where it stops movement.
     */
    public void drawSprites(Graphics graphics, boolean paused) {
        int shadowDone = 0;
        byte anchorY = 0;
        byte height = 0;
        // Shadows go first so they never cover a sprite; the player's shadow is slotted in before
        // the first enemy lower than him.
        for (int index = 0; index < visibleCount; index++) {
            if (shadowDone == 0 && nearbyEnemies[index].startY > player.startY) {
                drawShadow(player, graphics);
                shadowDone = 1;
            }
            drawShadow(nearbyEnemies[index], graphics);
        }
        if (shadowDone == 0) {
            drawShadow(player, graphics);
        }
        // Merge items and enemies by their bottom edge and slot the player in between
        int playerDone = 0;
        int enemyIndex = 0;
        int itemIndex = 0;
        // While blinking the player counts as already drawn on even blinkTimer values, so
        // drawActor is not called for him and he does not move on that frame either.
        if (blinkTimer > 0 && blinkTimer % 2 == 0) {
            playerDone = 1;
        }
        while (itemIndex < itemCount && enemyIndex < visibleCount) {
            SpriteAnimator item = items[itemIndex];
            AnimationPlayer enemy = nearbyEnemies[enemyIndex];
            byte itemTop = item.offsetY;
            byte itemHeight = item.height;
            FrameData frame = enemy.getCurrentFrame();
            anchorY = enemy.layer.offsetsY[frame.srcX];
            height = enemy.layer.steps[frame.srcX];
            // The item's bottom is below this enemy's feet, so the enemy is further back and is
            // drawn first, preceded by the player if he is further back still.
            if (items[itemIndex].y - itemTop + itemHeight > enemy.startY - anchorY + height) {
                if (playerDone == 0) {
                    FrameData playerFrame = player.getCurrentFrame();
                    byte playerAnchorY = player.layer.offsetsY[playerFrame.srcX];
                    byte playerHeight = player.layer.steps[playerFrame.srcX];
                    if (enemy.startY - anchorY + height > player.startY - playerAnchorY + playerHeight) {
                        drawAttackEffect(player, graphics);
                        drawActor(player, graphics, paused);
                        playerDone = 1;
                    }
                }
                drawActor(enemy, graphics, paused);
                enemyIndex++;
                continue;
            }
            // The item comes first, preceded by the player if his feet are higher than the item's
            // bottom.
            if (playerDone == 0) {
                FrameData playerFrame = player.getCurrentFrame();
                anchorY = player.layer.offsetsY[playerFrame.srcX];
                height = player.layer.steps[playerFrame.srcX];
                if (item.y - itemTop + itemHeight > player.startY - anchorY + height) {
                    drawAttackEffect(player, graphics);
                    drawActor(player, graphics, paused);
                    playerDone = 1;
                }
            }
            drawItem(item, graphics);
            itemIndex++;
        }
        // The player's frame values are kept in anchorY and height for the two tail loops.
        if (playerDone == 0) {
            FrameData playerFrame = player.getCurrentFrame();
            anchorY = player.layer.offsetsY[playerFrame.srcX];
            height = player.layer.steps[playerFrame.srcX];
        }
        // At most one of the two lists can have entries left at this point.
        for (; itemIndex < itemCount; itemIndex++) {
            SpriteAnimator item = items[itemIndex];
            if (playerDone == 0) {
                byte itemTop = item.offsetY;
                byte itemHeight = item.height;
                if (item.y - itemTop + itemHeight > player.startY - anchorY + height) {
                    drawAttackEffect(player, graphics);
                    drawActor(player, graphics, paused);
                    playerDone = 1;
                }
            }
            drawItem(item, graphics);
        }
        for (; enemyIndex < visibleCount; enemyIndex++) {
            AnimationPlayer enemy = nearbyEnemies[enemyIndex];
            if (playerDone == 0) {
                FrameData frame = enemy.getCurrentFrame();
                byte enemyAnchorY = enemy.layer.offsetsY[frame.srcX];
                byte enemyHeight = enemy.layer.steps[frame.srcX];
                if (enemy.startY - enemyAnchorY + enemyHeight > player.startY - anchorY + height) {
                    drawAttackEffect(player, graphics);
                    drawActor(player, graphics, paused);
                    playerDone = 1;
                }
            }
            drawActor(enemy, graphics, paused);
        }
        if (playerDone == 0) {
            drawAttackEffect(player, graphics);
            drawActor(player, graphics, paused);
        }
        // The boss image sits at map x 1472, near where the boss walk stops the player at x 1450.
        if (bossActive && bossImage != null) {
            graphics.setClip(0, viewTop, screenWidth, screenHeight);
            graphics.drawImage(bossImage, 1472 - cameraX, viewTop + 49 - cameraY, 20);
        }
        // During the story box and the walk-in of a level, a shadow and the second mentor picture
        // stand at the left end of the map.
        if (levelStarted && levelType == 0 && (gameState == 17 || gameState == 21)) {
            shadowSheet.drawLayer(graphics, 7 - cameraX, viewTop + 82, 0, 0, 0);
            graphics.setClip(0 - cameraX, viewTop, screenWidth, screenHeight);
            graphics.drawImage(mentorImage2, 2 - cameraX, viewTop + 46, 20);
        }
    }

    /**
     * Draws the weapon the player holds. Nothing is drawn in poses 3 and 10 or in states other
     * than idle, walking, attacking and throwing. The weapon is placed from the sprite's left edge
     * when facing right and its right edge when facing left, 8 pixels below its top.
     */
    public void drawAttackEffect(AnimationPlayer actor, Graphics graphics) {
        if (heldItem != -1 && actor.animIndex != 3 && actor.animIndex != 10) {
            FrameData frame = actor.getCurrentFrame();
            int left;
            if (actor.facingRight) {
                left = actor.startX - actor.layer.offsetsX[frame.srcX];
            } else {
                left = actor.startX - (actor.layer.widths[frame.srcX] - actor.layer.offsetsX[frame.srcX]);
            }
            int top = actor.startY - actor.layer.offsetsY[frame.srcX];
            int screenX = left - cameraX;
            int screenY = top - cameraY;
            if (actor.state == 1 || actor.state == 0 || actor.state == 2 || actor.state == 8) {
                // Position of the held weapon in the actor's hand
                int y = screenY + 8;
                int x = screenX;
                if (!actor.facingRight) {
                    x += actor.layer.widths[frame.srcX];
                }
                if (actor.state == 2 || actor.state == 8) {
                    // During a swing or a throw each frame moves the weapon: frame 0 6 pixels
                    // down, frame 1 4 forward and 9 down, frame 2 23 forward and 2 down, frame 3
                    // 23 forward and 1 up.
                    switch (actor.frameIndex) {
                        case 0:
                            y += 6;
                            break;
                        case 1:
                            if (actor.facingRight) {
                                x += 4;
                            } else {
                                x -= 4;
                            }
                            y += 9;
                            break;
                        case 2:
                            if (actor.facingRight) {
                                x += 23;
                            } else {
                                x -= 23;
                            }
                            y += 2;
                            break;
                        case 3:
                            if (actor.facingRight) {
                                x += 23;
                            } else {
                                x -= 23;
                            }
                            y--;
                            break;
                        default:
                            break;
                    }
                }
                // Frames 1 to 3 of a swing or throw show the weapon level; otherwise it is drawn
                // upright. Item 5 is a 12 pixel gray line either way and is left out on swing
                // frame 1.
                if (actor.frameIndex != 0 && (actor.state == 2 || actor.state == 8)) {
                    switch (heldItem) {
                        case 1:
                            if (actor.facingRight) {
                                itemSheet.drawLayer(graphics, x, viewTop + y + 1, 2, 0, 0);
                                break;
                            }
                            itemSheet.drawLayer(graphics, x + 1, viewTop + y + 1, 2, 0, 1);
                            break;
                        case 5:
                            if (actor.facingRight) {
                                x++;
                            } else {
                                x -= 13;
                            }
                            if (actor.frameIndex == 2) {
                                y -= 3;
                            }
                            if (actor.frameIndex != 1) {
                                graphics.setClip(x, viewTop + y, 12, 1);
                                graphics.setColor(100, 100, 100);
                                graphics.fillRect(x, viewTop + y, 12, 1);
                            }
                            break;
                        case 6:
                            if (actor.facingRight) {
                                itemSheet.drawLayer(graphics, x, viewTop + y + 1, 0, 0, 0);
                                break;
                            }
                            itemSheet.drawLayer(graphics, x, viewTop + y + 1, 0, 0, 1);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (heldItem) {
                        case 1:
                            if (actor.facingRight) {
                                itemSheet.drawLayer(graphics, x, viewTop + y + 1, 3, 0, 0);
                                break;
                            }
                            itemSheet.drawLayer(graphics, x - 1, viewTop + y + 1, 3, 0, 1);
                            break;
                        case 5:
                            if (actor.facingRight) {
                                x++;
                            } else {
                                x -= 2;
                            }
                            y -= 12;
                            graphics.setClip(x, viewTop + y, 1, 12);
                            graphics.setColor(100, 100, 100);
                            graphics.fillRect(x, viewTop + y, 1, 12);
                            break;
                        case 6:
                            if (actor.facingRight) {
                                itemSheet.drawLayer(graphics, x + 1, viewTop + y + 1, 1, 0, 0);
                                break;
                            }
                            itemSheet.drawLayer(graphics, x - 1, viewTop + y + 1, 1, 0, 1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public void drawItem(SpriteAnimator item, Graphics graphics) {
        int mirror = 0;
        int imageIndex = 0;
        FrameData frame = null;
        if (item.sequence != null) {
            frame = item.sequence.frames[item.frameIndex];
        }
        // Carried items are drawn only as the flying
        // thrownItem. Explosions (type 7) always take the lower branch.
        if (item.carried && item.type != 7) {
            // A picked up item is only drawn while it is flying
            if (item == thrownItem && item.frameIndex >= 0) {
                if (!item.forward) {
                    mirror = 1;
                }
                int x = item.x - cameraX;
                int y = item.y - cameraY + viewTop;
                switch (item.type) {
                    case 1:
                        if (frame == null) {
                            itemSheet.drawLayer(graphics, x, y, 2, 0, mirror);
                            break;
                        }
                        itemSheet.drawLayer(graphics, x, y, 2, frame.srcY, mirror);
                        break;
                    case 6:
                        if (frame == null) {
                            itemSheet.drawLayer(graphics, x, y, 0, 0, mirror);
                            break;
                        }
                        itemSheet.drawLayer(graphics, x, y, 0, frame.srcY, mirror);
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (item.type) {
                case 0:
                    imageIndex = 0;
                    break;
                case 1:
                    imageIndex = 1;
                    break;
                case 2:
                    imageIndex = 2;
                    break;
                case 3:
                    imageIndex = 3;
                    break;
                case 4:
                    imageIndex = 4;
                    break;
                case 5:
                    imageIndex = 5;
                    break;
                case 6:
                    imageIndex = 6;
                    break;
                case 7:
                    imageIndex = 7;
                    break;
                case 8:
                    imageIndex = 8;
                    break;
                default:
                    break;
            }
            // Screen box of the item from its top-left corner; items wholly past the left or right
            // edge are not drawn.
            int x = item.x - cameraX - item.offsetX;
            int y = item.y - cameraY - item.offsetY;
            if (x + item.width > 0 && x < screenWidth) {
                int screenY = y + viewTop;
                // Clipping to the item box shows only that part of the image.
                graphics.setClip(x, screenY, item.width, item.height);
                if (item.type == 5) {
                    // The pipe is drawn with lines instead of an image
                    graphics.setClip(x, screenY, 13, 5);
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(x, screenY + 2, x + 12, screenY);
                    graphics.drawLine(x, screenY + 3, x + 12, screenY + 1);
                    graphics.drawLine(x, screenY + 4, x + 12, screenY + 2);
                    graphics.setColor(60, 60, 60);
                    graphics.drawLine(x + 1, screenY + 3, x + 11, screenY + 1);
                } else if (frame == null) {
                    graphics.drawImage(itemImages[imageIndex], x, screenY, 20);
                } else {
                    // Animated items keep their frames stacked vertically, each height pixels high.
                    // Raising the image by height * srcY shows frame srcY under the clip; with
                    // height 17, srcY 3 raises it 51 pixels.
                    graphics.drawImage(itemImages[imageIndex], x, screenY - item.height * frame.srcY, 20);
                }
            }
        }
    }

    /**
     * Draws the shadow at the actor's feet, startY - anchorY + height, mirrored when facing left.
     * There is none for dying or defeated actors, and none for waiting ones except during the
     * walk-in.
     */
    public void drawShadow(AnimationPlayer actor, Graphics graphics) {
        if (actor.state != 4 && actor.state != 6 && (actor.state != 9 || gameState == 21)) {
            byte srcX = actor.sequences[actor.animIndex].frames[actor.frameIndex].srcX;
            byte height = actor.layer.steps[srcX];
            byte anchorY = actor.layer.offsetsY[srcX];
            int x = actor.startX - cameraX;
            int y = actor.startY - cameraY + height - anchorY + viewTop;
            if (actor.facingRight) {
                shadowSheet.drawLayer(graphics, x, y, 0, 0, 0);
            } else {
                shadowSheet.drawLayer(graphics, x, y, 0, 0, 1);
            }
        }
    }

    /**
     * Draws an actor and then moves it by its current frame, so movement happens during paint and
     * stops while paused is true. mode bits choose the direction: 2 right, 4 left, 8 and 0x10
     * vertical. Mode 0 lets the frame's own displacement move the actor the way it faces.
     * facingRight true is unmirrored.
     */
    public void drawActor(AnimationPlayer actor, Graphics graphics, boolean paused) {
        int boost = 0;
        FrameData frame = actor.sequences[actor.animIndex].frames[actor.frameIndex];
        byte srcX = frame.srcX;
        byte moveX = frame.stepX;
        byte moveY = frame.stepY;
        int leftBound;
        int rightBound;
        // The player is held inside the part of the level reached so far, enemies inside the whole
        // map.
        if (actor == player) {
            leftBound = furthestX;
            rightBound = levelEndX;
        } else {
            leftBound = 0;
            rightBound = mapPixelWidth;
        }
        if (actor.facingRight) {
            actor.layer.drawLayer(graphics, actor.startX - cameraX, viewTop + actor.startY - cameraY, srcX, frame.srcY, 0);
        } else {
            actor.layer.drawLayer(graphics, actor.startX - cameraX, viewTop + actor.startY - cameraY, srcX, frame.srcY, 1);
        }
        byte height = actor.layer.steps[srcX];
        byte anchorY = actor.layer.offsetsY[srcX];
        // The speed boost adds 2 pixels to each step of the player only.
        if (actor == player && speedBoostTimer > 0) {
            boost = 2;
        }
        // With walk frames whose steps are 4 and -4, mode 2 moves 4 pixels right per paint, or 6
        // with the boost; mode 0x10 adds -4 - boost to startY and so moves up, and mode 8 moves
        // down by the same amount.
        if (!paused) {
            if ((actor.mode & 0x10) != 0) {
                actor.startY += moveY - boost;
            }
            if ((actor.mode & 8) != 0) {
                actor.startY += boost - moveY;
            }
            if ((actor.mode & 4) != 0) {
                actor.startX -= moveX + boost;
            }
            if ((actor.mode & 2) != 0) {
                actor.startX += moveX + boost;
            }
            // Mode 0 applies the frame's own steps, x in the facing direction and y as given.
            if (actor.mode == 0) {
                if (frame.stepY != 0) {
                    actor.startY += moveY + boost;
                }
                if (frame.stepX != 0) {
                    if (actor.facingRight) {
                        actor.startX += moveX + boost;
                    } else {
                        actor.startX -= moveX + boost;
                    }
                }
            }
        }
        // Keep the actor inside the walkable area
        if (actor.state != 9) {
            // The walkable band is measured at the feet (startY - anchorY + height): from map y 64
            // down to 2 pixels above the map bottom. Horizontally, the player stays between
            // furthestX and levelEndX inset by marginX; other actors use the whole map. Actors
            // with state 9 are not clamped.
            if (actor.startY - anchorY > mapPixelHeight - height - 2) {
                actor.startY = mapPixelHeight - height + anchorY - 2;
            } else if (actor.startY - anchorY < 64 - height) {
                actor.startY = 64 - height + anchorY;
            }
            if (actor.startX > rightBound - marginX) {
                actor.startX = rightBound - marginX;
            } else if (actor.startX < leftBound + marginX) {
                actor.startX = leftBound + marginX;
            }
        }
    }

    /**
     * Tests the attacker's hit box against the target's body box for their current frames. The
     * attack box is attackX, attackY from the sprite corner, attackWidth wide and attackHeight
     * high. The body box is bodyX, bodyY, bodyWidth wide and bodyHeight high. For an actor
     * facing left (facingRight
     * false), the box is mirrored about startX.
     */
    public boolean overlaps(AnimationPlayer attacker, AnimationPlayer target) {
        FrameData frame = attacker.getCurrentFrame();
        int attackX;
        if (attacker.facingRight) {
            attackX = attacker.startX - attacker.layer.offsetsX[frame.srcX] + frame.attackX;
        } else {
            attackX = attacker.startX + attacker.layer.offsetsX[frame.srcX] - frame.attackX - frame.attackWidth;
        }
        int attackY = attacker.startY + frame.attackY - attacker.layer.offsetsY[frame.srcX];
        byte attackWidth = frame.attackWidth;
        byte attackHeight = frame.attackHeight;
        FrameData targetFrame = target.getCurrentFrame();
        int targetX;
        if (target.facingRight) {
            targetX = target.startX - target.layer.offsetsX[targetFrame.srcX] + targetFrame.bodyX;
        } else {
            targetX = target.startX + target.layer.offsetsX[targetFrame.srcX] - targetFrame.bodyX - targetFrame.bodyWidth;
        }
        return rectsOverlap(attackX, attackY, attackWidth, attackHeight, targetX, target.startY + targetFrame.bodyY - target.layer.offsetsY[targetFrame.srcX], targetFrame.bodyWidth, targetFrame.bodyHeight);
    }

    /**
     * Tests the flying item's frame attack box against the target's body box. Facing forward the
     * box starts at the item's left edge plus attackX; facing back it is mirrored about x. attackY
     * is measured from the item's top less its height. It reads thrownItem and its sequence, so
     * both must be set; every caller checks thrownItem first.
     */
    public boolean thrownHits(AnimationPlayer target) {
        FrameData frame = thrownItem.sequence.frames[thrownItem.frameIndex];
        int attackX;
        if (thrownItem.forward) {
            attackX = thrownItem.x - thrownItem.offsetX + frame.attackX;
        } else {
            attackX = thrownItem.x - frame.attackX - frame.attackWidth;
        }
        int attackY = thrownItem.y + frame.attackY - thrownItem.offsetY - thrownItem.height;
        byte attackWidth = frame.attackWidth;
        byte attackHeight = frame.attackHeight;
        FrameData targetFrame = target.getCurrentFrame();
        int targetX;
        if (target.facingRight) {
            targetX = target.startX - target.layer.offsetsX[targetFrame.srcX] + targetFrame.bodyX;
        } else {
            targetX = target.startX + target.layer.offsetsX[targetFrame.srcX] - targetFrame.bodyX - targetFrame.bodyWidth;
        }
        return rectsOverlap(attackX, attackY, attackWidth, attackHeight, targetX, target.startY + targetFrame.bodyY - target.layer.offsetsY[targetFrame.srcX], targetFrame.bodyWidth, targetFrame.bodyHeight);
    }

    /**
     * True when two boxes share area. Each branch picks which box starts further left and further
     * up by the signs of dx and dy and tests the other box's far edges against it, so boxes that
     * only touch do not count. For (0, 0, 10, 10) and (5, 5, 10, 10) dx and dy are -5 and 10 > 5
     * twice gives true; with the second box at x 10, 10 > 10 fails.
     */
    public boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx > 0) {
            if (dy > 0) {
                if (x2 + width2 > x1 && y2 + height2 > y1) {
                    return true;
                }
            } else if (x2 + width2 > x1 && y1 + height1 > y2) {
                return true;
            }
        } else if (dy > 0) {
            if (x1 + width1 > x2 && y2 + height2 > y1) {
                return true;
            }
        } else if (x1 + width1 > x2 && y1 + height1 > y2) {
            return true;
        }
        return false;
    }

    /**
     * Eases the view toward the player by 4 pixels per paint, 6 with the speed boost, instead of
     * jumping. Facing right he is kept between 16 pixels and half the screen less 16 from the
     * left; facing left the view scrolls until his left edge is between half the screen and 16
     * pixels from the right, so more map shows in the direction he faces.
     */
    public void updateCamera() {
        int boost = 0;
        FrameData frame = player.getCurrentFrame();
        int left;
        if (player.facingRight) {
            left = player.startX - player.layer.offsetsX[frame.srcX];
        } else {
            left = player.startX - (player.layer.widths[frame.srcX] - player.layer.offsetsX[frame.srcX]);
        }
        if (speedBoostTimer > 0) {
            boost = 2;
        }
        int top = player.startY - player.layer.offsetsY[frame.srcX];
        if (player.facingRight) {
            if (left - cameraX > screenWidth / 2 - 16) {
                cameraX += 4 + boost;
            } else if (left - cameraX < 16) {
                cameraX -= 4 + boost;
            }
        } else if (left - cameraX < screenWidth / 2) {
            cameraX -= 4 + boost;
        } else if (left - cameraX > screenWidth - 16) {
            cameraX += 4 + boost;
        }
        // Vertically the view moves when his top comes within marginY + 30 of the top of the view,
        // or his top plus 15 within marginY of the bottom of the map view.
        if (top - 30 < cameraY + marginY) {
            cameraY -= 4 + boost;
        }
        if (top + 15 > cameraY + (screenHeight - 9) - marginY) {
            cameraY += 4 + boost;
        }
        // Clamped in this order to the current segment end, 0 and the map width; with levelEndX
        // 640 on a 176 pixel screen cameraX stops at 464.
        if (cameraX + screenWidth > levelEndX) {
            cameraX = levelEndX - screenWidth;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > mapPixelWidth - screenWidth) {
            cameraX = mapPixelWidth - screenWidth;
        }
        if (cameraY > mapPixelHeight - (screenHeight - 9)) {
            cameraY = mapPixelHeight - (screenHeight - 9);
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Draws the visible map cells. With cameraX 37, startCol is 2 and offsetX -5, so the first
     * column is partly off the left and one extra column is drawn. Each tile is clipped to its
     * cell and to the play area, and tile << 4, the tile number times 16, is passed as the source
     * offset into the tile image.
     */
    public void drawTiles(Graphics graphics) {
        startRow = cameraY >> 4;
        startCol = cameraX >> 4;
        offsetX = -(cameraX & 0xf);
        offsetY = -(cameraY & 0xf);
        if (startRow < 0) {
            startRow = 0;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        endRow = startRow + viewTilesY + (offsetY == 0 ? 0 : 1);
        endCol = startCol + viewTilesX + (offsetX == 0 ? 0 : 1);
        int y = offsetY;
        for (int row = startRow; row <= endRow; row++) {
            int x = offsetX;
            for (int col = startCol; col <= endCol; col++) {
                if (inBounds(col, row)) {
                    byte tile = tileData[col + row * mapCols];
                    graphics.setClip(x, viewTop + y, 16, 16);
                    graphics.clipRect(0, viewTop, screenWidth, screenHeight);
                    tileMap.drawRegion(graphics, x, viewTop + y, 16, 16, 0, tile << 4, 0);
                    x += 16;
                }
            }
            y += 16;
        }
    }

    public int textWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * x is half the screen width less half the text width.
     */
    public void drawCentered(Graphics graphics, String text, int y) {
        drawText(graphics, text, halfScreenWidth - (textWidth(text) >> 1), y);
    }

    /**
     * Drops the slide images and the static path list for the collector.
     */
    public void unloadSlides() {
        for (int index = 0; index < slidePaths.length; index++) {
            slidePaths[index] = null;
            slideImages[index] = null;
        }
        slideImages = null;
        slidePaths = null;
        System.gc();
    }

    /**
     * Drops the title background; the next enterMenu then goes through state 19 to load it again.
     */
    public void releaseBg() {
        bgImage = null;
        System.gc();
    }

    public void releaseMenuBg() {
        menuBg = null;
        System.gc();
    }

    public void releaseWinBg() {
        winBg = null;
        System.gc();
    }

    /**
     * Shows each slide for 22 updates: frameCounter counts from 0 to 21, and the update after that
     * moves to the next slide.
     */
    public void updateIntro() {
        if (slideIndex > slidePaths.length - 1) {
            // unloadSlides nulls the static slidePaths, so nothing may read it afterwards;
            // state 0 is never entered again.
            unloadSlides();
            gameState = 19;
            enterMenu();
        } else if (frameCounter > 20) {
            frameCounter = 0;
            slideIndex++;
        } else {
            frameCounter++;
        }
    }

    public void updateMenuIdle() {
    }

    public void updatePause() {
    }

    public void tickStoryDelay() {
        if (storyDelay >= 0) {
            storyDelay--;
        }
    }

    /**
     * Ends the credits once creditLines.length * 12 - creditScroll + screenHeight is below -20,
     * that is, the end of the last 12 pixel row is more than 20 pixels above the top.
     */
    public void updateCredits() {
        creditScroll += 2;
        if (creditLines.length * 12 - creditScroll + screenHeight < -20) {
            releaseCredits();
            enterMenu();
        }
    }

    /**
     * Frees an item slot by moving the last used slot's data into it, so slots 0..itemCount-1
     * stay packed. activeSlot, targetItem and savedSlot (with thrownItem) follow the moved item.
     * The list is re-sorted because the moved item is out of order.
     */
    public void removeItem(byte slot) {
        // Move the last item into the freed slot
        if (slot != itemCount - 1) {
            // With itemCount 4 and slot 1 freed, slot 3's fields are copied into slot 1, slot 3 is
            // emptied and itemCount becomes 3; the slot objects stay where they are, only their
            // fields move.
            items[slot].type = items[itemCount - 1].type;
            items[slot].sequence = items[itemCount - 1].sequence;
            items[slot].x = items[itemCount - 1].x;
            items[slot].y = items[itemCount - 1].y;
            items[slot].offsetX = items[itemCount - 1].offsetX;
            items[slot].offsetY = items[itemCount - 1].offsetY;
            items[slot].width = items[itemCount - 1].width;
            items[slot].height = items[itemCount - 1].height;
            items[slot].carried = items[itemCount - 1].carried;
            items[slot].forward = items[itemCount - 1].forward;
            items[slot].frameIndex = items[itemCount - 1].frameIndex;
            items[slot].frameTick = items[itemCount - 1].frameTick;
        }
        // The vacated last slot becomes empty (type -1), not carried and facing forward.
        items[itemCount - 1].type = -1;
        items[itemCount - 1].sequence = null;
        items[itemCount - 1].carried = false;
        items[itemCount - 1].forward = true;
        if (activeSlot == itemCount - 1) {
            activeSlot = slot;
        }
        if (targetItem == itemCount - 1) {
            targetItem = slot;
        }
        if (savedSlot == itemCount - 1) {
            savedSlot = slot;
            thrownItem = items[slot];
        }
        itemCount--;
        sortItemsByY();
    }

    /**
     * Subtracts damage from health and stops the enemy. It plays its death sequence at 0 or
     * below, otherwise its hurt sequence, both chosen by type.
     */
    public void damageEnemy(AnimationPlayer enemy, int damage) {
        enemy.health -= damage;
        // Mode 0 stops its walking and frameIndex 0 starts the new sequence from its first frame;
        // the hurt and dying states keep the enemy out of further hits until that sequence ends.
        enemy.mode = 0;
        enemy.frameIndex = 0;
        if (enemy.health <= 0) {
            enemy.animIndex = deathAnim[enemy.type];
            enemy.state = 4;
        } else {
            enemy.animIndex = hurtAnim[enemy.type];
            enemy.state = 3;
        }
    }

    /**
     * The walk-in moves the player right (mode 2, set in handleStoryKey) until x 50, then hands
     * control over in state 5.
     */
    public void updateWalkIn() {
        if (player.startX >= 50) {
            player.animIndex = 0;
            player.mode = 0;
            player.state = 0;
            player.frameIndex = 0;
            gameState = 5;
        } else {
            // advance only steps his animation; drawActor moves him on each paint.
            player.advance();
        }
    }

    /**
     * One game tick. It resolves player sequences that just ended, advances enemies and the thrown
     * item, resolves hits both ways, runs the AI every second tick, then handles segments, the
     * boss walk and the level end. An actor's state is 0 idle, 1 walking, 2
     * attacking, 3 hurt, 4 dying, 5 after a lost life, 6 defeated, 7 picking up, 8 throwing, 9
     * waiting or scripted.
     */
    public void updatePlayer() {
        boolean stopped = false;
        int damage = 1;
        boolean fast = true;
        if (speedBoostTimer > 0) {
            speedBoostTimer--;
            fast = true;
        }
        // While the shield runs every melee hit does double damage, e.g. 8 instead of 4 for pose
        // 3.
        if (shieldTimer > 0) {
            shieldTimer--;
            damage = 2;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // advanceFrame reports the end of the player's current sequence, and the switch decides by
        // state what follows.
        if (player.advanceFrame(fast)) {
            switch (player.state) {
                case 2:
                    // The special move costs 2 health when its sequence ends, and this can kill
                    // the player.
                    if (player.animIndex == 10) {
                        player.health -= 2;
                        if (player.health <= 0) {
                            player.frameIndex = 0;
                            player.state = 4;
                            player.animIndex = 6;
                            stopped = true;
                            break;
                        }
                        player.state = 0;
                        if (heldItem == -1) {
                            player.animIndex = 0;
                            break;
                        }
                        player.animIndex = 13;
                        break;
                    }
                    player.state = 0;
                    if (heldItem == -1) {
                        player.animIndex = 0;
                        break;
                    }
                    player.animIndex = 13;
                    break;
                case 4:
                    // The dying sequence has ended, so a life is spent. Below 0 the game ends: the
                    // save is reset and everything is freed, and stopped skips the rest of the
                    // tick, which would otherwise use the now null player.
                    lives--;
                    if (lives < 0) {
                        gameState = 6;
                        stopped = true;
                        playMusic(1);
                        midlet.storage.saveGame(0, 0);
                        unloadLevel();
                        releasePlayer();
                        releaseAssets();
                        break;
                    }
                    // Otherwise he rises in place with full health and 30 ticks of blinking.
                    player.animIndex = 7;
                    player.state = 5;
                    player.health = player.maxHealth;
                    blinkTimer = 30;
                    break;
                case 7:
                    // Pickups: 0 heals a quarter of full health (10 of 40), 2 adds a life up to
                    // 99, 3 starts a 300 tick shield and 4 a 200 tick speed boost. Types 1, 5 and
                    // 6 are weapons: they are marked carried and stay in their slot as
                    // activeSlot. Every other type is consumed.
                    switch (items[targetItem].type) {
                        case 0:
                            player.health += player.maxHealth / 4;
                            if (player.health > player.maxHealth) {
                                player.health = player.maxHealth;
                            }
                            break;
                        case 1:
                        case 5:
                        case 6:
                            items[targetItem].carried = true;
                            heldItem = items[targetItem].type;
                            break;
                        case 2:
                            if (lives < 99) {
                                lives++;
                            }
                            break;
                        case 3:
                            shieldTimer = 300;
                            break;
                        case 4:
                            speedBoostTimer = 200;
                            break;
                        default:
                            break;
                    }
                    if (!items[targetItem].carried) {
                        removeItem(targetItem);
                    } else {
                        activeSlot = targetItem;
                    }
                    if (heldItem == -1) {
                        player.animIndex = 0;
                    } else {
                        player.animIndex = 13;
                    }
                    player.state = 0;
                    break;
                case 8:
                    // The throw has ended: the held slot becomes the flying item and stops being
                    // activeSlot. A knife starts at the player's position with flight sequence 0;
                    // dynamite starts at the front edge of throw layer 11, 5 pixels below its top,
                    // with sequence 1.
                    savedSlot = activeSlot;
                    activeSlot = -1;
                    thrownItem = items[savedSlot];
                    thrownItem.forward = player.facingRight;
                    thrownItem.frameIndex = 0;
                    switch (heldItem) {
                        case 1:
                            thrownType = 2;
                            thrownItem.sequence = attackAnims[0];
                            thrownItem.x = player.startX;
                            thrownItem.y = player.startY;
                            break;
                        case 6:
                            thrownType = 0;
                            thrownItem.sequence = attackAnims[1];
                            if (player.facingRight) {
                                thrownItem.x = player.startX - player.layer.offsetsX[11];
                                thrownItem.x += player.layer.widths[11];
                            } else {
                                thrownItem.x = player.startX + player.layer.offsetsX[11];
                                thrownItem.x -= player.layer.widths[11];
                            }
                            thrownItem.y = 5 + player.startY - player.layer.offsetsY[11];
                            break;
                        default:
                            break;
                    }
                    heldItem = -1;
                    player.animIndex = 0;
                    player.state = 0;
                    break;
                default:
                    // Every other ended sequence returns to standing, in the holding pose when a
                    // weapon is held.
                    if (heldItem == -1) {
                        player.animIndex = 0;
                    } else {
                        player.animIndex = 13;
                    }
                    player.state = 0;
                    break;
            }
        }
        if (!stopped) {
            if (idleTimer < 50) {
                idleTimer++;
            }
            // Enemies step their sequences here. When one ends, an enemy with no health left
            // becomes defeated (state 6) and any other returns to idle.
            for (int index = 0; index < visibleCount; index++) {
                nearbyEnemies[index].frameTick++;
                if (nearbyEnemies[index].advance()) {
                    if (nearbyEnemies[index].health <= 0) {
                        nearbyEnemies[index].state = 6;
                        // A defeated enemy may leave an item behind
                        if (itemCount < 9) {
                            // Drops are made only while fewer than 9 slots are used, and placed at
                            // the enemy's feet as measured on its dropKind layer.
                            byte drop = rollDrop(nearbyEnemies[index].type);
                            if (drop != -1) {
                                items[itemCount].type = drop;
                                items[itemCount].x = nearbyEnemies[index].startX;
                                items[itemCount].y = nearbyEnemies[index].startY;
                                items[itemCount].y += nearbyEnemies[index].layer.steps[dropKind[nearbyEnemies[index].type]];
                                items[itemCount].y -= nearbyEnemies[index].layer.offsetsY[dropKind[nearbyEnemies[index].type]];
                                setItemBox(items[itemCount]);
                                itemCount++;
                                sortItemsByY();
                            }
                        }
                    } else {
                        nearbyEnemies[index].state = 0;
                        nearbyEnemies[index].animIndex = idleAnim[nearbyEnemies[index].type];
                    }
                }
            }
            // The flying item acts by its type: 1 a knife, 6 dynamite, 7 an explosion.
            if (thrownItem != null && thrownItem.frameIndex >= 0) {
                switch (thrownItem.type) {
                    case 1:
                        {
                            boolean hit = false;
                            for (int index = 0; index < visibleCount && !hit; index++) {
                                // Only idle, walking, attacking or waiting enemies (state 0, 1,
                                // 2, 9) can be hit; hurt or dying ones are skipped until they
                                // recover. A knife deals 5 to the first enemy it touches and is
                                // removed. It is also removed once it leaves the screen.
                                if ((nearbyEnemies[index].state == 1 || nearbyEnemies[index].state == 2 || nearbyEnemies[index].state == 0 || nearbyEnemies[index].state == 9)
                                        && thrownHits(nearbyEnemies[index])) {
                                    nearbyEnemies[index].facingRight = !thrownItem.forward;
                                    damageEnemy(nearbyEnemies[index], 5);
                                    hit = true;
                                }
                            }
                            if (hit) {
                                thrownItem.sequence = null;
                                removeItem(savedSlot);
                                savedSlot = -1;
                                thrownItem = null;
                                thrownType = -1;
                                break;
                            }
                            thrownItem.advance();
                            if (thrownItem.x - cameraX <= screenWidth && thrownItem.x - cameraX >= 0) {
                                break;
                            }
                            thrownItem.sequence = null;
                            removeItem(savedSlot);
                            savedSlot = -1;
                            thrownItem = null;
                            thrownType = -1;
                            break;
                        }
                    case 6:
                        {
                            // Dynamite turns into an explosion (type 7) where it touches an enemy,
                            // 19 pixels below that enemy's y, taking the explosion sequence and
                            // box.
                            boolean hit = false;
                            for (int index = 0; index < visibleCount && !hit; index++) {
                                if ((nearbyEnemies[index].state == 1 || nearbyEnemies[index].state == 2 || nearbyEnemies[index].state == 0 || nearbyEnemies[index].state == 9)
                                        && thrownHits(nearbyEnemies[index])) {
                                    thrownItem.sequence = attackAnims[2];
                                    thrownItem.type = 7;
                                    thrownType = 7;
                                    thrownItem.width = 24;
                                    thrownItem.height = 17;
                                    thrownItem.offsetX = 12;
                                    thrownItem.offsetY = 17;
                                    thrownItem.y = nearbyEnemies[index].startY + 19;
                                    hit = true;
                                }
                            }
                            // Dynamite explodes on contact or when its flight ends
                            if (!hit && thrownItem.advance()) {
                                thrownItem.sequence = attackAnims[2];
                                thrownItem.type = 7;
                                thrownType = 7;
                                thrownItem.width = 24;
                                thrownItem.height = 17;
                                thrownItem.offsetX = 12;
                                thrownItem.offsetY = 17;
                            }
                            break;
                        }
                    case 7:
                        // The explosion hurts every hittable enemy it overlaps, 10 each, on every
                        // tick while its sequence runs; a hurt enemy is skipped until it recovers.
                        // The slot is freed when the sequence ends.
                        for (int index = 0; index < visibleCount; index++) {
                            if ((nearbyEnemies[index].state == 1 || nearbyEnemies[index].state == 2 || nearbyEnemies[index].state == 0 || nearbyEnemies[index].state == 9)
                                    && thrownHits(nearbyEnemies[index])) {
                                damageEnemy(nearbyEnemies[index], 10);
                            }
                        }
                        if (thrownItem.advance()) {
                            thrownItem.sequence = null;
                            removeItem(savedSlot);
                            savedSlot = -1;
                            thrownItem = null;
                            thrownType = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Melee: while the current frame has a live hit box, each idle, walking or attacking
            // enemy inside it is hurt by pose, 1 for poses 2 and 4, 4 for pose 3 and 2 for pose
            // 10, times the shield factor. Waiting enemies (state 9) are not hit, and a hurt enemy
            // is skipped until it recovers.
            if (player.state == 2 && player.getCurrentFrame().hitActive) {
                for (int index = 0; index < visibleCount; index++) {
                    if ((nearbyEnemies[index].state == 1 || nearbyEnemies[index].state == 2 || nearbyEnemies[index].state == 0) && overlaps(player, nearbyEnemies[index])) {
                        switch (player.animIndex) {
                            case 2:
                            case 4:
                                nearbyEnemies[index].facingRight = !player.facingRight;
                                damageEnemy(nearbyEnemies[index], damage * 1);
                                break;
                            case 3:
                                nearbyEnemies[index].facingRight = !player.facingRight;
                                damageEnemy(nearbyEnemies[index], damage * 4);
                                break;
                            case 10:
                                nearbyEnemies[index].facingRight = !player.facingRight;
                                damageEnemy(nearbyEnemies[index], damage * 2);
                                break;
                            case 11:
                                // Pose 11 with item 5 held is a swing worth 4 times the factor.
                                if (heldItem == 5) {
                                    nearbyEnemies[index].facingRight = !player.facingRight;
                                    damageEnemy(nearbyEnemies[index], damage * 4);
                                    break;
                                }
                                if (heldItem == 6) {
                                    savedSlot = activeSlot;
                                    activeSlot = -1;
                                    thrownItem.forward = player.facingRight;
                                    thrownItem.frameIndex = 0;
                                    thrownItem.sequence = attackAnims[2];
                                    thrownItem.type = 7;
                                    thrownType = 7;
                                    thrownItem.width = 24;
                                    thrownItem.height = 17;
                                    thrownItem.offsetX = 12;
                                    thrownItem.offsetY = 17;
                                    thrownItem.y = nearbyEnemies[index].startY + 19;
                                    heldItem = -1;
                                    player.animIndex = 0;
                                    player.state = 0;
                                    vibrate(200);
                                    break;
                                }
                                removeItem(activeSlot);
                                heldItem = -1;
                                damageEnemy(nearbyEnemies[index], 5);
                                player.animIndex = 0;
                                player.state = 0;
                                player.frameIndex = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Enemies think every second tick
            if (enemyAiTick % 2 == 0) {
                for (int index = 0; index < visibleCount; index++) {
                    updateEnemyAI(nearbyEnemies[index]);
                }
                // With enemyAiTick 0 the AI runs and the counter goes to 0 and then 1; the next
                // tick sees 1 and only counts on to 2.
                enemyAiTick = 0;
            }
            enemyAiTick++;
            // The player can be hit only while idle, walking, attacking or picking up and not
            // blinking, and by at most one enemy per tick.
            if ((player.state == 1 || player.state == 2 || player.state == 0 || player.state == 7) && blinkTimer == 0) {
                boolean hit = false;
                for (int index = 0; index < visibleCount && !hit; index++) {
                    if (nearbyEnemies[index].state == 2 && nearbyEnemies[index].getCurrentFrame().hitActive && overlaps(nearbyEnemies[index], player)) {
                        hit = true;
                        // The player drops what he holds when hit
                        if (heldItem != -1) {
                            items[activeSlot].type = heldItem;
                            items[activeSlot].x = player.startX;
                            items[activeSlot].y = player.startY + player.layer.steps[0];
                            items[activeSlot].y -= player.layer.offsetsY[0];
                            items[activeSlot].carried = false;
                            activeSlot = -1;
                            heldItem = -1;
                            sortItemsByY();
                        }
                        // Each hit costs 1 health, and he turns to face the attacker.
                        player.health--;
                        player.mode = 0;
                        player.frameIndex = 0;
                        player.facingRight = !nearbyEnemies[index].facingRight;
                        if (player.health <= 0) {
                            player.animIndex = 6;
                            player.state = 4;
                        } else {
                            player.animIndex = 5;
                            player.state = 3;
                            attackPhase = 0;
                            idleTimer = 0;
                        }
                        vibrate(200);
                    }
                }
            }
            // Defeated enemies are swapped to the end and the window shrinks; index steps back so
            // the enemy swapped in is checked as well.
            for (int index = 0; index < visibleCount; index++) {
                if (nearbyEnemies[index].state == 6) {
                    AnimationPlayer enemy = nearbyEnemies[index];
                    nearbyEnemies[index] = nearbyEnemies[visibleCount - 1];
                    nearbyEnemies[visibleCount - 1] = enemy;
                    visibleCount--;
                    index--;
                }
            }
            // An empty window opens the next segment and its enemies, or after the last segment
            // frees the player up to the map's right edge.
            if (visibleCount == 0) {
                if (segmentIndex < segmentCount - 1) {
                    segmentIndex++;
                    levelEndX = segmentEnds[segmentIndex];
                    buildVisibleEnemies();
                } else {
                    levelEndX = mapPixelWidth;
                }
            }
            // Actors move on every paint, so the window is re-sorted by y on every tick for
            // drawSprites.
            sortVisibleByY();
            // furthestX only grows and is the player's left bound in drawActor, so he cannot walk
            // back past it. Items on the ground that are not carried are removed once their right
            // edge is 16 pixels behind it. The loop stays on the same index because removeItem
            // refills and re-sorts the slots.
            if (segmentIndex > 0 && cameraX < segmentEnds[segmentIndex - 1] - 16 && cameraX > furthestX) {
                furthestX = cameraX;
                int index = 0;
                while (index < itemCount) {
                    if (!items[index].carried && items[index].x - items[index].offsetX + items[index].width < furthestX - 16) {
                        removeItem((byte) index);
                        continue;
                    }
                    index++;
                }
            }
            // After the last enemy of the boss level the player walks to a fixed spot
            if (levelCode == 127 && visibleCount == 0 && player.state != 9) {
                levelEndX = mapPixelWidth;
                bossActive = true;
                heldItem = -1;
                if (player.state != 1) {
                    player.frameIndex = 0;
                }
                player.facingRight = true;
                player.state = 1;
                player.animIndex = 1;
                player.mode = 0;
                // The player is steered right until x 1450 and into the band y 61..65. Once no bit
                // is set he has arrived: he switches to pose 9 with state 9, which ends this
                // block and meets the win condition below.
                if (player.startX < 1450) {
                    player.mode = 2;
                }
                if (player.startY > 65) {
                    player.mode |= 0x10;
                } else if (player.startY < 61) {
                    player.mode |= 8;
                }
                if (player.mode == 0) {
                    player.frameIndex = 0;
                    player.animIndex = 9;
                    player.state = 9;
                }
            }
            if (player.startX >= winX && (levelCode != 127 || player.state == 9)) {
                levelStarted = false;
                storyDelay = 10;
                storyPos = 0;
                storyText = null;
                storyText = loadIntroText();
                releaseEnemySheets();
                playMusic(2);
                gameState = 17;
            }
        }
    }

    public void updateGameOver() {
    }

    public void updateWin() {
    }

    /**
     * Only idle or walking enemies move and attack here. Waiting ones (state 9) can only wake
     * up; all others just finish their sequences.
     */
    public void updateEnemyAI(AnimationPlayer enemy) {
        if (enemy.state != 0 && enemy.state != 1) {
            if (enemy.state == 9) {
                // Waiting enemies wake up once the player comes close enough
                int triggerX = enemy.startX - screenWidth - 10;
                if (enemy.animIndex == waitAnim[enemy.type]) {
                    switch (enemy.type) {
                        case 1:
                        case 5:
                            triggerX = enemy.startX + 5;
                            break;
                        case 2:
                        case 3:
                        case 6:
                            triggerX = enemy.startX - 32;
                            break;
                        default:
                            break;
                    }
                }
                if (player.startX > triggerX) {
                    enemy.animIndex = idleAnim[enemy.type];
                    enemy.frameIndex = 0;
                    enemy.state = 0;
                }
            }
        } else {
            // Both positions compared are left edges and feet lines of the current frames.
            FrameData playerFrame = player.getCurrentFrame();
            int playerX = player.startX - player.layer.offsetsX[playerFrame.srcX];
            int playerY = player.startY + player.layer.steps[playerFrame.srcX] - player.layer.offsetsY[playerFrame.srcX];
            FrameData frame = enemy.getCurrentFrame();
            int enemyX = enemy.startX - enemy.layer.offsetsX[frame.srcX];
            int enemyY = enemy.startY + enemy.layer.steps[frame.srcX] - enemy.layer.offsetsY[frame.srcX];
            // The enemy holds a horizontal distance from range - 6 to range: with range 14, one 20
            // pixels to the player's right walks left and one 5 pixels to his right backs off to
            // the right.
            byte range = sightRange[enemy.type];
            byte previousMode = enemy.mode;
            enemy.mode = 0;
            if (enemyX > playerX) {
                enemy.facingRight = false;
                if (enemyX - range > playerX) {
                    enemy.mode |= 4;
                }
                if (enemyX - range < playerX - 6) {
                    enemy.mode |= 2;
                }
            } else {
                enemy.facingRight = true;
                if (enemyX + range < playerX) {
                    enemy.mode |= 2;
                }
                // Backing off to the left is allowed only while the enemy's left edge is at least
                // marginX into the map.
                if (enemyX + range > playerX + 6 && enemyX >= marginX) {
                    enemy.mode |= 4;
                }
            }
            // Vertically it closes in until its feet are at most 7 pixels below or 3 pixels above
            // the player's.
            if (enemyY > playerY) {
                if (enemyY - playerY > 7) {
                    enemy.mode |= 0x10;
                }
            } else if (playerY - enemyY > 3) {
                enemy.mode |= 8;
            }
            if (enemy.mode != 0) {
                enemy.state = 1;
                // The walk sequence starts only when it is not already playing, and its frame
                // restarts only when the enemy was standing.
                if (enemy.animIndex != walkAnim[enemy.type]) {
                    enemy.animIndex = walkAnim[enemy.type];
                    if (previousMode == 0) {
                        enemy.frameIndex = 0;
                    }
                }
            } else {
                enemy.mode = 0;
                enemy.animIndex = idleAnim[enemy.type];
                enemy.state = 0;
                enemy.frameIndex = 0;
                // In position, the enemy attacks when attackDelay is 0 and otherwise counts it
                // down. After an attack it is set to 3 plus a remainder of -2..2, so 1 to 5 more
                // in-position AI turns pass before the next attack.
                if (enemy.attackDelay == 0) {
                    enemy.state = 2;
                    switch (enemy.type) {
                        case 0:
                            enemy.animIndex = 2;
                            break;
                        case 1:
                            enemy.animIndex = 3;
                            break;
                        case 2:
                            enemy.animIndex = 5;
                            break;
                        case 3:
                            enemy.animIndex = 5;
                            break;
                        case 4:
                            enemy.animIndex = 4;
                            break;
                        case 5:
                            // nextInt() % 5 lies in -4..4, so types 5 and 6 each use pose 6 on
                            // about one attack in five.
                            if (random.nextInt() % 5 == 0) {
                                enemy.animIndex = 6;
                                break;
                            }
                            enemy.animIndex = 5;
                            break;
                        case 6:
                            if (random.nextInt() % 5 > 2) {
                                enemy.animIndex = 6;
                                break;
                            }
                            enemy.animIndex = 5;
                            break;
                        case 7:
                            enemy.animIndex = 4;
                            break;
                        default:
                            break;
                    }
                    enemy.attackDelay = 3 + random.nextInt() % 3;
                } else {
                    enemy.attackDelay--;
                }
            }
        }
    }

    /**
     * Returns the first item slot whose box overlaps a 6 pixel high strip across the player's
     * current frame, starting 3 pixels above his feet line, or -1. Items facing back are mirrored
     * about their x.
     */
    public byte findItemAtFeet() {
        FrameData frame = player.getCurrentFrame();
        int playerX;
        if (player.facingRight) {
            playerX = player.startX - player.layer.offsetsX[frame.srcX];
        } else {
            playerX = player.startX + player.layer.offsetsX[frame.srcX] - player.layer.widths[frame.srcX];
        }
        int playerY = player.startY + player.layer.steps[frame.srcX] - player.layer.offsetsY[frame.srcX];
        playerY -= 3;
        byte playerWidth = player.layer.widths[frame.srcX];
        int playerHeight = 6;
        for (byte slot = 0; slot < itemCount; slot++) {
            int itemX;
            if (items[slot].forward) {
                itemX = items[slot].x - items[slot].offsetX;
            } else {
                itemX = items[slot].x + items[slot].offsetX - items[slot].width;
            }
            int itemY = items[slot].y - items[slot].offsetY;
            byte itemWidth = items[slot].width;
            byte itemHeight = items[slot].height;
            int dx = playerX - itemX;
            int dy = playerY - itemY;
            // The same four-way overlap test as rectsOverlap, written out with the strip as the
            // first box.
            if (dx > 0) {
                if (dy > 0) {
                    if (itemX + itemWidth > playerX && itemY + itemHeight > playerY) {
                        return slot;
                    }
                } else if (itemX + itemWidth > playerX && playerY + playerHeight > itemY) {
                    return slot;
                }
            } else if (dy > 0) {
                if (playerX + playerWidth > itemX && itemY + itemHeight > playerY) {
                    return slot;
                }
            } else if (playerX + playerWidth > itemX && playerY + playerHeight > itemY) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Entries as drawn by drawSettings: 0 credits, 1 language, 2 sound, 3 vibration. The options
     * are written only when leaving with -7 or 1007.
     */
    public void handleSettingsKey(int keyCode, int action) {
        // Game actions 6 and 1 are Canvas.DOWN and Canvas.UP, and 8 is Canvas.FIRE.
        if (action == 6 && menuCursor < optionCount - 1) {
            menuCursor++;
        } else if (action == 1 && menuCursor > 0) {
            menuCursor--;
        }
        // FIRE, keyCode -6 or keyCode 1006 activates the entry under the cursor.
        if (keyCode == -6 || action == 8 || keyCode == 1006) {
            if (menuCursor == 2) {
                midlet.storage.soundOn = !midlet.storage.soundOn;
                if (!midlet.storage.soundOn) {
                    stopMusic();
                }
            } else if (menuCursor == 1) {
                // Five languages, 0..4. Their names are texts 0..4, which drawSettings shows
                // through entries[1] = language.
                midlet.storage.language++;
                if (midlet.storage.language > 5 - 1) {
                    midlet.storage.language = 0;
                }
                // The strings are reloaded at once, so the menu redraws in the new language.
                midlet.storage.loadStrings();
            } else if (menuCursor == 3) {
                midlet.storage.vibrationOn = !midlet.storage.vibrationOn;
            } else if (menuCursor == 0) {
                initCredits();
                gameState = 3;
            }
        }
        if (keyCode == -7 || keyCode == 1007) {
            midlet.storage.saveOptions();
            enterMenu();
        }
    }

    /**
     * Moves the cursor and runs the entry under it, whose meaning depends on whether the continue
     * entry is shown. New game starts level 0 with 3 lives, continue uses the saved level and
     * lives, and both free the title background and go to state 8. keyCode -7 or 1007 exits.
     */
    public void handleTitleKey(int keyCode, int action) {
        if (action == 6 && menuCursor < optionCount - 1) {
            menuCursor++;
        } else if (action == 1 && menuCursor > 0) {
            menuCursor--;
        }
        if (keyCode == -6 || action == 8 || keyCode == 1006) {
            if (midlet.storage.saveLevel == 0) {
                if (menuCursor == 0) {
                    gameState = 8;
                    releaseBg();
                    levelCode = 0;
                    lives = 3;
                    menuCursor = 0;
                } else if (menuCursor == 1) {
                    menuCursor = 0;
                    gameState = 2;
                } else if (menuCursor == 2) {
                    resetHelp();
                    gameState = 4;
                } else if (menuCursor == 3) {
                    stopMusic();
                    midlet.exit();
                }
            } else if (menuCursor == 0) {
                levelCode = 0;
                lives = 3;
                menuCursor = 0;
                gameState = 8;
                releaseBg();
            } else if (menuCursor == 1) {
                levelCode = midlet.storage.saveLevel;
                // saveLives holds the lives stored by saveGame(levelId, lives) in startLevel.
                lives = (byte) midlet.storage.saveLives;
                menuCursor = 0;
                gameState = 8;
                releaseBg();
            } else if (menuCursor == 2) {
                menuCursor = 0;
                gameState = 2;
            } else if (menuCursor == 3) {
                resetHelp();
                gameState = 4;
            } else if (menuCursor == 4) {
                midlet.exit();
            }
        }
        if (keyCode == -7 || keyCode == 1007) {
            midlet.exit();
        }
    }

    /**
     * Cursor 0 returns to the saved state and 1 quits through state 10, which runs resetAll. The
     * last check runs after these, so -7 or 1007 always resumes play in state 5, even with the
     * cursor on quit.
     */
    public void handlePauseKey(int keyCode, int action) {
        if (action == 6 && pauseCursor < 1) {
            pauseCursor++;
        } else if (action == 1 && pauseCursor > 0) {
            pauseCursor--;
        }
        if (keyCode == -6 || action == 8 || keyCode == -7 || keyCode == 1007 || keyCode == 1006) {
            if (pauseCursor == 0) {
                gameState = savedState;
            } else if (pauseCursor == 1) {
                gameState = 10;
            }
        }
        if (keyCode == -7 || keyCode == 1007) {
            gameState = 5;
        }
    }

    /**
     * Releasing any key stops walking and, if he was walking, shows the standing pose, with the
     * weapon when one is held. During the boss walk the steering is left alone.
     */
    public void handleReleaseKey(int keyCode, int action) {
        if (!bossActive) {
            player.mode = 0;
            if (player.state == 1) {
                player.frameIndex = 0;
                if (heldItem == -1) {
                    player.animIndex = 0;
                } else {
                    player.animIndex = 13;
                }
            }
        }
    }

    /**
     * Turns a press into a command from its game action or, failing that, its key code: 0 right, 1
     * left, 2 up, 3 down, 4 act, 5 special move, 6 pause. Key codes 50 to 56 are the characters
     * '2' to '8'.
     */
    public void handleActionKey(int keyCode, int action) {
        int command = -1;
        switch (action) {
            case 1:
                command = 2;
                break;
            case 2:
                command = 1;
                break;
            case 5:
                command = 0;
                break;
            case 6:
                command = 3;
                break;
            case 8:
                command = 4;
                break;
            default:
                break;
        }
        if (command == -1) {
            switch (keyCode) {
                case -7:
                case -6:
                case 1006:
                case 1007:
                    command = 6;
                    break;
                case 50:
                    command = 2;
                    break;
                case 51:
                    command = 5;
                    break;
                case 52:
                    command = 1;
                    break;
                case 53:
                    command = 4;
                    break;
                case 54:
                    command = 0;
                    break;
                case 56:
                    command = 3;
                    break;
                default:
                    break;
            }
        }
        switch (command) {
            case 0:
                // Movement starts only from standing or walking and not during the boss walk; the
                // frame restarts only when he was standing, so turning while walking keeps the
                // walk cycle going.
                if (player.state != 0 && player.state != 1 || bossActive) {
                    break;
                }
                if (player.state != 1) {
                    player.frameIndex = 0;
                }
                player.facingRight = true;
                player.mode = 2;
                if (heldItem == -1) {
                    player.animIndex = 1;
                } else {
                    player.animIndex = 12;
                }
                player.state = 1;
                break;
            case 1:
                if (player.state != 0 && player.state != 1 || bossActive) {
                    break;
                }
                if (player.state != 1) {
                    player.frameIndex = 0;
                }
                player.facingRight = false;
                player.mode = 4;
                if (heldItem == -1) {
                    player.animIndex = 1;
                } else {
                    player.animIndex = 12;
                }
                player.state = 1;
                break;
            case 2:
                if (player.state != 0 && player.state != 1 || bossActive) {
                    break;
                }
                if (player.state != 1) {
                    player.frameIndex = 0;
                }
                // Mode 16 (0x10) moves up and 8 down in drawActor; the facing stays as it was.
                player.mode = 16;
                if (heldItem == -1) {
                    player.animIndex = 1;
                } else {
                    player.animIndex = 12;
                }
                player.state = 1;
                break;
            case 3:
                if (player.state != 0 && player.state != 1 || bossActive) {
                    break;
                }
                if (player.state != 1) {
                    player.frameIndex = 0;
                }
                player.mode = 8;
                if (heldItem == -1) {
                    player.animIndex = 1;
                } else {
                    player.animIndex = 12;
                }
                player.state = 1;
                break;
            case 4:
                if (player.state != 0 && player.state != 1 || bossActive) {
                    break;
                }
                player.mode = 0;
                player.frameIndex = 0;
                switch (heldItem) {
                    case -1:
                        // With empty hands, standing on an item picks it up (state 7) instead
                        // of punching.
                        targetItem = findItemAtFeet();
                        if (targetItem != -1) {
                            player.animIndex = 8;
                            player.state = 7;
                            break;
                        }
                        // Punches chain into a combo when pressed quickly
                        if (idleTimer > 10) {
                            player.animIndex = 2;
                            attackPhase = 1;
                        } else {
                            // From idle, a press gives pose 2 and phase 1; quick presses then give
                            // pose 4 (phase 2), pose 3 (phase -1, raised to 0) and pose 2 again.
                            switch (attackPhase) {
                                case 0:
                                    player.animIndex = 2;
                                    break;
                                case 1:
                                    player.animIndex = 4;
                                    break;
                                case 2:
                                    player.animIndex = 3;
                                    attackPhase = -1;
                                    break;
                                default:
                                    break;
                            }
                            attackPhase++;
                        }
                        idleTimer = 0;
                        player.state = 2;
                        break;
                    // A knife or dynamite is thrown only when nothing is already in flight; the
                    // throw is resolved in updatePlayer when pose 11 ends.
                    case 1:
                        if (thrownItem == null) {
                            player.animIndex = 11;
                            player.state = 8;
                        }
                        break;
                    // With item 5 held, acting swings it (pose 11, state 2), unless he stands on
                    // an item that is not a weapon, which he picks up instead.
                    case 5:
                        player.animIndex = 11;
                        player.state = 2;
                        targetItem = findItemAtFeet();
                        if (targetItem != -1 && items[targetItem].type != 1 && items[targetItem].type != 6 && items[targetItem].type != 5) {
                            player.animIndex = 8;
                            player.state = 7;
                        }
                        break;
                    case 6:
                        if (thrownItem == null) {
                            player.animIndex = 11;
                            player.state = 8;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (player.state != 0 && player.state != 1 || bossActive) {
                    break;
                }
                // The special move first drops any held weapon at his feet; updatePlayer takes 2
                // health when the move ends.
                player.mode = 0;
                player.frameIndex = 0;
                player.animIndex = 10;
                player.state = 2;
                if (heldItem != -1) {
                    items[activeSlot].type = heldItem;
                    items[activeSlot].x = player.startX;
                    items[activeSlot].y = player.startY + player.layer.steps[0];
                    items[activeSlot].y -= player.layer.offsetsY[0];
                    items[activeSlot].carried = false;
                    heldItem = -1;
                    sortItemsByY();
                }
                break;
            case 6:
                // Pause remembers the play state and opens the pause box with resume highlighted.
                pauseCursor = 0;
                savedState = gameState;
                gameState = 14;
                break;
            default:
                break;
        }
    }

    /**
     * Moves among the five languages; any selecting or leaving key stores the choice, reloads the
     * strings, saves the options and moves on to the menu.
     */
    public void handleLanguageKey(int keyCode, int action) {
        if (action == 6 && menuCursor < 4) {
            menuCursor++;
        } else if (action == 1 && menuCursor > 0) {
            menuCursor--;
        }
        if (keyCode == -7 || keyCode == -6 || action == 8 || keyCode == 1007 || keyCode == 1006) {
            midlet.storage.language = menuCursor;
            midlet.storage.loadStrings();
            midlet.storage.saveOptions();
            menuCursor = 0;
            enterMenu();
        }
    }

    public void showTitle() {
        gameState = 1;
    }

    public void onCreate() {
    }

    /**
     * Stops and drops the current tune, if there is one.
     */
    public void stopMusic() {
        try {
            if (sound != null) {
                sound.stop();
                sound = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Plays one of three built-in tunes once, after stopping any other; callers use 0 for the
     * title menu, 1 for game over and 2 for the end of a level. Nothing plays while sound is off,
     * and errors are ignored.
     */
    public void playMusic(int tune) {
        if (!midlet.storage.soundOn) {
            return;
        }
        try {
            stopMusic();
            if (tune == 2) {
                byte[] data = {2, 74, 58, 64, 4, 0, 35, 24, 69, 8, 50, -61, 108, 54, -110, 16, 51, 3, 112, 50, -126, 4,
                        33, 2, 20, 73, 26, 18, -95, 18, -128, 0};
                sound = new Sound(data, 1);
            } else if (tune == 1) {
                byte[] data = {2, 74, 58, 64, 4, 0, 25, 24, 93, 4, -38, 66, 8, 52, -46, 16, 73, -124, -102, 97, 116, 19,
                        104, 0};
                sound = new Sound(data, 1);
            } else {
                byte[] data = {2, 74, 58, 64, 4, 0, 15, 24, -125, -119, 52, -62, -24, 42, -62, -32, 0};
                sound = new Sound(data, 1);
            }
            sound.setGain(200);
            sound.play(1);
        } catch (Exception e) {
        }
    }

    /**
     * Vibrates at strength 50 for duration milliseconds when vibration is on; errors are ignored.
     */
    public void vibrate(int duration) {
        try {
            if (midlet.storage.vibrationOn) {
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True for a cell inside the map; drawTiles uses it to skip cells past the right and bottom
     * edges.
     */
    public boolean inBounds(int col, int row) {
        if (col > -1 && col < mapCols && row > -1 && row < mapRows) {
            return true;
        }
        return false;
    }

    /**
     * Quits a level from the pause menu, freeing the level, the player and the shared assets
     * before enterMenu picks the menu screen; when bgImage is null, as after starting a game, that
     * goes through state 19 to reload it.
     */
    public void resetAll() {
        unloadLevel();
        releasePlayer();
        releaseExtra();
        releaseAssets();
        enterMenu();
    }
}
