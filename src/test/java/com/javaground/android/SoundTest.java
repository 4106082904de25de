/*
 * Drives the game under Robolectric through its menus and into play, checking which indices the
 * game's SoundPlayer reports as playing. Each test builds a GameDriver with the MenusTest or
 * PlayTest helpers, where the boolean argument picks sound on or off. It then polls sound() inside
 * waitFor timeouts. tearDown finishes any driver a test created.
 */
package com.javaground.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameCore;
import unnamed.MainCanvas;
import unnamed.MenuScene;
import unnamed.SoundPlayer;

/** Music and effects through the game's own player chain, on and off with the sound setting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest
{
	private GameDriver game;

	@After
	public void tearDown()
	{
		if(game != null)
			game.finish();
	}

	/**
	 * Reads the static canvas on every call instead of caching it, so each waitFor lambda sees the
	 * player of the game now running.
	 */
	static SoundPlayer sound()
	{
		return MainCanvas.instance2.sounds;
	}

	/**
	 * Returns true at the first of indices 0 to 7 that plays; false means none of those eight did.
	 */
	static boolean anyPlaying()
	{
		for(int i = 0; i < 8; i++)
			if(sound().isPlaying(i))
				return true;
		return false;
	}

	@Test
	public void yesStartsTheMenuMusicLooping()
	{
		game = MenusTest.toTitle(Map.of(), true);
		game.waitFor("the menu music", () -> sound().isPlaying(0), 3000);
		// Each sound lasts 2 s here: only a looping one still plays after that.
		game.waitMs(3000);
		assertTrue(sound().isPlaying(0));
	}

	@Test
	public void noPlaysNothing()
	{
		game = MenusTest.toMainMenu(Map.of(), false);
		// There is no wait here, so this only checks the moment the main menu is reached.
		assertFalse(anyPlaying());
	}

	@Test
	public void optionsToggleStopsAndStartsIt()
	{
		game = MenusTest.toMainMenu(Map.of(), true);
		game.waitFor("the menu music", () -> sound().isPlaying(0), 3000);
		MenusTest.open(game, 1, 2);
		// The first tap turns sound off and the second turns it back on, as the assertion messages
		// state.
		MenusTest.tapRow(game, 0);
		assertFalse("sound off stops it", anyPlaying());
		MenusTest.tapRow(game, 0);
		assertTrue("sound on plays its jingle", sound().isPlaying(1));
		game.back();
		// The music is expected to restart only after back returns to screen 0, hence the longer 5
		// s wait below.
		game.waitFor("the menu", () -> MenuScene.currentScreen == 0, 3000);
		game.waitFor("the menu music again", () -> sound().isPlaying(0), 5000);
	}

	@Test
	public void attackPlaysItsEffectEachTime()
	{
		game = PlayTest.toPlay(4, true);
		GameCore core = MainCanvas.instance2.game;
		assertFalse("no music in play", sound().isPlaying(0));
		// Two rounds show that the effect plays again after it has ended, not just on the first
		// attack.
		for(int i = 0; i < 2; i++)
		{
			game.hold(160, 200, 200);
			game.waitFor("the attack's effect", () -> sound().isPlaying(2), 3000);
			// Waits for both the effect's end and animation 0, so the next hold starts a fresh
			// attack.
			game.waitFor("its end", () -> !sound().isPlaying(2) && core.world.state.animation == 0, 5000);
		}
	}

	@Test
	public void appPauseStopsItAndResumeRestartsIt()
	{
		game = MenusTest.toMainMenu(Map.of(), true);
		game.waitFor("the menu music", () -> sound().isPlaying(0), 3000);
		game.controller.pause();
		// Gives pause() time to stop playback before the check.
		game.waitMs(300);
		assertFalse(anyPlaying());
		game.controller.resume();
		game.waitFor("the menu music after resume", () -> sound().isPlaying(0), 5000);
	}
}
