package unnamed;

/**
 * Region of a tile bitmap, used both to draw a tile and as its hit size.
 */
public class SourceRect
{
    short srcX,
    ///src bitmap start x
    srcY,
    ///src bitmap start y
    width,
    ///region width
    height; ///region height
}
