/*
 * Base for the application entry point. Construction registers the object with AppHost and
 * initialises MediaCache from the name and version properties. Properties come from setProperties
 * or, on the first lookup while none are set, from AndroidBridgeActivity.
 */
package unnamed;

import android.app.Activity;

import com.javaground.android.AndroidBridgeActivity;

import java.util.Map;

public abstract class AppMidlet
{
	private Map<String, String>	properties;

	public AppMidlet()
	{
		AppHost.attachTarget(this);
		// These lookups run before any caller could reach setProperties, so they load the property
		// map from AndroidBridgeActivity.
		MediaCache.init(getProperty("MIDlet-Name"), getProperty("MIDlet-Version"));
	}

	public abstract void onCreate();

	public abstract void onStart();

	public abstract void setPaused(boolean paused);

	public final void exitApp()
	{
		Activity activity = AppHost.getActivity();
		if(activity != null)
			activity.finish();

	}

	public final void setProperties(Map<String, String> properties)
	{
		this.properties = properties;
	}

	public final String getProperty(String key)
	{
		if(key == null)
			throw new NullPointerException("The key must not be null");

		if(this.properties == null)
			this.properties = AndroidBridgeActivity.getAppProperties();

		return this.properties.get(key);
	}
}
