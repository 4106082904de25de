/*
 * Signals threads that wait on a private lock: signal sets a volatile flag and calls notifyAll
 * while holding that lock. A waiter that checks the flag under the same lock therefore sees it
 * set. trace has an empty body, so its messages have no effect.
 */
package unnamed;

abstract class NamedNotifier
{
    final AudioPlayer owner;
    private final Object lock;
    private final String name;
    private volatile boolean signaled;

    protected NamedNotifier(AudioPlayer owner, String name)
    {
        this.owner = owner;
        this.lock = new Object();
        this.name = name;
    }

    private void trace(String message)
    {
      
    }

    public void signal()
    {
        this.trace("notifier is acquiring lock");
        try
        {
            synchronized(this.lock)
            {
                this.signaled = true;
                this.lock.notifyAll();
            }
        }
        finally
        {
            this.trace("notifier released lock");
        }
    }
}
