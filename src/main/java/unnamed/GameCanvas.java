/*
 * Runs a game's frame loop on its own thread: it waits for the first show, then repeatedly handles
 * resizes and pause or resume requests, paces frames, runs queued work, calls the subclass's
 * updateGame, runs the sound player and paints a centred viewport. Key events from the UI thread
 * fill a pending key-state buffer under keyLock; swapBuffers turns that buffer into the per-frame
 * view that isKeyLatched, isKeyPressed and isKeyQueued read. onHide and onShow only record a
 * request with a timestamp under the thread's monitor, and pollState acts on it between frames.
 * Static helpers read big-endian values from inputBuffer, write bytes to outputBuffer, format
 * integers, compute CRCs, unpack byte strings and persist byte arrays to app-private files.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Only one instance is live at a time through the static instance field, and the loop thread, the
 * app state and the wire buffers are static and shared with it.
 */
public abstract class GameCanvas
        extends BitmapScreen
        implements Runnable {
    private static int[] excludedKeyCodes;
    private static PaintListener painter;
    public static GameCanvas instance;
    static Thread thread;
    /**
     * Set to 0 in the constructor, 3 once the loop starts and 4 by stopApp; 4 ends the loop and
     * makes requestState and setState(3) do nothing.
     */
    private static volatile byte appState;
    private static volatile boolean isRunning;
    private static int[] crcTable;
    /**
     * Callers set inputBuffer and inputPos before using the read helpers; each read advances
     * inputPos and nothing checks the bounds.
     */
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public static int inputPos;
    public static int outputPos;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Maps a key slot (1 to 63) to the device key code that drives it; slot 0 is never matched
     * because setKeyState starts scanning at 1.
     */
    private static final int[] keyMap = new int[64];
    private static byte keyMask = 63;
    private static int keyMapReady;
    private boolean resizePending;
    private GlyphFont glyphFont;
    private volatile boolean textInputMode;
    private boolean anyKeyPressed;
    private boolean anyKeyWasPressed;
    private volatile boolean keyPending;
    private volatile int lastKey;
    private volatile int keyRepeatCount;
    private volatile long lastKeyTime;
    private volatile int shiftState;
    private volatile char keyChar;
    private volatile boolean charTyped;
    private volatile int firedShift;
    private volatile char firedChar;
    private volatile boolean firedTyped;
    private Widget[] widgets;
    private long frameTime;
    SoundPlayer soundPlayer;
    private Vector pendingRunnables;
    private volatile boolean hasPendingRunnables;
    private volatile boolean hasPendingData;
    private volatile int pendingDataId;
    private volatile byte[] pendingData;
    private Object lockObj;
    private boolean setupDone;
    boolean canvasReady;
    private boolean fullscreenDetectionDone;
    private boolean fullscreen;
    private boolean resetFrame;
    private int frameDebt;
    private boolean skipNext;
    private boolean profiling;
    private int[] profileData;
    private int viewWidth;
    private int viewHeight;
    private int viewOffsetX;
    private int viewOffsetY;
    private volatile boolean redrawAll;
    private volatile boolean repaintRequested;
    private volatile long stateTime;
    private boolean stateChanged;
    private Object keyLock = new Object();
    /**
     * Each byte packs a press count in bits 0x3F (capped at 63), a held bit 0x40 and a released
     * bit 0x80; keyStates is the frame's read view and pendingKeyStates collects events until
     * swapBuffers.
     */
    private byte[] keyStates = new byte[128];
    private byte[] pendingKeyStates = new byte[128];
    private int pressSequence = 1;
    private int releaseSequence = 1;
    private int dragSequence = 1;
    private final Object stateLock = new Object();
    private int frameBudget = 10;
    private int minFrameMs = 10;
    private int maxFrameMs = 100;
    private int minFrameMsInit = this.minFrameMs;
    private int maxFrameMsInit = this.maxFrameMs;
    private int requestedWidth = -1;
    private int requestedHeight = -1;
    /**
     * -1 means no request, 1 a pause and 2 a resume; written by requestState and cleared by
     * pollState or waitForStop under the loop thread's monitor.
     */
    private volatile int requestedState = -1;
    /**
     * 1 while paused and 2 while running, as last applied by pollState.
     */
    private int currentState = 2;
    private long startTime;
    protected AppMidlet midlet;

    /**
     * The thread started here spins in run() until onShow sets isRunning, so frame bounds and
     * viewport are set up before the loop does real work.
     */
    public GameCanvas(AppMidlet midlet) {
        super(false);
        setFullScreenMode(true);

        this.startTime = System.currentTimeMillis();

        instance = this;
        this.midlet = midlet;

        appState = 0;
        isRunning = false;

        thread = new Thread(this);
        thread.start();

        computeFrameBounds();
        onInit();
        updateSize();
    }

    /**
     * Reads the frame view, not the pending buffer, and returns 0 for any key that keyToIndex
     * rejects.
     */
    private byte getKeyStateMasked(byte key) {
        int index = keyToIndex(key);
        return index >= 0 ? this.keyStates[index] : (byte) 0;
    }

    /**
     * The caller supplies the running value and does any pre- and post-inversion; the table is
     * built once on first use.
     */
    public static int updateCrc(int crc, byte[] data, int offset, int length) {
        if (crcTable == null) {

            crcTable = new int[256];

            // The standard CRC-32 table (polynomial 0xEDB88320) that PNG chunks use.
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        for (int i = 0; i < length; i++) {
            // Reflected table update: the low byte of crc XOR the data byte picks the entry, and
            // crc shifts right one byte.
            crc = crc >>> 8 ^ crcTable[(data[offset + i] ^ crc) & 0xFF];
        }
        return crc;
    }

    /**
     * ResourceStore.markStep brackets the creation on both sides.
     */
    public static Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        ResourceStore.markStep();
        Image image = Image.createRGBImage(rgb, width, height, processAlpha);
        ResourceStore.markStep();
        return image;
    }

    public static void drawRgbPixels(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }


    public static void appendInt(StringBuffer buffer, int value) {
        appendIntPadded(buffer, value, 0);
    }

    /**
     * Appends by inserting at the buffer's current end.
     */
    public static void appendIntPadded(StringBuffer buffer, int value, int minDigits) {
        insertIntPadded(buffer, value, minDigits, buffer.length());
    }

    /**
     * Digits are inserted one by one at the same index, least significant first, so each new digit
     * pushes the earlier ones right and the number reads in order; padding zeros go in front once
     * the quotient hits 0.
     */
    public static void insertIntPadded(StringBuffer buffer, int value, int minDigits, int index) {
        int quotient;
        if (value < 0) {
            buffer.insert(index, '-');
            value = -value;
            index++;
        }
        // Example: 1234 gives quotient 52429*1234>>>19 = 123 and digit 1234-1230 = 4; with 7 and
        // minDigits 3 it writes '7' then two zeros, giving "007".
        if (value < 65536) {
            for (; ; ) {
                // multiply-and-shift division by 10, exact for values below 65536
                quotient = 52429 * value >>> 19;

                buffer.insert(index, (char) (value - ((quotient << 3) + (quotient << 1)) + 48));
                minDigits--;
                if (quotient == 0) {

                    while (minDigits > 0) {
                        minDigits--;
                        buffer.insert(index, '0');
                    }
                    break;
                }
                value = quotient;
            }
        } else {
            // Values of 65536 and above skip the fast path and ignore minDigits.
            buffer.insert(index, value);
        }
    }

    public static void setThread(Thread newThread) {
        thread = newThread;
    }

    /**
     * Any parse failure, including a null text, leaves the given default in place.
     */
    public static int parseIntOrDefault(String text, int value, int radix) {
        try {
            value = Integer.parseInt(text, radix);
        } catch (Exception exception) {
        }
        return value;
    }

    private boolean testFlag(byte key, byte mask) {
        return (getKeyStateMasked(key) & mask) != 0;
    }

    /**
     * Zero or negative durations return at once; longer sleeps yield first, and an interrupt just
     * ends the sleep early.
     */
    public static void sleepMs(int ms) {
        if (ms > 0) {
            if (ms >= 50) {
                Thread.yield();
            }
            try {
                Thread.sleep(ms);
            } catch (InterruptedException interruptedException) {
            }
        }
    }

    /**
     * Maps 0, 1 and 2 to Android's unspecified, portrait and landscape requests and returns false
     * for any other value without touching the activity.
     */
    private boolean setOrientation(int orientation) {
        boolean applied = false;
        switch (orientation) {
            case 0:
                AppHost.getActivity().setRequestedOrientation(-1);
                applied = true;
                break;
            case 1:
                AppHost.getActivity().setRequestedOrientation(1);
                applied = true;
                break;
            case 2:
                AppHost.getActivity().setRequestedOrientation(0);
                applied = true;
                break;
        }
        return applied;
    }


    /**
     * Positive codes 1 to 63 keep their value and negative codes -1 to -64 map to 64 to 127 (for
     * example -1 becomes 64 and -64 becomes 127), filling the 128-entry state arrays; 0 and
     * anything out of range give -1.
     */
    private int keyToIndex(int keyCode) {
        if (keyCode == 0 || keyCode >= 64 || keyCode < -64)
            return -1;
        return (keyCode < 0) ? (63 - keyCode) : keyCode;
    }

    private int translateCode(int keyCode) {
        return keyCode;
    }

    /**
     * Ignored unless text input mode is on; a recognised key stores a character in keyChar for
     * updateInputState to publish at the next swap.
     */
    private void processKey(int keyCode) {
        if (!this.textInputMode)
            return;
        if (keyCode == 0)
            return;
        long now = System.currentTimeMillis();

        int matched = 0;
        String charTable = "";
        int pos = 0;
        while (pos < charTable.length()) {
            short entryLength = (short) charTable.charAt(pos + 0);
            short entryKey = (short) charTable.charAt(pos + 1);
            if (entryKey != keyCode) {
                pos += entryLength;
                continue;
            }
            matched = 1;
            this.keyChar = charTable.charAt(pos + 0 + 2);
            if (this.keyChar >= 'a' && this.keyChar <= 'z' && this.shiftState != 0)
                this.keyChar = (char) (this.keyChar - 32);
            if (!this.keyPending && this.shiftState == 1) {
                this.shiftState = 0;
            }
            break;
        }

        if (matched == 0)
            if (keyCode >= 32 && keyCode <= 127 || keyCode == 8 || keyCode == 10) {
                // Fallback for keys without a table entry: printable ASCII from 32 to 127,
                // backspace 8 and newline 10 become the character directly.
                this.keyChar = (char) keyCode;
                this.keyPending = false;
                this.charTyped = false;
                // Shift state 1 acts as one-shot: 'a' (97) becomes 'A' (65) and the shift drops
                // back to 0.
                if (this.keyChar >= 'a' && this.keyChar <= 'z' && this.shiftState != 0)
                    this.keyChar = (char) (this.keyChar - 32);
                if (this.shiftState == 1)
                    this.shiftState = 0;
            }

        // Recorded even for unmatched keys, so the 750 ms commit timeout in updateInputState
        // counts from the latest key.
        this.lastKey = keyCode;
        this.keyRepeatCount = 0;
        this.lastKeyTime = now;
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }


    /**
     * The last four bytes of data are overwritten with the inverted CRC of everything before them,
     * most significant byte first; data must hold at least four bytes.
     */
    public static void writeChecksum(byte[] data) {
        int length = data.length;
        int crcOffset = length - 4;

        // The CRC starts from this fixed seed rather than -1, so only code using the same seed
        // produces a matching value.
        int crc = ~updateCrc(-1269336406, data, 0, crcOffset);

        data[crcOffset] = (byte) (crc >> 24);
        data[crcOffset + 1] = (byte) (crc >> 16);
        data[crcOffset + 2] = (byte) (crc >> 8);
        data[crcOffset + 3] = (byte) crc;
    }

    private void onInit() {
    }

    private void onBeforeUpdate() {
    }

    private void onThreadStart() {
    }

    /**
     * Only runs after onSizeChanged has flagged a change; the flag is cleared after the size is
     * re-read and setState(4) is called.
     */
    private void handleResize() {
        if (!this.resizePending)
            return;
        if (updateSize())
            setState(4);
        this.resizePending = false;

        onResize();
    }

    /**
     * Records the new screen size and re-applies the last requested viewport so the offsets centre
     * it again.
     */
    private boolean updateSize() {
        int width = getWidth();
        int height = getHeight();
        screenWidth = width;
        screenHeight = height;
        setViewport(this.requestedWidth, this.requestedHeight);
        return true;
    }

    /**
     * Setting appState to 4 first makes the loop and requestState stop before the cache and sound
     * are torn down.
     */
    private void stopApp() {
        appState = 4;


        ResourceStore.clearCache();


        if (this.soundPlayer != null) {
            this.soundPlayer.shutdown();
        }
    }

    /**
     * Handles requests until none is left; any request first passes through the pause branch, so a
     * resume always follows a pause of input and state.
     */
    private void pollState() {
        while (this.requestedState != -1) {
            // Pausing locks the input queue, replays its active entries and sets stateChanged so
            // the loop still runs one update and paint this pass.
            if (this.currentState != 1) {
                InputQueue.setLocked(true);
                InputQueue.replayActive();
                InputQueue.setPaused(false);
                setState(1);
                this.currentState = 1;
                this.stateChanged = true;
            }
            Thread current = thread;
            if (current == null)
                break;

            // Cleared under the same monitor requestState writes under, so a request arriving now
            // is not lost.
            synchronized (current) {
                if (this.requestedState == 1)
                    this.requestedState = -1;
            }
            while (this.requestedState == 2 && !isShown()) {
                sleepMs(50);
            }
            // Example: a resume requested 400 ms ago sleeps 250 ms and checks again, and is
            // applied on the check at 650 ms or later past the 750 ms mark.
            while (this.requestedState == 2 && isShown()) {
                // resume only once the resume request is 750 ms old
                if ((int) (System.currentTimeMillis() - this.stateTime) < 750) {
                    sleepMs(250);
                    continue;
                }
                synchronized (current) {
                    // A newer request, such as a pause, replaces the resume, and this loop exits
                    // to let the outer loop handle it.
                    if (this.requestedState != 2)
                        continue;
                    this.requestedState = -1;
                }
                setState(2);
                InputQueue.setPaused(false);
                InputQueue.setLocked(false);
                this.currentState = 2;
                setState(5);
            }
        }
    }

    private final void onLoopStart() {
    }

    private final void onFrameBegin() {
    }

    public static Thread getThread() {
        return thread;
    }

    /**
     * Runs before the first frame: if a pause or resume came in during startup, it polls every 100
     * ms until a resume request appears, which it consumes, or the app stops.
     */
    private void waitForStop() {
        if (this.requestedState == -1)
            return;
        while (appState != 4) {
            synchronized (thread) {
                if (this.requestedState == 2) {
                    this.requestedState = -1;
                    return;
                }
            }
            sleepMs(100);
        }
    }

    /**
     * Created lazily on first use and shared by every caller.
     */
    public static PaintListener getPainter() {
        if (painter == null)
            painter = new TagHolder();
        return painter;
    }


    private Object getLock() {
        if (this.lockObj == null) {
            this.lockObj = new Object();
        }
        return this.lockObj;
    }

    public static boolean readBoolean() {
        return (readByte() != 0);
    }

    public static byte readByte() {
        byte b = inputBuffer[inputPos];
        inputPos++;
        return b;
    }

    /**
     * Big-endian: the first byte's sign carries into the top bits, and the other three are masked
     * to unsigned.
     */
    public static int readInt() {
        int value = inputBuffer[inputPos++] << 24;
        value |= (inputBuffer[inputPos++] & 0xFF) << 16;
        value |= (inputBuffer[inputPos++] & 0xFF) << 8;
        return value | inputBuffer[inputPos++] & 0xFF;
    }

    /**
     * The low word is masked so its sign bit does not spread into the high half.
     */
    public static long readLong() {
        long high = (long) readInt() << 32;

        return high | readInt() & 0xFFFFFFFFL;
    }

    /**
     * Reverses setOrientation's mapping: landscape gives 2, portrait 1 and any other request 0.
     */
    private int getOrientation() {
        int orientation = 0;
        switch (AppHost.getActivity().getRequestedOrientation()) {
            case 0:
                orientation = 2;
                break;
            case 1:
                orientation = 1;
                break;
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }

    /**
     * When a fixed orientation is selected it is applied, then this polls every 20 ms for up to
     * 250 ms until the activity reports it and a resize has been flagged.
     */
    private void applyOrientationSetting() {
        boolean portrait = false;
        boolean fixed = false;
        if ("PORTRAIT".equalsIgnoreCase("NONE")) {
            fixed = true;
            portrait = true;
        } else if ("LANDSCAPE".equalsIgnoreCase("NONE")) {
            fixed = true;
            portrait = false;
        }
        if (!fixed)
            return;


        int orientation = portrait ? 1 : 2;

        setOrientation(orientation);


        long deadline = System.currentTimeMillis() + 250L;
        while (System.currentTimeMillis() < deadline) {
            sleepMs(20);
            if (getOrientationState() == orientation)

                break;
        }
        if (0 != orientation) {
            while (System.currentTimeMillis() < deadline && !this.resizePending) {
                sleepMs(20);
            }
        }
    }

    private void onResize() {
    }

    private void onBeforeSwap() {
    }

    private void onAfterSwap() {
    }

    /**
     * Called from swapBuffers once per frame: a character still pending after 750 ms since the
     * last key is committed and a one-shot shift is dropped.
     */
    private void updateInputState() {
        if (!this.textInputMode)
            return;
        if (this.keyPending &&
                this.frameTime - this.lastKeyTime >= 750L) {
            this.keyPending = false;

            if (this.shiftState == 1) {
                this.shiftState = 0;
            }
        }

        // The fired fields hold this frame's snapshot; keyChar and charTyped are cleared so each
        // character is reported for one frame only.
        this.firedShift = this.shiftState;
        this.firedChar = this.keyChar;

        this.keyChar = Character.MIN_VALUE;
        this.firedTyped = this.charTyped;
        this.charTyped = false;
    }

    private void onThreadReady() {
    }

    private void startSubsystems() {
        TouchDispatcher.init();
        InputQueue.allocate();
    }

    private void updateSubsystems() {
        TouchDispatcher.syncOffset();
        InputQueue.refreshRegion();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private void onStateReset() {
    }

    /**
     * Puts the two initial values in order and clamps them so the minimum is at least 0 and the
     * maximum at least 1; for example 100 and 10 give a minimum of 10 and a maximum of 100.
     */
    private void computeFrameBounds() {
        this.minFrameMs = Math.min(this.minFrameMsInit, this.maxFrameMsInit);
        this.minFrameMs = Math.max(this.minFrameMs, 0);


        this.maxFrameMs = Math.max(this.minFrameMsInit, this.maxFrameMsInit);
        this.maxFrameMs = Math.max(this.maxFrameMs, 1);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Paces the loop by accumulating frameDebt, the time a frame fell short of minFrameMs, and
     * sleeping an eighth of it once it passes 40; frameBudget becomes the frame time clamped to
     * the range set by computeFrameBounds.
     */
    private void updateFrameTiming() {
        long time = now();

        // After a reset, such as a state change or an idle pass, the time since the last frame is
        // not counted, so a long pause does not cause a burst of sleeping.
        if (this.resetFrame) {
            this.resetFrame = false;

            this.frameBudget = this.minFrameMs;

            this.frameDebt = 0;

            if (this.profiling)
                this.skipNext = true;
        } else {
            // A clock that went backwards gives a negative frame time, which targets the minimum
            // and is then treated as 0.
            int frameMs = (int) (time - this.frameTime);
            int targetMs = (frameMs < this.minFrameMs) ? this.minFrameMs : frameMs;


            if (this.profiling) {
                this.profileData[1] = frameMs;
            }


            if (frameMs < 0) {
                frameMs = 0;
            }

            // Change and total are clamped to ±250 and ±500 so one odd frame cannot stall or rush
            // the loop for long.
            int debtChange = targetMs - frameMs;
            if (debtChange > 250) {
                debtChange = 250;
            } else if (debtChange < -250) {
                debtChange = -250;
            }

            this.frameDebt = debtChange + this.frameDebt;
            if (this.frameDebt > 500) {
                this.frameDebt = 500;
            } else if (this.frameDebt < -500) {
                this.frameDebt = -500;
            }

            // Example with a 10 ms minimum and 4 ms frames: the debt grows by 6 per frame and
            // reaches 42 after seven frames; adding 4 gives 46, the loop sleeps 5 ms, and
            // subtracting the roughly 9 ms elapsed leaves about 37.
            if (this.frameDebt > 40) {
                this.frameDebt -= -frameMs;

                sleepMs(this.frameDebt / 8);

                time = now();

                int elapsed = Math.max((int) (time - this.frameTime), 0);

                // When profiling is on, profileData needs at least six entries: 1 the raw frame
                // time, 2 the effective sleep, 3 a shortfall, 4 an overshoot of the expected time
                // and 5 the budget.
                if (this.profiling) {
                    int sleepTime = this.frameDebt / 8;
                    int expectedMs = this.profileData[1] + sleepTime;
                    if (elapsed >= expectedMs) {
                        this.profileData[4] = elapsed - expectedMs;
                        this.profileData[3] = 0;
                    } else {
                        this.profileData[4] = 0;
                        this.profileData[3] = expectedMs - elapsed;
                        sleepTime -= expectedMs - elapsed;
                    }


                    this.profileData[2] = sleepTime;
                }


                this.frameDebt = -elapsed + this.frameDebt;
            } else if (this.profiling) {
                this.profileData[2] = 0;
                this.profileData[4] = 0;
                this.profileData[3] = 0;
            }


            this.frameBudget = (targetMs > this.maxFrameMs) ? this.maxFrameMs : targetMs;


            if (this.profiling) {
                this.profileData[5] = this.frameBudget;
            }
        }

        this.frameTime = time;
    }

    private final void prepareFrame() {
    }

    /**
     * Runs on the UI thread; a press of any code outside excludedKeyCodes marks activity, and one
     * code can drive several slots because every slot mapped to it is updated.
     */
    private void setKeyState(int keyCode, boolean down) {
        if (keyCode == 0)
            return;

        synchronized (this.keyLock) {
            if (down) {
                boolean excluded = false;
                if (excludedKeyCodes != null) {
                    for (int i = excludedKeyCodes.length - 1; i >= 0; i--) {
                        if (keyCode == excludedKeyCodes[i]) {
                            excluded = true;
                            break;
                        }
                    }
                }
                if (!excluded) {

                    this.anyKeyPressed = true;
                }
            }

            // Slots 16 to 25 hold the digit codes 48 to 57 from the static table.
            for (int slot = 1; slot < 64; slot++) {
                if (keyMap[slot] == keyCode) {

                    // digit slots are left to text input while it is active
                    if (this.textInputMode) {
                        if (slot >= 16 && slot <= 25) {
                            continue;
                        }
                    }
                    // A press is only counted when the slot is not already held in the pending
                    // buffer, so auto-repeat does not raise the count; releases always go through.
                    if ((!down || (this.pendingKeyStates[slot] & 0x40) == 0))
                        updateKeyBits(slot, down);
                }
            }
        }
    }


    /**
     * A press raises the count (capped at 63) and sets the held bit, which also sets anyKeyPressed
     * even for excluded codes; a release of a held slot keeps the count, clears held and sets
     * released.
     */
    private void updateKeyBits(int slot, boolean down) {
        synchronized (this.keyLock) {
            byte count = (byte) (this.pendingKeyStates[slot] & 0x3F);
            if (down) {

                if (count < 63) {
                    count++;
                }

                this.pendingKeyStates[slot] = (byte) (count | 0x40);


                this.anyKeyPressed = true;
            } else if ((this.pendingKeyStates[slot] & 0x40) != 0) {


                // ORing with 0xFFFFFF80 and narrowing to a byte gives count | 0x80, which drops
                // the held bit.
                this.pendingKeyStates[slot] = (byte) (count | 0xFFFFFF80);
            }
        }
        return;
    }

    /**
     * The first char is the output length; the next length chars give each byte's low bits, and
     * any further chars supply high bits, seven per char.
     */
    public static byte[] unpackBytes(String packed) {
        int length = packed.charAt(0);

        int i;

        byte[] bytes = new byte[length];
        int bitIndex = 0;

        for (i = 1; i < packed.length(); i++) {
            char c = packed.charAt(i);
            if (i <= bytes.length) {

                bytes[i - 1] = (byte) c;

            } else {

                // Bit 0 of the char goes to byte bitIndex's top bit, bit 1 to the next byte's and
                // so on up to bit 6, continuing across chars until every byte has had one.
                int shift = 7;
                while (shift > 0 && bitIndex < bytes.length) {
                    bytes[bitIndex] = (byte) (bytes[bitIndex] | (byte) (c << shift & 0x80));
                    shift--;
                    bitIndex++;
                }
            }
        }
        return bytes;
    }

    public static int parseInt(String text, int defaultValue) {
        return parseIntOrDefault(text, defaultValue, 10);
    }


    /**
     * Stores at outputPos and advances it; the caller sizes outputBuffer.
     */
    public static void writeOutputByte(byte value) {
        outputBuffer[outputPos] = value;
        outputPos++;
    }

    /**
     * A null Graphics only requests a full repaint next time; otherwise the bars are drawn when
     * needed, the origin moves to the view offset and painting is clipped to the view.
     */
    private void paintFrame(Graphics g) {
        boolean letterboxed = false;
        if (g == null) {
            this.repaintRequested = true;
            return;
        }

        int width = getScreenWidth();
        int height = getScreenHeight();
        // Letterboxing applies whenever the viewport size differs from the screen size.
        if (screenWidth != this.viewWidth || screenHeight != this.viewHeight)
            letterboxed = true;
        if (letterboxed)
            if (this.redrawAll) {
                // Example: screen height 481 and view 240 give offset (481-240)>>1 = 120 on top
                // and margin (481-240+1)>>>1 = 121 below, covering 120+240+121 = 481 rows.
                int margin = height - this.viewHeight + 1 >>> 1;

                // Bars are filled in opaque black, and only on frames where a repaint was
                // requested, since the game paint is clipped to the view and never touches them.
                g.setColor(-16777216);

                if (margin > 0) {
                    if (this.viewOffsetY > 0) {
                        g.fillRect(0, 0, screenWidth, this.viewOffsetY);
                    }

                    g.fillRect(0, height - margin, screenWidth, margin);
                }

                margin = width - this.viewWidth + 1 >>> 1;
                if (margin > 0) {
                    if (this.viewOffsetX > 0) {
                        g.fillRect(0, this.viewOffsetY, this.viewOffsetX, this.viewHeight);
                    }

                    g.fillRect(width - margin, this.viewOffsetY, margin, this.viewHeight);
                }
            }


        if (letterboxed) {
            g.translate(this.viewOffsetX, this.viewOffsetY);
        }

        setClipRegion(g);

        paint(g);
    }

    /**
     * True when the held bit is set in the frame view, which swapBuffers also sets for any key
     * pressed during the last frame even if it was already released.
     */
    public boolean isKeyLatched(byte key) {
        return testFlag(key, (byte) 64);
    }

    /**
     * Tests bit 0x80 of the frame view, which updateKeyBits sets when a held slot is released.
     */
    public boolean isKeyPressed(byte key) {
        return testFlag(key, (byte) -128);
    }

    /**
     * Feeds a slot from code instead of a device event; index 0 and rejected keys are ignored.
     */
    public void pressKey(byte key) {
        int index = keyToIndex(key);
        if (index > 0)
            updateKeyBits(index, true);
    }


    /**
     * Hiding only records a pause request; the loop thread applies it in pollState between frames.
     */
    @Override
    public final void onHide() {
        requestState(1);
    }

    public void releaseKey(byte key) {
        int index = keyToIndex(key);
        if (index > 0)
            updateKeyBits(index, false);
    }

    /**
     * Besides requesting a resume, the first call releases the loop thread waiting at the top of
     * run().
     */
    @Override
    public final void onShow() {
        requestState(2);
        isRunning = true;
    }

    public Image createImage(int width, int height, boolean transparent, int color) {
        return Image.createImage(width, height, transparent, color);
    }

    /**
     * Touch presses go to TouchDispatcher with the current widgets and, when InputQueue is
     * enabled, are queued with phase 1; held moves use phase 2 and releases phase 3.
     */
    final void dispatchPressed(int x, int y, int pointerId, long time) {
        TouchDispatcher.onInput(0, x, y, true, true, this.widgets);
        if (InputQueue.isEnabled()) {
            InputQueue.postEvent((byte) 0, x, y, (byte) 1, time);
        }
    }

    public void saveState(OutputStream out) {
    }

    /**
     * State 3 stops the app and asks the midlet to exit unless the app has already stopped; states
     * 0 to 2 force a full repaint and a timing reset, and clear all key state so no key carries
     * across the change.
     */
    public void setState(int state) {
        if (state == 3) {
            if (appState == 4) return;
            stopApp();
            this.midlet.exitApp();
        }

        if (state == 0 || state == 1 || state == 2) {
            this.repaintRequested = true;
            this.resetFrame = true;
            clearBuffers();
            onStateReset();
        }
    }

    final void dispatchReleased(int x, int y, int pointerId, long time) {
        TouchDispatcher.onInput(0, x, y, false, true, this.widgets);
        if (InputQueue.isEnabled()) {
            InputQueue.postEvent((byte) 0, x, y, (byte) 3, time);
        }
    }

    public void loadState(InputStream in) {
    }

    /**
     * Reads the app-private file named by the slot into memory one byte at a time; a missing file
     * or any read error yields null.
     */
    public byte[] readPersistedData(int slot) {
        String name = "JgDataPersistence" + slot;

        byte[] data;
        try {
            BufferedInputStream in = new BufferedInputStream(AppHost.getActivity().openFileInput(name));

            int available = in.available();

            // available() only sizes the first buffer; a 1024-byte default is used when it reports
            // nothing.
            ByteArrayOutputStream out = new ByteArrayOutputStream(available <= 0 ? 1024 : available);

            try {
                while (true) {
                    int b = in.read();
                    if (b == -1) {
                        data = out.toByteArray();
                        break;
                    }
                    out.write(b);
                }
            } catch (IOException iOException) {
                data = null;
            }


            in.close();


            out.close();
        } catch (IOException iOException) {
            data = null;
        }

        return data;
    }

    public boolean setOrientationAndWait(int orientation) {
        boolean applied = setOrientation(orientation);

        sleepMs(20);
        return applied;
    }

    /**
     * Ignored once the app has stopped; exit and any state other than pause or resume go to
     * setState at once, while pause and resume are stored for pollState to apply.
     */
    public void requestState(int state) {
        if (appState == 4) {
            return;
        }

        if (state == 3) {
            setState(state);
            return;
        }

        if (state != 1 && state != 2) {
            setState(state);

            return;
        }

        // While the loop runs, both pause and resume stop all sound at once, and a pause also
        // pauses the input queue before the loop thread notices.
        if (appState == 3) {
            if (state == 1) {
                if (this.soundPlayer != null) {
                    this.soundPlayer.stop(-1);
                }

                InputQueue.setPaused(true);
            } else if (this.soundPlayer != null) {
                this.soundPlayer.stop(-1);
            }
        }


        if (thread == null) {
            this.requestedState = state;
            this.stateTime = System.currentTimeMillis();
            return;
        }
        // The timestamp is stored with the request so pollState can delay a resume by 750 ms from
        // this moment.
        synchronized (thread) {
            this.requestedState = state;
            this.stateTime = System.currentTimeMillis();
        }
    }

    public abstract void updateGame();

    /** MIDP's full-screen switch: on Android the activity's window is full screen already. */
    public void setFullScreenMode(boolean fullScreen) {
    }

    /**
     * Runs on the UI thread, so it only flags the change; handleResize re-reads the size on the
     * loop thread.
     */
    @Override
    protected void onSizeChanged(int width, int height) {
        requestRepaint();
        this.resizePending = true;
    }

    final void dispatchHeld(int x, int y, int pointerId, long time) {
        TouchDispatcher.onInput(0, x, y, true, false, this.widgets);
        if (InputQueue.isEnabled()) {
            InputQueue.postEvent((byte) 0, x, y, (byte) 2, time);
        }
    }

    public void drawGraphic(Graphics g, int x, int y, int width, int height, int alpha) {

        getPainter().onRegion(g, x, y, width, height, alpha);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {

        getTextPainter().drawString(g, text, x, y, anchor);
    }

    /**
     * Writes data to the slot's app-private file, replacing earlier content, or deletes the file
     * when data is null; returns false on any write error or a failed delete.
     */
    public boolean writePersistedData(int slot, byte[] data) {
        boolean ok = true;
        String name = "JgDataPersistence" + slot;


        if (data != null) {
            try {
                FileOutputStream fileOutputStream = AppHost.getActivity().openFileOutput(name, 0);


                try {
                    fileOutputStream.write(data);
                } catch (IOException iOException) {
                    ok = false;
                }


                fileOutputStream.close();
            } catch (IOException iOException) {
                ok = false;
            }
        } else {
            ok = AppHost.getActivity().deleteFile(name);
        }
        return ok;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewOffsetX() {
        return this.viewOffsetX;
    }

    public int getViewOffsetY() {
        return this.viewOffsetY;
    }

    public void requestRepaint() {
        this.repaintRequested = true;
    }

    /**
     * The volatile flags allow a lock-free early return on most frames; the work itself runs on
     * the loop thread just before updateGame.
     */
    void processPending() {
        if (!this.hasPendingData && !this.hasPendingRunnables) {
            return;
        }
        synchronized (getLock()) {
            if (this.hasPendingData) {
                this.hasPendingData = false;
                onDataReceived(this.pendingDataId, this.pendingData);
                this.pendingData = null;
            }


            // Runnables run in the order they were queued, and the vector is emptied before the
            // flag is cleared.
            if (this.hasPendingRunnables &&
                    this.pendingRunnables != null) {
                while (!this.pendingRunnables.isEmpty()) {
                    Runnable runnable = (Runnable) this.pendingRunnables.elementAt(0);
                    this.pendingRunnables.removeElementAt(0);
                    runnable.run();
                }

                this.hasPendingRunnables = false;
            }

            return;
        }
    }

    public int getOrientationState() {
        return getOrientation();
    }

    public GlyphFont getTextPainter() {
        if (this.glyphFont == null) {

            this.glyphFont = new GlyphFont();
        }
        return this.glyphFont;
    }

    /**
     * Runs once per frame under keyLock so key events from the UI thread land entirely in one
     * frame or the next.
     */
    public void swapBuffers() {
        synchronized (this.keyLock) {
            onBeforeSwap();


            // After the swap keyStates holds the events collected since the last frame, and the
            // previous view becomes the new pending buffer.
            byte[] swap = this.keyStates;
            this.keyStates = this.pendingKeyStates;
            this.pendingKeyStates = swap;


            // Held keys stay held in the new pending buffer with count and release cleared; in the
            // view, a key pressed at all this frame reads as held, so a press and release inside
            // one frame (0x81) reads as 0xC1.
            for (int i = 0; i < 128; i++) {
                this.pendingKeyStates[i] = (byte) (this.keyStates[i] & 0x40);


                if ((this.keyStates[i] & 0x3F) != 0) {
                    this.keyStates[i] = (byte) (this.keyStates[i] | 0x40);
                }
            }


            // anyKeyWasPressed reports whether any key went down during the frame just collected.
            this.anyKeyWasPressed = this.anyKeyPressed;
            this.anyKeyPressed = false;


            this.pressSequence = 1;
            this.releaseSequence = 1;
            this.dragSequence = 1;

            updateInputState();


            onAfterSwap();
        }
        TouchDispatcher.updateFlags();
    }

    /**
     * Keys held in the view appear as just released (0x80) after the next swap and everything else
     * starts empty; index 0 is left as is.
     */
    public void clearBuffers() {
        synchronized (this.keyLock) {
            for (int i = 1; i < 128; i++) {
                if ((this.keyStates[i] & 0x40) != 0) {
                    this.pendingKeyStates[i] = -128;
                } else {
                    this.pendingKeyStates[i] = 0;
                }

                this.keyStates[i] = 0;
            }


            this.anyKeyPressed = false;


            this.anyKeyWasPressed = false;


            this.pressSequence = 1;
            this.releaseSequence = 1;
            this.dragSequence = 1;
        }
        TouchDispatcher.reset();
    }


    @Override
    protected void pointerPressed(int x, int y) {
        dispatchPressed(x, y, 0, 0L);
        super.pointerPressed(x, y);
    }

    public void onDataReceived(int id, byte[] data) {
    }


    @Override
    protected void pointerReleased(int x, int y) {
        dispatchReleased(x, y, 0, 0L);
        super.pointerReleased(x, y);
    }


    @Override
    protected void pointerMoved(int x, int y) {
        dispatchHeld(x, y, 0, 0L);
        super.pointerMoved(x, y);
    }

    /**
     * Only the first call sets the ready and full-screen flags; the argument is not read.
     */
    synchronized void initOnce(boolean unused) {
        if (!this.setupDone) {
            this.setupDone = true;
            this.canvasReady = true;
            this.fullscreenDetectionDone = true;
            this.fullscreen = true;
        }
    }


    /**
     * The body runs on the thread started by the constructor and returns only after the app stops.
     */
    @Override
    public final void run() {
        // wait until the canvas is shown for the first time
        while (!isRunning) {

            sleepMs(50);
        }
        applyOrientationSetting();
        startSubsystems();
        onThreadStart();
        onThreadReady();
        // Blocks here if a pause arrived during startup, until a resume or stop.
        waitForStop();
        this.resizePending = false;
        updateSize();
        // appState 3 lets requestState pause input and sound directly from now on, and setState(0)
        // clears input and timing before the first frame.
        appState = 3;
        setState(0);
        System.gc();
        System.runFinalization();
        System.gc();
        System.runFinalization();

        while (appState != 4) {
            handleResize();
            this.stateChanged = false;
            onLoopStart();

            pollState();
            // A frame runs while shown and not paused, or once right after a state change so the
            // change is drawn.
            if (isShown() && this.currentState != 1 || this.stateChanged) {
                updateFrameTiming();

                onFrameBegin();

                onBeforeUpdate();


                processPending();


                updateGame();

                // Stopping from inside updateGame or the sound step leaves the loop at once, with
                // no paint for that frame.
                if (appState == 4)
                    return;


                if (this.soundPlayer != null && isShown() &&
                        this.currentState != 1 && !this.stateChanged) {
                    prepareFrame();
                    this.soundPlayer.run();
                }

                if (appState == 4)
                    return;


                if (isShown() && this.currentState != 1 || this.stateChanged) {
                    // A repaint request from any thread is taken once per painted frame, so
                    // paintFrame redraws the letterbox bars only on those frames.
                    this.redrawAll = this.repaintRequested;
                    this.repaintRequested = false;

                    paintFrame(getGraphics());

                    flush();
                }
            } else {
                // While hidden or paused the loop polls every 100 ms and asks for a timing reset
                // so the idle time is not counted as frame time.
                sleepMs(100);
                this.resetFrame = true;
            }
            Thread.yield();
        }
        // Reached when the loop condition sees appState 4; it clears touch and input-queue state
        // and releases the static instance.
        if (appState == 4) {

            TouchDispatcher.removeByKeyCode((byte) 0);


            InputQueue.invert(false);
            InputQueue.setEnabled(false);
            InputQueue.reset();
            InputQueue.setLocked(false);
            InputQueue.setPaused(false);

            instance = null;
        }
    }


    /**
     * The key-state update comes before text handling, so a press drives both the game slots and
     * the typed character.
     */
    @Override
    protected void keyPressed(int keyCode) {
        keyCode = translateCode(keyCode);
        setKeyState(keyCode, true);
        processKey(keyCode);

        super.keyPressed(keyCode);
    }


    @Override
    protected void keyReleased(int keyCode) {
        keyCode = translateCode(keyCode);
        setKeyState(keyCode, false);

        super.keyReleased(keyCode);
    }

    /**
     * A width or height of zero or below means the full screen size in that direction; the request
     * is kept so updateSize can re-apply it after a resize.
     */
    public void setViewport(int width, int height) {
        this.repaintRequested = true;
        this.requestedWidth = width;
        this.requestedHeight = height;
        int screenW = getScreenWidth();
        int screenH = getScreenHeight();
        if (width <= 0)
            width = screenW;
        if (height <= 0)
            height = screenH;
        this.viewWidth = width;
        this.viewHeight = height;
        // The offset centres the view; when the view is larger, adding 1 before the shift rounds
        // toward zero, so screen 240 with view 481 gives -241, then -240, then -120.
        this.viewOffsetX = screenW - this.viewWidth;
        this.viewOffsetY = screenH - this.viewHeight;
        if (this.viewOffsetX < 0)
            this.viewOffsetX++;
        if (this.viewOffsetY < 0)
            this.viewOffsetY++;
        this.viewOffsetX >>= 1;
        this.viewOffsetY >>= 1;

        // The touch and input subsystems are told the new offset and region.
        updateSubsystems();
    }

    public abstract void paint(Graphics g);

    /**
     * Clips to the view in view coordinates, since paintFrame has already moved the origin.
     */
    public void setClipRegion(Graphics g) {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
    }


    /**
     * True when the press count for the key in the frame view is non-zero.
     */
    public boolean isKeyQueued(byte key) {
        return testFlag(key, (byte) 63);
    }

    static {
        // Several slots share a code (1 and 30, 4 and 7, among others), so one device key sets all
        // of them.
        keyMap[1] = -1;
        keyMap[2] = -3;
        keyMap[3] = 35;
        keyMap[4] = -8;
        keyMap[5] = -4;
        keyMap[6] = -2;
        keyMap[7] = -8;
        keyMap[8] = -5;
        keyMap[9] = -10;
        keyMap[10] = 42;
        keyMap[11] = -16;
        keyMap[12] = -17;
        keyMap[13] = -13;
        keyMap[14] = -14;
        keyMap[15] = -9;
        // Slots 16 to 25 take the character codes 48 to 57.
        for (int i = 0; i < 10; i++) {
            keyMap[i + 16] = i + 48;
        }
        keyMap[27] = -6;
        keyMap[29] = -7;
        keyMap[30] = -1;
        keyMap[31] = -2;
        keyMap[32] = -3;
        keyMap[33] = -4;
        keyMap[34] = -5;
        keyMap[35] = -23;
        keyMap[36] = -20;
        keyMap[37] = -21;
        keyMap[39] = -22;
        keyMap[40] = -15;
        keyMapReady = 1;
    }
}
