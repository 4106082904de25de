package unnamed;

/**
 * One step of a level's sequence: its position, the label indexes of its messages, the item it
 * needs, its sprite and its state (0 waiting for the item, 1 not yet met, 2 inactive); all values
 * are narrowed to short or byte.
 */
public class CellRect
{

    /**
     * Inputs outside the short range wrap silently when cast.
     */
    public void set(int x, int y, int introMessage, int doneMessage, 
            int missingMessage, int requiredItem, byte spriteIndex, byte state, int flags)
    {
        this.x = (short) x;
        this.y = (short) y;
        this.introMessage = (short) introMessage;
        this.doneMessage = (short) doneMessage;
        this.missingMessage = (short) missingMessage;
        this.requiredItem = (short) requiredItem;
        this.spriteIndex = spriteIndex;
        this.state = state;
        this.flags = (short) flags;
    }

    short x;
    short y;
    short introMessage;
    short doneMessage;
    short missingMessage;
    short requiredItem;
    short flags;
    byte spriteIndex;
    byte state;

    
}
