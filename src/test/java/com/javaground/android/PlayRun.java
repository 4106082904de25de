/*
 * Plays the game under Robolectric from a script given by system properties, one step a line,
 * printing each step as it runs. Start-up properties for the GameDriver come from play.props, the
 * script path from play.script, and the screenshot folder from play.out. Each step maps onto one
 * GameDriver call, and the last screen is always saved as last.png before the game is finished.
 */
package com.javaground.android;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: plays the game under Robolectric from a script, one step a line
 * (see README). Not part of the default test run; run it with -Dtest=PlayRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRun
{
	@Test
	public void play() throws Exception
	{
		Map<String, String> properties = new LinkedHashMap<String, String>();
		// The text is split at the first '=' only, so a value may itself hold '='. Pairs without
		// '=' are dropped, so "Locale=es, Cheat-Enabled=true" gives two trimmed entries.
		for(String pair : System.getProperty("play.props", "").split(","))
			if(pair.contains("="))
				properties.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
		String script = System.getProperty("play.script", "");
		// With no script the run only waits 5 s, then saves the last screen.
		List<String> steps = script.isEmpty() ? List.of("wait 5000") : Files.readAllLines(new File(script).toPath());
		File folder = new File(System.getProperty("play.out", "target/screens"));

		GameDriver game = new GameDriver(properties);
		System.out.println("started with " + properties);
		for(String line : steps)
		{
			String[] w = line.trim().split("\\s+");
			// A blank line splits to one empty word, so blank and # lines are both skipped.
			if(w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			switch(w[0])
			{
				case "tap":
					game.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
					break;
				case "hold":
					game.hold(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Long.parseLong(w[3]));
					break;
				case "press":
					game.press(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
					break;
				case "release":
					game.release(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
					break;
				case "back":
					game.back();
					break;
				case "wait":
					game.waitMs(Long.parseLong(w[1]));
					break;
				case "save":
					System.out.println(line.trim() + ": " + game.save(new File(folder, w[1] + ".png")));
					// The save line prints its own result, so continue skips the "done" echo.
					continue;
				default:
					// A step missing its numbers fails here too, as the array index or the number
					// parse throws.
					throw new IllegalArgumentException("unknown step: " + line);
			}
			System.out.println(line.trim() + ": done");
		}
		System.out.println("last screen: " + game.save(new File(folder, "last.png")));
		game.finish();
	}
}
