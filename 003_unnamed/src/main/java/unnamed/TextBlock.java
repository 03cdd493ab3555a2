/*
 * Lays out a sequence of text runs, each with its own font, as flowing TextWidget lines within the
 * block width. Each run continues on the current row after the previous run's last line plus a
 * 4-pixel gap, and wraps onto further lines. All rows share a pitch of the largest ascent, and
 * baselines line up using the largest descent. Layout runs again when the width changes.
 */
package unnamed;

public final class TextBlock extends ContainerWidget {

    private String[] texts;
    private CanvasFont[] fonts;

    public final void onLayoutChange(int newWidth, int oldWidth) {
        // Rebuilds only when the stored width differs from oldWidth.
        if (oldWidth != width) {
            layout();
        }
    }

    private void layout() {
        int width = this.width;
        removeAllChildren();
        if (texts != null) {
            int maxDescent = 0;
            int maxAscent = 0;
            for (int i = 0; i < fonts.length; i++) {
                maxAscent = Math.max(maxAscent, fonts[i].getAscent());
                maxDescent = Math.max(maxDescent, fonts[i].getDescent());
            }
            int lineY = 0;
            int first = -1;
            int last = 0;
            int nextX = 0;
            int lineX = 0;
            for (int i = 0; i < texts.length; i++) {
                CanvasFont font = fonts[i];
                String[] permutations = HtmlBox.splitLines(width, 0x7FFFFFFF, font, texts[i], lineX, true);
                for (int j = 0; j < permutations.length; j++) {
                    // Moves fonts with a smaller descent down so that baselines match; descents of
                    // 4 and 2 put the second font 2 pixels lower.
                    int yPos = lineY + j * maxAscent + maxDescent - font.getDescent();
                    Widget line = new TextWidget(lineX, yPos, font, permutations[j]);
                    appendChild(line);
                    // a line starting at the left edge closes the previous row
                    if (lineX == 0) {
                        if (first != -1) {
                            alignLines(first, last - 1);
                            first = last;
                        } else {
                            first = last;
                        }
                    }
                    last++;
                    // A run's first line starts at lineX, so its end is lineX plus its width;
                    // wrapped lines start at 0.
                    nextX = (j != 0 ? line.width : lineX + line.width) + 4;
                    lineX = 0;
                }
                lineX = nextX;
                // Stays on the run's last row, so the next run continues there.
                lineY += (permutations.length - 1) * maxAscent;
            }
            alignLines(first, last - 1);
            // Adds one more ascent so the height covers the last row.
            setHeight(lineY + maxAscent);
        } else {
            setHeight(0);
        }
    }
    private void alignLines(int start, int end) {
        int xOffset = 0;
        final Widget line = getChild(end);
        switch (0) {
            case 1:
                xOffset = (width - line.xPos - line.width) / 2;
                break;
            case 2:
                xOffset = width - line.xPos - line.width;
                break;
        }
        if (xOffset != 0) {
            while (start <= end) {
                Widget xf = getChild(start);
                xf.setX(xf.xPos + xOffset);
                start++;
            }
        }
        return;
    }

    public TextBlock(int x, int y, int width, CanvasFont[] fonts, String[] texts) {
        super(x, y, width, 0);
        this.fonts = fonts;
        this.texts = texts;
        layout();
    }
}
