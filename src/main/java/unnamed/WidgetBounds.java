package unnamed;

/**
 * One crate: its box, a second box whose x and y hold its velocity, an inner box with the top 6
 * pixels removed, and its life and contact flags.
 */
public class WidgetBounds {
   

	Bounds bounds = new Bounds();
	Bounds clipBounds = new Bounds();
	Bounds innerBounds = new Bounds();
	int deathFrame;
	boolean alive;
	boolean pushed;
	boolean standable;
	boolean touched;
	boolean vanishOnLanding;
	boolean deathDone;
	int type;

	public WidgetBounds() {
		alive = true;
	}

	/**
	 * The pushed parameter sets pushed; the crate is always made alive.
	 */
	public void setBounds(int x, int y, int width, int height, boolean pushed, int type) {
		bounds.x = x;
		bounds.y = y;
		bounds.width = width;
		bounds.height = height;
		clipBounds.width = width;
		clipBounds.height = height;
		this.type = type;
		innerBounds.x = bounds.x + 0;
		innerBounds.y = bounds.y + 6;
		innerBounds.width = bounds.width - 0;
		innerBounds.height = bounds.height - 6;
		this.alive = true;
		this.pushed = pushed;
	}

	public void reset() {
		bounds.reset();
		clipBounds.reset();
		innerBounds.reset();
		pushed = false;
		standable = false;
		alive = true;
		deathDone = false;
		vanishOnLanding = false;
		deathFrame = 0;
	}

	/**
	 * After this the bounds are null and setBounds or reset will throw.
	 */
	public void dispose() {
		bounds = null;
		clipBounds = null;
		innerBounds = null;
	}
}
