/*
 * Lays out a stored string as lines of bitmap-font text inside a rectangle and draws them, with
 * optional scroll bars and arrow glyphs, shifted by pixel scroll offsets. onOpen turns the string
 * into a zero-terminated byte array and calls layoutLines. layoutLines reads inline control codes
 * for colour, alignment, font and line breaks, splits the bytes into TextRun entries, and measures
 * the content and thumb sizes. renderer.initialized serves as a relayout-pending flag: setStyle
 * and a missing font set it, and draw runs layoutLines first when it is set. The scroll methods
 * move scrollX and scrollY between zero and the view size minus the content size, and draw turns
 * those offsets into thumb positions and arrow colours.
 */
package unnamed;

public class ScrollingTextView extends DataStream {
   /**
    * Source string set by setString; it is read only when onOpen converts it to bytes.
    */
   String text;
   /**
    * Number of bytes to lay out, as returned by TextRenderer.findTextEnd over textBytes; zero
    * after reset.
    */
   private int textLength;
   /**
    * One byte per character of text plus a final zero byte, which ends the inner layout loop on
    * the last line.
    */
   private byte[] textBytes;
   /**
    * Lines in use in lines; lineCapacity is the array size, which grows ten entries at a time.
    */
   private int lineCount;
   private int lineCapacity;
   private ScrollViewStyle style;
   /**
    * Scroll-bar thumb lengths in pixels, proportional to view size over content size with a
    * minimum of 5; each is set only when its bar is enabled.
    */
   int thumbWidth;
   int thumbHeight;
   /**
    * Sum of line advances minus one line gap, and the widest line's width; compared with bounds to
    * decide whether scrolling is possible.
    */
   private int contentHeight;
   private int contentWidth;
   /**
    * Pixel offsets added to line positions when drawing: zero shows the start, and negative values
    * move the content up or left.
    */
   private int scrollY;
   private int scrollX;
   /**
    * One TextRun per laid-out line, holding its start offset and length in textBytes plus the
    * font, colours, flags and spacing in effect at its start.
    */
   private TextRun[] lines;
   public TextRenderer renderer;
   /**
    * Text area inside the renderer's bounds once bar and arrow space is removed; lines wrap
    * against its width and draw hands it to the renderer as the area for lines.
    */
   public Bounds bounds;

   public ScrollingTextView(Bounds rendererBounds) {
      this.style = new ScrollViewStyle(this);
      this.bounds = new Bounds();
      this.lines = null;
      this.reset();
      this.renderer = new TextRenderer(rendererBounds);
      // Null selects the default style. setStyle reads renderer, so it must come after the
      // renderer is built, and it leaves renderer.initialized true so the first draw lays out once
      // text bytes exist.
      this.setStyle((ScrollViewStyle)null);
   }

   /**
    * Rebuilds lines, contentWidth, contentHeight and the thumb sizes from textBytes using the
    * current font, style and renderer.settings. It also resets both scroll offsets to zero, or
    * sets scrollY to the centred offset when flag bit 2 is set. The style must not be null.
    */
   private void layoutLines() {
      BitmapFont font = this.renderer.fonts.getFont(this.renderer.settings.fontIndex);
      // Without the current font nothing is laid out; setting renderer.initialized makes the next
      // draw try again.
      if (font != null) {
         // Old lines are dropped so the loop below starts from an empty array.
         if (this.lines != null) {
            for(int i = 0; i < this.lineCount; ++i) {
               this.lines[i] = null;
            }

            this.lines = null;
         }

         this.lineCount = 0;
         this.lineCapacity = 0;
         this.contentHeight = 0;
         this.contentWidth = 0;
         this.scrollY = 0;
         this.scrollX = 0;
         // Colour codes in the text overwrite settings.textColor and backColor during the scan, so
         // the settings are saved here and copied back at the end.
         ViewState savedSettings = new ViewState(this.renderer);
         savedSettings.copyFrom(this.renderer.settings);
         // fontId and flags follow font and alignment codes from line to line, so each new line
         // starts with the font and alignment the previous line ended with.
         int fontId = this.renderer.settings.fontIndex;
         int flags = this.style.textFlags;
         // The text area starts as the renderer's bounds and then shrinks for bars and arrows,
         // with each size clamped at zero.
         this.bounds.copyFrom(this.renderer.settings.bounds);
         if (this.style.horizontalBar) {
            this.bounds.height -= this.style.horizontalBarHeight + this.style.horizontalBarGap;
            if (this.bounds.height < 0) {
               this.bounds.height = 0;
            }
         }

         if (this.style.verticalBar) {
            this.bounds.width -= this.style.verticalBarWidth + this.style.verticalBarGap;
            if (this.bounds.width < 0) {
               this.bounds.width = 0;
            }
         }

         // reserve room for the horizontal scroll arrows
         switch (this.style.arrowLayout) {
            case 1:
            case 7:
            case 8:
            case 9:
               // Arrows on both sides: the area moves right by the left arrow's width and loses
               // both arrows' widths plus two gaps. For example, advances of 6 and 6 with a gap of
               // 5 take 22 from the width.
               this.bounds.x += font.getAdvance(this.style.leftArrow) + this.style.horizontalArrowGap;
               this.bounds.width -= font.getAdvance(this.style.leftArrow) + font.getAdvance(this.style.rightArrow) + (this.style.horizontalArrowGap << 1);
               break;
            case 2:
            case 10:
            case 11:
            case 12: {
               // Both arrows share the left edge, so the wider glyph plus one gap is reserved
               // there and the area moves right by that amount.
               short arrowWidth = font.getAdvance(this.style.leftArrow);
               if (arrowWidth < font.getAdvance(this.style.rightArrow)) {
                  arrowWidth = font.getAdvance(this.style.rightArrow);
               }

               this.bounds.x += arrowWidth + this.style.horizontalArrowGap;
               this.bounds.width -= arrowWidth + this.style.horizontalArrowGap;
               break;
            }
            case 3:
            case 13:
            case 14:
            case 15: {
               // Both arrows at the right edge: only the width shrinks, by the wider glyph plus
               // one gap.
               short arrowWidth = font.getAdvance(this.style.leftArrow);
               if (arrowWidth < font.getAdvance(this.style.rightArrow)) {
                  arrowWidth = font.getAdvance(this.style.rightArrow);
               }

               this.bounds.width -= arrowWidth + this.style.horizontalArrowGap;
               break;
            }
            default:
               break;
         }

         // reserve room for the vertical scroll arrows
         switch (this.style.arrowLayout) {
            case 4:
            case 7:
            case 10:
            case 13:
               // Up and down arrows sit above and below the text: the area moves down by one line
               // height plus the gap.
               this.bounds.y += font.getLineHeight() + this.style.verticalArrowGap;
               // In Java + binds tighter than <<, so this takes twice (lineHeight + verticalArrowGap). For
               // example, a line height of 12 and a gap of 2 remove 28.
               this.bounds.height -= font.getLineHeight() + this.style.verticalArrowGap << 1;
               break;
            case 5:
            case 8:
            case 11:
            case 14: {
               // Both vertical arrows share the top edge, so one line height plus the gap comes
               // off the top.
               int arrowHeight = font.getLineHeight() + this.style.verticalArrowGap;
               this.bounds.y += arrowHeight;
               this.bounds.height -= arrowHeight;
               break;
            }
            case 6:
            case 9:
            case 12:
            case 15:
               // Both vertical arrows at the bottom edge: only the height shrinks.
               this.bounds.height -= font.getLineHeight() + this.style.verticalArrowGap;
               break;
            default:
               break;
         }

         // Arrow space can push a size below zero even after the bar clamps above, so both sizes
         // are clamped again.
         if (this.bounds.width < 0) {
            this.bounds.width = 0;
         }

         if (this.bounds.height < 0) {
            this.bounds.height = 0;
         }

         int next;
         // Each pass builds one line beginning at lineStart. Inside the scan lineStart is reused
         // to hold the last wrap point, and the next line begins wherever next ends.
         for(int lineStart = 0; lineStart < this.textLength; lineStart = next) {
            short lineHeight = font.getLineHeight();
            ++this.lineCount;
            // For example, the eleventh line grows the array from 10 to 20 entries and copies the
            // old ones across.
            if (this.lineCount > this.lineCapacity) {
               this.lineCapacity += 10;
               if (this.lines == null) {
                  this.lines = new TextRun[this.lineCapacity];
               } else {
                  TextRun[] grown = new TextRun[this.lineCapacity];
                  System.arraycopy(this.lines, 0, grown, 0, this.lines.length);
                  this.lines = null;
                  this.lines = grown;
               }
            }

            this.lines[this.lineCount - 1] = new TextRun(this);
            TextRun line = this.lines[this.lineCount - 1];
            line.lineStart = lineStart;
            line.length = 0;
            line.fontIndex = fontId;
            line.textColor = this.renderer.settings.textColor;
            line.backColor = this.renderer.settings.backColor;
            // The bit with value 2 is cleared in the per-line flags because it centres the whole
            // block through scrollY after the loop.
            line.flags = flags & -3;
            int spaceCount = 0;
            int charCount = 0;
            int runStart = lineStart;
            // The line height grows to the tallest font used on the line, and code 11 adds extra
            // space to it.
            int maxLineHeight = lineHeight;
            // Width and space count at the last wrap point; a breakWidth of zero means no wrap
            // point has been seen yet.
            int breakWidth = 0;
            int breakSpaceCount = 0;
            int width = 0;
            boolean wrapped = false;
            boolean lineDone = false;
            next = lineStart;
            // Bytes at the end of the scanned range that are left out of the line's drawn length,
            // such as a newline, a dropped space or the bytes consumed by a code 11 break.
            int trailing;

            do {
               int advance;
               switch (this.textBytes[next] & 255) {
                  // Zero ends the text; it is counted as trailing so it is not drawn.
                  case 0:
                     lineDone = true;
                     trailing = 1;
                     advance = 0;
                     break;
                  case 1:
                  case 2:
                     // colour change: 1 sets the text colour, 2 the second colour
                     if ((this.textBytes[next] & 255) == 1) {
                        // The three bytes after the code are packed into a 24-bit value, the first
                        // byte highest.
                        this.renderer.settings.textColor = (this.textBytes[next + 1] & 255) << 16 | (this.textBytes[next + 2] & 255) << 8 | this.textBytes[next + 3] & 255;
                     } else {
                        this.renderer.settings.backColor = (this.textBytes[next + 1] & 255) << 16 | (this.textBytes[next + 2] & 255) << 8 | this.textBytes[next + 3] & 255;
                     }

                     // When the code opens the run, the run start moves past the code so drawing
                     // begins after it, and the line takes the new colours; otherwise the code
                     // stays inside the line's bytes passed to drawText.
                     if (next == runStart) {
                        runStart = next + 5;
                        line.lineStart = runStart;
                        line.textColor = this.renderer.settings.textColor;
                        line.backColor = this.renderer.settings.backColor;
                     }

                     next += 4;
                     advance = 0;
                     trailing = 0;
                     break;
                  case 7: {
                     // alignment change: C(enter), L(eft) or R(ight)
                     int align = 0;
                     switch (this.textBytes[next + 1] & 255) {
                        case 67:
                        case 99:
                           align = 0 | 32;
                           break;
                        case 76:
                        case 108:
                           align = 0 | 8;
                           break;
                        case 82:
                        case 114:
                           align = 0 | 16;
                           break;
                        default:
                           break;
                     }

                     if (align > 0) {
                        // -57 clears the bits 8, 16 and 32, so only the new alignment bit remains;
                        // an unrecognised letter leaves the flags unchanged.
                        flags = align | flags & -57;
                     }

                     if (next == runStart) {
                        runStart = next + 3;
                        line.lineStart = runStart;
                        line.flags = flags;
                     }

                     next += 2;
                     advance = 0;
                     trailing = 0;
                     // Width restarts at zero after an alignment code, so wrapping for the rest of
                     // the line measures only the text that follows.
                     width = 0;
                     break;
                  }
                  case 9:
                     // A tab is as wide as settings.tabSpaces spaces.
                     advance = this.renderer.settings.tabSpaces * font.getAdvance((byte)32);
                     trailing = 0;
                     break;
                  case 10:
                     lineDone = true;
                     trailing = 1;
                     advance = 0;
                     break;
                  case 11:
                     // line break with extra vertical space
                     maxLineHeight = (this.textBytes[next + 1] & 255) + maxLineHeight;
                     next += 2;
                     lineDone = true;
                     trailing = 3;
                     advance = 0;
                     break;
                  case 12: {
                     // font change
                     byte newFontId = this.textBytes[next + 1];
                     font = this.renderer.fonts.getFont(newFontId);
                     if (maxLineHeight <= font.getLineHeight()) {
                        maxLineHeight = font.getLineHeight();
                     }

                     if (next == runStart) {
                        runStart = next + 3;
                        line.lineStart = runStart;
                        line.fontIndex = newFontId;
                     }

                     next += 2;
                     fontId = newFontId;
                     advance = 0;
                     trailing = 0;
                     break;
                  }
                  // A carriage return takes no width and does not end the line.
                  case 13:
                     advance = 0;
                     trailing = 0;
                     break;
                  case 32: {
                     short spaceWidth = font.getAdvance((byte)32);
                     ++spaceCount;
                     advance = spaceWidth;
                     trailing = 0;
                     break;
                  }
                  default: {
                     short charWidth = font.getAdvance(this.textBytes[next]);
                     // Letter spacing (settings.letterSpacing) is added before every character except the
                     // first one on the line.
                     int spacing = charCount > 0 ? this.renderer.settings.letterSpacing : 0;
                     ++charCount;
                     advance = charWidth + spacing;
                     trailing = 0;
                     break;
                  }
               }

               // Wrapping is checked only when flag bit 128 is set; otherwise every advance is
               // added and lines end only at codes 0, 10 and 11.
               if ((flags & 128) != 0 && !lineDone) {
                  if (width + advance > this.bounds.width) {
                     // A printable byte overflows: go back to the last wrap point if there is one.
                     if ((this.textBytes[next] & 255) != 32 && (this.textBytes[next] & 255) != 9) {
                        if (breakWidth > 0) {
                           // lineStart holds the wrap point here. If it is a space, that space's
                           // width and count are removed and trailing drops it from the line;
                           // scanning then resumes after it for the next line.
                           if ((this.textBytes[lineStart] & 255) == 32) {
                              width = breakWidth - font.getAdvance((byte)32);
                              spaceCount = breakSpaceCount - 1;
                              trailing = 1;
                           } else {
                              // A tab or byte 46 at the wrap point stays at the end of this line.
                              spaceCount = breakSpaceCount;
                              width = breakWidth;
                           }

                           next = lineStart;
                           wrapped = true;
                        } else if (width > 0) {
                           --next;
                        }
                     } else {
                        // An overflowing space or tab ends the line and is left out of it.
                        trailing = 1;
                        wrapped = true;
                     }

                     lineDone = true;
                  } else {
                     width = advance + width;
                     // Bytes 9, 32 and 46 at the very start of the run are not recorded as wrap
                     // points.
                     if (next != runStart) {
                        switch (this.textBytes[next] & 255) {
                           case 9:
                           case 32:
                           case 46:
                              // remember the last position where the line may wrap
                              breakWidth = width;
                              breakSpaceCount = spaceCount;
                              lineStart = next;
                              break;
                           default:
                              break;
                        }
                     }
                  }
               } else {
                  // Without wrapping, every byte's advance is added.
                  width = advance + width;
               }

               ++next;
            } while (!lineDone);

            // For example, a run starting at 0 with a newline at 9 leaves next at 10, so the
            // length is 10 - 0 - 1 = 9.
            line.length = next - runStart - trailing;
            // The line advance is the line height plus the line gap in settings.lineGap. One gap
            // is taken back after the loop, so no gap is counted after the last line.
            line.advance = this.renderer.settings.lineGap + maxLineHeight;
            // Needs both bits 8 and 16 set, a line ended by wrapping and at least one space, so
            // lines ending at a newline or at the end of the text are not stretched.
            if ((flags & 24) == 24 && wrapped && spaceCount > 0) {
               // justify: spread the free space over the spaces of the line
               int slack = this.bounds.width - width;
               // For example, 23 free pixels over 5 spaces give 4 per space, and the remaining 23
               // - 20 = 3 goes to firstSpacing.
               line.extraSpacing = slack / spaceCount;
               line.firstSpacing = slack - line.extraSpacing * spaceCount;
            } else {
               line.extraSpacing = 0;
               line.firstSpacing = 0;
            }

            this.contentHeight += line.advance;
            this.contentWidth = this.contentWidth > width ? this.contentWidth : width;
         }

         // With no text no line was added, so contentHeight ends up as minus the line gap.
         this.contentHeight -= this.renderer.settings.lineGap;
         if ((flags & 2) == 2) {
            // Half the free height: an area 100 high with 60 of content gives 20, and content
            // taller than the area gives a negative offset.
            this.scrollY = this.bounds.height - this.contentHeight >> 1;
         }

         if (this.style.horizontalBar) {
            int trackWidth = this.bounds.width;
            if (this.contentWidth < this.bounds.width) {
               this.thumbWidth = trackWidth;
            } else {
               // The thumb is track times track over content, for example 100 * 100 / 400 = 25;
               // the minimum of 5 keeps it visible.
               this.thumbWidth = trackWidth * trackWidth / this.contentWidth;
               if (this.thumbWidth < 5) {
                  this.thumbWidth = 5;
               }
            }
         }

         if (this.style.verticalBar) {
            int trackHeight = this.bounds.height;
            if (this.contentHeight < this.bounds.height) {
               this.thumbHeight = trackHeight;
            } else {
               this.thumbHeight = trackHeight * trackHeight / this.contentHeight;
               if (this.thumbHeight < 5) {
                  this.thumbHeight = 5;
               }
            }
         }

         // Puts back the colours that control codes changed during the scan.
         this.renderer.settings.copyFrom(savedSettings);
      } else {
         this.renderer.initialized = true;
      }
   }

   @Override
   protected boolean onOpen(Object param) {
      // Drops the previous bytes and lines before the new text is built.
      this.reset();
      int length = this.text.length();
      this.textBytes = new byte[length + 1];
      // The terminating zero stops the layout scan at code 0.
      this.textBytes[this.textBytes.length - 1] = 0;

      for(int i = 0; i < length; ++i) {
         if (this.text.charAt(i) == 199) {
            this.textBytes[i] = -57;
         } else if (this.text.charAt(i) == 213) {
            this.textBytes[i] = -43;
         } else if (this.text.charAt(i) != 195 && this.text.charAt(i) != 227) {
            this.textBytes[i] = (byte)this.text.charAt(i);
         } else {
            this.textBytes[i] = -61;
         }
      }

      this.textLength = TextRenderer.findTextEnd(this.textBytes);
      // Layout runs immediately below, so the pending flag is cleared first; layoutLines sets it
      // again if the font is missing.
      this.renderer.initialized = false;
      this.layoutLines();
      super.close();
      return true;
   }

   /**
    * Reports whether a step in a direction would move the view. Direction 0 is always possible, 1
    * and 3 need a negative offset, and 2 and 4 need content larger than the area with the offset
    * still above its lowest value. For example, content 300 in a view of 100 at scrollY -200 gives
    * false for direction 2.
    */
   public boolean canScroll(int direction) {
      boolean result = false;
      switch (direction) {
         case 0:
            result = true;
            break;
         case 1:
            if (this.scrollY < 0) {
               result = true;
            }
            break;
         case 2:
            if (this.contentHeight > this.bounds.height && this.scrollY > this.bounds.height - this.contentHeight) {
               result = true;
            }
            break;
         case 3:
            if (this.scrollX < 0) {
               result = true;
            }
            break;
         case 4:
            if (this.contentWidth > this.bounds.width && this.scrollX > this.bounds.width - this.contentWidth) {
               result = true;
            }
            break;
         default:
            break;
      }

      return result;
   }

   /**
    * Steps the scroll offset by style.scrollStepX or style.scrollStepY. At the far end, the first step
    * back moves only by the remainder, so later positions land on whole steps again. For example,
    * content 125 in a view of 100 with a step of 10 goes from -25 to -20.
    */
   public void scrollBy(int direction) {
      switch (direction) {
         case 0:
            this.scrollX = 0;
            this.scrollY = 0;
            break;
         case 1:
            if (this.scrollY == this.bounds.height - this.contentHeight && (this.contentHeight - this.bounds.height) % this.style.scrollStepY != 0) {
               this.scrollY += (this.contentHeight - this.bounds.height) % this.style.scrollStepY;
            } else {
               // Otherwise a full step toward zero, clamped at 0.
               this.scrollY += this.style.scrollStepY;
            }

            if (this.scrollY > 0) {
               this.scrollY = 0;
            }
            break;
         case 2:
            if (this.contentHeight > this.bounds.height && this.scrollY > this.bounds.height - this.contentHeight) {
               // One full step toward the far end while the view is not yet there.
               this.scrollY -= this.style.scrollStepY;
            }
            break;
         case 3:
            if (this.scrollX == this.bounds.width - this.contentWidth && (this.contentWidth - this.bounds.width) % this.style.scrollStepX != 0) {
               this.scrollX += (this.contentWidth - this.bounds.width) % this.style.scrollStepX;
            } else {
               this.scrollX += this.style.scrollStepX;
            }

            if (this.scrollX > 0) {
               this.scrollX = 0;
            }
            break;
         case 4:
            if (this.contentWidth > this.bounds.width && this.scrollX > this.bounds.width - this.contentWidth) {
               this.scrollX -= this.style.scrollStepX;
               // Clamped at the far end: content 125, view 100, step 10 at -20 goes to -25 rather
               // than -30.
               if (this.scrollX < this.bounds.width - this.contentWidth) {
                  this.scrollX = this.bounds.width - this.contentWidth;
               }
            }
            break;
         default:
            break;
      }

   }

   public void copyStyleTo(ScrollViewStyle target) {
      target.copyFrom(this.style);
   }

   /**
    * Clears the text bytes, lines, measurements and scroll offsets; text and style are kept, so
    * onOpen or setStyle can follow.
    */
   public void reset() {
      this.textLength = 0;
      this.textBytes = null;
      if (this.lines != null) {
         for(int i = 0; i < this.lineCount; ++i) {
            this.lines[i] = null;
         }

         this.lines = null;
      }

      this.lineCount = 0;
      this.lineCapacity = 0;
      this.contentHeight = 0;
      this.contentWidth = 0;
      this.scrollY = 0;
      this.scrollX = 0;
   }

   /**
    * Takes the same steps as scrollBy, with direction 2 also clamped at the far end. For example,
    * content 137 in a view of 100 with a step of 10 goes 0, -10, -20, -30, then -37; one step back
    * from -37 adds 37 % 10 = 7 and reaches -30.
    */
   public void scrollByClamped(int direction) {
      switch (direction) {
         case 0:
            this.scrollX = 0;
            this.scrollY = 0;
            break;
         case 1:
            if (this.scrollY == this.bounds.height - this.contentHeight && (this.contentHeight - this.bounds.height) % this.style.scrollStepY != 0) {
               this.scrollY += (this.contentHeight - this.bounds.height) % this.style.scrollStepY;
            } else {
               this.scrollY += this.style.scrollStepY;
            }

            if (this.scrollY > 0) {
               this.scrollY = 0;
            }
            break;
         case 2:
            if (this.contentHeight > this.bounds.height && this.scrollY > this.bounds.height - this.contentHeight) {
               this.scrollY -= this.style.scrollStepY;
               if (this.scrollY < this.bounds.height - this.contentHeight) {
                  this.scrollY = this.bounds.height - this.contentHeight;
               }
            }
            break;
         case 3:
            if (this.scrollX == this.bounds.width - this.contentWidth && (this.contentWidth - this.bounds.width) % this.style.scrollStepX != 0) {
               this.scrollX += (this.contentWidth - this.bounds.width) % this.style.scrollStepX;
            } else {
               this.scrollX += this.style.scrollStepX;
            }

            if (this.scrollX > 0) {
               this.scrollX = 0;
            }
            break;
         case 4:
            if (this.contentWidth > this.bounds.width && this.scrollX > this.bounds.width - this.contentWidth) {
               this.scrollX -= this.style.scrollStepX;
               if (this.scrollX < this.bounds.width - this.contentWidth) {
                  this.scrollX = this.bounds.width - this.contentWidth;
               }
            }
            break;
         default:
            break;
      }

   }

   public void setStyle(ScrollViewStyle newStyle) {
      if (newStyle != null) {
         // A relayout is marked pending only when a field that affects the text area or the layout
         // flags changes; colours and scroll steps take effect at the next draw without one.
         if (this.style.horizontalBar != newStyle.horizontalBar || this.style.horizontalBarHeight != newStyle.horizontalBarHeight || this.style.horizontalBarGap != newStyle.horizontalBarGap || this.style.verticalBar != newStyle.verticalBar || this.style.verticalBarWidth != newStyle.verticalBarWidth || this.style.verticalBarGap != newStyle.verticalBarGap || this.style.arrowLayout != newStyle.arrowLayout || this.style.verticalArrowGap != newStyle.verticalArrowGap || this.style.horizontalArrowGap != newStyle.horizontalArrowGap || this.style.textFlags != newStyle.textFlags || this.style.leftArrow != newStyle.leftArrow || this.style.rightArrow != newStyle.rightArrow) {
            this.renderer.initialized = true;
         }

         this.style.copyFrom(newStyle);
      } else {
         // Defaults: both bars 5 pixels with 5-pixel gaps, arrow layout 7 (arrows at both sides
         // and above and below), steps of 10 pixels and no text flags; a relayout is always
         // marked.
         this.style.trackBorderColor = -5197648;
         this.style.trackFillColor = -986896;
         this.style.thumbBorderColor = -6842473;
         this.style.thumbFillColor = -5197648;
         this.style.horizontalBar = true;
         this.style.horizontalBarHeight = 5;
         this.style.horizontalBarGap = 5;
         this.style.verticalBar = true;
         this.style.verticalBarWidth = 5;
         this.style.verticalBarGap = 5;
         this.style.activeArrowColor = -1;
         this.style.inactiveArrowColor = -12566464;
         this.style.arrowLayout = 7;
         this.style.horizontalArrowGap = 5;
         this.style.leftArrow = 60;
         this.style.rightArrow = 62;
         this.style.verticalArrowGap = 0;
         this.style.upArrow = 94;
         this.style.downArrow = 118;
         this.style.scrollStepX = 10;
         this.style.scrollStepY = 10;
         this.style.textFlags = 0;
         this.renderer.initialized = true;
      }

   }

   /**
    * Drops the style, so layoutLines, draw, setStyle and the scroll methods must not be called
    * afterwards.
    */
   public void destroy() {
      this.style = null;
      this.reset();
   }

   /**
    * Only stores the string; it is converted and laid out at the next onOpen.
    */
   public void setString(String text) {
      this.text = text;
   }

   /**
    * Draws only after a layout has produced lines, or with a relayout pending, and the font data
    * is loaded. A pending relayout runs first.
    */
   public void draw(Graphics g) {
      if (this.renderer.fonts.getDefaultFont() != null && (this.lines != null && this.lineCount > 0 || this.renderer.initialized && this.textBytes != null)) {
         if (this.renderer.initialized) {
            this.renderer.initialized = false;
            this.layoutLines();
         }

         // Arrow and line drawing change textColor, backColor, fontIndex and bounds in settings,
         // so a copy is taken here and restored at the end.
         ViewState settings = this.renderer.settings;
         ViewState savedSettings = new ViewState(this.renderer);
         savedSettings.copyFrom(settings);
         Bounds bar = new Bounds();
         // Clips to the whole view, bars and arrows included.
         g.setClip(settings.bounds.x, settings.bounds.y, settings.bounds.width, settings.bounds.height);
         if (this.style.horizontalBar) {
            // The horizontal track spans the text area's width along the bottom edge of the full
            // view.
            int trackWidth = this.bounds.width;
            bar.x = this.bounds.x;
            bar.y = settings.bounds.y + settings.bounds.height - this.style.horizontalBarHeight;
            bar.width = trackWidth;
            bar.height = this.style.horizontalBarHeight;
            g.setColor(this.style.trackBorderColor);
            g.drawRect(bar.x, bar.y, bar.width, bar.height);
            g.setColor(this.style.trackFillColor);
            g.fillRect(bar.x, bar.y, bar.width, bar.height);
            bar.x = this.bounds.x;
            // The thumb moves in proportion to scrollX over its range, using long arithmetic, and
            // the guard avoids dividing by zero. For example, scrollX -150 with view 100, content
            // 400 and thumb 25 gives -150 * 75 / -300 = 37 pixels from the track start.
            if (this.bounds.width != this.contentWidth) {
               bar.x = (int)((long)this.scrollX * (trackWidth - this.thumbWidth) / (this.bounds.width - this.contentWidth)) + bar.x;
            }

            bar.y = settings.bounds.y + settings.bounds.height - this.style.horizontalBarHeight;
            bar.width = this.thumbWidth;
            bar.height = this.style.horizontalBarHeight;
            g.setColor(this.style.thumbBorderColor);
            g.drawRect(bar.x, bar.y, bar.width, bar.height);
            g.setColor(this.style.thumbFillColor);
            g.fillRect(bar.x, bar.y, bar.width, bar.height);
         }

         if (this.style.verticalBar) {
            // The vertical track spans the text area's height along the right edge of the full
            // view, placed the same way.
            int trackHeight = this.bounds.height;
            bar.x = settings.bounds.x + settings.bounds.width - this.style.verticalBarWidth;
            bar.y = this.bounds.y;
            bar.width = this.style.verticalBarWidth;
            bar.height = trackHeight;
            g.setColor(this.style.trackBorderColor);
            g.drawRect(bar.x, bar.y, bar.width, bar.height);
            g.setColor(this.style.trackFillColor);
            g.fillRect(bar.x, bar.y, bar.width, bar.height);
            bar.x = settings.bounds.x + settings.bounds.width - this.style.verticalBarWidth;
            bar.y = this.bounds.y;
            if (this.bounds.height != this.contentHeight) {
               bar.y = (int)((long)this.scrollY * (trackHeight - this.thumbHeight) / (this.bounds.height - this.contentHeight)) + bar.y;
            }

            bar.width = this.style.verticalBarWidth;
            bar.height = this.thumbHeight;
            g.setColor(this.style.thumbBorderColor);
            g.drawRect(bar.x, bar.y, bar.width, bar.height);
            g.setColor(this.style.thumbFillColor);
            g.fillRect(bar.x, bar.y, bar.width, bar.height);
         }

         if (this.style.horizontalBar) {
            // Arrows are placed relative to the area without the bars.
            settings.bounds.height -= this.style.horizontalBarHeight + this.style.horizontalBarGap;
         }

         if (this.style.verticalBar) {
            settings.bounds.width -= this.style.verticalBarWidth + this.style.verticalBarGap;
         }

         byte[] arrow = new byte[]{0};
         // horizontal scroll arrows
         switch (this.style.arrowLayout) {
            case 1:
            case 7:
            case 8:
            case 9:
               // The left arrow is active once scrolled away from 0, and the right arrow while
               // more content lies to the right. An arrow is drawn only if its colour has a
               // non-zero top byte.
               if (this.scrollX != 0) {
                  settings.textColor = this.style.activeArrowColor;
               } else {
                  settings.textColor = this.style.inactiveArrowColor;
               }

               if ((settings.textColor & -16777216) != 0) {
                  arrow[0] = this.style.leftArrow;
                  this.renderer.drawText(g, 0, 0, arrow, 0, 1, 2);
               }

               if (this.scrollX > this.bounds.width - this.contentWidth) {
                  settings.textColor = this.style.activeArrowColor;
               } else {
                  settings.textColor = this.style.inactiveArrowColor;
               }

               if ((settings.textColor & -16777216) != 0) {
                  arrow[0] = this.style.rightArrow;
                  this.renderer.drawText(g, 0, 0, arrow, 0, 1, 18);
               }
               break;
            case 2:
            case 10:
            case 11:
            case 12: {
               int leftColor;
               if (this.scrollX != 0) {
                  leftColor = this.style.activeArrowColor;
               } else {
                  leftColor = this.style.inactiveArrowColor;
               }

               int rightColor;
               if (this.scrollX > this.bounds.width - this.contentWidth) {
                  rightColor = this.style.activeArrowColor;
               } else {
                  rightColor = this.style.inactiveArrowColor;
               }

               int offset;
               // The two arrows are pushed apart by half a line height plus one only when both
               // colours have a non-zero top byte, while each arrow is drawn only when its colour
               // equals activeArrowColor.
               if ((leftColor & -16777216) != 0 && (rightColor & -16777216) != 0) {
                  offset = (this.renderer.fonts.getFont(settings.fontIndex).getLineHeight() >> 1) + 1;
               } else {
                  offset = 0;
               }

               if (leftColor == this.style.activeArrowColor) {
                  settings.textColor = leftColor;
                  arrow[0] = this.style.leftArrow;
                  this.renderer.drawText(g, 0, -offset, arrow, 0, 1, 2);
               }

               if (rightColor == this.style.activeArrowColor) {
                  settings.textColor = rightColor;
                  arrow[0] = this.style.rightArrow;
                  this.renderer.drawText(g, 0, offset, arrow, 0, 1, 2);
               }
               break;
            }
            case 3:
            case 13:
            case 14:
            case 15: {
               int leftColor;
               if (this.scrollX != 0) {
                  leftColor = this.style.activeArrowColor;
               } else {
                  leftColor = this.style.inactiveArrowColor;
               }

               int rightColor;
               if (this.scrollX > this.bounds.width - this.contentWidth) {
                  rightColor = this.style.activeArrowColor;
               } else {
                  rightColor = this.style.inactiveArrowColor;
               }

               int offset;
               // Same as the layouts above, but with flag 18 passed to drawText instead of 2.
               if ((leftColor & -16777216) != 0 && (rightColor & -16777216) != 0) {
                  offset = (this.renderer.fonts.getFont(settings.fontIndex).getLineHeight() >> 1) + 1;
               } else {
                  offset = 0;
               }

               if (leftColor == this.style.activeArrowColor) {
                  settings.textColor = leftColor;
                  arrow[0] = this.style.leftArrow;
                  this.renderer.drawText(g, 0, -offset, arrow, 0, 1, 18);
               }

               if (rightColor == this.style.activeArrowColor) {
                  settings.textColor = rightColor;
                  arrow[0] = this.style.rightArrow;
                  this.renderer.drawText(g, 0, offset, arrow, 0, 1, 18);
               }
               break;
            }
            default:
               break;
         }

         // vertical scroll arrows
         switch (this.style.arrowLayout) {
            case 4:
            case 7:
            case 10:
            case 13:
               // Vertical arrows use the fixed colours -1 when active and -16777216 otherwise
               // instead of the style's arrow colours; both have a non-zero top byte, so in these
               // layouts the inactive arrow is drawn too.
               if (this.scrollY != 0) {
                  settings.textColor = -1;
               } else {
                  settings.textColor = -16777216;
               }

               if ((settings.textColor & -16777216) != 0) {
                  arrow[0] = this.style.upArrow;
                  this.renderer.drawText(g, 0, 0, arrow, 0, 1, 32);
               }

               if (this.scrollY > this.bounds.height - this.contentHeight) {
                  settings.textColor = -1;
               } else {
                  settings.textColor = -16777216;
               }

               if ((settings.textColor & -16777216) != 0) {
                  arrow[0] = this.style.downArrow;
                  this.renderer.drawText(g, 0, 0, arrow, 0, 1, 36);
               }
               break;
            case 5:
            case 8:
            case 11:
            case 14: {
               int upColor;
               if (this.scrollY != 0) {
                  upColor = -1;
               } else {
                  upColor = -16777216;
               }

               int downColor;
               if (this.scrollY > this.bounds.height - this.contentHeight) {
                  downColor = -1;
               } else {
                  downColor = -16777216;
               }

               int offset;
               if ((upColor & -16777216) != 0 && (downColor & -16777216) != 0) {
                  // The offset is a quarter of both arrow advances plus one, for example advances
                  // 8 and 8 give (16 >> 2) + 1 = 5; the arrows are shifted apart horizontally and
                  // each is drawn only when active.
                  offset = (this.renderer.fonts.getFont(settings.fontIndex).getAdvance(this.style.upArrow) + this.renderer.fonts.getFont(settings.fontIndex).getAdvance(this.style.downArrow) >> 2) + 1;
               } else {
                  offset = 0;
               }

               if (upColor == -1) {
                  settings.textColor = upColor;
                  arrow[0] = this.style.upArrow;
                  this.renderer.drawText(g, -offset, 0, arrow, 0, 1, 32);
               }

               if (downColor == -1) {
                  settings.textColor = downColor;
                  arrow[0] = this.style.downArrow;
                  this.renderer.drawText(g, offset, 0, arrow, 0, 1, 32);
               }
               break;
            }
            case 6:
            case 9:
            case 12:
            case 15: {
               int upColor;
               if (this.scrollY != 0) {
                  upColor = -1;
               } else {
                  upColor = -16777216;
               }

               int downColor;
               if (this.scrollY > this.bounds.height - this.contentHeight) {
                  downColor = -1;
               } else {
                  downColor = -16777216;
               }

               int offset;
               if ((upColor & -16777216) != 0 && (downColor & -16777216) != 0) {
                  // Same as the layouts above, with flag 36 passed to drawText instead of 32.
                  offset = (this.renderer.fonts.getFont(settings.fontIndex).getAdvance(this.style.upArrow) + this.renderer.fonts.getFont(settings.fontIndex).getAdvance(this.style.downArrow) >> 2) + 1;
               } else {
                  offset = 0;
               }

               if (upColor == -1) {
                  settings.textColor = upColor;
                  arrow[0] = this.style.upArrow;
                  this.renderer.drawText(g, -offset, 0, arrow, 0, 1, 36);
               }

               if (downColor == -1) {
                  settings.textColor = downColor;
                  arrow[0] = this.style.downArrow;
                  this.renderer.drawText(g, offset, 0, arrow, 0, 1, 36);
               }
               break;
            }
            default:
               break;
         }

         // Lines are drawn inside the text area, the first one at scrollY.
         settings.bounds.copyFrom(this.bounds);
         int lineY = this.scrollY;

         for(int i = 0; i < this.lineCount; ++i) {
            // A line wholly above the top is skipped while its advance still moves lineY; drawing
            // stops at the first line that starts below the area.
            if (this.lines[i].advance + lineY < 0) {
               lineY += this.lines[i].advance;
            } else {
               if (lineY > settings.bounds.height) {
                  break;
               }

               // Each line's font, spacing and colours are set before drawText, because control
               // codes may have changed them before the line began.
               settings.fontIndex = this.lines[i].fontIndex;
               this.renderer.extraSpacing = this.lines[i].extraSpacing;
               this.renderer.firstSpacing = this.lines[i].firstSpacing;
               settings.textColor = this.lines[i].textColor;
               settings.backColor = this.lines[i].backColor;
               byte[] lineBytes = new byte[this.lines[i].length];
               System.arraycopy(this.textBytes, this.lines[i].lineStart, lineBytes, 0, this.lines[i].length);
               this.renderer.drawText(g, this.scrollX, lineY, this.textBytes, this.lines[i].lineStart, this.lines[i].length, this.lines[i].flags);
               lineY += this.lines[i].advance;
            }
         }

         // The renderer's justify spacing is not part of the saved settings, so it is zeroed here
         // before the settings copy is restored.
         this.renderer.extraSpacing = 0;
         this.renderer.firstSpacing = 0;
         settings.copyFrom(savedSettings);
      }
   }
}
