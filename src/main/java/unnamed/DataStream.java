package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Reads bytes from either an in-memory buffer (mode 1) or a nested stream (mode 3).
 */
public class DataStream
{
    /**
     * Returns false for a missing or empty resource. Unlike open, it does not close the current
     * source first.
     */
    public boolean openResource(int p_id, Object p_apply_adjustments)
    {
        boolean success;

        byte[] bytes = ResourceStore.getBytes(p_id);

        if(bytes != null && bytes.length > 0)
        {
            this.source = new TextSource(this);
            ((TextSource)this.source).byteStream = new ByteArrayInputStream(bytes);
            ((TextSource)this.source).index = 0;
            this.mode = 1;
            this.length = bytes.length;
            success = onOpen(p_apply_adjustments);
        }
        else success = false;

        return success;
    }

    /**
     * Hook for subclasses to validate or parse after opening; the result becomes the open result.
     */
    protected boolean onOpen(Object p_apply_adjustments)
    {
        return true;
    }

    public boolean open(byte[] p_id, Object p_apply_adjustments)
    {
        boolean success;

        this.close();

        if(p_id != null && p_id.length > 0)
        {
            this.source = new TextSource(this);
            ((TextSource)this.source).byteStream = new ByteArrayInputStream(p_id);
            ((TextSource)this.source).index = 0;
            this.mode = 1;
            this.length = p_id.length;
            success = onOpen(p_apply_adjustments);
        }
        else
        {
            success = false;
        }

        return success;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public short readShort()
    {
        short val = 0;

        val |= this.readByte() & 0xFF;
        val |= (this.readByte() & 0xFF) << 8;

        return val;
    }

    public int read(byte[] buf, int offset)
    {
        int bytesRead = 0;

        switch(this.mode)
        {
        case MODE_BUFFER:
            // The second argument is the number of bytes to read, and they always go to index 0 of
            // buf.
            bytesRead = ((TextSource)this.source).byteStream.read(buf, 0, offset);
            if(bytesRead > 0)
            {
                ((TextSource)this.source).index += bytesRead;
            }
            break;

        case MODE_ZIP:
            bytesRead = ((DataStream)this.source).read(buf, offset);
            break;
        }

        return bytesRead;
    }

    /**
     * After closing, mode is 0, so read returns 0 until the stream is opened again.
     */
    public void close()
    {
        byte oldMode = this.mode;
        this.mode = MODE_CLOSED;
        this.source = null;
        this.length = 0;
    }

    /**
     * When nothing can be read, the result is 0 instead of an end-of-data marker.
     */
    public byte readByte()
    {
        byte[] b = new byte[1];
        this.read(b, 1);
        return b[0];
    }

    private final static int MODE_BUFFER = 1;
    private final static int MODE_CLOSED = 0;
    private final static int MODE_ZIP = 3;

    private byte mode = 0;
    protected Object source = null;
    private int length = 0;
}
