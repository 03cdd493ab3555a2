/*
 * Draws a string as a block of lines inside a widget. reflow builds those lines and sets the
 * height from them: either one line, cut with "..." when ellipsis is on and it overflows the
 * width, or up to maxLines lines wrapped by FormBox.wrapWords. setText, setMaxLines, setEllipsis
 * and width changes in onSizeChanged call it. paint saves the painter's colour and font, lets
 * paintLines align each line, then restores them.
 */
package unnamed;

public class WrappedText extends Widget {
    /**
     * 1 keeps one line; Integer.MAX_VALUE means unlimited, and getHeight then returns it
     * unchanged.
     */
    private int maxLines;
    /**
     * Taken from the font in each constructor; assigning font later does not update it.
     */
    private int lineHeight;
    /**
     * Consulted only when maxLines is 1.
     */
    private boolean ellipsis;
    public int color = -16777216;

    public int alignment;
    public TextPainter font;
    public String text;
    public String[] lines;

    public String toString() {
        return super.toString();
    }

    /**
     * Sets the width, not the height, to the widest current line from measureLines.
     */
    public final void adjustHeight() {
        this.setWidth(this.measureLines());
    }

    public final void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        this.reflow();
    }

    public final void setEllipsis(boolean ellipsis) {
        this.ellipsis = ellipsis;
        this.reflow();
    }

    public final void paint(Painter g, int x, int y) {
        if (this.opaque) {
            g.setColor(0xFFFFFFFF);
            g.fillRect(x, y, this.width, this.height);
        }
        // drawLine changes both the colour and the font, so they are saved here and restored after
        // the lines are drawn.
        final int color = g.getColor();
        final TextPainter delegate = g.getDelegate();
        this.paintLines(g, x, y);
        g.setColor(color);
        g.setDelegate(delegate);
    }

    /**
     * The font style is set to this colour only for the draw and then restored to the value
     * getKind returned, so a shared TextPainter keeps its style.
     */
    public void drawLine(final Painter painter, final String line, final int x, final int y) {
        painter.setColor(this.color);
        painter.setDelegate(this.font);
        final int previousColor = this.font.getKind();
        this.font.setStyle(this.color);
        painter.drawString(line, x, y);
        this.font.setStyle(previousColor);
    }

    /**
     * setText always reflows here because the previous text is null, so the lines come from reflow
     * with padding 0.
     */
    public WrappedText(final int x, final int y, final int width, final TextPainter font, final String text, final boolean ellipsis) {
        super(x, y, width, font.getFontHeight());
        this.font = font;
        this.maxLines = 1;
        this.ellipsis = ellipsis;
        this.lineHeight = font.getFontHeight();
        this.setText(text);
    }

    /**
     * Only the width is fitted, to the smaller of the space and the widest raw line: 80 px
     * available and a 120 px line give 80, while a 50 px line gives 50.
     */
    public final void fitTo(final int availableWidth, final int availableHeight) {
        if (availableWidth != this.width) {
            this.setWidth(Math.min(availableWidth, this.getWidth()));
        }
    }

    public final void onSizeChanged(final int x, final int width) {
        // A one-line label without ellipsis does not depend on the width, so only multi-line or
        // ellipsised text is rewrapped.
        if (width != this.width && (this.maxLines > 1 || this.ellipsis)) {
            this.reflow();
        }
    }

    /**
     * A null text always reflows; an equal string skips the work.
     */
    public final void setText(final String text) {
        final String previous = this.text;
        this.text = text;
        if (text == null || !text.equals(previous)) {
            this.reflow();
        }
    }

    /**
     * Reports room for maxLines lines, not the lines actually present: 3 lines of a 12 px font
     * give 36. The unlimited case returns MAX_VALUE instead of multiplying, which would overflow.
     */
    public final int getHeight() {
        return (this.maxLines != Integer.MAX_VALUE) ? (this.maxLines * this.font.getFontHeight()) : Integer.MAX_VALUE;
    }

    public final int measureLines() {
        int widest = 0;
        for (int i = 0; i < this.lines.length; ++i) {
            // Element 0 of the measureChars result is taken as the line's width.
            final int measured = TextWrapper.measureChars(this.font, this.lines[i], null)[0];
            final int lineWidth = measured + 0;
            if (lineWidth > widest) {
                widest = lineWidth;
            }
        }
        return widest;
    }

    /**
     * Measures the raw text split at each newline and ignores wrapping, so for "ab\ncdef" it
     * returns the wider of "ab" and "cdef". A null text gives 0.
     */
    public final int getWidth() {
        if (this.text != null) {
            int start = 0;
            int max = 0;
            do {
                final int indexOf = this.text.indexOf("\n", start);
                int length;
                if (indexOf == -1) {
                    length = this.text.length() - start;
                }
                else {
                    length = indexOf - start;
                }
                max = Math.max(max, TextWrapper.measureChars(this.font, this.text.substring(start, start + length), null)[0]);
                if (indexOf == -1) {
                    break;
                }
                start = indexOf + 1;
            } while (true);
            return max;
        }
        return 0;
    }

    public void paintLines(final Painter painter, final int x, int y) {
        // A line whose top would be at or below the bottom edge is not drawn, so the height clips
        // the block.
        int bottom = y + this.height;
        for (int i = 0; i < this.lines.length && y < bottom; ++i, y += this.lineHeight) {
            int lineX;
            // When centred in a 100 px widget, a 40 px line starts at x + 30; right alignment
            // starts it at x + 60; any other value draws it at x.
            switch (this.alignment) {
                case 1: {
                    lineX = x + (this.width - 0 >> 1) - (this.font.stringWidth(this.lines[i]) >> 1);
                    break;
                }
                case 2: {
                    lineX = x + (this.width - 0) - this.font.stringWidth(this.lines[i]);
                    break;
                }
                default: {
                    lineX = x;
                    break;
                }
            }
            if (i == 0) {
                switch (this.alignment) {
                    case 0: {
                        this.drawLine(painter, this.lines[i], lineX + 0 + 0, y);
                        break;
                    }
                    default: {
                        this.drawLine(painter, this.lines[i], lineX + 0, y);
                        break;
                    }
                }
            }
            else {
                this.drawLine(painter, this.lines[i], lineX, y);
            }
        }
    }

    public final void reflow() {
        // A null text is laid out as an empty string.
        String shown = (this.text != null) ? this.text : "";
        if (this.maxLines == 1) {
            if (this.ellipsis) {
                // Example: width 100 and a 12 px "..." give a limit of 88. Prefixes are measured
                // from two characters up, and at the first prefix of i characters wider than 88, i
                // - 1 characters are kept and "..." is appended. If no prefix shorter than the
                // whole text exceeds the limit, the text is kept unchanged.
                final int available = this.width - 0;
                if (this.font.stringWidth(shown) > available) {
                    final int limit = available - this.font.stringWidth("...");
                    int i = 2;
                    while (i < shown.length()) {
                        if (this.font.substringWidth(shown, 0, i) > limit) {
                            shown = shown.substring(0, i - 1) + "...";
                            break;
                        }
                        ++i;
                    }
                }
            }
            this.lines = new String[] { shown };
        }
        else {
            // Multi-line text is wrapped to the full width and capped at maxLines lines.
            this.lines = FormBox.wrapWords(this.width - 0, this.maxLines, this.font, shown, 0, true);
        }
        // Padding counts twice: 3 lines of 12 px with padding 2 give 40.
        this.setHeight(this.lines.length * this.lineHeight + 2 * this.padding);
        this.invalidate();
    }

    /**
     * Has no position or size and keeps the text as one unwrapped line without reflowing; maxLines
     * is unlimited, so a later reflow wraps freely.
     */
    public WrappedText(final TextPainter font, final String text) {
        this.text = text;
        this.lines = new String[] { text };
        this.font = font;
        this.maxLines = Integer.MAX_VALUE;
        this.lineHeight = font.getFontHeight();
        this.alignment = 0;
    }

    /**
     * Sized to fit the text on one line; no reflow runs, so ellipsis stays off.
     */
    public WrappedText(final int x, final int y, final TextPainter font, final String text) {
        super(x, y, font.stringWidth(text), font.getFontHeight());
        this.text = text;
        this.lines = new String[] { text };
        this.font = font;
        this.maxLines = 1;
        this.lineHeight = font.getFontHeight();
        this.alignment = 0;
    }

    /**
     * Wraps at once with the font parameter, since the font field is assigned only afterwards; the
     * height is set without padding.
     */
    public WrappedText(final int x, final int y, final int width, final int maxLines, final TextPainter font, final String text) {
        super(x, y, width, 0);
        this.text = text;
        this.lines = FormBox.wrapWords(width, maxLines, font, text, 0, true);
        this.setHeight(this.lines.length * font.getFontHeight());
        this.font = font;
        this.maxLines = maxLines;
        this.lineHeight = font.getFontHeight();
        this.alignment = 0;
    }

    /**
     * Behaves like the previous constructor but with no line limit.
     */
    public WrappedText(final int x, final int y, final int width, final TextPainter font, final String text) {
        super(x, y, width, 0);
        this.text = text;
        this.lines = FormBox.wrapWords(width, Integer.MAX_VALUE, font, text, 0, true);
        this.setHeight(this.lines.length * font.getFontHeight());
        this.font = font;
        this.maxLines = Integer.MAX_VALUE;
        this.lineHeight = font.getFontHeight();
        this.alignment = 0;
    }

    /** Space kept around the text, in pixels. */
    private int padding;
    /** The text is drawn on a white background instead of what lies under it. */
    public boolean opaque;

    /** Wrapped over as many lines as the text needs, or kept to one line. */
    public final void setWrap(boolean wrap) {
        // Switching to one line makes ellipsis apply again; in either case setMaxLines runs
        // reflow.
        setMaxLines(wrap ? Integer.MAX_VALUE : 1);
    }

    /** Alignment of the lines: 0 left, 1 centered, 2 right. */
    public final void setAnchor(int alignment) {
        // Alignment only shifts lines when they are drawn, so a repaint is enough and no reflow is
        // needed.
        this.alignment = alignment;
        invalidate();
    }

    /** Adds padding above and below the text to the height. */
    public final void setPadding(int padding) {
        this.padding = padding;
        // Recomputes the height from the current lines without rewrapping them.
        setHeight(lines.length * lineHeight + 2 * padding);
    }

    /** Narrows (or widens) the text to width, e.g. to its widest line (measureLines). */
    public final void fitWidth(int width) {
        // This method does not rewrap the lines itself.
        setWidth(width);
    }

    public final int getPadding() {
        return padding;
    }
}
