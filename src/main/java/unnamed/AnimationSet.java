package unnamed;

/**
 * Animation frames built from tile parts. A part's rectIndex holds the index into rects,
 * and its tileSet picks both the tile set and the sprite.
 */
public class AnimationSet
{

	/**
	 * Indexed [tileSet][rectIndex], with one row per tile set read by readAnimations.
	 */
	public AnimationRect[][] rects;
	
	/**
	 * Reference parts are looked up at count - indexOffset, the third part from the end of a
	 * frame.
	 */
	public static int indexOffset = 3;
	
	public BitmapHolder[] sprites;
	
	int animCount;
	
	public Block[] anims;
	
	Bounds tempRect;
	
	Bounds spareRect;
	
	/**
	 * This is static, so every instance shares it and each new AnimationSet replaces it.
	 */
	public static GameCore context;
		
	byte tileSetCount;
	
	public AnimationSet(GameCore context)
	{
		AnimationSet.context = context;
		tempRect = new Bounds();
		spareRect = new Bounds();
	}

	/**
	 * Returns the distance from the reference part of one frame to the reference part of another.
	 * When mirrored, each x is measured from its frame's width edge. For example, width 100,
	 * left 10 and width 20 give a mirrored x of 70.
	 */
	public Point getOffset(int animA, int frameA, int animB, int frameB, boolean mirrored)
	{
		Point pt = new Point();
		// A frame needs at least indexOffset parts. With fewer, tile is negative and the array
		// read throws.
		int tile = anims[animA].frames[frameA].partCount - indexOffset;
		
		// rect of first tile
		int srcX = anims[animA].frames[frameA].parts[tile].left;
		short srcY = anims[animA].frames[frameA].parts[tile].top;
		short index = anims[animA].frames[frameA].parts[tile].rectIndex;
		byte tileSet = anims[animA].frames[frameA].parts[tile].tileSet;
		
		short width = rects[tileSet][index].width;
				
		short frameWidth = anims[animA].frames[frameA].width;

		// rect of second tile
		tile = anims[animB].frames[frameB].partCount - indexOffset;
		
		int trgX = anims[animB].frames[frameB].parts[tile].left;
		short trgY = anims[animB].frames[frameB].parts[tile].top;
		short trgIndex = anims[animB].frames[frameB].parts[tile].rectIndex;
		byte trgTileSet = anims[animB].frames[frameB].parts[tile].tileSet;
		
		short trgWidth = rects[trgTileSet][trgIndex].width;

		short trgFrameWidth = anims[animB].frames[frameB].width;

		if (mirrored)
		{
			srcX = frameWidth - srcX - width;
			trgX = trgFrameWidth - trgX - trgWidth;
		}
		
		// A positive x means frame A's reference part lies right of frame B's. A at (10, 5) and B
		// at (4, 8) give (6, -3).
		pt.x = srcX - trgX;
		pt.y = srcY - trgY;

		return pt;
	} 

	public void drawFrame(Graphics g, boolean canMirror, int anim, int frame, int x, int y, int colorMask)
	{
		// Nothing is drawn until readAnimations has filled anims.
		if (anims != null && anim >= 0 && frame < anims[anim].frameCount)
		{
			short size = anims[anim].frames[frame].partCount;
			
			for (short i = 0; i < size; i++)
			{
				short srcX = anims[anim].frames[frame].parts[i].left;
				short srcY = anims[anim].frames[frame].parts[i].top;
				short attribIndex = anims[anim].frames[frame].parts[i].rectIndex;
				byte tileSet = anims[anim].frames[frame].parts[i].tileSet;
				short trgFrameWidth = anims[anim].frames[frame].width;
				short width = rects[tileSet][attribIndex].width;
				short height = rects[tileSet][attribIndex].height;
				short sY = rects[tileSet][attribIndex].y;
				
				int tileY = srcY + y;
				
				short sX;
				
				int tileX;
				
				if (canMirror)
				{					
					sX = rects[tileSet][attribIndex].x;
					// Mirrored placement reflects the part inside the frame width: width - left
					// - width.
					tileX = trgFrameWidth - srcX - width + x;
				}
				else 
				{
					sX = rects[tileSet][attribIndex].x;
					tileX = srcX + x;
				}

				// a flagged part inverts the mirroring for itself only
				boolean flip;
				// flipped set means the flip is the opposite of canMirror; otherwise the flip
				// equals canMirror.
				if (anims[anim].frames[frame].parts[i].flipped)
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
				
				// The tile set picks the sprite, so sprites needs an entry for every tile set the
				// parts use.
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
	public void initSprites(int imageId)
	{
		sprites = new BitmapHolder[1];
	
		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i] = new BitmapHolder();
		}
		sprites[0].load( imageId, null );
	}
	
    public int getAnimHeight(int anim)
	{
		// Out-of-range anim numbers give a height of 0.
		return ((anim < animCount && anim >= 0) ? anims[anim].height : 0) ;
	}

    public int getAnimWidth(int anim)
    {
    	// The byte cast wraps values above 127 to negative, so those animations report width 0.
    	byte index = (byte) anim;
        return ((index < animCount && index >= 0)? anims[ index ].width :  0) ;
    }
    
    public void loadSprites(int[] resources)
	{
		// This replaces any earlier array, and the old sprites are not destroyed here.
		sprites = new BitmapHolder[resources.length];
		for (int i = 0; i < resources.length; i++)
		{
			sprites[i] = new BitmapHolder();	
			sprites[i].load( resources[i], null );
		}
		
	}
    
	public void releaseSprites( )
	{
		// Each slot is nulled after destroy, so a second call, or a call before any sprites exist,
		// does nothing.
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
		int count = animCount;

		if (anims != null)
		{
			short j;
			short flag;
		    
			for (j = 0; j < count; j++)
			{
				flag = anims[j].frameCount;
				
				// Only frames below the recorded frame count are cleared, so this must run before
				// frameCount is reset.
				for (int l = 0; l < flag; l++)
				{
					if (anims[j].frames[l].parts != null)
						anims[j].frames[l].parts = null;
				}
				
				anims[j].frameCount = 0;

				if (anims[j].frames != null)
				anims[j].frames = null;
			}
				
			anims = null;
		}
		if (rects != null)
		{
			for (int i = 0; i < rects.length; i++)
			{
				if (rects[i] != null)
					rects[i] = null;
			}
			rects = null;		
		}
		animCount = 0;
	}

	public void load(int dataId, int imageId, int format)
	{
		initSprites(imageId);
		readAnimations(dataId, format);
	}

    /**
     * Stream order is: set count; per set, a byte size and 4 shorts per tile; anim count; per
     * anim, frame count, width and height; per frame, a header and its parts.
     */
    public void readAnimations(int resourceId, int format)
    {
    	ResourceStore.getSize(resourceId);
    	
        int tileIndex,partIndex;
        byte set;
        int tileCount;
        int shift;
        short attributes[];
        short animTotal;

		tileSetCount = GameCore.model.readByte();
		
		rects = new AnimationRect[tileSetCount][];

		for (set = 0; set < tileSetCount; set++)
		{
			shift = 3;
			// The stored value is a byte length. Each tile takes 4 shorts (8 bytes), so >> 3 gives
			// the tile count; 80 gives 10.
			tileCount = (GameCore.model.readShort()) >> shift;

			rects[set] = new AnimationRect[tileCount];
			
			// One scratch array serves every tile. The constructor copies the four shorts, so
			// later reads leave earlier rects unchanged.
			attributes = new short[4];

	        for (tileIndex = 0; tileIndex < tileCount; tileIndex++)
			{
				for (partIndex = 0; partIndex < 4; partIndex++)
				{
					attributes[partIndex] = GameCore.model.readShort();
				}
				
				// The four values are read in the order x, y, width, height.
				rects[set][tileIndex] = new AnimationRect(attributes[0], attributes[1], attributes[2], attributes[3]);
			}
		}
        
        animTotal = GameCore.model.readShort();
        
        // animCount bounds the range checks in getAnimWidth, getAnimHeight and getFrameRect.
        animCount = animTotal;

		anims = new Block[animTotal];

		for (int anim = 0; anim < animTotal; anim++)
		{
			short frameCount = GameCore.model.readShort();
	        short totalWidth = GameCore.model.readShort();
	        short totalHeight = GameCore.model.readShort();
	        anims[anim] = new Block();
			anims[anim].frameCount = frameCount;
			anims[anim].width = totalWidth;
			anims[anim].height = totalHeight;
	        Layer frames[] = new Layer[frameCount];

	        anims[anim].frames = frames;

	        for (short frameIndex = 0; frameIndex < frameCount; frameIndex++)
			{
	        	short partCount = GameCore.model.readShort();
	        	short frameWidth = GameCore.model.readShort();
	        	short frameHeight = GameCore.model.readShort();
	        	short moveX = GameCore.model.readShort();
	        	short moveY = GameCore.model.readShort();
	        	
	        	anims[anim].frames[frameIndex] = new Layer();
	        	// Every frame gets a hitBox, but only format 1 fills it; other formats leave it as
	        	// constructed.
	        	anims[anim].frames[frameIndex].hitBox = new Bounds();
	        	anims[anim].frames[frameIndex].partCount = partCount;
	        	anims[anim].frames[frameIndex].width = frameWidth;
	        	anims[anim].frames[frameIndex].height = frameHeight;

	        	anims[anim].frames[frameIndex].moveX = moveX;
	           	anims[anim].frames[frameIndex].moveY = moveY;

	           	FramePart[] parts = new FramePart[partCount];

	           	anims[anim].frames[frameIndex].parts = parts;
				  
	           	// Each part record is left, top, attribute index, flipped flag and tile set, read
	           	// in that order.
	           	for (partIndex = 0; partIndex < partCount; partIndex++)
				{
					FramePart partEl = new FramePart();
	              	partEl.left = GameCore.model.readShort();
	              	partEl.top = GameCore.model.readShort();
	              	partEl.rectIndex = GameCore.model.readShort();
	              	partEl.flipped = GameCore.model.readBoolean();
	              	partEl.tileSet = GameCore.model.readByte();
	              	anims[anim].frames[frameIndex].parts[partIndex] = partEl;
				}

	           	// the last two parts span the frame's hitBox rect
	           	if (format == 1)
				{
	           		// This needs at least two parts in the frame. The width and height are the
	           		// difference between the two corner points.
	           		anims[anim].frames[frameIndex].hitBox.x  = anims[anim].frames[frameIndex].parts[partCount - 2].left;
					anims[anim].frames[frameIndex].hitBox.y  = anims[anim].frames[frameIndex].parts[partCount - 2].top;
					// Corner parts at (4, 6) and (20, 30) give x 4, y 6, width 16 and height 24.
					anims[anim].frames[frameIndex].hitBox.width  = anims[anim].frames[frameIndex].parts[partCount - 1].left - anims[anim].frames[frameIndex].hitBox.x;
					anims[anim].frames[frameIndex].hitBox.height  = anims[anim].frames[frameIndex].parts[partCount - 1].top - anims[anim].frames[frameIndex].hitBox.y;
				}
			}
		}
    }
    
	/**
	 * Returns the shared tempRect, which is overwritten on each valid call. x and y receive the
	 * move and width and height the size. Invalid arguments return the previous contents
	 * unchanged.
	 */
	public Bounds getFrameRect(int anim, int frame)
	{
		if (anim < animCount && frame < anims[anim].frameCount && anim >= 0 && frame >= 0)
		{
            tempRect.x = anims[anim].frames[frame].moveX;
            tempRect.y = anims[anim].frames[frame].moveY;
            tempRect.width = anims[anim].frames[frame].width;
            tempRect.height = anims[anim].frames[frame].height;
		}
		return tempRect;
	}
	
	public Point getAnchor(int anim, int frame)
	{
		Point pt = new Point();
		// This uses the same reference part as getOffset, with no range check on anim or frame.
		int tile = anims[anim].frames[frame].partCount - indexOffset;

		pt.x = anims[anim].frames[frame].parts[tile].left;
		pt.y = anims[anim].frames[frame].parts[tile].top;

		return pt;
	}

}
