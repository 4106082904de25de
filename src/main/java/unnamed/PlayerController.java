/*
 * Runs the player for one game: input flags set elsewhere are turned into animation changes, each
 * frame is advanced, movement is computed, the player is resolved against the tile map and actors,
 * and the result is drawn. processInput reads leftHeld, rightHeld, attacking and actionQueued and
 * asks game.setPlayerAnimation for new animations. Each of those requests carries an offset from
 * animations.getOffset. update then runs a fixed sequence: frame advance and transitions, the
 * health check, resetFrameOffset, applyStateVelocity, platform and crate updates,
 * resolveCollisions, hitActor, applyVelocity and tickAnimation. Per-player data lives in the Voice
 * object state, while lives, the timers and the invulnerable, weakened, scripted and onEdge flags
 * are static and shared. initialize must run before resetState, update or draw, because they all
 * index animations.anims.
 */
package unnamed;

import main.TemplateMIDlet;

public class PlayerController {

    /**
     * Set to 2 by resetState and lowered by one when animation 11 reaches its end, unless
     * TemplateMIDlet.cheatActive is set. A negative value makes that end pick overlayMode 3
     * instead of 2.
     */
    public static byte lives;

    /**
     * Milliseconds left before an airborne action can start animation 12 again. update lowers it
     * by the frame delta while it is positive, so it can end slightly below zero. processInput
     * sets it to 700 each time it starts animation 12.
     */
    public static long attackCooldown = 0L;

    /**
     * Countdown in milliseconds to the next 2-point health drain in tickDamageTimer. update holds
     * it at 3000 on every update spent invulnerable or weakened, and tickWeakenTimer resets it as
     * well, so draining only restarts a full 3000 ms after those states end.
     */
    public static long damageTimer = 3000L;

    /**
     * Milliseconds of invulnerability left. It is set to 2000 when animation 19 or 22 ends, and
     * update clears invulnerable once it reaches zero or below.
     */
    public static long invulnTimer = 2000L;

    /**
     * While true, isThreatNear reports nothing, health does not drain, and draw adds the overlay
     * effect.
     */
    public static boolean invulnerable = false;

    /**
     * Index into the six-entry tables in drawEffect, advanced by tickAnimation.
     */
    public static byte animFrame = 0;

    /**
     * Within this class it is only written once, when animation 20 wraps scriptIndex back to 0,
     * and then it becomes false.
     */
    public static boolean scripted = false;

    /**
     * Picks the entry of game.npcs.steps used as the respawn point when animation 20 ends. It
     * wraps to 0 after reaching stepCount.
     */
    public static byte scriptIndex = 0;

    /**
     * While true, update calls tickWeakenTimer so energy drains, and draw shows the overlay.
     * addEnergy clears it only when a change would take energy below zero.
     */
    public static boolean weakened = false;

    /**
     * Countdown for the energy drain. It starts at 2000, so the first drain comes after 2000 ms of
     * weakened play. After each drain it is set to 500, so later drains come every 500 ms. Nothing
     * in this class sets it back to 2000.
     */
    public static long weakenTimer = 2000L;

    /**
     * Set by resolveCollisions when a rising jump (animation 2) or animation 4 meets a ceiling
     * while that branch keeps moving. It is cleared when processInput starts an attack jump, and
     * when animation 2 turns into animation 3 at a ceiling.
     */
    public static boolean onEdge = false;

    /**
     * Held-direction flags, read on every update. When both are set, processInput gives rightHeld
     * priority, while applyStateVelocity checks leftHeld first for animations 2, 3 and 7.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * attacking is a one-shot request that processInput always clears. jumping is only read on
     * landing, where it helps choose animation 0 over 6.
     */
    public boolean attacking;
    public boolean jumping;

    /**
     * One-shot action request. processInput consumes it on every call, whether or not it started
     * an animation.
     */
    boolean actionQueued;
    /**
     * processInput clears this before calling crateManager.markPushTarget and then reads it, so it
     * only reflects a crate found by that call.
     */
    boolean hasTarget;
    /**
     * Index into game.crateManager.crates, read only while hasTarget is true.
     */
    byte targetIndex;
    /**
     * Only read on landing. When set, landing picks animation 0 instead of 6.
     */
    boolean crouching;

    /**
     * Frame data for every player animation: sizes, hitboxes, anchors and per-frame movement
     * cells. Collision, movement and drawing all index it by state.animation and state.frame.
     */
    public AnimationSet animations;

    /**
     * Holds the player's current animation, frame, facing, mirrored flag, bounds, frameMove,
     * health and energy.
     */
    public Voice state;

    /**
     * Bitmap that drawEffect copies its effect frames from. It is created only when null, so a
     * second initialize keeps the loaded one until release destroys it.
     */
    public BitmapHolder overlay;

    /**
     * Holds the swept hitbox from the last resolveCollisions call. A new rectangle replaces it on
     * each call.
     */
    Bounds bounds = new Bounds();

    /**
     * Shared game object. Besides the managers, its point field is used as scratch storage by
     * nearly every method here, so its value only holds until the next call that writes it.
     */
    GameCore game;

    /**
     * Only stores the game. Nothing is loaded until initialize runs.
     */
    public PlayerController(GameCore game) {
        this.game = game;
    }

    /**
     * animations and state are replaced on every call, while overlay is loaded only the first
     * time. resetState then positions the player for the current level.
     */
    public void initialize() {
        if (overlay == null) {
            overlay = new BitmapHolder();
            overlay.load(6153, null);
        }
        // AnimationSet receives the game, and the load below fills anims, which resetState reads
        // at once.
        animations = new AnimationSet(game);
        state = new Voice();
        // resetState reads animations.anims, so the animation data must be loaded before the call
        // below.
        animations.load(8192, 8194, (byte) 1);
        resetState();
    }

    /**
     * Puts the player back at animation 22, frame 0, facing right (facing 0, mirrored false), with full
     * health (140), zero energy and 2 lives. It also places the player for the current
     * levelIndex.
     */
    public void resetState() {
        // Every input and action flag is cleared, so a key or request held across a reset does not
        // act on the first update.
        leftHeld = false;
        rightHeld = false;
        attacking = false;
        jumping = false;
        actionQueued = false;
        hasTarget = false;
        crouching = false;
        // Animation 22 is the entry animation. update keeps health at 140 while it plays, then
        // grants 2000 ms of invulnerability and switches to animation 0.
        state.animation = 22;
        state.facing = 0;
        state.frame = 0;
        state.health = 140;
        state.energy = 0;
        // lives is the only static field reset here. attackCooldown, the timers, invulnerable,
        // weakened, scripted, scriptIndex and onEdge keep whatever values they had.
        lives = 2;
        state.mirrored = false;
        // Each group of menu modes has its own spawn tile. The player's feet rest on the top of
        // that tile row. For example, with modes 0 and 2 the bottom edge ends at TILE_HEIGHT * 44.
        // Any other levelIndex leaves the position unchanged.
        switch (GameCore.levelIndex) {
            case 0:
            case 2:
                // The bounds take the size of frame 0 of animation 22, so the bottom edge sits
                // exactly on the spawn row even though frames differ in height.
                state.bounds.width = animations.anims[state.animation].frames[0].width;
                state.bounds.height = animations.anims[state.animation].frames[0].height;
                state.bounds.x = LevelMap.TILE_WIDTH * 2;
                state.bounds.y = (LevelMap.TILE_HEIGHT * 44) - state.bounds.height;
                // From here frameMove is the same object as bounds, so any write to frameMove.x
                // or .y also moves the player. That lasts until update calls resetFrameOffset,
                // which gives frameMove a new rectangle.
                state.frameMove = state.bounds;
                break;
            case 1:
            case 3:
            case 8:
                state.bounds.width = animations.anims[state.animation].frames[0].width;
                state.bounds.height = animations.anims[state.animation].frames[0].height;
                state.bounds.x = LevelMap.TILE_WIDTH * 2;
                // Same placement on row 34. For example, with TILE_HEIGHT 16 and a frame height
                // 40, y = 544 - 40 = 504.
                state.bounds.y = (LevelMap.TILE_HEIGHT * 34) - state.bounds.height;
                state.frameMove = state.bounds;
                break;
            case 4:
            case 6:
                state.bounds.width = animations.anims[state.animation].frames[0].width;
                state.bounds.height = animations.anims[state.animation].frames[0].height;
                state.bounds.x = LevelMap.TILE_WIDTH * 3;
                state.bounds.y = (LevelMap.TILE_HEIGHT * 61) - state.bounds.height;
                state.frameMove = state.bounds;
                break;
            case 5:
            case 7:
            case 9:
                state.bounds.width = animations.anims[state.animation].frames[0].width;
                state.bounds.height = animations.anims[state.animation].frames[0].height;
                state.bounds.x = LevelMap.TILE_WIDTH * 1;
                state.bounds.y = (LevelMap.TILE_HEIGHT * 57) - state.bounds.height;
                state.frameMove = state.bounds;
                break;
            default:
                break;
        }
    }

    /**
     * Turns the current input flags into animation requests, and can make more than one request in
     * a single call. Matching direction and facing starts walking from idle. Opposing direction
     * turns the player around and drops back to idle. No direction stops walking. attacking starts
     * a jump. actionQueued starts a push, an air attack or a ground attack depending on the
     * animation. The last block ends a push once no crate is found.
     */
    public void processInput() {
        if (this.rightHeld) {
            if (state.facing == 0) {
                if (state.animation == 0) {
                    // The offset is computed from the current animation and frame to frame 0 of
                    // the target animation. It goes to setPlayerAnimation together with that same
                    // target, and every other transition in this class follows the same pattern.
                    this.game.point = animations.getOffset(0, state.frame, 1, 0, state.mirrored);
                    this.game.setPlayerAnimation(1, 0, this.game.point);
                }
            } else {
                // Only animations 0 to 5 and 7 may turn around. During animation 6 or any
                // animation from 8 up, holding the other direction leaves facing and mirroring
                // unchanged.
                if (state.animation == 0
                        || state.animation == 1
                        || state.animation == 2
                        || state.animation == 3
                        || state.animation == 4
                        || state.animation == 5
                        || state.animation == 7) {
                    state.facing = 0;
                    state.mirrored = false;
                }
                // Turning ends in a request for idle rather than a walk. For example, while
                // walking right with left now held, facing becomes 1 and animation 0 is requested.
                // Once animation 0 is current, the next call finds facing 1 matching leftHeld and
                // asks for animation 1.
                if (state.animation == 0 || state.animation == 1) {
                    this.game.point = animations.getOffset(state.animation, state.frame, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                }
            }
        } else if (this.leftHeld) {
            if (state.facing == 1) {
                if (state.animation == 0) {
                    this.game.point = animations.getOffset(0, state.frame, 1, 0, state.mirrored);
                    this.game.setPlayerAnimation(1, 0, this.game.point);
                }
            } else {
                if (state.animation == 0
                        || state.animation == 1
                        || state.animation == 2
                        || state.animation == 3
                        || state.animation == 4
                        || state.animation == 5
                        || state.animation == 7) {
                    state.facing = 1;
                    state.mirrored = true;
                }
                if (state.animation == 0 || state.animation == 1) {
                    this.game.point = animations.getOffset(state.animation, state.frame, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                }
            }
        }
        // Releasing both directions only stops walking (animation 1). Idle and every other
        // animation continue unchanged.
        if (this.leftHeld == false && this.rightHeld == false) {
            if (state.animation == 1) {
                this.game.point = animations.getOffset(state.animation, state.frame, 0, 0, state.mirrored);
                this.game.setPlayerAnimation(0, 0, this.game.point);
            }
        }
        // A jump starts only from idle or walking. A press during any other animation is dropped
        // rather than kept for later, because attacking is cleared unconditionally.
        if (this.attacking) {
            if (state.animation == 1 || state.animation == 0) {
                onEdge = false;
                this.game.point = animations.getOffset(state.animation, state.frame, 2, 0, state.mirrored);
                this.game.setPlayerAnimation(2, 0, this.game.point);
            }
            attacking = false;
        }
        // Which action runs depends on the animation. Idle next to a valid crate gives a push
        // (13). Airborne animations give an air attack (12), subject to the cooldown. Idle without
        // a crate, or walking, gives a ground attack (8). Any other animation ignores the request.
        if (this.actionQueued) {
            hasTarget = false;
            if (state.animation == 0) {
                // Only idle looks for a crate, so walking into a crate and pressing the action
                // gives the ground attack.
                this.game.crateManager.markPushTarget();
            }
            // The crate only counts when the player's bottom edge lies within the crate's vertical
            // span, both ends included. For example, a crate at y 100 with height 32 keeps the
            // target for a bottom edge from 100 to 132.
            if (hasTarget) {
                int top = this.game.crateManager.crates[targetIndex].bounds.y;
                int height = this.game.crateManager.crates[targetIndex].bounds.height;
                if (state.bounds.y + state.bounds.height < top || state.bounds.y + state.bounds.height > top + height) {
                    hasTarget = false;
                }
            }
            // On levels 0 and 2 the first push also sets Stage.triggered[4]. Once set, it stays
            // set.
            if (state.animation == 0 && hasTarget) {
                this.game.point = animations.getOffset(state.animation, state.frame, 13, 0, state.mirrored);
                this.game.setPlayerAnimation(13, 0, this.game.point);
                if (GameCore.levelIndex == 0 || GameCore.levelIndex == 2) {
                    if (!Stage.triggered[4]) {
                        Stage.triggered[4] = true;
                    }
                }
            } else if (state.animation != 1 && state.animation != 0) {
                if (state.animation == 2 || state.animation == 3 || state.animation == 7 || state.animation == 4 || state.animation == 5) {
                    if (attackCooldown <= 0) {
                        this.game.point = animations.getOffset(state.animation, state.frame, 12, 0, state.mirrored);
                        this.game.setPlayerAnimation(12, 0, this.game.point);
                        attackCooldown = 700;
                    }
                }
            } else {
                // Reached for walking, or for idle without a qualifying crate.
                this.game.point = animations.getOffset(state.animation, state.frame, 8, 0, state.mirrored);
                this.game.setPlayerAnimation(8, 0, this.game.point);
            }
            actionQueued = false;
        }
        // hasTarget is recomputed here on every call, so a push animation ends with animation 16
        // as soon as markPushTarget no longer finds a crate.
        hasTarget = false;
        // Animations 13, 14, 15, 17 and 18 are the push family, checked below for a crate on each
        // call.
        if (state.animation == 14 || state.animation == 15 || state.animation == 13 || state.animation == 18 || state.animation == 17) {
            this.game.crateManager.markPushTarget();
            if (this.hasTarget == false) {
                this.game.point = animations.getOffset(state.animation, state.frame, 16, 0, state.mirrored);
                this.game.setPlayerAnimation(16, 0, this.game.point);
            }
        }
    }

    /**
     * Moves the player by frameMove, then takes on the current frame's size. The width is updated
     * last so the mirrored branch can still compare the new frame's width with the old one.
     */
    public void applyVelocity() {
        if (state.mirrored) {
            // When mirrored, the right edge stays put as the frame width changes. For example,
            // going from width 30 to 40 with frameMove.x = -8 gives x -= 10 - (-8), so x drops by
            // 18. That covers both the 10 px of extra width and the 8 px of leftward movement.
            // frameMove.x is already negated by resetFrameOffset.
            int diff = animations.anims[state.animation].frames[state.frame].width - state.bounds.width;
            state.bounds.x -= diff - state.frameMove.x;
        } else {
            // When not mirrored, the left edge is the fixed point, so a wider frame grows to the
            // right and only frameMove.x moves x.
            state.bounds.x += state.frameMove.x;
        }
        // Vertical movement is applied the same way whether or not the player is mirrored. Gravity
        // and floor snapping have already adjusted frameMove.y in applyStateVelocity and
        // resolveCollisions.
        state.bounds.y += state.frameMove.y;
        state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
        state.bounds.height = animations.anims[state.animation].frames[state.frame].height;
    }

    /**
     * Adjusts frameMove, which resetFrameOffset has just set from the frame's cell in the same
     * update, so += amounts add to the frame's own movement. Walking and animations 4 and 5 decide
     * direction from facing, while 10, 14 and 15 use mirrored.
     */
    public void applyStateVelocity() {
        switch (state.animation) {
            case 1:
                // The 8 px walking push is dropped when an actor is close ahead, so the player
                // stops short of it. The frame's own movement still applies.
                if (isThreatNear() == false) {
                    if (state.facing == 0) { // right
                        state.frameMove.x += 8;
                    } else if (state.facing == 1) { // left
                        state.frameMove.x -= 8;
                    }
                }
                break;
            case 14:
            case 15:
                // For animations 14 and 15 the speed is set outright rather than added: 3 px toward
                // the facing side.
                if (state.mirrored) {
                    state.frameMove.x = -3;
                } else if (state.mirrored == false) {
                    state.frameMove.x = 3;
                }
                break;
            case 10:
                // Animation 10 pushes the player backward, away from the facing side, but only from
                // its second frame on.
                if (state.frame > 0) {
                    if (state.mirrored) {
                        state.frameMove.x = 3;
                    } else if (state.mirrored == false) {
                        state.frameMove.x = -3;
                    }
                }
                break;
            // Animation 7 also gains 8 px of downward speed every update, and left or right input
            // steers it by 12 px.
            case 7:
                if (this.leftHeld == true) {
                    state.frameMove.x -= 12;
                } else if (this.rightHeld == true) {
                    state.frameMove.x += 12;
                }
                state.frameMove.y += 8;
                break;
            // Jump animations 2 and 3 can be steered by 12 px per update, and left wins when both
            // directions are held. With no input they keep only the frame's own movement.
            case 2:
            case 3:
                if (this.leftHeld == true) {
                    state.frameMove.x -= 12;
                } else if (this.rightHeld == true) {
                    state.frameMove.x += 12;
                }
                break;
            // Animations 4 and 5 always move 12 px toward facing, whatever the input.
            case 4:
            case 5:
                if (state.facing == 0) { // right
                    state.frameMove.x += 12;
                } else if (state.facing == 1) { // left
                    state.frameMove.x -= 12;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sweeps the current hitbox along frameMove against the tile map. It then clamps position and
     * velocity per side: left, right, top, then bottom. The side checks must come before the floor
     * block, because that block can change state.animation.
     */
    public void resolveCollisions() {
        // The hitbox comes from the current frame's hitBox and is placed relative to the bounds.
        // For example, with bounds x 100, width 40, hitBox x 5 and width 20, facing right gives
        // 105, and facing left mirrors it from the right edge: 100 + (40 - 5 - 20) = 115.
        byte contact = (byte) LevelMap.FLAG_NONE;
        Bounds hitBox = new Bounds();
        Bounds move = new Bounds();
        if (state.facing == 1) {
            hitBox.x = state.bounds.x + (state.bounds.width - animations.anims[state.animation].frames[state.frame].hitBox.x - animations.anims[state.animation].frames[state.frame].hitBox.width);
        } else {
            hitBox.x = state.bounds.x + animations.anims[state.animation].frames[state.frame].hitBox.x;
        }
        hitBox.y = state.bounds.y + animations.anims[state.animation].frames[state.frame].hitBox.y;
        hitBox.width = animations.anims[state.animation].frames[state.frame].hitBox.width;
        hitBox.height = animations.anims[state.animation].frames[state.frame].hitBox.height;
        // move is a separate rectangle, so frameMove changes only through the explicit writes in
        // the side blocks below.
        move.x = state.frameMove.x;
        move.width = state.frameMove.width;
        move.y = state.frameMove.y;
        move.height = state.frameMove.height;
        // During animation 8 the swept box shrinks to a 2 px strip at the frame's cell point. The
        // sweep distance becomes half the base hitbox width when facing right, and the full width
        // when facing left.
        if (this.game.world.state.animation == 8) {
            this.game.point = this.game.world.animations.getAnchor(8, this.game.world.state.frame);
            if (this.game.world.state.facing == 0) {
                hitBox.x = this.game.world.state.bounds.x + this.game.point.x;
                hitBox.width = 2;
                move.x = 0;
                move.width = animations.anims[0].frames[0].hitBox.width >> 1;
            } else {
                hitBox.x = (state.bounds.x + state.bounds.width) - this.game.point.x;
                hitBox.width = 2;
                move.x = 0;
                move.width = animations.anims[0].frames[0].hitBox.width;
            }
        }
        // collideSweep reports the touched sides as FLAG_* bits and sets LevelMap.contactA and
        // contactB, which the checks below read.
        contact = LevelMap.collideSweep(hitBox, move, 1);
        // The swept hitbox is kept in the bounds field. The state's own bounds are not changed by
        // the sweep.
        this.bounds = hitBox;

        // This block pushes the player out to the right of tile contactA (x = contactA.x +
        // TILE_WIDTH), so it handles a wall on the player's left. Most animations only snap when
        // mirrored.
        if ((LevelMap.FLAG_RIGHT & contact) == LevelMap.FLAG_RIGHT) {
            // While attacking on a moving platform, horizontal movement is cancelled on this
            // contact. Nothing else is snapped for animation 8.
            if (state.animation == 8 && game.movingPlatforms != null && game.movingPlatforms.riding == true) {
                state.frameMove.x = 0;
            }
            if (state.animation == 7) {
                state.frameMove.x = 0;
            }
            // Animations 0 and 1 snap their x by the base frame width (animation 0, frame 0) so the body
            // lines up with the wall whatever the current frame width is. Other animations snap by
            // their own frame width.
            if (state.animation != 0 && state.animation != 1) {
                // Animation 4 snaps whenever it is mirrored and not left of contactA. Animations
                // 2, 7 and 5 also need the top edge to be above the bottom of contactA's row.
                if (state.animation == 4) {
                    if (state.mirrored && state.bounds.x >= LevelMap.contactA.x) {
                        state.frameMove.x = 0;
                        state.bounds.x = LevelMap.contactA.x + LevelMap.TILE_WIDTH;
                        state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
                    }
                } else if ((state.animation == 2 || state.animation == 7 || state.animation == 5) && state.mirrored && state.bounds.x >= LevelMap.contactA.x
                        && state.bounds.y < (LevelMap.contactA.y * LevelMap.TILE_HEIGHT) + LevelMap.TILE_HEIGHT) {
                    state.frameMove.x = 0;
                    state.bounds.x = LevelMap.contactA.x + LevelMap.TILE_WIDTH;
                    state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
                }
            } else if (state.bounds.y < (LevelMap.contactA.y * LevelMap.TILE_HEIGHT) + LevelMap.TILE_HEIGHT) {
                // Walking and idle snap whether or not they are mirrored, as long as the top edge
                // is above the bottom of contactA's row.
                state.frameMove.x = 0;
                // Example: contactA.x 64, TILE_WIDTH 16, base width 24 and current width 30 give x
                // = 80 + 24 - 30 = 74, so the right edge lands at 104, just where a base-width
                // frame at 80 would end.
                state.bounds.x = (LevelMap.contactA.x + LevelMap.TILE_WIDTH) + animations.anims[0].frames[0].width - animations.anims[state.animation].frames[state.frame].width;
                state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
            }
            // Animation 3 falls through the chain above without a snap and is handled here, and so
            // is animation 10, which always snaps.
            if (state.animation == 3) {
                if (state.mirrored && state.bounds.x >= LevelMap.contactA.x && state.bounds.y < (LevelMap.contactA.y * LevelMap.TILE_HEIGHT) + LevelMap.TILE_HEIGHT) {
                    int left = state.bounds.x;
                    int top = state.bounds.y;
                    // Animation 3 is not pushed out sideways when it is also landing on a floor tile
                    // that the left edge still overlaps. This lets it land on a ledge corner
                    // instead of being shoved off it.
                    if (!((LevelMap.FLAG_BOTTOM & contact) == LevelMap.FLAG_BOTTOM && top < LevelMap.contactA.y && left < LevelMap.contactA.x + LevelMap.TILE_WIDTH)) {
                        state.frameMove.x = 0;
                        state.bounds.x = LevelMap.contactA.x + LevelMap.TILE_WIDTH;
                        state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
                    }
                }
            } else if (state.animation == 10) {
                // Animation 10 is snapped even when not mirrored, since its push moves it away
                // from its facing side.
                state.frameMove.x = 0;
                state.bounds.x = LevelMap.contactA.x + LevelMap.TILE_WIDTH;
                state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
            }
        }

        // This block pushes the player out to the left of tile contactA (x = contactA.x minus a
        // frame width), so it handles a wall on the player's right. Most animations only snap when
        // not mirrored.
        if ((LevelMap.FLAG_TOP & contact) == LevelMap.FLAG_TOP) {
            if (state.animation == 8 && game.movingPlatforms != null && game.movingPlatforms.riding == true) {
                state.frameMove.x = 0;
            }
            // Idle and walking place the base frame's right edge on contactA.x. The chain below
            // has no case for them.
            if ((state.animation == 0 || state.animation == 1) && state.bounds.y < (LevelMap.contactA.y * LevelMap.TILE_HEIGHT) + LevelMap.TILE_HEIGHT) {
                state.frameMove.x = 0;
                state.bounds.x = LevelMap.contactA.x - animations.anims[0].frames[0].width;
                state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
            }
            // Animation 4 snaps with no height check. Animations 2, 7 and 5 are handled by the
            // final branch, which needs the top edge above the bottom of contactA's row.
            if (state.animation == 4) {
                if (!state.mirrored && state.bounds.x <= LevelMap.contactA.x) {
                    state.frameMove.x = 0;
                    state.bounds.x = LevelMap.contactA.x - animations.anims[state.animation].frames[state.frame].width;
                    state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
                }
            } else if (state.animation != 2 && state.animation != 7 && state.animation != 5) {
                // Animation 3 gets the same ledge exception as in the left-wall block, except that
                // it tests the body centre (left + width / 2) against contactA.x rather than the
                // left edge.
                if (state.animation == 3) {
                    if (!state.mirrored && state.bounds.x <= LevelMap.contactA.x && state.bounds.y < (LevelMap.contactA.y * LevelMap.TILE_HEIGHT) + LevelMap.TILE_HEIGHT) {
                        int left = state.bounds.x;
                        int top = state.bounds.y;
                        int width = state.bounds.width;
                        if (!((LevelMap.FLAG_BOTTOM & contact) == LevelMap.FLAG_BOTTOM && top < LevelMap.contactA.y && left + (width >> 1) >= LevelMap.contactA.x)) {
                            state.frameMove.x = 0;
                            state.bounds.x = LevelMap.contactA.x - animations.anims[state.animation].frames[state.frame].width;
                            state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
                        }
                    }
                } else if (state.animation == 10) {
                    state.frameMove.x = 0;
                    state.bounds.x = LevelMap.contactA.x - animations.anims[state.animation].frames[state.frame].width;
                    state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
                }
            } else if (!state.mirrored && state.bounds.x <= LevelMap.contactA.x && state.bounds.y < (LevelMap.contactA.y * LevelMap.TILE_HEIGHT) + LevelMap.TILE_HEIGHT) {
                // Shared by animations 2, 7 and 5, which the condition above routes here.
                state.frameMove.x = 0;
                state.bounds.x = LevelMap.contactA.x - animations.anims[state.animation].frames[state.frame].width;
                state.bounds.width = animations.anims[state.animation].frames[state.frame].width;
            }
        }

        // This block handles a ceiling. It only acts for rising animations 2 and 4, and first
        // decides whether the ceiling tile contactB should be tested at all.
        if ((LevelMap.FLAG_LEFT & contact) == LevelMap.FLAG_LEFT) {
            boolean checkCeiling;
            // With a right-side wall contact too, the ceiling is only tested when contactA is not
            // left of contactB. With a left-side wall contact whose tile lies right of contactB,
            // the test is skipped.
            if ((LevelMap.FLAG_TOP & contact) == LevelMap.FLAG_TOP) {
                checkCeiling = LevelMap.contactA.x >= LevelMap.contactB.x;
            } else if ((LevelMap.FLAG_RIGHT & contact) == LevelMap.FLAG_RIGHT && LevelMap.contactA.x > LevelMap.contactB.x) {
                checkCeiling = false;
            } else {
                checkCeiling = true;
            }
            if (checkCeiling) {
                // The probe is a copy of the bounds with its top moved 2 px above the bottom of
                // contactB's row. The probe point is half the player's width across at the probe's
                // top, and blocked is true when getPointFlags reports FLAG_LEFT there.
                game.point.x = state.bounds.width >> 1;
                game.point.y = 0;
                Bounds ceilingProbe = new Bounds();
                ceilingProbe.x = state.bounds.x;
                ceilingProbe.y = state.bounds.y;
                ceilingProbe.width = state.bounds.width;
                ceilingProbe.height = state.bounds.height;
                ceilingProbe.y = LevelMap.contactB.y + LevelMap.TILE_HEIGHT - 2;
                boolean blocked = (LevelMap.getPointFlags(ceilingProbe, game.point) & LevelMap.FLAG_LEFT) == LevelMap.FLAG_LEFT;
                // A rising jump that hits a blocked ceiling loses its vertical speed, and its top
                // edge is placed on the bottom of the ceiling row.
                if (state.animation == 2 && blocked) {
                    state.frameMove.y = 0;
                    state.bounds.y = LevelMap.contactB.y + LevelMap.TILE_HEIGHT;
                    // When a rising jump (animation 2) hits a ceiling with no horizontal input, it
                    // turns into animation 3. With input held, it sets onEdge instead, which keeps
                    // vertical speed at zero at the end of this method.
                    if (!leftHeld && !rightHeld) {
                        state.animation = 3;
                        state.frame = 0;
                        state.bounds.width = animations.anims[3].frames[0].width;
                        onEdge = false;
                    } else {
                        onEdge = true;
                    }
                } else if (state.animation == 4 && blocked && (LevelMap.contactB.x != LevelMap.contactA.x || LevelMap.contactB.y != LevelMap.contactA.y)) {
                    // Animation 4 is only stopped when the ceiling tile differs from the wall tile
                    // contactA. It always sets onEdge and never changes animation.
                    state.frameMove.y = 0;
                    state.bounds.y = LevelMap.contactB.y + LevelMap.TILE_HEIGHT;
                    onEdge = true;
                }
            }
        }

        // while the player rides a platform (movingPlatforms.riding) or stands on a crate (crateManager.playerOnCrate), floor handling is skipped
        boolean supported;
        // While riding a platform or standing on a crate, there is no floor handling, landing
        // or falling at all.
        if (game.movingPlatforms != null && game.movingPlatforms.riding == true) {
            supported = true;
        } else {
            supported = false;
        }
        if (game.crateManager != null && game.crateManager.playerOnCrate == true) {
            supported = true;
        }
        // The floor block runs only on a bottom contact when there is no platform or crate
        // support. It may find that the frame's probe point hangs over open air and turn a landing
        // into a fall.
        if ((LevelMap.FLAG_BOTTOM & contact) == LevelMap.FLAG_BOTTOM && !supported) {
            boolean onGround;
            // These animations are never re-checked for a floor and always count as grounded.
            if (state.animation != 2 && state.animation != 8 && state.animation != 4 && state.animation != 11 && state.animation != 22 && state.animation != 21 && state.animation != 19) {
                // The anchor's y is kept, but its x is replaced by half the frame width, so the
                // floor is tested under the body centre.
                this.game.point = animations.getAnchor(state.animation, state.frame);
                this.game.point.x = state.bounds.width >> 1;
                // Walking frame 1 moves the probe: when mirrored to half the base frame's width,
                // otherwise 1 px right of centre.
                if (state.animation == 1 && state.frame == 1) {
                    if (state.mirrored) {
                        this.game.point.x = animations.anims[0].frames[0].width >> 1;
                    } else {
                        this.game.point.x = this.game.point.x + 1;
                    }
                }
                // Animation 3 moves the probe 1 px toward its facing side.
                if (state.animation == 3) {
                    if (state.mirrored) {
                        this.game.point.x = this.game.point.x - 1;
                    } else {
                        this.game.point.x = this.game.point.x + 1;
                    }
                }
                Bounds floorProbe = new Bounds();
                floorProbe.x = state.bounds.x;
                floorProbe.y = state.bounds.y;
                floorProbe.width = state.bounds.width;
                floorProbe.height = state.bounds.height;
                // The probe's top is set so that its bottom edge sits exactly on contactB's row.
                // The anchor point then asks whether floor lies under the centre.
                floorProbe.y = LevelMap.contactB.y - animations.anims[state.animation].frames[state.frame].height;
                if ((LevelMap.getPointFlags(floorProbe, this.game.point) & LevelMap.FLAG_BOTTOM) != LevelMap.FLAG_BOTTOM) {
                    // no floor under the probe point: move next to a neighbouring column without floor and fall
                    int bottomX = LevelMap.contactB.x / LevelMap.TILE_WIDTH;
                    int bottomY = LevelMap.contactB.y / LevelMap.TILE_HEIGHT;
                    // Neighbouring columns are scanned from right to left and the centre column is
                    // skipped, so with both sides open the right one wins. For example, with
                    // bottomX 5 the loop tries column 6, then column 4. Columns outside the map
                    // are skipped, and when neither neighbour is open x stays as it is.
                    for (int tileX = bottomX + 1; tileX >= bottomX - 1; tileX--) {
                        if (tileX != bottomX && tileX >= 0 && tileX < LevelMap.mapWidth / LevelMap.TILE_WIDTH && (LevelMap.getLowByte(LevelMap.tileData[bottomY][tileX]) & LevelMap.FLAG_BOTTOM) != LevelMap.FLAG_BOTTOM) {
                            if (tileX < bottomX) {
                                // Stepping left puts the animation 7 frame's right edge 2 px inside
                                // the open column. For example, with tileX 4, TILE_WIDTH 16 and a
                                // frame width 24, x = 64 - 24 + 16 - 2 = 54.
                                state.bounds.x = LevelMap.TILE_WIDTH * tileX - animations.anims[7].frames[0].width + LevelMap.TILE_WIDTH - 2;
                                break;
                            }
                            if (tileX > bottomX) {
                                // Stepping right puts the left edge on the open column's left
                                // edge.
                                state.bounds.x = LevelMap.TILE_WIDTH * tileX;
                                break;
                            }
                        }
                    }
                    // The width always becomes animation 7 frame 0's width here, even for
                    // animation 3, which keeps its own frame.
                    state.bounds.width = animations.anims[7].frames[0].width;
                    state.frameMove.x = 0;
                    // Animation 3 keeps its animation and frame while falling off an edge. Every other
                    // animation switches to the falling animation 7.
                    if (state.animation != 3) {
                        state.animation = 7;
                        state.frame = 0;
                    }
                    onGround = false;
                } else {
                    onGround = true;
                }
            } else {
                onGround = true;
            }
            // Landing: feet snap to the floor row and vertical speed is cleared. The player goes
            // to animation 6 when no input is held, otherwise to animation 0.
            if ((state.animation == 7 || state.animation == 3 || state.animation == 5) && onGround) {
                // The y snap uses the height of the animation that is landing. The transition
                // offset from getOffset then carries the player into animation 6 or 0.
                state.frameMove.y = 0;
                state.bounds.y = LevelMap.contactB.y - animations.anims[state.animation].frames[state.frame].height;
                if (!jumping && !actionQueued && !crouching && !leftHeld && !rightHeld && !attacking) {
                    this.game.point = animations.getOffset(state.animation, state.frame, 6, 0, state.mirrored);
                    this.game.setPlayerAnimation(6, 0, this.game.point);
                } else {
                    this.game.point = animations.getOffset(state.animation, state.frame, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                }
            }
        } else if ((contact & LevelMap.FLAG_BOTTOM) != LevelMap.FLAG_BOTTOM && !supported && (state.animation == 0 || state.animation == 1)) {
            // Losing floor contact while idle or walking, with no support, switches straight to
            // animation 7 frame 0. There is no getOffset transition, so the position is not
            // adjusted.
            state.animation = 7;
            state.frame = 0;
        }
        // onEdge stays set between updates, so animations 4 and 2 keep zero vertical speed until
        // something clears it.
        if (onEdge && (state.animation == 4 || state.animation == 2)) {
            state.frameMove.y = 0;
        }
    }

    /**
     * Replaces frameMove with the current frame's cell rectangle, which also ends the aliasing set
     * up in resetState. When mirrored, the x offset is negated so the movement points left.
     */
    public void resetFrameOffset() {
        state.frameMove = animations.getFrameRect(state.animation, (short) state.frame);
        if (state.mirrored) {
            // For example, a cell x of 6 becomes -6, and applyVelocity then subtracts it from x
            // again, which moves the player 6 px left.
            state.frameMove.x = -state.frameMove.x;
        }
    }

    /**
     * Sends the actor found by findHitActor to its next animation: kind 0 to animation 2, kind 1 to
     * animation 3. Kind 1 also sets ActorManager.enemyDamage to 19 when the actor faces the same way
     * as the player, and to 10 when it faces the other way.
     */
    public void hitActor() {
        byte actorIndex = findHitActor();
        if (actorIndex != -1) {
            // The actor's kind, animation, frame and flip are read before the change, so its
            // offset is computed from where it is now.
            byte kind = this.game.actorManager.actors[actorIndex].kind;
            byte anim = this.game.actorManager.actors[actorIndex].anim;
            byte frame = this.game.actorManager.actors[actorIndex].frame;
            boolean flipped = this.game.actorManager.actors[actorIndex].flipped;
            if (kind == 0) {
                // Each actor kind has its own sprite set, sprites[kind], which supplies the
                // transition offset in the same way animations does for the player.
                this.game.point = this.game.actorManager.sprites[kind].getOffset(anim, frame, 2, 0, flipped);
                this.game.setActorAnimation(2, 0, this.game.point, 0, actorIndex);
            } else if (kind == 1) {
                this.game.point = this.game.actorManager.sprites[kind].getOffset(anim, frame, 3, 0, flipped);
                this.game.setActorAnimation(3, 0, this.game.point, 1, actorIndex);
                // Mirroring is compared with the actor's flip. Facing the same way (not mirrored
                // and not flipped, or mirrored and flipped) gives 19, and facing opposite ways
                // gives 10.
                if (!state.mirrored) {
                    if (!flipped) {
                        ActorManager.enemyDamage = 19;
                    } else {
                        ActorManager.enemyDamage = 10;
                    }
                } else if (state.mirrored) {
                    if (flipped) {
                        ActorManager.enemyDamage = 19;
                    } else {
                        ActorManager.enemyDamage = 10;
                    }
                }
            }
        }
    }

    /**
     * Only the hit frames of animation 8 (frames 3, 4 and 8) and animation 12 frame 1 can reach an actor.
     * Actors are scanned from the highest index down, and the first qualifying one is returned.
     * The result is -1 when none qualifies.
     */
    public byte findHitActor() {
        if (state.animation == 8 && (state.frame == 3 || state.frame == 4 || state.frame == 8) || state.animation == 12 && state.frame == 1) {
            for (int actorIndex = this.game.actorManager.actorCount - 1; actorIndex >= 0; actorIndex--) {
                // The full bounds must overlap first. Animation 8 then adds a stricter vertical
                // check.
                if (GameCore.intersects(state.bounds, this.game.actorManager.actors[actorIndex].bounds)) {
                    boolean didAttack;
                    if (state.animation == 8) {
                        // compare vertical extents only
                        Bounds playerSpan = new Bounds();
                        Bounds actorSpan = new Bounds();
                        playerSpan.x = 0;
                        playerSpan.y = (short) state.bounds.y;
                        playerSpan.width = 1;
                        // The player's vertical span loses its lowest tile. For example, with y
                        // 100, height 48 and TILE_HEIGHT 16, it covers 100 to 132, so an actor
                        // touching only the bottom 16 px is not hit.
                        playerSpan.height = (short) (state.bounds.height - LevelMap.TILE_HEIGHT);
                        actorSpan.x = 0;
                        actorSpan.y = (short) this.game.actorManager.actors[actorIndex].bounds.y;
                        actorSpan.width = 1;
                        actorSpan.height = (short) this.game.actorManager.actors[actorIndex].bounds.height;
                        didAttack = GameCore.intersects(playerSpan, actorSpan);
                    } else {
                        didAttack = true;
                    }
                    // Kind 0 actors can be hit unless they are in animation 2 or 4, and kind 1
                    // actors only in animation 1. Dead actors and other kinds never qualify.
                    if (!this.game.actorManager.actors[actorIndex].dead && didAttack
                            && (this.game.actorManager.actors[actorIndex].anim != 2 && this.game.actorManager.actors[actorIndex].anim != 4 && this.game.actorManager.actors[actorIndex].kind == 0
                            || this.game.actorManager.actors[actorIndex].anim == 1 && this.game.actorManager.actors[actorIndex].kind == 1)) {
                        // The actor's centre must lie on the player's facing side. Equal centres
                        // qualify in both directions.
                        short playerCenter = (short) (state.bounds.x + (state.bounds.width >> 1));
                        short actorCenter = (short) (this.game.actorManager.actors[actorIndex].bounds.x + (this.game.actorManager.actors[actorIndex].bounds.width >> 1));
                        if (playerCenter <= actorCenter && !state.mirrored) {
                            return (byte) actorIndex;
                        }
                        if (playerCenter >= actorCenter && state.mirrored) {
                            return (byte) actorIndex;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns true when a live, active actor other than animation 4 overlaps the player vertically
     * and its centre is less than two tiles ahead on the facing side. It always returns false
     * while the player is invulnerable or weakened.
     */
    public boolean isThreatNear() {
        if (invulnerable || weakened) {
            return false;
        }
        boolean near = false;
        // Every actor is checked and none ends the loop early, so any one near actor is enough for
        // a true result.
        for (int actorIndex = this.game.actorManager.actorCount - 1; actorIndex >= 0; actorIndex--) {
            if (!this.game.actorManager.actors[actorIndex].dead && this.game.actorManager.actors[actorIndex].anim != 4 && this.game.actorManager.actors[actorIndex].active) {
                Bounds playerSpan = new Bounds();
                Bounds actorSpan = new Bounds();
                playerSpan.x = 0;
                playerSpan.y = (short) state.bounds.y;
                playerSpan.width = 1;
                playerSpan.height = (short) state.bounds.height;
                actorSpan.x = 0;
                actorSpan.y = (short) this.game.actorManager.actors[actorIndex].bounds.y;
                actorSpan.width = 1;
                actorSpan.height = (short) this.game.actorManager.actors[actorIndex].bounds.height;
                if (GameCore.intersects(playerSpan, actorSpan)) {
                    // delta is the player's centre minus the actor's. For example, with TILE_WIDTH
                    // 16 and a player centre of 100, an actor centred at 120 gives -20, which is
                    // within -32 and counts when facing right. A delta of 0 never counts.
                    int playerCenter = (short) (state.bounds.x + (state.bounds.width >> 1));
                    int delta = playerCenter - ((short) (this.game.actorManager.actors[actorIndex].bounds.x + (this.game.actorManager.actors[actorIndex].bounds.width >> 1)));
                    if (delta < 0 && delta > (-(LevelMap.TILE_WIDTH * 2)) && state.mirrored == false) {
                        near = true;
                    } else if (delta > 0 && delta < (LevelMap.TILE_WIDTH * 2) && state.mirrored == true) {
                        near = true;
                    }
                }
            }
        }
        return near;
    }

    /**
     * Health drains by 2 every 3000 ms of play. The countdown pauses during animations 19 and 20 and
     * during transitions. update sets the timer back to 3000 while invulnerable or weakened, so
     * there is no drain then.
     */
    public void tickDamageTimer() {
        if (damageTimer > 0 && state.animation != 19 && state.animation != 20 && GameCore.transitioning == false) {
            damageTimer -= GameCore.timer.getDeltaMillis();
        }
        // When the countdown expires, it restarts at exactly 3000, and any time it overran below
        // zero is not carried over.
        if (damageTimer <= 0) {
            addHealth(-2);
            damageTimer = 3000L;
        }
    }

    /**
     * Called from update only while weakened. It counts down with the same pauses as
     * tickDamageTimer and removes 2 energy each time it expires.
     */
    public void tickWeakenTimer() {
        if (weakenTimer > 0 && state.animation != 19 && state.animation != 20 && GameCore.transitioning == false) {
            weakenTimer -= GameCore.timer.getDeltaMillis();
        }
        if (weakenTimer <= 0) {
            // damageTimer is also restarted here, although update already holds it at 3000 while
            // weakened.
            addEnergy(-2);
            damageTimer = 3000L;
            // After the first drain the period drops to 500 ms, so energy 10 takes 2000 + 4 × 500
            // = 4000 ms to reach zero.
            weakenTimer = 500L;
        }
    }

    /**
     * animFrame cycles 0 to 5, and only while GameCore.overlayMode is 0 and no transition runs.
     * drawEffect indexes its tables with this value.
     */
    public void tickAnimation() {
        if (GameCore.overlayMode == 0 && GameCore.transitioning == false) {
            animFrame++;
            if (animFrame >= 6) {
                animFrame = 0;
            }
        }
    }

    /**
     * Checks tiles near pixel point (x, y) for one FLAG_* side. The start row is the one just
     * above y's row, and the start column is x's. direction must equal FLAG_LEFT, FLAG_RIGHT or
     * FLAG_TOP exactly. A combined or other value matches no branch and returns false. animIndex
     * is only used for FLAG_LEFT, and endX only for the other two.
     */
    public boolean hasTileInDirection(int direction, int x, int y, int endX, int animIndex) {
        short tileY = (short) (y / LevelMap.TILE_HEIGHT - 1);
        int tileX = (short) (x / LevelMap.TILE_WIDTH);
        if (direction == LevelMap.FLAG_LEFT) {
            // scan upwards over the rows covered by the first frame of the animation
            short height = animations.anims[animIndex].frames[0].height;
            // tilesTall rounds the frame height up to whole tiles. For example, height 40 with
            // TILE_HEIGHT 16 gives 2, then 3 because of the remainder.
            int tilesTall = (short) (height / LevelMap.TILE_HEIGHT);
            // When y is not on a row boundary, the scan starts one row higher.
            if (y % LevelMap.TILE_HEIGHT != 0) {
                tileY--;
            }
            if (height % LevelMap.TILE_HEIGHT != 0) {
                tilesTall++;
                tilesTall = (short) tilesTall;
            }
            for (int i = 0; i < tilesTall; i++) {
                // A row counts only if it has the flag and the top edge of a frame of that height,
                // standing on y, reaches the bottom of that row or above it.
                if ((LevelMap.getLowByte(LevelMap.tileData[tileY - i][tileX]) & LevelMap.FLAG_LEFT) == LevelMap.FLAG_LEFT && y - height <= ((tileY - i) * LevelMap.TILE_HEIGHT) + LevelMap.TILE_HEIGHT) {
                    return true;
                }
            }
        }
        // Scans the start row leftwards from x's column down to endX's column, both included. An
        // endX to the right of x checks nothing.
        if (direction == LevelMap.FLAG_RIGHT) {
            short endTileX = (short) (endX / LevelMap.TILE_WIDTH);
            for (int tileX2 = tileX; tileX2 >= endTileX; tileX2--) {
                if ((LevelMap.getLowByte(LevelMap.tileData[tileY][tileX2]) & LevelMap.FLAG_RIGHT) == LevelMap.FLAG_RIGHT) {
                    return true;
                }
            }
        }
        // Scans the start row rightwards from x's column up to endX's column, both included.
        if (direction == LevelMap.FLAG_TOP) {
            short endTileX = (short) (endX / LevelMap.TILE_WIDTH);
            for (; tileX <= endTileX; tileX++) {
                if ((LevelMap.getLowByte(LevelMap.tileData[tileY][tileX]) & LevelMap.FLAG_TOP) == LevelMap.FLAG_TOP) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws one of six overlay frames chosen by animFrame. The four source tables select the
     * rectangle in overlay, and the two anchor tables offset it from the current player frame's
     * anchor point. For example, animFrame 3 copies the 36 × 39 area at (36, 0) drawn 16 px left
     * of and 41 px above the anchor.
     */
    public void drawEffect(Graphics g) {
        int[] srcXs = {72, 72, 36, 36, 0, 0};
        int[] srcYs = {33, 0, 39, 0, 0, 39};
        int[] widths = {33, 34, 33, 36, 36, 36};
        int[] heights = {30, 33, 34, 39, 39, 41};
        int[] frameAnchorsX = {-16, -16, -16, -16, -16, -16};
        int[] frameAnchorsY = {-39, -39, -38, -41, -41, -42};
        // The anchor is in frame coordinates. It is added from the left edge normally and measured
        // from the right edge when mirrored.
        this.game.point = animations.getAnchor(state.animation, state.frame);
        int drawX = (state.bounds.x + this.game.point.x + frameAnchorsX[animFrame % 6]) - GameCore.scrollOffsetX;
        // Only the anchor is mirrored. The table's x offset is still added, not negated.
        if (state.mirrored) {
            drawX = (frameAnchorsX[animFrame % 6] + (state.bounds.x + state.bounds.width - this.game.point.x));
            drawX -= GameCore.scrollOffsetX;
        }
        int drawY = (state.bounds.y + this.game.point.y + frameAnchorsY[animFrame % 6]) - GameCore.scrollOffsetY;
        GameCore.renderer.drawImage(g, overlay, drawX, drawY, srcXs[animFrame % 6], srcYs[animFrame % 6], widths[animFrame % 6], heights[animFrame % 6], 0, 1);
    }

    /**
     * The current frame is drawn at the bounds in screen coordinates, and the effect is then drawn
     * over it during invulnerability or weakening.
     */
    public void draw(Graphics g) {
        animations.drawFrame(g, state.mirrored, state.animation, state.frame, state.bounds.x - GameCore.scrollOffsetX, state.bounds.y - GameCore.scrollOffsetY, (byte) 1);
        if (invulnerable || weakened) {
            drawEffect(g);
        }
    }

    /**
     * Frees the sprite data, the state and the overlay. state is null afterwards, so initialize
     * must run again before update or draw.
     */
    public void release() {
        if (animations != null) {
            animations.releaseSprites();
            animations.unload();
        }
        // state.release runs before the reference is dropped.
        if (state != null) {
            state.release();
            state = null;
        }
        this.bounds = null;
        // overlay is nulled after destroy, so the next initialize loads it again.
        if (overlay != null) {
            overlay.destroy();
            overlay = null;
        }
    }

    /**
     * Only resetState runs. The static timers and flags other than lives keep their values.
     */
    public void reset() {
        resetState();
    }

    /**
     * The order matters: timers first, then frame advance and animation changes, then the health check.
     * After that come the fresh frame offset, state velocity, hud and animation updates,
     * collisions, item hits, movement, and last the overlay frame.
     */
    public void update() {
        // The cooldown is counted before processInput's next check, since processInput is not
        // called from update.
        if (attackCooldown > 0) {
            attackCooldown -= GameCore.timer.getDeltaMillis();
        }
        // Health drain is counted first. The invulnerable and weakened blocks that follow then
        // force damageTimer back to 3000 for the same update.
        tickDamageTimer();
        // When invulnTimer drops to zero or below, invulnerable is cleared in this same update,
        // but damageTimer is still held at 3000 once more.
        if (invulnerable) {
            invulnTimer -= GameCore.timer.getDeltaMillis();
            if (invulnTimer <= 0) {
                invulnerable = false;
            }
            damageTimer = 3000L;
        }
        if (weakened) {
            tickWeakenTimer();
            damageTimer = 3000L;
        }
        // Each case advances the frame and, once the frame runs past frameCount, chooses what
        // comes next. Those transitions pass state.frame - 1, the last frame that was shown,
        // because frame has already been incremented past the end.
        switch (state.animation) {
            case 0:
                // Idle loops from frame 0.
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    state.animation = 0;
                    state.frame = 0;
                }
                break;
            case 1:
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    state.animation = 1;
                    // Animation 1 loops from frame 1, so its first frame plays only once.
                    state.frame = 1;
                }
                break;
            case 2:
                // Rising jump 2 ends in 3, and 3 ends in the fall 7. Animation 4 likewise ends in
                // 5, and 5 ends in 7.
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 3, 0, state.mirrored);
                    this.game.setPlayerAnimation(3, 0, this.game.point);
                }
                break;
            case 3:
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 7, 0, state.mirrored);
                    this.game.setPlayerAnimation(7, 0, this.game.point);
                }
                break;
            case 4:
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 5, 0, state.mirrored);
                    this.game.setPlayerAnimation(5, 0, this.game.point);
                }
                break;
            case 5:
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 7, 0, state.mirrored);
                    this.game.setPlayerAnimation(7, 0, this.game.point);
                }
                break;
            case 6:
                // Animation 6, the landing with no input, returns to idle when it ends.
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                }
                break;
            case 7:
                // Animations 7, 17 and 18 hold frame 0 until some other code moves the player out.
                state.frame = 0;
                break;
            case 8:
                // Sound 2 plays as the ground attack reaches frame 2, and animation 8 returns to
                // idle at its end.
                state.frame++;
                if (state.frame == 2) {
                    MainCanvas.getInstance().playSound((byte) 2);
                }
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                }
                break;
            case 9:
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                }
                break;
            case 10:
                // Animation 10 costs 20 health when it ends, applied through addHealth so the
                // result is clamped at zero.
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                    addHealth(-20);
                }
                break;
            case 11:
                state.frame++;
                if (state.frame == 2) {
                    MainCanvas.getInstance().playSound((byte) 3);
                }
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    // At the end, animation 11 stays on its last frame. A lives value of 0 or more
                    // leads to overlayMode 2, and a negative one to overlayMode 3. Starting from 2
                    // lives, this allows three ends before overlayMode 3. cheatActive stops lives
                    // from going down.
                    state.frame = (byte) (state.frame - 1);
                    if (!TemplateMIDlet.cheatActive) {
                        lives = (byte) (lives - 1);
                    }
                    if (lives >= 0) {
                        GameCore.overlayMode = 2;
                    } else {
                        GameCore.overlayMode = 3;
                    }
                }
                break;
            case 12:
                // Sound 7 plays at frame 2 of the air attack, and animation 12 then continues as
                // animation 3.
                state.frame++;
                if (state.frame == 2) {
                    MainCanvas.getInstance().playSound((byte) 7);
                }
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 3, 0, state.mirrored);
                    this.game.setPlayerAnimation(3, 0, this.game.point);
                }
                break;
            case 13:
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    // At the end of animation 13, input toward the facing side moves on to animation 14.
                    // Without it, the last frame is held.
                    if (state.mirrored && this.leftHeld) {
                        this.game.point = animations.getOffset(state.animation, state.frame - 1, 14, 0, state.mirrored);
                        this.game.setPlayerAnimation(14, 0, this.game.point);
                        break;
                    } else if (state.mirrored || !this.rightHeld) {
                        state.frame = (byte) (animations.anims[state.animation].frameCount - 1);
                        break;
                    } else {
                        this.game.point = animations.getOffset(state.animation, state.frame - 1, 14, 0, state.mirrored);
                        this.game.setPlayerAnimation(14, 0, this.game.point);
                        break;
                    }
                }
                break;
            case 14:
                // While animation 14 plays on level 0 or 2, Stage.triggered[6] is set. Once set,
                // it stays set.
                if (GameCore.levelIndex == 0 || GameCore.levelIndex == 2) {
                    if (!Stage.triggered[6]) {
                        Stage.triggered[6] = true;
                    }
                }
                state.frame++;
                // Animations 14 and 15 alternate while input toward the facing side is held. When
                // it is released, 14 ends in 17 and 15 ends in 18, as below.
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    if (state.mirrored && this.leftHeld) {
                        this.game.point = animations.getOffset(state.animation, state.frame - 1, 14, 0, state.mirrored);
                        this.game.setPlayerAnimation(15, 0, this.game.point);
                        break;
                    } else if (state.mirrored || !this.rightHeld) {
                        // Without input toward the facing side, animation 14 ends in the waiting
                        // animation 17.
                        this.game.point = animations.getOffset(state.animation, state.frame - 1, 17, 0, state.mirrored);
                        this.game.setPlayerAnimation(17, 0, this.game.point);
                        break;
                    } else {
                        this.game.point = animations.getOffset(state.animation, state.frame - 1, 14, 0, state.mirrored);
                        this.game.setPlayerAnimation(15, 0, this.game.point);
                        break;
                    }
                }
                break;
            case 15:
                state.frame++;
                // From 15, held input goes back to 14, and releasing it gives the waiting
                // animation 18.
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    if (state.mirrored && this.leftHeld) {
                        this.game.point = animations.getOffset(state.animation, state.frame - 1, 14, 0, state.mirrored);
                        this.game.setPlayerAnimation(14, 0, this.game.point);
                        break;
                    } else if (state.mirrored || !this.rightHeld) {
                        this.game.point = animations.getOffset(state.animation, state.frame - 1, 17, 0, state.mirrored);
                        this.game.setPlayerAnimation(18, 0, this.game.point);
                        break;
                    } else {
                        this.game.point = animations.getOffset(state.animation, state.frame - 1, 14, 0, state.mirrored);
                        this.game.setPlayerAnimation(14, 0, this.game.point);
                        break;
                    }
                }
                break;
            case 16:
                // Animation 16 follows a push that lost its crate and returns to idle.
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                }
                break;
            case 17:
                state.frame = 0;
                // Animations 17 and 18 only restart movement when the held direction matches the
                // facing side.
                if (state.mirrored && this.leftHeld || !state.mirrored && this.rightHeld) {
                    this.game.point = animations.getOffset(state.animation, 0, 15, 0, state.mirrored);
                    this.game.setPlayerAnimation(15, 0, this.game.point);
                    break;
                }
                break;
            case 18:
                state.frame = 0;
                // Animation 18 resumes with 14, while 17 resumes with 15, so the 14 and 15
                // alternation continues where it stopped.
                if (state.mirrored && this.leftHeld || !state.mirrored && this.rightHeld) {
                    this.game.point = animations.getOffset(state.animation, 0, 14, 0, state.mirrored);
                    this.game.setPlayerAnimation(14, 0, this.game.point);
                    break;
                }
                break;
            case 19:
                // Health is kept at 140 on every update of animation 19, so damage during it has
                // no lasting effect.
                state.health = 140;
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                    // The respawn ends with 2000 ms of invulnerability.
                    invulnerable = true;
                    invulnTimer = 2000L;
                    break;
                }
                break;
            case 20:
                // Animation 20 is a respawn. At its end the player is placed at the current
                // scripted step and playback continues with animation 19, switched directly with
                // no getOffset transition.
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    state.frameMove.x = 0;
                    // Respawn 48 px left of the next scripted spawn, facing right, and scroll
                    // there. scriptIndex wraps to 0 after the last spawn, which also clears
                    // scripted. Playback then continues with animation 19.
                    state.bounds.x = this.game.npcs.steps[scriptIndex].x - 48;
                    state.bounds.y = this.game.npcs.steps[scriptIndex].y;
                    this.game.clampScroll((short) (state.bounds.x / LevelMap.TILE_WIDTH), (short) ((state.bounds.y + state.bounds.height) / LevelMap.TILE_HEIGHT));
                    state.mirrored = false;
                    state.facing = 0;
                    scriptIndex = (byte) (scriptIndex + 1);
                    if (scriptIndex >= this.game.npcs.stepCount) {
                        scriptIndex = (byte) 0;
                        scripted = false;
                    }
                    state.animation = 19;
                    state.frame = 0;
                    break;
                } else {
                    break;
                }
            case 21:
                state.frame++;
                // The frame is stepped back, so a later update runs past the end again and sets
                // overlayMode 5 once more.
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    state.frame = (byte) (state.frame - 1);
                    GameCore.overlayMode = 5;
                    break;
                }
                break;
            case 22:
                // As with animation 19, health stays at 140 throughout.
                state.health = 140;
                state.frame++;
                if (state.frame >= animations.anims[state.animation].frameCount) {
                    this.game.point = animations.getOffset(state.animation, state.frame - 1, 0, 0, state.mirrored);
                    this.game.setPlayerAnimation(0, 0, this.game.point);
                    invulnerable = true;
                    invulnTimer = 2000L;
                    // Only menu modes 0 to 3 and 8 show the message after animation 22. Modes 0 and 2
                    // use label 124, the rest use 126.
                    if (GameCore.levelIndex == 0 || GameCore.levelIndex == 1 || GameCore.levelIndex == 2 || GameCore.levelIndex == 3 || GameCore.levelIndex == 8) {
                        if (GameCore.levelIndex == 0 || GameCore.levelIndex == 2) {
                            Stage.messageIndex = 124;
                        } else {
                            Stage.messageIndex = 126;
                        }
                        GameCore.overlayMode = 9;
                        GameScreen.layoutDialog((byte) 6);
                        GameCore.setFontIndex(GameScreen.messageBox.renderer, 1);
                        GameScreen.showMessage(GameCore.labels[Stage.messageIndex], false, 160);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // Running out of health (0) sends ground and walking animations to animation 11, and jump
        // animations 2 and 4 to animation 7.
        if (state.health <= 0) {
            // The ground, attack and push animations 0, 1, 8 and 13 to 18 go to animation 11. Any
            // other animation, such as 3, 5, 7, 10 or 11 itself, is left alone.
            if (state.animation == 0 || state.animation == 1 || state.animation == 8 || state.animation == 14 || state.animation == 13 || state.animation == 15 || state.animation == 17 || state.animation == 18 || state.animation == 16) {
                this.game.point = animations.getOffset(state.animation, state.frame, 11, 0, state.mirrored);
                this.game.setPlayerAnimation(11, 0, this.game.point);
            } else if (state.animation == 2 || state.animation == 4) {
                // A rising jump at zero health becomes a fall. Landing later takes it to idle, and
                // the health check then moves it to animation 11.
                this.game.point = animations.getOffset(state.animation, state.frame, 7, 0, state.mirrored);
                this.game.setPlayerAnimation(7, 0, this.game.point);
            }
        }
        // The movement pipeline starts over from the frame's own cell on every update, so no
        // horizontal speed carries over except through what these steps add.
        resetFrameOffset();
        applyStateVelocity();
        // Platforms and crates are updated before resolveCollisions, so the riding and
        // playerOnCrate flags it reads are from this update.
        if (this.game.movingPlatforms != null) {
            this.game.movingPlatforms.updatePlatforms();
            this.game.movingPlatforms.checkCollisions();
        }
        this.game.crateManager.updateCollisions();
        this.game.crateManager.sweepCrates();
        this.game.crateManager.moveCrates();
        // Collisions are resolved after the velocity has been built and before it is applied, so
        // the snaps and zeroed speeds they write take effect in applyVelocity.
        resolveCollisions();
        // Hits use the bounds as they are after collision snaps but before this update's movement.
        hitActor();
        // Position changes only here. Everything above only adjusts frameMove or snaps bounds
        // directly.
        applyVelocity();
        tickAnimation();
    }

    /**
     * Health stays within 0 to 140. For example, health 5 plus -20 clamps to 0.
     */
    public void addHealth(int amount) {
        // The sum is applied before clamping, so a large negative amount still ends at 0.
        state.health += amount;
        if (state.health < 0) {
            state.health = 0;
        }
        if (state.health > 140) {
            state.health = 140;
        }
    }

    public void addEnergy(int amount) {
        // Energy stays within 0 to 100. weakened clears only when the sum goes below zero. For
        // example, energy 2 minus 2 gives 0 and the player stays weakened, and the next drain
        // gives -2, which clamps to 0 and clears weakened.
        state.energy += amount;
        if (state.energy < 0) {
            state.energy = 0;
            weakened = false;
        }
        if (state.energy > 100) {
            state.energy = 100;
        }
    }
}
