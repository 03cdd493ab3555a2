/*
 * Shows wrapped text with a Container drawn over it at the same offset. The width given to the
 * superclass is the container's available width plus 8, and the container gets this widget as its
 * delegate once the superclass is built. Key hits go to the container first, but only the
 * superclass's result is returned.
 */
package unnamed;

public final class WidgetContainer extends WrappedTextWidget {
  private final Container container;

  public WidgetContainer(int horizAlign, int vertAlign, int fontSize,
                         FontRenderer font, String text, Alignment alignment,
                         FontRenderer[] fontGrid, Container container,
                         int gridVariant) {
    super(horizAlign, vertAlign, fontSize, 8 + container.getAvailableWidth(), 0, font,
          text, false, alignment, gridVariant, fontGrid, null);
    this.container = container;
    container.setDelegate(this);
  }

  public final void paint(GraphicsContext gc, int offsetX, int offsetY) {
    super.paint(gc, offsetX, offsetY);
    container.render(gc, offsetX, offsetY);
  }

  public final void refreshInner() {
    container.refresh();
  }

  public final int findKeyHit(KeyPress keyPress) {
    container.findKeyHit(keyPress);
    return super.findKeyHit(keyPress);
  }
}
