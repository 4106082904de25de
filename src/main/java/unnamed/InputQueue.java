package unnamed;

/**
 * Static pointer-event queue kept in a 20-slot ring buffer. allocate must run before events are
 * posted, because the per-id arrays have room for id 0 only.
 */
public final class InputQueue
{
    private static int originX;
    private static int originY;
    private static boolean started;
    private static boolean enabled;
    private static int tick;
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
    private static long deadline;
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
    private static final long startTime = System.currentTimeMillis();

    private InputQueue()
    {
    }

    public static void postEvent(byte p_id, int p_x, int p_y, byte p_type, long p_time)
    {
        // While the queue is not started, only id 0 is accepted; nothing is accepted while it is
        // locked.
        if(!locked && (started || p_id == 0))
        {
            boolean enqueue = true;
            int inputX = p_x - originX;
            int inputY = p_y - originY;

            synchronized(regionLock)
            {
                // The region is half-open: x from clipX up to, but not including, clipX +
                // clipWidth.
                enqueue = (inputX >= clipX && inputY >= clipY && inputX < clipX + clipWidth && inputY < clipY + clipHeight);

                // an active id leaving the region is clamped to its edge and ended with type 3
                if(!enqueue && active[p_id])
                {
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
                p_type = 3;
                }
            }

            if(enqueue)
            {
                // With no press active, a release is dropped and a move is promoted to a press, so
                // every sequence opens with type 1.
                if(!active[p_id])
                {
                    if(p_type == 3)
                    {
                        return;
                    }

                    if(p_type == 2)
                    {
                        p_type = 1;
                    }
                }

                // A new press while one is still active first closes the old one at its last
                // position.
                if(p_type == 1 && active[p_id])
                {
                    enqueue(p_id, lastX[p_id], lastY[p_id], (byte)3, lastTime[p_id]);
                }

                enqueue(p_id, inputX, inputY, p_type, p_time);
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

    public static boolean poll()
    {
        boolean polled = false;

        if(count > 0 && !paused)
        {
            synchronized(queueLock)
            {
                if(enabled && count > 0)
                {
                    FrameHeader head_frame = slots[head];

                    currentX = head_frame.width;
                    currentY = head_frame.height;
                    currentType = head_frame.flags;
                    // Timestamps are stored relative to class load time and converted back to
                    // absolute time here.
                    deadline = head_frame.dataOffset + startTime;
                    currentId = head_frame.kind;

                    count--;

                    // Example: with head at 19, the next head is 0.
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
            // Starting tick at 19 makes the first advance write into slot 0.
            tick = 20 - 1;
            head = 0;
            currentX = 0;
            currentY = 0;
            currentType = 0;
            deadline = -1;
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
     * Emits a release for every id still pressed, for example before input is suspended.
     */
    public static void replayActive()
    {
        long currentTime = System.currentTimeMillis();

        for(int formatArgIndex = 0; formatArgIndex < active.length; formatArgIndex++)
        {
            if(active[formatArgIndex])
            {
                enqueue((byte)formatArgIndex, lastX[formatArgIndex], lastY[formatArgIndex], (byte)3, currentTime);
            }
        }
    }

    /**
     * Moves tick forward. On overflow it drops the oldest entries while trying to keep
     * press/release pairs matched. A press followed by a release drops both, so count falls by 2.
     */
    private static void advance()
    {
        tick = (tick + 1) % 20;

        // the ring buffer is full: the oldest entries are released
        if(count > 0 && tick == head)
        {
            int head_index = head;
            byte head_type = slots[head_index].flags;
            boolean lookahead_safepoint = false;
            int slots_to_release = 1;

            // A leading release is kept: it is swapped back to head below and the entry after it
            // is examined instead.
            if(head_type == 3)
            {
                head_index++;
                head_index %= 20;

                head_type = slots[head_index].flags;
                lookahead_safepoint = true;
            }

            if(head_type == 1)
            {
                int near_index = (head_index + 1) % 20;
                byte near_type = slots[near_index].flags;

                if(near_type == 3)
                {
                    slots_to_release = 2;
                }
                else
                {
                    // A press whose follower is a move trades places with it, so the press
                    // survives and the move is dropped.
                    swap(head_index, near_index);
                }
            }

            if(lookahead_safepoint)
            {
                int safepoint_index = head_index;

                if(slots_to_release == 2)
                {
                    safepoint_index = (head_index + 1) % 20;
                }

                swap(head, safepoint_index);
            }

            // Only entries at head are released, so the ring never holds more than 20.
            head = (head + slots_to_release) % 20;

            count -= slots_to_release;
        }
    }

    private static void enqueue(byte id, int p_x, int p_y, byte p_type, long p_time)
    {
        synchronized(queueLock)
        {
            if(enabled)
            {
                advance();

                count++;

                FrameHeader frame = slots[tick];

                // Coordinates are narrowed to short and time to int milliseconds since class load;
                // either wraps if out of range.
                frame.width = (short)p_x;
                frame.height = (short)p_y;
                frame.flags = p_type;
                frame.kind = id;
                frame.dataOffset = (int)(p_time - startTime);
            }
        }

        // Per-id tracking is updated even when the queue is disabled, so press/release pairing
        // stays consistent.
        active[id] = p_type == 1 || p_type == 2;
        lastX[id] = p_x;
        lastY[id] = p_y;
        lastTime[id] = p_time;
    }

    public static void setOrigin(int p_x, int p_y)
    {
        originX = p_x;
        originY = p_y;
    }

    /**
     * A negative width or height means the full view size; the negative value is kept so
     * refreshRegion can recompute it.
     */
    public static boolean setRegion(int p_x, int p_y, int p_width, int p_height)
    {
        synchronized(regionLock)
        {
            regionWidth = p_width;
            regionHeight = p_height;

            clipX = p_x;
            clipY = p_y;

            if(p_width < 0)
            {
                clipWidth = GameCanvas.instance.getViewWidth();
            }
            else
            {
                clipWidth = p_width;
            }

            if(p_height < 0)
            {
                clipHeight = GameCanvas.instance.getViewHeight();
            }
            else
            {
                clipHeight = p_height;
            }
        }

        return true;
    }

    public static void noop(byte id)
    {
    }

    private static void swap(int p_a, int p_b)
    {
        FrameHeader tmp = slots[p_a];
        slots[p_a] = slots[p_b];
        slots[p_b] = tmp;
    }

    public static boolean setEnabled(boolean p_enabled)
    {
        synchronized(queueLock)
        {
            if(enabled != p_enabled)
            {
                enabled = p_enabled;

                if(p_enabled)
                {
                    // Enabling always allocates fresh slots and clears the queue; disabling
                    // discards them.
                    slots = new FrameHeader[20];

                    for(int formatArgIndex = slots.length - 1; formatArgIndex >= 0; formatArgIndex--)
                    {
                        slots[formatArgIndex] = new FrameHeader();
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

    public static void setPaused(boolean p_paused)
    {
        paused = p_paused;
    }

    public static void setLocked(boolean p_locked)
    {
        locked = p_locked;
    }

    /**
     * A region tied to the view size is recomputed, and the origin follows the view offset.
     */
    public static void refreshRegion()
    {
        if(regionWidth < 0 || regionHeight < 0)
        {
            setRegion(clipX, clipY, regionWidth, regionHeight);
        }

        setOrigin(GameCanvas.instance.getViewOffsetX(), GameCanvas.instance.getViewOffsetY());
    }

    /**
     * Per-id arrays are sized 1, so only pointer id 0 is supported.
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
