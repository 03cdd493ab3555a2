package unnamed;

/**
 * One line of text wider than its box, drawn clipped to the box and scrolled sideways once a
 * pause has passed; the text repeats after a gap so the scroll runs on without a jump.
 */
public final class MarqueeText {

    /** Milliseconds the text stands still after a reset. */
    private static final int PAUSE = 1500;

    /** Milliseconds per pixel of scroll. */
    private static final int STEP = 40;

    private final FontRenderer font;
    private final String text;
    private final int width;
    private final int color;
    private final int period;
    private long deadline;

    public MarqueeText(FontRenderer font, String text, int width, int color) {
        this.font = font;
        this.text = text;
        this.width = width;
        this.color = color;
        this.period = font.getStringWidth(text) + font.getStringWidth("    ");
        resetDeadline();
    }

    /** Puts the text back at its start; scrolling begins again after the pause. */
    public void resetDeadline() {
        this.deadline = System.currentTimeMillis() + PAUSE;
    }

    /** How far the text has scrolled, in pixels, within one period. */
    public int getOffset() {
        long now = System.currentTimeMillis();
        if (now < this.deadline || this.period <= 0) {
            return 0;
        }
        return (int) (((now - this.deadline) / STEP) % this.period);
    }

    public void drawAt(GraphicsContext g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClipRect(x, y, this.width, this.font.getFontHeight());
        int previous = this.font.getStoredColor();
        this.font.setStoredColor(this.color);
        int offset = getOffset();
        this.font.drawStringTo(g, this.text, x - offset, y);
        if (offset > 0) {
            this.font.drawStringTo(g, this.text, x - offset + this.period, y);
        }
        this.font.setStoredColor(previous);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
