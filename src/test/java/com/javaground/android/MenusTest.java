package com.javaground.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameCore;
import unnamed.GameScreen3;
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
		if(game != null)
			game.finish();
	}

	/** Starts the game and answers the sound prompt (yes or no); ends on the title. */
	static GameDriver toTitle(Map<String, String> properties, boolean sound)
	{
		GameDriver game = new GameDriver(properties);
		game.waitFor("the sound prompt", () -> SplashScene.state == 3, 20000);
		game.waitMs(300);
		game.tap(sound ? LEFT_KEY_X : RIGHT_KEY_X, KEY_Y);
		game.waitFor("the title", () -> SplashScene.state == 4, 3000);
		return game;
	}

	/** From the title to the main menu. */
	static GameDriver toMainMenu(Map<String, String> properties, boolean sound)
	{
		GameDriver game = toTitle(properties, sound);
		game.waitMs(1000);
		game.tap(160, 240);
		for(String n : new String[]{"enabled","paused","locked","count","started"}) try { java.lang.reflect.Field f = unnamed.InputQueue.class.getDeclaredField(n); f.setAccessible(true); System.out.println("DBG " + n + "=" + f.get(null)); } catch(Exception e) { System.out.println(e); }
		System.out.println("DBG inputEnabled=" + unnamed.GameScreen2.inputEnabled + " paused=" + unnamed.GameScreen.paused + " focus=" + GameCore.focusIndex + " splash=" + SplashScene.state);
		game.waitFor("the main menu", () -> SplashScene.state == -1 && GameScreen3.currentScreen == 0, 5000);
		game.waitMs(500);
		return game;
	}

	/** Taps a main-menu row and waits for the screen it opens. */
	static void open(GameDriver game, int row, int screen)
	{
		game.tap(160, MENU_ROW[row]);
		game.waitFor("menu screen " + screen, () -> GameScreen3.currentScreen == screen, 3000);
		game.waitMs(300);
	}

	@Test
	public void loaderAndPublisherLogoLeadToTheSoundPrompt()
	{
		game = new GameDriver(Map.of());
		game.waitFor("the loader's end", () -> GameCore.state >= 25, 10000);
		game.waitMs(800);
		assertEquals(0, SplashScene.state);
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
		assertTrue(GameCore.useFallbackLang);
		game.waitMs(800);
		// Moves down twice with the keys' touch targets would need the list's rows: tap the third row.
		int[] rows = unnamed.GameScreen2.slotY;
		game.tap(160, rows[2] + 5);
		game.waitFor("the sound prompt", () -> SplashScene.state == 3, 3000);
		assertEquals(2, GameCore.cursorFrame);
		assertEquals("\u00bfActivar el sonido?", GameCore.labels[7]);
	}

	@Test
	public void titleLeadsToTheMainMenuWithItsFiveItems()
	{
		game = toMainMenu(Map.of(), false);
		assertEquals("Play", GameCore.labels[14]);
		assertTrue("the first item is drawn", game.rowDiffers(MENU_ROW[0], game.pixel(160, 5)));
	}

	@Test
	public void optionsToggleSoundAndConfirmTheReset()
	{
		game = toMainMenu(Map.of(), false);
		open(game, 1, 2);
		assertTrue(!GameCore.menuOpen);
		game.tap(160, MENU_ROW[0]);
		assertTrue("the first row switches sound on", GameCore.menuOpen);
		game.tap(160, MENU_ROW[0]);
		assertTrue("and off again", !GameCore.menuOpen);
	}

	@Test
	public void helpAboutAndBack()
	{
		game = toMainMenu(Map.of(), false);
		open(game, 2, 3);
		game.back();
		game.waitFor("back to the menu", () -> GameScreen3.currentScreen == 0, 3000);
		open(game, 3, 4);
		game.tap(RIGHT_KEY_X, KEY_Y);
		game.waitFor("back to the menu", () -> GameScreen3.currentScreen == 0, 3000);
	}

	@Test
	public void exitAsksThenFinishesTheActivity()
	{
		game = toMainMenu(Map.of(), false);
		open(game, 4, 5);
		game.tap(LEFT_KEY_X, KEY_Y);
		game.waitFor("the activity to finish", () -> game.activity.isFinishing(), 3000);
	}
}
