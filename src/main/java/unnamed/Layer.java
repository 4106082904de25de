package unnamed;

/**
 * One frame of an animation: a hit box and a count of parts, with the size and per-frame move held as shorts.
 */
public class Layer {
	Bounds hitBox;
	short partCount;
	public FramePart[] parts;
	public short width;
	public short height;
	short moveX;
	short moveY;
}
