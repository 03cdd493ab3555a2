/*
 * Creates CanvasFonts through the platform from a scale, a bold flag and a colour; each named
 * helper fixes the bold flag and colour, and the heading helpers also fix the scale at 2.
 */
package unnamed;

public final class StyleFactory {
    /**
     * 2 on devices with soft keys, else 1; read once when the class loads.
     */
    private static final int densityScale = LocationReporter.hasSoftKeys() ? 2 : 1;

    public static CanvasFont lightStyle(boolean isPrimary) {
        return createStyle(isPrimary, false, -3618616);
    }

    public static CanvasFont darkStyle(boolean isPrimary) {
        return createStyle(isPrimary, false, -11842741);
    }

    public static CanvasFont boldDarkStyle(boolean isPrimary) {
        return createStyle(isPrimary, true, -11842741);
    }

    public static CanvasFont boldBlackStyle(boolean isPrimary) {
        return createStyle(isPrimary, true, -16777216);
    }

    public static CanvasFont blackStyle(boolean isPrimary) {
        return createStyle(isPrimary, false, -16777216);
    }

    public static CanvasFont boldStyle() {
        return createStyle(false, true, -16777216);
    }

    public static CanvasFont boldHeadingStyle() {
        return createStyleFull(2, true, -16777216);
    }

    public static CanvasFont headingStyleFlat() {
        return createStyleFull(2, false, -16777216);
    }

    public static CanvasFont createStyle(boolean scaled, boolean bold, int color) {
        // Scaled styles use densityScale, unscaled ones use 1.
        return createStyleFull(scaled ? densityScale : 1, bold, color);
    }

    public static CanvasFont createStyleFull(int scale, boolean bold, int color) {
        return LocationReporter.getInstance().getPlatform().createFont(scale, bold, false, color, true);
    }
}
