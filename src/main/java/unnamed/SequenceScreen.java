/*
 * Runs a level's step sequence: a fixed list of one or two steps per GameCore.levelIndex, where
 * state 1 shows an intro message, state 0 checks the recorded items, and state 2 is done and
 * skipped. setupLayout builds the steps and the empty foundItems slots, and load then loads each
 * step's sprites and moves the text panel beside them. recordItem fills foundItems. When the
 * avatar's probe box touches a step, checkMatch opens that step's message in the static scrolling
 * text view, and update scrolls it and at its end moves stepIndex forward. Finishing the last step
 * changes stage cells and, in some levels, opens the exit. drawSteps draws step sprites with
 * markers, and drawPending draws the message panel while overlayMode is 6.
 */
package unnamed;

import java.util.Objects;

public class SequenceScreen {
    /**
     * One entry per step, built by setupLayout; null after clearSteps.
     */
    CellRect[] steps;
    /**
     * Indexed like steps; filled by load and freed by release.
     */
    BitmapHolder[] normalSprites;
    BitmapHolder[] highlightSprites;
    BitmapHolder markerSprite;
    byte stepCount;
    public short messageLabel;
    /**
     * Item ids stored by recordItem, with -1 marking an empty slot; setupLayout makes stepCount +
     * 2 slots.
     */
    public short[] foundItems;
    /**
     * Top of the text panel less half the padding, set by setupLayout.
     */
    int baseY;
    byte padding = 3;
    byte margin = 3;
    Bounds bounds = new Bounds();
    /**
     * Clip rectangles {x, y, width, height} inside markerSprite: row 0 for state-0 steps, row 1
     * for state-1 steps.
     */
    int[][] markerRegions = {{8, 0, 4, 11}, {0, 0, 8, 10}};
    /**
     * Scratch rectangles reused by checkMatch for each step and for the avatar probe.
     */
    Bounds stepBounds = new Bounds();
    Bounds probeBounds = new Bounds();
    GameCore game;
    public static final int[][] foundItemIds = {{2}, {6}, {2}, {6}, {5, 6}, {10, 9, 15}, {5, 6}, {10, 9, 15}, {6}, {10, 9, 15}};
    /**
     * Each row lines up with the same row of foundItemIds; an item found at foundItemIds[level][i]
     * shows the message foundMessages[level][i], for example level 4 item 6 gives 77.
     */
    public static final int[][] foundMessages = {{57}, {61}, {57}, {61}, {73, 77}, {81, 85, 119}, {73, 77}, {81, 85, 119}, {61}, {81, 85, 119}};
    /**
     * Shared by all instances and replaced on each setupLayout call.
     */
    public static ScrollingTextView textView;
    public static ScrollViewStyle textStyle;
    public static ViewState textSettings;
    /**
     * The step that update and advanceStep act on: checkMatch sets it to the matched step,
     * finishing a non-last step moves it one on, and setupLayout resets it to 0.
     */
    public static byte stepIndex;

    public SequenceScreen(GameCore game) {
        this.game = game;
        // With screenHeight 164 or less, both margin and padding become 2 instead of 3.
        if (GameCore.screenHeight <= 164) { this.margin = padding = 2; }
    }

    public void load() {
        // Must come first, since the sprite loops size their arrays from stepCount and read each
        // step's spriteIndex.
        setupLayout();
        this.markerSprite = new BitmapHolder();
        this.markerSprite.load(6150, null);
        // The footer image lives in GameScreen and is loaded here only if it has not been loaded
        // yet.
        if (GameScreen.footerImage == null) {
            GameScreen.footerImage = new BitmapHolder();
            GameScreen.footerImage.load(6152, null);
        }
        this.normalSprites = new BitmapHolder[this.stepCount];
        for (int i = 0; i < this.stepCount; i++) {
            this.normalSprites[i] = new BitmapHolder();
            this.normalSprites[i].load(ChannelTables.STEP_SPRITE_IDS[this.steps[i].spriteIndex], null);
        }
        this.highlightSprites = new BitmapHolder[this.stepCount];
        for (int i = 0; i < this.stepCount; i++) {
            this.highlightSprites[i] = new BitmapHolder();
            this.highlightSprites[i].load(ChannelTables.STEP_HIGHLIGHT_IDS[this.steps[i].spriteIndex], null);
        }
        // The panel then moves right of the first step's highlight sprite with 2 to spare, and up
        // above that sprite, the footer, one text row and the padding; its height keeps the value
        // from setupLayout, and the clip rectangle is reapplied to the new bounds.
        this.bounds.x = this.highlightSprites[0].width + 2;
        this.bounds.width = GameCore.screenWidth - this.bounds.x - 4;
        this.bounds.y = GameCore.screenHeight - this.highlightSprites[0].height - GameScreen.footerImage.height - GameCore.textRowHeight - this.padding;
        GameCore.setClipRect(textView.renderer, this.bounds);
    }

    /**
     * Starts from the renderer's current settings, forces font 1 and fixed text and back colours,
     * then builds the scroll style. The two branches differ only in the arrow glyphs and
     * arrowLayout, 6 with arrows and -1 without, because the bar flags and scrollStepY are set the
     * same way after them. The caller supplies textFlags, for example 0xa0 from checkMatch.
     */
    void showStepText(String text, boolean withArrows, int textFlags) {
        textView.renderer.copySettings(textSettings);
        textSettings.fontIndex = 1;
        textSettings.textColor = -1;
        textSettings.backColor = -16777216;
        textView.renderer.setSettings(textSettings);
        textView.copyStyleTo(textStyle);
        textStyle.textFlags = textFlags;
        if (withArrows) {
            textStyle.leftArrow = -77;
            textStyle.rightArrow = -76;
            textStyle.upArrow = -79;
            textStyle.downArrow = -78;
            textStyle.horizontalBar = false;
            textStyle.verticalBar = false;
            textStyle.arrowLayout = 6;
            textStyle.activeArrowColor = 0;
            textStyle.inactiveArrowColor = 0;
            textStyle.scrollStepY = this.bounds.height;
        } else {
            textStyle.arrowLayout = -1;
            textStyle.activeArrowColor = 0;
            textStyle.inactiveArrowColor = 0;
        }
        textStyle.horizontalBar = false;
        textStyle.verticalBar = false;
        textStyle.scrollStepY = this.bounds.height;
        textView.setStyle(textStyle);
        textView.setString(text);
        // The text is passed as bytes in the platform default charset, and canScroll is asked only
        // after it is opened.
        textView.open(text.getBytes(), null);
        // When the text fits without scrolling, it is also centred vertically (0xa0 becomes 0xa2).
        if (!textView.canScroll(2)) {
            textStyle.textFlags = 0xa2;
        }
        // Set again so the centring flag, when changed, takes effect.
        textView.setStyle(textStyle);
    }

    /**
     * Steps are scanned from last to first, and steps in state 2 are skipped. The probe box is
     * the avatar widened by one tile on the side it faces.
     */
    public boolean checkMatch() {
        for (byte i = (byte) (this.stepCount - 1); i >= 0; i = (byte) (i - 1)) {
            if (this.steps[i].state != 2) {
                // Facing 0 keeps the avatar's left edge and extends the box one tile to the right;
                // any other facing moves the left edge one tile left, so the box grows to the
                // left.
                if (game.world.state.facing == 0) {
                    probeBounds.x = game.world.state.bounds.x;
                    probeBounds.width = game.world.state.bounds.width + LevelMap.TILE_WIDTH;
                } else {
                    probeBounds.x = game.world.state.bounds.x - LevelMap.TILE_WIDTH;
                    probeBounds.width = game.world.state.bounds.width + LevelMap.TILE_WIDTH;
                }
                probeBounds.y = game.world.state.bounds.y;
                probeBounds.height = game.world.state.bounds.height;
                // The step's box is its map position with the size of its normal sprite.
                stepBounds.x = this.steps[i].x;
                stepBounds.y = this.steps[i].y;
                stepBounds.width = this.normalSprites[i].width;
                stepBounds.height = this.normalSprites[i].height;
                // overlayMode 6 marks a step message as already showing, so no second message opens
                // over it.
                if (GameCore.intersects(probeBounds, stepBounds) && GameCore.overlayMode != 6) {
                    // A state-1 hit opens the intro message but does not return, so the method
                    // still reports false; overlayMode 6 stops the earlier steps still to be
                    // scanned from opening another message.
                    if (this.steps[i].state == 1) {
                        GameCore.overlayMode = 6;
                        this.messageLabel = this.steps[i].introMessage;
                        GameCore.setFontIndex(textView.renderer, 1);
                        showStepText(GameCore.labels[this.messageLabel], false, 0xa0);
                        stepIndex = i;
                    }
                    if (this.steps[i].state == 0) {
                        // If a recorded value equals this step's requiredItem, its doneMessage
                        // is shown.
                        for (int j = 0; j < this.foundItems.length; j = (byte) (j + 1)) {
                            if (this.foundItems[j] != -1 && this.foundItems[j] == this.steps[i].requiredItem) {
                                GameCore.overlayMode = 6;
                                this.messageLabel = this.steps[i].doneMessage;
                                GameCore.setFontIndex(textView.renderer, 1);
                                showStepText(GameCore.labels[this.messageLabel], false, 0xa0);
                                stepIndex = i;
                                return true;
                            }
                        }
                        // Otherwise the first recorded entry that differs from requiredItem, even an
                        // empty -1 slot, shows its missingMessage.
                        for (int j = 0; j < this.foundItems.length; j = (byte) (j + 1)) {
                            // Since the first loop found no match, slot 0 already differs unless
                            // requiredItem is -1, so this loop normally returns on its first pass.
                            if (this.foundItems[j] != this.steps[i].requiredItem) {
                                GameCore.overlayMode = 6;
                                this.messageLabel = this.steps[i].missingMessage;
                                GameCore.setFontIndex(textView.renderer, 1);
                                showStepText(GameCore.labels[this.messageLabel], false, 0xa0);
                                stepIndex = i;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * On the first id in the current level's row that equals item, Stage.messageIndex takes the
     * message at the same position and true is returned; with no match messageIndex is left as it
     * was. For example levelIndex 5 with item 9 gives 85.
     */
    public boolean selectFoundMessage(int item) {
        boolean matched = false;
        // Only the rows for the current levelIndex are searched. levelIndex must be between 0
        // and 9, the row count of both tables.
        for (int i = 0; i < foundItemIds[GameCore.levelIndex].length; i++) {
            if (item == foundItemIds[GameCore.levelIndex][i]) {
                Stage.messageIndex = foundMessages[GameCore.levelIndex][i];
                matched = true;
                break;
            }
        }
        return matched;
    }

    /**
     * A step in state 1 drops to 0 once any non-empty slot holds its requiredItem; a step in any
     * other state is left alone.
     */
    public void clearPending(int step) {
        if (this.steps[step].state == 1) {
            for (int i = 0; i < this.foundItems.length; i = (byte) (i + 1)) {
                if (this.foundItems[i] != -1 && this.foundItems[i] == this.steps[step].requiredItem) {
                    this.steps[step].state = 0;
                }
            }
        }
    }

    public void advanceHint(int finishedStep) {
        // -1 means no step has finished yet, and step 0 is then handled as clearPending handles
        // it.
        if (finishedStep == -1) {
            if (this.steps[0].state == 1) {
                for (int i = 0; i < this.foundItems.length; i = (byte) (i + 1)) {
                    if (this.foundItems[i] != -1 && this.foundItems[i] == this.steps[0].requiredItem) {
                        this.steps[0].state = 0;
                    }
                }
            }
        } else {
            // A non-negative finishedStep names the step just finished, so the step after it is
            // examined. Nothing happens past the last step.
            int i = finishedStep + 1;
            if (i >= this.stepCount) return;
            if (this.steps[i].state == 2) {
                boolean found = false;
                for (int j = 0; j < this.foundItems.length; j = (byte) (j + 1)) {
                    if (this.foundItems[j] != -1 && this.foundItems[j] == this.steps[i].requiredItem) {
                        this.steps[i].state = 0;
                        found = true;
                    }
                }
                // A dormant step, state 2, is activated: it becomes 0 when its requiredItem is
                // already recorded and 1 otherwise.
                if (!found) this.steps[i].state = 1;
            }
        }
    }

    /**
     * Repeats the end-of-text branch of update but runs only while the text can still scroll by 2,
     * so it closes the message (overlayMode 0) and moves the step on before the text's end is
     * reached.
     */
    public void advanceStep(int value) {
        if (textView.canScroll(2)) {
            GameCore.overlayMode = 0;
            // State 1 drops to 0. A step in state 0 is completed, becoming 2, only when the chosen
            // message is its doneMessage.
            if (this.steps[stepIndex].state == 1) {
                this.steps[stepIndex].state = 0;
            } else if (this.steps[stepIndex].state == 0 && this.messageLabel == this.steps[stepIndex].doneMessage) {
                this.steps[stepIndex].state = 2;
                // Finishing the last step changes the stage: in levels 5, 7 and 9, cell [0][8]
                // becomes a visible kind 11 at frame 0, and the wall flags at its tile (position
                // divided by tile size) are cleared; in other levels cell [0][0] becomes kind 18
                // and the exit opens.
                if (stepIndex == this.stepCount - 1) {
                    if (GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9) {
                        game.stage.cells[0][8].kind = 11;
                        game.stage.cells[0][8].typeId = -1;
                        game.stage.cells[0][8].frame = 0;
                        game.stage.cells[0][8].visible = true;
                        Stage.clearWallFlags(game.stage.cells[0][8].x / LevelMap.TILE_WIDTH, game.stage.cells[0][8].y / LevelMap.TILE_HEIGHT, 1);
                    } else {
                        // Levels 0 and 2 also show message 129 in a GameScreen dialog with
                        // overlayMode 9, and set triggered[7].
                        if (GameCore.levelIndex == 0 || GameCore.levelIndex == 2) {
                            Stage.messageIndex = 129;
                            GameCore.overlayMode = 9;
                            GameScreen.layoutDialog((byte) 6);
                            GameCore.setFontIndex(GameScreen.messageBox.renderer, 1);
                            GameScreen.showMessage(GameCore.labels[Stage.messageIndex], false, 160);
                        }
                        GameCore.exitOpen = true;
                        // The exit area starts at cell [0][0]'s position and is 20 wide and 48
                        // high.
                        game.exitBounds.x = game.stage.cells[0][0].x;
                        game.exitBounds.y = game.stage.cells[0][0].y;
                        game.exitBounds.width = 20;
                        game.exitBounds.height = 48;
                        if ((GameCore.levelIndex == 0 || GameCore.levelIndex == 2) && !Stage.triggered[7]) {
                            Stage.triggered[7] = true;
                        }
                        game.stage.cells[0][0].typeId = -1;
                        game.stage.cells[0][0].kind = 18;
                    }
                } else {
                    // A step that is not the last activates the next one through advanceHint
                    // before stepIndex moves to it.
                    advanceHint(stepIndex);
                    stepIndex = (byte) (stepIndex + 1);
                }
            }
        }
    }

    /**
     * The panel first spans the full screen width, with GameCore.textHeight for 1 and the margin,
     * less 1, as its height, and sits above one text row and the padding; load and reset later
     * narrow it. The text view, its style and its settings are built anew on every call.
     */
    public void setupLayout() {
        stepIndex = 0;
        this.bounds.x = 0;
        this.bounds.width = GameCore.screenWidth - this.bounds.x;
        this.bounds.height = GameCore.textHeight((byte) 1, this.margin) - 1;
        this.bounds.y = GameCore.screenHeight - this.bounds.height - GameCore.textRowHeight - this.padding;
        textView = new ScrollingTextView(this.bounds);
        textStyle = new ScrollViewStyle(Objects.requireNonNull(textView));
        textSettings = new ViewState(Objects.requireNonNull(textView.renderer));
        GameCore.setClipRect(textView.renderer, this.bounds);
        // Each levelIndex gets a fixed set of one or two steps. A mode outside 0 to 9 leaves steps
        // unset.
        switch (GameCore.levelIndex) {
        // The sixth and last arguments of each set call match, in order, the ids in foundItemIds
        // and the messages in foundMessages for the same level; for example, level 4's steps use 5
        // with 73 and 6 with 77.
        case 0:
        case 2:
            this.stepCount = 1;
            this.steps = new CellRect[this.stepCount];
            this.steps[0] = new CellRect();
            this.steps[0].set(63, 282, 54, 56, 55, 2, (byte) 6, (byte) 1, 57);
            break;
        case 1:
        case 3:
        case 8:
            this.stepCount = 1;
            this.steps = new CellRect[this.stepCount];
            this.steps[0] = new CellRect();
            this.steps[0].set(109, 222, 58, 60, 59, 6, (byte) 4, (byte) 1, 61);
            break;
        case 4:
        case 6:
            this.stepCount = 2;
            this.steps = new CellRect[this.stepCount];
            this.steps[0] = new CellRect();
            this.steps[0].set(117, 926, 70, 72, 71, 5, (byte) 4, (byte) 1, 73);
            this.steps[1] = new CellRect();
            this.steps[1].set(71, 203, 74, 76, 75, 6, (byte) 2, (byte) 2, 77);
            break;
        case 5:
        case 7:
        case 9:
            this.stepCount = 2;
            this.steps = new CellRect[this.stepCount];
            this.steps[0] = new CellRect();
            this.steps[0].set(161, 856, 78, 80, 79, 10, (byte) 0, (byte) 1, 81);
            this.steps[1] = new CellRect();
            this.steps[1].set(455, 784, 82, 84, 83, 9, (byte) 8, (byte) 2, 85);
            break;
        }
        // Two slots more than stepCount, so 3 for one-step levels and 4 for two-step ones, all
        // starting empty at -1.
        this.foundItems = new short[(byte) (this.stepCount + 2)];
        for (int i = 0; i < this.foundItems.length; i = (byte) (i + 1)) {
            this.foundItems[i] = -1;
        }
        // padding >> 1 is 1 for both padding 3 and padding 2.
        this.baseY = this.bounds.y - (this.padding >> 1);
    }

    /**
     * Each call scrolls the message by 2 while more text remains. The first call that finds
     * nothing left to scroll closes the message with overlayMode 0 and moves the current step
     * forward as advanceStep does.
     */
    public void update() {
        if (textView.canScroll(2)) {
            textView.scrollBy(2);
        } else {
            GameCore.overlayMode = 0;
            if (this.steps[stepIndex].state == 1) {
                this.steps[stepIndex].state = 0;
            } else if (this.steps[stepIndex].state == 0 && this.messageLabel == this.steps[stepIndex].doneMessage) {
                this.steps[stepIndex].state = 2;
                if (stepIndex == this.stepCount - 1) {
                    if (GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9) {
                        game.stage.cells[0][8].kind = 11;
                        game.stage.cells[0][8].typeId = -1;
                        game.stage.cells[0][8].frame = 0;
                        game.stage.cells[0][8].visible = true;
                        Stage.clearWallFlags(game.stage.cells[0][8].x / LevelMap.TILE_WIDTH, game.stage.cells[0][8].y / LevelMap.TILE_HEIGHT, 1);
                    } else {
                        if (GameCore.levelIndex == 0 || GameCore.levelIndex == 2) {
                            Stage.messageIndex = 129;
                            GameCore.overlayMode = 9;
                            GameScreen.layoutDialog((byte) 6);
                            GameCore.setFontIndex(GameScreen.messageBox.renderer, 1);
                            GameScreen.showMessage(GameCore.labels[Stage.messageIndex], false, 160);
                        }
                        GameCore.exitOpen = true;
                        game.exitBounds.x = game.stage.cells[0][0].x;
                        game.exitBounds.y = game.stage.cells[0][0].y;
                        game.exitBounds.width = 20;
                        game.exitBounds.height = 48;
                        if ((GameCore.levelIndex == 0 || GameCore.levelIndex == 2) && !Stage.triggered[7]) {
                            Stage.triggered[7] = true;
                        }
                        game.stage.cells[0][0].typeId = -1;
                        game.stage.cells[0][0].kind = 18;
                    }
                } else {
                    advanceHint(stepIndex);
                    stepIndex = (byte) (stepIndex + 1);
                }
            }
        }
    }

    /**
     * The item goes into the first empty slot. When every slot is full it is dropped, and the same
     * id may be stored twice.
     */
    public void recordItem(short item) {
        for (int i = 0; i < this.foundItems.length; i = (byte) (i + 1)) {
            if (this.foundItems[i] == -1) {
                this.foundItems[i] = item;
                break;
            }
        }
    }

    /**
     * The panel is drawn once for each uncompleted step, from last to first, so with two such
     * steps the lower index's highlight sprite is drawn last. Layers go black fill, outline,
     * highlight sprite at the left, dialog border just above, footer below the sprite, then text
     * and soft keys; key 4 is added only while more text can scroll.
     */
    public void drawPending(Graphics graphics) {
        for (int i = this.stepCount - 1; i >= 0; i = (byte) (i - 1)) {
            // The panel is drawn only while a step message is showing (overlayMode 6). Steps already
            // completed are skipped.
            if (this.steps[i].state == 2 || GameCore.overlayMode != 6) continue;
            GameCore.renderer.drawRectOrAlpha(graphics, 0, this.bounds.y - (this.padding >> 1), GameCore.screenWidth, this.bounds.height + (this.padding >> 1) + 1, -16777216, true);
            GameCore.renderer.drawRectOrAlpha(graphics, 0, this.bounds.y - (this.padding >> 1), GameCore.screenWidth - 1, this.bounds.height + (this.padding >> 1) + 1, -8618442, false);
            GameCore.renderer.drawImage(graphics, this.highlightSprites[i], 0, this.bounds.y - (this.padding >> 1), 0, 0, this.highlightSprites[i].width, this.highlightSprites[i].height, 0, 1);
            GameCore.renderer.drawImage(graphics, GameScreen.dialogBorderImage, 0, this.bounds.y - (this.padding >> 1) - GameScreen.dialogBorderImage.height + 1, 0, 0, GameScreen.dialogBorderImage.width, GameScreen.dialogBorderImage.height, 0, 1);
            GameCore.renderer.drawImage(graphics, GameScreen.footerImage, 0, this.highlightSprites[i].height + (this.bounds.y - (this.padding >> 1)), 0, 0, GameScreen.footerImage.width, GameScreen.footerImage.height, 0, 1);
            textView.draw(graphics);
            GameCore.drawSoftKeys(5, -1, graphics);
            if (textView.canScroll(2)) {
                GameCore.drawSoftKeys(-1, 4, graphics);
            }
        }
    }

    /**
     * Frees the sprites, then drops steps and foundItems; load has to run again before the screen
     * is drawn.
     */
    public void release() {
        if (this.normalSprites != null) {
            for (int i = 0; i < this.normalSprites.length; i++) {
                this.normalSprites[i].destroy();
            }
            this.normalSprites = null;
        }
        if (this.highlightSprites != null) {
            for (int i = 0; i < this.highlightSprites.length; i++) {
                this.highlightSprites[i].destroy();
            }
            this.highlightSprites = null;
        }
        if (this.markerSprite != null) {
            this.markerSprite.destroy();
            this.markerSprite = null;
        }
        clearSteps();
    }

    /**
     * Rebuilds the steps and the panel without reloading step sprites, so it needs
     * highlightSprites from an earlier load that release has not freed; the panel then ends where
     * load places it.
     */
    public void reset() {
        clearSteps();
        setupLayout();
        if (GameScreen.footerImage == null) {
            GameScreen.footerImage = new BitmapHolder();
            GameScreen.footerImage.load(6152, null);
        }
        this.bounds.x = this.highlightSprites[0].width + 2;
        this.bounds.width = GameCore.screenWidth - this.bounds.x - 4;
        this.bounds.y = GameCore.screenHeight - this.highlightSprites[0].height - GameScreen.footerImage.height - GameCore.textRowHeight - this.padding;
        GameCore.setClipRect(textView.renderer, this.bounds);
    }

    /**
     * Afterwards steps and foundItems are null, so the step methods need setupLayout before their
     * next use.
     */
    public void clearSteps() {
        if (this.steps != null) {
            for (int i = 0; i < this.stepCount; i++) {
                this.steps[i] = null;
            }
            this.steps = null;
        }
        this.foundItems = null;
    }

    /**
     * Step sprites are drawn at their map positions less the scroll offset.
     */
    public void drawSteps(Graphics graphics) {
        for (int i = this.stepCount - 1; i >= 0; i = (byte) (i - 1)) {
            GameCore.renderer.drawImage(graphics, this.normalSprites[i], this.steps[i].x - GameCore.scrollOffsetX, this.steps[i].y - GameCore.scrollOffsetY, 0, 0, this.normalSprites[i].width, this.normalSprites[i].height, 0, 1);
            // Marker example: a state-0 step uses {8, 0, 4, 11}, so over a sprite 20 wide the
            // marker's left edge is (20 - 4) >> 1 = 8 in from the step's x, and its top is 11
            // above the step's y; the subtraction binds before >>.
            if (this.steps[i].state != 2) {
                // The marker's clip source comes from markerRegions by state (0 or 1). It is centred
                // horizontally over the step sprite and sits its own height above it.
                GameCore.renderer.drawImage(graphics, this.markerSprite, this.steps[i].x + (this.normalSprites[i].width - this.markerRegions[this.steps[i].state][2] >> 1) - GameCore.scrollOffsetX, this.steps[i].y - this.markerRegions[this.steps[i].state][3] - GameCore.scrollOffsetY, this.markerRegions[this.steps[i].state][0], this.markerRegions[this.steps[i].state][1], this.markerRegions[this.steps[i].state][2], this.markerRegions[this.steps[i].state][3], 0, 1);
            }
        }
    }
}
