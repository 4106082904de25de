package unnamed;

/**
 * Plain data record belonging to one ScrollingTextView.
 */
class TextRun {
   int textColor;
   int flags;
   int offsetX;
   int offsetY;
   int length;
   int wordStart;
   int wordEnd;
   int lineStart;
   int lineEnd;
   final ScrollingTextView owner;

   TextRun(ScrollingTextView owner) {
      this.owner = owner;
   }
}
