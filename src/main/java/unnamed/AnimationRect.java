/*
 * Holds a rectangle's position and size as four short values.
 */
package unnamed;

public class AnimationRect
{
	short x;
	short y;
	short width;
	short height;

	public AnimationRect(short x, short y, short width, short height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
