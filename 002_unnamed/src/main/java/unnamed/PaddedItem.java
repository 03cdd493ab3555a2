/*
 * Abstract widget holding text and left and right margins. The usable text width is the widget
 * width minus both margins and 2, and subclasses react to margin changes through onTextChanged.
 */
package unnamed;

public abstract class PaddedItem extends Widget {

    public final TextPainter icons;
    public String text;
    public int leftMargin;
    public int rightMargin;

    /**
     * Fires the hook only on a real change, so setting the same margin again costs nothing.
     */
    public final void setLeftMargin(int margin) {
        if (leftMargin != margin) {
            leftMargin = margin;
            onTextChanged(text);
        }
    }

    public static int getDefaultPadding() {
        return AppConfig.isTablet() ? 8 : 2;
    }

    public void onTextChanged(String s) {
    }

    public int getAvailableWidth() {
        // Example: width 100 with margins 8 and 8 gives 82.
        return width - leftMargin - rightMargin - 2;
    }

    public String getText() {
        return text;
    }

    public int getHeightFor(int height) {
        // The argument is ignored and the available width is returned.
        return getAvailableWidth();
    }

    public PaddedItem(int x0, int y0, int w, int h, int leftmargin, int rightmargin, TextPainter painter) {
        super(x0, y0, w, h);
        icons = painter;
        leftMargin = leftmargin;
        rightMargin = rightmargin;
    }
}
