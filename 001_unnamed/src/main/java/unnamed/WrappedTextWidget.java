package unnamed;

import java.util.Vector;

public class WrappedTextWidget extends ListItemBase {

   private boolean wrapText;
   private final int iconLine;
   private final boolean showIcon;
   private final Alignment iconAlignment;
   private final int symbolW;
   public final int wrapWidth;
   public boolean enabled = true;
   private char specialChar = '\u0000';
   private int fillColor;
   private int borderColor;
   public int edgeRed;
   public int edgeGreen;
   public boolean hasSolidEdge;
   public String[] rawText;
   public String[] displayText;
   public FontRenderer[] colorOverrides;
   public ModelWidget icon;
   // set when a single line of text is wider than the available width
   private MarqueeText marquee;
   private final FontRenderer[] altFonts;
   private boolean activatesOnTap;
   private int[][] bgColors;
   private int[] bgLighting;
   private int[][] bgWidths;
   private int[][] bgHeights;
   private int[] bgGradient;


   public final boolean isActive() {
      return this.enabled;
   }

   public final String getText() {
      return this.text;
   }

   public ModelWidget getIcon() {
      return this.icon;
   }

   public void drawLine(GraphicsContext ctx, int x, int y, int lineIndex, FontRenderer font) {
      font.drawStringTo(ctx, this.displayText[lineIndex], x, y);
   }

   public final void setColors(int textColor, int borderColor) {
      this.fillColor = textColor;
      this.borderColor = borderColor;
   }

   public final void setTriggerChar(char ch, boolean ignoreLocation) {
      this.specialChar = ch;
      this.activatesOnTap = ignoreLocation;
   }

   public final void setFrameData(int[][] bgColors, int[] bgLighting, int[][] bgWidths, int[][] bgHeights, int[] bgGradient) {
      this.bgColors = bgColors;
      this.bgLighting = bgLighting;
      this.bgWidths = bgWidths;
      this.bgHeights = bgHeights;
      this.bgGradient = bgGradient;
   }

   public WrappedTextWidget(int x, int y, int width, int leftPad, int rightPad, FontRenderer font, String text, boolean showIcon, Alignment iconAlignment) {
      this(x, y, width, leftPad, rightPad, font, text, showIcon, iconAlignment, 0, (FontRenderer[])null, (ImageWrapper)null);
   }

   public WrappedTextWidget(int x, int y, int width, int leftPad, int rightPad, FontRenderer font, String text, boolean showIcon, Alignment iconAlignment, int wrapWidth, FontRenderer[] altFonts, ImageWrapper iconImage) {
      this(x, y, width, leftPad, rightPad, font, text, showIcon, iconAlignment, wrapWidth, wrapWidth, altFonts, iconImage);
   }

   public WrappedTextWidget(int x, int y, int width, int leftPad, int rightPad, FontRenderer font, String text, boolean showIcon, Alignment iconAlignment, int wrapWidth, int iconLine, FontRenderer[] altFonts, ImageWrapper iconImage) {
      super(x, y, width, font.getFontHeight() + getDefaultPad() * 2, leftPad, rightPad, font);
      this.fillColor = -16621882;
      this.borderColor = -16777216;
      this.activatesOnTap = false;
      this.edgeRed = -2687;
      this.edgeGreen = -1571;
      this.hasSolidEdge = false;
      this.showIcon = showIcon;
      this.iconAlignment = iconAlignment;
      this.wrapWidth = wrapWidth;
      this.iconLine = iconLine;
      this.altFonts = altFonts;
      this.icon = new ModelWidget(iconImage);
      this.symbolW = iconAlignment.getCharWidth('\ued23');
      this.onTextChanged(text);
      this.updateHeight(false);
   }

   public void invalidate(boolean updateText) {
      int i = this.displayText.length;

      for(int i1 = 0; i1 < i; ++i1) {
         this.displayText[i1] = null;
      }

      if(this.wrapText) {
         this.onTextChanged(this.text);
         this.updateHeight(updateText);
      }

      super.invalidate(updateText);
   }

   private int getIconReserveWidth() {
      return this.showIcon && !LocationReporter.isAllowed()?this.symbolW + 8 + 4 + this.font.getStringWidth(LocationReporter.getStringById(83)):0;
   }

   public final boolean isBusy() {
      return this.specialChar != 0;
   }

   private boolean isSingleLineMode() {
      return this.isRoot() && this.marquee != null;
   }

   public final void onHorizontalChange(int previousWidth, int newWidth) {
      if(newWidth != this.width) {
         this.onTextChanged(this.text);
         this.updateHeight(this.isRoot());
      }

   }

   public final void setWrapText(boolean wrapText) {
      if(this.wrapText != wrapText) {
         this.wrapText = wrapText;
         this.onTextChanged(this.text);
         this.updateHeight(this.isRoot());
      }

   }

   public void onFlagChange(int flag) {
      if(this.isSingleLineMode()) {
         this.setFullBounds();
      }

   }

   public final int findHit(PointerEvent state) {
      return state.isActiveState()?-3:-1;
   }

   public int findKeyHit(KeyPress keyPress) {
      if(this.specialChar != 0 && keyPress.keyChar == this.specialChar) {
         boolean isRoot = this.isRoot();
         this.tryRemove();
         return !this.activatesOnTap && !isRoot?-2:-3;
      } else {
         if(this.isRoot()) {
            switch(keyPress.targetCode) {
            case 4:
            case 11:
               return this.showIcon?-4:-1;
            case 7:
               return -3;
            }
         }

         return super.findKeyHit(keyPress);
      }
   }

   public FontRenderer getLineFont(int lineIndex, boolean isRoot) {
      return this.colorOverrides != null && lineIndex < this.colorOverrides.length?this.colorOverrides[lineIndex]:this.font;
   }

   public void updateHeight(boolean updateText) {
      int height = getDefaultPad() * 2;

      for(int lineIndex = 0; lineIndex < this.rawText.length; ++lineIndex) {
         if(this.colorOverrides != null && lineIndex < this.colorOverrides.length) {
            height += this.colorOverrides[lineIndex].getFontHeight();
         } else {
            height += this.font.getFontHeight();
         }
      }

      this.setHeight(height);
   }

   /** Shows new text: wraps it again, refits the height and repaints. */
   public final void setText(String text) {
      this.onTextChanged(text);
      this.updateHeight(this.isRoot());
      this.setFullBounds();
   }

   public final void onTextChanged(String text) {
      this.text = text;
      this.rawText = TextUtil.split(text, '\n');
      this.colorOverrides = this.altFonts;
      int i = this.getAvailableWidth();
      if(this.wrapText) {
         Vector wrappedLines = new Vector();
         Vector wrappedFonts = new Vector();

         int newLines;
         for(newLines = 0; newLines < this.rawText.length; ++newLines) {
            FontRenderer font = this.getLineFont(newLines, this.isRoot());
            if(font.getStringWidth(this.rawText[newLines]) > i) {
               String[] strs = TextLayout.wrapText(font, this.rawText[newLines], i, Integer.MAX_VALUE, this.iconAlignment);

               for(int j = 0; j < strs.length; ++j) {
                  wrappedLines.addElement(strs[j]);
                  wrappedFonts.addElement(font);
               }
            } else {
               wrappedLines.addElement(this.rawText[newLines]);
               wrappedFonts.addElement(font);
            }
         }

         this.rawText = new String[wrappedLines.size()];
         this.colorOverrides = new FontRenderer[wrappedFonts.size()];

         for(int j = 0; j < wrappedLines.size(); ++j) {
            this.rawText[j] = (String)wrappedLines.elementAt(j);
            this.colorOverrides[j] = (FontRenderer)wrappedFonts.elementAt(j);
         }
      }

      this.displayText = new String[this.rawText.length];
      if(this.rawText.length == 1 && this.font.getStringWidth(this.rawText[0]) > i) {
         this.marquee = new MarqueeText(this.font, this.text, i - this.getIconReserveWidth(), -14006936);
      } else {
         this.marquee = null;
      }

   }

   public void paint(GraphicsContext g, int x, int y) {
      int pad = getDefaultPad();
      int w = this.width;
      int h = this.height;
      int lineY = 0;
      if(this.isRoot()) {
         if(this.hasSolidEdge) {
            BoxWidget.drawPaletteBorder(g, x, y, w, h, this.bgColors, this.bgLighting, this.bgWidths, this.bgHeights, this.bgGradient);
            BoxWidget.drawVerticalGradient(g, this.edgeGreen, this.edgeRed, x + 3, y + 3, w - 6, h - 6);
         } else {
            BoxWidget.drawBox(g, x, y, this);
         }

         if(this.showIcon && !LocationReporter.isAllowed()) {
            this.font.setStoredColor(this.borderColor);
            int labelW = this.getIconReserveWidth();
            int rightPad = 2;
            lineY += labelW + rightPad;
            int labelX = x + this.width - labelW;
            this.font.drawStringTo(g, LocationReporter.getStringById(83), labelX, y + pad);
            int symbolY = y + (this.height - this.iconAlignment.getCharHeight('\ued23')) / 2;
            this.iconAlignment.drawChar('\ued23', g, x + this.width - this.symbolW - 4, symbolY);
         }
      } else {
         if(this.hasSolidEdge) {
            BoxWidget.drawVerticalGradient(g, this.edgeRed, this.edgeGreen, x, y, w, h);
         }
         if(this.marquee != null) {
            this.marquee.resetDeadline();
         }
      }

      this.font.setStoredColor(this.enabled?this.fillColor:-3618616);
      int textX = x + this.leftPad;
      int textY = y + pad;
      if(this.rawText.length == 1 && this.isSingleLineMode()) {
         this.marquee.drawAt(g, textX, textY);
      } else {
         for(int i = 0; i < this.rawText.length; ++i) {
            if(i == this.iconLine && this.getIcon().hasModel()) {
               int clipX = g.getClipX();
               int clipY = g.getClipY();
               int clipW = g.getClipWidth();
               int clipH = g.getClipHeight();
               g.setClipRect(x, y, w, h);
               this.getIcon().paint(g, textX, textY);
               g.setClip(clipX, clipY, clipW, clipH);
               int symbolSpace = this.getIcon().getWidth() + 4;
               lineY += symbolSpace;
               textX += symbolSpace;
            }

            FontRenderer font = this.getLineFont(i, this.isRoot());
            if(font != null) {
               if(this.displayText[i] == null) {
                  this.displayText[i] = BoxWidget.truncateWithSuffix(this.rawText[i], font, this.getWidth(i) - lineY, false, "...");
               }

               this.drawLine(g, textX, textY, i, font);
               textY += font.getFontHeight();
            }
         }
      }

      this.font.setStoredColor(0);
   }
}
