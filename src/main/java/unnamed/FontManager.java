/*
 * Keeps one shared instance holding two static font slots; getInstance creates it on first call
 * and counts every call in refCount. Lookups fall back to the first filled slot when the asked
 * slot is empty or out of range.
 */
package unnamed;

public class FontManager
{

	private static short refCount = 0;
	
	private static FontManager instance = null;
	
	public static BitmapFont[] fonts;

	private FontManager()
	{
		fonts = new BitmapFont[2];
		
		for (int i = 0; i < fonts.length; i++)
			fonts[i] = null;

	}

	public static FontManager getInstance()
	{
		if(instance == null)
		{
			instance = new FontManager();
		}
		
		refCount++;
		
		return instance;
	}

	public int getFontHeight(byte index)
	{
		return getFont(index).getLineHeight();
	}

	public void setFont(int index, BitmapFont font)
	{
		// Null fonts and indexes outside 0 to 1 are ignored, and passing the font already in the
		// slot changes nothing.
		if(font != null && index >= 0 && index < 2)
		{
			if(fonts[index] != null && fonts[index] != font)
			{
				// Any other font already in the slot is released before the new one replaces it.
				fonts[index].release();
				fonts[index] = null;

			}
			fonts[index] = font;
		}

	}

	public BitmapFont getFont(int index)
	{
		BitmapFont font = null;

		if (index >= 0 && index < 2)
		{
			font = fonts[index];
		}
		if (font == null)
			return getDefaultFont();

		return font;
	}

	public BitmapFont getDefaultFont()
	{
		// Returns null when both slots are empty.
		BitmapFont font = null;
		
		for (int i = 0; i < 2; i++)
		{
			if (fonts[i] != null)
			{
				font = fonts[i];
				break;
			}
		}
		return font;
	}
	
}
