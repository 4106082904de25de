package unnamed;

class FrameHeader {
   byte kind;
   byte flags;
   short width;
   short height;
   int dataOffset;
}
