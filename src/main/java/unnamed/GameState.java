package unnamed;

/**
 * One actor's state: three rectangles created in the constructor (position, a second size and
 * the per-frame movement), plus counters held in bytes.
 */
public class GameState 
{
	
	GameState() {
		bounds = new Bounds();
		cameraPosition = new Bounds();
		movement = new Bounds();
	}
	
	public boolean dead;
	public byte kind;
	public byte health;
	public byte hitPoints;
	public boolean active;
	public byte nextAnim;	
	public byte frame;
	public boolean flipped;
	public long[] cooldowns;
	public Bounds bounds;
	public Bounds cameraPosition;
	public Bounds movement;
	public byte anim;
}
