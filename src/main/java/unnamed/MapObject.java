package unnamed;

/**
 * One placed map object with type, kind, position, frame and a visible flag.
 */
public class MapObject {
   short typeId;
   byte kind;
   int x;
   int y;
   int frame;
   boolean visible;
}
