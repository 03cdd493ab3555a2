package unnamed;

import javax.microedition.lcdui.Font;

public final class SmallScreenGraphics extends GraphicsContext {

    private final boolean compact;

    /** Icon glyphs (UIHelper.textStyle) that the fonts made here draw inside text, once set. */
    public Alignment style;

    public SmallScreenGraphics(final int screenHeight) {
        // True when the screen fits more than 18 lines of the default font. With 12px lines the
        // threshold is 216px.
        this.compact = (screenHeight > Font.getFont(0, 0, 8).getHeight() * 18);
    }

    @Override
    public final FontRenderer createFontRenderer(int size, final boolean bold, final boolean underlined, final int color, final boolean colored) {
        // On tall screens sizes 1 and 2 are raised by one step.
        if (this.compact) {
            switch (size) {
                case 1: {
                    size = 2;
                    break;
                }
                case 2: {
                    size = 3;
                    break;
                }
            }
        }
        // All other sizes pass through unchanged.
        FontRenderer font = super.createFontRenderer(size, bold, underlined, color, colored);
        return this.style == null ? font : new VectorPath(font, this.style);
    }
}
