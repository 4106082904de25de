package unnamed;

/**
 * Per-game player state: three position rectangles created in the constructor, plus counters held
 * in bytes.
 */
public class GameState 
{
	
	GameState() {
		playerPosition = new Bounds();
		cameraPosition = new Bounds();
		targetPosition = new Bounds();
	}
	
	public boolean isPaused;
	public byte lives;
	public byte health;
	public byte score;
	public boolean hasKey;
	public byte stage;	
	public byte level;
	public boolean isAlive;
	public long[] unlockedItems;
	public Bounds playerPosition;
	public Bounds cameraPosition;
	public Bounds targetPosition;
	public byte energy;
}
