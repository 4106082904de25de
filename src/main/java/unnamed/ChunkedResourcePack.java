package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ChunkedResourcePack extends TextBuffers {
    private RpChunk[] chunks;
    private FormatTable indexTable;

    private void readPartData(int aPackIndex) throws IOException {
        RpChunk partIndex = getChunk(RpChunk.idFslm);
        DataInputStream indexStream = new DataInputStream(new ByteArrayInputStream(partIndex.toByteArray()));
        inMemory = true;
        data = new byte[indexStream.readInt()];
        int partCount = indexStream.readInt();
        int[] partLengths = new int[partCount];
        int i = 0;
        while (i < partCount) {
            partLengths[i] = indexStream.readInt();
            i++;
        }
        int copyOffset = 0;
        int partId = 0;
        while (partId < partLengths.length) {
            DataInputStream partStream = openResource(resourcePath(aPackIndex, partId + 1));
            try {
                partStream.readFully(data, copyOffset, partLengths[partId]);
            } finally {
                partStream.close();
            }
            copyOffset += partLengths[partId];
            partId++;
        }
    }

    private boolean hasChunk(int aChunkId) {
        return findChunk(aChunkId) != null;
    }

    private RpChunk findChunk(int aChunkId) {
        RpChunk found = null;
        int i = 0;
        while (true) {
            if (i >= chunks.length) {
                break;
            }
            RpChunk chunk = chunks[i];
            if (chunk.hasId(aChunkId)) {
                found = chunk;
                break;
            }
            i++;
        }
        return found;
    }

    private void loadIndex() throws IOException {
        inMemory = false;
        indexTable = (FormatTable) getChunk(RpChunk.idVfso);
    }

    private void checkHeader(DataInputStream aStream) throws IOException {
        int magic = aStream.readInt();
        if (magic != RpChunk.idRp) {
            throw new IOException("Invalid chunked RP file marker, expecting '" + getString(RpChunk.idRp) + "' instead of '" + getString(magic) + "'");
        }
        char version = aStream.readChar();
        if (version != '\u0004') {
            throw new IOException("Invalid RP version, expecting '4' instead of '" + version + "'");
        }
    }

    private void readChunks(DataInputStream aStream) throws IOException {
        char chunkCount = aStream.readChar();
        chunks = new RpChunk[chunkCount];
        int i = 0;
        while (i < chunkCount) {
            chunks[i] = RpChunk.read(aStream);
            i++;
        }
    }

    private void closeQuietly(DataInputStream aStream) {
        try {
            aStream.close();
        } catch (Exception e) {
        }
    }

    private static String getString(int aValue) {
        byte[] temp = new byte[4];
        for (int i = 0; i < 4; i++) {
            temp[i] = (byte) (aValue >> (i * 8) & 255);
        }
        return new String(temp);
    }

    @Override
    public Image loadImage(int aResourceId, byte[] aPalette) {
        selectPack(aResourceId);
        Image loaded = null;
        if (aPalette == null) {
            if (indexTable != null) {
                aResourceId &= 1023;
                if (indexTable.getIntValue(aResourceId) == 0) {
                    try {
                        loaded = Image.createImage(buildPath(currentPack, indexTable.getCharValue(aResourceId), indexTable.getFormatName(aResourceId)));
                    } catch (IOException e) {
                        throw new RuntimeException(e.toString());
                    }
                }
            }
        }
        return loaded == null ? super.loadImage(aResourceId, aPalette) : loaded;
    }

    @Override
    public String getName(int aResourceId) {
        String name;
        selectPack(aResourceId);
        if (indexTable != null) {
            int partReference = indexTable.getCharValue(aResourceId);
            String packageName = indexTable.getFormatName(aResourceId);
            name = buildPath(currentPack, partReference, packageName);
        } else {
            name = super.getName(aResourceId);
        }
        return name;
    }

    @Override
    public DataInputStream openPack(int aPackageNumber) {
        DataInputStream stream = null;
        chunks = null;
        indexTable = null;
        // Packs whose bit is set in these masks are stored in the chunked format.
        if (aPackageNumber <= 32 ? (0xfc01ffff & 1 << aPackageNumber - 1) != 0 : (1 << aPackageNumber - 33 & 0x3e03) != 0) {
            String packagePath = resourcePath(aPackageNumber, 0);
            opening = true;
            DataInputStream packStream = openResource(packagePath);
            opening = false;
            try {
                checkHeader(packStream);
                readChunks(packStream);
                RpChunk body = getChunk(RpChunk.idRphe);
                hasDataSection = false;
                readPack(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
                if (hasChunk(RpChunk.idVfso)) {
                    loadIndex();
                } else {
                    readPartData(aPackageNumber);
                }
                closeQuietly(packStream);
                chunks = null;
            } catch (Exception e) {
                closeQuietly(packStream);
                e.printStackTrace();
                throw new RuntimeException(e.toString());
            }
        } else {
            stream = super.openPack(aPackageNumber);
        }
        return stream;
    }

    public RpChunk getChunk(int aChunkId) throws IOException {
        RpChunk result = findChunk(aChunkId);
        if (result == null) {
            throw new IOException("Missing RP chunk '" + RpChunk.idToString(aChunkId) + "'");
        }
        return result;
    }

    @Override
    protected void readBytesAt(int aResourceId, byte[] aTarget) {
        if (indexTable != null) {
            DataInputStream bodyStream = openResource(getName(aResourceId));
            try {
                int skipOffset = indexTable.getIntValue(aResourceId);
                if (skipOffset != 0) {
                    bodyStream.skipBytes(skipOffset);
                }
                bodyStream.readFully(aTarget, 0, aTarget.length);

            } catch (Exception aEx) {
                closeQuietly(bodyStream);
                throw new RuntimeException(aEx.toString());
            }
            closeQuietly(bodyStream);
        } else {
            super.readBytesAt(aResourceId, aTarget);
        }
    }
}
