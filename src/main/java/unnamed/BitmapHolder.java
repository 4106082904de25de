/*
 * Wraps an Image and stores its size as shorts, so widths and heights above 32767 wrap. load reads
 * a resource's data, passes it through a checksum step and then builds the image from it.
 * copyRegion copies a pixel rectangle out of one holder's image into a new image on another
 * holder.
 */
package unnamed;

public class BitmapHolder {
   public Image image;
   public short width;
   public short height;

   public BitmapHolder() {
      this.destroy();
   }

   public static void copyRegion(BitmapHolder source, BitmapHolder target, int srcX, int srcY, int width, int height, int mode) {
      if (source.image != null && target != null) {
         Image.createImage(width, height);
         // Holds one int per pixel of the copied width×height rectangle.
         int[] pixels = new int[width * height];
         GameCanvas.drawRgbPixels(source.image, pixels, 0, width, srcX, srcY, width, height);
         target.image = GameCanvas.createRgbImage(pixels, width, height, true);
         // target.image is replaced even when creation returns null, but the size fields are only
         // updated on success.
         if (target.image != null) {
            target.width = (short)width;
            target.height = (short)height;
         }
      }
   }

   public boolean load(int resourceId, Object cache) {
      // Clearing first means a failed load leaves the holder empty with size 0 rather than keeping
      // the previous image.
      this.destroy();
      byte[] data = ResourceStore.readPalette(resourceId);
      GameCanvas.writeChecksum(data);
      this.image = ResourceStore.loadImage(resourceId, data);
      if (this.image != null) {
         this.width = (short)this.image.getWidth();
         this.height = (short)this.image.getHeight();
         return true;
      } else {
         return false;
      }
   }

   public void destroy() {
      this.image = null;
      this.width = this.height = 0;
   }

   public int getHeight() {
      return this.height;
   }

   public int getWidth() {
      return this.width;
   }
}
