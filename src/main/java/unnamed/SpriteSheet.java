/*
 * Groups a width, height, frame count and an array of SpriteFrame entries.
 */
package unnamed;

public class SpriteSheet {
   int width;
   int height;
   int frameCount;
   SpriteFrame[] frames;
}
