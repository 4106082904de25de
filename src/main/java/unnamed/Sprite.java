/*
 * Draws one rectangular region of an image at a point, first shifting it by stored offsets that
 * are mirrored when transform bits are set.
 */
package unnamed;

public class Sprite  extends SpriteBase
{
  private static int tile = 55524;
  Image image;
  public short regionWidth;
  public short regionHeight;
  public short offsetX;
  public short offsetY;
  public short originX;
  public short originY;
  public short frameIndex;
  short regionX;
  short regionY;

  Sprite()
  {
  }

  public void draw(Graphics g, int x, int y, int attr)
  {
    // Mirror the offsets when the matching transform bit is set
    x += (attr & 2) == 0?offsetX:-(offsetX + regionWidth);
    // With bit 1 set, offsetY 4 and regionHeight 10, y moves by -14.
    y += (attr & 1) == 0?offsetY:-(offsetY + regionHeight);

    // A zero-sized region draws nothing.
    if(regionWidth > 0 && regionHeight > 0)
    {
      g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, attr, x, y, 20);
    }
  }

}
