package unnamed;

/**
 * Keeps its own typed reference to the owner, separate from the one in the base class.
 */
class OwnedNotifier extends NamedNotifier
{
    OwnedNotifier(AudioPlayer p_owner, String p_name)
    {
        super(p_owner, p_name);
        this.owner = p_owner;
    }

    final AudioPlayer owner;
}
