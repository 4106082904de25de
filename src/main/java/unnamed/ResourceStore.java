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
     * Byte offset of the PLTE chunk data from the PNG start; written by findChunkSize and read
     * right after it by swapRegion, so calls must not interleave.
     */
    private static int dataOffset;

    private ResourceStore() {
    }

    public static Image loadImage(int n, byte[] bArr) {
        return pack.loadImage(n, bArr);
    }

    /**
     * Swaps the bytes of {@code data} with the palette chunk data inside the PNG in {@code buffer}.
     * Calling it a second time with the same arguments restores both arrays.
     */
    public static void swapRegion(byte[] buffer, int offset, byte[] data) {
        if (data != null) {
            DataInputStream s = openByteStream(buffer, offset, buffer.length - offset);
            try {
                if (findChunkSize(s) != -1) {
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

    private static byte[] readChunk(int n, DataInputStream dataInputStream) {
        byte[] bArr = null;
        try {
            int findChunkSize = findChunkSize(dataInputStream);
            if (findChunkSize >= 0) {
                // Adds 4 so the chunk's CRC is read along with its data.
                int i = findChunkSize + 4;
                byte[] bArr2 = new byte[i];
                bArr = bArr2;
                dataInputStream.readFully(bArr2);
            }
        } catch (Exception e) {
        }
        return bArr;
    }

    public static byte[] readResource(int n) {
        return readChunk(n, openStream(n));
    }

    public static int getSize(int n) {
        return pack.getSize(n);
    }

    public static DataInputStream openStream(int n) {
        DataInputStream openStream = pack.openStream(n);
        // Marking at the start lets a caller reset() and read the resource again from its first
        // byte.
        if (openStream.markSupported()) {
            openStream.mark(0);
        }
        return openStream;
    }

    public static byte getType(int n) {
        return pack.getType(n);
    }

    static String getName(int n) {
        return pack.getName(n);
    }

    /**
     * Skips the PNG signature and walks the chunks. Returns the length of the PLTE chunk,
     * or -1 when IEND is reached first; {@code dataOffset} is left at the chunk data.
     */
    private static int findChunkSize(DataInputStream dataInputStream) throws IOException {
        // Skips the 8-byte PNG signature; each chunk then costs 8 header bytes plus its length
        // plus a 4-byte CRC.
        dataInputStream.skipBytes(8);
        dataOffset = 8;
        int n = -1;
        while (true) {
            int readInt = dataInputStream.readInt();
            int readInt2 = dataInputStream.readInt();
            dataOffset += 8;
            // Chunk types are compared as big-endian ints of their four ASCII letters.
            if (1347179589 == readInt2) {
                n = readInt;
                break;
            } else if (1229278788 == readInt2) {
                break;
            } else {
                dataInputStream.skipBytes(readInt + 4);
                dataOffset += readInt + 4;
            }
        }
        return n;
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

    public static DataInputStream openByteStream(byte[] aBuffer, int aOffset, int aLength) {
        return new DataInputStream(new ByteArrayInputStream(aBuffer, aOffset, aLength));
    }

    public static byte[] getBytes(int aIndex) {
        return pack.getBytes(aIndex);
    }

    public static Image getImage(int n) {
        return loadImage(n, null);
    }

}
