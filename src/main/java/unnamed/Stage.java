/*
 * Loads a stage's cells from an archive, draws them every frame and reacts when the hero touches
 * them. loadLevel fills cells per layer, loadTiles builds one bitmap holder per layer, and
 * drawCells either blits tile cells or hands sprite cells to updateCell, which also advances their
 * animation. processTriggers turns touched pickups and switches into effect sprites, opening other
 * cells and editing LevelMap.tileData in some levels. checkTriggers and restoreHiddenCells share
 * the static triggered, triggerTimers and pendingReveal arrays to hide and re-show cells on
 * timers. loadLevel has to run before drawing or trigger checks, and the release methods leave
 * null arrays that need a reload.
 */
package unnamed;

public class Stage
{

    /**
     * Number of layers read by loadLevel; drawCells and processTriggers loop up to this value
     * rather than cells.length.
     */
    byte layerCount;

    /**
     * Cell count of the most recently read layer.
     */
    short cellCount;

    /**
     * Static, so every Stage shares it and the latest constructor call decides which sprite data
     * all of them use.
     */
    static StageSprites sprites;

    /**
     * One holder per layer, used when GameCore.splitTiles is off; tile cells cut their region out
     * of it with sourceRects.
     */
    BitmapHolder[] tileImages;

    /**
     * Indexed [layer][typeId], one Image per tile, used instead of tileImages when
     * GameCore.splitTiles is set.
     */
    public Image[][] tileBitmaps;

    /**
     * Indexed [layer][cell]; a typeId above 0 means a tile drawn from sourceRects, otherwise the
     * cell is a sprite of section kind.
     */
    MapObject[][] cells;

    /**
     * Map size read from the archive header by loadLevel.
     */
    int width,
            height;

    GameCore game;

    /**
     * Reused scratch box that processTriggers resizes for each cell, so no new Bounds is made per
     * check.
     */
    Bounds hitBox;

    /**
     * When set, the next type 1 or type 2 pickup shows a one-time message and clears its flag.
     */
    public static boolean healthHintPending,
            energyHintPending;

    /**
     * Index into GameCore.labels of the message most recently shown by processTriggers.
     */
    public static int messageIndex;

    /**
     * Per slot: while set and the slot's triggered flag is clear, restoreHiddenCells keeps that
     * slot's cells visible.
     */
    public static boolean[] pendingReveal = new boolean[8];

    /**
     * Per slot latch; once set it stays set until loadLevel resets it in levelIndex 0 and 2.
     */
    public static boolean[] triggered = new boolean[8];

    /**
     * Per slot countdown, in calls to checkTriggers, that starts after the slot triggers;
     * loadLevel sets each to 5.
     */
    public static byte[] triggerTimers = new byte[8];

    /**
     * The game reference gives access to world, npcs, crateManager and actorManager; the sprites
     * argument replaces the shared static one.
     */
    public Stage(GameCore game, StageSprites sprites)
    {
        this.game = game;
        Stage.sprites = sprites;
        this.hitBox = new Bounds();
    }

    /**
     * Wipes the low byte of a strip of tile data. Mode 0 is column tileX over rows tileY to
     * tileY+4. Modes 1 and 2 cover row tileY+1 from tileX, five or six tiles wide, and then set
     * FLAG_RIGHT on the tile left of the strip and FLAG_TOP at tileX+5. Example: tileX 10, tileY
     * 4, mode 1 clears row 5, columns 10 to 14, then flags columns 9 and 15. Any other mode
     * changes nothing. Modes 1 and 2 need tileX of at least 1 so the left neighbour exists.
     */
    public static void clearWallFlags(int tileX, int tileY, int mode)
    {
        switch(mode)
        {
        case 0: // five tiles down the column
            for(int i = 0; i < 5; i++)
            {
                // Only bits 8 to 15 survive the mask.
                LevelMap.tileData[tileY + i][tileX] &= 0xFF00;
            }
            break;
        case 1: // row below tileY, then mark the tiles on both ends
        case 2:
        {
            int count = (mode == 1) ? 5 : 5 + 1;
            for(int i = 0; i < count; i++)
            {
                LevelMap.tileData[tileY + 1][tileX + i] &= 0xFF00;
            }
            // The end flags are set after the clearing loop; in mode 2 the loop also clears column
            // tileX+5, and this order makes FLAG_TOP survive there.
            LevelMap.tileData[tileY + 1][tileX - 1] |= LevelMap.FLAG_RIGHT;
            LevelMap.tileData[tileY + 1][tileX + 5] |= LevelMap.FLAG_TOP;
        }
            break;
        }
    }

    /**
     * Sets bits 0xA on five tiles of column tileX (mode 0), or bits 5 on five tiles of row tileY+1
     * (modes 1 and 2). In modes 1 and 2 it then flips the end flags at tileX-1 and tileX+5. The
     * ORs stick, but the XORs mean a second call in mode 1 or 2 turns FLAG_RIGHT and FLAG_TOP back
     * to what they were before the first. Any other mode changes nothing.
     */
    public static void toggleWallFlags(int tileX, int tileY, int mode)
    {
        switch(mode)
        {
        case 0: // five tiles down the column
            for(int i = 0; i < 5; i++)
            {
                LevelMap.tileData[tileY + i][tileX] |= 0xA;
            }
            break;
        case 1: // row below tileY, then toggle the tiles on both ends
        case 2:
        {
            int count = (mode == 1) ? 5 : 5;

            for(int i = 0; i < count; i++)
            {
                LevelMap.tileData[tileY + 1][tileX + i] |= 5;
            }
            LevelMap.tileData[tileY + 1][tileX - 1] ^= LevelMap.FLAG_RIGHT;
            LevelMap.tileData[tileY + 1][tileX + 5] ^= LevelMap.FLAG_TOP;
        }
            break;
        }
    }

    /**
     * Walks each layer from the last cell to the first and skips cells that are not visible. A cell
     * with typeId above 0 takes its hit size from its source rect. Otherwise it uses the current
     * frame of section kind. Overlap with the hero counts as a touch, except in hero state 8,
     * where the path toward the cell must also be clear.
     */
    public void processTriggers(Bounds heroBounds)
    {
        for(int layerIdx = 0; layerIdx < layerCount; layerIdx++)
        {
            // Cells are visited last to first, in the same order drawCells uses.
            for(int i = cells[layerIdx].length - 1; i >= 0; --i)
            {
                MapObject cell = cells[layerIdx][i];

                if(!cell.visible)
                {
                    continue;
                }

                short tileId = cell.typeId;
                byte spriteId = cell.kind;

                boolean intersects = false;
                // Only the position is set here; the size depends on whether the cell is a tile or
                // a sprite.
                hitBox.x = cell.x;
                hitBox.y = cell.y;
                int frameIndex;

                if(tileId > 0)
                {
                    // The typeId indexes sourceRects for this layer directly, so it must be within
                    // that layer's array.
                    hitBox.width = sprites.sourceRects[layerIdx][tileId].width;
                    hitBox.height = sprites.sourceRects[layerIdx][tileId].height;
                } else
                {

                    // A frame past the last one falls back to frame 0, so the frames lookup
                    // stays in range.
                    frameIndex = (cells[layerIdx][i].frame >= sprites.sections[spriteId].frameCount) ? 0 : cells[layerIdx][i].frame;
                    hitBox.width = sprites.sections[spriteId].frames[frameIndex].width;
                    hitBox.height = sprites.sections[spriteId].frames[frameIndex].height;
                }

                if(GameCore.intersects(heroBounds, hitBox))
                {
                    byte heroAnim = game.world.state.animation;
                    byte heroFrame = game.world.state.frame;

                    // in state 8 the touch only counts when the way to the cell is not blocked
                    if(heroAnim == 8)
                    {

                        // The anchor of the hero's current animation frame goes into game.point
                        // and sets how far into the hero the probe starts.
                        game.point = game.world.animations.getAnchor(heroAnim, heroFrame);

                        if(!game.world.state.mirrored)
                        {

                            // Facing unmirrored, the probe starts at the hero's left x plus the
                            // anchor x, at mid height, and looks with FLAG_TOP up to the cell's x.
                            // Example: bounds x 100, y 200, height 40 and anchor x 12 start it at
                            // (112, 220). A tile found means the way is blocked, so the touch is
                            // dropped.
                            intersects = game.world
                                    .hasTileInDirection(LevelMap.FLAG_TOP, heroBounds.x + game.point.x,
                                            heroBounds.y + (heroBounds.height >> 1), hitBox.x,
                                            heroAnim) ? false : true;

                        } else if(game.world.state.mirrored)
                        {

                            // Mirrored, the anchor is measured in from the right edge and the
                            // probe uses FLAG_RIGHT.
                            intersects = game.world
                                    .hasTileInDirection(LevelMap.FLAG_RIGHT,
                                            heroBounds.x + heroBounds.width - game.point.x,
                                            heroBounds.y + (heroBounds.height >> 1), hitBox.x,
                                            heroAnim) ? false : true;
                        } else
                        {
                            intersects = true;
                        }
                    } else
                    {
                        intersects = true;
                    }
                }

                if(intersects)
                {
                    // Types 1 and 2 turn into sprite cells of kind 5 or 6, where typeId -1 selects
                    // the sprite path. Types 3, 5, 7 and 9 move on to 4, 6, 8 and 10, so each of
                    // them fires once. For some levelIndex values, a touch at a fixed index also
                    // opens other cells and clears or toggles their wall flags.
                    switch(tileId)
                    {
                    // Kind 5, like kind 6 below, is one of the kinds updateCell hides after its
                    // last frame, so the pickup plays its effect once and then disappears.
                    case 1:
                        cell.typeId = -1;
                        cell.kind = 5;
                        game.world.addHealth(25);

                        // The hint flag is cleared here, so its message shows only once.
                        if(healthHintPending)
                        {
                            // Overlay mode 9 is set, then the dialog is laid out, label 52 is
                            // chosen, font index 1 is put on the message box renderer and the text
                            // is shown, in that order.
                            GameCore.overlayMode = 9;
                            healthHintPending = false;
                            GameScreen.layoutDialog((byte) 5);
                            messageIndex = 52;
                            GameCore.setFontIndex(GameScreen.messageBox.renderer, 1);
                            GameScreen.showMessage(GameCore.labels[messageIndex], false, 160);
                        }
                        break;

                    case 2:
                        cell.typeId = -1;
                        cell.kind = 6;
                        game.world.addEnergy(10);

                        if(energyHintPending)
                        {
                            GameCore.overlayMode = 9;
                            energyHintPending = false;
                            GameScreen.layoutDialog((byte) 4);
                            messageIndex = 53;
                            GameCore.setFontIndex(GameScreen.messageBox.renderer, 1);
                            GameScreen.showMessage(GameCore.labels[messageIndex], false, 160);
                        }
                        break;

                    case 3:
                    {
                        cell.typeId = 4;
                        break;
                    }

                    case 5:

                        // The effect depends on both the level and the index of the touched cell;
                        // in levels not listed, only the type change below happens.
                        switch(GameCore.levelIndex)
                        {
                        case 1:
                        case 3:
                        case 8:
                            switch(i)
                            {
                            case 7:

                                // Cells 3 and 4 restart as kind 9 sprites at frame 0. Each then
                                // clears the wall flags of the five-tile column under its tile
                                // position (x / TILE_WIDTH, y / TILE_HEIGHT).
                                cells[layerIdx][3].kind = 9;
                                cells[layerIdx][3].typeId = -1;
                                cells[layerIdx][3].frame = 0;
                                cells[layerIdx][3].visible = true;
                                clearWallFlags(cells[layerIdx][3].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][3].y / LevelMap.TILE_HEIGHT, 0);

                                cells[layerIdx][4].kind = 9;
                                cells[layerIdx][4].typeId = -1;
                                cells[layerIdx][4].frame = 0;
                                cells[layerIdx][4].visible = true;
                                clearWallFlags(cells[layerIdx][4].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][4].y / LevelMap.TILE_HEIGHT, 0);
                                break;
                            }
                            break;

                        case 5:
                        case 7:
                        case 9:

                            switch(i)
                            {
                            case 13:

                                // Cell 8 becomes a kind 10 sprite; kind 10 is not in updateCell's
                                // hide list, so it keeps looping. Its row flags are toggled with
                                // mode 1.
                                cells[layerIdx][8].kind = 10;
                                cells[layerIdx][8].typeId = -1;
                                cells[layerIdx][8].frame = 0;
                                cells[layerIdx][8].visible = true;
                                toggleWallFlags(cells[layerIdx][8].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][8].y / LevelMap.TILE_HEIGHT, 1);

                                // Also wakes actor 0 and shows message 112 through the same dialog
                                // steps as the pickup hints.
                                game.actorManager.actors[0].active = true;

                                GameCore.overlayMode = 9;
                                GameScreen.layoutDialog((byte) 2);
                                messageIndex = 112;
                                GameCore.setFontIndex(GameScreen.messageBox.renderer, 1);
                                GameScreen.showMessage(GameCore.labels[messageIndex], false, 160);
                                break;
                            }
                            break;
                        }
                        // The switch tests the local tileId, so changing cell.typeId here does not
                        // affect this call; the touched cell only stops firing on later calls.
                        cell.typeId = 6;
                        break;

                    case 7:

                        switch(GameCore.levelIndex)
                        {
                        case 4:

                        case 6:
                            switch(i)
                            {
                            case 7:

                                // Levels 4 and 6 open cells 1 and 2 together from the touch at
                                // index 7; kind 13 hides after its last frame.
                                cells[layerIdx][1].kind = 13;
                                cells[layerIdx][1].frame = 0;
                                cells[layerIdx][1].typeId = -1;
                                cells[layerIdx][1].visible = true;
                                clearWallFlags(cells[layerIdx][1].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][1].y / LevelMap.TILE_HEIGHT, 0);

                                cells[layerIdx][2].kind = 13;
                                cells[layerIdx][2].frame = 0;
                                cells[layerIdx][2].typeId = -1;
                                cells[layerIdx][2].visible = true;
                                clearWallFlags(cells[layerIdx][2].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][2].y / LevelMap.TILE_HEIGHT, 0);
                                break;
                            }
                            break;

                        case 5:

                        case 7:
                        case 9:
                            switch(i)
                            {
                            case 11:

                                // In levels 5, 7 and 9, index 11 opens cell 1 and index 12 opens
                                // cell 2, so each needs its own touch.
                                cells[layerIdx][1].kind = 13;
                                cells[layerIdx][1].frame = 0;
                                cells[layerIdx][1].typeId = -1;
                                cells[layerIdx][1].visible = true;
                                clearWallFlags(cells[layerIdx][1].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][1].y / LevelMap.TILE_HEIGHT, 0);
                                break;
                            case 12:

                                cells[layerIdx][2].kind = 13;
                                cells[layerIdx][2].frame = 0;
                                cells[layerIdx][2].typeId = -1;
                                cells[layerIdx][2].visible = true;
                                clearWallFlags(cells[layerIdx][2].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][2].y / LevelMap.TILE_HEIGHT, 0);
                                break;
                            }
                            break;
                        }
                        cell.typeId = 8;

                        break;

                    case 9:

                        switch(GameCore.levelIndex)
                        {
                        case 1:

                        case 3:
                        case 8:
                            switch(i)
                            {
                            case 8:

                                // Levels 1, 3 and 8 open cell 5 from index 8; levels 5, 7 and 9
                                // open cell 7 from index 14. Both become kind 9 with their wall
                                // columns cleared.
                                cells[layerIdx][5].kind = 9;
                                cells[layerIdx][5].typeId = -1;
                                cells[layerIdx][5].frame = 0;
                                cells[layerIdx][5].visible = true;
                                clearWallFlags(cells[layerIdx][5].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][5].y / LevelMap.TILE_HEIGHT, 0);
                                break;
                            }
                            break;
                        case 5:

                        case 7:
                        case 9:
                            switch(i)
                            {
                            case 14:

                                cells[layerIdx][7].kind = 9;
                                cells[layerIdx][7].frame = 0;
                                cells[layerIdx][7].typeId = -1;
                                cells[layerIdx][7].visible = true;
                                clearWallFlags(cells[layerIdx][7].x / LevelMap.TILE_WIDTH,
                                        cells[layerIdx][7].y / LevelMap.TILE_HEIGHT, 0);
                                break;
                            }
                            break;
                        }
                        cell.typeId = 10;
                        break;

                    default:
                        break;
                    }

                    // spriteId was taken before the type switch, so a cell that became kind 5 or 6
                    // above is still matched here by its old kind.
                    switch(spriteId)
                    {
                    case 16:

                        // Kind 16 reacts only while the hero is in animation state 8; any other
                        // state ignores the touch.
                        if(game.world.state.animation == 8)
                        {

                            // The cell index is recorded, the pending entry for the current
                            // sequence step is cleared, and selectFoundMessage decides
                            // exitPending.
                            game.npcs.recordItem((short) i);
                            game.npcs.clearPending(SequenceScreen.stepIndex);

                            GameCore.exitPending = game.npcs.selectFoundMessage(i);

                            // The transition strip starts at the cell, as wide as frame 0 of
                            // section 16 and 10 high; the transition flag is set with its phase
                            // and time reset to 0.
                            game.transitionRect.x = cell.x;
                            game.transitionRect.y = cell.y;
                            game.transitionRect.width = sprites.sections[spriteId].frames[0].width;
                            game.transitionRect.height = 10;
                            GameCore.transitioning = true;
                            GameCore.animPhase = 0;
                            GameCore.elapsedTime = 0;

                            cell.typeId = -1;
                            // Kind 17 stays on its last frame in updateCell, so the found item
                            // remains drawn after the transition.
                            cell.kind = 17;
                            cell.frame = 0;

                            if(GameCore.levelIndex == 0 || GameCore.levelIndex == 2)
                            {
                                // In levels 0 and 2 this latches slot 5, which checkTriggers then
                                // counts down before it hides cell 8.
                                if(!triggered[5])
                                {
                                    triggered[5] = true;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                    }
                }
                cells[layerIdx][i] = cell;
            }
        }
    }

    /**
     * Loads holders only on the first call. Later calls keep the existing ones. There is one
     * holder per entry of imageIds, and drawCells indexes it by layer.
     */
    public void loadTiles(int[] imageIds)
    {
        if(tileImages == null)
        {
            tileImages = new BitmapHolder[imageIds.length];

            for(int i = 0; i < imageIds.length; i++)
            {
                tileImages[i] = new BitmapHolder();
                // Each holder gets one image id in order, so holder i pairs with layer i in
                // drawCells.
                tileImages[i].load(imageIds[i], null);
            }

            return;
        }
    }

    /**
     * Advances and draws one sprite cell. When the frame index has run past the last frame, kinds 5, 6,
     * 9, 11, 13 and 14 stop being drawn, kind 17 stays on its last frame, and every other kind
     * loops to 0. For example, with frameCount 4 and frame 4, kind 9 is hidden and kind 3 restarts
     * at 0.
     */
    public void updateCell(Graphics g, int spriteIndex, int layerIndex, int cellIndex,
            int x, int y)
    {

        // Read from the section before any change, so the overflow test below uses the count for
        // this sprite kind.
        int frameCount = sprites.sections[spriteIndex].frameCount;
        int frame = cells[layerIndex][cellIndex].frame;

        if(frame >= frameCount)
        {
            switch(spriteIndex)
            {
            case 5:
            case 6:
            case 9:
            case 11:
            case 13:
            case 14:
                // A hidden cell stays in the array; drawCells and processTriggers skip it until
                // something sets visible again.
                cells[layerIndex][cellIndex].visible = false;
                break;
            case 17:
                cells[layerIndex][cellIndex].frame = sprites.sections[17].frameCount - 1;
                // The local frame is updated as well, so the draw below uses an index that is in
                // range.
                frame = cells[layerIndex][cellIndex].frame;
                break;
            default:
                cells[layerIndex][cellIndex].frame = 0;
                frame = cells[layerIndex][cellIndex].frame;
            }
        } else if(!GameScreen.paused)
        {
            // The cell moves by the offsets of the new frame, but this call still draws the frame
            // held in the local frame taken before the increment. While paused, neither the frame
            // nor the position changes.
            cells[layerIndex][cellIndex].frame++;

            // When the increment reaches frameCount there is no move; the overflow branch runs on
            // the next call. Example: with frameCount 3 and frame 2, this call draws frame 2 and
            // sets the frame to 3, and the next call hides, holds or loops it.
            if(cells[layerIndex][cellIndex].frame < sprites.sections[spriteIndex].frameCount)
            {
                cells[layerIndex][cellIndex].x += sprites.sections[spriteIndex].frames[cells[layerIndex][cellIndex].frame].moveX;
                cells[layerIndex][cellIndex].y += sprites.sections[spriteIndex].frames[cells[layerIndex][cellIndex].frame].moveY;
            }
        }

        if(cells[layerIndex][cellIndex].visible)
        {
            // splitTiles picks per-image drawing from tileBitmaps; otherwise frames are cut from
            // the layer holders in tileImages.
            if(GameCore.splitTiles)
            {
                sprites.drawSectionImages(g, false, spriteIndex, frame, x, y,
                        tileBitmaps);
            } else
            {
                sprites.drawSection(g, false, spriteIndex, frame, x, y, tileImages);
            }
        }
    }

    /**
     * Draws cells from last to first in each layer. Tiles with typeId above 0 are drawn from the
     * shared layer bitmap only if they overlap the screen. For example, with scroll x 100 and
     * width 240, a tile at x 90 with width 20 ends at 110 and is drawn. With splitTiles set each tile
     * has its own Image and is drawn without culling.
     */
    public void drawCells(Graphics g)
    {
        for(int layerIndex = 0; layerIndex < layerCount; layerIndex++)
        {
            for(int i = cells[layerIndex].length - 1; i >= 0; --i)
            {

                if(cells[layerIndex][i].visible)
                {
                    MapObject cell = cells[layerIndex][i];

                    short tileIndex = cell.typeId;
                    byte spriteIndex = cell.kind;
                    int cellX = cell.x;
                    int cellY = cell.y;

                    if(tileIndex > 0)
                    {
                        if(!GameCore.splitTiles)
                        {
                            SourceRect rect = sprites.sourceRects[layerIndex][tileIndex];
                            short srcX = rect.srcX;
                            short srcY = rect.srcY;
                            short width = rect.width;
                            short height = rect.height;

                            // Both tests are strict, so a tile whose right edge is exactly at the
                            // scroll x is skipped.
                            if(cellX + width > GameCore.scrollOffsetX
                                    && cellX < GameCore.scrollOffsetX + GameCore.screenWidth
                                    && cellY + height > GameCore.scrollOffsetY
                                    && cellY < GameCore.scrollOffsetY + GameCore.screenHeight)
                            {

                                // The destination is the world position minus the scroll offset,
                                // and the source region comes from the layer's shared bitmap.
                                GameCore.renderer.drawImage(g, tileImages[layerIndex],
                                        cellX - GameCore.scrollOffsetX,
                                        cellY - GameCore.scrollOffsetY, srcX, srcY, width, height,
                                        0, 1);
                            }
                        } else
                        {
                            g.drawImage(tileBitmaps[layerIndex][tileIndex],
                                    cellX - GameCore.scrollOffsetX,
                                    cellY - GameCore.scrollOffsetY, 20);
                        }
                    } else
                    {
                        // Sprite cells animate as part of drawing, so each drawCells call moves
                        // them on by one frame unless the screen is paused.
                        updateCell(g, spriteIndex, layerIndex, i, cellX, cellY);
                    }
                }
            }
        }
    }

    /**
     * Drops each layer and then the outer array. Afterwards drawCells, processTriggers and the
     * trigger methods need loadLevel to run again. A second call does nothing because of the null
     * check.
     */
    public void releaseCells()
    {
        if(cells != null)
        {
            int length = cells.length;

            for(int i = 0; i < length; i++)
            {
                if(cells[i] != null)
                {
                    cells[i] = null;
                }
            }
            cells = null;
        }
    }

    /**
     * With splitTiles set only tileBitmaps is dropped. Otherwise every holder is destroyed, and that
     * path expects tileImages to be set.
     */
    public void releaseTiles()
    {
        if(GameCore.splitTiles)
        {
            tileBitmaps = null;
        } else
        {
            byte i = 0;
            while(i < tileImages.length)
            {
                if(tileImages[i] != null)
                {
                    tileImages[i].destroy();
                    tileImages[i] = null;
                }
                i++;
            }
        }
        // On both paths tileImages ends up null, so the next loadTiles call builds fresh holders
        // instead of keeping the old ones.
        if(tileImages != null)
        {
            tileImages = null;
        }
    }

    /**
     * Slots 0 to 2 trigger when the hero's bottom edge rises above the top of cells 3, 5 or 6.
     * Slot 3 triggers once crate 1 (crateManager.crates[1]) is gone. Each triggered slot then counts its timer down
     * by one per call, and at zero it hides its cells and updates pendingReveal.
     */
    public void checkTriggers()
    {

        int hx = game.world.state.bounds.x;
        int hy = game.world.state.bounds.y;
        int hh = game.world.state.bounds.height;

        // A smaller y is higher, so this fires when the hero's bottom edge is strictly above the
        // top of cell 3; cells 5 and 6 work the same way for slots 1 and 2.
        if(hy + hh < cells[0][3].y && !triggered[0])
        {
            triggered[0] = true;
        }
        if(hy + hh < cells[0][5].y && !triggered[1])
        {
            triggered[1] = true;
        }
        if(hy + hh < cells[0][6].y && !triggered[2])
        {
            triggered[2] = true;
        }

        // Crate 1 must exist in crateManager; slot 3 latches as soon as it is not alive.
        if(!game.crateManager.crates[1].alive && !triggered[3])
        {
            triggered[3] = true;
        }

        // With the timer at 5, the fifth call after the slot latches brings it to 0 and hides
        // cells 3 and 4. After that the timer stays at 0 and the block no longer runs.
        if(triggered[0] && triggerTimers[0] > 0)
        {
            triggerTimers[0]--;

            if(triggerTimers[0] <= 0)
            {
                cells[0][3].visible = false;
                cells[0][4].visible = false;
            }
        }

        if(triggered[1] && triggerTimers[1] > 0)
        {
            triggerTimers[1]--;

            if(triggerTimers[1] <= 0)
            {
                cells[0][5].visible = false;
                // Hiding slot 1's cell sets pendingReveal for slot 2, and slots 2 to 4 pass the
                // reveal on in the same way, so the cells appear one after another.
                pendingReveal[2] = true;
            }
        }
        if(triggered[2] && triggerTimers[2] > 0)
        {
            triggerTimers[2]--;

            if(triggerTimers[2] <= 0)
            {
                cells[0][6].visible = false;
                pendingReveal[3] = true;
            }
        }

        if(triggered[3] && triggerTimers[3] > 0)
        {
            triggerTimers[3]--;

            if(triggerTimers[3] <= 0)
            {
                cells[0][7].visible = false;
                pendingReveal[4] = true;
            }
        }

        // The checks above never latch slots 4 to 7. They count down only once their triggered
        // flag is set elsewhere, as processTriggers does for slot 5.
        if(triggered[4] && triggerTimers[4] > 0)
        {
            triggerTimers[4]--;

            if(triggerTimers[4] <= 0)
            {
                cells[0][9].visible = false;
                pendingReveal[6] = true;
            }
        }

        // Slot 6 is handled before slot 5, so when both reach 0 in the same call, the
        // pendingReveal[5] set here is cleared again by slot 5 below.
        if(triggered[6] && triggerTimers[6] > 0)
        {
            triggerTimers[6]--;

            if(triggerTimers[6] <= 0)
            {
                cells[0][10].visible = false;
                pendingReveal[5] = true;
                pendingReveal[7] = true;
            }
        }

        if(triggered[5] && triggerTimers[5] > 0)
        {
            triggerTimers[5]--;

            if(triggerTimers[5] <= 0)
            {
                cells[0][8].visible = false;
                pendingReveal[5] = false;
            }
        }

        if(triggered[7] && triggerTimers[7] > 0)
        {
            triggerTimers[7]--;

            if(triggerTimers[7] <= 0)
            {
                cells[0][11].visible = false;
                pendingReveal[7] = false;
            }
        }
    }

    /**
     * Shows the cells of each slot that is pending but not yet triggered, using the same
     * slot-to-cell mapping checkTriggers uses to hide them: slot 0 is cells 3 and 4, slots 1 to 3
     * are cells 5 to 7, slot 4 is cell 9, slot 5 is cell 8, slot 6 is cell 10 and slot 7 is cell
     * 11. Example: right after loadLevel in level 0, slots 0 to 2 are pending, so cells 3 to 6
     * appear. Once slot 0 triggers it stops being restored and is hidden for good when its timer
     * runs out. Visibility is set again on every call.
     */
    public void restoreHiddenCells()
    {
        if(pendingReveal[0])
        {
            if(!triggered[0])
            {
                cells[0][3].visible = true;
                cells[0][4].visible = true;
            }
        }
        if(pendingReveal[1])
        {
            if(!triggered[1])
            {
                cells[0][5].visible = true;
            }
        }
        if(pendingReveal[2])
        {
            if(!triggered[2])
            {
                cells[0][6].visible = true;
            }
        }
        if(pendingReveal[3])
        {
            if(!triggered[3])
            {
                cells[0][7].visible = true;
            }
        }

        if(pendingReveal[4])
        {
            if(!triggered[4])
            {
                cells[0][9].visible = true;
            }
        }
        if(pendingReveal[5])
        {
            if(!triggered[5])
            {
                cells[0][8].visible = true;
            }
        }
        if(pendingReveal[6])
        {
            if(!triggered[6])
            {
                cells[0][10].visible = true;
            }
        }
        if(pendingReveal[7])
        {
            if(!triggered[7])
            {
                cells[0][11].visible = true;
            }
        }
    }

    /**
     * Reads a short width, a short height, a byte layer count, then for each layer a short cell
     * count followed by, per cell, a short typeId, a byte kind, an int x and an int y. Every cell
     * starts visible.
     */
    public void loadLevel(int archiveId)
    {

        // The size result is not kept. Every value below is read in sequence from GameCore.model,
        // so the archive must follow this exact order.
        ResourceStore.getSize(archiveId);

        width = GameCore.model.readShort();
        height = GameCore.model.readShort();
        layerCount = GameCore.model.readByte();

        // Each layer gets its own array, sized by its own count, so layers may hold different
        // numbers of cells.
        cells = new MapObject[layerCount][];

        for(int layerIndex = 0; layerIndex < layerCount; layerIndex++)
        {

            // cellCount is reused for each layer and ends up holding the last layer's count.
            cellCount = GameCore.model.readShort();

            cells[layerIndex] = new MapObject[cellCount];

            for(int cellIndex = 0; cellIndex < cellCount; cellIndex++)
            {
                cells[layerIndex][cellIndex] = new MapObject();
                cells[layerIndex][cellIndex].typeId = GameCore.model.readShort();
                cells[layerIndex][cellIndex].kind = GameCore.model.readByte();
                cells[layerIndex][cellIndex].x = GameCore.model.readInt();
                cells[layerIndex][cellIndex].y = GameCore.model.readInt();
                cells[layerIndex][cellIndex].visible = true;
            }
        }

        // In levelIndex 0 and 2, layer 0 needs at least 12 cells. Cells 3 to 11 start hidden, every
        // slot resets with its timer at 5, and only slots 0 to 2 start pending.
        if(GameCore.levelIndex == 0 || GameCore.levelIndex == 2)
        {
            cells[0][3].visible = false;
            cells[0][4].visible = false;
            cells[0][5].visible = false;
            cells[0][6].visible = false;
            cells[0][7].visible = false;
            cells[0][9].visible = false;
            cells[0][8].visible = false;
            cells[0][10].visible = false;
            cells[0][11].visible = false;

            // With 8 slots, i 7 to 3 lose their pending reveal and i 2 to 0 gain one; every slot
            // is unlatched and its timer set to 5.
            for(int i = triggered.length - 1; i >= 0; --i)
            {
                triggered[i] = false;
                triggerTimers[i] = 5;
                if(i > 2)
                {
                    pendingReveal[i] = false;
                } else
                {
                    pendingReveal[i] = true;
                }
            }
        }
    }
}
