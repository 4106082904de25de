/*
 * Parses a chunk's payload into a table of fixed-size records and answers lookups by id. The
 * constructor reads a version and a count, then twelve bytes per record, and keeps four ints for
 * each record in one flat array. getFormat, getPart and getOffset each pick one field from the
 * record chosen by the id's low ten bits. getFormatName maps the format code to a file extension
 * through a lazily built table shared by all instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class FormatTable extends RpChunk {
   private static IntHashMap formatNames;
   private final int tableVersion;
   private final int entryCount;
   private final int[] entries;

   public FormatTable(DataInputStream stream) throws IOException {
      super(RpChunk.idVfso, stream);
      // Records are parsed from the bytes the chunk exposes through toByteArray, not from stream.
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(this.toByteArray()));
      this.tableVersion = input.readInt();
      this.entryCount = input.readInt();
      // Four slots per record hold format, part, data offset and extra, so 3 records take 12 ints.
      this.entries = new int[this.entryCount << 2];
      int offset = 0;

      for(int entry = 0; entry < this.entryCount; ++entry) {
         // readByte is signed, so format codes run from -128 to 127, which lets the negative keys
         // of the name table match.
         int format = input.readByte();
         // One byte between the format and the part is read and discarded.
         input.readByte();
         // readChar gives an unsigned 16-bit value, from 0 to 65535.
         int part = input.readChar();
         int dataOffset = input.readInt();
         int extra = input.readInt();
         this.entries[offset + 0] = format;
         this.entries[offset + 1] = part;
         this.entries[offset + 2] = dataOffset;
         this.entries[offset + 3] = extra;
         offset += 4;
      }

   }

   private static IntHashMap getFormatNames() {
      if(formatNames == null) {
         formatNames = new IntHashMap(128);
         formatNames.put(0, "mid");
         formatNames.put(1, "wav");
         formatNames.put(2, "mp3");
         formatNames.put(3, "amr");
         formatNames.put(4, "aac");
         formatNames.put(5, "au");
         formatNames.put(6, "qcp");
         formatNames.put(7, "ott");
         formatNames.put(8, "jts");
         formatNames.put(9, "imy");
         formatNames.put(10, "mmf");
         formatNames.put(11, "cmx");
         formatNames.put(12, "adp");
         formatNames.put(14, "3gp");
         formatNames.put(15, "3g2");
         formatNames.put(16, "263");
         formatNames.put(17, "264");
         formatNames.put(18, "mpg");
         formatNames.put(19, "mp4");
         formatNames.put(20, "rv");
         formatNames.put(21, "wmv");
         formatNames.put(22, "mov");
         formatNames.put(23, "wbxml");
         formatNames.put(24, "gif");
         formatNames.put(25, "caf");
         formatNames.put(26, "ogg");
         formatNames.put(27, "wma");
         formatNames.put(28, "m4a");
         formatNames.put(-1, "rp");
         formatNames.put(-3, "png");
         formatNames.put(-4, "jpg");
         formatNames.put(-6, "utf");
         formatNames.put(-7, "txt");
         formatNames.put(-12, "rp");
      }

      return formatNames;
   }

   // Each entry takes four ints; the low ten bits of the id select it.
   private int entryOffset(int id) {
      return (id & 1023) << 2;
   }

   /**
    * Example: id 1027 keeps 3, so its offset is read from index 14. An id whose low ten bits reach
    * entryCount or more throws ArrayIndexOutOfBoundsException.
    */
   public int getOffset(int id) {
      return this.entries[this.entryOffset(id) + 2];
   }

   public int getPart(int id) {
      return this.entries[this.entryOffset(id) + 1];
   }

   public int getFormat(int id) {
      return this.entries[this.entryOffset(id) + 0];
   }

   public String getFormatName(int id) {
      int format = this.getFormat(id);
      String name = (String)getFormatNames().get(format);
      // Codes missing from the table, such as 13, fall back to "rp".
      if(name == null) {
         name = "rp";
      }

      return name;
   }
}
