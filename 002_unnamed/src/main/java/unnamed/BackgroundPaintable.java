/*
 * Fills its whole width and height with one fixed opaque color, then lets FlowLayout paint its
 * children on top.
 */
package unnamed;

public final class BackgroundPaintable extends FlowLayout {
  public final void paint(Painter g, int x, int y) {
    g.setColor(0xFFE9F0F8);
    g.fillRect(x, y, width, height);
    super.paint(g, x, y);
  }

  public BackgroundPaintable(LocationHistoryScreen host, boolean expand, int items) {
    super(expand, items);
  }
}
