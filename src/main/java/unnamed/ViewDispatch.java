/*
 * Static forwarders that pass host key, pointer, size and show/hide events to an AndroidView's
 * protected hooks, and do nothing when the view is null. Sitting in the same package lets them
 * call those protected methods from outside the view's class hierarchy.
 */
package unnamed;

public class ViewDispatch
{
	public static void keyPressed(AndroidView view, int keyCode)
	{
		if(view != null)
			view.keyPressed(keyCode);
	}

	public static void sizeChanged(AndroidView view, int width, int height)
	{
		if(view != null)
			view.onSizeChanged(width, height);
	}

	public static void hideNotify(AndroidView view)
	{
		if(view != null)
			view.onHide();
	}

	public static void keyReleased(AndroidView view, int keyCode)
	{
		if(view != null)
			view.keyReleased(keyCode);
	}

	public static void pointerPressed(AndroidView view, int x, int y)
	{
		if(view != null)
			view.pointerPressed(x, y);
	}

	public static void pointerReleased(AndroidView view, int x, int y)
	{
		if(view != null)
			view.pointerReleased(x, y);
	}

	public static void showNotify(AndroidView view)
	{
		if(view != null)
			view.onShow();
	}

	public static void pointerDragged(AndroidView view, int x, int y)
	{
		if(view != null)
			view.pointerDragged(x, y);
	}

	public static void pointerMoved(AndroidView view, int x, int y)
	{
		if(view != null)
			view.pointerMoved(x, y);
	}
}
