package unnamed;

/**
 * One wrapped line of a ScrollingTextView: where its bytes start, how many, and how it is drawn.
 */
class TextRun {
   int textColor;
   int flags;
   int extraSpacing;
   int firstSpacing;
   int length;
   int backColor;
   int advance;
   int lineStart;
   int fontIndex;
   final ScrollingTextView owner;

   TextRun(ScrollingTextView owner) {
      this.owner = owner;
   }
}
