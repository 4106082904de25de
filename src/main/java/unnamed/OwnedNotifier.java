/*
 * Concrete NamedNotifier that keeps the owning player in its own owner field, which hides the
 * inherited one.
 */
package unnamed;

class OwnedNotifier extends NamedNotifier
{
    OwnedNotifier(AudioPlayer owner, String name)
    {
        super(owner, name);
        this.owner = owner;
    }

    final AudioPlayer owner;
}
