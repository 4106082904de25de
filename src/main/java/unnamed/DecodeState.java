package unnamed;

/**
 * Cursor state for walking a byte buffer tied to an ItemMenu.
 */
public class DecodeState
{
    public byte[] buffer;
    public int offset;
    public int length;
    public int lastToken;
    public int lastRun;
    public int lastCommand;
    public int flags;
    public int lineEnd;

    public int state;
    public int pendingCode;
    public int pendingArg;

    final ItemMenu parent;

    public DecodeState(ItemMenu parent)
    {
        this.parent = parent;
        reset();
    }

    public void reset()
    {
        buffer = null;
        offset = 0;
        length = 0;
        // -1 marks that no token, run, command or line end has been seen yet.
        lastToken = -1;
        lastRun = -1;
        lastCommand = -1;
        flags = 0;
        lineEnd = -1;
        state = 0;
        pendingCode = -1;
        pendingArg = -1;
    }
}
