/*
 * A line widget, horizontal or vertical, drawn in one colour through the middle of its bounds and
 * inset by barSize at both ends. Its thickness is always twice barSize, while its reported length
 * is either 0 or Integer.MAX_VALUE depending on a flag. As a result, fitTo either shrinks it to
 * zero length or lets it take the whole length offered.
 */
package unnamed;

public final class SplitDivider extends Widget
{

    public SplitDivider(boolean isHorizontal, int lineColor, int size)
    {
        horizontal = isHorizontal;
        color = lineColor;
        barSize = size;
    }

    private int doubledSize()
    {
        return barSize * 2;
    }

    private int fixedSize()
    {
        // Checks flag 256 when horizontal and 512 when vertical; when set the length is 0x7fffffff
        // so fitTo's Math.min yields the offered size, otherwise 0 so the divider collapses along
        // its length.
        return hasFlag(!horizontal ? 512 : 256) ? 0x7fffffff : 0;
    }

    public final void fitTo(int w, int h)
    {
        setSize(Math.min(w, getWidth()), Math.min(h, getHeight()));
    }

    public SplitDivider(int x, int y, int length, boolean isHorizontal, int lineColor, int size)
    {
        horizontal = isHorizontal;
        color = lineColor;
        barSize = size;
        if(isHorizontal)
            setBounds(x, y, length, size * 2);
        else
            setBounds(x, y, size * 2, length);
    }

    public final void paint(Painter painter, int x, int y)
    {
        painter.setColor(color);
        int x1;
        int y1;
        int x2;
        int y2;
        if(!horizontal)
        {
            x2 = width / 2;
            y1 = barSize;
            x1 = x2;
            y2 = height - barSize;
        } else
        {
            x1 = barSize;
            y2 = height / 2;
            x2 = width - barSize;
            y1 = y2;
        }
        painter.drawLine(x + x1, y + y1, x + x2, y + y2);
    }

    public final int getHeight()
    {
        return !horizontal ? fixedSize() : doubledSize();
    }

    public final int getWidth()
    {
        return !horizontal ? doubledSize() : fixedSize();
    }

    private final boolean horizontal;
    private final int color;
    private final int barSize;
}
