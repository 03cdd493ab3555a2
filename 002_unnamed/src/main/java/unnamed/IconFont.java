package unnamed;

/**
 * A font that can turn one of its icon glyphs into an image (the app's fonts, MathUtil).
 */
public interface IconFont {
    ImageWrapper createIcon(char glyph);
}
