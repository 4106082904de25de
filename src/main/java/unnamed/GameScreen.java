/*
 * Runs the gameplay screen: it builds or rebuilds a level one step per frame, then updates and
 * draws play, the HUD, dialogs, full-screen message pages, the world map and the pause and
 * level-select menus, and routes keys to them. onDraw is the hub: while game.visible is set it
 * calls loadLevel, restoreLevel or startIntroScene for the current GameCore.state and advances
 * that state. After loading it updates input, actors, player, triggers and camera only when not
 * paused and GameCore.overlayMode is 0. GameCore.overlayMode is shared state that selects the
 * active page; onKeyDown, advanceState and handleBackKey change it, while paused and currentMenu
 * decide what the pause overlay draws and how keys are read. Dialog assets and the shared
 * messageBox are static, so createDialogImages must run before layoutDialog and showMessage, which
 * read its pictures and renderer.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import java.lang.reflect.Array;
import java.util.Objects;

import main.TemplateMIDlet;

/**
 * Main gameplay screen.
 * Handles level loading, gameplay updates, HUD rendering, menus, dialogs, and screen navigation.
 */
public class GameScreen extends BaseScene {
  /**
   * Screen-space edges that start horizontal camera movement; which one applies depends on facing.
   * Facing 0 scrolls right once the player's left edge passes leftScrollLimit, any other facing
   * scrolls left once the right edge falls short of rightScrollLimit. computeScrollLimits sets all
   * four, and updateCamera also moves bottomScrollLimit at run time.
   */
  public static short leftScrollLimit;
  public static short rightScrollLimit;
  public static short topScrollLimit;
  public static short bottomScrollLimit;

  /**
   * Camera catch-up step in pixels, shared by both axes. updateCamera lowers it by 1 per frame
   * while above 10, caps it at 20 at the start of the frame and adds 2 whenever a gap exceeds 15;
   * setCameraX resets it to 10 when the camera hits a map side.
   */
  public static short scrollSpeed;

  /** static level assets */
  public static BitmapHolder mapImage;
  /**
   * Per-tile copies of mapImage, built only when GameCore.splitTiles is set; a tile's index is its
   * row times mapColumns plus its column in the sheet.
   */
  public static BitmapHolder[] mapTiles;

  /** shared dialog text view and font state */
  public static ScrollingTextView messageBox;
  /**
   * Scroll style and text state reused for every message; showMessage refills both from the box
   * each time, so they hold no lasting settings.
   */
  public static ScrollViewStyle messageStyle;
  public static ViewState messageTextStyle;

  /**
   * Picture set of the open dialog, set by layoutDialog: 0 is the plain box, 1 uses
   * dialogTopImage, 2 and 3 use dialogBottomImage, and 5, 4 and 6 use itemIconA, itemIconB and
   * itemIconC. Closing a type 2 or 3 dialog also runs a follow-up in advanceState and
   * handleBackKey.
   */
  public static byte dialogType;
  static BitmapHolder dialogTopImage;
  static BitmapHolder dialogBottomImage;
  public static BitmapHolder dialogBorderImage;
  public static BitmapHolder footerImage;
  public static BitmapHolder itemIconA;
  public static BitmapHolder itemIconB;
  public static BitmapHolder itemIconC;
  public static ItemMenu menuPanel;
  /**
   * Menu row shown by menuPanel: 0 is the pause menu, 1 to 3 are full-screen text pages and 4 is
   * the level select. showMenu sets it to -1 when given an index outside the rows.
   */
  public static int currentMenu;
  public static BitmapHolder arrowImage;
  public static BitmapHolder arrowImageAlt;
  public static BitmapHolder pauseImage;
  /**
   * Set while the pause menu or one of its pages is open; onDraw then skips game updates and draws
   * the menu, onKeyDown sends keys to menu navigation, and GameCore.keyLocked copies it every
   * frame.
   */
  public static boolean paused = false;
  /**
   * Tile columns of the split tile sheet, needed to turn a tile index back into a sheet position.
   */
  public static int mapColumns = 0;

  /** layout for shared dialog area */
  public static Bounds dialogRect = new Bounds();
  /**
   * Dialog frame thickness and text inset; the constructor lowers both to 2 on screens 164 pixels
   * high or less.
   */
  static byte dialogBorder = 3;
  static byte dialogInset = 3;
  /**
   * Fill color cleared behind the level each frame; loadLevel picks colorA for levels 0 to 3 and
   * 8, colorB for 4 to 7 and 9.
   */
  int backgroundColor;
  /**
   * Rest value of bottomScrollLimit; updateCamera moves the limit back to it after animation 7 has
   * pulled it up.
   */
  public short scrollTargetY;
  /**
   * Menu shown before currentMenu; pages 1 and 3 pass it to setRowData, and it becomes -1 when the
   * menu closes.
   */
  int previousMenu;
  int menuScroll;
  BitmapHolder worldMapSprite;
  public BitmapHolder backgroundImage;
  LevelMap tileMap;
  TextScreen introScene;
  /**
   * Sprite parts read by prepareWorldMap, one row per part: columns 0 to 3 are the source x, y,
   * width and height in worldMapSprite, and columns 4 and 5 the offset from the map's top-left
   * corner.
   */
  int[][] worldMapParts;
  /**
   * One entry per level marker: draw x, draw y, the worldMapParts row to draw and the transform
   * flag passed to drawImage.
   */
  int[][] levelMarkers;

  /**
   * Updates scrolling limits based on the screen size
   */
  public void computeScrollLimits() {
    // horizontal limits based on screen width
    leftScrollLimit = (short) (LevelMap.TILE_WIDTH * 3);
    // Both sides keep three tiles of margin; with 16-pixel tiles on a 240-wide screen the left
    // limit is 48 and the right limit 192.
    rightScrollLimit = (short) (GameCore.screenWidth - LevelMap.TILE_WIDTH * 3);
    // vertical limits based on screen height
    topScrollLimit = (short) (LevelMap.TILE_HEIGHT * GameCore.topScrollRows);
    // The lower limit sits six tile rows above the bottom edge; scrollTargetY copies it so
    // updateCamera eases back to this value.
    bottomScrollLimit = (short) (GameCore.screenHeight - LevelMap.TILE_HEIGHT * 6);
    scrollTargetY = bottomScrollLimit;
  }
  /**
   * World map layout set by prepareWorldMap: gap is a third of the height left after title, icon
   * row, text row and map, and worldMapTop is where the map body starts.
   */
  int worldMapTop;
  int gap;
  /** size of the pause panel */
  private int contentWidth = 0;
  private int contentHeight = 0;

  /**
   * Camera offset saved when the map view (overlayMode 1) opens, restored by handleBackKey when it
   * closes.
   */
  public int savedCameraX = 0;
  public int savedCameraY = 0;

  int colorA = -16113317;
  int colorB = -15134638;
  int colorC = -16777216;
  int colorD = -14740187;

  /**
   * Frames the start hint has been shown; the hint draws while this is under 100, and picking a
   * level in advanceState or opening the level select resets it.
   */
  int hintFrame = 0;
  /**
   * HUD layout for a 176-wide screen, replaced by the constructor per width; each bar is drawn as
   * three stripes of barHeight / barDivisor pixels.
   */
  short hpBarX = 57;
  short hpBarY = 4;
  short hpBarWidth = 74;
  short barHeight = 3;
  byte barDivisor = 3;
  short energyBarX = 66;
  short energyBarY = 13;
  short energyBarWidth = 57;

  short livesTextX = 142;
  /**
   * The actor gauge is centered at the bottom: on a 240x320 screen it starts at x 60, is 120 wide
   * and sits at y 312. These use the screen size at construction.
   */
  int gaugeX = (GameCore.screenWidth >> 1) - (GameCore.screenWidth >> 2);
  short gaugeY = (short) (GameCore.screenHeight - 8);
  short gaugeWidth = (short) (GameCore.screenWidth >> 1);
  /**
   * Frame counter for the blinking world map marker; drawWorldMap cycles it through 0 to 2 for
   * level 9 and 0 to 3 for the others.
   */
  int blinkFrame = 0;
  /**
   * Characters of the world map label revealed so far; drawWorldMap adds one per frame and
   * prepareWorldMap resets it when it loads the title image.
   */
  byte typedCharCount = 0;
  /**
   * Shared game state taken from the scene's user data; this screen creates and frees its world,
   * stage, actors, platforms and sequence screen.
   */
  GameCore game;

  /**
   * The scene repeats with a delay of 70 and keeps its state when entered again; the rest picks
   * HUD positions by screen size.
   */
  public GameScreen() {
    config.repeat = true;
    config.delay = 70L;
    config.resetOnEnter = false;
    game = (GameCore) getUserData();

    // Buckets are checked from widest down, so a 240-wide screen gets an HP bar at x 78 that is
    // 101 wide and lives text at x 195.
    if (GameCore.screenWidth >= 320) {
      hpBarX = 89;
      hpBarY = 7;
      hpBarWidth = 128;
      barHeight = 5;
      barDivisor = 3;
      energyBarX = 103;
      energyBarY = 20;
      energyBarWidth = 103;
      livesTextX = 237;
    } else if (GameCore.screenWidth >= 240) {
      hpBarX = 78;
      hpBarY = 6;
      hpBarWidth = 101;
      barHeight = 3;
      energyBarX = 90;
      energyBarY = 18;
      energyBarWidth = 78;
      livesTextX = 195;
    } else if (GameCore.screenWidth >= 176) {
      hpBarX = 57;
      hpBarY = 4;
      hpBarWidth = 74;
      barHeight = 3;
      energyBarX = 66;
      energyBarY = 13;
      energyBarWidth = 57;
      livesTextX = 142;
    } else {
      hpBarX = 36;
      hpBarY = 3;
      hpBarWidth = 64;
      barHeight = 3;
      energyBarX = 41;
      energyBarY = 8;
      energyBarWidth = 54;
      livesTextX = 107;
    }
    // Short screens get a thinner dialog frame and inset, which layoutDialog uses for the box
    // height and position.
    if (GameCore.screenHeight <= 164) {
      dialogInset = 2;
      dialogBorder = 2;
    }
  }

  /**
   * Confirm-key handling for every mode but free play; overlayMode is used as the screen mode (6
   * sequence, 9 dialog, 2 and 5 message pages, 7 level select).
   */
  private void advanceState() {
    // On the sequence screen confirm hands control to the sequence screen's own update.
    if (GameCore.overlayMode == 6) {
      game.npcs.update();
    } else if (GameCore.overlayMode == 9) {
      if (messageBox.canScroll(2)) {
        // more text left: scroll it
        messageBox.scrollBy(2);
      } else {
        // close the dialog
        GameCore.overlayMode = 0;
        // A pending exit with a pending back press opens message 125 at once; layoutDialog sets
        // dialogType to 6 there, so the type 2 and type 3 follow-ups below no longer match.
        if (GameCore.exitPending) {
          GameCore.exitPending = false;
          if (GameCore.backPending) {
            GameCore.overlayMode = 9;
            Stage.messageIndex = 125;
            layoutDialog((byte) 6);
            GameCore.setFontIndex(messageBox.renderer, 1);
            showMessage(GameCore.labels[Stage.messageIndex], false, 160);
          }
        }
        // Closing a type 2 dialog in levels 5, 7 or 9 chains message 128 in a new type 6 dialog.
        if (dialogType == 2 && (GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9)) {
          if (GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9) {
            Stage.messageIndex = 128;
          }
          GameCore.overlayMode = 9;
          layoutDialog((byte) 6);
          GameCore.setFontIndex(messageBox.renderer, 1);
          showMessage(GameCore.labels[Stage.messageIndex], false, 160);
        }
        // A type 3 dialog plays the pending actor animation once and clears its type so it cannot
        // fire again.
        if (dialogType == 3) {
          applyPendingAction();
          dialogType = 0;
        }
      }
    } else if (GameCore.overlayMode == 2 && GameCore.barsClosed) {
      // On the mode 2 page, once the bars have met, confirm returns to play and starts player
      // animation 19 at an offset computed from the current animation, frame and mirroring.
      GameCore.barsClosed = false;
      GameCore.barStep = 0;
      GameCore.overlayMode = 0;
      game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 19, 0, game.world.state.mirrored);
      game.setPlayerAnimation(19, 0, game.point);
    } else if (GameCore.overlayMode == 5 && GameCore.barsClosed) {
      // On the mode 5 page the last level unloads and starts loading page 2, which onDraw turns
      // into startIntroScene; any other level opens the level select with a sound.
      if (GameCore.levelIndex == 9) {
        MainCanvas.instance2.stopSounds();
        GameCore.pageIndex = 2;
        GameCore.state = 0;
        game.visible = true;
        unloadLevel();
        // The loading-screen logo exists only when GameCore.active is set; the confirm that ends
        // loading destroys it under the same condition.
        if (GameCore.active) {
          game.logoImage = new BitmapHolder();
          game.logoImage.load(5121, null);
        }
        ResourceStore.clearCache();
        GameCore.overlayMode = 0;
      } else {
        GameCore.overlayMode = 7;
        showMenu(4, false);
        MainCanvas.getInstance().playSound((byte) 0);
      }
    } else if (GameCore.overlayMode == 7) {
      // The selected row index is the new mode; ChannelTables.START_PAGES maps it to the page that
      // starts the load.
      GameCore.levelIndex = menuPanel.rows[currentMenu].selected;
      MainCanvas.instance2.stopSounds();
      GameCore.pageIndex = ChannelTables.START_PAGES[GameCore.levelIndex];
      GameCore.state = 0;
      game.visible = true;
      menuPanel.releaseImages();
      // Level 0 starts with the text screen's help mode on.
      if (GameCore.levelIndex == 0) {
        TextScreen.helpMode = true;
      }
      hintFrame = 0;
      if (GameCore.active) {
        game.logoImage = new BitmapHolder();
        game.logoImage.load(5121, null);
      }
      ResourceStore.clearCache();
      GameCore.overlayMode = 0;
    }
    // The cache is cleared on every path, including when no branch matched.
    ResourceStore.clearCache();
  }

  /**
   * Sets up the shared dialog text. Every call rewrites messageStyle from the box style, so
   * settings from an earlier message do not carry over.
   */
  public static void showMessage(String text, boolean withArrows, int zOrder) {
    // The shared text state is first read back from the renderer, so any setting not forced here
    // keeps the renderer's current value.
    messageBox.renderer.copySettings(messageTextStyle);
    messageTextStyle.fontIndex = 1;
    messageTextStyle.textColor = -1;
    messageTextStyle.backColor = -16777216;
    messageBox.renderer.setSettings(messageTextStyle);

    // copy the message box style, then change only what is needed
    messageBox.copyStyleTo(messageStyle);
    // The caller's value becomes the text flags; if the whole text fits, it is replaced by 162
    // below.
    messageStyle.textFlags = zOrder;
    // With arrows the four arrow glyph codes and layout 6 are set, without them layout -1 hides
    // them; either way the scroll bars are off and one vertical scroll step equals the dialog
    // height.
    if (withArrows) {
      messageStyle.leftArrow = -77;
      messageStyle.rightArrow = -76;
      messageStyle.upArrow = -79;
      messageStyle.downArrow = -78;
      messageStyle.horizontalBar = false;
      messageStyle.verticalBar = false;
      messageStyle.arrowLayout = 6;
      messageStyle.activeArrowColor = 0;
      messageStyle.inactiveArrowColor = 0;
      messageStyle.scrollStepY = dialogRect.height;
    } else {
      messageStyle.arrowLayout = -1;
      messageStyle.activeArrowColor = 0;
      messageStyle.inactiveArrowColor = 0;
    }
    messageStyle.horizontalBar = false;
    messageStyle.verticalBar = false;
    messageStyle.scrollStepY = dialogRect.height;
    messageBox.setStyle(messageStyle);
    // The text is set and opened before canScroll is asked, since the check looks at the opened
    // text.
    messageBox.setString(text);
    messageBox.open(text.getBytes(), null);
    // the whole message fits: no scroll indicator
    if (!messageBox.canScroll(2)) {
      messageStyle.textFlags = 162;
    }
    // The style is applied again so the changed flags reach the box.
    messageBox.setStyle(messageStyle);
  }

  /**
   * Sets dialogType and rebuilds dialogRect for it, then clips the message box to it. Type 0 is a
   * full-width box whose bottom ends one text row plus the inset above the screen middle. Other
   * types start 2 pixels right of their side picture, leave 4 pixels on the right and sit higher
   * by the top picture's and footer's height. Types 4 and 5 read itemIconB and itemIconA, which
   * createDialogImages loads only for levels 0 and 2.
   */
  public static void layoutDialog(byte type) {
    // recompute dialog position and size for the given type
    dialogType = type;
    if (dialogType == 0) {
      dialogRect.x = 2;
      // On a 240-wide screen type 0 gives x 2 and width 236.
      dialogRect.width = GameCore.screenWidth - dialogRect.x * 2;
      dialogRect.height = GameCore.textHeight((byte) 1, dialogInset) - 1;
      dialogRect.y = GameCore.screenHeight / 2 - dialogRect.height - GameCore.textRowHeight - dialogInset;
    } else {
      if (type == 1) {
        dialogRect.x = dialogTopImage.width + 2;
      } else if (type != 2 && type != 3) {
        if (type == 5) {
          dialogRect.x = itemIconA.width + 2;
        } else if (type == 4) {
          dialogRect.x = itemIconB.width + 2;
        } else if (type == 6) {
          dialogRect.x = itemIconC.width + 2;
        }
      } else {
        dialogRect.x = dialogBottomImage.width + 2;
      }
      dialogRect.width = GameCore.screenWidth - dialogRect.x - 4;
      dialogRect.height = GameCore.textHeight((byte) 1, dialogInset) - 1;
      // Every type other than 0 uses dialogTopImage's height here, whatever picture it shows.
      dialogRect.y = GameCore.screenHeight / 2 - dialogTopImage.height - footerImage.height - GameCore.textRowHeight - dialogInset;
    }
    GameCore.setClipRect(messageBox.renderer, dialogRect);
  }

  /**
   * Back-key handling outside free play: closes the mode 3 page to scene 2, leaves the map view,
   * leaves the level select, steps the sequence screen, or closes a dialog. Unlike confirm, back
   * closes a dialog only while it can still scroll, dropping the unread text, and then runs the
   * same follow-ups as advanceState.
   */
  private void handleBackKey(int key) {
    if (GameCore.overlayMode == 3 && GameCore.barsClosed) {
      GameCore.barsClosed = false;
      GameCore.barStep = 0;
      paused = false;
      changeScene(2, true);
    } else if (GameCore.overlayMode == 1) {
      // leave the map view and restore the camera
      GameCore.overlayMode = 0;
      GameCore.scrollOffsetX = savedCameraX;
      GameCore.scrollOffsetY = savedCameraY;
    } else if (GameCore.overlayMode == 7) {
      menuPanel.releaseImages();
      unloadLevel();
      changeScene(2, true);
    } else if (GameCore.overlayMode == 6) {
      game.npcs.advanceStep(key);
    } else if (GameCore.overlayMode == 9 && messageBox.canScroll(2)) {
      GameCore.overlayMode = 0;
      if (GameCore.exitPending) {
        GameCore.exitPending = false;
        if (GameCore.backPending) {
          GameCore.overlayMode = 9;
          Stage.messageIndex = 125;
          layoutDialog((byte) 6);
          GameCore.setFontIndex(messageBox.renderer, 1);
          showMessage(GameCore.labels[Stage.messageIndex], false, 160);
        }
      }
      if (dialogType == 2 && (GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9)) {
        if (GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9) {
          Stage.messageIndex = 128;
        }
        GameCore.overlayMode = 9;
        layoutDialog((byte) 6);
        GameCore.setFontIndex(messageBox.renderer, 1);
        showMessage(GameCore.labels[Stage.messageIndex], false, 160);
      }
      if (dialogType == 3) {
        applyPendingAction();
        dialogType = 0;
      }
    }
  }

  /**
   * Clears the level flags; the health and energy pickup hints are armed only in modes 0 and 2.
   * Other modes start without them.
   */
  public void resetFlags() {
    GameCore.exitOpen = false;
    Stage.healthHintPending = false;
    Stage.energyHintPending = false;
    if (GameCore.levelIndex == 0 || GameCore.levelIndex == 2) {
      Stage.healthHintPending = true;
      Stage.energyHintPending = true;
    }
    // barStep 0 restarts the closing-bars animation from fully open.
    GameCore.barStep = 0;
    GameCore.backPending = false;
  }

  /**
   * Builds the shared message box over the type 0 rectangle and loads the dialog pictures; it must
   * run before layoutDialog and showMessage.
   */
  public void createDialogImages() {
    // compute central dialog area
    dialogRect.x = 2;
    dialogRect.width = GameCore.screenWidth - dialogRect.x * 2;
    dialogRect.height = GameCore.textHeight((byte) 1, dialogInset) - 1;
    dialogRect.y = GameCore.screenHeight / 2 - dialogRect.height - GameCore.textRowHeight - dialogInset;
    // initialize shared message box
    messageBox = new ScrollingTextView(dialogRect);
    // The style and text state wrap the new box and its renderer, so they are rebuilt whenever the
    // box is.
    messageStyle = new ScrollViewStyle(Objects.requireNonNull(messageBox));
    messageTextStyle = new ViewState(Objects.requireNonNull(messageBox.renderer));
    GameCore.setClipRect(messageBox.renderer, dialogRect);
    // load shared dialog assets
    dialogTopImage = new BitmapHolder();
    dialogTopImage.load(8193, null);
    dialogBottomImage = new BitmapHolder();
    dialogBottomImage.load(9217, null);
    dialogBorderImage = new BitmapHolder();
    dialogBorderImage.load(6146, null);
    itemIconC = new BitmapHolder();
    itemIconC.load(30720, null);
    if (GameCore.levelIndex == 0 || GameCore.levelIndex == 2) {
      itemIconA = new BitmapHolder();
      itemIconA.load(6147, null);
      itemIconB = new BitmapHolder();
      itemIconB.load(6149, null);
    }
    // releaseDialogImages does not free footerImage, so it is loaded only the first time.
    if (footerImage == null) {
      footerImage = new BitmapHolder();
      footerImage.load(6152, null);
    }
  }

  /**
   * Destroys and clears the dialog's side pictures; each is checked for null, so a repeat call or
   * a call before loading skips it. dialogBorderImage and footerImage are left loaded.
   */
  public void releaseDialogImages() {
    if (dialogTopImage != null) {
      dialogTopImage.destroy();
      dialogTopImage = null;
    }
    if (dialogBottomImage != null) {
      dialogBottomImage.destroy();
      dialogBottomImage = null;
    }
    if (itemIconA != null) {
      itemIconA.destroy();
      itemIconA = null;
    }
    if (itemIconB != null) {
      itemIconB.destroy();
      itemIconB = null;
    }
    if (itemIconC != null) {
      itemIconC.destroy();
      itemIconC = null;
    }
  }

  /**
   * One loading step for the current GameCore.state; onDraw calls it once per state number, and states
   * with no branch for the current mode do nothing.
   */
  public void loadLevel() {
    // State 1 frees any previous level before creating the map and player controller, so the load
    // always starts from an empty level.
    if (GameCore.state == 1) {
      unloadLevel();
      tileMap = new LevelMap(game);
      computeScrollLimits();
      resetFlags();
      game.world = new PlayerController(game);
      game.world.initialize();
    }
    if (GameCore.state == 2) {
      arrowImage = new BitmapHolder();
      arrowImage.load(6144, null);
      arrowImageAlt = new BitmapHolder();
      arrowImageAlt.load(6145, null);
    }
    if (GameCore.state == 3) {
      game.crateManager = new EnemyManager(game);
      game.crateManager.loadFrames();
    }
    // States 4 to 11 depend on the level group: 0 and 2, then 1, 3 and 8, then 4 and 6, then 5, 7
    // and 9 differ in map, stage and actor table ids, camera start and background color. Group 0
    // and 2 has no state 4, so its levels get no moving platforms.
    switch (GameCore.levelIndex) {
      case 0:
      case 2:
        if (GameCore.state == 5) {
          if (GameCore.backgroundEnabled) {
            backgroundImage = new BitmapHolder();
            // Screens up to 480 pixels high get one background image, taller screens another.
            if (GameCore.screenHeight <= 480) {
              backgroundImage.load(14337, null);
            } else {
              backgroundImage.load(44032, null);
            }
          }
          backgroundColor = colorA;
        }
        if (GameCore.state == 6) {
          mapImage = new BitmapHolder();
          mapImage.load(ChannelTables.TILE_SHEET_IDS[GameCore.levelIndex], null);
        }
        if (GameCore.state == 7) {
          tileMap.load(17409);
          game.clampScroll((short) 2, (short) 44);
        }
        if (GameCore.state == 8) {
          game.stageSprites = new StageSprites(game);
          game.stage = new Stage(game, game.stageSprites);
          // The stage is built before its sprites load, because stageSprites.load reads the stage.
          game.stage.loadLevel(17411);
          game.stageSprites.load(11264, game.stage);
        }
        if (GameCore.state == 10) {
          game.actorManager = new ActorManager(game);
          // Actors are read from the group's table and then set up for the exact level index, so
          // levels sharing a group can still differ.
          game.actorManager.readActors(MemoryMap.actorTable0);
          game.actorManager.loadStage((byte) GameCore.levelIndex);
        }
        if (GameCore.state == 11) {
          game.npcs = new SequenceScreen(game);
          game.npcs.load();
        }
        break;
      case 1:
      case 3:
      case 8:
        if (GameCore.state == 4) {
          game.movingPlatforms = new MovingPlatforms(game);
          game.movingPlatforms.init();
        }
        if (GameCore.state == 5) {
          if (GameCore.backgroundEnabled) {
            backgroundImage = new BitmapHolder();
            if (GameCore.screenHeight <= 480) {
              backgroundImage.load(14337, null);
            } else {
              backgroundImage.load(44032, null);
            }
          }
          backgroundColor = colorA;
        }
        if (GameCore.state == 6) {
          mapImage = new BitmapHolder();
          mapImage.load(ChannelTables.TILE_SHEET_IDS[GameCore.levelIndex], null);
        }
        if (GameCore.state == 7) {
          tileMap.load(18433);
          game.clampScroll((short) 2, (short) 34);
        }
        if (GameCore.state == 8) {
          game.stageSprites = new StageSprites(game);
          game.stage = new Stage(game, game.stageSprites);
          game.stage.loadLevel(18434);
          game.stageSprites.load(11264, game.stage);
        }
        if (GameCore.state == 10) {
          game.actorManager = new ActorManager(game);
          game.actorManager.readActors(MemoryMap.actorTable1);
          game.actorManager.loadStage((byte) GameCore.levelIndex);
        }
        if (GameCore.state == 11) {
          game.npcs = new SequenceScreen(game);
          game.npcs.load();
        }
        break;
      case 4:
      case 6:
        if (GameCore.state == 4) {
          game.movingPlatforms = new MovingPlatforms(game);
          game.movingPlatforms.init();
        }
        if (GameCore.state == 5) {
          if (GameCore.backgroundEnabled) {
            backgroundImage = new BitmapHolder();
            if (GameCore.screenHeight <= 480) {
              backgroundImage.load(14337, null);
            } else {
              backgroundImage.load(44032, null);
            }
          }
          backgroundColor = colorB;
        }
        if (GameCore.state == 6) {
          mapImage = new BitmapHolder();
          mapImage.load(3076, null);
        }
        if (GameCore.state == 7) {
          tileMap.load(21505);
          game.clampScroll((short) 3, (short) 61);
        }
        if (GameCore.state == 8) {
          game.stageSprites = new StageSprites(game);
          game.stage = new Stage(game, game.stageSprites);
          game.stage.loadLevel(21506);
          game.stageSprites.load(11264, game.stage);
        }
        if (GameCore.state == 10) {
          game.actorManager = new ActorManager(game);
          game.actorManager.readActors(MemoryMap.actorTable4);
          game.actorManager.loadStage((byte) GameCore.levelIndex);
        }
        if (GameCore.state == 11) {
          game.npcs = new SequenceScreen(game);
          game.npcs.load();
        }
        break;
      case 5:
      case 7:
      case 9:
        if (GameCore.state == 4) {
          game.movingPlatforms = new MovingPlatforms(game);
          game.movingPlatforms.init();
        }
        if (GameCore.state == 5) {
          if (GameCore.backgroundEnabled) {
            backgroundImage = new BitmapHolder();
            if (GameCore.screenHeight <= 480) {
              backgroundImage.load(14337, null);
            } else {
              backgroundImage.load(44032, null);
            }
          }
          backgroundColor = colorB;
        }
        if (GameCore.state == 6) {
          mapImage = new BitmapHolder();
          mapImage.load(3076, null);
        }
        if (GameCore.state == 7) {
          tileMap.load(22529);
          game.clampScroll((short) 1, (short) 57);
        }
        if (GameCore.state == 8) {
          game.stageSprites = new StageSprites(game);
          game.stage = new Stage(game, game.stageSprites);
          game.stage.loadLevel(22530);
          game.stageSprites.load(11264, game.stage);
        }
        if (GameCore.state == 10) {
          game.actorManager = new ActorManager(game);
          game.actorManager.readActors(MemoryMap.actorTable5);
          game.actorManager.loadStage((byte) GameCore.levelIndex);
        }
        if (GameCore.state == 11) {
          game.npcs = new SequenceScreen(game);
          game.npcs.load();
        }
        break;
      default:
        break;
    }
    // split the map image into single tiles
    if (GameCore.state == 6 && GameCore.splitTiles) {
      // Runs after the switch, so the sheet loaded in this same state 6 step is cut at once. Tiles
      // go left to right, top to bottom: a 160x64 sheet with 16x16 tiles has 10 columns and 4
      // rows, and tile 13 comes from x 48, y 16. The sheet is destroyed afterward, leaving only
      // mapTiles.
      int mapRows = mapImage.height / LevelMap.TILE_HEIGHT;
      mapColumns = mapImage.width / LevelMap.TILE_WIDTH;
      mapTiles = new BitmapHolder[mapRows * mapColumns];
      for (int tile = 0; tile < mapTiles.length; tile++) {
        mapTiles[tile] = new BitmapHolder();
        BitmapHolder.copyRegion(mapImage, mapTiles[tile],
            tile % mapColumns * LevelMap.TILE_WIDTH, tile / mapColumns * LevelMap.TILE_HEIGHT, LevelMap.TILE_WIDTH, LevelMap.TILE_HEIGHT, 0);
      }
      mapImage.destroy();
      mapImage = null;
    }
    if (GameCore.state == 13) {
      // The menu is built during loading so the pause menu can open at any time in play;
      // showMenu(0, true) also sizes the pause panel.
      menuPanel = new ItemMenu();
      menuPanel.initLists(10, 5);
      showMenu(0, true);
    }
    if (GameCore.state == 14) {
      GameCore.barsClosed = false;
      GameCore.barStep = 0;
    }
    // The HUD body image is shared and loaded only once; dialog assets come last, after the map
    // and actors exist.
    if (GameCore.state == 16) {
      if (GameCore.bodyImage == null) {
        GameCore.bodyImage = new BitmapHolder();
        GameCore.bodyImage.load(6148, null);
      }
      createDialogImages();
      ResourceStore.clearCache();
    }
    // overlayMode is forced to 0 after each step, so no page is active while loading.
    GameCore.overlayMode = 0;
  }

  /**
   * Restarts the current level on page 1 without reloading images or managers: it resets the
   * player, crates, map, stage, actors and sequence screen in place, and moving platforms only for
   * levels 5, 7 and 9. The stage is reloaded at state 9 here, where loadLevel builds it at state
   * 8. State 14 reopens the bars and rebuilds the message box, which also resets dialogRect to the
   * type 0 layout.
   */
  public void restoreLevel() {
    if (GameCore.state == 1) {
      computeScrollLimits();
      resetFlags();
      game.world.resetState();
    }
    if (GameCore.state == 3) {
      game.crateManager.reset();
    }
    switch (GameCore.levelIndex) {
      case 0:
      case 2:
        if (GameCore.state == 7) {
          tileMap.load(17409);
          game.clampScroll((short) 2, (short) 44);
        }
        if (GameCore.state == 9) {
          game.stage.loadLevel(17411);
        }
        if (GameCore.state == 10) {
          game.actorManager.readActors(MemoryMap.actorTable0);
        }
        if (GameCore.state == 11) {
          game.npcs.reset();
        }
        break;
      case 1:
      case 3:
      case 8:
        if (GameCore.state == 7) {
          // This group starts the camera on row 34, the player's spawn row, as a full load does.
          tileMap.load(18433);
          game.clampScroll((short) 2, (short) 34);
        }
        if (GameCore.state == 9) {
          game.stage.loadLevel(18434);
        }
        if (GameCore.state == 10) {
          game.actorManager.readActors(MemoryMap.actorTable1);
        }
        if (GameCore.state == 11) {
          game.npcs.reset();
        }
        break;
      case 4:
      case 6:
        if (GameCore.state == 7) {
          tileMap.load(21505);
          game.clampScroll((short) 3, (short) 61);
        }
        if (GameCore.state == 9) {
          game.stage.loadLevel(21506);
        }
        if (GameCore.state == 10) {
          game.actorManager.readActors(MemoryMap.actorTable4);
        }
        if (GameCore.state == 11) {
          game.npcs.reset();
        }
        break;
      case 5:
      case 7:
      case 9:
        // Platforms exist for this group from the first load, so they are only reset here.
        if (GameCore.state == 5) {
          game.movingPlatforms.reset();
        }
        if (GameCore.state == 7) {
          tileMap.load(22529);
          game.clampScroll((short) 1, (short) 57);
        }
        if (GameCore.state == 9) {
          game.stage.loadLevel(22530);
        }
        if (GameCore.state == 10) {
          game.actorManager.readActors(MemoryMap.actorTable5);
        }
        if (GameCore.state == 11) {
          game.npcs.reset();
        }
        break;
      default:
        break;
    }
    if (GameCore.state == 14) {
      GameCore.barsClosed = false;
      GameCore.barStep = 0;
      createDialogImages();
      ResourceStore.clearCache();
    }
    GameCore.overlayMode = 0;
  }

  /**
   * Frees everything a level load creates. Each part is checked for null and set to null after
   * release, so a repeat call, or a call after a partial load, skips what is already gone.
   */
  public void unloadLevel() {
    if (game.world != null) {
      game.world.release();
      game.world = null;
    }
    if (arrowImage != null) {
      arrowImage.destroy();
      arrowImage = null;
    }
    if (arrowImageAlt != null) {
      arrowImageAlt.destroy();
      arrowImageAlt = null;
    }
    if (game.crateManager != null) {
      game.crateManager.release();
      game.crateManager = null;
    }
    if (game.movingPlatforms != null) {
      game.movingPlatforms.release();
      game.movingPlatforms = null;
    }
    // The background is freed only when backgrounds are enabled, the same condition under which it
    // is loaded.
    if (GameCore.backgroundEnabled && backgroundImage != null) {
      backgroundImage.destroy();
      backgroundImage = null;
    }
    // Tiles exist only when the map was split, so they are freed only in that case.
    if (GameCore.splitTiles && mapTiles != null) {
      for (int k = 0; k < mapTiles.length; k++) {
        mapTiles[k].destroy();
      }
      mapTiles = null;
    }
    if (mapImage != null) {
      mapImage.destroy();
      mapImage = null;
    }
    if (tileMap != null) {
      tileMap.clear();
      tileMap = null;
    }
    if (game.stageSprites != null) {
      game.stageSprites.unload();
      game.stageSprites = null;
    }
    if (game.stage != null) {
      game.stage.releaseCells();
      game.stage.releaseTiles();
      game.stage = null;
    }
    if (game.actorManager != null) {
      game.actorManager.clearActors();
      game.actorManager.disposeSprites();
      game.actorManager = null;
    }
    if (game.npcs != null) {
      game.npcs.release();
      game.npcs = null;
    }
    releaseDialogImages();
    if (worldMapSprite != null) {
      worldMapSprite.destroy();
      worldMapSprite = null;
    }
    ResourceStore.clearCache();
  }

  /**
   * Runs on page 2 for every load state but acts only at state 3: it creates and enters the text
   * screen and switches to overlay mode 8, in which onDraw draws it and onKeyDown forwards keys to
   * it.
   */
  public void startIntroScene() {
    if (GameCore.state == 3) {
      introScene = new TextScreen(game);
      introScene.enter();
      GameCore.overlayMode = 8;
      ResourceStore.clearCache();
    }
  }

  /**
   * Moves the camera toward the player each frame of free play. Horizontally it checks the
   * player's edge on the facing side against the scroll limits; vertically it scrolls up above
   * topScrollLimit and down below bottomScrollLimit, then clamps both offsets to the map.
   */
  public void updateCamera() {
    int cameraX = GameCore.scrollOffsetX;
    int cameraY = GameCore.scrollOffsetY;
    int playerX = game.world.state.bounds.x - GameCore.scrollOffsetX;
    int playerY = game.world.state.bounds.y - GameCore.scrollOffsetY;
    int playerWidth = game.world.state.bounds.width;
    int playerHeight = game.world.state.bounds.height;
    int floorLimit = GameCore.bottomScrollMin;
    int edgeMargin = LevelMap.TILE_WIDTH * 2;
    byte facing = game.world.state.facing;
    if (scrollSpeed > 10) {
      scrollSpeed--;
    }
    if (scrollSpeed > 20) {
      scrollSpeed = 20;
    }
    if (facing == 0) {
      // A gap under 10 is closed at once, a larger one by scrollSpeed. With leftScrollLimit 48, a
      // left edge at 55 moves the camera 7 pixels; at 70 the gap is 22, which is more than 15, so
      // scrollSpeed grows by 2 and the camera moves by scrollSpeed instead.
      if (playerX > leftScrollLimit || playerX < edgeMargin) {
        int shift;
        if (playerX < edgeMargin) {
          shift = Math.abs(playerX);
        } else if (playerX > leftScrollLimit) {
          shift = Math.abs(playerX - leftScrollLimit);
        } else {
          shift = 0;
        }
        if (shift >= 10) {
          if (shift - 10 > 5) {
            scrollSpeed += 2;
          }
          shift = scrollSpeed;
        }
        if (playerX > leftScrollLimit) {
          setCameraX(cameraX + shift);
        } else if (playerX < LevelMap.TILE_WIDTH * 2 && game.movingPlatforms != null && game.movingPlatforms.riding) {
          // follow the platform the player stands on
          PlatformMover platform = game.movingPlatforms.platforms[MovingPlatforms.riddenIndex];
          // Near the left border the camera follows the ridden platform: direction 0 adds
          // platformSpeed, direction 1 subtracts it, any other direction adds nothing.
          setCameraX((platform.direction == 0 ? (int) platform.platformSpeed : platform.direction == 1 ? -platform.platformSpeed : 0) + GameCore.scrollOffsetX);
        }
      }
    } else {
      int playerRight = playerX + playerWidth;
      // Any facing other than 0 uses the player's right edge the same way and scrolls left while
      // it is short of rightScrollLimit, or follows a ridden platform near the right border.
      if (playerRight < rightScrollLimit || playerRight > GameCore.screenWidth - playerWidth - edgeMargin) {
        int shift;
        if (playerRight > GameCore.screenWidth - edgeMargin) {
          shift = Math.abs(playerRight - GameCore.screenWidth);
        } else if (playerRight < rightScrollLimit) {
          shift = Math.abs(playerRight - rightScrollLimit);
        } else {
          shift = 0;
        }
        if (shift >= 10) {
          if (shift - 10 > 5) {
            scrollSpeed += 2;
          }
          shift = scrollSpeed;
        }
        if (playerRight < rightScrollLimit) {
          setCameraX(cameraX - shift);
        } else if (playerRight > GameCore.screenWidth - edgeMargin && game.movingPlatforms != null && game.movingPlatforms.riding) {
          // follow the platform the player stands on
          PlatformMover platform = game.movingPlatforms.platforms[MovingPlatforms.riddenIndex];
          setCameraX((platform.direction == 0 ? (int) platform.platformSpeed : platform.direction == 1 ? -platform.platformSpeed : 0) + GameCore.scrollOffsetX);
        }
      }
    }
    // Above the top limit deltaY is negative, so the 10-pixel rule never applies and the camera
    // moves up by the whole gap. It moves only if the offset stays at 0 or more: a gap of 20 with
    // the camera at 15 leaves it where it is.
    if (playerY < topScrollLimit) {
      int deltaY = playerY - topScrollLimit;
      if (cameraY > 0) {
        if (deltaY >= 10) {
          if (deltaY - 10 > 5) {
            scrollSpeed += 2;
          }
          deltaY = scrollSpeed;
        }
        if (cameraY + deltaY >= 0) {
          GameCore.scrollOffsetY = deltaY + cameraY;
        }
      }
    }
    // Vertical values are read again, because the upward step may already have moved the camera.
    int newCameraY = GameCore.scrollOffsetY;
    int playerTop = game.world.state.bounds.y - GameCore.scrollOffsetY;
    // In state 7 the lower scroll limit moves up by 10 each frame until it reaches
    // floorLimit; otherwise it moves back toward scrollTargetY in steps of 10, then snaps to
    // it once within 10.
    if (game.world.state.animation == 7) {
      if (bottomScrollLimit > floorLimit) {
        bottomScrollLimit -= 10;
      }
    } else if (Math.abs(bottomScrollLimit - scrollTargetY) >= 10) {
      bottomScrollLimit += 10;
    } else {
      bottomScrollLimit = scrollTargetY;
    }
    // Below the lower limit the camera drops by the overshoot, but no further than the map bottom:
    // with mapHeight 640, screen 320, camera 300 and overshoot 30, 320 + 300 + 30 >= 640, so it
    // moves 20 pixels to 320.
    if (playerTop + playerHeight > bottomScrollLimit) {
      int overshoot = playerTop + playerHeight - bottomScrollLimit;
      GameCore.scrollOffsetY = newCameraY + (GameCore.screenHeight + newCameraY + overshoot >= LevelMap.mapHeight
          ? LevelMap.mapHeight - newCameraY - GameCore.screenHeight : overshoot);
    } else if (playerTop + playerHeight < bottomScrollLimit && game.world.state.animation == 0) {
      // Only in animation 0 does a player above the lower limit pull the camera back up, by at
      // most 5 pixels per frame and only while it is below the map top.
      int overshoot = bottomScrollLimit - (playerTop + playerHeight);
      if (overshoot >= 5) {
        overshoot = 5;
      }
      if (newCameraY > 0) {
        GameCore.scrollOffsetY = newCameraY - overshoot;
      }
    }
    // The final clamp keeps both offsets inside the map whichever branch ran.
    if (GameCore.scrollOffsetY < 0) {
      GameCore.scrollOffsetY = 0;
    }
    if (GameCore.scrollOffsetX < 0) {
      GameCore.scrollOffsetX = 0;
    }
    if (GameCore.scrollOffsetX > LevelMap.mapWidth - GameCore.screenWidth) {
      GameCore.scrollOffsetX = LevelMap.mapWidth - GameCore.screenWidth;
    }
    if (GameCore.scrollOffsetY > LevelMap.mapHeight - GameCore.screenHeight) {
      GameCore.scrollOffsetY = LevelMap.mapHeight - GameCore.screenHeight;
    }
  }

  /**
   * Builds the world map layout once, while worldMapSprite is null; entries 3 and 4 and the last
   * two reuse sprite rows 2, 1, 7 and 6 mirrored (flag 2) on the right half.
   */
  public void prepareWorldMap() {
    // Loading the title image also restarts the label typing.
    if (GameCore.titleImage == null) {
      typedCharCount = 0;
      GameCore.titleImage = new BitmapHolder();
      GameCore.titleImage.load(2052, null);
      ResourceStore.clearCache();
    }
    if (worldMapSprite == null) {
      worldMapSprite = new BitmapHolder();
      worldMapSprite.load(2049, null);
      worldMapParts = menuPanel.parseTable(2058, 6);
      levelMarkers = (int[][]) Array.newInstance(int.class, new int[]{10, 4});
      // Example: a 320-high screen with a 40-pixel title, 16-pixel icon and text rows and a
      // 200-high map leaves 48 pixels, so the gap is 16.
      gap = (GameCore.screenHeight - GameCore.titleImage.height - GameCore.iconSize - GameCore.textRowHeight - worldMapParts[0][3]) / 3;
      worldMapTop = GameCore.titleImage.height + gap;
      // baseX puts part 0's right edge on the screen center, where drawWorldMap draws part 0 and
      // then its mirror.
      int baseX = (GameCore.screenWidth >> 1) - worldMapParts[0][2];
      // Mirrored entries put their copy at screenWidth - baseX - offset - width, the reflection of
      // the left copy about the screen center.
      levelMarkers = new int[][]{
          new int[]{(worldMapParts[1][4] + baseX), (worldMapTop + worldMapParts[1][5]), 1, 0},
          new int[]{(worldMapParts[2][4] + baseX), (worldMapTop + worldMapParts[2][5]), 2, 0},
          new int[]{(worldMapParts[3][4] + baseX), (worldMapTop + worldMapParts[3][5]), 3, 0},
          new int[]{(GameCore.screenWidth - baseX - worldMapParts[2][4] - worldMapParts[2][2]), (worldMapTop + worldMapParts[2][5]), 2, 2},
          new int[]{(GameCore.screenWidth - baseX - worldMapParts[1][4] - worldMapParts[1][2]), (worldMapTop + worldMapParts[1][5]), 1, 2},
          new int[]{(worldMapParts[8][4] + baseX), (worldMapTop + worldMapParts[8][5]), 8, 0},
          new int[]{(worldMapParts[6][4] + baseX), (worldMapTop + worldMapParts[6][5]), 6, 0},
          new int[]{(worldMapParts[7][4] + baseX), (worldMapTop + worldMapParts[7][5]), 7, 0},
          new int[]{(GameCore.screenWidth - baseX - worldMapParts[7][4] - worldMapParts[7][2]), (worldMapTop + worldMapParts[7][5]), 7, 2},
          new int[]{(GameCore.screenWidth - baseX - worldMapParts[6][4] - worldMapParts[6][2]), (worldMapTop + worldMapParts[6][5]), 6, 2}
      };
      ResourceStore.clearCache();
    }
  }

  /**
   * Switches actor 0 to animation 2, with an offset from its sprite set computed from its current
   * animation, frame and flip; it runs when a type 3 dialog closes.
   */
  public void applyPendingAction() {
    byte anim = game.actorManager.actors[0].anim;
    byte spriteIndex = game.actorManager.actors[0].kind;
    byte frameIndex = game.actorManager.actors[0].frame;
    boolean flipped = game.actorManager.actors[0].flipped;

    game.point = game.actorManager.sprites[spriteIndex].getOffset(anim, frameIndex, 2, 0, flipped);
    game.setActorAnimation(2, 0, game.point, 1, 0);
  }

  /**
   * Draws a full-screen message page: a black fill, the title image 22 pixels from the top, the
   * title label over it, the body at mid-height and the two soft keys. The title image is loaded
   * on demand if it is missing.
   */
  public void drawMessage(Graphics g, String body, int titleLabel, int leftSoftKey, int rightSoftKey) {
    final int PANEL_TOP = 22;

    if (GameCore.titleImage == null) {
      GameCore.titleImage = new BitmapHolder();
      GameCore.titleImage.load(2052, null);
      ResourceStore.clearCache();
    }
    int x = (GameCore.screenWidth - GameCore.titleImage.width) >> 1;
    GameCore.renderer.drawRectOrAlpha(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight, -16777216, true);
    GameCore.renderer.drawImage(g, GameCore.titleImage, x, PANEL_TOP, 0, 0, GameCore.titleImage.width, GameCore.titleImage.height, 0, 1);
    GameCore.setFontAndColor(GameCore.painter, 0, -16777216);
    GameCore.painter.drawString(g, 0, PANEL_TOP + ((GameCore.titleImage.height - GameCore.iconSize) >> 1), GameCore.labels[titleLabel], 0, 32);
    GameCore.setFontAndColor(GameCore.painter, 1, -1);
    GameCore.painter.drawString(g, 2, GameCore.screenHeight >> 1, body, 0, 33);
    GameCore.drawSoftKeys(leftSoftKey, rightSoftKey, g);
  }

  /**
   * Puts text into the shared GameCore.panel in the menu's font and colors; justify shows arrows
   * in the menu's arrow color with layout 6, otherwise they are hidden. Unlike showMessage it
   * keeps the given text flags even when all the text fits.
   */
  void showPanelMessage(String text, boolean justify, int zOrder) {
    GameCore.panel.renderer.copySettings(GameCore.textStyle);
    GameCore.textStyle.fontIndex = ItemMenu.itemFont;
    GameCore.textStyle.textColor = menuPanel.dimColor;
    GameCore.textStyle.backColor = menuPanel.backColor;
    GameCore.panel.renderer.setSettings(GameCore.textStyle);

    // copy the panel style, then change only what is needed
    GameCore.panel.copyStyleTo(GameCore.panelStyle);
    GameCore.panelStyle.textFlags = zOrder;
    if (justify) {
      GameCore.panelStyle.arrowLayout = 6;
      GameCore.panelStyle.activeArrowColor = menuPanel.arrowColor;
      GameCore.panelStyle.inactiveArrowColor = menuPanel.backColor;
    } else {
      GameCore.panelStyle.activeArrowColor = 0;
      GameCore.panelStyle.inactiveArrowColor = 0;
      GameCore.panelStyle.arrowLayout = 0;
    }
    GameCore.panelStyle.horizontalBar = false;
    GameCore.panelStyle.verticalBar = false;
    GameCore.panel.setStyle(GameCore.panelStyle);
    GameCore.panel.setString(text);
    GameCore.panel.open(text.getBytes(), null);
  }

  /**
   * Opens the given menu row and lays it out; an index outside the rows closes the menu and clears
   * the menu history.
   */
  public void showMenu(int menu, boolean resetRow) {
    // The corner image is dropped on every call; text pages 1 to 3 load it again when backgrounds
    // are enabled.
    if (menuPanel != null) {
      menuPanel.cornerImage = null;
    }
    // rowCount is read from menuPanel here, so the panel must already be built in load state 13.
    if (menu != -1 && menu >= 0 && menu < menuPanel.rowCount) {
      // Reopening the same menu leaves previousMenu alone, so it still names the menu before.
      if (menu != currentMenu) {
        previousMenu = currentMenu;
      }
      currentMenu = menu;

      GameCore.setupCanvas(GameCore.painter);
      GameCore.setupPanel(GameCore.panel);

      menuPanel.setMaxVisible(5);
      menuPanel.setLayoutMode(0);
      menuPanel.setFonts((byte) 1, (byte) 0, (byte) 0, (byte) 1);
      menuPanel.setColors(-1, -1, -16777216, -1, -16777216);
      if (resetRow) {
        menuPanel.rows[menu].reset();
      }
      menuPanel.layoutList(5);

      switch (menu) {
        case 0: {
          // pause menu
          int[] items = {26, 27, game.soundLabel, 29, 30};
          // Next screens per item: resume goes nowhere, the sound item reopens menu 0 so its label
          // is rebuilt from game.soundLabel, and the rest open pages 1, 2 and 3.
          int[] nextScreens = {-1, 1, 0, 2, 3};
          int itemCount = items.length;
          menuPanel.layoutList(itemCount);
          menuPanel.setRowData(menu, items, nextScreens, -1, -1, itemCount, -1, -1, -1, -1);
          menuPanel.setRowItems(menu, items, itemCount);
          menuPanel.layoutHorizontal(menuPanel.getListRect().height);
          menuPanel.highlightColor = -65536;
          menuPanel.dimColor = -1;
          contentWidth = 0;
          int padding = GameCore.painter.getFontHeight(ItemMenu.itemFont) * 2;
          for (int k = 0; k < itemCount; k++) {
            if (contentWidth < menuPanel.items[k].textWidth) {
              contentWidth = menuPanel.items[k].textWidth;
            }
          }
          contentWidth += padding;
          contentWidth = GameCore.screenWidth;
          // The panel height is half the padding plus one font height and 2 pixels per item: a
          // 12-pixel font with 5 items gives 12 + 14 * 5 = 82.
          contentHeight = (padding >> 1) + (GameCore.painter.getFontHeight(ItemMenu.itemFont) + 2) * itemCount;
          break;
        }
        case 1: {
          if (GameCore.titleImage == null) {
            GameCore.titleImage = new BitmapHolder();
            GameCore.titleImage.load(2052, null);
          }
          if (GameCore.backgroundEnabled && menuPanel.cornerImage == null) {
            menuPanel.cornerImage = new BitmapHolder();
            if (GameCore.screenHeight <= 480) {
              menuPanel.cornerImage.load(2054, null);
            } else {
              menuPanel.cornerImage.load(45056, null);
            }
          }
          ResourceStore.clearCache();
          // previousMenu of -1 falls back to 0 before it is given to the row data.
          int previous = previousMenu != -1 ? previousMenu : 0;
          GameCore.labels[9].getBytes();
          menuPanel.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
          ItemMenu.fontStyle = 0;
          ItemMenu.itemFont = 0;
          showPanelMessage(GameCore.labels[9], false, 162);
          menuPanel.resetMinHeight();
          menuPanel.setListRect(GameCore.screenRect);
          menuPanel.setRowData(menu, null, null, 27, -2, 0, -1, previous, 2, 3);
          GameCore.setFillColor(GameCore.panel.renderer, -1);
          contentWidth = GameCore.screenWidth;
          contentHeight = GameCore.screenHeight;
          break;
        }
        case 2: {
          if (GameCore.titleImage == null) {
            GameCore.titleImage = new BitmapHolder();
            GameCore.titleImage.load(2052, null);
          }
          if (GameCore.backgroundEnabled && menuPanel.cornerImage == null) {
            menuPanel.cornerImage = new BitmapHolder();
            if (GameCore.screenHeight <= 480) {
              menuPanel.cornerImage.load(2054, null);
            } else {
              menuPanel.cornerImage.load(45056, null);
            }
          }
          ResourceStore.clearCache();
          GameCore.labels[22].getBytes();
          menuPanel.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
          showPanelMessage(GameCore.labels[22], true, 136);
          ItemMenu.itemFont = 0;
          GameCore.setFontAndColor(GameCore.panel.renderer, 1, -1);
          menuPanel.highlightColor = -16777216;
          menuPanel.dimColor = -16777216;
          GameCore.setFontIndex(GameCore.painter, ItemMenu.itemFont);
          // The box for page 2 starts 20 pixels below the title: a 40-pixel title on a 240x320
          // screen asks for x 5, y 60, 230 wide and 235 high.
          int height = GameCore.screenHeight - (GameCore.titleImage.height << 1) - 5;
          Bounds rect = GameCore.createAlignedRect(5, GameCore.titleImage.height + 20, GameCore.screenWidth - 10, height, 1);
          GameCore.setClipRect(GameCore.panel.renderer, rect);
          menuPanel.setRowData(menu, null, null, 16, -2, 0, -1, 0, -1, 1);
          contentWidth = GameCore.screenWidth;
          contentHeight = GameCore.screenHeight;
          break;
        }
        case 3: {
          if (GameCore.titleImage == null) {
            GameCore.titleImage = new BitmapHolder();
            GameCore.titleImage.load(2052, null);
          }
          if (GameCore.backgroundEnabled && menuPanel.cornerImage == null) {
            menuPanel.cornerImage = new BitmapHolder();
            if (GameCore.screenHeight <= 480) {
              menuPanel.cornerImage.load(2054, null);
            } else {
              menuPanel.cornerImage.load(45056, null);
            }
          }
          ResourceStore.clearCache();
          int previous = previousMenu != -1 ? previousMenu : 0;
          GameCore.labels[11].getBytes();
          menuPanel.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
          ItemMenu.itemFont = 0;
          ItemMenu.fontStyle = 0;
          showPanelMessage(GameCore.labels[11], false, 162);
          menuPanel.resetMinHeight();
          menuPanel.setListRect(GameCore.screenRect);
          menuPanel.setRowData(menu, null, null, 30, -2, 0, -1, previous, 2, 3);
          GameCore.setFillColor(GameCore.panel.renderer, -1);
          contentWidth = GameCore.screenWidth;
          contentHeight = GameCore.screenHeight;
          break;
        }
        case 4: {
          // level select
          int[] stages = {42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
          int count = stages.length;
          menuPanel.setFonts((byte) 0, (byte) 0, (byte) 1, (byte) 1);
          menuPanel.setRowData(currentMenu, stages, null, -1, -1, count, -1, 0, 0, 6);
          menuPanel.setRowItems(currentMenu, stages, count);
          // The finished level is freed before the level select opens, since only the menu row is
          // drawn from then on.
          unloadLevel();
          // The selection moves to the level after the current one, or stays on 9, and levelIndex
          // follows it, so finishing level 3 preselects 4.
          if (GameCore.levelIndex < 9) {
            menuPanel.rows[currentMenu].selected = GameCore.levelIndex + 1;
          } else {
            menuPanel.rows[currentMenu].selected = GameCore.levelIndex;
          }
          GameCore.levelIndex = menuPanel.rows[currentMenu].selected;
          menuPanel.loadImages();
          menuPanel.layoutMode = 1;
          hintFrame = 0;
          break;
        }
        default:
          break;
      }
      ResourceStore.clearCache();
    } else {
      currentMenu = -1;
      previousMenu = -1;
      menuScroll = 0;
    }
  }

  @Override
  public void activate(boolean resumed) {
    // Resuming after a suspend during play, in the map view, on the sequence screen or in a
    // dialog opens the pause menu unless it is already open.
    if (resumed && !paused && (GameCore.overlayMode == 1 || GameCore.overlayMode == 0 || GameCore.overlayMode == 6 || GameCore.overlayMode == 9)) {
      // drop held keys before the pause menu opens
      if (GameCore.overlayMode == 1) {
        game.world.leftHeld = false;
        game.world.rightHeld = false;
        game.world.attacking = false;
        game.world.jumping = false;
      }
      paused = true;
      showMenu(0, true);
    }
    // Soft-key buttons are laid out again and the frame timer restarts on every activation.
    SoftKeys.unregisterButtons();
    SoftKeys.placeButtons();
    GameCore.timer.reset();
  }

  @Override
  public void onFocusChanged(boolean suspended) {
    // When the slot is left, not just suspended, the menu panel is destroyed.
    if (!suspended && menuPanel != null) {
      menuPanel.destroy();
    }
  }

  @Override
  public void onDraw(Graphics g) {
    GameCore.timer.update();

    // While game.visible is set, each frame runs one loading step for the current GameCore.state, then
    // moves to the next state until game.percent reaches 100; the loaders below are keyed on that
    // state number, so their order sets the load order.
    if (game.visible) {
      game.render(g);
      if (GameCore.pageIndex == 0) {
        loadLevel();
      } else if (GameCore.pageIndex == 1) {
        restoreLevel();
      } else if (GameCore.pageIndex == 2) {
        startIntroScene();
      }
      // Loading ends once game.percent reaches 100; game.enabled then lets the next confirm key
      // start play.
      if (game.percent < 100) {
        GameCore.state++;
      } else {
        game.enabled = true;
      }
    } else {
      // The map view moves one tile per key press: right and left scroll sideways, jump scrolls
      // down and attack scrolls up, in that priority. The flags are cleared every frame, so
      // holding a key does not keep scrolling.
      if (GameCore.overlayMode == 1) {
        // scroll map view
        if (game.world.rightHeld) {
          GameCore.scrollOffsetX += LevelMap.TILE_WIDTH;
          if (GameCore.scrollOffsetX > LevelMap.mapWidth - GameCore.screenWidth) {
            GameCore.scrollOffsetX = LevelMap.mapWidth - GameCore.screenWidth;
          }
        } else if (game.world.leftHeld) {
          GameCore.scrollOffsetX -= LevelMap.TILE_WIDTH;
          if (GameCore.scrollOffsetX < 0) {
            GameCore.scrollOffsetX = 0;
          }
        } else if (game.world.jumping) {
          GameCore.scrollOffsetY += LevelMap.TILE_WIDTH;
          if (GameCore.scrollOffsetY > LevelMap.mapHeight - GameCore.screenHeight) {
            GameCore.scrollOffsetY = LevelMap.mapHeight - GameCore.screenHeight;
          }
        } else if (game.world.attacking) {
          GameCore.scrollOffsetY -= LevelMap.TILE_WIDTH;
          if (GameCore.scrollOffsetY < 0) {
            GameCore.scrollOffsetY = 0;
          }
        }
        game.world.leftHeld = false;
        game.world.rightHeld = false;
        game.world.attacking = false;
        game.world.jumping = false;
      }
      // Soft-key mode 1 is used in free play and in dialogs, mode 0 everywhere else.
      if ((GameCore.overlayMode == 0 && !game.visible) || GameCore.overlayMode == 9) {
        SoftKeys.mode = 1;
      } else {
        SoftKeys.mode = 0;
      }
      // update game logic only when not paused and no modal state
      if (!paused && GameCore.overlayMode == 0) {
        // Input, actors and player update first, so the triggers and camera below use the player
        // position from this frame.
        game.world.processInput();
        game.actorManager.update();
        game.world.update();
        // Level triggers are skipped while a broken crate's animation plays and while the player
        // is on frame 8 of animation 8.
        if (!EnemyManager.crateBreaking && (game.world.state.animation != 8 || game.world.state.frame != 8)) {
          game.stage.processTriggers(game.world.state.bounds);
        }
        updateCamera();
        if (GameCore.transitioning) {
          game.updateTime();
        }
        // Levels 0 and 2 also restore hidden stage cells and run their stage checks every frame.
        if (GameCore.levelIndex == 0 || GameCore.levelIndex == 2) {
          game.stage.restoreHiddenCells();
          game.stage.checkTriggers();
        }
        SoftKeys.leftLabel = "Pause";
        SoftKeys.rightLabel = "Camera";
      }
      // Clearing to backgroundColor first fills whatever the background image does not cover.
      GameCore.renderer.fill(g, backgroundColor);
      // overlayMode 7 is the level select, which draws only the menu row and no level.
      if (GameCore.overlayMode != 7) {
        // The intro text screen replaces the whole level drawing while it is open.
        if (GameCore.overlayMode == 8) {
          introScene.render(g);
        } else {
          if (GameCore.backgroundEnabled) {
            GameCore.renderer.drawImage(g, backgroundImage, 0, 0, 0, 0, backgroundImage.width, backgroundImage.height, 0, 0);
          }
          tileMap.draw(g);
          game.stage.drawCells(g);
          if (game.crateManager != null) {
            game.crateManager.render(g);
          }
          if (game.movingPlatforms != null) {
            game.movingPlatforms.draw(g);
          }
          if (GameCore.transitioning) {
            game.drawProgressBar(g, game.transitionRect);
          }
          // Actors go behind the sequence steps, the player over both and pending sequence items
          // on top, followed by the HUD.
          game.actorManager.drawActors(g);
          game.npcs.drawSteps(g);
          game.world.draw(g);
          game.npcs.drawPending(g);

          drawHud(g);
          // The exit test runs during drawing, and only once exitOpen is set.
          if (GameCore.exitOpen) {
            checkLevelExit(g);
          }
          if (GameCore.overlayMode == 1) {
            drawScrollArrows(g);
            if (!paused) {
              GameCore.drawSoftKeys(-1, 1, g);
            }
          } else if (!paused && GameCore.overlayMode == 0 && hintFrame < 100) {
            // The start hint shows for the first 100 frames of free play and is skipped on every
            // third frame.
            hintFrame++;
            GameCore.setFontIndex(GameCore.painter, 1);
            // blinking start hint
            if (hintFrame % 3 != 0) {
              GameCore.painter.drawString(g, 0, GameCore.screenHeight >> 3, GameCore.labels[137], 0, 32);
              GameCore.painter.drawString(g, 0, (GameCore.screenHeight >> 3) + GameCore.iconSize + 5, GameCore.labels[138], 0, 32);
            }
          }
          // Modes 2, 3 and 5 first close black bars over the level; only once the bars have met
          // (barsClosed) is the message page drawn on top.
          if (GameCore.overlayMode == 2 || GameCore.overlayMode == 3 || GameCore.overlayMode == 5) {
            drawClosingBars(g);
            if (GameCore.barsClosed) {
              String body;
              int titleLabel;
              int leftSoftKey;
              int rightSoftKey;
              if (GameCore.overlayMode == 2) {
                // Mode 2 shows the lives left as lives + 1, matching the HUD count.
                body = GameCore.labels[37] + " " + (PlayerController.lives + 1);
                leftSoftKey = 5;
                rightSoftKey = -1;
                titleLabel = 32;
              } else {
                body = "";
                titleLabel = -1;
                rightSoftKey = -1;
                leftSoftKey = -1;
              }
              if (GameCore.overlayMode == 3) {
                body = GameCore.labels[35] + ".\n" + GameCore.labels[10];
                leftSoftKey = 2;
                rightSoftKey = 3;
                titleLabel = 33;
              }
              if (GameCore.overlayMode == 5) {
                rightSoftKey = -1;
                leftSoftKey = 5;
                titleLabel = 34;
                body = "";
              }
              drawMessage(g, body, titleLabel, leftSoftKey, rightSoftKey);
              if (GameCore.overlayMode == 5) {
                drawWorldMap(g);
              }
            }
          }
        }
        if (GameCore.overlayMode == 9) {
          // Type 0 gets only a filled box and outline; other types add the border strip above the
          // box, a side picture at its left and the footer below that picture.
          if (dialogType == 0) {
            GameCore.renderer.drawRectOrAlpha(g, 0, dialogRect.y - (dialogBorder >> 1), GameCore.screenWidth, (dialogBorder >> 1) + dialogRect.height, -16777216, true);
            GameCore.renderer.drawRectOrAlpha(g, 0, dialogRect.y - (dialogBorder >> 1), GameCore.screenWidth - 1, (dialogBorder >> 1) + dialogRect.height, -8618442, false);
          } else {
            // background and frame
            GameCore.renderer.drawRectOrAlpha(g, 0, dialogRect.y - (dialogBorder >> 1), GameCore.screenWidth, dialogRect.height + (dialogBorder >> 1) + 1, -16777216, true);
            GameCore.renderer.drawRectOrAlpha(g, 0, dialogRect.y - (dialogBorder >> 1), GameCore.screenWidth - 1, dialogRect.height + (dialogBorder >> 1) + 1, -8618442, false);
            GameCore.renderer.drawImage(g, dialogBorderImage, 0, dialogRect.y - (dialogBorder >> 1) - dialogBorderImage.height, 0, 0, dialogBorderImage.width, dialogBorderImage.height, 0, 1);
            if (dialogType == 1) {
              GameCore.renderer.drawImage(g, footerImage, 0, dialogTopImage.height + dialogRect.y - (dialogBorder >> 1), 0, 0, footerImage.width, footerImage.height, 0, 1);
              GameCore.renderer.drawImage(g, dialogTopImage, 0, dialogRect.y - (dialogBorder >> 1), 0, 0, dialogTopImage.width, dialogTopImage.height, 0, 1);
            } else if (dialogType != 2 && dialogType != 3) {
              if (dialogType == 5) {
                GameCore.renderer.drawImage(g, footerImage, 0, dialogTopImage.height + dialogRect.y - (dialogBorder >> 1), 0, 0, footerImage.width, footerImage.height, 0, 1);
                GameCore.renderer.drawImage(g, itemIconA, 0, dialogRect.y - (dialogBorder >> 1), 0, 0, itemIconA.width, itemIconA.height, 0, 1);
              } else if (dialogType == 4) {
                GameCore.renderer.drawImage(g, footerImage, 0, dialogTopImage.height + dialogRect.y - (dialogBorder >> 1), 0, 0, footerImage.width, footerImage.height, 0, 1);
                GameCore.renderer.drawImage(g, itemIconB, 0, dialogRect.y - (dialogBorder >> 1), 0, 0, itemIconB.width, itemIconB.height, 0, 1);
              } else if (dialogType == 6) {
                GameCore.renderer.drawImage(g, footerImage, 0, dialogTopImage.height + dialogRect.y - (dialogBorder >> 1), 0, 0, footerImage.width, footerImage.height, 0, 1);
                GameCore.renderer.drawImage(g, itemIconC, 0, dialogRect.y - (dialogBorder >> 1), 0, 0, itemIconC.width, itemIconC.height, 0, 1);
              }
            } else {
              GameCore.renderer.drawImage(g, footerImage, 0, dialogBottomImage.height + dialogRect.y - (dialogBorder >> 1), 0, 0, footerImage.width, footerImage.height, 0, 1);
              GameCore.renderer.drawImage(g, dialogBottomImage, 0, dialogRect.y - (dialogBorder >> 1), 0, 0, dialogBottomImage.width, dialogBottomImage.height, 0, 1);
            }
          }
          messageBox.draw(g);
          // Soft key 5 is shown with any dialog, soft key 4 only while text remains to scroll.
          if (!paused) {
            GameCore.drawSoftKeys(5, -1, g);
            if (messageBox.canScroll(2)) {
              GameCore.drawSoftKeys(-1, 4, g);
            }
          }
        }
        // Menu 0 gets a centered panel sized to its items, over the level background when
        // backgrounds are on; the text pages fill the screen.
        if (paused) {
          if (currentMenu == 0) {
            // The panel outline comes from drawing a rectangle 1 pixel larger on each side in
            // color -1 before the panel itself.
            GameCore.renderer.drawRectOrAlpha(g, ((GameCore.screenWidth - contentWidth) >> 1) - 1, ((GameCore.screenHeight - contentHeight) >> 1) - 1, contentWidth + 2, contentHeight + 2, -1, true);
            if (GameCore.backgroundEnabled) {
              GameCore.renderer.drawImage(g, backgroundImage, (GameCore.screenWidth - contentWidth) >> 1, (GameCore.screenHeight - contentHeight) >> 1, 0, 0, contentWidth, contentHeight, 0, 0);
            } else {
              GameCore.renderer.drawRectOrAlpha(g, (GameCore.screenWidth - contentWidth) >> 1, (GameCore.screenHeight - contentHeight) >> 1, contentWidth, contentHeight, -16777216, true);
            }
          } else {
            GameCore.renderer.drawRectOrAlpha(g, ((GameCore.screenWidth - contentWidth) >> 1) - 1, ((GameCore.screenHeight - contentHeight) >> 1) - 1, contentWidth + 2, contentHeight + 2, -1, true);
            GameCore.renderer.drawRectOrAlpha(g, (GameCore.screenWidth - contentWidth) >> 1, (GameCore.screenHeight - contentHeight) >> 1, contentWidth, contentHeight, -16777216, true);
          }
          menuPanel.drawRow(g, currentMenu, -1);
        }
      } else {
        menuPanel.drawRow(g, currentMenu, currentMenu);
      }
    }
    // Key handling elsewhere reads keyLocked, so it is refreshed every frame from paused.
    GameCore.keyLocked = paused;
    // render in game keys only when not in menu
    if (!game.visible && !paused) {
      SoftKeys.render(g);
    }
    GameCore.renderer.render(g);
  }

  // health and energy bars
  public void drawHud(Graphics g) {
    GameCore.setFontAndColor(GameCore.painter, 1, -1);
    // A positive health that would draw a zero-width bar is raised and written back to the player:
    // with hpBarWidth 74, health 1 becomes 140 / 74 + 1 = 2, which draws 1 pixel.
    short health = (short) game.world.state.health;
    // keep a visible bar while the player is still alive
    if (health > 0 && hpBarWidth * health / 140 == 0) {
      health = (short) (140 / hpBarWidth + 1);
      game.world.state.health = health;
    }
    // Both bars map 0 to 140 onto their width: health 70 on a 74-pixel bar is 37 pixels, then 4
    // more once it is above zero.
    int hpWidth = (short) (health * hpBarWidth / 140);
    short energyWidth = (short) (game.world.state.energy * energyBarWidth / 140);
    if (hpWidth > 0) {
      hpWidth += 4;
      hpWidth = (short) hpWidth;
    }
    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    GameCore.renderer.drawImage(g, GameCore.bodyImage, 0, 0, 0, 0, GameCore.bodyImage.width, GameCore.bodyImage.height, 0, 1);
    // With barHeight 3 and divisor 3 each stripe is 1 pixel high, the middle stripe in a second
    // color.
    GameCore.renderer.drawRectOrAlpha(g, hpBarX, hpBarY, hpWidth, barHeight / barDivisor, -3073020, true);
    GameCore.renderer.drawRectOrAlpha(g, hpBarX, barHeight / barDivisor + hpBarY, hpWidth, barHeight / barDivisor, -38577, true);
    GameCore.renderer.drawRectOrAlpha(g, hpBarX, (barHeight << 1) / barDivisor + hpBarY, hpWidth, barHeight / barDivisor, -3073020, true);
    GameCore.renderer.drawRectOrAlpha(g, energyBarX, energyBarY, energyWidth, barHeight / barDivisor, -16726785, true);
    GameCore.renderer.drawRectOrAlpha(g, energyBarX, barHeight / barDivisor + energyBarY, energyWidth, barHeight / barDivisor, -10560513, true);
    GameCore.renderer.drawRectOrAlpha(g, energyBarX, (barHeight << 1) / barDivisor + energyBarY, energyWidth, barHeight / barDivisor, -16726785, true);
    // The gauge shows actor 0's hit points while it is an active kind 1 actor and no dialog is
    // open; the full scale is 40 in levels 5, 7 and 9 and 140 elsewhere, so 20 points on a
    // 120-wide gauge fill 60 pixels in those levels.
    if (GameCore.overlayMode != 9 && game.actorManager.actors[0].active && game.actorManager.actors[0].kind == 1) {
      int maxCharge = GameCore.levelIndex == 5 || GameCore.levelIndex == 7 || GameCore.levelIndex == 9 ? 40 : 140;
      short chargeWidth = (short) (game.actorManager.actors[0].hitPoints * gaugeWidth / maxCharge);
      GameCore.renderer.drawRectOrAlpha(g, gaugeX - 1, gaugeY, gaugeWidth + 1, barHeight, -6710887, false);
      GameCore.renderer.drawRectOrAlpha(g, gaugeX, gaugeY + 1, gaugeWidth, barHeight - 1, -13421773, true);
      GameCore.renderer.drawRectOrAlpha(g, gaugeX, gaugeY + 1, chargeWidth, barHeight - 1, -3073020, true);
    }
    // Lives are shown as lives + 1, 2 pixels above the HP bar.
    GameCore.painter.drawBytes(g, livesTextX, hpBarY - 2, ("x " + (PlayerController.lives + 1)).getBytes(), 0, 8);
  }

  public void drawScrollArrows(Graphics g) {
    // Draws an arrow at each edge where the map continues, each from one quarter of arrowImage:
    // top-left for up, top-right for left, bottom-left for right and bottom-right for down;
    // halfSize is a quarter's side.
    int halfSize = arrowImage.width >> 1;
    if (GameCore.scrollOffsetX > 0) {
      int drawX = 0;
      int drawY = (GameCore.screenHeight - halfSize) >> 1;
      GameCore.renderer.drawImage(g, arrowImage, drawX, drawY, halfSize, 0, halfSize, halfSize, 0, 1);
    }
    if (GameCore.scrollOffsetX < LevelMap.mapWidth - GameCore.screenWidth) {
      int drawX = GameCore.screenWidth - halfSize;
      int drawY = (GameCore.screenHeight - halfSize) >> 1;
      GameCore.renderer.drawImage(g, arrowImage, drawX, drawY, 0, halfSize, halfSize, halfSize, 0, 1);
    }
    if (GameCore.scrollOffsetY > 0) {
      int drawX = (GameCore.screenWidth - halfSize) >> 1;
      int drawY = 0;
      GameCore.renderer.drawImage(g, arrowImage, drawX, drawY, 0, 0, halfSize, halfSize, 0, 1);
    }
    if (GameCore.scrollOffsetY < LevelMap.mapHeight - GameCore.screenHeight) {
      int drawX = (GameCore.screenWidth - halfSize) >> 1;
      int drawY = GameCore.screenHeight - halfSize;
      GameCore.renderer.drawImage(g, arrowImage, drawX, drawY, halfSize, halfSize, halfSize, halfSize, 0, 1);
    }
  }

  public void drawWorldMap(Graphics g) {
    // Draws the world map page: black fill, title and its label, the map body as part 0 and its
    // mirror, markers of unlocked levels, the blinking current level and a label typed out one
    // character per frame.
    GameCore.renderer.fill(g, -16777216);
    GameCore.renderer.drawImage(g, GameCore.titleImage, (GameCore.screenWidth - GameCore.titleImage.width) >> 1, 0, 0, 0, GameCore.titleImage.width, GameCore.titleImage.height, 0, 1);
    GameCore.setFontAndColor(GameCore.painter, 0, -1);
    GameCore.painter.drawString(g, 0, (GameCore.titleImage.height - GameCore.iconSize) >> 1, GameCore.labels[34], 0, 32);
    GameCore.renderer.drawImage(g, worldMapSprite, (GameCore.screenWidth >> 1) - worldMapParts[0][2], worldMapTop, worldMapParts[0][0], worldMapParts[0][1], worldMapParts[0][2], worldMapParts[0][3], 0, 1);
    GameCore.renderer.drawImage(g, worldMapSprite, GameCore.screenWidth >> 1, worldMapTop, worldMapParts[0][0], worldMapParts[0][1], worldMapParts[0][2], worldMapParts[0][3], 2, 1);

    // Every marker below unlockedLevel is drawn except the current level, which blinks instead.
    for (byte idx = 0; idx < GameCore.unlockedLevel; idx++) {
      if (idx != GameCore.levelIndex) {
        GameCore.renderer.drawImage(
            g,
            worldMapSprite,
            levelMarkers[idx][0],
            levelMarkers[idx][1],
            worldMapParts[levelMarkers[idx][2]][0],
            worldMapParts[levelMarkers[idx][2]][1],
            worldMapParts[levelMarkers[idx][2]][2],
            worldMapParts[levelMarkers[idx][2]][3],
            levelMarkers[idx][3], 1);
      }
    }
    // Marker 9 is drawn here when unlockedLevel is exactly 9, since the loop above stops at index
    // 8 in that case.
    if (GameCore.unlockedLevel == 9) {
      GameCore.renderer.drawImage(
          g,
          worldMapSprite,
          levelMarkers[9][0],
          levelMarkers[9][1],
          worldMapParts[levelMarkers[9][2]][0],
          worldMapParts[levelMarkers[9][2]][1],
          worldMapParts[levelMarkers[9][2]][2],
          worldMapParts[levelMarkers[9][2]][3],
          levelMarkers[9][3], 1);
    }
    // For level 9 the map center blinks with part 5 and its mirror, drawn when blinkFrame is 0 or
    // 2.
    if (GameCore.levelIndex == 9) {
      // blinking highlight
      if (blinkFrame % 2 == 0) {
        GameCore.renderer.drawImage(g, worldMapSprite, (GameCore.screenWidth >> 1) - worldMapParts[5][2], ((worldMapParts[0][3] - worldMapParts[5][3]) >> 1) + worldMapTop, worldMapParts[5][0], worldMapParts[5][1], worldMapParts[5][2], worldMapParts[5][3], 0, 1);
        GameCore.renderer.drawImage(g, worldMapSprite, GameCore.screenWidth >> 1, ((worldMapParts[0][3] - worldMapParts[5][3]) >> 1) + worldMapTop, worldMapParts[5][0], worldMapParts[5][1], worldMapParts[5][2], worldMapParts[5][3], 2, 1);
      }
      if (blinkFrame++ == 2) {
        blinkFrame = 0;
      }
    } else if (GameCore.levelIndex < 9) {
      // Other levels blink their own marker, drawn when blinkFrame is 0, 1 or 3.
      if (blinkFrame % 3 < 2) {
        GameCore.renderer.drawImage(
            g, worldMapSprite,
            levelMarkers[GameCore.levelIndex][0],
            levelMarkers[GameCore.levelIndex][1],
            worldMapParts[levelMarkers[GameCore.levelIndex][2]][0],
            worldMapParts[levelMarkers[GameCore.levelIndex][2]][1],
            worldMapParts[levelMarkers[GameCore.levelIndex][2]][2],
            worldMapParts[levelMarkers[GameCore.levelIndex][2]][3],
            levelMarkers[GameCore.levelIndex][3], 1);
      }
      if (blinkFrame++ == 3) {
        blinkFrame = 0;
      }
    }
    GameCore.setFontAndColor(GameCore.painter, 1, -1);
    // Level index 3 gives "4/10 " followed by label 130; level 9 shows "All " instead.
    String levelLabel = (GameCore.levelIndex + 1) + "/" + 10 + " " + GameCore.labels[130];
    if (GameCore.levelIndex == 9) {
      levelLabel = "All " + GameCore.labels[130];
    }
    if (GameCore.painter.measureText(levelLabel.getBytes(StandardCharsets.ISO_8859_1), 1) >= GameCore.screenWidth) {
      // too wide: break the label into two lines
      String wrapped = (GameCore.levelIndex + 1) + "/" + 10 + " \n" + GameCore.labels[130];
      if (GameCore.levelIndex == 9) {
        wrapped = "All \n" + GameCore.labels[130];
      }
      // While typing, the label is cut to typedCharCount characters; the one-line form also adds a
      // bar as a cursor.
      if (typedCharCount < wrapped.length()) {
        wrapped = wrapped.substring(0, typedCharCount);
        typedCharCount++;
      }
      GameCore.painter.drawString(g, 0, GameCore.screenHeight - GameCore.iconSize - GameCore.textRowHeight - gap, wrapped, 0, 32);
    } else {
      int x = (GameCore.screenWidth - GameCore.painter.measureText(levelLabel.getBytes(StandardCharsets.ISO_8859_1), 1)) >> 1;
      if (typedCharCount < levelLabel.length()) {
        levelLabel = levelLabel.substring(0, typedCharCount) + "|";
        typedCharCount++;
      }
      GameCore.painter.drawString(g, x, GameCore.screenHeight - GameCore.iconSize - GameCore.textRowHeight - gap, levelLabel, 0, 8);
    }
    GameCore.drawSoftKeys(5, -1, g);
  }

  // closing black bars before a message panel
  public void drawClosingBars(Graphics g) {
    // Each call grows both bars by one step of (screenHeight / 2) / 8 pixels; once barStep
    // passes 10 the bars cover the screen and barsClosed is set, so the step after that is skipped.
    if (!GameCore.barsClosed) {
      // The world map layout is prepared here so it is ready when the page for mode 5 opens.
      prepareWorldMap();
      // On a 320-high screen each step is 20 pixels, so the bars meet at step 8 and keep drawing
      // through steps 9 and 10 before barsClosed is set at step 11.
      int barSize = (GameCore.screenHeight >> 1) / 8;
      GameCore.renderer.drawRectOrAlpha(g, 0, 0, GameCore.screenWidth, GameCore.barStep * barSize + 0, -16777216, true);
      GameCore.renderer.drawRectOrAlpha(g, 0, GameCore.screenHeight - GameCore.barStep * barSize, GameCore.screenWidth, GameCore.barStep * barSize + 0, -16777216, true);
      if (GameCore.barStep > 10) {
        GameCore.barsClosed = true;
      }
      GameCore.barStep++;
    }
  }

  // player reached the level exit
  public void checkLevelExit(Graphics g) {
    // The exit counts only in animation 0 or 1 while the player's box meets game.exitBounds; it
    // clears the weakened and invulnerable flags and starts animation 21.
    if ((game.world.state.animation == 0 || game.world.state.animation == 1) && GameCore.intersects(game.world.state.bounds, game.exitBounds)) {
      PlayerController.weakened = false;
      PlayerController.invulnerable = false;
      game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 21, 0, game.world.state.mirrored);
      game.setPlayerAnimation(21, 0, game.point);
      // unlockedLevel moves to the level after the finished one while it is below 9: finishing
      // level 4 with 4 unlocked gives 5. Progress is saved only when it passes the saved level.
      if (GameCore.unlockedLevel < 9 && GameCore.levelIndex >= GameCore.unlockedLevel) {
        GameCore.unlockedLevel = (byte) (GameCore.levelIndex + 1);
      }
      if (MainCanvas.getInstance().savedLevel < GameCore.unlockedLevel) {
        MainCanvas.getInstance().saveData();
      }
    }
  }

  @Override
  protected void onKeyDown(int key) {
    // While paused a select (21, which a row tap sends after setting the shared cursor position)
    // takes that position plus the first visible index as the row, before the key is handled.
    if (paused && key == 21) {
      menuPanel.rows[currentMenu].selected = MainCanvas.cursorIndex + menuPanel.visibleIndexes[0];
    }
    if (paused) {
      // pause menu navigation
      switch (key) {
        case 1:
        case 18:
          // Text pages 1 and 3 ignore up and down.
          if (currentMenu != 1 && currentMenu != 3) {
            menuPanel.prevItem(currentMenu);
          }
          break;
        case 6:
        case 24:
          if (currentMenu != 1 && currentMenu != 3) {
            menuPanel.nextItem(currentMenu);
          }
          break;
        case 21:
          if (currentMenu == 0) {
            // On the pause menu the selected item's label decides: 24 and 25 switch sound and swap
            // the label, 26 resumes with every held input cleared; other items act only through
            // their next screen below.
            switch (menuPanel.items[menuPanel.rows[currentMenu].selected].labelIndex) {
              case 24:
                game.soundLabel = 25;
                GameCore.soundOn = false;
                MainCanvas.instance2.stopSounds();
                break;
              case 25:
                game.soundLabel = 24;
                GameCore.soundOn = true;
                MainCanvas.instance2.stopSounds();
                MainCanvas.instance2.playSound((byte) 1);
                break;
              case 26:
                // resume the game
                game.world.leftHeld = false;
                game.world.rightHeld = false;
                game.world.attacking = false;
                game.world.jumping = false;
                game.world.actionQueued = false;
                game.world.crouching = false;
                paused = false;
                GameCore.timer.reset();
                break;
              default:
                break;
            }
          } else if (currentMenu == 3) {
            if (key == 21) {
              break;
            }
            paused = false;
            unloadLevel();
            changeScene(2, true);
          } else if (currentMenu == 1) {
            if (key == 21) {
              break;
            }
            paused = false;
            GameCore.state = 0;
            game.visible = true;
            GameCore.pageIndex = 1;
            activate(false);
            if (GameCore.active) {
              game.logoImage = new BitmapHolder();
              game.logoImage.load(5121, null);
            }
          }
          // An item with a next screen opens it after its own action; reopening the same menu
          // passes false, so the selection stays on the sound item.
          if (menuPanel.hasNextScreen(currentMenu)) {
            int nextMenu = menuPanel.getNextScreen(currentMenu);
            showMenu(nextMenu, nextMenu != currentMenu);
          }
          ResourceStore.clearCache();
          break;
        case 27:
          // Key 27 on page 3 leaves the level for scene 2; on page 1 it restarts the level through
          // page 1 loading from state 0.
          if (currentMenu == 3) {
            if (key != 21) {
              paused = false;
              unloadLevel();
              changeScene(2, true);
            }
            break;
          }
          if (currentMenu == 1 && key != 21) {
            paused = false;
            GameCore.state = 0;
            game.visible = true;
            GameCore.pageIndex = 1;
            activate(false);
            if (GameCore.active) {
              game.logoImage = new BitmapHolder();
              game.logoImage.load(5121, null);
            }
          }
          break;
        case 29:
          // Back goes to the row's parent menu when it has one.
          if (menuPanel.hasParentScreen(currentMenu)) {
            showMenu(menuPanel.getParentScreen(currentMenu), false);
          }
          ResourceStore.clearCache();
          break;
        default:
          break;
      }
    } else if (GameCore.overlayMode == 8 && !game.visible) {
      introScene.onKeyDown(key);
    } else {
      switch (key) {
        case 1:
        case 18:
          // Movement keys act only once the sequence screen exists, which the last load state
          // creates. In the map view they set the scroll flags even at zero health; in play they
          // need health, no transition and a mode other than 6.
          if (game.npcs != null) {
            if (GameCore.overlayMode == 1) {
              game.world.attacking = true;
              game.world.jumping = false;
              break;
            }
            if (GameCore.overlayMode != 6 && game.world.state.health > 0 && !GameCore.transitioning) {
              game.world.attacking = true;
              game.world.jumping = false;
            }
          }
          break;
        case 2:
        case 20:
          if (game.npcs != null) {
            if (GameCore.overlayMode == 1) {
              game.world.leftHeld = true;
            } else if (GameCore.overlayMode != 6 && game.world.state.health > 0 && !GameCore.transitioning) {
              game.world.leftHeld = true;
            }
          }
          if (GameCore.overlayMode == 7) {
            // level select: previous level, wrapping to the last unlocked one
            if (menuPanel.rows[currentMenu].selected == 0) {
              if (!TemplateMIDlet.cheatActive) {
                menuPanel.rows[currentMenu].selected = GameCore.unlockedLevel;
              }
            } else {
              menuPanel.prevOption(currentMenu);
            }
            // The footer picture for the new selection is loaded on every change.
            menuPanel.footerImage = new BitmapHolder();
            menuPanel.footerImage.load(menuPanel.footerIds[menuPanel.rows[currentMenu].selected], null);
          }
          break;
        case 3:
          if (TemplateMIDlet.cheatActive) {
            GameCore.unlockedLevel = 9;
          }
          break;
        case 5:
        case 22:
          if (game.npcs != null) {
            if (GameCore.overlayMode == 1) {
              game.world.rightHeld = true;
            } else if (GameCore.overlayMode != 6 && game.world.state.health > 0 && !GameCore.transitioning) {
              game.world.rightHeld = true;
            }
          }
          if (GameCore.overlayMode == 7) {
            // level select: next level, wrapping to the first one
            if (menuPanel.rows[currentMenu].selected == GameCore.unlockedLevel) {
              menuPanel.rows[currentMenu].selected = 0;
            } else {
              menuPanel.nextOption(currentMenu);
            }
            menuPanel.footerImage = new BitmapHolder();
            menuPanel.footerImage.load(menuPanel.footerIds[menuPanel.rows[currentMenu].selected], null);
          }
          break;
        case 6:
        case 24:
          if (game.npcs != null) {
            if (GameCore.overlayMode == 1) {
              game.world.attacking = false;
              game.world.jumping = true;
              break;
            }
            if (GameCore.overlayMode != 6 && game.world.state.health > 0 && !GameCore.transitioning) {
              game.world.attacking = false;
              game.world.jumping = true;
            }
          }
          break;
        case 10:
          if (TemplateMIDlet.cheatActive) {
            GameCore.unlockedLevel = 9;
          }
          break;
        case 16:
          // Key 16 turns weakened mode off, or turns it on when energy and health are left, in
          // free play outside animations 21 and 11.
          if (GameCore.overlayMode == 0 && game.world.state.animation != 21 && game.world.state.animation != 11) {
            if (PlayerController.weakened) {
              PlayerController.weakened = false;
              break;
            }
            if (game.world.state.energy > 0 && game.world.state.health > 0) {
              PlayerController.weakened = true;
            }
          }
          break;
        case 17:
          // Keys 17 and 19 turn the player to facing 1 (mirrored) or facing 0 and start animation
          // 4, only from animation 0 or 1 in free play.
          if (GameCore.overlayMode == 0 && game.world.state.health > 0 && !GameCore.transitioning
              && (game.world.state.animation == 1 || game.world.state.animation == 0)) {
            PlayerController.onEdge = false;
            game.world.state.facing = 1;
            game.world.state.mirrored = true;
            game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 4, 0, game.world.state.mirrored);
            game.setPlayerAnimation(4, 0, game.point);
          }
          break;
        case 19:
          if (!GameCore.transitioning && GameCore.overlayMode == 0 && game.world.state.health > 0
              && (game.world.state.animation == 1 || game.world.state.animation == 0)) {
            PlayerController.onEdge = false;
            game.world.state.facing = 0;
            game.world.state.mirrored = false;
            game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 4, 0, game.world.state.mirrored);
            game.setPlayerAnimation(4, 0, game.point);
          }
          break;
        case 21:
          // The first confirm after loading ends the loading screen and frees its logo; it does
          // not reach the player.
          if (game.visible && game.enabled) {
            // loading finished: start playing
            game.visible = false;
            game.enabled = false;
            if (GameCore.active) {
              game.logoImage.destroy();
            }
            ResourceStore.clearCache();
            break;
          }
          if (GameCore.overlayMode == 0) {
            // In animation 0 the key first talks to an NPC in range and queues the action only when
            // none answers; animations 13, 14, 15, 17 and 18 play animation 16 instead.
            if ((game.world.state.animation == 0 ? !game.npcs.checkMatch() : true) && game.world.state.health > 0) {
              if (game.world.state.animation != 14 && game.world.state.animation != 15 && game.world.state.animation != 13
                  && game.world.state.animation != 18 && game.world.state.animation != 17) {
                if (!GameCore.transitioning) {
                  if (game.movingPlatforms != null) {
                    game.world.actionQueued = true;
                    break;
                  }
                  // onKeyUp clears actionQueued when the key is released, so it holds only while
                  // the key is down.
                  game.world.actionQueued = true;
                }
                break;
              }
              game.point = game.world.animations.getOffset(game.world.state.animation, game.world.state.frame, 16, 0, game.world.state.mirrored);
              game.setPlayerAnimation(16, 0, game.point);
            }
            break;
          }
          // In any other mode confirm goes to advanceState.
          advanceState();
          break;
        case 27:
          // In free play key 27 opens the pause menu with its selection reset.
          if (GameCore.overlayMode == 0) {
            paused = true;
            showMenu(0, true);
            ResourceStore.clearCache();
            break;
          }
          if (GameCore.overlayMode == 3 && GameCore.barsClosed) {
            // restart the level
            paused = false;
            // Page 1 makes onDraw run restoreLevel from state 0 behind the loading screen.
            GameCore.state = 0;
            game.visible = true;
            GameCore.pageIndex = 1;
            activate(false);
            if (GameCore.active) {
              game.logoImage = new BitmapHolder();
              game.logoImage.load(5121, null);
            }
            ResourceStore.clearCache();
            break;
          }
          // Otherwise key 27 confirms like key 21.
          advanceState();
          break;
        case 29:
          // In free play key 29 opens the map view and saves the camera for back to restore; in
          // other modes it acts as back.
          if (GameCore.overlayMode == 0) {
            GameCore.overlayMode = 1;
            savedCameraX = GameCore.scrollOffsetX;
            savedCameraY = GameCore.scrollOffsetY;
            break;
          }
          handleBackKey(key);
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void onKeyUp(int code) {
    // Releasing a key clears the flag its press set; the null check skips keys released while no
    // level is loaded.
    switch (code) {
      case 1:
      case 18:
        if (game.world != null) {
          game.world.attacking = false;
        }
        break;
      case 2:
      case 20:
        if (game.world != null) {
          game.world.leftHeld = false;
        }
        break;
      case 5:
      case 22:
        if (game.world != null) {
          game.world.rightHeld = false;
        }
        break;
      case 6:
      case 24:
        if (game.world != null) {
          game.world.jumping = false;
        }
        break;
      case 21:
        if (game.world != null) {
          game.world.actionQueued = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Sets the horizontal offset clamped to 0 up to mapWidth - screenWidth, and resets scrollSpeed
   * to 10 whenever it clamps; with a 960-wide map on a 240 screen, 730 becomes 720.
   */
  public void setCameraX(int scrollX) {
    GameCore.scrollOffsetX = scrollX;
    if (Math.abs(GameCore.scrollOffsetX) > LevelMap.mapWidth - GameCore.screenWidth) {
      GameCore.scrollOffsetX = LevelMap.mapWidth - GameCore.screenWidth;
      scrollSpeed = 10;
    }
    if (GameCore.scrollOffsetX < 0) {
      GameCore.scrollOffsetX = 0;
      scrollSpeed = 10;
    }
  }

}
