/*
 * Reads little-endian data from a byte array or app resource through a TextSource that wraps a
 * ByteArrayInputStream. open and openResource install that source, set mode 1 and the length, then
 * defer to the onOpen hook, whose answer becomes their result. read dispatches on mode, and
 * readByte and readShort are built on it one byte at a time. close returns to mode 0, after which
 * reads yield nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public class DataStream
{
    public boolean openResource(int resourceId, Object param)
    {
        boolean success;

        // Unlike open, this path does not call close first; null or empty data returns false
        // without touching the current source.
        byte[] bytes = ResourceStore.getBytes(resourceId);

        if(bytes != null && bytes.length > 0)
        {
            this.source = new TextSource(this);
            ((TextSource)this.source).byteStream = new ByteArrayInputStream(bytes);
            ((TextSource)this.source).index = 0;
            this.mode = 1;
            this.length = bytes.length;
            success = onOpen(param);
        }
        else success = false;

        return success;
    }

    /**
     * Subclasses override this to act on the freshly opened data; returning false makes open or
     * openResource report failure, although the source stays installed.
     */
    protected boolean onOpen(Object param)
    {
        return true;
    }

    public boolean open(byte[] data, Object param)
    {
        boolean success;

        this.close();

        if(data != null && data.length > 0)
        {
            this.source = new TextSource(this);
            ((TextSource)this.source).byteStream = new ByteArrayInputStream(data);
            ((TextSource)this.source).index = 0;
            this.mode = 1;
            this.length = data.length;
            success = onOpen(param);
        }
        else
        {
            success = false;
        }

        return success;
    }

    /**
     * Low byte first: bytes 0x34 then 0x12 give 0x1234, and 0xFF, 0xFF give -1 because the
     * compound assignment narrows to short.
     */
    public short readShort()
    {
        short val = 0;

        val |= this.readByte() & 0xFF;
        val |= (this.readByte() & 0xFF) << 8;

        return val;
    }

    public int read(byte[] buf, int count)
    {
        int bytesRead = 0;

        switch(this.mode)
        {
        case MODE_BUFFER:
            // The bytes always go to index 0 of buf.
            bytesRead = ((TextSource)this.source).byteStream.read(buf, 0, count);
            // A return of -1 at end of data is not added, so index counts only bytes actually
            // consumed.
            if(bytesRead > 0)
            {
                ((TextSource)this.source).index += bytesRead;
            }
            break;

        case MODE_ZIP:
            // Mode 3 forwards the read to a DataStream stored as the source.
            bytesRead = ((DataStream)this.source).read(buf, count);
            break;
        }

        return bytesRead;
    }

    public void close()
    {
        this.mode = MODE_CLOSED;
        this.source = null;
        this.length = 0;
    }

    public byte readByte()
    {
        // When nothing is read, at end of data or in mode 0, b[0] keeps its default, so 0 comes
        // back, indistinguishable from a real zero byte.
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
