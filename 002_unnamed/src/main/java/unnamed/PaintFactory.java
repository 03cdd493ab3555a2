package unnamed;

/**
 * The app's text styles, all made by the app's font factory. A scaled style is drawn one size up
 * on touch screens.
 */
public final class PaintFactory {
    private static final int BLACK = -16777216;
    private static final int MUTED = -11842741;
    private static final int LIGHT = -3618616;

    public static TextPainter blackPaint(final boolean scaled) {
        return createFont(scaled, false, BLACK);
    }

    public static TextPainter blackBoldPaint(final boolean scaled) {
        return createFont(scaled, true, BLACK);
    }

    public static TextPainter boldPaint(final boolean scaled) {
        return createFont(scaled, true, BLACK);
    }

    public static TextPainter mutedPaint(final boolean scaled) {
        return createFont(scaled, false, MUTED);
    }

    public static TextPainter mutedBoldPaint(final boolean scaled) {
        return createFont(scaled, true, MUTED);
    }

    public static TextPainter lightPaint(final boolean scaled) {
        return createFont(scaled, false, LIGHT);
    }

    public static TextPainter smallPaint() {
        return createFont(1, false, BLACK);
    }

    public static TextPainter smallBoldPaint() {
        return createFont(1, true, BLACK);
    }

    /** A font one size up on touch screens when scaled, in the given weight and color. */
    public static TextPainter createFont(final boolean scaled, final boolean bold, final int color) {
        return createFont(scaled && AppConfig.isTouchScreen() ? 2 : 1, bold, color);
    }

    /** A font of the given size code (1 small, 2 medium, 3 large), weight and color. */
    public static TextPainter createFont(final int size, final boolean bold, final int color) {
        return AppConfig.getInstance().getFontFactory().createFont(size, bold, false, color, true);
    }
}
