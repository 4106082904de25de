package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ChunkedResourcePack extends TextBuffers {
    private RpChunk[] chunks;
    private FormatTable indexTable;

    private void readPartData(int pack) throws IOException {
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
            DataInputStream partStream = openResource(resourcePath(pack, partId + 1));
            try {
                partStream.readFully(data, copyOffset, partLengths[partId]);
            } finally {
                partStream.close();
            }
            copyOffset += partLengths[partId];
            partId++;
        }
    }

    private boolean hasChunk(int chunkId) {
        return findChunk(chunkId) != null;
    }

    private RpChunk findChunk(int chunkId) {
        RpChunk found = null;
        int i = 0;
        while (true) {
            if (i >= chunks.length) {
                break;
            }
            RpChunk chunk = chunks[i];
            if (chunk.hasId(chunkId)) {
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

    private void checkHeader(DataInputStream stream) throws IOException {
        int magic = stream.readInt();
        if (magic != RpChunk.idRp) {
            throw new IOException("Invalid chunked RP file marker, expecting '" + idToString(RpChunk.idRp) + "' instead of '" + idToString(magic) + "'");
        }
        char version = stream.readChar();
        if (version != '\u0004') {
            throw new IOException("Invalid RP version, expecting '4' instead of '" + version + "'");
        }
    }

    private void readChunks(DataInputStream stream) throws IOException {
        char chunkCount = stream.readChar();
        chunks = new RpChunk[chunkCount];
        int i = 0;
        while (i < chunkCount) {
            chunks[i] = RpChunk.read(stream);
            i++;
        }
    }

    private void closeQuietly(DataInputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    private static String idToString(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value >> (i * 8) & 255);
        }
        return new String(bytes);
    }

    @Override
    public Image loadImage(int resourceId, byte[] palette) {
        selectPack(resourceId);
        Image loaded = null;
        if (palette == null) {
            if (indexTable != null) {
                resourceId &= 1023;
                if (indexTable.getOffset(resourceId) == 0) {
                    try {
                        loaded = Image.createImage(buildPath(currentPack, indexTable.getPart(resourceId), indexTable.getFormatName(resourceId)));
                    } catch (IOException e) {
                        throw new RuntimeException(e.toString());
                    }
                }
            }
        }
        return loaded == null ? super.loadImage(resourceId, palette) : loaded;
    }

    @Override
    public String getName(int resourceId) {
        String name;
        selectPack(resourceId);
        if (indexTable != null) {
            int part = indexTable.getPart(resourceId);
            String extension = indexTable.getFormatName(resourceId);
            name = buildPath(currentPack, part, extension);
        } else {
            name = super.getName(resourceId);
        }
        return name;
    }

    @Override
    public DataInputStream openPack(int pack) {
        DataInputStream stream = null;
        chunks = null;
        indexTable = null;
        // Packs whose bit is set in these masks are stored in the chunked format.
        if (pack <= 32 ? (0xfc01ffff & 1 << pack - 1) != 0 : (1 << pack - 33 & 0x3e03) != 0) {
            String headerPath = resourcePath(pack, 0);
            opening = true;
            DataInputStream packStream = openResource(headerPath);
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
                    readPartData(pack);
                }
                closeQuietly(packStream);
                chunks = null;
            } catch (Exception e) {
                closeQuietly(packStream);
                e.printStackTrace();
                throw new RuntimeException(e.toString());
            }
        } else {
            stream = super.openPack(pack);
        }
        return stream;
    }

    public RpChunk getChunk(int chunkId) throws IOException {
        RpChunk result = findChunk(chunkId);
        if (result == null) {
            throw new IOException("Missing RP chunk '" + RpChunk.idToString(chunkId) + "'");
        }
        return result;
    }

    @Override
    protected void readBytesAt(int entry, byte[] target) {
        if (indexTable != null) {
            DataInputStream bodyStream = openResource(getName(entry));
            try {
                int skipOffset = indexTable.getOffset(entry);
                if (skipOffset != 0) {
                    bodyStream.skipBytes(skipOffset);
                }
                bodyStream.readFully(target, 0, target.length);

            } catch (Exception e) {
                closeQuietly(bodyStream);
                throw new RuntimeException(e.toString());
            }
            closeQuietly(bodyStream);
        } else {
            super.readBytesAt(entry, target);
        }
    }
}
