/*
 * Base for a display whose width, height and shown state come from the host activity's Android
 * View, not from fields of its own. The key, pointer, size and show/hide hooks are empty, so a
 * subclass overrides only the ones it needs, and ViewDispatch forwards events to them. setVisible
 * acts only on true, asking the activity to bring its view to front.
 */
package unnamed;

import android.util.AndroidRuntimeException;
import android.view.View;

public abstract class AndroidView extends Displayable
{
	private static boolean	paused	= false;

	protected AndroidView()
	{
	}

	protected void onShow()
	{
	}
	protected void onHide()
	{
	}
	@Override
	protected void onSizeChanged(int width, int height)
	{
	}
	protected void keyPressed(int keyCode)
	{
	}
	protected void keyReleased(int keyCode)
	{
	}
	protected void pointerDragged(int x, int y)
	{
	}
	protected void pointerPressed(int x, int y)
	{
	}
	protected void pointerReleased(int x, int y)
	{
	}
	protected void pointerMoved(int x, int y)
	{
	}

	public void setVisible(boolean visible)
	{
		if(visible)
			try
			{
				AppHost.getActivity().bringViewToFront();
			}
			catch(AndroidRuntimeException e)
			{
				// An AndroidRuntimeException from bringing the view forward is dropped here, so
				// setVisible(true) never passes it on.
				;
			}
	}

	@Override
	public int getHeight()
	{
		return AppHost.getView().getHeight();
	}

	@Override
	public int getWidth()
	{
		return AppHost.getView().getWidth();
	}

	@Override
	public boolean isShown()
	{
		View view = AppHost.getView();
		// A view that is shown but has not been laid out yet, with zero width or height, counts as
		// not shown.
		return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
	}
}
