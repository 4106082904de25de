package unnamed;

/**
 * One placed map object with type, kind, position, stamp and a dirty flag.
 */
public class MapObject {
   short typeId;
   byte kind;
   int x;
   int y;
   int stamp;
   boolean dirty;
}
