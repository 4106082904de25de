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
  public static short leftScrollLimit;
  public static short rightScrollLimit;
  public static short topScrollLimit;
  public static short bottomScrollLimit;

  public static short scrollSpeed;

  /** static level assets */
  public static BitmapHolder mapImage;
  public static BitmapHolder[] mapTiles;

  /** shared dialog text view and font state */
  public static ScrollingTextView messageBox;
  public static FrameInfo2 messageItem;
  public static ViewState messageRenderer;

  public static byte dialogType;
  static BitmapHolder dialogTopImage;
  static BitmapHolder dialogBottomImage;
  public static BitmapHolder dialogBorderImage;
  public static BitmapHolder footerImage;
  public static BitmapHolder itemIconA;
  public static BitmapHolder itemIconB;
  public static BitmapHolder itemIconC;
  public static ItemMenu menuPanel;
  public static int currentMenu;
  public static BitmapHolder arrowImage;
  public static BitmapHolder arrowImageAlt;
  public static BitmapHolder pauseImage;
  public static boolean paused = false;
  public static int mapColumns = 0;

  /** layout for shared dialog area */
  public static Bounds dialogRect = new Bounds();
  static byte dialogBorder = 3;
  static byte dialogInset = 3;
  int backgroundColor;
  public short scrollTargetY;
  int previousMenu;
  int menuScroll;
  BitmapHolder menuSprite;
  public BitmapHolder backgroundImage;
  TileMap2 hud;
  TextScreen introScene;
  int[][] menuMetrics;
  int[][] menuItemPositions;

  /**
   * Updates scrolling limits based on the screen size
   */
  public void computeScrollLimits() {
    // horizontal limits based on screen width
    leftScrollLimit = (short) (TileMap2.TILE_WIDTH * 3);
    rightScrollLimit = (short) (GameCore.screenWidth - TileMap2.TILE_WIDTH * 3);
    // vertical limits based on screen height
    topScrollLimit = (short) (TileMap2.TILE_HEIGHT * GameCore.itemMinY);
    bottomScrollLimit = (short) (GameCore.screenHeight - TileMap2.TILE_HEIGHT * 6);
    // scrollTargetY is the resting lower limit that updateCamera eases bottomScrollLimit back to
    // after it has been lowered.
    scrollTargetY = bottomScrollLimit;
  }
  int menuTop;
  int gap;
  /** size of the pause panel */
  private int contentWidth = 0;
  private int contentHeight = 0;

  public int savedCameraX = 0;
  public int savedCameraY = 0;

  int colorA = -16113317;
  int colorB = -15134638;
  int colorC = -16777216;
  int colorD = -14740187;

  int introFrame = 0;
  short hpBarX = 57;
  short hpBarY = 4;
  short hpBarWidth = 74;
  short barHeight = 3;
  byte barDivisor = 3;
  short secondBarX = 66;
  short secondBarY = 13;
  short secondBarWidth = 57;

  short levelTextX = 142;
  int gaugeX = (GameCore.screenWidth >> 1) - (GameCore.screenWidth >> 2);
  short gaugeY = (short) (GameCore.screenHeight - 8);
  short gaugeWidth = (short) (GameCore.screenWidth >> 1);
  int animFrame = 0;
  byte typedCharCount = 0;
  GameCore s;

  /**
   * HUD bar positions are chosen by screen width; short screens get a thinner dialog border.
   */
  public GameScreen() {
    config.muted = true;
    config.delay = 70L;
    config.visible = false;
    s = (GameCore) getUserData();

    if (GameCore.screenWidth >= 320) {
      hpBarX = 89;
      hpBarY = 7;
      hpBarWidth = 128;
      barHeight = 5;
      barDivisor = 3;
      secondBarX = 103;
      secondBarY = 20;
      secondBarWidth = 103;
      levelTextX = 237;
    } else if (GameCore.screenWidth >= 240) {
      hpBarX = 78;
      hpBarY = 6;
      hpBarWidth = 101;
      barHeight = 3;
      secondBarX = 90;
      secondBarY = 18;
      secondBarWidth = 78;
      levelTextX = 195;
    } else if (GameCore.screenWidth >= 176) {
      hpBarX = 57;
      hpBarY = 4;
      hpBarWidth = 74;
      barHeight = 3;
      secondBarX = 66;
      secondBarY = 13;
      secondBarWidth = 57;
      levelTextX = 142;
    } else {
      hpBarX = 36;
      hpBarY = 3;
      hpBarWidth = 64;
      barHeight = 3;
      secondBarX = 41;
      secondBarY = 8;
      secondBarWidth = 54;
      levelTextX = 107;
    }
    if (GameCore.screenHeight <= 164) {
      dialogInset = 2;
      dialogBorder = 2;
    }
  }

  /**
   * Confirm-key handling for every mode but free play; mapWidth is used as the screen mode (6
   * sequence, 9 dialog, 2 and 5 message pages, 7 level select).
   */
  private void advanceState() {
    if (GameCore.mapWidth == 6) {
      s.cursor.update();
    } else if (GameCore.mapWidth == 9) {
      // The dialog advances page by page and closes only when no text is left to scroll.
      if (messageBox.canScroll(2)) {
        // more text left: scroll it
        messageBox.scrollBy(2);
      } else {
        // close the dialog
        GameCore.mapWidth = 0;
        // A pending back request, once the dialog closes, opens message 125 at once instead of
        // returning to play.
        if (GameCore.exitPending) {
          GameCore.exitPending = false;
          if (GameCore.backPending) {
            GameCore.mapWidth = 9;
            Stage.messageIndex = 125;
            layoutDialog((byte) 6);
            GameCore.setFontIndex(messageBox.renderer, 1);
            showMessage(GameCore.labels[Stage.messageIndex], false, 160);
          }
        }
        // In modes 5, 7 and 9 a closed dialog of type 2 is followed by message 128.
        if (dialogType == 2 && (GameCore.menuMode == 5 || GameCore.menuMode == 7 || GameCore.menuMode == 9)) {
          if (GameCore.menuMode == 5 || GameCore.menuMode == 7 || GameCore.menuMode == 9) {
            Stage.messageIndex = 128;
          }
          GameCore.mapWidth = 9;
          layoutDialog((byte) 6);
          GameCore.setFontIndex(messageBox.renderer, 1);
          showMessage(GameCore.labels[Stage.messageIndex], false, 160);
        }
        // Closing a dialog of type 3 runs the action it held off and clears the type so it runs
        // only once.
        if (dialogType == 3) {
          applyPendingAction();
          dialogType = 0;
        }
      }
    } else if (GameCore.mapWidth == 2 && GameCore.sideFlag) {
      GameCore.sideFlag = false;
      GameCore.mapHeight = 0;
      GameCore.mapWidth = 0;
      s.point = s.world.animations.getOffset(s.world.state.animation, s.world.state.frame, 19, 0, s.world.state.mirrored);
      s.moveCursorTo(19, 0, s.point);
    } else if (GameCore.mapWidth == 5 && GameCore.sideFlag) {
      // In mode 9 there is no next level, so confirming returns to intro page 2 after unloading;
      // other modes move on to the level select.
      if (GameCore.menuMode == 9) {
        GameScreen2.instance2.hideMenu();
        GameCore.pageIndex = 2;
        GameCore.state = 0;
        s.visible = true;
        unloadLevel();
        if (GameCore.active) {
          s.logoImage = new BitmapHolder();
          s.logoImage.load(5121, null);
        }
        ResourceStore.clearCache();
        GameCore.mapWidth = 0;
      } else {
        GameCore.mapWidth = 7;
        showMenu(4, false);
        GameScreen2.getInstance().setMenuKey((byte) 0);
      }
    } else if (GameCore.mapWidth == 7) {
      // The selected row index is the new mode; ChannelTables.DEFAULT_TYPES maps it to the page that
      // starts the load.
      GameCore.menuMode = menuPanel.rows[currentMenu].selected;
      GameScreen2.instance2.hideMenu();
      GameCore.pageIndex = ChannelTables.DEFAULT_TYPES[GameCore.menuMode];
      GameCore.state = 0;
      s.visible = true;
      menuPanel.releaseImages();
      if (GameCore.menuMode == 0) {
        TextScreen.helpMode = true;
      }
      introFrame = 0;
      if (GameCore.active) {
        s.logoImage = new BitmapHolder();
        s.logoImage.load(5121, null);
      }
      ResourceStore.clearCache();
      GameCore.mapWidth = 0;
    }
    ResourceStore.clearCache();
  }

  /**
   * Sets up the shared dialog text. Every call rewrites messageItem from the box style, so
   * settings from an earlier message do not carry over.
   */
  public static void showMessage(String text, boolean justify, int zOrder) {
    messageBox.renderer.copySettings(messageRenderer);
    messageRenderer.fontIndex = 1;
    messageRenderer.textColor = -1;
    messageRenderer.backColor = -16777216;
    messageBox.renderer.setSettings(messageRenderer);

    // copy the message box style, then change only what is needed
    messageBox.copyStyleTo(messageItem);
    messageItem.textFlags = zOrder;
    if (justify) {
      messageItem.leftArrow = -77;
      messageItem.rightArrow = -76;
      messageItem.upArrow = -79;
      messageItem.downArrow = -78;
      messageItem.horizontalBar = false;
      messageItem.verticalBar = false;
      messageItem.arrowLayout = 6;
      messageItem.activeArrowColor = 0;
      messageItem.inactiveArrowColor = 0;
      messageItem.scrollStepY = dialogRect.height;
    } else {
      messageItem.arrowLayout = -1;
      messageItem.activeArrowColor = 0;
      messageItem.inactiveArrowColor = 0;
    }
    messageItem.horizontalBar = false;
    messageItem.verticalBar = false;
    messageItem.scrollStepY = dialogRect.height;
    messageBox.setStyle(messageItem);
    messageBox.setString(text);
    messageBox.open(text.getBytes(), null);
    // the whole message fits: no scroll indicator
    if (!messageBox.canScroll(2)) {
      messageItem.textFlags = 162;
    }
    messageBox.setStyle(messageItem);
  }

  /**
   * Places the dialog for a type: type 0 is centred across the screen; other types start right of
   * their portrait image, whose image must already be loaded.
   */
  public static void layoutDialog(byte type) {
    // recompute dialog position and size for the given type
    dialogType = type;
    if (dialogType == 0) {
      dialogRect.x = 2;
      dialogRect.width = GameCore.screenWidth - dialogRect.x * 2;
      dialogRect.height = GameCore.textWidth((byte) 1, dialogInset) - 1;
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
      dialogRect.height = GameCore.textWidth((byte) 1, dialogInset) - 1;
      dialogRect.y = GameCore.screenHeight / 2 - dialogTopImage.height - footerImage.height - GameCore.textRowHeight - dialogInset;
    }
    // The text clip rectangle is reset so text never draws outside the new box.
    GameCore.setClipRect(messageBox.renderer, dialogRect);
  }

  /**
   * Handles key 29 outside free play: leaves the restart page, the map view (restoring the saved
   * camera) or the level select, or passes the key to the sequence screen.
   */
  private void handleOtherKey(int key) {
    if (GameCore.mapWidth == 3 && GameCore.sideFlag) {
      GameCore.sideFlag = false;
      GameCore.mapHeight = 0;
      paused = false;
      changeScene(2, true);
    } else if (GameCore.mapWidth == 1) {
      // leave the map view and restore the camera
      GameCore.mapWidth = 0;
      GameCore.scrollOffsetX = savedCameraX;
      GameCore.scrollOffsetY = savedCameraY;
    } else if (GameCore.mapWidth == 7) {
      menuPanel.releaseImages();
      unloadLevel();
      changeScene(2, true);
    } else if (GameCore.mapWidth == 6) {
      s.cursor.advanceStep(key);
    } else if (GameCore.mapWidth == 9 && messageBox.canScroll(2)) {
      GameCore.mapWidth = 0;
      if (GameCore.exitPending) {
        GameCore.exitPending = false;
        if (GameCore.backPending) {
          GameCore.mapWidth = 9;
          Stage.messageIndex = 125;
          layoutDialog((byte) 6);
          GameCore.setFontIndex(messageBox.renderer, 1);
          showMessage(GameCore.labels[Stage.messageIndex], false, 160);
        }
      }
      if (dialogType == 2 && (GameCore.menuMode == 5 || GameCore.menuMode == 7 || GameCore.menuMode == 9)) {
        if (GameCore.menuMode == 5 || GameCore.menuMode == 7 || GameCore.menuMode == 9) {
          Stage.messageIndex = 128;
        }
        GameCore.mapWidth = 9;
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
   * Both keys are given at once in modes 0 and 2; other modes start without them.
   */
  public void resetFlags() {
    GameCore.menuActive = false;
    Stage.hasKeyA = false;
    Stage.hasKeyB = false;
    if (GameCore.menuMode == 0 || GameCore.menuMode == 2) {
      Stage.hasKeyA = true;
      Stage.hasKeyB = true;
    }
    GameCore.mapHeight = 0;
    GameCore.backPending = false;
  }

  /**
   * Creates the shared message box and loads the dialog images; footerImage is kept between levels
   * and loaded only once.
   */
  public void createDialogImages() {
    // compute central dialog area
    dialogRect.x = 2;
    dialogRect.width = GameCore.screenWidth - dialogRect.x * 2;
    dialogRect.height = GameCore.textWidth((byte) 1, dialogInset) - 1;
    dialogRect.y = GameCore.screenHeight / 2 - dialogRect.height - GameCore.textRowHeight - dialogInset;
    // initialize shared message box
    messageBox = new ScrollingTextView(dialogRect);
    messageItem = new FrameInfo2(Objects.requireNonNull(messageBox));
    messageRenderer = new ViewState(Objects.requireNonNull(messageBox.renderer));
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
    if (GameCore.menuMode == 0 || GameCore.menuMode == 2) {
      itemIconA = new BitmapHolder();
      itemIconA.load(6147, null);
      itemIconB = new BitmapHolder();
      itemIconB.load(6149, null);
    }
    if (footerImage == null) {
      footerImage = new BitmapHolder();
      footerImage.load(6152, null);
    }
  }

  /**
   * footerImage and dialogBorderImage are left loaded here, so later dialogs can reuse them.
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
   * One loading step for the current Game.state; onDraw calls it once per state number, and states
   * with no branch for the current mode do nothing.
   */
  public void loadLevel() {
    if (GameCore.state == 1) {
      unloadLevel();
      hud = new TileMap2(s);
      computeScrollLimits();
      resetFlags();
      s.world = new PlayerController(s);
      s.world.initialize();
    }
    if (GameCore.state == 2) {
      arrowImage = new BitmapHolder();
      arrowImage.load(6144, null);
      arrowImageAlt = new BitmapHolder();
      arrowImageAlt.load(6145, null);
    }
    if (GameCore.state == 3) {
      s.anim = new EnemyManager(s);
      s.anim.loadFrames();
    }
    switch (GameCore.menuMode) {
      case 0:
      case 2:
        // Modes are loaded in groups that share assets: 0/2, 1/3/8, 4/6 and 5/7/9.
        if (GameCore.state == 5) {
          if (GameCore.introDone) {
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
          mapImage.load(ChannelTables.LOOKUP_FLAGS[GameCore.menuMode], null);
        }
        if (GameCore.state == 7) {
          hud.load(17409);
          s.clampScroll((short) 2, (short) 44);
        }
        if (GameCore.state == 8) {
          s.camera = new TileMap4(s);
          s.menu = new Stage(s, s.camera);
          s.menu.loadLevel(17411);
          s.camera.load(11264, s.menu);
        }
        if (GameCore.state == 10) {
          s.scene = new ActorManager(s);
          s.scene.readActors(MemoryMap.memoryBase0);
          s.scene.loadStage((byte) GameCore.menuMode);
        }
        if (GameCore.state == 11) {
          s.cursor = new SequenceScreen(s);
          s.cursor.load();
        }
        break;
      case 1:
      case 3:
      case 8:
        if (GameCore.state == 4) {
          s.hud = new MovingPlatforms(s);
          s.hud.init();
        }
        if (GameCore.state == 5) {
          if (GameCore.introDone) {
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
          mapImage.load(ChannelTables.LOOKUP_FLAGS[GameCore.menuMode], null);
        }
        if (GameCore.state == 7) {
          hud.load(18433);
          s.clampScroll((short) 2, (short) 34);
        }
        if (GameCore.state == 8) {
          s.camera = new TileMap4(s);
          s.menu = new Stage(s, s.camera);
          s.menu.loadLevel(18434);
          s.camera.load(11264, s.menu);
        }
        if (GameCore.state == 10) {
          s.scene = new ActorManager(s);
          s.scene.readActors(MemoryMap.memoryBase1);
          s.scene.loadStage((byte) GameCore.menuMode);
        }
        if (GameCore.state == 11) {
          s.cursor = new SequenceScreen(s);
          s.cursor.load();
        }
        break;
      case 4:
      case 6:
        if (GameCore.state == 4) {
          s.hud = new MovingPlatforms(s);
          s.hud.init();
        }
        if (GameCore.state == 5) {
          if (GameCore.introDone) {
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
          hud.load(21505);
          s.clampScroll((short) 3, (short) 61);
        }
        if (GameCore.state == 8) {
          s.camera = new TileMap4(s);
          s.menu = new Stage(s, s.camera);
          s.menu.loadLevel(21506);
          s.camera.load(11264, s.menu);
        }
        if (GameCore.state == 10) {
          s.scene = new ActorManager(s);
          s.scene.readActors(MemoryMap.memoryBase4);
          s.scene.loadStage((byte) GameCore.menuMode);
        }
        if (GameCore.state == 11) {
          s.cursor = new SequenceScreen(s);
          s.cursor.load();
        }
        break;
      case 5:
      case 7:
      case 9:
        if (GameCore.state == 4) {
          s.hud = new MovingPlatforms(s);
          s.hud.init();
        }
        if (GameCore.state == 5) {
          if (GameCore.introDone) {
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
          hud.load(22529);
          s.clampScroll((short) 1, (short) 57);
        }
        if (GameCore.state == 8) {
          s.camera = new TileMap4(s);
          s.menu = new Stage(s, s.camera);
          s.menu.loadLevel(22530);
          s.camera.load(11264, s.menu);
        }
        if (GameCore.state == 10) {
          s.scene = new ActorManager(s);
          s.scene.readActors(MemoryMap.memoryBase5);
          s.scene.loadStage((byte) GameCore.menuMode);
        }
        if (GameCore.state == 11) {
          s.cursor = new SequenceScreen(s);
          s.cursor.load();
        }
        break;
      default:
        break;
    }
    // split the map image into single tiles
    if (GameCore.state == 6 && GameCore.muted) {
      // Any part of the image beyond a whole tile is dropped by the integer division.
      int mapRows = mapImage.height / TileMap2.TILE_HEIGHT;
      mapColumns = mapImage.width / TileMap2.TILE_WIDTH;
      mapTiles = new BitmapHolder[mapRows * mapColumns];
      for (int o = 0; o < mapTiles.length; o++) {
        mapTiles[o] = new BitmapHolder();
        BitmapHolder.copyRegion(mapImage, mapTiles[o],
            o % mapColumns * TileMap2.TILE_WIDTH, o / mapColumns * TileMap2.TILE_HEIGHT, TileMap2.TILE_WIDTH, TileMap2.TILE_HEIGHT, 0);
      }
      mapImage.destroy();
      mapImage = null;
    }
    if (GameCore.state == 13) {
      menuPanel = new ItemMenu();
      menuPanel.initLists(10, 5);
      showMenu(0, true);
    }
    if (GameCore.state == 14) {
      GameCore.sideFlag = false;
      GameCore.mapHeight = 0;
    }
    if (GameCore.state == 16) {
      if (GameCore.bodyImage == null) {
        GameCore.bodyImage = new BitmapHolder();
        GameCore.bodyImage.load(6148, null);
      }
      createDialogImages();
      ResourceStore.clearCache();
    }
    // Every loading step ends in free play mode.
    GameCore.mapWidth = 0;
  }

  /**
   * Reloads the current level in place after a restart, resetting objects instead of creating
   * them; it relies on the objects from loadLevel still being there.
   */
  public void restoreLevel() {
    if (GameCore.state == 1) {
      computeScrollLimits();
      resetFlags();
      s.world.resetState();
    }
    if (GameCore.state == 3) {
      s.anim.reset();
    }
    switch (GameCore.menuMode) {
      case 0:
      case 2:
        if (GameCore.state == 7) {
          hud.load(17409);
          s.clampScroll((short) 2, (short) 44);
        }
        if (GameCore.state == 9) {
          s.menu.loadLevel(17411);
        }
        if (GameCore.state == 10) {
          s.scene.readActors(MemoryMap.memoryBase0);
        }
        if (GameCore.state == 11) {
          s.cursor.reset();
        }
        break;
      case 1:
      case 3:
      case 8:
        if (GameCore.state == 7) {
          // This group starts the camera on row 34, the player's spawn row, as a full load does.
          hud.load(18433);
          s.clampScroll((short) 2, (short) 34);
        }
        if (GameCore.state == 9) {
          s.menu.loadLevel(18434);
        }
        if (GameCore.state == 10) {
          s.scene.readActors(MemoryMap.memoryBase1);
        }
        if (GameCore.state == 11) {
          s.cursor.reset();
        }
        break;
      case 4:
      case 6:
        if (GameCore.state == 7) {
          hud.load(21505);
          s.clampScroll((short) 3, (short) 61);
        }
        if (GameCore.state == 9) {
          s.menu.loadLevel(21506);
        }
        if (GameCore.state == 10) {
          s.scene.readActors(MemoryMap.memoryBase4);
        }
        if (GameCore.state == 11) {
          s.cursor.reset();
        }
        break;
      case 5:
      case 7:
      case 9:
        if (GameCore.state == 5) {
          s.hud.reset();
        }
        if (GameCore.state == 7) {
          hud.load(22529);
          s.clampScroll((short) 1, (short) 57);
        }
        if (GameCore.state == 9) {
          s.menu.loadLevel(22530);
        }
        if (GameCore.state == 10) {
          s.scene.readActors(MemoryMap.memoryBase5);
        }
        if (GameCore.state == 11) {
          s.cursor.reset();
        }
        break;
      default:
        break;
    }
    if (GameCore.state == 14) {
      GameCore.sideFlag = false;
      GameCore.mapHeight = 0;
      createDialogImages();
      ResourceStore.clearCache();
    }
    GameCore.mapWidth = 0;
  }

  /**
   * Frees every level object that is set and clears it, so calling it twice is harmless.
   */
  public void unloadLevel() {
    if (s.world != null) {
      s.world.release();
      s.world = null;
    }
    if (arrowImage != null) {
      arrowImage.destroy();
      arrowImage = null;
    }
    if (arrowImageAlt != null) {
      arrowImageAlt.destroy();
      arrowImageAlt = null;
    }
    if (s.anim != null) {
      s.anim.release();
      s.anim = null;
    }
    if (s.hud != null) {
      s.hud.release();
      s.hud = null;
    }
    if (GameCore.introDone && backgroundImage != null) {
      backgroundImage.destroy();
      backgroundImage = null;
    }
    // Tiles exist only when the map was split, so they are freed only when tiledMap is set.
    if (GameCore.muted && mapTiles != null) {
      for (int k = 0; k < mapTiles.length; k++) {
        mapTiles[k].destroy();
      }
      mapTiles = null;
    }
    if (mapImage != null) {
      mapImage.destroy();
      mapImage = null;
    }
    if (hud != null) {
      hud.clear();
      hud = null;
    }
    if (s.camera != null) {
      s.camera.unload();
      s.camera = null;
    }
    if (s.menu != null) {
      s.menu.releaseCells();
      s.menu.releaseTiles();
      s.menu = null;
    }
    if (s.scene != null) {
      s.scene.clearActors();
      s.scene.disposeSprites();
      s.scene = null;
    }
    if (s.cursor != null) {
      s.cursor.release();
      s.cursor = null;
    }
    releaseDialogImages();
    if (menuSprite != null) {
      menuSprite.destroy();
      menuSprite = null;
    }
    ResourceStore.clearCache();
  }

  /**
   * Starts the intro text scene at load state 3 and switches to mode 8 so onDraw draws it.
   */
  public void startIntroScene() {
    if (GameCore.state == 3) {
      introScene = new TextScreen(s);
      introScene.enter();
      GameCore.mapWidth = 8;
      ResourceStore.clearCache();
    }
  }

  /**
   * Moves the camera so the player stays between the scroll limits; positions are in screen space,
   * so the player's map position minus the current offset.
   */
  public void updateCamera() {
    int cameraX = GameCore.scrollOffsetX;
    int cameraY = GameCore.scrollOffsetY;
    int playerX = s.world.state.bounds.x - GameCore.scrollOffsetX;
    int playerY = s.world.state.bounds.y - GameCore.scrollOffsetY;
    int playerWidth = s.world.state.bounds.width;
    int playerHeight = s.world.state.bounds.height;
    int floorLimit = GameCore.itemMaxY;
    int edgeMargin = TileMap2.TILE_WIDTH * 2;
    byte facing = s.world.state.facing;
    // scrollSpeed decays by 1 each frame down to 10 and is capped at 20, so a catch-up burst never
    // moves more than 20 pixels in one frame.
    if (scrollSpeed > 10) {
      scrollSpeed--;
    }
    if (scrollSpeed > 20) {
      scrollSpeed = 20;
    }
    if (facing == 0) {
      if (playerX > leftScrollLimit || playerX < edgeMargin) {
        int shift;
        if (playerX < edgeMargin) {
          shift = Math.abs(playerX);
        } else if (playerX > leftScrollLimit) {
          shift = Math.abs(playerX - leftScrollLimit);
        } else {
          shift = 0;
        }
        // Shifts under 10 pixels are applied as they are so small gaps close exactly; from 10 up
        // the shift becomes scrollSpeed, which grows by 2 each frame while the gap exceeds 15 and
        // is capped at 20 above.
        if (shift >= 10) {
          if (shift - 10 > 5) {
            scrollSpeed += 2;
          }
          shift = scrollSpeed;
        }
        if (playerX > leftScrollLimit) {
          // Facing right, the camera moves right by the shift so the player drifts back to the
          // left limit; setCameraX clamps the result to the map.
          setCameraX(cameraX + shift);
        } else if (playerX < TileMap2.TILE_WIDTH * 2 && s.hud != null && s.hud.riding) {
          // follow the platform the player stands on
          PlatformMover platform = s.hud.platforms[MovingPlatforms.activeIndex];
          // While the player stands on a moving platform at the left edge, the camera moves by the
          // platform speed: positive for direction 0, negative for direction 1, none otherwise.
          setCameraX((platform.direction == 0 ? (int) platform.platformSpeed : platform.direction == 1 ? -platform.platformSpeed : 0) + GameCore.scrollOffsetX);
        }
      }
    } else {
      int playerRight = playerX + playerWidth;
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
          // Scrolling the camera left moves the view toward the player when it sits right of the
          // right limit, so the offset shrinks by the shift.
          setCameraX(cameraX - shift);
        } else if (playerRight > GameCore.screenWidth - edgeMargin && s.hud != null && s.hud.riding) {
          // follow the platform the player stands on
          PlatformMover platform = s.hud.platforms[MovingPlatforms.activeIndex];
          setCameraX((platform.direction == 0 ? (int) platform.platformSpeed : platform.direction == 1 ? -platform.platformSpeed : 0) + GameCore.scrollOffsetX);
        }
      }
    }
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
    int newCameraY = GameCore.scrollOffsetY;
    int playerTop = s.world.state.bounds.y - GameCore.scrollOffsetY;
    // In state 7 the lower scroll limit moves up by 10 each frame until it reaches
    // Game.cameraFloor; otherwise it moves back toward scrollTargetY in steps of 10, then snaps to
    // it once within 10.
    if (s.world.state.animation == 7) {
      if (bottomScrollLimit > floorLimit) {
        bottomScrollLimit -= 10;
      }
    } else if (Math.abs(bottomScrollLimit - scrollTargetY) >= 10) {
      // This only ever adds 10, so it assumes the limit sits above scrollTargetY when it needs to
      // return.
      bottomScrollLimit += 10;
    } else {
      bottomScrollLimit = scrollTargetY;
    }
    // If the player's bottom edge passes the lower limit the camera scrolls down by the overshoot,
    // but never past the map bottom: with map height 800, screen 320 and camera 470, a 20 pixel
    // overshoot moves the camera only 10.
    if (playerTop + playerHeight > bottomScrollLimit) {
      int overshoot = playerTop + playerHeight - bottomScrollLimit;
      GameCore.scrollOffsetY = newCameraY + (GameCore.screenHeight + newCameraY + overshoot >= TileMap2.mapHeight
          ? TileMap2.mapHeight - newCameraY - GameCore.screenHeight : overshoot);
    } else if (playerTop + playerHeight < bottomScrollLimit && s.world.state.animation == 0) {
      int overshoot = bottomScrollLimit - (playerTop + playerHeight);
      if (overshoot >= 5) {
        overshoot = 5;
      }
      if (newCameraY > 0) {
        GameCore.scrollOffsetY = newCameraY - overshoot;
      }
    }
    // Final clamps keep the offset inside 0 .. map size minus screen size on both axes, whatever
    // the steps above did.
    if (GameCore.scrollOffsetY < 0) {
      GameCore.scrollOffsetY = 0;
    }
    if (GameCore.scrollOffsetX < 0) {
      GameCore.scrollOffsetX = 0;
    }
    if (GameCore.scrollOffsetX > TileMap2.mapWidth - GameCore.screenWidth) {
      GameCore.scrollOffsetX = TileMap2.mapWidth - GameCore.screenWidth;
    }
    if (GameCore.scrollOffsetY > TileMap2.mapHeight - GameCore.screenHeight) {
      GameCore.scrollOffsetY = TileMap2.mapHeight - GameCore.screenHeight;
    }
  }

  /**
   * Builds the level select layout once, while menuSprite is null; entries 3 and 4 and the last
   * two reuse sprite rows 2, 1, 7 and 6 mirrored (flag 2) on the right half.
   */
  public void prepareMenuLayout() {
    if (GameCore.titleImage == null) {
      typedCharCount = 0;
      GameCore.titleImage = new BitmapHolder();
      GameCore.titleImage.load(2052, null);
      ResourceStore.clearCache();
    }
    if (menuSprite == null) {
      menuSprite = new BitmapHolder();
      menuSprite.load(2049, null);
      menuMetrics = menuPanel.parseTable(2058, 6);
      int[] iArr2 = new int[]{10, 4};
      menuItemPositions = (int[][]) Array.newInstance(int.class, iArr2);
      // The free height under the title is split into three equal gaps around the level map.
      gap = (GameCore.screenHeight - GameCore.titleImage.height - GameCore.iconSize - GameCore.textRowHeight - menuMetrics[0][3]) / 3;
      menuTop = GameCore.titleImage.height + gap;
      int baseX = (GameCore.screenWidth >> 1) - menuMetrics[0][2];
      int[][] iArr = new int[][]{
          new int[]{(menuMetrics[1][4] + baseX), (menuTop + menuMetrics[1][5]), 1, 0},
          new int[]{(menuMetrics[2][4] + baseX), (menuTop + menuMetrics[2][5]), 2, 0},
          new int[]{(menuMetrics[3][4] + baseX), (menuTop + menuMetrics[3][5]), 3, 0},
          new int[]{(GameCore.screenWidth - baseX - menuMetrics[2][4] - menuMetrics[2][2]), (menuTop + menuMetrics[2][5]), 2, 2},
          new int[]{(GameCore.screenWidth - baseX - menuMetrics[1][4] - menuMetrics[1][2]), (menuTop + menuMetrics[1][5]), 1, 2},
          new int[]{(menuMetrics[8][4] + baseX), (menuTop + menuMetrics[8][5]), 8, 0},
          new int[]{(menuMetrics[6][4] + baseX), (menuTop + menuMetrics[6][5]), 6, 0},
          new int[]{(menuMetrics[7][4] + baseX), (menuTop + menuMetrics[7][5]), 7, 0},
          new int[]{(GameCore.screenWidth - baseX - menuMetrics[7][4] - menuMetrics[7][2]), (menuTop + menuMetrics[7][5]), 7, 2},
          new int[]{(GameCore.screenWidth - baseX - menuMetrics[6][4] - menuMetrics[6][2]), (menuTop + menuMetrics[6][5]), 6, 2}
      };
      menuItemPositions = iArr;
      ResourceStore.clearCache();
    }
  }

  /**
   * Plays animation 2 for the first actor using its current state, action and flip.
   */
  public void applyPendingAction() {
    byte stateId = s.scene.actors[0].energy;
    byte spriteIndex = s.scene.actors[0].lives;
    byte frameIndex = s.scene.actors[0].level;
    boolean flipped = s.scene.actors[0].isAlive;

    TileMap3 animations = s.scene.sprites[spriteIndex];
    s.point = animations.getOffset(stateId, frameIndex, 2, 0, flipped);
    s.moveItem(2, 0, s.point, 1, 0);
  }

  /**
   * Draws a full-screen black page with the title image 22 pixels from the top, the label centred
   * in it, and the body text.
   */
  public void drawMessage(Graphics g, String body, int bodyLabel, int leftSoftKey, int rightSoftKey) {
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
    GameCore.painter.drawString(g, 0, PANEL_TOP + ((GameCore.titleImage.height - GameCore.iconSize) >> 1), GameCore.labels[bodyLabel], 0, 32);
    GameCore.setFontAndColor(GameCore.painter, 1, -1);
    GameCore.painter.drawString(g, 2, GameCore.screenHeight >> 1, body, 0, 33);
    GameCore.drawSoftKeys(leftSoftKey, rightSoftKey, g);
  }

  /**
   * Same style reset as showMessage, for the menu panel text.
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
      GameCore.panelStyle.activeArrowColor = menuPanel.pendingSub;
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
   * Opens menu row selection and lays it out; an index outside the rows closes the menu and clears
   * the menu history.
   */
  public void showMenu(int selection, boolean restartRequested) {
    if (menuPanel != null) {
      menuPanel.cornerImage = null;
    }
    if (selection != -1 && selection >= 0 && selection < menuPanel.rowCount) {
      // previousMenu keeps the last different menu so pages 1 and 3 can go back to it.
      if (selection != currentMenu) {
        previousMenu = currentMenu;
      }
      currentMenu = selection;

      GameCore.setupCanvas(GameCore.painter);
      GameCore.setupPanel(GameCore.panel);

      menuPanel.setMaxVisible(5);
      menuPanel.setLayoutMode(0);
      menuPanel.setFonts((byte) 1, (byte) 0, (byte) 0, (byte) 1);
      menuPanel.setPending(-1, -1, -16777216, -1, -16777216);
      if (restartRequested) {
        menuPanel.rows[selection].reset();
      }
      menuPanel.layoutList(5);

      switch (selection) {
        case 0: {
          // pause menu
          int[] items = {26, 27, s.titleY, 29, 30};
          int[] sTypes = {-1, 1, 0, 2, 3};
          int itemCount = items.length;
          menuPanel.layoutList(itemCount);
          menuPanel.setRowData(selection, items, sTypes, -1, -1, itemCount, -1, -1, -1, -1);
          menuPanel.setRowItems(selection, items, itemCount);
          menuPanel.layoutHorizontal(menuPanel.getListRect().height);
          menuPanel.highlightColor = -65536;
          menuPanel.dimColor = -1;
          contentWidth = 0;
          int padding = GameCore.painter.getCharWidth(ItemMenu.itemFont) * 2;
          for (int k = 0; k < itemCount; k++) {
            if (contentWidth < menuPanel.items[k].textWidth) {
              contentWidth = menuPanel.items[k].textWidth;
            }
          }
          contentWidth += padding;
          // The panel is made as wide as the screen, so the width measured above is not used for
          // drawing.
          contentWidth = GameCore.screenWidth;
          contentHeight = (padding >> 1) + (GameCore.painter.getCharWidth(ItemMenu.itemFont) + 2) * itemCount;
          break;
        }
        case 1: {
          if (GameCore.titleImage == null) {
            GameCore.titleImage = new BitmapHolder();
            GameCore.titleImage.load(2052, null);
          }
          if (GameCore.introDone && menuPanel.cornerImage == null) {
            menuPanel.cornerImage = new BitmapHolder();
            if (GameCore.screenHeight <= 480) {
              menuPanel.cornerImage.load(2054, null);
            } else {
              menuPanel.cornerImage.load(45056, null);
            }
          }
          ResourceStore.clearCache();
          int previous = previousMenu != -1 ? previousMenu : 0;
          GameCore.labels[9].getBytes();
          menuPanel.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
          ItemMenu.fontStyle = 0;
          ItemMenu.itemFont = 0;
          showPanelMessage(GameCore.labels[9], false, 162);
          menuPanel.resetMinHeight();
          menuPanel.setListRect(GameCore.screenRect);
          menuPanel.setRowData(selection, null, null, 27, -2, 0, -1, previous, 2, 3);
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
          if (GameCore.introDone && menuPanel.cornerImage == null) {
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
          int height = GameCore.screenHeight - (GameCore.titleImage.height << 1) - 5;
          Bounds rect = GameCore.createAlignedRect(5, GameCore.titleImage.height + 20, GameCore.screenWidth - 10, height, 1);
          GameCore.setClipRect(GameCore.panel.renderer, rect);
          menuPanel.setRowData(selection, null, null, 16, -2, 0, -1, 0, -1, 1);
          contentWidth = GameCore.screenWidth;
          contentHeight = GameCore.screenHeight;
          break;
        }
        case 3: {
          if (GameCore.titleImage == null) {
            GameCore.titleImage = new BitmapHolder();
            GameCore.titleImage.load(2052, null);
          }
          if (GameCore.introDone && menuPanel.cornerImage == null) {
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
          menuPanel.setRowData(selection, null, null, 30, -2, 0, -1, previous, 2, 3);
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
          // The level select unloads the level first; the selection starts one past the current
          // mode, or stays on 9.
          unloadLevel();
          if (GameCore.menuMode < 9) {
            menuPanel.rows[currentMenu].selected = GameCore.menuMode + 1;
          } else {
            menuPanel.rows[currentMenu].selected = GameCore.menuMode;
          }
          GameCore.menuMode = menuPanel.rows[currentMenu].selected;
          menuPanel.loadImages();
          menuPanel.layoutMode = 1;
          introFrame = 0;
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
  public void setActive(boolean active) {
    // Losing focus during play, in the map view, on the sequence screen or in a dialog opens the
    // pause menu unless it is already open.
    if (active && !paused && (GameCore.mapWidth == 1 || GameCore.mapWidth == 0 || GameCore.mapWidth == 6 || GameCore.mapWidth == 9)) {
      // drop held keys before the pause menu opens
      if (GameCore.mapWidth == 1) {
        s.world.leftHeld = false;
        s.world.rightHeld = false;
        s.world.attacking = false;
        s.world.jumping = false;
      }
      paused = true;
      showMenu(0, true);
    }
    SoftKeys.flushButtons();
    SoftKeys.drawButtons();
    GameCore.timer.reset();
  }

  @Override
  public void onFocusChanged(boolean hasFocus) {
    // When focus is lost, the menu panel is destroyed.
    if (!hasFocus && menuPanel != null) {
      menuPanel.destroy();
    }
  }

  @Override
  public void onDraw(Graphics g) {
    GameCore.timer.update();

    // While s.visible is set, each frame runs one loading step for the current Game.state, then
    // moves to the next state until s.percent reaches 100; the loaders below are keyed on that
    // state number, so their order sets the load order.
    if (s.visible) {
      s.render(g);
      // pageIndex picks the loader: 0 is a full load, 1 reloads the current level in place, 2
      // starts the intro text scene.
      if (GameCore.pageIndex == 0) {
        loadLevel();
      } else if (GameCore.pageIndex == 1) {
        restoreLevel();
      } else if (GameCore.pageIndex == 2) {
        startIntroScene();
      }
      if (s.percent < 100) {
        GameCore.state++;
      } else {
        s.enabled = true;
      }
    } else {
      if (GameCore.mapWidth == 1) {
        // scroll map view
        if (s.world.rightHeld) {
          GameCore.scrollOffsetX += TileMap2.TILE_WIDTH;
          if (GameCore.scrollOffsetX > TileMap2.mapWidth - GameCore.screenWidth) {
            GameCore.scrollOffsetX = TileMap2.mapWidth - GameCore.screenWidth;
          }
        } else if (s.world.leftHeld) {
          GameCore.scrollOffsetX -= TileMap2.TILE_WIDTH;
          if (GameCore.scrollOffsetX < 0) {
            GameCore.scrollOffsetX = 0;
          }
        } else if (s.world.jumping) {
          GameCore.scrollOffsetY += TileMap2.TILE_WIDTH;
          if (GameCore.scrollOffsetY > TileMap2.mapHeight - GameCore.screenHeight) {
            GameCore.scrollOffsetY = TileMap2.mapHeight - GameCore.screenHeight;
          }
        } else if (s.world.attacking) {
          GameCore.scrollOffsetY -= TileMap2.TILE_WIDTH;
          if (GameCore.scrollOffsetY < 0) {
            GameCore.scrollOffsetY = 0;
          }
        }
        s.world.leftHeld = false;
        s.world.rightHeld = false;
        s.world.attacking = false;
        s.world.jumping = false;
      }
      // Soft key mode 1 is used for free play and for an open dialog; all other screens use mode
      // 0.
      if ((GameCore.mapWidth == 0 && !s.visible) || GameCore.mapWidth == 9) {
        SoftKeys.mode = 1;
      } else {
        SoftKeys.mode = 0;
      }
      // update game logic only when not paused and no modal state
      if (!paused && GameCore.mapWidth == 0) {
        s.world.processInput();
        s.scene.update();
        s.world.update();
        // Level triggers are skipped while the player is being hit and while the player is in
        // state 8 with action 8.
        if (!EnemyManager.playerHit && (s.world.state.animation != 8 || s.world.state.frame != 8)) {
          s.menu.processTriggers(s.world.state.bounds);
        }
        updateCamera();
        if (GameCore.transitioning) {
          s.updateTime();
        }
        if (GameCore.menuMode == 0 || GameCore.menuMode == 2) {
          s.menu.restoreHiddenCells();
          s.menu.checkTriggers();
        }
        SoftKeys.selectedLabel = "Pause";
        SoftKeys.pressedLabel = "Camera";
      }
      GameCore.renderer.fill(g, backgroundColor);
      // mapWidth 7 is the level select, which draws only the menu row and no level.
      if (GameCore.mapWidth != 7) {
        if (GameCore.mapWidth == 8) {
          introScene.render(g);
        } else {
          if (GameCore.introDone) {
            GameCore.renderer.drawImage(g, backgroundImage, 0, 0, 0, 0, backgroundImage.width, backgroundImage.height, 0, 0);
          }
          hud.draw(g);
          s.menu.drawCells(g);
          if (s.anim != null) {
            s.anim.render(g);
          }
          if (s.hud != null) {
            s.hud.draw(g);
          }
          if (GameCore.transitioning) {
            s.drawProgressBar(g, s.rectA);
          }
          s.scene.drawActors(g);
          // Draw order sets the layering: background, tiles, cells, enemies, platforms, actors,
          // steps, player, then pending steps and the HUD on top.
          s.cursor.drawSteps(g);
          s.world.draw(g);
          s.cursor.drawPending(g);

          drawHud(g);
          if (GameCore.menuActive) {
            triggerEncounter(g);
          }
          if (GameCore.mapWidth == 1) {
            drawScrollArrows(g);
            if (!paused) {
              GameCore.drawSoftKeys(-1, 1, g);
            }
          } else if (!paused && GameCore.mapWidth == 0 && introFrame < 100) {
            introFrame++;
            GameCore.setFontIndex(GameCore.painter, 1);
            // blinking start hint
            if (introFrame % 3 != 0) {
              GameCore.painter.drawString(g, 0, GameCore.screenHeight >> 3, GameCore.labels[137], 0, 32);
              GameCore.painter.drawString(g, 0, (GameCore.screenHeight >> 3) + GameCore.iconSize + 5, GameCore.labels[138], 0, 32);
            }
          }
          // Modes 2, 3 and 5 first close black bars over the level; only once the bars have met
          // (sideFlag) is the message page drawn on top.
          if (GameCore.mapWidth == 2 || GameCore.mapWidth == 3 || GameCore.mapWidth == 5) {
            drawIntroBars(g);
            if (GameCore.sideFlag) {
              String body;
              int bodyLabel;
              int leftSoftKey;
              int rightSoftKey;
              if (GameCore.mapWidth == 2) {
                body = GameCore.labels[37] + " " + (PlayerController.lives + 1);
                leftSoftKey = 5;
                rightSoftKey = -1;
                bodyLabel = 32;
              } else {
                body = "";
                bodyLabel = -1;
                rightSoftKey = -1;
                leftSoftKey = -1;
              }
              if (GameCore.mapWidth == 3) {
                body = GameCore.labels[35] + ".\n" + GameCore.labels[10];
                leftSoftKey = 2;
                rightSoftKey = 3;
                bodyLabel = 33;
              }
              if (GameCore.mapWidth == 5) {
                rightSoftKey = -1;
                leftSoftKey = 5;
                bodyLabel = 34;
                body = "";
              }
              drawMessage(g, body, bodyLabel, leftSoftKey, rightSoftKey);
              if (GameCore.mapWidth == 5) {
                drawMenuPanel(g);
              }
            }
          }
        }
        if (GameCore.mapWidth == 9) {
          if (dialogType == 0) {
            // The dialog box reaches half the border width above dialogRect.y so its frame sits
            // outside the text clip area.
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
          if (!paused) {
            GameCore.drawSoftKeys(5, -1, g);
            if (messageBox.canScroll(2)) {
              GameCore.drawSoftKeys(-1, 4, g);
            }
          }
        }
        // The pause panel is centred; the one pixel white rectangle around it forms its frame.
        if (paused) {
          if (currentMenu == 0) {
            GameCore.renderer.drawRectOrAlpha(g, ((GameCore.screenWidth - contentWidth) >> 1) - 1, ((GameCore.screenHeight - contentHeight) >> 1) - 1, contentWidth + 2, contentHeight + 2, -1, true);
            if (GameCore.introDone) {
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
    // Game keys stay locked for as long as the pause menu is up.
    GameCore.keyLocked = paused;
    // render in game keys only when not in menu
    if (!s.visible && !paused) {
      SoftKeys.render(g);
    }
    GameCore.renderer.render(g);
  }

  // health and energy bars
  public void drawHud(Graphics g) {
    GameCore.setFontAndColor(GameCore.painter, 1, -1);
    short health = (short) s.world.state.health;
    // keep a visible bar while the player is still alive
    if (health > 0 && hpBarWidth * health / 140 == 0) {
      health = (short) (140 / hpBarWidth + 1);
      s.world.state.health = health;
    }
    // Health and energy are out of 140; for example health 70 on a 128 pixel bar gives 64 pixels,
    // plus 4 for the bar cap, so 68.
    int hpWidth = (short) (health * hpBarWidth / 140);
    short energyWidth = (short) (s.world.state.energy * secondBarWidth / 140);
    if (hpWidth > 0) {
      hpWidth += 4;
      hpWidth = (short) hpWidth;
    }
    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    GameCore.renderer.drawImage(g, GameCore.bodyImage, 0, 0, 0, 0, GameCore.bodyImage.width, GameCore.bodyImage.height, 0, 1);
    // Each bar is drawn as three stripes of barHeight / barDivisor pixels; with barHeight 3 and
    // divisor 3 each stripe is one pixel tall.
    GameCore.renderer.drawRectOrAlpha(g, hpBarX, hpBarY, hpWidth, barHeight / barDivisor, -3073020, true);
    GameCore.renderer.drawRectOrAlpha(g, hpBarX, barHeight / barDivisor + hpBarY, hpWidth, barHeight / barDivisor, -38577, true);
    GameCore.renderer.drawRectOrAlpha(g, hpBarX, (barHeight << 1) / barDivisor + hpBarY, hpWidth, barHeight / barDivisor, -3073020, true);
    GameCore.renderer.drawRectOrAlpha(g, secondBarX, secondBarY, energyWidth, barHeight / barDivisor, -16726785, true);
    GameCore.renderer.drawRectOrAlpha(g, secondBarX, barHeight / barDivisor + secondBarY, energyWidth, barHeight / barDivisor, -10560513, true);
    GameCore.renderer.drawRectOrAlpha(g, secondBarX, (barHeight << 1) / barDivisor + secondBarY, energyWidth, barHeight / barDivisor, -16726785, true);
    if (GameCore.mapWidth != 9 && s.scene.actors[0].hasKey && s.scene.actors[0].lives == 1) {
      // The charge gauge is full at 40 charge in modes 5, 7 and 9 and at 140 in all other modes.
      int maxCharge = GameCore.menuMode == 5 || GameCore.menuMode == 7 || GameCore.menuMode == 9 ? 40 : 140;
      short chargeWidth = (short) (s.scene.actors[0].score * gaugeWidth / maxCharge);
      GameCore.renderer.drawRectOrAlpha(g, gaugeX - 1, gaugeY, gaugeWidth + 1, barHeight, -6710887, false);
      GameCore.renderer.drawRectOrAlpha(g, gaugeX, gaugeY + 1, gaugeWidth, barHeight - 1, -13421773, true);
      GameCore.renderer.drawRectOrAlpha(g, gaugeX, gaugeY + 1, chargeWidth, barHeight - 1, -3073020, true);
    }
    // Lives are shown one higher than the stored count, so 0 stored lives reads "x 1".
    GameCore.painter.drawBytes(g, levelTextX, hpBarY - 2, ("x " + (PlayerController.lives + 1)).getBytes(), 0, 8);
  }

  /**
   * Arrows show only toward the sides the map view can still scroll to; each is a quarter of one
   * arrow image.
   */
  public void drawScrollArrows(Graphics g) {
    int halfSize = arrowImage.width >> 1;
    if (GameCore.scrollOffsetX > 0) {
      int drawX = 0;
      int drawY = (GameCore.screenHeight - halfSize) >> 1;
      GameCore.renderer.drawImage(g, arrowImage, drawX, drawY, halfSize, 0, halfSize, halfSize, 0, 1);
    }
    if (GameCore.scrollOffsetX < TileMap2.mapWidth - GameCore.screenWidth) {
      int drawX = GameCore.screenWidth - halfSize;
      int drawY = (GameCore.screenHeight - halfSize) >> 1;
      GameCore.renderer.drawImage(g, arrowImage, drawX, drawY, 0, halfSize, halfSize, halfSize, 0, 1);
    }
    if (GameCore.scrollOffsetY > 0) {
      int drawX = (GameCore.screenWidth - halfSize) >> 1;
      int drawY = 0;
      GameCore.renderer.drawImage(g, arrowImage, drawX, drawY, 0, 0, halfSize, halfSize, 0, 1);
    }
    if (GameCore.scrollOffsetY < TileMap2.mapHeight - GameCore.screenHeight) {
      int drawX = (GameCore.screenWidth - halfSize) >> 1;
      int drawY = GameCore.screenHeight - halfSize;
      GameCore.renderer.drawImage(g, arrowImage, drawX, drawY, halfSize, halfSize, halfSize, halfSize, 0, 1);
    }
  }

  public void drawMenuPanel(Graphics g) {
    GameCore.renderer.fill(g, -16777216);
    GameCore.renderer.drawImage(g, GameCore.titleImage, (GameCore.screenWidth - GameCore.titleImage.width) >> 1, 0, 0, 0, GameCore.titleImage.width, GameCore.titleImage.height, 0, 1);
    GameCore.setFontAndColor(GameCore.painter, 0, -1);
    GameCore.painter.drawString(g, 0, (GameCore.titleImage.height - GameCore.iconSize) >> 1, GameCore.labels[34], 0, 32);
    GameCore.renderer.drawImage(g, menuSprite, (GameCore.screenWidth >> 1) - menuMetrics[0][2], menuTop, menuMetrics[0][0], menuMetrics[0][1], menuMetrics[0][2], menuMetrics[0][3], 0, 1);
    GameCore.renderer.drawImage(g, menuSprite, GameCore.screenWidth >> 1, menuTop, menuMetrics[0][0], menuMetrics[0][1], menuMetrics[0][2], menuMetrics[0][3], 2, 1);

    // Unlocked levels other than the current one are drawn; the last slot appears only once all 9
    // are unlocked.
    for (byte idx = 0; idx < GameCore.unlockedLevel; idx++) {
      if (idx != GameCore.menuMode) {
        GameCore.renderer.drawImage(
            g,
            menuSprite,
            menuItemPositions[idx][0],
            menuItemPositions[idx][1],
            menuMetrics[menuItemPositions[idx][2]][0],
            menuMetrics[menuItemPositions[idx][2]][1],
            menuMetrics[menuItemPositions[idx][2]][2],
            menuMetrics[menuItemPositions[idx][2]][3],
            menuItemPositions[idx][3], 1);
      }
    }
    if (GameCore.unlockedLevel == 9) {
      GameCore.renderer.drawImage(
          g,
          menuSprite,
          menuItemPositions[9][0],
          menuItemPositions[9][1],
          menuMetrics[menuItemPositions[9][2]][0],
          menuMetrics[menuItemPositions[9][2]][1],
          menuMetrics[menuItemPositions[9][2]][2],
          menuMetrics[menuItemPositions[9][2]][3],
          menuItemPositions[9][3], 1);
    }
    if (GameCore.menuMode == 9) {
      // blinking highlight
      if (animFrame % 2 == 0) {
        GameCore.renderer.drawImage(g, menuSprite, (GameCore.screenWidth >> 1) - menuMetrics[5][2], ((menuMetrics[0][3] - menuMetrics[5][3]) >> 1) + menuTop, menuMetrics[5][0], menuMetrics[5][1], menuMetrics[5][2], menuMetrics[5][3], 0, 1);
        GameCore.renderer.drawImage(g, menuSprite, GameCore.screenWidth >> 1, ((menuMetrics[0][3] - menuMetrics[5][3]) >> 1) + menuTop, menuMetrics[5][0], menuMetrics[5][1], menuMetrics[5][2], menuMetrics[5][3], 2, 1);
      }
      if (animFrame++ == 2) {
        animFrame = 0;
      }
    } else if (GameCore.menuMode < 9) {
      if (animFrame % 3 < 2) {
        GameCore.renderer.drawImage(
            g, menuSprite,
            menuItemPositions[GameCore.menuMode][0],
            menuItemPositions[GameCore.menuMode][1],
            menuMetrics[menuItemPositions[GameCore.menuMode][2]][0],
            menuMetrics[menuItemPositions[GameCore.menuMode][2]][1],
            menuMetrics[menuItemPositions[GameCore.menuMode][2]][2],
            menuMetrics[menuItemPositions[GameCore.menuMode][2]][3],
            menuItemPositions[GameCore.menuMode][3], 1);
      }
      if (animFrame++ == 3) {
        animFrame = 0;
      }
    }
    GameCore.setFontAndColor(GameCore.painter, 1, -1);
    String fischetta = (GameCore.menuMode + 1) + "/" + 10 + " " + GameCore.labels[130];
    if (GameCore.menuMode == 9) {
      fischetta = "All " + GameCore.labels[130];
    }
    // A label wider than the screen is broken onto two lines; the label is typed in one character
    // per frame.
    if (GameCore.painter.measureText(fischetta.getBytes(StandardCharsets.ISO_8859_1), 1) >= GameCore.screenWidth) {
      // too wide: break the label into two lines
      String wrapped = (GameCore.menuMode + 1) + "/" + 10 + " \n" + GameCore.labels[130];
      if (GameCore.menuMode == 9) {
        wrapped = "All \n" + GameCore.labels[130];
      }
      if (typedCharCount < wrapped.length()) {
        wrapped = wrapped.substring(0, typedCharCount);
        typedCharCount++;
      }
      GameCore.painter.drawString(g, 0, GameCore.screenHeight - GameCore.iconSize - GameCore.textRowHeight - gap, wrapped, 0, 32);
    } else {
      int x = (GameCore.screenWidth - GameCore.painter.measureText(fischetta.getBytes(StandardCharsets.ISO_8859_1), 1)) >> 1;
      if (typedCharCount < fischetta.length()) {
        String substring = fischetta.substring(0, typedCharCount);
        fischetta = substring + "|";
        typedCharCount++;
      }
      GameCore.painter.drawString(g, x, GameCore.screenHeight - GameCore.iconSize - GameCore.textRowHeight - gap, fischetta, 0, 8);
    }
    GameCore.drawSoftKeys(5, -1, g);
  }

  // closing black bars before a message panel
  public void drawIntroBars(Graphics g) {
    // Each call grows both bars by one step of (screenHeight / 2) / 8 pixels; once mapHeight
    // passes 10 the bars cover the screen and sideFlag is set, so the step after that is skipped.
    if (!GameCore.sideFlag) {
      // The level select layout is prepared here so it is ready when the panel for mode 5 opens.
      prepareMenuLayout();
      int barSize = (GameCore.screenHeight >> 1) / 8;
      GameCore.renderer.drawRectOrAlpha(g, 0, 0, GameCore.screenWidth, GameCore.mapHeight * barSize + 0, -16777216, true);
      GameCore.renderer.drawRectOrAlpha(g, 0, GameCore.screenHeight - GameCore.mapHeight * barSize, GameCore.screenWidth, GameCore.mapHeight * barSize + 0, -16777216, true);
      if (GameCore.mapHeight > 10) {
        GameCore.sideFlag = true;
      }
      GameCore.mapHeight++;
    }
  }

  // player reached the level exit
  public void triggerEncounter(Graphics g) {
    // The exit only fires while the player is in state 0 or 1 and overlaps the exit bounds.
    if ((s.world.state.animation == 0 || s.world.state.animation == 1) && GameCore.intersects(s.world.state.bounds, s.rectB)) {
      PlayerController.weakened = false;
      PlayerController.invulnerable = false;
      s.point = s.world.animations.getOffset(s.world.state.animation, s.world.state.frame, 21, 0, s.world.state.mirrored);
      s.moveCursorTo(21, 0, s.point);
      // Finishing the highest unlocked level unlocks the next one, up to 9; progress is saved only
      // when the unlock count is above the last saved level.
      if (GameCore.unlockedLevel < 9 && GameCore.menuMode >= GameCore.unlockedLevel) {
        GameCore.unlockedLevel = (byte) (GameCore.menuMode + 1);
      }
      if (GameScreen2.getInstance().savedLevel < GameCore.unlockedLevel) {
        GameScreen2.getInstance().saveData();
      }
    }
  }

  @Override
  protected void onTimer(int key) {
    // While paused a select (21, which a row tap sends after setting the shared cursor position)
    // takes that position plus the first visible index as the row, before the key is handled.
    if (paused && key == 21) {
      menuPanel.rows[currentMenu].selected = GameScreen2.cursorIndex + menuPanel.visibleIndexes[0];
    }
    if (paused) {
      // pause menu navigation
      switch (key) {
        case 1:
        case 18:
          // Menus 1 and 3 are full-screen message pages with no item list, so up and down do
          // nothing there.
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
            // Item types 24 and 25 toggle sound and swap the menu entry to the other state; 26
            // resumes play and drops every held key so no input survives the pause.
            switch (menuPanel.items[menuPanel.rows[currentMenu].selected].labelIndex) {
              case 24:
                s.titleY = 25;
                GameCore.menuOpen = false;
                GameScreen2.instance2.hideMenu();
                break;
              case 25:
                s.titleY = 24;
                GameCore.menuOpen = true;
                GameScreen2.instance2.hideMenu();
                GameScreen2.instance2.setMenuKey((byte) 1);
                break;
              case 26:
                // resume the game
                s.world.leftHeld = false;
                s.world.rightHeld = false;
                s.world.attacking = false;
                s.world.jumping = false;
                s.world.actionQueued = false;
                s.world.crouching = false;
                paused = false;
                GameCore.timer.reset();
                break;
              default:
                break;
            }
          } else if (currentMenu == 3) {
            // Key 21 is handled here, so these early breaks always fire and menus 1 and 3 are left
            // only through key 27 below.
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
            s.visible = true;
            GameCore.pageIndex = 1;
            setActive(false);
            if (GameCore.active) {
              s.logoImage = new BitmapHolder();
              s.logoImage.load(5121, null);
            }
          }
          // After a selection the menu may open a linked sub-menu; it is rebuilt only when that
          // sub-menu differs from the current one.
          if (menuPanel.hasSubIcon(currentMenu)) {
            int subIcon = menuPanel.getSubIconId(currentMenu);
            showMenu(subIcon, subIcon != currentMenu);
          }
          ResourceStore.clearCache();
          break;
        case 27:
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
            s.visible = true;
            GameCore.pageIndex = 1;
            setActive(false);
            if (GameCore.active) {
              s.logoImage = new BitmapHolder();
              s.logoImage.load(5121, null);
            }
          }
          break;
        case 29:
          if (menuPanel.hasRowIcon(currentMenu)) {
            showMenu(menuPanel.getRowIcon(currentMenu), false);
          }
          ResourceStore.clearCache();
          break;
        default:
          break;
      }
    } else if (GameCore.mapWidth == 8 && !s.visible) {
      introScene.onTimer(key);
    } else {
      switch (key) {
        case 1:
        case 18:
          if (s.cursor != null) {
            // In the map view the up and down keys set the scroll flags that onDraw reads; in play
            // they are ignored on the sequence screen, when dead, or during a transition.
            if (GameCore.mapWidth == 1) {
              s.world.attacking = true;
              s.world.jumping = false;
              break;
            }
            if (GameCore.mapWidth != 6 && s.world.state.health > 0 && !GameCore.transitioning) {
              s.world.attacking = true;
              s.world.jumping = false;
            }
          }
          break;
        case 2:
        case 20:
          if (s.cursor != null) {
            if (GameCore.mapWidth == 1) {
              s.world.leftHeld = true;
            } else if (GameCore.mapWidth != 6 && s.world.state.health > 0 && !GameCore.transitioning) {
              s.world.leftHeld = true;
            }
          }
          if (GameCore.mapWidth == 7) {
            // level select: previous level, wrapping to the last unlocked one
            if (menuPanel.rows[currentMenu].selected == 0) {
              if (!TemplateMIDlet.cheatActive) {
                menuPanel.rows[currentMenu].selected = GameCore.unlockedLevel;
              }
            } else {
              menuPanel.prevOption(currentMenu);
            }
            menuPanel.footerImage = new BitmapHolder();
            menuPanel.footerImage.load(menuPanel.colorTable[menuPanel.rows[currentMenu].selected], null);
          }
          break;
        case 3:
          if (TemplateMIDlet.cheatActive) {
            GameCore.unlockedLevel = 9;
          }
          break;
        case 5:
        case 22:
          if (s.cursor != null) {
            if (GameCore.mapWidth == 1) {
              s.world.rightHeld = true;
            } else if (GameCore.mapWidth != 6 && s.world.state.health > 0 && !GameCore.transitioning) {
              s.world.rightHeld = true;
            }
          }
          if (GameCore.mapWidth == 7) {
            // level select: next level, wrapping to the first one
            if (menuPanel.rows[currentMenu].selected == GameCore.unlockedLevel) {
              menuPanel.rows[currentMenu].selected = 0;
            } else {
              menuPanel.nextOption(currentMenu);
            }
            menuPanel.footerImage = new BitmapHolder();
            menuPanel.footerImage.load(menuPanel.colorTable[menuPanel.rows[currentMenu].selected], null);
          }
          break;
        case 6:
        case 24:
          if (s.cursor != null) {
            if (GameCore.mapWidth == 1) {
              s.world.attacking = false;
              s.world.jumping = true;
              break;
            }
            if (GameCore.mapWidth != 6 && s.world.state.health > 0 && !GameCore.transitioning) {
              s.world.attacking = false;
              s.world.jumping = true;
            }
          }
          break;
        case 10:
          if (TemplateMIDlet.cheatActive) {
            GameCore.unlockedLevel = 9;
          }
          break;
        case 16:
          // Key 16 toggles the weakened flag: it can always be switched off, but only switched on
          // while the player has energy and health, and never in states 21 or 11.
          if (GameCore.mapWidth == 0 && s.world.state.animation != 21 && s.world.state.animation != 11) {
            if (PlayerController.weakened) {
              PlayerController.weakened = false;
              break;
            }
            if (s.world.state.energy > 0 && s.world.state.health > 0) {
              PlayerController.weakened = true;
            }
          }
          break;
        case 17:
          if (GameCore.mapWidth == 0 && s.world.state.health > 0 && !GameCore.transitioning
              && (s.world.state.animation == 1 || s.world.state.animation == 0)) {
            PlayerController.onEdge = false;
            s.world.state.facing = 1;
            s.world.state.mirrored = true;
            s.point = s.world.animations.getOffset(s.world.state.animation, s.world.state.frame, 4, 0, s.world.state.mirrored);
            s.moveCursorTo(4, 0, s.point);
          }
          break;
        case 19:
          if (!GameCore.transitioning && GameCore.mapWidth == 0 && s.world.state.health > 0
              && (s.world.state.animation == 1 || s.world.state.animation == 0)) {
            PlayerController.onEdge = false;
            s.world.state.facing = 0;
            s.world.state.mirrored = false;
            s.point = s.world.animations.getOffset(s.world.state.animation, s.world.state.frame, 4, 0, s.world.state.mirrored);
            s.moveCursorTo(4, 0, s.point);
          }
          break;
        case 21:
          // The first confirm after loading ends the loading screen and frees its icon; it does
          // not reach the player.
          if (s.visible && s.enabled) {
            // loading finished: start playing
            s.visible = false;
            s.enabled = false;
            if (GameCore.active) {
              s.logoImage.destroy();
            }
            ResourceStore.clearCache();
            break;
          }
          if (GameCore.mapWidth == 0) {
            // In state 0 the action waits until the cursor is no longer busy; states 13, 14, 15,
            // 17 and 18 play animation 16 instead of queueing an action.
            if ((s.world.state.animation == 0 ? !s.cursor.checkMatch() : true) && s.world.state.health > 0) {
              if (s.world.state.animation != 14 && s.world.state.animation != 15 && s.world.state.animation != 13
                  && s.world.state.animation != 18 && s.world.state.animation != 17) {
                if (!GameCore.transitioning) {
                  if (s.hud != null) {
                    s.world.actionQueued = true;
                    break;
                  }
                  s.world.actionQueued = true;
                }
                break;
              }
              s.point = s.world.animations.getOffset(s.world.state.animation, s.world.state.frame, 16, 0, s.world.state.mirrored);
              s.moveCursorTo(16, 0, s.point);
            }
            break;
          }
          advanceState();
          break;
        case 27:
          if (GameCore.mapWidth == 0) {
            paused = true;
            showMenu(0, true);
            ResourceStore.clearCache();
            break;
          }
          if (GameCore.mapWidth == 3 && GameCore.sideFlag) {
            // restart the level
            paused = false;
            GameCore.state = 0;
            s.visible = true;
            GameCore.pageIndex = 1;
            setActive(false);
            if (GameCore.active) {
              s.logoImage = new BitmapHolder();
              s.logoImage.load(5121, null);
            }
            ResourceStore.clearCache();
            break;
          }
          advanceState();
          break;
        case 29:
          // Key 29 enters the free map view and keeps the camera so that leaving the view restores
          // it.
          if (GameCore.mapWidth == 0) {
            GameCore.mapWidth = 1;
            savedCameraX = GameCore.scrollOffsetX;
            savedCameraY = GameCore.scrollOffsetY;
            break;
          }
          handleOtherKey(key);
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void onKeyPressed(int code) {
    // Releasing a key clears its held flag; the checks guard against releases that arrive while no
    // level is loaded.
    switch (code) {
      case 1:
      case 18:
        if (s.world != null) {
          s.world.attacking = false;
        }
        break;
      case 2:
      case 20:
        if (s.world != null) {
          s.world.leftHeld = false;
        }
        break;
      case 5:
      case 22:
        if (s.world != null) {
          s.world.rightHeld = false;
        }
        break;
      case 6:
      case 24:
        if (s.world != null) {
          s.world.jumping = false;
        }
        break;
      case 21:
        if (s.world != null) {
          s.world.actionQueued = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Sets the horizontal camera offset, clamped to 0 .. mapWidth - screenWidth; hitting either
   * bound resets scrollSpeed to 10 so the next catch-up starts slow.
   */
  public void setCameraX(int scrollX) {
    GameCore.scrollOffsetX = scrollX;
    // Comparing the absolute value means a large negative offset is also forced to the right bound
    // rather than to 0.
    if (Math.abs(GameCore.scrollOffsetX) > TileMap2.mapWidth - GameCore.screenWidth) {
      GameCore.scrollOffsetX = TileMap2.mapWidth - GameCore.screenWidth;
      scrollSpeed = 10;
    }
    if (GameCore.scrollOffsetX < 0) {
      GameCore.scrollOffsetX = 0;
      scrollSpeed = 10;
    }
  }

}
