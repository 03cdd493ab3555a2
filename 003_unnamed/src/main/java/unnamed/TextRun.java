/*
 * Lays out and paints one run of styled text inside a paragraph box, wrapping it over lines
 * supplied by a LineLayout. layout finds breaks with findLineBreakFrom and findLineBreak, which
 * keep scanning into the following TextRun siblings so that a line can span several runs. It
 * stores each line as a start, a length and an x offset in lineSpans, together with a top padding
 * and first and last line gaps. draw reads these values back, skipping lines outside the clip and
 * filling a highlight while the element is current. Break results use Integer.MIN_VALUE and
 * Integer.MAX_VALUE as sentinels, which are never shifted between runs.
 */
package unnamed;

public final class TextRun extends Widget {

    /**
     * Extra vertical space after the first wrapped line: the pending line height left over once
     * topPadding is taken.
     */
    private int firstLineGap;
    /**
     * Extra vertical space inserted before the last wrapped line; set by extendLastLine and
     * cleared by each layout.
     */
    private int lastLineGap;

    public HtmlElement element;
    public boolean ready;

    // Per wrapped line: start index, length and x offset; null when the text is laid out on one line.
    public short[] lineSpans;
    public String text;
    /**
     * Offset from the widget's top to the first wrapped line, taken from rightOffset of the
     * surplus pending height.
     */
    private int topPadding;

    public final boolean isReady() {
        return ready;
    }

    public final CanvasFont getFont() {
        return this.element.style.getFont();
    }

    // Scans forward for a break position, continuing into the following text runs of the paragraph.
    // Integer.MAX_VALUE means the rest fits on the line.
    private final int findLineBreak(HtmlBox paragraph, int index, char ch0, int position, int lineW, int lineBreak, int target) {
        int[] cw = this.element.style.getCharWidths();
        CanvasFont font = this.getFont();
        int length = this.text.length();
        char ch1 = ch0;
        int pos = position;
        int lw = lineW;
        int lb = lineBreak;
        while (ch1 != 10) {
            // An overflowing line returns the last break. While lb is still MAX_VALUE the scan
            // continues until a break appears, whereas MIN_VALUE is returned at once.
            if (lw > target && lb != Integer.MAX_VALUE) {
                return lb;
            } else if (pos >= length) {
                TextRun subtext = getSubsequentText(paragraph, index);
                if (subtext != null) {
                    // Position and break are rebased by subtracting this run's length, and the
                    // answer is shifted back by adding it. For example, with a length of 5, pos 5
                    // becomes 0 in the next run, and a break at 2 there returns 7.
                    int subPos = pos - length;
                    int nextIndex = index + 1;
                    if (lb != Integer.MIN_VALUE && lb != Integer.MAX_VALUE) {
                        lb -= length;
                    }
                    int subBreak = subtext.findLineBreak(paragraph, nextIndex, ch1, subPos, lw, lb, target);
                    if (Integer.MIN_VALUE < subBreak && subBreak < Integer.MAX_VALUE) {
                        return subBreak + length;
                    } else {
                        return subBreak;
                    }
                } else if (lw <= target) {
                    return Integer.MAX_VALUE;
                } else {
                    return lb;
                }
            } else {
                char ch = this.text.charAt(pos);
                if (VectorShape.canBreakBetween(ch1, ch)) {
                    lb = pos;
                }
                ++pos;
                int cWidth;
                // Characters inside the style's width table use it; any others are measured by the
                // font.
                if (ch < cw.length) {
                    cWidth = cw[ch];
                } else {
                    cWidth = font.charWidth(ch);
                }
                lw += cWidth;
                ch1 = ch;
            }
        }
        return pos;
    }

    /**
     * Only the immediately following child counts, and only if it is a TextRun; any other sibling
     * ends the search.
     */
    private static TextRun getSubsequentText(HtmlBox paragraph, int index) {
        return index + 1 < paragraph.children.size() && paragraph.children.elementAt(index + 1) instanceof TextRun ? (TextRun) paragraph.children.elementAt(index + 1) : null;
    }

    /**
     * The first character's width is counted before any break test, so no break can fall at
     * position itself. A position past this run's end is forwarded, rebased, to the next TextRun;
     * if there is none, the rest fits and MAX_VALUE is returned.
     */
    private int findLineBreakFrom(HtmlBox paragraph, int index, int position, int target, boolean stretchSpaces) {
        int length = this.text.length();
        if (position < length) {
            char ch = this.text.charAt(position);
            int charWidth = this.getFont().charWidth(ch);
            int initialBreak = stretchSpaces ? Integer.MAX_VALUE : Integer.MIN_VALUE;
            return this.findLineBreak(paragraph, index, ch, position + 1, charWidth, initialBreak, target);
        } else {
            TextRun subtext = getSubsequentText(paragraph, index);
            if (subtext != null) {
                int subPos = subtext.findLineBreakFrom(paragraph, index + 1, position - length, target, stretchSpaces);
                if (subPos > Integer.MIN_VALUE && subPos < Integer.MAX_VALUE) {
                    return subPos + length;
                }
                return subPos;
            } else {
                return Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Requires lineSpans to be set. It grows the widget by the new lastLineGap and adds oldHeight
     * to the last stored span value, which is the last line's x offset.
     */
    public final void extendLastLine(int oldHeight, int newHeight, LineLayout lineStyle) {
        this.lastLineGap = lineStyle.rightOffset(newHeight - this.getFont().getAscent());
        this.setHeight(this.height + this.lastLineGap);
        this.lineSpans[this.lineSpans.length - 1] += oldHeight;
    }

    public final void refresh(boolean busy) {
        // The element is made current only when the run is ready and busy is true, but the root
        // bounds are recached every time.
        if (this.ready && busy) {
            this.element.makeCurrent();
        }

        this.getRoot().cacheBounds();
    }

    public final int getLineCount() {
        // Three shorts per line, so six entries mean two lines.
        return this.lineSpans != null ? this.lineSpans.length / 3 : 1;
    }

    public final void draw(GraphicsCanvas target, int x, int y) {
        NodeStyle style = this.element.style;
        CanvasFont font = style.getFont();
        int color = style.getColor(4);
        // An active child forces its element current before the highlight test below.
        if (this.isActiveChild() && !this.element.isCurrent()) {
            this.element.makeCurrent();
        }

        boolean current = this.element.isCurrent();
        if (this.lineSpans == null) {
            if (current) {
                target.setGraphicsColor(-4860423);
                target.fillRect(x, y, font.stringWidth(this.text), font.getAscent());
            }

            target.setGraphicsColor(color);
            font.drawString(target, this.text, x, y);
        } else {
            int lineY = y + this.topPadding;
            int clipY = target.getClipY();
            int clipHeight = target.getClipHeight();
            int lineHeight = font.getAscent();

            for (int span = 0; span < this.lineSpans.length; span += 3) {
                // Lines entirely above or below the clip are skipped, but lineY still advances
                // past them.
                if (clipY < lineY + lineHeight && lineY < clipY + clipHeight) {
                    short start = this.lineSpans[span];
                    short count = this.lineSpans[span + 1];
                    if (current) {
                        target.setGraphicsColor(-4860423);
                        target.fillRect(x + this.lineSpans[span + 2], lineY, font.measureWrapped(this.text, start, count), font.getAscent());
                    }

                    target.setGraphicsColor(color);
                    font.drawStringAligned(target, this.text, start, count, x + this.lineSpans[span + 2], lineY);
                }

                lineY += lineHeight;
                if (span == 0) {
                    lineY += this.firstLineGap;
                }

                // With three lines (nine entries), firstLineGap follows span 0 and lastLineGap
                // follows span 3, just before the last line. With two lines, span 0 passes both
                // tests and takes both gaps.
                if (span == this.lineSpans.length - 3 * 2) {
                    lineY += this.lastLineGap;
                }
            }
        }

        int sharedIndex = HtmlPane.globalState;
        // Layout debug outlines; this branch never runs.
        if (null == this) {
            target.setGraphicsColor(65280);
            target.drawRect(x, y, this.width - 1, this.height - 1);
            if (this.getLineCount() > 1) {
                int lineHeight = font.getAscent();
                target.setGraphicsColor(16711680);
                target.drawLine(x, y, x, y + this.topPadding);
                int lineY = y + this.topPadding;

                for (int span = 0; span < this.lineSpans.length; span += 3) {
                    target.setGraphicsColor(255);
                    target.drawRect(x + this.lineSpans[span + 2], lineY, font.measureWrapped(this.text, this.lineSpans[span], this.lineSpans[span + 1]), lineHeight - 1);
                    lineY += lineHeight;
                    if (span == 0) {
                        target.setGraphicsColor(16711680);
                        target.drawLine(x + 2, lineY, x + 2, lineY + this.firstLineGap);
                        lineY += this.firstLineGap;
                    }

                    if (span == this.lineSpans.length - 3 * 2) {
                        target.setGraphicsColor(16711680);
                        target.drawLine(x + 4, lineY, x + 4, lineY + this.lastLineGap);
                        lineY += this.lastLineGap;
                    }
                }
            }
        }

    }

    /**
     * index is this run's position among the paragraph's children. start is a break already found
     * in this run's coordinates, or -1 to search from its first character. The return value is the
     * break shifted by this run's length, the same rebasing the scan uses between runs.
     */
    public final int layout(int index, LineLayout lineStyle, int start, int oldHeight, int newHeight) {
        this.topPadding = 0;
        this.firstLineGap = 0;
        this.lastLineGap = 0;
        HtmlBox paragraph = (HtmlBox) this.parent;
        CanvasFont font = this.getFont();
        int maxWidth = this.width;
        int ascent = font.getAscent();
        int available = lineStyle.widthFor(ascent);
        if (start == -1) {
            boolean fullWidth = available == maxWidth;
            // A partly filled line, narrower than maxWidth, may yield MIN_VALUE. Clamped to 0,
            // this leaves the first span empty, so the text starts on the next line.
            int firstBreak = this.findLineBreakFrom(paragraph, index, 0, available, fullWidth);
            firstBreak = Math.max(0, firstBreak);
            start = firstBreak;
        }

        int length = this.text.length();
        // A break at or before the text end means the run wraps. A larger start, including
        // anything derived from MAX_VALUE, keeps the whole run on the current line.
        if (start <= length) {
            StringBuffer spans = new StringBuffer();
            int spanStart = 0;
            // The first line takes the taller of the pending height and this font's ascent, and
            // rightOffset splits the surplus between topPadding above and firstLineGap below.
            int totalHeight = Math.max(lineStyle.pendingHeight, ascent);
            lineStyle.pendingHeight = totalHeight;
            this.topPadding = lineStyle.rightOffset(lineStyle.pendingHeight - ascent);
            this.firstLineGap = lineStyle.pendingHeight - ascent - this.topPadding;
            int spanEnd = start;

            do {
                // After k passes plus the final line, the run holds k + 1 lines and its height is
                // max(pending, ascent) + k * ascent.
                totalHeight += ascent;
                // Trailing whitespace or control character is not part of the line.
                int spanLength = (spanEnd > spanStart ? (this.text.charAt(spanEnd - 1) <= 32 ? spanEnd - 1 : spanEnd) : spanEnd) - spanStart;
                // Values are stored as chars and later cast to short, so any above 32767 turn
                // negative.
                spans.append((char) spanStart);
                spans.append((char) spanLength);
                int lineWidth = font.measureWrapped(this.text, spanStart, spanLength);
                lineWidth = Math.min(lineWidth, maxWidth);
                // alignRange runs at most once per call, because oldHeight is then made equal to
                // newHeight.
                if (oldHeight != newHeight) {
                    paragraph.alignRange(oldHeight, newHeight, lineStyle);
                    oldHeight = newHeight;
                }

                lineStyle.placeText(lineWidth, ascent, lineStyle.pendingHeight, 0);
                // The x offset adds leftOffset of the unused width to the layout's origin; the
                // final line below stores originX alone.
                spans.append((char) (lineStyle.originX + lineStyle.leftOffset(available - lineWidth)));
                lineStyle.advance(lineStyle.pendingHeight);
                available = lineStyle.widthFor(ascent);
                boolean fullWidth = available == maxWidth;
                int nextBreak = this.findLineBreakFrom(paragraph, index, spanEnd, available, fullWidth);
                // Clamping keeps breaks from moving backward, so a MIN_VALUE result gives an empty
                // span rather than a negative index.
                nextBreak = Math.max(spanEnd, nextBreak);
                spanStart = spanEnd;
                spanEnd = nextBreak;
                // A break past this run's end makes the remaining text the last line here. Its
                // width is capped at the current line width, and it is placed with zero pending
                // height.
                if (nextBreak > length) {
                    spans.append((char) spanStart);
                    spans.append((char) (this.text.length() - spanStart));
                    int lastWidth = font.measureWrapped(this.text, spanStart, this.text.length() - spanStart);
                    lastWidth = Math.min(lastWidth, lineStyle.widthFor(ascent));
                    lineStyle.placeText(lastWidth, ascent, 0, 0);
                    spans.append((char) lineStyle.originX);
                    this.lineSpans = new short[spans.length()];

                    for (int i = 0; i < this.lineSpans.length; ++i) {
                        this.lineSpans[i] = (short) spans.charAt(i);
                    }

                    this.setHeight(totalHeight);
                    // This is the break relative to the next run, or a value above that run's
                    // length when the rest fits.
                    return spanEnd - length;
                }
            } while (true);
        } else {
            // The whole run fits, so it takes its measured width, capped at maxWidth, and is
            // shifted right by the layout's originX.
            int runWidth = font.stringWidth(this.text);
            runWidth = Math.min(runWidth, maxWidth);
            lineStyle.placeText(runWidth, ascent, 0, 0);
            this.lineSpans = null;
            this.setX(this.xPos + lineStyle.originX);
            this.setWidth(runWidth);
            this.setHeight(ascent);
            return start - length;
        }
    }

    public TextRun(HtmlElement element, String text, boolean ready) {
        this.element = element;
        this.text = text;
        this.ready = ready;
        // A ready run that is the active child makes its element current at construction, as draw
        // and refresh also do.
        if (ready) {
            if (this.isActiveChild()) {
                element.makeCurrent();
            }
        }
    }
}
