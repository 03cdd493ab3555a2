/*
 * Lays text out into lines and draws them aligned left, center or right. relayout builds the lines
 * from text, width, maxLines and truncate. The result is either one line, shortened with "..."
 * when truncating, or lines wrapped by HtmlBox.splitLines; the height is then set to one
 * lineHeight per line. setText, setMaxLines and setTruncate trigger relayout, as does
 * onLayoutChange when the width changes. drawLines walks the lines and calls the overridable
 * drawLine for each one.
 */
package unnamed;

public class TextWidget extends Widget {
    
    public CanvasFont   font;
    
    public int     align;
    
    public String  text;
    
    public String[] lines;
    
    public int color = 0xFF000000;
    
    /**
     * 1 means a single line; Integer.MAX_VALUE means no limit.
     */
    private int maxLines;
    
    /**
     * Vertical step between drawn lines, equal to the font ascent.
     */
    private int lineHeight;
    
    private boolean truncate;
    
    public String toString() {
        return super.toString();
    }
    
    /**
     * Resizes the widget to its widest laid-out line.
     */
    public final void fitWidth() {
        this.setWidth(this.getTextWidth());
    }
    
    public final void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        this.relayout();
    }
    
    public final void setTruncate(boolean truncate) {
        this.truncate = truncate;
        this.relayout();
    }
    
    public final void draw(GraphicsCanvas g, int x, int y) {
        // Saved and restored because drawLine changes the canvas color and font.
        int color = g.getColor();
        CanvasFont font = g.getCurrentFont();
        this.drawLines(g, x, y);
        g.setGraphicsColor(color);
        g.setFont(font);
    }
    
    public void drawLine(GraphicsCanvas g, String line, int x, int y) {
        g.setGraphicsColor(this.color);
        g.setFont(this.font);
        int lineHeight = this.font.getLineHeight();
        this.font.setColor(this.color);
        g.drawText(line, x, y);
        this.font.setColor(lineHeight);
    }
    
    public TextWidget(int x, int y, int width, CanvasFont font, String text, boolean truncate) {
        super(x, y, width, font.getAscent());
        this.font = font;
        this.maxLines = 1;
        this.truncate = truncate;
        this.lineHeight = font.getAscent();
        this.setText(text);
    }
    
    public final void onScroll(int x, int width) {
        if(x != this.width) {
            this.setWidth(Math.min(x, this.getWidth()));
        }
    }
    
    /**
     * Only wrapped or truncated text depends on the width, so a single untruncated line is not
     * rebuilt.
     */
    public final void onLayoutChange(int x, int width) {
        if(width != this.width && (this.maxLines > 1 || this.truncate)) {
            this.relayout();
        }
    }
    
    public final void setText(String value) {
        String text = this.text;
        this.text = value;
        // A null value always triggers relayout, and equal text skips it. Because text is still
        // null when the truncate constructor calls here, that first call always lays out.
        if(value == null || !value.equals(text)) {
            this.relayout();
        }
    }
    
    public final int getHeight() {
        // Derived from maxLines, not from the lines built: maxLines 3 with ascent 10 gives 30. An
        // unbounded widget reports Integer.MAX_VALUE instead of multiplying.
        return this.maxLines != Integer.MAX_VALUE ? this.maxLines * this.font.getAscent() : Integer.MAX_VALUE;
    }
    
    public final int getTextWidth() {
        int width = 0;
        for(int i = 0; i < this.lines.length; ++i) {
            // Uses the first value measureChars returns as the line's width.
            int w = TextUtil.measureChars(this.font, this.lines[i], null)[0] + 0;
            if(w > width) {
                width = w;
            }
        }
        return width;
    }
    
    /**
     * Widest line of the raw text split at each newline, ignoring wrapping: "ab\ncdef" measures
     * "ab" and "cdef". A trailing newline adds an empty segment, and null text gives 0.
     */
    public final int getWidth() {
        if(this.text != null) {
            int pos = 0;
            int max = 0;
            while(true) {
                int n = this.text.indexOf("\n", pos);
                int length;
                if(n == -1) {
                    length = this.text.length() - pos;
                } else {
                    length = n - pos;
                }
                int w = TextUtil.measureChars(this.font, this.text.substring(pos, pos + length), null)[0];
                max = Math.max(max, w);
                if(n == -1) {
                    break;
                }
                pos = n + 1;
            }
            return max;
        }
        return 0;
    }
    
    public void drawLines(GraphicsCanvas g, int x, int y) {
        int height = y + this.height;
        int i = 0;
        // Stops after the last line, or once y reaches the widget's bottom edge, so lines beyond
        // the height are not drawn.
        while(i < this.lines.length && y < height) {
            int xPos;
            switch(this.align) {
                case 0:
                    xPos = x;
                    break;
                case 1:
                    // Width 100 and a 40-pixel line give x + 50 - 20 = x + 30 when centered, and x
                    // + 60 when right-aligned.
                    xPos = x + ( ( this.width - 0 ) >> 1 ) - ( this.font.stringWidth( this.lines[i] ) >> 1 );
                    break;
                case 2:
                    xPos = x + ( this.width - 0 ) - this.font.stringWidth(this.lines[i]);
                    break;
                default:
                    xPos = x;
                    break;
            }
            if(i == 0) {
                switch(this.align) {
                    case 1:
                        ++i;
                        this.drawLine(g, this.lines[i - 1], xPos + 0, y);
                        break;
                    default:
                        ++i;
                        this.drawLine(g, this.lines[i - 1], xPos + 0, y);
                        break;
                }
            } else {
                ++i;
                this.drawLine(g, this.lines[i - 1], xPos, y);
            }
            y += this.lineHeight;
        }
    }
    
    public final void relayout() {
        String text = this.text != null ? this.text : "";
        if( this.maxLines == 1 ) {
            if( this.truncate ) {
                CanvasFont font = this.font;
                String suffix = "...";
                int maxWidth = this.width - 0;
                int suffixWidth = font.stringWidth(suffix);
                if(font.stringWidth(text) > maxWidth) {
                    // Finds the first prefix, starting at length 2, that is wider than the width
                    // left after "...", then keeps one character less. Width 60 and a 9-pixel
                    // suffix leave 51; if the first 8 characters measure 52, 7 characters plus
                    // "..." remain. If no prefix exceeds the limit, the text is kept whole.
                    int end = maxWidth -= suffixWidth;
                    for(int i = 2; i < text.length(); ++i) {
                        if (font.measureWrapped(text, 0, i) > end) {
                            text = text.substring(0, i - 1) + "...";
                            break;
                        }
                    }
                }
            }
            this.lines = new String[] { text };
        } else {
            // Wrapped lines are capped at maxLines.
            this.lines = HtmlBox.splitLines(this.width - 0, this.maxLines, this.font, text, 0, true);
        }
        // Height is one lineHeight per built line: three lines with ascent 12 give 36.
        this.setHeight(this.lines.length * this.lineHeight);
        this.cacheBounds();
    }
    
    /**
     * Has no position or width: the text is one unsplit line and the line count is unbounded.
     */
    public TextWidget(CanvasFont font, String text) {
        this.text = text;
        this.lines = new String[] { text };
        this.font = font;
        this.maxLines = Integer.MAX_VALUE;
        this.lineHeight = font.getAscent();
        this.align = 0;
    }
    
    public TextWidget(int x, int y, CanvasFont font, String text) {
        // Width is the text's own width, and the text is not split, even at newlines.
        super(x, y, font.stringWidth(text), font.getAscent());
        this.text = text;
        this.lines = new String[] { text };
        this.font = font;
        this.maxLines = 1;
        this.lineHeight = font.getAscent();
        this.align = 0;
    }
    
    public TextWidget(int x, int y, int width, int maxLines, CanvasFont font, String text) {
        super(x, y, width, 0);
        this.text = text;
        // Wraps at once to the given width, up to maxLines, and sets the height from the lines
        // produced.
        this.lines = HtmlBox.splitLines(width, maxLines, font, text, 0, true);
        this.setHeight(this.lines.length * font.getAscent());
        this.font = font;
        this.maxLines = maxLines;
        this.lineHeight = font.getAscent();
        this.align = 0;
    }
    
    public TextWidget(int x, int y, int width, CanvasFont font, String text) {
        super(x, y, width, 0);
        this.text = text;
        // Wraps at once with no line limit and sets the height from the lines produced.
        this.lines = HtmlBox.splitLines(width, Integer.MAX_VALUE, font, text, 0, true);
        this.setHeight(this.lines.length * font.getAscent());
        this.font = font;
        this.maxLines = Integer.MAX_VALUE;
        this.lineHeight = font.getAscent();
        this.align = 0;
    }
}
