package unnamed;

/**
 * Abstract base class for sprites.
 */
public abstract class SpriteBase {

    /**
     * Protected constructor; only subclasses are instantiated.
     */
    protected SpriteBase() {}
}
