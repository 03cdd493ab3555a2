/*
 * Base for containers framed by colored rings from outlineColors: entries before the last are
 * border rings, the last is the fill. Subclasses give content size and widget; paint clips
 * children to the area right of the margin and below getInsetTop, then restores the caller's clip.
 */
package unnamed;

/**
 * Container whose content is clipped inside an outlined frame.
 */
public abstract class OutlinedPanel extends WidgetContainer {

	public static final int[] defaultColors = {
            0xff2a4568,
            0xffb5d5f9,
            0xc5f5ff,
            0xffffffff,
	};
	/**
	 * One ring per color except the fill, so 3 with four default colors.
	 */
	public static final int borderWidth = defaultColors.length - 1;

    public int[] outlineColors;		// border shades, fill last
    public static final int inset = borderWidth;
    public static final int margin = borderWidth + 2;

    public int getInnerWidth() { return width - inset - margin; }
    public abstract int getInnerHeight();
    public abstract Widget getContent();

    public OutlinedPanel(int x, int y, int w, int h) {
        super(x, y, w, h);
        setOutlineColors(defaultColors);
    }

    public void paint(final Painter g, final int x, final int y) {
        int cx = g.getClipX(), cy = g.getClipY(), cWidth = g.getClipWidth(), cHeight = g.getClipHeight();
        g.setClipRect(x + margin, y + getInsetTop(), getInnerWidth(), getInnerHeight());
        super.paint(g, x, y);            // content
        g.setClip(cx, cy, cWidth, cHeight);
    }

    public final int getInsetLeft() { return margin; }

    public final void setOutlineColors(int[] colors) {
        // Subclasses index rings by borderWidth, so other lengths are rejected; the array is
        // stored, not copied.
        if (colors.length != defaultColors.length) {
            throw new IllegalArgumentException("Number of outline colors should be"
                    + " equal to " + defaultColors.length);
        }
        outlineColors = colors;
    }

}
