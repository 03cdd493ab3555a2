/*
 * Computes a wrapped label's height from its line fonts plus padding on both sides. Paint mode
 * sums each line's own font height, with lines past the lineFonts array using the icons font;
 * otherwise the icons font height is counted lineWidth + 1 times. Focus changes recompute the
 * height before the superclass handles focus.
 */
package unnamed;

public class SettingsRow extends WrappedLabel {
   public final void setFocused(boolean focused) {
      this.updateHeight(focused);
      super.setFocused(focused);
   }

   public SettingsRow(int x, int y, int width, int maxWidth, int minWidth, TextPainter font, String text, GlyphMetrics metrics, int lines, int minWidth2, TextPainter[] fonts, ImageWrapper image) {
      super(x, y, width, maxWidth, minWidth, font, text, false, metrics, lines, minWidth2, fonts, image);
      this.updateHeight(true);
   }

   public SettingsRow(int x, int y, int width, int maxWidth, int minWidth, TextPainter font, String text, GlyphMetrics metrics, int lines, TextPainter[] fonts, ImageWrapper image) {
      // The line count also fills the second line-count argument.
      this(x, y, width, maxWidth, minWidth, font, text, metrics, lines, lines, fonts, image);
   }

   public final TextPainter getLineFont(int index, boolean forPaint) {
      if(forPaint) {
         return index < this.lineFonts.length?this.lineFonts[index]:this.icons;
      } else {
         // Outside painting, lines up to index lineWidth use the superclass font and later ones
         // have none.
         return index <= this.lineWidth?super.getLineFont(index, forPaint):null;
      }
   }

   public final void updateHeight(boolean forPaint) {
      int height = PaddedItem.getDefaultPadding() << 1;
      if(forPaint) {
         for(int i = 0; i < this.lines.length; ++i) {
            height += this.getLineFont(i, forPaint).getFontHeight();
         }
      } else {
         // Padding 2, icons height 10 and lineWidth 1 give 4 + 20 = 24; in paint mode, three lines
         // of 10, 12 and 12 give 4 + 34 = 38.
         height += this.icons.getFontHeight() * (this.lineWidth + 1);
      }

      this.setHeight(height);
   }
}
