/*
 * Measures, wraps, truncates and draws text in which a '\001' char plus the next char stand for
 * one inline glyph. measureChars builds a per-char width table. wrapText uses that table to split
 * text into lines, first at break points that VectorPath.needsSpace allows and, when the text has
 * none or the lines exceed maxLines, by width alone. findBreak picks how many chars fit before an
 * ellipsis for truncateWithEllipsis and drawTruncated. drawSegments draws a span, or with a null
 * painter only measures it, and returns width and height through out.
 */
package unnamed;

import java.util.Vector;

public final class TextWrapper
{

    /**
     * Draws the whole text as one line through drawSegments, without splitting; out, when not
     * null, receives its width and height.
     */
    public static void drawWrapped(Painter painter, TextPainter font, String text, int x, int y, int out[], GlyphMetrics glyphs)
    {
        drawSegments(painter, font, text, 0, text.length(), x, y, out, glyphs);
    }

    private static boolean isSpace(char c)
    {
        return c == ' ';
    }

    public static String[] wrapLines(TextPainter font, String text, int maxWidth, int maxLines, GlyphMetrics glyphs)
    {
        return wrapText(font, text, maxWidth, maxLines, glyphs, false);
    }

    /**
     * Text that fits comes back unchanged; otherwise the longest fitting prefix, with trailing
     * whitespace dropped, gets the ellipsis appended. When the ellipsis alone is wider than
     * maxWidth the result is just the ellipsis.
     */
    public static String truncateWithEllipsis(String text, TextPainter font, int maxWidth, String ellipsis)
    {
        int width = font.stringWidth(text);
        if(width > maxWidth)
        {
            int end = findBreak(text, font, maxWidth, ellipsis);
            text = text.substring(0, end);
            text = text + ellipsis;
        }
        return text;
    }

    public static void drawTruncated(Painter painter, int x, int y, String text, int maxWidth)
    {
        // Nothing is drawn for a zero or negative width.
        if(maxWidth > 0)
        {
            TextPainter font = painter.getDelegate();
            int width = font.stringWidth(text);
            if(width > maxWidth)
            {
                int end = findBreak(text, font, maxWidth, "...");
                painter.drawSubstring(text, 0, end, x, y);
                // The ellipsis starts right where the drawn prefix ends, measured with the
                // painter's own font.
                int ellipsisX = x + font.substringWidth(text, 0, end);
                painter.drawString("...", ellipsisX, y);
            } else
            {
                painter.drawString(text, x, y);
            }
        }
    }

    public static String[] wrapText(TextPainter font, String text, int maxWidth, int maxLines, GlyphMetrics glyphs, boolean keepNewlines)
    {
        // Returns an empty array for null font or text, non-positive width or empty text; maxLines
        // of 0 or less means no limit.
        if(font == null || text == null || maxWidth <= 0 || text.length() == 0)
            return new String[0];
        if(maxLines <= 0)
            maxLines = 0x7fffffff;
        int widths[] = measureChars(font, text, glyphs);
        // widths[0] holds the total width, so text that fits on one line is returned whole unless
        // newlines must be honoured.
        if(!keepNewlines && widths[0] <= maxWidth)
            return new String[] {
                text
            };
        Vector vector = new Vector();
        // firstBreak ends as the first index i where a break is allowed between chars i-1 and i,
        // or -1 when the text has none; it only decides which pass runs.
        int firstBreak = 1;
        int length = text.length();
        // Look for any place where the text may be broken at all.
        do
        {
            if(firstBreak >= text.length())
            {
                firstBreak = -1;
                break;
            }
            if(VectorPath.needsSpace(text.charAt(firstBreak - 1), text.charAt(firstBreak)))
                break;
            firstBreak++;
        } while(true);
        if(keepNewlines || firstBreak >= 0 && vector.size() <= maxLines)
        {
            int lineStart = 0;
            // widths[pos] is the width of char pos-1; each outer iteration builds one line
            // starting at char lineStart.
            for(int pos = 1; pos < widths.length; pos++)
            {
                boolean newline = false;
                int lineWidth = 0;
                int end;
                do
                {
                    end = pos;
                    // Stops at the end of the text or when the next char would overflow. A line
                    // always takes at least one char (pos-1 != lineStart), and with keepNewlines a
                    // '\n' is never pushed to the next line by width.
                    if(pos >= widths.length || lineWidth + widths[pos] > maxWidth && (!keepNewlines || text.charAt(pos - 1) != '\n') && pos - 1 != lineStart)
                        break;
                    if(keepNewlines && text.charAt(pos - 1) == '\n')
                    {
                        // With keepNewlines a '\n' ends the line; end is one past so that pos =
                        // end-1 lands after it and cut drops it. E.g. "ab\ncd" yields "ab", and
                        // the next line starts at index 3.
                        end = pos + 1;
                        newline = true;
                        break;
                    }
                    pos++;
                    lineWidth += widths[end];
                } while(true);
                pos = end - 1;
                int cut;
                if(newline && pos > lineStart)
                    cut = pos - 1;
                else
                    cut = pos;
                String line = text.substring(lineStart, cut);
                // Spaces after the cut are skipped so the next line does not begin with them.
                for(; pos < length && isSpace(text.charAt(pos)); pos++);
                // Only when the width cut fell between two non-space chars with text left over is
                // the line pulled back to its last allowed break; a line with no break inside
                // stays cut by width.
                if(!newline && pos == end - 1 && end < widths.length)
                {
                    int breakAt;
                    if(VectorPath.needsSpace(line.charAt(line.length() - 1), text.charAt(pos)))
                    {
                        breakAt = line.length();
                    } else
                    {
                        breakAt = line.length() - 1;
                        do
                        {
                            if(breakAt < 1)
                            {
                                breakAt = -1;
                                break;
                            }
                            if(VectorPath.needsSpace(line.charAt(breakAt - 1), line.charAt(breakAt)))
                                break;
                            breakAt--;
                        } while(true);
                    }
                    if(breakAt >= 0)
                    {
                        pos = lineStart + breakAt;
                        line = text.substring(lineStart, pos);
                    }
                }
                lineStart = pos;
                // Trailing spaces are trimmed from each stored line.
                for(; line.length() > 0 && isSpace(line.charAt(line.length() - 1)); line = line.substring(0, line.length() - 1));
                vector.addElement(line);
            }

        }
        // No usable break points or too many lines: wrap by width only.
        if(!keepNewlines && (firstBreak < 0 || vector.size() > maxLines))
        {
            int start = 0;
            int pos = 1;
            vector.removeAllElements();
            while(pos < widths.length) 
            {
                int lineWidth = 0;
                // Takes chars while they fit, always at least one, so a char wider than maxWidth
                // still gets its own line and the loop advances. E.g. maxWidth 10 and chars 4
                // wide: "abcdef" gives "ab", "cd", "ef".
                while(pos < widths.length && (lineWidth + widths[pos] <= maxWidth || pos - 1 == start)) 
                {
                    lineWidth += widths[pos];
                    pos++;
                }
                pos--;
                String line = text.substring(start, pos);
                for(; pos < length && isSpace(text.charAt(pos)); pos++);
                start = pos;
                pos++;
                vector.addElement(line);
            }
        }
        String lines[] = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    private static int findBreak(String text, TextPainter font, int maxWidth, String ellipsis)
    {
        int end = 0;
        // Returns the count of leading chars fitting in maxWidth minus the ellipsis, or 0 when the
        // ellipsis alone does not fit, minus any trailing whitespace. Text wider than twice the
        // room is scanned forward, otherwise backward from the end. Forward with room 10 and chars
        // 4 wide: widths 0, 4, 8, 12; 12 is not exactly 10, so the count is 2.
        int room = maxWidth - font.stringWidth(ellipsis);
        if(room > 0)
        {
            end = text.length();
            int fullWidth = font.stringWidth(text);
            if(fullWidth > room)
                if(fullWidth > room * 2)
                {
                    for(int pos = 0; pos < end; pos++)
                    {
                        int width = font.substringWidth(text, 0, pos);
                        if(width < room)
                            continue;
                        if(width != room)
                            pos--;
                        end = pos;
                        break;
                    }

                } else
                {
                    do
                        if(end <= 0 || font.substringWidth(text, 0, end) <= room)
                            break;
                    while(--end >= 0);
                }
        }
        while(end > 0 && TextUtil.isWhitespace(text.charAt(end - 1))) 
            end--;
        return end;
    }

    // Element 0 holds the total width; '\001' introduces an inline glyph taking the next char.
    public static int[] measureChars(TextPainter font, String text, GlyphMetrics glyphs)
    {
        int total = 0;
        int length = text.length();
        int widths[] = new int[length + 1];
        for(int i = 1; i <= length; i++)
        {
            char c;
            if((c = text.charAt(i - 1)) == '\001')
            {
                // The marker's slot gets the glyph width (from glyphs, or the font measuring the
                // two-char pair) and the next char's slot gets 0, so each glyph counts once; a
                // trailing '\001' counts 0.
                if(i < length)
                {
                    if(glyphs == null)
                        widths[i] = font.stringWidth(text.substring(i - 1, i + 1));
                    else
                        widths[i] = glyphs.glyphWidth(text.charAt(i));
                    total += widths[i];
                    widths[++i] = 0;
                } else
                {
                    widths[i] = 0;
                }
            } else
            {
                total += widths[i] = font.charWidth(c);
            }
        }

        widths[0] = total;
        return widths;
    }

    public static void drawSegments(Painter painter, TextPainter font, String text, int start, int count, int x, int y, 
            int out[], GlyphMetrics glyphs)
    {
        // With a null painter nothing is drawn and only out is filled: out[0] is the total
        // advance, out[1] the font height, raised by any glyph whose kerning value is larger.
        int end = start + count;
        int advance = 0;
        int lineHeight = font.getFontHeight();
        if(painter != null)
            painter.setDelegate(font);
        do
        {
            int marker;
            // Each pass draws the plain text up to the next '\001' inside the span, then the glyph
            // after it, and resumes two chars on. A glyph that glyphs does not accept (or any
            // glyph when glyphs is null) is skipped with no width.
            if((marker = text.indexOf('\001', start)) < 0 || marker >= end)
                break;
            String segment = text.substring(start, marker);
            if(painter != null)
                painter.drawString(segment, x + advance, y);
            advance += font.stringWidth(segment);
            if(marker + 1 < end)
            {
                char c;
                if(glyphs != null && glyphs.isBreakable(c = text.charAt(marker + 1)))
                {
                    lineHeight = Math.max(lineHeight, glyphs.glyphKerning(c));
                    if(painter != null)
                        glyphs.drawGlyph(c, painter, x + advance, y + (lineHeight - glyphs.glyphKerning(c)) / 2);
                    advance += glyphs.glyphWidth(c);
                }
            }
            start = marker + 2;
        } while(true);
        if(start < end)
        {
            // A substring is taken only when the span is not the whole text.
            if(start != 0 || end != text.length())
                text = text.substring(start, end);
            if(painter != null)
                painter.drawString(text, x + advance, y);
            // The tail's width is measured only when out wants the result.
            if(out != null)
                advance += font.stringWidth(text);
        }
        if(out != null)
        {
            out[0] = advance;
            out[1] = lineHeight;
        }
    }

    static 
    {
        new LongList(32);
    }
}
