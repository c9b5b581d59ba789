/**
 * Data for a single animation frame.
 *
 * Contains:
 * - source values (srcX, srcY, frameWidth, frameHeight)
 * - hit-active flag (the frame carries an attack box) and duration
 * - offsets, anchor, movement and hit values
 * */
public class FrameData {
    /**
     * Every field is a signed byte (-128 to 127); addFrame truncates larger ints, and duration
     * holds the given ticks minus one.
     */
    public byte srcX;
    public byte srcY;
    public byte frameWidth;
    public byte frameHeight;
    public boolean hitActive;
    public byte duration;
    public byte offsetX;
    public byte offsetY;
    public byte anchorX;
    public byte anchorY;
    public byte moveX;
    public byte moveY;
    public byte hitX;
    public byte hitY;
}
