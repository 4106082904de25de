package unnamed;

import java.io.File;

/**
 * Player whose audio comes either from in-memory data or from a file that can be deleted on close.
 */
public class FileTask extends AbstractPlayer
{
    /**
     * In-memory variant: there is no file path, so close never deletes anything.
     */
    protected FileTask(int p_midi_data, String p_uri, int p_length)
    {
        super(p_uri, p_length);
        this.filePath = null;
        this.deleteFile = false;
        this.resource = new AudioPlayer(this, p_uri, p_midi_data);
    }

    protected FileTask(String p_file_path, String p_uri, int p_length, boolean p_delete_file)
    {
        super(p_uri, p_length);
        this.filePath = p_file_path;
        this.deleteFile = p_delete_file;
        this.resource = new AudioPlayer(this, p_uri, p_file_path);
    }

    @Override
    protected void doClose()
    {
        boolean was_allocated = false;

        // state 0: already closed
        if(this.getState() != 0)
        {
            was_allocated = true;
            this.resource.close();
        }

        // The file is deleted only when the player was still open, so closing twice does not try
        // to delete again.
        if(was_allocated && this.deleteFile)
        {
            final File FP_FILE = new File(this.filePath);

            FP_FILE.delete();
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
            // The argument is true only when the stored state is -1.
            this.resource.tryPause(this.state == -1);
        }
    }

    @Override
    protected void doStop()
    {
        this.resource.isReady();
    }

    /**
     * Returns the requested time, or 0 when the check throws.
     */
    @Override
    public long seek(long p_time)
    {
        try
        {
            this.checkMediaTime(p_time);
        }
        catch(Throwable p_img_not_found)
        {
            p_img_not_found.printStackTrace();

            p_time = 0;
        }

        return p_time;
    }

    @Override
    public int getState()
    {
        // Reports 100 until a resource exists.
        return (this.resource != null) ? this.resource.getStatus() : 100;
    }

    @Override
    public void setLoopCount(int p_state)
    {
        // The value is checked before it is stored, so a rejected state leaves the old one in
        // place.
        this.checkLoopCount(p_state);

        this.state = p_state;
    }

    private final String filePath;
    private final boolean deleteFile;
    private final Resource resource;
}
