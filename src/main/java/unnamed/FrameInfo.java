package unnamed;

/**
 * One glyph of a BitmapFont: its character code, its place in the sheet and its width.
 */
public class FrameInfo
{
    final BitmapFont owner;
    byte charCode;
    short sheetX;
    short sheetY;
    short width;

    public FrameInfo(BitmapFont owner)
    {
        super();
        this.owner = owner;
    }
}
