/*
 * Holds one scene's options with their defaults; copyFrom overwrites all six fields from another
 * Settings.
 */
package unnamed;

public class Settings {
   public long delay = 10;
   public boolean repeat = false;
   public boolean notifyTransitions = true;
   public boolean resumeTimer = true;
   public boolean destroyOnLeave = false;
   public boolean resetOnEnter = true;

   
   /**
    * All fields are primitives, so later changes to other do not show up here.
    */
   void copyFrom(Settings other) {
      this.delay = other.delay;
      this.repeat = other.repeat;
      this.notifyTransitions = other.notifyTransitions;
      this.resumeTimer = other.resumeTimer;
      this.destroyOnLeave = other.destroyOnLeave;
      this.resetOnEnter = other.resetOnEnter;
   }
}
