/*
 * A wrapped label whose model is a FeatureItem icon for a sync session. The row is kept at least
 * as tall as the icon plus padding above and below. A title is drawn in the host's time style just
 * after the first line's text. Each tick advances the icon and re-measures it, so a change in icon
 * height triggers updateHeight.
 */
package unnamed;

/**
 * A row that shows a feature icon and an optional title after its first line.
 */
public final class TitledFrame extends WrappedLabel {
  private final LocationHistoryScreen host;
  private final String title;
  private final SyncSession pageStore;

  /*
   * Last measured height of the icon space.
   */
  private int lastHeight;

  /**
   * Calls updateHeight only when the icon's height really changed, not on every tick.
   */
  private void measureIconSpace() {
    int newHeight = getModel().getHeight();
    if (newHeight != lastHeight) {
      lastHeight = newHeight;
      updateHeight(isCurrent());
    }
  }

  public final void drawLineText(Painter g, int x, int y, int line,
      TextPainter font) {
    super.drawLineText(g, x, y, line, font);

    // Draw the title after the first line if there is one
    if (!TextUtil.isEmpty(title) && line == 0) {
      // trim drops trailing spaces, so the title sits 4 pixels after the visible text.
      int titleX = x + font.stringWidth(lineCache[0].trim()) + 4;
      host.timeStyle.drawStringTo(g, title, titleX, y);
    }
  }

  public TitledFrame(LocationHistoryScreen host, int contentWidth, int contentMaxWidth,
      int minWidth, int defaultHeight, int lineHeight, TextPainter font,
      String text, boolean allowLinks, GlyphMetrics toggleHandler,
      int padTop, int padBottom, TextPainter[] lineFonts, ImageWrapper iconImage,
      SyncSession pageStore, String title) {
    super(contentWidth, contentMaxWidth, minWidth, defaultHeight,
          lineHeight, font, text, allowLinks, toggleHandler, padTop,
          padBottom, lineFonts, iconImage);
    this.host = host;
    this.pageStore = pageStore;
    this.title = title;
    this.lastHeight = 0;

    // Built before measuring, because measureIconSpace and updateHeight read this model's height.
    model = new FeatureItem(this.pageStore, LocationHistoryScreen.markersOf(host),
        2, host.screen);
    // lastHeight is still 0 here, so any non-zero icon height sets the row height at construction.
    measureIconSpace();
  }

  public final int getHeightFor(int line) {
    int height = super.getHeightFor(line);
    if (line == 0 && !TextUtil.isEmpty(title)) {
      // The first line's text must stop before the title; for example, 120 pixels with a 30-wide
      // title leaves 82, and the result never goes below 0.
      height -= host.timeStyle.stringWidth(title) + 8;
    }
    return Math.max(0, height);
  }

  public final void updateHeight(boolean force) {
    super.updateHeight(force);
    // For example, with a 40-pixel icon and padding 4, the row is at least 48 tall.
    setHeight(Math.max(height, getModel().getHeight() + PaddedItem.getDefaultPadding() * 2));
  }

  public final void onTick(int elapsed) {
    getModel().onTick(elapsed);
    measureIconSpace();
  }
}
