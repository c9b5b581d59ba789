/**
 * Animation player - manages one sprite animation playback.
 *
 * Handles:
 * - Frame advancement based on duration
 * - Loop vs. one-shot behavior
 */
public class AnimationPlayer {

    // ─── Fields ──────────────────────────────────────────────────────────

    /** Reference to parent SpriteLayer */
    public SpriteLayer layer;

    /** Animation sequence array for this sprite */
    public FrameSequence[] sequences;

    /** Current sequence index */
    public int animIndex;

    /** Current frame within sequence */
    public byte frameIndex;

    /** Tick counter within current frame */
    public byte frameTick;

    /** true while facing right (drawn unmirrored) */
    public boolean facingRight;

    /** AI turns left before the next attack */
    public int attackDelay;

    /** Enemy type 0..7, the index of GameScreen's per-type tables */
    public byte type;

    public byte mode;

    /** Actor state; GameScreen.updatePlayer lists the values */
    public byte state;

    public int startX;

    public int startY;

    public int maxHealth;

    public int health;

    // ─── Constructor ────────────────────────────────────────────────────

    /**
     * Creates an animation player for a given set of sequences.
     *
     * @param layer     Parent SpriteLayer
     * @param seqs      Array of animation sequences
     * @param animIdx   Starting sequence index
     * @param type      Enemy type
     */
    public AnimationPlayer( SpriteLayer layer, FrameSequence[] seqs,
                            int animIdx, byte type ) {
        this.layer = layer;
        this.sequences = seqs;
        this.animIndex = animIdx;
        frameIndex = 0;
        frameTick = 0;
        attackDelay = 0;
        this.type = type;
    }

    // ─── Public Methods ─────────────────────────────────────────────────

    /**
     * Advances animation by one tick.
     *
     * Updates animation state but does not render.
     *
     * @return true if one-shot animation has finished, false otherwise
     */
    public boolean advance() {
        return advanceFrame( false );
    }

    /**
     * Advances animation with optional double speed.
     *
     * @param doubleSpeed If true, advances the tick counter twice
     * @return true if animation finished, false if still running
     */
    public boolean advanceFrame( boolean doubleSpeed ) {
        frameTick++;

        if( doubleSpeed ) {
            frameTick++;
        }

        // Time to advance to next frame?
        if( frameTick > sequences[ animIndex ].frames[ frameIndex ].duration ) {
            frameTick = 0;
            // At most one frame is advanced per call, whatever the tick count.
            frameIndex++;
        }

        // End of animation?
        if( frameIndex > sequences[ animIndex ].frameCount - 1 ) {
            // A one-shot sequence also wraps to frame 0. The caller gets true once per run, and
            // frame 0 is current afterwards.
            frameIndex = 0;
            if( !sequences[ animIndex ].looping ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets current frame data for rendering.
     *
     * @return FrameData for current frame
     */
    public FrameData getCurrentFrame() {
        // After advance, frameIndex always lies below frameCount; animIndex is never checked.
        return sequences[ animIndex ].frames[ frameIndex ];
    }

}
