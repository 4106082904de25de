/*
 * Fills a rectangle on a Graphics at a given alpha. The paint alpha is changed only when it
 * differs, and the previous value is put back afterwards so later draws are unaffected.
 */
package unnamed;

public class AlphaFiller implements PaintListener {
   @Override
   public void onRegion(Graphics g, int x, int y, int width, int height, int alpha) {
      int previousAlpha = g.getAlpha();
      if (previousAlpha != alpha) {
         g.setAlpha(alpha);
         g.fillRect(x, y, width, height);
         g.setAlpha(previousAlpha);
      } else {
         g.fillRect(x, y, width, height);
      }

   }
}
