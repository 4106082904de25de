package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class GameCanvas
        extends BitmapScreen
        implements Runnable {
    private static int[] excludedKeyCodes;
    private static PaintListener painter;
    public static GameCanvas instance;
    static Thread thread;
    private static volatile byte appState;
    private static volatile boolean isRunning;
    private static int[] crcTable;
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public static int inputPos;
    public static int outputPos;
    private static int screenWidth;
    private static int screenHeight;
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
    private byte[] keyStateMask = new byte[128];
    private byte[] keyStateOld = new byte[128];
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
    private volatile int requestedState = -1;
    private int currentState = 2;
    private long startTime;
    protected AppMidlet midlet;

    public GameCanvas(AppMidlet paramAppMidlet) {
        super(false);
        setFullScreenMode(true);

        this.startTime = System.currentTimeMillis();

        instance = this;
        this.midlet = paramAppMidlet;

        appState = 0;
        isRunning = false;

        thread = new Thread(this);
        thread.start();

        computeFrameBounds();
        onInit();
        updateSize();
    }

    private byte getKeyStateMasked(byte paramByte) {
        int index = keyToIndex(paramByte);
        return index >= 0 ? this.keyStateMask[index] : (byte) 0;
    }

    public static int updateCrc(int paramInt1, byte[] paramArrayOfByte, int paramInt2, int paramInt3) {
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
        for (int i = 0; i < paramInt3; i++) {
            paramInt1 = paramInt1 >>> 8 ^ crcTable[(paramArrayOfByte[paramInt2 + i] ^ paramInt1) & 0xFF];
        }
        return paramInt1;
    }

    public static Image createRgbImage(int[] paramArrayOfint, int paramInt1, int paramInt2, boolean paramBoolean) {
        ResourceStore.markStep();
        Image image = Image.createRGBImage(paramArrayOfint, paramInt1, paramInt2, paramBoolean);
        ResourceStore.markStep();
        return image;
    }

    public static void drawRgbPixels(Image paramImage, int[] paramArrayOfint, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        paramImage.getRGB(paramArrayOfint, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6);
    }


    public static void appendInt(StringBuffer paramStringBuffer, int paramInt) {
        appendIntPadded(paramStringBuffer, paramInt, 0);
    }

    public static void appendIntPadded(StringBuffer paramStringBuffer, int paramInt1, int paramInt2) {
        insertIntPadded(paramStringBuffer, paramInt1, paramInt2, paramStringBuffer.length());
    }

    public static void insertIntPadded(StringBuffer paramStringBuffer, int paramInt1, int paramInt2, int paramInt3) {
        int j;
        if (paramInt1 < 0) {
            paramStringBuffer.insert(paramInt3, '-');
            paramInt1 = -paramInt1;
            paramInt3++;
        }
        if (paramInt1 < 65536) {
            for (; ; ) {
                // multiply-and-shift division by 10, exact for values below 65536
                j = 52429 * paramInt1 >>> 19;

                paramStringBuffer.insert(paramInt3, (char) (paramInt1 - ((j << 3) + (j << 1)) + 48));
                paramInt2--;
                if (j == 0) {

                    while (paramInt2 > 0) {
                        paramInt2--;
                        paramStringBuffer.insert(paramInt3, '0');
                    }
                    break;
                }
                paramInt1 = j;
            }
        } else {
            paramStringBuffer.insert(paramInt3, paramInt1);
        }
    }

    public static void setThread(Thread paramThread) {
        thread = paramThread;
    }

    public static int parseIntOrDefault(String paramString, int paramInt1, int paramInt2) {
        try {
            paramInt1 = Integer.parseInt(paramString, paramInt2);
        } catch (Exception exception) {
        }
        return paramInt1;
    }

    private boolean testFlag(byte paramByte1, byte paramByte2) {
        return (getKeyStateMasked(paramByte1) & paramByte2) != 0;
    }

    public static void sleepMs(int paramInt) {
        if (paramInt > 0) {
            if (paramInt >= 50) {
                Thread.yield();
            }
            try {
                Thread.sleep(paramInt);
            } catch (InterruptedException interruptedException) {
            }
        }
    }

    private boolean setOrientation(int paramInt) {
        boolean bool = false;
        switch (paramInt) {
            case 0:
                AppHost.getActivity().setRequestedOrientation(-1);
                bool = true;
                break;
            case 1:
                AppHost.getActivity().setRequestedOrientation(1);
                bool = true;
                break;
            case 2:
                AppHost.getActivity().setRequestedOrientation(0);
                bool = true;
                break;
        }
        return bool;
    }


    private int keyToIndex(int paramInt) {
        if (paramInt == 0 || paramInt >= 64 || paramInt < -64)
            return -1;
        return (paramInt < 0) ? (63 - paramInt) : paramInt;
    }

    private int translateCode(int paramInt) {
        return paramInt;
    }

    private void processKey(int paramInt) {
        if (!this.textInputMode)
            return;
        if (paramInt == 0)
            return;
        long l = System.currentTimeMillis();

        int k = 0;
        String str = "";
        int j = 0;
        while (j < str.length()) {
            short s1 = (short) str.charAt(j + 0);
            short s2 = (short) str.charAt(j + 1);
            if (s2 != paramInt) {
                j += s1;
                continue;
            }
            k = 1;
            this.keyChar = str.charAt(j + 0 + 2);
            if (this.keyChar >= 'a' && this.keyChar <= 'z' && this.shiftState != 0)
                this.keyChar = (char) (this.keyChar - 32);
            if (!this.keyPending && this.shiftState == 1) {
                this.shiftState = 0;
            }
            break;
        }

        if (k == 0)
            if (paramInt >= 32 && paramInt <= 127 || paramInt == 8 || paramInt == 10) {
                this.keyChar = (char) paramInt;
                this.keyPending = false;
                this.charTyped = false;
                if (this.keyChar >= 'a' && this.keyChar <= 'z' && this.shiftState != 0)
                    this.keyChar = (char) (this.keyChar - 32);
                if (this.shiftState == 1)
                    this.shiftState = 0;
            }

        this.lastKey = paramInt;
        this.keyRepeatCount = 0;
        this.lastKeyTime = l;
    }

    public static void fillRect(Graphics paramCanvasPainter, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        paramCanvasPainter.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    }


    public static void writeChecksum(byte[] paramArrayOfbyte) {
        int j = paramArrayOfbyte.length;
        int k = j - 4;

        int m = ~updateCrc(-1269336406, paramArrayOfbyte, 0, k);

        paramArrayOfbyte[k] = (byte) (m >> 24);
        paramArrayOfbyte[k + 1] = (byte) (m >> 16);
        paramArrayOfbyte[k + 2] = (byte) (m >> 8);
        paramArrayOfbyte[k + 3] = (byte) m;
    }

    private void onInit() {
    }

    private void onBeforeUpdate() {
    }

    private void onThreadStart() {
    }

    private void handleResize() {
        if (!this.resizePending)
            return;
        if (updateSize())
            setState(4);
        this.resizePending = false;

        onResize();
    }

    private boolean updateSize() {
        int j = getWidth();
        int k = getHeight();
        screenWidth = j;
        screenHeight = k;
        setViewport(this.requestedWidth, this.requestedHeight);
        return true;
    }

    private void stopApp() {
        appState = 4;


        ResourceStore.clearCache();


        if (this.soundPlayer != null) {
            this.soundPlayer.shutdown();
        }
    }

    private void pollState() {
        while (this.requestedState != -1) {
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

            synchronized (current) {
                if (this.requestedState == 1)
                    this.requestedState = -1;
            }
            while (this.requestedState == 2 && !isShown()) {
                sleepMs(50);
            }
            while (this.requestedState == 2 && isShown()) {
                // resume only once the resume request is 750 ms old
                if ((int) (System.currentTimeMillis() - this.stateTime) < 750) {
                    sleepMs(250);
                    continue;
                }
                synchronized (current) {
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

    public static int readInt() {
        int j = inputBuffer[inputPos++] << 24;
        j |= (inputBuffer[inputPos++] & 0xFF) << 16;
        j |= (inputBuffer[inputPos++] & 0xFF) << 8;
        return j | inputBuffer[inputPos++] & 0xFF;
    }

    public static long readLong() {
        long l = (long) readInt() << 32;

        return l | readInt() & 0xFFFFFFFFL;
    }

    private int getOrientation() {
        int j = 0;
        switch (AppHost.getActivity().getRequestedOrientation()) {
            case 0:
                j = 2;
                break;
            case 1:
                j = 1;
                break;
            default:
                j = 0;
                break;
        }
        return j;
    }

    private void applyOrientationSetting() {
        boolean j = false;
        boolean bool = false;
        if ("PORTRAIT".equalsIgnoreCase("NONE")) {
            bool = true;
            j = true;
        } else if ("LANDSCAPE".equalsIgnoreCase("NONE")) {
            bool = true;
            j = false;
        }
        if (!bool)
            return;


        int k = j ? 1 : 2;

        setOrientation(k);


        long l = System.currentTimeMillis() + 250L;
        while (System.currentTimeMillis() < l) {
            sleepMs(20);
            if (getOrientationState() == k)

                break;
        }
        if (0 != k) {
            while (System.currentTimeMillis() < l && !this.resizePending) {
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

    private void computeFrameBounds() {
        this.minFrameMs = Math.min(this.minFrameMsInit, this.maxFrameMsInit);
        this.minFrameMs = Math.max(this.minFrameMs, 0);


        this.maxFrameMs = Math.max(this.minFrameMsInit, this.maxFrameMsInit);
        this.maxFrameMs = Math.max(this.maxFrameMs, 1);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private void updateFrameTiming() {
        long l1 = now();

        if (this.resetFrame) {
            this.resetFrame = false;

            this.frameBudget = this.minFrameMs;

            this.frameDebt = 0;

            if (this.profiling)
                this.skipNext = true;
        } else {
            int j = (int) (l1 - this.frameTime);
            int k = (j < this.minFrameMs) ? this.minFrameMs : j;


            if (this.profiling) {
                this.profileData[1] = j;
            }


            if (j < 0) {
                j = 0;
            }

            int m = k - j;
            if (m > 250) {
                m = 250;
            } else if (m < -250) {
                m = -250;
            }

            this.frameDebt = m + this.frameDebt;
            if (this.frameDebt > 500) {
                this.frameDebt = 500;
            } else if (this.frameDebt < -500) {
                this.frameDebt = -500;
            }

            if (this.frameDebt > 40) {
                this.frameDebt -= -j;

                sleepMs(this.frameDebt / 8);

                l1 = now();

                int elapsed = Math.max((int) (l1 - this.frameTime), 0);

                if (this.profiling) {
                    int i1 = this.frameDebt / 8;
                    int i3 = this.profileData[1] + i1;
                    if (elapsed >= i3) {
                        this.profileData[4] = elapsed - i3;
                        this.profileData[3] = 0;
                    } else {
                        this.profileData[4] = 0;
                        this.profileData[3] = i3 - elapsed;
                        i1 -= i3 - elapsed;
                    }


                    this.profileData[2] = i1;
                }


                this.frameDebt = -elapsed + this.frameDebt;
            } else if (this.profiling) {
                this.profileData[2] = 0;
                this.profileData[4] = 0;
                this.profileData[3] = 0;
            }


            this.frameBudget = (k > this.maxFrameMs) ? this.maxFrameMs : k;


            if (this.profiling) {
                this.profileData[5] = this.frameBudget;
            }
        }

        this.frameTime = l1;
    }

    private final void prepareFrame() {
    }

    private void setKeyState(int paramInt, boolean paramBoolean) {
        if (paramInt == 0)
            return;
        int j = paramInt;

        synchronized (this.keyLock) {
            if (paramBoolean) {
                boolean bool = false;
                if (excludedKeyCodes != null) {
                    for (int m = excludedKeyCodes.length - 1; m >= 0; m--) {
                        if (j == excludedKeyCodes[m]) {
                            bool = true;
                            break;
                        }
                    }
                }
                if (!bool) {

                    this.anyKeyPressed = true;
                }
            }

            for (int k = 1; k < 64; k++) {
                if (keyMap[k] == j) {

                    // digit slots are left to text input while it is active
                    if (this.textInputMode) {
                        if (k >= 16 && k <= 25) {
                            continue;
                        }
                    }
                    if ((!paramBoolean || (this.keyStateOld[k] & 0x40) == 0))
                        updateKeyBits(k, paramBoolean);
                }
            }
        }
    }


    private void updateKeyBits(int paramInt, boolean paramBoolean) {
        synchronized (this.keyLock) {
            byte b = (byte) (this.keyStateOld[paramInt] & 0x3F);
            if (paramBoolean) {

                if (b < 63) {
                    b++;
                }

                this.keyStateOld[paramInt] = (byte) ((byte) b | 0x40);


                this.anyKeyPressed = true;
            } else if ((this.keyStateOld[paramInt] & 0x40) != 0) {


                this.keyStateOld[paramInt] = (byte) ((byte) b | 0xFFFFFF80);
            }
        }
        return;
    }

    public static byte[] unpackBytes(String paramString) {
        int s = paramString.charAt(0);

        int i;

        byte[] arrayOfByte = new byte[s];
        int b = 0;

        for (i = 1; i < paramString.length(); i++) {
            char c = paramString.charAt(i);
            if (i <= arrayOfByte.length) {

                arrayOfByte[i - 1] = (byte) c;

            } else {

                int j = 7;
                while (j > 0 && b < arrayOfByte.length) {
                    arrayOfByte[b] = (byte) (arrayOfByte[b] | (byte) (c << j & 0x80));
                    j--;
                    b++;
                }
            }
        }
        return arrayOfByte;
    }

    public static int parseInt(String paramString, int paramInt) {
        return parseIntOrDefault(paramString, paramInt, 10);
    }


    public static void writeOutputByte(byte paramByte) {
        outputBuffer[outputPos] = paramByte;
        outputPos++;
    }

    private void paintFrame(Graphics paramCanvasPainter) {
        boolean bool = false;
        if (paramCanvasPainter == null) {
            this.repaintRequested = true;
            return;
        }

        int j = getScreenWidth();
        int k = getScreenHeight();
        if (screenWidth != this.viewWidth || screenHeight != this.viewHeight)
            bool = true;
        if (bool)
            if (this.redrawAll) {
                int m = k - this.viewHeight + 1 >>> 1;

                paramCanvasPainter.setColor(-16777216);

                if (m > 0) {
                    if (this.viewOffsetY > 0) {
                        paramCanvasPainter.fillRect(0, 0, screenWidth, this.viewOffsetY);
                    }

                    paramCanvasPainter.fillRect(0, k - m, screenWidth, m);
                }

                m = j - this.viewWidth + 1 >>> 1;
                if (m > 0) {
                    if (this.viewOffsetX > 0) {
                        paramCanvasPainter.fillRect(0, this.viewOffsetY, this.viewOffsetX, this.viewHeight);
                    }

                    paramCanvasPainter.fillRect(j - m, this.viewOffsetY, m, this.viewHeight);
                }
            }


        if (bool) {
            paramCanvasPainter.translate(this.viewOffsetX, this.viewOffsetY);
        }

        setClipRegion(paramCanvasPainter);

        paint(paramCanvasPainter);
    }

    public boolean isKeyLatched(byte paramByte) {
        return testFlag(paramByte, (byte) 64);
    }

    public boolean isKeyPressed(byte paramByte) {
        return testFlag(paramByte, (byte) -128);
    }

    public void pressKey(byte paramByte) {
        int index = keyToIndex(paramByte);
        if (index > 0)
            updateKeyBits(index, true);
    }


    @Override
    public final void onHide() {
        requestState(1);
    }

    public void releaseKey(byte paramByte) {
        int index = keyToIndex(paramByte);
        if (index > 0)
            updateKeyBits(index, false);
    }

    @Override
    public final void onShow() {
        requestState(2);
        isRunning = true;
    }

    public Image createImage(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3) {
        return Image.createImage(paramInt1, paramInt2, paramBoolean, paramInt3);
    }

    final void dispatchPressed(int paramInt1, int paramInt2, int paramInt3, long paramLong) {
        TouchDispatcher.onInput(0, paramInt1, paramInt2, true, true, this.widgets);
        if (InputQueue.isEnabled()) {
            InputQueue.postEvent((byte) 0, paramInt1, paramInt2, (byte) 1, paramLong);
        }
    }

    public void saveState(OutputStream paramOutputStream) {
    }

    public void setState(int paramInt) {
        if (paramInt == 3) {
            if (appState == 4) return;
            stopApp();
            this.midlet.exitApp();
        }

        if (paramInt == 0 || paramInt == 1 || paramInt == 2) {
            this.repaintRequested = true;
            this.resetFrame = true;
            clearBuffers();
            onStateReset();
        }
    }

    final void dispatchReleased(int paramInt1, int paramInt2, int paramInt3, long paramLong) {
        TouchDispatcher.onInput(0, paramInt1, paramInt2, false, true, this.widgets);
        if (InputQueue.isEnabled()) {
            InputQueue.postEvent((byte) 0, paramInt1, paramInt2, (byte) 3, paramLong);
        }
    }

    public void loadState(InputStream paramInputStream) {
    }

    public byte[] readPersistedData(int paramInt) {
        String str = "JgDataPersistence" + paramInt;

        byte[] arrayOfByte1;
        try {
            BufferedInputStream bufferedInputStream2 = new BufferedInputStream(AppHost.getActivity().openFileInput(str));

            int j = bufferedInputStream2.available();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(j <= 0 ? 1024 : j);

            try {
                while (true) {
                    int k = bufferedInputStream2.read();
                    if (k == -1) {
                        arrayOfByte1 = byteArrayOutputStream.toByteArray();
                        break;
                    }
                    byteArrayOutputStream.write(k);
                }
            } catch (IOException iOException) {
                arrayOfByte1 = null;
            }


            bufferedInputStream2.close();


            byteArrayOutputStream.close();
        } catch (IOException iOException) {
            arrayOfByte1 = null;
        }

        return arrayOfByte1;
    }

    public boolean setOrientationAndWait(int paramInt) {
        boolean bool = setOrientation(paramInt);

        sleepMs(20);
        return bool;
    }

    public void requestState(int paramInt) {
        if (appState == 4) {
            return;
        }

        if (paramInt == 3) {
            setState(paramInt);
            return;
        }

        if (paramInt != 1 && paramInt != 2) {
            setState(paramInt);

            return;
        }

        if (appState == 3) {
            if (paramInt == 1) {
                if (this.soundPlayer != null) {
                    this.soundPlayer.stop(-1);
                }

                InputQueue.setPaused(true);
            } else if (this.soundPlayer != null) {
                this.soundPlayer.stop(-1);
            }
        }


        if (thread == null) {
            this.requestedState = paramInt;
            this.stateTime = System.currentTimeMillis();
            return;
        }
        synchronized (thread) {
            this.requestedState = paramInt;
            this.stateTime = System.currentTimeMillis();
        }
    }

    public abstract void updateGame();

    /** MIDP's full-screen switch: on Android the activity's window is full screen already. */
    public void setFullScreenMode(boolean fullScreen) {
    }

    @Override
    protected void onSizeChanged(int paramInt1, int paramInt2) {
        requestRepaint();
        this.resizePending = true;
    }

    final void dispatchHeld(int paramInt1, int paramInt2, int paramInt3, long paramLong) {
        TouchDispatcher.onInput(0, paramInt1, paramInt2, true, false, this.widgets);
        if (InputQueue.isEnabled()) {
            InputQueue.postEvent((byte) 0, paramInt1, paramInt2, (byte) 2, paramLong);
        }
    }

    public void drawGraphic(Graphics paramCanvasPainter, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {

        getPainter().onRegion(paramCanvasPainter, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5);
    }

    public void drawText(Graphics paramCanvasPainter, String paramString, int paramInt1, int paramInt2, int paramInt3) {

        getTextPainter().drawString(paramCanvasPainter, paramString, paramInt1, paramInt2, paramInt3);
    }

    public boolean writePersistedData(int paramInt, byte[] paramArrayOfbyte) {
        boolean bool = true;
        String str = "JgDataPersistence" + paramInt;


        if (paramArrayOfbyte != null) {
            try {
                FileOutputStream fileOutputStream = AppHost.getActivity().openFileOutput(str, 0);


                try {
                    fileOutputStream.write(paramArrayOfbyte);
                } catch (IOException iOException) {
                    bool = false;
                }


                fileOutputStream.close();
            } catch (IOException iOException) {
                bool = false;
            }
        } else {
            bool = AppHost.getActivity().deleteFile(str);
        }
        return bool;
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

    public void swapBuffers() {
        synchronized (this.keyLock) {
            onBeforeSwap();


            byte[] arrayOfByte = this.keyStateMask;
            this.keyStateMask = this.keyStateOld;
            this.keyStateOld = arrayOfByte;


            for (int b1 = 0; b1 < 128; b1++) {
                this.keyStateOld[b1] = (byte) (this.keyStateMask[b1] & 0x40);


                if ((this.keyStateMask[b1] & 0x3F) != 0) {
                    this.keyStateMask[b1] = (byte) ((byte) this.keyStateMask[b1] | 0x40);
                }
            }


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

    public void clearBuffers() {
        synchronized (this.keyLock) {
            for (int b1 = 1; b1 < 128; b1++) {
                if ((this.keyStateMask[b1] & 0x40) != 0) {
                    this.keyStateOld[b1] = -128;
                } else {
                    this.keyStateOld[b1] = 0;
                }

                this.keyStateMask[b1] = 0;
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
    protected void pointerPressed(int paramInt1, int paramInt2) {
        dispatchPressed(paramInt1, paramInt2, 0, 0L);
        super.pointerPressed(paramInt1, paramInt2);
    }

    public void onDataReceived(int paramInt, byte[] paramArrayOfbyte) {
    }


    @Override
    protected void pointerReleased(int paramInt1, int paramInt2) {
        dispatchReleased(paramInt1, paramInt2, 0, 0L);
        super.pointerReleased(paramInt1, paramInt2);
    }


    @Override
    protected void pointerMoved(int paramInt1, int paramInt2) {
        dispatchHeld(paramInt1, paramInt2, 0, 0L);
        super.pointerMoved(paramInt1, paramInt2);
    }

    synchronized void initOnce(boolean paramBoolean) {
        if (!this.setupDone) {
            this.setupDone = true;
            this.canvasReady = true;
            this.fullscreenDetectionDone = true;
            this.fullscreen = true;
        }
    }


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
        waitForStop();
        this.resizePending = false;
        updateSize();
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
            if (isShown() && this.currentState != 1 || this.stateChanged) {
                updateFrameTiming();

                onFrameBegin();

                onBeforeUpdate();


                processPending();


                updateGame();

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
                    this.redrawAll = this.repaintRequested;
                    this.repaintRequested = false;

                    paintFrame(getGraphics());

                    flush();
                }
            } else {
                sleepMs(100);
                this.resetFrame = true;
            }
            Thread.yield();
        }
        if (appState == 4) {

            TouchDispatcher.removeByKind((byte) 0);


            InputQueue.invert(false);
            InputQueue.setEnabled(false);
            InputQueue.reset();
            InputQueue.setLocked(false);
            InputQueue.setPaused(false);

            instance = null;
        }
    }


    @Override
    protected void keyPressed(int paramInt) {
        paramInt = translateCode(paramInt);
        setKeyState(paramInt, true);
        processKey(paramInt);

        super.keyPressed(paramInt);
    }


    @Override
    protected void keyReleased(int paramInt) {
        paramInt = translateCode(paramInt);
        setKeyState(paramInt, false);

        super.keyReleased(paramInt);
    }

    public void setViewport(int paramInt1, int paramInt2) {
        this.repaintRequested = true;
        this.requestedWidth = paramInt1;
        this.requestedHeight = paramInt2;
        int j = getScreenWidth();
        int k = getScreenHeight();
        if (paramInt1 <= 0)
            paramInt1 = j;
        if (paramInt2 <= 0)
            paramInt2 = k;
        this.viewWidth = paramInt1;
        this.viewHeight = paramInt2;
        this.viewOffsetX = j - this.viewWidth;
        this.viewOffsetY = k - this.viewHeight;
        if (this.viewOffsetX < 0)
            this.viewOffsetX++;
        if (this.viewOffsetY < 0)
            this.viewOffsetY++;
        this.viewOffsetX >>= 1;
        this.viewOffsetY >>= 1;

        updateSubsystems();
    }

    public abstract void paint(Graphics paramCanvasPainter);

    public void setClipRegion(Graphics paramCanvasPainter) {
        paramCanvasPainter.setClip(0, 0, this.viewWidth, this.viewHeight);
    }


    public boolean isKeyQueued(byte paramByte) {
        return testFlag(paramByte, (byte) 63);
    }

    static {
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
