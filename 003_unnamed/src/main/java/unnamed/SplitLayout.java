/*
 * Divider widget that draws one line in color across its middle, horizontal when vertical is true
 * and vertical otherwise, inset by gap at both ends. Its thickness is twice gap. Its length along
 * the split is Integer.MAX_VALUE when layout flag 256 (vertical) or 512 (otherwise) is set, else
 * 0.
 */
package unnamed;

public final class SplitLayout extends Widget {

    private final boolean vertical;
    private final int color;
    private final int gap;


    private int getSplitSize() {
        int flag = vertical ? 256 : 512;
        // A set flag makes the divider claim unlimited length, which onScroll clamps to the
        // offered size.
        return hasFlag(flag) ? Integer.MAX_VALUE : 0;
    }

    public void onScroll(int newWidth, int newHeight) {
        // Example with vertical true, gap 3 and the flag set: onScroll(100, 50) gives width
        // min(100, MAX_VALUE) = 100 and height min(50, 6) = 6.
        int newX = Math.min(newWidth, getWidth());
        int newY = Math.min(newHeight, getHeight());
        setSize(newX, newY);
    }

    public SplitLayout(boolean vertical, int color, int gap) {
        this.vertical = vertical;
        this.color = color;
        this.gap = gap;
    }

    public SplitLayout(int x, int y, int size, boolean vertical, int color, int gap) {
        this.vertical = vertical;
        this.color = color;
        this.gap = gap;
        if (vertical) {
            setBounds(x, y, size, gap * 2);
        }
        else {
            setBounds(x, y, gap * 2, size);
        }
    }


    public int getHeight() {
        if (!vertical) {
            return getSplitSize();
        }
        return getDoubleGap();
    }
    
    public int getWidth() {
        if (!vertical) {
            return getDoubleGap();
        }
        return getSplitSize();
    }
    private int getDoubleGap() {
        return gap*2;
    }
    
    public void draw(GraphicsCanvas canvas, int x, int y) {
        canvas.setGraphicsColor(color);
        int x0, x1, y0, y1;
        if (!vertical) {
            // The line runs down the horizontal centre, from gap to height minus gap.
            x0 = width / 2;
            y0 = gap;
            x1 = x0;
            y1 = height - gap;
        } else {
            x0 = gap;
            y0 = height / 2;
            x1 = width - gap;
            y1 = y0;
        }
        canvas.drawLine(x + x0, y + y0, x + x1, y + y1);
    }


}
