package unnamed;

/**
 * Owns the per-level actors and their two sprite sheets. Index 0 of sprites drives actors whose
 * lives byte is 0, index 1 those whose lives byte is 1, so the lives byte doubles as a sheet
 * selector and must stay 0 or 1.
 */
public class ActorManager {
	/**
	 * Subtracted from an actor's health when its state-2 animation finishes in advanceFrame; set
	 * to 100 by every stage in loadStage.
	 */
	public static int playerDamage = 0;
	/**
	 * Subtracted from an actor's score when its state-3 animation finishes in updateEvents.
	 * Nothing here assigns it, so it stays 0 unless set elsewhere.
	 */
	public static int enemyDamage = 0;
	/**
	 * Counts finished state-6 animations, shared across all actors rather than kept per actor. It
	 * is reset to 0 whenever it reaches hitsToTrigger.
	 */
	public static int hitCount = 0;
	public static int hitsToTrigger = 0;
	public static int respawnTime = 0;
	int actorCount;
	public GameState[] actors;
	/**
	 * Each actor record is 26 bytes: 4 shorts, 7 bytes, 5 skipped, 2 shorts, 1 byte, 1 skipped.
	 * readActors must consume exactly that much per record.
	 */
	DataReader stream = new DataReader();
	GameCore game;
	public TileMap3[] sprites;

	public ActorManager(GameCore game) {
		this.game = game;
		this.sprites = new TileMap3[2];
	}

	// Recolours the second sprite sheet for stages 5, 7 and 9.
	private void applyPalette(byte stage) {
		// Each entry is a 24-bit RGB value matched byte by byte against the resource. Entries pair
		// by index with the target colours in applyPalette.
		int[] fromColors = new int[] { 330538, 921658, 2238296, 3949166 };
		byte[] raw = ResourceStore.readResource(9218);
		byte[] palette = null;
		int skip;
		switch(stage) {
		case 5:
		case 7:
		case 9:
			palette = replacePalette(
					fromColors,
					new int[] { 6171, 6706, 2111558, 3754849 },
					raw);
			skip = 0;
			break;
		default:
			skip = 1;
			break;
		}

		// Only stages 5, 7 and 9 reach this point with a palette. For those stages loadStage has
		// already filled sprites[1], so the dereference below relies on loadStage running first.
		if(skip == 0) {
			// The checksum is written after the colour bytes change. Reversing the order would
			// leave a checksum for the unmodified data.
			GameCanvas.writeChecksum(palette);
			BitmapHolder[] images = new BitmapHolder[1];
			// The sheet's image array is replaced with a single recoloured image.
			sprites[1].sprites = images;
			sprites[1].sprites[0] = new BitmapHolder();
			sprites[1].sprites[0].image = ResourceStore.loadImage(9218,
					palette);
		}
	}

	/**
	 * Scans data in steps of 3 bytes from offset 0 and rewrites any triple that equals one of
	 * fromColors with the toColors entry at the same index. Only the first matching colour is
	 * applied to each triple. The array is changed in place and also returned. toColors must be at
	 * least as long as fromColors wherever a match can occur.
	 */
	public byte[] replacePalette(int[] fromColors, int[] toColors, byte[] data) {
		System.out.println("changePalet  " + toColors.length);
		boolean foundMatch = false;
		int i = 0;
		// Stops 4 bytes before the end, so the last triple checked starts below length - 4 and i +
		// 2 stays in bounds. Colours in the final few bytes are never rewritten. Because the step
		// is 3, any colour not aligned to a multiple of 3 from the start is missed. If data is
		// shorter than 5 bytes the loop does not run.
		int j = data.length - 4;

		while (i < j) {
			int colorCount = fromColors.length;
			int colorIndex = 0;

			while (colorIndex < colorCount) {
				int fromColor = fromColors[colorIndex];
				// Compares the red, green and blue bytes in that order. For example, 0x0A1B2C must
				// match data[i]=0x0A, data[i+1]=0x1B and data[i+2]=0x2C.
				if ((byte) ((fromColor & 16711680) >> 16) != data[i]
						|| (byte) ((fromColor & '\uff00') >> 8) != data[i + 1]
						|| (byte) ((fromColor & 255) >> 0) != data[i + 2]) {
					++colorIndex;
					continue;
				}

				int toColor = toColors[colorIndex];
				data[i] = (byte) ((toColor & 16711680) >> 16);
				data[i + 1] = (byte) ((toColor & '\uff00') >> 8);
				data[i + 2] = (byte) ((toColor & 255) >> 0);
				System.out.print(new StringBuilder(String.valueOf(colorIndex))
						.append(" , ").toString());
				foundMatch = true;
				break;
			}

			if (!foundMatch)
				System.out.print("-no-");
			i += 3;
			// Reset for each triple so one match does not stop "-no-" from being reported for
			// later triples.
			foundMatch = false;
		}

		System.out.println("");
		return data;
	}

	/**
	 * Reads actorCount records from the shared stream after getSize positions it on resourceId.
	 * Any previous actors array is replaced without being cleared.
	 */
	public void readActors(int resourceId) {
		ResourceStore.getSize(resourceId);
		// A count of 0 gives an empty array. A negative count makes the array allocation throw.
		this.actorCount = stream.readShort();
		this.actors = new GameState[actorCount];
		int i = 0;
		for(;;) {
			if(i < actorCount) {
				this.actors[i] = new GameState();
				this.actors[i].playerPosition.x = stream.readShort();
				this.actors[i].playerPosition.y = stream.readShort();
				this.actors[i].playerPosition.width = stream.readShort();
				this.actors[i].playerPosition.height = stream.readShort();
				this.actors[i].lives = stream.readByte();
				this.actors[i].health = stream.readByte();
				this.actors[i].energy = stream.readByte();
				byte aliveFlag = stream.readByte();
				this.actors[i].isAlive = aliveFlag == 1;
				this.actors[i].level = stream.readByte();
				byte pausedFlag = stream.readByte();
				this.actors[i].isPaused = pausedFlag == 1;
				// This value is overwritten with 100 or a per-mode override a few lines later.
				this.actors[i].score = stream.readByte();
				stream.skip(5L);
				this.actors[i].cameraPosition.width = stream.readShort();
				this.actors[i].cameraPosition.height = stream.readShort();
				byte keyFlag = stream.readByte();
				this.actors[i].hasKey = keyFlag == 1;
				stream.skip(1L);
				// The length of cooldown depends on kind. Kind 0 gets one slot and kind 1 gets
				// two, because updateEvents also uses cooldown[1]. Any other kind gets none, and
				// update's write to cooldown[0] would then go out of bounds.
				int cooldownCount;
				this.actors[i].score = 100;
				if(this.actors[i].lives == 0) {
					cooldownCount = 1;
				} else if(this.actors[i].lives == 1) {
					if(GameCore.menuMode == 2) {
						this.actors[i].score = 20;
					}

					if(GameCore.menuMode == 5 || GameCore.menuMode == 7 || GameCore.menuMode == 9) {
						this.actors[i].score = 40;
					}
					cooldownCount = 2;
				} else {
					cooldownCount = 0;
				}

				long[] cooldowns = new long[cooldownCount];
				this.actors[i].unlockedItems = cooldowns;
				// The stored energy is also the initial pending state that advanceFrame falls back
				// on.
				this.actors[i].stage = this.actors[i].energy;
				// The short cast does not limit the count, because actorCount comes from a short.
				i = (short)(i + 1);
				continue;
			}

			return;
		}
	}

	/**
	 * Releases and unloads both sheets and clears each slot, so a later loadStage has to build
	 * them again.
	 */
	public void disposeSprites() {
		for(int i = 0; i < 2; ++i) {
			if(this.sprites[i] != null) {
				this.sprites[i].releaseSprites();
				this.sprites[i].unload();
				this.sprites[i] = null;
			}
		}

	}

	/**
	 * Each actors[i] is dereferenced before the null test below. Calling this twice, or with
	 * actorCount larger than the array, throws instead of skipping.
	 */
	public void clearActors() {
		for(int i = 0; i < this.actorCount; i = (short)(i + 1)) {
			if(this.actors[i].playerPosition != null) {
				this.actors[i].playerPosition = null;
			}

			if(this.actors[i].cameraPosition != null) {
				this.actors[i].cameraPosition = null;
			}

			if(this.actors[i].targetPosition != null) {
				this.actors[i].targetPosition = null;
			}

			if(this.actors[i] != null) {
				this.actors[i] = null;
			}
		}

		// actorCount is left unchanged. update and drawActors must not run again until readActors
		// has filled actors.
		if(this.actors != null) {
			this.actors = null;
		}

	}

	/**
	 * Every listed stage loads the same kind-0 sheet. Stages 5, 7 and 9 also load sheet 1 and
	 * reset the shared hit counter. Any other stage leaves the sprite slots unchanged.
	 */
	public void loadStage(byte stage) {
		switch(stage) {
		case 0:
		case 2:
			this.sprites[0] = new TileMap3(this.game);
			this.sprites[0].loadLevel(7168, 7169, 1);
			playerDamage = 100;
			break;
		case 1:
		case 3:
		case 8:
			this.sprites[0] = new TileMap3(this.game);
			this.sprites[0].loadLevel(7168, 7169, 1);
			playerDamage = 100;
			break;
		case 4:
		case 6:
			this.sprites[0] = new TileMap3(this.game);
			this.sprites[0].loadLevel(7168, 7169, 1);
			playerDamage = 100;
			break;
		case 5:
		case 7:
		case 9:
			this.sprites[0] = new TileMap3(this.game);
			this.sprites[0].loadLevel(7168, 7169, 1);
			playerDamage = 100;
			this.sprites[1] = new TileMap3(this.game);
			this.sprites[1].loadLevel(9216, 9218, 1);
			hitCount = 0;
			hitsToTrigger = 3;
			respawnTime = 6000;
			break;
		default:
			break;
		}

		// Runs for every stage, but only does anything for 5, 7 and 9.
		this.applyPalette(stage);
	}

	/**
	 * Per-frame state machine for kind-0 actors. energy is the current animation, level is the
	 * frame within it, and stage is the next animation to fall back to.
	 */
	public void advanceFrame(byte index) {
		byte kind = this.actors[index].lives;
		// State 0 is taken as "pick the pending state" before the switch. A stage value of 0 keeps
		// the actor idle.
		if(this.actors[index].energy == 0) {
			this.actors[index].energy = this.actors[index].stage;
		}

		switch(this.actors[index].energy) {
		case 0: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			// flags holds the frame count of the animation. Casting it to byte limits animations
			// to 127 frames.
			if(this.actors[index].level >= (byte) anim.flags) {
				this.actors[index].energy = 0;
				this.actors[index].level = 0;
			}
			break;
		}
		case 1: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				this.actors[index].energy = 1;
				// The state-1 loop restarts at frame 1, while updateEvents restarts it at frame 0.
				this.actors[index].level = 1;
			}
			break;
		}
		case 2: {
			byte frame = this.actors[index].energy;
			Block block = this.sprites[kind].levels[frame];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) block.flags) {
				this.game.point = this.sprites[kind].getOffset(this.actors[index].energy,
						this.actors[index].level - 1, 0, 0,
						this.actors[index].isAlive);
				this.game.moveItem(0, 0, this.game.point, 0, index);
				// A byte subtraction. With health 50 and playerDamage 100 the result is -50, which
				// goes to state 4 below. With health 0 the result wraps to -100.
				this.actors[index].health = (byte)(this.actors[index].health - playerDamage);
			}
			break;
		}
		case 3: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				this.actors[index].unlockedItems[0] = 1000L;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].energy,
						this.actors[index].level - 1, 0, 0,
						this.actors[index].isAlive);
				this.game.moveItem(0, 0, this.game.point, 0, index);
			}
			break;
		}
		case 4: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				this.actors[index].isPaused = true;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].energy,
						this.actors[index].level - 1, 0, 0,
						this.actors[index].isAlive);
				this.game.moveItem(0, 0, this.game.point, 0, index);
			}
			break;
		}
		default:
			break;
		}

		// Health below 0, left by a hit, forces the death animation once; 0 is a behaviour mode
		// of updateBehavior. The != 4 check stops the animation restarting every frame.
		if(this.actors[index].health < 0 && this.actors[index].energy != 4) {
			this.actors[index].energy = 4;
			this.actors[index].level = 0;
		}

		// The frame may have changed, so the movement vector is re-read.
		this.refreshFrame(index);
	}

	/**
	 * Sets horizontal speed only for the walking state of each kind: state 1 for kind 0 and state
	 * 5 for kind 1. It depends on refreshFrame having created targetPosition. isAlive picks the
	 * direction, with true meaning move left.
	 */
	public void updateSpeed(byte index) {
		if(this.actors[index].lives == 0) {
			switch(this.actors[index].energy) {
			case 1:
				if(this.actors[index].isAlive) {
					this.actors[index].targetPosition.x = -3;
					break;
				}

				this.actors[index].targetPosition.x = 3;
				break;
			default:
			}
		} else {
			switch(this.actors[index].energy) {
			case 5:
				if(this.actors[index].isAlive) {
					this.actors[index].targetPosition.x = -4;
					break;
				}

				this.actors[index].targetPosition.x = 4;
				break;
			default:
			}
		}

	}

	/**
	 * Sets hasKey when the player's vertical span covers the actor's top, and the floor row under
	 * the actor has solid bottom flags from the actor's column to the player's column with nothing
	 * of high-byte type 2 or 3 above it.
	 */
	public void checkGround(byte index) {
		int foot = this.actors[index].playerPosition.y;
		int headY = this.game.world.state.bounds.y;
		int bottomY = this.game.world.state.bounds.height +
				headY;

		if(foot >= headY && foot <= bottomY) {
			int row = (this.game.world.state.bounds.x +
					(this.game.world.state.bounds.width >> 1)) /
					TileMap2.TILE_WIDTH;

			// refY is the tile row just below the actor's feet. refY - 1 must be at least 0, so an
			// actor at the very top row would index out of range.
			int refY = (foot + this.actors[index].playerPosition.height) /
					TileMap2.TILE_HEIGHT;
			int col = (this.actors[index].playerPosition.x +
					(this.actors[index].playerPosition.width >> 1)) /
					TileMap2.TILE_WIDTH;
			// row and col are swapped so the loop below always walks from the larger column down
			// to the smaller one.
			if(row > col) {
				int i = col;
				col = row;
				row = i;
			}

			boolean clearPath = true;
			int i;
			for(i = col;; --i) {
				if(i < row) {
					clearPath = true;
					break;
				}

				byte groundFlags = TileMap2.getLowByte(TileMap2.tileData[refY][i]);
				byte aboveType = TileMap2.getHighByte(TileMap2.tileData[refY - 1][i])
						;
				if((groundFlags & TileMap2.FLAG_BOTTOM) == TileMap2.FLAG_BOTTOM) {
					if(aboveType == 2 || aboveType == 3) {
						clearPath = false;
						break;
					}
					continue;
				}

				clearPath = false;
				break;
			}

			if(clearPath) {
				this.actors[index].hasKey = true;
				return;
			} else {
				this.actors[index].hasKey = false;
				return;
			}
		} else {
			this.actors[index].hasKey = false;
		}
	}

	/**
	 * Copies the cell's movement vector for the current frame. isAlive mirrors it horizontally.
	 */
	public void refreshFrame(byte index) {
		this.actors[index].targetPosition = this.sprites[this.actors[index].lives]
				.getCellRect(this.actors[index].energy,
						(short)this.actors[index].level);
		if(this.actors[index].isAlive) {
			this.actors[index].targetPosition.x = -this.actors[index].targetPosition.x;
		}

	}

	/**
	 * True when the centres are at most two tiles apart horizontally and the vertical spans
	 * overlap. For example, with 16-pixel tiles a 32-pixel gap still counts as in range.
	 */
	public boolean isPlayerInRange(byte index) {
		int playerCenterX = this.game.world.state.bounds.x +
				(this.game.world.state.bounds.width >> 1);

		int actorCenterX = this.actors[index].playerPosition.x +
				(this.actors[index].playerPosition.width >> 1);

		// Both spans are 1 pixel wide at x 0, so intersects tests only vertical overlap.
		Bounds playerSpan = new Bounds();
		Bounds actorSpan = new Bounds();
		playerSpan.x = 0;
		playerSpan.y = (short)this.game.world.state.bounds.y;
		playerSpan.width = 1;
		playerSpan.height = (short)this.game.world.state.bounds.height;
		actorSpan.x = 0;
		actorSpan.y = (short)this.actors[index].playerPosition.y;
		actorSpan.width = 1;
		actorSpan.height = (short)this.actors[index].playerPosition.height;
		boolean overlapsVertically = GameCore.intersects(playerSpan, actorSpan);

		return Math.abs(playerCenterX - actorCenterX) <= TileMap2.TILE_WIDTH << 1 && overlapsVertically;
	}

	public void faceTowardPlayer(byte index) {
		int playerCenterX = this.game.world.state.bounds.x +
				(this.game.world.state.bounds.width >> 1);
		int actorCenterX = this.actors[index].playerPosition.x +
				(this.actors[index].playerPosition.width >> 1);
		// Only idle or walking states turn to face the player. Facing is left alone during attack
		// or death frames.
		if((this.actors[index].energy == 0 ||
				this.actors[index].energy == 1) &&
				this.actors[index].lives == 0 || (this.actors[index].energy == 0
				|| this.actors[index].energy == 5) &&
				this.actors[index].lives == 1) {
			if(playerCenterX > actorCenterX) {
				this.actors[index].isAlive = false;
				return;
			}

			this.actors[index].isAlive = true;
		}

	}

	/**
	 * Chooses the next state for kind-0 actors from the health byte, whether the path is clear,
	 * range and cooldown. Stage 3 is an attack, 1 is walk and 0 is idle.
	 */
	public void updateBehavior(byte index) {
		switch(this.actors[index].health) {
		case 0:
			if(this.actors[index].hasKey) {
				if(this.isPlayerInRange(index)) {
					if(this.actors[index].energy != 0 &&
							this.actors[index].energy != 1) {
						break;
					}

					this.faceTowardPlayer(index);
					if(this.actors[index].unlockedItems[0] <= 0L) {
						this.game.point = this.sprites[this.actors[index].lives]
								.getOffset(this.actors[index].energy,
										this.actors[index].level, 0, 0,
										this.actors[index].isAlive);
						this.game.moveItem(0, 0, this.game.point, 0, index);
						this.actors[index].stage = 3;
						break;
					}

					this.game.point = this.sprites[this.actors[index].lives]
							.getOffset(this.actors[index].energy,
									this.actors[index].level, 0, 0,
									this.actors[index].isAlive);
					this.game.moveItem(0, 0, this.game.point, 0, index);
					this.actors[index].stage = 0;
					break;
				}

				this.faceTowardPlayer(index);
				this.actors[index].stage = 1;
				break;
			}

			if(this.actors[index].energy != 0 &&
					this.actors[index].energy != 1) {
				break;
			}

			this.game.point = this.sprites[this.actors[index].lives].getOffset(
					this.actors[index].energy, this.actors[index].level, 0, 0,
					this.actors[index].isAlive);
			this.game.moveItem(0, 0, this.game.point, 0, index);
			this.actors[index].stage = 0;
			break;
		case 1:
			if(this.actors[index].hasKey) {
				if(this.isPlayerInRange(index)) {
					if(this.actors[index].energy != 0 &&
							this.actors[index].energy != 1) {
						break;
					}

					this.faceTowardPlayer(index);
					if(this.actors[index].unlockedItems[0] <= 0L) {
						this.game.point = this.sprites[this.actors[index].lives]
								.getOffset(this.actors[index].energy,
										this.actors[index].level, 0, 0,
										this.actors[index].isAlive);
						this.game.moveItem(0, 0, this.game.point, 0, index);
						this.actors[index].stage = 3;
						break;
					}

					this.game.point = this.sprites[this.actors[index].lives]
							.getOffset(this.actors[index].energy,
									this.actors[index].level, 0, 0,
									this.actors[index].isAlive);
					this.game.moveItem(0, 0, this.game.point, 0, index);
					this.actors[index].stage = 0;
					break;
				}

				this.faceTowardPlayer(index);
				this.actors[index].stage = 1;
				break;
			}

			if(this.isPlayerInRange(index)) {
				if(this.actors[index].energy != 0 &&
						this.actors[index].energy != 1) {
					if(this.actors[index].energy == 0) {
						this.actors[index].stage = 1;
					}
					break;
				}

				this.faceTowardPlayer(index);
				// Moves to the attack only after cooldown[0] has counted down. The attack re-arms
				// it at 1000 ms.
				if(this.actors[index].unlockedItems[0] <= 0L) {
					this.game.point = this.sprites[this.actors[index].lives]
							.getOffset(this.actors[index].energy,
									this.actors[index].level, 0, 0,
									this.actors[index].isAlive);
					this.game.moveItem(0, 0, this.game.point, 0, index);
					this.actors[index].stage = 3;
					break;
				}

				this.game.point = this.sprites[this.actors[index].lives]
						.getOffset(this.actors[index].energy,
								this.actors[index].level, 0, 0,
								this.actors[index].isAlive);
				this.game.moveItem(0, 0, this.game.point, 0, index);
				this.actors[index].stage = 0;
				break;
			}

			if(this.actors[index].energy == 0) {
				this.actors[index].stage = 1;
			}
			break;
		default:
			break;
		}

		this.refreshFrame(index);
	}

	/**
	 * Moves the actor by the frame's vector and resizes it to the new frame. When mirrored, the
	 * left edge is moved so the right edge stays anchored while the width changes.
	 */
	public void applyMovement(byte index) {
		byte kind = this.actors[index].lives;
		byte state = this.actors[index].energy;
		byte anim = this.actors[index].level;
		Layer layer = this.sprites[kind].levels[state].nodes[anim];
		if(this.actors[index].isAlive) {
			int widthDelta = layer.offsetX - this.actors[index].playerPosition.width;
			this.actors[index].playerPosition.x -= widthDelta - this.actors[index].targetPosition.x;
		} else {
			this.actors[index].playerPosition.x += this.actors[index].targetPosition.x;
		}

		this.actors[index].playerPosition.y += this.actors[index].targetPosition.y;
		this.actors[index].playerPosition.width = layer.offsetX;
		this.actors[index].playerPosition.height = layer.offsetY;
	}

	public void handleCollision(byte index) {
		int noneFlag = TileMap2.FLAG_NONE;
		Bounds box = new Bounds();
		box.x = this.actors[index].playerPosition.x;
		box.y = this.actors[index].playerPosition.y;
		box.width = this.actors[index].playerPosition.width;
		box.height = this.actors[index].playerPosition.height;
		TileMap2.collideSweep(box, this.actors[index].targetPosition,
				3);

		// Sides 2 and 3 are treated as the horizontal walls. Each one flips facing toward the
		// other wall.
		if(TileMap2.collisionSide == 3 || TileMap2.collisionSide == 2) {
			if(this.isPlayerInRange(index)) {
				if(this.actors[index].energy == 1) {
					int savedX = this.actors[index].playerPosition.x;
					this.game.point = this.sprites[this.actors[index].lives].
							getOffset(this.actors[index].energy,
									this.actors[index].level, 0, 0,
									this.actors[index].isAlive);

					this.game.moveItem(0, 0, this.game.point, 0, index);
					// The x position is restored because moveItem could shift it. The actor stops
					// against the wall instead of being pushed.
					this.actors[index].playerPosition.x = savedX;
					this.actors[index].stage = 0;
					this.actors[index].targetPosition.x = 0;
				}
			} else {
				switch(this.actors[index].health) {
				case 0:
					if(this.actors[index].energy == 1) {
						int savedX = this.actors[index].playerPosition.x;
						this.game.point = this.sprites[this.actors[index].lives].getOffset(this.actors[index].energy,
								this.actors[index].level, 0, 0,
								this.actors[index].isAlive);
						this.game.moveItem(0, 0, this.game.point, 0, index);
						this.actors[index].playerPosition.x = savedX;
						this.actors[index].stage = 0;
						this.actors[index].targetPosition.x = 0;
					}
					break;
				case 1:
					if(this.actors[index].energy == 1) {
						if(TileMap2.collisionSide == 3 && !this.actors[index].isAlive) {
							this.actors[index].isAlive = true;
						} else if(TileMap2.collisionSide == 2 && this.actors[index].isAlive) {
							this.actors[index].isAlive = false;
						}

						this.updateSpeed(index);
					}
					break;
				default:
					break;
				}
			}

			this.refreshFrame(index);
		}

	}

	/**
	 * Tests the player's current weapon cell against the actor's box. It applies only during an
	 * actor's attack frames after the first (state 3 for kind 0, state 6 for kind 1) and only
	 * while the actor still has score.
	 */
	public void checkAttackHit(byte index) {
		if(this.actors[index].score > 0 &&
				this.game.world.state.health > 0 &&
				!PlayerController.invulnerable &&
				!PlayerController.weakened &&
				(this.actors[index].energy == 3 &&
						this.actors[index].level > 0 &&
						this.actors[index].lives == 0 ||
						this.actors[index].energy == 6 &&
								this.actors[index].level > 0 &&
								this.actors[index].lives == 1) &&
				this.game.world.state.animation != 10 && (
				this.game.world.state.animation == 0 ||
						this.game.world.state.animation == 1 ||
						this.game.world.state.animation == 6 ||
						this.game.world.state.animation == 8)) {
			Bounds hitBox = new Bounds();

			// When the player is mirrored, the hit box is reflected inside the player's width.
			if(this.game.world.state.facing == 1) {
				hitBox.x = this.game.world.state.bounds.x +
						(this.game.world.state.bounds.width -
								this.game.world.animations.levels[this.game.world.
										state.animation].nodes[this.game.world.state.
										frame].
										position.x -
								this.game.world.animations.levels[this.game.world.state.
										animation].
										nodes[this.game.world.state.frame].
										position.width);
			} else {
				hitBox.x = this.game.world.state.bounds.x +
						this.game.world.animations.levels[this.game.world.state.animation]
								.nodes[this.game.world.state.frame]
										.position.x;
			}

			hitBox.y = this.game.world.state.bounds.y +
					this.game.world.animations.levels[this.game.world.state.animation].nodes[
					this.game.world.state.frame].position.y;
			hitBox.width =
					this.game.world.animations.levels[this.game.world.state.animation].nodes[
					this.game.world.state.frame].position.width;
			hitBox.height =
					this.game.world.animations.levels[this.game.world.state.animation].nodes[
							this.game.world.state.frame].position.height;

			if(GameCore.intersects(this.game.scene.actors[index].playerPosition,
					hitBox)) {
				this.game.world.state.mirrored = !this.actors[index].isAlive;
				PlayerController world = this.game.world;
				byte mode;
				if(!this.game.world.state.mirrored) {
					mode = 0;
				} else {
					mode = 1;
				}

				world.state.facing = mode;
				this.game.point = this.game.world.animations.getOffset(this.game.world.
						state.animation, this.game.world.state.frame, 10, 0,
						this.game.world.state.mirrored);

				this.game.moveCursorTo(10, 0, this.game.point);
				if(GameScreen2.getInstance().menu.isShowing(2)) {
					GameScreen2.getInstance().menu.stop(2);
				}
			}
		}

	}

	void drawActors(Graphics painter) {
		for(int i = 0; i < this.actorCount; ++i) {
			if(!this.actors[i].isPaused) {
				byte kind = this.actors[i].lives;
				byte frame = this.actors[i].energy;
				byte anim = this.actors[i].level;
				Layer layer = this.sprites[kind].levels[frame].nodes[anim];
				this.actors[i].playerPosition.width = layer.offsetX;
				this.actors[i].playerPosition.height = layer.offsetY;
				// Converted to screen space. The short cast wraps positions more than 32767 pixels
				// away from the scroll offset.
				short posX = (short)(this.actors[i].playerPosition.x - GameCore.scrollOffsetX);
				short posY = (short)(this.actors[i].playerPosition.y - GameCore.scrollOffsetY);
				// Kind-1 actors are drawn only while hasKey is set, which updateEvents clears when
				// they finish.
				if((this.actors[i].lives == 1 && this.actors[i].hasKey ||
						this.actors[i].lives == 0) && (this.game.
								isOnScreen(this.actors[i].playerPosition,
								GameCore.scrollOffsetX,
								GameCore.scrollOffsetY) > 0)) {
					this.sprites[this.actors[i].lives].drawLevel(painter,
							this.actors[i].isAlive, this.actors[i].energy,
							this.actors[i].level, posX, posY, 1);
				}
			}
		}

	}

	public void updateChase(byte index) {
		if(this.actors[index].hasKey) {
			Bounds playerSpan = new Bounds();
			Bounds actorSpan = new Bounds();
			playerSpan.x = 0;
			playerSpan.y = (short)this.game.world.state.bounds.y;
			playerSpan.width = 1;
			playerSpan.height = (short)this.game.world.state.bounds.height;
			actorSpan.x = 0;
			actorSpan.y = (short)this.actors[index].playerPosition.y;
			actorSpan.width = 1;
			actorSpan.height = (short)this.actors[index].playerPosition.height;
			if(GameCore.intersects(playerSpan, actorSpan)) {
				if(this.isPlayerInRange(index)) {
					if(this.actors[index].energy == 0 ||
							this.actors[index].energy == 5) {
						this.faceTowardPlayer(index);
						if(this.actors[index].unlockedItems[0] <= 0L) {
							this.game.point = this.sprites[this.actors[index].
									lives].getOffset(this.actors[index].energy,
									this.actors[index].level, 0, 0,
									this.actors[index].isAlive);
							this.game.moveItem(0, 0, this.game.point, 1,
									index);
							this.actors[index].stage = 6;
							return;
						}

						this.game.point = this.sprites[this.actors[index].lives]
								.getOffset(this.actors[index].energy,
										this.actors[index].level, 0, 0,
										this.actors[index].isAlive);
						this.game.moveItem(0, 0, this.game.point, 1, index);
						this.actors[index].stage = 0;
						return;
					}

					return;
				}

				if(this.actors[index].energy == 0 ||
						this.actors[index].energy == 5) {
					this.faceTowardPlayer(index);
					this.actors[index].stage = 5;
					return;
				}
			} else if(this.actors[index].energy == 0 ||
						this.actors[index].energy == 5) {
				this.actors[index].stage = 5;
				return;
			}

		}
	}

	public void handleBounce(byte index) {
		int noneFlag = TileMap2.FLAG_NONE;
		Bounds box = new Bounds();
		box.x = this.actors[index].playerPosition.x;
		box.y = this.actors[index].playerPosition.y;
		box.width = this.actors[index].playerPosition.width;
		box.height = this.actors[index].playerPosition.height;
		TileMap2.collideSweep(box, this.actors[index].targetPosition,
				3);

		if(TileMap2.collisionSide == 3 || TileMap2.collisionSide == 2) {
			if(this.isPlayerInRange(index)) {
				if(this.actors[index].energy == 5) {
					int savedX = this.actors[index].playerPosition.x;
					this.game.point = this.sprites[this.actors[index].lives]
							.getOffset(this.actors[index].energy,
									this.actors[index].level, 0, 0,
									this.actors[index].isAlive);
					this.game.moveItem(0, 0, this.game.point, 1, index);
					this.actors[index].playerPosition.x = savedX;
					this.actors[index].stage = 0;
					this.actors[index].targetPosition.x = 0;
				}
			} else if(this.actors[index].energy == 5) {
				if(TileMap2.collisionSide == 3 && !this.actors[index].isAlive) {
					this.actors[index].isAlive = true;
				} else if(TileMap2.collisionSide == 2 && this.actors[index].isAlive) {
					this.actors[index].isAlive = false;
				}

				this.updateSpeed(index);
			}
		}

	}

	public void update() {
		// The loop index is cast to byte, so with more than 127 actors it wraps negative and the
		// array access fails.
		for(int i = 0; i < this.actorCount; i = (byte)(i + 1)) {
			if(!this.actors[i].isPaused) {
				// Frame time is subtracted before the state logic so cooldown checks see the
				// current value.
				this.actors[i].unlockedItems[0] -= (long)GameCore.timer.getDeltaMillis();
				if(this.actors[i].lives == 0) {
					this.checkGround((byte)i);
					this.advanceFrame((byte)i);
					this.updateBehavior((byte)i);
					this.updateSpeed((byte)i);
					this.handleCollision((byte)i);
					this.applyMovement((byte)i);
					this.checkAttackHit((byte)i);
				} else {
					this.updateEvents((byte)i);
					this.updateChase((byte)i);
					this.updateSpeed((byte)i);
					this.handleBounce((byte)i);
					this.applyMovement((byte)i);
					this.checkAttackHit((byte)i);
				}
			}
		}

	}

	/**
	 * State machine for kind-1 actors. Finishing state 6 three times (hitsToTrigger) arms
	 * cooldown[1] for respawnTime and switches to the alternate branch.
	 */
	public void updateEvents(byte index) {
		byte kind = this.actors[index].lives;
		if(this.actors[index].energy == 0) {
			this.game.point = this.sprites[kind].getOffset(this.actors[index].
					energy, this.actors[index].level, this.actors[index].stage,
					0, this.actors[index].isAlive);

			this.game.moveItem(this.actors[index].stage, 0, this.game.point, 1,
					index);

		}

		if(this.actors[index].energy == 1) {
			this.actors[index].unlockedItems[1] -= (long)GameCore.timer.getDeltaMillis();
			if(this.actors[index].unlockedItems[1] <= 0L) {
				this.actors[index].stage = 0;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].energy, this.actors[index].level, this.actors[index].stage, 0, this.actors[index].isAlive);
				this.game.moveItem(this.actors[index].stage, 0, this.game.point, 1, index);
			}
		}

		switch(this.actors[index].energy) {
		case 0: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				this.actors[index].energy = 0;
				this.actors[index].level = 0;
			}
			break;
		}
		case 1: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				this.actors[index].energy = 1;
				this.actors[index].level = 0;
			}
			break;
		}
		case 2: {
			byte frame = this.actors[index].energy;
			Block block = this.sprites[kind].levels[frame];
			// The menu key is set once, on frame 1 of the defeat animation.
			if(this.actors[index].level == 1) {
				GameScreen2.getInstance().hideMenu();
				GameScreen2.getInstance().setMenuKey((byte)6);
			}

			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) block.flags) {
				this.actors[index].isPaused = true;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].
						energy, this.actors[index].level - 1, 0, 0,
						this.actors[index].isAlive);
				this.game.moveItem(0, 0, this.game.point, 1, index);
				this.actors[index].hasKey = false;
				GameCore.menuActive = true;
				this.game.rectB.x = this.game.menu.cells[0][0].x;
				this.game.rectB.y = this.game.menu.cells[0][0].y;
				this.game.rectB.width = 20;
				this.game.rectB.height = 48;
				this.game.menu.cells[0][0].typeId = -1;
				this.game.menu.cells[0][0].kind = 18;
			}
			break;
		}
		case 3: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				this.game.point = this.sprites[kind].getOffset(this.actors[index].
						energy, this.actors[index].level - 1, 0, 0,
						this.actors[index].isAlive);
				this.game.moveItem(0, 0, this.game.point, 1, index);
				this.actors[index].score = (byte)(this.actors[index].score -
						enemyDamage);

				// The result is stored before the score check so the message still appears once
				// the state has changed.
				boolean defeated = this.actors[index].score <= 0;
				if(this.actors[index].score <= 0 &&
						!this.actors[index].isPaused &&
						this.actors[index].energy != 2) {
					this.game.point = this.sprites[kind].getOffset(
							this.actors[index].energy,
							this.actors[index].level, 2, 0,
							this.actors[index].isAlive);
					this.game.moveItem(2, 0, this.game.point, 1, index);
				}

				if(defeated) {
					GameCore.mapWidth = 9;
					GameScreen.layoutDialog((byte)3);
					if(GameCore.menuMode == 5 || GameCore.menuMode == 7 || GameCore.menuMode == 9) {
						Stage.messageIndex = 113;
					}

					GameCore.setFontIndex(GameScreen.messageBox.renderer, 1);
					GameScreen.showMessage(GameCore.labels[Stage.messageIndex],
							false, 160);
				}
			}
			break;
		}
		case 4: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				this.actors[index].hasKey = false;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].
						energy, this.actors[index].level - 1, 0, 0,
						this.actors[index].isAlive);
				this.game.moveItem(0, 0, this.game.point, 1, index);
				GameCore.menuActive = true;
				this.game.rectB.x = this.game.menu.cells[0][0].x;
				this.game.rectB.y = this.game.menu.cells[0][0].y;
				this.game.rectB.width = 20;
				this.game.rectB.height = 48;
				this.game.menu.cells[0][0].typeId = -1;
				this.game.menu.cells[0][0].kind = 18;
			}
			break;
		}
		case 5: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				this.actors[index].energy = 5;
				this.actors[index].level = 0;
			}
			break;
		}
		case 6: {
			byte state = this.actors[index].energy;
			Block anim = this.sprites[kind].levels[state];
			this.actors[index].level = (byte)(this.actors[index].level + 1);
			if(this.actors[index].level >= (byte) anim.flags) {
				// Shared across actors, so hits from different kind-1 actors add to the same
				// counter.
				hitCount++;
				this.actors[index].unlockedItems[0] = 1000L;
				if(hitCount >= hitsToTrigger) {
					this.actors[index].unlockedItems[1] = (long)respawnTime;
					this.game.point = this.sprites[kind].getOffset(this.actors[index].energy, this.actors[index].level - 1, 1, 0, this.actors[index].isAlive);
					this.game.moveItem(1, 0, this.game.point, 1, index);
					hitCount = 0;
				} else {
					this.game.point = this.sprites[kind].getOffset(this.actors[index].energy, this.actors[index].level - 1, 0, 0, this.actors[index].isAlive);
					this.game.moveItem(0, 0, this.game.point, 1, index);
				}
			}
			break;
		}
		default:
		}

		this.refreshFrame(index);

	}
}
