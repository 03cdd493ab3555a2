/*
 * Draws a button-like list item: centered, wrapped text inside a bordered box with a vertical
 * gradient. Root and active, it uses the palette border, a blue gradient and white text; other
 * states use an inset border and pale fills. On a width change it rewraps to at most 6 lines,
 * shrinks to fit, and positions itself inside totalWidth from originX by alignment. layoutLocked
 * lets it ignore the callback caused by its own setHeight, setWidth or setX.
 */
package unnamed;

public final class ThemedLabel extends ListItemBase {
  private final int innerWidth;
  private static int[] palette;
  private static int[] reversedPalette;
  private static int[][] outerColors;
  private static int[][] middleColors;
  private static int[][] innerColors;
  private int originX;
  private int alignment;
  private int totalWidth;
  private int textColor = 0xff2a4568;
  private String[] lines;
  private boolean layoutLocked;
  public boolean active = true;

  public final boolean isActive() {
    return active;
  }

  public final int getAvailableWidth() {
    // 14 is 7 pixels of padding on each side, matching the text start x + 4 + 3.
    return width - 14;
  }

  public final int findHit(PointerEvent pointerEvent) {
    // -3 while the pointer is in its active state, else -1.
    return !pointerEvent.isActiveState() ? -1 : -3;
  }

  public final int findKeyHit(KeyPress keyPress) {
    if (!isRoot())
      return super.findKeyHit(keyPress);
    else
      switch (keyPress.targetCode) {
      // On the root, target code 7 is taken here as -3; other keys go to the base class.
      case 7:
        return -3;
      default:
        return super.findKeyHit(keyPress);
      }
  }

  public final void paint(GraphicsContext g, int x, int y) {
    boolean always = isRoot() && active;
    if (!always)
      BoxWidget.drawInsetBorder(g, x, y, width, height);
    else
      BoxWidget.drawPaletteBorder(g, x, y, width, height, outerColors, palette, middleColors, innerColors, reversedPalette);
    int g1, g2;
    if (active) {
      if (!isRoot()) {
        g1 = 0xfcfcfc;
        g2 = 0xeeeeee;
      } else {
        g1 = 0x7babe1;
        g2 = 0x25ec6;
      }
    } else {
      g1 = 0xffffffff;
      g2 = 0xffffffff;
    }
    int ym = y + 4;
    int ty = ym + 3;
    BoxWidget.drawVerticalGradient(g, g1, g2, x + 3, y + 3, width - 6, height - 6);
    FontRenderer f = font;
    int tx = x + 4 + 3;
    // White text when root and active, textColor when merely active, light grey when inactive.
    f.setStoredColor(!always ? (active ? textColor : 0xffc8c8c8) : 0xffffffff);
    for (int i = 0; i < lines.length; i++) {
      int ax = tx + (getAvailableWidth() - f.getStringWidth(lines[i])) / 2;
      f.drawStringTo(g, lines[i], ax, ty + i * f.getFontHeight());
    }
    if (isRoot()) {
      g.setColor(0xC0D7F1);
      g.fillRect(x + 3, y + 2, width - 6, 1);
    }
  }

  public final void onHorizontalChange(int oldWidth, int newWidth) {
    // A locked callback is consumed once: the flag is cleared and nothing is laid out.
    if (layoutLocked)
      layoutLocked = false;
    else {
      // A changed first argument versus x triggers realignment.
      if (oldWidth != x)
        layoutAlign();
      if (newWidth != width) {
        if (font.getStringWidth(text) <= getAvailableWidth())
          lines = new String[] { text };
        else
          lines = BoxWidget.wrapText(getAvailableWidth(), 6, font, text, 0, false);
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
          int w = font.getStringWidth(lines[i]);
          if (max < w)
            max = w;
        }
        // Set again before setWidth, since any callback that setHeight raises clears the flag.
        layoutLocked = true;
        // Example: 2 lines with a 12-pixel font give 24 + 8 + 6 = 38.
        setHeight(lines.length * font.getFontHeight() + 8 + 6);
        layoutLocked = true;
        setWidth(max + 14);
        layoutAlign();
      }
    }
  }

  public ThemedLabel(int x, int y, String text, FontRenderer font, int alignment, int totalWidth) {
    super(x, y, 0, 0, 0, 0, font);
    this.text = text;
    this.alignment = alignment;
    this.totalWidth = totalWidth;
    this.originX = x;
    this.innerWidth = totalWidth - 8;
    // Capped at totalWidth - 8: totalWidth 200 and text 50 wide give min(192, 64) = 64.
    setWidth(Math.min(innerWidth, this.font.getStringWidth(this.text) + 14));
  }

  private void layoutAlign() {
    // Locks first so the callback from setX does not start layout again.
    layoutLocked = true;
    switch (alignment) {
    case 0:
      setX(originX);
      break;
    case 1:
      // Example: totalWidth 200 and width 64 place it at originX + 68.
      setX(originX + (totalWidth - width) / 2);
      break;
    case 2:
      setX(originX + totalWidth - width);
      break;
    }
  }

  static {
    // colors
    palette = new int[] { 0xffb5d5f9, 0x425693, 0x25ec6 };
    reversedPalette = new int[] { 0x25ec6, 0x425693, 0xffb5d5f9 };
    outerColors = new int[][] { { 0xffffff, palette[0], palette[0] }, { palette[0], palette[0], palette[1] },
        { palette[0], palette[1], palette[2] } };
    middleColors = new int[][] { { palette[0], palette[0] }, { palette[1], palette[1] }, { palette[2], palette[2] } };
    innerColors = new int[][] { { reversedPalette[2], reversedPalette[1], reversedPalette[0] },
        { reversedPalette[2], reversedPalette[2], reversedPalette[1] }, { 0xffffff, reversedPalette[2], reversedPalette[2] } };
  }
}
