package unnamed;

public class EnemyManager {

    public static int flagGroundLeft = 1;
    public static int flagGroundRight = 2;
    public static int flagLeftWall = 4;
    public static int flagRightWall = 8;
    public static Point leftWallPos = new Point();
    public static Point rightWallPos = new Point();
    public static Point groundLeftPos = new Point();
    public static Point groundRightPos = new Point();
    boolean playerOnCrate;
    /**
     * Per-level crate boxes, rebuilt by setupLevel; every loop in this class runs to crateCount,
     * which must equal this array's length.
     */
    WidgetBounds[] crates;
    AnimationSet animator;
    /**
     * Overwritten by setupLevel for menu modes 0 to 9; any other mode leaves both this and crates
     * unchanged.
     */
    int crateCount = 4;
    int grabOffsetRight = 29;
    int grabOffsetLeft = 31;
    int crateWidth = 32;
    int shortHeight = 38;
    int tallHeight = 70;
    /**
     * Static, so it is shared by every instance; loadFrames and reset clear it, and moveCrates
     * clears it again once a removal animation ends.
     */
    public static boolean crateBreaking;
    // [type][0] source x, [type][1] source y, [type][2] width, [type][3] height
    public int[][] frameRects = new int[2][4];
    GameCore game;
    // per level: indices of the crates that can trigger an entity
    public int[][] triggerIndices = {

        { 0 },
        { 0, 1 },

        { 0 },
        { 0, 1 },

        { 0, 1 },
        { 0, 1, 2, 3 },

        { 0, 1 },
        { 0, 1, 2, 3 },

        { 0, 1 },
        { 0, 1, 2, 3 }
    };
    // per level: entity indices checked against the triggering crates
    public int[][] triggerTargets = {

        { 1 },
        { 2, 1 },

        { 1 },
        { 2, 1 },

        { 3, 4 },
        { 3, 4, 5, 6 },

        { 3, 4 },
        { 3, 4, 5, 6 },

        { 2, 1 },
        { 3, 4, 5, 6 }
    };

    public EnemyManager(GameCore game) {
        this.game = game;
    }

    /**
     * Must run before setupLevel, render or moveCrates, since those read animator and frameRects.
     */
    public void loadFrames() {
        animator = new AnimationSet(game);
        animator.readAnimations(10240, 0);
        animator.loadSprites(GameCore.crateSheetIds);
        // Frame rows start at 1 in the attribute table, so frameRects[0] takes entry 1 and
        // frameRects[1] takes entry 2.
        for (int row = 0; row < frameRects.length; row++) {
            frameRects[row][0] = animator.rects[0][row + 1].x;
            frameRects[row][1] = animator.rects[0][row + 1].y;
            frameRects[row][2] = animator.rects[0][row + 1].width;
            frameRects[row][3] = animator.rects[0][row + 1].height;
        }

        setupLevel();
        crateBreaking = false;
    }

    /**
     * Rebuilds crates for GameCore.levelIndex; the last setBounds argument becomes the crate type
     * used by render and updateCollisions (0 and 1 short, 3 tall).
     */
    public void setupLevel() {
        switch (GameCore.levelIndex) {
            case 0:
            case 2:
                // Levels that share a case use the same layout; each case allocates fresh objects,
                // so any old array is dropped, not reused.
                crateCount = 3;
                crates = new WidgetBounds[crateCount];
                for (int i = 0; i < crateCount; i++) {
                    crates[i] = new WidgetBounds();
                    crates[i].reset();
                }
                crates[0].setBounds(91, 170, crateWidth, shortHeight, false, 0);
                // Tall crates use height 70 against 38 for short ones; render draws them as two
                // stacked short frames.
                crates[1].setBounds(235, 458, crateWidth, tallHeight, false, 3);
                crates[2].setBounds(138, 458, crateWidth, tallHeight, false, 3);
                break;
            case 1:
            case 3:
            case 8:
                crateCount = 7;
                crates = new WidgetBounds[crateCount];
                for (int i = 0; i < crateCount; i++) {
                    crates[i] = new WidgetBounds();
                    crates[i].reset();
                }
                crates[0].setBounds(186, 90, crateWidth, shortHeight, false, 0);
                crates[1].setBounds(362, 330, crateWidth, shortHeight, false, 0);
                crates[2].setBounds(464, 362, crateWidth, tallHeight, false, 3);
                crates[3].setBounds(82, 362, crateWidth, tallHeight, false, 3);
                crates[4].setBounds(490, 714, crateWidth, tallHeight, false, 3);
                crates[5].setBounds(522, 714, crateWidth, tallHeight, false, 3);
                crates[6].setBounds(474, 586, crateWidth, tallHeight, false, 3);
                break;
            case 4:
            case 6:
                crateCount = 13;
                crates = new WidgetBounds[crateCount];
                for (int i = 0; i < crateCount; i++) {
                    crates[i] = new WidgetBounds();
                    crates[i].reset();
                }
                crates[0].setBounds(64, 364, crateWidth, shortHeight, false, 0);
                crates[1].setBounds(240, 490, crateWidth, shortHeight, false, 0);
                crates[2].setBounds(672, 139, crateWidth, shortHeight, false, 1);
                crates[3].setBounds(560, 634, crateWidth, shortHeight, false, 1);
                crates[4].setBounds(192, 762, crateWidth, shortHeight, false, 1);
                crates[5].setBounds(512, 90, crateWidth, tallHeight, false, 3);
                crates[6].setBounds(192, 346, crateWidth, tallHeight, false, 3);
                crates[7].setBounds(592, 362, crateWidth, tallHeight, false, 3);
                crates[8].setBounds(64, 458, crateWidth, tallHeight, false, 3);
                crates[9].setBounds(128, 730, crateWidth, tallHeight, false, 3);
                crates[10].setBounds(160, 730, crateWidth, tallHeight, false, 3);
                crates[11].setBounds(224, 730, crateWidth, tallHeight, false, 3);
                crates[12].setBounds(256, 730, crateWidth, tallHeight, false, 3);
                break;
            case 5:
            case 7:
            case 9:
                crateCount = 8;
                crates = new WidgetBounds[crateCount];
                for (int i = 0; i < crateCount; i++) {
                    crates[i] = new WidgetBounds();
                    crates[i].reset();
                }
                crates[0].setBounds(81, 138, crateWidth, shortHeight, false, 0);
                crates[1].setBounds(160, 106, crateWidth, shortHeight, false, 0);
                crates[2].setBounds(336, 330, crateWidth, shortHeight, false, 0);
                crates[3].setBounds(81, 731, crateWidth, shortHeight, false, 0);
                crates[4].setBounds(64, 970, crateWidth, shortHeight, false, 1);
                crates[5].setBounds(387, 666, crateWidth, tallHeight, false, 3);
                crates[6].setBounds(656, 474, crateWidth, tallHeight, false, 3);
                crates[7].setBounds(578, 265, crateWidth, tallHeight, false, 3);
                break;
            default:
                break;
        }
        playerOnCrate = false;
    }

    /**
     * Calls dispose on each crate and then nulls the array, so setupLevel must run before any
     * update or render touches crates again.
     */
    public void clearCrates() {
        for (int i = 0; i < crateCount; i++) {
            crates[i].dispose();
            crates[i] = null;
        }
        crates = null;
    }

    /**
     * Resolves the player against every live crate: side pushes, breaking and standing on top.
     * Runs from the last crate to the first, and finishes by recomputing playerOnCrate.
     */
    public void updateCollisions() {
        Bounds playerBox = new Bounds();

        // update players bounds
        int moveX = game.world.state.frameMove.x;
        // When the player was not standing on a crate in the last pass and is in one of these
        // states, the probe box moves 8 pixels the way the player faces; mirrored, it moves -8.
        if (!playerOnCrate) {
            if (game.world.state.animation == 0 ||
                    game.world.state.animation == 14 ||
                    game.world.state.animation == 15 ||
                    game.world.state.animation == 13 ||
                    game.world.state.animation == 17 ||
                    game.world.state.animation == 18) {
                moveX = game.world.state.mirrored ? -8 : 8;
            }
        }
        playerBox.x = moveX + game.world.state.bounds.x;
        playerBox.y = game.world.state.bounds.y + game.world.state.frameMove.y;
        playerBox.width = game.world.state.frameMove.width;
        playerBox.height = game.world.state.frameMove.height;

        // In state 12 with flipped set, the frame is wider than the body, so the probe moves left
        // by the difference to line up with the mirrored sprite.
        if (game.world.state.animation == 12 && game.world.state.mirrored) {
            int offset = game.world.animations.anims[game.world.state.animation].frames[game.world.state.frame].width - game.world.state.bounds.width;
            playerBox.x -= offset;
        }

        // update crate bounds
        for (int i = crateCount - 1; i >= 0; --i) {
            WidgetBounds crate = crates[i];
            if (!crate.alive) {
                continue;
            }
            int type = crate.type;
            // sides is a side bitmask. In the shown code, bit 1 goes with the crate's left face, 8
            // with its right, 2 with its top, and 16 and 32 reset the contact flags.
            int sides = game.getCollisionSide(playerBox, crate.innerBounds);
            // Left side hit while the player moves with direction 0.
            if (game.world.state.facing == 0 && (sides & 1) == 1) {
                if ((sides & 2) != 2 && (game.world.state.animation == 3 || game.world.state.animation == 5 || game.world.state.animation == 7)) {
                    // States 3, 5 and 7 are pushed flush against the crate's left edge, unless the
                    // contact is also from the top.
                    game.world.state.bounds.x = crate.innerBounds.x - game.world.state.frameMove.width;
                }
                if (game.world.state.animation != 8 && game.world.state.animation != 6) {
                    // reset movement on the x-axis
                    game.world.state.frameMove.x = 0;
                }
                // Types 1 and 3 can be broken by an attack frame. Types 0 and 2 get pushed
                // instead.
                if (type != 0 && type != 2) {
                    if (game.world.state.animation == 8 && (game.world.state.frame == 3 || game.world.state.frame == 4 || game.world.state.frame == 8)
                            || game.world.state.animation == 12 && game.world.state.frame == 1) {
                        game.point = game.world.animations.getAnchor(game.world.state.animation, game.world.state.frame);
                        int hitX = playerBox.x + game.point.x;
                        // The break goes ahead only when no FLAG_TOP tile lies between the attack
                        // point and the crate, so walls block hits.
                        if (!game.world.hasTileInDirection(LevelMap.FLAG_TOP, hitX, playerBox.y + (playerBox.height >> 1), crate.innerBounds.x, game.world.state.animation)) {
                            // alive false starts the removal animation in moveCrates; crateBreaking
                            // stays set until that animation ends.
                            crate.alive = false;
                            crate.touched = false;
                            crate.pushed = false;
                            crateBreaking = true;
                        }
                    }
                } else {
                    if (game.world.state.animation == 0) {
                        crate.touched = true;

                        // State 0 snaps the player 4 pixels clear of the crate and marks it as
                        // pushed.
                        game.world.state.bounds.x = crate.innerBounds.x - game.world.state.frameMove.width - 4;
                        crate.pushed = true;
                    }
                    if (game.world.state.animation == 14 || game.world.state.animation == 15 || game.world.state.animation == 13 || game.world.state.animation == 17 || game.world.state.animation == 18) {
                        crate.touched = true;
                        crate.pushed = true;
                    }
                }
            }

            // Mirrors the left-side branch for direction 1 and bit 8. The push uses bounds, not
            // innerBounds, for the right edge.
            if (game.world.state.facing == 1 && (sides & 8) == 8) {
                if ((sides & 2) != 2 && (game.world.state.animation == 3 || game.world.state.animation == 5 || game.world.state.animation == 7)) {
                    game.world.state.bounds.x = crate.bounds.x + crate.bounds.width;
                }
                if (game.world.state.animation != 8 && game.world.state.animation != 6) {
                    // reset movement on the x-axis
                    game.world.state.frameMove.x = 0;
                }
                if (type != 0 && type != 2) {
                    if (game.world.state.animation == 8 && (game.world.state.frame == 3 || game.world.state.frame == 4 || game.world.state.frame == 8)
                            || game.world.state.animation == 12 && game.world.state.frame == 1) {
                        game.point = game.world.animations.getAnchor(game.world.state.animation, game.world.state.frame);
                        int hitX = playerBox.x + playerBox.width - game.point.x;
                        if (!game.world.hasTileInDirection(LevelMap.FLAG_RIGHT, hitX, playerBox.y + (playerBox.height >> 1), crate.innerBounds.x, game.world.state.animation)) {
                            crate.alive = false;
                            crate.touched = false;
                            crate.pushed = false;
                            crateBreaking = true;
                        }
                    }
                } else {
                    if (game.world.state.animation == 0) {
                        crate.touched = true;

                        game.world.state.bounds.x = crate.innerBounds.x + crate.innerBounds.width + 4;
                        crate.pushed = true;
                    }
                    if (game.world.state.animation == 14 || game.world.state.animation == 15 || game.world.state.animation == 13 || game.world.state.animation == 17 || game.world.state.animation == 18) {
                        crate.touched = true;
                        crate.pushed = true;
                    }
                }
            }

            // When the contact does not include the top, bit 32 triggers a scan for walls and
            // ground next to the crate to decide whether the player may stand on it (standable).
            if ((sides & 2) != 2) {
                boolean snapLeft;
                boolean snapRight;
                if ((sides & 32) == 32) {
                    int yOffset = LevelMap.TILE_HEIGHT;
                    int xOffset = crate.innerBounds.width + LevelMap.TILE_WIDTH * 2;
                    // This result is thrown away; only the scan below decides.
                    game.world.hasTileInDirection(LevelMap.FLAG_TOP, crate.innerBounds.x, crate.innerBounds.y + yOffset, crate.innerBounds.x + xOffset, game.world.state.animation);
                    short surroundings = scanSurroundings(crate.innerBounds);

                    boolean canStand;
                    // Near a right wall with the player's right edge at or past it, the player
                    // gets snapped left of the wall.
                    if (((surroundings & flagRightWall) == flagRightWall) && game.world.state.bounds.x + game.world.state.bounds.width >= rightWallPos.x) {
                        canStand = true;
                        snapRight = true;
                        snapLeft = false;
                    } else if (((surroundings & flagLeftWall) == flagLeftWall) && game.world.state.bounds.x <= leftWallPos.x + LevelMap.TILE_WIDTH) {
                        canStand = true;
                        crate.standable = true;
                        snapLeft = true;
                        snapRight = false;
                    } else {
                        canStand = false;
                        snapLeft = false;
                        snapRight = false;
                    }
                    // Ground on either side with the player on that half also keeps standable set,
                    // measured from the crate's centre (x plus width/2).
                    if ((surroundings & flagGroundRight) == flagGroundRight && game.world.state.bounds.x >= crate.innerBounds.x + (crate.innerBounds.width >> 1)) {
                        canStand = true;
                    }
                    if ((surroundings & flagGroundLeft) == flagGroundLeft && game.world.state.bounds.x <= crate.innerBounds.x + (crate.innerBounds.width >> 1)) {
                        canStand = true;
                    }
                    if (canStand) {
                        crate.standable = true;
                    } else {
                        crate.standable = false;
                    }
                } else {
                    crate.standable = false;
                    snapLeft = false;
                    snapRight = false;
                }
                // standY is the player's y when standing on the crate's inner top. In state 7 while
                // moving, a player already above that line is not caught.
                int standY = crate.innerBounds.y - game.world.state.frameMove.height;
                if (game.world.state.animation == 7) {
                    if (game.world.leftHeld || game.world.rightHeld) {
                        if (standY < game.world.state.bounds.y) {
                            crate.standable = false;
                        }
                    }
                }

                // States 3, 5, 7 and 1 land on the crate. State 1 only loses x movement and is
                // never moved.
                if (crate.standable && (game.world.state.animation == 3 || game.world.state.animation == 5 || game.world.state.animation == 7 || game.world.state.animation == 1)) {
                    if (snapRight) {
                        game.world.state.frameMove.x = 0;
                        if (game.world.state.animation != 1) {
                            game.world.state.frameMove.y = 0;
                            game.world.state.bounds.x = rightWallPos.x - game.world.state.bounds.width;
                            game.world.state.bounds.y = crate.innerBounds.y - game.world.state.frameMove.height;
                            // move cursor according to new position
                            game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                            // The cursor is re-anchored after every forced move so it follows the
                            // snapped position.
                            game.setPlayerAnimation(0, 0, game.point);
                        }
                    } else if (snapLeft) {
                        game.world.state.frameMove.x = 0;
                        if (game.world.state.animation != 1) {
                            game.world.state.frameMove.y = 0;
                            game.world.state.bounds.x = leftWallPos.x + LevelMap.TILE_WIDTH;
                            game.world.state.bounds.y = crate.innerBounds.y - game.world.state.frameMove.height;
                            // move cursor according to new position
                            game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                            game.setPlayerAnimation(0, 0, game.point);
                        }
                    } else {
                        if (game.world.state.animation != 1) {
                            game.world.state.bounds.y = crate.innerBounds.y - game.world.state.frameMove.height;
                            game.world.state.frameMove.y = 0;
                            // move cursor according to new position
                            game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                            game.setPlayerAnimation(0, 0, game.point);
                        }
                    }
                }

            }

            // Top contact always sets standable first; the branches below may clear it again.
            if ((sides & 2) == 2) {
                crate.standable = true;
                if (game.world.state.animation == 3 || game.world.state.animation == 5 || game.world.state.animation == 7) {
                    // A solid tile at the player's x on the crate's top row means no room to
                    // stand, so the player is pushed off the side they face instead.
                    if (game.world.hasTileInDirection(LevelMap.FLAG_LEFT, game.world.state.bounds.x, crate.innerBounds.y, 0, 0)) {
                        game.world.state.frameMove.x = 0;
                        crate.standable = false;
                        if (!game.world.state.mirrored) {
                            game.world.state.bounds.x = crate.innerBounds.x - game.world.state.bounds.width;
                        } else {
                            game.world.state.bounds.x = crate.innerBounds.x + crate.innerBounds.width;
                        }
                    } else {
                        int standY = crate.innerBounds.y - game.world.state.frameMove.height;
                        if (game.world.state.animation == 7) {
                            if (game.world.leftHeld || game.world.rightHeld) {
                                if (standY < game.world.state.bounds.y) {
                                    crate.standable = false;
                                }
                            }
                        }
                        short surroundings = scanSurroundings(crate.innerBounds);

                        boolean snapRight;
                        boolean snapLeft;
                        if (((surroundings & flagRightWall) == flagRightWall) && game.world.state.bounds.x + game.world.state.bounds.width >= rightWallPos.x) {
                            crate.standable = true;
                            snapRight = true;
                            snapLeft = false;
                        } else if (((surroundings & flagLeftWall) == flagLeftWall) && game.world.state.bounds.x <= leftWallPos.x + LevelMap.TILE_WIDTH) {
                            crate.standable = true;
                            snapLeft = true;
                            snapRight = false;
                        } else {
                            snapLeft = false;
                            snapRight = false;
                        }

                        // Unlike the branch above, this path has no state-1 check in its final
                        // else, so y is always snapped there.
                        if (crate.standable) {
                            if (snapRight) {
                                game.world.state.frameMove.x = 0;
                                if (game.world.state.animation != 1) {
                                    game.world.state.frameMove.y = 0;
                                    game.world.state.bounds.x = rightWallPos.x - game.world.state.bounds.width;
                                    game.world.state.bounds.y = crate.innerBounds.y - game.world.state.frameMove.height;
                                    // move cursor according to new position
                                    game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                                    game.setPlayerAnimation(0, 0, game.point);
                                }
                            } else if (snapLeft) {
                                game.world.state.frameMove.x = 0;
                                if (game.world.state.animation != 1) {
                                    game.world.state.frameMove.y = 0;
                                    game.world.state.bounds.x = leftWallPos.x + LevelMap.TILE_WIDTH;
                                    game.world.state.bounds.y = crate.innerBounds.y - game.world.state.frameMove.height;
                                    // move cursor according to new position
                                    game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                                    game.setPlayerAnimation(0, 0, game.point);
                                }
                            } else {
                                game.world.state.bounds.y = crate.innerBounds.y - game.world.state.frameMove.height;
                                game.world.state.frameMove.y = 0;
                                // move cursor according to new position
                                game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                                game.setPlayerAnimation(0, 0, game.point);
                            }
                        }
                    }
                }
            }
            // No contact, or only bits 16 or 32 (not both): stop pushing and clear the crate's x
            // speed.
            if (sides == 0 || sides == 16 || sides == 32) {
                crate.pushed = false;
                crate.clipBounds.x = 0;
                crate.touched = false;
            }
            // While pushed, states 14 and 15 move the crate 3 pixels per frame the way the player
            // faces; other states hold it still.
            if (crate.pushed) {
                if (game.world.state.facing == 0) {
                    if (game.world.state.animation == 14 || game.world.state.animation == 15) {
                        crate.clipBounds.x = 3;
                    } else {
                        crate.clipBounds.x = 0;
                    }
                } else {
                    if (game.world.state.animation == 14 || game.world.state.animation == 15) {
                        crate.clipBounds.x = -3;
                    } else {
                        crate.clipBounds.x = 0;
                    }
                }
            }
        }
        updateTouchFlag();
    }

    /**
     * Live crates move by clipBounds; innerBounds sits 6 pixels below bounds. Removed ones step
     * through their removal animation until deathDone is set.
     */
    public void moveCrates() {
        for (int i = crateCount - 1; i >= 0; --i) {
            WidgetBounds crate = crates[i];
            if (crate.alive) {
                // apply the crate's velocity
                crate.bounds.x += crate.clipBounds.x;
                crate.bounds.y += crate.clipBounds.y;
                crate.innerBounds.x = crate.bounds.x + 0;
                crate.innerBounds.y = crate.bounds.y + 6;
            } else if (!crate.deathDone) {
                // play the removal animation
                crate.deathFrame++;
                int type = crate.type;
                // The removal animation uses the crate type as its animation index; once deathFrame
                // reaches frameCount the crate is finished and no longer drawn.
                if (crate.deathFrame >= animator.anims[type].frameCount) {
                    crate.deathDone = true;
                    crateBreaking = false;
                } else {
                    int count = crate.deathFrame;
                    crate.bounds.x += animator.anims[type].frames[count].moveX;
                    crate.bounds.y += animator.anims[type].frames[count].moveY;
                }
            }
            // Pushed crates follow the player: in state 13 frame 1 they snap to its front (29
            // pixels right, or 31 left of the mirrored frame), and in 14 or 15 the player takes
            // the crate's x speed.
            if (crate.pushed) {
                if (game.world.state.animation == 13 && game.world.state.frame == 1) {
                    if (!game.world.state.mirrored) {
                        crate.bounds.x = game.world.state.bounds.x + grabOffsetRight;
                    } else {
                        int offset = game.world.animations.anims[game.world.state.animation].frames[game.world.state.frame].width - game.world.state.bounds.width;
                        crate.bounds.x = (game.world.state.bounds.x - offset) - grabOffsetLeft;
                    }
                }
                else if (game.world.state.animation == 14 || game.world.state.animation == 15) {
                    if (game.world.state.facing == 0) {
                        game.world.state.frameMove.x = crate.clipBounds.x;
                    } else {
                        game.world.state.frameMove.x = crate.clipBounds.x;
                    }
                }
            }
            crates[i] = crate;
        }
    }

    /**
     * True when any live crate has the player standing on it. updateCollisions reads this on the
     * next pass.
     */
    public void updateTouchFlag() {
        playerOnCrate = false;
        for (int i = crateCount - 1; i >= 0; --i) {
            if (crates[i].alive && crates[i].standable) {
                playerOnCrate = true;
            }
        }
    }

    /**
     * Stores only the highest-index live crate that the player touched in a push or grab; the
     * index is cast to byte, so it expects fewer than 128 crates.
     */
    public void markPushTarget() {
        game.world.hasTarget = false;
        for (int i = crateCount - 1; i >= 0; --i) {
            if (crates[i].alive && crates[i].touched) {
                game.world.hasTarget = true;
                game.world.targetIndex = (byte) i;
                break;
            }
        }
    }

    /**
     * Sweeps every moving crate against the tiles: wall stops, fall and landing, and triggering
     * level entities.
     */
    public void sweepCrates() {
        byte collision = (byte) LevelMap.FLAG_NONE;
        // stays set for the rest of the pass once a crate triggered an entity
        boolean triggered = false;
        for (int i = crateCount - 1; i >= 0; --i) {
            WidgetBounds crate = crates[i];
            // Crates that are removed or standing still are skipped, so a parked crate keeps its
            // position without any tile checks.
            if (!crate.alive || (crate.clipBounds.x == 0 && crate.clipBounds.y == 0)) {
                continue;
            }
            // collideSweep fills LevelMap.contactA, contactB, contactRect and collisionSide, which
            // the code below reads.
            collision = LevelMap.collideSweep(crate.innerBounds, crate.clipBounds, 2);
            if ((collision & LevelMap.FLAG_RIGHT) == LevelMap.FLAG_RIGHT) {
                crate.clipBounds.x = 0;
                crate.bounds.x = LevelMap.contactA.x + LevelMap.TILE_WIDTH;
            }
            if ((collision & LevelMap.FLAG_TOP) == LevelMap.FLAG_TOP) {
                crate.clipBounds.x = 0;
                crate.bounds.x = LevelMap.contactA.x - crate.bounds.width;
            }

            if (LevelMap.collisionSide == 1) {
                // Only crate indices listed for this level can trigger, and only entities in state
                // 15 that overlap the crate; both tables are indexed by levelIndex, so modes 0 to 9
                // only.
                for (int triggerIndex = 0; triggerIndex < triggerIndices[GameCore.levelIndex].length; triggerIndex++) {
                    if (i == triggerIndices[GameCore.levelIndex][triggerIndex]) {
                        for (int targetIndex = 0; targetIndex < triggerTargets[GameCore.levelIndex].length; targetIndex++) {
                            if (game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].kind == 15) {
                                Bounds cellBox = new Bounds();
                                cellBox.x = game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].x;
                                cellBox.y = game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].y;
                                cellBox.width = Stage.sprites.sections[15].width;
                                cellBox.height = Stage.sprites.sections[15].height;
                                if (GameCore.intersects(crate.innerBounds, cellBox)) {
                                    // Switches the entity to state 14 and restarts its animation;
                                    // setTile with the value 1 is applied at the entity's tile
                                    // cell.
                                    game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].kind = 14;
                                    game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].typeId = -1;
                                    game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].frame = 0;
                                    game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].visible = true;
                                    Stage.toggleWallFlags(game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].x / LevelMap.TILE_WIDTH, game.stage.cells[0][triggerTargets[GameCore.levelIndex][targetIndex]].y / LevelMap.TILE_HEIGHT, 1);
                                    crate.clipBounds.x = 0;
                                    crate.clipBounds.y = LevelMap.TILE_HEIGHT >> 1;
                                    game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 16, 0, game.world.state.mirrored);
                                    game.setPlayerAnimation(16, 0, game.point);
                                    // The crate is consumed by the entity: it stops being live and
                                    // is placed inside the contact tile.
                                    crate.alive = false;
                                    crate.pushed = false;
                                    if ((crate.bounds.x + crate.bounds.width) > LevelMap.contactRect.x) {
                                        crate.bounds.x = LevelMap.contactRect.x;
                                    } else {
                                        crate.bounds.x = LevelMap.contactRect.x + LevelMap.TILE_WIDTH - crate.bounds.width - 2;
                                    }
                                    MainCanvas.getInstance().playSound((byte) 4);
                                    triggered = true;
                                }
                            }
                        }
                    }
                }
            }
            // When a trigger fired earlier in this pass, landing is skipped for every crate after
            // it, because triggered is never cleared inside the loop.
            if ((collision & LevelMap.FLAG_BOTTOM) == LevelMap.FLAG_BOTTOM && !triggered) {
                game.point.y = crate.bounds.height;
                game.point.x = crate.bounds.width >> 1;
                Bounds landingBox = new Bounds();
                landingBox.x = crate.bounds.x;
                landingBox.width = crate.bounds.width;
                landingBox.height = crate.bounds.height;
                landingBox.y = LevelMap.contactB.y - crate.bounds.height;

                boolean landed;
                // Probes the bottom centre (half width, full height) of the crate at its landing
                // y. If no floor is found there, it moves to a free tile next door and keeps
                // falling.
                if ((LevelMap.getPointFlags(landingBox, game.point) & LevelMap.FLAG_BOTTOM) != LevelMap.FLAG_BOTTOM) {
                    // nothing below: move next to a free neighbouring tile and fall
                    final int sX = LevelMap.contactB.x / LevelMap.TILE_WIDTH;
                    final int sY = LevelMap.contactB.y / LevelMap.TILE_HEIGHT;

                    // Tries the right neighbour first, then the left; either placement leaves a
                    // 2-pixel gap from the tile edge.
                    for (int dX = sX + 1; dX >= sX - 1; --dX) {
                        if (dX != sX && dX >= 0 && dX < LevelMap.mapWidth / LevelMap.TILE_WIDTH
                                && (LevelMap.getLowByte(LevelMap.tileData[sY][dX]) & LevelMap.FLAG_BOTTOM) != LevelMap.FLAG_BOTTOM) {
                            if (dX < sX) {
                                crate.bounds.x = dX * LevelMap.TILE_WIDTH - crate.bounds.width + LevelMap.TILE_WIDTH - 2;
                                break;
                            } else if (dX > sX) {
                                crate.bounds.x = dX * LevelMap.TILE_WIDTH + 2;
                                break;
                            }
                        }
                    }
                    // apply gravity
                    crate.clipBounds.x = 0;
                    crate.clipBounds.y = LevelMap.TILE_HEIGHT >> 1;
                    landed = false;
                } else {
                    landed = true;
                }
                if (landed) {
                    crate.clipBounds.y = 0;
                    crate.bounds.y = LevelMap.contactB.y - crate.bounds.height;
                    // vanishOnLanding makes a crate stop being live once it lands.
                    if (crate.vanishOnLanding) {
                        crate.alive = false;
                    }
                }
            } else if ((collision & LevelMap.FLAG_BOTTOM) != LevelMap.FLAG_BOTTOM) {
                // not standing on a surface: gravity
                crate.clipBounds.x = 0;
                crate.clipBounds.y = LevelMap.TILE_HEIGHT >> 1;
            }
            crates[i] = crate;
        }
    }

    // scans the tiles around the area for walls and ground, storing their positions
    public short scanSurroundings(Bounds area) {
        byte found = (byte) LevelMap.FLAG_NONE;
        rightWallPos.x = rightWallPos.y = leftWallPos.x = leftWallPos.y = groundRightPos.x = groundRightPos.y = groundLeftPos.x = groundLeftPos.y = 0;

        int yOffset = area.y - 2;
        int sY = yOffset / LevelMap.TILE_HEIGHT;
        int sX = (area.x + area.width) / LevelMap.TILE_WIDTH;
        int eY = sY - 3;
        int eX = sX + 1;
        // Wall search climbs from 2 pixels above the area through 3 more tile rows, checking the
        // column at the right edge and the next. The break only leaves the inner loop, so higher
        // rows overwrite the position.
        for (int dY = sY; dY >= eY; --dY) {
            for (int dX = sX; dX <= eX; ++dX) {
                // right wall
                if (dX < LevelMap.mapWidth / LevelMap.TILE_WIDTH
                        && dY < LevelMap.mapHeight / LevelMap.TILE_HEIGHT
                        && dX >= 0 && dY >= 0
                        && (LevelMap.getLowByte(LevelMap.tileData[dY][dX]) & LevelMap.FLAG_TOP) == LevelMap.FLAG_TOP) {
                    found |= flagRightWall;
                    rightWallPos.x = dX * LevelMap.TILE_WIDTH;
                    rightWallPos.y = dY * LevelMap.TILE_HEIGHT;
                    break;
                }
            }
        }
        sY = (area.y + 2) / LevelMap.TILE_HEIGHT;
        eY = sY + 1;
        // Ground search covers 2 tile rows below the top, or 3 for areas taller than two tile
        // widths, such as tall crates.
        if (area.height > LevelMap.TILE_WIDTH * 2) {
            eY = sY + 2;
        }
        for (int dY = sY; dY <= eY; ++dY) {
            for (int dX = sX; dX <= eX; ++dX) {
                // ground on the right
                if (dX < LevelMap.mapWidth / LevelMap.TILE_WIDTH
                        && dY < LevelMap.mapHeight / LevelMap.TILE_HEIGHT
                        && dX >= 0 && dY >= 0
                        && (LevelMap.getLowByte(LevelMap.tileData[dY][dX]) & LevelMap.FLAG_BOTTOM) == LevelMap.FLAG_BOTTOM) {
                    found |= flagGroundRight;
                    groundRightPos.x = dX * LevelMap.TILE_WIDTH;
                    groundRightPos.y = dY * LevelMap.TILE_HEIGHT;
                    break;
                }
            }
        }

        yOffset = area.y - 2;
        sY = yOffset / LevelMap.TILE_HEIGHT;
        // The left side starts 2 pixels left of the area and checks that column and the one to its
        // left, looking for FLAG_RIGHT tiles.
        sX = (area.x - 2) / LevelMap.TILE_WIDTH;
        eY = sY - 3;
        eX = sX - 1;
        for (int dY = sY; dY >= eY; --dY) {
            for (int dX = sX; dX >= eX; --dX) {
                // left wall
                if (dX < LevelMap.mapWidth / LevelMap.TILE_WIDTH
                        && dY < LevelMap.mapHeight / LevelMap.TILE_HEIGHT
                        && dX >= 0 && dY >= 0
                        && (LevelMap.getLowByte(LevelMap.tileData[dY][dX]) & LevelMap.FLAG_RIGHT) == LevelMap.FLAG_RIGHT) {
                    found |= flagLeftWall;
                    leftWallPos.x = dX * LevelMap.TILE_WIDTH;
                    leftWallPos.y = dY * LevelMap.TILE_HEIGHT;
                    break;
                }
            }
        }
        sY = (area.y + 2) / LevelMap.TILE_HEIGHT;
        eY = sY + 1;
        if (area.height > LevelMap.TILE_WIDTH * 2) {
            eY = sY + 2;
        }
        for (int dY = sY; dY <= eY; ++dY) {
            for (int dX = sX; dX >= eX; --dX) {
                // ground on the left
                if (dX < LevelMap.mapWidth / LevelMap.TILE_WIDTH
                        && dY < LevelMap.mapHeight / LevelMap.TILE_HEIGHT
                        && dX >= 0 && dY >= 0
                        && (LevelMap.getLowByte(LevelMap.tileData[dY][dX]) & LevelMap.FLAG_BOTTOM) == LevelMap.FLAG_BOTTOM) {
                    found |= flagGroundLeft;
                    groundLeftPos.x = dX * LevelMap.TILE_WIDTH;
                    groundLeftPos.y = dY * LevelMap.TILE_HEIGHT;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Draws from the last crate to the first, so lower indices end up on top. Live crates use a
     * fixed frame and broken ones their removal frame.
     */
    public void render(Graphics g) {
        for (int i = crateCount - 1; i >= 0; --i) {
            WidgetBounds crate = crates[i];
            int type = crate.type;
            if (crate.alive) {
                int sheetIndex = 0;
                switch (type) {
                    case 0:
                    case 1:
                        GameCore.renderer.drawImage(g, animator.sprites[sheetIndex], (crate.bounds.x - GameCore.scrollOffsetX), (crate.bounds.y - GameCore.scrollOffsetY), frameRects[type][0],
                                frameRects[type][1], frameRects[type][2], frameRects[type][3], 0, 1);
                        break;
                    case 2:
                    case 3:
                        // tall crates are drawn as two stacked frames
                        GameCore.renderer.drawImage(g, animator.sprites[sheetIndex], (crate.bounds.x - GameCore.scrollOffsetX), crate.bounds.height + crate.bounds.y - frameRects[type - 2][3] - GameCore.scrollOffsetY, frameRects[type - 2][0], frameRects[type - 2][1], frameRects[type - 2][2], frameRects[type - 2][3], 0, 1);
                        GameCore.renderer.drawImage(g, animator.sprites[sheetIndex], (crate.bounds.x - GameCore.scrollOffsetX), (crate.bounds.y - GameCore.scrollOffsetY), frameRects[type - 2][0], frameRects[type - 2][1], frameRects[type - 2][2], frameRects[type - 2][3], 0, 1);
                        break;
                    default:
                        break;
                }
            } else if (!crate.deathDone) {
                animator.drawFrame(g, false, crate.type, crate.deathFrame, (crate.bounds.x - GameCore.scrollOffsetX), (crate.bounds.y - GameCore.scrollOffsetY), 1);
            }
        }
    }

    /**
     * Destroys one game sprite per cursor offset, then unloads the animator and the crates;
     * nothing here may run again until loadFrames.
     */
    public void release() {
        if (game.sprites != null) {
            for (int i = 0; i < GameCore.crateSheetIds.length; i++) {
                game.sprites[i].destroy();
            }
            game.sprites = null;
        }
        animator.unload();
        clearCrates();
    }

    /**
     * Restores the current level's layout without reloading frames.
     */
    public void reset() {
        clearCrates();
        setupLevel();
        crateBreaking = false;
    }
}
