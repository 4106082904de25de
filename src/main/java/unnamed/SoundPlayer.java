package unnamed;

/**
 * The game's sound items: each slot holds one player loaded from a resource, with its loop count.
 * Item 0 is the menu music; the others are effects played once.
 */
public class SoundPlayer
{
	private final Player[] players;
	private final int[] loops;
	private boolean enabled = true;

	public SoundPlayer(GameCanvas canvas, int count)
	{
		players = new Player[count];
		loops = new int[count];
		// Registers itself on the canvas, so building another SoundPlayer replaces this one there.
		canvas.soundPlayer = this;
	}

	public boolean hasItem(int item)
	{
		return players[item] != null;
	}

	/**
	 * Loads resource resId into slot item. Entries a pack keeps as files are opened as raw resources
	 * by name; the others are copied out through a stream at once, as the cache is cleared after.
	 */
	public void setItem(int item, int resId, int loopCount, int priority)
	{
		String name = ResourceStore.getName(resId);
		if(name != null)
			players[item] = PlayerFactory.createPlayerFromLocator(name);
		else
			players[item] = PlayerFactory.createPlayerFromStream(ResourceStore.openStream(resId), "audio/x-wav");
		loops[item] = loopCount;
	}

	public boolean isPlaying(int item)
	{
		// An empty slot never counts as playing; a loaded one counts only in state 400.
		return players[item] != null && players[item].getState() == 400;
	}

	/** Stops item, or every item for -1. */
	public void stop(int item)
	{
		// With -1 every slot is checked; an item past the end matches no slot and stops nothing.
		for(int i = 0; i < players.length; i++)
			if((item == -1 || item == i) && isPlaying(i))
				players[i].stop();
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/** Plays item, stopping it first if it still plays. */
	public void play(int channel, int item)
	{
		// The channel argument is unused; while disabled nothing starts, but items already playing
		// go on.
		if(!enabled || players[item] == null)
			return;
		stop(item);
		players[item].setLoopCount(loops[item]);
		players[item].start();
	}

	public void run()
	{
	}

	public void shutdown()
	{
		for(int i = 0; i < players.length; i++)
			if(players[i] != null)
			{
				players[i].close();
				// A nulled slot makes hasItem false and play return at once until setItem loads it
				// again.
				players[i] = null;
			}
		// Runs only after every player has been closed.
		MediaCache.clearCache();
	}
}
