/*
 * Settings row with a Decorator drawn over it: the indent passed up is 8 plus
 * decorator.getValue(), the row registers as the decorator's overlay, paints beneath it, and hands
 * each key to the decorator first but returns only the row's result.
 */
package unnamed;

public final class WrappedTextItem extends SettingsRow {
    private final Decorator pane;

    public WrappedTextItem(int height, int sw, int textPaint, TextPainter x, String ending, GlyphMetrics segments, TextPainter[] painters, Decorator decorator, int style) {
        super(height, sw, textPaint, 8 + decorator.getValue(), 0, x, ending, segments, style, painters, null);
        this.pane = decorator;
        decorator.setOverlay(this);
    }

    public final void paint(Painter onion, int g2d, int interpolationType) {
        super.paint(onion, g2d, interpolationType);
        this.pane.paint(onion, g2d, interpolationType);
    }

    public final int findFirst(KeyPress ev) {
        this.pane.findFirst(ev);
        return super.findFirst(ev);
    }
}
