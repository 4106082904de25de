package com.javaground.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameCore;
import unnamed.MainCanvas;
import unnamed.GameState;
import unnamed.InputQueue;
import unnamed.ItemMenu;
import unnamed.Voice;

/**
 * The level objects on the shipped levels, played with touches as a user gives them: enemies and
 * the boss, pickups, switches with their doors and bridge, containers, NPC quests and the exit.
 * Places are those of tools/Levels.java (tiles of 16 px; x is the player's left edge).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelObjectsTest
{
	/** Touch buttons in play (SoftKeys.placeButtons, mode 1): jump, left, right; a tap above the bar acts. */
	static final int JUMP_X = 182, JUMP_Y = 389, LEFT_X = 117, RIGHT_X = 246, PAD_Y = 448, ACT_X = 160, ACT_Y = 200;

	private GameDriver game;

	@After
	public void tearDown()
	{
		// game stays null when startLevel fails, and then there is nothing to finish.
		if(game != null)
			game.finish();
	}

	static GameCore core()
	{
		return MainCanvas.instance2.game;
	}

	static Voice me()
	{
		return core().world.state;
	}

	static GameState actor(int i)
	{
		return core().actorManager.actors[i];
	}

	/** Field of a stage cell (Stage.cells[0][i], a MapObject; visible gives 1 or 0), package-private in the game. */
	static int cell(int i, String name)
	{
		try
		{
			java.lang.reflect.Field f = core().stage.getClass().getDeclaredField("cells");
			f.setAccessible(true);
			Object c = ((Object[][])f.get(core().stage))[0][i];
			f = c.getClass().getDeclaredField(name);
			f.setAccessible(true);
			Object v = f.get(c);
			// A boolean field is given as 1 or 0, so every field compares as an int.
			return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Collision flags (low byte) of a map tile, LevelMap.tileData, package-private in the game. */
	static int tileFlags(int col, int row)
	{
		try
		{
			java.lang.reflect.Field f = unnamed.LevelMap.class.getDeclaredField("tileData");
			f.setAccessible(true);
			// tileData is indexed [row][col], and only the low byte holds the collision flags.
			return ((short[][])f.get(null))[row][col] & 0xFF;
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** From a fresh start through the level select into play on the given level (cheat opens all). */
	static GameDriver startLevel(int level)
	{
		GameDriver game = MenusTest.toMainMenu(Map.of("Cheat-Enabled", "true"), false);
		// Each tap waits for the input queue to empty, so the next tap does not join events still
		// pending.
		game.waitFor("input drained", () -> InputQueue.getCount() == 0, 5000);
		MenusTest.open(game, 0, 6);
		game.waitFor("input drained", () -> InputQueue.getCount() == 0, 5000);
		// level is GameCore.levelIndex, counted from 0: each tap on the right arrow raises it by
		// one, so startLevel(9) plays level 10.
		for(int i = 1; i <= level; i++)
		{
			final int want = i;
			game.tap(ItemMenu.hitRight + 20, ItemMenu.hitTop + 20);
			game.waitFor("level " + want + " selected", () -> GameCore.levelIndex == want, 3000);
		}
		game.tap(MenusTest.LEFT_KEY_X, MenusTest.KEY_Y);
		game.waitFor("the loader", () -> core().visible, 5000);
		// Loading ends either with the loader waiting for a tap (enabled) or already gone.
		game.waitFor("the level loaded", () -> core().enabled || !core().visible, 60000);
		if(core().visible)
			game.tap(ACT_X, ACT_Y);
		game.waitFor("play", () -> !core().visible && GameCore.overlayMode == 0, 5000);
		// Only level indexes 0 to 3 and 8 open with a start message.
		if(level <= 3 || level == 8)
		{
			game.waitFor("the start message", () -> GameCore.overlayMode == 9, 5000);
			closeDialog(game);
		}
		padsShown(game);
		return game;
	}

	/**
	 * The game lays its touch buttons out anew only when a touch ends (MainCanvas, type-3 event),
	 * so after the loader or a dialog they may keep the menu layout, whose right soft key (the map
	 * view) lies under the right pad: a touch off the pads first gives the play layout.
	 */
	static void padsShown(GameDriver game)
	{
		// The play layout puts button 3 at RIGHT_X - 20. If it is elsewhere, a tap at 300,300 ends
		// a touch off every pad, and ending a touch is what makes the game lay the buttons out
		// again.
		if(MainCanvas.instance2.buttons[3].x != RIGHT_X - 20)
			game.tap(300, 300);
		game.waitFor("the play buttons", () -> MainCanvas.instance2.buttons[3].x == RIGHT_X - 20, 3000);
	}

	/** Taps the left soft key ("Next") until the dialog or NPC text is gone. */
	static void closeDialog(GameDriver game)
	{
		// Ten taps at most, so a dialog that never closes fails the assert instead of looping.
		for(int i = 0; i < 10 && GameCore.overlayMode != 0; i++)
		{
			game.tap(MenusTest.LEFT_KEY_X, MenusTest.KEY_Y);
			trace();
		}
		assertEquals("the dialog closes", 0, GameCore.overlayMode);
		padsShown(game);
	}

	static boolean passed(int x, boolean right)
	{
		return right ? me().bounds.x >= x : me().bounds.x <= x;
	}

	/** Holds left or right until the player's left edge passes x, a dialog opens or an enemy hits. */
	static void walk(GameDriver game, int x)
	{
		// If x equals the current place, the player goes left and passed() is already true, so the
		// walk ends at once.
		boolean right = x > me().bounds.x;
		int bx = right ? RIGHT_X : LEFT_X;
		game.press(bx, PAD_Y);
		// Animation 10 is the player being hit. Stopping on it, or on a dialog, keeps the pad from
		// staying held through either.
		game.waitFor("walk to " + x, () -> { trace(); return passed(x, right) || GameCore.overlayMode != 0 || me().animation == 10; }, 15000);
		game.release(bx, PAD_Y);
		game.waitFor("stand", () -> me().animation == 0 || me().animation == 10 || GameCore.overlayMode != 0, 3000);
	}

	/** Walks right (or left) until something stops the player (a crate, a wall). */
	static void walkUntilStopped(GameDriver game)
	{
		walkUntilStopped(game, true);
	}

	static void walkUntilStopped(GameDriver game, boolean right)
	{
		int bx = right ? RIGHT_X : LEFT_X;
		game.press(bx, PAD_Y);
		// last[0] holds the last x and last[1] counts polls in a row at that x. Five polls at
		// least 60 ms apart without a move count as stopped. The array lets the lambda change
		// both.
		int[] last = {Integer.MIN_VALUE, 0};
		game.waitFor("the player to be stopped", () -> {
			game.waitMs(60);
			trace();
			if(me().bounds.x != last[0])
				last[1] = 0;
			last[0] = me().bounds.x;
			return ++last[1] >= 5;
		}, 10000);
		game.release(bx, PAD_Y);
		game.waitFor("stand", () -> me().animation == 0, 3000);
	}

	static void trace()
	{
		if(Boolean.getBoolean("trace"))
		{
			StringBuilder b = new StringBuilder("  " + me().bounds.x + "," + me().bounds.y + " anim " + me().animation + "/" + me().frame + " L" + core().world.leftHeld + " R" + core().world.rightHeld + " hp " + me().health + " mw " + GameCore.overlayMode);
			for(int i = 0; i < core().actorManager.actors.length; i++)
				b.append(" | ").append(actor(i).bounds.x).append(",").append(actor(i).bounds.y).append(" ").append(actor(i).anim).append("/").append(actor(i).frame).append(actor(i).dead ? " dead" : "").append(actor(i).active ? " key" : "");
			System.out.println(b);
		}
	}

	/** Lets enemy i come and hit the player (which turns the player to it), then strikes back until it falls. */
	static void fight(GameDriver game, int i)
	{
		GameState enemy = actor(i);
		// Up to three rounds: wait for the enemy's hit, which turns the player toward it, then
		// strike.
		for(int k = 0; k < 3 && !enemy.dead; k++)
		{
			game.waitFor("enemy " + i + "'s hit", () -> { trace(); return me().animation == 10 || enemy.dead; }, 20000);
			game.waitFor("the hit to end", () -> me().animation == 0, 3000);
			game.tap(ACT_X, ACT_Y);
			game.waitFor("the attack to end", () -> me().animation == 0 || me().animation == 10, 3000);
			game.waitFor("enemy " + i + " to fall", () -> enemy.dead || enemy.anim != 2 && enemy.anim != 4, 3000);
		}
		assertTrue("enemy " + i + " falls", enemy.dead);
	}

	/**
	 * The boss (actor 0) can be struck only while it rests, after its third attack. Its attacks come
	 * when its cooldown (1 s after the last one) runs out with the player in reach: the player
	 * jumps just before, so each attack passes under, and strikes from a jump once the boss rests
	 * (its answer to a strike from the ground would land while the strike still plays).
	 */
	static void fightBoss(GameDriver game, int downToScore)
	{
		GameState boss = actor(0);
		// At most 60 rounds. Each round stops early once hitPoints reaches downToScore or a dialog
		// (the boss's last words) opens.
		for(int k = 0; k < 60 && boss.hitPoints > downToScore && GameCore.overlayMode == 0; k++)
		{
			// The player acts when standing and either the boss rests (anim 1) or under 250 of its
			// cooldown is left. The wait also stops when the score target or a dialog is reached.
			game.waitFor("the boss to wind up or rest", () -> { trace(); return me().animation == 0 && (boss.anim == 1 || boss.cooldowns[0] < 250) || boss.hitPoints <= downToScore || GameCore.overlayMode != 0; }, 20000);
			if(boss.hitPoints <= downToScore || GameCore.overlayMode != 0)
				break;
			// Whether the boss rests is read before the jump, since its state can change while the
			// jump plays.
			boolean rest = boss.anim == 1;
			game.press(JUMP_X, JUMP_Y);
			game.waitFor("a jump", () -> me().animation != 0, 2000);
			game.release(JUMP_X, JUMP_Y);
			if(rest)
				game.tap(ACT_X, ACT_Y);
			game.waitFor("the landing", () -> { trace(); return me().animation == 0 || GameCore.overlayMode != 0; }, 3000);
		}
	}

	/** The gauge's red (drawn as 0xD11C04, stored in the screen a shade off). */
	static boolean red(int argb)
	{
		// The thresholds leave room for the shade the screen stores. 0xD11C04 has red 0xD1 (209,
		// above 0xB0), green 0x1C and blue 0x04 (both below 0x40), so a colour a few steps off
		// still counts as red.
		return (argb >> 16 & 0xFF) > 0xB0 && (argb >> 8 & 0xFF) < 0x40 && (argb & 0xFF) < 0x40;
	}

	/** Top of moving platform i (MovingPlatforms.platforms[i].bounds.y, package-private in the game). */
	static int platformY(int i)
	{
		try
		{
			java.lang.reflect.Field f = core().movingPlatforms.getClass().getDeclaredField("platforms");
			f.setAccessible(true);
			Object p = ((Object[])f.get(core().movingPlatforms))[i];
			f = p.getClass().getDeclaredField("bounds");
			f.setAccessible(true);
			return ((unnamed.Bounds)f.get(p)).y;
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Jumps, steers toward x (if given) until the player passes it, and waits to land on feetY. */
	static void jump(GameDriver game, Integer x, int feetY)
	{
		// With Integer.MAX_VALUE the feet are always above the limit, so steering starts as soon
		// as the jump does.
		jump(game, x, Integer.MAX_VALUE, feetY);
	}

	/** The same, steering only once the feet have risen above steerBelowY (to clear a crate). */
	static void jump(GameDriver game, Integer x, int steerBelowY, int feetY)
	{
		game.press(JUMP_X, JUMP_Y);
		game.waitFor("a jump", () -> me().animation == 2, 2000);
		game.release(JUMP_X, JUMP_Y);
		if(x != null)
		{
			// The wait also ends on landing (animation 0), so a short jump does not time out here.
			game.waitFor("the feet above " + steerBelowY, () -> me().bounds.y + me().bounds.height < steerBelowY || me().animation == 0, 3000);
			boolean right = x > me().bounds.x;
			int bx = right ? RIGHT_X : LEFT_X;
			game.press(bx, PAD_Y);
			game.waitFor("steer to " + x, () -> { trace(); return passed(x, right) || me().animation == 0 || me().animation == 1; }, 5000);
			game.release(bx, PAD_Y);
		}
		game.waitFor("landing", () -> { trace(); return me().animation == 0 || GameCore.overlayMode != 0; }, 5000);
		// Feet height is bounds.y + bounds.height, and it must equal feetY exactly.
		assertEquals("landed on the ledge", feetY, me().bounds.y + me().bounds.height);
	}

	/** Level 3 (tutorial map): the floor enemy hits the player, and falls to the player's attack. */
	@Test
	public void enemyHitsThePlayerAndFallsToItsAttack()
	{
		game = startLevel(2);
		walk(game, 90);
		closeDialog(game); // the health kit's message
		int health = me().health;
		walk(game, 230);
		fight(game, 0);
		assertTrue("the hit costs 20 health", me().health <= health - 20);
	}

	/**
	 * Level 2 (map 18433): two ledges up, the tall crate in front of switch 7 breaks to an attack, and
	 * touching the switch opens doors 3 (column 27) and 4 (column 36).
	 */
	@Test
	public void switchOpensItsDoors()
	{
		game = startLevel(1);
		for(int row = 29; row < 34; row++)
			assertEquals("door 3 is a wall", 0xA, tileFlags(27, row));
		walk(game, 100);
		jump(game, null, 496);
		jump(game, 60, 432);
		game.tap(ACT_X, ACT_Y); // the crate at x 82..114 breaks
		game.waitFor("the attack to end", () -> me().animation == 0, 3000);
		walk(game, 40);
		assertEquals("the switch fired", 6, cell(7, "typeId"));
		assertEquals("door 3 opens", 9, cell(3, "kind"));
		assertEquals("door 4 opens", 9, cell(4, "kind"));
		for(int row = 29; row < 34; row++)
			assertEquals("door 3 lets the player through", 0, tileFlags(27, row));
		for(int row = 44; row < 49; row++)
			assertEquals("door 4 lets the player through", 0, tileFlags(36, row));
		game.waitFor("the doors' animation to end", () -> cell(3, "visible") == 0 && cell(4, "visible") == 0, 5000);
	}

	/**
	 * Level 3 (tutorial map): the NPC on row 21 asks for the item in the container on row 13 (past
	 * crate 0 and the pit); searching it plays the progress bar and tells the item was found; given
	 * to the NPC, the quest ends and the exit beside the NPC opens, which ends the level.
	 */
	@Test
	public void npcQuestThroughTheContainerOpensTheExit()
	{
		game = startLevel(2);
		walk(game, 90);
		closeDialog(game); // the health kit's message
		// Walking on only once the floor enemy is at x 320 or more and not flipped keeps the run's
		// timing the same each time.
		game.waitFor("the floor enemy at its far end", () -> actor(0).bounds.x >= 320 && !actor(0).flipped, 15000);
		walk(game, 232);
		jump(game, null, 656); // row 41
		jump(game, 170, 608); // row 38
		walk(game, 100);
		closeDialog(game); // the energy cell's message
		walk(game, 100);
		jump(game, 50, 528); // row 33 (a ledge reached within its 16 px counts as a landing)
		walkUntilStopped(game); // by tall crate 2 at x 138
		game.tap(ACT_X, ACT_Y);
		game.waitFor("the attack to end", () -> me().animation == 0, 3000);
		walkUntilStopped(game); // by tall crate 1 at x 235
		game.tap(ACT_X, ACT_Y);
		game.waitFor("the attack to end", () -> me().animation == 0, 3000);
		walk(game, 300);
		fight(game, 1);
		walk(game, 300);
		jump(game, null, 480); // row 30
		walk(game, 290);
		jump(game, 240, 432); // row 27
		walk(game, 164); // over health kit 15
		jump(game, 120, 384); // row 24
		walk(game, 100);
		jump(game, null, 336); // row 21: the NPC at x 63
		walk(game, 90);
		assertEquals("the NPC asks for the item", 54, askNpc(game));
		// The exit stays shut until the quest is done.
		assertTrue(!GameCore.exitOpen);
		jump(game, null, 256); // row 16
		walk(game, 40);
		jump(game, null, 208); // row 13, crate 0 at x 91..123
		walk(game, 32);
		// Landing on row 13 again (feet 208) means the jump cleared the crate rather than stopping
		// on it.
		jump(game, 126, 208); // over crate 0
		jump(game, 250, 208); // over the pit
		walk(game, 300);
		game.tap(ACT_X, ACT_Y); // search the container at x 320
		game.waitFor("the search's progress bar", () -> GameCore.transitioning, 3000);
		assertEquals("the container is searched", 17, cell(2, "kind"));
		game.waitFor("the found-item message", () -> GameCore.overlayMode == 9, 10000);
		assertEquals("the found-item message", 57, unnamed.Stage.messageIndex);
		closeDialog(game);
		walk(game, 200); // down the pit to row 18
		assertEquals(288, me().bounds.y + me().bounds.height);
		walk(game, 150); // off row 18 to row 21
		assertEquals(336, me().bounds.y + me().bounds.height);
		walk(game, 90);
		assertEquals("the NPC thanks", 56, askNpc(game));
		assertEquals("and says the exit is open", 129, unnamed.Stage.messageIndex);
		assertEquals("the exit opens", 18, cell(0, "kind"));
		assertTrue(GameCore.exitOpen);
		walk(game, 130);
		game.waitFor("the level's end", () -> GameCore.overlayMode == 5, 5000);
	}

	/** Faces left to the NPC, talks and reads to the end; gives the label the NPC said. */
	static int askNpc(GameDriver game)
	{
		// When facing is 0, a tap on the left pad turns the player toward the NPC before talking.
		if(me().facing == 0)
		{
			game.tap(LEFT_X, PAD_Y);
			game.waitFor("stand", () -> me().animation == 0, 3000);
		}
		game.tap(ACT_X, ACT_Y);
		game.waitFor("the NPC's text", () -> GameCore.overlayMode == 6, 3000);
		int label = core().npcs.messageLabel;
		closeDialog(game);
		return label;
	}

	/**
	 * Level 10, the last (map 22529, as levels 6 and 8), played to its end: switch 11 past the
	 * row-48 pit opens door 1; platforms 1 and 0 lift the player to switch 14, which opens door 7;
	 * crate 2 pushed into the corridor's pit lets the player reach switch 12, which opens door 2;
	 * switch 13 in the arena lays the bridge and wakes the boss. The boss hits the player; its gauge
	 * shrinks with each strike; defeated, it opens the exit, which ends the level; the ending's text
	 * follows, then the main menu.
	 */
	@Test
	public void bossBehindThreeDoorsFallsAndOpensTheExitToTheEnding()
	{
		game = startLevel(9);
		walk(game, 300);
		fight(game, 2); // the enemy walking row 57
		walk(game, 320);
		jump(game, null, 864); // row 54
		jump(game, 280, 816); // row 51
		walk(game, 250);
		jump(game, null, 768); // row 48
		jump(game, 120, 768); // over the pit, to crate 3 (x 81..113)
		jump(game, 30, 722, 768); // over the crate, onto switch 11 at x 16
		assertEquals("door 1 opens", 13, cell(1, "kind"));
		jump(game, 118, 722, 768); // back over the crate
		walk(game, 200); // down the pit to row 57
		walk(game, 470);
		jump(game, 560, 832); // row 52
		walk(game, 712); // row 55, through door 1 (column 40)
		// The player boards platform 1 only at its foot, then waits for it to rise to 740 before
		// jumping to row 45.
		game.waitFor("platform 1 at its foot", () -> platformY(1) >= 856, 20000);
		walk(game, 770);
		game.waitFor("platform 1 up", () -> platformY(1) <= 740, 20000);
		jump(game, 660, 720); // row 45
		walk(game, 600);
		game.waitFor("platform 0 at its foot", () -> platformY(0) >= 640, 20000);
		// This jump is done by hand because a landing on a moving platform has no fixed feet
		// height for jump() to assert.
		game.press(JUMP_X, JUMP_Y);
		game.waitFor("a jump", () -> me().animation == 2, 2000);
		game.release(JUMP_X, JUMP_Y);
		game.press(LEFT_X, PAD_Y);
		game.waitFor("steer onto platform 0", () -> me().bounds.x <= 540, 3000);
		game.release(LEFT_X, PAD_Y);
		game.waitFor("riding platform 0", () -> me().animation == 0, 3000);
		game.waitFor("platform 0 up", () -> platformY(0) <= 400, 20000);
		jump(game, null, 336); // row 21, onto switch 14 at x 544
		assertEquals("door 7 opens", 9, cell(7, "kind"));
		walk(game, 470); // through door 7 into the corridor
		walkUntilStopped(game, false); // by crate 2
		game.tap(ACT_X, ACT_Y); // grab it
		game.press(LEFT_X, PAD_Y); // and push it into the pit
		// Cell 5 turns to kind 14 once the crate fills the pit, and the left pad stays held until
		// then.
		game.waitFor("crate 2 in the pit", () -> cell(5, "kind") == 14, 5000);
		game.release(LEFT_X, PAD_Y);
		walk(game, 60); // over the filled pit to switch 12 at x 48
		assertEquals("door 2 opens", 13, cell(2, "kind"));
		walk(game, 440);
		jump(game, null, 320); // row 20
		jump(game, null, 272); // row 17
		walk(game, 380); // through door 2 onto switch 13
		assertEquals("the boss's message", 9, GameCore.overlayMode);
		assertEquals("the bridge is laid", 10, cell(8, "kind"));
		for(int col = 10; col < 15; col++)
			assertEquals("the bridge carries", 5, tileFlags(col, 17) & 5);
		GameState boss = actor(0);
		assertTrue("the boss wakes", boss.active);
		closeDialog(game);
		// The gauge is read 6 px above the screen's bottom. x 230 lies in the part that empties
		// first, while x 190 stays red at 30 of 40 hit points.
		int gaugeY = GameCore.screenHeight - 6;
		game.waitFor("the boss gauge, full", () -> red(game.pixel(230, gaugeY)), 3000);
		int health = me().health;
		walk(game, 356);
		game.waitFor("the boss's hit", () -> me().animation == 10, 10000);
		game.waitFor("the hit to end", () -> me().animation == 0, 3000);
		assertTrue("the boss's hit costs 20 health", me().health <= health - 20);
		walk(game, 350);
		fightBoss(game, 30);
		game.waitFor("the gauge at 30 of 40", () -> !red(game.pixel(230, gaugeY)) && red(game.pixel(190, gaugeY)), 3000);
		fightBoss(game, 0);
		game.waitFor("the boss's last words", () -> GameCore.overlayMode == 9, 5000);
		closeDialog(game);
		game.waitFor("the boss to fall", () -> boss.dead, 5000);
		assertEquals("the exit opens", 18, cell(0, "kind"));
		walk(game, 40);
		game.waitFor("the level's end", () -> GameCore.overlayMode == 5, 5000);

		game.waitFor("the level's end page", () -> GameCore.barsClosed, 5000);
		game.tap(MenusTest.LEFT_KEY_X, MenusTest.KEY_Y);
		game.waitFor("the ending's text to load", () -> core().enabled, 30000);
		game.tap(ACT_X, ACT_Y);
		game.waitFor("the ending's text", () -> !core().visible && GameCore.overlayMode == 8, 5000);
		game.tap(MenusTest.LEFT_KEY_X, MenusTest.KEY_Y);
		// Slot 2 with menu screen 0 is the main menu.
		game.waitFor("the main menu", () -> MainCanvas.instance2.engine.getCurrentSlot() == 2 && unnamed.MenuScene.currentScreen == 0, 5000);
	}
}
