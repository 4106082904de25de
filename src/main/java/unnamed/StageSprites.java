/*
 * Reads a stage's tile source rectangles and sprite frame layouts from GameCore.model, once
 * ResourceStore.getSize has been called on the resource. Frames are then drawn by blitting each
 * frame's boxes from those rectangles. The stream is read strictly in order: a layer count; for
 * each layer a rect count and four shorts per rect; a sheet count; for each sheet a frame count,
 * width and height; for each frame a box count, width, height, moveX and moveY; for each box x, y,
 * rectIndex, a flipped flag and a layer. With GameCore.splitTiles set, load also cuts each rect
 * into its own Image on the stage and drawSectionImages draws those; otherwise drawSection draws
 * from one bitmap per layer.
 */
package unnamed;

public class StageSprites
{
	GameCore			game;
	short				sectionCount;
	SpriteSheet[]		sections;
	/**
	 * Indexed [layer][rect]; a frame box names its rect by layer and rectIndex.
	 */
	SourceRect[][]		sourceRects;
	byte				layerCount;

	public StageSprites(GameCore game)
	{
		this.game = game;
	}
	
	public void load(int resourceId, Stage stage)
	{
		Image image = null;
		// The returned size is not used; the call comes before the first model read.
		ResourceStore.getSize(resourceId);
		this.layerCount = GameCore.model.readByte();
		// When splitTiles is set, each tile is cut into its own Image; otherwise one tile sheet per
		// layer is loaded on the stage.
		boolean splitImages = GameCore.splitTiles;
		
		if (!splitImages)
			stage.loadTiles(GameCore.tileSheetIds[GameCore.levelIndex]);
		else
			stage.tileBitmaps = new Image[layerCount][];
		
		this.sourceRects = new SourceRect[this.layerCount][];
		
		for(int layerIndex = 0; layerIndex < this.layerCount; ++layerIndex)
		{
			short rectCount = GameCore.model.readShort();
			
			// Only layers that have a tile sheet id for this level get split Images; any further
			// layers keep only their rect data.
			if (splitImages && layerIndex < GameCore.tileSheetIds[GameCore.levelIndex].length) { 
				stage.tileBitmaps[layerIndex] = new Image[rectCount];
				image = ResourceStore.getImage(GameCore.tileSheetIds[GameCore.levelIndex][layerIndex]);
			}
			
			this.sourceRects[layerIndex] = new SourceRect[rectCount];

			for(int rectIndex = 0; rectIndex < rectCount; ++rectIndex)
			{
				this.sourceRects[layerIndex][rectIndex] = new SourceRect();
				this.sourceRects[layerIndex][rectIndex].srcX = GameCore.model.readShort();
				this.sourceRects[layerIndex][rectIndex].srcY = GameCore.model.readShort();
				this.sourceRects[layerIndex][rectIndex].width = GameCore.model.readShort();
				this.sourceRects[layerIndex][rectIndex].height = GameCore.model.readShort();
				
				boolean split = GameCore.splitTiles;

				// An exception while cutting a tile is ignored, so that slot stays null while its
				// rect data is kept.
				try
				{
					if(split && layerIndex < GameCore.tileSheetIds[GameCore.levelIndex].length )
					{
						// Rect 0 of each split layer is cut as a 1x1 image at its source corner;
						// every other rect is cut at full size.
						if(rectIndex == 0)
							stage.tileBitmaps[layerIndex][rectIndex] = Image.createImage(image, this.sourceRects[layerIndex][rectIndex].srcX, this.sourceRects[layerIndex][rectIndex].srcY, 1, 1, 0);
						else
							stage.tileBitmaps[layerIndex][rectIndex] = Image.createImage(image, this.sourceRects[layerIndex][rectIndex].srcX, this.sourceRects[layerIndex][rectIndex].srcY, this.sourceRects[layerIndex][rectIndex].width, this.sourceRects[layerIndex][rectIndex].height, 0);
					}
				}
				catch(Exception e)
				{
					;
				}				
			}
			// Drops the layer's source image before the next layer is read.
			image = null;
		}
		
		this.sectionCount = GameCore.model.readShort();
		this.sections = new SpriteSheet[this.sectionCount];

		for(int sheetIndex = 0; sheetIndex < this.sectionCount; ++sheetIndex)
		{
			short frameTotal = GameCore.model.readShort();
			short sheetWidth = GameCore.model.readShort();
			short sheetHeight = GameCore.model.readShort();
			this.sections[sheetIndex] = new SpriteSheet();
			// The header is (frameCount, width, height), and each frame starts with its box count.
			this.sections[sheetIndex].frameCount = frameTotal;
			this.sections[sheetIndex].width = sheetWidth;
			this.sections[sheetIndex].height = sheetHeight;
			SpriteFrame[] frames = new SpriteFrame[frameTotal];
			this.sections[sheetIndex].frames = frames;

			for(int frameIndex = 0; frameIndex < frameTotal; ++frameIndex)
			{
				short boxCount = GameCore.model.readShort();
				short frameWidth = GameCore.model.readShort();
				short frameHeight = GameCore.model.readShort();
				short moveX = GameCore.model.readShort();
				short moveY = GameCore.model.readShort();
				this.sections[sheetIndex].frames[frameIndex] = new SpriteFrame();
				this.sections[sheetIndex].frames[frameIndex].width = frameWidth;
				this.sections[sheetIndex].frames[frameIndex].height = frameHeight;
				this.sections[sheetIndex].frames[frameIndex].moveX = moveX;
				this.sections[sheetIndex].frames[frameIndex].moveY = moveY;
				this.sections[sheetIndex].frames[frameIndex].boxCount = boxCount;
				Attributes[] boxes = new Attributes[boxCount];
				this.sections[sheetIndex].frames[frameIndex].boxes = boxes;

				for(int boxIndex = 0; boxIndex < boxCount; ++boxIndex)
				{
					SpriteFrame frame = this.sections[sheetIndex].frames[frameIndex];
					Attributes attr = new Attributes();
					attr.x = GameCore.model.readShort();
					attr.y = GameCore.model.readShort();
					attr.rectIndex = GameCore.model.readShort();
					attr.flipped = GameCore.model.readBoolean();
					attr.layer = GameCore.model.readByte();
					frame.boxes[boxIndex] = attr;
				}
			}
		}	
	}

	public void drawSection(Graphics canvas, boolean mirrored, int sheetIndex, int frameIndex, int x, int y, BitmapHolder[] bitmaps)
	{
		// Draws nothing when no data is loaded, when the sheet index is negative or when the frame
		// index is at or past the sheet's frame count.
		if(this.sections != null && sheetIndex >= 0 && frameIndex < this.sections[sheetIndex].frameCount)
		{
			short boxCount = this.sections[sheetIndex].frames[frameIndex].boxCount;

			short frameHeight;
			byte layer;
			int adjX;
			int adjY;
			for(int boxIndex = 0; boxIndex < boxCount; ++boxIndex)
			{
				short frameWidth = this.sections[sheetIndex].frames[frameIndex].width;
				frameHeight = this.sections[sheetIndex].frames[frameIndex].height;
				// On-screen test of the whole frame (its width and height).
				if(x + frameWidth > GameCore.scrollOffsetX && x < GameCore.scrollOffsetX + GameCore.screenWidth && frameHeight + y > GameCore.scrollOffsetY && y < GameCore.scrollOffsetY + GameCore.screenHeight)
				{
					SpriteFrame frame = this.sections[sheetIndex].frames[frameIndex];
					short offsetX = frame.boxes[boxIndex].x;
					short offsetY = frame.boxes[boxIndex].y;
					short rectIndex = frame.boxes[boxIndex].rectIndex;
					layer = frame.boxes[boxIndex].layer;
					short rectWidth = this.sourceRects[layer][rectIndex].width;
					short rectHeight = this.sourceRects[layer][rectIndex].height;
					short srcY = this.sourceRects[layer][rectIndex].srcY;
					short srcX = this.sourceRects[layer][rectIndex].srcX;
					adjY = offsetY + y;
					
					// Mirroring reflects the box across the frame width; e.g. for a 32 px frame, a
					// box at offset 4 with an 8 px rect lands at 32 - 4 - 8 = 20 from x.
					if(mirrored)
						adjX = frameWidth - offsetX - rectWidth + x;
					else
						adjX = offsetX + x;
					
					// A box with its flipped flag set draws with the opposite mirroring from the
					// rest of the frame.
					boolean appliedMirror = !frame.boxes[boxIndex].flipped ? mirrored : !mirrored;

					// Each box is culled in world coordinates; the draw subtracts the scroll
					// offsets to get screen coordinates.
					if(adjX + rectWidth > GameCore.scrollOffsetX && adjX < GameCore.scrollOffsetX + GameCore.screenWidth && adjY + rectHeight > GameCore.scrollOffsetY && adjY < GameCore.scrollOffsetY + GameCore.screenHeight)
					{
						// Transform 2 selects the mirrored draw and 0 the plain one.
						if(!appliedMirror)
							GameCore.renderer.drawImage(canvas, bitmaps[layer], adjX - GameCore.scrollOffsetX, adjY - GameCore.scrollOffsetY, srcX, srcY, rectWidth, rectHeight, 0, 1); 
						else
							GameCore.renderer.drawImage(canvas, bitmaps[layer], adjX - GameCore.scrollOffsetX, adjY - GameCore.scrollOffsetY, srcX, srcY, rectWidth, rectHeight, 2, 1);
					}
				}
			}
		}
	}
	
	
	public void drawSectionImages(Graphics canvas, boolean mirrored, int sheetIndex, int frameIndex, int x, int y, Image[][] bitmaps)
	{
		// Same layout as drawSection, but draws the separate per-tile Images built when splitTiles is
		// set.
		if(this.sections != null && sheetIndex >= 0 && frameIndex < this.sections[sheetIndex].frameCount)
		{
			short boxCount = this.sections[sheetIndex].frames[frameIndex].boxCount;

			short frameHeight;
			byte layer;
			int adjX;
			int adjY;
			for(int boxIndex = 0; boxIndex < boxCount; ++boxIndex)
			{
				short frameWidth = this.sections[sheetIndex].frames[frameIndex].width;
				frameHeight = this.sections[sheetIndex].frames[frameIndex].height;
				if(x + frameWidth > GameCore.scrollOffsetX && x < GameCore.scrollOffsetX + GameCore.screenWidth && frameHeight + y > GameCore.scrollOffsetY && y < GameCore.scrollOffsetY + GameCore.screenHeight)
				{
					SpriteFrame frame = this.sections[sheetIndex].frames[frameIndex];
					Attributes box = frame.boxes[boxIndex];
					short offsetX = box.x;
					short offsetY = box.y;
					short rectIndex = box.rectIndex;
					layer = box.layer;
					short rectWidth = this.sourceRects[layer][rectIndex].width;
					short rectHeight = this.sourceRects[layer][rectIndex].height;
					adjY = offsetY + y;
					
					if(mirrored)
						adjX = frameWidth - offsetX - rectWidth + x;
					else
						adjX = offsetX + x;
					
					boolean appliedMirror = !box.flipped ? mirrored : !mirrored;

					if(adjX + rectWidth > GameCore.scrollOffsetX && adjX < GameCore.scrollOffsetX + GameCore.screenWidth && adjY + rectHeight > GameCore.scrollOffsetY && adjY < GameCore.scrollOffsetY + GameCore.screenHeight)
					{
						// The plain case draws the tile image directly; the mirrored case draws
						// the whole image as a region with transform 2.
						if(!appliedMirror)
							canvas.drawImage(bitmaps[layer][rectIndex], adjX - GameCore.scrollOffsetX, adjY - GameCore.scrollOffsetY, 20);
						else
							canvas.drawRegion(bitmaps[layer][rectIndex], 0, 0, bitmaps[layer][rectIndex].getWidth(), bitmaps[layer][rectIndex].getHeight(), 2, adjX - GameCore.scrollOffsetX, adjY - GameCore.scrollOffsetY, 20);
					}
				}
			}
		}
	}

	/**
	 * Only drops references; the sheet frame count is zeroed before frames.
	 */
	public void unload()
	{
		if(this.sourceRects != null)
		{
			for(int i = 0; i < this.layerCount; ++i)
				if(this.sourceRects[i] != null)
					this.sourceRects[i] = null;

			this.sourceRects = null;
		}

		if(this.sections != null)
		{
			int sheetCount = this.sections.length;

			for(int sheetIndex = 0; sheetIndex < sheetCount; ++sheetIndex)
			{
				// frameCount bounds the inner loop, so it is read before it is zeroed below.
				int frameCount = this.sections[sheetIndex].frameCount;

				for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex)
					if(this.sections[sheetIndex].frames[frameIndex].boxes != null)
						this.sections[sheetIndex].frames[frameIndex].boxes = null;

				this.sections[sheetIndex].frameCount = 0;
				if(this.sections[sheetIndex].frames != null)
					this.sections[sheetIndex].frames = null;
			}

			this.sections = null;
		}
	}
}
