/*
 * Draws fills, rectangles and image regions onto a Graphics within a fixed width×height area.
 * Before drawing, fill and drawRectOrAlpha set the colour and replace the clip with the whole
 * viewport, so earlier clips do not carry over.
 */
package unnamed;

public class Viewport {
   public int width;
   public int height;

   public Viewport(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public void fill(Graphics g, int color) {
      g.setColor(color);
      g.setClip(0, 0, this.width, this.height);
      g.fillRect(0, 0, this.width, this.height);
   }

   public void drawRectOrAlpha(Graphics g, int x, int y, int width, int height, int color, boolean filled) {
      g.setColor(color);
      g.setClip(0, 0, this.width, this.height);
      if (filled) {
         // Alpha is taken from the argument's top byte, e.g. 0x80FF0000 gives 128; only a fully
         // opaque fill takes the plain fillRect path.
         int alpha = color >> 24 & 255;
         if (alpha == 255) {
            MainCanvas.fillRect(g, x, y, width, height);
         } else {
            MainCanvas.instance2.drawGraphic(g, x, y, width, height, alpha);
         }
      } else {
         g.drawRect(x, y, width, height);
      }

   }

   public void drawImage(Graphics g, BitmapHolder holder, int x, int y, int srcX, int srcY, int width, int height, int transform, int anchor) {
      // The anchor is ignored: it always draws with anchor 20 (TOP | LEFT).
      g.drawRegion(holder.image, srcX, srcY, width, height, transform, x, y, 20);
   }

   public void render(Graphics g) {
   }

   public void destroy() {
      // After this, fill and the clip both cover an empty area.
      this.width = this.height = 0;
   }
}
