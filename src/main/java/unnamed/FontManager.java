package unnamed;

/**
 * A single holder for two font slots, shared through static fields.
 */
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
		
		// Counts every getInstance call; it is never decremented here.
		refCount++;
		
		return instance;
	}

	public int getFontHeight(byte idx)
	{
		return getFont(idx).getLineHeight();
	}

	public void setFont(int idx, BitmapFont font)
	{
		if(font != null && idx >= 0 && idx < 2)
		{
			if(fonts[idx] != null && fonts[idx] != font)
			{
				// Any other font already in the slot is released before the new one replaces it.
				fonts[idx].release();
				fonts[idx] = null;

			}
			fonts[idx] = font;
		}

	}

	public BitmapFont getFont(int fontID)
	{
		BitmapFont font = null;

		if (fontID >= 0 && fontID < 2)
		{
			font = fonts[fontID];
		}
		if (font == null)
			return getDefaultFont();

		return font;
	}

	/**
	 * Returns the first filled slot, or null when both are empty.
	 */
	public BitmapFont getDefaultFont()
	{
		BitmapFont ft = null;
		
		for (int i = 0; i < 2; i++)
		{
			if (fonts[i] != null)
			{
				ft = fonts[i];
				break;
			}
		}
		return ft;
	}
	
}
