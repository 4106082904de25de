/*
 * Draws and measures byte-encoded text inside a bounds rectangle, using fonts from the shared
 * FontManager and the spacing, colors and font index held in a ViewState. Text mixes glyph bytes
 * with control bytes: 1 and 2 carry three color bytes, 7 an alignment letter, 9 a tab, 10 a new
 * line, 11 a spacing byte and 12 a font index. drawString turns a String into bytes for drawBytes,
 * which cuts the data at findTextEnd and passes it to drawText. drawText calls alignText, built on
 * measureTextRange and measureHeight, at the start and after each line break or alignment tag.
 */
package unnamed;

public class TextRenderer
{

	FontManager fonts;

	public Bounds bounds;

	ViewState settings;

	boolean drawing;

	boolean initialized;

	/**
	 * Added to the width of every space in drawText.
	 */
	int extraSpacing;

	/**
	 * Added only to the first space of each line, on top of extraSpacing.
	 */
	int firstSpacing;

	byte fallbackChar;

	public TextRenderer(Bounds bounds)
	{

		this.bounds = new Bounds();
		this.bounds.copyFrom(bounds);
		settings = new ViewState(this);
		fallbackChar = (byte) '0';
		drawing = false;
		
		setSettings(null);


		fonts = FontManager.getInstance();

		initialized = false;
	}

	// scans until a zero byte or a tag without its '=' argument marker
	public static int findTextEnd(byte[] data)
	{
		// Tags 1 and 2 span five bytes with '=' at offset 4; tags 7, 11 and 12 span three with '='
		// at offset 2.
		int i = 0;

		while (i < data.length && data[i] != 0)
		{
			switch (data[i] & 0xFF)
			{
			case 1: 
			case 2:
				if ((data[i + 4] & 0xFF) == '=')
				{
					i += 5;
					continue;
				}
				break;
			case 7: 
			case 11: 
			case 12: 
				if ((data[i + 2] & 0xFF) == '=')
				{
					i += 3;
					continue;
				}
				break;
			default: 
				i++;
				continue;
			}
			break;
		}

		return i;
	}

	public int getFontHeight(byte fontIndex)
	{
		return fonts.getFontHeight(fontIndex);
	}

	public int measureText(byte[] text, int fontIndex)
	{
		int width = 0;
		int i = 0;

		BitmapFont font = fonts.getFont(fontIndex);

		int len = text.length;

		int charCount = 0;

		if (font != null && len >= 1)
		{

			int written = 0;

			// With i and written both zero, measuring starts at text[0] and covers the whole
			// array.
			int pos = i + written;
			int end = pos + len;

			// measures up to the first line break, paragraph or alignment tag
			while (pos < end)
			{
				if (pos < end && ((text[pos] & 0xFF) == 10 || (text[pos] & 0xFF) == 11 || (text[pos] & 0xFF) == 7))
					break;

				switch (text[pos] & 0xFF)
				{
				case 1: 
				case 2: 
					// Four skipped here plus the loop increment steps over the tag, its three
					// color bytes and '='.
					pos += 4;
					break;

				case 9: 
					width += settings.tabSpaces * font.getAdvance((byte) ' ');
					break;

				case 12: 
					// The font switch holds for the rest of this measurement only;
					// settings.fontIndex is not changed.
					font = fonts.getFont((text[pos + 1] & 0xFF));
					pos += 2;
					break;

				case 13: 

					break;

				case ' ': 
					width += (font.getAdvance((byte) ' '));
					break;

				default: 
					width += font.getAdvance(text[pos]);
					charCount++;
					break;
				}
				pos++;
			}

			// Spacing goes only between counted characters, so 3 glyphs add 2 * letterSpacing. Spaces are
			// not counted.
			width += (charCount > 0) ? (charCount - 1) * settings.letterSpacing : 0;
		}

		return width;
	}

	protected int measureTextRange(byte[] data, int off, int length)
	{
		int width = 0;

		// Starts from the current settings font, while measureText takes its font as an argument.
		BitmapFont font = fonts.getFont(settings.fontIndex);

		int charCount = 0;

		if (font != null && length >= 1)
		{
			int written = 0;

			int pos = off + written;
			int end = pos + length;

			while (pos < end)
			{
				if (pos < end && ((data[pos] & 0xFF) == 10 || (data[pos] & 0xFF) == 11 || (data[pos] & 0xFF) == 7))
					break;

				switch (data[pos] & 0xFF)
				{
				case 1: 
				case 2: 
					pos += 4;
					break;

				case 9: 
					width += settings.tabSpaces * font.getAdvance((byte) ' ');
					break;

				case 12: 
					font = fonts.getFont((data[pos + 1] & 0xFF));
					pos += 2;
					break;

				case 13: 

					break;

				case ' ': 
					width += (font.getAdvance((byte) ' '));
					break;

				default: 
					width += font.getAdvance(data[pos]);
					charCount++;
					break;
				}
				pos++;
			}

			width += (charCount > 0) ? (charCount - 1) * settings.letterSpacing : 0;
		}

		return width;
	}

	public void drawString(Graphics g, int x, int y, String text, int offset, int anchor)
	{
		// Ç, Õ and Ã or ã get fixed byte codes; any other char is cast, keeping only its low 8
		// bits.
		byte[] bytes = new byte[text.length() - offset];

		for (int i = offset; i < text.length(); i++)
		{
			if (text.charAt(i) == 'Ç')
			{
				bytes[i - offset] = (byte) 199;
			}
			else if (text.charAt(i) == 'Õ')
			{
				bytes[i - offset] = (byte) 213;
			}
			else if (text.charAt(i) == 'Ã' || text.charAt(i) == 'ã')
			{
				bytes[i - offset] = (byte) 195;
			}
			else
			{
				bytes[i - offset] = (byte) text.charAt(i);
			}
		}
		drawing = true;
		drawBytes(g, x, y, bytes, 0, anchor);
	}

	public void drawBytes(Graphics g, int x, int y, byte[] data, int start, int anchor)
	{
		int initialFont = settings.fontIndex;

		// findTextEnd runs on a copy starting at start, so its result is a length added back onto
		// start.
		int end = start + findTextEnd(java.util.Arrays.copyOfRange(data, start, data.length));

		drawText(g, x, y, data, start, end - start, anchor);

		// Font tags inside the text overwrite settings.fontIndex while drawing, so the starting
		// font is put back here.
		settings.fontIndex = initialFont;
	}

	void drawText(Graphics g, int x, int y, byte[] data, int off, int len, int anchor)
	{
		BitmapFont font = fonts.getFont(settings.fontIndex);

		if (font != null)
		{
			Point cursor = new Point();
			Bounds highlightRect = new Bounds();
			int color = settings.textColor;

			// highlight the background behind the drawn characters
			boolean highlight = (anchor & 0x40) != 0;

			// x and y are offsets from the settings bounds' corner.
			int lineX = x + settings.bounds.x;
			int lineY = y + settings.bounds.y;

			font.setColor(color);
			short maxHeight = font.getLineHeight();

			alignText(cursor, data, off, len, anchor);

			cursor.x += lineX;
			cursor.y += lineY;

			int end = len + off;

			int charsWritten = 0;
			anchor &= ~7;
			int spaceCount = 0;

			for (int i = off; i < end; i++)
			{
				// Drawing is clipped to the settings bounds on each character.
				g.setClip(settings.bounds.x, settings.bounds.y, settings.bounds.width, settings.bounds.height);
				
				switch (data[i] & 0xFF)
				{

				case 1: // color: three RGB bytes
					color = (((data[i + 1] & 0xFF) << 16) | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF));
					font.setColor(color);
					i += 4;
					break;

				case 2: 
				{
					int c = (((data[i + 1] & 0xFF) << 16) | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF));
					
					i += 4;
					break;
				}

				case 7: // horizontal alignment: C, L or R
				{
					int alignment = 0;
					switch (data[i + 1] & 0xFF)
					{
					case 'C': 
					case 'c': 
						alignment = 0 | 0x20;
						break;
					case 'L': 
					case 'l': 
						alignment = 0 | 8;
						break;
					case 'R': 
					case 'r': 
						alignment = 0 | 0x10;
						break;
					default:
						break;
					}
					i += 2;
					if (alignment != 0)
					{
						// The old horizontal bits are cleared before the new one is set; for
						// example anchor 0x48 with 'R' becomes 0x50.
						anchor = anchor & ~0x38 | alignment;

						int baseline = cursor.y;

						// Only the bytes after the tag are measured, so the new alignment holds up
						// to the next line break.
						alignText(cursor, data, i + 1, end - i - 1, anchor);

						// alignText zeroes y, so the baseline is restored and x gets the line
						// origin added back.
						cursor.y = baseline;
						cursor.x += lineX;

						spaceCount = 0;
						charsWritten = 0;
					}
					break;
				}

				case 9: // tab
				{
					int size = settings.tabSpaces * font.getAdvance((byte) ' ');

					if (highlight)
					{
						// The highlight extends highlightMargin past the edge on the first character, and
						// highlightMargin + letterSpacing after that, so adjacent boxes overlap.
						highlightRect.x = cursor.x - ((charsWritten > 0) ? settings.letterSpacing : settings.highlightMargin);
						highlightRect.y = cursor.y - 1;
						// For example, margin 2 and letterSpacing 1 give a first box 4 wider than
						// the advance, and later boxes 3 wider.
						highlightRect.width = ((charsWritten > 0) ? settings.highlightMargin + settings.letterSpacing : (settings.highlightMargin << 1)) + size;
						highlightRect.height = maxHeight + 2;

						g.fillRect(highlightRect.x, highlightRect.y, highlightRect.width,  highlightRect.height);
					}
					cursor.x = size + cursor.x;
					break;
				}

				case 10: // new line
				{
					int baseline = cursor.y;

					alignText(cursor, data, i + 1, end - i - 1, anchor);

					cursor.y = baseline;
					cursor.x += lineX;
					// The advance uses the tallest font seen on the finished line plus lineGap,
					// then maxHeight restarts from the current font.
					cursor.y += settings.lineGap + maxHeight;

					maxHeight = font.getLineHeight();

					spaceCount = 0;
					charsWritten = 0;
					break;
				}

				case 11: // paragraph with explicit line spacing
				{
					int baseline = cursor.y;

					// i + 3 skips the tag, its spacing byte and '=' before measuring the next
					// line.
					alignText(cursor, data, i + 3, end - i - 3, anchor);

					cursor.y = baseline;
					cursor.x += lineX;
					// The spacing byte replaces lineGap and the line height as the vertical
					// advance.
					cursor.y += data[i + 1] & 0xFF;

					maxHeight = font.getLineHeight();

					charsWritten = 0;
					i += 2;
					spaceCount = 0;
					break;
				}

				case 12: // font change
					settings.fontIndex = data[i + 1];
					font = fonts.getFont(settings.fontIndex);
					// The current color carries over to the new font.
					font.setColor(color);

					maxHeight = (maxHeight > font.getLineHeight()) ? maxHeight : font.getLineHeight();

					i += 2;
					break;

				case 13: 

					break;

				case 0x20: 
				{
					// For example, advance 4, extraSpacing 1 and firstSpacing 2 give 7 for a
					// line's first space and 5 for later ones.
					int size = font.getAdvance((byte) ' ') + extraSpacing + ((spaceCount > 0) ? 0 : firstSpacing);

					if (highlight)
					{
						highlightRect.x = cursor.x - ((charsWritten > 0) ? settings.letterSpacing : settings.highlightMargin);
						highlightRect.y = cursor.y - 1;
						highlightRect.width = ((charsWritten > 0) ? settings.highlightMargin + settings.letterSpacing : (settings.highlightMargin << 1)) + size;
						highlightRect.height = maxHeight + 2;

						g.fillRect(highlightRect.x, highlightRect.y, highlightRect.width,  highlightRect.height);
					}
					cursor.x = size + cursor.x;
					spaceCount++;
					break;
				}

				default: // common char

					if (highlight)
					{
						highlightRect.x = cursor.x - ((charsWritten > 0) ? settings.letterSpacing : settings.highlightMargin);
						highlightRect.y = cursor.y - 1;
						highlightRect.width = font.getAdvance(data[i]) + ((charsWritten > 0) ? settings.highlightMargin + settings.letterSpacing : (settings.highlightMargin << 1));
						highlightRect.height = maxHeight + 2;

						g.fillRect(highlightRect.x, highlightRect.y, highlightRect.width,  highlightRect.height);
						// charsWritten only grows when highlighting, and it is what picks the
						// narrower overlap for later boxes.
						charsWritten++;
					}
					font.drawGlyph(g, data[i], cursor.x, cursor.y, settings);

					cursor.x += font.getAdvance(data[i]) + settings.letterSpacing;
					break;
				}
			}
			drawing = false;
		}
	}

	public void copySettings(ViewState settings)
	{
		// Copies this renderer's settings into the given object; the renderer's own settings stay
		// as they are.
		settings.copyFrom(this.settings);
	}

	protected void alignText(Point pt, byte[] data, int off, int length, int align)
	{
		pt.x = 0;
		pt.y = 0;

		// Bit 2 centers vertically, else bit 4 aligns to the bottom; bit 8 keeps x at zero, else
		// 0x20 centers and 0x10 aligns right.
		if (align > 0)
		{
			if ((align & 2) > 0)
			{
				pt.y = (settings.bounds.height - measureHeight(data, off, length)) >> 1;
			}
			else
			{
				if ((align & 4) > 0)
				{
					pt.y = settings.bounds.height - measureHeight(data, off, length);
				}
			}

			if ((align & 8) == 0)
			{
				if ((align & 0x20) != 0)
				{
					// For example, bounds width 100 and a line width 40 give x = 30.
					pt.x = (settings.bounds.width - measureTextRange(data, off, length)) >> 1;
				}
				else
				{
					if ((align & 0x10) != 0)
					{
						pt.x = settings.bounds.width - measureTextRange(data, off, length);

					}
				}
			}
		}
	}

	protected int measureHeight(byte[] data, int off, int length)
	{
		int height = 0;
		int i = off;

		BitmapFont font = fonts.getFont(settings.fontIndex);

		if (font != null && length >= 1)
		{
			short maxHeight = font.getLineHeight();
			int end = off + length;
			int paragraphSpacing = 0;
			// Heights add up per line: each new line adds its tallest font plus lineGap, and the
			// last line's height is added at the end. Two 10-pixel lines with lineGap 1 give 21.
			for (; i < end; i++)
			{
				switch (data[i] & 0xFF)
				{
				case 1: 
				case 2: 
					i += 4;
					break;

				case 7: 
					i += 2;
					break;

				case 10: 
					height = maxHeight + settings.lineGap + height;

					maxHeight = font.getLineHeight();

					break;

				case 11: 
					maxHeight = font.getLineHeight();
					// A tag-11 break adds its spacing byte in place of the finished line's height.
					paragraphSpacing += data[i + 1] & 0xFF;
					i += 2;
					break;

				case 12: 
					font = fonts.getFont(data[i + 1] & 0xFF);

					if (maxHeight <= font.getLineHeight())
						maxHeight = font.getLineHeight();

					i += 2;
					break;

				default:

					break;
				}
			}
			height += paragraphSpacing + maxHeight;
		}
		return height;
	}

	public void setSettings(ViewState settings)
	{

		if (settings != null)
		{
			this.settings.copyFrom(settings);
		}
		else
		{
			// Defaults used when no settings are given: white text, font 0 and the renderer's own
			// bounds.
			this.settings.letterSpacing = 1; 
			this.settings.tabSpaces = 4; 
			this.settings.lineGap = 1; 
			this.settings.highlightMargin = 2;
			this.settings.backColor = 0;
			this.settings.textColor = 0xFFFFFFFF;
			this.settings.fontIndex = 0;

			this.settings.bounds.copyFrom(bounds);
		}

		initialized = true;
	}

}
