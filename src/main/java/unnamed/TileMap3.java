package unnamed;

/**
 * Draws tile layers grouped per level. A part's rectIndex holds the index into tileAttributes,
 * and its tileSet picks both the tile set and the sprite.
 */
public class TileMap3
{

	public SourceRect2[][] tileAttributes;
	
	/**
	 * Reference parts are looked up at count - indexOffset, the third part from the end of a
	 * layer.
	 */
	public static int indexOffset = 3;
	
	public BitmapHolder[] sprites;
	
	int levelCount;
	
	public Block[] levels;
	
	Bounds tempRect;
	
	Bounds spareRect;
	
	public static GameCore context;
		
	byte tileSetCount;
	
	public TileMap3(GameCore context)
	{
		TileMap3.context = context;
		tempRect = new Bounds();
		spareRect = new Bounds();
	}

	/**
	 * Returns the distance from the reference part of one layer to the reference part of another.
	 * When mirrored, each x is measured from its layer's width edge. For example, width 100,
	 * left 10 and width 20 give a mirrored x of 70.
	 */
	public Point getOffset(int levelA, int layerA, int levelB, int layerB, boolean mirrored)
	{
		Point pt = new Point();
		int tile = levels[levelA].frames[layerA].partCount - indexOffset;
		
		// rect of first tile
		int srcX = levels[levelA].frames[layerA].parts[tile].left;
		short srcY = levels[levelA].frames[layerA].parts[tile].top;
		short index = levels[levelA].frames[layerA].parts[tile].rectIndex;
		byte tileSet = levels[levelA].frames[layerA].parts[tile].tileSet;
		
		short width = tileAttributes[tileSet][index].width;
				
		short offsetX = levels[levelA].frames[layerA].width;

		// rect of second tile
		tile = levels[levelB].frames[layerB].partCount - indexOffset;
		
		int trgX = levels[levelB].frames[layerB].parts[tile].left;
		short trgY = levels[levelB].frames[layerB].parts[tile].top;
		short trgIndex = levels[levelB].frames[layerB].parts[tile].rectIndex;
		byte trgTileSet = levels[levelB].frames[layerB].parts[tile].tileSet;
		
		short trgWidth = tileAttributes[trgTileSet][trgIndex].width;

		short trgOffsetX = levels[levelB].frames[layerB].width;

		if (mirrored)
		{
			srcX = offsetX - srcX - width;
			trgX = trgOffsetX - trgX - trgWidth;
		}
		
		pt.x = srcX - trgX;
		pt.y = srcY - trgY;

		return pt;
	} 

	public void drawLevel(Graphics g, boolean canMirror, int level, int layer, int x, int y, int colorMask)
	{
		if (levels != null && level >= 0 && layer < levels[level].frameCount)
		{
			short size = levels[level].frames[layer].partCount;
			
			for (short i = 0; i < size; i++)
			{
				short srcX = levels[level].frames[layer].parts[i].left;
				short srcY = levels[level].frames[layer].parts[i].top;
				short attribIndex = levels[level].frames[layer].parts[i].rectIndex;
				byte tileSet = levels[level].frames[layer].parts[i].tileSet;
				short trgOffsetX = levels[level].frames[layer].width;
				short width = tileAttributes[tileSet][attribIndex].width;
				short height = tileAttributes[tileSet][attribIndex].height;
				short sY = tileAttributes[tileSet][attribIndex].y;
				
				int tileY = srcY + y;
				
				short sX;
				
				int tileX;
				
				if (canMirror)
				{					
					sX = tileAttributes[tileSet][attribIndex].x;
					// Mirrored placement reflects the part inside the layer width: width - left
					// - width.
					tileX = trgOffsetX - srcX - width + x;
				}
				else 
				{
					sX = tileAttributes[tileSet][attribIndex].x;
					tileX = srcX + x;
				}

				// a flagged part inverts the mirroring for itself only
				boolean flip;
				// flipped set means the flip is the opposite of canMirror; otherwise the flip
				// equals canMirror.
				if (levels[level].frames[layer].parts[i].flipped)
				{
					if (canMirror)
					{
						flip = false;
					}
					else
					{
						flip = true;
					}
				}
				else
				{
					flip = canMirror;
				}
				
				int index = 0 + tileSet;
				
				if (!flip)
				{
					// Transform 0 draws the tile as stored; 2 draws it flipped.
					GameCore.renderer.drawImage( g, sprites[index], tileX, tileY, sX, sY, width, height, 0, colorMask);
				}
				else if (flip)
				{
					GameCore.renderer.drawImage( g, sprites[index], tileX, tileY, sX, sY, width, height, 2, colorMask);
				}
			}
		}
	}

	/**
	 * Despite its name, length is passed to load as the single resource id, and only sprites[0]
	 * exists.
	 */
	public void initSprites(int length)
	{
		sprites = new BitmapHolder[1];
	
		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i] = new BitmapHolder();
		}
		sprites[0].load( length, null );
	}
	
    public int getLevelDepth(int level)
	{
		return ((level < levelCount && level >= 0) ? levels[level].height : 0) ;
	}

    public int getLevelWidth(int level)
    {
    	// The byte cast wraps values above 127 to negative, so those levels report width 0.
    	byte lvl = (byte) level;
        return ((lvl < levelCount && lvl >= 0)? levels[ lvl ].width :  0) ;
    }
    
    public void loadSprites(int[] resources)
	{
		sprites = new BitmapHolder[resources.length];
		for (int i = 0; i < resources.length; i++)
		{
			sprites[i] = new BitmapHolder();	
			sprites[i].load( resources[i], null );
		}
		
	}
    
	public void releaseSprites( )
	{
		for (byte i = 0; sprites != null && i < sprites.length; i++)
		{
			if (sprites[i] != null)
			{
				sprites[i].destroy();
				sprites[i] = null;
			}
		}

		if (sprites != null)
			sprites = null;
	}
	
	public void unload()
	{
		int count = levelCount;

		if (levels != null)
		{
			short j;
			short flag;
		    
			for (j = 0; j < count; j++)
			{
				flag = levels[j].frameCount;
				
				// Only layers below the recorded layer count are cleared, so this must run before
				// frameCount is reset.
				for (int l = 0; l < flag; l++)
				{
					if (levels[j].frames[l].parts != null)
						levels[j].frames[l].parts = null;
				}
				
				levels[j].frameCount = 0;

				if (levels[j].frames != null)
				levels[j].frames = null;
			}
				
			levels = null;
		}
		if (tileAttributes != null)
		{
			for (int i = 0; i < tileAttributes.length; i++)
			{
				if (tileAttributes[i] != null)
					tileAttributes[i] = null;
			}
			tileAttributes = null;		
		}
		levelCount = 0;
	}

	public void loadLevel(int length, int totalTiles, int type)
	{
		initSprites(totalTiles);
		readMapData(length, type);
	}

    /**
     * Stream order is: set count; per set, a byte size and 4 shorts per tile; level count; per
     * level, layer count, width and height; per layer, a header and its parts.
     */
    public void readMapData(int length, int mapFormat)
    {
    	ResourceStore.getSize(length);
    	
        int tileIndex,partIndex;
        byte set;
        int tileCount;
        int shift;
        short attributes[];
        short levelFlags;

		tileSetCount = GameCore.model.readByte();
		
		tileAttributes = new SourceRect2[tileSetCount][];

		for (set = 0; set < tileSetCount; set++)
		{
			shift = 3;
			// The stored value is a byte length. Each tile takes 4 shorts (8 bytes), so >> 3 gives
			// the tile count; 80 gives 10.
			tileCount = (GameCore.model.readShort()) >> shift;

			tileAttributes[set] = new SourceRect2[tileCount];
			
			attributes = new short[4];

	        for (tileIndex = 0; tileIndex < tileCount; tileIndex++)
			{
				for (partIndex = 0; partIndex < 4; partIndex++)
				{
					attributes[partIndex] = GameCore.model.readShort();
				}
				
				tileAttributes[set][tileIndex] = new SourceRect2(attributes[0], attributes[1], attributes[2], attributes[3]);
			}
		}
        
        levelFlags = GameCore.model.readShort();
        
        levelCount = levelFlags;

		levels = new Block[levelFlags];

		for (int level = 0; level < levelFlags; level++)
		{
			short layerCount = GameCore.model.readShort();
	        short totalWidth = GameCore.model.readShort();
	        short totalHeight = GameCore.model.readShort();
	        levels[level] = new Block();
			levels[level].frameCount = layerCount;
			levels[level].width = totalWidth;
			levels[level].height = totalHeight;
	        Layer nodes[] = new Layer[layerCount];

	        levels[level].frames = nodes;

	        for (short layerIndex = 0; layerIndex < layerCount; layerIndex++)
			{
	        	short tileCount2 = GameCore.model.readShort();
	        	short levelPX = GameCore.model.readShort();
	        	short levelPY = GameCore.model.readShort();
	        	short levelW = GameCore.model.readShort();
	        	short levelH = GameCore.model.readShort();
	        	
	        	levels[level].frames[layerIndex] = new Layer();
	        	levels[level].frames[layerIndex].hitBox = new Bounds();
	        	levels[level].frames[layerIndex].partCount = tileCount2;
	        	levels[level].frames[layerIndex].width = levelPX;
	        	levels[level].frames[layerIndex].height = levelPY;

	        	levels[level].frames[layerIndex].moveX = levelW;
	           	levels[level].frames[layerIndex].moveY = levelH;

	           	Bounds2[] parts = new Bounds2[tileCount2];

	           	levels[level].frames[layerIndex].parts = parts;
				  
	           	// Each part record is left, top, attribute index, flipped flag and tile set, read
	           	// in that order.
	           	for (partIndex = 0; partIndex < tileCount2; partIndex++)
				{
					Bounds2 partEl = new Bounds2();
	              	partEl.left = GameCore.model.readShort();
	              	partEl.top = GameCore.model.readShort();
	              	partEl.rectIndex = GameCore.model.readShort();
	              	partEl.flipped = GameCore.model.readBoolean();
	              	partEl.tileSet = GameCore.model.readByte();
	              	levels[level].frames[layerIndex].parts[partIndex] = partEl;
				}

	           	// the last two parts span the layer's hitBox rect
	           	if (mapFormat == 1)
				{
	           		// This needs at least two parts in the layer. The width and height are the
	           		// difference between the two corner points.
	           		levels[level].frames[layerIndex].hitBox.x  = levels[level].frames[layerIndex].parts[tileCount2 - 2].left;
					levels[level].frames[layerIndex].hitBox.y  = levels[level].frames[layerIndex].parts[tileCount2 - 2].top;
					levels[level].frames[layerIndex].hitBox.width  = levels[level].frames[layerIndex].parts[tileCount2 - 1].left - levels[level].frames[layerIndex].hitBox.x;
					levels[level].frames[layerIndex].hitBox.height  = levels[level].frames[layerIndex].parts[tileCount2 - 1].top - levels[level].frames[layerIndex].hitBox.y;
				}
			}
		}
    }
    
	/**
	 * Returns the shared tempRect, which is overwritten on each valid call. x and y receive the
	 * move and width and height the size. Invalid arguments return the previous contents
	 * unchanged.
	 */
	public Bounds getCellRect(int level, int layer)
	{
		if (level < levelCount && layer < levels[level].frameCount && level >= 0 && layer >= 0)
		{
            tempRect.x = levels[level].frames[layer].moveX;
            tempRect.y = levels[level].frames[layer].moveY;
            tempRect.width = levels[level].frames[layer].width;
            tempRect.height = levels[level].frames[layer].height;
		}
		return tempRect;
	}
	
	public Point getCellPoint(int level, int layer)
	{
		Point pt = new Point();
		int tile = levels[level].frames[layer].partCount - indexOffset;

		pt.x = levels[level].frames[layer].parts[tile].left;
		pt.y = levels[level].frames[layer].parts[tile].top;

		return pt;
	}

}
