package unnamed;

/**
 * A sound that can be played (looping or once), stopped, closed and asked for its state code.
 */
public interface Resource
{
	public abstract void close();

	public abstract boolean play(boolean looping);

	public abstract boolean stop();

	public abstract int getStatus();
}
