package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ResourceStore {

    /**
     * Backed by the chunked pack, which falls back to the plain pack format for pack numbers
     * outside its masks.
     */
    private static final ResourcePack pack = new ChunkedResourcePack();

    /**
     * Byte offset of the PLTE chunk data from the PNG start; written by findPaletteSize and read
     * right after it by swapRegion, so calls must not interleave.
     */
    private static int dataOffset;

    private ResourceStore() {
    }

    public static Image loadImage(int resourceId, byte[] palette) {
        return pack.loadImage(resourceId, palette);
    }

    /**
     * Swaps the bytes of {@code data} with the palette chunk data inside the PNG in {@code buffer}.
     * Calling it a second time with the same arguments restores both arrays.
     */
    public static void swapRegion(byte[] buffer, int offset, byte[] data) {
        if (data != null) {
            DataInputStream stream = openByteStream(buffer, offset, buffer.length - offset);
            try {
                if (findPaletteSize(stream) != -1) {
                    int index = 0;
                    // Starts at the PLTE data; data.length bytes are swapped, so a palette longer
                    // than the chunk overwrites the CRC and the following bytes.
                    int cursor = dataOffset + offset;
                    while (index < data.length) {
                        byte temp = buffer[cursor];
                        buffer[cursor] = data[index];
                        data[index] = temp;
                        index++;
                        cursor++;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private static byte[] readPalette(int resourceId, DataInputStream stream) {
        byte[] palette = null;
        try {
            int size = findPaletteSize(stream);
            if (size >= 0) {
                // Adds 4 so the chunk's CRC is read along with its data.
                palette = new byte[size + 4];
                stream.readFully(palette);
            }
        } catch (Exception e) {
        }
        return palette;
    }

    public static byte[] readPalette(int resourceId) {
        return readPalette(resourceId, openStream(resourceId));
    }

    public static int getSize(int resourceId) {
        return pack.getSize(resourceId);
    }

    public static DataInputStream openStream(int resourceId) {
        DataInputStream stream = pack.openStream(resourceId);
        // Marking at the start lets a caller reset() and read the resource again from its first
        // byte.
        if (stream.markSupported()) {
            stream.mark(0);
        }
        return stream;
    }

    public static byte getType(int resourceId) {
        return pack.getType(resourceId);
    }

    static String getName(int resourceId) {
        return pack.getName(resourceId);
    }

    /**
     * Skips the PNG signature and walks the chunks. Returns the length of the PLTE chunk,
     * or -1 when IEND is reached first; {@code dataOffset} is left at the chunk data.
     */
    private static int findPaletteSize(DataInputStream stream) throws IOException {
        // Skips the 8-byte PNG signature; each chunk then costs 8 header bytes plus its length
        // plus a 4-byte CRC.
        stream.skipBytes(8);
        dataOffset = 8;
        int size = -1;
        while (true) {
            int length = stream.readInt();
            int type = stream.readInt();
            dataOffset += 8;
            // Chunk types are compared as big-endian ints of their four ASCII letters.
            if (1347179589 == type) {
                size = length;
                break;
            } else if (1229278788 == type) {
                break;
            } else {
                stream.skipBytes(length + 4);
                dataOffset += length + 4;
            }
        }
        return size;
    }

    public static void clearCache() {
        pack.unload();
    }

    public static void markStep() {
    }

    /**
     * The markStep calls around the decode are no-ops here and only mark the step.
     */
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        markStep();
        final Image image = Image.createImage(imageData, imageOffset, imageLength);
        markStep();
        return image;
    }

    public static DataInputStream openByteStream(byte[] buffer, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
    }

    public static byte[] getBytes(int resourceId) {
        return pack.getBytes(resourceId);
    }

    public static Image getImage(int resourceId) {
        return loadImage(resourceId, null);
    }

}
