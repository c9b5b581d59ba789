/**
 * Animation sequence - array of frames for one animation.
 *
 * Looping flag indicates if animation repeats indefinitely.
 *
 * Frame ordering matters - frames are played in array order.
 */
public class FrameSequence {
    /** Array of frame data */
    public FrameData[] frames;

    /** True if animation loops forever */
    public boolean looping;

    /** Number of frames in this sequence */
    public byte frameCount;

    /** Maximum frame capacity */
    public byte capacity;

    // ─── Constructor ────────────────────────────────────────────────────

    /**
     * Creates an animation sequence with fixed capacity.
     *
     * @param maxFrames Maximum number of frames in this animation
     * @param isLooping true for repeating animations, false for one-shot
     */
    public FrameSequence( int maxFrames, boolean isLooping ) {
        looping = isLooping;
        // Capacity is a byte, so maxFrames above 127 wraps: 200 becomes -56 and the array
        // allocation throws NegativeArraySizeException.
        capacity = (byte) maxFrames;
        frameCount = 0;
        frames = new FrameData[ capacity ];
    }

    // ─── Public Methods ─────────────────────────────────────────────────

    /**
     * Adds a frame to this animation sequence.
     *
     * @param srcX            X position in sprite sheet
     * @param srcY            Y position in sprite sheet
     * @param stepX           Horizontal step the frame moves its actor by
     * @param stepY           Vertical step the frame moves its actor by
     * @param hitActive       true if the frame carries an attack box
     * @param duration        Number of ticks to display this frame
     * @param attackX         Attack box x, from the sprite corner
     * @param attackY         Attack box y, from the sprite corner
     * @param attackWidth     Attack box width
     * @param attackHeight    Attack box height
     * @param bodyX           Body box x, from the sprite corner
     * @param bodyY           Body box y, from the sprite corner
     * @param bodyWidth       Body box width
     * @param bodyHeight      Body box height
     */
    public void addFrame( int srcX, int srcY, int stepX, int stepY,
                          boolean hitActive, int duration, int attackX, int attackY,
                          int attackWidth, int attackHeight, int bodyX, int bodyY,
                          int bodyWidth, int bodyHeight ) {
        // Safety check: don't exceed capacity
        if( frameCount > capacity - 1 ) {
            // Frames past capacity are dropped with only a console message; the sequence keeps the
            // first capacity frames.
            System.out.println( "ADDING TOO MANY FRAMES!!" );
            return;
        }

        frames[ frameCount ] = new FrameData();

        // Source rectangle in sprite sheet
        frames[ frameCount ].srcX = (byte) srcX;
        frames[ frameCount ].srcY = (byte) srcY;
        frames[ frameCount ].stepX = (byte) stepX;
        frames[ frameCount ].stepY = (byte) stepY;

        // Rendering configuration
        frames[ frameCount ].hitActive = hitActive;
        // Players compare ticks against this stored value. A duration of 0 is stored as -1 and
        // still shows the frame for one tick in AnimationPlayer.
        frames[ frameCount ].duration = (byte) ( duration - 1 );  // Stored as duration - 1

        // Attack box position
        frames[ frameCount ].attackX = (byte) attackX;
        frames[ frameCount ].attackY = (byte) attackY;

        // Attack box size
        frames[ frameCount ].attackWidth = (byte) attackWidth;
        frames[ frameCount ].attackHeight = (byte) attackHeight;

        // Body box position
        frames[ frameCount ].bodyX = (byte) bodyX;
        frames[ frameCount ].bodyY = (byte) bodyY;

        // Body box size
        frames[ frameCount ].bodyWidth = (byte) bodyWidth;
        frames[ frameCount ].bodyHeight = (byte) bodyHeight;

        // frameCount is both the next free slot and the limit players iterate to.
        frameCount++;
    }

    /**
     * Clears all frames from this sequence.
     *
     * Used for memory cleanup.
     */
    public void clear() {
        for( int i = 0; i < frameCount; i++ ) {
            frames[ i ] = null;
        }
        // frameCount is left as it was, so any later addFrame or playback on this sequence throws
        // NullPointerException.
        frames = null;
    }
}
