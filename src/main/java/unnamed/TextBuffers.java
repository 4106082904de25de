/*
 * A resource pack that publishes its latest instance statically and drops both buffers on unload.
 */
package unnamed;

public class TextBuffers extends ResourcePack 
{
  private char[] charBuffer;
  private byte[] byteBuffer;
  static public TextBuffers instance;

  public TextBuffers()
  {
    instance = this;
  }

  @Override
  void onUnload()
  {
    charBuffer = null;
    byteBuffer = null;
  }



}
