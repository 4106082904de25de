package unnamed;

/**
 * An immutable-by-convention source rectangle held as shorts.
 */
public class SourceRect2
{
	short x;
	short y;
	short width;
	short height;

	public SourceRect2(short x, short y, short width, short height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
