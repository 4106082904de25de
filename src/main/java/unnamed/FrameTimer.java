/*
 * Tracks frame timing for a game loop. Each update call records the milliseconds since the
 * previous call and counts frames, and about once a second turns the count into a
 * frames-per-second figure. Call it once per frame; reset restarts both clocks.
 */
package unnamed;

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
        long currentTime = System.currentTimeMillis();

        // Example: a 16 ms gap gives deltaMillis 16 and deltaSeconds 0.016.
        this.deltaMillis = (int)(currentTime - this.lastTime);
        this.deltaSeconds = this.deltaMillis * (1.0f / 1000.0f);
        this.lastTime = currentTime;

        this.frameCount++;

        // The window closes only after strictly more than 1000 ms; e.g. 62 frames over 1016 ms
        // give fps 1000 * 62 / 1016, about 61.0, then counting restarts.
        if(currentTime - this.windowStart > this.windowMillis)
        {
            long elapsedMillis = currentTime - this.windowStart;

            if(elapsedMillis > 0)
            {
                this.fps = 1000.0f * this.frameCount / elapsedMillis;
            }

            this.frameCount = 0;

            this.windowStart = currentTime;
        }
    }
}
