package unnamed;

/**
 * outlineColors holds one color per border ring, index 0 outermost, plus a final fill color. So
 * BORDER_WIDTH is 3 and CONTENT_INSET is 5.
 */
public abstract class BorderedWidget extends WidgetGroup {

	public static final int[] DEFAULT_OUTLINE_COLORS = new int[]{0xFF2A4568, 0xFFB5D5F9, 0xC5F5FF, 0xFFFFFFFF};

	public final void setOutlineColors(int[] colors) {
		// Exactly four colors are required. The array is kept, not copied.
		if (colors.length != DEFAULT_OUTLINE_COLORS.length)
			throw new IllegalArgumentException("Number of outline colors should be equal to " + DEFAULT_OUTLINE_COLORS.length);
		outlineColors = colors;
	}

	public abstract Widget getFirstElement();

	public abstract int getContentHeight();

	/**
	 * For example, width 100 leaves 92.
	 */
	public int getContentWidth() { return width - FRAME_WIDTH - CONTENT_INSET; }

	// Children are drawn from the inset, where the clip below starts: named apart from
	// WidgetGroup.getInsetX, it moved nothing and the clip cut the first 4 px of each row.
	public final int getInsetX() { return CONTENT_INSET; }

	/** Top of the content area: where the children start, below the border. */
	public int getContentTop() { return getInsetY(); }

	public void paint(GraphicsContext graphics, int segmentX, int segmentY) {
		int sx = graphics.getClipX();
		int sy = graphics.getClipY();
		int sw = graphics.getClipWidth();
		int sh = graphics.getClipHeight();

		int contentTop = getContentTop();
		graphics.setClipRect(segmentX + CONTENT_INSET, segmentY + contentTop, getContentWidth(), getContentHeight());
		super.paint(graphics, segmentX, segmentY);

		// Restores the clip saved above once children have painted inside the content area.
		graphics.setClip(sx, sy, sw, sh);
	}

	public static final int BORDER_WIDTH = DEFAULT_OUTLINE_COLORS.length - 1;

	public BorderedWidget(int x, int y, int width, int height) {
		super(x, y, width, height);
		setOutlineColors(DEFAULT_OUTLINE_COLORS);
	}

	public static final int CONTENT_INSET = BORDER_WIDTH + 2;

	public static final int FRAME_WIDTH = BORDER_WIDTH;

	public int[] outlineColors;

}
