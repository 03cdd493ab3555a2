package unnamed;

public final class ProgressBar extends Widget
{
   /**
    * Creates a progress bar.
    * 
    * @param x the left position, in pixels.
    * @param y the top position, in pixels.
    * @param w the width in pixels.
    * @param h the height in pixels.
    * @param tf the label font.
    * @param icons the icon font.
    * @param barWidth the bar width in pixels.
    * @param barHeight the bar height in pixels.
    * @param message the text to display.
    */
   public ProgressBar(int x,
                      int y,
                      int w,
                      int h,
                      TextPainter tf,
                      TextPainter icons,
                      int barWidth,
                      int barHeight,
                      String message)
   {
      super(x, y, w, h);
      font = tf;
      iconFont = icons;
      this.barWidth  = barWidth;
      this.barHeight = barHeight;
      text = message;
   }
   
   public final void setColors(int a, int b)
   {
      startColor = a;
      endColor   = b;
   }
   
   /**
    * Sets the completion amount to display.
    * 
    * @param p the completion percentage.
    */
   public final void setPercent(int p)
   {
      // Repaints only on a real change. The value is not clamped to 0..100.
      if (p != percent)
      {
         percent = p;
         invalidate();
      }
   }

   private void drawLabel(Painter g, int x, int y, int w, int h, int c)
   {
      if (text == null || text.length() == 0)
      {
         return;
      }
      TextPainter font = this.font;
      int tw = font.stringWidth(text);
      // Label width is capped at the bar width minus 8. With barWidth 100, longer text is truncated
      // to 92 px.
      tw = Math.min(tw, barWidth - 8);
      // Centres the line vertically: h 20 with line height 12 puts the text 4 px down.
      int aboveLine = h - font.getFontHeight();
      x = x + (w - tw) / 2;
      y = y + aboveLine / 2;
      g.setDelegate(font);
      g.setColor(c);
      TextWrapper.drawTruncated(g, x, y, text, tw);
   }
   
   public final void fitTo(int mx, int my)
   {
      // The scroll offsets are ignored; the size is always reset to the bar size.
      setSize(barWidth, barHeight);
   }
   
   /**
    * Reports the bar size, not the bounds given to the constructor.
    */
   public final int getWidth()
   {
      return barWidth;
   }
   
   public final int getHeight()
   {
      return barHeight;
   }
   
   public final void paint(Painter g, int x, int y)
   {
      int myWidth        = this.width;
      int myHeight       = this.height;
      // Compute the size of the progress bar itself.
      int barW           = barWidth;
      int barH           = barHeight;
      
      // Position the progress bar itself.
      int barX           = x + (myWidth - barW) / 2;
      int barY           = y + (myHeight - barH) / 2;
      // Integer division truncates. barW 200 at 37 percent gives 74. Above 100, the fill is wider
      // than the bar.
      int progressW      = barW * percent / 100;
      if (style==0)
      {
         g.setColor(borderColor);
         FormBox.drawInsetLines(g, barX - 3, barY - 3, barW + 6, barH + 6);
         
         g.setColor(backColor);
         FormBox.drawInsetBorder(g, barX - 1, barY - 1, barW + 2, barH + 2);
         // The black label is drawn first, and the fill then covers it. A white copy, clipped to
         // the fill, goes back over it, so the text stays readable on both sides.
         drawLabel(g, x, y, myWidth, myHeight, 0xff000000);
         // Paint the gradient.
         FormBox.fillGradientV(g, 
                               startColor,
                               endColor, 
                               barX,
                               barY,
                               progressW,
                               barH);
      }
      else if (style==1)
      {
         g.setColor(backColor);
         g.fillRect(barX, barY, barW, barH);
         // Style 1 has no label, and its gradient runs horizontally in reverse colour order.
         if (progressW > 0) 
         {
            FormBox.fillGradientH(g, endColor, startColor, barX, barY, progressW, barH);
         }
      }
      
      // Remember the current clip.
      // Set up the clip for the final step.
      int clipX          = g.getClipX(); 
      int clipY          = g.getClipY();
      int clipW          = g.getClipWidth();
      int clipH          = g.getClipHeight();
      
      g.setClipRect(barX, barY, progressW, barH);

      if (style==0)
      {
         drawLabel(g, x, y, myWidth, myHeight, 0xffffffff);
      }
      // Restore the clip.
      g.setClip(clipX, clipY, clipW, clipH);
   }
   
   public int barWidth, barHeight;
   
   private int percent;

   private int startColor = 0xff1c7cdc;
   private int endColor   = 0xff1455b2;
   private int borderColor = 0xff2a4568;
   private int backColor   = 0xff999999;
   
   /**
    * The text to display.
    */
   private String text;
   
   /**
    * The font used to draw the label.
    */
   private final TextPainter font;
   
   private final TextPainter iconFont;

   /**
    * 0 draws the bordered bar with a label, 1 a flat bar. Other values draw nothing.
    */
   public int style;
   
}
