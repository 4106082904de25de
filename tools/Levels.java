import java.io.ByteArrayOutputStream;

/**
 * Level data for the resource packs (helper "lv"): tile maps, stage cells, actors, stage
 * sprites and the animation sets. All numbers are little-endian (GameCore.model / DataReader).
 * MakePacks calls entry(id) first and uses its bytes when they are not null.
 *
 * Physics the maps are built for (PlayerController + the animation data below, 70 ms frames):
 * walk 8 px/frame; jump = anim 2 (dy -16,-16,-16,-12) + anim 3 (dy -6,0,0), i.e. 66 px up, then
 * anim 7 falls 8 px/frame; steering in the air 12 px/frame. Player frame 28x44 (attack 48x44).
 * So ledges are at most 3 rows (48 px) apart. One-way ledges ('L', flag 1 only) can be jumped
 * through from below; solid blocks get flag 1 on their top row only (a floor flag inside a wall would
 * make PlayerController step a falling player through it), below it 4 (ceiling), 8 (right face:
 * wall on the player's left) and 2 (left face) on exposed faces; door columns 0xA.
 */
class Levels {

    // ---------------------------------------------------------------- entry point
    static byte[] entry(int id) {
        // Ids are pack << 10 | entry, so 17409 is pack 17, entry 1. Each level uses entries 0
        // (actors), 1 (map) and 2 or 3 (cells) of its own pack. Any other id returns null, and
        // MakePacks then keeps the bytes it built itself.
        switch (id) {
            case 17409: return map(MAP[0]);
            case 18433: return map(MAP[1]);
            case 21505: return map(MAP[2]);
            case 22529: return map(MAP[3]);
            case 17411: return cells(CELLS[0]);
            case 18434: return cells(CELLS[1]);
            case 21506: return cells(CELLS[2]);
            case 22530: return cells(CELLS[3]);
            case 17408: return actors(ACTORS[0]);
            case 18432: return actors(ACTORS[1]);
            case 21504: return actors(ACTORS[2]);
            case 22528: return actors(ACTORS[3]);
            case 11264: return stageSprites();
            case 8192: return player();
            case 7168: return enemies();
            case 9216: return boss();
            case 10240: return crates();
            case 16384: return title();
            default: return null;
        }
    }

    /** Little-endian writer. */
    static final class W {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so b(-1) writes 0xFF and
         * s(0x1234) writes 34 12.
         */
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        W b(int v) { o.write(v); return this; }
        W s(int v) { o.write(v); o.write(v >> 8); return this; }
        /**
         * The 32-bit value goes out as two 16-bit halves, low half first, so i(0x00020001) writes
         * 01 00 02 00.
         */
        W i(int v) { s(v); s(v >> 16); return this; }
        /**
         * A call with a single int binds to s(int), not to this varargs overload. Both write the
         * same bytes.
         */
        W s(int... v) { for (int x : v) s(x); return this; }
        byte[] a() { return o.toByteArray(); }
    }

    static int[] ints(String s) {
        // The trim stops a leading space from producing an empty first token. Commas and runs of
        // spaces both separate numbers. A blank string still yields one empty token, and parseInt
        // throws on it.
        String[] p = s.trim().split("[ ,]+");
        int[] r = new int[p.length];
        for (int k = 0; k < p.length; k++) r[k] = Integer.parseInt(p[k]);
        return r;
    }

    // ---------------------------------------------------------------- tile maps
    /*
     * Map language, commands separated by ';' (coordinates in tiles, first command "cols rows"):
     *  S x y w h  solid ground (tile 1 on top, 2 inside)   B x y w h  solid brick (tile 4)
     *  L x y w    one-way ledge (tile 3, floor flag only)    E x y w h  erase
     *  D x y      door column rows y..y+4 (flags 8|2; Stage.clearWallFlags mode 0 opens it)
     *  P x y      5-tile pit in row y: high byte 1 (crate trigger), rim flags 8 / 2 left / right
     *             (Stage.toggleWallFlags mode 1 turns it into floor)
     *  H x y      5-tile hole in row y with the same rims, no trigger (the 5/7/9 bridge slot)
     *  M x y k    marker: high byte k (2 = left end, 3 = right end of an actor's walk)
     *  T x y w t  decor tile t on empty cells, no flags
     */
    static final int EMPTY = 0, GROUND = 1, BRICK = 2, LEDGE = 3, DOOR = 4, PIT = 5;

    /**
     * Output layout: s16 cols, s16 rows, s32 0, then cols*rows u16 tiles and cols*rows u16 flags,
     * both row by row. A 26x48 map is 8 + 4*1248 = 5000 bytes. Commands apply in order, so a later
     * command overwrites cells set by an earlier one. Coordinates outside the grid throw
     * ArrayIndexOutOfBoundsException.
     */
    static byte[] map(String spec) {
        String[] cmd = spec.split(";");
        int[] wh = ints(cmd[0]);
        int cols = wh[0], rows = wh[1];
        // kind holds the terrain, deco the decor tile of empty cells, hi the flag high byte, and
        // extra the rim bits that are OR-ed in at the end.
        int[][] kind = new int[rows][cols], deco = new int[rows][cols], hi = new int[rows][cols], extra = new int[rows][cols];
        for (int c = 1; c < cmd.length; c++) {
            String t = cmd[c].trim();
            // Allows a trailing ';' or ";;" without raising an unknown-command error.
            if (t.isEmpty()) continue;
            char op = t.charAt(0);
            // The numbers follow the letter directly, as in "S0 0 1 48".
            int[] a = ints(t.substring(1));
            switch (op) {
                case 'S': case 'B': case 'E':
                    for (int y = a[1]; y < a[1] + a[3]; y++)
                        for (int x = a[0]; x < a[0] + a[2]; x++)
                            kind[y][x] = op == 'S' ? GROUND : op == 'B' ? BRICK : EMPTY;
                    break;
                case 'L':
                    for (int x = a[0]; x < a[0] + a[2]; x++) kind[a[1]][x] = LEDGE;
                    break;
                case 'D':
                    for (int y = a[1]; y < a[1] + 5; y++) kind[y][a[0]] = DOOR;
                    break;
                case 'P': case 'H':
                    for (int x = a[0]; x < a[0] + 5; x++) {
                        // 'H' only clears the cells and leaves any high byte set earlier. 'P' sets
                        // trigger byte 1 on all five cells.
                        kind[a[1]][x] = op == 'P' ? PIT : EMPTY;
                        if (op == 'P') hi[a[1]][x] = 1;
                    }
                    // The rims are the cells just left and right of the five-tile gap, so x must
                    // be at least 1 and x + 5 must be below cols. The left rim gets 8 and the
                    // right rim gets 2: the faces that look into the gap.
                    extra[a[1]][a[0] - 1] |= 8;
                    extra[a[1]][a[0] + 5] |= 2;
                    break;
                case 'M':
                    hi[a[1]][a[0]] = a[2];
                    break;
                case 'T':
                    for (int x = a[0]; x < a[0] + a[2]; x++) deco[a[1]][x] = a[3];
                    break;
                default:
                    throw new IllegalArgumentException(t);
            }
        }
        // Header: cols, rows, then a 32-bit zero.
        W w = new W().s(cols).s(rows).i(0);
        // Flags are held back until every tile is written, because the file stores all tiles
        // before any flag.
        int[][] flags = new int[rows][cols];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                int k = kind[y][x], tile, f;
                // under means the cell above is solid. Cells beyond the map edge count as solid,
                // so solid cells in row 0 never get the floor flag.
                boolean under = solid(kind, x, y - 1);
                // solid: top row = floor only; below it the exposed faces: 4 ceiling, 8 / 2 walls
                int faces = under ? (solid(kind, x, y + 1) ? 0 : 4) | (solid(kind, x + 1, y) ? 0 : 8) | (solid(kind, x - 1, y) ? 0 : 2) : 1;
                switch (k) {
                    // Ground uses tile 1 only where nothing solid lies above it, and tile 2
                    // everywhere else.
                    case GROUND: tile = under ? 2 : 1; f = faces; break;
                    case BRICK: tile = 4; f = faces; break;
                    case LEDGE: tile = 3; f = 1; break;
                    // Door cells draw no tile; the door picture comes from the stage cells. The
                    // flag pair 8|2 stays until Stage.clearWallFlags removes it.
                    case DOOR: tile = 0; f = 0xA; break;
                    case PIT: tile = 3; f = 0; break;   // looks like a ledge once the pit sprite is gone
                    // Empty cells show their decor tile (0 when none is set) and carry no flags of
                    // their own.
                    default: tile = deco[y][x]; f = 0;
                }
                // Low byte: the face or kind flag plus any rim bits. High byte: hi (1 crate
                // trigger, 2/3 walk ends). A ledge cell that is also a pit's left rim gets 1 | 8 =
                // 9.
                flags[y][x] = f | extra[y][x] | hi[y][x] << 8;
                w.s(tile);
            }
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) w.s(flags[y][x]);
        return w.a();
    }

    /**
     * Anything outside the grid counts as solid, so edge cells never get an outward face flag.
     * Needs at least one row, because it reads k[0].
     */
    static boolean solid(int[][] k, int x, int y) {
        return y < 0 || y >= k.length || x < 0 || x >= k[0].length || k[y][x] == GROUND || k[y][x] == BRICK;
    }

    /*
     * Layouts (tile columns/rows; "row r" = the floor row the feet stand on). Fixed by the code:
     * spawn tiles (PlayerController.resetState), crates (EnemyManager.setupLevel), NPCs
     * (SequenceScreen), platforms (MovingPlatforms), stage cell indices (Stage, SequenceScreen).
     * 0/2  26x48: climb from row 44 by one-way ledges; tall crates 1/2 on row 33; NPC row 21
     *      (exit next to it); crate 0 on row 13 pushes into the pit (cell 1); container past it.
     * 1/3/8 48x53: region L (spawn row 34, switch 7 row 27, pit row 23, NPC + exit row 17) | door 3
     *      (col 27) | region R (tall crates) | door 4 (col 36, base) | shaft: platform 0 rows 44->33,
     *      ledges, platform 1 rows 24->11 | top: switch 8, pit + crate 0 row 8, door 5 (col 7) room
     *      with the container.
     * 4/6  47x65: base (spawn, NPC 0) -> crate barricade row 50 hides container 5 -> platforms
     *      0 (rows 53->48) and 1 (48->43) -> climb past the pits (rows 33, 25) to NPC 1 + exit
     *      (row 16); switch 7 on row 27 right; vault top right behind doors 1, 2 holds container 6.
     * 5/7/9 53x67: zone 1 (spawn row 57, NPC 0, basement container 10, NPC 1 row 52, switch 11
     *      past the row-48 pit) | door 1 (col 40) -> platform 1 (rows 55->44) -> platform 0
     *      (42->25) -> switch 14 (row 21) | door 7 (col 31) -> corridor row 23 (crate 2 pit,
     *      switch 12) -> door 2 (col 25) -> boss arena row 17: switch 13 (bridge + boss), exit.
     *      Platform 2 (rows 30->20) and the c6 pocket (container 9) hang off the middle.
     */
    static final String[] MAP = {
        // ---- 17409: tutorial
        "26 48;S0 0 1 48;S24 0 2 48;S0 0 26 2;S0 44 26 4"
            + ";L14 41 7;L6 38 7;L1 36 4;L1 33 23;L18 30 6;L10 27 7;L2 24 7;L1 21 10;L12 18 7;L1 16 6"
            + ";L2 13 8;P10 13;L15 13 9"
            + ";M12 43 2;M23 43 3;M17 32 2;M23 32 3;T3 43 2 6;T20 20 2 7",
        // ---- 18433: region L (spawn, NPC, exit) | door 3 | region R | door 4 | shaft region S; top area
        "48 53;S0 0 1 53;S46 0 2 53;S0 0 48 2;S0 49 48 4;S1 34 26 15;B27 12 1 37;D27 29;B36 12 1 37;D36 44"
            + ";L6 31 6;L13 29 5;L1 27 8;L11 25 5;L12 23 5;P17 23;L22 23 5;L3 20 7;L2 17 9"
            + ";L28 34 4;L32 31 3;L28 27 5;L30 41 6"
            + ";L37 46 3;L38 44 4;L37 33 5;L38 30 4;L37 27 4;L37 24 5"
            + ";L20 11 22;L1 8 13;P14 8;L19 8 5;B7 2 1 1;D7 3"
            + ";M11 33 2;M26 33 3;M37 48 2;M45 48 3;M20 10 2;M36 10 3;T3 33 2 6;T40 10 2 7",
        // ---- 21505: base (spawn, NPC 0), barricade row 50, platforms, upper climb, vault (doors 1, 2) top right
        "47 65;S0 0 1 65;S45 0 2 65;S0 0 47 2;S0 61 47 4"
            + ";L22 58 5;L17 55 5;L22 53 6;L1 50 20"
            + ";L17 43 5;L10 40 6;L2 38 6;L9 36 5;L1 33 18;P19 33;L24 33 5;L8 30 5;L14 28 4;L12 26 6;L1 25 6;P7 25"
            + ";L1 22 5;L4 19 5;L1 16 8;L10 13 6;L17 10 18;B35 2 1 4;D35 6;B38 2 1 4;D38 6;L35 11 10"
            + ";L30 30 4;L33 27 10;L32 45 4;L33 42 8"
            + ";M11 60 2;M27 60 3;M16 9 2;M31 9 3;M32 26 2;M36 26 3;T30 60 3 6",
        // ---- 22529: zone 1 (spawn, basement, NPCs, door 1) -> P1 -> P0 -> zone 3 east (door 7)
        //      -> corridor (c2, switch 12) -> door 2 -> boss arena (bridge slot, exit)
        "53 67;S0 0 1 67;S51 0 2 67;S0 0 53 2;S0 63 53 4"
            + ";L1 57 30;L32 60 4;L19 54 6;L25 52 9;L15 51 5;L14 48 4;P9 48;L1 48 8;B20 40 1 9"
            + ";L34 55 13;L37 45 10;B40 45 1 5;D40 50;L22 46 14"
            + ";L36 25 8;L43 30 4;L39 34 6;L36 31 3;L38 28 3;L32 23 4;L33 21 10;L43 20 4"
            + ";S1 23 30 3;P13 23;B31 2 1 24;D31 18;S1 17 25 3;H10 17;B25 2 1 10;D25 12;L26 17 5;L26 20 5"
            + ";L4 14 4;L1 11 7;P8 11;L6 9 7;P13 9;L18 9 5;L19 11 4;L17 14 4"
            + ";M1 16 2;M24 16 3;M7 62 2;M31 62 3;M13 56 2;M30 56 3;M35 24 2;M44 24 3;T20 22 3 8",
    };

    // ---------------------------------------------------------------- stage cells
    /*
     * Stage.loadLevel: s16 w, s16 h, s8 layers=1, s16 n, n x (s16 typeId, s8 kind, s32 x, s32 y).
     * Entry "t k x y": typeId t > 0 = rect of 11264 layer 0 (1 health, 2 energy, 3/5/7/9 switches);
     * t = -1 = sprite cell drawn from section k. The index of each entry is fixed by the code.
     */
    static final String[] CELLS = {
        // ---- 17411: 0 exit, 1 pit (crate 0), 2 container (quest), 3-11 hint signs (Stage slots), 12 switch
        "-1 0 128 288;-1 15 160 192;-1 16 320 176;-1 1 48 672;-1 1 112 672;-1 1 256 624;-1 1 16 544;-1 1 80 496"
            + ";-1 1 272 176;-1 1 40 176;-1 1 40 176;-1 1 16 304;3 0 48 368;1 0 96 688;2 0 112 592;1 0 208 416;2 0 240 272",
        // ---- 18434: 0 exit, 1/2 pits (crates 1/0), 3/4 doors (switch 7), 5 door (switch 8), 6 container
        "-1 0 32 224;-1 15 272 352;-1 15 224 112;-1 2 432 464;-1 2 576 704;-1 2 112 48;-1 16 32 96;5 0 32 416;9 0 352 112"
            + ";1 0 64 304;2 0 608 464;1 0 560 160;2 0 544 640;1 0 448 416",
        // ---- 21506: 0 exit, 1/2 doors (switch 7), 3/4 pits (crates 0/1), 5/6 containers (NPC 0/1), 7 switch
        "-1 0 112 208;-1 2 560 96;-1 2 608 96;-1 15 112 384;-1 15 304 512;-1 16 32 768;-1 16 640 144;7 0 656 416"
            + ";1 0 224 960;2 0 608 656;1 0 32 336;2 0 288 144;1 0 416 512",
        // ---- 22530: 0 exit, 1/2 doors (switches 11/12), 3-6 pits (crates 0-3), 7 door (switch 14), 8 bridge slot
        //      (switch 13, also wakes the boss), 9/10 containers (NPC 1/0), 15 container (extra item)
        "-1 0 32 224;-1 2 640 800;-1 2 400 192;-1 15 128 160;-1 15 208 128;-1 15 208 352;-1 15 144 752;-1 2 496 288"
            + ";-1 3 160 256;-1 16 704 512;-1 16 32 976;7 0 16 752;7 0 48 352;5 0 368 256;9 0 544 320;-1 16 96 112"
            + ";1 0 400 896;2 0 352 720;1 0 704 304;2 0 16 160;1 0 288 256;2 0 640 384",
    };

    /**
     * Header: s16 w 0, s16 h 0, s8 layers 1, s16 entry count; then 11 bytes per entry. CELLS[0]
     * has 17 entries, giving 7 + 17*11 = 194 bytes. Kind is written as one byte, and typeId -1 is
     * written as FF FF.
     */
    static byte[] cells(String spec) {
        String[] e = spec.split(";");
        W w = new W().s(0).s(0).b(1).s(e.length);
        for (String c : e) {
            int[] a = ints(c);
            w.s(a[0]).b(a[1]).i(a[2]).i(a[3]);
        }
        return w.a();
    }

    // ---------------------------------------------------------------- actors
    /*
     * ActorManager.readActors: s16 count; 26 bytes each: s16 x,y,w,h; s8 kind; s8 behaviour
     * (1 = patrol; 0 would die at once: advanceFrame kills health <= 0); s8 anim; u8 mirrored;
     * s8 frame; u8 hidden; s8 score; 5 pad; s16 w2,h2; u8 awake; 1 pad.
     * Entry "kind x y mirrored": kind 0 enemy 28x44 walking, kind 1 boss 44x60 asleep.
     */
    static final String[] ACTORS = {
        "0 256 660 0;0 320 484 1",
        "0 288 500 0;0 640 740 1;0 448 132 0",
        "0 320 932 0;0 400 116 1;0 560 388 0",
        "1 96 212 0;0 320 964 0;0 352 868 1;0 608 356 0",
    };

    /**
     * Layout is 2 bytes plus 26 per actor, so ACTORS[3] with four actors is 106 bytes.
     */
    static byte[] actors(String spec) {
        String[] e = spec.split(";");
        W w = new W().s(e.length);
        for (String c : e) {
            int[] a = ints(c);
            // Only kind 1 is sized as the boss; every other kind gets the 28x44 enemy size.
            boolean boss = a[0] == 1;
            int wd = boss ? 44 : 28, ht = boss ? 60 : 44;
            // Fields in order: x, y, w, h; kind; behaviour 1; anim 0 (idle) for the boss and 1
            // (walk) for enemies, numbered as in boss()/enemies(); mirrored; then frame, hidden
            // and score, all 0.
            w.s(a[1], a[2], wd, ht).b(a[0]).b(1).b(boss ? 0 : 1).b(a[3]).b(0).b(0).b(0);
            // Five pad bytes, then w2/h2 repeating the size, then awake 0 and the last pad byte.
            // Every actor is written with awake 0.
            w.b(0).b(0).b(0).b(0).b(0).s(wd, ht).b(0).b(0);
        }
        return w.a();
    }

    // ---------------------------------------------------------------- animation sets (AnimationSet)
    /*
     * s8 sets; per set s16 byteLength (8 per rect) + rects (x,y,w,h); s16 anims; per anim
     * s16 frames, w, h; per frame s16 parts, w, h, dx, dy; per part s16 x, y, rect, u8 flip, s8 set.
     * Format-1 frames: [body, anchor (count-3), hit box top-left, hit box bottom-right].
     */
    static void rects(W w, int[][] r) {
        // This is a byte length, not a count: the 24 player rects give 192.
        w.s(r.length * 8);
        for (int[] q : r) w.s(q[0], q[1], q[2], q[3]);
    }

    /**
     * Each part is 8 bytes, and flip and set are always 0.
     */
    static void part(W w, int x, int y, int rect) { w.s(x, y, rect).b(0).b(0); }

    /** One format-1 frame: body rect at (0,0), anchor, box (0,0)-(bw,h). */
    static void frame1(W w, int fw, int h, int dx, int dy, int rect, int ax, int bw) {
        w.s(4, fw, h, dx, dy);
        part(w, 0, 0, rect);
        // The anchor sits on the bottom edge at ax. Every call here passes half the 28- or 44-px
        // body width.
        part(w, ax, h, 0);
        part(w, 0, 0, 0);
        part(w, bw, h, 0);
    }

    /*
     * Player, 23 animations. Per animation: frames, wide (48 px attack frames) and dy per frame.
     * Frame 0 of anim 2/4 is skipped by PlayerController (it advances before it moves).
     * 8: 9 frames (hits on 3,4,8; sound on 2); 11: 6; 12: 3 (hit on 1); 1 loops from frame 1.
     */
    static final String[] PLAYER = {
        "2", "4", "5:0,-16,-16,-16,-12", "3:-6,0,0", "4:0,-12,-10,-8", "3:-4,0,0", "2", "1",
        "9w", "2", "4", "6", "3w", "2", "2", "2", "2", "1", "1", "6", "2", "8", "8",
    };

    static byte[] player() {
        W w = new W().b(1);
        // Rect 0 is empty. Rect a+1 holds animation a in 48x48 cells, 8 per row. Anim 12 ("3w")
        // therefore lands at (192, 48), 48x44. MakePacks sheet 8194 widens cells 8 and 12 to
        // match, so a width change here needs the same change there.
        int[][] r = new int[24][];
        r[0] = new int[]{0, 0, 0, 0};
        for (int a = 0; a < 23; a++)
            r[a + 1] = new int[]{48 * (a % 8), 48 * (a / 8), PLAYER[a].contains("w") ? 48 : 28, 44};
        rects(w, r);
        w.s(23);
        for (int a = 0; a < 23; a++) {
            String p = PLAYER[a];
            // The leading digits give the frame count: "9w" gives 9, and "5:0,-16,-16,-16,-12"
            // gives 5.
            int n = Integer.parseInt(p.replaceAll("[^0-9].*", ""));
            int fw = p.contains("w") ? 48 : 28;
            // A dy list needs at least n values, or the frame loop throws
            // ArrayIndexOutOfBoundsException. Without ':' every dy is 0.
            int[] dy = p.contains(":") ? ints(p.substring(p.indexOf(':') + 1)) : new int[n];
            w.s(n, fw, 44);
            // Body width is 28 or 48 and height 44. Anchor x is 14 and box width is 28 for every
            // animation, wide frames included.
            for (int f = 0; f < n; f++) frame1(w, fw, 44, 0, dy[f], a + 1, 14, 28);
        }
        return w.a();
    }

    /** Enemies (kind 0): 0 idle, 1 walk, 2 knocked, 3 attack (44 wide), 4 death; 4 frames each. */
    static byte[] enemies() {
        W w = new W().b(1);
        int[][] r = new int[6][];
        r[0] = new int[]{0, 0, 0, 0};
        // Enemy cells are 48 px apart in one row. Only anim 3 is 44 wide, which matches the
        // widened cell 3 of sheet 7169.
        for (int a = 0; a < 5; a++) r[a + 1] = new int[]{48 * a, 0, a == 3 ? 44 : 28, 44};
        rects(w, r);
        w.s(5);
        for (int a = 0; a < 5; a++) {
            int fw = a == 3 ? 44 : 28;
            w.s(4, fw, 44);
            for (int f = 0; f < 4; f++) frame1(w, fw, 44, 0, 0, a + 1, 14, 28);
        }
        return w.a();
    }

    /** Boss (kind 1): 0 idle, 1 rest, 2 defeat (6), 3 hit, 4 death, 5 walk, 6 attack (64 wide). */
    static byte[] boss() {
        W w = new W().b(1);
        int[][] r = new int[8][];
        r[0] = new int[]{0, 0, 0, 0};
        // Boss cells are 64 px apart, four per row, and anim 6 fills the whole 64-px cell. Anim 2
        // has 6 frames; every other anim has 4.
        for (int a = 0; a < 7; a++) r[a + 1] = new int[]{64 * (a % 4), 64 * (a / 4), a == 6 ? 64 : 44, 60};
        rects(w, r);
        w.s(7);
        for (int a = 0; a < 7; a++) {
            int fw = a == 6 ? 64 : 44, n = a == 2 ? 6 : 4;
            w.s(n, fw, 60);
            for (int f = 0; f < n; f++) frame1(w, fw, 60, 0, 0, a + 1, 22, 44);
        }
        return w.a();
    }

    /**
     * Crates (EnemyManager, format 0): rect 1 crate, 2 breakable crate, 3 debris. Animation = crate
     * type: 0/2 sink into a pit (dy 3 per frame), 1/3 break into flying debris.
     */
    static byte[] crates() {
        W w = new W().b(1);
        rects(w, new int[][]{{0, 0, 0, 0}, {0, 0, 32, 38}, {32, 0, 32, 38}, {64, 0, 16, 16}});
        w.s(4);
        for (int t = 0; t < 4; t++) {
            // Types 0 and 1 use 38-px frames. Types 2 and 3 use 70 px, enough for a two-crate
            // stack.
            int h = t < 2 ? 38 : 70;
            if (t % 2 == 0) {
                w.s(6, 32, h);
                for (int f = 0; f < 6; f++) {
                    // Type 0 has one part and type 2 has two, the second 32 px lower; both use
                    // rect 1, the plain crate. A dy of 3 on each of the 6 frames adds up to 18 px.
                    w.s(t == 0 ? 1 : 2, 32, h, 0, 3);
                    part(w, 0, 0, 1);
                    if (t == 2) part(w, 0, 32, 1);
                }
            } else {
                w.s(5, 32, h);
                for (int f = 0; f < 5; f++) {
                    // Type 1 has 4 debris pieces and type 3 has 8. They come in pairs mirrored
                    // about x = 8, and each row k/2 sits 16 px below the previous one.
                    int n = t == 1 ? 4 : 8;
                    w.s(n, 32, h, 0, 0);
                    for (int k = 0; k < n; k++) {
                        int side = k % 2 == 0 ? -1 : 1, row = k / 2;
                        // x spreads by 5 px per frame, from 8 -/+ 4 at frame 0 to 8 -/+ 24 at
                        // frame 4. For row 0, y runs 4, 6, 6, 4, 0 over the five frames.
                        part(w, 8 + side * (4 + 5 * f), row * 16 + 4 + 3 * f - (f * f), 3);
                    }
                }
            }
        }
        return w.a();
    }

    /** Help title (TextScreen, format 0): one 320x80 animation that drops in over 6 frames. */
    static byte[] title() {
        W w = new W().b(1);
        rects(w, new int[][]{{0, 0, 0, 0}, {0, 0, 320, 80}});
        // One animation of 6 frames, each 320x80.
        w.s(1).s(6, 320, 80);
        // The steps shrink from 12 to 6, 4, 2 px, followed by two frames resting at 0.
        int[] y = {-24, -12, -6, -2, 0, 0};
        for (int f = 0; f < 6; f++) {
            w.s(1, 320, 80, 0, 0);
            part(w, 0, y[f], 1);
        }
        return w.a();
    }

    // ---------------------------------------------------------------- stage sprites (StageSprites)
    /*
     * s8 layers (1); s16 n + n rects (x,y,w,h) in 11266; s16 sections; per section s16 frames,
     * s16 w, s16 h; per frame s16 boxes, w, h, dx, dy; per box s16 x, y, rect, u8 flip, s8 layer.
     * Rect k lies in cell k of the 32x32 grid of 11266 (22 = water piece). Sections = MapObject kinds:
     *  0 exit closed, 1 hint sign, 2 door, 3 empty slot, 4/7/8/12 unused, 5/6 pickup taken,
     *  9/13 door opening, 10 bridge, 11 bridge vanishing, 14 pit filled, 15 pit, 16 container,
     *  17 container searched, 18 exit open.
     */
    static final int[] RECT_SIZE = {1, 1, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 16, 16, 32, 32, 16, 16, 16, 16, 16, 16, 32, 16, 16, 16};

    static byte[] stageSprites() {
        // One layer and 23 rects.
        W w = new W().b(1).s(23);
        // RECT_SIZE holds w,h pairs, so rect k uses entries 2k and 2k+1. With 8 cells per row,
        // rect 22 sits at (192, 64).
        for (int k = 0; k < 23; k++) w.s(32 * (k % 8), 32 * (k / 8), RECT_SIZE[2 * k], RECT_SIZE[2 * k + 1]);
        // sections: "w h" then frames "|": boxes "x y rect" separated by ','; empty frame = "-"
        String[] sec = {
            "32 48|0 0 12,0 32 21",                       // 0 exit closed
            "32 32|0 0 18|0 -2 18",                        // 1 hint sign (bobs)
            "16 80|0 0 11,0 16 11,0 32 11,0 48 11,0 64 11", // 2 door
            "80 16|-", "16 16|-",                          // 3 empty bridge slot, 4 unused
            "16 16|0 0 19|0 -6 19|0 -12 19|0 -18 19",      // 5 health taken
            "16 16|0 0 19|0 -6 19|0 -12 19|0 -18 19",      // 6 energy taken
            "16 16|-", "16 16|-",                          // 7, 8 unused
            "16 80|0 0 11,0 16 11,0 32 11,0 48 11|0 0 11,0 16 11,0 32 11|0 0 11,0 16 11|0 0 11|-", // 9 door opens
            "80 32|0 16 17,16 16 17,32 16 17,48 16 17,64 16 17",                                    // 10 bridge
            "80 32|0 20 17,16 20 17,32 20 17,48 20 17,64 20 17|0 26 17,32 26 17,64 26 17|8 30 20,56 30 20", // 11 bridge goes
            "16 16|-",                                     // 12 unused
            "16 80|0 0 11,0 16 11,0 32 11,0 48 11|0 0 11,0 16 11,0 32 11|0 0 11,0 16 11|0 0 11|-", // 13 door opens
            "80 32|8 16 20,40 16 20,64 16 20|16 12 20,48 12 20|-",                                  // 14 pit filled
            "80 32|0 16 22,16 16 22,32 16 22,48 16 22,64 16 22",                                     // 15 pit (water over the gap)
            "32 32|0 0 15",                                                                          // 16 container
            "32 32|0 0 15|0 0 16|0 0 16",                                                            // 17 searched
            "32 48|0 0 13,0 32 21|0 0 13,0 32 21,8 8 19",                                            // 18 exit open
        };
        // A section's index is its MapObject kind, so the order of sec must not change.
        w.s(sec.length);
        for (String s : sec) {
            // Part 0 is "w h", and each later part is one frame. An empty frame has to be written
            // "-". String.split drops trailing empty strings, so a bare trailing '|' would lose
            // the frame, and an empty middle frame reaches ints and throws.
            String[] f = s.split("\\|");
            int[] wh = ints(f[0]);
            // header (frames, w, h) as StageSprites.load stores it (frameCount, width, height);
            // EnemyManager uses section 15's width/height as the pit area a crate must touch
            w.s(f.length - 1, wh[0], wh[1]);
            for (int k = 1; k < f.length; k++) {
                String[] boxes = f[k].equals("-") ? new String[0] : f[k].split(",");
                // Every frame repeats the section size, with offset 0,0.
                w.s(boxes.length, wh[0], wh[1], 0, 0);
                for (String b : boxes) {
                    int[] q = ints(b);
                    // Flip and layer are always 0.
                    w.s(q[0], q[1], q[2]).b(0).b(0);
                }
            }
        }
        return w.a();
    }
}
