/*
 * Wrapped text whose last line is drawn 2 pixels lower and followed by suffixText in the
 * suffixIcon painter, placed at that line's width as measured by the painter in use before the
 * switch, which is restored afterwards.
 */
package unnamed;

public final class SuffixedLabelItem extends WrappedText {
    private final TextPainter suffixIcon;
    private final String suffixText;

    public SuffixedLabelItem(WhatsNewScreen owner, int x, int y, int w, TextPainter font, String text, TextPainter icon, String suffix) {
        super(x, y, w, font, text);
        this.suffixIcon = icon;
        this.suffixText = suffix;
    }

    public final void drawLine(Painter g, String line, int x, int y) {
        if (line.equals(lines[lines.length - 1])) {
            super.drawLine(g, line, x, y + 2);
            TextPainter prev = g.getDelegate();
            g.setDelegate(suffixIcon);
            g.drawString(suffixText, x + prev.stringWidth(line), y);
            g.setDelegate(prev);
        } else {
            super.drawLine(g, line, x, y);
        }
    }
}
