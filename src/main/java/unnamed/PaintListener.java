package unnamed;

/**
 * Callback that fills a rectangular region of a canvas at an alpha.
 */
public interface PaintListener
{
    public abstract void onRegion(Graphics g, int x, int y, int w, int h, int alpha);
}
