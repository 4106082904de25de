package unnamed;

/**
 * Per-frame data: kind, offset and delay.
 */
public class FrameInfo
{
    final BitmapFont owner;
    byte kind;
    short offsetX;
    short offsetY;
    short delay;

    public FrameInfo(BitmapFont owner)
    {
        super();
        this.owner = owner;
    }
}
