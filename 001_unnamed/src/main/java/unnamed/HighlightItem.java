package unnamed;

/**
 * Colours of a highlighted list row: the text colour and the background fill, set once at
 * startup and read by the rows that draw a highlight.
 */
public final class HighlightItem {

    private static int textColor = -1;
    private static int fillColor = -4860423;

    public static void setColors(int text, int fill) {
        textColor = text;
        fillColor = fill;
    }

    public static int getTextColor() {
        return textColor;
    }

    public static int getFillColor() {
        return fillColor;
    }
}
