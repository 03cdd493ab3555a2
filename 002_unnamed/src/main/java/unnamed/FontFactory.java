package unnamed;

/**
 * Makes fonts: size code 1 (small) to 3 (large), bold, underlined, and a color that is applied
 * when useColor is set.
 */
public interface FontFactory {
    TextPainter createFont(int size, boolean bold, boolean underlined, int color, boolean useColor);
}
