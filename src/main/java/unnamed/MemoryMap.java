package unnamed;

/**
 * Fixed bases spaced 0x400 (1024) apart.
 */
public class MemoryMap {
    public static int memoryBase0 = 0x4400;
    public static int memoryBase1 = 0x4800;
    public static int memoryBase2 = 0x4c00;
    public static int memoryBase3 = 0x5000;
    public static int memoryBase4 = 0x5400;
    public static int memoryBase5 = 0x5800;
    public static int memoryBase6 = 0x5c00;
    public static int memoryBase7 = 0x6000;
    public static int memoryBase8 = 0x6400;
    public static int memoryBase9 = 0x6800;
}
