/*
 * Drawing context over an Android Canvas that handles colour, clipping, translation, text and
 * image regions drawn with one of eight mirror or rotation transforms. Each instance owns one
 * Paint. The scratch rects, clip region, matrices and saved matrix are static and shared by every
 * instance, so draws that interleave across threads would overwrite each other's scratch values.
 * setCanvas, which the constructor also calls, resets the canvas to a single base save, black
 * colour, the default font and the identity matrix; setClip depends on that base save. drawRegion
 * temporarily composes the pivot, rotation and scale with the region transform on the canvas
 * matrix, then restores the matrix.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;

public class Graphics {
   /**
    * Dash pattern of two pixels on and two pixels off.
    */
   public static final PathEffect dashPathEffect = new DashPathEffect(new float[]{2.0F, 2.0F}, 0.0F);
   public static final PathEffect noPathEffect = null;
   private static final Region clipRegion = new Region();
   private static final RectF tmpRectF = new RectF();
   private static final Rect tmpRect = new Rect();
   private static final Rect dstRect = new Rect();
   private static final Path tmpPath = new Path();
   private static final Matrix savedMatrix = new Matrix();
   /**
    * Indexed by transform & 7 and built once when the class loads.
    */
   private static final Matrix[] rotationMatrices = buildRotationMatrices();
   private static char[] charBuffer = new char[256];
   /**
    * Shared scratch matrix: getTransformMatrix returns it and setClip overwrites it, so a returned
    * matrix is only valid until the next such call.
    */
   private static final Matrix tmpMatrix = new Matrix();
   private static final PorterDuffXfermode srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
   /**
    * Running total of translate deltas since the last reset; setClip and translucent drawRegion
    * add it to map translated coordinates back onto the base state.
    */
   public int offsetX;
   public int offsetY;
   private float scaleX;
   private float scaleY;
   private Canvas canvas;
   private TextFont font;
   /**
    * When set, pushTransform applies these in order: translate to the pivot, rotate, scale, then
    * translate back.
    */
   private boolean hasTransform;
   private boolean hasPivot;
   private boolean hasScale;
   private float pivotX;
   private float pivotY;
   private float rotation;
   private int blendMode = 0;
   protected int flags = 0;
   private Paint paint = new Paint();

   // Moves the rotated/mirrored region back onto its target position.
   protected static void applyTransform(int transform, Matrix matrix, int x, int y, int width, int height) {
      float dx = 0.0F;
      float dy = 0.0F;
      switch(transform) {
      case 0:
         dx = 0.0F;
         dy = 0.0F;
         break;
      case 1:
         dx = 0.0F;
         // The flip maps y to -y, and adding 2y+height puts the rows back in place; e.g. y=10,
         // height=20: the flip sends 10..30 to -30..-10, and adding 40 returns it to 10..30.
         dy = (y << 1) + height;
         break;
      case 2:
         dx = (x << 1) + width;
         dy = 0.0F;
         break;
      case 3:
         dx = (x << 1) + width;
         dy = (y << 1) + height;
         break;
      // Cases 4 to 7 swap the axes, so the result covers x..x+height by y..y+width; e.g. case 4
      // maps (px,py) to (py,px), and adding x-y and y-x moves corner (y,x) back to (x,y).
      case 4:
         dx = x - y;
         dy = y - x;
         break;
      case 5:
         dx = height + y + x;
         dy = y - x;
         break;
      case 6:
         dx = x - y;
         dy = width + x + y;
         break;
      case 7:
         dx = height + x + y;
         dy = width + x + y;
         break;
      default:
         throw new IllegalArgumentException("Invalid transformation: " + transform);
      }

      matrix.postTranslate(dx, dy);
   }

   private static void setTextAlignment(Paint paint, int anchor) {
      // Bit 4, or an anchor of 0, selects left, bit 8 right and bit 1 centre; if none of these
      // bits is set, the paint keeps its current alignment.
      if (anchor == 0 || (anchor & 4) != 0) {
         paint.setTextAlign(Paint.Align.LEFT);
      } else if ((anchor & 8) != 0) {
         paint.setTextAlign(Paint.Align.RIGHT);
      } else if ((anchor & 1) != 0) {
         paint.setTextAlign(Paint.Align.CENTER);
      }

   }

   public Graphics(Canvas canvas) {
      // With bitmap filtering off, scaled bitmaps are sampled nearest-neighbour.
      this.paint.setAntiAlias(false);
      this.paint.setDither(false);
      this.paint.setFilterBitmap(false);
      this.setCanvas(canvas);
      AppHost.attachTarget(this);
   }

   private void reset() {
      // Needs a non-null canvas, because it reads the canvas size and restores its save stack.
      clipRegion.set(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      // Dropping every saved state discards any earlier clip instead of intersecting with it.
      this.canvas.restoreToCount(1);
      // This one save is the base state that setClip returns to with restoreToCount(1) before
      // saving again.
      this.canvas.save();
      this.font = TextFont.getDefault();
      // Opaque black in ARGB.
      this.paint.setColor(-16777216);
      this.paint.setPathEffect((PathEffect)null);
      this.offsetX = this.offsetY = 0;
      // savedMatrix is also pushTransform's scratch, so it is reset to the identity here before
      // being applied.
      savedMatrix.reset();
      this.canvas.setMatrix(savedMatrix);
   }

   private static Matrix[] buildRotationMatrices() {
      // Index meanings: 0 identity, 1 vertical flip, 2 horizontal flip, 3 rotate 180, 4 transpose,
      // 5 rotate 90, 6 rotate 270, 7 anti-diagonal mirror. applyTransform adds the translation for
      // each.
      Matrix[] matrices = new Matrix[8];

      for(int i = 0; i < 8; ++i) {
         Matrix matrix = new Matrix();
         matrices[i] = matrix;
         switch(i) {
         case 0:
         default:
            break;
         case 1:
            matrix.setScale(1.0F, -1.0F);
            break;
         case 2:
            matrix.setScale(-1.0F, 1.0F);
            break;
         case 3:
            matrix.setRotate(180.0F);
            break;
         case 4:
            matrix.setScale(-1.0F, 1.0F);
            matrix.postRotate(270.0F);
            break;
         case 5:
            matrix.setRotate(90.0F);
            break;
         case 6:
            matrix.setRotate(270.0F);
            break;
         case 7:
            matrix.setScale(-1.0F, 1.0F);
            matrix.postRotate(90.0F);
         }
      }

      return matrices;
   }

   // Saves the canvas matrix and applies the pending transform; returns true if it must be restored.
   private boolean pushTransform(int transform, int x, int y, int width, int height) {
      boolean hasRegionTransform = transform != 0;
      boolean transformed = this.hasTransform || hasRegionTransform;
      if (transformed) {
         // The caller must restore savedMatrix with setMatrix before another call overwrites this
         // shared field.
         this.canvas.getMatrix(savedMatrix);
         if (this.hasTransform) {
            if (this.hasPivot) {
               // Translate, rotate, scale, translate back keeps the pivot point fixed under both
               // rotation and scaling.
               this.canvas.translate(this.pivotX, this.pivotY);
            }

            if (this.rotation != 0.0F) {
               this.canvas.rotate(this.rotation);
            }

            if (this.hasScale) {
               this.canvas.scale(this.scaleX, this.scaleY);
            }

            if (this.hasPivot) {
               this.canvas.translate(-this.pivotX, -this.pivotY);
            }
         }

         if (hasRegionTransform) {
            // Canvas.concat pre-multiplies, so drawing coordinates pass through the region mapping
            // first and the pivot transform second.
            Matrix matrix = getTransformMatrix(transform, x, y, width, height);
            this.canvas.concat(matrix);
         }
      }

      return transformed;
   }

   public static Matrix getTransformMatrix(int transform, int x, int y, int width, int height) {
      // The mask only keeps the array index in range; applyTransform still throws
      // IllegalArgumentException for any value outside 0..7.
      tmpMatrix.set(rotationMatrices[transform & 7]);
      applyTransform(transform, tmpMatrix, x, y, width, height);
      return tmpMatrix;
   }

   static int anchorOffsetX(int anchor, int width) {
      // Bit 8 shifts left by the full width and bit 1 by half, rounded down by the arithmetic
      // shift (width 5 gives -3); bit 8 wins when both are set.
      return anchor == 0 ? 0 : ((anchor & 8) != 0 ? -width : ((anchor & 1) != 0 ? -width >> 1 : 0));
   }

   static int anchorOffsetY(int anchor, int height) {
      // Bit 32 shifts up by the full height, and bit 2 or bit 64 by half (height 20 gives -10);
      // bit 32 takes precedence.
      return anchor == 0 ? 0 : ((anchor & 32) != 0 ? -height : ((anchor & 2) != 0 || (anchor & 64) != 0 ? -height >> 1 : 0));
   }

   public void setBlendMode(int mode) {
      // Mode 1 uses SRC, so pixels replace the destination including its alpha; mode 0 clears the
      // xfermode; any other value is stored but leaves the paint unchanged.
      this.blendMode = mode;
      if (mode == 1) {
         this.paint.setXfermode(srcXfermode);
      } else if (mode == 0) {
         this.paint.setXfermode(null);
      }

   }

   public void setPaintColor(int color) {
      this.paint.setColor(color);
   }

   public void setCanvas(Canvas canvas) {
      // Every canvas change wipes the clip, colour, font, translation and matrix through reset.
      this.canvas = canvas;
      this.reset();
   }

   public int getBlendMode() {
      return this.blendMode;
   }

   public int getPaintColor() {
      return this.paint.getColor();
   }

   public void clipRect(int x, int y, int width, int height) {
      if (this.canvas != null) {
         // Intersects with the current clip in current coordinates, whereas setClip replaces the
         // clip.
         this.canvas.clipRect(x, y, x + width, y + height);
      }

   }

   public void drawChars(char[] text, int offset, int length, int x, int y, int anchor) {
      // The font's own Paint is used, so its colour is the one that setColor and setFont keep in
      // sync with this paint.
      Paint textPaint = this.font.getPaint();
      textPaint.setStyle(Paint.Style.FILL);
      Paint.Align previousAlign = textPaint.getTextAlign();
      setTextAlignment(textPaint, anchor);
      // After the anchor offset, the font's ascent value is added before y is passed to drawText
      // as the baseline.
      y += anchorOffsetY(anchor, this.font.getHeight());
      y += this.font.getAscent();
      this.canvas.drawText(text, offset, length, (float)x, (float)y, textPaint);
      // The alignment change applies only to this call.
      textPaint.setTextAlign(previousAlign);
   }

   public void drawImage(Image image, int x, int y, int anchor) {
      this.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
   }

   public void drawRect(int x, int y, int width, int height) {
      if (this.canvas != null) {
         // The style stays STROKE on the shared paint until fillRect sets FILL.
         this.paint.setStyle(Paint.Style.STROKE);
         tmpRect.set(x, y, x + width, y + height);
         this.canvas.drawRect(tmpRect, this.paint);
      }

   }

   public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      // Fully opaque paint draws the source rect directly with the shared paint, so the blend mode
      // applies. Any other alpha clips to the destination and draws the whole image's drawable
      // shifted, with the alpha set on the drawable.
      int alpha = this.getAlpha();
      boolean translucent = alpha != 255;
      if (translucent) {
         // Remember the current clip so it can be restored after drawing.
         this.canvas.save();
         this.canvas.getClipBounds(tmpRect);
         clipRegion.set(tmpRect.left + this.offsetX, tmpRect.top + this.offsetY, tmpRect.right + this.offsetX, tmpRect.bottom + this.offsetY);
      }

      // Anchor offsets use the untransformed width and height.
      x += anchorOffsetX(anchor, width);
      y += anchorOffsetY(anchor, height);
      boolean transformed = this.pushTransform(transform, x, y, width, height);
      if (!translucent) {
         // dstRect holds the destination and tmpRect the source.
         dstRect.set(x, y, x + width, y + height);
         tmpRect.set(srcX, srcY, srcX + width, srcY + height);
         this.canvas.drawBitmap(image.getBitmap(), tmpRect, dstRect, this.paint);
      } else {
         // Because it is set after pushTransform, this clip lies in the transformed space and
         // limits the full-image draw to the destination.
         this.canvas.clipRect(x, y, x + width, y + height);
         // e.g. srcX=16 and x=100 put the image's left edge at 84, so column 16 lands at 100.
         int left = x - srcX;
         int top = y - srcY;
         BitmapDrawable drawable = image.getDrawable();
         drawable.setAlpha(alpha);
         drawable.setBounds(left, top, left + image.getWidth(), top + image.getHeight());
         drawable.draw(this.canvas);
      }

      // The matrix is restored first; the later restore pops the translucent save, which also
      // removes the extra clip.
      if (transformed) {
         this.canvas.setMatrix(savedMatrix);
      }

      if (translucent) {
         this.canvas.restore();
      }

   }

   public void fillRect(int x, int y, int width, int height) {
      if (this.canvas != null) {
         // Uses the shared paint, so the current alpha and blend mode apply.
         this.paint.setStyle(Paint.Style.FILL);
         this.canvas.drawRect((float)x, (float)y, (float)(x + width), (float)(y + height), this.paint);
      }

   }

   public int getAlpha() {
      return this.paint.getAlpha();
   }

   public int getClipHeight() {
      if (this.canvas != null) {
         this.canvas.getClipBounds(tmpRect);
         return tmpRect.height();
      } else {
         return 0;
      }
   }

   public int getClipWidth() {
      if (this.canvas != null) {
         this.canvas.getClipBounds(tmpRect);
         return tmpRect.width();
      } else {
         return 0;
      }
   }

   public int getClipX() {
      if (this.canvas != null) {
         this.canvas.getClipBounds(tmpRect);
         return tmpRect.left;
      } else {
         return 0;
      }
   }

   public int getClipY() {
      if (this.canvas != null) {
         this.canvas.getClipBounds(tmpRect);
         return tmpRect.top;
      } else {
         return 0;
      }
   }

   public int getColor() {
      // Drops the alpha byte and returns 0xRRGGBB; returns 0 when there is no canvas.
      return this.canvas != null ? this.paint.getColor() & 16777215 : 0;
   }

   public TextFont getFont() {
      return this.font;
   }

   public void setAlpha(int alpha) {
      // Only the alpha byte changes, and a later setColor forces it back to opaque.
      this.paint.setAlpha(alpha);
   }

   /**
    * Adds the translate offset because the clip is set on the untranslated base state.
    */
   public void setClip(int x, int y, int width, int height) {
      if (this.canvas != null) {
         x += this.offsetX;
         y += this.offsetY;
         // The matrix is read before restoreToCount(1) would reset it and is set back afterwards,
         // so the translation survives while the clip is applied in base coordinates.
         this.canvas.getMatrix(tmpMatrix);
         this.canvas.restoreToCount(1);
         this.canvas.save();
         this.canvas.clipRect(x, y, x + width, y + height);
         this.canvas.setMatrix(tmpMatrix);
      }

   }

   public void setColor(int color) {
      if (this.canvas != null) {
         // Forcing the top byte to 0xFF discards any alpha in the argument and undoes setAlpha;
         // the font paint gets the same colour.
         color |= -16777216;
         this.paint.setColor(color);
         this.font.getPaint().setColor(color);
      }

   }

   public void setColor(int red, int green, int blue) {
      if (this.canvas != null) {
         // e.g. r=255, g=128, b=0 gives 0xFF8000; components are not masked, so values above 255
         // spill into the next byte.
         this.setColor((green << 8) + blue + (red << 16));
      }

   }

   public void setFont(TextFont font) {
      if (this.canvas != null) {
         // null selects the default font, and whichever font results takes the current colour,
         // including its alpha.
         if (font == null) {
            this.font = TextFont.getDefault();
         } else {
            this.font = font;
         }

         this.font.getPaint().setColor(this.paint.getColor());
      }

   }

   public void translate(int dx, int dy) {
      if (this.canvas != null) {
         // The totals let setClip and translucent drawRegion convert back to base coordinates.
         this.offsetX += dx;
         this.offsetY += dy;
         this.canvas.translate(dx, dy);
      }

   }
}
