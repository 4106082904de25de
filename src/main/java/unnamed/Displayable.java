/*
 * Abstract screen base whose package-private constructor lets only this package subclass it;
 * unless overridden it reports a width and height of -1, reports not shown, and ignores size
 * changes.
 */
package unnamed;

public abstract class Displayable {

    Displayable() {}

    protected void onSizeChanged(int w, int h) {}

    public int getHeight() { return -1; }

    public int getWidth() { return -1; }

    public boolean isShown() { return false; }
}
