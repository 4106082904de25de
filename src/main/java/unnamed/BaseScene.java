package unnamed;

/**
 * Base class for scenes; every hook is empty, so subclasses override only the ones they need.
 */
public abstract class BaseScene {
   static SlotManager root;
   public static Object userData;
   int frame = 0;
   int lastFrame = -1;
   boolean active = true;
   int timer = 0;
   protected Settings config = new Settings();
   
   
   protected void setActive(boolean value) {
   }

   
   protected void onEnter() {
   }

   
   protected Object getUserData() {
      return userData;
   }

   
   /**
    * Does nothing when there is no root.
    */
   protected void changeScene(int sound, boolean loop) {
      if(root != null) {
         root.setPendingInternal(sound, loop);
      }

   }

   
   protected void onFocusChanged(boolean focused) {
   }
   
   
   protected void onDraw(Graphics painter) {
   }

	
   public void destroy() {
   }   

   
   protected void onKey(Graphics painter) {
   }

   
   protected void onTimer(int time) {
   }

   
   protected void onKeyPressed(int key) {
   }
}
