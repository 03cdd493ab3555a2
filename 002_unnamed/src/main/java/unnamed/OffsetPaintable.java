/*
 * Lays out text as WrappedText does, but paints every line shifted vertically by a fixed yOffset
 * given at construction; x is unchanged.
 */
package unnamed;

public final class OffsetPaintable extends WrappedText {
  private final int yOffset;

  public final void paintLines(Painter g, int x, int y) {
    super.paintLines(g, x, y + yOffset);
  }

  public OffsetPaintable(LocationHistoryScreen host, int padLeft, int padTop, int width, TextPainter font, String name, int yOffset) {
    super(padLeft, padTop, width, font, name);
    this.yOffset = yOffset;
  }
}
