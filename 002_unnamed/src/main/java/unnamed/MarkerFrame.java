package unnamed;

/**
 * The framed content is the single child at index 0.
 */
public final class MarkerFrame extends OutlinedPanel {
	private final int limit;

	/** Tip of the pointer rendered under the frame, -1 if none. */
	private int markerX = -1;
	private int markerY = -1;

	public final void replaceContent(Widget child) {
		removeAll();
		addChild(child);
	}

	/** Updates the pointer values, specifies a location to draw the pointer under the frame. */
	public final void setMarker(int x, int y) {
		this.markerX = x;
		this.markerY = y;
	}

	public static int withoutBorder(int total) {
		// With a border width of 2, a total of 100 gives an inner size of 96.
		return total - (OutlinedPanel.borderWidth * 2);
	}

	/** Returns the inner width, excluding the border. */
	public final int getInnerWidth() {
		return withoutBorder(width);
	}

	/** Returns the inner height, excluding the border. */
	public final int getInnerHeight() {
		return withoutBorder(height);
	}

	public final int getInsetTop() {
		return OutlinedPanel.borderWidth;
	}

	public final Widget getContent() {
		return (childCount() > 0) ? childAt(0) : null;
	}

	/** Resizes the frame to the height of its content, at most up to the limit. */
	public final void expandToFit() {
		// A limit of 0 comes from noLimit and disables resizing.
		if (limit != 0 && childCount() != 0) {
			Widget child = childAt(0);

			int height = child.height;
			if (height != getInnerHeight()) {
				// A child 50 high with a border of 2 and a limit of 40 gives min(54, 40) = 40.
				height = Math.min(height + (OutlinedPanel.borderWidth * 2), limit);
				setHeight(height);
			}
		}
	}

	public MarkerFrame(int x, int y, int width, int height, boolean noLimit) {
		super(x, y, width, height);
		this.limit = noLimit ? 0 : height;
	}

	public final void paint(Painter g, int parentX, int parentY) {
		// The frame is resized before every paint, so the background covers the current height.
		expandToFit();

		// Render the background.
		g.setColor(outlineColors[OutlinedPanel.borderWidth]);
		g.fillRect(parentX, parentY, width, height);

		// Render the outline.
		for (int i = 0; i < OutlinedPanel.borderWidth; i++) {
			g.setColor(outlineColors[i]);
			g.drawRect(parentX + i, parentY + i, width - (i * 2), height - (i * 2));
		}

		// Render the pointer marker, if any.
		if (markerX != -1 && markerY != -1) {
			// The pointer is drawn only when its tip lies below the frame's bottom edge.
			if (markerY > getBottom()) {
				// An inner width of 96 gives a pointer base 12 wide, ending 12 pixels before the
				// inner right edge.
				int half = getInnerWidth() / 8;
				int offsetX = parentX + getInnerWidth() - half;
				int outline = OutlinedPanel.borderWidth - 1;

				// Cover the frame's bottom edge where the pointer joins it.
				g.setColor(-1);
				g.fillRect(offsetX - half + OutlinedPanel.borderWidth, getBottom() - OutlinedPanel.borderWidth, half - (OutlinedPanel.borderWidth * 2), OutlinedPanel.borderWidth);

				// Paint the solid area of the pointer.
				g.setColor(-1);
				g.fillTriangle(markerX, markerY, offsetX, getBottom(), offsetX - half, getBottom());

				// Paint the pointing edges and border outline.
				for (int i = outline; i >= 0; i--) {
					g.setColor(outlineColors[i]);
					g.drawLine(markerX + i, markerY - i, offsetX - i, getBottom() - i);
					g.drawLine(markerX + i, markerY - i, offsetX - half + i, getBottom() - i);
				}
			}
		}

		super.paint(g, parentX, parentY);
	}
}
