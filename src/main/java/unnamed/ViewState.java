/*
 * Holds mutable text settings together with a Bounds it creates itself. copyFrom copies every
 * setting and copies the four bound values into its own Bounds, rather than sharing the other
 * object. owner is not copied.
 */
package unnamed;

/**
 * Text settings of one TextRenderer: spacing, colours, font index and the clip bounds.
 */
public class ViewState {
   public int letterSpacing;
   public int tabSpaces;
   public int lineGap;
   public int highlightMargin;
   public int textColor;
   public int backColor;
   public int fontIndex;
   public Bounds bounds;
   final TextRenderer owner;

   public ViewState(TextRenderer owner) {
      this.owner = owner;
      this.bounds = new Bounds();
   }

   void copyFrom(ViewState other) {
      this.letterSpacing = other.letterSpacing;
      this.tabSpaces = other.tabSpaces;
      this.lineGap = other.lineGap;
      this.highlightMargin = other.highlightMargin;
      this.textColor = other.textColor;
      this.backColor = other.backColor;
      this.fontIndex = other.fontIndex;
      this.bounds.copyFrom(other.bounds);
   }
}
