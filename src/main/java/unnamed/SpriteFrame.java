package unnamed;

/**
 * One frame rectangle with its display duration and attached boxes.
 */
public class SpriteFrame {
   short x;
   short y;
   short width;
   short height;
   short duration;
   Attributes[] boxes;
}
