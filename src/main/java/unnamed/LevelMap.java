/*
 * Loads a level's tile grid and answers collision queries against it for a moving box. load fills
 * two grids from the model stream in the same row-major order: tiles holds the picture index drawn
 * through a TileMap layer, and tileData packs wall flags in its low byte and a special-tile code
 * in its high byte. collideSweep and getPointFlags read tileData and report through static fields
 * shared by every caller, so the constructor must have allocated the contact rectangles and load
 * must have run before any sweep or draw.
 */
package unnamed;

import java.lang.reflect.Array;

public class LevelMap {
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Picture indices for the layer, indexed [row][col].
    */
   static short[][] tiles;
   /**
    * Collision data indexed [row][col]: getLowByte gives the wall flag bits, getHighByte the
    * special code that collideSweep may store in collisionSide.
    */
   static short[][] tileData;
   /**
    * Set by collideSweep to the code of the first special tile that matches its option, otherwise
    * left 0.
    */
   public static byte collisionSide;
   /**
    * Cell origin in pixels of the wall found by the first or second scan of collideSweep; reset to
    * 0,0 at the start of every sweep.
    */
   public static Bounds contactA;
   /**
    * Cell origin of the wall found by the third or fourth scan; it is not reset, so it keeps an
    * older cell when neither of those scans finds a wall.
    */
   public static Bounds contactB;
   /**
    * Pixel rectangle of the cell recorded in collisionSide; also kept from an earlier sweep when
    * none is found.
    */
   static Bounds contactRect;
   public static int FLAG_NONE = 0;
   /**
    * Wall bits tested against a tile's low byte; each of collideSweep's four scans looks for one
    * of them and ORs it into the result.
    */
   public static int FLAG_BOTTOM = 1;
   public static int FLAG_TOP = 2;
   public static int FLAG_LEFT = 4;
   public static int FLAG_RIGHT = 8;
   /**
    * Low bytes of 16 or more, FLAG_EXTRA included, count as no wall; a low byte of 0x80 or more
    * comes out negative from getLowByte and so still passes this limit.
    */
   public static int BLOCKED_LIMIT = 16;
   public static int FLAG_EXTRA = 32;
   /**
    * Pixel size of one cell; every pixel-to-cell conversion divides by these and truncates toward
    * zero, so coordinates from -15 to 15 all land in cell 0.
    */
   public static int TILE_WIDTH = 16;
   public static int TILE_HEIGHT = 16;
	private TileMap layer;
   int cols;
   int rows;
   int mapId;
   GameCore game;
   
   
   /**
    * Allocates the three shared contact rectangles that collideSweep writes; building another
    * LevelMap replaces them for all callers.
    */
   public LevelMap(GameCore game) {
      this.game = game;
      LevelMap.contactA = new Bounds();
      LevelMap.contactB = new Bounds();
      LevelMap.contactRect = new Bounds();
   }

   
   // Scans the tiles in four directions and returns the wall flags found; a special tile is recorded in collisionSide/contactRect
   public static byte collideSweep(Bounds box, Bounds move, int option) {
      // Only contactA and collisionSide are reset per call; the tile variable starts at 0 and then
      // carries the last in-map cell's value into later cells and scans.
      LevelMap.contactA.x = 0;
      LevelMap.contactA.y = 0;
      LevelMap.collisionSide = 0;
// 1. Scan the area to the left (FLAG_RIGHT test)
      short startCol = (short)(box.x / TILE_WIDTH);
      // Columns run from the box's own column down to the one holding x + width + move.x -
      // move.width; e.g. box.x 40, width 16, move.x -20, move.width 16 gives columns 2 down to 1.
      short endCol = (short)((box.x + box.width + move.x - move.width) / TILE_WIDTH);
      // Rows cover y + move.y to y + move.y + move.height - 1; e.g. box.y 32, move.y 0,
      // move.height 16 gives rows 2 to 2.
      short startRow = (short)((box.y + move.y) / TILE_HEIGHT);
      short endRow = (short)((box.y + move.y + move.height - 1) / TILE_HEIGHT);
      byte result = 0;
      int wallFound = 0;
      int sideFound = 0;
      short tile = 0;

// Outer loop: x axis = columns, from the right column to the left
      for(; startCol >= endCol; --startCol) { // along x
// Inner loop: y axis = rows, from top to bottom
         for(short row = startRow; row <= endRow; ++row) {
				// A cell outside the map is not read, so it is judged by the previous cell's tile
				// value.
				if(startCol < mapWidth / TILE_WIDTH && row < mapHeight / TILE_HEIGHT && startCol >= 0 && row >= 0) {
                  tile = LevelMap.tileData[row][startCol];
               }
				byte flags = LevelMap.getLowByte(tile);
				// Only the first cell with the bit counts in this scan; wallFound then stops later
				// matches from moving contactA.
				if(flags < LevelMap.BLOCKED_LIMIT && wallFound == 0 && (flags & LevelMap.FLAG_RIGHT) == LevelMap.FLAG_RIGHT) { // the tile has a wall facing right
               result = (byte)(LevelMap.FLAG_RIGHT | result);
               LevelMap.contactA.x = TILE_WIDTH * startCol;
               LevelMap.contactA.y = TILE_HEIGHT * row;
               wallFound = 1;
            }

            // A code is taken only when option is 2 with code 1, or 3 with code 2 or 3; other
            // options never record one, and once collisionSide is non-zero every later scan skips
            // this test, making contactRect that single cell in pixels.
            if(sideFound == 0 && LevelMap.collisionSide == 0 && LevelMap.getHighByte(tile) > 0) {
               byte side = LevelMap.getHighByte(tile);
               if(option == 2 && side == 1 || option == 3 && (side == 2 || side == 3)) {
                  LevelMap.collisionSide = side;
               }

               if(LevelMap.collisionSide > 0) {
                  LevelMap.contactRect.x = TILE_WIDTH * startCol;
                  LevelMap.contactRect.y = TILE_HEIGHT * row;
                  LevelMap.contactRect.width = TILE_WIDTH;
                  LevelMap.contactRect.height = TILE_HEIGHT;
                  sideFound = 1;
               }
            }

            // break ends only this column's row loop; the outer loop goes on, but with both found
            // its remaining cells change nothing.
            if(wallFound != 0 && sideFound != 0) {
               break;
            }
         }
      }
// 2. Scan the area to the right (FLAG_TOP test)
      startCol = (short)((box.x + box.width) / TILE_WIDTH);
      // Columns run upward from the box's right edge to x + move.x + move.width; e.g. box.x 40,
      // width 16, move.x 4, move.width 16 gives column 3 only.
      endCol = (short)((box.x + move.x + move.width) / TILE_WIDTH);
      startRow = (short)((box.y + move.y) / TILE_HEIGHT);
      endRow = (short)((box.y + move.y + move.height - 1) / TILE_HEIGHT);
      wallFound = 0;
      sideFound = 0;

      for(short col = startCol; col <= endCol; ++col) {
         for(short row = startRow; row <= endRow; ++row) {
            if(col < LevelMap.mapWidth / TILE_WIDTH && row < LevelMap.mapHeight / TILE_HEIGHT && col >= 0 && row >= 0) {
               tile = LevelMap.tileData[row][col];
            }

            byte flags = LevelMap.getLowByte(tile);
            // This scan tests FLAG_TOP yet also writes contactA, so when both of the first two
            // scans hit, contactA ends on this scan's cell.
            if(flags < LevelMap.BLOCKED_LIMIT && wallFound == 0 && (flags & LevelMap.FLAG_TOP) == LevelMap.FLAG_TOP) {
               result = (byte)(LevelMap.FLAG_TOP | result);
               LevelMap.contactA.x = TILE_WIDTH * col;
               LevelMap.contactA.y = TILE_HEIGHT * row;
               wallFound = 1;
            }

            if(sideFound == 0 && LevelMap.collisionSide == 0 && LevelMap.getHighByte(tile) > 0) {
               byte side = LevelMap.getHighByte(tile);
               if(option == 2 && side == 1 || option == 3 && (side == 2 || side == 3)) {
                  collisionSide = side;
               }

               if(LevelMap.collisionSide > 0) {
                  LevelMap.contactRect.x = TILE_WIDTH * col;
                  LevelMap.contactRect.y = TILE_HEIGHT * row;
                  LevelMap.contactRect.width = TILE_WIDTH;
                  LevelMap.contactRect.height = TILE_HEIGHT;
                  sideFound = 1;
               }
            }

            if(wallFound != 0 && sideFound != 0) {
               break;
            }
         }
      }
// 3. Scan the area at the mover's top edge (ceiling test)
      startCol = (short)(box.x / TILE_WIDTH);
      // Columns span from the box's left column to x + move.x + move.width; rows go from the box's
      // top row to the row holding y + move.y.
      endCol = (short)((box.x + move.x + move.width) / TILE_WIDTH);
      startRow = (short)(box.y / TILE_HEIGHT);
      endRow = (short)((box.y + move.y) / TILE_HEIGHT);
      wallFound = 0;
      sideFound = 0;

      // Rows are walked toward smaller indices, starting from the box's own row.
      for(short row = startRow; row >= endRow; --row) {
         for(short col = startCol; col <= endCol; ++col) {
            if(col < LevelMap.mapWidth / TILE_WIDTH && row < LevelMap.mapHeight / TILE_HEIGHT && col >= 0 && row >= 0) {
               tile = LevelMap.tileData[row][col];
            }

            byte flags = LevelMap.getLowByte(tile);
            // A FLAG_LEFT hit is reported through contactB, not contactA.
            if(flags < LevelMap.BLOCKED_LIMIT && wallFound == 0 && (flags & LevelMap.FLAG_LEFT) == LevelMap.FLAG_LEFT) {
               result = (byte)(LevelMap.FLAG_LEFT | result);
               LevelMap.contactB.x = TILE_WIDTH * col;
               LevelMap.contactB.y = TILE_HEIGHT * row;
               wallFound = 1;
            }

            if(sideFound == 0 && LevelMap.collisionSide == 0 && LevelMap.getHighByte(tile) > 0) {
               byte side = LevelMap.getHighByte(tile);
               if(option == 2 && side == 1 || option == 3 && (side == 2 || side == 3)) {
                  LevelMap.collisionSide = side;
               }

               if(LevelMap.collisionSide > 0) {
                  LevelMap.contactRect.x = TILE_WIDTH * col;
                  LevelMap.contactRect.y = TILE_HEIGHT * row;
                  LevelMap.contactRect.width = TILE_WIDTH;
                  LevelMap.contactRect.height = TILE_HEIGHT;
                  sideFound = 1;
               }
            }

            if(wallFound != 0 && sideFound != 0) {
               break;
            }
         }
      }
// 4. Scan the area at the mover's bottom edge (floor test)
      startCol = (short)(box.x / TILE_WIDTH);
      endCol = (short)((box.x + move.x + move.width) / TILE_WIDTH);
      // Starts one pixel below the box; e.g. box.y 32, height 16 gives row 49/16 = 3, and move.y
      // 4, move.height 16 ends at 52/16 = 3.
      startRow = (short)((box.y + box.height + 1) / TILE_HEIGHT);
      endRow = (short)((box.y + move.y + move.height) / TILE_HEIGHT);
      wallFound = 0;
      sideFound = 0;

      for(short row = startRow; row <= endRow; ++row) {
         for(short col = startCol; col <= endCol; ++col) {
            if(col < LevelMap.mapWidth / TILE_WIDTH && row < LevelMap.mapHeight / TILE_HEIGHT && col >= 0 && row >= 0) {
               tile = LevelMap.tileData[row][col];
            }

            byte flags = LevelMap.getLowByte(tile);
            // A FLAG_BOTTOM hit also writes contactB, overwriting a hit from the third scan.
            if(flags < LevelMap.BLOCKED_LIMIT && wallFound == 0 && (flags & LevelMap.FLAG_BOTTOM) == LevelMap.FLAG_BOTTOM) {
               result = (byte)(LevelMap.FLAG_BOTTOM | result);
               LevelMap.contactB.x = TILE_WIDTH * col;
               LevelMap.contactB.y = TILE_HEIGHT * row;
               wallFound = 1;
            }

            if(sideFound == 0 && LevelMap.collisionSide == 0 && LevelMap.getHighByte(tile) > 0) {
               byte side = LevelMap.getHighByte(tile);
               if(option == 2 && side == 1 || option == 3 && (side == 2 || side == 3)) {
                  LevelMap.collisionSide = side;
               }

               if(LevelMap.collisionSide > 0) {
                  LevelMap.contactRect.x = TILE_WIDTH * col;
                  LevelMap.contactRect.y = TILE_HEIGHT * row;
                  LevelMap.contactRect.width = TILE_WIDTH;
                  LevelMap.contactRect.height = TILE_HEIGHT;
                  sideFound = 1;
               }
            }

            if(wallFound != 0 && sideFound != 0) {
               break;
            }
         }
      }

      // OR of the four scans' bits; e.g. a FLAG_RIGHT wall in the first scan and a FLAG_BOTTOM
      // wall in the last give 8 | 1 = 9.
      return result;
   }

   
   /**
    * Checks only the cell under box + offset, one pixel lower in y; outside the map it yields 0.
    * Only FLAG_BOTTOM and FLAG_LEFT pass through: a low byte of 5 gives 5, 9 gives 1, and 20 gives
    * 0 because it is at or above BLOCKED_LIMIT.
    */
   public static byte getPointFlags(Bounds box, Point offset) {
      short col = (short)((box.x + offset.x) / TILE_WIDTH);
      short row = (short)((box.y + offset.y + 1) / TILE_HEIGHT);
      short tile = 0;
      if(col < LevelMap.mapWidth / TILE_WIDTH && row < LevelMap.mapHeight / TILE_HEIGHT && col >= 0 && row >= 0) {
         tile = LevelMap.tileData[row][col];
      }

      byte result = 0;
      byte flags = LevelMap.getLowByte(tile);
      if(flags < LevelMap.BLOCKED_LIMIT) {
         result = 0;
         if((FLAG_BOTTOM & flags) == FLAG_BOTTOM) {
            result = (byte)(result | LevelMap.FLAG_BOTTOM);
         }

         if((flags & LevelMap.FLAG_LEFT) == LevelMap.FLAG_LEFT) {
            result = (byte)(result | LevelMap.FLAG_LEFT);
         }
      }

      return result;
   }

   
   public static byte getHighByte(short value) {
      // The arithmetic shift keeps the sign, so 0x0305 gives 3 but a value with its top bit set
      // gives a negative code, which collideSweep's > 0 test ignores.
      int shifted = value >> 8;//highByte shift
      value = (short)shifted;
      return (byte)value;
   }

   
   public static byte getLowByte(short value) {
      // Moves the low byte to the top and shifts back to sign-extend it: 0x0305 gives 5, 0x0385
      // gives -123.
      int shifted = (short)(value << 8) >> 8;
      value = (short)shifted;
      return (byte)value;
   }

   
   /**
    * After this, collideSweep cannot run until a new LevelMap is constructed, because it writes to
    * the contact rectangles.
    */
   public void clear() {
      // The grids are dropped too, so getTile and the sweeps need load again; load refills the
      // grids but not the contact rectangles.
      LevelMap.tiles = null;
      LevelMap.tileData = null;
      LevelMap.contactA = null;
      LevelMap.contactB = null;
      LevelMap.contactRect = null;
   }

	
   public void draw(Graphics painter) {
		// Negative scroll offsets are clamped to 0; layer is created in load, so draw must come
		// after it.
		this.layer.setPosition(GameCore.scrollOffsetX < 0 ? 0: GameCore.scrollOffsetX, GameCore.scrollOffsetY < 0 ? 0: GameCore.scrollOffsetY);
      this.layer.paint(painter);		
   }

   
   public int getTile(int row, int col, int rowCount, int colCount) {
      // Cells outside rowCount by colCount give 0; masking with ~0 keeps every bit, so the short
      // comes back sign-extended.
      return row >= 0 && row < rowCount && col >= 0 && col < colCount?LevelMap.tiles[row][col] & ~0:0;
   }

	public void load(int resourceId) {
      ResourceStore.getSize(resourceId);
      // Read in order from GameCore.model: column count and row count as shorts, a map id int,
      // then rows*cols shorts for tiles followed by the same number for tileData.
      this.cols = GameCore.model.readShort();
      this.rows = GameCore.model.readShort();
      this.mapId = GameCore.model.readInt();
      // Map size in pixels, e.g. 40 columns give a mapWidth of 640; the collision code bounds its
      // cell reads with these.
      LevelMap.mapWidth = this.cols * LevelMap.TILE_WIDTH;
      LevelMap.mapHeight = this.rows * LevelMap.TILE_HEIGHT;
      int[] dims = new int[]{this.rows, this.cols};
      // Array.newInstance with {rows, cols} builds a rectangular short[rows][cols].
      LevelMap.tiles = (short[][])Array.newInstance(Short.TYPE, dims);
      dims = new int[]{this.rows, this.cols};
      LevelMap.tileData = (short[][])Array.newInstance(Short.TYPE, dims);
      int count = this.rows * this.cols;
      int col = 0;
      int row = 0;
      short maxTile = 0;

      // Fills row by row: with 3 columns, reads 0 to 2 land in row 0 and read 3 wraps to row 1,
      // column 0.
      for(int i = 0; i < count; ++i) {
         LevelMap.tiles[row][col] = GameCore.model.readShort();
         if(LevelMap.tiles[row][col] > maxTile) {
            maxTile = LevelMap.tiles[row][col];
         }

         ++col;
         if(col >= this.cols) {
            ++row;
            col = 0;
         }
      }

      col = 0;
      row = 0;

      int i;
      for(i = 0; i < count; ++i) {
         // Same row-major order as tiles, so both grids line up cell for cell.
         LevelMap.tileData[row][col] = GameCore.model.readShort();
         ++col;
         if(col >= this.cols) {
            ++row;
            col = 0;
         }
      }

      GameScreen.mapImage = null;
      // The tile picture is the sheet listed for the current GameCore.levelIndex.
      Image image = ResourceStore.getImage(ChannelTables.TILE_SHEET_IDS[GameCore.levelIndex]);
		this.layer = TileMap.create(GameCore.screenWidth, GameCore.screenHeight);
		this.layer.initialize(this.cols, this.rows, image, LevelMap.TILE_WIDTH, LevelMap.TILE_HEIGHT);

		for(i = 0; i < this.rows; ++i) {
         for(int j = 0; j < this.cols; ++j) {
            int tileIndex = this.getTile(i, j, this.rows, this.cols);
			// Tile numbers beyond the number of tiles in the image are not drawn
			if (tileIndex <= image.getWidth() / TILE_WIDTH * (image.getHeight() / TILE_HEIGHT)) {
				// setCell takes the column first, the reverse of getTile's row, col order.
				this.layer.setCell(j, i, tileIndex);
			}
         }
      }

   }

} // end class
