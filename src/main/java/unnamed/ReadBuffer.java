package unnamed;

public class ReadBuffer {
   public int startIndex;
   public int endIndex;
   public int position;
   public int frameIndex;
   public int hitCount;
   public int flags;
   public byte[] data;
   final ItemMenu owner;

   public ReadBuffer(ItemMenu owner) {
      this.owner = owner;
      this.data = null;
      this.reset();
   }

   /**
    * Index fields use -1 to mean unset, while position and counters restart at 0.
    */
   public void reset() {
      if(this.data != null) {
         this.data = null;
      }

      this.position = 0;
      this.frameIndex = -1;
      this.startIndex = -1;
      this.endIndex = -1;
      this.hitCount = 0;
      this.flags = 0;
   }
}
