package unnamed;

import java.io.File;

/**
 * Player whose audio comes either from an app raw resource or from a file that can be deleted on close.
 */
public class FileTask extends AbstractPlayer
{
    /**
     * Raw-resource variant: there is no file path, so close never deletes anything.
     */
    protected FileTask(int rawResourceId, String contentType, int uid)
    {
        super(contentType, uid);
        this.filePath = null;
        this.deleteFile = false;
        this.resource = new AudioPlayer(this, contentType, rawResourceId);
    }

    protected FileTask(String filePath, String contentType, int uid, boolean deleteOnClose)
    {
        super(contentType, uid);
        this.filePath = filePath;
        this.deleteFile = deleteOnClose;
        this.resource = new AudioPlayer(this, contentType, filePath);
    }

    @Override
    protected void doClose()
    {
        boolean wasOpen = false;

        // state 0: already closed
        if(this.getState() != 0)
        {
            wasOpen = true;
            this.resource.close();
        }

        // The file is deleted only when the player was still open, so closing twice does not try
        // to delete again.
        if(wasOpen && this.deleteFile)
        {
            final File file = new File(this.filePath);

            file.delete();
        }
    }

    @Override
    protected void doDeallocate()
    {
    }

    @Override
    protected void doStart()
    {
        // state 400: already started
        if(this.getState() != 400)
        {
            // Loops only when the loop count is -1.
            this.resource.play(this.loopCount == -1);
        }
    }

    @Override
    protected void doStop()
    {
        this.resource.stop();
    }

    /**
     * Returns the requested time, or 0 when the check throws.
     */
    @Override
    public long seek(long time)
    {
        try
        {
            this.checkMediaTime(time);
        }
        catch(Throwable thrown)
        {
            thrown.printStackTrace();

            time = 0;
        }

        return time;
    }

    @Override
    public int getState()
    {
        // Reports 100 until a resource exists.
        return (this.resource != null) ? this.resource.getStatus() : 100;
    }

    @Override
    public void setLoopCount(int count)
    {
        // The value is checked before it is stored, so a rejected count leaves the old one in
        // place.
        this.checkLoopCount(count);

        this.loopCount = count;
    }

    private final String filePath;
    private final boolean deleteFile;
    private final Resource resource;
}
