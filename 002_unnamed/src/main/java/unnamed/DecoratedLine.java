/*
 * A wrapped label with a Decorator laid over it. The decorator adds its value to the line height,
 * paints after the label, and sees each key press before the label does.
 */
package unnamed;

public final class DecoratedLine extends WrappedLabel {

    public final void measureIconSpace()
    {
        decorator.toggle();
    }
    
    public DecoratedLine(int dstX, int dstY, int dstWidth, TextPainter dstFont, String dstLabel, GlyphMetrics dstMetrics, TextPainter faces[], Decorator dstDecorator, int tintColor)
    {
        // Height is 8 plus the decorator's value; setOverlay links the decorator back to this
        // line.
        super(dstX, dstY, dstWidth, 8 + dstDecorator.getValue(), 0, dstFont, dstLabel, false, dstMetrics, tintColor, faces, null);
        decorator = dstDecorator;
        dstDecorator.setOverlay(this);
    }
    
    public final void paint(Painter g, int offX, int offY)
    {
        super.paint(g, offX, offY);
        decorator.paint(g, offX, offY);
    }
    
    public final int findFirst(KeyPress key)
    {
        decorator.findFirst(key);
        return super.findFirst(key);
    }

    private final Decorator decorator;
}
