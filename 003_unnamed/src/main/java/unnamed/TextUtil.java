package unnamed;

import java.util.Vector;

public final class TextUtil {

    static {
        new LongList(32);
    }

    
    public static void drawText(GraphicsCanvas canvas, CanvasFont font, String text, int x, int y, int[] outSize, GlyphFont glyphFont) {
        layoutLine(canvas, font, text, 0, text.length(), x, y, outSize, glyphFont);
    }


    public static int[] measureLines(GraphicsCanvas canvas, CanvasFont font, String[] lines, int x, int y, GlyphFont glyphFont) {
        return layoutLines(canvas, font, lines, x, y, glyphFont, new int[2]);
    }

    
    public static boolean overlaps(GraphicsCanvas canvas, int x, int y, int width, int height) {
        return canvas.getClipY() < y + height
                && y < canvas.getClipY() + canvas.getClipHeight()
                && canvas.getClipX() < x + width
                && x < canvas.getClipX() + canvas.getClipWidth();
    }

    private static boolean isSpace(char c) {
        switch (c) {
            case ' ':
                return true;
        }
        return false;
    }

    private static int findBreakIndex(String text, CanvasFont font, int maxWidth, String suffix) {
        int maxWidthWithSuffix = maxWidth - font.stringWidth(suffix);
        int breakIndex = 0;
        if (maxWidthWithSuffix > 0) {
            int length = text.length();
            int textWidth = font.stringWidth(text);
            if (textWidth > maxWidthWithSuffix) {
                if (textWidth > maxWidthWithSuffix * 2) {
                    for (breakIndex = 0; breakIndex < length; breakIndex++) {
                        int width = font.measureWrapped(text, 0, breakIndex);
                        if (width < maxWidthWithSuffix) {
                            continue;
                        }
                        if (width != maxWidthWithSuffix) {
                            breakIndex--;
                        }
                        break;
                    }
                } else {
                    for (breakIndex = length; breakIndex > 0; breakIndex--) {
                        int width = font.measureWrapped(text, 0, breakIndex);
                        if (width <= maxWidthWithSuffix) break;
                    }
                }
            } else {
                breakIndex = length;
            }
        }
        while (breakIndex > 0) {
            if (!StringUtil.isWhitespace(text.charAt(breakIndex - 1))) break;
            breakIndex--;
        }
        return breakIndex;
    }


    public static String truncateWithSuffix(String text, CanvasFont font, int maxWidth, String suffix) {
        if (font.stringWidth(text) > maxWidth) {
            int breakIndex = findBreakIndex(text, font, maxWidth, suffix);
            StringBuffer sb = new StringBuffer();
            String result = sb
                    .append(text.substring(0, breakIndex))
                    .append(suffix)
                    .toString();
            return result;
        }
        return text;
    }

    public static void drawTruncated(GraphicsCanvas canvas, int x, int y, String text, int maxWidth) {
        if (maxWidth > 0) {
            CanvasFont font = canvas.getCurrentFont();
            if (font.stringWidth(text) > maxWidth) {
                String suffix = "...";
                int breakIndex = findBreakIndex(text, font, maxWidth, suffix);
                int suffixX = x + font.measureWrapped(text, 0, breakIndex);
                canvas.drawTextSubstring(text, 0, breakIndex, x, y);
                canvas.drawText(suffix, suffixX, y);
            } else {
                canvas.drawText(text, x, y);
            }
        }
    }


    public static int[] layoutLines(GraphicsCanvas canvas, CanvasFont font, String[] lines, int x, int y, GlyphFont glyphFont, int[] outSize) {
        int lineIndex = 0, maxWidth = 0, totalHeight = 0, startIndex = 0;
        while (lineIndex < lines.length) {
            startIndex = y + totalHeight;
            String line = lines[lineIndex];
            drawText(canvas, font, line, x, startIndex, outSize, glyphFont);
            lineIndex++;
            maxWidth = Math.max(maxWidth, outSize[0]);
            totalHeight += outSize[1];
        }
        outSize[0] = maxWidth;
        outSize[1] = totalHeight;
        return outSize;
    }

    public static String[] wrapText(CanvasFont font, String text, int width, int maxLines, GlyphFont glyphFont) {
        return wrapLines(font, text, width, maxLines, glyphFont, false);
    }


    public static String[] wrapLines(CanvasFont font, String text, int width, int maxLines, GlyphFont glyphFont, boolean hasMultipleLines) {
        String[] result;
        if (font != null && text != null && width > 0 && text.length() != 0) {
            if (maxLines <= 0) {
                maxLines = Integer.MAX_VALUE;
            }
            int[] charWidths = measureChars(font, text, glyphFont);
            if (hasMultipleLines || charWidths[0] > width) {
                Vector lines = new Vector();
                int hasBreak = -1;
                int textEndIndex = text.length();
                for (int endIndex = 1; endIndex < text.length(); endIndex++) {
                    char c0 = text.charAt(endIndex - 1);
                    char c1 = text.charAt(endIndex);
                    if (VectorShape.canBreakBetween(c0, c1) != false) {
                        hasBreak = endIndex;
                        break;
                    }
                }
                if (hasMultipleLines || hasBreak >= 0 && lines.size() <= maxLines) {
                    int start = 0;
                    int startX = 1;
                    while (startX < charWidths.length) {
                        int endX = startX;
                        int totalWidth = 0;
                        boolean hasNewline = false;
                        
                        while (endX < charWidths.length && (totalWidth + charWidths[endX] <= width || (hasMultipleLines && text.charAt(endX - 1) == '\n') || endX - 1 == start)) {
                            if (hasMultipleLines && text.charAt(endX - 1) == '\n') {
                                endX++;
                                hasNewline = true;
                                break;
                            }
                            totalWidth += charWidths[endX];
                            endX++;
                        }

                        int endTextX = endX - 1;
                        // a line ended by a newline leaves the newline out
                        String line = text.substring(start, hasNewline && endTextX > start ? endTextX - 1 : endTextX);

                        while (endTextX < textEndIndex) {
                            if (!isSpace(text.charAt(endTextX))) break;
                            endTextX++;
                        }

                        if (!hasNewline && endTextX == endX - 1 && endX < charWidths.length) {
                            char nextChar = text.charAt(endTextX);
                            int newLineWidth = -1;
                            char lastChar = line.charAt(line.length() - 1);
                            if (!VectorShape.canBreakBetween(lastChar, nextChar)) {
                                newLineWidth = -1;
                                for (int j = line.length() - 1; j >= 1; j--) {
                                    char c0 = line.charAt(j - 1);
                                    char c1 = line.charAt(j);
                                    if (VectorShape.canBreakBetween(c0, c1) != false) {
                                        newLineWidth = j;
                                        break;
                                    }
                                }
                            } else {
                                newLineWidth = line.length();
                            }
                            if (newLineWidth >= 0) {
                                endTextX = start + newLineWidth;
                                line = text.substring(start, endTextX);
                            }
                        }
                        while (line.length() > 0 && isSpace(line.charAt(line.length() - 1))) {
                            line = line.substring(0, line.length() - 1);
                        }
                        lines.addElement(line);
                        start = endTextX;
                        startX = start + 1;
                    }
                }
                
                if (!hasMultipleLines && (hasBreak < 0 || lines.size() > maxLines)) {
                    lines.removeAllElements();
                    int start = 0;
                    int startX = 1;
                    while (startX < charWidths.length) {
                        int totalWidth = 0;
                        int endX = startX;
                        while (endX < charWidths.length && (totalWidth + charWidths[endX] <= width || endX - 1 == start)) {
                            totalWidth += charWidths[endX];
                            endX++;
                        }

                        int endTextX = endX - 1;
                        String line = text.substring(start, endTextX);
                        int i = endTextX;
                        while (i < textEndIndex) {
                            if (!isSpace(text.charAt(i))) break;
                            i++;
                        }
                        start = i;
                        startX = start + 1;
                        lines.addElement(line);
                    }
                }
                String[] linesArray = new String[lines.size()];
                lines.copyInto(linesArray);
                result = linesArray;
            } else {
                result = new String[]{text};
            }
        } else {
            result = new String[0];
        }
        return result;
    }

    public static int[] measureChars(CanvasFont font, String text, GlyphFont glyphFont) {
        int totalWidth = 0;
        int textLength = text.length();
        int sgbsLineWidth = textLength + 1;
        int[] resultWidths = new int[sgbsLineWidth];
        int i = 1;
        while (i <= textLength) {
            char c = text.charAt(i - 1);
            // character 1 marks an inline glyph chosen by the following character
            if (c == '\u0001') {
                if (i < textLength) {
                    if (glyphFont == null) {
                        String str = text.substring(i - 1, i + 1);
                        resultWidths[i] = font.stringWidth(str);
                    }
                    else {
                        resultWidths[i] = glyphFont.getGlyphWidth(text.charAt(i));
                    }
                    totalWidth += resultWidths[i];
                    i++;
                    resultWidths[i] = 0;
                } 
                else {
                    resultWidths[i] = 0;
                }
            } 
            else {
                int charWidth = font.charWidth(c);
                resultWidths[i] = charWidth;
                totalWidth += charWidth;
            }
            i++;
        }
        resultWidths[0] = totalWidth;
        return resultWidths;
    }

    public static void layoutLine(GraphicsCanvas canvas, CanvasFont font, String text, int start, int length, int x, int y, int[] outSize, GlyphFont glyphFont) {
        int end = start + length;
        int currentX = 0, highest = 0;
        highest = font.getAscent();
        if (canvas != null) {
            canvas.setFont(font);
        }

        while (true) {
            int controlIndex = text.indexOf('\u0001', start);
            if (controlIndex < 0 || controlIndex >= end) break;
            
            String before = text.substring(start, controlIndex);
            if (canvas != null) {
                canvas.drawText(before, x + currentX, y);
            }
            currentX += font.stringWidth(before);

            if (controlIndex + 1 < end) {
                char glyphChar = text.charAt(controlIndex + 1);
                if (glyphFont != null && glyphFont.hasGlyph(glyphChar)) {
                    highest = Math.max(highest, glyphFont.getGlyphAdvance(glyphChar));
                    if (canvas != null) {
                        glyphFont.paintGlyph(glyphChar, canvas, x + currentX,  y + (highest - glyphFont.getGlyphAdvance(glyphChar)) / 2);
                    }
                    currentX += glyphFont.getGlyphWidth(glyphChar);
                }
            }
            
            start = controlIndex + 2;
        }

        if (start < end) {
            String remaining = (start == 0 && end == text.length()) ? text : text.substring(start, end);
            if (canvas != null) {
                canvas.drawText(remaining, x + currentX, y);
            }
            if (outSize != null) {
                currentX += font.stringWidth(remaining);
            }
        }

        if (outSize != null) {
            outSize[0] = currentX;
            outSize[1] = highest;
        }
    }
}
