/*
 * Lays its children out as a vertical stack inside a scrollable view, where navigation holds both
 * the visible rectangle (viewBounds) and the content extent (targetBounds). Inserting, removing or
 * resizing a child restacks the children below it. It then recomputes the extent through
 * recalculateBounds and updateContentBounds, which sizes the view around any scroll bars it needs.
 * scrollX and scrollY trail the view origin in 8.8 fixed point and ease toward it in onSelect.
 * Pointer, wheel and key events move the view or the selection; when the selection changes, the
 * page position captured beforehand is restored to keep the same top or bottom margin.
 */
package unnamed;

public final class ScrollPane extends ContainerWidget {

	private int maxWidth;
	public int margin;
	private int gap;
	private int maxHeight;
	/**
	 * Set while the pane moves children itself, so onChildAdded skips its own restacking and
	 * bounds update.
	 */
	private boolean updatingLayout;
	private boolean draggingVertical;
	private boolean draggingHorizontal;
	/**
	 * dragging marks a content drag begun in defaultOption; the two flags above mark a drag on the
	 * vertical or horizontal scroll bar.
	 */
	private boolean dragging;
	private boolean dragEnabled;
	/**
	 * View origin at the press that started a content drag; later drag points are added to it.
	 */
	private int dragStartX;
	private int dragStartY;
	// extra space kept around a child when it is scrolled into view
	private int snapOffset;
	/**
	 * Scroll position in 8.8 fixed point (view origin shifted left 8 bits), which onSelect eases
	 * toward the view origin; getPaddingX and getPaddingY give its whole-pixel part negated.
	 */
	public int scrollX;
	public int scrollY;
	public int borderColor;
	public int highlightColor;
	public int shadowColor;
	public int arrowColor;
	public int scrollBarWidth;
	/**
	 * Scratch rectangles reused by the methods below instead of allocating one per call.
	 */
	private final Bounds childBounds;
	private final Bounds scrollTarget;
	private final Bounds expandedBounds;
	private final Bounds dragBounds;
	private final Bounds pointerBounds;
	private final Bounds targetBounds;
	private final Bounds probeBounds;
	private final Bounds childRect;
	private final Bounds dragRect;
	private final Bounds viewCopy;
	public final NavigationView navigation;

	/**
	 * keepX puts back the x the child had before the add, since the add may move it.
	 */
	public final void appendChild(Widget child, boolean keepX) {
		final int x = child.xPos;
		super.addChild(child);
		if (keepX) {
			child.setX(x);
		}
	}

	/**
	 * Snaps the eased position to the view origin at once; view x 30 gives scrollX 7680, and
	 * getPaddingX then returns -30.
	 */
	public final void syncScrollPosition() {
		final Bounds bounds = navigation.viewBounds;
		scrollX = bounds.getX() << 8;
		scrollY = bounds.getY() << 8;
	}

	/**
	 * Lays each child out at the span less its x (never below 0) with unbounded height, and
	 * returns the lowest child bottom, the height that span would need.
	 */
	private int maxChildExtent(int majorSpan) {
		int maxExtent = 0;
		for (int i = 0, count = getChildCount(); i < count; ++i) {
			final Widget c = getChild(i);
			final int minorSpan = c.xPos;
			c.onScroll(Math.max(0, majorSpan - minorSpan), Integer.MAX_VALUE);
			maxExtent = Math.max(maxExtent, c.getBottom());
		}
		return maxExtent;
	}

	@Override
	public final int getPriority() {
		return 750;
	}

	/**
	 * Maps the view offset onto the track space left after the thumb; offset 100, view 200,
	 * content 600 and thumb 66 give 100 * 134 / 400 = 33. draw calls it only when content exceeds
	 * the view, so the divisor is positive.
	 */
	private static int scaleProportion(int offset, int viewSize, int contentSize, int startOffset) {
		return offset * (viewSize - startOffset) / (contentSize - viewSize);
	}

	@Override
	public final boolean insertChild(Widget child, int at) {
		if (at < 0 || at > getChildCount()) {
			throw new IndexOutOfBoundsException();
		} else if (isChild(child)) {
			return false;
		}
		// Places the new child one gap below its predecessor; predecessor bottom 50 and gap 1 put
		// it at y 51.
		if (at > 0) {
			final Widget prev = getChild(at - 1);
			child.setY(prev.getBottom() + gap);
		} else {
			child.setY(0);
		}
		child.setX(margin);
		// The child now at that index will follow the new one, so it is moved under it (a 20-high
		// new child puts it at 72), and all later children are restacked before the new child is
		// inserted.
		if (at < getChildCount()) {
			final Widget next = getChild(at);
			next.setY(child.getBottom() + gap);
			relayoutFrom(at);
		}
		scrollToSelected();
		if (super.insertChild(child, at)) {
			recalculateBounds();
		}
		// When this pane is the active child, nothing is selected and the new child is visible,
		// the new child is offered the selection.
		if (isActiveChild() && asTopLevel() == null && isChildVisible(child)) {
			tryScrollToChild(child);
		}
		return true;
	}

	@Override
	public final boolean removeChildAt(int at) {
		final Widget removed = getChild(at);
		if (at < 0) {
			return false;
		}
		updatingLayout = true;
		// Every child from the index on, the removed one included, moves up by the removed height
		// plus the gap (21 for a 20-high child with gap 1), closing the hole before the removal.
		for (int i = at, count = getChildCount(); i < count; ++i) {
			final Widget c = getChild(i);
			c.setY(c.yPos - (removed.height + gap));
		}
		updatingLayout = false;
		// Read before the removal so the code can tell afterwards whether the removed child was
		// the selection.
		final Widget selected = asTopLevel();
		if (super.removeChildAt(at)) {
			recalculateBounds();
		}
		// A removed selection passes to the child that took its index, or to the last child when
		// the removed one was last.
		if (selected == removed) {
			if (hasChildren()) {
				tryScrollToChild(getChild(Math.min(at, getChildCount() - 1)));
			}
		} else if (selected != null && selected != this) {
			scrollToChild(selected);
		}
		return true;
	}

	private void recalculateBounds() {
		// The extent starts from 0,0, so it always includes the origin; children spanning y 5 to
		// 71 give top 0 and height 71.
		int contentLeft = 0;
		int contentTop = 0;
		int contentRight = 0;
		int contentBottom = 0;
		for (int i = 0, count = getChildCount(); i < count; ++i) {
			final Widget c = getChild(i);
			contentLeft = Math.min(contentLeft, c.xPos);
			contentTop = Math.min(contentTop, c.yPos);
			contentRight = Math.max(contentRight, c.getRight());
			contentBottom = Math.max(contentBottom, c.getBottom());
		}
		final Bounds bounds = navigation.targetBounds;
		final int contentHeight = contentBottom - contentTop;
		final int contentWidth = contentRight - contentLeft;
		// Navigation and the view size are updated only when the extent actually changed.
		if (bounds.getX() != contentLeft || bounds.getY() != contentTop || 
			bounds.getWidth() != contentWidth || bounds.getHeight() != contentHeight) {
			navigation.setTargetBounds(contentLeft, contentTop, contentWidth, contentHeight);
			updateContentBounds();
		}
	}

	@Override
	public final int getWidth() {
		return maxWidth;
	}

	@Override
	public final int getHeight() {
		return maxHeight;
	}

	public final int getContentWidth() {
		// View width less the scroll bar, floored at 0, then less a margin on each side; 200 - 14
		// - 2 = 184.
		return Math.max(0, navigation.viewBounds.getWidth() - scrollBarWidth) - margin * 2;
	}

	public final int getPaddingX() {
		return -(scrollX >> 8);
	}

	public final int getPaddingY() {
		return -(scrollY >> 8);
	}

	public final boolean fitsInView(Bounds bounds) {
		return navigation.isVisibleIn(bounds);
	}

	/**
	 * Checks the child's rectangle relative to this pane, shifted by the scroll offset, against
	 * the view.
	 */
	public final boolean isChildVisible(Widget child) {
		final Bounds temp = childBounds;
		fillRectFromChild(child, temp);
		return fitsInView(temp);
	}

	public final void scrollToChild(Widget child) {
		final Bounds temp = childRect;
		fillRectFromChild(child, temp);
		navigation.ensureVisibleRect(temp);
	}

	public final void expandToContent() {
		// Only shrinks the pane to end one gap below the last child; it never grows it.
		if (getLastChild().getBottom() + gap < height) {
			setHeight(getLastChild().getBottom() + gap);
		}
	}

	private void scrollToSelected() {
		final Widget selected = asTopLevel();
		if (selected != null && selected != this) {
			scrollToChild(selected);
		}
	}

	/**
	 * Scrolls to the child first, then tries closeIfReady; if that refuses, the child nearest the
	 * view center is picked instead and false is returned.
	 */
	public final boolean tryScrollToChild(Widget child) {
		scrollToChild(child);
		if (!child.closeIfReady()) {
			showSelection();
			return false;
		}
		return true;
	}

	private void notifyScroll(int direction) {
		activate(direction);
	}

	@Override
	public final int defaultOption(InputEvent event) {
		// A press, when drag scrolling is on, records the view origin so optionAt can move the
		// view by later drag points.
		if (event.isPress() && dragEnabled) {
			final Bounds viewBounds = navigation.viewBounds;
			dragStartX = viewBounds.getX();
			dragStartY = viewBounds.getY();
			dragging = true;
			return -2;
		}
		return -1;
	}

	@Override
	public final boolean isAreaVisible(int x, int y, int width, int height) {
		// Converts to content coordinates with the view origin and asks navigation first, so the
		// parent check runs only for areas overlapping the view.
		final Bounds bounds = navigation.viewBounds;
		final int viewX = x + bounds.getX();
		final int viewY = y + bounds.getY();
		if (navigation.overlaps(viewX, viewY, width, height)) {
			return super.isAreaVisible(x, y, width, height);
		}
		return false;
	}

	@Override
	public final void onLayoutChange(int fromX, int toX) {
		updateContentBounds();
	}

	/**
	 * Resets the view to the origin, then asks activateInto for target bounds in a fresh
	 * rectangle, and activates for real (null bounds, true) only when those bounds fit the view.
	 */
	public final void scrollIntoView(int mode) {
		notifyParent();
		navigation.setViewOrigin(0, 0);
		syncScrollPosition();
		final Bounds scrollBounds = new Bounds();
		if (activateInto(mode, scrollBounds, false)) {
			if (fitsInView(scrollBounds)) {
				activateInto(mode, null, true);
			}
		}
	}

	@Override
	public final void onSelect(int direction) {
		// Each call moves scrollX and scrollY part way toward the view origin times 256 through
		// easeToward, with direction as its step, and calls cacheBounds only when something moved.
		final Bounds bounds = navigation.viewBounds;
		final int targetX = bounds.getX() << 8;
		final int targetY = bounds.getY() << 8;
		if (scrollX != targetX || scrollY != targetY) {
			scrollX = HtmlBox.easeToward(scrollX, targetX, direction);
			scrollY = HtmlBox.easeToward(scrollY, targetY, direction);
			cacheBounds();
		}
		super.onSelect(direction);
	}

	public final int scrollPage(int direction) {
		// At the edge in that direction nothing moves and -1 is returned.
		if (!navigation.isEdgeReached(direction)) {
			// The page scroll runs with scrollPeriod 20, and the finally block puts the old period
			// back even if scrollEdge throws.
			final int originalScrollPeriod = navigation.scrollPeriod;
			navigation.scrollPeriod = 20;
			try {
				navigation.scrollEdge(direction);
			} finally {
				navigation.scrollPeriod = originalScrollPeriod;
			}
			// If the current bounds, shrunk by snapOffset toward their center, are no longer in
			// view, the child nearest the view center takes the selection.
			final Bounds bounds = scrollTarget;
			fillBounds(bounds);
			offsetByScroll(bounds);
			expandRect(bounds, expandedBounds, -snapOffset);
			if (!fitsInView(expandedBounds)) {
				showSelection();
			}
			return -2;
		}
		return -1;
	}

	@Override
	public final void onScroll(int width, int height) {
		if (false && maxChildExtent(width) > height && scrollBarWidth != 0) {
			maxChildExtent(width - scrollBarWidth);
		}
		// Both caps are Integer.MAX_VALUE unless changed, so the given size is normally used as
		// is.
		setSize(Math.min(width, maxWidth), Math.min(height, maxHeight));
		recalculateBounds();
		updateContentBounds();
	}

	/**
	 * Makes the ready child under the point (children's coordinates) the active one. Unless exact,
	 * a point between children picks the visible ready child nearest to it vertically. Returns
	 * whether a child became active.
	 */
	public final boolean selectChildAt(int x, int y, boolean exact) {
		Widget best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); ++i) {
			final Widget c = getChild(i);
			if (!c.isReady()) {
				continue;
			}
			// Distances are 0 when the point lies inside the child on that axis; bottom and right
			// are exclusive, so a child from y 10 to bottom 30 gives dy 6 for y 35 and dy 1 for y
			// 30.
			final int dy = y < c.yPos ? c.yPos - y : y >= c.getBottom() ? y - c.getBottom() + 1 : 0;
			final int dx = x < c.xPos ? c.xPos - x : x >= c.getRight() ? x - c.getRight() + 1 : 0;
			// A direct hit wins at once and needs only a ready child; nearest candidates must also
			// be visible, only the vertical distance counts, and the first child wins ties.
			if (dx == 0 && dy == 0) {
				best = c;
				break;
			}
			if (!exact && dy < bestDistance && isChildVisible(c)) {
				best = c;
				bestDistance = dy;
			}
		}
		return best != null && best.closeIfReady();
	}

	/**
	 * Moves the view back to the top left of the content.
	 */
	public final void scrollToTop() {
		navigation.setViewOrigin(0, 0);
		syncScrollPosition();
	}

	public final void selectFirstClickable() {
		for (int i = 0; i < getChildCount(); ++i) {
			final Widget c = getChild(i);
			if (c.isReady()) {
				tryScrollToChild(c);
				return;
			}
		}
	}

	private void relayoutFrom(int index) {
		// That child goes to the margin, and each later one goes to the margin one gap below its
		// predecessor, keeping its size; updatingLayout keeps onChildAdded from restacking again.
		updatingLayout = true;
		Widget prev = getChild(index);
		prev.setX(margin);
		for (Widget c1; ++index < getChildCount(); prev = c1) {
			c1 = getChild(index);
			c1.setBounds(margin, prev.getBottom() + gap, c1.width, c1.height);
		}
		updatingLayout = false;
	}

	@Override
	public final void onChildAdded(Widget child) {
		// Restacks from this child only when the next one is not exactly one gap below it, then
		// refreshes the scroll and the extent.
		if (!updatingLayout) {
			final int index = indexOfChild(child);
			if (index < getChildCount() - 1) {
				final Widget next = getChild(index + 1);
				if (child.getBottom() + gap - next.yPos != 0) {
					relayoutFrom(index);
				}
			}
			scrollToSelected();
			recalculateBounds();
		}
	}

	/**
	 * Grows the rectangle by offset on every side; a negative offset shrinks it but never past its
	 * center, so x 0 width 60 with offset -40 gives left 40 and right 20, clamped to x 30 width 0.
	 */
	private static void expandRect(Bounds bounds, Bounds target, int offset) {
		final int centerX = bounds.getX() + bounds.getWidth() / 2;
		final int centerY = bounds.getY() + bounds.getHeight() / 2;
		final int left = bounds.getX() - offset;
		final int top = bounds.getY() - offset;
		final int right = bounds.getRight() + offset;
		final int bottom = bounds.getBottom() + offset;
		final int minX = Math.min(left, centerX);
		final int minY = Math.min(top, centerY);
		final int width = Math.max(right, centerX) - minX;
		final int height = Math.max(bottom, centerY) - minY;
		target.setBounds(minX, minY, width, height);
	}

	private void growRect(Bounds bounds, Bounds target) {
		expandRect(bounds, target, snapOffset);
	}

	private void shrinkRect(Bounds bounds, Bounds target) {
		expandRect(bounds, target, -snapOffset);
	}

	/**
	 * Child rectangle relative to this pane, shifted by the scroll offset; with scrollY 7680 it
	 * moves down 30.
	 */
	private void fillRectFromChild(Widget child, Bounds bounds) {
		bounds.xPos = child.getRelativeX(this);
		bounds.yPos = child.getRelativeY(this);
		bounds.width = child.width;
		bounds.height = child.height;
		offsetByScroll(bounds);
	}

	private void offsetByScroll(Bounds bounds) {
		bounds.xPos -= getPaddingX();
		bounds.yPos -= getPaddingY();
	}

	/**
	 * Shifts the view by the negated scroll offset and selects the ready child nearest its center;
	 * if none takes the selection, the parent is notified.
	 */
	public final void showSelection() {
		final Bounds q = viewCopy;
		q.copyFrom(navigation.viewBounds);
		q.xPos += getPaddingX();
		q.yPos += getPaddingY();
		if (!selectChildAt(q.xPos + q.width / 2, q.yPos + q.height / 2, false)) {
			notifyParent();
		}
	}

	private void updateContentBounds() {
		final Bounds bounds = navigation.targetBounds;
		final int contentWidth = bounds.getWidth();
		final int contentHeight = bounds.getHeight();
		// A scroll bar is reserved only for an axis that overflows, and it takes space from the
		// other axis; a 200 by 100 pane with content 300 high gets a 186-wide view.
		final boolean horizontalScroll = contentWidth > width;
		final boolean verticalScroll = contentHeight > height;
		final int viewWidth;
		if (verticalScroll && scrollBarWidth != 0) {
			viewWidth = Math.max(0, width - scrollBarWidth);
		} else {
			viewWidth = width;
		}
		final int viewHeight;
		if (horizontalScroll && scrollBarWidth != 0) {
			viewHeight = Math.max(0, height - scrollBarWidth);
		} else {
			viewHeight = height;
		}
		// When navigation reports no change the children are left alone; otherwise children marked
		// clampWidth are narrowed to getContentWidth.
		if (!navigation.setViewOffset(viewWidth, viewHeight)) {
			return;
		}
		final int newWidth = navigation.viewBounds.getWidth();
		for (int i = 0; i < getChildCount(); ++i) {
			final Widget c = getChild(i);
			if (false) {
				c.setWidth(newWidth - c.xPos);
			} else {
				if (c.clampWidth && c.width > getContentWidth()) {
					c.setWidth(getContentWidth());
				}
			}
		}
	}

	/**
	 * Fills a gradient thumb inset by one pixel where the size allows, at least 1 pixel thick, and
	 * outlines the whole thumb in arrowColor.
	 */
	private void drawScrollbar(GraphicsCanvas canvas, int x, int y, int width, int height, boolean horizontal) {
		if (horizontal) {
			final int barY = y + 1;
			final int barHeight = Math.max(1, height - 2);
			final int barX, barWidth;
			if (width > 2) {
				barX = x + 1;
				barWidth = width - 2;
			} else {
				barX = x;
				barWidth = 1;
			}
			HtmlBox.fillHorizontalGradient(canvas, highlightColor, shadowColor, barX, barY, barWidth, barHeight);
		} else {
			final int barX = x + 1;
			final int barWidth = Math.max(1, width - 2);
			final int barY, barHeight;
			if (height > 2) {
				barY = y + 1;
				barHeight = height - 2;
			} else {
				barY = y;
				barHeight = 1;
			}
			HtmlBox.fillVerticalGradient(canvas, highlightColor, shadowColor, barX, barY, barWidth, barHeight);
		}
		canvas.setGraphicsColor(arrowColor);
		canvas.drawRect(x, y, width - 1, height - 1);
	}

	private void drawScrollRect(GraphicsCanvas canvas, int x, int y, int width, int height) {
		canvas.setGraphicsColor(borderColor);
		canvas.fillRect(x, y, width, height);
	}

	/**
	 * Returns content bottom minus view bottom, view top minus content top, and view top, in that
	 * order, for restoreLayout.
	 */
	private int[] captureLayout() {
		final Bounds bounds = navigation.targetBounds;
		final Bounds viewBounds = navigation.viewBounds;
		final int pageBottomOffset = bounds.getBottom() - viewBounds.getBottom();
		final int pageTopOffset = viewBounds.getY() - bounds.getY();
		final int pageTop = viewBounds.getY();
		final int[] result = new int[]{ pageBottomOffset, pageTopOffset, pageTop };
		return result;
	}

	/**
	 * anchor is the selection before the event. If the new selection is at or below it, the old
	 * gap from the content top is kept, otherwise the old gap to the content bottom; the result is
	 * clamped to the content and the view is moved there.
	 */
	private void restoreLayout(Widget anchor, int[] layout) {
		final NavigationView nav = navigation;
		final int pageBottomOffset = layout[0];
		final int pageTopOffset = layout[1];
		final int pageTop = layout[2];
		final Widget selected = asTopLevel();
		if (anchor != null && selected != null) {
			final boolean selectedIsAfter = selected.getRelativeY(this) < anchor.getRelativeY(this) ? false : true;
			final int clientX = nav.viewBounds.getX();
			final int clientWidth = nav.viewBounds.getWidth();
			final int clientHeight = nav.viewBounds.getHeight();
			final int preferredY;
			if (selectedIsAfter) {
				preferredY = nav.targetBounds.getY() + pageTopOffset;
			} else {
				preferredY = nav.targetBounds.getBottom() - pageBottomOffset - clientHeight;
			}
			final int minimumY = nav.targetBounds.getY();
			final int maximumY = nav.targetBounds.getBottom() - clientHeight;
			final int candidateY = Math.min(preferredY, maximumY);
			final int clientY = Math.max(candidateY, minimumY);
			nav.ensureVisible(clientX, clientY, clientWidth, clientHeight);
			// scrollY moves by the same amount as the view, which keeps the eased lag unchanged; a
			// 30-pixel move adds 7680.
			scrollY += (clientY - pageTop) << 8;
			scrollToChild(selected);
		}
	}

	private void dragScrollbar(Point point) {
		final Bounds scrollBounds = dragBounds;
		final Bounds bounds = navigation.viewBounds;
		final Bounds contentBounds = navigation.targetBounds;
		final int clientWidth = bounds.getWidth();
		final int clientHeight = bounds.getHeight();
		final int contentWidth = contentBounds.getWidth();
		final int contentHeight = contentBounds.getHeight();
		scrollBounds.xPos = bounds.getX();
		scrollBounds.yPos = bounds.getY();
		scrollBounds.width = clientWidth;
		scrollBounds.height = clientHeight;
		if (draggingVertical) {
			// Pointer position as a fraction of the view with 8 fractional bits, mapped onto the
			// scroll range; y 50 in a 200 view over 600 content gives 64, and 64 * 400 >> 8 = 100.
			final int fraction = (point.y << 8) / clientHeight;
			final int offset = fraction * (contentHeight - clientHeight) >> 8;
			scrollBounds.yPos = offset;
		}
		if (draggingHorizontal) {
			final int fraction = (point.x << 8) / clientWidth;
			final int offset = fraction * (contentWidth - clientWidth) >> 8;
			scrollBounds.xPos = offset;
		}
		navigation.ensureVisibleRect(scrollBounds);
	}

	public final void draw(GraphicsCanvas c, int x, int y) {
		final Bounds bounds = navigation.viewBounds;
		final Bounds contentBounds = navigation.targetBounds;
		final int clientX = bounds.getX();
		final int clientY = bounds.getY();
		final int clientWidth = bounds.getWidth();
		final int clientHeight = bounds.getHeight();
		final int contentWidth = contentBounds.getWidth();
		final int contentHeight = contentBounds.getHeight();
		final int clipX = c.getClipX();
		final int clipY = c.getClipY();
		final int clipWidth = c.getClipWidth();
		final int clipHeight = c.getClipHeight();
		// Children are clipped to the view, which excludes the scroll bars, and the caller's clip
		// is restored before the bars are drawn.
		c.setClipRect(x, y, clientWidth, clientHeight);
		super.draw(c, x, y);
		c.setClip(clipX, clipY, clipWidth, clipHeight);
		if (scrollBarWidth != 0) {
			if (contentHeight > clientHeight) {
				final int barX = x + width - scrollBarWidth;
				drawScrollRect(c, barX, y, scrollBarWidth, height);
				// Thumb length is the view squared over the content, so 200 * 200 / 600 = 66.
				final int barLength = clientHeight * clientHeight / contentHeight;
				final int barOffset = scaleProportion(clientY, clientHeight, contentHeight, barLength);
				drawScrollbar(c, barX, y + barOffset, scrollBarWidth, barLength, false);
			}
			if (contentWidth > clientWidth) {
				final int barY = y + height - scrollBarWidth;
				drawScrollRect(c, x, barY, width, scrollBarWidth);
				final int barLength = clientWidth * clientWidth / contentWidth;
				final int barOffset = scaleProportion(clientX, clientWidth, contentWidth, barLength);
				drawScrollbar(c, x + barOffset, barY, barLength, scrollBarWidth, true);
			}
		}
	}

	@Override
	public final int optionAt(InputEvent event, int x, int y) {
		final Point point = new Point(x, y);
		// A press clears all drag modes; then a press in the right strip starts a vertical bar
		// drag and one in the bottom strip a horizontal one, each jumping the view at once.
		if (event.isPress()) {
			draggingVertical = false;
			draggingHorizontal = false;
			dragging = false;
			if (hasChildren() && scrollBarWidth != 0) {
				if (x > width - scrollBarWidth && navigation.canScrollDown()) {
					draggingVertical = true;
				} else if (y > height - scrollBarWidth && navigation.canScrollUp()) {
					draggingHorizontal = true;
				}
				if (draggingHorizontal || draggingVertical) {
					dragScrollbar(point);
					return -2;
				}
			}
		} else if (event.isDrag()) {
			if (hasChildren()) {
				if (scrollBarWidth != 0 && (draggingHorizontal || draggingVertical)) {
					dragScrollbar(point);
					return -2;
				} else if (dragging) {
					final Point mouse = event.point;
					final Bounds bounds = navigation.viewBounds;
					final Bounds temp = dragRect;
					temp.xPos = dragStartX + mouse.x;
					temp.yPos = dragStartY + mouse.y;
					temp.width = bounds.getWidth();
					temp.height = bounds.getHeight();
					navigation.ensureVisibleRect(temp);
				}
			}
		} else if (event.isEnd()) {
			draggingVertical = false;
			draggingHorizontal = false;
			dragging = false;
		} else if (event.isScrollUp()) {
			return scrollPage(1);
		} else if (event.isScrollDown()) {
			return scrollPage(2);
		}
		// A drag not taken by a scroll bar also selects the child exactly under the point, and
		// restores the page position if the selection changed.
		if (event.isDrag()) {
			final Widget selected = asTopLevel();
			final int[] layout = captureLayout();
			selectChildAt(x, y, true);
			if (selected != asTopLevel()) {
				restoreLayout(selected, layout);
			}
			return -1;
		}
		return -1;
	}

	@Override
	public final int handleEvent(KeyPress c) {
		final Widget selected = asTopLevel();
		// Selection and page position are captured before the parent handles the key, so a focus
		// change made by either path can be restored at the end.
		final int[] layout = captureLayout();
		int response = super.handleEvent(c);
		keys: {
			if (response == -1) {
				final int code;
				if (false) {
					code = c.keyCode;
				} else {
					code = c.keyType;
				}
				// codes 15 to 18 scroll by a page, the others move the focus
				final int mappedCode;
				final boolean moveFocus;
				switch (code) {
					case 1:
					case 2:
					case 3:
					case 4:
						mappedCode = code;
						moveFocus = true;
						break;
					// Codes 9 and 10 move in direction 3 or 4, and fall back to 1 or 2 once that
					// edge is reached.
					case 9:
						mappedCode = navigation.isEdgeReached(3) ? 1 : 3;
						moveFocus = true;
						break;
					case 10:
						mappedCode = !navigation.isEdgeReached(4) ? 4 : 2;
						moveFocus = true;
						break;
					case 15:
						mappedCode = 1;
						moveFocus = false;
						break;
					case 16:
						mappedCode = 2;
						moveFocus = false;
						break;
					case 17:
						mappedCode = 3;
						moveFocus = false;
						break;
					case 18:
						mappedCode = 4;
						moveFocus = false;
						break;
					default:
						response = -1;
						break keys;
				}
				if (moveFocus) {
					// q1 holds the current bounds in scroll-shifted coordinates, q3 the same
					// bounds shrunk by snapOffset, and q2 them grown by it.
					final Bounds q1 = pointerBounds;
					final Bounds q2 = targetBounds;
					final Bounds q3 = probeBounds;
					fillBounds(q1);
					offsetByScroll(q1);
					// When the current bounds are out of view, the child nearest the view center
					// is selected and its bounds are used.
					if (!navigation.isVisibleIn(q1)) {
						showSelection();
						fillBounds(q1);
						offsetByScroll(q1);
					}
					shrinkRect(q1, q3);
					// When canScrollTo refuses, focus moves with activateWithBounds, which updates
					// q1, and the view then follows the new bounds; if no focus moves, the view
					// scrolls to the edge unless it is already there.
					if (!navigation.canScrollTo(q3, mappedCode)) {
						response = -1;
						if (activateWithBounds(mappedCode, q1)) {
							shrinkRect(q1, q3);
							growRect(q1, q2);
							if (!navigation.isVisibleIn(q3)) {
								if (!navigation.canScrollTo(q3, mappedCode)) {
									navigation.ensureVisibleRect(q2);
									notifyScroll(mappedCode);
								} else {
									navigation.scrollToward(mappedCode, q2);
									if (!navigation.canScrollTo(q3, mappedCode)) {
										notifyScroll(mappedCode);
									}
								}
							} else {
								navigation.scrollToward(mappedCode, q2);
								notifyScroll(mappedCode);
							}
							response = -2;
						} else {
							response = -1;
							if (!navigation.isEdgeReached(mappedCode)) {
								response = -2;
								navigation.scrollEdge(mappedCode);
							}
						}
					} else {
						// Otherwise the view only scrolls toward the grown bounds, with no change
						// of focus.
						response = -2;
						growRect(q1, q2);
						navigation.scrollToward(mappedCode, q2);
					}
				} else {
					response = scrollPage(mappedCode);
				}
			}
		}
		if (selected != asTopLevel()) {
			restoreLayout(selected, layout);
		}
		return response;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public ScrollPane(int x, int y, int width, int height, boolean snap) {
		// Only this constructor sets margin and gap to 1; the six-argument one leaves both at 0.
		this(x, y, width, height, snap, false);
		margin = 1;
		gap = 1;
	}

	public ScrollPane(int x, int y, int width, int height, boolean snap, boolean unused) {
		super(x, y, width, height);
		maxWidth = Integer.MAX_VALUE;
		maxHeight = Integer.MAX_VALUE;
		draggingVertical = false;
		draggingHorizontal = false;
		dragging = false;
		dragEnabled = true;
		borderColor = 0xff000000;
		highlightColor = -1184275;
		shadowColor = -3618616;
		arrowColor = -3618616;
		scrollBarWidth = 14;
		childBounds = new Bounds();
		scrollTarget = new Bounds();
		expandedBounds = new Bounds();
		dragBounds = new Bounds();
		pointerBounds = new Bounds();
		targetBounds = new Bounds();
		probeBounds = new Bounds();
		childRect = new Bounds();
		dragRect = new Bounds();
		viewCopy = new Bounds();
		// navigation is built with codes 1 to 4, the same values that handleEvent and scrollPage
		// pass as directions.
		navigation = new NavigationView(1, 2, 3, 4);
		navigation.setViewOffset(width, height);
		// snap gives a 40-pixel snapOffset, otherwise 0.
		snapOffset = !snap ? 0 : 40;
	}
}
