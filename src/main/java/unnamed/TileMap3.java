package unnamed;

/**
 * Draws tile layers grouped per level. A part's width field holds the index into tileAttributes,
 * and its kind field picks both the tile set and the sprite.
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
	 * When mirrored, each x is measured from its layer's offsetX edge. For example, offsetX 100,
	 * left 10 and width 20 give a mirrored x of 70.
	 */
	public Point getOffset(int levelA, int layerA, int levelB, int layerB, boolean mirrored)
	{
		Point pt = new Point();
		int tile = levels[levelA].nodes[layerA].count - indexOffset;
		
		// rect of first tile
		int srcX = levels[levelA].nodes[layerA].parts[tile].left;
		short srcY = levels[levelA].nodes[layerA].parts[tile].top;
		short index = levels[levelA].nodes[layerA].parts[tile].width;
		byte tileSet = levels[levelA].nodes[layerA].parts[tile].kind;
		
		short width = tileAttributes[tileSet][index].width;
				
		short offsetX = levels[levelA].nodes[layerA].offsetX;

		// rect of second tile
		tile = levels[levelB].nodes[layerB].count - indexOffset;
		
		int trgX = levels[levelB].nodes[layerB].parts[tile].left;
		short trgY = levels[levelB].nodes[layerB].parts[tile].top;
		short trgIndex = levels[levelB].nodes[layerB].parts[tile].width;
		byte trgTileSet = levels[levelB].nodes[layerB].parts[tile].kind;
		
		short trgWidth = tileAttributes[trgTileSet][trgIndex].width;

		short trgOffsetX = levels[levelB].nodes[layerB].offsetX;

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
		if (levels != null && level >= 0 && layer < levels[level].flags)
		{
			short size = levels[level].nodes[layer].count;
			
			for (short i = 0; i < size; i++)
			{
				short srcX = levels[level].nodes[layer].parts[i].left;
				short srcY = levels[level].nodes[layer].parts[i].top;
				short attribIndex = levels[level].nodes[layer].parts[i].width;
				byte tileSet = levels[level].nodes[layer].parts[i].kind;
				short trgOffsetX = levels[level].nodes[layer].offsetX;
				short width = tileAttributes[tileSet][attribIndex].width;
				short height = tileAttributes[tileSet][attribIndex].height;
				short sY = tileAttributes[tileSet][attribIndex].y;
				
				int tileY = srcY + y;
				
				short sX;
				
				int tileX;
				
				if (canMirror)
				{					
					sX = tileAttributes[tileSet][attribIndex].x;
					// Mirrored placement reflects the part inside the layer width: offsetX - left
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
				// visible set means the flip is the opposite of canMirror; otherwise the flip
				// equals canMirror.
				if (levels[level].nodes[layer].parts[i].visible)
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
				flag = levels[j].flags;
				
				// Only layers below the recorded layer count are cleared, so this must run before
				// flags is reset.
				for (int l = 0; l < flag; l++)
				{
					if (levels[j].nodes[l].parts != null)
						levels[j].nodes[l].parts = null;
				}
				
				levels[j].flags = 0;

				if (levels[j].nodes != null)
				levels[j].nodes = null;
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
			levels[level].flags = layerCount;
			levels[level].width = totalWidth;
			levels[level].height = totalHeight;
	        Layer nodes[] = new Layer[layerCount];

	        levels[level].nodes = nodes;

	        for (short layerIndex = 0; layerIndex < layerCount; layerIndex++)
			{
	        	short tileCount2 = GameCore.model.readShort();
	        	short levelPX = GameCore.model.readShort();
	        	short levelPY = GameCore.model.readShort();
	        	short levelW = GameCore.model.readShort();
	        	short levelH = GameCore.model.readShort();
	        	
	        	levels[level].nodes[layerIndex] = new Layer();
	        	levels[level].nodes[layerIndex].position = new Bounds();
	        	levels[level].nodes[layerIndex].count = tileCount2;
	        	levels[level].nodes[layerIndex].offsetX = levelPX;
	        	levels[level].nodes[layerIndex].offsetY = levelPY;

	        	levels[level].nodes[layerIndex].extentX = levelW;
	           	levels[level].nodes[layerIndex].extentY = levelH;

	           	Bounds2[] parts = new Bounds2[tileCount2];

	           	levels[level].nodes[layerIndex].parts = parts;
				  
	           	// Each part record is left, top, attribute index, visible flag and tile set, read
	           	// in that order.
	           	for (partIndex = 0; partIndex < tileCount2; partIndex++)
				{
					Bounds2 partEl = new Bounds2();
	              	partEl.left = GameCore.model.readShort();
	              	partEl.top = GameCore.model.readShort();
	              	partEl.width = GameCore.model.readShort();
	              	partEl.visible = GameCore.model.readBoolean();
	              	partEl.kind = GameCore.model.readByte();
	              	levels[level].nodes[layerIndex].parts[partIndex] = partEl;
				}

	           	// the last two parts span the layer's position rect
	           	if (mapFormat == 1)
				{
	           		// This needs at least two parts in the layer. The width and height are the
	           		// difference between the two corner points.
	           		levels[level].nodes[layerIndex].position.x  = levels[level].nodes[layerIndex].parts[tileCount2 - 2].left;
					levels[level].nodes[layerIndex].position.y  = levels[level].nodes[layerIndex].parts[tileCount2 - 2].top;
					levels[level].nodes[layerIndex].position.width  = levels[level].nodes[layerIndex].parts[tileCount2 - 1].left - levels[level].nodes[layerIndex].position.x;
					levels[level].nodes[layerIndex].position.height  = levels[level].nodes[layerIndex].parts[tileCount2 - 1].top - levels[level].nodes[layerIndex].position.y;
				}
			}
		}
    }
    
	/**
	 * Returns the shared tempRect, which is overwritten on each valid call. x and y receive the
	 * extent and width and height the offset. Invalid arguments return the previous contents
	 * unchanged.
	 */
	public Bounds getCellRect(int level, int layer)
	{
		if (level < levelCount && layer < levels[level].flags && level >= 0 && layer >= 0)
		{
            tempRect.x = levels[level].nodes[layer].extentX;
            tempRect.y = levels[level].nodes[layer].extentY;
            tempRect.width = levels[level].nodes[layer].offsetX;
            tempRect.height = levels[level].nodes[layer].offsetY;
		}
		return tempRect;
	}
	
	public Point getCellPoint(int level, int layer)
	{
		Point pt = new Point();
		int tile = levels[level].nodes[layer].count - indexOffset;

		pt.x = levels[level].nodes[layer].parts[tile].left;
		pt.y = levels[level].nodes[layer].parts[tile].top;

		return pt;
	}

}
