package unnamed;

/**
 * A widget shown after one icon glyph (e.g. a mark in front of a fixed entry): the glyph is drawn
 * at the left, the widget right of it.
 */
public final class CharPrefixedItem extends Widget {

    private final GlyphMetrics glyphs;
    private final char glyph;
    private final Widget content;

    public CharPrefixedItem(GlyphMetrics glyphs, char glyph, Widget content) {
        super(content.x, content.y, glyphs.glyphWidth(glyph) + content.width, content.height);
        this.glyphs = glyphs;
        this.glyph = glyph;
        this.content = content;
    }

    /** The content gets the width the glyph leaves. */
    public final void onSizeChanged(int oldX, int oldWidth) {
        content.setWidth(Math.max(0, width - glyphs.glyphWidth(glyph)));
        if (content.height != height) {
            setHeight(content.height);
        }
    }

    public final void paint(Painter g, int x, int y) {
        glyphs.drawGlyph(glyph, g, x, y);
        content.paint(g, x + glyphs.glyphWidth(glyph), y);
    }
}
