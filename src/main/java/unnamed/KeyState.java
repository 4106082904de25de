package unnamed;

/**
 * Plain holder for one key's state.
 */
class KeyState
{
    public byte code;
    public boolean repeat;
    public boolean consumed;
    public boolean[] modifiers;
    public boolean pressed;

}
