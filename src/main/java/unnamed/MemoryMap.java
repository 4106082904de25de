package unnamed;

/**
 * Resource ids of the actor tables that ActorManager.readActors loads, spaced 0x400 (1024) apart.
 */
public class MemoryMap {
    public static int actorTable0 = 0x4400;
    public static int actorTable1 = 0x4800;
    public static int actorTable2 = 0x4c00;
    public static int actorTable3 = 0x5000;
    public static int actorTable4 = 0x5400;
    public static int actorTable5 = 0x5800;
    public static int actorTable6 = 0x5c00;
    public static int actorTable7 = 0x6000;
    public static int actorTable8 = 0x6400;
    public static int actorTable9 = 0x6800;
}
