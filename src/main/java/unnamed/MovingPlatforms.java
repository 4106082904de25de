/*
 * Holds the moving platforms of the current level. loadLevel builds and places them from
 * GameCore.levelIndex, and updatePlatforms moves each one back and forth between its limits on
 * each call. checkCollisions lands the player on them and flags which one carries the player, and
 * draw renders them all with one shared sprite. Player state in game.world.state is shared: a
 * platform's ridden flag, set in checkCollisions, makes later updatePlatforms calls add its step
 * to the player's frameMove. init must run before draw, and release frees the sprite and
 * platforms.
 */
package unnamed;

public class MovingPlatforms {
	PlatformMover[] platforms;
	/**
	 * Static, so shared by all instances; written only by isRiding, with the index of the first
	 * ridden platform found scanning from the top of the array.
	 */
	static int riddenIndex;
	/**
	 * Every configured platform gets this 64 by 32 size; platformCount bounds every loop over the
	 * array.
	 */
	int platformCount=0, platformWidth=64, platformHeight=32;
	BitmapHolder sprite;
	boolean riding;
	GameCore game;

	public MovingPlatforms(GameCore game) {
		this.game = game;
	}
	
	public void loadLevel() {
		// Levels outside the listed cases match no branch, so the array and count from the
		// previous call are kept (null and 0 if none ran). Each platform is reset before configure
		// gives it its level-specific values.
		switch (GameCore.levelIndex) {
		case 1:
		case 3:
		case 8:
			platformCount=2;
			platforms = new PlatformMover[platformCount];
			for(int i=0;i<platformCount;i++) {
				platforms[i] = new PlatformMover();
				platforms[i].reset();
			}
			platforms[0].configure(671, 688, 671, 512, platformWidth, platformHeight, (byte)3, (byte)3, (byte)30);
			platforms[1].configure(671, 160, 671, 368, platformWidth, platformHeight, (byte)3, (byte)2, (byte)30);
			riding = false;
			break;
		case 4:
		case 6:
			platformCount=2;
			platforms = new PlatformMover[platformCount];
			for(int i=0;i<platformCount;i++) {
				platforms[i] = new PlatformMover();
				platforms[i].reset();
			}
			platforms[0].configure(448, 832, 448, 752, platformWidth, platformHeight, (byte)2, (byte)3, (byte)15);
			platforms[1].configure(352, 672, 352, 752, platformWidth, platformHeight, (byte)3, (byte)2, (byte)15);
			riding = false;
			break;
		case 5:
		case 7:
		case 9:
			platformCount=3;
			platforms = new PlatformMover[platformCount];
			for(int i=0;i<platformCount;i++) {
				platforms[i] = new PlatformMover();
				platforms[i].reset();
			}
			platforms[0].configure(512, 653, 512, 382, platformWidth, platformHeight, (byte)2, (byte)3, (byte)40);
			platforms[1].configure(752, 862, 752, 689, platformWidth, platformHeight, (byte)2, (byte)3, (byte)25);
			platforms[2].configure(752, 461, 752, 296, platformWidth, platformHeight, (byte)2, (byte)3, (byte)25);
			riding = false;
			break;
		}
	}
	
	/**
	 * The sprite is created here and drawn for every platform, so this must run before draw.
	 */
	public void init() {
		this.sprite = new BitmapHolder();
		this.sprite.load(6151, null);
		loadLevel();
	}
	
	public void updatePlatforms() {
		// directions 0/1 move along x, 2/3 along y; a ridden platform carries the player with it
		for(int i=platformCount-1;i>=0;i--)
		{
			PlatformMover platform = platforms[i];
			// For kind 0 the x path runs from startX up to endX; for any other kind the limits
			// swap, so moving +x stops at startX and moving -x at endX. A step is taken only if it
			// stays within the limit; otherwise the direction flips and the platform does not move
			// on that call. Example: x 100, speed 3, endX 104 moves to 103, then 106 exceeds 104,
			// so it turns, waits one call and stops 1 short of the limit.
			if(platform.direction==0)
			{
				if(platform.kind==0)
					if((platform.bounds.x + platform.platformSpeed)<=platform.endX)
					{
						platform.bounds.x+=platform.platformSpeed;
						if(platform.ridden) {
							game.world.state.frameMove.x += platform.platformSpeed;
						}
					}
					else {
						platform.direction=1;
					}
				else
					if((platform.bounds.x + platform.platformSpeed)<=platform.startX)
					{
						platform.bounds.x+=platform.platformSpeed;
						if(platform.ridden) {
							game.world.state.frameMove.x += platform.platformSpeed;
						}
					}
					else {
						platform.direction=1;
					}
			}
			else if(platform.direction==1)
			{
				if(platform.kind==0)
					if((platform.bounds.x-platform.platformSpeed)>=platform.startX)
					{
						platform.bounds.x-=platform.platformSpeed;
						if(platform.ridden) {
							game.world.state.frameMove.x -= platform.platformSpeed;
						}
					}
					else {
						platform.direction=0;
					}
				else
					if((platform.bounds.x-platform.platformSpeed)>=platform.endX)
					{
						platform.bounds.x-=platform.platformSpeed;
						if(platform.ridden) {
							game.world.state.frameMove.x -= platform.platformSpeed;
						}
					}
					else {
						platform.direction=0;
					}
			}
			else if(platform.direction==3)
			{
				if(platform.kind==2)
					if((platform.bounds.y + platform.platformSpeed)<=platform.endY)
					{
						platform.bounds.y+=platform.platformSpeed;
						if(platform.ridden) {
							game.world.state.frameMove.y += platform.platformSpeed;
						}
					}
					else {
						platform.direction=2;
					}
				else
					if((platform.bounds.y + platform.platformSpeed)<=platform.startY)
					{
						platform.bounds.y+=platform.platformSpeed;
						if(platform.ridden) {
							game.world.state.frameMove.y += platform.platformSpeed;
						}
					}
					else {
						platform.direction=2;
					}
			}
			else if(platform.direction==2)
			{
				if(platform.kind==2)
					if((platform.bounds.y-platform.platformSpeed)>=platform.startY)
					{
						platform.bounds.y-=platform.platformSpeed;
						if(platform.ridden) {
							game.world.state.frameMove.y -= platform.platformSpeed;
						}
					}
					else {
						platform.direction=3;
					}
				else
					if((platform.bounds.y-platform.platformSpeed)>=platform.endY)
					{
						platform.bounds.y-=platform.platformSpeed;
						if(platform.ridden) {
							game.world.state.frameMove.y -= platform.platformSpeed;
						}
					}
					else {
						platform.direction=3;
					}
			}
			platforms[i]=platform;
		}
	}
	
	public void checkCollisions() {
		Bounds rect = new Bounds();
		// Both facing branches compute the same x, so the box is the player's bounds shifted by
		// this frame's pending move and sized by frameMove.
		if(game.world.state.facing==1) {
			rect.x = game.world.state.bounds.x+game.world.state.frameMove.x;
		}
		else {
			rect.x = game.world.state.bounds.x+game.world.state.frameMove.x;
		}
		rect.y = game.world.state.bounds.y+game.world.state.frameMove.y;
		rect.width = game.world.state.frameMove.width;
		rect.height = game.world.state.frameMove.height;
		// In state 8 the hit box shrinks to a 2-pixel-wide strip taken from the animation frame
		// point, mirrored by bounds.width when facing is not 0.
		if(game.world.state.animation == 8) {
			game.point = game.world.animations.getAnchor(8, game.world.state.frame);
			if(game.world.state.facing==0) {
				rect.x = game.world.state.bounds.x + game.point.x;
				rect.width = 2;
			}
			else {
				rect.x = game.world.state.bounds.x + game.world.state.bounds.width - game.point.x;
				rect.width = 2;
			}
			rect.height = game.world.state.frameMove.height;
			rect.y = game.world.state.bounds.y+game.world.state.frameMove.y;
		}
		for(int i=platformCount-1;i>=0;i--)
		{
			PlatformMover platform = platforms[i];
			platform.hitBox.x = platform.bounds.x;
			// The hit box sits one tile height below the platform's drawn top.
			platform.hitBox.y = platform.bounds.y + LevelMap.TILE_HEIGHT;
			// Only bits 2 and 0x10 of the returned side mask are read below.
			int side = game.getCollisionSide(rect, platform.hitBox);
			if((side & 2)==2)
			{
				// Only these animations snap the player: bounds.y is set so the player's bottom
				// meets the hit box top (hitBox.y 432 with height 48 gives 384), and the pending
				// vertical move is dropped. Animation 1 keeps its animation; the others switch to
				// animation 0 at the current frame's offset.
				if(game.world.state.animation==3
						|| game.world.state.animation==5
						|| game.world.state.animation==7
						|| game.world.state.animation==1) {
					game.world.state.bounds.y = platform.hitBox.y-game.world.state.frameMove.height;
					game.world.state.frameMove.y = 0;
					if (game.world.state.animation != 1) {
						game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
						game.setPlayerAnimation(0, 0, game.point);
					}
				}
				// ridden marks the platform as carrying the player; updatePlatforms then adds each step of
				// this platform to the player's frameMove so the player moves with it.
				platform.ridden = true;
			}
			// The 0x10 bit lands the player only when bit 2 is clear and the animation is 3, 5 or
			// 7. With 0x10 alone in any other animation, ridden keeps its value from before.
			if(((side & 0x10)==16) && 
					((side & 2)!=2) &&
					(game.world.state.animation==3
						|| game.world.state.animation==5
						|| game.world.state.animation==7))
			{
				game.world.state.bounds.y = platform.hitBox.y-game.world.state.frameMove.height;
				game.world.state.frameMove.y = 0;
				game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
				game.setPlayerAnimation(0, 0, game.point);
				platform.ridden = true;
			}
			// With neither bit set, the platform stops carrying the player.
			if(((side & 2)!=2) &&
					((side & 0x10)!=16)) {
				platform.ridden = false;
			}
			platforms[i]=platform;
		}
		// Recomputed after every platform is checked, so it reflects this call's flags.
		riding = isRiding();
	}
	
	/**
	 * Scans from the last platform down, so when several are ridden riddenIndex holds the highest
	 * index.
	 */
	public boolean isRiding() {
		// The local shadows the field; checkCollisions copies the result into it. When no platform
		// is ridden, riddenIndex keeps its last value.
		boolean riding = false;
		for(int i=platformCount-1;i>=0;i--)
		{
			if(platforms[i].ridden) {
				riddenIndex = i;
				riding = true;
				break;
			}
		}
		return riding;
	}
	
	public void draw(Graphics g) {
		for(int i=platformCount-1;i>=0;i--)
		{
			// The screen position is the world position minus GameCore's scroll offsets.
			GameCore.renderer.drawImage(g, sprite, 
					platforms[i].bounds.x - GameCore.scrollOffsetX, 
					platforms[i].bounds.y - GameCore.scrollOffsetY, 
					0, 
					0, 
					platforms[i].bounds.width, 
					platforms[i].bounds.height, 
					0, 
					1);
		}
	}
	
	/**
	 * Platforms are released in ascending order and their slots nulled before the array is
	 * dropped; platformCount is not changed here.
	 */
	public void release() {
		if(sprite!=null) {
			sprite.destroy();
			sprite = null;
		}
		if(platforms!=null)
		{
			for(int i=0; i<platformCount; i++)
			{
				platforms[i].release();
				platforms[i]=null;
			}
			platforms=null;
		}
	}
	
	public void reset() {
		// Resets only each platform and the riding flag; configure is not called again and
		// riddenIndex is left untouched.
		for(int i=0; i<platformCount; i++)
		{
			platforms[i].reset();
		}
        this.riding = false;
	}
}
