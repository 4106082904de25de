/*
 * Plain data record: a byte id and type, a short x and y, and an int time.
 */
package unnamed;

class FrameHeader {
   byte id;
   byte type;
   short x;
   short y;
   int time;
}
