package unnamed;

/**
 * Measures per-frame delta and a frames-per-second average over windows of about one second.
 */
public class FrameTimer
{
    private int frameCount;
    private float fps;
    private long windowStart;
    private long lastTime;
    private int deltaMillis;
    private float deltaSeconds;
    private int windowMillis = 1000;

    public FrameTimer()
    {
        this.reset();
    }

    public int getDeltaMillis()
    {
        return this.deltaMillis;
    }

    public void reset()
    {
        this.frameCount = 0;
        this.fps = 0;
        this.windowStart = this.lastTime = System.currentTimeMillis();
        this.deltaMillis = 0;
        this.deltaSeconds = 0;
    }

    public void update()
    {
        long current_time = System.currentTimeMillis();

        // Delta comes from wall-clock time, so it can be negative if the system clock is set back.
        this.deltaMillis = (int)(current_time - this.lastTime);
        this.deltaSeconds = this.deltaMillis * (1.0f / 1000.0f);
        this.lastTime = current_time;

        this.frameCount++;

        // Example: 31 frames over 1033 ms give an fps of about 30.0, after which the window
        // restarts.
        if(current_time - this.windowStart > this.windowMillis)
        {
            long elapsed_ms = current_time - this.windowStart;

            if(elapsed_ms > 0)
            {
                this.fps = 1000.0f * this.frameCount / elapsed_ms;
            }

            this.frameCount = 0;

            this.windowStart = current_time;
        }
    }
}
