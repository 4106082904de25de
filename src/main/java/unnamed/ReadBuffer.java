package unnamed;

/**
 * One item of an ItemMenu: its label, measured width, target screen and position.
 */
public class ReadBuffer {
   public int target;
   public int endIndex;
   public int textWidth;
   public int labelIndex;
   public int x;
   public int y;
   public byte[] customText;
   final ItemMenu owner;

   public ReadBuffer(ItemMenu owner) {
      this.owner = owner;
      this.customText = null;
      this.reset();
   }

   /**
    * Index fields use -1 to mean unset, while the width and position restart at 0.
    */
   public void reset() {
      if(this.customText != null) {
         this.customText = null;
      }

      this.textWidth = 0;
      this.labelIndex = -1;
      this.target = -1;
      this.endIndex = -1;
      this.x = 0;
      this.y = 0;
   }
}
