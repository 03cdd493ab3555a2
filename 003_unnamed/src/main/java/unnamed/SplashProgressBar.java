package unnamed;

/**
 * Draws a barWidth x barHeight bar centred in the widget's bounds, filled in proportion to percent.
 */
public final class SplashProgressBar extends Widget
{
	private final CanvasFont primaryFont;
    private final CanvasFont secondaryFont;
    private int percent;
    public int barWidth;
    private int colorStart = 0xff1c7cdc;
    public int barHeight;
    
    private int colorEnd = 0xff1455b2;
    private int borderColor = 0xff2a4568;
    private int frameColor = 0xff999999;
    private String label;
    public int style;

    
	public final int getWidth()
    {
        return barWidth;
    }

    public final int getHeight()
    {
        return barHeight;
    }

    public final void setColors(int i, int j)
    {
    	colorStart = i;
    	colorEnd = j;
    }

    public final void onScroll(int i, int j)
    {
        setSize(barWidth, barHeight);
    }

    public final void setPercent(int i)
    {
        // Bounds are recached only when the value actually changes.
        if(i != percent)
        {
        	percent = i;
            cacheBounds();
        }
    }

    public SplashProgressBar(int i, int j, int k, int l, CanvasFont font, CanvasFont font1, 
            int i1, int j1, String s)
    {
        super(i, j, k, l);
        primaryFont = font;
        secondaryFont = font1;
        barWidth = i1;
        barHeight = j1;
        label = s;
    }

    private void drawLabel(GraphicsCanvas graphicscontext, int i, int j, int k, int l, int i1)
    {
        if(label != null && label.length() != 0)
        {
            CanvasFont font = 0 == 0 ? primaryFont : secondaryFont;
            // The label is capped at barWidth - 8 and truncated to fit. It is centred horizontally,
            // and vertically by half the space left under the ascent. Example: l = 20 and ascent
            // 12 give k1 = 8, so the label sits 4 px down.
            int j1 = Math.min(font.stringWidth(label), barWidth - 8);
            int k1 = l - font.getAscent();
            int l1 = i + (k - j1) / 2;
            int i2 = j + k1 / 2;
            if(0 != 0)
                i1 = 0xffff0000;
            graphicscontext.setFont(font);
            graphicscontext.setGraphicsColor(i1);
            TextUtil.drawTruncated(graphicscontext, l1, i2, label, j1);
        }
    }

    public final void draw(GraphicsCanvas graphicscontext, int i, int j)
    {
        int k = width;
        int l = height;
        // Centres the bar: a widget width of 120 with barWidth = 100 gives a 10 px offset.
        int i2 = i + (k - barWidth) / 2;
        int j2 = j + (l - barHeight) / 2;
        // Fill width, e.g. barWidth = 200 at 37 percent gives 74 px. percent is not clamped to
        // 0..100.
        int i1 = (barWidth * percent) / 100;
        if(style == 0)
        {
            graphicscontext.setGraphicsColor(borderColor);
            // Style 0 draws a border 3 px outside the bar and a frame 1 px outside it. The label
            // is drawn in black before the fill covers it.
            HtmlBox.drawSunkenBox(graphicscontext, i2 - 3, j2 - 3, barWidth + 6, barHeight + 6);
            graphicscontext.setGraphicsColor(frameColor);
            HtmlBox.drawRaisedBox(graphicscontext, i2 - 1, j2 - 1, barWidth + 2, barHeight + 2);
            drawLabel(graphicscontext, i, j, k, l, 0xff000000);
            HtmlBox.fillVerticalGradient(graphicscontext, colorStart, colorEnd, i2, j2, i1, barHeight);
        } else
        if(style == 1)
        {
            graphicscontext.setGraphicsColor(frameColor);
            graphicscontext.fillRect(i2, j2, barWidth, barHeight);
            // Style 1 has no label, and the fill is drawn only when it is wider than zero.
            if(i1 > 0)
                HtmlBox.fillVerticalGradient(graphicscontext, colorEnd, colorStart, i2, j2, i1, barHeight);
        }
        // Save the current clip so it can be restored after the white label pass.
        int clipX = graphicscontext.getClipX();
        int clipY = graphicscontext.getClipY();
        int j1 = graphicscontext.getClipWidth();
        int k1 = graphicscontext.getClipHeight();
        // Redraw the label in white over the filled part only
        graphicscontext.setClipRect(i2, j2, i1, barHeight);
        if(style == 0)
            drawLabel(graphicscontext, i, j, k, l, 0xffffffff);
        graphicscontext.setClip(clipX, clipY, j1, k1);
    }
}
