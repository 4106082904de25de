package unnamed;

/**
 * The player's state: animation and frame, facing and mirroring, health, energy, the bounds in
 * the map and the move of the current frame.
 */
public class Voice {
   public byte animation;
   public boolean mirrored;
   public int energy;
   public int health;
   public byte frame;
   public byte facing;
   public Bounds bounds;
   public Bounds frameMove;

   /**
    * Both rectangles start allocated; release clears them and the state should not be used
    * afterward.
    */
   public Voice() {
      super();
      this.bounds = new Bounds();
      this.frameMove = new Bounds();
   }

   public void release() {
      this.bounds = null;
      this.frameMove = null;
   }
}
