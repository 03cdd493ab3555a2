package unnamed;

/**
 * A text renderer: one font and colour that measures strings and draws them into a
 * GraphicsContext. Substring ranges are given as start index and length.
 */
public interface FontRenderer {

    int getStringWidth(String text);

    int getSubstringWidth(String text, int start, int length);

    int getCharWidth(char c);

    int getFontHeight();

    int getFontAscent();

    int getFontDescent();

    int getStoredColor();

    void setStoredColor(int color);

    void drawStringTo(GraphicsContext g, String text, int x, int y);

    void drawSubstringTo(GraphicsContext g, String text, int start, int length, int x, int y);
}
