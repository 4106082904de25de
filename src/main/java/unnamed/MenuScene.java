/*
 * Drives the front-end menu as numbered screens held in one ItemMenu: 0 is the main list, 2 holds
 * the sound toggle and label 20, 3 and 4 are scrollable text pages, 5 is a text page whose select
 * destroys the canvas, and 6 picks a level. setScreen rebuilds the rows, fonts, colours and the
 * shared GameCore text panel for one screen. onKeyDown routes keys to item moves, to handleSelect
 * (follow the menu's next-screen table or start a level) and to handleBack (go to the parent
 * screen). currentScreen and pendingSelect are static and so outlive a scene instance. activate
 * rebuilds the screen from GameCore.gapY and restores the row from gapX.
 */
package unnamed;

import main.TemplateMIDlet;

public class MenuScene extends BaseScene {
	/**
	 * Static, so the screen index survives when the scene is recreated; onDraw and every key
	 * handler branch on it.
	 */
	public static int currentScreen = 0;

	/**
	 * Set when label 20 is chosen on screen 2; while it is set, screen 2 shows labels[12] as text
	 * instead of its list, and keys 24/6, 1/18 and 21 are ignored.
	 */
	public static boolean pendingSelect = false;
	int previousScreen;
	/**
	 * Fetched from getUserData as the field initialiser runs, which is before the constructor
	 * body.
	 */
	GameCore game = (GameCore) getUserData();
	ItemMenu menu;

	MainCanvas gameCanvas;

	public MenuScene() {
		config.delay = 70L;
		config.repeat = true;
		menu = new ItemMenu();

		// Clears the saved row index, so the next activate selects the top row.
		GameCore.gapX = 0;
		pendingSelect = false;
		gameCanvas = MainCanvas.instance2;
	}

	void setScreen(int screen, boolean resetState) {
		// -1 asks for a full reset: screen 0 with its row state cleared.
		if (screen == -1) {
			screen = 0;
			currentScreen = 0;
			previousScreen = 0;
			resetState = true;
		}

		// previousScreen must be captured before currentScreen is overwritten; case 2 below reads
		// it to decide whether to stop the menu music.
		previousScreen = currentScreen;
		currentScreen = screen;
		GameCore.setupCanvas(GameCore.painter);
		GameCore.setupPanel(GameCore.panel);

		menu.setMaxVisible(5);
		menu.setLayoutMode(0);
		menu.setFonts((byte) 0, (byte) 0, (byte) 1, (byte) 1);
		menu.setColors(-1, -1, -16777216, -65536, -1);

		GameCore.setFontIndex(GameCore.painter, ItemMenu.titleFont);

		if (resetState) {
			menu.rows[screen].reset();
		}

		menu.layoutList(5);
		switch (screen) {
		// Text-only screen: all sounds stop and labels[8] is shown without arrows.
		case 5: {
			MainCanvas.getInstance().stopSounds();
			menu.setFonts((byte) 0, (byte) 0, (byte) 1, (byte) 1);
			showText(GameCore.labels[8], false, 162);
			menu.setRowData(screen, null, null, 18, -2, 0, -1, 0, 2, 3);
			break;
		}
		case 4: {
			MainCanvas.getInstance().stopSounds();
			// Labels 38 to 41 are interleaved with the fixed title, version and studio strings to
			// form the page text.
			String s = GameCore.labels[38] + "Agent Smith World Assault" + GameCore.labels[39] + "0.0.4" + GameCore.labels[40] + "Example Studio" + GameCore.labels[41];
			menu.setFonts((byte) 0, (byte) 0, (byte) 1, (byte) 1);
			showText(s, true, 136);
			GameCore.panel.setString(s);

			GameCore.panel.open(s.getBytes(), null);

			// The text area leaves a title image's height at the top and bottom plus 5 px; e.g. a
			// 320 px screen with a 40 px title gives 320 - 80 - 5 = 235.
			int height = GameCore.screenHeight - (GameCore.titleImage.getHeight() << 1) - 5;
			// The clip box starts 5 px in from the left and 20 px below the title, and is 10 px
			// narrower than the screen.
			Bounds bounds = GameCore.createAlignedRect(5, GameCore.titleImage.getHeight() + 20, GameCore.screenWidth - 10, height, 1);
			GameCore.setClipRect(GameCore.panel.renderer, bounds);

			menu.setRowData(screen, null, null, 17, -2, 0, -1, 0, -1, 1);
			break;
		}
		case 3: {
			MainCanvas.getInstance().stopSounds();

			byte[] bytes = GameCore.labels[22].getBytes();
			menu.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
			showText(GameCore.labels[22], true, 136);
			GameCore.panel.setString(GameCore.labels[22]);

			GameCore.panel.open(bytes, null);

			int height = GameCore.screenHeight - (GameCore.titleImage.getHeight() << 1) - 5;
			Bounds bounds = GameCore.createAlignedRect(5, GameCore.titleImage.getHeight() + 20, GameCore.screenWidth - 10, height, 1);
			GameCore.setClipRect(GameCore.panel.renderer, bounds);

			menu.setRowData(screen, null, null, 16, -2, 0, -1, 0, -1, 1);
			break;
		}
		case 2: {
			// Coming from screen 0 the menu music is still playing and must be stopped before this
			// list shows.
			if (previousScreen == 0) {
				MainCanvas.getInstance().sounds.stop(0);
			}
			if (pendingSelect) {
				showText(GameCore.labels[12], false, 162);
				menu.setRowData(screen, null, null, 20, -2, 0, 2, 2, 2, 3);
			} else {
				// Two items, the current sound label (24 or 25) and label 20, both pointing back
				// to screen 2.
				int[] labelIds = { game.soundLabel, 20 };
				int[] nextScreens = { 2, 2 };
				int count = labelIds.length;
				menu.setRowData(screen, labelIds, nextScreens, 15, -1, count, -1, 0, -1, 1);
				menu.setRowItems(screen, labelIds, count);
			}
			break;
		}
		case 0: {
			// Main list: labels 14 to 18 lead to screens 6, 2, 3, 4 and 5 in that order.
			int[] labelIds = { 14, 15, 16, 17, 18 };
			int[] nextScreens = { 6, 2, 3, 4, 5 };
			int count = labelIds.length;
			menu.layoutList(count);
			menu.setRowData(screen, labelIds, nextScreens, 36, -1, count, -1, -1, 0, -1);
			menu.setRowItems(screen, labelIds, count);
			menu.setMinHeight(menu.getListRect().height);
			// Images are released and then loaded again by ensureImages, so screen 0 always ends
			// up with all four images present.
			menu.releaseImages();
			ensureImages();

			MainCanvas.getInstance().playSound((byte) 0);
			break;
		}
		case 6: {
			int[] labelIds = { 42, 43, 44, 45, 46, 47, 48, 49, 50, 51 };
			int count = labelIds.length;
			menu.setRowData(screen, labelIds, null, 31, -1, count, -1, 0, 0, 1);
			menu.setRowItems(screen, labelIds, count);
			// With cheatActive the cursor starts on level 0; otherwise it starts on the highest
			// unlocked level, and levelIndex follows the cursor.
			if (TemplateMIDlet.cheatActive) {
				menu.rows[currentScreen].selected = 0;
				GameCore.levelIndex = 0;
			} else {
				menu.rows[currentScreen].selected = GameCore.unlockedLevel;
				GameCore.levelIndex = GameCore.unlockedLevel;
			}
			// The level screen has no corner image; onDraw skips it on screen 6, and ensureImages
			// loads it again on the next screen.
			menu.cornerImage.destroy();
			menu.cornerImage = null;

			menu.loadImages();

			menu.layoutMode = 1;
			break;
		}
		}
	}

	/**
	 * Copies the panel renderer's settings into the shared textStyle, takes font and colours from
	 * the menu, then applies panelStyle with the given flags and opens the panel on the text's
	 * bytes. GameCore.textStyle and panelStyle are shared, so this overwrites whatever they held
	 * before.
	 */
	void showText(String text, boolean withArrows, int textFlags) {
		GameCore.panel.renderer.copySettings(GameCore.textStyle);
		GameCore.textStyle.fontIndex = ItemMenu.itemFont;
		GameCore.textStyle.textColor = menu.dimColor;
		GameCore.textStyle.backColor = menu.backColor;
		GameCore.panel.renderer.setSettings(GameCore.textStyle);
		GameCore.panel.copyStyleTo(GameCore.panelStyle);
		GameCore.panelStyle.textFlags = textFlags;
		// Without arrows, the arrow layout and colours are zeroed; with arrows, layout 6 takes its
		// colours from the menu's fields.
		if (!withArrows) {
			GameCore.panelStyle.activeArrowColor = 0;
			GameCore.panelStyle.inactiveArrowColor = 0;
			GameCore.panelStyle.arrowLayout = 0;
		} else {
			GameCore.panelStyle.arrowLayout = 6;
			GameCore.panelStyle.activeArrowColor = menu.arrowColor;
			GameCore.panelStyle.inactiveArrowColor = menu.backColor;
		}
		GameCore.panelStyle.horizontalBar = false;
		GameCore.panelStyle.verticalBar = false;
		GameCore.panel.setStyle(GameCore.panelStyle);
		GameCore.panel.setString(text);
		GameCore.panel.open(text.getBytes(), null);
	}

	@Override
	protected void activate(boolean resumed) {
		// On entering the slot, not on a resume, the screen is rebuilt from GameCore.gapY and the
		// row restored to gapX.
		if (!resumed) {
			ensureImages();
			menu.initLists(10, 8);
			setScreen(GameCore.gapY, false);
			menu.rows[GameCore.gapY].selected = GameCore.gapX;
			// Soft keys are cleared and placed again in mode 0 each time the menu is entered.
			ResourceStore.clearCache();
			SoftKeys.unregisterButtons();
			SoftKeys.mode = 0;
			SoftKeys.placeButtons();
			// Screen 0 restarts the menu music each time it is rebuilt.
			if (currentScreen == 0) {
				MainCanvas.getInstance().playSound((byte) 0);
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean suspended) {
		// Acts only while sound channel 0 is playing: that channel is stopped, then every other
		// sound.
		MainCanvas gameCanvas = MainCanvas.getInstance();
		if (gameCanvas.sounds.isPlaying(0)) {
			gameCanvas.sounds.stop(0);
			gameCanvas.stopSounds();
		}
	}

	@Override
	protected void onDraw(Graphics canvas) {
		// Screen 6 gets no background fill or corner image; every other screen is cleared to 0
		// first.
		if (currentScreen != 6) {
			if (menu.cornerImage == null) {
				ensureImages();
			}

			GameCore.renderer.fill(canvas, 0);

			if (currentScreen == 0) {
				// Centres the corner image: the shift binds more loosely than the minus, so e.g.
				// (240 - 200) >> 1 = 20.
				GameCore.renderer.drawImage(canvas, menu.cornerImage, GameCore.screenWidth - menu.cornerImage.width >> 1, GameCore.screenHeight - menu.cornerImage.height >> 1, 0, 0, menu.cornerImage.width, menu.cornerImage.height, 0, 0);
			}
		}

		// The row and the renderer pass are drawn after the background, so they appear over it.
		menu.drawRow(canvas, currentScreen, -1);
		GameCore.renderer.render(canvas);
	}

	@Override
	public void destroy() {
		menu.destroy();
	}

	/**
	 * Loads each of the four images only when its holder is null, so repeated calls load nothing
	 * twice; the ResourceStore cache is cleared afterwards.
	 */
	public void ensureImages() {
		if (menu.markerImage == null) {
			menu.markerImage = new BitmapHolder();
			menu.markerImage.load(2055, null);
		}
		if (menu.arrowImage == null) {
			menu.arrowImage = new BitmapHolder();
			menu.arrowImage.load(2053, null);
		}
		if (menu.cornerImage == null) {
			menu.cornerImage = new BitmapHolder();
			menu.cornerImage.load(2054, null);
		}
		if (GameCore.titleImage == null) {
			GameCore.titleImage = new BitmapHolder();
			GameCore.titleImage.load(2052, null);
		}
		ResourceStore.clearCache();
	}

	void handleSelect() {
		boolean startsPlay = false;

		// On screen 2 with no level unlocked, selecting label 20 does nothing unless pendingSelect
		// is already set.
		if (!pendingSelect && GameCore.unlockedLevel == 0 && currentScreen == 2 && menu.items[MainCanvas.cursorIndex].labelIndex == 20) {
			return;
		}

		if (currentScreen != 6) {
			// Stores the absolute row, the cursor position plus the first visible index; e.g.
			// cursor 1 in a list scrolled by 2 selects item 3. Screen 6 keeps the row set by the
			// left and right keys.
			menu.rows[currentScreen].selected = MainCanvas.cursorIndex + menu.visibleIndexes[0];
		}

		// Select Menu options according to ordinals
		switch (currentScreen) {
		case 5:
			MainCanvas.getInstance().destroy();
			return;
		case 0:
			break;
		case 2:
			// Items labelled -1 or -2 act only while pendingSelect is set: the data is reset and
			// the row goes back to 0.
			if (menu.items[menu.rows[currentScreen].selected].labelIndex == -1 || menu.items[menu.rows[currentScreen].selected].labelIndex == -2) {
				if (pendingSelect) {
					MainCanvas.getInstance().resetData();
					pendingSelect = false;
					menu.rows[currentScreen].selected = 0;
				}
			} else {
				switch (menu.items[menu.rows[currentScreen].selected].labelIndex) {
				case 20:
					pendingSelect = true;
					break;
				// Labels 24 and 25 toggle each other, and soundOn follows the toggle.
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
				}
			}
			break;
		case 6:
			// The selected row is the level index; the start page for that level is looked up in
			// ChannelTables.START_PAGES.
			GameCore.levelIndex = menu.rows[currentScreen].selected;
			MainCanvas.instance2.stopSounds();
			changeScene(1, true);

			GameCore.pageIndex = ChannelTables.START_PAGES[GameCore.levelIndex];
			GameCore.state = 0;
			game.visible = true;
			menu.releaseImages();
			// Level 0 turns on TextScreen.helpMode.
			if (GameCore.levelIndex == 0) {
				TextScreen.helpMode = true;
			}

			if (GameCore.showLogo) {
				game.logoImage = new BitmapHolder();
				game.logoImage.load(5121, null);
			}
			startsPlay = true;
			ResourceStore.clearCache();
			break;
		}

		// Starting a level skips menu navigation; otherwise the selected row's next-screen entry
		// decides, and the row is reset only when the screen really changes.
		if (!startsPlay && menu.hasNextScreen(currentScreen)) {
			int nextScreen = menu.getNextScreen(currentScreen);
			setScreen(nextScreen, nextScreen != currentScreen);
		}

	}

	@Override
	protected void onKeyDown(int key) {
		// Keys come in pairs handled alike: 24/6 next item, 22/5 next option, 20/2 previous
		// option, 1/18 previous item, 29 back, and 27 or 21 select.
		switch (key) {
		case 24:
		case 6:
			// Item moves are blocked on screens 5 and 6, while pendingSelect is set, and on screen
			// 2 while no level is unlocked.
			if (currentScreen != 6 && (currentScreen != 2 || GameCore.unlockedLevel != 0) && !pendingSelect && currentScreen != 5) {
				menu.nextItem(currentScreen);
			}
			break;
		case 22:
		case 5:
			// Step forward through the options, wrapping to the first one
			if (currentScreen == 6) {
				// Wrapping happens at unlockedLevel, not at the end of the list, so locked levels
				// are never selected; e.g. with unlockedLevel 3 the order is 0, 1, 2, 3, 0.
				if (menu.rows[currentScreen].selected == GameCore.unlockedLevel) {
					menu.rows[currentScreen].selected = 0;
				} else {
					menu.nextOption(currentScreen);
				}
				GameCore.levelIndex = menu.rows[currentScreen].selected;

				// The footer image is loaded again for the newly selected level on every step.
				menu.footerImage = new BitmapHolder();
				menu.footerImage.load(menu.footerIds[menu.rows[currentScreen].selected], null);
				ResourceStore.clearCache();
			}
			break;
		case 20:
		case 2:
			// Step back through the options, wrapping to the last one
			if (currentScreen == 6) {
				if (menu.rows[currentScreen].selected == 0) {
					menu.rows[currentScreen].selected = GameCore.unlockedLevel;
				} else {
					menu.prevOption(currentScreen);
				}
				GameCore.levelIndex = menu.rows[currentScreen].selected;

				menu.footerImage = new BitmapHolder();
				menu.footerImage.load(menu.footerIds[menu.rows[currentScreen].selected], null);
				ResourceStore.clearCache();
			}
			break;
		case 1:
		case 18:
			if (currentScreen != 6 && (currentScreen != 2 || GameCore.unlockedLevel != 0) && !pendingSelect && currentScreen != 5) {
				menu.prevItem(currentScreen);
			}
			break;
		case 29:
			handleBack();
			break;
		// Key 27 calls handleSelect even while pendingSelect is set or on screen 5, unlike key 21.
		case 27:
			System.out.println("Pressed LSK");
			handleSelect();
			break;
		case 21:
			if (!pendingSelect && currentScreen != 5) {
				handleSelect();
			}
			break;
		}
	}

	/**
	 * On screen 2 with a -2 item selected, going back clears pendingSelect. The row is then set to
	 * 1 only if the screen is still 2 after moving to the parent.
	 */
	void handleBack() {
		boolean leftPending = false;
		switch (currentScreen) {
		case 2:
			switch (menu.items[menu.rows[currentScreen].selected].labelIndex) {
			case -2:
				pendingSelect = false;
				leftPending = true;
				break;
			}
			break;
		}

		if (menu.hasParentScreen(currentScreen)) {
			// resetState is false, so the parent screen keeps its earlier row selection.
			setScreen(menu.getParentScreen(currentScreen), false);
		}

		if (leftPending && currentScreen == 2) {
			menu.rows[currentScreen].selected = 1;
		}
	}

}
