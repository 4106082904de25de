package unnamed;

/**
 * Holds a widget's box, its size-only clip box and an inner box with the top 6 pixels removed.
 */
public class WidgetBounds {
   

	Bounds bounds = new Bounds();
	Bounds clipBounds = new Bounds();
	Bounds innerBounds = new Bounds();
	int count;
	boolean dirty;
	boolean flagB;
	boolean flagC;
	boolean flagD;
	boolean flagE;
	boolean flagA;
	int type;

	public WidgetBounds() {
		dirty = true;
	}

	/**
	 * The dirty parameter sets flagB; the dirty field is always set true.
	 */
	public void setBounds(int a, int b, int width, int height, boolean dirty, int type) {
		bounds.x = a;
		bounds.y = b;
		bounds.width = width;
		bounds.height = height;
		clipBounds.width = width;
		clipBounds.height = height;
		this.type = type;
		innerBounds.x = bounds.x + 0;
		innerBounds.y = bounds.y + 6;
		innerBounds.width = bounds.width - 0;
		innerBounds.height = bounds.height - 6;
		this.dirty = true;
		flagB = dirty;
	}

	public void reset() {
		bounds.reset();
		clipBounds.reset();
		innerBounds.reset();
		flagB = false;
		flagC = false;
		dirty = true;
		flagA = false;
		flagE = false;
		count = 0;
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
