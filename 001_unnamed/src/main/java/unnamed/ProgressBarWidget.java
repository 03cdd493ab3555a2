/*
 * Draws a fixed-size progress bar centred inside the widget's bounds, filled in proportion to a
 * percent from 0 to 100, with an optional centred label. Style 0 draws a bevelled frame, a
 * vertical gradient fill and the label in two passes; style 1 draws a flat background with a
 * horizontal gradient fill and no label. Size reporting and resizing use barWidth and barHeight
 * rather than the bounds given to the constructor.
 */
package unnamed;

public final class ProgressBarWidget extends Widget {
  public ProgressBarWidget(int i, int j, int width, int height, FontRenderer typeFont, FontRenderer font, int barWidth, int barHeight, String title) {
    super(i, j, width, height);
    labelFont = typeFont;
    this.font = font;
    this.barWidth = barWidth;
    this.barHeight = barHeight;
    label = title;
  }

  /**
   * Style value for a flat box; any style other than 0 or 1 draws nothing.
   */
  private static final int DRAW_BOX = 1;
  public static final int STYLE_DEFAULT = 0;

  public int barWidth;
  public int barHeight;
  public int style;

  private final FontRenderer labelFont;
  private final FontRenderer font;

  private int percent;
  private String label;

  private int fillColorTop = 0xFF1C7CDC;
  private int fillColorBottom = 0xFF1455B2;
  private int borderColor = 0xFF2A4568;
  private int backgroundColor = 0xFF999999;

  public final int getWidth() {
    return barWidth;
  }

  public final int getHeight() {
    return barHeight;
  }

  public final void setFillColors(int top, int bottom) {
    fillColorTop = top;
    fillColorBottom = bottom;
  }

  public final void onVerticalChange(int w, int h) {
    setSize(barWidth, barHeight);
  }

  /**
   * The label is capped at barWidth - 8 pixels and centred in w by h. For example, w 240 with a
   * 100-pixel label starts at x + 70.
   */
  private void drawLabel(GraphicsContext g, int x, int y, int w, int h, int color) {
    String label = this.label;
    if (label != null && label.length() != 0) {
      FontRenderer labelFont = this.labelFont;
      int width = Math.min(labelFont.getStringWidth(label), barWidth - 8);
      h -= labelFont.getFontHeight();
      x += (w - width) / 2;
      y += h / 2;
      g.setTextRenderer(labelFont);
      g.setColor(color);
      TextLayout.drawTruncated(g, x, y, label, width);
    }
  }

  public final void paint(GraphicsContext g, int x, int y) {
    int w = this.width;
    int h = this.height;

    // The bar is centred in the widget; for example, w 240 and barWidth 200 give x1 = x + 20.
    int x1 = x + (w - barWidth) / 2;
    int y1 = y + (h - barHeight) / 2;
    // For example, barWidth 200 at 37 percent fills 74 pixels.
    int fillWidth = barWidth * percent / 100;

    if (style == STYLE_DEFAULT) {
      g.setColor(borderColor);
      // The frame sits 3 pixels outside the bar and the background 1 pixel outside it.
      BoxWidget.drawBeveledEdges(g, x1 - 3, y1 - 3, barWidth + 6, barHeight + 6);
      g.setColor(backgroundColor);
      BoxWidget.drawBeveledBox(g, x1 - 1, y1 - 1, barWidth + 2, barHeight + 2);
      // The black label is drawn before the fill, so the filled part covers it.
      drawLabel(g, x, y, w, h, 0xFF000000);

      BoxWidget.drawVerticalGradient(g, fillColorTop, fillColorBottom, x1, y1, fillWidth, barHeight);
    } else if (style == DRAW_BOX) {
      g.setColor(backgroundColor);
      g.fillRect(x1, y1, barWidth, barHeight);
      if (fillWidth > 0) {
        // This step is skipped when nothing is filled, and here the bottom colour is passed first.
        BoxWidget.drawHorizontalGradient(g, fillColorBottom, fillColorTop, x1, y1, fillWidth, barHeight);
      }
    }
    // The current clip is saved so it can be restored after the label pass clipped to the fill.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    g.setClipRect(x1, y1, fillWidth, barHeight);
    if (style == STYLE_DEFAULT) {
      // The label is redrawn in white, clipped to the filled rectangle, so the text reads white
      // over the fill and black beyond it.
      drawLabel(g, x, y, w, h, 0xFFFFFFFF);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void setPercent(int percent) {
    // Repaints through setFullBounds only when the value changes; unlike setProgress, this method
    // does no clamping.
    if (percent != this.percent) {
      this.percent = percent;
      setFullBounds();
    }
  }

  /** Sets how far the bar is filled, 0 to 100. */
  public final void setProgress(int value) {
    setPercent(Math.max(0, Math.min(100, value)));
  }
}
