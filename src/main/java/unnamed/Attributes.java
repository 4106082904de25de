/*
 * Holds a screen position, a rect index, a flip flag and a layer as plain fields.
 */
package unnamed;

public class Attributes {
  short x;
  short y;
  short rectIndex;
  boolean flipped;
  byte layer;
}
