/*
 * Reads one chunk of an RP container from a DataInputStream: a four-character id, a byte size, a
 * version and a body of that size, which is buffered in memory for toByteArray. read picks the
 * chunk kind from the id, hands VFSO chunks to FormatTable, keeps RPHe and FSLM chunks as plain
 * RpChunk, and throws on any other id.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RpChunk {

    /**
     * Each id packs four characters with the first one in the top byte, matching the int that
     * readInt takes from the stream.
     */
    public static final int idRp = fourCc('%', 'R', 'P', '%');
    public static final int idVfso = fourCc('V', 'F', 'S', 'O');
    public static final int idFslm = fourCc('F', 'S', 'L', 'M');
    public static final int idRphe = fourCc('R', 'P', 'H', 'e');

    private final ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
    private final DataOutputStream bodyStream = new DataOutputStream(bodyBuffer);
    protected int version = 1;
    private final int chunkId;

    /**
     * The id must already be consumed. Size and version are both read before size is checked. The
     * body is copied in pieces of at most 8192 bytes, and a size of zero leaves it empty.
     */
    public RpChunk(int chunkId, DataInputStream input) throws IOException {
        this.chunkId = chunkId;
        int size = input.readInt();
        version = input.readInt();
        if (size < 0) {
            throw new IOException("Invalid RP chunk size " + size);
        }
        byte[] buf = new byte[Math.min(size, 8192)];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            input.readFully(buf, 0, n);
            bodyStream.write(buf, 0, n);
            remaining -= n;
        }
    }

    public static int fourCc(char a, char b, char c, char d) {
        return a << 24 | b << 16 | c << 8 | d;
    }

    public static RpChunk read(DataInputStream input) throws IOException
    {
        RpChunk chunk;

        int id = input.readInt();
        if( idVfso == id )
        {
            chunk = new FormatTable(input);
        }
        else if( idRphe == id )
        {
            chunk = new RpChunk(idRphe,input);
        }
        else if( idFslm == id )
        {
            chunk = new RpChunk(idFslm,input);
        }
        else
        {
            throw new IOException("Unknown RP chunk id '" + idToString(id) + "'");
        }
        return chunk;
    }

    public static String idToString(int id) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((id >> 8*i) & 0xFF);
        }
        return new String(bytes);
    }

    public byte[] toByteArray() {
        return bodyBuffer.toByteArray();
    }

    public boolean hasId(int id) {
        return chunkId == id;
    }
}
