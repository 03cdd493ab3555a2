/*
 * Base of the UI tree: a rectangle placed relative to its parent WidgetGroup, with drawing,
 * pointer hit-testing and damage tracking. Coordinate conversions walk up through parents, adding
 * each widget's x and y and the parent's scroll offset. Every geometry setter funnels into
 * updateBounds, which marks the old and new rectangles as damaged and notifies the parent. Damage
 * is merged at the parentless widget until takeCachedBounds collects it. removeFromParent asks the
 * parent to select this widget, and isRoot is true for a parentless widget or the parent's
 * selected child.
 */
package unnamed;

public abstract class Widget {
    /**
     * Union of pending damaged rectangles. Only a parentless widget stores it; every other widget
     * passes damage upward. Null when nothing is pending.
     */
    private Bounds cachedBounds;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * render skips hidden widgets, and setVisible damages the full area when this changes.
     */
    public boolean visible = true;
    public boolean dirty;
    /** Set on rows that a scroll pane may narrow to its item width. */
    public boolean shrinkable;
    /** Set on rows of the route panel that stay listed whatever the selection. */
    public boolean alwaysVisible;
    public WidgetGroup parent;

    public abstract void paint(GraphicsContext graphics, int offsetX, int offsetY);

    /**
     * Starts dispatch at the event's own coordinates, which are treated as parent space, since
     * dispatchMouse subtracts x and y.
     */
    public final int handleMouse(final PointerEvent inputState) {
        return this.dispatchMouse(inputState, inputState.x, inputState.y);
    }

    /**
     * The overshoot values are discarded. This succeeds, and selects the widget, only when it is
     * active and, with requireInside, the offset lies within it.
     */
    public final boolean clampAndRemove(final int offsetX, final int offsetY, final boolean requireInside) {
        return this.clampOffset(offsetX, offsetY, new int[2], true, requireInside);
    }

    public final boolean queryBounds(final int mode, final Bounds bounds) {
        return this.fetchBounds(mode, bounds, false);
    }

    /**
     * Same test as queryBounds with no rectangle to fill; a success also selects the widget in its
     * parent.
     */
    public final boolean queryAndRemove(final int mode) {
        return this.fetchBounds(mode, null, true);
    }

    /**
     * The base version ignores force and damages the whole widget area.
     */
    public void invalidate(final boolean force) {
        this.setFullBounds();
    }

    /**
     * Hands the pending damage to the caller and resets it, so each damaged region is reported
     * once.
     */
    public final Bounds takeCachedBounds() {
        final Bounds bounds = this.cachedBounds;
        this.cachedBounds = null;
        return bounds;
    }

    /**
     * Fills the rectangle in the widget's own coordinates, with its origin at 0,0.
     */
    public void fillBounds(final Bounds bounds) {
        bounds.x = 0;
        bounds.y = 0;
        bounds.width = this.width;
        bounds.height = this.height;
    }

    /**
     * Hook for containers to hit-test children with coordinates already local to this widget.
     * Returning -1 lets dispatchMouse try findHit.
     */
    public int childHit(final PointerEvent inputState, final int localX, final int localY) {
        return -1;
    }

    public int findHit(final PointerEvent inputState) {
        return -1;
    }

    public int findKeyHit(final KeyPress keyEvent) {
        return -1;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public void onFlagChange(final int elapsed) {
        return;
    }

    public void onHorizontalChange(final int newWidth, final int newHeight) {
        return;
    }

    public void onVerticalChange(final int deltaY, final int deltaHeight) {
        return;
    }

    public void refresh() {
        this.invalidate(false);
    }

    public final void setFullBounds() {
        this.cacheBounds(0, 0, this.width, this.height);
    }

    public Widget(final int startX, final int startY, final int width, final int height) {
        this.x = startX;
        this.y = startY;
        this.width = width;
        this.height = height;
    }

    public Widget() {
        super();
    }

    public final int getBottom() {
        return this.y + this.height;
    }

    public final int getRight() {
        return this.x + this.width;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Active widgets rank 1000 and all others 0.
     */
    public int getPriority() {
        return this.isActive() ? 1000 : 0;
    }

    /**
     * Returns whether the selection request was made, which happens only for active widgets.
     */
    public final boolean tryRemove() {
        if (this.isActive()) {
            this.removeFromParent();
            return true;
        }
        return false;
    }

    /**
     * dispatchMouse, fetchBounds, getAttached and canInteract all depend on this test.
     */
    public boolean isRoot() {
        return this.parent == null || this == this.parent.getSelected();
    }

    // No alignment flags are ever set, so this always returns false.
    public final boolean hasFlag(final int flagValue) {
        return (0 & flagValue) != 0;
    }

    /**
     * An unchanged value is ignored, so no redundant damage is recorded.
     */
    public final void setVisible(final boolean value) {
        if (this.visible != value) {
            this.visible = value;
            this.setFullBounds();
        }
    }

    /**
     * Passes the old height so updateBounds can damage the area covered before the change.
     * setWidth, setX and setY do the same for their own field.
     */
    public final void setHeight(final int value) {
        if (this.height != value) {
            final int prevHeight = this.height;
            this.height = value;
            this.updateBounds(this.x, this.y, this.width, prevHeight);
        }
    }

    public final void setWidth(final int value) {
        if (this.width != value) {
            final int prevWidth = this.width;
            this.width = value;
            this.updateBounds(this.x, this.y, prevWidth, this.height);
        }
    }

    public final void setX(final int value) {
        if (this.x != value) {
            final int prevX = this.x;
            this.x = value;
            this.updateBounds(prevX, this.y, this.width, this.height);
        }
    }

    public final void setY(final int value) {
        if (this.y != value) {
            final int prevY = this.y;
            this.y = value;
            this.updateBounds(this.x, prevY, this.width, this.height);
        }
    }

    /**
     * The point must be in local coordinates. Right and bottom edges are excluded, so a widget 10
     * wide contains x 0 to 9.
     */
    public final boolean containsPoint(final int pointX, final int pointY) {
        return pointX >= 0 && pointY >= 0 && pointX < this.width && pointY < this.height;
    }

    /**
     * Recurses through parents until it reaches target, adding y plus the parent's vertical scroll
     * offset at each level. target must be this widget or an ancestor. Example: a parent 30 below
     * target with scroll offset -20 puts a child at y 5 at 30 + 5 - 20 = 15.
     */
    public final int getRelativeY(final Widget target) {
        return target != this ? this.parent.getRelativeY(target) + this.y + this.parent.getScrollOffsetY() : 0;
    }

    public final int getRelativeX(final Widget target) {
        return target != this ? this.parent.getRelativeX(target) + this.x + this.parent.getScrollOffsetX() : 0;
    }

    /**
     * Succeeds only for an active widget that is not yet selected by its parent. When bounds is
     * given it is filled with the widget's full local rectangle, and remove then selects the
     * widget.
     */
    public boolean fetchBounds(final int mode, final Bounds bounds, final boolean remove) {
        if (!this.isRoot() && this.isActive()) {
            if (bounds != null) {
                bounds.x = 0;
                bounds.y = 0;
                bounds.width = this.width;
                bounds.height = this.height;
            }
            if (remove) {
                this.tryRemove();
            }
            return true;
        }
        return false;
    }

    // Stores how far the given offset lies outside the widget in overshoot[0] and overshoot[1].
    public boolean clampOffset(final int offsetX, final int offsetY, final int[] overshoot, final boolean remove, final boolean requireInside) {
        // An inactive widget returns false and leaves overshoot untouched. Each axis measures the
        // distance outside 0..size, with both edges counted inside. For width 100, an offsetX of
        // 130 gives 30, -5 gives 5, and 100 gives 0.
        if (this.isActive()) {
            final int widthLimit = this.width;
            final int heightLimit = this.height;
            int overshootX;
            if (offsetX >= 0) {
                if (offsetX > widthLimit) {
                    overshootX = offsetX - widthLimit;
                }
                else {
                    overshootX = 0;
                }
            }
            else {
                overshootX = -offsetX;
            }
            int overshootY;
            if (offsetY >= 0) {
                if (offsetY <= heightLimit) {
                    overshootY = 0;
                }
                else {
                    overshootY = offsetY - heightLimit;
                }
            }
            else {
                overshootY = -offsetY;
            }
            overshoot[0] = overshootX;
            overshoot[1] = overshootY;
            // Without requireInside any active widget succeeds whatever the overshoot. With it,
            // only an offset inside on both axes succeeds.
            if ((overshootX == 0 && overshootY == 0) || !requireInside) {
                if (remove) {
                    this.removeFromParent();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the parent offset to this widget's origin, so paint receives absolute coordinates.
     * The overlap test uses strict comparisons, so a widget that only touches a clip edge is not
     * painted.
     */
    public final void render(final GraphicsContext graphics, final int offsetX, final int offsetY) {
        final int drawX = offsetX + this.x;
        final int drawY = offsetY + this.y;
        if (this.visible) {
            final boolean intersects = graphics.getClipY() < drawY + this.height && drawY < graphics.getClipY() + graphics.getClipHeight() && graphics.getClipX() < drawX + this.width && drawX < graphics.getClipX() + graphics.getClipWidth();
            if (intersects) {
                this.paint(graphics, drawX, drawY);
            }
        }
    }

    /**
     * Only a parentless or selected widget handles the pointer. Coordinates are made local before
     * the bounds test, then children are asked before findHit. A point outside the widget gives
     * -1.
     */
    public int dispatchMouse(final PointerEvent inputState, int pointX, int pointY) {
        if (this.isRoot()) {
            pointX -= this.x;
            pointY -= this.y;
            if (this.containsPoint(pointX, pointY)) {
                final int childHit = this.childHit(inputState, pointX, pointY);
                if (childHit != -1) {
                    return childHit;
                }
                pointX = this.findHit(inputState);
                if (pointX != -1) {
                    return pointX;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * True when the widget is selected or parentless and its whole area passes every ancestor's
     * clip test, or whenever isBusy reports true.
     */
    public final boolean canInteract() {
        return (this.isRoot() && this.isClipVisible(0, 0, this.width, this.height)) || this.isBusy();
    }

    /**
     * Overridable. The base version returns itself when selected or parentless, and null
     * otherwise.
     */
    public Widget getAttached() {
        return (!this.isRoot()) ? null : this;
    }

    public final Widget getRoot() {
        return (this.parent != null) ? this.parent.getRoot() : this;
    }

    /** Has the parent select this widget; the parent's setSelected asks its own parent in turn. */
    public void removeFromParent() {
        if (this.parent != null) {
            this.parent.setSelected(this);
        }
    }

    /**
     * The first call damages the old rectangle in the current local coordinates: moving from x 10
     * to x 30 records it at -20. The second call damages the new area. onHorizontalChange then
     * receives the old x and old width, and the parent is told through onItemResized.
     */
    public void updateBounds(final int oldX, final int oldY, final int oldWidth, final int oldHeight) {
        this.cacheBounds(oldX - this.x, oldY - this.y, oldWidth, oldHeight);
        this.cacheBounds(0, 0, this.width, this.height);
        this.onHorizontalChange(oldX, oldWidth);
        if (this.parent != null) {
            this.parent.onItemResized(this);
        }
    }

    /**
     * Converts the area into parent coordinates at each level. A parentless widget reports true.
     */
    public boolean isClipVisible(final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
        if (this.parent != null) {
            final int localX = areaX + this.x;
            final int localY = areaY + this.y;
            final int parentX = localX + this.parent.getScrollOffsetX();
            final int parentY = localY + this.parent.getScrollOffsetY();
            return this.parent.isClipVisible(parentX, parentY, areaWidth, areaHeight);
        }
        return true;
    }

    /**
     * Converts coordinates at each level on the way up until the parentless widget is reached.
     * That widget starts a new Bounds or grows the existing one to include the area.
     */
    public final void cacheBounds(final int startX, final int startY, final int width, final int height) {
        if (this.parent == null) {
            if (this.cachedBounds == null) {
                this.cachedBounds = new Bounds(startX, startY, width, height);
            }
            else {
                this.cachedBounds.expandToInclude(startX, startY, width, height);
            }
        }
        else {
            final int localX = startX + this.x;
            final int localY = startY + this.y;
            final int parentX = localX + this.parent.getScrollOffsetX();
            final int parentY = localY + this.parent.getScrollOffsetY();
            this.parent.cacheBounds(parentX, parentY, width, height);
        }
    }

    public final void alignInside(final int alignX, final int alignY, final int parentWidth, final int parentHeight) {
        // With hasFlag false for every value, each branch falls through to alignX and alignY. The
        // call therefore just moves the widget to that point.
        final int alignX2 = this.hasFlag(1) ? alignX : this.hasFlag(2) ? alignX + parentWidth - this.width : (this.hasFlag(4) ? (alignX + (parentWidth - this.width) / 2) : alignX);
        final int alignY2 = this.hasFlag(8) ? alignY : this.hasFlag(16) ? alignY + parentHeight - this.height : (this.hasFlag(32) ? (alignY + (parentHeight - this.height) / 2) : alignY);
        this.setPosition(alignX2, alignY2);
    }

    /**
     * All four fields change before a single updateBounds call, so one old and one new rectangle
     * are damaged rather than one pair per field.
     */
    public final void setBounds(final int startX, final int startY, final int width, final int height) {
        if (this.x != startX || this.y != startY || this.width != width || this.height != height) {
            final int oldX = this.x;
            final int oldY = this.y;
            final int oldWidth = this.width;
            final int oldHeight = this.height;
            this.x = startX;
            this.y = startY;
            this.width = width;
            this.height = height;
            this.updateBounds(oldX, oldY, oldWidth, oldHeight);
        }
    }

    /**
     * Keeps the size; only the old and new positions are damaged.
     */
    public final void setPosition(final int startX, final int startY) {
        if (this.x != startX || this.y != startY) {
            final int oldX = this.x;
            final int oldY = this.y;
            this.x = startX;
            this.y = startY;
            this.updateBounds(oldX, oldY, this.width, this.height);
        }
    }

    /**
     * Keeps the position; damage covers the old and new sizes from the same origin.
     */
    public final void setSize(final int width, final int height) {
        if (this.width != width || this.height != height) {
            final int oldWidth = this.width;
            final int oldHeight = this.height;
            this.width = width;
            this.height = height;
            this.updateBounds(this.x, this.y, oldWidth, oldHeight);
        }
    }
}
