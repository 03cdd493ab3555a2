/*
 * Shows text as a focusable item. The text is split on newlines and, when wrapping is on, each
 * line is wrapped to the free width; lineFonts stays index-aligned with lines. Height comes from
 * adding up the line font heights, so onTextChanged has to rebuild lines before updateHeight runs.
 * When painted, each line is truncated with "..." and the result is cached in lineCache until the
 * text or the focus changes. A single line too wide to fit is drawn by a separate ellipsis label
 * while focused. Focus adds a frame or bevel, a hint string and a glyph, and an image can go
 * before one line.
 */
package unnamed;

import java.util.Vector;

public class WrappedLabel extends PaddedItem {
   /**
    * Per-line fonts given to the constructor; onTextChanged copies them back into lineFonts before
    * wrapping.
    */
   private final TextPainter[] fonts;
   private final int actionLine;
   private final boolean hasIcon;
   private final GlyphMetrics iconFont;
   private final int iconWidth;
   public final int lineWidth;
   private int textColor;
   private boolean mnemonicConsumes;
   private boolean wrapping;
   private int[][] bevelX;
   private int[] bevelY;
   private int[][] bevelColors;
   private int[][] bevelShades;
   private int[] bevelWidths;
   private char mnemonic;
   private MapCanvas ellipsisLabel;
   private int fillColor;
   public boolean active;
   public int highlightColor;
   public int shadowColor;
   public boolean beveled;
   public String[] lines;
   /**
    * Truncated text for each line, rebuilt lazily in paint; a null entry means it has to be
    * computed again.
    */
   public String[] lineCache;
   public TextPainter[] lineFonts;
   public ImageBox model;

   public final boolean isFocusable() {
      return this.active;
   }

   public final String getText() {
      return this.text;
   }

   public ImageBox getModel() {
      return this.model;
   }

   public void drawLineText(Painter painter, int x, int y, int line, TextPainter font) {
      font.drawStringTo(painter, this.lineCache[line], x, y);
   }

   public final void setColors(int fillColor, int textColor) {
      this.fillColor = fillColor;
      this.textColor = textColor;
   }

   public final void setMnemonic(char mnemonic, boolean consumes) {
      this.mnemonic = mnemonic;
      this.mnemonicConsumes = consumes;
   }

   public final void setBevel(int[][] bevelX, int[] bevelY, int[][] bevelColors, int[][] bevelShades, int[] bevelWidths) {
      this.bevelX = bevelX;
      this.bevelY = bevelY;
      this.bevelColors = bevelColors;
      this.bevelShades = bevelShades;
      this.bevelWidths = bevelWidths;
   }

   public WrappedLabel(int x, int y, int width, int flags, int style, TextPainter font, String text, boolean hasIcon, GlyphMetrics iconFont) {
      this(x, y, width, flags, style, font, text, hasIcon, iconFont, 0, (TextPainter[])null, (ImageWrapper)null);
   }

   public WrappedLabel(int x, int y, int width, int flags, int style, TextPainter font, String text, boolean hasIcon, GlyphMetrics iconFont, int actionLine, TextPainter[] fonts, ImageWrapper image) {
      // actionLine is passed as both lineWidth and actionLine.
      this(x, y, width, flags, style, font, text, hasIcon, iconFont, actionLine, actionLine, fonts, image);
   }

   public WrappedLabel(int x, int y, int width, int flags, int style, TextPainter font, String text, boolean hasIcon, GlyphMetrics iconFont, int lineWidth, int actionLine, TextPainter[] fonts, ImageWrapper image) {
      // The starting height fits one line plus padding above and below; updateHeight replaces it
      // once the lines are known.
      super(x, y, width, font.getFontHeight() + PaddedItem.getDefaultPadding() * 2, flags, style, font);
      this.mnemonic = 0;
      this.active = true;
      this.fillColor = -16621882;
      this.textColor = -16777216;
      this.mnemonicConsumes = false;
      this.highlightColor = -2687;
      this.shadowColor = -1571;
      this.beveled = false;
      this.hasIcon = hasIcon;
      this.iconFont = iconFont;
      this.lineWidth = lineWidth;
      this.actionLine = actionLine;
      this.fonts = fonts;
      this.model = new ImageBox(image);
      this.iconWidth = iconFont.glyphWidth('\ued23');
      // This has to come before updateHeight, which loops over lines, and lines is only set here.
      this.onTextChanged(text);
      this.updateHeight(false);
   }

   public void setFocused(boolean focused) {
      // The cache is cleared because truncation widths change with focus: the hint area shrinks
      // the space only while current.
      int count = this.lineCache.length;

      for(int i = 0; i < count; ++i) {
         this.lineCache[i] = null;
      }

      // Only wrapping labels rebuild their lines and height here, and this happens before the
      // superclass records the new focus.
      if (this.wrapping) {
         this.onTextChanged(this.text);
         this.updateHeight(focused);
      }

      super.setFocused(focused);
   }

   private int measureIconSpace() {
      // With an icon and no touch screen, this is the glyph width plus 12 plus the width of string
      // 83. For example, a glyph 10 wide and a string 30 wide give 52; otherwise it is 0.
      return this.hasIcon && !AppConfig.isTouchScreen() ? this.iconWidth + 8 + 4 + this.icons.stringWidth(AppConfig.getString(83)) : 0;
   }

   public final boolean isActionable() {
      return this.mnemonic != 0;
   }

   private boolean hasEllipsis() {
      return this.isCurrent() && this.ellipsisLabel != null;
   }

   public final void onSizeChanged(int previous, int current) {
      // The text is reflowed only when the new size differs from the current width.
      if (current != this.width) {
         this.onTextChanged(this.text);
         this.updateHeight(this.isCurrent());
      }

   }

   public final void setWrapping(boolean wrapping) {
      if (this.wrapping != wrapping) {
         this.wrapping = wrapping;
         this.onTextChanged(this.text);
         this.updateHeight(this.isCurrent());
      }

   }

   public void onTick(int elapsed) {
      // While the ellipsis label is showing, every tick repaints the item.
      if (this.hasEllipsis()) {
         this.invalidate();
      }

   }

   public final int hitTestSelf(InputEvent event) {
      // Returns -3 when the pointer is down, otherwise -1.
      return event.isPointerDown() ? -3 : -1;
   }

   public int findFirst(KeyPress key) {
      // A matching mnemonic takes focus. It returns -3 if the mnemonic consumes the key or the
      // item was already current, and -2 otherwise.
      if (this.mnemonic != 0 && key.character == this.mnemonic) {
         boolean wasCurrent = this.isCurrent();
         this.requestFocus();
         if (this.mnemonicConsumes || wasCurrent) {
            return -3;
         }

         return -2;
      } else if (!this.isCurrent()) {
         return super.findFirst(key);
      } else {
         // Only a current item handles these codes. Codes 4 and 11 return -4 with an icon and -1
         // without; code 7 returns -3.
         switch(key.code) {
         case 4:
         case 11:
            return !this.hasIcon ? -1 : -4;
         case 7:
            return -3;
         default:
            return super.findFirst(key);
         }
      }
   }

   public TextPainter getLineFont(int line, boolean current) {
      // Lines past the end of lineFonts, or every line when lineFonts is null, use the item's
      // icons painter.
      return this.lineFonts != null && line < this.lineFonts.length ? this.lineFonts[line] : this.icons;
   }

   public void updateHeight(boolean focused) {
      // Padding on both sides plus each line's font height. For example, padding 3 and two lines
      // of height 12 give 30.
      int total = PaddedItem.getDefaultPadding() * 2;

      for(int i = 0; i < this.lines.length; ++i) {
         if (this.lineFonts != null && i < this.lineFonts.length) {
            total += this.lineFonts[i].getFontHeight();
         } else {
            total += this.icons.getFontHeight();
         }
      }

      this.setHeight(total);
   }

   public final void onTextChanged(String text) {
      this.text = text;
      // Each '\n' starts a new line; lineFonts is reset to the constructor fonts so that earlier
      // wrapping does not carry over.
      this.lines = TextUtil.split(text, '\n');
      this.lineFonts = this.fonts;
      int available = this.getAvailableWidth();
      if (this.wrapping) {
         Vector wrappedLines = new Vector();
         Vector wrappedFonts = new Vector();

         int i;
         String[] parts;
         TextPainter font;
         for(i = 0; i < this.lines.length; ++i) {
            font = this.getLineFont(i, this.isCurrent());
            // Only lines wider than the free width are wrapped, with no limit on how many pieces.
            // Each piece keeps its source line's font, so both vectors grow together and stay the
            // same length.
            if (font.stringWidth(this.lines[i]) > available) {
               parts = TextWrapper.wrapLines(font, this.lines[i], available, Integer.MAX_VALUE, this.iconFont);

               for(int j = 0; j < parts.length; ++j) {
                  wrappedLines.addElement(parts[j]);
                  wrappedFonts.addElement(font);
               }
            } else {
               wrappedLines.addElement(this.lines[i]);
               wrappedFonts.addElement(font);
            }
         }

         i = 0;
         this.lines = new String[wrappedLines.size()];
         this.lineFonts = new TextPainter[wrappedFonts.size()];

         for(; i < wrappedLines.size(); ++i) {
            this.lines[i] = (String)wrappedLines.elementAt(i);
            this.lineFonts[i] = (TextPainter)wrappedFonts.elementAt(i);
         }
      }

      // A new all-null cache makes paint truncate every line again.
      this.lineCache = new String[this.lines.length];
      // a single line too wide to fit gets its own ellipsis label
      if (this.lines.length == 1 && this.icons.stringWidth(this.lines[0]) > available) {
         // The label is given the free width minus the hint area.
         this.ellipsisLabel = new MapCanvas(this.icons, this.text, available - this.measureIconSpace(), -14006936);
      } else {
         this.ellipsisLabel = null;
      }

   }

   public void paint(Painter painter, int x, int y) {
      int padding = PaddedItem.getDefaultPadding();
      int width = this.width;
      int height = this.height;
      int offset = 0;
      if (this.isCurrent()) {
         // When focused, the bevel is drawn and then a gradient fills the inside 3 pixels in from
         // each edge.
         if (this.beveled) {
            FormBox.drawBevelColored(painter, x, y, width, height, this.bevelX, this.bevelY, this.bevelColors, this.bevelShades, this.bevelWidths);
            FormBox.fillGradientV(painter, this.shadowColor, this.highlightColor, x + 3, y + 3, width - 6, height - 6);
         } else {
            FormBox.drawFrameFor(painter, x, y, this);
         }

         if (this.hasIcon && !AppConfig.isTouchScreen()) {
            this.icons.setStyle(this.textColor);
            int iconSpace = this.measureIconSpace();
            // offset narrows the truncation width of each line so the text leaves room for the
            // hint string and glyph at the right edge.
            offset += iconSpace + 2;
            this.icons.drawStringTo(painter, AppConfig.getString(83), x + this.width - iconSpace, y + padding);
            // The glyph is centred vertically, using its kerning value as its height.
            int iconY = y + (this.height - this.iconFont.glyphKerning('\ued23')) / 2;
            this.iconFont.drawGlyph('\ued23', painter, x + this.width - this.iconWidth - 4, iconY);
         }
      } else {
         if (this.beveled) {
            // When unfocused, the gradient runs the other way and covers the whole box.
            FormBox.fillGradientV(painter, this.highlightColor, this.shadowColor, x, y, width, height);
         }
         if (this.ellipsisLabel != null) {
            this.ellipsisLabel.resetQuery();
         }
      }

      TextPainter font = this.icons;
      int color;
      if (!this.active) {
         // Inactive items use a fixed colour instead of fillColor.
         color = -3618616;
      } else {
         color = this.fillColor;
      }

      font.setStyle(color);
      int textX = x + this.leftMargin;
      int textY = y + padding;
      // A single line too wide to fit is drawn by the ellipsis label while current, and the
      // per-line loop is skipped.
      if (this.lines.length == 1 && this.hasEllipsis()) {
         this.ellipsisLabel.showVersionBanner(painter, textX, textY);
      } else {
         for(int line = 0; line < this.lines.length; ++line) {
            // The image is drawn before actionLine, and only when the model has one. Its width
            // plus 4 then shifts textX and adds to offset for this line and every later one.
            if (line == this.actionLine && this.getModel().hasImage()) {
               int clipX = painter.getClipX();
               int clipY = painter.getClipY();
               int clipWidth = painter.getClipWidth();
               int clipHeight = painter.getClipHeight();
               // the image is drawn clipped to the item's bounds, then the previous clip is restored
               painter.setClipRect(x, y, width, height);
               this.getModel().paint(painter, textX, textY);
               painter.setClip(clipX, clipY, clipWidth, clipHeight);
               int imageWidth = this.getModel().getWidth() + 4;
               offset += imageWidth;
               textX += imageWidth;
            }

            TextPainter lineFont = this.getLineFont(line, this.isCurrent());
            if (lineFont != null) {
               // Each line is truncated to getHeightFor(line) minus offset, only once until the
               // cache is cleared.
               if (this.lineCache[line] == null) {
                  this.lineCache[line] = TextWrapper.truncateWithEllipsis(this.lines[line], lineFont, this.getHeightFor(line) - offset, "...");
               }

               this.drawLineText(painter, textX, textY, line, lineFont);
               textY += lineFont.getFontHeight();
            }
         }
      }

      // The icons painter's style is reset to 0 so the colour set here does not carry into other
      // drawing.
      this.icons.setStyle(0);
   }
}
