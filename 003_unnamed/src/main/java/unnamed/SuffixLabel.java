/*
 * Wrapped text label that draws an extra suffix string, in its own font, after the last line.
 */
package unnamed;

public final class SuffixLabel extends TextWidget {
  
  private final CanvasFont suffixFont;
  private final String suffix;
  
  public SuffixLabel(WhatsNewScreen screen, int x, int y, int width, CanvasFont font, String text, CanvasFont suffixFont, String suffix) {
    super(x, y, width, font, text);
    this.suffixFont = suffixFont;
    this.suffix = suffix;
  }

  /**
   * Any line whose text equals the last line is drawn 2 pixels lower. The suffix is then drawn at
   * the original y, just past that line as measured in the font super.drawLine left set. The
   * canvas font is restored afterwards.
   */
  public final void drawLine(GraphicsCanvas canvas, String line, int x, int y) {
    String[] linesCopy = this.lines;
    if (line.equals(linesCopy[linesCopy.length - 1])) {
      super.drawLine(canvas, line, x, y + 2);
      CanvasFont currentFont = canvas.getCurrentFont();
      canvas.setFont(this.suffixFont);
      canvas.drawText(this.suffix, x + currentFont.stringWidth(line), y);
      canvas.setFont(currentFont);
    } else {
      super.drawLine(canvas, line, x, y);
    }
  }
}
