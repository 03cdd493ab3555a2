package unnamed;

/**
 * A font that can turn one of its icon glyphs into an image (the app's fonts, MathUtil).
 */
public interface PageHandler {
    ImageWrapper createIcon(char glyph);
}
