package unnamed;

/**
 * The direction glyph (0 to 7, north first, clockwise) of the street-view pointer for a heading
 * in 1/65536 turns, remembered for the heading asked last until the session ends.
 */
public final class PointerCache {

    private static int lastAngle = -1;
    private static int lastDirection;

    private PointerCache() {
    }

    public static synchronized int getPointerColor(int angle) {
        if (angle != lastAngle) {
            lastAngle = angle;
            // Each glyph covers an eighth of a turn centred on its direction.
            lastDirection = ((angle & 0xffff) + 0x1000 >> 13) & 7;
        }
        return lastDirection;
    }

    public static synchronized void clearSession() {
        lastAngle = -1;
        lastDirection = 0;
    }
}
