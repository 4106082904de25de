/*
 * Buffers position events in a 20-slot ring of FrameHeader records held in static fields shared
 * across threads. postEvent shifts a point by the view origin and tests it against the clip
 * region. It tracks per id whether a press is held and adds synthetic releases, then enqueue
 * writes the event at tail. poll copies the head event into the current fields that the getters
 * return. allocate must run before postEvent because it creates the per-id arrays, and
 * setEnabled(true) must run before events can be stored. queueLock guards the ring and regionLock
 * the clip rectangle.
 */
package unnamed;

public final class InputQueue
{
    /**
     * Offset subtracted from incoming coordinates, set from the view's offset by refreshRegion.
     */
    private static int originX;
    private static int originY;
    private static boolean started;
    private static boolean enabled;
    /**
     * tail is the slot last written and head the next to poll; count is the number of stored
     * events from head to tail, at most 20.
     */
    private static int tail;
    private static FrameHeader[] slots;
    private static boolean[] active;
    private static long[] timestamps;
    private static int[] lastX;
    private static int[] lastY;
    private static long[] lastTime;
    private static boolean[] pending;
    private static boolean paused;
    private static boolean locked;
    private static int count;
    private static int currentX;
    private static int currentY;
    private static byte currentType;
    private static long currentTime;
    private static byte currentId;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int regionWidth;
    private static int regionHeight;
    private static int head;
    private static final Object queueLock = new Object();
    private static final Object regionLock = new Object();
    /**
     * Event times are stored as int offsets from this moment and turned back into absolute
     * milliseconds by poll.
     */
    private static final long startTime = System.currentTimeMillis();

    private InputQueue()
    {
    }

    public static void postEvent(byte id, int x, int y, byte type, long time)
    {
        // Events are dropped while locked; until started is set, only id 0 gets through.
        if(!locked && (started || id == 0))
        {
            boolean enqueue = true;
            int inputX = x - originX;
            int inputY = y - originY;

            synchronized(regionLock)
            {
                // The clip test is half-open: with clip 0,0,240,320 an x of 239 is inside and 240
                // is outside.
                enqueue = (inputX >= clipX && inputY >= clipY && inputX < clipX + clipWidth && inputY < clipY + clipHeight);

                // an active id leaving the region is clamped to its edge and ended with type 3
                if(!enqueue && active[id])
                {
                    // Example: with clip width 240, an x of 250 becomes 239 and the event is
                    // queued as a release at that edge.
                    if(inputX < clipX)
                    {
                        inputX = clipX;
                    }
                    else if(inputX >= clipX + clipWidth)
                    {
                        inputX = clipX + clipWidth - 1;
                    }

                    if(inputY < clipY)
                    {
                        inputY = clipY;
                    }
                    else if(inputY >= clipY + clipHeight)
                    {
                        inputY = clipY + clipHeight - 1;
                    }

                enqueue = true;
                type = 3;
                }
            }

            if(enqueue)
            {
                // An id with no held press cannot release or move: a release is dropped and a move
                // (type 2) is queued as a press.
                if(!active[id])
                {
                    if(type == 3)
                    {
                        return;
                    }

                    if(type == 2)
                    {
                        type = 1;
                    }
                }

                // A press on an id that is already held first queues a release at the id's last
                // point and time, so presses and releases stay paired.
                if(type == 1 && active[id])
                {
                    enqueue(id, lastX[id], lastY[id], (byte)3, lastTime[id]);
                }

                enqueue(id, inputX, inputY, type, time);
            }
        }
    }

    public static boolean invert(final boolean v)
    {
        return !v;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static int getCount()
    {
        return count;
    }

    /**
     * count is read without the lock as a quick check and tested again inside it, since another
     * thread may poll or disable the queue in between.
     */
    public static boolean poll()
    {
        boolean polled = false;

        if(count > 0 && !paused)
        {
            synchronized(queueLock)
            {
                if(enabled && count > 0)
                {
                    FrameHeader event = slots[head];

                    currentX = event.x;
                    currentY = event.y;
                    currentType = event.type;
                    // The stored time is an offset from startTime; adding it back gives absolute
                    // milliseconds.
                    currentTime = event.time + startTime;
                    currentId = event.id;

                    count--;

                    // The ring index wraps from slot 19 to slot 0.
                    head = (head + 1) % 20;

                    polled = true;
                }
            }
        }

        return polled;
    }

    public static void reset()
    {
        synchronized(queueLock)
        {
            count = 0;
            // Starting tail at 19 makes the first advance write into slot 0.
            tail = 20 - 1;
            head = 0;
            currentX = 0;
            currentY = 0;
            currentType = 0;
            // -1 marks that no event has been polled since the reset.
            currentTime = -1;
        }
    }

    public static int getCurrentX()
    {
        return currentX;
    }

    public static int getCurrentY()
    {
        return currentY;
    }

    public static byte getCurrentType()
    {
        return currentType;
    }

    public static byte getCurrentId()
    {
        return currentId;
    }

    /**
     * Queues a release at the last known point, stamped now, for every id still held; enqueue then
     * clears each held flag.
     */
    public static void replayActive()
    {
        long now = System.currentTimeMillis();

        for(int id = 0; id < active.length; id++)
        {
            if(active[id])
            {
                enqueue((byte)id, lastX[id], lastY[id], (byte)3, now);
            }
        }
    }

    /**
     * Moves tail forward. On overflow it drops the oldest entries while trying to keep
     * press/release pairs matched. A press followed by a release drops both, so count falls by 2.
     */
    private static void advance()
    {
        tail = (tail + 1) % 20;

        // the ring buffer is full: the oldest entries are released
        if(count > 0 && tail == head)
        {
            // Example with a release R0 at head: if the next two slots hold press P and release
            // R1, P and R1 are dropped and R0 is swapped into the slot that becomes head.
            // Otherwise one event is dropped and R0 is again swapped into the new head slot.
            // Either way the oldest release survives.
            int headIndex = head;
            byte headType = slots[headIndex].type;
            boolean keepLeadingRelease = false;
            int releaseCount = 1;

            if(headType == 3)
            {
                headIndex++;
                headIndex %= 20;

                headType = slots[headIndex].type;
                keepLeadingRelease = true;
            }

            // A press followed by a move is swapped with it, so the move is discarded and the
            // press stays. A press followed by its release is dropped together with it.
            if(headType == 1)
            {
                int nextIndex = (headIndex + 1) % 20;
                byte nextType = slots[nextIndex].type;

                if(nextType == 3)
                {
                    releaseCount = 2;
                }
                else
                {
                    swap(headIndex, nextIndex);
                }
            }

            if(keepLeadingRelease)
            {
                int keptIndex = headIndex;

                if(releaseCount == 2)
                {
                    keptIndex = (headIndex + 1) % 20;
                }

                swap(head, keptIndex);
            }

            // The old head slot is now the tail that enqueue writes into next.
            head = (head + releaseCount) % 20;

            count -= releaseCount;
        }
    }

    /**
     * Writes into slots[tail] after advance, narrowing x and y to short and the time to an int
     * offset. The per-id state below is updated even while the queue is disabled, so held flags
     * still follow events that were not stored.
     */
    private static void enqueue(byte id, int x, int y, byte type, long time)
    {
        synchronized(queueLock)
        {
            if(enabled)
            {
                advance();

                count++;

                FrameHeader frame = slots[tail];

                frame.x = (short)x;
                frame.y = (short)y;
                frame.type = type;
                frame.id = id;
                frame.time = (int)(time - startTime);
            }
        }

        // Types 1 and 2 mark the id as held; any other type, such as a release, clears it.
        active[id] = type == 1 || type == 2;
        lastX[id] = x;
        lastY[id] = y;
        lastTime[id] = time;
    }

    public static void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
    }

    /**
     * A negative width or height stands for the full view size, read from GameCanvas now. The raw
     * values are kept so refreshRegion can read the view size again later. Always returns true.
     */
    public static boolean setRegion(int x, int y, int width, int height)
    {
        synchronized(regionLock)
        {
            regionWidth = width;
            regionHeight = height;

            clipX = x;
            clipY = y;

            if(width < 0)
            {
                clipWidth = GameCanvas.instance.getViewWidth();
            }
            else
            {
                clipWidth = width;
            }

            if(height < 0)
            {
                clipHeight = GameCanvas.instance.getViewHeight();
            }
            else
            {
                clipHeight = height;
            }
        }

        return true;
    }

    public static void noop(byte id)
    {
    }

    /**
     * Swaps references only; the FrameHeader objects are reused, not copied.
     */
    private static void swap(int a, int b)
    {
        FrameHeader tmp = slots[a];
        slots[a] = slots[b];
        slots[b] = tmp;
    }

    public static boolean setEnabled(boolean value)
    {
        synchronized(queueLock)
        {
            // Setting the current value again changes nothing. Enabling builds 20 new slots and
            // resets the indices; disabling drops the slots and the count. Every path returns
            // true.
            if(enabled != value)
            {
                enabled = value;

                if(value)
                {
                    slots = new FrameHeader[20];

                    for(int i = slots.length - 1; i >= 0; i--)
                    {
                        slots[i] = new FrameHeader();
                    }

                    reset();

                    return true;
                }
                else
                {
                    slots = null;
                    count = 0;
                }
            }
        }

        return true;
    }

    public static void setPaused(boolean value)
    {
        paused = value;
    }

    public static void setLocked(boolean value)
    {
        locked = value;
    }

    public static void refreshRegion()
    {
        // Only a region defined by negative sizes follows the view; fixed sizes are left as they
        // are, but the origin is always read again.
        if(regionWidth < 0 || regionHeight < 0)
        {
            setRegion(clipX, clipY, regionWidth, regionHeight);
        }

        setOrigin(GameCanvas.instance.getViewOffsetX(), GameCanvas.instance.getViewOffsetY());
    }

    /**
     * Starts with a full-view region and per-id arrays of length 1. GameCanvas.instance must
     * already exist because the view size is read here.
     */
    public static void allocate()
    {
        regionWidth = -1;
        regionHeight = -1;
        clipWidth = GameCanvas.instance.getViewWidth();
        clipHeight = GameCanvas.instance.getViewHeight();

        timestamps = new long[1];
        lastX = new int[1];
        lastY = new int[1];
        lastTime = new long[1];
        pending = new boolean[1];
        active = new boolean[1];
    }
}
