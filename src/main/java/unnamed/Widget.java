package unnamed;

public class Widget {
    /**
     * Lock shared by all widgets, guarding the copy of the pending input
     * flags into the live ones.
     */
    private static final Object inputLock = new Object();

    public int steps;

    public byte direction;

    /** Screen-space bounding box origin (pixels). */
    public int x;

    /** Screen-space bounding box origin (pixels). */
    public int y;

    /** Width of the hit-test zone (pixels). */
    public int width;

    /** Height of the hit-test zone (pixels). */
    public int height;

    /** Touch mode and key code passed to the constructor. */
    public byte touchMode, keyCode;

    /** Set to {@code true} on construction. */
    public boolean enabled;

    public boolean ownStateInUse;

    boolean touched;

    KeyState ownState;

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

    /** Time of the last drag sample in milliseconds; starts at the creation time. */
    long lastSampleTime;

    boolean touchPending;

    int lastPosition;

    boolean[] contact;

    boolean[] pressedInside;

    short carry;
	
	/**
     * Construct a widget with the given touch mode and key code, and default size.
     * @param touchMode 0 presses the key while touched, 1 only for a touch that began inside,
     *                  other values repeat the key while dragging
     * @param keyCode key sent to the canvas, or 127 for a widget that keeps its own state
     */
    public Widget(byte touchMode, byte keyCode) {
        this.touchMode = touchMode;
        this.keyCode = keyCode;
        this.enabled = true;
		this.lastSampleTime = GameCanvas.currentTimeMillis();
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
