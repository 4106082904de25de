/*
 * Builds the game's resource packs from generated art and data. Each generator method draws
 * images, renders bitmap fonts, encodes text and number tables, synthesises sounds or serialises
 * level structures, and hands every result to put(). put() records the bytes and a type code under
 * a numeric id in the shared DATA and TYPE maps, and Levels.entry(id) can replace any generated
 * entry with prepared bytes. Only after all generators have run does write() group the ids by pack
 * (id >> 10), lay out each pack's header and data, and emit the files. The small writer W handles
 * byte order: big-endian for pack and PNG headers, little-endian for data read inside entries.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes every resource pack the game reads from /res/raw (placeholder art, fonts, texts, layout
 * tables, sounds). Level data comes from Levels.entry(id) (tools/Levels.java) when it has the id.
 * Run: javac -d target/tools tools/*.java && java -Djava.awt.headless=true -cp target/tools MakePacks src/main/res/raw
 *
 * Resource id = pack << 10 | entry. Packs 1-17, 27-34, 42-46 are chunked: rp<N>part0.rp holds
 * '%RP%' v4 + RPHe (sizes, types) + FSLM (data in rp<N>part1.rp) or, for pack 12, VFSO (one file
 * rp12part<k>.wav per entry). Other packs are plain rp<N>.rp. Headers are big-endian; binary data
 * inside entries (fonts, level data) is little-endian.
 */
public class MakePacks {
    /**
     * Type codes are stored as one byte per entry in each pack header. b() keeps the low 8 bits,
     * so PNG is written as 0xFD, TXT as 0xF9 and BIN as 0xFF; WAV also selects the .wav file name
     * for pack 12 in write().
     */
    static final int PNG = -3, TXT = -7, BIN = -1, WAV = 1;
    /**
     * Every generated entry, keyed by resource id. The sorted TreeMap makes write() see each
     * pack's ids in ascending order, and a later put() for the same id replaces the earlier bytes.
     */
    static final Map<Integer, byte[]> DATA = new TreeMap<>();
    /**
     * Type code for each id in DATA. write() falls back to BIN for ids missing here, which covers
     * the empty gap entries it inserts.
     */
    static final Map<Integer, Integer> TYPE = new HashMap<>();
    /**
     * Set once by main() and read by word() and fonts(). Both faces come from createFont at its
     * default size, so callers derive a size before drawing.
     */
    static Font BOLD, PLAIN;

    /**
     * Runs the generators, which only fill DATA and TYPE, then write() produces every file in one
     * pass. createFont throws if either font file cannot be read, which stops the run before any
     * old pack is deleted.
     */
    public static void main(String[] args) throws Exception {
        // Without an argument the raw resource folder is used; mkdirs() does nothing harmful if it
        // already exists.
        File dir = new File(args.length > 0 ? args[0] : "src/main/res/raw");
        dir.mkdirs();
        String fonts = "/usr/share/fonts/truetype/dejavu/";
        BOLD = Font.createFont(Font.TRUETYPE_FONT, new File(fonts + "DejaVuSans-Bold.ttf"));
        PLAIN = Font.createFont(Font.TRUETYPE_FONT, new File(fonts + "DejaVuSans.ttf"));
        // BOLD and PLAIN must be set before images(), because word() draws with BOLD. write()
        // comes last because it reads the finished maps.
        images(); sprites(); fonts(); texts(); tables(); sounds(); levelData();
        write(dir);
    }

    /** Stores one entry; Levels.entry(id) wins when it holds the id. */
    static void put(int id, int type, byte[] b) {
        // Prepared level bytes take precedence: when present, the generated b is discarded.
        byte[] lv = Levels.entry(id);
        if (lv != null) {
            b = lv;
            // Prepared bytes are typed by content. Bytes 1-3 spelling "PNG", as in the PNG file
            // signature, mark an image; anything else is raw binary. The length test guards the
            // indexing and rules out inputs too short to hold the signature.
            type = lv.length > 8 && lv[1] == 'P' && lv[2] == 'N' && lv[3] == 'G' ? PNG : BIN;
        }
        DATA.put(id, b);
        TYPE.put(id, type);
    }

    /**
     * Shortcut for images: any pal colours get the first palette slots after the transparent one.
     */
    static void put(int id, BufferedImage im, int... pal) {
        put(id, PNG, png(im, pal));
    }

    // ---------------------------------------------------------------- drawing helpers

    static BufferedImage img(int w, int h) {
        // ARGB keeps the untouched background fully transparent, which png() maps to palette index
        // 0.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Anti-aliasing is off for both shapes and text, so every painted pixel is exactly one of the
     * drawn colours. Blended edge colours would each take a palette slot in png() and could push
     * the count past 256.
     */
    static Graphics2D g(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static Color c(int argb) {
        // A zero alpha byte means "no alpha given", so the colour becomes opaque: 0x102040 becomes
        // 0xFF102040, while 0xA0808890 keeps its 0xA0 alpha. A fully transparent colour therefore
        // cannot be requested through this helper, since 0 turns into opaque black.
        return new Color(argb | ((argb >>> 24) == 0 ? 0xFF000000 : 0), true);
    }

    /** A rounded rectangle (one plain shape). */
    static void box(Graphics2D g, int x, int y, int w, int h, int rgb) {
        g.setColor(c(rgb));
        // The corner arc is a third of the shorter side; for example, a 62 x 22 box gets 7-pixel
        // arcs.
        int r = Math.min(w, h) / 3;
        g.fillRoundRect(x, y, w, h, r, r);
    }

    /** A short word centred in a rect, black or white, whichever contrasts with bg. */
    static void word(Graphics2D g, String s, int x, int y, int w, int h, int bg) {
        // Weighted brightness in tenths (3 red, 6 green, 1 blue). For 0x404858 it is (64*3 + 72*6
        // + 88) / 10 = 71, which is not above 140, so the text is white; a bg of 0 also gives
        // white.
        int lum = ((bg >> 16 & 255) * 3 + (bg >> 8 & 255) * 6 + (bg & 255)) / 10;
        g.setColor(lum > 140 ? Color.BLACK : Color.WHITE);
        // Starts at 70% of the box height, capped at 40 points.
        float size = Math.min(h * 0.7f, 40);
        FontMetrics fm;
        // Shrinks one point at a time until the word fits within w - 2 pixels or size is no longer
        // above 6. The decrement follows setFont, so the font left in g is the last one measured,
        // and that is the one drawn.
        do {
            g.setFont(BOLD.deriveFont(size));
            fm = g.getFontMetrics();
            size -= 1;
        } while (fm.stringWidth(s) > w - 2 && size > 6);
        // Centres horizontally on the measured width and vertically on the line height, then adds
        // the ascent because drawString takes a baseline y.
        g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    /** A full-size rounded panel with an optional word. */
    static BufferedImage panel(int w, int h, int rgb, String s) {
        BufferedImage im = img(w, h);
        Graphics2D g = g(im);
        box(g, 0, 0, w, h, rgb);
        // The panel colour is passed as bg, so the contrast rule in word() matches the fill.
        if (s != null) word(g, s, 0, 0, w, h, rgb);
        return im;
    }

    static void rect(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(c(rgb));
        g.fillRect(x, y, w, h);
    }

    static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage im = img(w, h);
        rect(g(im), rgb, 0, 0, w, h);
        return im;
    }

    static int shade(int rgb, int k) {
        // 37 mod 31 is 6, so f steps by 6 modulo 31: k = 0 gives 70%, k = 1 gives 76%, k = 5 gives
        // 100% and k = 6 gives 75%. Neighbouring cells therefore get visibly different brightness.
        int f = 70 + (k * 37) % 31; // 70..100 %
        // Each channel is scaled and truncated separately; 0x2060D0 at 70% gives 0x164391.
        return (rgb >> 16 & 255) * f / 100 << 16 | (rgb >> 8 & 255) * f / 100 << 8 | (rgb & 255) * f / 100;
    }

    static void tri(Graphics2D g, int x, int y, int w, int h, int dir) { // 0 up,1 left,2 right,3 down
        // Rows come in x/y pairs per direction. Up has its apex at top centre, left at left
        // middle, right at right middle and down at bottom centre; w / 2 and h / 2 round down for
        // odd sizes.
        int[][] p = {{x, x + w / 2, x + w}, {y + h, y, y + h}, {x + w, x, x + w}, {y, y + h / 2, y + h},
                {x, x + w, x}, {y, y + h / 2, y + h}, {x, x + w / 2, x + w}, {y, y + h, y}};
        g.fillPolygon(p[dir * 2], p[dir * 2 + 1], 3);
    }

    /**
     * Sprite sheet: cell k (cw x ch, cols per row) gets one rounded block of sw x sh at its top-left;
     * over = {k, w, h, ...} changes the block size of cell k. eye: a small light square at the right.
     */
    static BufferedImage grid(int cw, int ch, int cols, int rows, int sw, int sh, int rgb, boolean eye, int... over) {
        // Cells are laid out row-major: cell k sits at column k % cols and row k / cols.
        BufferedImage im = img(cw * cols, ch * rows);
        Graphics2D g = g(im);
        for (int k = 0; k < cols * rows; k++) {
            int w = sw, h = sh;
            // Overrides are read in triples {cell, w, h}. When a cell is listed twice, the last
            // triple wins.
            for (int i = 0; i < over.length; i += 3) if (over[i] == k) { w = over[i + 1]; h = over[i + 2]; }
            int x = cw * (k % cols), y = ch * (k / cols);
            // Each cell gets its own shade of rgb, so adjacent frames can be told apart.
            box(g, x, y, w, h, shade(rgb, k));
            // The eye sits 9 pixels in from the block's right edge, so it moves with a widened
            // block.
            if (eye) rect(g, 0xFFFFE0, x + w - 9, y + 6, 5, 5);
        }
        return im;
    }

    // ---------------------------------------------------------------- PNG (indexed, colour type 3)

    /** Encodes as an 8-bit indexed PNG with PLTE and tRNS; index 0 is transparent, then pal, then the rest. */
    static byte[] png(BufferedImage im, int... pal) {
        // Maps colours to palette indices in first-seen order, fills one filter byte plus w index
        // bytes per row, and compresses the rows with zlib as IDAT requires.
        int w = im.getWidth(), h = im.getHeight();
        Map<Integer, Integer> idx = new LinkedHashMap<>();
        // Index 0 is reserved for argb 0 (transparent black), so every fully transparent pixel
        // maps there.
        idx.put(0, 0);
        // Caller colours are forced opaque and take indices 1, 2, ... in the given order, with
        // duplicates skipped. The boss sheet relies on this to give its four recolourable shades
        // fixed slots.
        for (int p : pal) idx.putIfAbsent(p | 0xFF000000, idx.size());
        // Each row has one extra leading byte, left at 0, which is PNG filter type None.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = im.getRGB(x, y);
                // Any pixel with alpha 0 is normalised to 0 regardless of its RGB, so invisible
                // colours never take a palette slot.
                if (argb >>> 24 == 0) argb = 0;
                Integer i = idx.get(argb);
                if (i == null) idx.put(argb, i = idx.size());
                // The int cast unboxes the Integer before narrowing. Indices above 127 become
                // negative bytes but still carry the right unsigned value.
                raw[y * (w + 1) + 1 + x] = (byte) (int) i;
            }
        // Colour type 3 at 8-bit depth allows at most 256 palette entries. The check runs after
        // the whole image is scanned, so the message reports the full count.
        if (idx.size() > 256) throw new IllegalStateException("too many colours: " + idx.size());
        W plte = be(), trns = be();
        int lastAlpha = 0;
        for (int argb : idx.keySet()) {
            // Writes red, green and blue in order; b() keeps only the low 8 bits of each shifted
            // value.
            plte.b(argb >> 16, argb >> 8, argb);
            trns.b(argb >>> 24);
            // Tracks the tRNS length up to and including the last non-opaque entry. PNG treats
            // missing alpha entries as 255, so the opaque tail can be dropped. Index 0 is
            // transparent, so at least one alpha byte is always kept.
            if (argb >>> 24 != 255) lastAlpha = trns.o.size();
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // Deflater level 9 gives the smallest output, and DeflaterOutputStream adds the zlib
        // wrapper that IDAT data needs.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z, new java.util.zip.Deflater(9))) {
            d.write(raw);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The standard eight-byte PNG signature.
        W o = be().b(137, 80, 78, 71, 13, 10, 26, 10);
        // IHDR holds width and height as big-endian ints, then bit depth 8, colour type 3
        // (indexed), and compression, filter and interlace methods all 0.
        chunk(o, "IHDR", be().i(w, h).b(8, 3, 0, 0, 0).bytes());
        chunk(o, "PLTE", plte.bytes());
        chunk(o, "tRNS", Arrays.copyOf(trns.bytes(), lastAlpha));
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.bytes();
    }

    static void chunk(W o, String type, byte[] d) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(d);
        // Chunk layout per the PNG format: data length, four-byte type, data, then a CRC computed
        // over type and data but not the length.
        o.i(d.length).a(type).a(d).i((int) crc.getValue());
    }

    // ---------------------------------------------------------------- screens, menus, HUD, portraits

    static void images() {
        // 1024 soft-key label atlas: regions fixed by SoftKeys.labelLayout
        BufferedImage im = img(133, 72);
        Graphics2D g = g(im);
        String[] w = {"Select", "Menu", "Next", "Skip", "OK", "Back", "No", "Yes"};
        // Regions are x, y, w, h in the 133 x 72 atlas, in three rows of 24 px. Each label box is
        // inset one pixel on all sides, so neighbouring labels keep a gap.
        int[][] r = {{0, 0, 70, 24}, {70, 0, 62, 24}, {0, 24, 56, 24}, {56, 24, 46, 24}, {102, 24, 31, 24},
                {0, 48, 56, 24}, {56, 48, 35, 24}, {91, 48, 39, 24}};
        for (int i = 0; i < 8; i++) {
            box(g, r[i][0] + 1, r[i][1] + 1, r[i][2] - 2, r[i][3] - 2, 0x404858);
            word(g, w[i], r[i][0], r[i][1], r[i][2], r[i][3], 0x404858);
        }
        put(1024, im);
        put(1025, panel(200, 100, 0x2050C0, "LOGO"));   // client logo (on white)
        put(1026, panel(300, 120, 0xE0A020, "TITLE")); // title, bottom-aligned
        put(1027, panel(200, 100, 0xC03030, "LOGO"));   // publisher logo (on black)
        put(1028, solid(320, 480, 0x102040));           // title background, height <= 480
        put(47104, solid(480, 854, 0x102040));          // title background, height > 480
        // 1031 in-game button bar (drawn bottom-centred; SoftKeys.placeButtons mode 1 offsets)
        im = img(320, 106);
        g = g(im);
        // Each button is x, y, w, h on the 320 x 106 bar. Button 1 ("P") is a rounded rectangle
        // and the rest are circles.
        int[][] b = {{160, 3, 45, 45}, {145, 55, 72, 36}, {97, 64, 40, 40}, {226, 64, 40, 40}, {112, 25, 40, 40}, {212, 25, 40, 40}};
        String[] bw = {"^", "P", "<", ">", "<<", ">>"};
        for (int i = 0; i < b.length; i++) {
            // Translucent grey with alpha 0xA0; png() keeps that alpha in tRNS.
            g.setColor(c(0xA0808890));
            if (i == 1) g.fillRoundRect(b[i][0], b[i][1], b[i][2], b[i][3], 20, 20);
            else g.fillOval(b[i][0], b[i][1], b[i][2], b[i][3]);
            // A bg of 0 makes the labels white, since the contrast test sees zero brightness; the
            // translucent fill is not used for the test.
            word(g, bw[i], b[i][0], b[i][1], b[i][2], b[i][3], 0);
        }
        put(1031, im);
        // 2049 world-map sheet for table 2058: half map, highlight half, level markers
        im = img(260, 200);
        g = g(im);
        // The clip keeps only the left 140 px of a 200-wide rounded box, so the map's right edge
        // is straight and its right corners are cut off.
        g.setClip(0, 0, 140, 200);
        box(g, 0, 0, 200, 200, 0x2E7D32);
        // The highlight is the left half of a 240 x 120 ellipse centred at x 260, clipped to the
        // 120 x 120 area at (140, 0).
        g.setClip(140, 0, 120, 120);
        g.setColor(c(0xC0FFE060));
        g.fillOval(140, 0, 240, 120);
        g.setClip(null);
        // Seven 20 x 20 markers: six along y 120 from x 140 to 240, and one below at (140, 140).
        // Table 2058 cuts them out at exactly these positions.
        int[] mx = {140, 160, 180, 200, 220, 240, 140}, my = {120, 120, 120, 120, 120, 120, 140};
        for (int i = 0; i < 7; i++) {
            // Marker 3 is grey, markers 0-2 orange and markers 4-6 red.
            g.setColor(c(i == 3 ? 0x909090 : i < 3 ? 0xFF9800 : 0xE53935));
            g.fillOval(mx[i], my[i], 20, 20);
        }
        put(2049, im);
        put(2050, panel(280, 150, 0x2E7D32, null));      // level-select map
        // 2051 level icons: row 0 selected, row 1 not selected, marker at (0,48,12,12)
        im = img(240, 60);
        g = g(im);
        for (int i = 0; i < 20; i++) {
            // Circles 0-9 (row 0) are yellow and 10-19 (row 1) grey; both rows show the numbers
            // 1-10 in the same order.
            int bg = i < 10 ? 0xFFD740 : 0x9E9E9E;
            g.setColor(c(bg));
            g.fillOval(24 * (i % 10), 24 * (i / 10), 24, 24);
            word(g, "" + (i % 10 + 1), 24 * (i % 10), 24 * (i / 10), 24, 24, bg);
        }
        g.setColor(c(0xF44336));
        // A downward triangle at (0, 48, 12, 12), which the last row of table 2059 cuts out.
        tri(g, 0, 48, 12, 12, 3);
        put(2051, im);
        put(2052, panel(320, 28, 0xE0B040, null));       // title bar (black or white text on it)
        put(2053, panel(10, 12, 0xA0A0A0, null));        // "locked" mark
        put(2054, solid(320, 480, 0x1A2A4A));            // menu background, height <= 480
        put(45056, solid(480, 854, 0x1A2A4A));           // menu background, height > 480
        im = img(16, 12);                                // 2055 scroll markers: two halves
        g = g(im);
        g.setColor(c(0xFFD740));
        // Both 8 x 12 halves hold the same left-pointing triangle.
        tri(g, 0, 0, 8, 12, 1);
        tri(g, 8, 0, 8, 12, 1);
        put(2055, im);
        // 5121 loading logo: two 160-wide halves (GameCore.render), height 100 (revealed by percent)
        im = img(320, 100);
        g = g(im);
        // The left half reads LOAD and the right half ING, each 160 wide.
        box(g, 0, 0, 160, 100, 0xE07020);
        word(g, "LOAD", 0, 0, 160, 100, 0xE07020);
        box(g, 160, 0, 160, 100, 0xF0B030);
        word(g, "ING", 160, 0, 160, 100, 0xF0B030);
        put(5121, im);
        // 6144 map-view arrows: 2x2 quarters TL up, TR left, BL right, BR down
        im = img(64, 64);
        g = g(im);
        // White at alpha 0xE0, so the arrows stay slightly translucent.
        g.setColor(c(0xE0FFFFFF));
        // Quarter i receives tri direction i, so the direction codes line up with the quarter
        // order. Each arrow is 24 px square with a 4 px margin.
        for (int i = 0; i < 4; i++) tri(g, 32 * (i % 2) + 4, 32 * (i / 2) + 4, 24, 24, i);
        put(6144, im);
        put(6145, panel(30, 24, 0x3070C0, "MAP"));       // camera soft key
        put(6146, solid(320, 4, 0xC0C0C0));             // dialog border
        put(6147, panel(56, 56, 0xD03030, "MED"));       // dialog type 5 (health pickup)
        im = img(234, 30);                               // 6148 HUD frame, bars at (89,7) and (103,20)
        g = g(im);
        box(g, 0, 0, 234, 30, 0x303848);
        // The two dark troughs sit one pixel up and left of the bar origins (89,7) and (103,20)
        // and are larger than the bars, leaving a dark border around each bar.
        rect(g, 0x101418, 88, 6, 134, 7);
        rect(g, 0x101418, 102, 19, 107, 7);
        g.setColor(c(0x3070E0));
        g.fillOval(4, 3, 24, 24);
        // The labels sit just left of each trough, on the frame colour.
        word(g, "HP", 56, 4, 30, 11, 0x303848);
        word(g, "EN", 70, 17, 30, 11, 0x303848);
        put(6148, im);
        put(6149, panel(56, 56, 0x20B0C0, "NRG"));       // dialog type 4 (energy pickup)
        im = img(12, 11);                                // 6150 NPC marker: (0,0,8,10) and (8,0,4,11)
        g = g(im);
        g.setColor(c(0xFFD740));
        g.fillOval(0, 0, 8, 10);
        // A 2 x 8 stroke and a 2 x 2 dot form an exclamation mark inside the narrow right part.
        rect(g, 0xFFD740, 9, 0, 2, 8);
        rect(g, 0xFFD740, 9, 9, 2, 2);
        put(6150, im);
        im = img(64, 32);                                // 6151 moving platform: slab in the lower 16 px
        g = g(im);
        // Two thin rails cross the upper half, above the slab.
        rect(g, 0x606060, 0, 4, 64, 2);
        rect(g, 0x606060, 0, 10, 64, 2);
        box(g, 0, 16, 64, 16, 0x8D6E63);
        put(6151, im);
        put(6152, solid(56, 8, 0x505868));               // footer under dialog portraits
        im = img(108, 80);                               // 6153 power overlay: drawEffect regions
        g = g(im);
        g.setStroke(new BasicStroke(3));
        g.setColor(c(0xC0FFEB3B));
        // Six regions x, y, w, h of the 108 x 80 overlay. Each outline is inset 2 px and made 5 px
        // smaller than its region, so the 3 px stroke stays inside it.
        int[][] o = {{72, 33, 33, 30}, {72, 0, 34, 33}, {36, 39, 33, 34}, {36, 0, 36, 39}, {0, 0, 36, 39}, {0, 39, 36, 41}};
        for (int[] e : o) g.drawOval(e[0] + 2, e[1] + 2, e[2] - 5, e[3] - 5);
        put(6153, im);
        put(8193, panel(56, 56, 0x3070E0, "YOU"));       // dialog type 1 (player); sets dialog layout
        put(9217, panel(56, 56, 0x7040A0, "BOSS"));      // dialog types 2/3
        put(14337, solid(320, 480, 0x90C8F0));           // level background, height <= 480
        put(44032, solid(480, 854, 0x90C8F0));           // level background, height > 480
        int[] wc = {0x43A047, 0x8D6E63, 0x546E7A, 0x7B1FA2};
        // World previews 15360-15363 take their colours from wc.
        for (int i = 0; i < 4; i++) put(15360 + i, panel(240, 90, wc[i], "WORLD " + (i + 1))); // previews
        put(16385, panel(320, 80, 0xE0B040, "TITLE")); // sheet of the story title anim 16384
        String[] bn = {"CHAPTER 2", "CHAPTER 3", "CHAPTER 4", "THE END"};
        // The banners reuse wc too, so CHAPTER 2 shares its colour with the WORLD 1 preview.
        for (int i = 0; i < 4; i++) put(16386 + i, panel(320, 80, wc[i], bn[i])); // story banners
        put(16390, panel(8, 8, 0x808080, null));         // unused
        put(43008, panel(30, 24, 0x404858, "II"));       // pause soft key
        // NPCs (STEP_SPRITE_IDS) and their portraits (STEP_HIGHLIGHT_IDS); 30720 is also dialog type 6
        int[] a = {28673, 27649, 29697, 30721, 31745, 32769, 33793, 34816, 13312};
        int[] p = {28672, 27648, 29696, 30720, 31744, 32768, 33792, 34817, 13313};
        int[] nh = {56, 48, 53, 48, 50, 48, 54, 48, 48};
        for (int i = 0; i < 9; i++) {
            // Each step adds 0x10 red, 0x18 green and 0x08 blue, but the green sum carries into
            // red from i = 4 on: i = 4 gives 0x810060 and i = 8 gives 0xC16080.
            int col = 0x40A040 + i * 0x101808;
            im = img(24, nh[i]);
            g = g(im);
            box(g, 0, 0, 24, nh[i], col);
            g.setColor(c(0xFFE0B0));
            // A light face circle near the top of each sprite.
            g.fillOval(5, 3, 14, 14);
            put(a[i], im);
            put(p[i], panel(56, 56, col, i == 3 ? "HELP" : "NPC"));
        }
    }

    // ---------------------------------------------------------------- sprite and tile sheets (see /tmp/lv_sheets.md)

    static void sprites() {
        // Player sheet: 8 x 3 cells of 48 x 48 with a 28 x 44 block; cells 8 and 12 widen to 48 x
        // 44.
        put(8194, grid(48, 48, 8, 3, 28, 44, 0x2060D0, true, 8, 48, 44, 12, 48, 44)); // player
        // Enemy sheet: one row of 8 cells, with cell 3 widened to 44 x 44.
        put(7169, grid(48, 48, 8, 1, 28, 44, 0xD03030, true, 3, 44, 44));            // enemy
        int[] boss = {0x050B2A, 0x0E103A, 0x222758, 0x3C426E}; // ActorManager recolours these four
        // The boss sheet holds 4 x 2 cells of 64 x 64.
        BufferedImage im = img(256, 128);
        Graphics2D g = g(im);
        for (int k = 0; k < 8; k++) {
            // Cell 6 is 64 wide; the others are 44.
            int x = 64 * (k % 4), y = 64 * (k / 4), w = k == 6 ? 64 : 44;
            // The four layers use only the boss colours (outline boss[0], body boss[2], stripe
            // boss[1], eye boss[3]), so every pixel of the sheet is one of them or transparent.
            box(g, x, y, w, 60, boss[0]);
            box(g, x + 2, y + 2, w - 4, 56, boss[2]);
            rect(g, boss[1], x + 2, y + 36, w - 4, 6);
            rect(g, boss[3], x + w - 14, y + 10, 8, 8);
        }
        // Passing boss as pal pins those four colours to palette indices 1-4 in this order.
        put(9218, im, boss);
        for (int s = 0; s < 2; s++) { // crates: cell0 crate, cell1 breakable crate, cell2/3 debris
            int col = s == 0 ? 0x8D5A2B : 0x7A7A7A;
            // Four 32 x 40 cells with 32 x 38 blocks; cells 2 and 3 shrink to 16 x 16.
            im = grid(32, 40, 4, 1, 32, 38, col, false, 2, 16, 16, 3, 16, 16);
            g = g(im);
            g.setColor(c(0xE0C090));
            // The cross lies inside cell 1 (x 32-63) only.
            g.drawLine(36, 4, 60, 34);
            g.drawLine(60, 4, 36, 34);
            // Id 10241 gets the wooden colour and 10242 the grey one.
            put(10241 + s, im);
        }
        // tiles 16x16, 16 x 8; tile n = cell n-1: 1 ground top, 2 ground, 3 ledge, 4 brick, 5 water,
        // 6 plant, 7 window, 8 back wall (6-8 decor); the rest plain colours
        for (int s = 0; s < 2; s++) {
            // Eight base colours per theme: s == 0 builds sheet 3073 and s == 1 builds 3076.
            int[] t = s == 0 ? new int[] {0x4CAF50, 0x795548, 0xA1887F, 0xB5533C, 0x2196F3, 0x66BB6A, 0xB3E5FC, 0x37474F}
                    : new int[] {0x9E9E9E, 0x616161, 0xBDBDBD, 0x757575, 0x1565C0, 0x558B2F, 0xFFF59D, 0x263238};
            im = img(256, 128);
            g = g(im);
            for (int k = 0; k < 128; k++) {
                int x = 16 * (k % 16), y = 16 * (k / 16);
                // Cells 0-7 use the base colours. Every later cell repeats base k % 8 scaled by
                // shade(); for example, cell 9 is base 1 at 70 + (9*37) % 31 = 93%.
                g.setColor(c(k < 8 ? t[k] : shade(t[k % 8], k)));
                // Cell 2 fills only its top 4 px, cell 5 an oval and cell 6 an inset square; all
                // other cells are filled completely.
                if (k == 2) g.fillRect(x, y, 16, 4);
                else if (k == 5) g.fillOval(x + 3, y + 2, 10, 14);
                else if (k == 6) g.fillRect(x + 3, y + 3, 10, 10);
                else g.fillRect(x, y, 16, 16);
                // Cell 0 is painted twice: its base colour survives only in the top 5 px, and the
                // lower 11 px get the ground colour t[1].
                if (k == 0) rect(g, t[1], x, y + 5, 16, 11);
            }
            put(s == 0 ? 3073 : 3076, im);
        }
        // 11266 stage layer 0: rect k in cell k (32x32 cells, 8 x 4), sizes from lv
        int[] sz = {0, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 32, 32, 32, 32, 32, 16, 32, 16, 16, 32, 16};
        int[] col = {0, 0xE53935, 0x00BCD4, 0x9E9E9E, 0x43A047, 0x9E9E9E, 0x43A047, 0x9E9E9E, 0x43A047, 0x9E9E9E,
                0x43A047, 0x6D4C41, 0x8B0000, 0x2E7D32, 0x424242, 0x8D6E63, 0xBCAAA4, 0xA1887F, 0xFFD740, 0xFFFFFF, 0xBDBDBD, 0x2E7D32, 0x0D47A1};
        im = img(256, 128);
        g = g(im);
        for (int k = 1; k < sz.length; k++) {
            // Shape 21 is forced to 32 x 16 even though sz[21] is 32.
            box(g, 32 * (k % 8), 32 * (k / 8), k == 21 ? 32 : sz[k], k == 21 ? 16 : sz[k], col[k]);
            // Shape 18, yellow, carries a question mark.
            if (k == 18) word(g, "?", 32 * (k % 8), 32 * (k / 8), 32, 32, col[k]);
        }
        put(11266, im);
        // Both plain sheets have blocks that fill their 32 x 32 cells completely.
        put(11265, grid(32, 32, 8, 4, 32, 32, 0x8D6E63, false));
        put(17410, grid(32, 32, 8, 4, 32, 32, 0x5C6BC0, false));
    }

    // ---------------------------------------------------------------- bitmap fonts (JFNT + glyph sheets)

    static void fonts() {
        // Font 0 gets two colour sheets from one mask: white 4097 and red 4096.
        font(BOLD.deriveFont(12f), 4100, 4097, 0xFFFFFF, 4096, 0xFF4040); // font 0: titles, menus
        // Font 1 has only a white sheet; a sheetB of 0 tells font() to skip the second.
        font(PLAIN.deriveFont(14f), 4101, 4098, 0xFFFFFF, 0, 0);          // font 1: body text, soft keys
    }

    /**
     * One row of glyphs (ASCII 32-126, Latin-1 160-255, scroll arrows 177 up, 178 down, 179 left,
     * 180 right), filled colour with a 1-px black outline; '?' last as the fallback glyph.
     * Font 0's two sheets (4097 black/white text, 4096 any other colour) share one layout. 195 shows
     * a lowercase a-tilde: TextRenderer/ScrollingTextView send both 195 and 227 (A/a tilde) as byte 195.
     */
    static void font(Font f, int jfnt, int sheetA, int fillA, int sheetB, int fillB) {
        // 95 ASCII codes, 96 Latin-1 codes (160-255) and the trailing '?' give 192 glyphs, so '?'
        // appears twice in the table.
        List<Integer> codes = new ArrayList<>();
        for (int ch = 32; ch < 256; ch++) if (ch < 127 || ch >= 160) codes.add(ch);
        codes.add((int) '?');
        FontMetrics fm = g(img(1, 1)).getFontMetrics(f);
        // The height adds 2 px for the outline above and below. Arrows are two-thirds of the
        // ascent, so an ascent of 12 gives 8 px arrows.
        int asc = fm.getAscent(), h = asc + fm.getDescent() + 2, arrow = asc * 2 / 3;
        int[] w = new int[codes.size()];
        int total = 0;
        for (int i = 0; i < w.length; i++) {
            int ch = codes.get(i);
            // Arrows get 2 px of padding each side, and both space codes keep the plain space
            // width. Every other glyph gets its advance plus 2, leaving room for a 1 px outline on
            // each side.
            w[i] = ch >= 177 && ch <= 180 ? arrow + 4 : ch == 32 || ch == 160 ? fm.charWidth(' ') : fm.charWidth((char) ch) + 2;
            total += w[i];
        }
        // All glyphs share one row, so the mask is as wide as the sum of all glyph widths.
        BufferedImage mask = img(total, h);
        Graphics2D g = g(mask);
        g.setFont(f);
        g.setColor(Color.WHITE);
        // JFNT header: line height and glyph count as little-endian shorts.
        W o = le().a("JFNT").s(h, w.length);
        for (int i = 0, x = 0; i < w.length; x += w[i++]) {
            int ch = codes.get(i);
            // Arrows rest on the baseline. Index ch - 177 maps 177 to up (0), 178 to down (3), 179
            // to left (1) and 180 to right (2).
            if (ch >= 177 && ch <= 180) tri(g, x + 2, 1 + asc - arrow, arrow, arrow, new int[] {0, 3, 1, 2}[ch - 177]);
            else if (ch != 160) g.drawString(String.valueOf((char) (ch == 195 ? 227 : ch)), x + 1, 1 + asc);
            // Per glyph: the code byte, then x, y (always 0) and width as shorts. Every code is
            // below 256, so the byte loses nothing.
            o.b(ch).s(x, 0, w[i]);
        }
        // JFNT has no type code of its own and is stored as BIN.
        put(jfnt, BIN, o.bytes());
        put(sheetA, outline(mask, fillA));
        if (sheetB != 0) put(sheetB, outline(mask, fillB));
    }

    /**
     * Turns a white-on-transparent mask into a coloured sheet with a one-pixel black border. Set
     * pixels take fill, unset pixels touching a set pixel in any of the eight directions turn
     * black, and the rest stay transparent.
     */
    static BufferedImage outline(BufferedImage m, int fill) {
        int w = m.getWidth(), h = m.getHeight();
        BufferedImage im = img(w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean on = m.getRGB(x, y) != 0, near = false;
                // Scans the 3 x 3 block around (x, y). The scan is skipped for set pixels, and
                // positions off the image edge count as unset.
                for (int d = 0; d < 9 && !on; d++) {
                    int xx = x + d % 3 - 1, yy = y + d / 3 - 1;
                    near |= xx >= 0 && yy >= 0 && xx < w && yy < h && m.getRGB(xx, yy) != 0;
                }
                // fill is forced opaque, so callers pass plain RGB.
                if (on) im.setRGB(x, y, 0xFF000000 | fill);
                else if (near) im.setRGB(x, y, 0xFF000000);
            }
        return im;
    }

    // ---------------------------------------------------------------- text tables (Latin-1, one entry a line, '~' = new line, "\n#" ends)

    /**
     * Per language (order en, it, es, de, fr, pt = GameCore.loadLanguage 0..5), fields split by '|':
     * [0] the word for "Level"; [1..74] the labels of RANGES in order; [75..81] the help/story page
     * (help title, help text, story before levels 1, 4, 7, 9, ending); [82] language name; [83] "Select".
     */
    static final String[] T = {
    // en
    "Level|Select|Back|Yes|No|Skip|Next|Menu|Enable sound?|Do you really want to quit the game?|"
    + "Restart this level?|Try again?|Quit to the main menu?~Your progress in this level will be lost.|"
    + "Erase all progress?~All levels will be locked again.|Tap to continue|Play|Options|Help|About|Exit|"
    + "Reset progress|Sound: On|Sound: Off|Resume|Restart|Help|Quit|Select level|Life lost|Game over|"
    + "Level complete|No lives left|Main menu|Lives left:|Game:~|~~Version |~~Made by:~|~~Thank you for playing!|"
    + "A first-aid kit! It restores your health.|An energy cell! It refills your power bar.|"
    + "Agent! The door is locked. Hit the switch box to open it.|The switch box still works. Hit it!|"
    + "Well done! The way is open now.|The switch box is broken.|"
    + "Help me! Break the generator to switch off the alarm.|The generator is still running.|"
    + "Thank you, agent! Now find the exit.|The generator has stopped.|The bridge is up. Hit the first lever.|"
    + "The bridge is still up.|Good! Now find the second lever.|The bridge is down.|"
    + "Hit the second lever to open the gate.|The gate is still closed.|Great! The way is free.|The gate is open.|"
    + "The boss hides behind a wall. Destroy the first power unit.|The first power unit still works.|"
    + "Good. Now destroy the second one.|The first power unit is destroyed.|"
    + "Destroy the second power unit to bring down the wall.|The second power unit still works.|"
    + "The wall is down. Go and get the boss!|The second power unit is destroyed.|"
    + "So you made it here, agent. This is where it ends!|No! This is not over...|The way out is open!|"
    + "Walk with left and right, jump with up. Press OK next to people to talk.|Go back and tell him.|"
    + "Find your way through the base. Watch out for the guards!|Hit the boss to wear down his power!|"
    + "The exit is open! Walk into the door.|levels complete|Find the exit!|Left key: pause. Right key: map.|Help|"
    + "Left/Right: walk~Up: jump~OK or tap: attack, talk~Double arrows: dash~P button: power mode (uses energy)~~Health kits heal you. Energy cells refill your power bar.~Reach the exit door to finish a level.~~Left key: pause~Right key: map|"
    + "Agent, enemy troops have taken the city. Sneak into their camp, find our contact and get inside.|"
    + "You are in the enemy base. Shut down their machines and keep moving.|"
    + "The fortress lies beyond the river. Lower the bridges and break through the gates.|"
    + "Their boss is close. Break his defences and stop him for good.|"
    + "You did it, agent! The boss is beaten and the city is free again.~~Thank you for playing!|English|"
    + "Select",
    // it
    "Livello|Seleziona|Indietro|S\u00ec|No|Salta|Avanti|Menu|Attivare l'audio?|Vuoi davvero uscire dal gioco?|"
    + "Ricominciare questo livello?|Riprovare?|"
    + "Tornare al menu principale?~I progressi in questo livello andranno persi.|"
    + "Cancellare tutti i progressi?~Tutti i livelli verranno bloccati di nuovo.|Tocca per continuare|Gioca|"
    + "Opzioni|Aiuto|Info|Esci|Azzera progressi|Audio: attivo|Audio: spento|Riprendi|Ricomincia|Aiuto|Esci|"
    + "Scegli il livello|Vita persa|Partita finita|Livello completato|Nessuna vita rimasta|Menu principale|"
    + "Vite rimaste:|Gioco:~|~~Versione |~~Realizzato da:~|~~Grazie per aver giocato!|"
    + "Un kit di pronto soccorso! Ripristina la tua salute.|Una cella di energia! Ricarica la barra dell'energia.|"
    + "Agente! La porta \u00e8 chiusa. Colpisci la centralina per aprirla.|"
    + "La centralina funziona ancora. Colpiscila!|Ben fatto! Ora la strada \u00e8 aperta.|"
    + "La centralina \u00e8 distrutta.|Aiutami! Rompi il generatore per spegnere l'allarme.|"
    + "Il generatore \u00e8 ancora acceso.|Grazie, agente! Ora trova l'uscita.|Il generatore si \u00e8 fermato.|"
    + "Il ponte \u00e8 alzato. Colpisci la prima leva.|Il ponte \u00e8 ancora alzato.|"
    + "Bene! Ora trova la seconda leva.|Il ponte \u00e8 abbassato.|"
    + "Colpisci la seconda leva per aprire il cancello.|Il cancello \u00e8 ancora chiuso.|"
    + "Ottimo! La strada \u00e8 libera.|Il cancello \u00e8 aperto.|"
    + "Il boss si nasconde dietro un muro. Distruggi il primo modulo energetico.|"
    + "Il primo modulo energetico funziona ancora.|Bene. Ora distruggi il secondo.|"
    + "Il primo modulo energetico \u00e8 distrutto.|Distruggi il secondo modulo energetico per abbattere il muro.|"
    + "Il secondo modulo energetico funziona ancora.|Il muro \u00e8 crollato. Vai a prendere il boss!|"
    + "Il secondo modulo energetico \u00e8 distrutto.|"
    + "Cos\u00ec sei arrivato fin qui, agente. Ma qui finisce tutto!|No! Non \u00e8 finita...|"
    + "La via d'uscita \u00e8 aperta!|"
    + "Cammina con sinistra e destra, salta con su. Premi OK vicino alle persone per parlare.|"
    + "Torna indietro e diglielo.|Trova la strada attraverso la base. Attento alle guardie!|"
    + "Colpisci il boss per indebolirlo!|L'uscita \u00e8 aperta! Entra nella porta.|livelli completati|"
    + "Trova l'uscita!|Tasto sinistro: pausa. Tasto destro: mappa.|Aiuto|"
    + "Sinistra/Destra: cammina~Su: salta~OK o tocco: attacca, parla~Frecce doppie: scatto~Tasto P: modalit\u00e0 potere (usa energia)~~I kit medici ti curano. Le celle di energia ricaricano la barra dell'energia.~Raggiungi la porta d'uscita per finire il livello.~~Tasto sinistro: pausa~Tasto destro: mappa|"
    + "Agente , le truppe nemiche hanno preso la citt\u00e0. Infiltrati nel loro campo, trova il nostro contatto ed entra.|"
    + "Sei nella base nemica. Spegni le loro macchine e vai avanti.|"
    + "La fortezza \u00e8 oltre il fiume. Abbassa i ponti e sfonda i cancelli.|"
    + "Il loro capo \u00e8 vicino. Distruggi le sue difese e fermalo per sempre.|"
    + "Ce l'hai fatta, agente! Il capo \u00e8 sconfitto e la citt\u00e0 \u00e8 di nuovo libera.~~Grazie per aver giocato!|"
    + "Italiano|Seleziona",
    // es
    "Nivel|Seleccionar|Atr\u00e1s|S\u00ed|No|Omitir|Siguiente|Men\u00fa|\u00bfActivar el sonido?|"
    + "\u00bfSeguro que quieres salir del juego?|\u00bfReiniciar este nivel?|\u00bfIntentarlo de nuevo?|"
    + "\u00bfVolver al men\u00fa principal?~Se perder\u00e1 el progreso de este nivel.|"
    + "\u00bfBorrar todo el progreso?~Todos los niveles se bloquear\u00e1n de nuevo.|Toca para continuar|Jugar|"
    + "Opciones|Ayuda|Acerca de|Salir|Borrar progreso|Sonido: activado|Sonido: desactivado|Continuar|Reiniciar|"
    + "Ayuda|Salir|Elige un nivel|Vida perdida|Fin del juego|Nivel completado|No te quedan vidas|"
    + "Men\u00fa principal|Vidas restantes:|Juego:~|~~Versi\u00f3n |~~Creado por:~|~~\u00a1Gracias por jugar!|"
    + "\u00a1Un botiqu\u00edn! Recupera tu salud.|"
    + "\u00a1Una c\u00e9lula de energ\u00eda! Rellena tu barra de poder.|"
    + "\u00a1Agente! La puerta est\u00e1 cerrada. Golpea la caja de control para abrirla.|"
    + "La caja de control a\u00fan funciona. \u00a1Golp\u00e9ala!|"
    + "\u00a1Bien hecho! Ahora el camino est\u00e1 abierto.|La caja de control est\u00e1 rota.|"
    + "\u00a1Ay\u00fadame! Rompe el generador para apagar la alarma.|El generador sigue funcionando.|"
    + "\u00a1Gracias, agente! Ahora busca la salida.|El generador se ha detenido.|"
    + "El puente est\u00e1 levantado. Golpea la primera palanca.|El puente sigue levantado.|"
    + "\u00a1Bien! Ahora busca la segunda palanca.|El puente est\u00e1 bajado.|"
    + "Golpea la segunda palanca para abrir la verja.|La verja sigue cerrada.|"
    + "\u00a1Genial! El camino est\u00e1 libre.|La verja est\u00e1 abierta.|"
    + "El jefe se esconde tras un muro. Destruye el primer m\u00f3dulo de energ\u00eda.|"
    + "El primer m\u00f3dulo de energ\u00eda a\u00fan funciona.|Bien. Ahora destruye el segundo.|"
    + "El primer m\u00f3dulo de energ\u00eda est\u00e1 destruido.|"
    + "Destruye el segundo m\u00f3dulo de energ\u00eda para derribar el muro.|"
    + "El segundo m\u00f3dulo de energ\u00eda a\u00fan funciona.|El muro ha ca\u00eddo. \u00a1Ve a por el jefe!|"
    + "El segundo m\u00f3dulo de energ\u00eda est\u00e1 destruido.|"
    + "As\u00ed que has llegado hasta aqu\u00ed, agente. \u00a1Aqu\u00ed se acaba todo!|"
    + "\u00a1No! Esto no ha terminado...|\u00a1La salida est\u00e1 abierta!|"
    + "Camina con izquierda y derecha, salta con arriba. Pulsa OK junto a la gente para hablar.|"
    + "Vuelve y cu\u00e9ntaselo.|Busca el camino por la base. \u00a1Cuidado con los guardias!|"
    + "\u00a1Golpea al jefe para debilitarlo!|\u00a1La salida est\u00e1 abierta! Entra por la puerta.|"
    + "niveles completados|\u00a1Busca la salida!|Tecla izquierda: pausa. Tecla derecha: mapa.|Ayuda|"
    + "Izquierda/Derecha: caminar~Arriba: saltar~OK o tocar: atacar, hablar~Flechas dobles: esprint~Bot\u00f3n P: modo poder (gasta energ\u00eda)~~Los botiquines te curan. Las c\u00e9lulas de energ\u00eda rellenan tu barra de poder.~Llega a la puerta de salida para terminar el nivel.~~Tecla izquierda: pausa~Tecla derecha: mapa|"
    + "Agente , las tropas enemigas han tomado la ciudad. Inf\u00edltrate en su campamento, encuentra a nuestro contacto y entra.|"
    + "Est\u00e1s en la base enemiga. Apaga sus m\u00e1quinas y sigue adelante.|"
    + "La fortaleza est\u00e1 al otro lado del r\u00edo. Baja los puentes y atraviesa las verjas.|"
    + "Su jefe est\u00e1 cerca. Rompe sus defensas y detenlo para siempre.|"
    + "\u00a1Lo lograste, agente! El jefe ha ca\u00eddo y la ciudad vuelve a ser libre.~~\u00a1Gracias por jugar!|"
    + "Espa\u00f1ol|Seleccionar",
    // de
    "Level|Ausw\u00e4hlen|Zur\u00fcck|Ja|Nein|\u00dcberspringen|Weiter|Men\u00fc|Ton einschalten?|"
    + "Willst du das Spiel wirklich beenden?|Dieses Level neu starten?|Noch einmal versuchen?|"
    + "Zur\u00fcck zum Hauptmen\u00fc?~Dein Fortschritt in diesem Level geht verloren.|"
    + "Gesamten Fortschritt l\u00f6schen?~Alle Level werden wieder gesperrt.|Tippen zum Fortfahren|Spielen|"
    + "Optionen|Hilfe|Info|Beenden|Fortschritt l\u00f6schen|Ton: an|Ton: aus|Weiter|Neustart|Hilfe|Beenden|"
    + "Level w\u00e4hlen|Leben verloren|Spiel vorbei|Level geschafft|Keine Leben mehr|Hauptmen\u00fc|"
    + "Leben \u00fcbrig:|Spiel:~|~~Version |~~Entwickelt von:~|~~Danke f\u00fcrs Spielen!|"
    + "Ein Verbandskasten! Er stellt deine Gesundheit wieder her.|"
    + "Eine Energiezelle! Sie f\u00fcllt deine Kraftleiste auf.|"
    + "Agent! Die T\u00fcr ist verschlossen. Zerschlag den Schaltkasten, um sie zu \u00f6ffnen.|"
    + "Der Schaltkasten funktioniert noch. Schlag zu!|Gut gemacht! Jetzt ist der Weg frei.|"
    + "Der Schaltkasten ist kaputt.|Hilf mir! Zerst\u00f6r den Generator, um den Alarm abzuschalten.|"
    + "Der Generator l\u00e4uft noch.|Danke, Agent! Jetzt finde den Ausgang.|Der Generator ist aus.|"
    + "Die Br\u00fccke ist hochgezogen. Schlag auf den ersten Hebel.|Die Br\u00fccke ist noch oben.|"
    + "Gut! Jetzt finde den zweiten Hebel.|Die Br\u00fccke ist unten.|"
    + "Schlag auf den zweiten Hebel, um das Tor zu \u00f6ffnen.|Das Tor ist noch zu.|Super! Der Weg ist frei.|"
    + "Das Tor ist offen.|Der Boss versteckt sich hinter einer Mauer. Zerst\u00f6r das erste Energiemodul.|"
    + "Das erste Energiemodul l\u00e4uft noch.|Gut. Jetzt zerst\u00f6r das zweite.|"
    + "Das erste Energiemodul ist zerst\u00f6rt.|"
    + "Zerst\u00f6r das zweite Energiemodul, um die Mauer einzurei\u00dfen.|"
    + "Das zweite Energiemodul l\u00e4uft noch.|Die Mauer ist gefallen. Schnapp dir den Boss!|"
    + "Das zweite Energiemodul ist zerst\u00f6rt.|"
    + "Du hast es also bis hierher geschafft, Agent. Hier endet dein Weg!|Nein! Das ist noch nicht vorbei...|"
    + "Der Ausgang ist offen!|"
    + "Lauf mit links und rechts, spring mit oben. Dr\u00fcck OK neben Leuten, um mit ihnen zu reden.|"
    + "Geh zur\u00fcck und sag es ihm.|Finde deinen Weg durch die Basis. Vorsicht vor den Wachen!|"
    + "Triff den Boss, um ihn zu schw\u00e4chen!|Der Ausgang ist offen! Geh durch die T\u00fcr.|Level geschafft|"
    + "Finde den Ausgang!|Linke Taste: Pause. Rechte Taste: Karte.|Hilfe|"
    + "Links/Rechts: laufen~Oben: springen~OK oder Tippen: angreifen, reden~Doppelpfeile: sprinten~P-Taste: Kraftmodus (verbraucht Energie)~~Verbandsk\u00e4sten heilen dich. Energiezellen f\u00fcllen deine Kraftleiste.~Erreiche die Ausgangst\u00fcr, um ein Level zu beenden.~~Linke Taste: Pause~Rechte Taste: Karte|"
    + "Agent , feindliche Truppen haben die Stadt besetzt. Schleich dich in ihr Lager, finde unseren Kontakt und dring ein.|"
    + "Du bist in der feindlichen Basis. Schalte ihre Maschinen ab und geh weiter.|"
    + "Die Festung liegt hinter dem Fluss. Senke die Br\u00fccken und brich durch die Tore.|"
    + "Ihr Boss ist nah. Brich seine Abwehr und halte ihn f\u00fcr immer auf.|"
    + "Geschafft, Agent ! Der Boss ist besiegt und die Stadt ist wieder frei.~~Danke f\u00fcrs Spielen!|"
    + "Deutsch|Ausw\u00e4hlen",
    // fr
    "Niveau|S\u00e9lectionner|Retour|Oui|Non|Passer|Suivant|Menu|Activer le son ?|"
    + "Veux-tu vraiment quitter le jeu ?|Recommencer ce niveau ?|R\u00e9essayer ?|"
    + "Revenir au menu principal ?~La progression de ce niveau sera perdue.|"
    + "Effacer toute la progression ?~Tous les niveaux seront de nouveau verrouill\u00e9s.|Touche pour continuer|"
    + "Jouer|Options|Aide|\u00c0 propos|Quitter|Effacer la progression|Son : activ\u00e9|Son : d\u00e9sactiv\u00e9|"
    + "Reprendre|Recommencer|Aide|Quitter|Choisir un niveau|Vie perdue|Partie termin\u00e9e|Niveau termin\u00e9|"
    + "Plus de vies|Menu principal|Vies restantes :|Jeu :~|~~Version |~~Cr\u00e9\u00e9 par :~|"
    + "~~Merci d'avoir jou\u00e9 !|Une trousse de soins ! Elle te rend ta sant\u00e9.|"
    + "Une cellule d'\u00e9nergie ! Elle remplit ta barre de pouvoir.|"
    + "Agent ! La porte est ferm\u00e9e. Frappe le bo\u00eetier \u00e9lectrique pour l'ouvrir.|"
    + "Le bo\u00eetier \u00e9lectrique marche encore. Frappe-le !|Bravo ! Le chemin est ouvert.|"
    + "Le bo\u00eetier \u00e9lectrique est cass\u00e9.|"
    + "Aide-moi ! Casse le g\u00e9n\u00e9rateur pour couper l'alarme.|Le g\u00e9n\u00e9rateur tourne encore.|"
    + "Merci, agent ! Trouve maintenant la sortie.|Le g\u00e9n\u00e9rateur s'est arr\u00eat\u00e9.|"
    + "Le pont est lev\u00e9. Frappe le premier levier.|Le pont est encore lev\u00e9.|"
    + "Bien ! Trouve maintenant le second levier.|Le pont est baiss\u00e9.|"
    + "Frappe le second levier pour ouvrir la grille.|La grille est encore ferm\u00e9e.|Super ! La voie est libre.|"
    + "La grille est ouverte.|"
    + "Le chef se cache derri\u00e8re un mur. D\u00e9truis le premier module d'\u00e9nergie.|"
    + "Le premier module d'\u00e9nergie marche encore.|Bien. D\u00e9truis maintenant le second.|"
    + "Le premier module d'\u00e9nergie est d\u00e9truit.|"
    + "D\u00e9truis le second module d'\u00e9nergie pour abattre le mur.|"
    + "Le second module d'\u00e9nergie marche encore.|Le mur est tomb\u00e9. Va attraper le chef !|"
    + "Le second module d'\u00e9nergie est d\u00e9truit.|"
    + "Alors tu es arriv\u00e9 jusqu'ici, agent. C'est ici que tout s'arr\u00eate !|Non ! Ce n'est pas fini...|"
    + "La sortie est ouverte !|"
    + "Marche avec gauche et droite, saute avec haut. Appuie sur OK pr\u00e8s des gens pour parler.|"
    + "Retourne le lui dire.|Trouve ton chemin dans la base. Attention aux gardes !|"
    + "Frappe le chef pour l'affaiblir !|La sortie est ouverte ! Entre par la porte.|niveaux termin\u00e9s|"
    + "Trouve la sortie !|Touche gauche : pause. Touche droite : carte.|Aide|"
    + "Gauche/Droite : marcher~Haut : sauter~OK ou toucher : attaquer, parler~Doubles fl\u00e8ches : sprint~Bouton P : mode pouvoir (consomme de l'\u00e9nergie)~~Les trousses de soins te soignent. Les cellules d'\u00e9nergie remplissent ta barre de pouvoir.~Atteins la porte de sortie pour finir le niveau.~~Touche gauche : pause~Touche droite : carte|"
    + "Agent , les troupes ennemies ont pris la ville. Infiltre leur camp, trouve notre contact et entre.|"
    + "Tu es dans la base ennemie. Arr\u00eate leurs machines et continue.|"
    + "La forteresse est au-del\u00e0 de la rivi\u00e8re. Baisse les ponts et force les grilles.|"
    + "Leur chef est tout pr\u00e8s. Brise ses d\u00e9fenses et arr\u00eate-le pour de bon.|"
    + "Tu as r\u00e9ussi, agent ! Le chef est vaincu et la ville est de nouveau libre.~~Merci d'avoir jou\u00e9 !|"
    + "Fran\u00e7ais|S\u00e9lectionner",
    // pt
    "Fase|Selecionar|Voltar|Sim|N\u00e3o|Pular|Pr\u00f3ximo|Menu|Ativar o som?|Quer mesmo sair do jogo?|"
    + "Reiniciar esta fase?|Tentar de novo?|Voltar ao menu principal?~O progresso nesta fase ser\u00e1 perdido.|"
    + "Apagar todo o progresso?~Todas as fases ser\u00e3o bloqueadas de novo.|Toque para continuar|Jogar|"
    + "Op\u00e7\u00f5es|Ajuda|Sobre|Sair|Apagar progresso|Som: ligado|Som: desligado|Continuar|Reiniciar|Ajuda|"
    + "Sair|Escolha a fase|Vida perdida|Fim de jogo|Fase conclu\u00edda|Sem vidas|Menu principal|Vidas restantes:|"
    + "Jogo:~|~~Vers\u00e3o |~~Criado por:~|~~Obrigado por jogar!|"
    + "Um kit de primeiros socorros! Ele recupera sua sa\u00fade.|"
    + "Uma c\u00e9lula de energia! Ela enche sua barra de poder.|"
    + "Agente! A porta est\u00e1 trancada. Acerte a caixa de controle para abri-la.|"
    + "A caixa de controle ainda funciona. Acerte-a!|Muito bem! Agora o caminho est\u00e1 livre.|"
    + "A caixa de controle est\u00e1 quebrada.|Me ajude! Quebre o gerador para desligar o alarme.|"
    + "O gerador ainda est\u00e1 ligado.|Obrigado, agente! Agora encontre a sa\u00edda.|O gerador parou.|"
    + "A ponte est\u00e1 levantada. Acerte a primeira alavanca.|A ponte ainda est\u00e1 levantada.|"
    + "Bom! Agora encontre a segunda alavanca.|A ponte est\u00e1 abaixada.|"
    + "Acerte a segunda alavanca para abrir o port\u00e3o.|O port\u00e3o ainda est\u00e1 fechado.|"
    + "\u00d3timo! O caminho est\u00e1 livre.|O port\u00e3o est\u00e1 aberto.|"
    + "O chefe se esconde atr\u00e1s de um muro. Destrua o primeiro m\u00f3dulo de energia.|"
    + "O primeiro m\u00f3dulo de energia ainda funciona.|Bom. Agora destrua o segundo.|"
    + "O primeiro m\u00f3dulo de energia foi destru\u00eddo.|"
    + "Destrua o segundo m\u00f3dulo de energia para derrubar o muro.|"
    + "O segundo m\u00f3dulo de energia ainda funciona.|O muro caiu. V\u00e1 pegar o chefe!|"
    + "O segundo m\u00f3dulo de energia foi destru\u00eddo.|"
    + "Ent\u00e3o voc\u00ea chegou at\u00e9 aqui, agente. Aqui \u00e9 o seu fim!|"
    + "N\u00e3o! Isso ainda n\u00e3o acabou...|A sa\u00edda est\u00e1 aberta!|"
    + "Ande com esquerda e direita, pule com cima. Aperte OK perto das pessoas para falar.|Volte e conte a ele.|"
    + "Encontre o caminho pela base. Cuidado com os guardas!|Acerte o chefe para enfraquec\u00ea-lo!|"
    + "A sa\u00edda est\u00e1 aberta! Entre pela porta.|fases conclu\u00eddas|Encontre a sa\u00edda!|"
    + "Tecla esquerda: pausa. Tecla direita: mapa.|Ajuda|"
    + "Esquerda/Direita: andar~Cima: pular~OK ou toque: atacar, falar~Setas duplas: corrida~Bot\u00e3o P: modo poder (gasta energia)~~Kits m\u00e9dicos curam voc\u00ea. C\u00e9lulas de energia enchem sua barra de poder.~Chegue \u00e0 porta de sa\u00edda para terminar a fase.~~Tecla esquerda: pausa~Tecla direita: mapa|"
    + "Agente , tropas inimigas tomaram a cidade. Infiltre-se no acampamento delas, encontre nosso contato e entre.|"
    + "Voc\u00ea est\u00e1 na base inimiga. Desligue as m\u00e1quinas e siga em frente.|"
    + "A fortaleza fica al\u00e9m do rio. Abaixe as pontes e atravesse os port\u00f5es.|"
    + "O chefe deles est\u00e1 perto. Quebre as defesas dele e detenha-o de vez.|"
    + "Voc\u00ea conseguiu, agente! O chefe foi derrotado e a cidade est\u00e1 livre de novo.~~Obrigado por jogar!|"
    + "Portugu\u00eas|Selecionar"
    };
    /**
     * Inclusive start/end pairs of label indices, filled from fields 1 onward in order. The eleven
     * pairs cover 19+1+4+13+10+16+2+1+3+3+2 = 74 indices, which must equal the number of fields
     * between the "Level" word and the help title.
     */
    static final int[] RANGES = {0, 18, 20, 20, 24, 27, 29, 41, 52, 61, 70, 85, 112, 113, 119, 119, 124, 126, 128, 130, 137, 138};
    /**
     * Label table id per language, in T's order.
     */
    static final int[] LABELS = {4102, 37889, 31746, 38914, 41984, 40960};
    /**
     * Help/story page table id per language, in T's order.
     */
    static final int[] PAGES = {16391, 36864, 38913, 35840, 38912, 37888};

    /**
     * Splits each language on '|' and builds a 139-entry label table and a seven-line page table,
     * while collecting the language name and "Select" word for table 4103.
     */
    static void texts() {
        List<String> names = new ArrayList<>(), sel = new ArrayList<>();
        for (int l = 0; l < T.length; l++) {
            String[] f = T[l].split("\\|");
            // Indices 0-138; 138 is the end of the last range.
            String[] lab = new String[139];
            // "-" is used rather than an empty string because table() rejects empty lines.
            Arrays.fill(lab, "-"); // unused indices
            int k = 1;
            // k runs from 1 to 75 here, leaving fields 75 onward for the pages.
            for (int r = 0; r < RANGES.length; r += 2)
                for (int i = RANGES[r]; i <= RANGES[r + 1]; i++) lab[i] = f[k++];
            // Index 22 lies outside all ranges and receives the help text.
            lab[22] = f[76];                  // help text, also help page line 1
            // Indices 42-51 also lie outside the ranges. They hold the level names 1-10 built from
            // field 0; for example, Spanish gets "Nivel 3".
            for (int i = 0; i < 10; i++) lab[42 + i] = f[0] + " " + (i + 1); // level names
            put(LABELS[l], TXT, table(Arrays.asList(lab)));
            // subList(75, 82) covers fields 75-81: help title, help text and the five story pages.
            put(PAGES[l], TXT, table(Arrays.asList(f).subList(75, 82)));
            names.add(f[82]);
            sel.add(f[83]);
        }
        names.addAll(sel);                    // 4103: names first half, descriptions second half
        put(4103, TXT, table(names));
    }

    /**
     * Joins the lines with '\n' and appends '#', encoded as Latin-1. An empty line, or one
     * containing '#' or a newline, throws, because it would shift the line count or produce the
     * "\n#" end mark too early.
     */
    static byte[] table(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            if (s.isEmpty() || s.indexOf('#') >= 0 || s.indexOf('\n') >= 0) throw new IllegalArgumentException(s);
            sb.append(s).append('\n');
        }
        // getBytes turns characters outside Latin-1 into '?'; all escapes in T fall inside
        // Latin-1.
        return sb.append('#').toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- number tables ("n," each, '$' at the end)

    static byte[] csv(int... v) {
        StringBuilder sb = new StringBuilder();
        // A comma follows every value and a newline follows every sixth, so each six-value row
        // reads as one line; csv(1, 2) gives "1,2,$".
        for (int i = 0; i < v.length; i++) sb.append(v[i]).append(i % 6 == 5 ? ",\n" : ",");
        return sb.append('$').toString().getBytes(StandardCharsets.US_ASCII);
    }

    static void tables() {
        // Soft-key layouts, rows of srcX,srcY,w,h,x,y (SoftKeys): row 2/3 = menu left/right touch
        // buttons (x,y = cols 4,5; w,h = cols 2,3), row 5/6 = left/right soft-key label cells,
        // row 11 = rect x,y,w,h drawn each frame with colour 0; the other rows are unused.
        // 1033: narrow layout, screen width 320 (x 480 high); 1032: any other width, made for 480 x 800.
        for (int s = 0; s < 2; s++) {
            // The int W hides the class W inside this loop. For the narrow layout, bw = 64 and bh
            // = 48, so rows 2 and 3 place 64 x 48 buttons at y = 480 - 30 - 48 = 402, at x 0 and
            // 256.
            int W = s == 0 ? 320 : 480, H = s == 0 ? 480 : 800, bw = W / 5, bh = H / 10;
            // Twelve rows of six values: rows 7-10 are all zeros, and row 11 spans the full width
            // of the bottom 25 px.
            put(s == 0 ? 1033 : 1032, TXT, csv(
                    0, 0, 40, 40, W / 2 - 20, H - 120,  0, 0, 40, 40, W / 2 - 20, H - 75,
                    0, 0, bw, bh, 0, H - 30 - bh,      0, 0, bw, bh, W - bw, H - 30 - bh,
                    0, 0, W, H - 130, 0, 0,
                    0, 0, 80, 25, 0, H - 25,           0, 0, 80, 25, W - 80, H - 25,
                    0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 0, 0,
                    0, H - 25, W, 25, 0, 0));
        }
        // 2058 world map (GameScreen.prepareWorldMap/drawWorldMap) on sheet 2049: row 0 half map,
        // rows 1,2,3,6,7,8 level markers (dst offset from the map's left half), row 5 highlight half
        put(2058, TXT, csv(0, 0, 140, 200, 0, 0,  140, 120, 20, 20, 20, 160,  160, 120, 20, 20, 60, 150,
                180, 120, 20, 20, 100, 130,  200, 120, 20, 20, 0, 0,  140, 0, 120, 120, 0, 0,
                220, 120, 20, 20, 70, 60,  240, 120, 20, 20, 30, 40,  140, 140, 20, 20, 110, 80));
        // 2059 level select (ItemMenu.drawLevelSelect) on sheet 2051 over map 2050 (280 x 150):
        // rows 0-9 level i selected, 10-19 level i not selected, 20 bobbing marker
        int[] v = new int[126];
        for (int i = 0; i < 20; i++) {
            // Both icon rows get the same destination per level, stepping 26 px right and 9 px up.
            // Level 4 (i = 3 or 13) goes to (86, 83), and level 10 ends at (242, 29), with its
            // right edge at 266, inside the 280-wide map.
            int[] row = {24 * (i % 10), 24 * (i / 10), 24, 24, 8 + 26 * (i % 10), 110 - 9 * (i % 10)};
            System.arraycopy(row, 0, v, 6 * i, 6);
        }
        // The final row cuts out the marker triangle at (0, 48) with a zero offset.
        System.arraycopy(new int[] {0, 48, 12, 12, 0, 0}, 0, v, 120, 6);
        put(2059, TXT, csv(v));
    }

    // ---------------------------------------------------------------- sounds (pack 12, VFSO: rp12part<k>.wav)

    static void sounds() {
        // Semitone steps above 262 Hz.
        int[] m = {0, 2, 4, 7, 9, 7, 4, 2}; // menu music: short loopable phrase
        int[] music = new int[m.length * 3];
        for (int i = 0; i < m.length; i++) {
            // Equal-tempered pitch, truncated: 2 semitones gives 294 Hz, 4 gives 330, 7 gives 392
            // and 9 gives 440.
            int f = (int) (262 * Math.pow(2, m[i] / 12.0));
            music[3 * i] = f;
            music[3 * i + 1] = f;
            // Each note is a flat 180 ms segment with equal start and end frequency, so the phrase
            // lasts 1440 ms.
            music[3 * i + 2] = 180;
        }
        // {wave (0 sine, 1 square, 2 noise), then segments of startHz, endHz, ms}
        int[][] s = {
                {1, 900, 300, 150},                        // 12288 item 2: player attack
                {1, 1200, 500, 150},                       // 12289 item 7: air attack
                {1, 600, 150, 400},                        // 12290 item 6: actor defeated
                {0, 500, 80, 900},                         // 12291 item 3: player death
                null,                                      // 12292 item 0: menu music (loops)
                {0, 523, 523, 150, 659, 659, 150, 784, 784, 150, 1047, 1047, 350}, // 12293 item 5: level end
                {0, 660, 660, 120, 990, 990, 130},         // 12294 item 1: sound switched on
                {2, 200, 200, 250}};                       // 12295 item 4: enemy pushed into a trigger
        for (int i = 0; i < 8; i++) {
            // The null row selects the music segments with sine wave 0; other rows split into
            // their wave code and the segment triples after it.
            int[] a = s[i] == null ? music : Arrays.copyOfRange(s[i], 1, s[i].length);
            put(12288 + i, WAV, wav(s[i] == null ? 0 : s[i][0], a));
        }
    }

    /**
     * Synthesises 16-bit mono PCM at 8000 Hz from {startHz, endHz, ms} triples, sweeping the
     * frequency linearly within each segment, and wraps the samples in a 44-byte WAV header.
     */
    static byte[] wav(int wave, int... seg) {
        int rate = 8000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Seeded with the wave code, so the noise is identical on every run; only wave 2 draws
        // from it.
        Random rnd = new Random(wave);
        // The phase carries across segments, so pitch changes between segments do not jump the
        // waveform.
        double ph = 0;
        for (int i = 0; i < seg.length; i += 3) {
            // Integer sample count per segment; 150 ms gives 1200.
            int n = rate * seg[i + 2] / 1000;
            for (int j = 0; j < n; j++) {
                // Linear sweep: for {900, 300, 150}, the frequency falls from 900 Hz at sample 0
                // to 300.5 Hz at sample 1199.
                double f = seg[i] + (seg[i + 1] - seg[i]) * (double) j / n;
                ph += 2 * Math.PI * f / rate;
                // Gain rises over the first 80 samples and falls over the last 80 of each segment;
                // a segment shorter than 160 samples never reaches full gain.
                double env = Math.min(1, Math.min(j, n - 1 - j) / (rate * 0.01)); // 10 ms fades
                // The square wave runs at 0.6 of the sine level, and noise is uniform in [-1, 1).
                double v = wave == 0 ? Math.sin(ph) : wave == 1 ? Math.signum(Math.sin(ph)) * 0.6 : rnd.nextDouble() * 2 - 1;
                // Peak 9000 out of 32767 (5400 for square) leaves headroom; the cast truncates
                // toward zero.
                int x = (int) (v * env * 9000);
                // write() keeps the low byte, so the two writes give a little-endian 16-bit
                // sample, negatives included.
                pcm.write(x);
                pcm.write(x >> 8);
            }
        }
        // The RIFF size is 36 plus the data bytes, counting everything after the first 8 header
        // bytes. The fmt chunk holds size 16, PCM format 1, one channel, the sample rate, byte
        // rate rate * 2, block align 2 and 16 bits per sample.
        return le().a("RIFF").i(36 + pcm.size()).a("WAVEfmt ").i(16).s(1, 1).i(rate, rate * 2).s(2, 16)
                .a("data").i(pcm.size()).a(pcm.toByteArray()).bytes();
    }

    // ---------------------------------------------------------------- level data: Levels.entry, else a minimal valid stand-in

    /** Byte writer: little-endian (DataReader/DataStream data) or big-endian (pack headers, PNG). */
    static class W {
        /**
         * Collects output in memory; bytes() returns a copy of what was written.
         */
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final boolean be;
        W(boolean be) { this.be = be; }
        /**
         * write() keeps only the low 8 bits, so callers pass unmasked ints and shifted values
         * freely.
         */
        W b(int... v) { for (int x : v) o.write(x); return this; }
        /**
         * A short is written as two bytes, in the chosen order, taken from the low 16 bits.
         */
        W s(int... v) { for (int x : v) if (be) b(x >> 8, x); else b(x, x >> 8); return this; }
        /**
         * An int is split into its high and low 16-bit halves: big-endian 0x01020304 becomes 01 02
         * 03 04, little-endian 04 03 02 01.
         */
        W i(int... v) { for (int x : v) if (be) s(x >> 16, x); else s(x, x >> 16); return this; }
        W a(byte[] d) { o.writeBytes(d); return this; }
        /**
         * Latin-1 maps each char below 256 to one byte, which suits ASCII tags such as "RIFF".
         */
        W a(String d) { return a(d.getBytes(StandardCharsets.ISO_8859_1)); }
        byte[] bytes() { return o.toByteArray(); }
    }

    static W le() { return new W(false); }

    static W be() { return new W(true); }

    /**
     * Builds binary level structures for the animation sets, level maps, stages, actor lists and
     * stage sprites. Each goes through put(), so Levels.entry() replaces any id it holds.
     */
    static void levelData() {
        // Rows are {id, outer count, frames per outer item, width, height}. Player and enemy share
        // 23 x 9 with a 28 x 44 box; the title id 16384 has a single 320 x 80 frame.
        int[][] anim = {{8192, 23, 9, 28, 44}, {7168, 23, 9, 28, 44}, {9216, 23, 9, 44, 60}, {10240, 4, 4, 32, 38}, {16384, 1, 1, 320, 80}};
        for (int[] a : anim) { // AnimationSet: 1 set {dummy, block, block}; each frame: block + 2 box corners
            // A leading byte 1, then a short 24, which equals the byte size of the twelve shorts
            // after it; those shorts hold two w x h boxes. The outer count follows.
            W o = le().b(1).s(24, 0, 0, 0, 0, 0, 0, a[3], a[4], 0, 0, a[3], a[4]).s(a[1]);
            for (int k = 0; k < a[1]; k++) {
                // Each outer item starts with its frame count and the w x h size.
                o.s(a[2], a[3], a[4]);
                for (int f = 0; f < a[2]; f++) {
                    // Each frame is a short 3, then w, h, 0, 0, followed by three 8-byte records
                    // of three shorts and two bytes. The first record holds 1 in its third short
                    // and the third holds w and h. For id 10240 (4 x 4), the entry comes to 29 + 4
                    // * (6 + 4 * 34) = 597 bytes.
                    o.s(3, a[3], a[4], 0, 0);
                    o.s(0, 0, 1).b(0, 0).s(0, 0, 0).b(0, 0).s(a[3], a[4], 0).b(0, 0);
                }
            }
            put(a[0], BIN, o.bytes());
        }
        // Grid size in cells.
        int cols = 40, rows = 64; // LevelMap: floor along the bottom row
        for (int id : new int[] {17409, 18433, 21505, 22529}) {
            // Header: width and height in cells, then a zero int.
            W o = le().s(cols, rows).i(0);
            // Two layers of 2560 shorts. Row 63 of the first layer holds 2 and row 63 of the
            // second (overall row 127) holds 1, with everything else 0, so each entry is 8 + 10240
            // = 10248 bytes.
            for (int k = 0; k < 2 * cols * rows; k++) o.s(k / cols == rows - 1 ? 2 : k / cols == 2 * rows - 1 ? 1 : 0);
            put(id, BIN, o.bytes());
        }
        for (int id : new int[] {17411, 18434, 21506, 22530}) { // Stage: 1 layer of 16 cells
            // Pixel size 640 x 1024 (16 px per cell), then one layer of 16 cells.
            W o = le().s(cols * 16, rows * 16).b(1).s(16);
            // Each cell is short 0, byte 0, then int x and y: x runs 16, 48, ... 496 along y 16.
            for (int k = 0; k < 16; k++) o.s(0).b(0).i(16 + 32 * k, 16);
            put(id, BIN, o.bytes());
        }
        for (int id : new int[] {17408, 18432, 21504, 22528}) { // ActorManager: 1 inactive enemy
            // A count of 1, then 300, 900, 28, 44 (28 x 44 being the enemy block size), then
            // twelve bytes of which only the second is 1, two zero shorts and two zero bytes.
            put(id, BIN, le().s(1, 300, 900, 28, 44).b(0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).s(0, 0).b(0, 0).bytes());
        }
        W o = le().b(1).s(22); // StageSprites: layer 0 rects as in 11266, 18 one-frame sections
        // 22 rects on the 32 px grid of sheet 11266; rect 0 is empty and the rest are 16 x 16.
        for (int k = 0; k < 22; k++) o.s(32 * (k % 8), 32 * (k / 8), k == 0 ? 0 : 16, k == 0 ? 0 : 16);
        o.s(18);
        // Each section record is eleven shorts and two bytes, 24 bytes in all.
        for (int k = 0; k < 18; k++) o.s(1, 16, 16, 1, 16, 16, 0, 0, 0, 0, 1).b(0, 0);
        put(11264, BIN, o.bytes());
    }

    // ---------------------------------------------------------------- pack files

    static boolean chunked(int p) {
        // Tests bit p - 1 of 0xFC01FFFF for packs up to 32 (bits 0-16 are packs 1-17, bits 26-31
        // packs 27-32) and bit p - 33 of 0x3E03 above that (bits 0-1 are packs 33-34, bits 9-13
        // packs 42-46).
        return p <= 32 ? (0xFC01FFFF >>> (p - 1) & 1) != 0 : (0x3E03 >>> (p - 33) & 1) != 0;
    }

    static void write(File dir) throws IOException {
        // Removes earlier outputs first, matching plain packs, parts and .wav parts, so an entry
        // no longer generated leaves no stale file.
        for (File f : dir.listFiles())
            if (f.getName().matches("rp\\d+(part\\d+)?\\.(rp|wav)")) f.delete();
        Map<Integer, List<Integer>> packs = new TreeMap<>();
        // id >> 10 is the pack number and id & 1023 the entry. DATA iterates in sorted order, so
        // each list is ascending.
        for (int id : DATA.keySet()) packs.computeIfAbsent(id >> 10, k -> new ArrayList<>()).add(id);
        Map<String, byte[]> out = new TreeMap<>();
        for (int p : packs.keySet()) {
            // The entry count is the highest entry plus one. Ids 12288-12295 give pack 12 eight
            // entries, and any gap below the highest becomes an empty entry.
            int n = (Collections.max(packs.get(p)) & 1023) + 1;
            byte[][] e = new byte[n][];
            // Header: flag byte, entry count as a short, then n u32 sizes and n type bytes.
            W data = be(), head = be().b(1).s(n); // flags 1: sizes are u32
            // The assignment fills e in the same pass, so sizes and data come from the same
            // arrays; missing ids get a zero-length array.
            for (int i = 0; i < n; i++) head.i((e[i] = DATA.getOrDefault(p << 10 | i, new byte[0])).length);
            // Missing ids get type BIN.
            for (int i = 0; i < n; i++) head.b(TYPE.getOrDefault(p << 10 | i, BIN));
            for (byte[] b : e) data.a(b);
            byte[] hd = head.bytes(), d = data.bytes();
            if (!chunked(p)) {
                // Plain pack: the header, then the total data length as a u32, then all entry data
                // back to back.
                out.put("rp" + p + ".rp", head.i(d.length).a(d).bytes());
                continue;
            }
            W body = be();
            if (p == 12) { // VFSO: entry i is the whole file rp12part<i+1>.<ext>
                // VFSO body: 1 and the entry count as ints, then a 12-byte record per entry.
                body.i(1, n);
                for (int i = 0; i < n; i++) {
                    int t = TYPE.getOrDefault(p << 10 | i, BIN);
                    // Record: type byte, zero byte, part number i + 1 as a short, and two zero
                    // ints. The part number matches the file name stored next.
                    body.b(t, 0).s(i + 1).i(0, 0);
                    // WAV entries get .wav and any other type .rp; entry 0 becomes rp12part1.wav.
                    out.put("rp12part" + (i + 1) + (t == WAV ? ".wav" : ".rp"), e[i]);
                }
            } else { // FSLM: all data in one part, rp<N>part1.rp
                // FSLM body: data length, 1, data length, all as ints.
                body.i(d.length, 1, d.length);
                out.put("rp" + p + "part1.rp", d);
            }
            byte[] bd = body.bytes();
            // part0 holds the '%RP%' tag, the shorts 4 and 2, then the RPHe section and the body
            // section. Each section is written as tag, byte length, the int 1, then its bytes.
            out.put("rp" + p + "part0.rp", be().i(0x25525025).s(4, 2).i(0x52504865, hd.length, 1).a(hd) // '%RP%', 'RPHe'
                    .i(p == 12 ? 0x5646534F : 0x46534C4D, bd.length, 1).a(bd).bytes());               // 'VFSO' / 'FSLM'
        }
        long size = 0;
        // Files are written only after every pack is built, in name order from the TreeMap.
        for (Map.Entry<String, byte[]> f : out.entrySet()) {
            java.nio.file.Files.write(new File(dir, f.getKey()).toPath(), f.getValue());
            size += f.getValue().length;
        }
        // The summary counts entries, packs, files and total bytes written.
        System.out.println("MakePacks: " + DATA.size() + " entries, " + packs.size() + " packs, " + out.size() + " files, "
                + size + " bytes in " + dir);
    }
}
