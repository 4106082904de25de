package unnamed;

public class Widget {
    /**
     * Lock shared by all widgets, guarding the copy of the pending input
     * flags into the live ones.
     */
    private static final Object inputLock = new Object();

    public int layer;

    public byte kind;

    /** Screen-space bounding box origin (pixels). */
    public int x;

    /** Screen-space bounding box origin (pixels). */
    public int y;

    /** Width of the hit-test zone (pixels). */
    public int width;

    /** Height of the hit-test zone (pixels). */
    public int height;

    /** Alignment passed to the constructor. */
    public byte alignX, alignY;

    /** Set to {@code true} on construction. */
    public boolean enabled;

    public boolean dragging;

    boolean focusable;

    KeyState listener;

    /** Pressed state latched by {@link #latchInput()}. */
    boolean pressed;

    /** Released state latched by {@link #latchInput()}. */
    boolean released;

    /** Writer-side pressed state; kept across latches. */
    boolean pendingPressed;
    /** Writer-side released state; cleared by latchInput. */
    boolean pendingReleased;
    /** Writer-side event; cleared by latchInput. */
    byte pendingEvent;

    /** Event latched by {@link #latchInput()}. */
    byte event;

    /** Creation time in milliseconds. */
    long lastTime;

    boolean prevDown;

    int keyCount;

    boolean[] keyStates;

    boolean[] prevKeyStates;

    short repeatDelay;
	
	/**
     * Construct a widget with given alignment options and default size.
     * @param alignX Horizontal alignment
     * @param alignY Vertical alignment
     */
    public Widget(byte alignX, byte alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
        this.enabled = true;
		this.lastTime = GameCanvas.currentTimeMillis();
    }
	
	/**
     * Copies the pending input into the live fields, then clears the
     * pending event and release flag.
     */
	void latchInput() {
		// The pending fields are copied and cleared under one lock, so a writer using the same
		// lock cannot slip an event in between.
		synchronized (inputLock) {
    		event = pendingEvent;
    		pressed = pendingPressed;
    		released = pendingReleased;
    		// pendingPressed is kept so a held press stays pressed across frames, while the event
    		// and the release fire only once.
    		pendingEvent = 0;
    		pendingReleased = false;
		}
	}
	
	/**
	 * Check if a point lies inside this widget's bounds.
	 * @param x horizontal coordinate
	 * @param y vertical coordinate
	 */
	public boolean contains(int x, int y) {
		// The left and top edges are inclusive and the right and bottom edges exclusive; a width
		// of 0 contains no point.
		return x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height;
	}
}
