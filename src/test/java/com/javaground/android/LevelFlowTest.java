package com.javaground.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameCore;
import unnamed.GameScreen;
import unnamed.MainCanvas;
import unnamed.MenuScene;
import unnamed.ItemMenu;
import unnamed.PlayerController;
import unnamed.SplashScene;

/**
 * A level's flow around play, driven with touches on the shipped levels: the pause menu, the
 * app's pause and resume, BACK, losing lives, game over and finishing a level.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelFlowTest
{
	/** Touch points: the play buttons (soft-key table 1033 and SoftKeys.placeButtons) and the play area. */
	private static final int[] LEFT = {117, 448}, RIGHT = {246, 448}, JUMP = {182, 389};
	private static final int PLAY_X = 160, PLAY_Y = 200;
	/** The pause menu's five rows lie where the main menu's do. */
	private static final int[] ROW = MenusTest.MENU_ROW;
	private static final int LSK_X = MenusTest.LEFT_KEY_X, RSK_X = MenusTest.RIGHT_KEY_X, KEY_Y = MenusTest.KEY_Y;

	private GameDriver game;

	@After
	public void tearDown()
	{
		// game is null when a test has already finished it; otherwise the game ends here, even
		// after a failure.
		if(game != null)
			game.finish();
	}

	private static GameCore core()
	{
		return MainCanvas.instance2.game;
	}

	/** The player's animation (Voice.animation): 0 stands, 1 walks. */
	private static int pose()
	{
		return core().world.state.animation;
	}

	private static int x()
	{
		return core().world.state.bounds.x;
	}

	private static int y()
	{
		return core().world.state.bounds.y;
	}

	private static boolean inPlay()
	{
		GameCore c = core();
		return c.world != null && c.actorManager != null && !c.visible && GameCore.overlayMode == 0 && !GameScreen.paused;
	}

	/**
	 * A tap that changes the game's state, repeated until the change is seen: on a loaded machine a
	 * frame can take longer than a tap, and a button only counts touches that a frame sees.
	 */
	private void tapUntil(String what, int x, int y, BooleanSupplier done)
	{
		// Up to four holds, each followed by up to 2.5 s of polling; the final waitFor with
		// timeout 0 then fails at once, with a screenshot, if the change never came.
		for(int k = 0; k < 4 && !done.getAsBoolean(); k++)
		{
			game.hold(x, y, 200);
			long stop = System.nanoTime() + 2500000000L;
			while(!done.getAsBoolean() && System.nanoTime() < stop)
				game.waitMs(20);
		}
		game.waitFor(what, done, 0);
	}

	/** The BACK key, repeated until the change is seen. */
	private void backUntil(String what, BooleanSupplier done)
	{
		// The same pattern as tapUntil, with BACK in place of a hold.
		for(int k = 0; k < 4 && !done.getAsBoolean(); k++)
		{
			game.back();
			long stop = System.nanoTime() + 2500000000L;
			while(!done.getAsBoolean() && System.nanoTime() < stop)
				game.waitMs(20);
		}
		game.waitFor(what, done, 0);
	}

	/**
	 * From the start to play: sound off, the title, the main menu's Play, the level select's right
	 * arrow `level` times and its left soft key; then the level's intro text and the loading screen.
	 */
	private void startLevel(int level, boolean cheat)
	{
		toLevelSelect(cheat);
		// levelIndex starts at 0 after the reset, and each step waits for its own index, so one
		// slow tap is never counted twice.
		for(int i = 1; i <= level; i++)
		{
			int next = i;
			tapUntil("level " + next + " selected", ItemMenu.hitRight + 30, ItemMenu.hitTop + 30, () -> GameCore.levelIndex == next);
		}
		playSelectedLevel(level);
	}

	/** From the start to the level select: sound off, the title, the main menu's Play. */
	private void toLevelSelect(boolean cheat)
	{
		game = new GameDriver(cheat ? Map.of("Cheat-Enabled", "true") : Map.of());
		game.waitFor("the sound prompt", () -> SplashScene.state == 3, 30000);
		tapUntil("the title", RSK_X, KEY_Y, () -> SplashScene.state == 4);
		tapUntil("the main menu", PLAY_X, 240, () -> MainCanvas.instance2.engine.getCurrentSlot() == 2 && MenuScene.currentScreen == 0);
		tapUntil("the level select", PLAY_X, ROW[0], () -> MenuScene.currentScreen == 6);
	}

	/** The level select's left soft key, then the level's intro text and the loading screen. */
	private void playSelectedLevel(int level)
	{
		tapUntil("level " + level + " to load", LSK_X, KEY_Y, () -> MainCanvas.instance2.engine.getCurrentSlot() == 1);
		assertEquals(level, GameCore.levelIndex);
		GameCore c = core();
		// 120 s for the intro and loading; a waitFor with an always-false condition and timeout 0
		// fails with a screenshot.
		long end = System.nanoTime() + 120000000000L;
		while(!(c.world != null && c.actorManager != null && !c.visible && GameCore.overlayMode != 8))
		{
			if(System.nanoTime() > end)
				game.waitFor("play to start", () -> false, 0);
			// The tap goes to whichever screen is up: the play area while the level screen is
			// shown and enabled, the left soft key on overlay 8.
			if(c.visible && c.enabled)
				game.hold(PLAY_X, 240, 200);
			else if(!c.visible && GameCore.overlayMode == 8)
				game.hold(LSK_X, KEY_Y, 200);
			game.waitMs(100);
		}
		settle();
	}

	/**
	 * Waits for the pause menu (menu 0) to be on screen: its rows' touch areas are laid out when
	 * it is drawn. The panel is framed by a white line across the screen.
	 */
	private void waitForPauseMenu(String what)
	{
		game.waitFor(what, () -> {
			if(!GameScreen.paused || GameScreen.currentMenu != 0)
				return false;
			// The frame line is a row that is white at both x 1 and x 318, looked for from y 150
			// to 199.
			for(int y = 150; y < 200; y++)
				if(game.pixel(1, y) == android.graphics.Color.WHITE && game.pixel(318, y) == android.graphics.Color.WHITE)
					return true;
			return false;
		}, 5000);
	}

	/** Closes dialogs (Next) and waits until the player stands or walks in free play. */
	private void settle()
	{
		long end = System.nanoTime() + 20000000000L;
		while(!(inPlay() && (pose() == 0 || pose() == 1)))
		{
			if(System.nanoTime() > end)
				game.waitFor("the player to stand in free play", () -> false, 0);
			// Only overlays 9 and 6 are closed here; any other one is waited out until the
			// deadline.
			if(!GameScreen.paused && (GameCore.overlayMode == 9 || GameCore.overlayMode == 6))
			{
				game.hold(LSK_X, KEY_Y, 200);
				game.waitMs(200);
			}
			else
				game.waitMs(20);
		}
	}

	/** Holds left or right until the player's x is within 4 pixels of the target. */
	private void walk(int target)
	{
		long end = System.nanoTime() + 20000000000L;
		settle();
		// The tolerance is 4 pixels: a target of 100 accepts x from 96 to 104.
		while(Math.abs(x() - target) > 4)
		{
			if(System.nanoTime() > end)
				game.waitFor("the player to walk to x " + target, () -> false, 0);
			boolean right = x() < target;
			int[] button = right ? RIGHT : LEFT;
			game.press(button[0], button[1]);
			long stop = System.nanoTime() + 4000000000L;
			// The button is let go 4 pixels short of the target, or when a dialog stops play, with
			// a 4 s cap per press.
			while((right ? x() < target - 4 : x() > target + 4) && inPlay() && System.nanoTime() < stop)
				game.waitMs(10);
			game.release(button[0], button[1]);
			settle();
		}
	}

	/** Jumps and steers toward the target x while in the air (jump, rise, fall); waits until landed. */
	private void jump(int target)
	{
		// Up to three tries to start the jump, each waiting 0.6 s for pose 2.
		for(int k = 0; k < 3 && pose() != 2; k++)
		{
			settle();
			game.press(JUMP[0], JUMP[1]);
			long stop = System.nanoTime() + 600000000L;
			while(pose() != 2 && System.nanoTime() < stop)
				game.waitMs(10);
			game.release(JUMP[0], JUMP[1]);
		}
		int[] held = null;
		long stop = System.nanoTime() + 5000000000L;
		while((pose() == 2 || pose() == 3 || pose() == 7) && System.nanoTime() < stop)
		{
			// There is a 6-pixel dead zone on each side: with target 240 the player steers right
			// below 234, left above 246, and not at all in between.
			int[] want = x() < target - 6 ? RIGHT : x() > target + 6 ? LEFT : null;
			// want and held are the LEFT and RIGHT arrays themselves, so comparing references is
			// enough; the old button is released before the new one is pressed.
			if(want != held)
			{
				if(held != null)
					game.release(held[0], held[1]);
				if(want != null)
					game.press(want[0], want[1]);
				held = want;
			}
			game.waitMs(10);
		}
		if(held != null)
			game.release(held[0], held[1]);
		settle();
	}

	/** Walks off the end of a ledge and lands on the one below. */
	private void dropOff(int[] button)
	{
		int from = y();
		long end = System.nanoTime() + 20000000000L;
		while(pose() != 7)
		{
			if(System.nanoTime() > end)
				game.waitFor("the player to walk off the ledge", () -> false, 0);
			settle();
			game.press(button[0], button[1]);
			long stop = System.nanoTime() + 5000000000L;
			while(pose() != 7 && inPlay() && System.nanoTime() < stop)
				game.waitMs(10);
			game.release(button[0], button[1]);
		}
		settle();
		// y grows downward, so the lower ledge has the larger y.
		assertTrue("the player lands lower", y() > from);
	}

	/** Waits until the player stands still, then taps the play area (OK: attack, grab, search or talk). */
	private void ok()
	{
		settle();
		game.waitFor("the player to stand", () -> pose() == 0, 5000);
		tapUntil("OK to act", PLAY_X, PLAY_Y, () -> pose() != 0 || GameCore.overlayMode != 0);
	}

	/** Walks into enemy `index` and attacks until it is down. */
	private void defeat(int index)
	{
		GameCore c = core();
		long end = System.nanoTime() + 30000000000L;
		while(!c.actorManager.actors[index].dead && c.actorManager.actors[index].anim != 4)
		{
			if(System.nanoTime() > end)
				game.waitFor("enemy " + index + " to go down", () -> false, 0);
			settle();
			int dx = c.actorManager.actors[index].bounds.x - x();
			boolean facingRight = c.world.state.facing == 0;
			// Attacks only when the enemy is at most 36 pixels ahead in the facing direction;
			// otherwise steps toward it, for longer when it is more than 40 away.
			if(facingRight ? dx >= 0 && dx <= 36 : dx <= 0 && dx >= -36)
				game.hold(PLAY_X, PLAY_Y, 200);
			else
			{
				int[] button = dx > 0 ? RIGHT : LEFT;
				game.hold(button[0], button[1], Math.abs(dx) > 40 ? 150 : 60);
			}
		}
	}

	/** Walks into the first enemy of the tutorial and lets it hit the player until a life is lost. */
	private void loseALife()
	{
		settle();
		long end = System.nanoTime() + 60000000000L;
		while(GameCore.overlayMode != 2 && GameCore.overlayMode != 3)
		{
			if(System.nanoTime() > end)
				game.waitFor("the player to lose a life", () -> false, 0);
			if(GameCore.overlayMode == 9 || GameCore.overlayMode == 6)
			{
				game.hold(LSK_X, KEY_Y, 200);
				game.waitMs(200);
				continue;
			}
			// Walks right into the enemy for up to 3 s per try, while no overlay is up.
			game.press(RIGHT[0], RIGHT[1]);
			long stop = System.nanoTime() + 3000000000L;
			while(GameCore.overlayMode == 0 && System.nanoTime() < stop)
				game.waitMs(20);
			game.release(RIGHT[0], RIGHT[1]);
		}
		// the black bars close, then the page is shown
		game.waitFor("the page after a lost life", () -> GameCore.barsClosed, 5000);
	}

	@Test
	public void pauseMenuResumesTogglesSoundShowsHelpRestartsAndQuits()
	{
		startLevel(1, true);
		walk(100);
		tapUntil("the pause", LSK_X, KEY_Y, () -> GameScreen.paused);
		waitForPauseMenu("the pause menu");
		int x = x();
		game.waitMs(500);
		assertEquals("play stops while paused", x, x());

		tapUntil("sound on", PLAY_X, ROW[2], () -> GameCore.soundOn);
		assertEquals("the item reads Sound: On", 24, core().soundLabel);
		game.waitFor("its jingle", () -> SoundTest.sound().isPlaying(1), 3000);
		waitForPauseMenu("the pause menu");
		tapUntil("sound off", PLAY_X, ROW[2], () -> !GameCore.soundOn);
		assertEquals("the item reads Sound: Off", 25, core().soundLabel);
		assertFalse("sound off stops it", SoundTest.anyPlaying());

		waitForPauseMenu("the pause menu");
		tapUntil("the help page", PLAY_X, ROW[3], () -> GameScreen.currentMenu == 2);
		tapUntil("Back: the pause menu", RSK_X, KEY_Y, () -> GameScreen.currentMenu == 0);

		waitForPauseMenu("the pause menu");
		tapUntil("play to resume", PLAY_X, ROW[0], () -> !GameScreen.paused);
		walk(140);

		tapUntil("the pause", LSK_X, KEY_Y, () -> GameScreen.paused);
		waitForPauseMenu("the pause menu");
		tapUntil("the restart question", PLAY_X, ROW[1], () -> GameScreen.currentMenu == 1);
		tapUntil("No: the pause menu", RSK_X, KEY_Y, () -> GameScreen.currentMenu == 0);
		assertTrue(GameScreen.paused);
		waitForPauseMenu("the pause menu");
		tapUntil("the restart question", PLAY_X, ROW[1], () -> GameScreen.currentMenu == 1);
		// page 1 reloads the level in place
		tapUntil("Yes: the level to reload in place", LSK_X, KEY_Y, () -> core().visible && GameCore.pageIndex == 1);
		// a touch still queued from the confirm can take the loading screen's tap to continue
		game.waitFor("the level to reload", () -> core().enabled || !core().visible, 30000);
		tapUntil("play after the restart", PLAY_X, 240, LevelFlowTest::inPlay);
		assertEquals("the player starts over at the spawn", 32, x());

		tapUntil("the pause", LSK_X, KEY_Y, () -> GameScreen.paused);
		waitForPauseMenu("the pause menu");
		tapUntil("the quit question", PLAY_X, ROW[4], () -> GameScreen.currentMenu == 3);
		tapUntil("Yes: the main menu", LSK_X, KEY_Y, () -> MainCanvas.instance2.engine.getCurrentSlot() == 2 && MenuScene.currentScreen == 0);
		assertFalse(GameScreen.paused);
	}

	@Test
	public void pauseMenuKeepsResumeAfterALevelSelectArrowAndTheLeftSoftKey()
	{
		// the main menu's row tap left the shared cursor at 0: the left arrow wraps it to 9, the level stays 1
		toLevelSelect(false);
		tapUntil("the left arrow", ItemMenu.hitLeft + 20, ItemMenu.hitTop + 20, () -> MainCanvas.cursorIndex == 9);
		playSelectedLevel(0);
		tapUntil("the pause", LSK_X, KEY_Y, () -> GameScreen.paused);
		waitForPauseMenu("the pause menu");
		// Two left-soft-key presses on the open pause menu must neither leave it nor move its
		// highlight.
		for(int k = 0; k < 2; k++)
		{
			game.hold(LSK_X, KEY_Y, 200);
			game.waitFrames(3);
		}
		assertTrue(GameScreen.paused);
		assertEquals(0, GameScreen.currentMenu);
		assertEquals("Resume stays highlighted", 26, GameScreen.menuPanel.items[GameScreen.menuPanel.rows[0].selected].labelIndex);
		tapUntil("play to resume", PLAY_X, ROW[0], LevelFlowTest::inPlay);
	}

	@Test
	public void appPauseAndResumeOpenThePauseMenuAndBackLeavesTheMapView()
	{
		startLevel(1, true);
		// Here the app's own pause and resume, not a touch, bring up the pause menu.
		game.controller.pause();
		game.waitMs(300);
		game.controller.resume();
		waitForPauseMenu("the pause menu after the app's resume");

		tapUntil("the help page", PLAY_X, ROW[3], () -> GameScreen.currentMenu == 2);
		backUntil("BACK: the pause menu", () -> GameScreen.currentMenu == 0);
		waitForPauseMenu("the pause menu");
		tapUntil("play to resume", PLAY_X, ROW[0], LevelFlowTest::inPlay);

		backUntil("BACK in play: the map view", () -> GameCore.overlayMode == 1);
		backUntil("BACK in the map view: play", () -> GameCore.overlayMode == 0);
		assertFalse(GameScreen.paused);
	}

	@Test
	public void aLostLifeContinuesAndGameOverRestartsTheLevelOrQuits()
	{
		startLevel(0, false);
		assertEquals(2, PlayerController.lives);
		loseALife();
		assertEquals("a life is lost", 2, GameCore.overlayMode);
		assertEquals(1, PlayerController.lives);
		tapUntil("Next: play goes on", LSK_X, KEY_Y, () -> GameCore.overlayMode == 0);
		game.waitFor("play to continue", () -> inPlay() && (pose() == 0 || pose() == 1), 5000);
		assertEquals("full health again", 140, core().world.state.health);

		loseALife();
		tapUntil("Next: play goes on", LSK_X, KEY_Y, () -> GameCore.overlayMode == 0);
		loseALife();
		assertEquals("game over", 3, GameCore.overlayMode);
		// page 1 reloads the level in place
		tapUntil("Yes: the level to reload in place", LSK_X, KEY_Y, () -> core().visible && GameCore.pageIndex == 1);
		// a touch still queued from the confirm can take the loading screen's tap to continue
		game.waitFor("the level to reload", () -> core().enabled || !core().visible, 30000);
		tapUntil("play after the restart", PLAY_X, 240, LevelFlowTest::inPlay);
		assertEquals("the lives are back", 2, PlayerController.lives);
		assertEquals("the player starts over at the spawn", 32, x());

		// From two lives, three more losses end in game over; Next is tapped only after the first
		// two.
		for(int i = 0; i < 3; i++)
		{
			loseALife();
			if(i < 2)
				tapUntil("Next: play goes on", LSK_X, KEY_Y, () -> GameCore.overlayMode == 0);
		}
		assertEquals("game over", 3, GameCore.overlayMode);
		tapUntil("No: the main menu", RSK_X, KEY_Y, () -> MainCanvas.instance2.engine.getCurrentSlot() == 2 && MenuScene.currentScreen == 0);
	}

	@Test
	public void theTutorialsExitUnlocksAndSavesTheNextLevel()
	{
		startLevel(0, false);
		GameCore c = core();
		// the floor: the first enemy, then up the one-way ledges to row 33
		defeat(0);
		jump(240);
		jump(170);
		walk(104);
		jump(40);
		// Rows are 16 pixels apart, and a standing player's y is row * 16 - 44: row 33 gives 484.
		assertEquals("on row 33", 33 * 16 - 44, y());
		// two breakable crates and the second enemy, then up to the NPC's ledge (row 21)
		walk(104);
		ok();
		walk(200);
		ok();
		defeat(1);
		jump(300);
		int health = core().world.state.health;
		jump(230);
		walk(170);
		assertEquals("the health pickup on row 27 is taken", 5, LevelObjectsTest.cell(15, "kind"));
		// Up to 4 health may be lost on the way: from 100 any value of 121 or more passes; from
		// 130 the cap of 140 asks for 136 or more.
		assertTrue("it gives 25 health", core().world.state.health > health && Math.min(140, health + 25) - core().world.state.health <= 4);
		jump(110);
		jump(100);
		assertEquals("on row 21", 21 * 16 - 44, y());
		// straight up to row 16 and row 13 (a ledge within reach of the jump's top counts as landed)
		walk(90);
		jump(90);
		assertEquals("on row 16", 16 * 16 - 44, y());
		walk(40);
		jump(40);
		assertEquals("on row 13", 13 * 16 - 44, y());
		// grab crate 0, push it into the pit, cross it and search the container behind it
		game.press(RIGHT[0], RIGHT[1]);
		game.waitFor("the player to walk up to the crate", () -> x() >= 55, 5000);
		game.waitMs(300);
		game.release(RIGHT[0], RIGHT[1]);
		ok();
		game.waitFor("the crate grabbed", () -> pose() == 13, 3000);
		// a push that does not start, or a grab lost before the crate moved, is tried again as a
		// player would
		int grabX = x();
		// At most three push attempts, each holding right for up to 15 s.
		for(int k = 0; k < 3 && x() < 280; k++)
		{
			// Standing or walking within 4 pixels of the grab spot means the grab was lost.
			if((pose() == 0 || pose() == 1) && x() <= grabX + 4)
			{
				ok();
				game.waitFor("the crate grabbed again", () -> pose() == 13, 3000);
			}
			game.press(RIGHT[0], RIGHT[1]);
			long stop = System.nanoTime() + 15000000000L;
			while(x() < 280 && System.nanoTime() < stop)
				game.waitMs(20);
			game.release(RIGHT[0], RIGHT[1]);
		}
		game.waitFor("the crate to fill the pit and the player to cross it (pose " + pose() + ")", () -> x() >= 280, 0);
		ok();
		game.waitFor("the container searched", () -> GameCore.overlayMode == 9, 10000);
		assertEquals("the quest's item is found", 2, c.npcs.foundItems[0]);
		// down the left side to the NPC, who opens the exit
		dropOff(LEFT);
		dropOff(RIGHT);
		assertEquals("back on row 21", 21 * 16 - 44, y());
		walk(80);
		ok();
		assertEquals("the NPC thanks", 6, GameCore.overlayMode);
		settle();
		assertTrue("the exit is open", GameCore.exitOpen);
		// unlockedLevel is still 0 before the exit; reaching the exit raises it to 1.
		assertEquals(0, GameCore.unlockedLevel);

		game.press(RIGHT[0], RIGHT[1]);
		game.waitFor("the exit", () -> GameCore.overlayMode == 5, 10000);
		game.release(RIGHT[0], RIGHT[1]);
		assertEquals("level 1 unlocked", 1, GameCore.unlockedLevel);
		game.waitFor("the world map", () -> {
			int map = game.pixel(160, 150);
			return GameCore.barsClosed && android.graphics.Color.green(map) > 80 && android.graphics.Color.blue(map) < 100;
		}, 5000);

		tapUntil("Next: the level select", LSK_X, KEY_Y, () -> GameCore.overlayMode == 7);
		game.waitFor("the next level selected", () -> GameScreen.menuPanel.rows[GameScreen.currentMenu].selected == 1, 3000);
		tapUntil("level 1 to load", LSK_X, KEY_Y, () -> core().visible);
		assertEquals(1, GameCore.levelIndex);

		game.finish();
		// Cleared first so tearDown does not finish this game again if the new driver fails to
		// start.
		game = null;
		// The new driver starts with reset statics, so the unlocked level can only come from the
		// save.
		game = new GameDriver(Map.of());
		game.waitFor("the sound prompt", () -> SplashScene.state == 3, 20000);
		assertEquals("the saved level is read back", 1, GameCore.unlockedLevel);
	}
}
