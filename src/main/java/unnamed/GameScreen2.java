package unnamed;

import main.TemplateMIDlet;

/**
 * Full-screen canvas that hosts the three engine slots, runs the stepped loading screen and turns
 * touch and soft-key input into engine flags.
 */
public class GameScreen2 extends GameCanvas {

	public static GameScreen2 instance2;
	public GameCore state2;

	public SoftKeys[] buttons;
	public static int slotWidth = 240;
	public static int slotHeight = 20;
	public static int slotX = 0;
	public static int cursorIndex;
	
	int introProgress;
	public byte savedLevel;
	Settings introTimer;
	public boolean wide;
	public boolean wideLayout;

	byte lastEvent;
	public static boolean inputEnabled = false;
	public static int touchX, touchY, pressState;
	public static int pressedIndex = -1;
	public static String message = "";
	public SlotManager engine;
	
	public static int[] slotY;
	
	/**
	 * introDone starts true so the first paint calls init() and steps through loading from
	 * Game.state 0.
	 */
	public GameScreen2(AppMidlet midlet) {
		super(midlet);
		instance2 = this;
		inputEnabled = false;
		introDone = true;
		GameCore.state = 0;
		resetPending = false;
	}

	public static GameScreen2 getInstance() {
		return instance2;
	}

	@Override
	public void setState(int state) {
		if (state == 0) {
			setFullScreenMode(true);
			GameCore.state = (byte) 0;
			GameCore.screenWidth = getWidth();
			GameCore.screenHeight = getHeight();
			
		} else if (state == 1) {
				// Both labels are blanked so a label left over from before the pause is not drawn
				// on return.
				SoftKeys.selectedLabel = SoftKeys.pressedLabel = "";
				if (menu != null) {
					menu.stop(-1);
					menu.setEnabled(false);
				}
				// The engine is only suspended once loading is over and state2 is not shown.
				if (!introDone && !state2.visible) {
					engine.suspend();
				}
				if (wasSuspended && !introDone && !state2.visible) {
					suspended = true;
					if ((engine.getCurrentSlot() == 1 && GameCore.overlayMode != 7) || ((engine.getCurrentSlot() == 0) && SplashScene.state == 2))
						suspended = false;
				}
		} else if (state == 2) {
			SoftKeys.selectedLabel = SoftKeys.pressedLabel = "";
			// Resumes only if the player has not been left at the suspended screen, which waits
			// for the centre key instead.
			if (!suspended && !introDone && !state2.visible) {
				engine.resume();
			}
		} else if (state == 5) {
			if (menu != null) {
				menu.setEnabled(true);
			}
			updateMenuState();
		} else if (state == 3) {
			if (menu != null) {
				menu.stop(-1);
				menu.setEnabled(false);
			}
		} 
		super.setState(state);
	}
	/**
	 * Builds the menu if needed, then opens item 0 only for the slot screens listed below, and
	 * never while suspended or with Game.menuOpen false.
	 */
	private void updateMenuState() {
		initMenu();
		if (!GameCore.menuOpen || suspended) {
			return;
		}
		if (engine.getCurrentSlot() == 0
				&& (SplashScene.state == 4||SplashScene.state == 2)) {
			setMenuKey((byte) 0);
		}
		if (engine.getCurrentSlot() == 2
				&& (GameScreen3.currentScreen == 0||GameScreen3.currentScreen == 6)) {
			setMenuKey((byte) 0);
		}
		if (engine.getCurrentSlot() == 1
				&& GameCore.overlayMode == 7) {
			setMenuKey((byte) 0);
		}
	}
	public void setPressed(int index) {
    	pressedIndex = index;
    }
	/**
	 * Fills any of the eight items that are missing, so repeat calls keep items already set.
	 */
	public void initMenu() {
		if (menu == null) {
			menu = new SoundPlayer(this, 8);
		}
		if (!menu.hasItem(0)) {
			menu.setItem(0, 12292, -1, 1);
		}
		if (!menu.hasItem(1)) {
			menu.setItem(1, 12294, 1, 1);
		}
		if (!menu.hasItem(2)) {
			menu.setItem(2, 12288, 1, 1);
		}
		if (!menu.hasItem(3)) {
			menu.setItem(3, 12291, 1, 1);
		}
		if (!menu.hasItem(4)) {
			menu.setItem(4, 12295, 1, 1);
		}
		if (!menu.hasItem(5)) {
			menu.setItem(5, 12293, 1, 1);
		}
		if (!menu.hasItem(6)) {
			menu.setItem(6, 12290, 1, 1);
		}
		if (!menu.hasItem(7)) {
			menu.setItem(7, 12289, 1, 1);
		}
		ResourceStore.clearCache();
	}
	public void hideMenu() {
		if (menu != null) {
			menu.stop(-1);
			menu.setEnabled(false);
		}
	}
	/**
	 * Calls initMenu() again if item 0 is missing even when menu exists, so show(0) always has an
	 * item.
	 */
	public void setMenuKey(byte key) {
		if (!GameCore.menuOpen) {
			return;
		}
		if (menu == null) {
			initMenu();
		}
		if (!menu.hasItem(0)) {
			initMenu();
		}
		if (!menu.isShowing(0)) {
			menu.setEnabled(true);
			menu.show(0, key);
		}
	}
	/**
	 * The record holds one byte, Game.flagAg; a failed write is dropped and the in-memory value
	 * stays as it was.
	 */
	public void saveData() {
		try {
			outputPos = 0;
			outputBuffer = new byte[1];
			writeOutputByte(GameCore.unlockedLevel);
			writePersistedData(143, outputBuffer);
		} catch (Exception e) {
		}
	}

	/**
	 * A missing record (null) leaves Game.flagAg unchanged; read errors are dropped.
	 */
	public void loadData() {
		try {
			inputBuffer = readPersistedData(143);
			inputPos = 0;
			if (inputBuffer != null) {
				GameCore.unlockedLevel = readByte();
			}
		} catch (Exception e) {
		}
	}

	public void resetData() {
		GameCore.unlockedLevel = (byte) 0;
		saveData();
	}

	/**
	 * Handles keys queued this frame; the else-if chain lets at most one button set a flag per
	 * call, with button 4 checked last.
	 */
	public void checkPointerPressed() {
		if (paused2) return;
		int i = 0;
		int n = 0;
		// Button i maps to key code -(i + 1), matching the codes given to buttons in init();
		// button 0 gives -1.
		if (GameScreen.currentMenu != 2 && isKeyQueued((byte) (0 - (0 + 1))) && buttons[0].focusable) {
			n = 1;
			i = 0;
		} else if (GameScreen.currentMenu != 2 && isKeyQueued((byte) (0 - (1 + 1))) && buttons[1].focusable) {
			// The same button sends 16 or 6 depending on SoftKeys.mode, pause and map width, and
			// checkKeyPressed() must clear the same number.
			if (SoftKeys.mode == 1 && !GameScreen.paused && GameCore.overlayMode!=1) {
				n = 16;
			} else {
				n = 6;
			}
			i = 1;
		}else if (isKeyQueued((byte) (0 - (2 + 1))) && buttons[2].focusable) {
			n = 2;
			i = 2;
		}else if (isKeyQueued((byte) (0 - (3 + 1))) && buttons[3].focusable) {
			n = 5;
			i = 3;
		}else if (isKeyQueued((byte) (0 - (5 + 1))) && buttons[5].focusable) {
			n = 27;
			System.out.println("checkPointerPressed.....");
			i = 5;
			pointerFlag=true;
		}else if (isKeyQueued((byte) (0 - (6 + 1))) && buttons[6].focusable) {
			n = 29;
			i = 6;
		}else if (isKeyQueued((byte) (0 - (7 + 1))) && buttons[7].focusable) {
			n = 17;
			i = 7;
		}else if (isKeyQueued((byte) (0 - (8 + 1))) && buttons[8].focusable) {
			n = 19;
			i = 8;
		}else if (isKeyQueued((byte) (0 - (4 + 1))) && buttons[4].focusable && !GameCore.keyLocked) {
			
			// A pending reset restarts the loading sequence on paint before any other action.
			if (resetPending) {
				introDone = false;
				resetPending = false;
			}
			// When suspended, the centre key only resumes and returns without setting a flag.
			if (suspended) {
				suspended = false;
				engine.resume();
				updateMenuState();
				return;
			}
			n = 21;
			i = 4;
		}
		if (n != 0) {
			setPressed(i);
			engine.setFlag(n);
		}
		// Drops one queued event so the same entry is not handled again next frame.
		if (InputQueue.getCount() >= 1) {
			InputQueue.noop((byte) -1);
		}
	}

	/**
	 * Clears engine flags for pressed keys; unlike checkPointerPressed() every branch runs, so
	 * several flags can clear in one call.
	 */
	public void checkKeyPressed() {
		if (paused2) return;
		int i = 0;
		// The direction branches also fire from state2.world attacking/jumping/leftHeld/rightHeld when the key is
		// not latched.
		if (isKeyPressed((byte) (0 - (0 + 1))) && buttons[0].focusable || (!isKeyLatched((byte) (0 - (0 + 1))) && state2.world != null && state2.world.attacking)) {
			i = 0;
			setPressed(i);
			int n = 1;
			engine.clearFlag(n);
		}
		if (isKeyPressed((byte) (0 - (1 + 1))) && buttons[1].focusable || (!isKeyLatched((byte) (0 - (1 + 1))) && state2.world != null && state2.world.jumping)) {
			
			int n;
			if (SoftKeys.mode == 1 && !GameScreen.paused && GameCore.overlayMode!=1) {
				n = 16;
			} else {
				n = 6;
			}
			i = 1;
			setPressed(i);
			engine.clearFlag(n);
		}if (isKeyPressed((byte) (0 - (2 + 1))) && buttons[2].focusable || (!isKeyLatched((byte) (0 - (2 + 1))) && state2.world != null && state2.world.leftHeld)) {
			i = 2;
			setPressed(i);
			int n = 2;
			engine.clearFlag(n);
		}if (isKeyPressed((byte) (0 - (3 + 1))) && buttons[3].focusable || (!isKeyLatched((byte) (0 - (3 + 1))) && state2.world != null && state2.world.rightHeld)) {
			i = 3;
			setPressed(i);
			int n = 5;
			engine.clearFlag(n);
		}if (isKeyPressed((byte) (0 - (5 + 1))) && buttons[5].focusable ) {
			i = 5;
			setPressed(i);
			int n = 27;
			engine.clearFlag(n);
			
		}if (isKeyPressed((byte) (0 - (6 + 1))) && buttons[6].focusable ) {
			i = 6;
			setPressed(i);
			int n = 29;
			engine.clearFlag(n);
		}if (isKeyPressed((byte) (0 - (7 + 1))) && buttons[7].focusable ) {
			i = 7;
			setPressed(i);
			int n = 17;
			engine.clearFlag(n);
			
		}if (isKeyPressed((byte) (0 - (8 + 1))) && buttons[8].focusable ) {
			i = 8;
			setPressed(i);
			int n = 19;
			engine.clearFlag(n);
			
		}if (isKeyPressed((byte) (0 - (4 + 1))) && buttons[4].focusable) {
			i = 4;
			setPressed(i);
			int n = 21;
			engine.clearFlag(n);
		}
		if (InputQueue.getCount() >= 1) {
			InputQueue.noop((byte) -1);
		}
	}

	@Override
	public void updateGame() {
		if (!running) {
			return;
		}
		// Any width other than 320 selects the wide layout.
		if (320 != getWidth()) {
			this.wide = true;
			wideLayout=true;
		} else {
			this.wide = false;
			wideLayout=false;
		}
		
		try {
			// Sleeps 1 ms so other threads get time each frame; an interrupt is dropped.
			getThread().sleep(1);
		} catch (Exception e) {
		}
		if (state2.visible && !state2.enabled) {
			clearBuffers();
		} else {
			if (isKeyQueued((byte) 15)) {
				engine.setFlag(29);
			}
			swapBuffers();
			// Type 3 releases like type 2 and then also flushes and redraws the soft keys.
			if (InputQueue.poll()) {
				lastEvent = InputQueue.getCurrentId();
				switch (InputQueue.getCurrentType()) {
				case 1:
					touchX = InputQueue.getCurrentX();
					touchY = InputQueue.getCurrentY();
					handlePointerPressed(touchX, touchY);
					pressState = 0;
					break;
				case 2:
					touchX = InputQueue.getCurrentX();
					touchY = InputQueue.getCurrentY();
					handlePointerReleased(touchX, touchY);
					pressState = 0;
					break;
				case 3:
					touchX = InputQueue.getCurrentX();
					touchY = InputQueue.getCurrentY();
					handlePointerReleased(touchX, touchY);
					pressState = 0;
					SoftKeys.flushButtons();
					SoftKeys.drawButtons();
					break;
				default:
					break;
				}
			}
			checkPointerPressed();
			// Key flags are not cleared on map width 1, which is driven by the touch arrows in
			// handlePointerPressed().
			if (GameCore.overlayMode!=1) checkKeyPressed();
		}
	}

	/**
	 * Saves before exiting so Game.flagAg is kept.
	 */
	public void destroy() {
		running = false;
		saveData();
		TemplateMIDlet.getInstance().exitApp();
	}

	// Loading runs in steps: paint() calls this once per frame while advancing Game.state.
	public void init() {
		buttons = new SoftKeys[9];
		for (byte i = 0; i < buttons.length; ++i) {
			buttons[i] = new SoftKeys(this, (byte) 0, (byte) (0 - (i + 1)));
		}
		SoftKeys.mode = 0;
		if (wide) {
			SoftKeys.layout = SoftKeys.normalLayout;
		} else {
			SoftKeys.layout = SoftKeys.dimLayout;
		}
		GameCore.screenWidth = getWidth();
		GameCore.screenHeight = getHeight();
		GameCore.bannerX = (short) getViewHeight();
		GameCore.bannerY = (short) getViewWidth();
		// Game and SlotManager are created at step 4; later steps use them and would fail if
		// Game.state skipped past 4.
		if (GameCore.state == 4) {
			wasSuspended = false;
			suspended = false;
			state2 = new GameCore();
			engine = new SlotManager();
		}

		if (GameCore.state >= 5 && GameCore.state <= 9) {
			state2.onStateChanged();
		}

		if (GameCore.state == 10) {
			buttons = new SoftKeys[9];
			for (byte i = 0; i < buttons.length; ++i) {
				buttons[i] = new SoftKeys(this, (byte) 0, (byte) (0 - (i + 1)));
			}
			SoftKeys.mode = 0;
			if (wide) {
				SoftKeys.layout = SoftKeys.normalLayout;
			} else {
				SoftKeys.layout = SoftKeys.dimLayout;
			}
			SoftKeys.drawButtons();
			loadData();
			savedLevel = GameCore.unlockedLevel;
			// With the cheat on, the stored level is replaced by 9 in memory; it is only written
			// when saveData() runs.
			if (TemplateMIDlet.cheatActive) {
				GameCore.unlockedLevel = savedLevel = 9;
			}
		}
		if (GameCore.state == 11) {
			introTimer = new Settings();
			introTimer.muted = true;
			introTimer.paused = true;
			introTimer.delay = 70;
		}
		if (GameCore.state == 12) {
			// Three slots: 0 splash, then 2 and 1 filled at step 15.
			engine.init(3, state2);
			engine.setSlot(0, new SplashScene(), introTimer);
		}
		if (GameCore.state == 13) {
			introTimer.muted = true;
			introTimer.paused = true;
			introTimer.delay = 70;
		}
		byte currentState = GameCore.state;
		if (GameCore.state == 15) {
			engine.setSlot(2, new GameScreen3(), null);
			engine.setSlot(1, new GameScreen(), null);
		}
		if (GameCore.state == 16) {
			initMenu();
		}
		
		if (GameCore.state == 17) {
			// The last loading step marks slot 0 pending and sets the running flags so paint()
			// starts calling engine.update().
			engine.setPending(0, true);
			GameCore.focusIndex = 0;
			paused2 = false;
			running = true;
			ResourceStore.clearCache();
		}
	}
	/**
	 * True when (i, j) lies in the box at (k, l) of size i1 by j1; edges count as inside, so a
	 * width of 60 spans 61 pixels.
	 */
	public static boolean inRect(int i, int j, int k, int l, int i1, int j1 )  {
        return  !(i < k  || i > k  + i1  || j < l  || j > l  + j1);
    }
	private boolean inLargeHit(int i, int j, int k, int l)  {
        return  inRect(i, j, k, l, 60, 60);
    }
	private boolean inMediumHit(int i, int j, int k, int l)  {
		return  inRect(i, j, k, l, 40, 50);
    }
	private boolean inSlotHit(int i, int j, int no)  {
		// slotY must be set before any slot hit test, or this throws.
		return  inRect(i, j, slotX, slotY[no], slotWidth, slotHeight);
    }

	public void handlePointerPressed(int i, int j) {
		if (!inputEnabled) {
			return;
		}
		if (!GameScreen.paused && (GameCore.focusIndex == 2||GameCore.focusIndex == 0)) {
			if (GameCore.focusIndex == 0 && SplashScene.state == 4) {
				engine.setFlag(8);
			} else if (GameCore.overlayMode == 1) {
				if (inLargeHit(i, j, 0, (GameCore.screenHeight - GameScreen.arrowImage.getHeight()) / 2 - 20)) {
					engine.setFlag(2);
				} else
				if (inLargeHit(i, j, GameCore.screenWidth - GameScreen.arrowImage.getWidth() - 20, (GameCore.screenHeight - GameScreen.arrowImage.getHeight()) / 2 - 20)) {
					engine.setFlag(5);
				} else
				if (inMediumHit(i, j, (GameCore.screenWidth - GameScreen.arrowImage.getWidth()) / 2 - 20, 0)) {
					engine.setFlag(1);
				} else
				if (inMediumHit(i, j, (GameCore.screenWidth - GameScreen.arrowImage.getWidth()) / 2 - 20, GameCore.screenHeight - GameScreen.arrowImage.getHeight() - 20)) {
					engine.setFlag(6);
				}
			} else if (SplashScene.state == 2) {
				// A tap on any slot row moves the cursor to it and sends the select flag; a miss
				// sends nothing.
				for (int k1 = 0; k1 < slotY.length; k1++)
	               		if (inSlotHit(i, j, k1) )  
	            		   { cursorIndex=k1; engine.setFlag(21); return; } 
				return;
			} else if (GameScreen3.currentScreen == 0&&SplashScene.state != 3) {
				for (int k1 = 0; k1 < slotY.length; k1++)
                       if (inSlotHit(i,j,k1) )  { cursorIndex=k1;
                       engine.setFlag(27); return; } 
				return;
			} else if (GameScreen3.currentScreen == 2) {
				for (int k1 = 0; k1 < slotY.length; k1++)
                       if (inSlotHit(i,j,k1) )  { cursorIndex=k1;
                       engine.setFlag(27); return; } 
				return;
			}  else if (GameScreen3.currentScreen == 6) {
                if (inLargeHit(i, j, ItemMenu.hitLeft, ItemMenu.hitTop)) {
               		 // The cursor wraps over 0..9 in both directions, so 0 minus one gives 9 and 9
               		 // plus one gives 0.
               		 --cursorIndex;
               		if (cursorIndex < 0 )  cursorIndex=9;
                	engine.setFlag(2);
                   
                } else
                if (inLargeHit(i, j, ItemMenu.hitRight, ItemMenu.hitTop)) {
                	cursorIndex++;
                	if ( cursorIndex>9 )   cursorIndex=0;
                	engine.setFlag(5);
                    
                }
                else
                if (GameCore.state >= 25 && this.pointerFlag) { 
                	engine.setFlag(21);
             	  	// Resets Game.state so this tap fires only once after loading reached 25.
             	  	GameCore.state=0;
                  
                  } 
			} else if (GameScreen.paused) {
				if (GameCore.keyLocked) {
					for (int k1 = 0; k1 < slotY.length; k1++)
                       if (inSlotHit(i,j,k1) )  { cursorIndex=k1;
                       engine.setFlag(21); return; } 
					return;
				}
				if (GameScreen.currentMenu == 2) {
					// The two medium targets sit 45 pixels apart at the bottom: from screen centre
					// and 45 left of it, 60 above the bottom edge.
					if (inMediumHit(i, j, GameCore.screenWidth >> 1, GameCore.screenHeight - 60)) {
						engine.setFlag(6);
					} else if (inMediumHit(i, j, (GameCore.screenWidth >> 1) - 45, GameCore.screenHeight - 60)) {
						engine.setFlag(1);
					}
				}
			} else if (GameScreen3.currentScreen == 3||GameScreen3.currentScreen == 4) {	
				if (inMediumHit(i, j, GameCore.screenWidth >> 1, GameCore.screenHeight - 60)) {
					engine.setFlag(6);
				} else if (inMediumHit(i, j, (GameCore.screenWidth >> 1) - 45, GameCore.screenHeight - 60)) {
					engine.setFlag(1);
				}
			} 
		} else {
			if (GameCore.keyLocked && GameScreen.currentMenu!=2) {
				for (int k1 = 0; k1 < slotY.length; k1++)
                       if (inSlotHit(i,j,k1) )  { 
                       cursorIndex=k1;
                       engine.setFlag(21);
                       return;
                       } 
				return;
			}

			if (GameScreen.currentMenu == 2) {
				if (inMediumHit(i, j, GameCore.screenWidth >> 1, GameCore.screenHeight - 60)) {
					engine.setFlag(6);
				} else if (inMediumHit(i, j, (GameCore.screenWidth >> 1) - 45, GameCore.screenHeight - 60)) {
					engine.setFlag(1);
				}
			}
		}
	}

	public void handlePointerReleased(int j, int k) {
		if (!inputEnabled) {
			return;
		}
		// While Game.paused, flags 27 and 29 clear each other's codes, swapping the two soft keys.
		if (isKeyPressed((byte) 27)) {
			int l = 27;
			if (GameCore.paused) {
				l = 29;
			}
			engine.clearFlag(l);
		}
		if (isKeyPressed((byte) 29)) {
			int l = 29;
			if (GameCore.paused) {
				l = 27;
			}
			engine.clearFlag(l);
		}
		if (isKeyPressed((byte) 8)) {
			engine.clearFlag(8);
		}
		if (isKeyPressed((byte) 1)) {
			engine.clearFlag(1);
		}
		if (isKeyPressed((byte) 6)) {
			engine.clearFlag(6);
		}
		if (isKeyPressed((byte) 2)) {
			engine.clearFlag(2);
		}
		if (isKeyPressed((byte) 5)) {
			engine.clearFlag(5);
		}
	}

	boolean pointerFlag=false;
	@Override
	public void paint(Graphics g) {
		
		if (wide){
			
			if (SoftKeys.currentImage != null && GameCore.renderer != null && GameCore.screenRect != null) {
				SoftKeys.flushButtons();
				SoftKeys.currentImage = SoftKeys.normalImage;
				SoftKeys.layout = SoftKeys.normalLayout;
				GameCore.renderer.destroy();
				// The wide layout swaps height and width when building the viewport.
				GameCore.renderer = new Viewport(this.getHeight(), this.getWidth());
				SoftKeys.drawButtons();
		    	}
		}
		else {

			if (SoftKeys.currentImage != null && GameCore.renderer != null && GameCore.screenRect != null) {
				SoftKeys.currentImage = SoftKeys.dimImage;
				SoftKeys.layout = SoftKeys.dimLayout;
				GameCore.renderer.destroy();
				GameCore.renderer = new Viewport(this.getWidth(), this.getHeight());
			}
		
		}
		
		if (introDone) {
			init();
			g.setColor(0x0);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (GameCore.state < 100) {
				++GameCore.state;
			}
			// Loading bar percent: 25 steps reach 100, so step 5 gives 20 and values past 25 are
			// capped.
			introProgress = GameCore.state * 100 / 25;
			if (introProgress >= 100) {
				introProgress = 100;
			}
			g.setColor(0xffffff);
			int i = (GameCore.screenWidth / 100) * 100 + 4;
			int j = (GameCore.screenHeight / 100) + 5;
			int k = GameCore.screenHeight - j * 2 - 10;
			int width = GameCore.screenWidth;
			
			if (logoImage == null){
				logoImage = ResourceStore.getImage(5121);
            }
			
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			// Reveals the logo by clipping its height to the percent, so a 150-pixel logo at 50
			// shows 75 pixels.
			g.setClip(0, (GameCore.screenHeight - logoImage.getHeight())>>1, logoImage.getWidth(), introProgress * logoImage.getHeight() / 100);
			g.drawImage(logoImage, 0, (GameCore.screenHeight - logoImage.getHeight())>>1, 20);
			
			if (GameCore.state >= 25) {
				if (GameCore.useFallbackLang) {
					// With fallback language the prompt appears one step later, at state 26.
					if (GameCore.state > 25) {
						introDone = false;
						g.setColor(-1);
						drawText(g, "Tap OK",GameCore.screenWidth >> 1, k-10, 33);
						SoftKeys.render(g);
						GameCore.renderer.render(g);
					}
				} else {
					introDone = false;
					g.setColor(-1);
					drawText(g,"Tap OK",GameCore.screenWidth >> 1, k-10, 33);
					SoftKeys.render(g);
					GameCore.renderer.render(g);
				}
			}
		}

		// While suspended only the pause label is drawn and the engine is not updated.
		if (suspended) {
			GameCore.renderer.fill(g, 0xff000000);
			GameCore.setFontAndColor(GameCore.painter,0,0xFFFFFFFF);
			GameCore.painter.drawString(g, 0, (GameCore.screenHeight - GameCore.iconSize)>>1 , GameCore.labels[13], 0, 32);
			GameCore.renderer.render(g);
		} else if (running && !paused2 && !introDone ) {
			engine.update(g);
		}
	}

	boolean ready = true;
	private boolean running;
	private boolean paused2;
	private boolean wasSuspended;
	private boolean suspended;
	public Image logoImage;
	public SoundPlayer menu;
	boolean introDone;
	boolean resetPending;
}
