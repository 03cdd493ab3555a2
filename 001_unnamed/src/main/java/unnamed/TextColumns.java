package unnamed;

///
/// TextColumns
/// 
/// A Widget that lays out text as successive columns within a single line,
/// wrapping to the next line if the columns don't fit within a single row
///
public final class TextColumns extends WidgetGroup {
    //
    // Properties
    //

    // The fonts for each column
    private FontRenderer[] fonts;

    // The text for each column, where the text consists of multiple lines if
    // it is too long to fit
    private String[] texts;

    //
    // Methods
    //
    
    /**
     * Handle a reshape event by laying out the text for the new width
     * @param deltaHeight the height value
     * @param deltaWidth the width value to compare with the current width
     */
    public final void onSizeChanged(int deltaHeight, int deltaWidth) {
        // Relayout the text for the new width
        if (deltaWidth != width) {
            layoutText();
        }
    }

    /**
     * Arrange the text into columns
     */
    private void layoutText() {
        // Every column wraps against the full widget width; x tells wrapText how much of the
        // current line is already used.
        int remaining = width;
        clear();

        // Bail if no text
        if (texts == null) {
            // Null text leaves no children and zero height.
            setHeight(0);
            return;
        }
 
        // Get the maximum height and ascent
        int maxHeight = 0;
        int maxAscent = 0;
        int i = 0;
        int j;
        // Heights and ascents come from every font, so all lines share one pitch. fonts needs at
        // least one entry per text.
        for (j = 0; j < fonts.length; j++) {
            maxHeight = Math.max(maxHeight, fonts[j].getFontHeight());
            maxAscent = Math.max(maxAscent, fonts[j].getFontAscent());
        }

        // row is the child index of the first label in the current row, or -1 until one exists.
        // rowLength counts the labels added so far, which is also the next child's index.
        int row = -1;
        int rowLength = 0;
        int x = 0;
        int y = 0;
        int nextX = 0;

        // Iterate through each column, adding strings that wrap to the
        // widget width
        while (i < texts.length) {
            String[] lines =
                BoxWidget.wrapText(remaining, Integer.MAX_VALUE, fonts[i],
                                      texts[i], x, true);

            // Add each line in the column
            for (int ln = 0; ln < lines.length; ln++) {
                // The lines are always spaced according to the maximum
                // height and aligned on the maximum ascent
                int labelY = y + ln * maxHeight + maxAscent - fonts[i].getFontAscent();

                TextLabel label = new TextLabel(x, labelY, fonts[i], lines[ln]);
                add(label);

                // A label at the left edge starts a new row, so align the
                // previous row
                if (x == 0) {
                    if (row != -1) {
                        alignRow(row, rowLength - 1);
                        row = rowLength;
                    } else {
                        row = rowLength;
                    }
                }

                rowLength++;

                // The next label follows this one with padding
                if (ln == 0) {
                    // Only the first line continues at x. Wrapped lines start at 0, so the next
                    // column follows the last line. For example, x 50 and width 30 give nextX 84.
                    nextX = x + label.width + 4;
                } else {
                    nextX = label.width + 4;
                }
                x = 0;
            }
            x = nextX;
            i++;

            // Move down by the extra lines in this column
            y += (lines.length - 1) * maxHeight;
        }

        // Align the last row and update the size
        alignRow(row, rowLength - 1);
        // y is the top of the last row, so one more line height gives the total.
        setHeight(y + maxHeight);
    }

    /// Adjust the X-coordinate of all the widgets in a row starting at
    /// startIndex and ending at endIndex inclusive
    private void alignRow(int startIndex, int endIndex) {
        // Adjust the x position for centered alignment
        int widthAdjust = 0;
        Widget lastColumn = getChild(endIndex);
        switch (0) {
          // Case 1 centers the row and case 2 right-aligns it, both measured from the right edge
          // of the row's last child.
          case 1:
            widthAdjust = (width - lastColumn.x - lastColumn.width) / 2;
            break;

          case 2:
            widthAdjust = width - lastColumn.x - lastColumn.width;
            break;
        }

        // Adjust the x position for all columns in the row if there is any
        // adjustment
        if (widthAdjust != 0) {
            for (int i = startIndex; i <= endIndex; i++) {
                Widget column = getChild(i);
                column.setX(column.x + widthAdjust);
            }
        }
    }

    /**
     * Constructor
     * @param newX the X location
     * @param newY the Y location
     * @param newWidth the width
     * @param newFonts the fonts for each column
     * @param newTexts the text for each column
     */
    public TextColumns(int newX, int newY, int newWidth,
                       FontRenderer[] newFonts, String[] newTexts) {
        // Height starts at 0 until layoutText sets it.
        super(newX, newY, newWidth, 0);

        fonts = newFonts;
        texts = newTexts;

        layoutText();
    }
}
