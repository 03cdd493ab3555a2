package unnamed;

/**
 * A glyph font: a set of marker characters (sprite icons, route glyphs, downloaded images) that
 * are measured and drawn one character at a time, inline with text. The key names the set, so a
 * reloaded set can replace the old one.
 */
public interface Alignment {

    boolean containsChar(char c);

    int getCharWidth(char c);

    int getCharHeight(char c);

    boolean drawChar(char c, GraphicsContext g, int x, int y);

    String getFontKey();
}
