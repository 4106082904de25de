/*
 * Holds one key's code and its press, release and fire flags as public fields, with no behaviour
 * of its own.
 */
package unnamed;

class KeyState
{
    public byte code;
    public boolean releasePending;
    public boolean fired;
    public boolean[] heldBy;
    public boolean pressed;

}
