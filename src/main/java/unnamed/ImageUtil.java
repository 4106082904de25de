/*
 * Builds an ARGB_8888 image of the given size, filled entirely with one colour.
 */
package unnamed;

import android.graphics.Bitmap;

public class ImageUtil
{
	public static Image createBitmap(int width, int height, int color)
	{
		Image image = Image.createWhiteImage(width, height, Bitmap.Config.ARGB_8888);
		image.getBitmap().eraseColor(color);
		return image;
	}
}
