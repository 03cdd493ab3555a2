package unnamed;

import java.util.Vector;

public abstract class WidgetContainer extends Widget {
	/**
	 * Children keep insertion order, and focusIndex points into this list, so every insert or
	 * removal at or before it has to shift it.
	 */
	private final Vector children = new Vector(32, 32);

	/** Index of the active child within {@link #children}, or -1 if there is none. */
	private int focusIndex = -1;

	/** Appends the given widget to this container.
	 * @param child The child to append.
	 * @return False if the widget is null or already a child of this container. */
	public final boolean addChild(Widget child) {
		// Appending is an insert at the current count, so appending follows the same detach and
		// focus rules as insertChild.
		return insertChild(child, childCount());
	}

	public void onChildChanged(Widget child) {
	}

	/** Creates a container with the given bounds. */
	public WidgetContainer(int width, int height, int contWidth, int contHeight) {
		super(width, height, contWidth, contHeight);
	}

	public WidgetContainer() {
	}

	/** Activates this container within its parent and clears its active child. */
	public final void activate() {
		// Passing null gives index -1, so this activates the container in its parent and drops its
		// active child in one call.
		setActiveChild(null);
	}

	public final boolean attachChild(Widget child) {
		return addChild(child);
	}

	/** Returns the index of the given child widget within this container's list of children.
	 * Yields -1 if passed null or the given widget is not a child. */
	public final int indexOf(Widget widget) {
		return children.indexOf(widget);
	}

	/** Returns the child at the given index in this container. */
	public final Widget childAt(int index) {
		return (Widget) children.elementAt(index);
	}

	/** Returns the child last in this container. */
	public final Widget lastChild() {
		return (Widget) children.lastElement();
	}

	/** Returns the number of children in this container. */
	public final int childCount() {
		return children.size();
	}

	/** @return The width of the left inset area. */
	public int getInsetLeft() {
		return 0;
	}

	/** @return The height of the top inset area. */
	public int getInsetTop() {
		return 0;
	}

	/** @return Whether this container is focused as a whole instead of through its children. */
	public boolean isFocusable() {
		return false;
	}

	public final boolean hasChildren() {
		return (childCount() != 0);
	}

	public final boolean clearChildren() {
		return removeAll();
	}

	/** Returns the Z-order of this Widget which affects the placement of overlays. */
	public int getZOrder() {
		// A non-focusable container reports 500, between plain widgets at 0 and focusable widgets
		// at 1000.
		return (isFocusable() ? super.getZOrder() : 500);
	}

	/** Returns whether the given widget is a child of this container.
	 * @param widget The widget to check for. */
	public final boolean isChildOf(Widget widget) {
		// This tests the parent link, not list membership, so it takes the same time regardless of
		// the number of children.
		return (widget != null) && (widget.parent == this);
	}

	/** Detaches the given child widget from this container and removes it from the children list. Yields false if passed
	 * null or if the provided widget is not a child.
	 * @param child The child to remove.
	 * @return Whether the child was removed. */
	public final boolean removeChild(Widget child) {
		if (isChildOf(child)) {
			int position = indexOf(child);
			if (position != -1) {
				return removeChildAt(position);
			}
		}
		return false;
	}

	/** Removes all of the children from this container.
	 * @return False if there were no children. */
	public final boolean removeAll() {
		if (!hasChildren()) {
			return false;
		}
		// Removing from the end avoids shifting later children, so focusIndex is only reset, never
		// decremented.
		while (hasChildren()) {
			removeChildAt(childCount() - 1);
		}
		return true;
	}

	/** Returns the index next to the given one in the given direction.
	 * @param type The direction: 1 steps back, 2 steps forward, anything else yields -1.
	 * @param index Current index to navigate from.
	 * @return The next index, or -1 if it lies outside {@link #children}. */
	public int findNextIndex(int type, int index) {
		switch (type) {
		case 1:
			--index;
			break;
		case 2:
			++index;
			break;
		default:
			index = -1;
			break;
		}
		// Stepping forward from the last of 3 children gives 3, which becomes -1 and ends the
		// navigation loop.
		return ((index >= 0 && index < childCount()) ? index : -1);
	}

	/** Fills the given Rect with the bounds of the active child, in this container's coordinates, or with this container's
	 * own bounds if it is focusable or has no active child.
	 * @param temp The Rect to fill. */
	public final void fillBounds(Rect temp) {
		if (isFocusable()) {
			super.fillBounds(temp);

		} else {
			Widget child = getActiveChild();
			if (child != null) {
				child.fillBounds(temp);
				// The child fills its own coordinates, so its position plus this container's
				// insets moves the result into this container's coordinates.
				temp.x += (child.x + getInsetLeft());
				temp.y += (child.y + getInsetTop());

			} else {
				super.fillBounds(temp);
			}
		}
	}

	/** Returns the active widget of this subtree, if any. Recursively follows the active children, starting with this
	 * container, down to the deepest one. */
	public final Widget getActiveWidget() {
		if (isCurrent()) {
			Widget child = getActiveChild();
			// Recursion ends at a child with no active child of its own, or at a plain widget.
			return ((child != null) ? child.getActiveWidget() : this);
		}
		return null;
	}

	/** Returns the active child of this container, if any. Similar to {@link #getActiveWidget()} but only checks this
	 * widget's immediate children. */
	public final Widget getActiveChild() {
		return ((focusIndex != -1) ? childAt(focusIndex) : null);
	}

	/** Clear the focus of this container, and that of the active child, if any. */
	public final void clearFocus() {
		super.clearFocus();
		// The index is reset, so getActiveChild yields null afterwards.
		if (focusIndex != -1) {
			childAt(focusIndex).clearFocus();
			focusIndex = -1;
		}
	}

	/** Activates this container and makes the given widget its active child. The previously active child loses its focus.
	 * @param child The widget to set active, or null to only clear the active child. */
	public final void setActiveChild(Widget child) {
		// Activating in the parent first makes the chain of active children from the root lead to
		// this container.
		super.activate();
		int position = indexOf(child);
		// Setting the current child again does nothing; otherwise the new child gains focus before
		// the old one loses it.
		if (position != focusIndex) {
			if (position != -1) {
				child.setFocused(true);
			}

			if (focusIndex != -1) {
				childAt(focusIndex).clearFocus();
				focusIndex = -1;
			}

			focusIndex = position;
		}
	}

	/**
	 * Only the direct children receive the value; each child passes it further down only if it is
	 * a container.
	 */
	public void onTick(int value) {
		int children = childCount();
		for (int i = 0; i < children; ++i) {
			childAt(i).onTick(value);
		}
	}

	/** Renders the children of this container from first to last, shifted by the left and top insets.
	 * @param g Graphics context to render to.
	 * @param offsetX The X offset passed on to the children.
	 * @param offsetY The Y offset passed on to the children. */
	public void paint(Painter g, int offsetX, int offsetY) {
		int insetLeft = getInsetLeft();
		int insetTop = getInsetTop();

		// The translation is applied only when needed and undone afterwards, so the caller's
		// Painter origin is unchanged.
		if (insetLeft != 0 || insetTop != 0) {
			g.translate(insetLeft, insetTop);
		}

		int children = childCount();
		for (int i = 0; i < children; ++i) {
			childAt(i).paintIfVisible(g, offsetX, offsetY);
		}

		if (insetLeft != 0 || insetTop != 0) {
			g.translate(-insetLeft, -insetTop);
		}
	}

	/** Returns the first result other than -1 of the hittable children, or -1. */
	public int findFirst(KeyPress key) {
		int index;

		int children = childCount();
		for (int i = 0; i < children; ++i) {
			Widget child = childAt(i);

			if (child.isHittable()) {
				index = child.findFirst(key);

				if (index != -1) {
					return index;
				}
			}
		}
		return -1;
	}

	/** Returns the identification code of the hit at the given coordinates, or -1. This container is asked first, then
	 * its active child, then this container's own code. */
	public int hitTestPoint(InputEvent hit, int hitX, int hitY) {
		if (isCurrent()) {
			// The point becomes relative to this container's top-left corner.
			hitX -= x;
			hitY -= y;

			if (contains(hitX, hitY)) {
				// hitTestChild is asked before the insets are removed, so it gets coordinates from
				// the container's own corner.
				int index = hitTestChild(hit, hitX, hitY);
				if (index != -1) {
					return index;
				}

				// Child positions are relative to the inset area, so the insets are removed before
				// asking the child.
				hitX -= getInsetLeft();
				hitY -= getInsetTop();

				// Only the active child is hit-tested; other children never receive hits here.
				if (focusIndex != -1) {
					Widget child = childAt(focusIndex);

					if (child.isCurrent()) {
						index = child.hitTestPoint(hit, hitX, hitY);
						if (index != -1) {
							return index;
						}
					}
				}

				int identifier = hitTestSelf(hit);
				return (identifier != -1) ? identifier : -1;
			}
		}
		return -1;
	}

	public boolean removeChildAt(int index) {
		Widget child = childAt(index);
		if (isChildOf(child)) {
			if (index != focusIndex) {
				child.setFocused(true);
			}

			// The first invalidate reports the old area through the old parent chain; after
			// detaching, the second stores the area on the child itself.
			child.invalidate();
			child.parent = null;
			child.invalidate();

			// Removing before the active child shifts it down: with focus at 3, removing index 1
			// makes it 2.
			children.removeElementAt(index);
			if (index != focusIndex) {
				if (focusIndex != -1 && index < focusIndex) {
					--focusIndex;
				}
			} else {
				focusIndex = -1;
			}
			return true;
		}
		return false;
	}

	/** Inserts the given widget at the given index, detaching it from its former parent first. The widget becomes the
	 * active child if its active widget has a higher Z-order than the active widget of this tree.
	 * @return False if the widget is null or already a child of this container. */
	public boolean insertChild(Widget child, int index) {
		// A widget that is already a child is rejected, so the list never holds duplicates.
		if (child != null && child.parent != this) {
			if (child.parent != null) {
				// The old parent is kept in a local because removeChild clears child.parent.
				WidgetContainer oldParent = child.parent;
				child.parent.removeChild(child);
				oldParent.invalidate();
			}

			// Both calls yield a widget: the root has no parent, and the child is detached by now,
			// so each of them is current.
			boolean wasCurrent = (getRoot().getActiveWidget().getZOrder() < child.getActiveWidget().getZOrder());

			if (!wasCurrent) {
				child.clearFocus();
			} else {
				// The old active child is cleared before insertion so that focusIndex can be set
				// directly to the new index.
				setActiveChild(null);
			}

			child.parent = this;
			children.insertElementAt(child, index);
			child.invalidate();

			if (!wasCurrent) {
				// Inserting at or before the active child shifts it up: with focus at 2, inserting
				// at 2 makes it 3.
				if (focusIndex != -1 && index <= focusIndex) {
					++focusIndex;
				}

			} else {
				focusIndex = index;
			}
			return true;
		}
		return false;
	}

	/** Navigates among the children of this container, starting at the active child, unless this container is focusable
	 * as a whole. */
	public final boolean navigateAndFocus(int type, Rect temp, boolean enable) {
		if (isFocusable()) {
			return super.navigateAndFocus(type, temp, enable);
		}

		int index = focusIndex;
		if (index == -1) {
			// No active child: start from the last child for types 1 and 3, else from the first.
			index = childCount();

			if (index > 0) {
				// With 4 children, types 1 and 3 start at index 3 and all other types start at 0.
				index = ((type == 1 || type == 3) ? (index - 1) : 0);
			} else {
				index = -1;
			}
		}

		while (index != -1) {
			Widget child = childAt(index);

			// The child reports bounds in its own coordinates, so its position is added to them.
			if (child.navigateAndFocus(type, temp, enable)) {
				if (temp != null) {
					temp.x += child.x;
					temp.y += child.y;
				}
				return true;
			}
			// Type 3 or any other unknown type yields -1, so only the starting child is tried.
			index = findNextIndex(type, index);
		}
		return false;
	}

	/** Computes and stores in {@code temp} the X and Y distances from the given location to the child closest to it. If
	 * this is focusable, then this behaves as implemented in the base class.
	 * @param xPos X of the destination coordinate to reach.
	 * @param yPos Y of the destination coordinate to reach.
	 * @param temp The array to store the X and Y distances in respectively.
	 * @param doScrolling Whether the closest child should be activated as well.
	 * @param temp2 Passed on to the children.
	 * @return Whether any child could be reached. */
	public final boolean computeScrollOffset(int xPos, int yPos, int[] temp, boolean doScrolling, boolean temp2) {
		if (isFocusable()) {
			return super.computeScrollOffset(xPos, yPos, temp, doScrolling, temp2);
		}

		int bestOffsetX = Integer.MAX_VALUE;
		int bestOffsetY = Integer.MAX_VALUE;
		int bestOffsetTotal = Integer.MAX_VALUE;
		int bestIndex = -1;

		// Children are positioned inside the insets, so the target is moved into that space.
		xPos -= getInsetLeft();
		yPos -= getInsetTop();

		int children = childCount();
		for (int i = 0; i < children; ++i) {
			Widget child = childAt(i);

			// The search passes false, so no child is activated until the closest one is known.
			if (child.computeScrollOffset(xPos - child.x, yPos - child.y, temp, false, temp2)) {
				int offsetX = temp[0];
				int offsetY = temp[1];
				// Comparing squared distances avoids a square root: offsets 3 and 4 give 25.
				int offsetTotal = (offsetX * offsetX) + (offsetY * offsetY);

				if (offsetTotal < bestOffsetTotal) {
					bestOffsetTotal = offsetTotal;
					bestIndex = i;
					bestOffsetX = offsetX;
					bestOffsetY = offsetY;
				}

				// A distance of 0 cannot be improved, so the search stops.
				if (offsetTotal == 0) {
					break;
				}
			}
		}

		if (bestIndex != -1) {
			// Have to set afterward so the earlier call doesn't affect stored values.
			temp[0] = bestOffsetX;
			temp[1] = bestOffsetY;

			if (doScrolling) {
				Widget child = childAt(bestIndex);

				// The second call activates the closest child and writes that child's offsets into
				// temp again.
				child.computeScrollOffset(xPos - child.x, yPos - child.y, temp, doScrolling, temp2);
			}

			return true;
		}
		return false;
	}
}
