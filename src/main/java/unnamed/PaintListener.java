package unnamed;

/**
 * Callback for a rectangular region of a canvas.
 */
public interface PaintListener
{
    public abstract void onRegion(Graphics game, int x, int y, int w, int h, int canvasHeight);
}
