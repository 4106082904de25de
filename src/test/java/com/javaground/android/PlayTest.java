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

import unnamed.Bounds;
import unnamed.GameCore;
import unnamed.MainCanvas;
import unnamed.GameState;
import unnamed.ItemMenu;
import unnamed.PlayerController;
import unnamed.Voice;

/**
 * Play on the shipped levels with the on-screen controls, as a user touches them: moves and
 * attacks, the camera and the map view, the HUD, moving platforms, crates and power mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest
{
	/** Centres of the play bar's controls as drawn on the 320x470 screen (SoftKeys.placeButtons). */
	static final int[] JUMP = {182, 389}, POWER = {181, 437}, LEFT = {117, 448}, RIGHT = {246, 448},
			LONG_LEFT = {132, 409}, LONG_RIGHT = {232, 409}, ACTION = {160, 200}, MAP = {300, 455};
	/** The map view's right arrow at the middle of the right edge. */
	static final int[] MAP_RIGHT = {300, 235};

	private GameDriver game;
	private GameCore core;
	private Voice player;

	@After
	public void tearDown()
	{
		if(game != null)
			game.finish();
	}

	/**
	 * From the main menu to the level select, picks the level with its right arrow, starts it and
	 * waits for control of the player.
	 */
	private void startLevel(int level)
	{
		game = toPlay(level, false);
		core = MainCanvas.instance2.game;
		player = core.world.state;
	}

	/**
	 * From a fresh start (cheat on, sound as given) through the level select into play on a level
	 * with no story page.
	 */
	static GameDriver toPlay(int level, boolean sound)
	{
		GameDriver game = MenusTest.toMainMenu(Map.of("Cheat-Enabled", "true"), sound);
		MenusTest.open(game, 0, 6);
		// The right arrow steps one level a tap. The cap of 20 means a level that is never reached
		// fails the assert instead of looping.
		for(int i = 0; i < 20 && GameCore.levelIndex != level; i++)
			game.tap(ItemMenu.hitRight + 30, ItemMenu.hitTop + 30);
		assertEquals(level, GameCore.levelIndex);
		// Captured before the tap so that the waits below test this level's state.
		GameCore core = MainCanvas.instance2.game;
		game.tap(MenusTest.LEFT_KEY_X, MenusTest.KEY_Y);
		game.waitFor("the loading screen", () -> core.visible, 5000);
		// Loading ends with "tap to continue"; a touch still queued from the menus may give that tap.
		game.waitFor("the level to load", () -> core.enabled || !core.visible, 60000);
		if(core.enabled)
			game.tap(160, 240);
		// Animation 0 with the loading screen gone is taken as control of the player.
		game.waitFor("control of the player", () -> !core.visible && core.world.state.animation == 0, 15000);
		return game;
	}

	private int x()
	{
		return player.bounds.x;
	}

	private int y()
	{
		return player.bounds.y;
	}

	/** Waits until the player stands (animation 0 or walking). */
	private void waitStanding()
	{
		game.waitFor("the player to stand", () -> player.animation == 0 || player.animation == 1, 8000);
	}

	/** Holds the left or right arrow until the player has walked past x. */
	private void walkTo(int x)
	{
		waitStanding();
		// The direction is fixed once, so walking past x in that direction ends the walk.
		// Overshooting is allowed.
		boolean right = x() < x;
		int[] key = right ? RIGHT : LEFT;
		game.press(key[0], key[1]);
		game.waitFor("the walk to " + x, () -> right ? x() >= x : x() <= x, 10000);
		game.release(key[0], key[1]);
		game.waitFor("the player to stop", () -> player.animation == 0, 3000);
	}

	/**
	 * Presses a key and keeps it down until the game shows what it does; lets two frames pass
	 * after the release, as a touch in the frame of another's release can be lost.
	 */
	private void pressUntil(int[] key, String what, java.util.function.BooleanSupplier condition)
	{
		game.press(key[0], key[1]);
		game.waitFor(what, condition, 3000);
		game.release(key[0], key[1]);
		game.waitFrames(2);
	}

	/** Presses a key and keeps it down until the player shows the animation it starts. */
	private void pressFor(int[] key, String what, int animation)
	{
		pressUntil(key, what, () -> player.animation == animation);
	}

	/**
	 * Taps the jump key, then (when steer is not null) holds that arrow until the player has passed
	 * x in the air; returns the highest point (least y) once the player has landed.
	 */
	private int jump(int[] steer, int x)
	{
		waitStanding();
		// Screen y grows downward, so the least y sampled is the highest point. It starts at the
		// standing y.
		int[] top = {y()};
		pressFor(JUMP, "the jump", 2);
		if(steer != null)
		{
			game.press(steer[0], steer[1]);
			game.waitFor("the jump to pass " + x, () ->
			{
				top[0] = Math.min(top[0], y());
				// RIGHT is compared by identity. Any other array is steered as left.
				return steer == RIGHT ? x() >= x : x() <= x;
			}, 4000);
			game.release(steer[0], steer[1]);
		}
		game.waitFor("the jump to land", () ->
		{
			top[0] = Math.min(top[0], y());
			return player.animation == 0;
		}, 5000);
		return top[0];
	}

	/** Attacks the actor with ground attacks whenever it comes close, until it dies. */
	private void killEnemy(GameState enemy)
	{
		// Makes at most 8 attacks, then the assert below reports an enemy still alive.
		for(int i = 0; i < 8 && enemy.anim != 4; i++)
		{
			// && binds tighter than ||: the enemy is dead, or it is within 50 px while the player
			// stands.
			game.waitFor("the enemy to come close", () -> enemy.anim == 4 || Math.abs(enemy.bounds.x - x()) < 50 && player.animation == 0, 20000);
			if(enemy.anim == 4)
				break;
			game.press(ACTION[0], ACTION[1]);
			// Either ground attack animation counts as a hit attempt.
			game.waitFor("the ground attack", () -> player.animation == 8 || player.animation == 10, 3000);
			game.release(ACTION[0], ACTION[1]);
			waitStanding();
		}
		assertEquals("the enemy is struck down (death animation 4)", 4, enemy.anim);
	}

	/** Whether the colour is close to the expected one (the screen holds 16-bit colours). */
	private static boolean near(int colour, int expected)
	{
		// 16-bit colour drops the low bits of each channel, up to 7 in red and blue, so 12 is
		// allowed either way.
		return Math.abs(Color.red(colour) - Color.red(expected)) < 12 && Math.abs(Color.green(colour) - Color.green(expected)) < 12
				&& Math.abs(Color.blue(colour) - Color.blue(expected)) < 12;
	}

	/**
	 * Health bar: 128 px for 140 health plus a 4 px cap, from x 89, stripes on rows 7 and 8; it is
	 * read again until a frame drawn with the current health is on screen.
	 */
	private void assertHealthBar()
	{
		game.waitFor("the health bar to show the health", () ->
		{
			// Integer division rounds down. For 140 health the end is 89 + 128 + 4 = 221, and for
			// 70 it is 89 + 64 + 4 = 157.
			int end = 89 + player.health * 128 / 140 + 4;
			// Checks the last lit pixel, the lower stripe's start, and that the pixel past the end
			// is unlit.
			return near(game.pixel(end - 1, 7), 0xffd11c04) && near(game.pixel(89, 8), 0xffff694f) && !near(game.pixel(end + 1, 7), 0xffd11c04);
		}, 3000);
	}

	@Test
	public void walkJumpLongJumpAttacksCameraMapViewAndHud()
	{
		startLevel(4);
		int floor = y();
		assertHealthBar();
		assertFalse("no energy, no energy bar", near(game.pixel(103, 21), 0xff5edbff));

		// walk right: 8 px a frame in animation 1, the camera follows
		game.press(RIGHT[0], RIGHT[1]);
		game.waitFor("the walk animation", () -> player.animation == 1, 3000);
		int from = x();
		game.waitFor("the next walk frame", () -> x() != from, 3000);
		assertTrue("walking moves 8 px a frame", x() > from && (x() - from) % 8 == 0);
		game.waitFor("the walk to x 200", () -> x() >= 200, 10000);
		game.release(RIGHT[0], RIGHT[1]);
		game.waitFor("the player to stop", () -> player.animation == 0, 3000);
		assertTrue("the camera scrolled right", GameCore.scrollOffsetX > 0);
		// The player is treated as 28 px wide, and both edges must lie inside the screen.
		assertTrue("and keeps the player on screen", x() - GameCore.scrollOffsetX >= 0 && x() - GameCore.scrollOffsetX + 28 <= GameCore.screenWidth);

		// ground attack: the enemy walking the floor is struck down
		killEnemy(core.actorManager.actors[0]);
		assertHealthBar();

		// jump: 66 px up and back onto the floor
		int top = jump(null, 0);
		// The jump peaks exactly 66 px above the floor and lands back on it.
		assertEquals(floor - 66, top);
		assertEquals(floor, y());

		// air attack: the action key in the air
		waitStanding();
		pressFor(JUMP, "the jump", 2);
		pressFor(ACTION, "the air attack", 12);
		waitStanding();

		// long jump right: animation 4, forward through the air
		int start = x();
		pressFor(LONG_RIGHT, "the long jump", 4);
		waitStanding();
		assertTrue("the long jump carried the player forward: " + (x() - start), x() - start >= 70);
		assertEquals(floor, y());

		// map view: the right soft key opens it, its arrow scrolls, the key again brings the camera back
		int[] last = {-1};
		// Samples the camera every 150 ms until two samples match. The first compares with -1, so
		// at least two are taken.
		game.waitFor("the camera to settle", () ->
		{
			boolean still = last[0] == GameCore.scrollOffsetX;
			last[0] = GameCore.scrollOffsetX;
			game.waitMs(150);
			return still;
		}, 5000);
		int cameraX = GameCore.scrollOffsetX, cameraY = GameCore.scrollOffsetY;
		// Overlay mode 1 is the map view.
		pressUntil(MAP, "the map view", () -> GameCore.overlayMode == 1);
		game.waitMs(300);
		pressUntil(MAP_RIGHT, "the map view to scroll right", () -> GameCore.scrollOffsetX > cameraX);
		pressUntil(MAP, "play again", () -> GameCore.overlayMode == 0);
		// Closing the map restores the camera exactly, not just near it.
		assertEquals(cameraX, GameCore.scrollOffsetX);
		assertEquals(cameraY, GameCore.scrollOffsetY);
	}

	/** Energy bar: 103 px for 140 energy from x 103, its middle stripe on row 21. */
	private boolean energyBarAt(int x)
	{
		// For 10 energy, 103 * 10 / 140 = 7 px are lit, x 103 to 109, and 111 is dark.
		return near(game.pixel(x, 21), 0xff5edbff);
	}

	@Test
	public void platformCarriesThePlayerToACrateToStandOnAndBreakAndToEnergyForPowerMode()
	{
		startLevel(4);
		walkTo(200);
		killEnemy(core.actorManager.actors[0]);
		// up the ledges at rows 58, 55 and 53 (feet at y 928, 880, 848)
		walkTo(380);
		jump(null, 0);
		// Here bounds.y is the feet minus 44 on 16 px rows: row 55 is 880, and 880 - 44 = 884.
		assertEquals(884, y());
		walkTo(362);
		jump(LEFT, 330);
		assertEquals(836, y());
		jump(RIGHT, 350);
		if(y() != 804)
		{
			// caught by the upper platform on the way: walk off its right end onto row 53
			walkTo(420);
			game.waitFor("the fall onto row 53", () -> player.animation == 0 && y() == 804, 5000);
		}
		assertEquals(804, y());
		if(x() < 418)
			walkTo(418);

		// onto the platform that moves between rows 53 and 48; standing still, the player rides it
		jump(RIGHT, 440);
		int[] range = {y(), y(), GameCore.scrollOffsetY, GameCore.scrollOffsetY};
		int onX = x();
		game.waitFor("a ride up and down", () ->
		{
			// An assert inside the wait fails at once if the player stops standing during the
			// ride.
			assertEquals("standing on the platform", 0, player.animation);
			range[0] = Math.min(range[0], y());
			range[1] = Math.max(range[1], y());
			range[2] = Math.min(range[2], GameCore.scrollOffsetY);
			range[3] = Math.max(range[3], GameCore.scrollOffsetY);
			// 60 px of travel shows the platform carrying the player both ways.
			return range[1] - range[0] >= 60;
		}, 8000);
		assertEquals("carried straight up and down", onX, x());
		assertTrue("the camera follows the ride", range[3] - range[2] >= 30);
		// from its top the ledge at row 45 (feet at 720) is in reach
		game.waitFor("the platform's top", () -> y() <= 729, 5000);
		jump(RIGHT, 505);
		assertEquals(676, y());
		walkTo(528);
		jump(null, 0);
		assertEquals("up on row 42", 628, y());

		// the crate on row 42: jump onto it and stand on its top (38 px crate, top 6 px inside)
		jump(RIGHT, 545);
		// The crate top is 672 - 38 + 6 = 640, and 640 - 44 = 596.
		assertEquals("standing on the crate", 596, y());
		game.waitMs(500);
		assertEquals("and staying there", 596, y());
		// off its far side onto the energy pickup: +10, drawn as the energy bar
		walkTo(600);
		game.waitFor("the landing", () -> y() == 628 && player.animation == 0, 3000);
		assertEquals(10, player.energy);
		game.waitMs(200);
		assertTrue("the energy bar shows 10 energy", energyBarAt(103) && energyBarAt(109) && !energyBarAt(111));

		// power mode: drains 2 energy every 500 ms and ends when the energy is gone
		pressUntil(POWER, "power mode", () -> PlayerController.weakened);
		game.waitFor("the energy to drain", () -> player.energy < 10, 4000);
		game.waitFor("power mode to end", () -> !PlayerController.weakened, 8000);
		// The drain is 2 every 500 ms, so 10 energy lasts about 2.5 s, well within the 8 s wait.
		assertEquals(0, player.energy);
		game.waitMs(200);
		assertFalse("the energy bar is empty", energyBarAt(103));

		// turn to the crate: it blocks the way, a ground attack breaks it, then the way is free
		pressUntil(LEFT, "the turn", () -> player.facing == 1);
		waitStanding();
		game.waitMs(300);
		assertEquals("facing left", 1, player.facing);
		// Still at or past the crate's right side, so it blocks the walk left.
		assertTrue("the crate blocks the way", x() >= 592);
		pressFor(ACTION, "the ground attack", 8);
		// Walking to 540 only succeeds if the attack removed the crate.
		walkTo(540);
		assertEquals("walked through where the crate stood", 628, y());
	}

	@Test
	public void crateIsStoodOnGrabbedAndPushedIntoThePitWhichItFills()
	{
		startLevel(5);
		walkTo(200);
		killEnemy(core.actorManager.actors[2]);
		// up the ledges at rows 54, 51 and 48 (feet at y 864, 816, 768)
		walkTo(290);
		jump(RIGHT, 296);
		assertEquals(820, y());
		jump(null, 0);
		assertEquals(772, y());
		jump(LEFT, 270);
		assertEquals(724, y());
		// long jump left over the pit (x 144-224), steering left on the way down: lands by the crate
		walkTo(230);
		pressFor(LONG_LEFT, "the long jump", 4);
		game.press(LEFT[0], LEFT[1]);
		game.waitFor("the landing", () -> player.animation == 0 || player.animation == 1, 5000);
		game.release(LEFT[0], LEFT[1]);
		waitStanding();
		assertEquals(724, y());
		// Lands right of the crate's edge at 113 and short of the pit's edge at 144.
		assertTrue("between the crate (x 81-113) and the pit: " + x(), x() >= 113 && x() < 144);

		// onto the crate, standing on its top, then off its left side
		jump(LEFT, 95);
		assertEquals("standing on the crate", 693, y());
		walkTo(40);
		game.waitFor("the drop behind the crate", () -> y() == 724 && player.animation == 0, 3000);

		// walk up to it, grab it with the action key and push it right into the pit
		walkTo(45);
		game.waitMs(300);
		int before = x();
		// Animation 13 is the grab, and 14 or 15 is the push.
		pressFor(ACTION, "the grab", 13);
		game.press(RIGHT[0], RIGHT[1]);
		game.waitFor("the push", () -> player.animation == 14 || player.animation == 15, 3000);
		int[] deepest = {0};
		game.waitFor("the walk over the filled pit", () ->
		{
			// The greatest y over the pit is recorded. Staying at 724 means the player never
			// dropped into it.
			if(x() > 144 && x() < 224)
				deepest[0] = Math.max(deepest[0], y());
			return x() >= 232;
		}, 15000);
		game.release(RIGHT[0], RIGHT[1]);
		assertTrue("the push moved the player on", x() > before);
		assertEquals("the crate filled the pit: the player walked over it", 724, deepest[0]);

		// the crates' and platforms' side test: a box whose top is inside another and whose bottom
		// is below it touches it from below (bit 4); one that reaches in from above does not
		assertEquals(4, core.getCollisionSide(box(0, 15, 10, 10), box(0, 0, 10, 20)) & 4);
		// This box spans y -5 to 5 and enters from above, so bit 4 stays clear.
		assertEquals(0, core.getCollisionSide(box(0, -5, 10, 10), box(0, 0, 10, 20)) & 4);
	}

	private static Bounds box(int x, int y, int width, int height)
	{
		Bounds box = new Bounds();
		box.x = x;
		box.y = y;
		box.width = width;
		box.height = height;
		return box;
	}
}
