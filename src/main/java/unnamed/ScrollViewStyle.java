/*
 * Holds the display settings of one scrolling text view as public fields that callers read and set
 * directly; copyFrom moves all of them from one instance to another.
 */
package unnamed;

/**
 * Style of one ScrollingTextView: scroll bar colours and sizes, scroll arrow glyphs, colours and
 * gaps, scroll steps and text flags.
 */
public class ScrollViewStyle {

	/**
	 * Fixed at construction to the view passed in; no method reassigns it.
	 */
	final ScrollingTextView owner;
	/**
	 * Until assigned, every colour, size, gap and step is 0 and both bar flags are false, as Java
	 * defaults them.
	 */
	public int trackBorderColor;
	public int trackFillColor;
	public int thumbBorderColor;
	public int thumbFillColor;
	public boolean horizontalBar;
	public boolean verticalBar;
	public int activeArrowColor;
	public int inactiveArrowColor;
	public int arrowLayout;
	public int horizontalBarHeight;
	public int verticalBarWidth;
	public int horizontalBarGap;
	public int verticalBarGap;
	public int horizontalArrowGap;
	public int verticalArrowGap;
	/**
	 * Each arrow glyph is held as a single byte, not a char or an image.
	 */
	public byte leftArrow;
	public byte rightArrow;
	public byte upArrow;
	public byte downArrow;
	public int scrollStepX;
	public int scrollStepY;
	public int textFlags;

	public ScrollViewStyle(ScrollingTextView stv) {
		owner = stv;
	}

	/**
	 * Copies every style field from fi but keeps this frame's owner, since owner is final.
	 */
	public void copyFrom(ScrollViewStyle fi) {
		// Copies field by field; a field added to the class must also be added here, or a copy
		// will keep its own old value for that field.
		this.trackBorderColor = fi.trackBorderColor;
		this.trackFillColor = fi.trackFillColor;
		this.thumbBorderColor = fi.thumbBorderColor;
		this.thumbFillColor = fi.thumbFillColor;
		this.horizontalBar = fi.horizontalBar;
		this.verticalBar = fi.verticalBar;
		this.activeArrowColor = fi.activeArrowColor;
		this.inactiveArrowColor = fi.inactiveArrowColor;
		this.arrowLayout = fi.arrowLayout;
		this.horizontalBarHeight = fi.horizontalBarHeight;
		this.verticalBarWidth = fi.verticalBarWidth;
		this.horizontalBarGap = fi.horizontalBarGap;
		this.verticalBarGap = fi.verticalBarGap;
		this.horizontalArrowGap = fi.horizontalArrowGap;
		this.verticalArrowGap = fi.verticalArrowGap;
		this.leftArrow = fi.leftArrow;
		this.rightArrow = fi.rightArrow;
		this.upArrow = fi.upArrow;
		this.downArrow = fi.downArrow;
		this.scrollStepX = fi.scrollStepX;
		this.scrollStepY = fi.scrollStepY;
		this.textFlags = fi.textFlags;
	}

}
