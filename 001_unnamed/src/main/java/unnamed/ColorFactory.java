/*
 * Builds font renderers in a few fixed ARGB colors. Each named style calls createStyle or
 * createSizedStyle, which asks the shared LocationReporter's font factory for a renderer with the
 * given scale, bold flag and color. The scale for big text is fixed once, when the class loads.
 */
package unnamed;

public final class ColorFactory {
  /**
   * Set once in the static block: 2 if LocationReporter.isAllowed() was true at class load, else
   * 1. Later changes to that check are not seen.
   */
  private static final int textSizeScale;
  
  static {
    // Scale used for big text.
    textSizeScale = LocationReporter.isAllowed() ? 2 : 1;
  }
  
  public static FontRenderer createLightStyle(boolean big) {
    return ColorFactory.createStyle(big, false, 0xffc8c8c8);
  }

  public static FontRenderer createDarkStyle(boolean big) {
    return ColorFactory.createStyle(big, false, 0xff4b4b4b);
  }

  public static FontRenderer createBoldDarkStyle(boolean big) {
    return ColorFactory.createStyle(big, true, 0xff4b4b4b);
  }

  public static FontRenderer createBoldBlackStyle(boolean big) {
    return ColorFactory.createStyle(big, true, 0xff000000);
  }

  public static FontRenderer createBodyStyle(boolean big) {
    return ColorFactory.createStyle(big, false, 0xff000000);
  }

  public static FontRenderer createBoldStyle() {
    return ColorFactory.createStyle(false, true, 0xff000000);
  }

  public static FontRenderer createTitleStyle() {
    // The title uses a fixed scale of 2, not textSizeScale, so its size does not depend on
    // isAllowed.
    return ColorFactory.createSizedStyle(2, true, 0xff000000);
  }

  public static FontRenderer createHeadingStyle() {
    return ColorFactory.createSizedStyle(2, false, 0xff000000);
  }

  public static FontRenderer createStyle(boolean big, boolean bold, int color) {
    // For example, big true with textSizeScale 2 gives scale 2, while big false always gives scale
    // 1.
    return createSizedStyle(big ? textSizeScale : 1, bold, color);
  }
  
  public static FontRenderer createSizedStyle(int scale, boolean bold, int color) {
    return LocationReporter.getInstance().getFontFactory()
        .createFontRenderer(scale, bold, false, color, true);
  }
}
