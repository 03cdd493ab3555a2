/*
 * Shows text in a widget as one or more lines in a given font, color and alignment. updateLines
 * rebuilds the lines array from text, width, maxLines and ellipsized and sets the height to the
 * number of lines times the line height. Setters and width changes call it, and drawLines paints
 * the lines, clipped to the widget's height.
 */
package unnamed;

public class TextLabel extends Widget {
  /**
   * 1 means a single line, with optional ellipsis; Integer.MAX_VALUE means no limit.
   */
  private int maxLines;
  private int lineHeight;
  private boolean ellipsized;
  public FontRenderer font;
  public String text;
  public String[] lines;
  public int color = 0xff000000;
  /**
   * 0 left, 1 centered, 2 right, as used in drawLines.
   */
  public int alignment;
  /** A selectable label takes the focus like an active widget. */
  public boolean selectable;

  public boolean isActive() {
    return selectable;
  }

  public String toString() {
    return super.toString();
  }

  public final void fitWidth() {
    setWidth(getMaxLineWidth());
  }

  public final void setMaxLines(int v) {
    maxLines = v;
    updateLines();
  }

  public final void setEllipsized(boolean v) {
    ellipsized = v;
    updateLines();
  }

  public final void paint(GraphicsContext g, int x, int y) {
    // Saves and restores the context's color and renderer so drawing the label leaves them
    // unchanged.
    int c = g.getColor();
    FontRenderer f = g.getTextRenderer();
    drawLines(g, x, y);
    g.setColor(c);
    g.setTextRenderer(f);
  }

  public void drawLine(GraphicsContext g, String text, int x, int y) {
    g.setColor(color);
    g.setTextRenderer(font);
    // The font's stored color is set only for this one draw and then restored, so the shared FontRenderer
    // keeps its previous color.
    int prev = font.getStoredColor();
    font.setStoredColor(color);
    g.drawText(text, x, y);
    font.setStoredColor(prev);
  }

  public TextLabel(int x, int y, int w, FontRenderer font, String text, boolean ellipsized) {
    super(x, y, w, font.getFontHeight());
    this.font = font;
    this.maxLines = 1;
    this.ellipsized = ellipsized;
    this.lineHeight = font.getFontHeight();
    setText(text);
  }

  public final void onVerticalChange(int oldWidth, int newWidth) {
    // When the first argument differs from the current width, the width becomes the smaller of
    // that value and the widest text line.
    if (oldWidth != width)
      setWidth(Math.min(oldWidth, this.getWidth()));
  }

  public final void onHorizontalChange(int oldWidth, int newWidth) {
    // Rewraps only when the width really changed and the lines depend on it, which holds for
    // multi-line or ellipsized labels.
    if (newWidth != width && (maxLines > 1 || ellipsized))
      updateLines();
  }

  public final void setText(String newText) {
    String oldText = text;
    this.text = newText;
    // Null always triggers a rebuild, even when the old text was null too; equal text skips it.
    if (newText == null || !newText.equals(oldText))
      updateLines();
  }

  public final int getHeight() {
    // Based on maxLines, not on how many lines exist: maxLines 3 with a 12-pixel font gives 36.
    return maxLines != Integer.MAX_VALUE ? maxLines * font.getFontHeight() : Integer.MAX_VALUE;
  }

  public final int getMaxLineWidth() {
    int width = 0;
    for (int i = 0; i < lines.length; i++) {
      int w = TextLayout.measureChars(font, lines[i], null)[0];
      w += 0;
      if (w > width)
        width = w;
    }
    return width;
  }

  public final int getWidth() {
    // Measures the text itself, split at newlines, rather than lines: "ab\ncdef" yields the width
    // of "cdef".
    if (text != null) {
      int start = 0, result = 0;
      while (true) {
        int newline = text.indexOf("\n", start);
        int len;
        if (newline == -1) {
          len = text.length() - start;
        } else
          len = newline - start;
        result = Math.max(result, TextLayout.measureChars(font, text.substring(start, start + len), null)[0]);
        if (newline == -1)
          break;
        start = newline + 1;
      }
      return result;
    } else
      return 0;
  }

  public void drawLines(GraphicsContext g, int x, int y) {
    int firstLine = 0;
    int offset = y;
    int end = y + height;
    int i = firstLine;
    // Drawing stops once the next line would start at or below y + height.
    while (i < lines.length && offset < end) {
      int lineX;
      switch (alignment) {
      case 1:
        // Centering example: width 100 and a 40-pixel line give x + 50 - 20 = x + 30.
        lineX = x + (width - 0 >> 1) - (font.getStringWidth(lines[i]) >> 1);
        break;
      case 2:
        lineX = x + (width - 0) - font.getStringWidth(lines[i]);
        break;
      default:
        lineX = x;
        break;
      }
      if (i == firstLine) {
        switch (alignment) {
        case 0:
          drawLine(g, lines[i], lineX + 0 + 0, offset);
          break;
        default:
          drawLine(g, lines[i], lineX + 0, offset);
          break;
        }
      } else
        drawLine(g, lines[i], lineX, offset);
      offset += lineHeight;
      i++;
    }
  }

  public final void updateLines() {
    String txt;
    if (this.text != null)
      txt = text;
    else
      txt = "";
    if (maxLines == 1) {
      if (ellipsized) {
        int avail = width - 0;
        if (font.getStringWidth(txt) > avail) {
          // Scans prefixes from 2 characters; at the first prefix of i characters wider than
          // maxWidth it keeps i-1 characters plus "...". With avail 60 and "..." 12 wide, maxWidth
          // is 48, so a 6-character prefix 50 wide leaves 5 characters and the ellipsis. If no
          // prefix shorter than the text is too wide, the text stays whole.
          int maxWidth = avail - font.getStringWidth("..."), fitLength = 2;
          int i = fitLength;
          while (i < txt.length()) {
            if (font.getSubstringWidth(txt, 0, i) > maxWidth) {
              txt = txt.substring(0, i - 1) + "...";
              break;
            }
            i++;
          }
        }
      }
      lines = new String[] { txt };
    } else {
      lines = BoxWidget.wrapText(width - 0, maxLines, font, txt, 0, true);
    }
    // Unlike getHeight, this height follows the lines actually produced.
    setHeight(lines.length * lineHeight);
    setFullBounds();
  }

  public TextLabel(FontRenderer font, String text) {
    // Has no bounds and never calls updateLines: the raw text is the only line and maxLines is
    // unlimited.
    this.text = text;
    this.lines = new String[] { text };
    this.font = font;
    this.maxLines = Integer.MAX_VALUE;
    this.lineHeight = font.getFontHeight();
    this.alignment = 0;
  }

  public TextLabel(int x, int y, FontRenderer font, String text) {
    super(x, y, font.getStringWidth(text), font.getFontHeight());
    this.text = text;
    this.lines = new String[] { text };
    this.font = font;
    this.maxLines = 1;
    this.lineHeight = font.getFontHeight();
    this.alignment = 0;
  }

  public TextLabel(int x, int y, int w, int maxLines, FontRenderer font, String text) {
    super(x, y, w, 0);
    this.text = text;
    // Wraps once at construction, and the height follows the number of wrapped lines.
    this.lines = BoxWidget.wrapText(w, maxLines, font, text, 0, true);
    setHeight(lines.length * font.getFontHeight());
    this.font = font;
    this.maxLines = maxLines;
    this.lineHeight = font.getFontHeight();
    this.alignment = 0;
  }

  public TextLabel(int x, int y, int w, FontRenderer font, String text) {
    super(x, y, w, 0);
    this.text = text;
    this.lines = BoxWidget.wrapText(w, Integer.MAX_VALUE, font, text, 0, true);
    setHeight(lines.length * font.getFontHeight());
    this.font = font;
    this.maxLines = Integer.MAX_VALUE;
    this.lineHeight = font.getFontHeight();
    this.alignment = 0;
  }
}
