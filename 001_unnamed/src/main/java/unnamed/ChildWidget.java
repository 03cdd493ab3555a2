/*
 * A text row that hosts a Container. Painting draws the row first and then the container over it.
 * Key presses reach the container before the row, and only the row's hit code is returned. The
 * constructor makes this row the container's delegate.
 */
package unnamed;

public final class ChildWidget extends FontSwitchText {
    private final Container container;
    
    public ChildWidget(final int startX, final int startY, final int maxWidth, final FontRenderer font, final String text, final Alignment alignment, final FontRenderer[] fontOptions, final Container container, final int flags) {
        // The container must be non-null, because its available width is read before the field is
        // assigned.
        super(startX, startY, maxWidth, 8 + container.getAvailableWidth(), 0, font, text, alignment, flags, fontOptions, null);
        this.container = container;
        container.setDelegate(this);
    }
    
    public final void paint(final GraphicsContext graphics, final int offsetX, final int offsetY) {
        super.paint(graphics, offsetX, offsetY);
        this.container.render(graphics, offsetX, offsetY);
    }
    
    public final int findKeyHit(final KeyPress keyPress) {
        this.container.findKeyHit(keyPress);
        return super.findKeyHit(keyPress);
    }
}
