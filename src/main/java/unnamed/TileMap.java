/*
 * Draws a grid of tile numbers from a sheet image, shifted by a map offset and cut to the Graphics
 * clip. initialize sizes the grid and records each tile's source corner in the sheet, setCell
 * fills the cells and setPosition sets the offset. paint runs paintClipped, then paintRegion, then
 * drawTiles for the visible part. Maps made by create are non-static and draw straight onto the
 * given Graphics; paint draws nothing for a static map.
 */
package unnamed;

public final class TileMap {
   private int offsetX;
   private int offsetY;
   private int columns;
   private int rows;
   private short[] cells;
   private char[] reserved;
   private Image tileImage;
   private char[] tileSourceX;
   private char[] tileSourceY;
   private int tileWidth;
   private int tileHeight;
   private boolean hidden;
   private final boolean isStatic;
   private final int width;
   private final int height;
   private Image buffer;
   private Graphics graphics;
   private final boolean doubleBuffered;
   private final boolean sharedTiles;

   /**
    * Only a static map gets an off-screen image of full size. doubleBuffered holds only for a
    * static transparent map, and it makes paintRegion clear each region before drawing.
    */
   private TileMap(boolean isStatic, boolean sharedTiles, boolean transparent, int width, int height) {
      super();
      this.isStatic = isStatic;
      this.width = width;
      this.height = height;
      if(isStatic && this.buffer == null) {
         Image image = GameCanvas.instance.createImage(this.width, this.height, transparent, 0);
         this.buffer = image;
         this.graphics = image.getGraphics();
      }

      this.doubleBuffered = this.isStatic && transparent;
      this.sharedTiles = sharedTiles;
   }

   /**
    * Fills the region with color 0 under blend mode 1, then puts back the caller's color and blend
    * mode so later drawing is unaffected.
    */
   private void clearRegion(Graphics g, int x, int y, int regionWidth, int regionHeight) {
      int blendMode = g.getBlendMode();
      int paintColor = g.getPaintColor();
      g.setBlendMode(1);
      g.setPaintColor(0);
      g.fillRect(x, y, regionWidth, regionHeight);
      g.setPaintColor(paintColor);
      g.setBlendMode(blendMode);
   }

   private void paintRegion(Graphics g, int mapX, int mapY, int clipX, int clipY, int clipWidth, int clipHeight) {
      // The clip confines the partial edge tiles drawn by drawTiles to the region.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      if(!this.hidden) {
         if(this.doubleBuffered) {
            this.clearRegion(g, clipX, clipY, clipWidth, clipHeight);
         }

         if(this.cells != null) {
            this.drawTiles(g, mapX, mapY, clipX, clipY, clipWidth, clipHeight);
         }
      }

   }

   private void drawTiles(Graphics g, int mapX, int mapY, int clipX, int clipY, int clipWidth, int clipHeight) {
      // Example with 16-pixel tiles, mapX 20 and clipWidth 40: the last column is 59/16 = 3 and
      // the first is 20/16 = 1, so columnSpan 2 covers three columns and offsetInTileX is 4.
      int lastColumn = (mapX + clipWidth - 1) / this.tileWidth;
      int columnSpan = lastColumn - mapX / this.tileWidth;
      int lastRow = (mapY + clipHeight - 1) / this.tileHeight;
      int index = lastRow * this.columns + lastColumn;
      int rowSpan = lastRow - mapY / this.tileHeight;
      int offsetInTileX = mapX % this.tileWidth;
      int offsetInTileY = mapY % this.tileHeight;
      // Pixels to cut from the last column: -(4+40) % 16 = -12, corrected to 4, so pixels 60 to 63
      // are skipped. An exact fit gives 0.
      int trimRight = -(offsetInTileX + clipWidth) % this.tileWidth;
      if(trimRight < 0) {
         trimRight += this.tileWidth;
      }

      int trimBottom = -(offsetInTileY + clipHeight) % this.tileHeight;
      if(trimBottom < 0) {
         trimBottom += this.tileHeight;
      }

      // Drawing starts at the left edge of the bottom-right cell, which is clipX - 4 + 32 in the
      // example.
      int drawX = clipX - offsetInTileX + this.tileWidth * columnSpan;
      int drawY = clipY - offsetInTileY + this.tileHeight * rowSpan;

      // Walks the visible cells backwards, starting at the bottom-right one.
      for(int row = rowSpan; row >= 0; --row) {
         for(int column = columnSpan; column >= 0; --column) {
            // Only the low twelve bits choose a tile. 0 is an empty cell, and n draws tile n-1 of
            // the sheet.
            int tile = this.cells[index--] & 4095;
            if(tile > 0) {
               int skipLeft = 0;
               int skipTop = 0;
               --tile;
               if(column == 0) {
                  skipLeft = offsetInTileX;
               }

               int skipRight = 0;
               if(column == columnSpan) {
                  skipRight = trimRight;
               }

               if(row == 0) {
                  skipTop = offsetInTileY;
               }

               int skipBottom = 0;
               if(row == rowSpan) {
                  skipBottom = trimBottom;
               }

               // With sharedTiles set, no source table exists and nothing is drawn.
               if(!this.sharedTiles) {
                  g.drawRegion(this.tileImage, this.tileSourceX[tile] + skipLeft, this.tileSourceY[tile] + skipTop, this.tileWidth - skipLeft - skipRight, this.tileHeight - skipTop - skipBottom, 0, drawX + skipLeft, drawY + skipTop, 20);
               }
            }

            drawX -= this.tileWidth;
         }

         // The row loop moved index back columnSpan+1 cells. This step lands on the same last
         // column one row up, and drawX returns to the right edge.
         index = index + columnSpan + 1 - this.columns;
         drawX += this.tileWidth * (columnSpan + 1);
         drawY -= this.tileHeight;
      }

   }

   public static TileMap create(int width, int height) {
      return new TileMap(false, false, false, width, height);
   }

   /**
    * Example: width 100, offsetX 50, clip x 30 and clip width 40. mapX becomes 80 and visibleWidth
    * becomes 70, then 40 after a 30-pixel overflow, so map pixels 80 to 119 are drawn at screen x
    * 30 to 69. A negative clip origin leaves the start at 0.
    */
   private void paintClipped(Graphics g) {
      int mapX = this.offsetX;
      int mapY = this.offsetY;
      int visibleWidth = this.width;
      int visibleHeight = this.height;
      int clipX = g.getClipX();
      int startX = 0;
      if(clipX > 0) {
         mapX += clipX;
         visibleWidth -= clipX;
         startX = clipX;
      }

      int overflowX = startX + visibleWidth - (clipX + g.getClipWidth());
      if(overflowX > 0) {
         visibleWidth -= overflowX;
      }

      int clipY = g.getClipY();
      int startY = 0;
      if(clipY > 0) {
         mapY += clipY;
         visibleHeight -= clipY;
         startY = clipY;
      }

      int overflowY = startY + visibleHeight - (clipY + g.getClipHeight());
      if(overflowY > 0) {
         visibleHeight -= overflowY;
      }

      // paintRegion replaces the clip, so the caller's clip is saved here in the reused overflow
      // variables and set back afterwards.
      if(visibleWidth > 0 && visibleHeight > 0) {
         clipX = g.getClipX();
         clipY = g.getClipY();
         overflowX = g.getClipWidth();
         overflowY = g.getClipHeight();
         this.paintRegion(g, mapX, mapY, startX, startY, visibleWidth, visibleHeight);
         g.setClip(clipX, clipY, overflowX, overflowY);
      }

   }

   public void initialize(int width, int height, Image tileImage, int tileWidth, int tileHeight) {
      int imageWidth = tileImage.getWidth();
      int imageHeight = tileImage.getHeight();
      // Clearing the old grid and tile table first lets a map be initialized again.
      this.release();
      this.columns = width;
      this.rows = height;
      this.cells = new short[width * height];
      this.reserved = new char[0];
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      // Example: a 64x32 image with 16x16 tiles holds 4*2 = 8 tiles. Corners are recorded row by
      // row, so tile 5 starts at (16,16).
      int tileCount = imageWidth / this.tileWidth * (imageHeight / this.tileHeight);
      int maxX = imageWidth - this.tileWidth;
      int maxY = imageHeight - this.tileHeight;
      if(!this.sharedTiles) {
         this.tileImage = tileImage;
         this.tileSourceX = new char[tileCount];
         this.tileSourceY = new char[tileCount];
         int tile = 0;

         // Records the top-left corner of every tile in the image, row by row.
         for(int y = 0; y <= maxY; y += this.tileHeight) {
            for(int x = 0; x <= maxX; x += this.tileWidth) {
               this.tileSourceX[tile] = (char)x;
               this.tileSourceY[tile] = (char)y;
               ++tile;
            }
         }
      }

   }

   public void release() {
      this.cells = null;
      if(!this.sharedTiles) {
         this.tileImage = null;
         this.tileSourceX = null;
         this.tileSourceY = null;
      }

   }

   /**
    * tile is stored as a short; only its low twelve bits are drawn.
    */
   public void setCell(int column, int row, int tile) {
      // Cells are stored row by row: with 10 columns, column 3 of row 2 is index 23.
      this.cells[this.columns * row + column] = (short)tile;
   }

   public void setPosition(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public void paint(Graphics g) {
      if(!this.isStatic) {
         this.paintClipped(g);
      }

   }
}
