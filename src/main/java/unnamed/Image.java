/*
 * Wraps an Android Bitmap as a drawable image and converts between bitmap configs and ARGB int
 * pixels. Static factories build images blank, filled with a colour, cut and transformed from
 * another image, decoded from bytes, a stream or a named raw resource, or built from an ARGB
 * array. getRGB reads a region back as ARGB ints with the per-config pixel decoders, and first
 * redraws a bitmap that has no config into a fresh copy. A mutable bitmap gets a Canvas and
 * Graphics when constructed. copyFrom swaps in another image's bitmap and canvas and drops the
 * cached drawable, so getDrawable rebuilds it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.javaground.android.AndroidBridgeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class Image {

    private Bitmap bitmap;
    private Graphics graphics;
    private Canvas canvas;
    private BitmapDrawable drawable;

    /**
     * Only a mutable bitmap gets a Canvas and a Graphics over it; for an immutable bitmap both
     * fields stay null.
     */
    protected Image(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap.isMutable()) {
            canvas = new Canvas(bitmap);
            graphics = new Graphics(canvas);
        }
        AppHost.attachTarget(this);
    }

    /**
     * Reads one pixel from a buffer holding four bytes per pixel in R, G, B, A order and packs it
     * as ARGB; for x=2, y=1, width=10 the pixel starts at byte (2 + 10) * 4 = 48.
     */
    private static int argbPixel(byte[] buffer, int x, int y, int width) {
        int pos = (x + (y * width)) << 2;
        return (buffer[pos + 3] & 0xFF) << 24
                | (buffer[pos + 0] & 0xFF) << 16
                | (buffer[pos + 1] & 0xFF) << 8
                | buffer[pos + 2] & 0xFF;
    }

    /**
     * Moves each 4-bit channel to the top of its 8-bit channel and leaves the low nibble zero, so
     * 0xFFFF becomes 0xF0F0F0F0; the masks keep the short's sign extension out of the result.
     */
    public static int argb4444ToArgb(short pixel) {
        return ((pixel & 0xF000) << 16)
                + ((pixel & 0x0F00) << 12)
                + ((pixel & 0x00F0) << 8)
                + ((pixel & 0x000F) << 4);
    }

    /**
     * Returns -1 for a null or unlisted config, which makes getRGB skip the bulk copy.
     */
    private static int bytesPerPixel(Bitmap.Config config) {
        if (config == null)
            return -1;
        switch (config) {
            case ALPHA_8:
                return 1;
            case ARGB_4444:
            case RGB_565:
                return 2;
            case ARGB_8888:
                return 4;
        }
        return -1;
    }

    /**
     * Reads a little-endian 16-bit pixel: for x=3, y=0 the low byte is at index 6 and the high
     * byte at index 7.
     */
    public static short readShortPixel(byte[] buffer, int x, int y, int width) {
        int pos = 1 + ((x + (y * width)) << 1);
        return (short) (((buffer[pos] << 8) & 0xFF00) | (buffer[pos - 1] & 0xFF));
    }

    /**
     * Widens the 5-6-5 channels to 8 bits by shifting and sets full alpha; the low bits stay zero,
     * so white 0xFFFF becomes 0xFFF8FCF8.
     */
    public static int rgb565ToArgb(short pixel) {
        return 0xFF000000
                | (0xF800 & pixel) << 8
                | (0x07E0 & pixel) << 5
                | (0x001F & pixel) << 3;
    }

    /**
     * The white erase gives every pixel of the new bitmap a defined value; a bitmap created from a
     * size alone is mutable, so the image gets a Graphics.
     */
    public static Image createWhiteImage(int width, int height, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(width, height, config);
        b.eraseColor(0xFFFFFFFF);
        return new Image(b);
    }

    /**
     * RGB_565 has no alpha channel, so this image is always opaque.
     */
    public static Image createImage(int width, int height) {
        return createWhiteImage(width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Returns true at the first entry whose alpha is below 0xFF; an empty array gives false.
     */
    public static boolean hasTranslucentPixels(int[] rgbData) {
        boolean result = false;
        for (int i = rgbData.length - 1; i >= 0; i--) {
            if ((rgbData[i] & 0xFF000000) != 0xFF000000) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Integer division truncates: channel 64 with alpha 128 gives 64 * 255 / 128 = 127.
     */
    private static int scaleChannel(int channel, int a) {
        return (channel & 0xFF) * 255 / a;
    }

    private static int unpremultiplyAlpha(int pixel) {
        int a = (pixel >> 24) & 0xFF;
        // A zero alpha would divide by zero in scaleChannel, so fully transparent pixels are
        // returned unchanged.
        if (a == 0)
            return pixel;
        int r = scaleChannel(pixel >> 16, a);
        int g = scaleChannel(pixel >> 8, a);
        int b = scaleChannel(pixel, a);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static Image createImage(int width, int height, boolean transparent, int color) {
        // Only a transparent image gets an alpha channel; an opaque one is RGB_565.
        Image image = createWhiteImage(width, height, transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Graphics painter = image.getGraphics();
        // The paint colour is saved here and restored at the end, and the blend mode is set back
        // to 0, so later drawing on this image starts from those values.
        int oldColor = painter.getPaintColor();
        painter.setBlendMode(1);
        if (transparent)
            painter.setPaintColor(color);
        else
            painter.setColor(color);
        painter.fillRect(0, 0, width, height);
        painter.setBlendMode(0);
        painter.setPaintColor(oldColor);
        return image;
    }

    public static Image createImage(Image src, int x, int y, int w, int h, int transform) {
        Matrix matrix = null;
        boolean filter = false;
        // Transform 0 copies the region as it is, with no matrix and no filtering; any other value
        // builds a matrix through Graphics and turns on filtering.
        if (transform != 0) {
            matrix = Graphics.getTransformMatrix(transform, 0, 0, 0, 0);
            filter = true;
        }
        // Bitmap.createBitmap throws IllegalArgumentException if the region does not lie within
        // the source bitmap.
        Bitmap bitmap = Bitmap.createBitmap(src.getBitmap(), x, y, w, h, matrix, filter);
        return new Image(bitmap);
    }

    public static Image createImage(InputStream stream) {
        // The stream is read to its end but not closed here, so the caller still owns it.
        byte[] buff = AndroidBridgeActivity.readFully(stream);
        return createImage(buff, 0, buff.length);
    }

    public static Image createImage(String name) throws IOException {
        // Names are resolved under /res/raw: hero.png and /hero.png both become /res/raw/hero.png,
        // and a name already starting with /res/raw is used unchanged.
        if (!name.startsWith("/res/raw")) {
            StringBuffer sb = new StringBuffer();
            sb.append("/res/raw");
            if (!name.startsWith("/")) {
                sb.append('/');
            }
            sb.append(name);
            name = sb.toString();
        }
        InputStream in = Image.class.getResourceAsStream(name);
        if (in != null) {
            try {
                return createImage(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        // Reached only when no resource exists at the resolved name.
        throw new IOException("Image.createImage failed, resource not found: " + name);
    }

    public static Image createImage(byte[] buff, int offset, int len) {
        int rawLength = buff.length;
        // Checks only the upper end: offset 10 with len 20 on a 25-byte array throws because 30 >
        // 25.
        if (offset + len > rawLength)
            throw new ArrayIndexOutOfBoundsException((new StringBuilder()).append("Failed to create image, invalid offset/length: ").append(offset).append(" + ").append(len).append(" > ").append(rawLength).toString());
        Bitmap raw = BitmapFactory.decodeByteArray(buff, offset, len);
        if (raw != null)
            return new Image(raw);
        // When the platform decoder returns null, PNG data goes to PngDecoder instead, and
        // anything else is rejected.
        if (PngDecoder.isPng(buff, offset, len)) {
            PngDecoder decoder = new PngDecoder(buff, offset, len);
            return decoder.toImage();
        }
        throw new IllegalArgumentException("Failed to decode image!");
    }

    public static Image createRGBImage(int[] rgbData, int width, int height, boolean processAlpha) {
        Bitmap bitmap;
        // ARGB_8888 is chosen only when alpha is to be processed and some pixel is not fully
        // opaque; otherwise RGB_565 drops any alpha.
        boolean transparent = processAlpha && hasTranslucentPixels(rgbData);
        try {
            bitmap = Bitmap.createBitmap(rgbData, width, height, transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        } catch (Throwable ex) {
            System.out.println("Exception in createRGBImage: " + (rgbData == null ? (Object) rgbData : (Object) (rgbData.length + " " + width + " " + height)));
            ex.printStackTrace();
            // Any failure, an Error included, is printed with the array length and size and
            // rethrown unchecked.
            throw new RuntimeException(ex);
        }
        return new Image(bitmap);
    }

    private void copyFrom(Image other) {
        // Only a mutable image rebinds its Graphics to the other image's canvas; the cached
        // drawable is cleared so getDrawable rebuilds it over the new bitmap.
        if (bitmap.isMutable()) {
            canvas = other.canvas;
            graphics.setCanvas(canvas);
        }
        drawable = null;
        bitmap = other.bitmap;
    }

    /**
     * Fills rgbData with the w by h region at x, y as ARGB ints, where row r of the region starts
     * at offset + r * scanlength.
     */
    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int w, int h) {
        Bitmap.Config format = bitmap.getConfig();
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // A bitmap with no config has no known layout, so it is redrawn into a new image whose
            // pixels are then read as ARGB_8888.
            if (format == null) {
                redrawIntoCopy();
                format = Bitmap.Config.ARGB_8888;
            }
            // For a 10 by 5 ARGB_8888 bitmap, total is 10 * 5 * 4 = 200 bytes: the whole bitmap,
            // even when only a small region is read.
            int total = width * height * bytesPerPixel(format);
            // An unlisted config has no size here and is read pixel by pixel below.
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(total, 0));
            if (total >= 0)
                bitmap.copyPixelsToBuffer(buffer);
            byte[] rawData = buffer.array();
            int start = offset;
            // copyPixelsToBuffer gives ARGB_8888 data with colour premultiplied by alpha, so each
            // pixel is unpremultiplied before it is stored.
            if (format == Bitmap.Config.ARGB_8888) {
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int pixel = argbPixel(rawData, x + col, y + row, width);
                        rgbData[row * scanlength + start + col] = unpremultiplyAlpha(pixel);
                    }
                }
            } else if (format == Bitmap.Config.RGB_565) {
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int pixel = readShortPixel(rawData, x + col, y + row, width);
                        rgbData[row * scanlength + start + col] = rgb565ToArgb((short) pixel);
                    }
                }
            } else if (format == Bitmap.Config.ARGB_4444) {
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int pixel = readShortPixel(rawData, x + col, y + row, width);
                        rgbData[row * scanlength + start + col] = argb4444ToArgb((short) pixel);
                    }
                }
            } else if (format == Bitmap.Config.ALPHA_8) {
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        // One byte per pixel; the raw byte is stored without conversion to ARGB.
                        int pixel = rawData[x + col + ((y + row) * width)];
                        rgbData[row * scanlength + start + col] = pixel;
                    }
                }
            } else {
                // The fallback reads through getPixel. After each row of w writes, o skips
                // scanlength - w entries, so w=4 with scanlength=10 skips 6. The x and y
                // parameters double as loop counters.
                int yStride = scanlength - w;
                int sx = x + w;
                int sy = y + h;
                int o = offset;
                while (y < sy) {
                    for (x = sx - w; x < sx; x++) {
                        rgbData[o++] = bitmap.getPixel(x, y);
                    }
                    y++;
                    o += yStride;
                }
            }
        } catch (Exception ex) {
            // Any exception is printed and swallowed, so rgbData may be left partly filled and no
            // error reaches the caller.
            ex.printStackTrace();
        }
    }

    public Graphics getGraphics() {
        // Rebinds the shared Graphics to the current canvas on each call, since copyFrom can
        // replace that canvas; every caller gets the same Graphics instance.
        graphics.setCanvas(canvas);
        return graphics;
    }

    protected BitmapDrawable getDrawable() {
        // Built once and cached until copyFrom clears it; dithering, anti-aliasing and filtering
        // are off, so the bitmap's pixels are drawn without smoothing.
        if (drawable == null) {
            drawable = new BitmapDrawable(bitmap);

            drawable.setDither(false);
            drawable.setAntiAlias(false);
            drawable.setFilterBitmap(false);
        }
        return drawable;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    private void redrawIntoCopy() {
        // Draws this image at 0, 0 into a new image of the same size, using blend mode 1 and then
        // restoring the copy's previous mode, and then takes over the copy's bitmap and canvas.
        Image temp = ImageUtil.createBitmap(bitmap.getWidth(), bitmap.getHeight(), 0);
        Graphics g = temp.graphics;
        int saved = g.getBlendMode();
        g.setBlendMode(1);
        g.drawImage(this, 0, 0, 20);
        g.setBlendMode(saved);

        copyFrom(temp);
    }
}
