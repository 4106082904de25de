/*
 * Mutable rectangle whose position and size all start at zero. copyFrom copies another instance's
 * four fields, and reset zeroes them again through set.
 */
package unnamed;

public class Bounds {
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;

   public void copyFrom(Bounds other) {
      this.x = other.x;
      this.y = other.y;
      this.width = other.width;
      this.height = other.height;
   }

   public void reset() {
      this.set(0, 0, 0, 0);
   }

   public void set(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
