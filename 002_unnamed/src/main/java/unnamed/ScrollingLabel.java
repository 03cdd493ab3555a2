package unnamed;

/**
 * Single-line label that switches to a MapCanvas scroller when its text is wider than its width.
 */
public final class ScrollingLabel extends Widget {

    private static int maxChunkSize = 200;
    private TextPainter font;
    private String text;
    private int scrollOffset;
    private MapCanvas scroller;

    public final int getWidth() {
        return Math.min(this.font.stringWidth(this.text), this.width);
    }

    public final int getHeight() {
        return this.font.getFontHeight();
    }

    /**
     * Offsets add up while scrolling. A repaint is requested only once the total passes 200, and
     * then the total restarts at 0.
     */
    public final void onTick(final int p) {
        if (this.scroller != null) {
            this.scrollOffset += p;
            if (this.scrollOffset > ScrollingLabel.maxChunkSize) {
                this.invalidate();
                this.scrollOffset = 0;
            }
        }
    }

    public final void fitTo(final int v0, final int v1) {
        if (v0 != this.width) {
            this.setWidth(Math.min(v0, this.font.stringWidth(this.text)));
        }
    }

    public ScrollingLabel(final TextPainter pf, final String l) {
        this.font = pf;
        this.text = l;
        this.setHeight(pf.getFontHeight());
    }

    public final void paint(final Painter g, final int n, final int n2) {
        if (this.scroller == null) {
            this.font.drawStringTo(g, this.text, n, n2);
        } else {
            this.scroller.showVersionBanner(g, n, n2);
        }
    }

    public final void onBoundsChanged(final int x, final int y, final int width, final int height) {
        // For example, text 300 wide in a width of 120 gets a scroller; text that fits drops it.
        if (this.font.stringWidth(this.text) > this.width) {
            this.scroller = new MapCanvas(this.font, this.text, this.width, this.font.getBaseline());
        } else {
            this.scroller = null;
        }
    }
}
