package unnamed;

import java.util.Vector;

/**
 * Line and float bookkeeping while an HtmlBox lays out its content. Coordinates are relative to
 * the box's content area; contentWidth is the top of the current line (how far the content has
 * grown downwards) and pendingHeight the height of the line being filled. Floats are kept by the
 * outermost layout, so they also narrow the lines of nested boxes.
 */
public final class LineLayout {

	private final int width;
	private final NodeStyle style;
	private final LineLayout root;
	/** Position of this content area in the outermost layout's coordinates. */
	private final int absX;
	private final int absY;
	/** Floats as {x, y, width, height, side} in the outermost layout's coordinates. */
	private final Vector floats;

	/** Top of the current line. */
	public int contentWidth;
	/** Height of the current line so far. */
	public int pendingHeight;
	/** x of the box or text placed last. */
	public int originX;
	/** y of the box placed last. */
	public int usedHeight;
	/** x where the next inline item goes, counted from the line's left edge, on line cursorY. */
	private int cursorX;
	private int cursorY;

	/**
	 * parent is the layout of the enclosing box, or null; left and top are the insets of this
	 * content area inside the box, which starts at the parent's current line.
	 */
	public LineLayout(int width, NodeStyle style, LineLayout parent, int left, int top) {
		this.width = width;
		this.style = style;
		if (parent == null) {
			root = this;
			absX = left;
			absY = top;
			floats = new Vector();
		} else {
			root = parent.root;
			absX = parent.absX + left;
			absY = parent.absY + parent.contentWidth + top;
			floats = root.floats;
		}
	}

	/**
	 * Left edge of the free space at local y for a line of height h.
	 */
	private int leftEdge(int y, int h) {
		int edge = absX;
		int top = absY + y;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			if (f[4] == 37 && f[1] < top + Math.max(h, 1) && top < f[1] + f[3])
				edge = Math.max(edge, f[0] + f[2]);
		}
		return edge - absX;
	}

	private int rightEdge(int y, int h) {
		int edge = absX + width;
		int top = absY + y;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			if (f[4] == 48 && f[1] < top + Math.max(h, 1) && top < f[1] + f[3])
				edge = Math.min(edge, f[0]);
		}
		return edge - absX;
	}

	private int currentCursor() {
		return cursorY == contentWidth ? cursorX : 0;
	}

	/**
	 * Lowest float bottom below y, in local coordinates, for floats on side (0 for any).
	 */
	private int nextFloatBottom(int y, int side) {
		int next = Integer.MAX_VALUE;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			int bottom = f[1] + f[3] - absY;
			if ((side == 0 || f[4] == side) && bottom > y && bottom < next)
				next = bottom;
		}
		return next;
	}

	/**
	 * Width still free on the current line for an item of height h.
	 */
	public final int widthFor(int h) {
		int height = Math.max(h, pendingHeight);
		return rightEdge(contentWidth, height) - leftEdge(contentWidth, height) - currentCursor();
	}

	/**
	 * Horizontal shift of a line with free space left over, from text-align.
	 */
	public final int leftOffset(int free) {
		if (free <= 0)
			return 0;
		switch (style.getKeyword(11)) {
		case 48:
			return free;
		case 1103:
			return free / 2;
		default:
			return 0;
		}
	}

	/**
	 * Vertical shift of an item inside a taller line: top keeps it at the top, middle centres it,
	 * anything else sits it on the bottom of the line.
	 */
	public final int rightOffset(int free) {
		if (free <= 0)
			return 0;
		switch (style.getKeyword(51)) {
		case 50:
		case 1113:
			return 0;
		case 1110:
			return free / 2;
		default:
			return free;
		}
	}

	/**
	 * Places a box of w by h. side 37 or 48 floats it to that edge, after clearing by clear;
	 * anything else places it inline on the current line, or lower when only floats are in the
	 * way. originX and usedHeight then give the box's position.
	 */
	public final void placeBox(int w, int h, int side, int clear) {
		if (side == 37 || side == 48) {
			int y = contentWidth;
			if (clear != 0) {
				int cleared = clearBottom(clear);
				if (cleared > y)
					y = cleared;
			}
			while (rightEdge(y, h) - leftEdge(y, h) < w) {
				int next = nextFloatBottom(y, 0);
				if (next == Integer.MAX_VALUE)
					break;
				y = next;
			}
			int x = side == 37 ? leftEdge(y, h) : rightEdge(y, h) - w;
			floats.addElement(new int[] { absX + x, absY + y, w, h, side });
			originX = x;
			usedHeight = y;
		} else {
			placeInline(w, h, h);
		}
	}

	/**
	 * Places a run of text of width w and height h on the current line, which becomes at least
	 * lineHeight high. lineStart then gives the run's x.
	 */
	public final void placeText(int w, int h, int lineHeight, int clear) {
		if (clear != 0)
			breakLine(clear);
		placeInline(w, h, Math.max(h, lineHeight));
	}

	private void placeInline(int w, int h, int lineHeight) {
		int y = contentWidth;
		int cursor = currentCursor();
		// An item starting a line moves below the floats that leave too little room for it.
		if (cursor == 0) {
			while (rightEdge(y, h) - leftEdge(y, h) < w) {
				int next = nextFloatBottom(y, 0);
				if (next == Integer.MAX_VALUE)
					break;
				y = next;
			}
			if (y > contentWidth) {
				contentWidth = y;
				pendingHeight = 0;
			}
		}
		originX = leftEdge(y, Math.max(h, pendingHeight)) + cursor;
		usedHeight = y;
		cursorY = y;
		cursorX = cursor + w;
		pendingHeight = Math.max(pendingHeight, lineHeight);
	}

	/**
	 * Moves the content down by dy and starts a new, empty line there.
	 */
	public final void advance(int dy) {
		contentWidth += dy;
		pendingHeight = 0;
	}

	/**
	 * Takes the height a nested block's content grew by; the current line stays open.
	 */
	public final void extend(int dy) {
		contentWidth += dy;
		if (cursorY == contentWidth - dy)
			cursorY = contentWidth;
	}

	private int clearBottom(int clear) {
		int side = clear == 37 || clear == 48 ? clear : clear == 1102 ? 0 : -1;
		if (side == -1)
			return contentWidth;
		int bottom = contentWidth;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			if (side == 0 || f[4] == side)
				bottom = Math.max(bottom, f[1] + f[3] - absY);
		}
		return bottom;
	}

	/**
	 * Moves below the floats on the side given by a clear keyword (37 left, 48 right, 1102 both).
	 * Returns whether the content moved.
	 */
	public final boolean breakLine(int clear) {
		int bottom = clearBottom(clear);
		if (bottom > contentWidth) {
			contentWidth = bottom;
			pendingHeight = 0;
			return true;
		}
		return false;
	}
}
