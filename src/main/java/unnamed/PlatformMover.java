package unnamed;

public class PlatformMover {
    short startX;
    short startY;
    short endX;
    short endY;
    byte direction;
    byte kind;
    Bounds bounds = new Bounds();
    Bounds shadowBounds = new Bounds();
    byte platformSpeed;
    byte step;
    boolean needsReset;

    /**
     * Coordinates are narrowed to short and the speed to byte, so values beyond those ranges wrap.
     */
    public void configure(int startX, int startY, int endX, int endY, int platformWidth, int platformHeight, byte direction, byte kind, byte step) {
        this.startX = (short) startX;
        this.startY = (short) startY;
        this.endX = (short) endX;
        this.endY = (short) endY;
        this.direction = direction;
        this.kind = kind;
        this.step = step;
        this.bounds.x = this.startX;
        this.bounds.y = this.startY;
        this.bounds.width = platformWidth;
        this.bounds.height = platformHeight;
        this.shadowBounds.x = this.bounds.x;
        // The shadow starts one tile below the platform and is one tile shorter; a platform under
        // one tile high gets a negative shadow height.
        this.shadowBounds.y = this.bounds.y + TileMap2.TILE_HEIGHT;
        this.shadowBounds.width = this.bounds.width;
        this.shadowBounds.height = this.bounds.height - TileMap2.TILE_HEIGHT;
        if (this.direction == 1 || this.direction == 0) {
            // Directions 0 and 1 move along x, any other along y; e.g. a 96 px span with step 8
            // gives speed 12.
            this.platformSpeed = ((byte) (Math.abs(this.startX - this.endX) / step));
            System.out.println("diff " + Math.abs(this.startX - this.endX) / step);
        } else {
            this.platformSpeed = (byte) (Math.abs(this.startY - this.endY) / step);
            System.out.println("diff vertical " + Math.abs(this.startY - this.endY));
        }
        // Keeps the speed at least 1 when the span is shorter than two steps, so the platform
        // still moves.
        if (this.platformSpeed <= 1) {
            this.platformSpeed = 1;
        }
        System.out.println("platformSpeed  :  " + this.platformSpeed);
        this.needsReset = false;
    }

    /**
     * Releases the memory of an moving platform
     */
    public void release() {
        // After release, reset would throw a NullPointerException; call configure again first.
        this.bounds = null;
        this.shadowBounds = null;
    }

    /**
     * reset platform to original position
     */
    public void reset() {
        this.bounds.x = this.startX;
        this.bounds.y = this.startY;
        this.shadowBounds.x = this.bounds.x;
        this.shadowBounds.y = this.bounds.y + TileMap2.TILE_HEIGHT;
        this.needsReset = false;
    }
}
