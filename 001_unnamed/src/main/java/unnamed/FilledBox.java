/*
 * A FlowLayout that fills its bounds with a light colour before the normal paint, so content draws
 * on top.
 */
package unnamed;

public final class FilledBox extends FlowLayout {

    public final void paint(final GraphicsContext g, int x, int y) {
        g.setColor(0xFFE9F0F8);
        g.fillRect(x, y, this.width, this.height);
        super.paint(g, x, y);
    }

    public FilledBox(final ChatListPanel panel, boolean reverse, int borderSize) {
        super(reverse, borderSize);
    }
}
