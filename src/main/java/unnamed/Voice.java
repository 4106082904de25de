package unnamed;

public class Voice {
   public byte pan;
   public boolean looping;
   public int lengthSamples;
   public int phase;
   public byte volume;
   public byte mode;
   public Bounds envelopeA;
   public Bounds envelopeB;

   /**
    * Both envelopes start allocated; release clears them and the voice should not be used
    * afterward.
    */
   public Voice() {
      super();
      this.envelopeA = new Bounds();
      this.envelopeB = new Bounds();
   }

   public void release() {
      this.envelopeA = null;
      this.envelopeB = null;
   }
}
