package unnamed;

/**
 * A position in pixels.
 */
public class Point
{
	/**
	 * Public and mutable: set and reset change this object in place, so every holder of it sees
	 * the change.
	 */
	public int x;
	public int y;

	public void reset()
	{
		x = 0;
		y = 0;
	}

	public void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
