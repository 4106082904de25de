/*
 * Keeps the game's shared state, mostly in static fields, and drives start-up. onStateChanged runs
 * one loading step for each state value from 5 to 9, creating the rectangles, timer, text
 * renderer, styles, fonts and string tables that later states and other screens read. render draws
 * the loading screen, turning state into a percentage out of 25. The static text helpers each copy
 * a renderer's settings into the shared textStyle, change some fields and write them back, so
 * textStyle is scratch whose contents belong to the last caller. The remaining methods cover
 * rectangle overlap and collision sides, animation frame changes, scroll clamping, the timed
 * transition bar and string table loading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Objects;

import main.TemplateMIDlet;

public class GameCore {

	public BitmapHolder logoImage;
	public static boolean backgroundEnabled;
	public static boolean paused;
	public static boolean splitTiles;
	public static boolean swapped;
	public static boolean ready;
	public int percent;
	public int soundLabel;
	public FontManager fonts;
	public Bounds transitionRect;
	public Bounds exitBounds;
	public PlayerController world;
	public ActorManager actorManager;
	public Point point;
	public Stage stage;
	public static byte iconSize;
	public static byte textRowHeight;
	public static Viewport renderer;
	public static int screenWidth;
	public static int screenHeight;
	public static short viewHeight;
	public static short viewWidth;
	public static boolean keyLocked;
	public static FrameTimer timer;
	public static TextRenderer painter;
	public static ViewState textStyle;
	public static ScrollingTextView panel;
	public static ScrollViewStyle panelStyle;
	public static BitmapHolder titleImage;
	public static BitmapHolder bodyImage;
	public static boolean soundOn;
	public static boolean exitOpen;
	public static int topScrollRows;
	public static int bottomScrollMin;
	public static int languageIndex;
	/**
	 * The current language's string table, filled by onStateChanged state 8 or by loadLanguage and
	 * read by index elsewhere.
	 */
	public static String[] labels;
	public static String[] hintLabels;
	public static boolean useFallbackLang;
	public static Bounds screenRect;
	public static int gapX;
	public static int gapY;
	public static int levelIndex;
	public static int pageIndex;
	public static byte focusIndex;
	public static DataReader model;
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static int overlayMode;
	public static int barStep;
	/**
	 * The loading step handled by onStateChanged; render treats 25 as complete.
	 */
	public static byte state;
	public static boolean showLogo;
	public static boolean active;
	public boolean visible;
	public boolean enabled;
	/**
	 * Set by updateTime as elapsed milliseconds divided by 133; drawProgressBar picks its shape
	 * from it.
	 */
	public static byte animPhase;
	public static boolean transitioning;
	public static long elapsedTime;
	public static boolean exitPending;
	public static boolean backPending;
	public MovingPlatforms movingPlatforms;
	public StageSprites stageSprites;
	public EnemyManager crateManager;
	/**
	 * Counts render calls after loading, wrapping at 100, so the prompt label can blink.
	 */
	int frameCounter = 0;
	public BitmapHolder[] sprites;
	public SequenceScreen npcs;
	public static boolean dirty = false;
	public static byte unlockedLevel = 0;
	public static final int[] crateSheetIds = { 10241, 10242 };
	public static final int[][] tileSheetIds = {
		{ 11266, 11265, 17410 }, 
		{ 11266, 11265 }, 
		{ 11266, 11265, 17410 }, 
		{ 11266, 11265 }, 
		{ 11266 }, 
		{ 11266 }, 
		{ 11266 }, 
		{ 11266 }, 
		{ 11266, 11265 },
		{ 11266 } };

	
	public static boolean barsClosed = false;

	/**
	 * Height of lineCount lines of one font plus (lineCount - 1) gaps of textStyle.lineGap; for 3
	 * lines, font height 6 and gap 2 that gives 22. A count of 0 yields a negative height of -lineGap.
	 */
	public static int textHeight(byte fontId, int lineCount) {
		return painter.getFontHeight(fontId) * lineCount + (lineCount - 1)
				* textStyle.lineGap;
	}

	/**
	 * The height is rounded to whole line pitches: lines = (maxHeight + lineGap) / (fontHeight +
	 * lineGap), then multiplied by the pitch. With font height 6, gap 2 and maxHeight 30, (2 + 30)
	 * / 8 = 4 lines and height 32, which is one trailing gap more than textHeight gives for 4
	 * lines. It needs textStyle from state 6.
	 */
	public static Bounds createAlignedRect(int x, int y, int width,
			int maxHeight, int fontId) {
		Bounds rect = new Bounds();
		int alignedHeight = (textStyle.lineGap + maxHeight)
				/ (FontManager.getInstance().getFontHeight((byte) fontId) + textStyle.lineGap)
				* (FontManager.getInstance().getFontHeight((byte) fontId) + textStyle.lineGap);
		rect.x = x;
		rect.y = y;
		rect.width = width;
		rect.height = alignedHeight;

		return rect;
	}

	/**
	 * When swapped is false, first is drawn at x 2 and second at x -2; when true, the two trade
	 * places. An index of -1 or a null label skips that key, and font 1 with colour -1 is set
	 * before either is drawn.
	 */
	public static void drawSoftKeys(int first, int second, Graphics graphics) {
		int other;
		setFontAndColor(painter, 1, -1);

		if (swapped) {
			other = first;
		} else {
			other = second;
			second = first;
		}

		if (second != -1 && labels[second] != null) {
			painter.drawString(graphics, 2, 0, labels[second], 0, 12);
		}

		if (other != -1 && labels[other] != null) {
			painter.drawString(graphics, -2, 0, labels[other], 0, 20);
		}
	}

	/**
	 * Does nothing until state 6 has made panelStyle. The view's renderer is reset to the default
	 * text style first; then the view's style is copied into panelStyle, so only the fields set
	 * below change before it is written back.
	 */
	public static void setupPanel(ScrollingTextView view) {
		if (view != null && panelStyle != null) {
			setupCanvas(view.renderer);
 
			view.reset();
			view.copyStyleTo(panelStyle);
			panelStyle.leftArrow = -77;
			panelStyle.rightArrow = -76;
			panelStyle.upArrow = -79;
			panelStyle.downArrow = -78;
			panelStyle.horizontalBar = false;
			panelStyle.verticalBar = false;
			panelStyle.activeArrowColor = -65536;
			panelStyle.inactiveArrowColor = -1;
			panelStyle.arrowLayout = 4;
			// Line spacing is the height of font 1 plus the same gap used by textHeight.
			panelStyle.scrollStepY = painter.getFontHeight((byte) 1)
					+ textStyle.lineGap;
			panelStyle.textFlags = 8;
			view.setStyle(panelStyle);
		}
	}

	/**
	 * Returns the renderer to defaults: spacing 1, gap 2, font 0 and a clip equal to screenRect;
	 * its other settings keep the renderer's own values.
	 */
	public static void setupCanvas(TextRenderer textRenderer) {
		if (textRenderer != null && textStyle != null) {
			textRenderer.copySettings(textStyle);
			textStyle.letterSpacing = 1;
			textStyle.lineGap = 2;
			textStyle.backColor = 0;
			textStyle.textColor = -16777216;
			textStyle.fontIndex = 0;
			textStyle.bounds.copyFrom(screenRect);
			textRenderer.setSettings(textStyle);
		}
	}

	/**
	 * Unlike setupCanvas, this helper and the ones below check only the renderer, so textStyle
	 * must already exist.
	 */
	public static void setFillColor(TextRenderer textRenderer, int color) {
		if (textRenderer != null) {
			textRenderer.copySettings(textStyle);
			textStyle.textColor = color;
			textRenderer.setSettings(textStyle);
		}
	}

	public static void setFontAndColor(TextRenderer textRenderer, int fontIndex, int color) {
		if (textRenderer != null) {
			textRenderer.copySettings(textStyle);
			textStyle.fontIndex = fontIndex;
			textStyle.textColor = color;
			textRenderer.setSettings(textStyle);
		}
	}

	public static void setClipRect(TextRenderer textRenderer, Bounds rect) {
		if (textRenderer != null) {
			textRenderer.copySettings(textStyle);
			textStyle.bounds.copyFrom(rect);
			textRenderer.setSettings(textStyle);
		}
	}

	public static void setFontIndex(TextRenderer textRenderer, int fontIndex) {
		if (textRenderer != null) {
			textRenderer.copySettings(textStyle);
			textStyle.fontIndex = fontIndex;
			textRenderer.setSettings(textStyle);
		}
	}

	/**
	 * The side and top tests are strict, but the bottom test uses >=. So a box whose bottom equals
	 * b's top counts as overlapping, while boxes touching side by side do not. For example, a at y
	 * 0 with height 10 meets b at y 10, but a at x 0 with width 10 misses b at x 10.
	 */
	public static boolean intersects(Bounds a, Bounds b) {
		return a.x + a.width > b.x && a.x < b.x + b.width
				&& a.y + a.height >= b.y && a.y < b.y + b.height;
	}

	/**
	 * The absolute scroll values act as the view's left and top. An axis passes when either edge
	 * of rect lies within [view, view + screen size], edges included, or when rect covers the
	 * view's start; both axes must pass. With scrollX -40, a width of 240 and rect x 300 with
	 * width 20, neither edge lies within 40..280 and 300 > 40, so the result is 0.
	 */
	public byte isOnScreen(Bounds rect, int scrollX, int scrollY) {
		return ((Math.abs(scrollX) <= rect.x && Math.abs(scrollX) + screenWidth >= rect.x)
				|| (Math.abs(scrollX) <= rect.x + rect.width && Math.abs(scrollX)
						+ screenWidth >= rect.x + rect.width) || (rect.x <= Math
				.abs(scrollX) && rect.x + rect.width >= Math.abs(scrollX)))
				&& ((Math.abs(scrollY) <= rect.y && Math.abs(scrollY) + screenHeight >= rect.y)
						|| (Math.abs(scrollY) <= rect.y + rect.height
								&& Math.abs(scrollY) + screenHeight >= rect.y
										+ rect.height) || (rect.y <= Math
						.abs(scrollY) && rect.y + rect.height >= Math.abs(scrollY)))
				? (byte) 1
				: (byte) 0;
	}

	/**
	 * Returns a bit mask that is 0 unless the boxes overlap, edges included; several bits can be
	 * set at once. Bit 2: the bottom lies within the target, the top is above it and the
	 * horizontal centre is over it. Bit 16: the same with a strict centre test and no limit on the
	 * bottom. Bit 32: the vertical centre is at or above the target top. Bit 1: the right edge is
	 * past the target's left edge. Bit 8: the box spans the target's right edge. Moving
	 * (0,0,10,10) against target (5,8,20,20) gives 2 | 32 | 1 = 35.
	 */
	public int getCollisionSide(Bounds moving, Bounds target) {
		int side = 0;
		if (moving.x + moving.width >= target.x
				&& moving.x <= target.x + target.width
				&& moving.y + moving.height >= target.y
				&& moving.y <= target.y + target.height) {
			if (moving.y + moving.height >= target.y
					&& moving.y + moving.height <= target.y + target.height
					&& moving.y < target.y && moving.x + moving.width / 2 >= target.x
					&& moving.x + moving.width / 2 <= target.x + target.width) {
				side |= 2;
			}

			if (moving.y + moving.height / 2 <= target.y) {
				side |= 32;
			}

			if (moving.y + moving.height >= target.y && moving.y < target.y
					&& moving.x + moving.width / 2 > target.x
					&& moving.x + moving.width / 2 < target.x + target.width) {
				side |= 16;
			}

			// The moving box's top lies within the target and its bottom below it: a contact
			// from below.
			if (moving.y <= target.y + target.height
					&& moving.y >= target.y
					&& moving.y + moving.height > target.y + target.height) {
				side |= 4;
			}

			if (moving.x + moving.width >= target.x
					&& moving.x < target.x
					&& moving.y + moving.height > target.y
					&& moving.y < target.y + target.height) {
				side |= 1;
			}

			if (moving.x <= target.x + target.width
					&& moving.x + moving.width >= target.x + target.width
					&& moving.y + moving.height > target.y
					&& moving.y < target.y + target.height) {
				side |= 8;
			}
		}

		return side;
	}

	/**
	 * The new frame's size comes from the animation and frame just stored, so both indices must be
	 * valid for the player's animations.
	 */
	public void setPlayerAnimation(int animIndex, int frameIndex, Point offset) {
		world.state.animation = (byte) animIndex;
		world.state.frame = (byte) frameIndex;
		world.state.bounds.x += offset.x;
		world.state.bounds.y += offset.y;

		Block block = world.animations.anims[world.state.animation];
		world.state.bounds.width = block.frames[world.state.frame].width;
		world.state.bounds.height = block.frames[world.state.frame].height;
	}

	/**
	 * spriteIndex chooses the sprite set whose frame gives the new size, and actorIndex chooses
	 * the actor. The offset moves the box before its width and height are replaced.
	 */
	public void setActorAnimation(int animIndex, int frameIndex, Point offset,
			int spriteIndex, int actorIndex) {
		actorManager.actors[actorIndex].anim = (byte) animIndex;
		actorManager.actors[actorIndex].frame = (byte) frameIndex;
		actorManager.actors[actorIndex].bounds.x += offset.x;
		actorManager.actors[actorIndex].bounds.y += offset.y;

		Block block = actorManager.sprites[spriteIndex].anims[animIndex];
		actorManager.actors[actorIndex].bounds.width = block.frames[frameIndex].width;
		actorManager.actors[actorIndex].bounds.height = block.frames[frameIndex].height;
	}

	// Reads one string per line; '~' stands for a line break and '#' ends the data.
	public void loadStrings(int resourceId, String[] strings) {
		int index = 0;
		// The data must have '#' right after a line break, with every line ended by CR or LF, and
		// strings must hold at least countLines(resourceId) slots. Each byte becomes one char as
		// is.
		byte[] bytes = ResourceStore.getBytes(resourceId);
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		char ch = (char) stream.read();

		while (ch != 35) {
			strings[index] = "";

			while (ch != 10 && ch != 13) {
				if (ch == 126) {
					strings[index] = strings[index] + "\n";
				} else {
					strings[index] = strings[index] + ch;
				}

				ch = (char) stream.read();
			}

			// One extra CR or LF after the first is skipped so that a CRLF pair ends one string:
			// "ab\r\ncd\r\n#" gives "ab" and "cd". An LF-only blank line is swallowed the same
			// way.
			ch = (char) stream.read();
			if (ch == 10 || ch == 13) {
				ch = (char) stream.read();
			}

			index++;
		}

	}

	public void drawProgressBar(Graphics graphics, Bounds bar) {
		int color = 1357905408;
		// The bar is cut into sixths of bar.y + bar.height, and the fill starts as the bottom
		// segment. With y 0 and height 60, segH is 10, and phase 3 gives y 20 and height 40.
		int segH = (bar.y + bar.height) / 6;
		Bounds fill = new Bounds();
		fill.x = bar.x;
		fill.y = bar.y + bar.height - segH;
		fill.width = bar.width;
		fill.height = segH;
		switch (animPhase) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			// Phases 0 to 6 grow the fill upward by one segment per phase.
			fill.y -= animPhase * segH;
			fill.height += segH * animPhase;
			color = 1342242560;
			break;
		case 7:
		case 8:
			// Phases 7 to 14 keep the full seven segments and switch between the two colour values
			// every two phases.
			fill.y -= 6 * segH;
			fill.height = 6 * segH + fill.height;
			break;
		case 9:
		case 10:
			fill.y -= 6 * segH;
			fill.height = 6 * segH + fill.height;
			color = 1342242560;
			break;
		case 11:
		case 12:
			fill.y -= 6 * segH;
			fill.height = 6 * segH + fill.height;
			break;
		case 13:
		case 14:
			fill.y -= 6 * segH;
			fill.height = 6 * segH + fill.height;
			color = 1342242560;
			break;
		default:
			// Past phase 14, and for the negative values animPhase takes after wrapping, the
			// transition ends. Clearing transitioning skips the draw below and sound 5 plays. With
			// exitPending set, overlayMode 9 opens with the text at Stage.messageIndex, and levels
			// 0 and 2 also set backPending.
			transitioning = false;
			MainCanvas.getInstance().playSound((byte) 5);
			if (exitPending) {
				if (levelIndex == 0 || levelIndex == 2) {
					backPending = true;
				}

				overlayMode = 9;
				GameScreen.layoutDialog((byte) 1);
				setFontIndex(GameScreen.messageBox.renderer, 1);
				GameScreen.showMessage(labels[Stage.messageIndex], false, 160);
			}
			color = 1342242560;
		}

		if (transitioning && ready) {
			// Draws three rectangles at the same y, each inset 6 more pixels per side (widths w, w
			// - 12, w - 24). Subtracting the scroll offsets places them in screen space.
			for (int n = 0; n < 3; n++) {
				fill.x = bar.x - scrollOffsetX;
				fill.width = bar.width;
				fill.x += n * 6;
				fill.width -= n * 6 * 2;
				renderer.drawRectOrAlpha(graphics, fill.x, fill.y
						- scrollOffsetY, fill.width, fill.height, color, true);
			}

			return;
		}

	}

	/**
	 * Puts the tile's left edge leftScrollLimit from the screen's left and its top at screenHeight
	 * - bottomScrollLimit, clamping negative offsets to 0. Only y is capped at the map's bottom.
	 * Because that cap runs after the zero clamp, a map shorter than the screen gives a negative
	 * scrollOffsetY.
	 */
	public void clampScroll(short tileX, short tileY) {
		scrollOffsetX = LevelMap.TILE_WIDTH * tileX - GameScreen.leftScrollLimit <= 0 ? 0
				: LevelMap.TILE_WIDTH * tileX - GameScreen.leftScrollLimit;
		scrollOffsetY = LevelMap.TILE_HEIGHT * tileY
				- (screenHeight - GameScreen.bottomScrollLimit) <= 0 ? 0
				: LevelMap.TILE_HEIGHT * tileY
						- (screenHeight - GameScreen.bottomScrollLimit);
		if (scrollOffsetY + screenHeight > LevelMap.mapHeight) {
			scrollOffsetY = LevelMap.mapHeight - screenHeight;
		}
	}

	/**
	 * Each loading state performs one step; later states rely on objects created earlier, e.g.
	 * state 7 uses fonts from state 6.
	 */
	public void onStateChanged() {
		if (state == 5) {
			showLogo = true;
			active = true;
			backgroundEnabled = true;
			paused = false;
			splitTiles = false;
			swapped = false;
			ready = false;
			ready = true;
		}

		// screenWidth and screenHeight must already be set. Each style is built from the view made
		// just before it, so painter must come before textStyle and panel before panelStyle.
		if (state == 6) {
			point = new Point();
			transitionRect = new Bounds();
			exitBounds = new Bounds();
			model = new DataReader();
			timer = new FrameTimer();
			screenRect = new Bounds();
			 
			screenRect.set(0, 0, screenWidth, screenHeight);
			fonts = FontManager.getInstance();
			painter = new TextRenderer(screenRect);
			textStyle = new ViewState(Objects.requireNonNull(painter));
			panel = new ScrollingTextView(screenRect);
			panelStyle = new ScrollViewStyle(Objects.requireNonNull(panel));
			renderer = new Viewport(screenWidth, screenHeight);
		}

		// Fills font slots 0 and 1, which textHeight, setupPanel and the helpers use.
		if (state == 7) {
			BitmapFont font1 = new BitmapFont();
			font1.openResource(4100, null);
			fonts.setFont(0, font1);
			font1.setMode(2);
			BitmapFont font2 = new BitmapFont();
			font2.openResource(4101, null);
			fonts.setFont(1, font2);
			font2.setMode(2);
		}

		// A null locale picks the English table; languageIndex names the table loaded, for the pages
		// that TextScreen loads by it. Any unlisted locale leaves labels unassigned here and loads
		// only hintLabels.
		if (state == 8) {
			if (TemplateMIDlet.locale == null || TemplateMIDlet.locale.equals("en")
					|| TemplateMIDlet.locale.equals("en-GB")) {
				useFallbackLang = false;
				labels = new String[countLines(4102)];
				loadStrings(4102, labels);
				languageIndex = 0;
			} else if (TemplateMIDlet.locale.equals("fr")
					|| TemplateMIDlet.locale.equals("fr-FR")) {
				useFallbackLang = false;
				labels = new String[countLines(41984)];
				loadStrings(41984, labels);
				languageIndex = 4;
			} else if (TemplateMIDlet.locale.equals("it")
					|| TemplateMIDlet.locale.equals("it-IT")) {
				useFallbackLang = false;
				labels = new String[countLines(37889)];
				loadStrings(37889, labels);
				languageIndex = 1;
			} else if (TemplateMIDlet.locale.equals("de")
					|| TemplateMIDlet.locale.equals("de-DE")) {
				useFallbackLang = false;
				labels = new String[countLines(38914)];
				loadStrings(38914, labels);
				languageIndex = 3;
			} else if (TemplateMIDlet.locale.equals("es")
					|| TemplateMIDlet.locale.equals("es-ES")) {
				useFallbackLang = false;
				labels = new String[countLines(31746)];
				loadStrings(31746, labels);
				languageIndex = 2;
			} else if (TemplateMIDlet.locale.equals("ptbr")
					|| TemplateMIDlet.locale.equals("pt-Br")) {
				useFallbackLang = false;
				labels = new String[countLines(40960)];
				loadStrings(40960, labels);
				languageIndex = 5;
			} else {
				useFallbackLang = true;
			}

			if (useFallbackLang) {
				hintLabels = new String[countLines(4103)];
				loadStrings(4103, hintLabels);
			}

			soundLabel = 25;
		}

		// Needs the fonts from state 7. "Select" is measured whatever the language, while
		// loadLanguage measures a word chosen per language. Screens at least 280 high get the
		// larger scroll limits.
		if (state == 9) {
			iconSize = (byte) FontManager.getInstance().getFontHeight((byte) 0);
			textRowHeight = (byte) FontManager.getInstance().getFontHeight((byte) 1);
			selectWidth = (byte) painter.measureText("Select".getBytes(),
					1);
			if (screenHeight >= 280) {
				topScrollRows = 10;
				bottomScrollMin = 220;
			} else {
				topScrollRows = 3;
				bottomScrollMin = 100;
			}
		}

	}

	/**
	 * The width in font 1 of the select label, stored as a byte so that widths over 127 wrap.
	 */
	public static byte selectWidth;

	public void render(Graphics graphics) {
		renderer.drawRectOrAlpha(graphics, 0, 0, screenWidth, screenHeight,
				-16777216, true);
		// State 10 gives 40; a state of 25 or more is capped at 100.
		percent = state * 100 / 25;
		if (percent >= 100) {
			percent = 100;
		}

		setFontAndColor(painter, 0, -1);
		if (showLogo) {
			// Draws one half of the logo, chosen by whether state is odd or even.
			renderer.drawImage(graphics, logoImage, (screenWidth >> 1)
					- (logoImage.width >> 2),
					(screenHeight - logoImage.height >> 1)
							- fonts.getFontHeight((byte) textStyle.fontIndex),
					state % 2 * (logoImage.width >> 1), 0,
					logoImage.width >> 1, logoImage.height, 0, 0);
		}

		// Clears the screen to black and draws the logo's top rows, numbering percent times a
		// hundredth of its height. Integer division happens first, so a 250-high logo shows 80
		// rows at 40 percent and a logo under 100 high shows none.
		if (showLogo) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			renderer.drawImage(graphics, logoImage, 0, screenHeight
					- logoImage.getHeight() >> 1, 0, 0, logoImage.getWidth(),
					percent * (logoImage.getHeight() / 100), 0, 0);
		}

		// From state 25 onward, labels[13] is drawn in two of every three frames, so it blinks.
		if (state >= 25) {
			frameCounter = ++frameCounter % 100;
			int y = screenHeight - (iconSize * 3 >> 1);
			if (frameCounter % 3 != 0) {
				painter.drawString(graphics, 0, y, labels[13], 0, 32);
			}
		}

	}

	public void updateTime() {
		// Each phase lasts 133 ms; the byte cast wraps to -128 after 128 phases, about 17 s.
		elapsedTime += timer.getDeltaMillis();
		animPhase = (byte) (elapsedTime / 133);
	}

	// Counts the lines before the terminating '#'.
	public int countLines(int resourceId) {
		byte[] bytes = ResourceStore.getBytes(resourceId);
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		int read = stream.read();
		int count = 0;

		for (; (char) read != 35; read = stream.read()) {
			// Only LF bytes are counted, so LF and CRLF data agree with loadStrings, but CR-only
			// data counts 0. The data must contain '#'.
			count = (char) read == 10 ? count + 1 : count;
		}

		return count;
	}

	/**
	 * The case numbers match the languageIndex values set in state 8. This method does not change
	 * languageIndex, and any other value leaves labels as they were. selectWidth is remeasured in
	 * font 1 from each case's word.
	 */
	public void loadLanguage(int language) {
		switch (language) {
		case 0:
			labels = new String[countLines(4102)];
			loadStrings(4102, labels);
			selectWidth = (byte) painter.measureText("Select".getBytes(), 1);
			break;
		case 1:
			labels = new String[countLines(37889)];
			loadStrings(37889, labels);
			selectWidth = (byte) painter.measureText("Successivo".getBytes(), 1);
			break;
		case 2:
			labels = new String[countLines(31746)];
			loadStrings(31746, labels);
			selectWidth = (byte) painter.measureText("Seleccionar".getBytes(), 1);
			break;
		case 3:
			labels = new String[countLines(38914)];
			loadStrings(38914, labels);
			selectWidth = (byte) painter.measureText("Volgende".getBytes(), 1);
			break;
		case 4:
			labels = new String[countLines(41984)];
			loadStrings(41984, labels);
			selectWidth = (byte) painter.measureText("S\u00c3\u00a9lectionner".getBytes(), 1);
			break;
		case 5:
			labels = new String[countLines(40960)];
			loadStrings(40960, labels);
			selectWidth = (byte) painter.measureText("Selecionar".getBytes(),
					1);
			break;
		}

	}

	
	 
}
