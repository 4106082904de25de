package unnamed;

/**
 * One screen of an ItemMenu: selection, item count, title and hint labels with their widths,
 * soft-key labels, and the default and parent screens.
 */
public class DecodeState
{
    public byte[] customTitle;
    public int selected;
    public int itemCount;
    public int defaultTarget;
    public int parentScreen;
    public int titleLabel;
    public int titleWidth;
    public int hintLabel;

    public int hintWidth;
    public int rightKey;
    public int leftKey;

    final ItemMenu parent;

    public DecodeState(ItemMenu parent)
    {
        this.parent = parent;
        reset();
    }

    public void reset()
    {
        customTitle = null;
        selected = 0;
        itemCount = 0;
        // -1 marks an unset target, parent, label or soft key.
        defaultTarget = -1;
        parentScreen = -1;
        titleLabel = -1;
        titleWidth = 0;
        hintLabel = -1;
        hintWidth = 0;
        rightKey = -1;
        leftKey = -1;
    }
}
