/*
 * Abstract Displayable whose subclasses supply show and hide.
 */
package unnamed;

public abstract class Popup extends Displayable
{
  public abstract void show();

  public abstract void hide();
}
