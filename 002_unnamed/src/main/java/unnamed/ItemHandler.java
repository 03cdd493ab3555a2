package unnamed;

/**
 * An icon taken from a glyph font: it lays out like a glyph and can be rendered into an image of
 * a given size.
 */
public interface ItemHandler extends GlyphMetrics {
    int getImageHeight();

    ImageWrapper createImage(int width, int height);
}
