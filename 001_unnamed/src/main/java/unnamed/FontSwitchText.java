package unnamed;

///
/// FontSwitchText
/// 
/// Wrapped text that adjusts its height depending upon the size of the font
/// of each line in a multi-line string
///
public class FontSwitchText  extends WrappedTextWidget {
    //
    // Methods
    //
    
    /**
     * Update the height, then invalidate
     * @param compress whether to use the per-line fonts
     */
    public final void invalidate(boolean compress) {
        // Update the height when either this or a child invalidates
        updateHeight(compress);
        // The height is updated first so that the invalidation sees the new size.
        super.invalidate(compress);
    }
    
    /**
     * Constructor
     * @param newX the X location
     * @param newY the Y location
     * @param newWidth the initial width
     * @param newHeight the initial height
     * @param newWrapWidth the width at which to break the text
     * @param newFont the font
     * @param newText the text
     * @param newAlignment the text alignment
     * @param newXMargin the x margin
     * @param newYMargin the y margin
     * @param newLineFonts the fonts of the lines of the text
     * @param newInactiveImage the image to use when disabled
     */
    public FontSwitchText(int newX, int newY, int newWidth, int newHeight,
                          int newWrapWidth, FontRenderer newFont, String newText,
                          Alignment newAlignment, int newXMargin,
                          int newYMargin, FontRenderer[] newLineFonts,
                          ImageWrapper newInactiveImage) {
        super(newX, newY, newWidth, newHeight, newWrapWidth, newFont, newText,
              false, newAlignment, newXMargin, newYMargin, newLineFonts,
              newInactiveImage);
        // The initial height uses each line's own font.
        updateHeight(true);
    }

    /**
     * Constructor using the same margin for both directions
     */
    public FontSwitchText(int newX, int newY, int newWidth, int newHeight,
                          int newWrapWidth, FontRenderer newFont, String newText,
                          Alignment newAlignment, int newMargin,
                          FontRenderer[] newLineFonts,
                          ImageWrapper newInactiveImage) {
        this(newX, newY, newWidth, newHeight, newWrapWidth, newFont, newText,
             newAlignment, newMargin, newMargin, newLineFonts,
             newInactiveImage);
    }

    public final FontRenderer getLineFont(int line, boolean large) {
        FontRenderer lineFont;

        // In the large font case, use the line font if it's there, or the
        // default font otherwise
        if (large) {
            // Lines beyond the per-line font array fall back to the default font.
            lineFont = (line < colorOverrides.length ? colorOverrides[line] : font);
        } else {
            // In the small font case, only return the inherited font for as
            // many lines as will fit, or nothing otherwise
            lineFont = (line <= wrapWidth ? super.getLineFont(line, large) : null);
        }
        return lineFont;
    }

    /**
     * Recompute the height from the fonts of the lines
     * @param updateAll
     *                 whether to use each line's own font
     */
    public final void updateHeight(boolean updateAll) {
        // Determine the height based on whether it's large or small
        int requestHeight = 2 * ListItemBase.getDefaultPad();
        if (updateAll) {
            for (int i = 0; i < rawText.length; i++) {
                requestHeight += getLineFont(i, updateAll).getFontHeight();
            }
        } else {
            // For example, a default font 14 high with wrapWidth 2 adds 42 to the pads.
            requestHeight += font.getFontHeight() * (wrapWidth + 1);
        }
        setHeight(requestHeight);
    }
}
