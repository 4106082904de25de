package unnamed;

/**
 * Plain holder for a rectangle with its source position, flip flags and extra flags; all values
 * are narrowed to short or byte.
 */
public class CellRect
{

    /**
     * Inputs outside the short range wrap silently when cast.
     */
    public void set(int left, int top, int right, int bottom, 
            int srcX, int srcY, byte flipX, byte flipY, int flags)
    {
        this.left = (short) left;
        this.top = (short) top;
        this.right = (short) right;
        this.bottom = (short) bottom;
        this.srcX = (short) srcX;
        this.srcY = (short) srcY;
        this.flipX = flipX;
        this.flipY = flipY;
        this.flags = (short) flags;
    }

    short left;
    short top;
    short right;
    short bottom;
    short srcX;
    short srcY;
    short flags;
    byte flipX;
    byte flipY;

    
}
