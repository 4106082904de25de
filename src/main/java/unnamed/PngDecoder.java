/*
 * Decodes a PNG held in a byte array into an ARGB Image. The constructor walks the chunks twice
 * through the shared read buffer and position in GameCanvas, saving and restoring them around its
 * work. The first pass reads the header, palette and transparency and adds up the image-data
 * lengths. The second pass inflates the image data into pixels, directly for a single IDAT chunk
 * or after joining several. toImage builds ARGB values with toArgb and passes them to
 * GameCanvas.createRgbImage; toArgb releases pixels and paletteBytes, so it expects one call per
 * decoder.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PngDecoder
{
    public byte[] paletteBytes;
    public int width;
    public int height;
    private byte filterMethod;
    private byte bitDepth;
    private byte colorType, compression, interlace, bytesPerPixel;
    private int[] palette;
    private int pixelsPerByte;
    private boolean hasAlpha;
    private int transparentRgb = -1;
    public byte[] pixels;

    public PngDecoder(byte[] png, int offset, int len)
    {
        // The shared reader state is saved here and put back in the finally block, so a caller
        // that was partway through another buffer can continue.
        byte[] savedBuffer = getBytes();
        int savedPos = getOffset();

        setBuffer(png);
        setOffset(offset);


        try
        {
            // skip the PNG signature
            readLong();
 
            int dataPos = getOffset();
            byte[] imageBytes = null;

            int numIdat = 0, pos = 0, imageLen = 0;
            // Pass 2 needs numIdat and imageLen from pass 1 to know whether the image data can be
            // inflated where it lies or must first be gathered into one array.
            for (int pass = 1; pass <= 2; pass++)
            {
                int pngEnd = offset + len;
                setOffset(dataPos);

                boolean end = false;
                while (!end && getOffset() < pngEnd)
                {
                    // Each chunk is a big-endian length, a type, the data and a CRC. Handlers read
                    // the data relative to the current position, and the advance and CRC read
                    // below step to the next chunk whatever a handler consumed.
                    int chunkLen = readInt();
                    int type = readInt();

                    if (pass == 1)
                    {
                        if (type == 0x49484452) // IHDR
                        {
                            readHeader(chunkLen);
                        }
                        else if (type == 0x504C5445) // PLTE
                        {
                            paletteBytes = new byte[chunkLen];

                            // Copied straight from png at the current offset; the colours are
                            // merged into the palette only in toArgb.
                            System.arraycopy(png, getOffset(), paletteBytes, 0, chunkLen);
                        }
                        else if (type == 0x49444154) // IDAT
                        {
                            numIdat++;
                            imageLen += chunkLen;
                        }
                        else if (type == 0x74524E53) // tRNS
                        {
                            readTransparency(chunkLen);
                        }
                        else if (type == 0x49454E44) // IEND
                        {
                            end = true;
                        }
                    }
                    else if (pass == 2)
                    {
                        if (type == 0x49444154) // IDAT
                        {
                            // A lone IDAT is inflated in place from the input buffer. With
                            // several, their bytes are appended in order into imageBytes and
                            // inflated together after both passes.
                            if (numIdat == 1)
                            {
                                inflateData(chunkLen);
                            }
                            else
                            {
                                if (imageBytes == null)
                                    imageBytes = new byte[imageLen];
                                System.arraycopy(getBytes(), getOffset(), imageBytes, pos, chunkLen);
                                pos += chunkLen;
                            }
                        }
                        else if (type == 0x49454E44) // IEND
                        {
                            end = true;
                        }
                    }

                    // If IEND is never reached, the loop stops at offset + len.
                    advance(chunkLen);
                    // skip the CRC
                    readInt();
                }
            }
            if (imageBytes != null)
            {
                setBuffer(imageBytes);
                setOffset(0);
                inflateData(imageLen);
            }
        }
        catch (Exception e)
        {
            // Any exception while parsing, such as reading past the end of the array, is rethrown
            // as a RuntimeException that carries only its toString text.
            throw new RuntimeException(e.toString());
        }
        finally
        {
            setBuffer(savedBuffer);
            setOffset(savedPos);
        }
    }
    /**
     * For a palette image tRNS holds one alpha value per palette entry, starting at index 0; any
     * value below 255 marks the image as having alpha. For grey and truecolour it holds the one
     * sample value, two bytes a channel, that is fully transparent.
     */
    private void readTransparency(int chunkLen)
    {
        // Grey: byte 1 is the low byte of the two-byte grey sample. Masking with palette.length -
        // 1 keeps it in range, and the matching entry loses its alpha. Example at bit depth 2:
        // sample 0x0002 clears entry 2.
        if (colorType == 0)
            palette[getByte(1) & 0xff & palette.length - 1] &= 0x00ffffff;
        // Truecolour: bytes 1, 3 and 5 are the low bytes of the red, green and blue samples, e.g.
        // 00 FF 00 00 00 00 gives 0xFF0000.
        if (colorType == 2)
            transparentRgb = (getByte(1) & 0xff) << 16 | (getByte(3) & 0xff) << 8 | (getByte(5) & 0xff);
        hasAlpha |= colorType == 0 || colorType == 2;
        // Palette: entries beyond chunkLen keep the opaque alpha set in readHeader.
        for (int i = 0; colorType == 3 && i < chunkLen; i++)
        {
            int alpha = getByte(i) & 0xff;
            palette[i] = alpha << 24 | palette[i] & 0x00ffffff;

            if (alpha != 0xff)
                hasAlpha = true;
        }
    }
    /**
     * Reads the 13 IHDR bytes, then steps back so the caller's advance over chunkLen still lands
     * on the CRC.
     */
    private void readHeader(int chunkLen)
    {
        width = readInt();
        height = readInt();

        bitDepth = readByte();
        colorType = readByte();
        compression = readByte();
        filterMethod = readByte();
        interlace = readByte();

        // color type 4: gray + alpha, 2: RGB, 6: RGBA, otherwise one byte per pixel
        bytesPerPixel = (byte) (colorType == 4 ? 2 : (colorType == 2) ? 3 : (colorType == 6) ? 4 : 1);
        if (bytesPerPixel == 1)
        {
            // Example: bit depth 4 gives 16 palette entries and 2 pixels per byte. Every entry
            // starts opaque; a grey image's entries are its grey levels.
            palette = new int[1 << bitDepth];
            for (int i = 0; i < palette.length; i++)
                palette[i] |= 0xff000000 | (colorType == 0 ? i * 255 / (palette.length - 1) * 0x010101 : 0);

            pixelsPerByte = 8 / bitDepth;
        }
        else
        {
            // Grey+alpha and RGBA carry alpha in every pixel. From here on bitDepth holds bits per
            // pixel; e.g. 8-bit RGB becomes 24, which sends toArgb to decodeRows.
            hasAlpha = bytesPerPixel == 4 || bytesPerPixel == 2;

            bitDepth *= bytesPerPixel;
        }
        advance(-13);
        // Each row holds one leading filter-type byte plus its pixel data; e.g. RGB 10 pixels wide
        // gives 31 bytes a row.
        int imageSize = (bytesPerPixel >= 1) ? width * bytesPerPixel : (width + pixelsPerByte - 1) / pixelsPerByte;

        imageSize++;

        pixels = new byte[imageSize * height];

    }
    private static void  advance(int n)
    {
        GameCanvas.inputPos += n;
    }

    /**
     * Up filter: each byte adds the byte directly above it; prev is all zero for the first row.
     */
    private static void unfilterUp(byte[] data, byte[] prev, int len)
    {
        for (int i = 0; i < len; i++)
        {
            data[i] = (byte) ((data[i] & 0xff) + (prev[i] & 0xff));
        }
    }

    /**
     * Average filter: the first bpp bytes have no left neighbour, so they add only half the byte
     * above. Later bytes add the floor of the mean of left and above.
     */
    private static void unfilterAverage(byte[] data, byte[] prev, int len, int bpp)
    {
        for (int i = 0; i < bpp; i++)
        {
            data[i] = (byte) ((data[i] & 0xff) + ((prev[i] & 0xff) / 2));
        }

        for (int i = bpp; i < len; i++)
        {
            data[i] = (byte) ((data[i] & 0xff) + (((prev[i] & 0xff) + (data[i - bpp] & 0xff)) / 2));
        }
    }

    /**
     * Undoes each row's filter into result, then converts that row to ARGB in buff. result and
     * prevLine swap after every row, so the just-decoded row serves as the row above without
     * copying. prevLine starts as zeros, the PNG rule for the row above the first.
     */
    private void decodeRows(int[] buff, int srcOffset, int destOffset)
    {
        int lineLen = width * bytesPerPixel;
        byte[] result = new byte[lineLen];
        byte[] prevLine = new byte[lineLen];

        int srcX = srcOffset;

        for (int y = 0; y < height; y++)
        {
            byte filterType = pixels[srcX++];

            switch (filterType)
            {
                case 0:
                    System.arraycopy(pixels, srcX, result, 0, lineLen);
                    break;
                case 1:
                    System.arraycopy(pixels, srcX, result, 0, lineLen);
                    unfilterSub(result, lineLen, bytesPerPixel);
                    break;
                case 2:
                    System.arraycopy(pixels, srcX, result, 0, lineLen);
                    unfilterUp(result, prevLine, lineLen);
                    break;
                case 3:
                    System.arraycopy(pixels, srcX, result, 0, lineLen);
                    unfilterAverage(result, prevLine, lineLen, bytesPerPixel);
                    break;
                case 4:
                    System.arraycopy(pixels, srcX, result, 0, lineLen);
                    unfilterPaeth(result, prevLine, lineLen, bytesPerPixel);
                    break;
                default:
                    throw new RuntimeException("invalid filter:" + filterType);
            }

            int destX = destOffset;

            if (bytesPerPixel == 2)
            {
                for (int x = 0, srcP = 0; x < width; x++)
                {
                    // Grey+alpha: the grey byte is copied into red, green and blue.
                    int alpha = (result[srcP + 1] & 0xff);
                    int gray = (result[srcP] & 0xff);
                    buff[destX] = alpha << 24 | gray << 16 | (gray << 8) | gray;
                    srcP += 2;
                    destX++;
                }
            }
            else if (bytesPerPixel == 3)
            {
                for (int x = 0, p = 0; x < width; x++)
                {
                    buff[destX] = (result[p] & 0xff) << 16 | (result[p + 1] & 0xff) << 8 | (result[p + 2] & 0xff);
                    // transparentRgb starts at -1, whose top byte is 0xFF, which no 24-bit colour
                    // built here can match; without tRNS every pixel turns opaque.
                    if (buff[destX] != transparentRgb)
                        buff[destX] |= 0xff000000;
                    p += 3;
                    destX++;
                }
            }
            else
            {
                for (int x = 0, p = 0; x < width; x++)
                {
                    // RGBA: the fourth byte moves to the top as alpha.
                    buff[destX] = (result[p + 3] & 0xff) << 24 | (result[p] & 0xff) << 16 | (result[p + 1] & 0xff) << 8 | (result[p + 2] & 0xff);
                    p += 4;
                    destX++;
                }
            }

            byte[] swap = prevLine;
            prevLine = result;
            result = swap;
            srcX += lineLen;
            destOffset += width;
        }
    }

    /**
     * Palette and grey images of up to 8 bits per pixel look each pixel up in palette; deeper
     * images go through decodeRows. pixels is released at the end.
     */
    private int[] toArgb()
    {
        int[] buff = new int[width * height];
        int align = 0;

        // Palette and grey images; the palette colours are merged into the alpha already set.
        if (bitDepth <= 8)
        {

            int n = paletteBytes == null ? 0 : paletteBytes.length / 3;
            int paletteP = 0;

            for (int i = 0; i < n; i++)
            {
                palette[i] |= (paletteBytes[paletteP] & 0xff) << 16 | (paletteBytes[paletteP + 1] & 0xff) << 8 | (paletteBytes[paletteP + 2] & 0xff);
                paletteP += 3;
            }

            paletteBytes = null;

            ResourceStore.markStep();

            if (bitDepth == 8)
            {
                int destP = 0;
                int p = 0;

                for (int h = 0; h < height; h++)
                {
                    // Skips the row's filter-type byte; this path looks up the stored bytes as
                    // they are.
                    p++;

                    for (int x = 0; x < width; x++)
                    {
                        buff[destP] = palette[pixels[p] & 0xff];
                        destP++;
                        p++;
                    }
                }
            }
            else
            {
                // Pixels are packed most significant first: at bit depth 2 the shift runs 6, 4, 2,
                // 0 with mask 3. The break drops the padding bits after a row's last pixel.
                int shift = 8 - bitDepth;
                int mask = (1 << bitDepth) - 1;
                int destP = 0;
                int p = 0;

                for (int h = 0; h < height; h++)
                {
                    p++;

                    for (int x = 0; x < width; )
                    {
                        byte pixel = pixels[p];
                        for (int s = shift; s >= 0; )
                        {
                            buff[destP++] = palette[(pixel >> s) & mask];

                            if (++x >= width)
                                break;

                            s -= bitDepth;
                        }
                        p++;
                    }
                }
            }
        }
        else
        {
            decodeRows(buff, align, 0);
        }

        pixels = null;

        return buff;
    }
    private static void setBuffer(byte[] buffer)
    {
        GameCanvas.inputBuffer = buffer;
    }

    private static void unfilterPaeth(byte[] data, byte[] prevLine, int lineLen, int bytesPerPixel)
    {
        // With no left neighbour Paeth reduces to the byte above: paeth(0, b, 0) picks b, so a
        // plain add gives the same result.
        for (int i = 0; i < bytesPerPixel; i++) // paeth a = zero
        {
            data[i] = (byte) ((data[i] & 0xff) + (prevLine[i] & 0xff));
        }

        for (int i = bytesPerPixel; i < lineLen; ++i)
        {
            data[i] = (byte) ((data[i] & 0xff) + paeth(data[i - bytesPerPixel] & 0xff, prevLine[i] & 0xff, prevLine[i - bytesPerPixel] & 0xff));
        }
    }
    /**
     * Saves and restores the shared reader state around the check; a buffer of exactly 8 bytes is
     * rejected because it has no room for chunks.
     */
    public static boolean isPng(byte[] bytes, int offset, int length)
    {
        byte[] savedBuffer = getBytes();
        int savedPos = getOffset();

        setBuffer(bytes);
        setOffset(offset);

        // longer than the 8-byte PNG signature and starting with it
        boolean match = length > 8 && readLong() == -8552249625308161526L;

        setBuffer(savedBuffer);
        setOffset(savedPos);

        return match;
    }

    /**
     * Sub filter: each byte adds the already decoded byte bpp positions to its left; the first
     * pixel is left as it is.
     */
    private static void unfilterSub(byte[] data, int lineLen, int bytesPerPixel)
    {
        for (int i = bytesPerPixel; i < lineLen; i++)
        {
            data[i] = (byte) ((data[i] & 0xff) + (data[i - bytesPerPixel] & 0xff));
        }
    }

    /**
     * Example: a=10, b=20, c=15 give estimate 15 with distances 5, 5 and 0, so c is chosen; ties
     * prefer a, then b.
     */
    private static int paeth(int a, int b, int c) // a = left, b = above, c = upper left
    {
        int p = a + b - c; // initial estimate
        int pa = Math.abs(p - a); // distances to a, b, c
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        return (pa <= pb && pa <= pc) ? a : (pb <= pc) ? b : c;
    }
    /**
     * Peeks relative to the shared position without moving it.
     */
    private static byte getByte(int offset)
    {
        return GameCanvas.inputBuffer[GameCanvas.inputPos + offset];
    }
    private static byte[] getBytes()
    {
        return GameCanvas.inputBuffer;
    }
    private static int getOffset()
    {
        return GameCanvas.inputPos;
    }
    private static byte readByte()
    {
        return GameCanvas.readByte();
    }

    private static int readInt()
    {
        return GameCanvas.readInt();
    }

    private static long readLong()
    {
        return GameCanvas.readLong();
    }

    private static void setOffset(int offset)
    {
        GameCanvas.inputPos = offset;
    }
    /**
     * Inflates the compressed image data at the current input position into the pixel buffer.
     *
     * @param imageLen
     */
    public void inflateData(int imageLen)
    {
        ResourceStore.markStep();
       
        // Inflates imageLen bytes from the current position until pixels is full or the stream
        // ends. The loop is needed because one read may return fewer bytes than asked.
        InputStream stream = new ByteArrayInputStream(getBytes(), getOffset(), imageLen);
        Inflater inflater = new Inflater();
        InputStream inStream = new InflaterInputStream(stream, inflater);

        try
        {
            int len = pixels.length;
            int i = 0;

            do
            {
                int n = inStream.read(pixels, i, len);

                if (n == -1)
                    break;

                i += n;
                len -= n;
            }
            while (len > 0);

            inStream.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // end() frees the Inflater's native memory even when reading fails.
            inflater.end();
        }
    }
    public Image toImage()
    {
        return GameCanvas.createRgbImage(toArgb(), width, height, hasAlpha);
    }

}
