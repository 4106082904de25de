package com.javaground.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.Robolectric;

import unnamed.GameCanvas;
import unnamed.GameCore;
import unnamed.GameScreen;
import unnamed.MenuScene;
import unnamed.InputQueue;
import unnamed.SplashScene;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android host that Robolectric leaves out: the game view's surface, whose
 * canvas draws into a screen bitmap, and a clock that moves with real time. Everything else runs
 * through the real activity. Touches and keys go in as a user gives them.
 */
public class GameDriver
{
	public final ActivityController<AndroidBridgeActivity> controller;
	public final AndroidBridgeActivity activity;
	public final SurfaceView view;
	public final Bitmap screen;
	private final Holder holder = new Holder();
	/**
	 * Held by the game thread from lockCanvas to unlockCanvasAndPost, so pixel and save never read
	 * a half-drawn frame.
	 */
	private final ReentrantLock frame = new ReentrantLock();
	private static GameDriver running;
	/**
	 * Written only by the game thread and read by the test thread, hence volatile.
	 */
	private volatile int frames;

	/** Starts the activity with the given properties added to the MIDlet's. */
	public GameDriver(Map<String, String> properties)
	{
		// A test that failed before it kept its driver leaves its game running: end it first.
		if(running != null)
			running.finish();
		running = this;
		// Reset only after the earlier game's loop has ended, so that loop cannot write over them.
		resetStatics();
		// The properties outlive the activity, so keys an earlier test added would otherwise carry
		// over.
		AndroidBridgeActivity.getAppProperties().keySet().removeAll(java.util.Arrays.asList("Locale", "Cheat-Enabled", "Client-Logo-Enabled"));
		AndroidBridgeActivity.getAppProperties().putAll(properties);
		// Robolectric's MediaPlayer plays only media it knows: every sound lasts 2 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(AndroidBridgeActivity.class).setup();
		activity = controller.get();
		view = (SurfaceView)unnamed.AppHost.getView();
		// Bitmap.createBitmap throws on a zero size, so a view not yet sized still gets a 1x1
		// bitmap.
		screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		for(SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			// Our holder is passed instead of the fake one, so the game's frames land in screen;
			// created comes before changed, as on a device.
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		}
	}

	/**
	 * The game keeps its state in static fields, as a MIDlet that runs once per process does, and
	 * Robolectric keeps one class loader for all tests: put back what a fresh process starts with.
	 */
	private static void resetStatics()
	{
		SplashScene.state = 0;
		MenuScene.currentScreen = 0;
		MenuScene.pendingSelect = false;
		GameScreen.paused = false;
		GameCore.state = 0;
		GameCore.labels = null;
		GameCore.overlayMode = 0;
		GameCore.soundOn = false;
		GameCore.unlockedLevel = 0;
		GameCore.useFallbackLang = false;
		GameCore.languageIndex = 0;
		GameCore.levelIndex = 0;
		main.TemplateMIDlet.cheatActive = false;
		InputQueue.setPaused(false);
		InputQueue.setLocked(false);
		// The touch widgets of an earlier activity stay registered, as does the play bar's layout.
		unnamed.TouchDispatcher.removeByKeyCode((byte) 0);
		unnamed.SoftKeys.mode = 0;
	}

	/** Lets the game run for ms of real time, moving the Android clock along with it. */
	public void waitMs(long ms)
	{
		long end = System.nanoTime() + ms * 1000000L;
		while(System.nanoTime() < end)
		{
			// Each 10 ms of sleep moves the looper clock by 10 ms, so waitMs(200) runs about 20
			// rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Lets the game run until the condition holds; fails after three times timeoutMs, as a busy
	 * machine slows the game's frames.
	 */
	public void waitFor(String what, BooleanSupplier condition, long timeoutMs)
	{
		// A timeout of 0 checks once and fails at once with a screenshot; 5000 allows 15 s.
		long end = System.nanoTime() + 3 * timeoutMs * 1000000L;
		while(!condition.getAsBoolean())
		{
			if(System.nanoTime() > end)
			{
				try
				{
					save(new File("target/screens/timed-out " + what + ".png"));
				}
				catch(IOException e)
				{
					// A failed screenshot is ignored so the AssertionError below still reports the
					// timeout.
					;
				}
				throw new AssertionError("timed out waiting for " + what);
			}
			waitMs(20);
		}
	}

	public void press(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
	}

	public void release(int x, int y)
	{
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A tap: press, hold a few frames, release, and let the game react. */
	public void tap(int x, int y)
	{
		hold(x, y, 300);
		waitFrames(3);
		waitMs(200);
	}

	/** Holds a touch for ms, and for at least three of the game's frames, as a busy machine slows them. */
	public void hold(int x, int y, long ms)
	{
		press(x, y);
		waitMs(ms);
		waitFrames(3);
		release(x, y);
	}

	/** Lets the game draw n more frames. */
	public void waitFrames(int n)
	{
		// Counted from the frames already drawn, so every frame drawn during the wait counts.
		int until = frames + n;
		waitFor(n + " frames", () -> frames >= until, 5000);
	}

	private void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The BACK key, pressed and released. */
	public void back()
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitMs(150);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitMs(250);
	}

	/** The colour of one pixel of the last frame. */
	public int pixel(int x, int y)
	{
		frame.lock();
		try
		{
			return screen.getPixel(x, y);
		}
		finally
		{
			frame.unlock();
		}
	}

	/** Saves the last frame as a PNG. */
	public File save(File file) throws IOException
	{
		// The file must have a parent directory; mkdirs runs before the lock so it never holds up
		// the next frame.
		file.getParentFile().mkdirs();
		frame.lock();
		try(FileOutputStream out = new FileOutputStream(file))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			frame.unlock();
		}
		return file;
	}

	/** Pauses and destroys the activity, which ends the game loop; waits for its thread to end. */
	public void finish()
	{
		if(running == this)
			running = null;
		Thread thread;
		try
		{
			// The game loop's thread is kept in a static field of GameCanvas.
			java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("thread");
			field.setAccessible(true);
			thread = (Thread)field.get(null);
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
		try
		{
			controller.pause().stop().destroy();
		}
		finally
		{
			// Waits up to 5 s even if a lifecycle call throws; waitMs keeps the main looper
			// running meanwhile.
			long end = System.nanoTime() + 5000000000L;
			while(thread != null && thread.isAlive() && System.nanoTime() < end)
				waitMs(20);
		}
		if(thread != null && thread.isAlive())
		{
			throw new AssertionError("the game loop did not end");
		}

	}

	/** A surface whose canvas is the screen bitmap. */
	private class Holder implements SurfaceHolder
	{
		public Canvas lockCanvas()
		{
			// Must be paired with unlockCanvasAndPost on the same thread, since a ReentrantLock is
			// released only by its owner.
			frame.lock();
			return new Canvas(screen);
		}

		public Canvas lockCanvas(Rect dirty)
		{
			// The dirty rectangle is ignored; the whole bitmap is handed out.
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas)
		{
			frames++;
			frame.unlock();
		}

		public void addCallback(Callback callback)
		{
		}

		public void removeCallback(Callback callback)
		{
		}

		public boolean isCreating()
		{
			return false;
		}

		public void setType(int type)
		{
		}

		public void setFixedSize(int width, int height)
		{
		}

		public void setSizeFromLayout()
		{
		}

		public void setFormat(int format)
		{
		}

		public void setKeepScreenOn(boolean screenOn)
		{
		}

		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, screen.getWidth(), screen.getHeight());
		}

		public Surface getSurface()
		{
			return null;
		}
	}
}
