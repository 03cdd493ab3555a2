/*
 * Fills its full width and height with a fixed color before the inherited box-layout drawing; the
 * constructor does not keep the widget argument.
 */
package unnamed;

public final class IndentedRow extends BoxLayoutPanel
{
    public final void draw(GraphicsCanvas graphicsAbstraction, int x, int y)
    {
        graphicsAbstraction.setGraphicsColor(-1445640);
        graphicsAbstraction.fillRect(x, y, width, height);
        super.draw(graphicsAbstraction, x, y);
    }

    public IndentedRow(LocationHistoryPanel widget, boolean vertical, int spacing)
    {
        super(vertical, spacing);
    }
}
