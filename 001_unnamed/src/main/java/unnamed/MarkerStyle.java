package unnamed;

/**
 * How a list panel draws the markers of its items: the marker kind (see UIHelper marker sizes)
 * and the colour of the selected marker.
 */
public final class MarkerStyle {

    private static MarkerStyle defaultStyle;

    public final byte markerKind;
    public final int selectedColor;

    public MarkerStyle(byte markerKind, int selectedColor) {
        this.markerKind = markerKind;
        this.selectedColor = selectedColor;
    }

    /** Kind 3 markers with the highlight colour of HighlightItem. */
    public static MarkerStyle getDefault() {
        if (defaultStyle == null) {
            defaultStyle = new MarkerStyle((byte) 3, HighlightItem.getFillColor());
        }
        return defaultStyle;
    }
}
