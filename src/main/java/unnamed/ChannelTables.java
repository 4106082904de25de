/*
 * Constant integer id tables shared by implementers. START_PAGES has ten slots, the same count as
 * TILE_SHEET_IDS: 2 at indices 0, 3, 6 and 8, and 0 elsewhere.
 */
package unnamed;

public interface ChannelTables {

   int[] START_PAGES = createStartPages();

   int[] TILE_SHEET_IDS = new int[]{3073, 3073, 3073, 3073, 3076, 3076, 3076, 3076, 3073, 3076};

   int[] STEP_SPRITE_IDS = new int[]{28673, 27649, 29697, 30721, 31745, 32769, 33793, 34816, 13312};

   int[][] SPRITE_SHEET_IDS = new int[][]{{16385}, {16390, 16386}, {16390, 16387}, {16390, 16388}, {16390, 16389}};

   int[] STEP_HIGHLIGHT_IDS = new int[]{28672, 27648, 29696, 30720, 31744, 32768, 33792, 34817, 13313};

   static int[] createStartPages() {
      int[] pages = new int[10];
      pages[0] = 2;
      pages[3] = 2;
      pages[6] = 2;
      pages[8] = 2;
      return pages;
   }
}
