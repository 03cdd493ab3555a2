/*
 * A scrolling vertical list container. Children are stacked top to bottom at x = inset, with
 * itemGap pixels between them, and they are restacked whenever one is inserted, removed or changes
 * size. The MapCanvas in bounds holds worldBounds, which is the union of all children, and
 * viewBounds, which is the visible window; every scroll decision goes through it. scrollX and
 * scrollY are fixed-point copies of the view origin that onTick eases toward the real origin. Keys
 * are handled by findFirst and handleNavigation, pointer presses and drags by hitTestSelf and
 * hitTestChild, and paint clips the children to the view and draws a scrollbar for each
 * overflowing axis.
 */
package unnamed;

public final class MenuList extends WidgetContainer {

    /**
     * Scratch rectangles reused by the helpers below instead of allocating on each call; their
     * contents only matter inside the call that fills them.
     */
    private final Rect probeRect = new Rect();
    private final Rect scrollRect = new Rect();
    private final Rect gapRect = new Rect();
    private final Rect barRect = new Rect();
    private final Rect thumbRect = new Rect();
    private final Rect tmpRect = new Rect();
    private final Rect tailRect = new Rect();
    private final Rect frameRect = new Rect();
    private final Rect dragRect = new Rect();
    private final Rect dirtyRect = new Rect();
    /**
     * Holds worldBounds (the content extent) and viewBounds (the visible window) that every scroll
     * and visibility test here reads.
     */
    public final MapCanvas bounds = new MapCanvas(1, 2, 3, 4);

    /**
     * Caps applied by fitTo and reported by getWidth/getHeight; Integer.MAX_VALUE leaves the size
     * uncapped.
     */
    private int maxWidth = Integer.MAX_VALUE;
    /**
     * X position given to every child, and the margin subtracted twice in getViewHeight; the
     * five-argument constructor sets it to 1.
     */
    private int inset;
    /**
     * Vertical space placed between consecutive children, and below the last child in
     * fitHeightToContent.
     */
    private int itemGap;
    private int maxHeight = Integer.MAX_VALUE;
    /**
     * Raised around the loops in this class that move children, so that onChildChanged skips its
     * relayout while they run.
     */
    private boolean layoutSuspended;
    /**
     * Set when a press lands in the right-hand strip of width barWidth; edgeY is the bottom strip.
     * While either is set, pointer moves go to dragScroll.
     */
    private boolean edgeX = false;
    private boolean edgeY = false;
    /**
     * Set by hitTestSelf on a press; hitTestChild then pans the view with the pointer until the
     * next press or key event clears it.
     */
    private boolean dragging = false;
    private boolean accepting = true;
    /**
     * View origin captured at the press; the drag target is this origin plus the pointer event's
     * payload offset.
     */
    private int dragOriginX;
    private int dragOriginY;
    /**
     * 40 when the scroll bar is enabled, otherwise 0; used as the margin that computeBarRect grows
     * or shrinks rectangles by during navigation.
     */
    private int edgeMargin;
    /**
     * Scroll position in fixed point, pixels shifted left by 8 (for example 10 px is 2560); onTick
     * eases it toward the view origin, and the insets read the whole-pixel part.
     */
    public int scrollX;
    public int scrollY;
    public int shadowColor = 0xFF000000;
    public int highlightColor = 0xFFEDEDED;
    public int thumbColor = 0xFFC8C8C8;
    public int trackColor = 0xFFC8C8C8;
    /**
     * Thickness of the scroll bars and of the pointer strips along the right and bottom edges; 0
     * turns off both the drawing and the strip handling.
     */
    public int barWidth = 14;

    // Adds a child and, when keepX is set, restores the x it had before being added.
    public final void addChild(Widget widget, boolean keepX) {
        int x = widget.x;
        super.addChild(widget);
        if (keepX) {
            widget.setX(x);
        }
    }

    @Override
    public final boolean insertChild(Widget widget, int position) {
        // Accepts 0..childCount inclusive, where childCount appends; anything else throws. The
        // call returns false without change when isChildOf(widget) holds.
        if (position < 0 || position > this.childCount()) {
            throw new IndexOutOfBoundsException();
        } else if (!this.isChildOf(widget)) {
            if (position > 0) {
                // Stacks the new widget just below its predecessor, for example a predecessor
                // bottom of 30 with gap 1 gives y 31.
                widget.setY(this.childAt(position - 1).getBottom() + this.itemGap);
            } else {
                widget.setY(0);
            }

            widget.setX(this.inset);
            if (position < this.childCount()) {
                // The widget currently at position is pushed below the newcomer before the insert,
                // and relayoutFrom restacks everything after it.
                this.childAt(position).setY(widget.getBottom() + this.itemGap);
                this.relayoutFrom(position);
            }

            this.revealSelection();
            if (super.insertChild(widget, position)) {
                this.recalcContentBounds();
            }

            // Focus moves to the new item only when this list is current, nothing is active yet
            // and the item is already on screen.
            if (this.isCurrent() && this.getActiveWidget() == null && this.isItemVisible(widget)) {
                this.focusItem(widget);
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean removeChildAt(int index) {
        Widget child = this.childAt(index);
        if (index < 0) {
            return false;
        } else {
            // The removed child is shifted too, since the loop starts at index; every follower
            // moves up by the removed height plus the gap, for example 20 + 1 = 21 px.
            int i = index;
            this.layoutSuspended = true;

            for (int count = this.childCount(); i < count; ++i) {
                Widget next = this.childAt(i);
                next.setY(next.y - (child.height + this.itemGap));
            }

            this.layoutSuspended = false;
            // Read before removal so the code can tell afterwards whether the removed child was
            // the selection.
            Widget selected = this.getActiveWidget();
            if (super.removeChildAt(index)) {
                this.recalcContentBounds();
            }

            // A removed selection passes focus to the child now at the same index, or to the new
            // last child; an emptied list focuses nothing.
            if (selected == child) {
                if (this.hasChildren()) {
                    this.focusItem(this.childAt(Math.min(index, this.childCount() - 1)));
                    return true;
                }
            } else if (selected != null && selected != this) {
                this.revealItem(selected);
            }

            return true;
        }
    }

    @Override
    public final int getWidth() {
        return this.maxWidth;
    }

    @Override
    public final int getHeight() {
        return this.maxHeight;
    }

    public final int getViewHeight() {
        // Derived from the view width: for example viewBounds width 200, barWidth 14 and inset 1
        // give 200 - 14 - 2 = 184. The floor at 0 applies before the inset is subtracted.
        return Math.max(0, this.bounds.viewBounds.getWidth() - this.barWidth) - this.inset * 2;
    }

    @Override
    public final int getInsetLeft() {
        // Negative whole-pixel scroll, so offsetByScroll, which subtracts it, adds the scroll
        // back.
        return -(this.scrollX >> 8);
    }

    @Override
    public final int getInsetTop() {
        return -(this.scrollY >> 8);
    }

    public final int getZOrder() {
        return 750;
    }

    public final boolean fitsInside(Rect rect) {
        return this.bounds.isVisible(rect);
    }

    /**
     * Converts the item to view-bounds coordinates through copyItemBounds before asking bounds
     * whether it is visible.
     */
    public final boolean isItemVisible(Widget widget) {
        Rect probe = this.probeRect;
        this.copyItemBounds(widget, probe);
        return this.fitsInside(probe);
    }

    public final void revealItem(Widget item) {
        Rect frame = this.frameRect;
        this.copyItemBounds(item, frame);
        // Moves the viewport through bounds so that the item's rectangle becomes visible.
        this.bounds.keepInView(frame);
    }

    private void selectItem(int index) {
        this.navigateNext(index);
    }

    // Shrinks the height so that it ends just below the last child.
    public final void fitHeightToContent() {
        // Only shrinks: if the last child plus the gap already reaches or passes the height, the
        // height is left as is.
        if (this.lastChild().getBottom() + this.itemGap < this.height) {
            this.setHeight(this.lastChild().getBottom() + this.itemGap);
        }
    }

    @Override
    public final int findFirst(KeyPress key) {
        // Selection and view geometry are captured before the superclass handles the key, so that
        // restoreSelection can keep the view steady if the selection changes.
        Widget selected = this.getActiveWidget();
        int[] saved = this.snapshotLayout();
        int result = super.findFirst(key);

        keys:
        if (result == -1) {
            boolean scrollKey;
            int direction = key.code;
            switch (direction) {
                case 1:
                case 2:
                case 3:
                case 4:
                    scrollKey = false;
                    break;
                case 9:
                    direction = this.bounds.canMove(3) ? 1 : 3;
                    scrollKey = false;
                    break;
                case 10:
                    direction = this.bounds.canMove(4) ? 2 : 4;
                    scrollKey = false;
                    break;
                case 15:
                    direction = 1;
                    scrollKey = true;
                    break;
                case 16:
                    direction = 2;
                    scrollKey = true;
                    break;
                case 17:
                    direction = 3;
                    scrollKey = true;
                    break;
                case 18:
                    direction = 4;
                    scrollKey = true;
                    break;
                default:
                    break keys;
            }

            if (!scrollKey) {
                // The active item's rectangle is taken in view-bounds coordinates; if it is off
                // screen, the selection is first re-picked at the view centre and the rectangle is
                // taken again.
                Rect thumb = this.thumbRect;
                Rect track = this.tmpRect;
                Rect probe = this.tailRect;
                this.fillBounds(thumb);
                this.offsetByScroll(thumb);
                if (!this.bounds.isVisible(thumb)) {
                    this.scrollIntoView();
                    this.fillBounds(thumb);
                    this.offsetByScroll(thumb);
                }

                // probe is that rectangle shrunk by edgeMargin; the shrunk rectangle decides
                // whether the view can move in that direction without moving the selection.
                this.positionBarsInverse(thumb, probe);
                if (!this.bounds.fitsDirection(probe, direction)) {
                    // When navigate finds a next item, the view is adjusted toward the grown
                    // rectangle and selectItem moves on where the probe still does not fit; the
                    // key counts as handled (-2).
                    if (this.navigate(direction, thumb)) {
                        this.positionBarsInverse(thumb, probe);
                        this.positionBars(thumb, track);
                        if (!this.bounds.isVisible(probe)) {
                            if (this.bounds.fitsDirection(probe, direction)) {
                                this.bounds.adjustViewport(direction, track);
                                if (!this.bounds.fitsDirection(probe, direction)) {
                                    this.selectItem(direction);
                                }
                            } else {
                                this.bounds.keepInView(track);
                                this.selectItem(direction);
                            }
                        } else {
                            this.bounds.adjustViewport(direction, track);
                            this.selectItem(direction);
                        }

                        result = -2;
                    } else if (!this.bounds.canMove(direction)) {
                        this.bounds.goToPosition(direction);
                        result = -2;
                    }
                } else {
                    // A shrunk rectangle that already fits only nudges the viewport by the grown
                    // rectangle; the selection stays.
                    this.positionBars(thumb, track);
                    this.bounds.adjustViewport(direction, track);
                    result = -2;
                }
            } else {
                result = this.handleNavigation(direction);
            }
        }

        // A selection change during this call triggers restoreSelection, which realigns the view
        // using the snapshot.
        if (selected != this.getActiveWidget()) {
            this.restoreSelection(selected, saved);
        }

        return result;
    }

    @Override
    public final int hitTestSelf(InputEvent event) {
        // A press of no particular type, while accepting is set, starts a pan from the current
        // view origin and consumes the event.
        if (event.isNoType() && this.accepting) {
            Rect view = this.bounds.viewBounds;
            this.dragOriginX = this.bounds.viewBounds.getX();
            this.dragOriginY = view.getY();
            this.dragging = true;
            return -2;
        } else {
            return -1;
        }
    }

    @Override
    public final int hitTestChild(InputEvent event, int eventX, int eventY) {
        Offset pointerOffset = new Offset(eventX, eventY);
        // A new press resets all drag state, then checks the right strip (vertical scrolling)
        // before the bottom strip; a hit in either jumps the view at once through dragScroll.
        if (event.isNoType()) {
            this.edgeX = false;
            this.edgeY = false;
            this.dragging = false;
            if (this.hasChildren() && this.barWidth != 0) {
                if (eventX > this.width - this.barWidth && this.bounds.canScrollDown()) {
                    this.edgeX = true;
                } else if (eventY > this.height - this.barWidth && this.bounds.canScrollRight()) {
                    this.edgeY = true;
                }

                if (this.edgeY || this.edgeX) {
                    this.dragScroll(pointerOffset);
                    return -2;
                }
            }
        } else if (event.isTypeMouse()) {
            if (this.hasChildren()) {
                // Pointer moves keep a strip drag going; otherwise, while dragging, the view
                // follows the press origin plus the pointer payload, kept within the world by
                // keepInView.
                if (this.barWidth != 0 && (this.edgeY || this.edgeX)) {
                    this.dragScroll(pointerOffset);
                    return -2;
                }

                if (this.dragging) {
                    Offset payload = event.payload;
                    Rect view = this.bounds.viewBounds;
                    Rect drag = this.dragRect;
                    drag.x = this.dragOriginX + payload.x;
                    drag.y = this.dragOriginY + payload.y;
                    drag.width = view.getWidth();
                    drag.height = view.getHeight();
                    this.bounds.keepInView(drag);
                }
            }
        } else if (event.isTypeKey()) {
            this.edgeX = false;
            this.edgeY = false;
            this.dragging = false;
        } else if (event.isActionMove()) {
            return this.handleNavigation(1);
        } else if (event.isActionHover()) {
            return this.handleNavigation(2);
        }

        // Zero-type events pass the point to moveBy, with the same selection snapshot and restore
        // used for keys; the event is still reported as unhandled (-1).
        if (event.isZeroType()) {
            Widget selected = this.getActiveWidget();
            int[] saved = this.snapshotLayout();
            this.moveBy(eventX, eventY, true);
            if (selected != this.getActiveWidget()) {
                this.restoreSelection(selected, saved);
            }

            return -1;
        } else {
            return -1;
        }
    }

    @Override
    public final boolean isRegionVisible(int x, int y, int width, int height) {
        Rect view = this.bounds.viewBounds;
        // The region arrives relative to the view, so it is shifted by the view origin before
        // bounds tests it; the superclass is asked only when bounds finds it visible.
        int absoluteX = x + view.getX();
        int absoluteY = y + view.getY();
        return this.bounds.isVisible(absoluteX, absoluteY, width, height) ? super.isRegionVisible(x, y, width, height) : false;
    }

    /**
     * Grows the rectangle by inset on every side, or shrinks it when inset is negative, but the
     * result always contains the centre point. For example x 0, width 60 and inset -40 give centre
     * 30, left 40 and right 20, so the result is x 30, width 0.
     */
    private static void computeBarRect(Rect rect, Rect result, int inset) {
        int centerX = rect.getX() + rect.getWidth() / 2;
        int centerY = rect.getY() + rect.getHeight() / 2;
        int left = rect.getX() - inset;
        int top = rect.getY() - inset;
        int right = rect.getRight() + inset;
        int bottom = rect.getBottom() + inset;
        int x = Math.min(left, centerX);
        int width = Math.max(right, centerX) - x;
        int y = Math.min(top, centerY);
        int height = Math.max(bottom, centerY) - y;
        result.set(x, y, width, height);
    }

    private void positionBars(Rect rect, Rect result) {
        computeBarRect(rect, result, this.edgeMargin);
    }

    private void positionBarsInverse(Rect rect, Rect result) {
        computeBarRect(rect, result, -this.edgeMargin);
    }

    /**
     * Maps the pointer position along a strip to a view position using 8-bit fixed point. For
     * example offset.y 100 with view height 200 gives 128/256; with a world height of 600 the
     * range is 400, and 128 * 400 >> 8 = 200, which is halfway.
     */
    private void dragScroll(Offset offset) {
        Rect bar = this.barRect;
        Rect view = this.bounds.viewBounds;
        Rect world = this.bounds.worldBounds;
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int worldWidth = world.getWidth();
        int worldHeight = world.getHeight();
        bar.x = view.getX();
        bar.y = view.getY();
        bar.width = viewWidth;
        bar.height = viewHeight;
        if (this.edgeX) {
            int range = worldHeight - viewHeight;
            // The scaled value is used as the absolute view y, not offset by the world origin.
            bar.y = (offset.y << 8) / viewHeight * range >> 8;
        }

        if (this.edgeY) {
            int range = worldWidth - viewWidth;
            bar.x = (offset.x << 8) / viewWidth * range >> 8;
        }

        this.bounds.keepInView(bar);
    }

    /**
     * Returns {gap from the view bottom to the world bottom, gap from the world top to the view
     * top, view top}, which restoreSelection reads by index.
     */
    private int[] snapshotLayout() {
        Rect view = this.bounds.viewBounds;
        int bottomDist = this.bounds.worldBounds.getBottom() - view.getBottom();
        int offset = view.getY() - this.bounds.worldBounds.getY();
        int y = view.getY();
        int[] result = new int[]{bottomDist, offset, y};
        return result;
    }

    private void restoreSelection(Widget widget, int[] snapshot) {
        MapCanvas bnd = this.bounds;
        int bottomDist = snapshot[0];
        int offset = snapshot[1];
        int originalY = snapshot[2];
        Widget selected = this.getActiveWidget();
        if (widget != null && selected != null) {
            // A selection that moved down or stayed keeps the old gap from the world top (0); one
            // that moved up keeps the old gap from the world bottom (1).
            int direction = selected.getOffsetY(this) >= widget.getOffsetY(this) ? 0 : 1;
            int viewX = bnd.viewBounds.getX();
            int viewWidth = bnd.viewBounds.getWidth();
            int viewHeight = bnd.viewBounds.getHeight();
            int targetY;
            if (direction == 0) {
                targetY = bnd.worldBounds.getY() + offset;
            } else {
                targetY = bnd.worldBounds.getBottom() - bottomDist - viewHeight;
            }

            // Clamps the target so the view stays inside the world, with the top taking priority
            // when the world is shorter than the view.
            targetY = Math.max(Math.min(targetY, bnd.worldBounds.getBottom() - viewHeight), bnd.worldBounds.getY());
            bnd.keepInView(viewX, targetY, viewWidth, viewHeight);
            // The eased position shifts by the same pixel distance from the old view top, so the
            // animation does not sweep across content that merely moved.
            this.scrollY += targetY - originalY << 8;
            this.revealItem(selected);
        }
    }

    /**
     * Maps the view offset onto the track space left beside the thumb. For example view 200, world
     * 800, thumb 50 and offset 300 give 300 * 150 / 600 = 75. Callers only use it when the world
     * exceeds the view, so the range is positive.
     */
    private static int scaleProportion(int offset, int viewSize, int worldSize, int thumbSize) {
        int range = worldSize - viewSize;
        return offset * (viewSize - thumbSize) / range;
    }

    private void drawFrame(Painter painter, int x, int y, int width, int height) {
        painter.setColor(this.shadowColor);
        painter.fillRect(x, y, width, height);
    }

    private void drawScrollBar(Painter painter, int x, int y, int width, int length, boolean horizontal) {
        // Fills a gradient inside a 1 px border, keeping at least 1 px of gradient, and then
        // outlines the bar in trackColor; the flag chooses the gradient direction.
        if (horizontal) {
            int startY = y + 1;
            int gradientHeight = Math.max(1, length - 2);
            int startX;
            int gradientWidth;
            if (width <= 2) {
                startX = x;
                gradientWidth = 1;
            } else {
                gradientWidth = width - 2;
                startX = x + 1;
            }

            FormBox.fillGradientV(painter, this.highlightColor, this.thumbColor, startX, startY, gradientWidth, gradientHeight);
        } else {
            int startX = x + 1;
            int gradientWidth = Math.max(1, width - 2);
            int startY;
            int gradientHeight;
            if (length > 2) {
                startY = y + 1;
                gradientHeight = length - 2;
            } else {
                startY = y;
                gradientHeight = 1;
            }

            FormBox.fillGradientH(painter, this.highlightColor, this.thumbColor, startX, startY, gradientWidth, gradientHeight);
        }

        painter.setColor(this.trackColor);
        painter.drawRect(x, y, width - 1, length - 1);
    }

    @Override
    public final void paint(Painter p, int x, int y) {
        Rect view = this.bounds.viewBounds;
        Rect world = this.bounds.worldBounds;
        int viewX = view.getX();
        int viewY = view.getY();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int worldWidth = world.getWidth();
        int worldHeight = world.getHeight();
        int clipX = p.getClipX();
        int clipY = p.getClipY();
        int clipWidth = p.getClipWidth();
        int clipHeight = p.getClipHeight();
        p.setClipRect(x, y, viewWidth, viewHeight);
        super.paint(p, x, y);
        p.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.barWidth != 0) {
            if (worldHeight > viewHeight) {
                int barLeft = x + this.width - this.barWidth;
                int barTop = y;
                // The strip background covers the whole component height, while the thumb is
                // positioned within the view height.
                this.drawFrame(p, x + this.width - this.barWidth, y, this.barWidth, this.height);
                int position = scaleProportion(viewY, viewHeight, worldHeight, viewHeight * viewHeight / worldHeight);
                this.drawScrollBar(p, barLeft, barTop + position, this.barWidth, viewHeight * viewHeight / worldHeight, false);
            }

            if (worldWidth > viewWidth) {
                int barLeft = x;
                int barTop = y + this.height - this.barWidth;
                this.drawFrame(p, x, y + this.height - this.barWidth, this.width, this.barWidth);
                int position = scaleProportion(viewX, viewWidth, worldWidth, viewWidth * viewWidth / worldWidth);
                this.drawScrollBar(p, barLeft + position, barTop, viewWidth * viewWidth / worldWidth, this.barWidth, true);
            }
        }
    }

    private void copyItemBounds(Widget item, Rect result) {
        // Gives the item's offset within this list plus the whole-pixel scroll, which is the
        // coordinate space of viewBounds.
        result.x = item.getOffsetX(this);
        result.y = item.getOffsetY(this);
        result.width = item.width;
        result.height = item.height;
        this.offsetByScroll(result);
    }

    private void offsetByScroll(Rect rect) {
        rect.x -= this.getInsetLeft();
        rect.y -= this.getInsetTop();
    }

    public final void onSizeChanged(int newWidth, int newHeight) {
        // Any resize can change whether bars are needed, which changes the view size.
        this.updateScrollBars();
    }

    public final void scrollIntoView() {
        Rect dirty = this.dirtyRect;
        this.dirtyRect.copyFrom(this.bounds.viewBounds);
        // Moves the view rectangle back into on-screen coordinates by removing the animated
        // scroll, so that its centre is the visible centre.
        dirty.x += this.getInsetLeft();
        dirty.y += this.getInsetTop();
        // When moveBy finds nothing at the centre, the list itself is activated instead.
        if (!this.moveBy(dirty.x + dirty.width / 2, dirty.y + dirty.height / 2, false)) {
            this.activate();
        }
    }

    private void revealSelection() {
        Widget active = this.getActiveWidget();
        if (active != null && active != this) {
            this.revealItem(active);
        }
    }

    public final boolean focusItem(Widget widget) {
        // Scrolls first so the item is visible; if it refuses focus, the selection is re-picked at
        // the view centre and false is returned.
        this.revealItem(widget);
        if (!widget.requestFocus()) {
            this.scrollIntoView();
            return false;
        } else {
            return true;
        }
    }

    /** Index of the focused item, or -1 when none has the focus. */
    public final int getSelectedIndex() {
        return this.indexOf(this.getActiveChild());
    }

    public final void selectFirstSelectable() {
        // Stops at the first focusable child; when none is focusable, nothing changes.
        for (int index = 0; index < this.childCount(); ++index) {
            Widget child = this.childAt(index);
            if (child.isFocusable()) {
                this.focusItem(child);
                break;
            }
        }

    }

    public final void handleScrollKey(int direction) {
        // Resets the view to the origin and syncs the scroll without animation, then probes
        // navigation into r without committing. The move is repeated for real only when the probed
        // target fits in the view.
        this.activate();
        this.bounds.setViewOrigin(0, 0);
        this.syncScroll();
        Rect r = new Rect();
        if (!this.navigateAndFocus(direction, r, false) || !this.fitsInside(r)) {
            return;
        }

        this.navigateAndFocus(direction, null, true);
    }

    public final void syncScroll() {
        Rect view = this.bounds.viewBounds;
        // Snaps the eased scroll to the view origin, skipping any pending animation.
        this.scrollX = this.bounds.viewBounds.getX() << 8;
        this.scrollY = view.getY() << 8;
    }

    public final void onTick(int amount) {
        Rect e = this.bounds.viewBounds;
        int targetX = e.getX() << 8;
        int targetY = e.getY() << 8;
        // Eases toward the view origin and repaints only while they differ; once equal, ticks cost
        // no repaint.
        if (this.scrollX != targetX || this.scrollY != targetY) {
            this.scrollX = FormBox.interpolate(this.scrollX, targetX, amount);
            this.scrollY = FormBox.interpolate(this.scrollY, targetY, amount);
            this.invalidate();
        }

        super.onTick(amount);
    }

    public final void onChildChanged(Widget widget) {
        // Changes raised while this class restacks children are ignored here.
        if (!this.layoutSuspended) {
            int index = this.indexOf(widget);
            if (index < this.childCount() - 1) {
                Widget next = this.childAt(index + 1);
                // Restacks only when the gap below the changed child no longer equals itemGap; a
                // change to the last child skips this and only refreshes bounds.
                if (widget.getBottom() + this.itemGap - next.y != 0) {
                    this.relayoutFrom(index);
                }
            }

            this.revealSelection();
            this.recalcContentBounds();
        }
    }

    private void relayoutFrom(int index) {
        // Stacks every child after index at x = inset, directly below its predecessor plus the
        // gap. For example a predecessor bottom of 50 with gap 1 puts the next child at y 51.
        this.layoutSuspended = true;
        Widget previous = this.childAt(index);
        previous.setX(this.inset);
        int position = index + 1;

        for (int count = this.childCount(); position < count; ++position) {
            Widget current = this.childAt(position);
            current.setBounds(this.inset, previous.getBottom() + this.itemGap, current.width, current.height);
            previous = current;
        }

        this.layoutSuspended = false;
    }

    public final int handleNavigation(int direction) {
        // Acts only when bounds reports it cannot move that way; otherwise -1 leaves the event
        // unhandled.
        if (!this.bounds.canMove(direction)) {
            int previousScale = this.bounds.scrollSpeed;
            this.bounds.scrollSpeed = 20;

            // goToPosition runs at scroll speed 20, and finally puts the old speed back even if
            // the call throws.
            try {
                this.bounds.goToPosition(direction);
            } finally {
                this.bounds.scrollSpeed = previousScale;
            }

            Rect rect = this.scrollRect;
            this.fillBounds(this.scrollRect);
            this.offsetByScroll(rect);
            // The active rectangle is shrunk by edgeMargin; if even that shrunk rectangle is out
            // of view, the selection is re-picked at the view centre.
            computeBarRect(rect, this.gapRect, -this.edgeMargin);
            if (!this.fitsInside(this.gapRect)) {
                this.scrollIntoView();
            }

            return -2;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    private void updateScrollBars() {
        Rect world = this.bounds.worldBounds;
        int worldWidth = world.getWidth();
        int worldHeight = world.getHeight();
        // Each bar takes barWidth from the other axis of the view. For example width 240, bar 14
        // and a world taller than the height give a view width of 226.
        boolean needsHBar = worldWidth > this.width;
        boolean needsVBar = worldHeight > this.height;
        int viewWidth = needsVBar && this.barWidth != 0 ? Math.max(0, this.width - this.barWidth) : this.width;
        int viewHeight = needsHBar && this.barWidth != 0 ? Math.max(0, this.height - this.barWidth) : this.height;
        if (this.bounds.setScale(viewWidth, viewHeight)) {
            Rect view = this.bounds.viewBounds;
            int viewWidthActual = view.getWidth();
            int childCount = this.childCount();

            // Only when setScale reports a change, hovered children wider than getViewHeight are
            // narrowed to it.
            for (int index = 0; index < childCount; ++index) {
                Widget child = this.childAt(index);
                if (child.hovered && child.width > this.getViewHeight()) {
                    child.setWidth(this.getViewHeight());
                }
            }
        }
    }

    public final void fitTo(int childWidth, int childHeight) {
        // The requested size is capped by maxWidth/maxHeight before the world and bars are
        // recomputed.
        this.setSize(Math.min(childWidth, this.maxWidth), Math.min(childHeight, this.maxHeight));
        this.recalcContentBounds();
        this.updateScrollBars();
    }

    private void recalcContentBounds() {
        // The extent starts at 0 on both axes, so the world always includes the origin, and an
        // empty list gives 0,0,0,0.
        int maxRight = 0;
        int maxBottom = 0;
        int minX = 0;
        int minY = 0;
        int childCount = this.childCount();

        for (int index = 0; index < childCount; ++index) {
            Widget child = this.childAt(index);
            minX = Math.min(minX, child.x);
            minY = Math.min(minY, child.y);
            maxRight = Math.max(maxRight, child.getRight());
            maxBottom = Math.max(maxBottom, child.getBottom());
        }

        Rect world = this.bounds.worldBounds;
        int totalHeight = maxBottom - minY;
        int totalWidth = maxRight - minX;
        // The viewport and bars are updated only when the extent actually changed, which avoids
        // redundant updates from every child change.
        if (world.getX() != minX || world.getY() != minY || world.getWidth() != totalWidth || world.getHeight() != totalHeight) {
            this.bounds.setViewport(minX, minY, totalWidth, totalHeight);
            this.updateScrollBars();
        }
    }

    public MenuList(int x, int y, int width, int height, boolean enableBar, boolean flag) {
        super(x, y, width, height);
        this.bounds.setScale(width, height);
        // Navigation margins are 40 px when the bar is enabled and 0 otherwise.
        this.edgeMargin = !enableBar ? 0 : 40;
    }

    public MenuList(int x, int y, int width, int height, boolean enableBar) {
        this(x, y, width, height, enableBar, false);
        // One-pixel inset and gap for this form; the six-argument form leaves both at 0.
        this.inset = 1;
        this.itemGap = 1;
    }

    /** Ends the list with a spacer of the usual height (4 px), so the last row is not at the edge. */
    public void addSpacer() {
        MapScreen.addSpacer(this, 4);
    }
}
