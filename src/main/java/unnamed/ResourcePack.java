/*
 * Loads numbered packs of resources and hands out single entries by resource id, where id >> 10 is
 * the pack and id & 1023 the entry, so id 2053 is pack 2, entry 5. Every public accessor first
 * calls selectPack, which loads the pack on demand through openPack and readPack and remembers it
 * in the static currentPack. A pack is either held in memory, with all entries concatenated in
 * data and located by summing sizes, or read one entry at a time from separate part files through
 * readBytesAt. Paths are built under /res/raw in one shared static buffer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class ResourcePack {
    protected byte[] data;
    protected int[] sizes;
    protected byte[] types;
    /**
     * Tells readPack whether a 4-byte length and the entry bytes follow the type table.
     */
    protected boolean hasDataSection;
    /**
     * True: entries are slices of data at summed offsets; false: each entry is read from its own
     * file.
     */
    protected boolean inMemory;
    protected boolean opening;

    /**
     * Static, so all instances share it; -1 means no pack is loaded.
     */
    protected static int currentPack = -1;
    /**
     * Shared by buildPath and openResource, so these calls must not overlap across threads.
     */
    private static StringBuffer pathBuffer = new StringBuffer(8);

    public Image loadImage(int resourceId, byte[] palette) {
        selectPack(resourceId);
        int entry = resourceId & 1023;
        byte[] packData = getPackData(entry);
        int offset = getOffset(entry);
        // The palette is swapped into the PNG bytes before decoding and swapped back after, so
        // both arrays end unchanged; a null palette skips both swaps.
        ResourceStore.swapRegion(packData, offset, palette);
        Image image = ResourceStore.createImage(packData, offset, this.sizes[entry]);
        ResourceStore.swapRegion(packData, offset, palette);
        return image;
    }

    protected String buildPath(int aPackageNumber, int aResourcePartId, String aExtension) {
        StringBuffer result = pathBuffer;
        result.setLength(0);
        // For pack 3 with part -1 and a null extension the result is "/res/raw/rp" + "3" + ".rp";
        // a part number adds "part" + number before the dot.
        result.append("/res/raw");
        result.append('/');
        result.append("rp");
        GameCanvas.appendInt(result, aPackageNumber);
        if (aResourcePartId != -1) {
            result.append("part");
            GameCanvas.appendInt(result, aResourcePartId);
        }
        result.append('.');
        String extension = aExtension == null ? "rp" : aExtension;
        result.append(extension);
        return result.toString();
    }

    public int getSize(int resourceId) {
        selectPack(resourceId);
        int entry = resourceId & 1023;
        // Side effect: leaves GameCanvas.inputBuffer and inputPos at the start of the entry, so a
        // caller can read it right after.
        GameCanvas.inputBuffer = getPackData(entry);
        GameCanvas.inputPos = getOffset(entry);
        return this.sizes[entry];
    }

    public DataInputStream openStream(int resourceId) {
        selectPack(resourceId);
        int entry = resourceId & 1023;
        return ResourceStore.openByteStream(getPackData(entry), getOffset(entry), this.sizes[entry]);
    }

    public byte getType(int resourceId) {
        selectPack(resourceId);
        return this.types[resourceId & 1023];
    }

    public String getName(int resourceId) {
        // In-memory packs have no per-entry file, so they give null.
        return !this.inMemory ? resourcePath(resourceId >> 10, resourceId & 1023) : null;
    }

    public DataInputStream openPack(int pack) {
        // A plain pack is one file, rp<pack>.rp, holding the header and all entry bytes.
        this.inMemory = true;
        this.hasDataSection = true;
        return openResource(resourcePath(pack, -1));
    }

    public int getOffset(int resourceId) {
        selectPack(resourceId);
        int offset = 0;
        int entry = resourceId & 1023;
        if (this.inMemory) {
            // Sums the sizes of all earlier entries: sizes {10, 20, 5} give entry 2 an offset of
            // 30; for file-backed packs the offset stays 0 because each entry file starts with the
            // entry.
            while (--entry >= 0) {
                offset += this.sizes[entry];
            }
        }
        return offset;
    }

    public byte[] getPackData(int resourceId) {
        selectPack(resourceId);
        // File-backed packs return a new array holding just this entry.
        return this.inMemory ? this.data : getBytes(resourceId);
    }

    public void selectPack(int aResourceId) {
        final int packId = aResourceId >> 10;
        // Pack 0 keeps whatever pack is loaded; a different pack first unloads the current one,
        // and a negative id only unloads.
        if (packId != 0 && packId != currentPack) {
            unload();
            if (packId > 0) {
                try {
                    ResourceStore.markStep();
                    DataInputStream packStream = openPack(packId);
                    if (packStream != null) {
                        // A subclass may read the pack itself and return null, so the null check
                        // skips the second read.
                        readPack(packStream);
                        packStream.close();
                    }
                    ResourceStore.markStep();
                    ResourceStore.markStep();
                    // A pack whose file is missing or fails to read stays unselected, so the
                    // next lookup tries it again.
                    if (this.sizes != null)
                        currentPack = packId;
                } catch (Exception e) {
                }
            }
        }
    }

    protected void readBytesAt(int entry, byte[] target) {
        // Each entry of a file-backed pack is its own part file, numbered by entry index.
        DataInputStream packStream = openResource(resourcePath(currentPack, entry));

        try {
            packStream.readFully(target, 0, target.length);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                packStream.close();
            } catch (Exception e) {
            }
        }
    }

    public void unload() {
        this.sizes = null;
        this.types = null;
        this.data = null;
        // Resetting currentPack makes the next selectPack load the pack again.
        currentPack = -1;
        onUnload();
        ResourceStore.markStep();
        System.gc();
        System.runFinalization();
    }

    void onUnload() {

    }

    public boolean readPack(DataInputStream stream) {
        boolean success;
        unload();
        currentPack = 0;
        try {
            // The low bit of the first byte chooses 2- or 4-byte sizes: 0 gives 2, 1 gives 4.
            int sizeBytes = (stream.read() & 1) + 1 << 1;
            int count = stream.readChar();
            byte[] headData = new byte[count * sizeBytes];
            stream.readFully(headData);
            this.sizes = new int[count];
            int offset = 0;
            int totalLength = 0;
            for (int i = 0; i < count; i++) {
                for (int j = sizeBytes - 1; j >= 0; j--) {
                    // Sizes are big-endian: bytes 0x01 0x2C with 2-byte sizes give 300.
                    this.sizes[i] |= (headData[offset] & 255) << (j << 3);
                    offset++;
                }
                totalLength += sizes[i];
            }
            this.types = new byte[count];
            stream.readFully(this.types);
            if (this.hasDataSection) {
                this.data = new byte[stream.readInt()];
                stream.readFully(this.data);
            }
            success = true;
        } catch (Exception e) {
            // On failure sizes is null again, so selectPack does not mark the pack as current.
            unload();
            success = false;
        }
        return success;
    }

    public byte[] getBytes(int resourceId) {
        selectPack(resourceId);
        int entry = resourceId & 1023;
        ResourceStore.markStep();
        byte[] bytes = new byte[this.sizes[entry]];
        if (this.inMemory) {
            System.arraycopy(this.data, getOffset(entry), bytes, 0, bytes.length);
        } else {
            readBytesAt(entry, bytes);
        }
        return bytes;
    }

    public DataInputStream openResource(String name) {
        // The whole name is lowercased and prefixed when needed, so "Data.bin" becomes
        // "/res/raw/data.bin"; a missing resource gives null.
        String normalized = name.toLowerCase();

        if (!normalized.startsWith("/res/raw")) {
            StringBuffer out = pathBuffer;
            out.setLength(0);
            out.append("/res/raw");

            if (!normalized.startsWith("/")) {
                out.append('/');
            }

            out.append(normalized);
            normalized = out.toString();
        }

        InputStream stream = getClass().getResourceAsStream(normalized);
        return stream != null ? new DataInputStream(stream) : null;
    }

    protected String resourcePath(int pack, int part) {
        // A null extension makes buildPath use "rp".
        return buildPath(pack, part, null);
    }
}
