package com.javaground.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import main.TemplateMIDlet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AppHost;
import unnamed.GameCore;
import unnamed.GameScreen2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	private GameDriver game;

	@After
	public void tearDown()
	{
		if(game != null)
			game.finish();
	}

	@Test
	public void activityStartsTheMidletAndItsLoader()
	{
		game = new GameDriver(Collections.<String, String>emptyMap());
		assertSame(game.activity, AppHost.getActivity());
		assertSame(game.view, AppHost.getView());
		assertNotNull(AndroidBridgeActivity.u().get("MIDlet-Version"));
		assertNotNull(TemplateMIDlet.getInstance());
		assertTrue(TemplateMIDlet.getInstance().game instanceof GameScreen2);
		game.waitMs(1500);
		assertTrue(GameCore.state > 0);
	}
}
