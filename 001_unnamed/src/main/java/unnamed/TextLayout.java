package unnamed;

import java.util.Vector;

/**
 * Measures, wraps and draws text that may hold glyph escapes: '\u0001' followed by a character
 * draws that character from a glyph font (Alignment) inline with the text. Without a glyph font,
 * or when the glyph font lacks the character, the escape is dropped and the character is drawn as
 * text. Sizes are returned as {width, height}.
 */
public final class TextLayout {

    public static final char GLYPH_ESCAPE = '\u0001';

    private TextLayout() {
    }

    /** Measures text without drawing it. */
    public static int[] measureChars(FontRenderer font, String text, Alignment glyphs) {
        int[] size = new int[2];
        drawFormatted(null, font, text, 0, text.length(), 0, 0, size, glyphs);
        return size;
    }

    /**
     * Draws text with its top-left corner at (x, y). A null context only measures. When size is
     * given it receives the width and height of the text.
     */
    public static void drawText(GraphicsContext g, FontRenderer font, String text, int x, int y,
            int[] size, Alignment glyphs) {
        drawFormatted(g, font, text, 0, text.length(), x, y, size, glyphs);
    }

    /**
     * Like drawText for the part of text from start, length characters long. The context's text
     * renderer is left set to font.
     */
    public static void drawFormatted(GraphicsContext g, FontRenderer font, String text, int start,
            int length, int x, int y, int[] size, Alignment glyphs) {
        int end = start + length;
        int fontHeight = font.getFontHeight();
        int height = fontHeight;
        int cx = x;
        int runStart = start;
        int i = start;
        while (i < end) {
            if (text.charAt(i) == GLYPH_ESCAPE && i + 1 < end) {
                cx += drawRun(g, font, text, runStart, i, cx, y);
                char glyph = text.charAt(i + 1);
                if (glyphs != null && glyphs.containsChar(glyph)) {
                    int glyphHeight = glyphs.getCharHeight(glyph);
                    if (g != null) {
                        // Glyphs are centred on the text line.
                        glyphs.drawChar(glyph, g, cx, y + (fontHeight - glyphHeight) / 2);
                    }
                    cx += glyphs.getCharWidth(glyph);
                    height = Math.max(height, glyphHeight);
                    runStart = i + 2;
                } else {
                    runStart = i + 1;
                }
                i += 2;
            } else {
                i++;
            }
        }
        cx += drawRun(g, font, text, runStart, end, cx, y);
        if (size != null) {
            size[0] = cx - x;
            size[1] = height;
        }
    }

    /** Draws (when g is set) and measures the plain text from start to end. */
    private static int drawRun(GraphicsContext g, FontRenderer font, String text, int start, int end,
            int x, int y) {
        if (end <= start) {
            return 0;
        }
        if (g != null) {
            g.setTextRenderer(font);
            g.drawTextSubstring(text, start, end - start, x, y);
        }
        return font.getSubstringWidth(text, start, end - start);
    }

    /**
     * Draws the lines one under the other from (x, y), each as high as its tallest part, and
     * returns their size in size: the widest line and the summed height.
     */
    public static void measureLinesInto(GraphicsContext g, FontRenderer font, String[] lines, int x,
            int y, Alignment glyphs, int[] size) {
        int[] line = new int[2];
        int width = 0;
        int height = 0;
        for (int i = 0; i < lines.length; i++) {
            drawText(g, font, lines[i], x, y + height, line, glyphs);
            width = Math.max(width, line[0]);
            height += line[1];
        }
        size[0] = width;
        size[1] = height;
    }

    /** Size of lines drawn with measureLinesInto; a null context only measures. */
    public static int[] measureLines(GraphicsContext g, FontRenderer font, String[] lines, int x, int y,
            Alignment glyphs) {
        int[] size = new int[2];
        measureLinesInto(g, font, lines, x, y, glyphs, size);
        return size;
    }

    /** Wraps text to width, dropping the spaces at line breaks. */
    public static String[] wrapText(FontRenderer font, String text, int width, int maxLines,
            Alignment glyphs) {
        return wrapTextImpl(font, text, width, maxLines, glyphs, true);
    }

    /**
     * Splits text into lines no wider than width. Lines end at '\n' and otherwise break where
     * VectorPath.isBreakAllowed allows; a word wider than the line is cut between characters. A
     * glyph escape is never split. With clean set, the spaces where a line breaks are dropped.
     * At most maxLines lines are returned when maxLines is positive; the rest of the text is left
     * out.
     */
    public static String[] wrapTextImpl(FontRenderer font, String text, int width, int maxLines,
            Alignment glyphs, boolean clean) {
        Vector lines = new Vector();
        int length = text.length();
        int lineStart = 0;
        while (lineStart <= length && (maxLines <= 0 || lines.size() < maxLines)) {
            if (clean && lines.size() > 0) {
                while (lineStart < length && text.charAt(lineStart) == ' ') {
                    lineStart++;
                }
            }
            int lineEnd = lineStart;
            int lastBreak = -1;
            int lineWidth = 0;
            boolean newline = false;
            while (lineEnd < length) {
                char c = text.charAt(lineEnd);
                if (c == '\n') {
                    newline = true;
                    break;
                }
                int step = 1;
                int w;
                if (c == GLYPH_ESCAPE && lineEnd + 1 < length) {
                    step = 2;
                    char glyph = text.charAt(lineEnd + 1);
                    w = glyphs != null && glyphs.containsChar(glyph)
                            ? glyphs.getCharWidth(glyph) : font.getCharWidth(glyph);
                } else {
                    w = font.getCharWidth(c);
                }
                if (lineEnd > lineStart
                        && VectorPath.isBreakAllowed(text.charAt(lineEnd - 1), c)) {
                    lastBreak = lineEnd;
                }
                if (lineWidth + w > width && lineEnd > lineStart) {
                    break;
                }
                lineWidth += w;
                lineEnd += step;
            }
            int next;
            if (newline) {
                next = lineEnd + 1;
            } else if (lineEnd >= length) {
                next = length + 1;
            } else {
                if (lastBreak > lineStart) {
                    lineEnd = lastBreak;
                }
                next = lineEnd;
            }
            int cut = lineEnd;
            if (clean) {
                while (cut > lineStart && text.charAt(cut - 1) == ' ') {
                    cut--;
                }
            }
            lines.addElement(text.substring(lineStart, cut));
            lineStart = next;
            if (!newline && lineEnd >= length) {
                break;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Whether the rectangle overlaps the context's clip. */
    public static boolean intersects(GraphicsContext g, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        return x < clipX + g.getClipWidth() && x + w > clipX
                && y < clipY + g.getClipHeight() && y + h > clipY;
    }

    /**
     * Draws text with the context's current renderer, cut with the ellipsis to fit width.
     */
    public static void drawTruncated(GraphicsContext g, int x, int y, String text, int width) {
        g.drawText(BoxWidget.truncate(text, g.getTextRenderer(), width, false), x, y);
    }
}
