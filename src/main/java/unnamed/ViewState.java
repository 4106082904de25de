package unnamed;

/**
 * View extents with nested bounds belonging to one TextRenderer.
 */
public class ViewState {
   public int startX;
   public int startY;
   public int endX;
   public int endY;
   public int stride;
   public int lineWidth;
   public int lineHeight;
   public Bounds bounds;
   final TextRenderer owner;

   public ViewState(TextRenderer owner) {
      this.owner = owner;
      this.bounds = new Bounds();
   }

   /**
    * Copies bounds field by field so the two states never share a Bounds.
    */
   void copyFrom(ViewState other) {
      this.startX = other.startX;
      this.startY = other.startY;
      this.endX = other.endX;
      this.endY = other.endY;
      this.stride = other.stride;
      this.lineWidth = other.lineWidth;
      this.lineHeight = other.lineHeight;
      this.bounds.copyFrom(other.bounds);
   }
}
