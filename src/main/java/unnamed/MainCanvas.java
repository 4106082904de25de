/*
 * Runs startup, input, sound and the saved level for the game canvas. While introDone is set, each
 * paint calls init() and then raises GameCore.state, so init builds GameCore, SlotManager, the
 * soft keys, the intro timer, the scenes and the sounds at fixed steps, and from step 25 a "Tap
 * OK" prompt ends loading. After that, paint hands drawing to engine.update, and updateGame takes
 * one queued pointer event per call, turning taps and soft-key presses into SlotManager flags that
 * are set on press and cleared on release. setState stops and restarts sound and the engine as the
 * canvas state changes, and the unlocked level is kept in persisted record 143.
 */
package unnamed;

import main.TemplateMIDlet;

public class MainCanvas extends GameCanvas {

	public static MainCanvas instance2;
	public GameCore game;

	public SoftKeys[] buttons;
	/**
	 * All slot rows share this x, width and height; only their tops differ, and those come from
	 * slotY.
	 */
	public static int slotWidth = 240;
	public static int slotHeight = 20;
	public static int slotX = 0;
	/**
	 * Set by slot taps to the tapped row, and moved through 0 to 9 by the arrows on menu screen 6.
	 */
	public static int cursorIndex;
	
	int introProgress;
	public byte savedLevel;
	/**
	 * Created at loading step 11 and handed to the SplashScene at step 12.
	 */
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
	 * GameCore.state 0.
	 */
	public MainCanvas(AppMidlet midlet) {
		super(midlet);
		instance2 = this;
		inputEnabled = false;
		introDone = true;
		GameCore.state = 0;
		resetPending = false;
	}

	public static MainCanvas getInstance() {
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
				SoftKeys.leftLabel = SoftKeys.rightLabel = "";
				if (sounds != null) {
					sounds.stop(-1);
					sounds.setEnabled(false);
				}
				// The engine is only suspended once loading is over and game.visible is not set.
				if (!introDone && !game.visible) {
					engine.suspend();
				}
				if (wasSuspended && !introDone && !game.visible) {
					suspended = true;
					// Slot 1 with overlayMode other than 7, or slot 0 with SplashScene.state 2, is
					// not left suspended.
					if ((engine.getCurrentSlot() == 1 && GameCore.overlayMode != 7) || ((engine.getCurrentSlot() == 0) && SplashScene.state == 2))
						suspended = false;
				}
		} else if (state == 2) {
			SoftKeys.leftLabel = SoftKeys.rightLabel = "";
			// A suspended engine is not resumed here; button 4 in checkPointerPressed resumes it.
			if (!suspended && !introDone && !game.visible) {
				engine.resume();
			}
		} else if (state == 5) {
			if (sounds != null) {
				sounds.setEnabled(true);
			}
			resumeMusic();
		} else if (state == 3) {
			if (sounds != null) {
				sounds.stop(-1);
				sounds.setEnabled(false);
			}
		} 
		super.setState(state);
	}
	/**
	 * Loads the sounds if needed, then plays item 0 only for the slot screens listed below, and
	 * never while suspended or with GameCore.soundOn false.
	 */
	private void resumeMusic() {
		loadSounds();
		if (!GameCore.soundOn || suspended) {
			return;
		}
		if (engine.getCurrentSlot() == 0
				&& (SplashScene.state == 4||SplashScene.state == 2)) {
			playSound((byte) 0);
		}
		if (engine.getCurrentSlot() == 2
				&& (MenuScene.currentScreen == 0||MenuScene.currentScreen == 6)) {
			playSound((byte) 0);
		}
		if (engine.getCurrentSlot() == 1
				&& GameCore.overlayMode == 7) {
			playSound((byte) 0);
		}
	}
	public void setPressed(int index) {
    	pressedIndex = index;
    }
	public void loadSounds() {
		if (sounds == null) {
			sounds = new SoundPlayer(this, 8);
		}
		// Each item is registered only when it is missing, so repeat calls keep the items already
		// loaded; only item 0 gets -1 instead of 1 as its third argument.
		if (!sounds.hasItem(0)) {
			sounds.setItem(0, 12292, -1, 1);
		}
		if (!sounds.hasItem(1)) {
			sounds.setItem(1, 12294, 1, 1);
		}
		if (!sounds.hasItem(2)) {
			sounds.setItem(2, 12288, 1, 1);
		}
		if (!sounds.hasItem(3)) {
			sounds.setItem(3, 12291, 1, 1);
		}
		if (!sounds.hasItem(4)) {
			sounds.setItem(4, 12295, 1, 1);
		}
		if (!sounds.hasItem(5)) {
			sounds.setItem(5, 12293, 1, 1);
		}
		if (!sounds.hasItem(6)) {
			sounds.setItem(6, 12290, 1, 1);
		}
		if (!sounds.hasItem(7)) {
			sounds.setItem(7, 12289, 1, 1);
		}
		ResourceStore.clearCache();
	}
	public void stopSounds() {
		if (sounds != null) {
			sounds.stop(-1);
			sounds.setEnabled(false);
		}
	}
	/**
	 * Calls loadSounds() again if item 0 is missing even when sounds exists, so item 0 is always
	 * loaded; nothing plays while item 0 is playing.
	 */
	public void playSound(byte item) {
		if (!GameCore.soundOn) {
			return;
		}
		if (sounds == null) {
			loadSounds();
		}
		if (!sounds.hasItem(0)) {
			loadSounds();
		}
		if (!sounds.isPlaying(0)) {
			sounds.setEnabled(true);
			sounds.play(0, item);
		}
	}
	/**
	 * The record holds one byte, GameCore.unlockedLevel; a failed write is dropped and the in-memory value
	 * stays as it was.
	 */
	public void saveData() {
		try {
			// The record is rebuilt each time from a fresh one-byte buffer.
			outputPos = 0;
			outputBuffer = new byte[1];
			writeOutputByte(GameCore.unlockedLevel);
			writePersistedData(143, outputBuffer);
		} catch (Exception e) {
		}
	}

	/**
	 * A missing record (null) leaves GameCore.unlockedLevel unchanged; read errors are dropped.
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
		// Saves the reset at once, so the next loadData reads level 0.
		saveData();
	}

	public void checkPointerPressed() {
		// Only the first matching button in this chain sets a flag, so one call acts on one
		// button, checked in the order 0, 1, 2, 3, 5, 6, 7, 8, 4.
		if (paused) return;
		int button = 0;
		int flag = 0;
		// Button button maps to key code -(button + 1), matching the codes given to buttons in init();
		// button 0 gives -1.
		if (GameScreen.currentMenu != 2 && isKeyQueued((byte) (0 - (0 + 1))) && buttons[0].touched) {
			flag = 1;
			button = 0;
		} else if (GameScreen.currentMenu != 2 && isKeyQueued((byte) (0 - (1 + 1))) && buttons[1].touched) {
			// Button 1 sends 16 only when SoftKeys.mode is 1, the game is not paused and
			// overlayMode is not 1; checkKeyPressed chooses the flag to clear with the same test.
			if (SoftKeys.mode == 1 && !GameScreen.paused && GameCore.overlayMode!=1) {
				flag = 16;
			} else {
				flag = 6;
			}
			button = 1;
		}else if (isKeyQueued((byte) (0 - (2 + 1))) && buttons[2].touched) {
			flag = 2;
			button = 2;
		}else if (isKeyQueued((byte) (0 - (3 + 1))) && buttons[3].touched) {
			flag = 5;
			button = 3;
		}else if (isKeyQueued((byte) (0 - (5 + 1))) && buttons[5].touched) {
			flag = 27;
			System.out.println("checkPointerPressed.....");
			button = 5;
			leftKeyUsed=true;
		}else if (isKeyQueued((byte) (0 - (6 + 1))) && buttons[6].touched) {
			flag = 29;
			button = 6;
		}else if (isKeyQueued((byte) (0 - (7 + 1))) && buttons[7].touched) {
			flag = 17;
			button = 7;
		}else if (isKeyQueued((byte) (0 - (8 + 1))) && buttons[8].touched) {
			flag = 19;
			button = 8;
		}else if (isKeyQueued((byte) (0 - (4 + 1))) && buttons[4].touched && !GameCore.keyLocked) {
			
			// Button 4 first turns a pending reset into introDone false; while suspended, it only
			// resumes the engine and music and returns, so that press sets no flag.
			if (resetPending) {
				introDone = false;
				resetPending = false;
			}
			if (suspended) {
				suspended = false;
				engine.resume();
				resumeMusic();
				return;
			}
			flag = 21;
			button = 4;
		}
		if (flag != 0) {
			setPressed(button);
			engine.setFlag(flag);
		}
		if (InputQueue.getCount() >= 1) {
			InputQueue.noop((byte) -1);
		}
	}

	public void checkKeyPressed() {
		if (paused) return;
		// Unlike checkPointerPressed, every branch is tested, so several flags can clear in one
		// call and setPressed keeps the last button.
		int button = 0;
		// The direction branches also fire from game.world attacking/jumping/leftHeld/rightHeld when the key is
		// not latched.
		if (isKeyPressed((byte) (0 - (0 + 1))) && buttons[0].touched || (!isKeyLatched((byte) (0 - (0 + 1))) && game.world != null && game.world.attacking)) {
			button = 0;
			setPressed(button);
			engine.clearFlag(1);
		}
		if (isKeyPressed((byte) (0 - (1 + 1))) && buttons[1].touched || (!isKeyLatched((byte) (0 - (1 + 1))) && game.world != null && game.world.jumping)) {
			
			int flag;
			if (SoftKeys.mode == 1 && !GameScreen.paused && GameCore.overlayMode!=1) {
				flag = 16;
			} else {
				flag = 6;
			}
			button = 1;
			setPressed(button);
			engine.clearFlag(flag);
		}if (isKeyPressed((byte) (0 - (2 + 1))) && buttons[2].touched || (!isKeyLatched((byte) (0 - (2 + 1))) && game.world != null && game.world.leftHeld)) {
			button = 2;
			setPressed(button);
			engine.clearFlag(2);
		}if (isKeyPressed((byte) (0 - (3 + 1))) && buttons[3].touched || (!isKeyLatched((byte) (0 - (3 + 1))) && game.world != null && game.world.rightHeld)) {
			button = 3;
			setPressed(button);
			engine.clearFlag(5);
		}if (isKeyPressed((byte) (0 - (5 + 1))) && buttons[5].touched ) {
			button = 5;
			setPressed(button);
			engine.clearFlag(27);
			
		}if (isKeyPressed((byte) (0 - (6 + 1))) && buttons[6].touched ) {
			button = 6;
			setPressed(button);
			engine.clearFlag(29);
		}if (isKeyPressed((byte) (0 - (7 + 1))) && buttons[7].touched ) {
			button = 7;
			setPressed(button);
			engine.clearFlag(17);
			
		}if (isKeyPressed((byte) (0 - (8 + 1))) && buttons[8].touched ) {
			button = 8;
			setPressed(button);
			engine.clearFlag(19);
			
		}if (isKeyPressed((byte) (0 - (4 + 1))) && buttons[4].touched) {
			button = 4;
			setPressed(button);
			engine.clearFlag(21);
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
		// Any width other than 320 counts as wide; a 240-pixel-wide screen sets both wide and
		// wideLayout.
		if (320 != getWidth()) {
			this.wide = true;
			wideLayout=true;
		} else {
			this.wide = false;
			wideLayout=false;
		}
		
		try {
			getThread().sleep(1);
		} catch (Exception e) {
		}
		// While the game is visible but not enabled, the buffers are cleared and no input is
		// handled.
		if (game.visible && !game.enabled) {
			clearBuffers();
		} else {
			if (isKeyQueued((byte) 15)) {
				engine.setFlag(29);
			}
			swapBuffers();
			// Only one queued event is taken per update; types 1 and 2 are press and release, and
			// type 3 also places the soft keys again after the release.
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
					SoftKeys.unregisterButtons();
					SoftKeys.placeButtons();
					break;
				default:
					break;
				}
			}
			checkPointerPressed();
			// Soft-key flags are not cleared while overlayMode is 1, the mode in which
			// handlePointerPressed uses the edge arrow zones.
			if (GameCore.overlayMode!=1) checkKeyPressed();
		}
	}

	/**
	 * Saves before exiting so GameCore.unlockedLevel is kept.
	 */
	public void destroy() {
		// Clearing running first makes updateGame return at once during shutdown.
		running = false;
		saveData();
		TemplateMIDlet.getInstance().exitApp();
	}

	// Loading runs in steps: paint() calls this once per frame while advancing GameCore.state.
	public void init() {
		// Button i gets key code -(i + 1), so button 0 uses -1 and button 8 uses -9; these are the
		// codes that checkPointerPressed and checkKeyPressed test.
		buttons = new SoftKeys[9];
		for (byte i = 0; i < buttons.length; ++i) {
			buttons[i] = new SoftKeys(this, (byte) 0, (byte) (0 - (i + 1)));
		}
		SoftKeys.mode = 0;
		if (wide) {
			SoftKeys.layout = SoftKeys.wideLayout;
		} else {
			SoftKeys.layout = SoftKeys.narrowLayout;
		}
		GameCore.screenWidth = getWidth();
		GameCore.screenHeight = getHeight();
		GameCore.viewHeight = (short) getViewHeight();
		GameCore.viewWidth = (short) getViewWidth();
		// GameCore and SlotManager are created at step 4; later steps use them and would fail if
		// GameCore.state skipped past 4.
		if (GameCore.state == 4) {
			wasSuspended = false;
			suspended = false;
			game = new GameCore();
			engine = new SlotManager();
		}

		// Steps 5 to 9 each call game.onStateChanged, so it runs five times during loading.
		if (GameCore.state >= 5 && GameCore.state <= 9) {
			game.onStateChanged();
		}

		// Step 10 rebuilds and places the buttons, then loads the saved level, which the cheat
		// flag replaces with 9.
		if (GameCore.state == 10) {
			buttons = new SoftKeys[9];
			for (byte i = 0; i < buttons.length; ++i) {
				buttons[i] = new SoftKeys(this, (byte) 0, (byte) (0 - (i + 1)));
			}
			SoftKeys.mode = 0;
			if (wide) {
				SoftKeys.layout = SoftKeys.wideLayout;
			} else {
				SoftKeys.layout = SoftKeys.narrowLayout;
			}
			SoftKeys.placeButtons();
			loadData();
			savedLevel = GameCore.unlockedLevel;
			if (TemplateMIDlet.cheatActive) {
				GameCore.unlockedLevel = savedLevel = 9;
			}
		}
		if (GameCore.state == 11) {
			introTimer = new Settings();
			introTimer.repeat = true;
			introTimer.destroyOnLeave = true;
			introTimer.delay = 70;
		}
		// Needs engine from step 4 and introTimer from step 11.
		if (GameCore.state == 12) {
			engine.init(3, game);
			engine.setSlot(0, new SplashScene(), introTimer);
		}
		if (GameCore.state == 13) {
			introTimer.repeat = true;
			introTimer.destroyOnLeave = true;
			introTimer.delay = 70;
		}
		byte currentState = GameCore.state;
		// The menu and game scenes are registered only after the splash scene, in slots 2 and 1.
		if (GameCore.state == 15) {
			engine.setSlot(2, new MenuScene(), null);
			engine.setSlot(1, new GameScreen(), null);
		}
		if (GameCore.state == 16) {
			loadSounds();
		}
		
		// Step 17 is the last step: running turns true, so updateGame starts handling input and
		// paint can call engine.update once introDone clears.
		if (GameCore.state == 17) {
			engine.setPending(0, true);
			GameCore.focusIndex = 0;
			paused = false;
			running = true;
			ResourceStore.clearCache();
		}
	}
	/**
	 * True when (px, py) lies in the box at (x, y) of size width by height; edges count as inside, so a
	 * width of 60 spans 61 pixels.
	 */
	public static boolean inRect(int px, int py, int x, int y, int width, int height )  {
        return  !(px < x  || px > x  + width  || py < y  || py > y  + height);
    }
	private boolean inLargeHit(int px, int py, int x, int y)  {
        return  inRect(px, py, x, y, 60, 60);
    }
	private boolean inMediumHit(int px, int py, int x, int y)  {
		return  inRect(px, py, x, y, 40, 50);
    }
	/**
	 * Needs slotY to have an entry for slot; every caller loops only up to slotY.length.
	 */
	private boolean inSlotHit(int px, int py, int slot)  {
		return  inRect(px, py, slotX, slotY[slot], slotWidth, slotHeight);
    }

	public void handlePointerPressed(int x, int y) {
		if (!inputEnabled) {
			return;
		}
		// Taps are handled here only when the game is not paused and focusIndex is 0 or 2;
		// otherwise only the slot list under keyLocked and the two buttons of menu 2 respond.
		if (!GameScreen.paused && (GameCore.focusIndex == 2||GameCore.focusIndex == 0)) {
			// On the splash at state 4, a tap anywhere sets flag 8.
			if (GameCore.focusIndex == 0 && SplashScene.state == 4) {
				engine.setFlag(8);
			} else if (GameCore.overlayMode == 1) {
				// Four arrow zones sit at the screen edges: left and right at mid-height send 2
				// and 5, top and bottom at mid-width send 1 and 6. On a 320-pixel-tall screen with
				// a 20-pixel arrow, the left zone's top is (320 - 20) / 2 - 20 = 130, so it spans
				// y 130 to 190.
				if (inLargeHit(x, y, 0, (GameCore.screenHeight - GameScreen.arrowImage.getHeight()) / 2 - 20)) {
					engine.setFlag(2);
				} else
				if (inLargeHit(x, y, GameCore.screenWidth - GameScreen.arrowImage.getWidth() - 20, (GameCore.screenHeight - GameScreen.arrowImage.getHeight()) / 2 - 20)) {
					engine.setFlag(5);
				} else
				if (inMediumHit(x, y, (GameCore.screenWidth - GameScreen.arrowImage.getWidth()) / 2 - 20, 0)) {
					engine.setFlag(1);
				} else
				if (inMediumHit(x, y, (GameCore.screenWidth - GameScreen.arrowImage.getWidth()) / 2 - 20, GameCore.screenHeight - GameScreen.arrowImage.getHeight() - 20)) {
					engine.setFlag(6);
				}
			} else if (SplashScene.state == 2) {
				// A tap on a slot row stores its index in cursorIndex and sets 21; a miss sets
				// nothing and returns.
				for (int slot = 0; slot < slotY.length; slot++)
	               		if (inSlotHit(x, y, slot) )  
	            		   { cursorIndex=slot; engine.setFlag(21); return; } 
				return;
			} else if (MenuScene.currentScreen == 0&&SplashScene.state != 3) {
				for (int slot = 0; slot < slotY.length; slot++)
                       if (inSlotHit(x,y,slot) )  { cursorIndex=slot;
                       engine.setFlag(27); return; } 
				return;
			} else if (MenuScene.currentScreen == 2) {
				for (int slot = 0; slot < slotY.length; slot++)
                       if (inSlotHit(x,y,slot) )  { cursorIndex=slot;
                       engine.setFlag(27); return; } 
				return;
			}  else if (MenuScene.currentScreen == 6) {
                // The left and right arrows step cursorIndex and wrap within 0 to 9, so left from
                // 0 gives 9 and right from 9 gives 0.
                if (inLargeHit(x, y, ItemMenu.hitLeft, ItemMenu.hitTop)) {
               		 --cursorIndex;
               		if (cursorIndex < 0 )  cursorIndex=9;
                	engine.setFlag(2);
                   
                } else
                if (inLargeHit(x, y, ItemMenu.hitRight, ItemMenu.hitTop)) {
                	cursorIndex++;
                	if ( cursorIndex>9 )   cursorIndex=0;
                	engine.setFlag(5);
                    
                }
                else
                if (GameCore.state >= 25 && this.leftKeyUsed) { 
                	engine.setFlag(21);
             	  	// Resets GameCore.state so this tap fires only once after loading reached 25.
             	  	GameCore.state=0;
                  
                  } 
			} else if (GameScreen.paused) {
				if (GameCore.keyLocked) {
					for (int slot = 0; slot < slotY.length; slot++)
                       if (inSlotHit(x,y,slot) )  { cursorIndex=slot;
                       engine.setFlag(21); return; } 
					return;
				}
				if (GameScreen.currentMenu == 2) {
					if (inMediumHit(x, y, GameCore.screenWidth >> 1, GameCore.screenHeight - 60)) {
						engine.setFlag(6);
					} else if (inMediumHit(x, y, (GameCore.screenWidth >> 1) - 45, GameCore.screenHeight - 60)) {
						engine.setFlag(1);
					}
				}
			} else if (MenuScene.currentScreen == 3||MenuScene.currentScreen == 4) {	
				// Two 40 by 50 buttons sit 60 pixels above the bottom, the first starting at
				// mid-width and the second 45 pixels left of it, and the right one is tested
				// first. At width 240 they span x 120 to 160 and x 75 to 115.
				if (inMediumHit(x, y, GameCore.screenWidth >> 1, GameCore.screenHeight - 60)) {
					engine.setFlag(6);
				} else if (inMediumHit(x, y, (GameCore.screenWidth >> 1) - 45, GameCore.screenHeight - 60)) {
					engine.setFlag(1);
				}
			} 
		} else {
			// While keyLocked, outside menu 2 only the slot rows respond, and each sets 21.
			if (GameCore.keyLocked && GameScreen.currentMenu!=2) {
				for (int slot = 0; slot < slotY.length; slot++)
                       if (inSlotHit(x,y,slot) )  { 
                       cursorIndex=slot;
                       engine.setFlag(21);
                       return;
                       } 
				return;
			}

			if (GameScreen.currentMenu == 2) {
				if (inMediumHit(x, y, GameCore.screenWidth >> 1, GameCore.screenHeight - 60)) {
					engine.setFlag(6);
				} else if (inMediumHit(x, y, (GameCore.screenWidth >> 1) - 45, GameCore.screenHeight - 60)) {
					engine.setFlag(1);
				}
			}
		}
	}

	public void handlePointerReleased(int x, int y) {
		if (!inputEnabled) {
			return;
		}
		// While GameCore.paused, flags 27 and 29 clear each other's codes, swapping the two soft keys.
		if (isKeyPressed((byte) 27)) {
			int flag = 27;
			if (GameCore.paused) {
				flag = 29;
			}
			engine.clearFlag(flag);
		}
		if (isKeyPressed((byte) 29)) {
			int flag = 29;
			if (GameCore.paused) {
				flag = 27;
			}
			engine.clearFlag(flag);
		}
		// These codes clear the flags of the same number that handlePointerPressed sets.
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

	/**
	 * Set when button 5 fires in checkPointerPressed, and read by the tap branch for menu screen
	 * 6.
	 */
	boolean leftKeyUsed=false;
	@Override
	public void paint(Graphics g) {
		
		if (wide){
			
			// Once the image, renderer and screen rectangle exist, each wide paint rebuilds the
			// viewport with height and width swapped and places the soft keys again; the narrow
			// branch uses width then height and does not place them again.
			if (SoftKeys.currentImage != null && GameCore.renderer != null && GameCore.screenRect != null) {
				SoftKeys.unregisterButtons();
				SoftKeys.currentImage = SoftKeys.wideImage;
				SoftKeys.layout = SoftKeys.wideLayout;
				GameCore.renderer.destroy();
				GameCore.renderer = new Viewport(this.getHeight(), this.getWidth());
				SoftKeys.placeButtons();
		    	}
		}
		else {

			if (SoftKeys.currentImage != null && GameCore.renderer != null && GameCore.screenRect != null) {
				SoftKeys.currentImage = SoftKeys.narrowImage;
				SoftKeys.layout = SoftKeys.narrowLayout;
				GameCore.renderer.destroy();
				GameCore.renderer = new Viewport(this.getWidth(), this.getHeight());
			}
		
		}
		
		// init runs before the increment, so each paint's init sees the step reached by earlier
		// paints, and the first paint sees 0.
		if (introDone) {
			init();
			g.setColor(0x0);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (GameCore.state < 100) {
				++GameCore.state;
			}
			// Progress is the step out of 25, capped at 100; for example, step 10 gives 40.
			introProgress = GameCore.state * 100 / 25;
			if (introProgress >= 100) {
				introProgress = 100;
			}
			g.setColor(0xffffff);
			int i = (GameCore.screenWidth / 100) * 100 + 4;
			// On a 320-pixel-tall screen, margin is 3 + 5 = 8 and promptY is 320 - 16 - 10 = 294,
			// so the prompt is drawn at 284.
			int margin = (GameCore.screenHeight / 100) + 5;
			int promptY = GameCore.screenHeight - margin * 2 - 10;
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
				// With the fallback language, the prompt waits one more step and appears from step
				// 26.
				if (GameCore.useFallbackLang) {
					if (GameCore.state > 25) {
						// Clearing introDone ends loading: later paints stop calling init and go
						// to engine.update.
						introDone = false;
						g.setColor(-1);
						drawText(g, "Tap OK",GameCore.screenWidth >> 1, promptY-10, 33);
						SoftKeys.render(g);
						GameCore.renderer.render(g);
					}
				} else {
					introDone = false;
					g.setColor(-1);
					drawText(g,"Tap OK",GameCore.screenWidth >> 1, promptY-10, 33);
					SoftKeys.render(g);
					GameCore.renderer.render(g);
				}
			}
		}

		// A suspended game shows only label 13 on black, centred vertically, until button 4
		// resumes it.
		if (suspended) {
			GameCore.renderer.fill(g, 0xff000000);
			GameCore.setFontAndColor(GameCore.painter,0,0xFFFFFFFF);
			GameCore.painter.drawString(g, 0, (GameCore.screenHeight - GameCore.iconSize)>>1 , GameCore.labels[13], 0, 32);
			GameCore.renderer.render(g);
		} else if (running && !paused && !introDone ) {
			engine.update(g);
		}
	}

	boolean ready = true;
	/**
	 * Turned true at loading step 17; destroy turns it false.
	 */
	private boolean running;
	private boolean paused;
	private boolean wasSuspended;
	/**
	 * Set in setState(1), and cleared by button 4 or at loading step 4.
	 */
	private boolean suspended;
	public Image logoImage;
	public SoundPlayer sounds;
	boolean introDone;
	boolean resetPending;
}
