package unnamed;

/**
 * The one-line status bar drawn at the bottom of the map: the reporter's source or place name on
 * a dark band, highlighted while the location is being shared.
 */
public final class StatusLine {

  private static StatusLine instance;

  private static final int PADDING = 2;
  private static final int BAND_COLOR = 0xcc202020;
  private static final int TEXT_COLOR = 0xffffffff;
  private static final int HIGHLIGHT_COLOR = 0xffffd040;

  public static synchronized StatusLine getInstance() {
    if (instance == null) {
      instance = new StatusLine();
    }
    return instance;
  }

  /** Draws the text on a band across the bottom of the clip area, cut to the width. */
  public void draw(GraphicsCanvas g, String text, boolean highlight) {
    int width = g.getClipWidth();
    int height = g.getLineHeight() + 2 * PADDING;
    int top = g.getClipY() + g.getClipHeight() - height;
    int left = g.getClipX();
    g.setGraphicsColor(BAND_COLOR);
    g.fillRect(left, top, width, height);
    String shown = text;
    while (shown.length() > 1 && g.stringWidth(shown) > width - 2 * PADDING) {
      shown = shown.substring(0, shown.length() - 1);
    }
    g.setGraphicsColor(highlight ? HIGHLIGHT_COLOR : TEXT_COLOR);
    g.drawText(shown, left + PADDING, top + PADDING);
  }
}
