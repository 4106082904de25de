package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class ResourcePack {
    protected byte[] data;
    protected int[] sizes;
    protected byte[] types;
    protected boolean hasDataSection;
    protected boolean inMemory;
    protected boolean opening;

    /**
     * Shared by all packs; -1 means none is loaded and 0 is set while a header is being read.
     */
    protected static int currentPack = -1;
    private static StringBuffer pathBuffer = new StringBuffer(8);

    public Image loadImage(int n, byte[] bArr) {
        selectPack(n);
        // Resource ids hold the pack number above bit 10 and the index within the pack in the low
        // 10 bits; e.g. 2053 is pack 2, entry 5.
        int n2 = n & 1023;
        byte[] packData = getPackData(n2);
        int offset = getOffset(n2);
        // A palette is swapped in before the decode and swapped back after it, so the shared pack
        // bytes are restored.
        ResourceStore.swapRegion(packData, offset, bArr);
        Image createImage = ResourceStore.createImage(packData, offset, this.sizes[n2]);
        ResourceStore.swapRegion(packData, offset, bArr);
        return createImage;
    }

    protected String buildPath(int aPackageNumber, int aResourcePartId, String aExtension) {
        // The single shared buffer is not thread-safe, and a path must be turned into a String
        // before the buffer is used again.
        StringBuffer result = pathBuffer;
        result.setLength(0);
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

    public int getSize(int n) {
        selectPack(n);
        int n2 = n & 1023;
        GameCanvas.inputBuffer = getPackData(n2);
        GameCanvas.inputPos = getOffset(n2);
        return this.sizes[n2];
    }

    public DataInputStream openStream(int n) {
        selectPack(n);
        int n2 = n & 1023;
        return ResourceStore.openByteStream(getPackData(n2), getOffset(n2), this.sizes[n2]);
    }

    public byte getType(int n) {
        selectPack(n);
        return this.types[n & 1023];
    }

    public String getName(int n) {
        return !this.inMemory ? resourcePath(n >> 10, n & 1023) : null;
    }

    public DataInputStream openPack(int n) {
        this.inMemory = true;
        this.hasDataSection = true;
        return openResource(resourcePath(n, -1));
    }

    public int getOffset(int n) {
        selectPack(n);
        int offset = 0;
        int n2 = n & 1023;
        if (this.inMemory) {
            // In-memory entries are packed back to back, so the offset is the sum of the earlier
            // sizes; e.g. sizes 10, 20, 5 put entry 2 at 30.
            while (--n2 >= 0) {
                offset += this.sizes[n2];
            }
        }
        return offset;
    }

    public byte[] getPackData(int n) {
        selectPack(n);
        return this.inMemory ? this.data : getBytes(n);
    }

    public void selectPack(int aResourceId) {
        final int packId = aResourceId >> 10;
        // Pack 0 never triggers a load and keeps whatever pack is current.
        if (packId != 0 && packId != currentPack) {
            unload();
            if (packId > 0) {
                try {
                    ResourceStore.markStep();
                    DataInputStream packStream = openPack(packId);
                    if (packStream != null) {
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

    protected void readBytesAt(int aResourceId, byte[] aTarget) {
        DataInputStream packStream = openResource(resourcePath(currentPack, aResourceId));

        try {
            packStream.readFully(aTarget, 0, aTarget.length);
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
        currentPack = -1;
        onUnload();
        ResourceStore.markStep();
        System.gc();
        System.runFinalization();
    }

    void onUnload() {

    }

    public boolean readPack(DataInputStream stream) {
        boolean p;
        unload();
        currentPack = 0;
        try {
            // The low bit of the first byte chooses 2- or 4-byte sizes: 0 gives b=2, 1 gives b=4.
            int b = (stream.read() & 1) + 1 << 1;
            int packHead = stream.readChar();
            byte[] headData = new byte[packHead * b];
            stream.readFully(headData);
            this.sizes = new int[packHead];
            int offset = 0;
            int totalLength = 0;
            for (int i = 0; i < packHead; i++) {
                for (int j = b - 1; j >= 0; j--) {
                    // The size bytes are big-endian, most significant first.
                    this.sizes[i] |= (headData[offset] & 255) << (j << 3);
                    offset++;
                }
                totalLength += sizes[i];
            }
            this.types = new byte[packHead];
            stream.readFully(this.types);
            if (this.hasDataSection) {
                this.data = new byte[stream.readInt()];
                stream.readFully(this.data);
            }
            p = true;
        } catch (Exception e) {
            unload();
            p = false;
        }
        return p;
    }

    public byte[] getBytes(int n) {
        selectPack(n);
        int n2 = n & 1023;
        ResourceStore.markStep();
        byte[] bArr = new byte[this.sizes[n2]];
        if (this.inMemory) {
            // Uses the local index, since getOffset with a full id would trigger selectPack.
            System.arraycopy(this.data, getOffset(n2), bArr, 0, bArr.length);
        } else {
            readBytesAt(n2, bArr);
        }
        return bArr;
    }

    public DataInputStream openResource(String name) {
        // Names are lowercased and put under /res/raw; a missing resource gives null, not an
        // exception.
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

        InputStream raw_rs = getClass().getResourceAsStream(normalized);
        return raw_rs != null ? new DataInputStream(raw_rs) : null;
    }

    protected String resourcePath(int resourceId, int offset) {
        return buildPath(resourceId, offset, null);
    }
}
