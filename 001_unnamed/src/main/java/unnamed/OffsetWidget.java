/*
 * A TextLabel that draws its lines shifted down by the borderSize given at construction; the panel
 * argument is not kept.
 */
package unnamed;

public final class OffsetWidget extends TextLabel {

    private final int yOffset;

    public OffsetWidget(final ChatListPanel panel, int width, int lines, int icons, FontRenderer baseFont, final String text, int borderSize) {
        super(width, lines, icons, baseFont, text);
        this.yOffset = borderSize;
    }

    public final void drawLines(final GraphicsContext g, int x, int y) {
        super.drawLines(g, x, y + this.yOffset);
    }
}
