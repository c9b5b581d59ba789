/**
 * Data for a single animation frame.
 *
 * Contains:
 * - source values (srcX, srcY) and the step (stepX, stepY) an actor moves by
 * - hit-active flag (the frame carries an attack box) and duration
 * - the attack box and the body box
 * */
public class FrameData {
    /**
     * Every field is a signed byte (-128 to 127); addFrame truncates larger ints, and duration
     * holds the given ticks minus one.
     */
    public byte srcX;
    public byte srcY;
    public byte stepX;
    public byte stepY;
    public boolean hitActive;
    public byte duration;
    public byte attackX;
    public byte attackY;
    public byte attackWidth;
    public byte attackHeight;
    public byte bodyX;
    public byte bodyY;
    public byte bodyWidth;
    public byte bodyHeight;
}
