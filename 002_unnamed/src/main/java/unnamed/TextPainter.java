/*
 * Measures and draws text onto a Painter, either whole strings or start-and-length ranges; it also
 * reports font height, baseline and kind, and accepts a style.
 */
package unnamed;

public interface TextPainter {
    int charWidth(final char ch);

    void setStyle(final int style);

    void drawStringTo(final Painter painter, final String text, final int x, final int y);

    void drawSubstringTo(final Painter painter, final String text, final int start, final int length, final int x, final int y);

    int stringWidth(final String text);

    int substringWidth(final String text, final int start, final int length);

    int getFontHeight();

    int getKind();

    int getBaseline();
}
