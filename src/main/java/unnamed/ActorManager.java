/*
 * Loads a level's actors from a binary record stream, loads and recolours the two sprite sheets
 * for a stage, and steps and draws every live actor each frame. update drives each actor by kind.
 * Kind 0 runs checkGround, advanceFrame, updateBehavior, updateSpeed, handleCollision,
 * applyMovement and checkAttackHit in that order. Kind 1 runs updateEvents, updateChase,
 * updateSpeed, handleBounce, applyMovement and checkAttackHit. The behaviour methods mostly pick a
 * state by writing nextAnim and by calling game.setActorAnimation with an offset that getOffset
 * leaves in game.point. The static counters are shared by every actor. loadStage and readActors
 * must both run before update or drawActors, because those index sprites by kind and walk actors.
 */
package unnamed;

/**
 * Owns the per-level actors and their two sprite sheets. Index 0 of sprites drives actors whose
 * kind byte is 0, index 1 those whose kind byte is 1, so the kind byte doubles as a sheet
 * selector and must stay 0 or 1.
 */
public class ActorManager {
	/**
	 * Subtracted from a kind-0 actor's health byte in advanceFrame when its state-2 animation
	 * ends. loadStage sets it to 100 for stages 0 to 9.
	 */
	public static int playerDamage = 0;
	/**
	 * Subtracted from an actor's hitPoints when its state-3 animation finishes in updateEvents.
	 * Nothing here assigns it, so it stays 0 unless set elsewhere.
	 */
	public static int enemyDamage = 0;
	/**
	 * Counts finished state-6 animations. It is static, so finishes by different kind-1 actors add
	 * up in one counter. It is reset to 0 on reaching hitsToTrigger and by loadStage for stages 5,
	 * 7 and 9.
	 */
	public static int hitCount = 0;
	/**
	 * Threshold compared with hitCount in updateEvents. Only loadStage sets it, to 3 for stages 5,
	 * 7 and 9.
	 */
	public static int hitsToTrigger = 0;
	/**
	 * Milliseconds loaded into cooldowns[1] when hitCount reaches the threshold. updateEvents
	 * counts it down while the actor is in state 1.
	 */
	public static int respawnTime = 0;
	/**
	 * Upper bound for the loops in update, drawActors and clearActors. It is set only by
	 * readActors.
	 */
	int actorCount;
	public GameState[] actors;
	/**
	 * readActors pulls every field of every record from this reader in a fixed order, so the
	 * record layout must match that order byte for byte.
	 */
	DataReader stream = new DataReader();
	GameCore game;
	/**
	 * Indexed directly by an actor's kind byte in every method that draws or animates.
	 */
	public AnimationSet[] sprites;

	/**
	 * Both sheet slots stay null until loadStage fills them.
	 */
	public ActorManager(GameCore game) {
		this.game = game;
		this.sprites = new AnimationSet[2];
	}

	// Recolours the second sprite sheet for stages 5, 7 and 9.
	private void applyPalette(byte stage) {
		// replacePalette pairs these four source colours with the four target colours by position.
		// The target array is indexed with the source index, so it must be at least as long.
		int[] fromColors = new int[] { 330538, 921658, 2238296, 3949166 };
		// The same resource id is read here as raw palette bytes and then reloaded as an image
		// with the rewritten palette.
		byte[] raw = ResourceStore.readPalette(9218);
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
			// Any other stage leaves sprites[1] untouched. For most stages that slot is null, so
			// it must not be touched.
			skip = 1;
			break;
		}

		// loadStage creates sprites[1] for exactly stages 5, 7 and 9, which is what lets this
		// branch dereference it.
		if(skip == 0) {
			GameCanvas.writeChecksum(palette);
			// The sheet's image array is replaced by a new one-element array, so only the
			// recoloured image remains in it.
			BitmapHolder[] images = new BitmapHolder[1];
			sprites[1].sprites = images;
			sprites[1].sprites[0] = new BitmapHolder();
			sprites[1].sprites[0].image = ResourceStore.loadImage(9218,
					palette);
		}
	}

	/**
	 * Walks data as back-to-back 3-byte red, green, blue triples starting at offset 0. Each triple
	 * equal to a fromColors entry is rewritten in place with the toColors entry of the same index.
	 * The same array is returned.
	 */
	public byte[] replacePalette(int[] fromColors, int[] toColors, byte[] data) {
		System.out.println("changePalet  " + toColors.length);
		boolean foundMatch = false;
		int i = 0;
		// The loop stops while i is below length minus 4. For a 12-byte array it checks triples at
		// 0, 3 and 6, and the triple at 9 is never examined.
		int j = data.length - 4;

		while (i < j) {
			int colorCount = fromColors.length;
			int colorIndex = 0;

			while (colorIndex < colorCount) {
				int fromColor = fromColors[colorIndex];
				// Each colour int is split into bytes with the masks and shifts. Both sides of the
				// comparison are signed bytes, so high components still match. For example, a
				// component of 200 casts to -56, and the data byte holding 200 also reads as -56.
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
				// The first matching source colour wins, so later entries are not tested against a
				// triple that has already been rewritten.
				break;
			}

			// Console output only: it prints one marker per triple that matched nothing.
			if (!foundMatch)
				System.out.print("-no-");
			i += 3;
			// Reset so the next triple starts as unmatched.
			foundMatch = false;
		}

		System.out.println("");
		return data;
	}

	public void readActors(int resourceId) {
		ResourceStore.getSize(resourceId);
		// The count comes from the stream as a short. A negative value would make the array
		// allocation throw.
		this.actorCount = stream.readShort();
		this.actors = new GameState[actorCount];
		int i = 0;
		for(;;) {
			if(i < actorCount) {
				this.actors[i] = new GameState();
				this.actors[i].bounds.x = stream.readShort();
				this.actors[i].bounds.y = stream.readShort();
				this.actors[i].bounds.width = stream.readShort();
				this.actors[i].bounds.height = stream.readShort();
				this.actors[i].kind = stream.readByte();
				this.actors[i].health = stream.readByte();
				this.actors[i].anim = stream.readByte();
				// Every flag byte is compared with 1 exactly, so any other value, including 2,
				// reads as false.
				byte flippedFlag = stream.readByte();
				this.actors[i].flipped = flippedFlag == 1;
				this.actors[i].frame = stream.readByte();
				byte deadFlag = stream.readByte();
				this.actors[i].dead = deadFlag == 1;
				this.actors[i].hitPoints = stream.readByte();
				stream.skip(5L);
				this.actors[i].cameraPosition.width = stream.readShort();
				this.actors[i].cameraPosition.height = stream.readShort();
				byte activeFlag = stream.readByte();
				this.actors[i].active = activeFlag == 1;
				stream.skip(1L);
				// The length of cooldowns depends on kind. Kind 0 gets one slot and kind 1 gets
				// two, because updateEvents also uses cooldowns[1]. Any other kind gets none, and
				// update's write to cooldowns[0] would then go out of bounds.
				int cooldownCount;
				// The hitPoints read from the record is replaced here. The default is 100. Kind 1
				// gets 20 on level 2 and 40 on levels 5, 7 and 9.
				this.actors[i].hitPoints = 100;
				if(this.actors[i].kind == 0) {
					cooldownCount = 1;
				} else if(this.actors[i].kind == 1) {
					if(GameCore.levelIndex == 2) {
						this.actors[i].hitPoints = 20;
					}

					if(GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9) {
						this.actors[i].hitPoints = 40;
					}
					cooldownCount = 2;
				} else {
					cooldownCount = 0;
				}

				long[] cooldowns = new long[cooldownCount];
				this.actors[i].cooldowns = cooldowns;
				// The stored anim is also the initial pending state that advanceFrame falls back
				// on.
				this.actors[i].nextAnim = this.actors[i].anim;
				// Kept in short range to match actorCount, which was read as a short.
				i = (short)(i + 1);
				continue;
			}

			return;
		}
	}

	/**
	 * Releases and unloads each loaded sheet and nulls its slot. The null test covers stages that
	 * load only sheet 0. loadStage must run again before anything draws.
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
	 * Drops each actor's bounds, cameraPosition and movement, then the actor, then the array.
	 * actorCount is left as it was, so readActors must run again before update or drawActors.
	 */
	public void clearActors() {
		for(int i = 0; i < this.actorCount; i = (short)(i + 1)) {
			if(this.actors[i].bounds != null) {
				this.actors[i].bounds = null;
			}

			if(this.actors[i].cameraPosition != null) {
				this.actors[i].cameraPosition = null;
			}

			if(this.actors[i].movement != null) {
				this.actors[i].movement = null;
			}

			if(this.actors[i] != null) {
				this.actors[i] = null;
			}
		}

		if(this.actors != null) {
			this.actors = null;
		}

	}

	/**
	 * Every stage from 0 to 9 loads sheet 0 from the same resource pair and sets playerDamage to
	 * 100. Only 5, 7 and 9 also load sheet 1 and reset the kind-1 counters. Other values load
	 * nothing.
	 */
	public void loadStage(byte stage) {
		switch(stage) {
		case 0:
		case 2:
			this.sprites[0] = new AnimationSet(this.game);
			this.sprites[0].load(7168, 7169, 1);
			playerDamage = 100;
			break;
		case 1:
		case 3:
		case 8:
			this.sprites[0] = new AnimationSet(this.game);
			this.sprites[0].load(7168, 7169, 1);
			playerDamage = 100;
			break;
		case 4:
		case 6:
			this.sprites[0] = new AnimationSet(this.game);
			this.sprites[0].load(7168, 7169, 1);
			playerDamage = 100;
			break;
		case 5:
		case 7:
		case 9:
			this.sprites[0] = new AnimationSet(this.game);
			this.sprites[0].load(7168, 7169, 1);
			playerDamage = 100;
			this.sprites[1] = new AnimationSet(this.game);
			this.sprites[1].load(9216, 9218, 1);
			hitCount = 0;
			hitsToTrigger = 3;
			respawnTime = 6000;
			break;
		default:
			break;
		}

		// Runs after sheet 1 is loaded, because for stages 5, 7 and 9 it overwrites that sheet's
		// image with a recoloured one.
		this.applyPalette(stage);
	}

	/**
	 * Per-frame state machine for kind-0 actors. anim is the current animation, frame is the
	 * frame within it, and nextAnim is the next animation to fall back to.
	 */
	public void advanceFrame(byte index) {
		byte kind = this.actors[index].kind;
		// State 0 is taken as "pick the pending state" before the switch. A nextAnim value of 0 keeps
		// the actor idle.
		if(this.actors[index].anim == 0) {
			this.actors[index].anim = this.actors[index].nextAnim;
		}

		switch(this.actors[index].anim) {
		// Idle loops on itself. At the end, anim stays 0 and frame returns to 0, so the next call
		// can take nextAnim.
		case 0: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			// Casting frameCount to byte limits animations to 127 frames.
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				this.actors[index].anim = 0;
				this.actors[index].frame = 0;
			}
			break;
		}
		// Walking wraps to frame 1, not 0. With a frameCount of 4 it plays 0, 1, 2, 3 and then
		// repeats 1, 2, 3.
		case 1: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				this.actors[index].anim = 1;
				this.actors[index].frame = 1;
			}
			break;
		}
		case 2: {
			byte state = this.actors[index].anim;
			Block block = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) block.frameCount) {
				// frame has already moved one past the last frame, so frame - 1 is the last frame
				// that was drawn.
				this.game.point = this.sprites[kind].getOffset(this.actors[index].anim,
						this.actors[index].frame - 1, 0, 0,
						this.actors[index].flipped);
				// setActorAnimation is given 0 here. The next call's anim == 0 check then hands
				// over to nextAnim.
				this.game.setActorAnimation(0, 0, this.game.point, 0, index);
				// health is a byte, so 0 minus 100 stores -100. The check after the switch turns
				// that into the death state.
				this.actors[index].health = (byte)(this.actors[index].health - playerDamage);
			}
			break;
		}
		case 3: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				// Re-arms the attack cooldown. update subtracts each frame's delta from it, and
				// updateBehavior attacks again only once it reaches 0 or less.
				this.actors[index].cooldowns[0] = 1000L;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].anim,
						this.actors[index].frame - 1, 0, 0,
						this.actors[index].flipped);
				this.game.setActorAnimation(0, 0, this.game.point, 0, index);
			}
			break;
		}
		case 4: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				// Once dead is set, update and drawActors skip the actor for good.
				this.actors[index].dead = true;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].anim,
						this.actors[index].frame - 1, 0, 0,
						this.actors[index].flipped);
				this.game.setActorAnimation(0, 0, this.game.point, 0, index);
			}
			break;
		}
		default:
			break;
		}

		// Health below 0, left by a hit, forces the death animation once; 0 is a behaviour mode
		// of updateBehavior. The != 4 check stops the animation restarting every frame.
		if(this.actors[index].health < 0 && this.actors[index].anim != 4) {
			this.actors[index].anim = 4;
			this.actors[index].frame = 0;
		}

		// Recomputes movement because anim, frame or flipped may have changed above.
		this.refreshFrame(index);
	}

	/**
	 * Sets horizontal speed only for the walking state of each kind: state 1 for kind 0 and state
	 * 5 for kind 1. It depends on refreshFrame having created movement. flipped picks the
	 * direction, with true meaning move left.
	 */
	public void updateSpeed(byte index) {
		if(this.actors[index].kind == 0) {
			switch(this.actors[index].anim) {
			case 1:
				if(this.actors[index].flipped) {
					this.actors[index].movement.x = -3;
					break;
				}

				this.actors[index].movement.x = 3;
				break;
			// Other states keep the movement.x that refreshFrame took from the frame data.
			default:
			}
		} else {
			switch(this.actors[index].anim) {
			case 5:
				if(this.actors[index].flipped) {
					this.actors[index].movement.x = -4;
					break;
				}

				this.actors[index].movement.x = 4;
				break;
			default:
			}
		}

	}

	/**
	 * Sets active when the player's vertical span covers the actor's top, and the floor row under
	 * the actor has solid bottom flags from the actor's column to the player's column with nothing
	 * of high-byte type 2 or 3 above it.
	 */
	public void checkGround(byte index) {
		int actorTop = this.actors[index].bounds.y;
		int playerTop = this.game.world.state.bounds.y;
		int playerBottom = this.game.world.state.bounds.height +
				playerTop;

		// Only the actor's top edge is tested. A player at y 100 with height 40 accepts actor tops
		// from 100 to 140.
		if(actorTop >= playerTop && actorTop <= playerBottom) {
			// Although named leftCol, this starts as the player's centre column, and rightCol
			// below starts as the actor's centre column.
			int leftCol = (this.game.world.state.bounds.x +
					(this.game.world.state.bounds.width >> 1)) /
					LevelMap.TILE_WIDTH;

			// floorRow is the tile row just below the actor's feet. floorRow - 1 must be at least 0, so an
			// actor at the very top row would index out of range.
			int floorRow = (actorTop + this.actors[index].bounds.height) /
					LevelMap.TILE_HEIGHT;
			int rightCol = (this.actors[index].bounds.x +
					(this.actors[index].bounds.width >> 1)) /
					LevelMap.TILE_WIDTH;
			// leftCol and rightCol are swapped when needed, so the loop below walks from the larger column
			// down to the smaller one.
			if(leftCol > rightCol) {
				int i = rightCol;
				rightCol = leftCol;
				leftCol = i;
			}

			boolean clearPath = true;
			int i;
			// Walks every column between the two centres. The first column whose floor tile lacks
			// FLAG_BOTTOM, or whose tile above is of type 2 or 3, ends the walk with clearPath
			// false. For an actor at column 5 and the player at column 8, it checks 8, 7, 6 and 5.
			for(i = rightCol;; --i) {
				if(i < leftCol) {
					clearPath = true;
					break;
				}

				byte groundFlags = LevelMap.getLowByte(LevelMap.tileData[floorRow][i]);
				byte aboveType = LevelMap.getHighByte(LevelMap.tileData[floorRow - 1][i])
						;
				if((groundFlags & LevelMap.FLAG_BOTTOM) == LevelMap.FLAG_BOTTOM) {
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
				this.actors[index].active = true;
				return;
			} else {
				this.actors[index].active = false;
				return;
			}
		} else {
			this.actors[index].active = false;
		}
	}

	/**
	 * Copies the cell's movement vector for the current frame. flipped mirrors it horizontally.
	 */
	public void refreshFrame(byte index) {
		this.actors[index].movement = this.sprites[this.actors[index].kind]
				.getFrameRect(this.actors[index].anim,
						(short)this.actors[index].frame);
		// updateSpeed and the collision handlers write movement.x after this, so their signed
		// speeds replace the mirrored value.
		if(this.actors[index].flipped) {
			this.actors[index].movement.x = -this.actors[index].movement.x;
		}

	}

	/**
	 * True when the horizontal centres are at most two tile widths apart and the vertical spans
	 * overlap. The spans are checked by building 1-wide boxes at x 0, so only y and height affect
	 * intersects.
	 */
	public boolean isPlayerInRange(byte index) {
		int playerCenterX = this.game.world.state.bounds.x +
				(this.game.world.state.bounds.width >> 1);

		int actorCenterX = this.actors[index].bounds.x +
				(this.actors[index].bounds.width >> 1);

		Bounds playerSpan = new Bounds();
		Bounds actorSpan = new Bounds();
		playerSpan.x = 0;
		playerSpan.y = (short)this.game.world.state.bounds.y;
		playerSpan.width = 1;
		playerSpan.height = (short)this.game.world.state.bounds.height;
		actorSpan.x = 0;
		actorSpan.y = (short)this.actors[index].bounds.y;
		actorSpan.width = 1;
		actorSpan.height = (short)this.actors[index].bounds.height;
		boolean overlapsVertically = GameCore.intersects(playerSpan, actorSpan);

		return Math.abs(playerCenterX - actorCenterX) <= LevelMap.TILE_WIDTH << 1 && overlapsVertically;
	}

	public void faceTowardPlayer(byte index) {
		int playerCenterX = this.game.world.state.bounds.x +
				(this.game.world.state.bounds.width >> 1);
		int actorCenterX = this.actors[index].bounds.x +
				(this.actors[index].bounds.width >> 1);
		// && binds tighter than ||, so this reads as kind 0 in state 0 or 1, or kind 1 in state 0
		// or 5. Attack, hit and death states keep their facing.
		if((this.actors[index].anim == 0 ||
				this.actors[index].anim == 1) &&
				this.actors[index].kind == 0 || (this.actors[index].anim == 0
				|| this.actors[index].anim == 5) &&
				this.actors[index].kind == 1) {
			// flipped false faces right, toward a player whose centre is larger. Equal centres
			// count as the player being on the left.
			if(playerCenterX > actorCenterX) {
				this.actors[index].flipped = false;
				return;
			}

			this.actors[index].flipped = true;
		}

	}

	/**
	 * Chooses the next state for kind-0 actors from the health byte, whether the path is clear,
	 * range and cooldown. State 3 is an attack, 1 is walk and 0 is idle.
	 */
	public void updateBehavior(byte index) {
		// The health byte acts as a behaviour mode here. Values other than 0 and 1 change nothing
		// but the refreshFrame call at the end.
		switch(this.actors[index].health) {
		case 0:
			if(this.actors[index].active) {
				if(this.isPlayerInRange(index)) {
					// Only idle or walking actors are redirected. Any other state plays out first.
					if(this.actors[index].anim != 0 &&
							this.actors[index].anim != 1) {
						break;
					}

					this.faceTowardPlayer(index);
					if(this.actors[index].cooldowns[0] <= 0L) {
						this.game.point = this.sprites[this.actors[index].kind]
								.getOffset(this.actors[index].anim,
										this.actors[index].frame, 0, 0,
										this.actors[index].flipped);
						// Attack is chosen by passing 0 to setActorAnimation and putting 3 in
						// nextAnim. advanceFrame then moves to state 3 once anim is 0.
						this.game.setActorAnimation(0, 0, this.game.point, 0, index);
						this.actors[index].nextAnim = 3;
						break;
					}

					this.game.point = this.sprites[this.actors[index].kind]
							.getOffset(this.actors[index].anim,
									this.actors[index].frame, 0, 0,
									this.actors[index].flipped);
					this.game.setActorAnimation(0, 0, this.game.point, 0, index);
					this.actors[index].nextAnim = 0;
					break;
				}

				// Active but out of range: the actor turns toward the player and walks.
				this.faceTowardPlayer(index);
				this.actors[index].nextAnim = 1;
				break;
			}

			// Inactive mode-0 actors fall back to idle from idle or walk.
			if(this.actors[index].anim != 0 &&
					this.actors[index].anim != 1) {
				break;
			}

			this.game.point = this.sprites[this.actors[index].kind].getOffset(
					this.actors[index].anim, this.actors[index].frame, 0, 0,
					this.actors[index].flipped);
			this.game.setActorAnimation(0, 0, this.game.point, 0, index);
			this.actors[index].nextAnim = 0;
			break;
		case 1:
			if(this.actors[index].active) {
				if(this.isPlayerInRange(index)) {
					if(this.actors[index].anim != 0 &&
							this.actors[index].anim != 1) {
						break;
					}

					this.faceTowardPlayer(index);
					if(this.actors[index].cooldowns[0] <= 0L) {
						this.game.point = this.sprites[this.actors[index].kind]
								.getOffset(this.actors[index].anim,
										this.actors[index].frame, 0, 0,
										this.actors[index].flipped);
						this.game.setActorAnimation(0, 0, this.game.point, 0, index);
						this.actors[index].nextAnim = 3;
						break;
					}

					this.game.point = this.sprites[this.actors[index].kind]
							.getOffset(this.actors[index].anim,
									this.actors[index].frame, 0, 0,
									this.actors[index].flipped);
					this.game.setActorAnimation(0, 0, this.game.point, 0, index);
					this.actors[index].nextAnim = 0;
					break;
				}

				this.faceTowardPlayer(index);
				this.actors[index].nextAnim = 1;
				break;
			}

			// Mode 1 differs from mode 0 only when inactive. It still attacks or idles if the
			// player is in range, and otherwise keeps patrolling.
			if(this.isPlayerInRange(index)) {
				if(this.actors[index].anim != 0 &&
						this.actors[index].anim != 1) {
					if(this.actors[index].anim == 0) {
						this.actors[index].nextAnim = 1;
					}
					break;
				}

				this.faceTowardPlayer(index);
				// Moves to the attack only after cooldowns[0] has counted down. The attack re-arms
				// it at 1000 ms.
				if(this.actors[index].cooldowns[0] <= 0L) {
					this.game.point = this.sprites[this.actors[index].kind]
							.getOffset(this.actors[index].anim,
									this.actors[index].frame, 0, 0,
									this.actors[index].flipped);
					this.game.setActorAnimation(0, 0, this.game.point, 0, index);
					this.actors[index].nextAnim = 3;
					break;
				}

				this.game.point = this.sprites[this.actors[index].kind]
						.getOffset(this.actors[index].anim,
								this.actors[index].frame, 0, 0,
								this.actors[index].flipped);
				this.game.setActorAnimation(0, 0, this.game.point, 0, index);
				this.actors[index].nextAnim = 0;
				break;
			}

			// Out of range, an idle actor starts walking, and a walking one keeps walking.
			if(this.actors[index].anim == 0) {
				this.actors[index].nextAnim = 1;
			}
			break;
		default:
			break;
		}

		this.refreshFrame(index);
	}

	/**
	 * Moves bounds by movement, then adopts the current frame's size. The x step uses the old
	 * width, so it must come before the size update.
	 */
	public void applyMovement(byte index) {
		byte kind = this.actors[index].kind;
		byte state = this.actors[index].anim;
		byte frame = this.actors[index].frame;
		Layer layer = this.sprites[kind].anims[state].frames[frame];
		if(this.actors[index].flipped) {
			int widthDelta = layer.width - this.actors[index].bounds.width;
			// When flipped, the right edge is anchored. With a frame width of 30, a bounds width
			// of 20 and movement.x of -3, x drops by 13, and the right edge moves from x+20 to
			// x+17, exactly 3 left.
			this.actors[index].bounds.x -= widthDelta - this.actors[index].movement.x;
		} else {
			this.actors[index].bounds.x += this.actors[index].movement.x;
		}

		this.actors[index].bounds.y += this.actors[index].movement.y;
		this.actors[index].bounds.width = layer.width;
		this.actors[index].bounds.height = layer.height;
	}

	public void handleCollision(byte index) {
		// The sweep is given a copy of bounds, so the actor's own bounds are not changed by it.
		// Only LevelMap.collisionSide is read afterwards.
		Bounds box = new Bounds();
		box.x = this.actors[index].bounds.x;
		box.y = this.actors[index].bounds.y;
		box.width = this.actors[index].bounds.width;
		box.height = this.actors[index].bounds.height;
		LevelMap.collideSweep(box, this.actors[index].movement,
				3);

		// Sides 3 and 2 are handled as walls. Side 3 is turned from while facing right (flipped
		// false), and side 2 while facing left.
		if(LevelMap.collisionSide == 3 || LevelMap.collisionSide == 2) {
			if(this.isPlayerInRange(index)) {
				if(this.actors[index].anim == 1) {
					int savedX = this.actors[index].bounds.x;
					this.game.point = this.sprites[this.actors[index].kind].
							getOffset(this.actors[index].anim,
									this.actors[index].frame, 0, 0,
									this.actors[index].flipped);

					this.game.setActorAnimation(0, 0, this.game.point, 0, index);
					// The x position is restored because setActorAnimation could shift it. The actor stops
					// against the wall instead of being pushed.
					this.actors[index].bounds.x = savedX;
					this.actors[index].nextAnim = 0;
					this.actors[index].movement.x = 0;
				}
			} else {
				// Out of range, mode 0 stops at the wall, and mode 1 turns around and takes the
				// walking speed for the new direction.
				switch(this.actors[index].health) {
				case 0:
					if(this.actors[index].anim == 1) {
						int savedX = this.actors[index].bounds.x;
						this.game.point = this.sprites[this.actors[index].kind].getOffset(this.actors[index].anim,
								this.actors[index].frame, 0, 0,
								this.actors[index].flipped);
						this.game.setActorAnimation(0, 0, this.game.point, 0, index);
						this.actors[index].bounds.x = savedX;
						this.actors[index].nextAnim = 0;
						this.actors[index].movement.x = 0;
					}
					break;
				case 1:
					if(this.actors[index].anim == 1) {
						if(LevelMap.collisionSide == 3 && !this.actors[index].flipped) {
							this.actors[index].flipped = true;
						} else if(LevelMap.collisionSide == 2 && this.actors[index].flipped) {
							this.actors[index].flipped = false;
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
	 * while the actor still has hitPoints.
	 */
	public void checkAttackHit(byte index) {
		// Runs for both kinds. It requires the player to be alive, not invulnerable or weakened,
		// and in animation 0, 1, 6 or 8. Once a hit puts the player into animation 10, this test
		// fails until the player leaves it.
		if(this.actors[index].hitPoints > 0 &&
				this.game.world.state.health > 0 &&
				!PlayerController.invulnerable &&
				!PlayerController.weakened &&
				(this.actors[index].anim == 3 &&
						this.actors[index].frame > 0 &&
						this.actors[index].kind == 0 ||
						this.actors[index].anim == 6 &&
								this.actors[index].frame > 0 &&
								this.actors[index].kind == 1) &&
				this.game.world.state.animation != 10 && (
				this.game.world.state.animation == 0 ||
						this.game.world.state.animation == 1 ||
						this.game.world.state.animation == 6 ||
						this.game.world.state.animation == 8)) {
			Bounds hitBox = new Bounds();

			// With facing 1, the frame's hit box is mirrored inside the player's bounds. With a
			// width of 40, a hitBox.x of 5 and a hitBox.width of 10, the box starts 25 from the
			// left.
			if(this.game.world.state.facing == 1) {
				hitBox.x = this.game.world.state.bounds.x +
						(this.game.world.state.bounds.width -
								this.game.world.animations.anims[this.game.world.
										state.animation].frames[this.game.world.state.
										frame].
										hitBox.x -
								this.game.world.animations.anims[this.game.world.state.
										animation].
										frames[this.game.world.state.frame].
										hitBox.width);
			} else {
				hitBox.x = this.game.world.state.bounds.x +
						this.game.world.animations.anims[this.game.world.state.animation]
								.frames[this.game.world.state.frame]
										.hitBox.x;
			}

			hitBox.y = this.game.world.state.bounds.y +
					this.game.world.animations.anims[this.game.world.state.animation].frames[
					this.game.world.state.frame].hitBox.y;
			hitBox.width =
					this.game.world.animations.anims[this.game.world.state.animation].frames[
					this.game.world.state.frame].hitBox.width;
			hitBox.height =
					this.game.world.animations.anims[this.game.world.state.animation].frames[
							this.game.world.state.frame].hitBox.height;

			if(GameCore.intersects(this.game.actorManager.actors[index].bounds,
					hitBox)) {
				// The player is turned to face the actor, with mirrored the opposite of the
				// actor's flipped. facing follows mirrored as 0 or 1, and the player then goes
				// into animation 10.
				this.game.world.state.mirrored = !this.actors[index].flipped;
				byte mode;
				if(!this.game.world.state.mirrored) {
					mode = 0;
				} else {
					mode = 1;
				}

				this.game.world.state.facing = mode;
				this.game.point = this.game.world.animations.getOffset(this.game.world.
						state.animation, this.game.world.state.frame, 10, 0,
						this.game.world.state.mirrored);

				this.game.setPlayerAnimation(10, 0, this.game.point);
				// Sound 2 is stopped if it is still playing when the player is hit.
				if(MainCanvas.getInstance().sounds.isPlaying(2)) {
					MainCanvas.getInstance().sounds.stop(2);
				}
			}
		}

	}

	void drawActors(Graphics painter) {
		for(int i = 0; i < this.actorCount; ++i) {
			if(!this.actors[i].dead) {
				byte kind = this.actors[i].kind;
				byte state = this.actors[i].anim;
				byte frame = this.actors[i].frame;
				Layer layer = this.sprites[kind].anims[state].frames[frame];
				// The size is copied from the current frame before the on-screen test, so that
				// test uses this frame's dimensions.
				this.actors[i].bounds.width = layer.width;
				this.actors[i].bounds.height = layer.height;
				// Screen position is the world position minus the scroll offsets, narrowed to
				// short for drawFrame.
				short posX = (short)(this.actors[i].bounds.x - GameCore.scrollOffsetX);
				short posY = (short)(this.actors[i].bounds.y - GameCore.scrollOffsetY);
				// Kind-1 actors are drawn only while active is set, which updateEvents clears when
				// they finish.
				if((this.actors[i].kind == 1 && this.actors[i].active ||
						this.actors[i].kind == 0) && (this.game.
								isOnScreen(this.actors[i].bounds,
								GameCore.scrollOffsetX,
								GameCore.scrollOffsetY) > 0)) {
					this.sprites[this.actors[i].kind].drawFrame(painter,
							this.actors[i].flipped, this.actors[i].anim,
							this.actors[i].frame, posX, posY, 1);
				}
			}
		}

	}

	/**
	 * Kind-1 counterpart of updateBehavior, using walk state 5 and attack state 6. It does nothing
	 * for inactive actors, which keep their last nextAnim.
	 */
	public void updateChase(byte index) {
		if(this.actors[index].active) {
			Bounds playerSpan = new Bounds();
			Bounds actorSpan = new Bounds();
			playerSpan.x = 0;
			playerSpan.y = (short)this.game.world.state.bounds.y;
			playerSpan.width = 1;
			playerSpan.height = (short)this.game.world.state.bounds.height;
			actorSpan.x = 0;
			actorSpan.y = (short)this.actors[index].bounds.y;
			actorSpan.width = 1;
			actorSpan.height = (short)this.actors[index].bounds.height;
			// Without vertical overlap, an idle or walking actor just keeps walking and does not
			// turn toward the player.
			if(GameCore.intersects(playerSpan, actorSpan)) {
				if(this.isPlayerInRange(index)) {
					if(this.actors[index].anim == 0 ||
							this.actors[index].anim == 5) {
						this.faceTowardPlayer(index);
						if(this.actors[index].cooldowns[0] <= 0L) {
							this.game.point = this.sprites[this.actors[index].
									kind].getOffset(this.actors[index].anim,
									this.actors[index].frame, 0, 0,
									this.actors[index].flipped);
							this.game.setActorAnimation(0, 0, this.game.point, 1,
									index);
							// The attack is chosen only after cooldowns[0] has run down. The end
							// of state 6 in updateEvents re-arms it at 1000 ms.
							this.actors[index].nextAnim = 6;
							return;
						}

						this.game.point = this.sprites[this.actors[index].kind]
								.getOffset(this.actors[index].anim,
										this.actors[index].frame, 0, 0,
										this.actors[index].flipped);
						this.game.setActorAnimation(0, 0, this.game.point, 1, index);
						this.actors[index].nextAnim = 0;
						return;
					}

					return;
				}

				// In vertical overlap but out of range: the actor faces the player and walks.
				if(this.actors[index].anim == 0 ||
						this.actors[index].anim == 5) {
					this.faceTowardPlayer(index);
					this.actors[index].nextAnim = 5;
					return;
				}
			} else if(this.actors[index].anim == 0 ||
						this.actors[index].anim == 5) {
				this.actors[index].nextAnim = 5;
				return;
			}

		}
	}

	/**
	 * Kind-1 counterpart of handleCollision for walk state 5. There is no behaviour mode, so out
	 * of range it always turns around at a wall.
	 */
	public void handleBounce(byte index) {
		Bounds box = new Bounds();
		box.x = this.actors[index].bounds.x;
		box.y = this.actors[index].bounds.y;
		box.width = this.actors[index].bounds.width;
		box.height = this.actors[index].bounds.height;
		LevelMap.collideSweep(box, this.actors[index].movement,
				3);

		if(LevelMap.collisionSide == 3 || LevelMap.collisionSide == 2) {
			if(this.isPlayerInRange(index)) {
				if(this.actors[index].anim == 5) {
					int savedX = this.actors[index].bounds.x;
					this.game.point = this.sprites[this.actors[index].kind]
							.getOffset(this.actors[index].anim,
									this.actors[index].frame, 0, 0,
									this.actors[index].flipped);
					this.game.setActorAnimation(0, 0, this.game.point, 1, index);
					this.actors[index].bounds.x = savedX;
					this.actors[index].nextAnim = 0;
					this.actors[index].movement.x = 0;
				}
			} else if(this.actors[index].anim == 5) {
				if(LevelMap.collisionSide == 3 && !this.actors[index].flipped) {
					this.actors[index].flipped = true;
				} else if(LevelMap.collisionSide == 2 && this.actors[index].flipped) {
					this.actors[index].flipped = false;
				}

				this.updateSpeed(index);
			}
		}

	}

	public void update() {
		// i is cast to byte, like every actor index in this class, so actorCount must stay at most
		// 127. At 127, (byte)128 would be -128.
		for(int i = 0; i < this.actorCount; i = (byte)(i + 1)) {
			if(!this.actors[i].dead) {
				// Counted down every frame in every state and allowed to go negative, so the <= 0
				// tests stay true until an attack re-arms it.
				this.actors[i].cooldowns[0] -= (long)GameCore.timer.getDeltaMillis();
				if(this.actors[i].kind == 0) {
					// checkGround sets active before updateBehavior reads it. advanceFrame runs
					// before updateBehavior, so a nextAnim chosen this frame is taken the next
					// time anim is 0.
					this.checkGround((byte)i);
					this.advanceFrame((byte)i);
					this.updateBehavior((byte)i);
					this.updateSpeed((byte)i);
					this.handleCollision((byte)i);
					this.applyMovement((byte)i);
					this.checkAttackHit((byte)i);
				} else {
					// updateEvents consumes the nextAnim that updateChase wrote on the previous
					// frame.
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
	 * cooldowns[1] for respawnTime and switches to the alternate branch.
	 */
	public void updateEvents(byte index) {
		byte kind = this.actors[index].kind;
		// Unlike advanceFrame, state 0 hands over at once: every call in idle passes nextAnim to
		// setActorAnimation.
		if(this.actors[index].anim == 0) {
			this.game.point = this.sprites[kind].getOffset(this.actors[index].
					anim, this.actors[index].frame, this.actors[index].nextAnim,
					0, this.actors[index].flipped);

			this.game.setActorAnimation(this.actors[index].nextAnim, 0, this.game.point, 1,
					index);

		}

		if(this.actors[index].anim == 1) {
			// State 1 waits out cooldowns[1], then returns to idle. With respawnTime at 6000, it
			// lasts until the summed frame deltas reach 6000 ms.
			this.actors[index].cooldowns[1] -= (long)GameCore.timer.getDeltaMillis();
			if(this.actors[index].cooldowns[1] <= 0L) {
				this.actors[index].nextAnim = 0;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].anim, this.actors[index].frame, this.actors[index].nextAnim, 0, this.actors[index].flipped);
				this.game.setActorAnimation(this.actors[index].nextAnim, 0, this.game.point, 1, index);
			}
		}

		switch(this.actors[index].anim) {
		case 0: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				this.actors[index].anim = 0;
				this.actors[index].frame = 0;
			}
			break;
		}
		case 1: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				this.actors[index].anim = 1;
				this.actors[index].frame = 0;
			}
			break;
		}
		case 2: {
			byte state = this.actors[index].anim;
			Block block = this.sprites[kind].anims[state];
			// Sound 6 is played once, on frame 1 of the defeat animation.
			if(this.actors[index].frame == 1) {
				MainCanvas.getInstance().stopSounds();
				MainCanvas.getInstance().playSound((byte)6);
			}

			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) block.frameCount) {
				// Marks the actor dead and inactive, then opens the exit using cell [0][0]'s
				// position and a 20 by 48 box, and rewrites that cell's typeId and kind.
				this.actors[index].dead = true;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].
						anim, this.actors[index].frame - 1, 0, 0,
						this.actors[index].flipped);
				this.game.setActorAnimation(0, 0, this.game.point, 1, index);
				this.actors[index].active = false;
				GameCore.exitOpen = true;
				this.game.exitBounds.x = this.game.stage.cells[0][0].x;
				this.game.exitBounds.y = this.game.stage.cells[0][0].y;
				this.game.exitBounds.width = 20;
				this.game.exitBounds.height = 48;
				this.game.stage.cells[0][0].typeId = -1;
				this.game.stage.cells[0][0].kind = 18;
			}
			break;
		}
		case 3: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				this.game.point = this.sprites[kind].getOffset(this.actors[index].
						anim, this.actors[index].frame - 1, 0, 0,
						this.actors[index].flipped);
				this.game.setActorAnimation(0, 0, this.game.point, 1, index);
				// A byte subtraction of enemyDamage. With 40 hit points and a damage of 40 the
				// result is 0, which counts as defeated. With the default damage of 0, hitPoints
				// never falls.
				this.actors[index].hitPoints = (byte)(this.actors[index].hitPoints -
						enemyDamage);

				// The result is stored before the hitPoints check so the message still appears once
				// the state has changed.
				boolean defeated = this.actors[index].hitPoints <= 0;
				if(this.actors[index].hitPoints <= 0 &&
						!this.actors[index].dead &&
						this.actors[index].anim != 2) {
					this.game.point = this.sprites[kind].getOffset(
							this.actors[index].anim,
							this.actors[index].frame, 2, 0,
							this.actors[index].flipped);
					this.game.setActorAnimation(2, 0, this.game.point, 1, index);
				}

				if(defeated) {
					// Shows the defeat dialog. messageIndex is forced to 113 only on levels 5, 7
					// and 9, and otherwise keeps whatever Stage.messageIndex already held.
					GameCore.overlayMode = 9;
					GameScreen.layoutDialog((byte)3);
					if(GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9) {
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
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				// Ends like the defeat in state 2 and opens the same exit, but does not set dead.
				// The actor stays in the update loop and is no longer drawn, because active is
				// false.
				this.actors[index].active = false;
				this.game.point = this.sprites[kind].getOffset(this.actors[index].
						anim, this.actors[index].frame - 1, 0, 0,
						this.actors[index].flipped);
				this.game.setActorAnimation(0, 0, this.game.point, 1, index);
				GameCore.exitOpen = true;
				this.game.exitBounds.x = this.game.stage.cells[0][0].x;
				this.game.exitBounds.y = this.game.stage.cells[0][0].y;
				this.game.exitBounds.width = 20;
				this.game.exitBounds.height = 48;
				this.game.stage.cells[0][0].typeId = -1;
				this.game.stage.cells[0][0].kind = 18;
			}
			break;
		}
		case 5: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				this.actors[index].anim = 5;
				this.actors[index].frame = 0;
			}
			break;
		}
		case 6: {
			byte state = this.actors[index].anim;
			Block anim = this.sprites[kind].anims[state];
			this.actors[index].frame = (byte)(this.actors[index].frame + 1);
			if(this.actors[index].frame >= (byte) anim.frameCount) {
				// Each finished attack re-arms cooldowns[0] at 1000 ms. Every hitsToTrigger-th
				// finish, counted across all kind-1 actors, sends the actor to state 1 for
				// respawnTime instead of back to idle.
				hitCount++;
				this.actors[index].cooldowns[0] = 1000L;
				if(hitCount >= hitsToTrigger) {
					this.actors[index].cooldowns[1] = (long)respawnTime;
					this.game.point = this.sprites[kind].getOffset(this.actors[index].anim, this.actors[index].frame - 1, 1, 0, this.actors[index].flipped);
					this.game.setActorAnimation(1, 0, this.game.point, 1, index);
					hitCount = 0;
				} else {
					this.game.point = this.sprites[kind].getOffset(this.actors[index].anim, this.actors[index].frame - 1, 0, 0, this.actors[index].flipped);
					this.game.setActorAnimation(0, 0, this.game.point, 1, index);
				}
			}
			break;
		}
		default:
		}

		// Recomputes movement for the state and frame left by the steps above, before updateChase
		// and updateSpeed adjust it.
		this.refreshFrame(index);

	}
}
