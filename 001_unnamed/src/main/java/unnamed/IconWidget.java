/*
 * Draws an optional label image centred across the screen's scroll-pane item width. The image
 * handed to the ModelWidget constructor is not drawn by this paint.
 */
package unnamed;

public final class IconWidget extends ModelWidget {
    private final ImageWrapper label;
    private final WhatsNewScreen screen;
    
    public IconWidget(final WhatsNewScreen screen, final int startX, final int startY, final ImageWrapper imageWrapper, final ImageWrapper label) {
        super(startX, startY, imageWrapper);
        this.screen = screen;
        this.label = label;
    }
    
    public final void paint(final GraphicsContext graphics, final int offsetX, final int offsetY) {
        if (this.label != null) {
            // With an item width of 240 and a 40-pixel label, the image starts 120 - 20 = 100
            // pixels right of offsetX.
            graphics.drawImage(this.label, offsetX + this.screen.scrollPane.getItemWidth() / 2 - this.label.getWidth() / 2, offsetY);
        }
    }
}
