package unnamed;

/**
 * Layer data: a position and a count of parts, with offsets and extents held as shorts.
 */
public class Layer {
	Bounds position;
	short count;
	public Bounds2[] parts;
	public short offsetX;
	public short offsetY;
	short extentX;
	short extentY;
}
