package unnamed;

/**
 * Subclasses define how they appear and disappear.
 */
public abstract class Popup extends Widget2
{
  public abstract void show();

  public abstract void hide();
}
