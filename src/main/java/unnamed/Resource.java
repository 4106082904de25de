package unnamed;

/**
 * A resource that can be paused and queried for readiness and status.
 */
public interface Resource
{
	public abstract void close();

	public abstract boolean tryPause(boolean pause);

	public abstract boolean isReady();

	public abstract int getStatus();
}
