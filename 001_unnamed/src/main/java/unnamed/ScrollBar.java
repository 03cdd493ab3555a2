package unnamed;

/**
 * A plain bar of one colour across a list: a divider line or, in the background colour, a
 * spacer. A stretching bar takes the whole width its list offers.
 */
public final class ScrollBar extends Widget {

    private final boolean stretch;
    private final int color;

    public ScrollBar(boolean stretch, int color, int height) {
        this(0, 0, 0, stretch, color, height);
    }

    public ScrollBar(int x, int y, int width, boolean stretch, int color, int height) {
        super(x, y, width, height);
        this.stretch = stretch;
        this.color = color;
    }

    public void onVerticalChange(int maxWidth, int maxHeight) {
        if (this.stretch) {
            setWidth(maxWidth);
        }
    }

    public void paint(GraphicsContext g, int x, int y) {
        g.setColor(this.color);
        g.fillRect(x, y, this.width, this.height);
    }
}
