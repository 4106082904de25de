package unnamed;

/**
 * Constant tables kept as interface fields.
 */
public interface ChannelTables {

   int[] DEFAULT_TYPES = createDefaultTypes();

   int[] LOOKUP_FLAGS = new int[]{3073, 3073, 3073, 3073, 3076, 3076, 3076, 3076, 3073, 3076};

   int[] COMMAND_CODES_A = new int[]{28673, 27649, 29697, 30721, 31745, 32769, 33793, 34816, 13312};

   int[][] EVENT_SEQUENCES = new int[][]{{16385}, {16390, 16386}, {16390, 16387}, {16390, 16388}, {16390, 16389}};

   int[] COMMAND_CODES_B = new int[]{28672, 27648, 29696, 30720, 31744, 32768, 33792, 34817, 13313};

   /**
    * Ten entries, 2 at indices 0, 3, 6 and 8 and 0 elsewhere.
    */
   static int[] createDefaultTypes() {
      int[] types = new int[10];
      types[0] = 2;
      types[3] = 2;
      types[6] = 2;
      types[8] = 2;
      return types;
   }
}
