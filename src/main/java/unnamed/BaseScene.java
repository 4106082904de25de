/*
 * Base for scenes: subclasses override the empty lifecycle, drawing and key hooks, and request
 * scene changes through the static root, which every scene shares, as it shares userData.
 */
package unnamed;

public abstract class BaseScene {
   static SlotManager root;
   public static Object userData;
   int slotIndex = 0;
   int previousSlot = -1;
   boolean active = true;
   int heldKeys = 0;
   protected Settings config = new Settings();
   
   
   protected void activate(boolean resumed) {
   }

   
   protected void onEnter() {
   }

   
   protected Object getUserData() {
      return userData;
   }

   
   /**
    * Does nothing while no root is set; otherwise the slot and restart flag are handed to the root
    * as a pending change.
    */
   protected void changeScene(int slot, boolean restart) {
      if(root != null) {
         root.setPendingInternal(slot, restart);
      }

   }

   
   protected void onFocusChanged(boolean suspended) {
   }
   
   
   protected void onDraw(Graphics painter) {
   }

	
   public void destroy() {
   }   

   
   protected void onTick(Graphics painter) {
   }

   
   protected void onKeyDown(int key) {
   }

   
   protected void onKeyUp(int key) {
   }
}
