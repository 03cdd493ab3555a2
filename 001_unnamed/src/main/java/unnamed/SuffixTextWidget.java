/*
 * A text label that draws a suffix string after its last wrapped line, in a separate font. That
 * line's text is shifted down 2 pixels while the suffix stays at the original y. The caller's font
 * is restored once the suffix is drawn.
 */
package unnamed;

public final class SuffixTextWidget extends TextLabel
{
    private final FontRenderer suffixFont;
    private final String suffix;
    
    public SuffixTextWidget(final WhatsNewScreen whatsNewScreen, final int startX, final int startY, final int totalWidth, final FontRenderer font, final String text, final FontRenderer suffixFont, final String suffix) {
        super(startX, startY, totalWidth, font, text);
        this.suffixFont = suffixFont;
        this.suffix = suffix;
    }
    
    public final void drawLine(final GraphicsContext graphics, final String line, final int lineX, final int lineY) {
        if (line.equals(this.lines[this.lines.length - 1])) {
            super.drawLine(graphics, line, lineX, lineY + 2);
            final FontRenderer textRenderer = graphics.getTextRenderer();
            graphics.setTextRenderer(this.suffixFont);
            // The suffix starts where the line ends, measured with the font in use before
            // switching. A 60-pixel line at lineX 4 puts the suffix at 64.
            graphics.drawText(this.suffix, lineX + textRenderer.getStringWidth(line), lineY);
            graphics.setTextRenderer(textRenderer);
        }
        else {
            super.drawLine(graphics, line, lineX, lineY);
        }
    }
}
