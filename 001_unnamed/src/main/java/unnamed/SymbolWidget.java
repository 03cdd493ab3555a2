/*
 * Wraps one child widget and draws a character in its top-right corner. The group's size is kept
 * at least as large as the child and at least the character's size plus 8 pixels. It is recomputed
 * on construction and whenever the child reports a change. A horizontal change stretches a visible
 * child to the group's width.
 */
package unnamed;

public final class SymbolWidget extends WidgetGroup
{
  private final Alignment alignment;
  private char symbol;

  public SymbolWidget(Alignment alignment, char symbol, Widget child)
  {
    this.alignment=alignment;
    this.symbol=symbol;
    add(child);
    updateSize();
  }

  public final void onParentChanged(Widget child)
  {
    updateSize();
  }

  public final void onHorizontalChange(int hMin, int hMax)
  {
    Widget child=getChild(0);
    if(child.visible){
      child.setBounds(child.x, child.y, width, child.height);
    }
  }

  // leaves 4 pixels of padding on each side of the symbol
  private void updateSize()
  {
    Widget child=getChild(0);
    int hSymbol, hFull;

    hSymbol=alignment.getCharWidth(symbol)+8;
    hFull=alignment.getCharHeight(symbol)+8;

    setBounds(x, y, Math.max(child.width, hSymbol),
	      Math.max(child.height, hFull));
  }

  public final void paint(GraphicsContext gc, int xOffset, int yOffset)
  {
    super.paint(gc, xOffset, yOffset);
    // Places the glyph 4 pixels in from the right edge and 4 pixels down from the top, inside the
    // padding reserved by updateSize.
    alignment.drawChar(symbol, gc, xOffset+width
		       -alignment.getCharWidth(symbol)-4, yOffset+4);
  }
}
