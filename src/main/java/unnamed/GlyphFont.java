/*
 * Draws and measures text either with an array of Sprite glyphs or, when glyphs is null, with a
 * TextFont through Graphics. Glyph lookup tries glyphMap first, then a binary search on each
 * sprite's originX read as the character code. Each glyph's advance is originY. Fixed entries of
 * glyphs carry metrics in frameIndex: 0 holds the height, 1 the ascent, 2 the advance for missing
 * glyphs and 6 the space width. charBuffer is static and shared by all instances; drawString
 * copies text into it, and drawChars shifts x and y by the anchor before drawing.
 */
package unnamed;

 public class GlyphFont
 {
   private static char[] charBuffer;
   private Sprite[] glyphs;
   private IntHashMap glyphMap;
   private boolean colorOn;
   private int fontColor;
   private TextFont font = TextFont.getFont(0, 0, 0);
   private int spacing = 1;

   /**
    * Gives the first character's glyph offsetX, or 0 when there are no glyphs, start is past the
    * end or the glyph is missing.
    */
   private int getKerning(char[] chars, int start) { short kerning = 0;
     if ((this.glyphs != null) && (start < chars.length)) {
       Sprite glyph = getGlyph(chars[start]);
       if (glyph != null) {
         kerning = glyph.offsetX;
       }
     }
     return kerning;
   }

   /**
    * The width ends at the last found glyph's drawn right edge (pen position + offsetX +
    * regionWidth) rather than at its advance. Missing glyphs advance by glyphs[2].frameIndex
    * without moving that edge, and a negative kerning adds its size. Two glyphs advancing 5 with
    * offsetX 0 and regionWidth 4 give 9, not 10.
    */
   private int measureKerned(char[] chars, int start, int count, int kerning)
   {
     int width = 0;
     if (this.glyphs == null) {
       return measureChars(chars, start, count);
     }
     int end = count + start;
     int lastEnd = 0;
     for (; start < end; start++) {
       Sprite glyph = getGlyph(chars[start]);
       if (glyph != null) {
         lastEnd = glyph.offsetX + glyph.regionWidth + width;
         width += glyph.originY;
       } else {
         width += this.glyphs[2].frameIndex;
       }
     }
     return kerning < 0 ? lastEnd - kerning : lastEnd;
   }

   private void copyToBuffer(String s, int start, int count) {
     ensureBuffer(count);
     s.getChars(start, start + count, charBuffer, 0);
   }

   private int getSpaceWidth() {
     return this.glyphs != null ? this.glyphs[6].frameIndex : 0;
   }

   /**
    * The buffer only grows; it is static, so all instances share it.
    */
   private void ensureBuffer(int size) {
     if ((charBuffer == null) || (charBuffer.length < size)) {
       charBuffer = new char[size];
     }
   }

   public void drawChars(Graphics graphics, char[] chars, int start, int count, int x, int y, int anchor)
   {
     // The anchor bits follow the MIDP Graphics constants. 0x40 (baseline) lifts y by the ascent
     // and 0x20 (bottom) by the height. Right (8) moves x left by the full width and horizontal
     // centre (1) by half of it.
     if ((anchor & 0x40) != 0) {
       y -= getAscent();
     } else if ((anchor & 0x20) != 0) {
       y -= getHeight();
     }
     if ((anchor & 0x9) != 0) { int kerning = getKerning(chars, start);
       x -= (hasSpaceWidth() ? measureChars(chars, start, count) : measureKerned(chars, start, count, kerning)) >> (anchor & 0x1);
     }
     if (this.glyphs != null) {
       int end = start + count;
       for (; start < end; start++) {
         Sprite glyph = getGlyph(chars[start]);
         if (glyph != null) {
           glyph.draw(graphics, x, y, 0);
           x += glyph.originY;
         } else {
           x += this.glyphs[2].frameIndex;
         }
       }
       return;
     }
     if ((count == 0) || (this.font == null)) {
       return;
     }

     // The TextFont path sets the font only when it differs. With colorOn, it draws in fontColor
     // and then restores the previous RGB. It draws top-left (20) because the anchor was already
     // applied above.
     if (graphics.getFont() != this.font) {
       graphics.setFont(this.font);
     }
     int color;
     if (this.colorOn) {
       color = graphics.getColor() & 0xFFFFFF;
       if (color != this.fontColor) {
         graphics.setColor(this.fontColor);
       }
     } else {
       color = 0;
     }

     graphics.drawChars(chars, start, count, x, y, 20);
     if ((this.colorOn) && (color != this.fontColor))
       graphics.setColor(color); 
   }

   public int measureChars(char[] chars, int start, int count)
   {
     int width = 0;
     if (this.glyphs != null) {
       int end = start + count;
       for (; start < end; start++) {
         Sprite glyph = getGlyph(chars[start]);
         width += (glyph != null ? glyph.originY : this.glyphs[2].frameIndex);
       }
       return width;
     }
     if ((count == 0) || (this.font == null)) {
       return width;
     }
     width = this.font.measureWidth(chars, start, count);
     return width;
   }

   /**
    * The map is tried first; otherwise a binary search runs, which needs glyphs sorted by originX.
    */
   public Sprite getGlyph(char ch)
   {
     Sprite glyph = null;
     if (this.glyphs == null) {
       return glyph;
     }
     if (this.glyphMap != null)
     {
       glyph = (Sprite)this.glyphMap.get(ch);
     }
     if (glyph == null) {
       int hi = this.glyphs.length - 1;
       int lo = 0;
       while (lo <= hi) {
         int mid = lo + hi >> 1;
         char glyphChar = (char)this.glyphs[mid].originX;
         if (glyphChar < ch) {
           lo = mid + 1;
         } else {
           if (glyphChar <= ch) {
             return this.glyphs[mid];
           }
           hi = mid - 1;
         }
       }
     }
     return glyph;
   }

   public void drawString(Graphics graphics, String s, int x, int y, int anchor)
   {
     int length = s.length();
     copyToBuffer(s, 0, length);
     drawChars(graphics, charBuffer, 0, length, x, y, anchor);
   }

   public boolean hasSpaceWidth() {
     return getSpaceWidth() != 0;
   }

   public int getHeight() {
     return this.glyphs != null ? this.glyphs[0].frameIndex : this.font != null ? this.font.getHeight() : 0;
   }

   public int getAscent() {
     int ascent = 0;
     if (this.glyphs != null) {
       ascent = this.glyphs[1].frameIndex;
     } else if (this.font != null) {
       ascent = this.font.getAscent();
     }
     return ascent;
   }
 }
