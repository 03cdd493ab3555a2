package unnamed;

/**
 * A column or row of rows inside a thin frame (the sign-in form). Expanded, the frame spans the
 * whole width; otherwise only the widest row.
 */
public final class BorderedRenderer extends FlowLayout {

    private static final int BORDER_COLOR = 0xFFB0B0B0;

    private final LoginScreen host;
    public boolean expanded;

    public BorderedRenderer(LoginScreen host, boolean horizontal, int gap) {
        super(horizontal, gap);
        this.host = host;
    }

    public final void paint(Painter g, int x, int y) {
        super.paint(g, x, y);
        int frameWidth = width;
        if (!expanded) {
            frameWidth = 0;
            for (int i = 0; i < childCount(); i++) {
                frameWidth = Math.max(frameWidth, childAt(i).getRight());
            }
        }
        g.setColor(BORDER_COLOR);
        g.drawRect(x, y, frameWidth - 1, height - 1);
    }
}
