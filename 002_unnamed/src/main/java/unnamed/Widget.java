package unnamed;

/** Base class of the widgets: a rectangle positioned relative to the {@link WidgetContainer} holding it. */
public abstract class Widget {
	/** Area to repaint, collected while this widget has no parent. */
	private Rect cachedRect;

	/** Bounds of the widget, relative to the parent. */
	public int x, y, width, height;

	/** Whether this widget is painted. */
	public boolean visible = true;

	public boolean hovered;

	/** The container holding this widget, or null. */
	public WidgetContainer parent;

	/** Renders the widget at the given position.
	 * @param g Graphics context to render to.
	 * @param offsetX The X position to render at.
	 * @param offsetY The Y position to render at. */
	public abstract void paint(Painter g, int offsetX, int offsetY);

	/** @return Whether this widget takes part in hit testing even when not current or not visible. */
	public boolean isActionable() {
		return false;
	}

	/** @return Whether this widget can be focused. */
	public boolean isFocusable() {
		return false;
	}

	/** Returns the identification code of the hit at the event's position, or -1. */
	public final int hitTest(InputEvent hit) {
		return hitTestPoint(hit, hit.xPos, hit.yPos);
	}

	/** Computes the offset to the given position and activates the reached widget.
	 * @param x The target X position.
	 * @param y The target Y position.
	 * @param doScrolling Passed on as the last argument of {@link #computeScrollOffset(int, int, int[], boolean, boolean)}.
	 * @return Whether the position could be reached. */
	public final boolean moveBy(int x, int y, boolean doScrolling) {
		// The reached widget is always activated; doScrolling only decides whether the position
		// must lie inside the bounds.
		return computeScrollOffset(x, y, new int[2], true, doScrolling);
	}

	/** Navigates without changing the focus.
	 * @return Whether navigation was successful. */
	public final boolean navigate(int type, Rect temp) {
		return navigateAndFocus(type, temp, false);
	}

	/** Navigates and focuses the reached widget.
	 * @return Whether navigation was successful. */
	public final boolean navigateNext(int type) {
		return navigateAndFocus(type, null, true);
	}

	/**
	 * The base class ignores the value and only repaints.
	 */
	public void setFocused(boolean focused) {
		invalidate();
	}

	/** Returns the area collected for repainting and clears it. */
	public final Rect takeCachedRect() {
		Rect temp = cachedRect;
		cachedRect = null;
		return temp;
	}

	/** Fills the given Rect with the bounds of this widget, in its own coordinates.
	 * @param temp The Rect to fill. */
	public void fillBounds(Rect temp) {
		temp.x = 0;
		temp.y = 0;
		temp.width = width;
		temp.height = height;
	}

	/** Returns the identification code of the hit at the given local coordinates, or -1. Asked before the children. */
	public int hitTestChild(InputEvent hit, int hitX, int hitY) {
		return -1;
	}

	/** Returns the identification code of this widget for the given hit, or -1. */
	public int hitTestSelf(InputEvent hit) {
		return -1;
	}

	public void onTick(int elapsed) {
	}

	/** The space offered to this widget changed; a plain widget only keeps within the offered width. */
	public void fitTo(int availableWidth, int availableHeight) {
		if (width > availableWidth) {
			setWidth(availableWidth);
		}
	}

	public void onSizeChanged(int oldX, int oldWidth) {
	}

	public void onPoint(int x, int y) {
	}

	/** Clears the focus of this Widget. */
	public void clearFocus() {
		setFocused(false);
	}

	/** Marks the whole widget for repainting. */
	public final void invalidate() {
		// The region is in this widget's own coordinates, starting at 0, 0.
		placeRect(0, 0, width, height);
	}

	/** Creates a widget with the given bounds.
	 *
	 * @param x The X coordinate of the top-left corner, relative to the parent.
	 * @param y The Y coordinate of the top-left corner, relative to the parent.
	 * @param contWidth The width of the widget.
	 * @param contHeight The height of the widget. */
	public Widget(int x, int y, int contWidth, int contHeight) {
		this.x = x;
		this.y = y;
		this.width = contWidth;
		this.height = contHeight;
	}

	/** Creates an uninitialized, detached widget. */
	public Widget() {
	}

	public final int getBottom() {
		return y + height;
	}

	public final int getRight() {
		return x + width;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Returns the Z-order of this Widget which affects the placement of overlays. */
	public int getZOrder() {
		return (isFocusable() ? 1000 : 0);
	}

	/** Activates this widget if it is focusable.
	 * @return Whether the widget was activated. */
	public final boolean requestFocus() {
		if (isFocusable()) {
			activate();
			return true;
		}
		return false;
	}

	/** Returns whether this widget has no parent or is the active child of its parent. */
	public boolean isCurrent() {
		// A root widget is always current.
		return ((parent == null) || (this == parent.getActiveChild()));
	}

	/** Checks whether this widget has the given flag; no flags are set, so this always yields false.
	 * @param flag The flag or bit fields to check for.
	 * @return Whether this widget has the given flag. */
	public final boolean hasFlag(int flag) {
		return ((0 & flag) != 0);
	}

	/** Shows or hides this widget. */
	public final void setVisible(boolean value) {
		if (visible != value) {
			visible = value;
			invalidate();
		}
	}

	public final void setHeight(int height) {
		if (this.height != height) {
			int oldHeight = this.height;
			this.height = height;

			// onBoundsChanged receives the old values so that the old area can be repainted too.
			onBoundsChanged(x, y, width, oldHeight);
		}
	}

	public final void setWidth(int width) {
		if (this.width != width) {
			int oldWidth = this.width;
			this.width = width;

			onBoundsChanged(x, y, oldWidth, height);
		}
	}

	public final void setX(int x) {
		if (this.x != x) {
			int oldX = this.x;
			this.x = x;

			onBoundsChanged(oldX, y, width, height);
		}
	}

	public final void setY(int y) {
		if (this.y != y) {
			int oldY = this.y;
			this.y = y;

			onBoundsChanged(x, oldY, width, height);
		}
	}

	/** @param offsetX X relative to the left edge of this widget.
	 * @param offsetY Y relative to the top edge of this widget.
	 * @return Whether the point lies inside the [0, 0] - [width, height) rectangle. */
	public final boolean contains(int offsetX, int offsetY) {
		return (offsetX >= 0 && offsetY >= 0 && offsetX < width && offsetY < height);
	}

	/** Returns the Y offset of the given widget in this tree, summing the Y positions and top insets up to the given
	 * widget.
	 * @param child The widget to stop at; 0 if it is this widget. */
	public final int getOffsetY(Widget child) {
		// The given widget must be this widget or one of its ancestors; otherwise the recursion
		// reaches a null parent and throws NullPointerException.
		return ((child != this) ? parent.getOffsetY(child) + y + parent.getInsetTop() : 0);
	}

	/** Returns the X offset of the given widget in this tree, summing the X positions and left insets up to the given
	 * widget.
	 * @param child The widget to stop at; 0 if it is this widget. */
	public final int getOffsetX(Widget child) {
		return ((child != this) ? parent.getOffsetX(child) + x + parent.getInsetLeft() : 0);
	}

	/** Navigates to this widget if it is focusable and not current.
	 * @param temp If not null, filled with the bounds of this widget.
	 * @param enable Whether to request the focus.
	 * @return Whether navigation was successful. */
	public boolean navigateAndFocus(int type, Rect temp, boolean enable) {
		// A widget that is already current is skipped, so navigation moves on to another one.
		if (!isCurrent() && isFocusable()) {
			if (temp != null) {
				temp.x = 0;
				temp.y = 0;
				temp.width = width;
				temp.height = height;
			}
			if (enable) {
				requestFocus();
			}
			return true;
		}
		return false;
	}

	/** Computes and stores in {@code offsets} the X and Y distances from the given location to the bounds of this widget,
	 * if it is focusable.
	 * @param xPos X of the destination coordinate to reach.
	 * @param yPos Y of the destination coordinate to reach.
	 * @param offsets The array to store the X and Y distances in respectively.
	 * @param temp Whether to activate this widget when it is reached.
	 * @param now If true, the location must lie inside the bounds to be reached.
	 * @return Whether the location was reached. */
	public boolean computeScrollOffset(int xPos, int yPos, int[] offsets, boolean temp, boolean now) {
		if (isFocusable()) {
			int offsetX;
			int offsetY;

			int w = this.width;
			int h = this.height;

			if (xPos >= 0) {
				// An x equal to the width counts as inside; with width 100, x 120 gives 20 and x
				// -5 gives 5.
				offsetX = ((xPos > w) ? (xPos - w) : 0);
			} else {
				offsetX = -xPos;
			}

			if (yPos >= 0) {
				offsetY = ((yPos <= h) ? 0 : (yPos - h));
			} else {
				offsetY = -yPos;
			}

			offsets[0] = offsetX;
			offsets[1] = offsetY;

			// With now false, any distance counts as reached.
			if ((offsetX == 0 && offsetY == 0) || !now) {
				if (temp) {
					activate();
				}
				return true;
			}
		}
		return false;
	}

	/** Paints this widget if it is visible and overlaps the clip area.
	 * @param g Graphics context to render to.
	 * @param xPos The X position of the parent.
	 * @param yPos The Y position of the parent. */
	public final void paintIfVisible(Painter g, int xPos, int yPos) {
		int x = xPos + this.x;
		int y = yPos + this.y;

		if (visible) {
			int clipY = g.getClipY();
			// Vertical overlap is tested first; horizontal overlap is tested only when it passes.
			boolean within = (clipY < y + height && y < clipY + g.getClipHeight());

			if (within) {
				int clipX = g.getClipX();
				within = (clipX < x + width && x < clipX + g.getClipWidth());
			}

			if (within) {
				paint(g, x, y);
			}
		}
	}

	/** Returns this widget if it is current, otherwise null. */
	public Widget getActiveWidget() {
		return (!isCurrent()) ? null : this;
	}

	/** Returns the result for the given key in this widget's subtree, or -1.
	 * @param key Key press event to find. */
	public int findFirst(KeyPress key) {
		return -1;
	}

	/** Returns the identification code of the hit at the given coordinates, relative to the parent, or -1. */
	public int hitTestPoint(InputEvent hit, int hitX, int hitY) {
		if (isCurrent()) {
			hitX -= x;
			hitY -= y;

			if (contains(hitX, hitY)) {
				int identifier = hitTestChild(hit, hitX, hitY);
				if (identifier == -1) {
					identifier = hitTestSelf(hit);
					if (identifier == -1) {
						return -1;
					}
				}
				return identifier;
			}
		}
		return -1;
	}

	/** Returns whether this widget is current and visible in its ancestors, or is actionable. */
	public final boolean isHittable() {
		// Actionable widgets count as hittable even when not current or hidden.
		return ((isCurrent() && isRegionVisible(0, 0, width, height)) || isActionable());
	}

	/** Returns the root of this widget's tree, or this widget if it has no parent. */
	public final Widget getRoot() {
		return (parent != null) ? parent.getRoot() : this;
	}

	/** Makes this widget the active child of its parent, if any. */
	public void activate() {
		if (parent != null) {
			parent.setActiveChild(this);
		}
	}

	public void onBoundsChanged(int oldX, int oldY, int oldWidth, int oldHeight) {
		// Repaint both the old and the new area.
		placeRect(oldX - x, oldY - y, oldWidth, oldHeight);
		placeRect(0, 0, width, height);

		// Only the old X and width are passed on; the old Y and height are not.
		onSizeChanged(oldX, oldWidth);

		if (parent != null) {
			parent.onChildChanged(this);
		}
	}

	/** Asks the ancestors whether the given local region is visible.
	 * @param offsetX X relative to the left edge of this widget.
	 * @param offsetY Y relative to the top edge of this widget.
	 * @param dx Width of the region.
	 * @param dy Height of the region.
	 * @return The root's answer; true at the root. */
	public boolean isRegionVisible(int offsetX, int offsetY, int dx, int dy) {
		if (parent != null) {
			offsetX += x;
			offsetY += y;

			offsetX += parent.getInsetLeft();
			offsetY += parent.getInsetTop();

			return parent.isRegionVisible(offsetX, offsetY, dx, dy);
		}

		return true;
	}

	/** Marks the given local region for repainting, passing it up to the root, which stores it.
	 * @param offsetX X relative to the left edge of this widget.
	 * @param offsetY Y relative to the top edge of this widget. */
	public final void placeRect(int offsetX, int offsetY, int dx, int dy) {
		if (parent == null) {
			if (cachedRect == null) {
				// Each call merges into the stored region, which is kept until takeCachedRect.
				cachedRect = new Rect(offsetX, offsetY, dx, dy);
			} else {
				int left = Math.min(cachedRect.x, offsetX);
				int top = Math.min(cachedRect.y, offsetY);
				int right = Math.max(cachedRect.x + cachedRect.width, offsetX + dx);
				int bottom = Math.max(cachedRect.y + cachedRect.height, offsetY + dy);
				cachedRect.set(left, top, right - left, bottom - top);
			}

		} else {
			// Translate into the parent's coordinates.
			offsetX += x;
			offsetY += y;

			offsetX += parent.getInsetLeft();
			offsetY += parent.getInsetTop();

			parent.placeRect(offsetX, offsetY, dx, dy);
		}
	}

	/** Moves this widget within the given area according to its alignment flags.
	 * @param x The X of the area.
	 * @param y The Y of the area.
	 * @param width The width of the area.
	 * @param height The height of the area. */
	public final void alignWithin(int x, int y, int width, int height) {
		// hasFlag always yields false, so no branch applies and the widget moves to the area's
		// top-left corner.
		if (hasFlag(1)) {
			// Left alignment needs no offset.
		} else if (hasFlag(2)) {
			x += (width - this.width);
		} else if (hasFlag(4)) {
			x += ((width - this.width) / 2);
		}

		if (hasFlag(8)) {
			// Top alignment needs no offset.
		} else if (hasFlag(16)) {
			y += (height - this.height);
		} else if (hasFlag(32)) {
			y += ((height - this.height) / 2);
		}
		setPosition(x, y);
	}

	/** Sets the X, Y, width and height of this Widget. If any of the values actually change this will then call {@link
	 * #onBoundsChanged(int, int, int, int)}.
	 * @param x The new X coordinate of the top-left corner.
	 * @param y The new Y coordinate of the top-left corner.
	 * @param newWidth The new width of the widget.
	 * @param newHeight The new height of the widget. */
	public final void setBounds(int x, int y, int newWidth, int newHeight) {
		// Nothing is repainted and no callback runs when all four values are unchanged.
		if (this.x != x || this.y != y || this.width != newWidth || this.height != newHeight) {
			int oldX = this.x;
			int oldY = this.y;
			int oldWidth = this.width;
			int oldHeight = this.height;

			this.x = x;
			this.y = y;
			this.width = newWidth;
			this.height = newHeight;

			onBoundsChanged(oldX, oldY, oldWidth, oldHeight);
		}
	}

	/** Sets the X and Y of this Widget. If either of the values actually change this will then call {@link
	 * #onBoundsChanged(int, int, int, int)}.
	 * 
	 * @param x The new X coordinate of the top-left corner.
	 * @param y The new Y coordinate of the top-left corner. */
	public final void setPosition(int x, int y) {
		if (this.x != x || this.y != y) {
			int oldX = this.x;
			int oldY = this.y;

			this.x = x;
			this.y = y;

			onBoundsChanged(oldX, oldY, width, height);
		}
	}

	/** Sets the width and height of this Widget. If either of the values actually change this will then call {@link
	 * #onBoundsChanged(int, int, int, int)}.
	 * @param newWidth The new width of the widget.
	 * @param newHeight The new height of the widget. */
	public final void setSize(int newWidth, int newHeight) {
		if (this.width != newWidth || this.height != newHeight) {
			int oldWidth = this.width;
			int oldHeight = this.height;

			this.width = newWidth;
			this.height = newHeight;

			onBoundsChanged(x, y, oldWidth, oldHeight);
		}
	}
}
