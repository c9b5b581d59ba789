/**
 * Steps a position along a FrameSequence: each time a frame ends, x moves by that frame's stepX
 * and y by its stepY.
 */
public class SpriteAnimator {
    public int x;
    public int y;
    public byte frameWidth;
    public byte frameHeight;
    public byte type;
    public byte width;
    public byte offsetY;
    public byte frameIndex;
    public byte frameTick;
    public byte height;
    public byte offsetX;
    public boolean forward;
    public boolean carried;
    public FrameSequence sequence;

    // ─── Constructor ────────────────────────────────────────────────────

    /**
     * Creates a new sprite animator.
     *
     * Initializes animator state but does not start animation.
     *
     * @param itemType Item type
     * @param w        Frame width
     * @param h        Frame height
     * @param startX   Initial X coordinate
     * @param startY   Initial Y coordinate
     */
    public SpriteAnimator( byte itemType, byte w, byte h, int startX, int startY ) {
        frameWidth = w;
        frameHeight = h;
        x = startX;
        y = startY;

        // advanceFrame does nothing until frameIndex is set to 0 or more from outside.
        frameIndex = -1;  // -1 = not started
        frameTick = 0;
        type = itemType;
        carried = false;
        forward = true;

        sequence = null;
        offsetX = 0;
        offsetY = 0;
        width = 0;
        height = 0;
    }


    // ─── Public Methods ─────────────────────────────────────────────────

    /**
     * Advances animation by one tick.
     *
     * Updates internal state (frame index, tick count, position).
     * Does not render.
     *
     * @return true if one-shot animation has finished, false otherwise
     */
    public boolean advance() {
        return advanceFrame( false );
    }

    /**
     * Advances animation, optionally ending the current frame at once.
     *
     * When a frame ends, the position moves by the frame's values.
     *
     * @param endFrame If true, the current frame ends without waiting for its duration
     * @return true if one-shot animation finished, false if still running
     */
    public boolean advanceFrame( boolean endFrame ) {
        if( sequence == null ) {
            // With no sequence, this returns false, the same as a running animation.
            return false;
        }

        // Wait for animation to start (frameIndex > -1)
        if( frameIndex > -1 ) {
            // Advance tick counter until frame duration is reached
            if( frameTick <= sequence.frames[ frameIndex ].duration &&
                    !endFrame ) {
                frameTick++;
            } else {
                // Frame duration complete: advance to next frame
                frameTick = 0;
                if( forward ) {
                    // Only x follows the forward flag: a stepX of 4 moves x by +4 forward or
                    // -4 backward, while y is always increased.
                    x += sequence.frames[ frameIndex ].stepX;
                } else {
                    x -= sequence.frames[ frameIndex ].stepX;
                }
                y += sequence.frames[ frameIndex ].stepY;
                frameIndex++;

                // Check for end of sequence
                if( frameIndex > sequence.frameCount - 1 ) {
                    // Wraps so looping continues; a one-shot sequence returns true once and
                    // restarts from frame 0 on the next call.
                    frameIndex = 0;
                    // One-shot animation: report end
                    if( !sequence.looping ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
