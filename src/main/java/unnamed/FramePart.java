/*
 * Plain data for one frame piece: position, rectangle index, flip flag and tile set.
 */
package unnamed;

 public class FramePart
 {
   short left;
   short top;
   short rectIndex;
   boolean flipped;
   byte tileSet;
 }
