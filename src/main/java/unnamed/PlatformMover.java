package unnamed;

public class PlatformMover {
    short startX;
    short startY;
    short endX;
    short endY;
    byte direction;
    byte kind;
    Bounds bounds = new Bounds();
    Bounds hitBox = new Bounds();
    byte platformSpeed;
    byte stepCount;
    boolean ridden;

    /**
     * Coordinates are narrowed to short and the speed to byte, so values beyond those ranges wrap.
     */
    public void configure(int startX, int startY, int endX, int endY, int platformWidth, int platformHeight, byte direction, byte kind, byte stepCount) {
        this.startX = (short) startX;
        this.startY = (short) startY;
        this.endX = (short) endX;
        this.endY = (short) endY;
        this.direction = direction;
        this.kind = kind;
        this.stepCount = stepCount;
        this.bounds.x = this.startX;
        this.bounds.y = this.startY;
        this.bounds.width = platformWidth;
        this.bounds.height = platformHeight;
        this.hitBox.x = this.bounds.x;
        // The hit box starts one tile below the platform and is one tile shorter; a platform under
        // one tile high gets a negative hit box height.
        this.hitBox.y = this.bounds.y + LevelMap.TILE_HEIGHT;
        this.hitBox.width = this.bounds.width;
        this.hitBox.height = this.bounds.height - LevelMap.TILE_HEIGHT;
        if (this.direction == 1 || this.direction == 0) {
            // Directions 0 and 1 move along x, any other along y; e.g. a 96 px span with stepCount 8
            // gives speed 12.
            this.platformSpeed = ((byte) (Math.abs(this.startX - this.endX) / stepCount));
            System.out.println("diff " + Math.abs(this.startX - this.endX) / stepCount);
        } else {
            this.platformSpeed = (byte) (Math.abs(this.startY - this.endY) / stepCount);
            System.out.println("diff vertical " + Math.abs(this.startY - this.endY));
        }
        // Keeps the speed at least 1 when the span is shorter than two steps, so the platform
        // still moves.
        if (this.platformSpeed <= 1) {
            this.platformSpeed = 1;
        }
        System.out.println("platformSpeed  :  " + this.platformSpeed);
        this.ridden = false;
    }

    /**
     * Releases the memory of a moving platform
     */
    public void release() {
        // After release, reset would throw a NullPointerException; call configure again first.
        this.bounds = null;
        this.hitBox = null;
    }

    /**
     * reset platform to original position
     */
    public void reset() {
        this.bounds.x = this.startX;
        this.bounds.y = this.startY;
        this.hitBox.x = this.bounds.x;
        this.hitBox.y = this.bounds.y + LevelMap.TILE_HEIGHT;
        this.ridden = false;
    }
}
