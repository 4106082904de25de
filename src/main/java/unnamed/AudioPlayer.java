/*
 * Wraps one Android MediaPlayer, built either from an app resource id or from a file path, and
 * keeps its own PlayerState in step with the calls it makes. The player operations first ask a
 * PlayerAction whether they are allowed in the current state, then call the MediaPlayer, then move
 * the state through transitionTo. transitionTo accepts only moves listed in the target state's
 * successors. play rebuilds the player after its first use, then runs set data source, looping,
 * prepare and start in that order. configurePlayer attaches one PlayerListener for completion,
 * seek-complete and error callbacks.
 */
package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;

public class AudioPlayer implements Resource {
    MediaPlayer mediaPlayer;
    PlayerState state = PlayerState.Idle;
    /**
     * Signalled by flushSeek.
     */
    NamedNotifier seekHandler = new OwnedNotifier(this, "seekTo");
    final AbstractPlayer host;
    private final String contentType;
    private final String filePath;
    private final int resourceId;
    private final boolean isMidi;
    private final PlayerListener listener;

    public AudioPlayer(AbstractPlayer host, String contentType, int resourceId) {
        this(host, contentType, null, resourceId);
    }

    public AudioPlayer(AbstractPlayer host, String contentType, String filePath) {
        this(host, contentType, filePath, 0);
    }

    private AudioPlayer(AbstractPlayer host, String contentType, String filePath, int resourceId) {
        AppHost.attachTarget(this);
        this.host = host;
        this.contentType = contentType;
        this.filePath = filePath;
        this.resourceId = resourceId;
        // Any content type containing "mid", in any case, counts as MIDI.
        this.isMidi = contentType.toLowerCase().contains("mid");
        this.listener = new PlayerListener(this);
        recreatePlayer();
        configurePlayer();
    }

    /**
     * A move is dropped silently unless all of these hold: the target differs from the current
     * state, an Error state is left only by a reset action, a PlaybackCompleted state ignores
     * stop, and the target's successors set contains the current state. setState passes a null
     * action, so it can never leave Error.
     */
    private synchronized void transitionTo(PlayerState nextState, PlayerAction action) {
        if (this.state != nextState && (this.state != PlayerState.Error || action == PlayerAction.reset) &&
                (this.state != PlayerState.PlaybackCompleted || action != PlayerAction.stop) &&
                nextState.successors.contains(this.state))
                assignState(nextState);
    }

    private void applyAction(PlayerAction action) { transitionTo(action.targetState, action); }

    final void flushSeek() { this.seekHandler.signal(); }

    /**
     * The state moves to the prepare target before the blocking MediaPlayer.prepare call, and the
     * result is true only when the state ends at Prepared. Any throwable, checked or not, is
     * rethrown unchanged through sneakyThrow.
     */
    private boolean prepare() {
        try {
            boolean result = false;
            if (PlayerAction.prepare.checkAllowed(this)) {
                applyAction(PlayerAction.prepare);
                checkThread();
                this.mediaPlayer.prepare();
                logStep("prepare");
                result = this.state == PlayerState.Prepared;
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void recreatePlayer() {
        // Releases any earlier player first; in the constructor mediaPlayer is still null, so this
        // does nothing there.
        close();
        if (this.filePath == null) {
            this.mediaPlayer = MediaPlayer.create(AppHost.getActivity(), this.resourceId);
            // MediaPlayer.create returns a player that is already prepared, so the state is set
            // directly rather than through transitionTo.
            this.state = PlayerState.Prepared;
        } else {
            this.mediaPlayer = new MediaPlayer();
            applyAction(PlayerAction.newInstance);
        }
    }

    private static void checkThread() {}

    /**
     * Returns true whenever the state ends at Idle, including when the reset was not allowed but
     * the state already was Idle. The stream type and listeners are set again right after the
     * native reset.
     */
    final boolean reset() {
        if (PlayerAction.reset.checkAllowed(this)) {
            this.mediaPlayer.reset();
            configurePlayer();
            applyAction(PlayerAction.reset);
        }
        return this.state == PlayerState.Idle;
    }

    /**
     * Routes sound to the music stream and points the completion, seek-complete and error
     * callbacks at the shared listener; it runs after each new or reset MediaPlayer.
     */
    private void configurePlayer() {
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnCompletionListener(this.listener);
        this.mediaPlayer.setOnSeekCompleteListener(this.listener);
        this.mediaPlayer.setOnErrorListener(this.listener);
    }

    /**
     * Only MEDIA_ERROR_SERVER_DIED gets its own text; every other code, known or not, falls to the
     * generic message.
     */
    final String errorMessage(int what) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "Media server died.";
            default:
                return "Unspecified media player error.";
        }
    }

    void setState(PlayerState nextState) { transitionTo(nextState, null); }

    private void logDebug(String message) {}

    synchronized void assignState(PlayerState newState) {
        PlayerState previous = this.state;
        this.state = newState;
    }

    /**
     * The file is opened only to hand its descriptor to the player, and it is closed in finally
     * even if setDataSource throws. The result is true whenever the state is Initialized
     * afterwards, including when the action was not allowed.
     */
    private boolean setDataSource(String path) {
        try {
            if (PlayerAction.setDataSource.checkAllowed(this)) {
                checkThread();
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(path);
                    this.mediaPlayer.setDataSource(stream.getFD());
                } finally {
                    if (stream != null) stream.close();
                }
                logStep("setDataSource");
                applyAction(PlayerAction.setDataSource);
            }
            return this.state == PlayerState.Initialized;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private boolean isPlaying() {
        // Returns false in any state where PlayerAction does not allow the query, which also ends
        // the wait loop in stop.
        return PlayerAction.isPlaying.checkAllowed(this) && this.mediaPlayer.isPlaying();
    }

    private static void logStep(String step) {}

    private void setLooping(boolean looping) {
        if (PlayerAction.setLooping.checkAllowed(this)) {
            this.mediaPlayer.setLooping(looping);
        }
    }

    @Override
    public void close() {
        // mediaPlayer is set to null after the native release, so a second close does nothing.
        if (this.mediaPlayer != null && PlayerAction.release.checkAllowed(this)) {
            checkThread();
            this.mediaPlayer.release();
            logStep("release");
            this.mediaPlayer = null;
            applyAction(PlayerAction.release);
        }
    }

    /**
     * Becomes true after the first play call, whether or not playback started, so every later play
     * builds a fresh MediaPlayer.
     */
    private boolean hasStarted;

    @Override
    public boolean play(boolean looping) {
        if (this.hasStarted) {
            recreatePlayer();
            configurePlayer();
        }
        // For a resource-backed player filePath is null; the call acts only if
        // PlayerAction.setDataSource allows it in the current state.
        setDataSource(this.filePath);
        setLooping(looping);
        prepare();
        boolean result = false;
        // The result is true only if start was allowed and the state then reached Started.
        if (PlayerAction.start.checkAllowed(this)) {
            checkThread();
            this.mediaPlayer.start();
            logStep("start");
            applyAction(PlayerAction.start);
            result = this.state == PlayerState.Started;
        }
        this.hasStarted = true;
        return result;
    }

    @Override
    public String toString() { return "state: " + this.state + ", toString:" + this.mediaPlayer; }

    @Override
    public boolean stop() {
        boolean result = false;
        if (PlayerAction.stop.checkAllowed(this)) {
            checkThread();
            this.mediaPlayer.stop();
            logStep("stop");
            checkThread();
            // After stop, the thread yields in a loop until the player no longer reports playing,
            // and only then records the stop state.
            while (isPlaying()) {
                logDebug("isPlaying()=true, waiting until mediaPlayer stops...");
                Thread.yield();
            }
            logStep("until isPlaying becomes false");
            applyAction(PlayerAction.stop);
            result = true;
        }
        return result;
    }

    @Override
    public int getStatus() { return this.state.getStateCode(); }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original throwable propagates as is; the
        // RuntimeException return type lets callers write throw so the compiler treats that path
        // as ending.
        throw (T) thrown;
    }
}
