/*
 * Holds a block's frame count, its width and height, and its frames as Layer objects.
 */
package unnamed;

public class Block {
    public short frameCount;
    public short width;
    public short height;
    public Layer[] frames;
}
