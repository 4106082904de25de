/*
 * Keeps an off-screen RGB_565 image the size of the view. getGraphics returns a Graphics on that
 * image, rebuilding it first when the view size has changed, and flush copies the whole image onto
 * the surface held by AppHost at the origin. Anything drawn after the last flush appears only on
 * the next flush.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public class BitmapScreen extends AndroidView {

    private Canvas canvas;

    private Image buffer;

    boolean useBuffer;

    private Rect bounds;

    protected BitmapScreen(boolean useBuffer) {
        this.useBuffer = useBuffer;
        this.bounds = new Rect();
        AppHost.attachTarget(this);
    }

    /**
     * A buffer of the same size is kept as it is; otherwise the old bitmap is recycled before a
     * white replacement is allocated.
     */
    private void resizeBuffer(int width, int height) {
        if (this.buffer != null) {
            if (this.buffer.getWidth() == width && this.buffer.getHeight() == height)
                return;
            this.buffer.getBitmap().recycle();
        }
        this.buffer = Image.createWhiteImage(width, height, Bitmap.Config.RGB_565);
    }

    protected Graphics getGraphics() {
        if (this.buffer == null || this.buffer.getHeight() != getHeight() || this.buffer.getWidth() != getWidth()) {
            resizeBuffer(getWidth(), getHeight());
        }
        return this.buffer.getGraphics();
    }

    public void flush() {
        SurfaceHolder surfaceHolder = AppHost.getSurfaceHolder();
        if (surfaceHolder != null) {
            this.canvas = surfaceHolder.lockCanvas();
            // lockCanvas yields null while the surface is unavailable; that frame is then skipped.
            if (this.canvas != null) {
                this.canvas.drawBitmap(this.buffer.getBitmap(), 0.0f, 0.0f, null);
                surfaceHolder.unlockCanvasAndPost(this.canvas);
            }
        }
    }
}
