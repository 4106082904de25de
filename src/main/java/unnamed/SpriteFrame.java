package unnamed;

/**
 * One frame: its box count, size, per-frame move and attached boxes.
 */
public class SpriteFrame {
   short boxCount;
   short width;
   short height;
   short moveX;
   short moveY;
   Attributes[] boxes;
}
