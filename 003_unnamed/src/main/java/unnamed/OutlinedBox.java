/*
 * Panel that paints a filled rectangle with a border over its bounds, then lets the superclass
 * draw its children on top. The loginPage argument is not kept.
 */
package unnamed;

/**
 * A border wrapped around a panel.
 */
public final class OutlinedBox extends BoxLayoutPanel {

  private static final int FILL_COLOR = 0xFFE9F0F8;
  private static final int BORDER_COLOR = 0xFFEEF2FB;

  /**
   * @see BoxLayoutPanel#BoxLayoutPanel(boolean, int)
   */
  public OutlinedBox(LoginPage loginPage, boolean vertical,
      int gap) {
    super(vertical, gap);
  }

  public final void draw(GraphicsCanvas g, int x, int y) {
    int x2 = x;
    int y2 = y;
    int w2 = width;
    int h2 = height;

    g.setGraphicsColor(FILL_COLOR);
    g.fillRect(x2, y2, w2, h2);
    g.setGraphicsColor(BORDER_COLOR);
    g.drawRect(x2, y2, w2, h2);
    super.draw(g, x, y);
  }
}
