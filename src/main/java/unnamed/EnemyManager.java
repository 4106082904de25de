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
    boolean touchingPlayer;
    /**
     * Per-level enemy boxes, rebuilt by setupLevel; every loop in this class runs to enemyCount,
     * which must equal this array's length.
     */
    WidgetBounds[] enemies;
    TileMap3 animator;
    /**
     * Overwritten by setupLevel for menu modes 0 to 9; any other mode leaves both this and enemies
     * unchanged.
     */
    int enemyCount = 4;
    int spawnOffsetRight = 29;
    int spawnOffsetLeft = 31;
    int defaultWidth = 32;
    int shortHeight = 38;
    int tallHeight = 70;
    /**
     * Static, so it is shared by every instance; loadFrames and reset clear it, and moveEnemies
     * clears it again once a death animation ends.
     */
    public static boolean playerHit;
    // [id][0] source x, [id][1] source y, [id][2] width, [id][3] height
    public int[][] frameRects = new int[2][4];
    GameCore game;
    // per level: indices of the enemies that can trigger an entity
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
    // per level: entity indices checked against the triggering enemies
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
     * Must run before setupLevel, render or moveEnemies, since those read animator and frameRects.
     */
    public void loadFrames() {
        animator = new TileMap3(game);
        animator.readMapData(10240, 0);
        animator.loadSprites(GameCore.cursorOffsets);
        // Frame rows start at 1 in the attribute table, so frameRects[0] takes entry 1 and
        // frameRects[1] takes entry 2.
        for (int row = 0; row < frameRects.length; row++) {
            frameRects[row][0] = animator.tileAttributes[0][row + 1].x;
            frameRects[row][1] = animator.tileAttributes[0][row + 1].y;
            frameRects[row][2] = animator.tileAttributes[0][row + 1].width;
            frameRects[row][3] = animator.tileAttributes[0][row + 1].height;
        }

        setupLevel();
        playerHit = false;
    }

    /**
     * Rebuilds enemies for GameCore.menuMode; the last setBounds argument becomes the enemy type
     * used by render and updateCollisions (0 and 1 short, 3 tall).
     */
    public void setupLevel() {
        switch (GameCore.menuMode) {
            case 0:
            case 2:
                // Levels that share a case use the same layout; each case allocates fresh objects,
                // so any old array is dropped, not reused.
                enemyCount = 3;
                enemies = new WidgetBounds[enemyCount];
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i] = new WidgetBounds();
                    enemies[i].reset();
                }
                enemies[0].setBounds(91, 170, defaultWidth, shortHeight, false, 0);
                // Tall enemies use height 70 against 38 for short ones; render draws them as two
                // stacked short frames.
                enemies[1].setBounds(235, 458, defaultWidth, tallHeight, false, 3);
                enemies[2].setBounds(138, 458, defaultWidth, tallHeight, false, 3);
                break;
            case 1:
            case 3:
            case 8:
                enemyCount = 7;
                enemies = new WidgetBounds[enemyCount];
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i] = new WidgetBounds();
                    enemies[i].reset();
                }
                enemies[0].setBounds(186, 90, defaultWidth, shortHeight, false, 0);
                enemies[1].setBounds(362, 330, defaultWidth, shortHeight, false, 0);
                enemies[2].setBounds(464, 362, defaultWidth, tallHeight, false, 3);
                enemies[3].setBounds(82, 362, defaultWidth, tallHeight, false, 3);
                enemies[4].setBounds(490, 714, defaultWidth, tallHeight, false, 3);
                enemies[5].setBounds(522, 714, defaultWidth, tallHeight, false, 3);
                enemies[6].setBounds(474, 586, defaultWidth, tallHeight, false, 3);
                break;
            case 4:
            case 6:
                enemyCount = 13;
                enemies = new WidgetBounds[enemyCount];
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i] = new WidgetBounds();
                    enemies[i].reset();
                }
                enemies[0].setBounds(64, 364, defaultWidth, shortHeight, false, 0);
                enemies[1].setBounds(240, 490, defaultWidth, shortHeight, false, 0);
                enemies[2].setBounds(672, 139, defaultWidth, shortHeight, false, 1);
                enemies[3].setBounds(560, 634, defaultWidth, shortHeight, false, 1);
                enemies[4].setBounds(192, 762, defaultWidth, shortHeight, false, 1);
                enemies[5].setBounds(512, 90, defaultWidth, tallHeight, false, 3);
                enemies[6].setBounds(192, 346, defaultWidth, tallHeight, false, 3);
                enemies[7].setBounds(592, 362, defaultWidth, tallHeight, false, 3);
                enemies[8].setBounds(64, 458, defaultWidth, tallHeight, false, 3);
                enemies[9].setBounds(128, 730, defaultWidth, tallHeight, false, 3);
                enemies[10].setBounds(160, 730, defaultWidth, tallHeight, false, 3);
                enemies[11].setBounds(224, 730, defaultWidth, tallHeight, false, 3);
                enemies[12].setBounds(256, 730, defaultWidth, tallHeight, false, 3);
                break;
            case 5:
            case 7:
            case 9:
                enemyCount = 8;
                enemies = new WidgetBounds[enemyCount];
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i] = new WidgetBounds();
                    enemies[i].reset();
                }
                enemies[0].setBounds(81, 138, defaultWidth, shortHeight, false, 0);
                enemies[1].setBounds(160, 106, defaultWidth, shortHeight, false, 0);
                enemies[2].setBounds(336, 330, defaultWidth, shortHeight, false, 0);
                enemies[3].setBounds(81, 731, defaultWidth, shortHeight, false, 0);
                enemies[4].setBounds(64, 970, defaultWidth, shortHeight, false, 1);
                enemies[5].setBounds(387, 666, defaultWidth, tallHeight, false, 3);
                enemies[6].setBounds(656, 474, defaultWidth, tallHeight, false, 3);
                enemies[7].setBounds(578, 265, defaultWidth, tallHeight, false, 3);
                break;
            default:
                break;
        }
        touchingPlayer = false;
    }

    /**
     * Calls dispose on each enemy and then nulls the array, so setupLevel must run before any
     * update or render touches enemies again.
     */
    public void clearEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].dispose();
            enemies[i] = null;
        }
        enemies = null;
    }

    /**
     * Resolves the player against every live enemy: side pushes, stomp kills and standing on top.
     * Runs from the last enemy to the first, and finishes by recomputing touchingPlayer.
     */
    public void updateCollisions() {
        Bounds gibPlayer = new Bounds();

        // update players bounds
        int moveLeftOffset = game.world.state.frameMove.x;
        // When the player was not standing on an enemy in the last pass and is in one of these
        // states, the probe box moves 8 pixels the way the player faces; mirrored, it moves -8.
        if (!touchingPlayer) {
            if (game.world.state.animation == 0 ||
                    game.world.state.animation == 14 ||
                    game.world.state.animation == 15 ||
                    game.world.state.animation == 13 ||
                    game.world.state.animation == 17 ||
                    game.world.state.animation == 18) {
                moveLeftOffset = game.world.state.mirrored ? -8 : 8;
            }
        }
        gibPlayer.x = moveLeftOffset + game.world.state.bounds.x;
        gibPlayer.y = game.world.state.bounds.y + game.world.state.frameMove.y;
        gibPlayer.width = game.world.state.frameMove.width;
        gibPlayer.height = game.world.state.frameMove.height;

        // In state 12 with flipped set, the frame is wider than the body, so the probe moves left
        // by the difference to line up with the mirrored sprite.
        if (game.world.state.animation == 12 && game.world.state.mirrored) {
            int offset = game.world.animations.levels[game.world.state.animation].nodes[game.world.state.frame].offsetX - game.world.state.bounds.width;
            gibPlayer.x -= offset;
        }

        // update enemy bounds
        for (int i = enemyCount - 1; i >= 0; --i) {
            WidgetBounds enemy = enemies[i];
            if (!enemy.dirty) {
                continue;
            }
            int id = enemy.type;
            // crOut is a side bitmask. In the shown code, bit 1 goes with the enemy's left face, 8
            // with its right, 2 with its top, and 16 and 32 reset the contact flags.
            int crOut = game.getCollisionSide(gibPlayer, enemy.innerBounds);
            // Left side hit while the player moves with direction 0.
            if (game.world.state.facing == 0 && (crOut & 1) == 1) {
                if ((crOut & 2) != 2 && (game.world.state.animation == 3 || game.world.state.animation == 5 || game.world.state.animation == 7)) {
                    // States 3, 5 and 7 are pushed flush against the enemy's left edge, unless the
                    // contact is also from the top.
                    game.world.state.bounds.x = enemy.innerBounds.x - game.world.state.frameMove.width;
                }
                if (game.world.state.animation != 8 && game.world.state.animation != 6) {
                    // reset movement on the x-axis
                    game.world.state.frameMove.x = 0;
                }
                // Types 1 and 3 can be killed by an attack frame. Types 0 and 2 get pushed
                // instead.
                if (id != 0 && id != 2) {
                    if (game.world.state.animation == 8 && (game.world.state.frame == 3 || game.world.state.frame == 4 || game.world.state.frame == 8)
                            || game.world.state.animation == 12 && game.world.state.frame == 1) {
                        game.point = game.world.animations.getCellPoint(game.world.state.animation, game.world.state.frame);
                        int hitX = gibPlayer.x + game.point.x;
                        // The kill goes ahead only when no FLAG_TOP tile lies between the attack
                        // point and the enemy, so walls block hits.
                        if (!game.world.hasTileInDirection(TileMap2.FLAG_TOP, hitX, gibPlayer.y + (gibPlayer.height >> 1), enemy.innerBounds.x, game.world.state.animation)) {
                            // dirty false starts the death animation in moveEnemies; playerHit
                            // stays set until that animation ends.
                            enemy.dirty = false;
                            enemy.flagD = false;
                            enemy.flagB = false;
                            playerHit = true;
                        }
                    }
                } else {
                    if (game.world.state.animation == 0) {
                        enemy.flagD = true;

                        // State 0 snaps the player 4 pixels clear of the enemy and marks it as
                        // pushed (flagB).
                        game.world.state.bounds.x = enemy.innerBounds.x - game.world.state.frameMove.width - 4;
                        enemy.flagB = true;
                    }
                    if (game.world.state.animation == 14 || game.world.state.animation == 15 || game.world.state.animation == 13 || game.world.state.animation == 17 || game.world.state.animation == 18) {
                        enemy.flagD = true;
                        enemy.flagB = true;
                    }
                }
            }

            // Mirrors the left-side branch for direction 1 and bit 8. The push uses bounds, not
            // innerBounds, for the right edge.
            if (game.world.state.facing == 1 && (crOut & 8) == 8) {
                if ((crOut & 2) != 2 && (game.world.state.animation == 3 || game.world.state.animation == 5 || game.world.state.animation == 7)) {
                    game.world.state.bounds.x = enemy.bounds.x + enemy.bounds.width;
                }
                if (game.world.state.animation != 8 && game.world.state.animation != 6) {
                    // reset movement on the x-axis
                    game.world.state.frameMove.x = 0;
                }
                if (id != 0 && id != 2) {
                    if (game.world.state.animation == 8 && (game.world.state.frame == 3 || game.world.state.frame == 4 || game.world.state.frame == 8)
                            || game.world.state.animation == 12 && game.world.state.frame == 1) {
                        game.point = game.world.animations.getCellPoint(game.world.state.animation, game.world.state.frame);
                        int hitX = gibPlayer.x + gibPlayer.width - game.point.x;
                        if (!game.world.hasTileInDirection(TileMap2.FLAG_RIGHT, hitX, gibPlayer.y + (gibPlayer.height >> 1), enemy.innerBounds.x, game.world.state.animation)) {
                            enemy.dirty = false;
                            enemy.flagD = false;
                            enemy.flagB = false;
                            playerHit = true;
                        }
                    }
                } else {
                    if (game.world.state.animation == 0) {
                        enemy.flagD = true;

                        game.world.state.bounds.x = enemy.innerBounds.x + enemy.innerBounds.width + 4;
                        enemy.flagB = true;
                    }
                    if (game.world.state.animation == 14 || game.world.state.animation == 15 || game.world.state.animation == 13 || game.world.state.animation == 17 || game.world.state.animation == 18) {
                        enemy.flagD = true;
                        enemy.flagB = true;
                    }
                }
            }

            // When the contact does not include the top, bit 32 triggers a scan for walls and
            // ground next to the enemy to decide whether the player may stand on it (flagC).
            if ((crOut & 2) != 2) {
                boolean snapLeft;
                boolean snapRight;
                if ((crOut & 32) == 32) {
                    int yOffset = TileMap2.TILE_HEIGHT;
                    int xOffset = enemy.innerBounds.width + TileMap2.TILE_WIDTH * 2;
                    // This result is thrown away; only the scan below decides.
                    game.world.hasTileInDirection(TileMap2.FLAG_TOP, enemy.innerBounds.x, enemy.innerBounds.y + yOffset, enemy.innerBounds.x + xOffset, game.world.state.animation);
                    short b = scanSurroundings(enemy.innerBounds);

                    boolean reset;
                    // Near a right wall with the player's right edge at or past it, the player
                    // gets snapped left of the wall.
                    if (((b & flagRightWall) == flagRightWall) && game.world.state.bounds.x + game.world.state.bounds.width >= rightWallPos.x) {
                        reset = true;
                        snapRight = true;
                        snapLeft = false;
                    } else if (((b & flagLeftWall) == flagLeftWall) && game.world.state.bounds.x <= leftWallPos.x + TileMap2.TILE_WIDTH) {
                        reset = true;
                        enemy.flagC = true;
                        snapLeft = true;
                        snapRight = false;
                    } else {
                        reset = false;
                        snapLeft = false;
                        snapRight = false;
                    }
                    // Ground on either side with the player on that half also keeps flagC set,
                    // measured from the enemy's centre (x plus width/2).
                    if ((b & flagGroundRight) == flagGroundRight && game.world.state.bounds.x >= enemy.innerBounds.x + (enemy.innerBounds.width >> 1)) {
                        reset = true;
                    }
                    if ((b & flagGroundLeft) == flagGroundLeft && game.world.state.bounds.x <= enemy.innerBounds.x + (enemy.innerBounds.width >> 1)) {
                        reset = true;
                    }
                    if (reset) {
                        enemy.flagC = true;
                    } else {
                        enemy.flagC = false;
                    }
                } else {
                    enemy.flagC = false;
                    snapLeft = false;
                    snapRight = false;
                }
                // cy is the player's y when standing on the enemy's inner top. In state 7 while
                // moving, a player already above that line is not caught.
                int cy = enemy.innerBounds.y - game.world.state.frameMove.height;
                if (game.world.state.animation == 7) {
                    if (game.world.leftHeld || game.world.rightHeld) {
                        if (cy < game.world.state.bounds.y) {
                            enemy.flagC = false;
                        }
                    }
                }

                // States 3, 5, 7 and 1 land on the enemy. State 1 only loses x movement and is
                // never moved.
                if (enemy.flagC && (game.world.state.animation == 3 || game.world.state.animation == 5 || game.world.state.animation == 7 || game.world.state.animation == 1)) {
                    if (snapRight) {
                        game.world.state.frameMove.x = 0;
                        if (game.world.state.animation != 1) {
                            game.world.state.frameMove.y = 0;
                            game.world.state.bounds.x = rightWallPos.x - game.world.state.bounds.width;
                            game.world.state.bounds.y = enemy.innerBounds.y - game.world.state.frameMove.height;
                            // move cursor according to new position
                            game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                            // The cursor is re-anchored after every forced move so it follows the
                            // snapped position.
                            game.moveCursorTo(0, 0, game.point);
                        }
                    } else if (snapLeft) {
                        game.world.state.frameMove.x = 0;
                        if (game.world.state.animation != 1) {
                            game.world.state.frameMove.y = 0;
                            game.world.state.bounds.x = leftWallPos.x + TileMap2.TILE_WIDTH;
                            game.world.state.bounds.y = enemy.innerBounds.y - game.world.state.frameMove.height;
                            // move cursor according to new position
                            game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                            game.moveCursorTo(0, 0, game.point);
                        }
                    } else {
                        if (game.world.state.animation != 1) {
                            game.world.state.bounds.y = enemy.innerBounds.y - game.world.state.frameMove.height;
                            game.world.state.frameMove.y = 0;
                            // move cursor according to new position
                            game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                            game.moveCursorTo(0, 0, game.point);
                        }
                    }
                }

            }

            // Top contact always sets flagC first; the branches below may clear it again.
            if ((crOut & 2) == 2) {
                enemy.flagC = true;
                if (game.world.state.animation == 3 || game.world.state.animation == 5 || game.world.state.animation == 7) {
                    // A solid tile at the player's x on the enemy's top row means no room to
                    // stand, so the player is pushed off the side they face instead.
                    if (game.world.hasTileInDirection(TileMap2.FLAG_LEFT, game.world.state.bounds.x, enemy.innerBounds.y, 0, 0)) {
                        game.world.state.frameMove.x = 0;
                        enemy.flagC = false;
                        if (!game.world.state.mirrored) {
                            game.world.state.bounds.x = enemy.innerBounds.x - game.world.state.bounds.width;
                        } else {
                            game.world.state.bounds.x = enemy.innerBounds.x + enemy.innerBounds.width;
                        }
                    } else {
                        int cy2 = enemy.innerBounds.y - game.world.state.frameMove.height;
                        if (game.world.state.animation == 7) {
                            if (game.world.leftHeld || game.world.rightHeld) {
                                if (cy2 < game.world.state.bounds.y) {
                                    enemy.flagC = false;
                                }
                            }
                        }
                        short b = scanSurroundings(enemy.innerBounds);

                        boolean snapRight;
                        boolean snapLeft;
                        if (((b & flagRightWall) == flagRightWall) && game.world.state.bounds.x + game.world.state.bounds.width >= rightWallPos.x) {
                            enemy.flagC = true;
                            snapRight = true;
                            snapLeft = false;
                        } else if (((b & flagLeftWall) == flagLeftWall) && game.world.state.bounds.x <= leftWallPos.x + TileMap2.TILE_WIDTH) {
                            enemy.flagC = true;
                            snapLeft = true;
                            snapRight = false;
                        } else {
                            snapLeft = false;
                            snapRight = false;
                        }

                        // Unlike the branch above, this path has no state-1 check in its final
                        // else, so y is always snapped there.
                        if (enemy.flagC) {
                            if (snapRight) {
                                game.world.state.frameMove.x = 0;
                                if (game.world.state.animation != 1) {
                                    game.world.state.frameMove.y = 0;
                                    game.world.state.bounds.x = rightWallPos.x - game.world.state.bounds.width;
                                    game.world.state.bounds.y = enemy.innerBounds.y - game.world.state.frameMove.height;
                                    // move cursor according to new position
                                    game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                                    game.moveCursorTo(0, 0, game.point);
                                }
                            } else if (snapLeft) {
                                game.world.state.frameMove.x = 0;
                                if (game.world.state.animation != 1) {
                                    game.world.state.frameMove.y = 0;
                                    game.world.state.bounds.x = leftWallPos.x + TileMap2.TILE_WIDTH;
                                    game.world.state.bounds.y = enemy.innerBounds.y - game.world.state.frameMove.height;
                                    // move cursor according to new position
                                    game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                                    game.moveCursorTo(0, 0, game.point);
                                }
                            } else {
                                game.world.state.bounds.y = enemy.innerBounds.y - game.world.state.frameMove.height;
                                game.world.state.frameMove.y = 0;
                                // move cursor according to new position
                                game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 0, 0, game.world.state.mirrored);
                                game.moveCursorTo(0, 0, game.point);
                            }
                        }
                    }
                }
            }
            // No contact, or only bits 16 or 32 (not both): stop pushing and clear the enemy's x
            // speed.
            if (crOut == 0 || crOut == 16 || crOut == 32) {
                enemy.flagB = false;
                enemy.clipBounds.x = 0;
                enemy.flagD = false;
            }
            // While pushed, states 14 and 15 move the enemy 3 pixels per frame the way the player
            // faces; other states hold it still.
            if (enemy.flagB) {
                if (game.world.state.facing == 0) {
                    if (game.world.state.animation == 14 || game.world.state.animation == 15) {
                        enemy.clipBounds.x = 3;
                    } else {
                        enemy.clipBounds.x = 0;
                    }
                } else {
                    if (game.world.state.animation == 14 || game.world.state.animation == 15) {
                        enemy.clipBounds.x = -3;
                    } else {
                        enemy.clipBounds.x = 0;
                    }
                }
            }
        }
        updateTouchFlag();
    }

    /**
     * Live enemies move by clipBounds; innerBounds sits 6 pixels below bounds. Dead ones step
     * through their death animation until flagA is set.
     */
    public void moveEnemies() {
        for (int i = enemyCount - 1; i >= 0; --i) {
            WidgetBounds enemy = enemies[i];
            if (enemy.dirty) {
                // apply the enemy's velocity
                enemy.bounds.x += enemy.clipBounds.x;
                enemy.bounds.y += enemy.clipBounds.y;
                enemy.innerBounds.x = enemy.bounds.x + 0;
                enemy.innerBounds.y = enemy.bounds.y + 6;
            } else if (!enemy.flagA) {
                // play the death animation
                enemy.count++;
                int id = enemy.type;
                // The death animation uses the enemy type as its animation index; once count
                // reaches frameCount the enemy is finished and no longer drawn.
                if (enemy.count >= animator.levels[id].flags) {
                    enemy.flagA = true;
                    playerHit = false;
                } else {
                    int count = enemy.count;
                    enemy.bounds.x += animator.levels[id].nodes[count].extentX;
                    enemy.bounds.y += animator.levels[id].nodes[count].extentY;
                }
            }
            // Pushed enemies follow the player: in state 13 frame 1 they snap to its front (29
            // pixels right, or 31 left of the mirrored frame), and in 14 or 15 the player takes
            // the enemy's x speed.
            if (enemy.flagB) {
                if (game.world.state.animation == 13 && game.world.state.frame == 1) {
                    if (!game.world.state.mirrored) {
                        enemy.bounds.x = game.world.state.bounds.x + spawnOffsetRight;
                    } else {
                        int offset = game.world.animations.levels[game.world.state.animation].nodes[game.world.state.frame].offsetX - game.world.state.bounds.width;
                        enemy.bounds.x = (game.world.state.bounds.x - offset) - spawnOffsetLeft;
                    }
                }
                else if (game.world.state.animation == 14 || game.world.state.animation == 15) {
                    if (game.world.state.facing == 0) {
                        game.world.state.frameMove.x = enemy.clipBounds.x;
                    } else {
                        game.world.state.frameMove.x = enemy.clipBounds.x;
                    }
                }
            }
            enemies[i] = enemy;
        }
    }

    /**
     * True when any live enemy has the player standing on it. updateCollisions reads this on the
     * next pass.
     */
    public void updateTouchFlag() {
        touchingPlayer = false;
        for (int i = enemyCount - 1; i >= 0; --i) {
            if (enemies[i].dirty && enemies[i].flagC) {
                touchingPlayer = true;
            }
        }
    }

    /**
     * Stores only the highest-index live enemy with flagD set; the index is cast to byte, so it
     * expects fewer than 128 enemies.
     */
    public void markStompTarget() {
        game.world.hasTarget = false;
        for (int i = enemyCount - 1; i >= 0; --i) {
            if (enemies[i].dirty && enemies[i].flagD) {
                game.world.hasTarget = true;
                game.world.targetIndex = (byte) i;
                break;
            }
        }
    }

    /**
     * Sweeps every moving enemy against the tiles: wall stops, fall and landing, and triggering
     * level entities.
     */
    public void updateWalkers() {
        byte collision = (byte) TileMap2.FLAG_NONE;
        // stays set for the rest of the pass once an enemy triggered an entity
        boolean triggered = false;
        for (int i = enemyCount - 1; i >= 0; --i) {
            WidgetBounds enemy = enemies[i];
            // Enemies that are dead or standing still are skipped, so a parked enemy keeps its
            // position without any tile checks.
            if (!enemy.dirty || (enemy.clipBounds.x == 0 && enemy.clipBounds.y == 0)) {
                continue;
            }
            // collideSweep fills TileMap2.contactA, contactB, contactRect and collisionSide, which
            // the code below reads.
            collision = TileMap2.collideSweep(enemy.innerBounds, enemy.clipBounds, 2);
            if ((collision & TileMap2.FLAG_RIGHT) == TileMap2.FLAG_RIGHT) {
                enemy.clipBounds.x = 0;
                enemy.bounds.x = TileMap2.contactA.x + TileMap2.TILE_WIDTH;
            }
            if ((collision & TileMap2.FLAG_TOP) == TileMap2.FLAG_TOP) {
                enemy.clipBounds.x = 0;
                enemy.bounds.x = TileMap2.contactA.x - enemy.bounds.width;
            }

            if (TileMap2.collisionSide == 1) {
                // Only enemy indices listed for this level can trigger, and only entities in state
                // 15 that overlap the enemy; both tables are indexed by menuMode, so modes 0 to 9
                // only.
                for (int selectedEnemy = 0; selectedEnemy < triggerIndices[GameCore.menuMode].length; selectedEnemy++) {
                    if (i == triggerIndices[GameCore.menuMode][selectedEnemy]) {
                        for (int selectedEntity = 0; selectedEntity < triggerTargets[GameCore.menuMode].length; selectedEntity++) {
                            if (game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].kind == 15) {
                                Bounds gibEntity = new Bounds();
                                gibEntity.x = game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].x;
                                gibEntity.y = game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].y;
                                gibEntity.width = Stage.sprites.sections[15].width;
                                gibEntity.height = Stage.sprites.sections[15].height;
                                if (GameCore.intersects(enemy.innerBounds, gibEntity)) {
                                    // Switches the entity to state 14 and restarts its animation;
                                    // setTile with the value 1 is applied at the entity's tile
                                    // cell.
                                    game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].kind = 14;
                                    game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].typeId = -1;
                                    game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].stamp = 0;
                                    game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].dirty = true;
                                    Stage.toggleWallFlags(game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].x / TileMap2.TILE_WIDTH, game.menu.cells[0][triggerTargets[GameCore.menuMode][selectedEntity]].y / TileMap2.TILE_HEIGHT, 1);
                                    enemy.clipBounds.x = 0;
                                    enemy.clipBounds.y = TileMap2.TILE_HEIGHT >> 1;
                                    game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 16, 0, game.world.state.mirrored);
                                    game.moveCursorTo(16, 0, game.point);
                                    // The enemy is consumed by the entity: it stops being live and
                                    // is placed inside the contact tile.
                                    enemy.dirty = false;
                                    enemy.flagB = false;
                                    if ((enemy.bounds.x + enemy.bounds.width) > TileMap2.contactRect.x) {
                                        enemy.bounds.x = TileMap2.contactRect.x;
                                    } else {
                                        enemy.bounds.x = TileMap2.contactRect.x + TileMap2.TILE_WIDTH - enemy.bounds.width - 2;
                                    }
                                    GameScreen2.getInstance().setMenuKey((byte) 4);
                                    triggered = true;
                                }
                            }
                        }
                    }
                }
            }
            // When a trigger fired earlier in this pass, landing is skipped for every enemy after
            // it, because triggered is never cleared inside the loop.
            if ((collision & TileMap2.FLAG_BOTTOM) == TileMap2.FLAG_BOTTOM && !triggered) {
                game.point.y = enemy.bounds.height;
                game.point.x = enemy.bounds.width >> 1;
                Bounds gibEnemy = new Bounds();
                gibEnemy.x = enemy.bounds.x;
                gibEnemy.width = enemy.bounds.width;
                gibEnemy.height = enemy.bounds.height;
                gibEnemy.y = TileMap2.contactB.y - enemy.bounds.height;

                boolean landed;
                // Probes the bottom centre (half width, full height) of the enemy at its landing
                // y. If no floor is found there, it moves to a free tile next door and keeps
                // falling.
                if ((TileMap2.getPointFlags(gibEnemy, game.point) & TileMap2.FLAG_BOTTOM) != TileMap2.FLAG_BOTTOM) {
                    // nothing below: move next to a free neighbouring tile and fall
                    final int sX = TileMap2.contactB.x / TileMap2.TILE_WIDTH;
                    final int sY = TileMap2.contactB.y / TileMap2.TILE_HEIGHT;

                    // Tries the right neighbour first, then the left; either placement leaves a
                    // 2-pixel gap from the tile edge.
                    for (int dX = sX + 1; dX >= sX - 1; --dX) {
                        if (dX != sX && dX >= 0 && dX < TileMap2.mapWidth / TileMap2.TILE_WIDTH
                                && (TileMap2.getLowByte(TileMap2.tileData[sY][dX]) & TileMap2.FLAG_BOTTOM) != TileMap2.FLAG_BOTTOM) {
                            if (dX < sX) {
                                enemy.bounds.x = dX * TileMap2.TILE_WIDTH - enemy.bounds.width + TileMap2.TILE_WIDTH - 2;
                                break;
                            } else if (dX > sX) {
                                enemy.bounds.x = dX * TileMap2.TILE_WIDTH + 2;
                                break;
                            }
                        }
                    }
                    // apply gravity
                    enemy.clipBounds.x = 0;
                    enemy.clipBounds.y = TileMap2.TILE_HEIGHT >> 1;
                    landed = false;
                } else {
                    landed = true;
                }
                if (landed) {
                    enemy.clipBounds.y = 0;
                    enemy.bounds.y = TileMap2.contactB.y - enemy.bounds.height;
                    // flagE makes an enemy stop being live once it lands.
                    if (enemy.flagE) {
                        enemy.dirty = false;
                    }
                }
            } else if ((collision & TileMap2.FLAG_BOTTOM) != TileMap2.FLAG_BOTTOM) {
                // not standing on a surface: gravity
                enemy.clipBounds.x = 0;
                enemy.clipBounds.y = TileMap2.TILE_HEIGHT >> 1;
            }
            enemies[i] = enemy;
        }
    }

    // scans the tiles around the area for walls and ground, storing their positions
    public short scanSurroundings(Bounds area) {
        byte b = (byte) TileMap2.FLAG_NONE;
        rightWallPos.x = rightWallPos.y = leftWallPos.x = leftWallPos.y = groundRightPos.x = groundRightPos.y = groundLeftPos.x = groundLeftPos.y = 0;

        int yOffset = area.y - 2;
        int sY = yOffset / TileMap2.TILE_HEIGHT;
        int sX = (area.x + area.width) / TileMap2.TILE_WIDTH;
        int eY = sY - 3;
        int eX = sX + 1;
        // Wall search climbs from 2 pixels above the area through 3 more tile rows, checking the
        // column at the right edge and the next. The break only leaves the inner loop, so higher
        // rows overwrite the position.
        for (int dY = sY; dY >= eY; --dY) {
            for (int dX = sX; dX <= eX; ++dX) {
                // right wall
                if (dX < TileMap2.mapWidth / TileMap2.TILE_WIDTH
                        && dY < TileMap2.mapHeight / TileMap2.TILE_HEIGHT
                        && dX >= 0 && dY >= 0
                        && (TileMap2.getLowByte(TileMap2.tileData[dY][dX]) & TileMap2.FLAG_TOP) == TileMap2.FLAG_TOP) {
                    b |= flagRightWall;
                    rightWallPos.x = dX * TileMap2.TILE_WIDTH;
                    rightWallPos.y = dY * TileMap2.TILE_HEIGHT;
                    break;
                }
            }
        }
        sY = (area.y + 2) / TileMap2.TILE_HEIGHT;
        eY = sY + 1;
        // Ground search covers 2 tile rows below the top, or 3 for areas taller than two tile
        // widths, such as tall enemies.
        if (area.height > TileMap2.TILE_WIDTH * 2) {
            eY = sY + 2;
        }
        for (int dY = sY; dY <= eY; ++dY) {
            for (int dX = sX; dX <= eX; ++dX) {
                // ground on the right
                if (dX < TileMap2.mapWidth / TileMap2.TILE_WIDTH
                        && dY < TileMap2.mapHeight / TileMap2.TILE_HEIGHT
                        && dX >= 0 && dY >= 0
                        && (TileMap2.getLowByte(TileMap2.tileData[dY][dX]) & TileMap2.FLAG_BOTTOM) == TileMap2.FLAG_BOTTOM) {
                    b |= flagGroundRight;
                    groundRightPos.x = dX * TileMap2.TILE_WIDTH;
                    groundRightPos.y = dY * TileMap2.TILE_HEIGHT;
                    break;
                }
            }
        }

        yOffset = area.y - 2;
        sY = yOffset / TileMap2.TILE_HEIGHT;
        // The left side starts 2 pixels left of the area and checks that column and the one to its
        // left, looking for FLAG_RIGHT tiles.
        sX = (area.x - 2) / TileMap2.TILE_WIDTH;
        eY = sY - 3;
        eX = sX - 1;
        for (int dY = sY; dY >= eY; --dY) {
            for (int dX = sX; dX >= eX; --dX) {
                // left wall
                if (dX < TileMap2.mapWidth / TileMap2.TILE_WIDTH
                        && dY < TileMap2.mapHeight / TileMap2.TILE_HEIGHT
                        && dX >= 0 && dY >= 0
                        && (TileMap2.getLowByte(TileMap2.tileData[dY][dX]) & TileMap2.FLAG_RIGHT) == TileMap2.FLAG_RIGHT) {
                    b |= flagLeftWall;
                    leftWallPos.x = dX * TileMap2.TILE_WIDTH;
                    leftWallPos.y = dY * TileMap2.TILE_HEIGHT;
                    break;
                }
            }
        }
        sY = (area.y + 2) / TileMap2.TILE_HEIGHT;
        eY = sY + 1;
        if (area.height > TileMap2.TILE_WIDTH * 2) {
            eY = sY + 2;
        }
        for (int dY = sY; dY <= eY; ++dY) {
            for (int dX = sX; dX >= eX; --dX) {
                // ground on the left
                if (dX < TileMap2.mapWidth / TileMap2.TILE_WIDTH
                        && dY < TileMap2.mapHeight / TileMap2.TILE_HEIGHT
                        && dX >= 0 && dY >= 0
                        && (TileMap2.getLowByte(TileMap2.tileData[dY][dX]) & TileMap2.FLAG_BOTTOM) == TileMap2.FLAG_BOTTOM) {
                    b |= flagGroundLeft;
                    groundLeftPos.x = dX * TileMap2.TILE_WIDTH;
                    groundLeftPos.y = dY * TileMap2.TILE_HEIGHT;
                    break;
                }
            }
        }
        return b;
    }

    /**
     * Draws from the last enemy to the first, so lower indices end up on top. Live enemies use a
     * fixed frame and dead ones their death frame.
     */
    public void render(Graphics g) {
        for (int i = enemyCount - 1; i >= 0; --i) {
            WidgetBounds enemy = enemies[i];
            int id = enemy.type;
            if (enemy.dirty) {
                int cSourceImageResourceID = 0;
                switch (id) {
                    case 0:
                    case 1:
                        GameCore.renderer.drawImage(g, animator.sprites[cSourceImageResourceID], (enemy.bounds.x - GameCore.scrollOffsetX), (enemy.bounds.y - GameCore.scrollOffsetY), frameRects[id][0],
                                frameRects[id][1], frameRects[id][2], frameRects[id][3], 0, 1);
                        break;
                    case 2:
                    case 3:
                        // tall enemies are drawn as two stacked frames
                        GameCore.renderer.drawImage(g, animator.sprites[cSourceImageResourceID], (enemy.bounds.x - GameCore.scrollOffsetX), enemy.bounds.height + enemy.bounds.y - frameRects[id - 2][3] - GameCore.scrollOffsetY, frameRects[id - 2][0], frameRects[id - 2][1], frameRects[id - 2][2], frameRects[id - 2][3], 0, 1);
                        GameCore.renderer.drawImage(g, animator.sprites[cSourceImageResourceID], (enemy.bounds.x - GameCore.scrollOffsetX), (enemy.bounds.y - GameCore.scrollOffsetY), frameRects[id - 2][0], frameRects[id - 2][1], frameRects[id - 2][2], frameRects[id - 2][3], 0, 1);
                        break;
                    default:
                        break;
                }
            } else if (!enemy.flagA) {
                animator.drawLevel(g, false, enemy.type, enemy.count, (enemy.bounds.x - GameCore.scrollOffsetX), (enemy.bounds.y - GameCore.scrollOffsetY), 1);
            }
        }
    }

    /**
     * Destroys one game sprite per cursor offset, then unloads the animator and the enemies;
     * nothing here may run again until loadFrames.
     */
    public void release() {
        if (game.sprites != null) {
            for (int i = 0; i < GameCore.cursorOffsets.length; i++) {
                game.sprites[i].destroy();
            }
            game.sprites = null;
        }
        animator.unload();
        clearEnemies();
    }

    /**
     * Restores the current level's layout without reloading frames.
     */
    public void reset() {
        clearEnemies();
        setupLevel();
        playerHit = false;
    }
}
