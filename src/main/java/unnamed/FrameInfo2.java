package unnamed;

/**
 * Plain holder for one frame's layout values, tied to one ScrollingTextView.
 */
public class FrameInfo2 {

	final ScrollingTextView owner;
	public int xPosition;
	public int yPosition;
	public int width;
	public int height;
	public boolean visible;
	public boolean enabled;
	public int leftMargin;
	public int topMargin;
	public int rightMargin;
	public int bottomMargin;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	public int gravity;
	public byte alignX;
	public byte alignY;
	public byte styleFlags;
	public byte renderFlags;
	public int offsetX;
	public int offsetY;
	public int zOrder;

	public FrameInfo2(ScrollingTextView stv) {
		owner = stv;
	}

	/**
	 * Copies every layout field from fi but keeps this frame's owner, since owner is final.
	 */
	public void copyFrom(FrameInfo2 fi) {
		this.xPosition = fi.xPosition;
		this.yPosition = fi.yPosition;
		this.width = fi.width;
		this.height = fi.height;
		this.visible = fi.visible;
		this.enabled = fi.enabled;
		this.leftMargin = fi.leftMargin;
		this.topMargin = fi.topMargin;
		this.rightMargin = fi.rightMargin;
		this.bottomMargin = fi.bottomMargin;
		this.paddingLeft = fi.paddingLeft;
		this.paddingTop = fi.paddingTop;
		this.paddingRight = fi.paddingRight;
		this.paddingBottom = fi.paddingBottom;
		this.gravity = fi.gravity;
		this.alignX = fi.alignX;
		this.alignY = fi.alignY;
		this.styleFlags = fi.styleFlags;
		this.renderFlags = fi.renderFlags;
		this.offsetX = fi.offsetX;
		this.offsetY = fi.offsetY;
		this.zOrder = fi.zOrder;
	}

}
