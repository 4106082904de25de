package unnamed;

/**
 * Per-scene settings; copyFrom overwrites every field with the other instance's value.
 */
public class Settings {
   public long delay = 10;
   public boolean muted = false;
   public boolean enabled = true;
   public boolean loop = true;
   public boolean paused = false;
   public boolean visible = true;

   
   void copyFrom(Settings other) {
      this.delay = other.delay;
      this.muted = other.muted;
      this.enabled = other.enabled;
      this.loop = other.loop;
      this.paused = other.paused;
      this.visible = other.visible;
   }
}
