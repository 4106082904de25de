package com.javaground.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import unnamed.AppHost;
import unnamed.AppMidlet;
import unnamed.AndroidView;
import unnamed.ViewDispatch;

/**
 * Starts the program on Android: creates the MIDlet named by the JAD properties, gives it a
 * SurfaceView to draw on, and forwards the activity's life cycle, touches and keys to its screen.
 */
public class AndroidBridgeActivity extends Activity
{
	/**
	 * The path is resolved by Class.getResourceAsStream, so the leading slash makes it relative to
	 * the classpath root.
	 */
	private static final String PROPERTIES = "/res/raw/jad.properties";
	/**
	 * This is created on the first getAppProperties call and kept for the life of the process, so
	 * entries added later stay in it.
	 */
	private static Map<String, String> properties;

	private AppMidlet midlet;
	private AndroidView current;
	private boolean resumed;
	private boolean started;

	/**
	 * The MIDlet's JAD-style properties, read once from the file that ships with the app. A run may
	 * add Locale, Cheat-Enabled or Client-Logo-Enabled before the activity starts.
	 */
	public static synchronized Map<String, String> getAppProperties()
	{
		// The method is synchronized, so concurrent first calls still load the file only once.
		if(properties == null)
		{
			properties = new HashMap<String, String>();
			Properties p = new Properties();
			try
			{
				InputStream in = AndroidBridgeActivity.class.getResourceAsStream(PROPERTIES);
				// A missing file or a failed read leaves the map empty rather than throwing.
				// onCreate still needs the MIDlet-1 entry from this file.
				if(in != null)
				{
					p.load(in);
					in.close();
				}
			}
			catch(IOException e)
			{
				;
			}
			// The entries are copied into a HashMap so callers can add their own without touching
			// the loaded Properties.
			for(String key : p.stringPropertyNames())
				properties.put(key, p.getProperty(key));
		}
		return properties;
	}

	/** Reads the stream to its end; a failed read ends it early. */
	public static byte[] readFully(InputStream in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try
		{
			// InputStream.read returns -1 at the end of the stream. Any result below 1 ends the
			// loop, and bytes read before an IOException are still returned.
			while((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		catch(IOException e)
		{
			;
		}
		return out.toByteArray();
	}

	/** The screen that receives every forwarded event. */
	public void setCurrentView(AndroidView view)
	{
		current = view;
	}

	/** A screen became visible: bring the game view to the front. */
	public void bringViewToFront()
	{
		View view = AppHost.getView();
		view.bringToFront();
		view.requestFocus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppHost.setActivity(this);
		// requestWindowFeature must be called before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SurfaceView view = new SurfaceView(this);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// This is registered before the callbacks below, because startWhenReady reads the view
		// back through AppHost.
		AppHost.setView(view);
		view.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			public void surfaceCreated(SurfaceHolder holder)
			{
				AppHost.setSurfaceHolder(holder);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				AppHost.setSurfaceHolder(holder);
				// This is the first callback with a real size, so it also retries the start that
				// onResume may have skipped while the view had no size.
				ViewDispatch.sizeChanged(current, width, height);
				startWhenReady();
			}

			public void surfaceDestroyed(SurfaceHolder holder)
			{
				// The holder is dropped while the surface is gone, and surfaceCreated sets it
				// again.
				AppHost.setSurfaceHolder(null);
			}
		});
		view.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				int x = (int)event.getX();
				int y = (int)event.getY();
				// getActionMasked strips the pointer index, so a second finger's POINTER_DOWN and
				// POINTER_UP fall through and are ignored.
				switch(event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						ViewDispatch.pointerPressed(current, x, y);
						break;
					case MotionEvent.ACTION_MOVE:
						ViewDispatch.pointerMoved(current, x, y);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						ViewDispatch.pointerReleased(current, x, y);
						break;
				}
				// Every event is consumed, including ignored ones, so the MOVE and UP events of a
				// gesture keep coming to this listener after its DOWN.
				return true;
			}
		});

		try
		{
			// The named class needs a no-argument constructor. A reflective failure is rethrown
			// unchecked, so onCreate fails instead of running without a MIDlet.
			midlet = (AppMidlet)Class.forName(midletClass()).getDeclaredConstructor().newInstance();
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
		midlet.onCreate();
	}

	/** The class named by MIDlet-1 ("name,icon,class"), as a JAD gives it. */
	private static String midletClass()
	{
		String[] entry = getAppProperties().get("MIDlet-1").split(",");
		// The class is the last comma field, trimmed: "Game, /i.png, game.Main" gives "game.Main".
		return entry[entry.length - 1].trim();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		startWhenReady();
	}

	/** The MIDlet starts, or resumes, once the activity runs and the view has a size. */
	private void startWhenReady()
	{
		View view = AppHost.getView();
		// onResume and surfaceChanged can arrive in either order, so both call this. started
		// limits onStart to one call per resume.
		if(resumed && !started && view.getWidth() > 0 && view.getHeight() > 0)
		{
			started = true;
			midlet.onStart();
		}
	}

	@Override
	protected void onPause()
	{
		resumed = false;
		// This is cleared so the next resume calls onStart again.
		started = false;
		ViewDispatch.hideNotify(current);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		midlet.setPaused(true);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int code = midpCode(keyCode);
		// Keys without a MIDP code keep the platform's default handling.
		if(code == 0)
			return super.onKeyDown(keyCode, event);
		ViewDispatch.keyPressed(current, code);
		// Consuming both the down and the up event keeps BACK from reaching the default handling,
		// which would finish the activity.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		int code = midpCode(keyCode);
		if(code == 0)
			return super.onKeyUp(keyCode, event);
		ViewDispatch.keyReleased(current, code);
		return true;
	}

	/** BACK is the one key the game reads: the MIDP code -9. */
	private static int midpCode(int keyCode)
	{
		return keyCode == KeyEvent.KEYCODE_BACK ? -9 : 0;
	}
}
