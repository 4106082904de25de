package com.javaground.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameCore;
import unnamed.MainCanvas;
import unnamed.MenuScene;
import unnamed.ItemMenu;
import unnamed.SplashScene;

/** The start-up screens and the main menu, driven with touches as a user gives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest
{
	/** Screen rows of the main menu's five items, and the soft keys' corners. */
	static final int[] MENU_ROW = {190, 212, 234, 256, 278};
	static final int LEFT_KEY_X = 20, RIGHT_KEY_X = 300, KEY_Y = 455;

	private GameDriver game;

	@After
	public void tearDown()
	{
		// Tests that finish the game themselves set this to null so it is not finished a second
		// time.
		if(game != null)
			game.finish();
	}

	/** Starts the game and answers the sound prompt (yes or no); ends on the title. */
	static GameDriver toTitle(Map<String, String> properties, boolean sound)
	{
		GameDriver game = new GameDriver(properties);
		// The loader, the logos and the language list all come before the prompt, so the wait is
		// long.
		game.waitFor("the sound prompt", () -> SplashScene.state == 3, 20000);
		// A tap before the prompt's keys are set up is lost, as on a device: tap again.
		for(int i = 0; i < 3 && SplashScene.state == 3; i++)
		{
			// Each tap waits 500 ms first, and there are at most three tries before the title wait
			// decides.
			game.waitMs(500);
			game.tap(sound ? LEFT_KEY_X : RIGHT_KEY_X, KEY_Y);
		}
		// The tap that answers may also reach the title, which any tap leaves.
		game.waitFor("the title", () -> SplashScene.state == 4 || SplashScene.state == -1, 3000);
		return game;
	}

	/** From the title to the main menu. */
	static GameDriver toMainMenu(Map<String, String> properties, boolean sound)
	{
		GameDriver game = toTitle(properties, sound);
		// The answering tap may already have left the title, so a second tap is given only while
		// it still shows.
		game.waitMs(1000);
		if(SplashScene.state == 4)
			game.tap(160, 240);
		game.waitFor("the main menu", () -> SplashScene.state == -1 && MenuScene.currentScreen == 0, 5000);
		// Lets the menu draw once so that its rows exist before a test taps them.
		game.waitMs(500);
		return game;
	}

	/** Taps a main-menu row and waits for the screen it opens. */
	static void open(GameDriver game, int row, int screen)
	{
		tapRow(game, row);
		game.waitFor("menu screen " + screen, () -> MenuScene.currentScreen == screen, 3000);
		// The new screen needs a frame or more before its rows can be tapped.
		game.waitMs(300);
	}

	@Test
	public void loaderAndPublisherLogoLeadToTheSoundPrompt()
	{
		game = new GameDriver(Map.of());
		// A state of 25 or more is taken as the loader's end.
		game.waitFor("the loader's end", () -> GameCore.state >= 25, 10000);
		game.waitMs(800);
		assertEquals(0, SplashScene.state);
		// The corner pixel is sampled so that a logo drawn in the middle does not affect it.
		assertEquals("the publisher logo is shown on black", Color.BLACK, game.pixel(2, 2));
		game.waitFor("the sound prompt", () -> SplashScene.state == 3, 10000);
		assertEquals("Enable sound?", GameCore.labels[7]);
	}

	@Test
	public void clientLogoComesFirstWhenEnabled()
	{
		game = new GameDriver(Map.of("Client-Logo-Enabled", "true"));
		game.waitFor("the loader's end", () -> GameCore.state >= 25, 10000);
		game.waitMs(800);
		assertEquals(1, SplashScene.state);
		assertEquals("the client logo is shown on white", Color.WHITE, game.pixel(2, 2));
		game.waitFor("the publisher logo after it", () -> SplashScene.state == 0, 6000);
	}

	@Test
	public void unknownLocaleShowsTheLanguageListAndLoadsTheChosenTable()
	{
		game = new GameDriver(Map.of("Locale", "xx"));
		game.waitFor("the language list", () -> SplashScene.state == 2, 20000);
		// An unknown locale sets the fallback flag before the list is shown.
		assertTrue(GameCore.useFallbackLang);
		game.waitMs(800);
		// Moves down twice with the keys' touch targets would need the list's rows: tap the third row.
		int[] rows = unnamed.MainCanvas.slotY;
		// The +5 puts the tap inside the third row rather than on its top edge. Row index 2
		// becomes languageIndex 2, whose table holds the Spanish prompt.
		game.tap(160, rows[2] + 5);
		game.waitFor("the sound prompt", () -> SplashScene.state == 3, 3000);
		assertEquals(2, GameCore.languageIndex);
		assertEquals("\u00bfActivar el sonido?", GameCore.labels[7]);
	}

	@Test
	public void titleLeadsToTheMainMenuWithItsFiveItems()
	{
		game = toMainMenu(Map.of(), false);
		assertEquals("Play", GameCore.labels[14]);
		// The row list may be built after the screen switch, so the test waits for it instead of
		// asserting at once.
		game.waitFor("the five rows", () -> MainCanvas.slotY != null && MainCanvas.slotY.length == 5, 3000);
	}

	@Test
	public void optionsToggleSoundAndConfirmTheReset()
	{
		game = toMainMenu(Map.of("Cheat-Enabled", "true"), false);
		// With the cheat on, levels 0 to 9 are all open.
		assertEquals(9, GameCore.unlockedLevel);
		open(game, 1, 2);
		tapRow(game, 0);
		assertTrue("the first row switches sound on", GameCore.soundOn);
		tapRow(game, 0);
		assertFalse("and off again", GameCore.soundOn);
		tapRow(game, 1);
		assertTrue("reset asks first", MenuScene.pendingSelect);
		game.tap(LEFT_KEY_X, KEY_Y);
		assertEquals("yes locks the levels again", 0, GameCore.unlockedLevel);
		// When the file exists its first byte must be 0. A missing file gives -1, which fails the
		// check, so the save is required.
		assertEquals("and saves it", 0, game.activity.getFileStreamPath("JgDataPersistence143").exists() ? readSaved(game) : -1);
	}

	@Test
	public void helpAboutAndBack()
	{
		game = toMainMenu(Map.of(), false);
		open(game, 2, 3);
		// The back key and the right soft key are both checked as ways back to the menu.
		game.back();
		game.waitFor("back to the menu", () -> MenuScene.currentScreen == 0, 3000);
		open(game, 3, 4);
		game.tap(RIGHT_KEY_X, KEY_Y);
		game.waitFor("back to the menu", () -> MenuScene.currentScreen == 0, 3000);
	}

	@Test
	public void exitAsksThenFinishesTheActivity()
	{
		game = toMainMenu(Map.of(), false);
		open(game, 4, 5);
		game.tap(LEFT_KEY_X, KEY_Y);
		game.waitFor("the activity to finish", () -> game.activity.isFinishing(), 3000);
	}

	@Test
	public void cheatOpensAllTenLevelsInLevelSelect()
	{
		game = toMainMenu(Map.of("Cheat-Enabled", "true"), false);
		open(game, 0, 6);
		assertEquals("level select starts on the first level", 0, GameCore.levelIndex);
		// A tap inside the left arrow's area moves back from the first level and wraps round to
		// the last.
		game.tap(ItemMenu.hitLeft + 20, ItemMenu.hitTop + 20);
		assertEquals("and wraps back to the tenth", 9, GameCore.levelIndex);
	}

	@Test
	public void levelStartsWithItsLoadingScreenAndStoryPage()
	{
		game = toMainMenu(Map.of(), false);
		toIntroPage(game);
		assertEquals(0, GameCore.levelIndex);
	}

	/** From the main menu, Play and the level select's left soft key: level 1's loading screen, then its intro page. */
	static void toIntroPage(GameDriver game)
	{
		open(game, 0, 6);
		game.waitMs(500);
		game.tap(LEFT_KEY_X, KEY_Y);
		// The loading screen becomes visible first and is enabled only once "tap to continue" can
		// be accepted.
		game.waitFor("the level's loading screen", () -> level().visible, 8000);
		game.waitFor("tap to continue", () -> level().enabled, 20000);
		game.tap(160, 240);
		// Overlay mode 8 with the loading screen gone is taken as the intro page.
		game.waitFor("its intro page", () -> GameCore.overlayMode == 8 && !level().visible, 5000);
	}

	@Test
	public void labelsFollowTheLocaleInSixLanguages()
	{
		String[][] expected = {{"en", "Level 1"}, {"it", "Livello 1"}, {"es", "Nivel 1"}, {"de", "Level 1"},
				{"fr", "Niveau 1"}, {"ptbr", "Fase 1"}};
		String[] play = {"Play", "Gioca", "Jugar", "Spielen", "Jouer", "Jogar"};
		String[] help = {"Left/Right", "Sinistra/Destra", "Izquierda/Derecha", "Links/Rechts", "Gauche/Droite", "Esquerda/Direita"};
		for(int i = 0; i < expected.length; i++)
		{
			game = toMainMenu(Map.of("Locale", expected[i][0]), false);
			assertEquals(expected[i][0], expected[i][1], GameCore.labels[42]);
			assertEquals(expected[i][0], play[i], GameCore.labels[14]);
			// level 1's intro page shows the help text in the same language
			toIntroPage(game);
			String page = pageText();
			assertTrue(expected[i][0] + ": " + page, page.startsWith(help[i]));
			// Every locale needs a fresh start, since the label table is static and is loaded at
			// start-up.
			game.finish();
			game = null;
		}
	}

	/** The text that the intro or story page shows. */
	static String pageText()
	{
		try
		{
			// The page text is a private field, so it is read by reflection.
			java.lang.reflect.Field text = unnamed.ScrollingTextView.class.getDeclaredField("text");
			text.setAccessible(true);
			return (String)text.get(unnamed.TextScreen.textView);
		}
		catch(ReflectiveOperationException e)
		{
			// Rethrown unchecked so that callers need no throws clause and the test fails.
			throw new AssertionError(e);
		}
	}

	/** Taps row k of the list on screen (the rows the game hit-tests). */
	static void tapRow(GameDriver game, int k)
	{
		// slotY is null or shorter until the screen has laid out its list, so the test waits for
		// row k to exist.
		game.waitFor("row " + k, () -> MainCanvas.slotY != null && MainCanvas.slotY.length > k, 3000);
		// Taps the centre of the slot the game hit-tests, not a fixed screen row.
		game.tap(MainCanvas.slotX + MainCanvas.slotWidth / 2, MainCanvas.slotY[k] + MainCanvas.slotHeight / 2);
		game.waitMs(200);
	}

	/** The game's level state (the GameCore the scenes share). */
	static GameCore level()
	{
		return MainCanvas.instance2.game;
	}

	static int readSaved(GameDriver game)
	{
		try(java.io.InputStream in = game.activity.openFileInput("JgDataPersistence143"))
		{
			// Only the first byte is read. InputStream.read gives -1 on an empty file.
			return in.read();
		}
		catch(java.io.IOException e)
		{
			throw new AssertionError(e);
		}
	}
}
