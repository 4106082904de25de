/*
 * A base media player that turns start, stop and close requests into calls to the subclass hooks
 * doStart, doStop, doDeallocate and doClose, and reports each outcome as a named event ("started",
 * "stopped", "closed", "error") to registered listeners. Subclasses supply getState, whose codes
 * 0, 100, 200, 300 and 400 stateName maps to CLOSED, UNREALIZED, REALIZED, PREFETCHED and STARTED.
 * close runs stop, then doDeallocate, then doClose, reporting each failure as an "error" event
 * without skipping the later steps. A failed start is reported and then rethrown as a
 * MediaException through handleError.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPlayer implements Player {

    /**
     * The loop count; -1 loops forever. Volatile so that a change made on one thread is seen by
     * callers on other threads.
     */
    protected volatile int loopCount;
    private List controls;
    /**
     * Used as its own lock in notifyListeners; final so the lock object never changes.
     */
    private final List listeners;
    protected final String contentType;
    protected final int uid;

    private void setState(int state) {
    }

    protected abstract void doClose();

    protected abstract void doDeallocate();

    protected abstract void doStart();

    protected abstract void doStop();

    /**
     * Subclasses can override this to handle start failures instead of throwing.
     */
    protected void handleError(Exception errorEx) {
        throwPlayerError(errorEx, null);
    }

    protected void throwPlayerError(Exception onEx, String aPrefix) {
        // Message is the exception text, the optional prefix and this player's toString, e.g.
        // "java.io.IOException: boom on Player mimeType:audio/x, state:STARTED, object@12345"; the
        // throw keyword only satisfies the compiler, since sneakyThrow throws first.
        throw sneakyThrow(new MediaException(onEx.toString() + (aPrefix != null ? " " + aPrefix : "") + " on " + this));
    }

    protected AbstractPlayer(String contentType, int uid) {
        // Defaults to one play-through.
        this.loopCount = 1;
        this.controls = new ArrayList();
        this.listeners = new ArrayList();
        this.contentType = contentType;
        this.uid = uid;
    }

    protected void notifyListeners(String aName, Object aData) {
        if (aData instanceof Throwable) {
        }
        EventListener soleListener;
        List snapshot;
        // The listener list is copied under the lock and events are sent outside it, so a listener
        // can add or remove listeners without deadlock; with one listener no copy is made.
        synchronized (listeners) {
            int count = listeners.size();
            if (count == 1) {
                soleListener = (EventListener) listeners.get(0);
                snapshot = null;
            } else if (count > 1) {
                soleListener = null;
                snapshot = new ArrayList(listeners);
            } else {
                soleListener = null;
                snapshot = null;
            }
        }
        if (soleListener != null) {
            soleListener.onEvent(this, aName, aData);
        } else if (snapshot != null) {
            for (EventListener listener : (List<EventListener>) snapshot) {
                listener.onEvent(this, aName, aData);
            }
        }
    }

    /**
     * Validates only: rejects CLOSED and STARTED states and a count of 0, but -1 and positive
     * counts pass, and nothing is assigned here.
     */
    protected void checkLoopCount(int loopCount) {
        if (getState() == 0) {
            throw new IllegalStateException("CLOSED state does not support setLoopCount");
        } else if (getState() == 400) {
            throw new IllegalStateException("STARTED state does not support setLoopCount");
        }
        if (loopCount == 0) {
            throw new IllegalArgumentException("loop count invalid: " + loopCount);
        }
    }

    /**
     * Only the state is checked; the time value itself is not validated.
     */
    protected void checkMediaTime(long mt) {
        if (getState() == 100) {
            throw new IllegalStateException("UNREALIZED state does not support setMediaTime");
        } else if (getState() == 0) {
            throw new IllegalStateException("CLOSED state does not support setMediaTime");
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void close() {
        // Closing an already closed player does nothing.
        if (getState() != 0) {
            try {
                try {
                    // stop acts only when STARTED and reports its own failures, so this catch
                    // rarely fires.
                    stop();
                } catch (Exception aStopEx) {
                    notifyListeners("error", aStopEx);
                }
                try {
                    doDeallocate();
                } catch (Exception aDeallocateEx) {
                    notifyListeners("error", aDeallocateEx);
                }
                try {
                    doClose();
                } catch (Exception aClosePlayerEx) {
                    notifyListeners("error", aClosePlayerEx);
                }
                setState(0);
                // Sent even when some of the hooks above failed.
                notifyListeners("closed", null);
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    public static String stateName(int stateFlag) {
        String name;
        switch (stateFlag) {
            case 0:
                name = "CLOSED";
                break;
            case 100:
                name = "UNREALIZED";
                break;
            case 200:
                name = "REALIZED";
                break;
            case 300:
                name = "PREFETCHED";
                break;
            case 400:
                name = "STARTED";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public abstract int getState();

    @Override
    public void start() {
        // A second start while STARTED is ignored.
        if (getState() != 400) {
            try {
                try {
                    doStart();
                    setState(400);
                    notifyListeners("started", Integer.valueOf(0));
                } catch (Exception aStartEx) {
                    // Listeners see the error before handleError throws, and "started" is never
                    // sent for a failed start.
                    notifyListeners("error", aStartEx);
                    handleError(aStartEx);
                }
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void stop() {
        try {
            // After a successful stop the player goes to state 300, PREFETCHED.
            if (getState() == 400) {
                try {
                    doStop();
                    setState(300);
                    notifyListeners("stopped", Long.valueOf(-1));
                } catch (Exception aStopEx) {
                    // Failures are only reported, not thrown, so close can carry on after a bad
                    // stop.
                    notifyListeners("error", aStopEx);
                }
            }
        } catch (Throwable th) {
            throw th;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("Player ");
        buffer.append("mimeType:").append(getContentType()).append(", ");
        buffer.append("state:").append(stateName(getState()));
        buffer.append(", object@").append(System.identityHashCode(this));
        return buffer.toString();
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked after
        // erasure, so a checked exception escapes without a throws clause.
        throw (T) thrown;
    }

}
