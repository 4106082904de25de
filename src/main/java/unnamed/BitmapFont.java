/*
 * Loads a bitmap font from a stream that starts with "JFNT", maps each byte value to a glyph and
 * draws single characters from font sheet images. onOpen runs loadFont, which reads the line
 * height, the glyph count and each glyph's sheet rectangle, then, when cached, cuts every glyph
 * into its own image in the static glyphImages table. setColor and drawGlyph share sheetIndex,
 * which picks the sheet or cached row a glyph comes from. The static sheets, fontSheet and
 * glyphImages are shared by all instances, so a second cached font fills row 2 instead of rows 0
 * and 1.
 */
package unnamed;

public class BitmapFont extends DataStream {
	
	/**
	 * The three glyph-image rows are allocated only once, since glyphImages is static and later
	 * instances reuse it.
	 */
	public BitmapFont() {
		release();
		sheetSize = 1;
		cached = true;
		if(cached ) {
		      if(glyphImages==null) {
		    	  glyphImages = new Image[3][];
		      }
		}
	}
	
	static Image[] sheets;
	private boolean loadFont() {
		release();
		byte[] header = new byte[4];
		read(header, 4);
		if ( !(new String(header).equals("JFNT"))  ) {	
			return false;
		}

		lineHeight = readShort();
		glyphCount = readShort();
		short last = (short) (glyphCount - 1);
		// Every byte starts mapped to the last glyph, so a byte no glyph claims draws that glyph;
		// with 96 glyphs, unmapped bytes map to index 95.
		for (int i = 0; i < charToGlyph.length; ++i) {
			charToGlyph[i] = last;
		}
		glyphs = new FrameInfo[glyphCount];
		for (short i = 0; i < glyphCount; ++i) {
			glyphs[i] = new FrameInfo(this);
			glyphs[i].charCode = readByte();
			glyphs[i].sheetX = readShort();
			glyphs[i].sheetY = readShort();
			glyphs[i].width = readShort();
			// Each byte value keeps the last glyph whose code matches it.
			charToGlyph[(glyphs[i].charCode & 0xFF)] = i;
			
		}
		// The sheets are loaded again whenever an earlier cached load has set them back to null.
		if (sheets == null) {
			sheets = new Image[3];
			sheets[0] = ResourceStore.getImage(4097);
			// When GameCore.dirty, sheet 1 and its glyph images are never loaded, so setColor forces
			// sheet 0.
			if (!GameCore.dirty) {
				sheets[1] = ResourceStore.getImage(4096);
			}
			sheets[2] = ResourceStore.getImage(4098);
		}
		
		if (cached) {
			// A null row 2 marks the first cached font, which fills rows 0 and 1; any later cached
			// load fills row 2 instead.
			if (glyphImages[2] == null) {
				glyphImages[0] = new Image[glyphCount];
				if (!GameCore.dirty) {
					glyphImages[1] = new Image[glyphCount];
				}
			} else {
				glyphImages[2] = new Image[glyphCount];	
			}
			for (short i = 0; i < glyphCount; ++i) {
				if (glyphImages[2] == null) {
					glyphImages[0][i] = cropGlyph(sheets[0],
							glyphs[i].sheetX, glyphs[i].sheetY,
							glyphs[i].width, sheets[0].getHeight());
					if (!GameCore.dirty) {
						glyphImages[1][i] = cropGlyph(sheets[1],
								glyphs[i].sheetX, glyphs[i].sheetY,
								glyphs[i].width, sheets[1].getHeight());
					}
					
				}else {
					glyphImages[2][i] = cropGlyph(sheets[2], glyphs[i].sheetX,
						glyphs[i].sheetY, glyphs[i].width, sheets[2].getHeight());
				}
			}
			// Row 2 gets an array here so that the next load takes the row-2 path.
			if (glyphImages[2] == null) {
			 glyphImages[2] = new Image[glyphCount];
			}
			sheets = null;
			fontSheet = null;
			
		}
		return true;
	}
	boolean cached = false;
	
	Image cropGlyph(Image img, int sx, int sy, int w, int h) {
		// The height is the full sheet height.
		Image res = Image.createImage(w, h);
		int[] pixels = new int[w * h];
		GameCanvas.drawRgbPixels(img, pixels, 0, w, sx, sy, w, h);
		res = GameCanvas.createRgbImage(pixels, w, h, true);
		return res;
	}

	/**
	 * When not cached, the whole sheet is drawn shifted back by the glyph's sheet position and
	 * clipped to the glyph width and line height, then the clip returns to the full screen.
	 */
	public void drawGlyph(Graphics g, byte c, int x, int y,ViewState style) {
		FrameInfo glyph = glyphs[charToGlyph[(c & 0xFF)]];

	    if( !cached) {
    		if(style.fontIndex == 0) {
                g.clipRect(x, y, glyph.width, lineHeight);
        		g.drawImage(sheets[sheetIndex], x - glyph.sheetX, y - glyph.sheetY,
        				20);
        		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

    		}
    		else {
                g.clipRect(x, y, glyph.width, lineHeight);
        		g.drawImage(fontSheet, x - glyph.sheetX, y - glyph.sheetY,
        				20);
        		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    		}
    	}
        else {
    		if(style.fontIndex == 1) {
    			sheetIndex = 2;
    			
    		}
    	    // Style fontIndex 1 changes sheetIndex to 2 for later calls too.
    	    g.drawImage(glyphImages[sheetIndex][charToGlyph[(c & 0xFF)]],x,y,20 );
    	}
	}

	private static Image fontSheet;

	@Override
	protected boolean onOpen(Object param) {
		boolean ok = loadFont();
		close();
		return ok;
	}
    int sheetIndex =0;
	public void setColor(int color) {
		if (GameCore.textStyle.fontIndex == 0||GameCore.textStyle.fontIndex == 1) {
			// Only opaque black or white use sheet 0; for example, 0xffff0000 picks sheet 1.
			if (color == 0xff000000 || color == 0xffffffff) {
				sheetIndex = 0;
			} else {
				sheetIndex = 1;
			}
			if (GameCore.dirty) {
				sheetIndex = 0;
			}
		}
		if (cached) {
			if(GameCore.textStyle.fontIndex == 1) {
			   sheetIndex = 2;
			}
		}
	}

	private int sheetSize;

	public void setMode(int mode) {
		this.sheetSize = mode;
	}

	public short getLineHeight() {
		return lineHeight;
	}

	public void release() {
		lineHeight = 0;
		glyphCount = 0;
		if (glyphs != null) {
			for (int i = 0; i < glyphs.length; ++i) {
				glyphs[i] = null;
			}
		}
		glyphs = null;
		fontSheet = null;
	}
	static Image[][] glyphImages;
	private short lineHeight;
	private short glyphCount;
	private FrameInfo[] glyphs;
	private short[] charToGlyph = new short[256];

	/**
	 * Needs a loaded font, because glyphs is null before loadFont and after release.
	 */
	public short getAdvance(byte c) {
		return glyphs[charToGlyph[c & 0xFF]].width;
	}
}
