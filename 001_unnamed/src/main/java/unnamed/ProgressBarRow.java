package unnamed;

///
/// ProgressBarRow
/// 
/// A progress bar in the form of a single line of text with a label, a filled
/// bar, and a value, used for displaying relative values
///
public final class ProgressBarRow extends Widget {
    //
    // Properties
    //

    // The label
    private String label;

    // The text after the bar
    private String value;

    // The widths of the label text and value text, and the Y offset from the
    // top of the widget of the label text, bar, and value text
    private int labelWidth;
    private int valueWidth;

    private int offsetY;

    // The fill percentage
    private int percent;

    // The font
    private FontRenderer font;

    //
    // Methods
    //

    // Paint the row at the given position
    public final void paint(GraphicsContext g, int x, int y) {
        g.setTextRenderer(font);

        // Get the bar's left edge and the top edge for all the text
        // blocks
        int barX = labelWidth + 4 + x + 4;
        y += offsetY;

        // Get the width of the bar
        int barWidth = width - labelWidth - valueWidth - 8 - 8;

        // If there's a label, then draw it
        if (label != null) {
            g.setColor(0xff000000);
            g.drawText(label, x + 4, y);
        }

        // Draw the bar background
        g.setColor(0xe7eef8);
        g.fillRect(barX, y, barWidth, font.getFontHeight());
        g.setColor(0x405dab);

        // Fill the bar according to the percentage
        g.fillRect(barX, y, barWidth * percent / 100, font.getFontHeight());

        // If there's a value, then draw it
        if (value != null) {
            g.setColor(0xff000000);
            // The value is right-aligned 4 pixels inside the row's right edge.
            g.drawText(value, width - valueWidth - 4 + x, y);
        }
    }

    /**
     * Constructor
     * @param newWidth the width of the row
     * @param newFont the font
     * @param newTopMargin the margin offset to the top of the text
     * @param newLabelWidth the width of the label
     * @param newValueWidth the width of the value
     * @param newLabel the initial label
     * @param newValue the initial value
     * @param newPercent the initial percent
     */
    public ProgressBarRow(int newWidth, FontRenderer newFont, int newTopMargin,
                                  int newLabelWidth, int newValueWidth, String newLabel,
                                  String newValue, int newPercent) {
        // The top margin is applied both above and below the text.
        super(0, 0, newWidth, newTopMargin + newFont.getFontHeight() + newTopMargin);

        if (newPercent < 0) {
            newPercent = 0;
        } else if (newPercent > 100) {
            newPercent = 100;
        }

        font = newFont;

        offsetY = newTopMargin;
        labelWidth = newLabelWidth;
        valueWidth = newValueWidth;

        label = newLabel;
        value = newValue;
        percent = newPercent;
    }
}
