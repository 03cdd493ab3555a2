/*
 * A scrollable vertical list that stacks child widgets one below another, with x at itemInset and
 * a gap of itemGap between them. It keeps two rectangles in navController: target, the union of
 * the children, and viewport, the visible window in content coordinates. Keys, pointer drags,
 * scrollbar drags and wheel-like events move the viewport, and onFlagChange eases the fixed-point
 * scroll position toward the viewport origin, which offsets where children are drawn. Inserting,
 * removing or resizing items re-stacks them and calls recomputeContentBounds, which calls
 * updateViewportBounds to reserve scrollbar room. When the attached widget changes, getDragOffsets
 * and restoreDragState move the viewport to follow it.
 */
package unnamed;

public final class ScrollPane extends WidgetGroup {
   /**
    * Scratch rectangles reused across calls. Each method overwrites one completely before reading
    * it, so none of them carries state from one call to the next.
    */
   private final Bounds itemBounds;
   private final Bounds viewBounds;
   private final Bounds expandedBounds;
   private final Bounds targetBounds;
   private final Bounds probeBounds;
   private final Bounds moveBounds;
   private final Bounds stepBounds;
   private final Bounds scrollBounds;
   private final Bounds dragBounds;
   private final Bounds visibleBounds;

   /**
    * viewport is the visible window and target is the content extent, both in content coordinates.
    * Most methods here read or move one of them.
    */
   public final NavController navController;
   private int maxWidth;
   private int itemInset;
   private int itemGap;
   private int maxHeight;
   /**
    * While set, onItemResized does nothing, so the child moves made by relayoutFrom and
    * removeItemAt are not handled again as resizes.
    */
   private boolean relayouting;
   /**
    * draggingVertical and draggingHorizontal mean a press landed on that scrollbar strip.
    * dragActive means findHit started a content drag, and pressX and pressY hold the viewport
    * origin at that press.
    */
   private boolean draggingVertical;
   private boolean draggingHorizontal;
   private boolean dragActive;
   private boolean dragEnabled;
   private int pressX;
   private int pressY;
   /**
    * Set to 40 when the pane is padded and 0 otherwise. It is the margin by which growBounds and
    * shrinkBounds change a rectangle during key and wheel navigation.
    */
   private int scrollStep;
   // Scroll position in 8.8 fixed point.
   public int scrollX;
   /**
    * Both values trail the viewport origin and are moved toward it by onFlagChange;
    * getScrollOffsetX and getScrollOffsetY turn them into whole-pixel offsets.
    */
   public int scrollY;
   public int backgroundColor;
   public int arrowColor;
   public int thumbColor;
   public int borderColor;
   /**
    * A width of 0 turns off scrollbar painting, the room reserved for the bars and thumb dragging
    * in dispatchMouse.
    */
   public int scrollbarWidth;

   private void applyScrollKey(int direction) {
      this.queryAndRemove(direction);
   }

   /**
    * The x the item had before removal is read first, so restoreX can put it back after
    * removeChild.
    */
   public final void removeItem(Widget item, boolean restoreX) {
      int oldX = item.x;
      super.removeChild(item);
      if (restoreX) {
         item.setX(oldX);
      }

   }

   /**
    * Captures the viewport's gap to the content bottom, its gap from the content top, and its y.
    * restoreDragState reads the array in this same order: 0, 1, 2.
    */
   private int[] getDragOffsets() {
      NavController controller = this.navController;
      int bottomGap = controller.target.getBottom() - controller.viewport.getBottom();
      int topGap = controller.viewport.getY() - controller.target.getY();
      int viewportY = controller.viewport.getY();
      int[] offsets = new int[]{bottomGap, topGap, viewportY};
      return offsets;
   }

   /**
    * Jumps the eased position straight to the viewport origin with no animation. For example, a
    * viewport x of 12 gives scrollX = 12 << 8 = 3072.
    */
   public final void syncScrollPosition() {
      Bounds viewport = this.navController.viewport;
      this.scrollX = this.navController.viewport.getX() << 8;
      this.scrollY = viewport.getY() << 8;
   }

   public final int getScrollSpeed() {
      return 750;
   }

   /**
    * Maps the viewport position within its scroll range onto the track space left beside the
    * thumb. For example, position 100, visible 200, total 600 and thumb 66 give 100 * 134 / 400 =
    * 33. paint calls this only when total exceeds visible, so the divisor is positive.
    */
   private static int scaleThumbOffset(int position, int visible, int total, int thumb) {
      return position * (visible - thumb) / (total - visible);
   }

   /**
    * With an unpadded pane, scrollStep is 0, and this and shrinkBounds only copy the rectangle.
    */
   private void growBounds(Bounds source, Bounds target) {
      expandBounds(source, target, this.scrollStep);
   }

   private void shrinkBounds(Bounds source, Bounds target) {
      expandBounds(source, target, -this.scrollStep);
   }

   /**
    * Both arguments are ignored; only the viewport size is recomputed.
    */
   public final void onHorizontalChange(int unusedX, int unusedY) {
      this.updateViewportBounds();
   }

   public String toString() {
      return super.toString();
   }

   public final int getMaxWidth() {
      return this.maxWidth;
   }

   public final int getMaxHeight() {
      return this.maxHeight;
   }

   /**
    * Subtracts the scrollbar width, floors the result at 0, then takes off the inset on both
    * sides, so the result can be negative. A 176-pixel viewport with a 14-pixel bar and inset 1
    * gives 162 - 2 = 160.
    */
   public final int getItemWidth() {
      int viewportWidth = this.navController.viewport.getWidth();
      return Math.max(0, viewportWidth - this.scrollbarWidth) - this.itemInset * 2;
   }

   /**
    * The integer part of the fixed-point value, negated. A scrollX of 5120 gives -20.
    */
   public final int getScrollOffsetX() {
      return -(this.scrollX >> 8);
   }

   public final int getScrollOffsetY() {
      return -(this.scrollY >> 8);
   }

   // Children are painted, hit and measured shifted by the scroll position.
   public final int getInsetX() {
      return this.getScrollOffsetX();
   }

   public final int getInsetY() {
      return this.getScrollOffsetY();
   }

   /**
    * Expects the rectangle in content coordinates, as fillBoundsFromItem produces.
    */
   public final boolean isBoundsVisible(Bounds visible) {
      return this.navController.canViewBounds(visible);
   }

   public final boolean isItemVisible(Widget child) {
      Bounds bounds = this.itemBounds;
      this.fillBoundsFromItem(child, this.itemBounds);
      return this.isBoundsVisible(bounds);
   }

   /**
    * Converts the item's rectangle to content coordinates in the shared scrollBounds and passes it
    * to keepBoundsInView.
    */
   public final void scrollToItem(Widget item) {
      Bounds bounds = this.scrollBounds;
      this.fillBoundsFromItem(item, this.scrollBounds);
      this.navController.keepBoundsInView(bounds);
   }

   private void drawTrack(GraphicsContext g, int x, int y, int w, int h) {
      g.setColor(this.backgroundColor);
      g.fillRect(x, y, w, h);
   }

   /**
    * This constructor sets inset and gap to 1. The six-argument one leaves both at 0, and it never
    * reads its last flag.
    */
   public ScrollPane(int x, int y, int w, int h, boolean padded) {
      this(x, y, w, h, padded, false);
      this.itemInset = 1;
      this.itemGap = 1;
   }

   public ScrollPane(int x, int y, int w, int h, boolean padded, boolean ignored) {
      super(x, y, w, h);
      // These stay unbounded until set, so onVerticalChange does not cap the size.
      this.maxWidth = Integer.MAX_VALUE;
      this.maxHeight = Integer.MAX_VALUE;
      this.backgroundColor = -16777216;
      this.arrowColor = -1184275;
      this.thumbColor = -3618616;
      this.borderColor = -3618616;
      this.scrollbarWidth = 14;
      this.draggingVertical = false;
      this.draggingHorizontal = false;
      this.dragActive = false;
      this.dragEnabled = true;
      this.itemBounds = new Bounds();
      this.viewBounds = new Bounds();
      this.expandedBounds = new Bounds();
      this.targetBounds = new Bounds();
      this.probeBounds = new Bounds();
      this.moveBounds = new Bounds();
      this.stepBounds = new Bounds();
      this.scrollBounds = new Bounds();
      this.dragBounds = new Bounds();
      this.visibleBounds = new Bounds();
      this.navController = new NavController(1, 2, 3, 4);
      // Gives the controller the full pane size. updateViewportBounds repeats this call later with
      // scrollbar room taken off.
      this.navController.setViewportOffset(w, h);
      byte step;
      if (!padded) {
         step = 0;
      } else {
         step = 40;
      }

      this.scrollStep = step;
   }

   /**
    * Offers each child the width to the right of its x, floored at 0, with unbounded height. It
    * returns the largest bottom, or 0 with no children.
    */
   private int layoutItems(int availableWidth) {
      int index = 0;
      int bottom = 0;
      int count = this.getChildCount();

      while(index < count) {
         Widget child = this.getChild(index++);
         child.onVerticalChange(Math.max(0, availableWidth - child.x), Integer.MAX_VALUE);
         bottom = Math.max(bottom, child.getBottom());
      }

      return bottom;
   }

   /**
    * Only ever shrinks the pane, to one gap below the last child. With last bottom 90, gap 1 and
    * height 120, the height becomes 91. A taller content leaves the height alone.
    */
   public final void updateContentHeight() {
      if (this.last().getBottom() + this.itemGap < this.height) {
         this.setHeight(this.last().getBottom() + this.itemGap);
      }

   }

   /**
    * Skipped when nothing is attached or when the pane itself is attached, since the pane has no
    * item rectangle inside itself.
    */
   private void scrollToSelected() {
      Widget attached = this.getAttached();
      if (attached != null && attached != this) {
         this.scrollToItem(attached);
      }

   }

   /**
    * Scrolls to the item before trying it. If tryRemove fails, the current view is re-checked with
    * scrollIntoView and false is returned.
    */
   public final boolean selectAndReveal(Widget item) {
      this.scrollToItem(item);
      if (!item.tryRemove()) {
         this.scrollIntoView();
         return false;
      } else {
         return true;
      }
   }

   /**
    * A press, when drags are enabled, records the viewport origin as the drag anchor and returns
    * -2. Anything else returns -1, leaving the event unhandled here.
    */
   public final int findHit(PointerEvent state) {
      if (state.isEmptyKind() && this.dragEnabled) {
         Bounds viewport = this.navController.viewport;
         this.pressX = this.navController.viewport.getX();
         this.pressY = viewport.getY();
         this.dragActive = true;
         return -2;
      } else {
         return -1;
      }
   }

   /**
    * Moves the pane-local rectangle into content coordinates by adding the viewport origin. The
    * overlap test against the controller runs first, so super is only asked about rectangles that
    * pass it.
    */
   public final boolean isClipVisible(int x, int y, int w, int h) {
      Bounds viewport = this.navController.viewport;
      int contentX = x + viewport.getX();
      int contentY = y + viewport.getY();
      return !this.navController.overlaps(contentX, contentY, w, h) ? false : super.isClipVisible(x, y, w, h);
   }

   /**
    * Moves each edge outward by amount; a negative amount moves them inward. No edge may cross the
    * integer centre, so an over-large shrink collapses that axis to zero size. For x=0, width 60
    * and amount -40, left 40 and right 20 both clamp to centre 30, giving width 0.
    */
   private static void expandBounds(Bounds source, Bounds target, int amount) {
      int sourceX = source.getX();
      int sourceWidth = source.getWidth();
      int centerX = sourceX + sourceWidth / 2;
      int centerY = source.getY() + source.getHeight() / 2;
      int left = source.getX() - amount;
      int top = source.getY() - amount;
      int right = source.getRight() + amount;
      int bottom = source.getBottom() + amount;
      left = Math.min(left, centerX);
      top = Math.min(top, centerY);
      right = Math.max(right, centerX);
      bottom = Math.max(bottom, centerY);
      target.setBounds(left, top, right - left, bottom - top);
   }

   /**
    * Takes the item's position relative to the pane, then adds the integer scroll. For example, a
    * relative y of 10 with scrollY at 50 pixels gives content y 60.
    */
   private void fillBoundsFromItem(Widget child, Bounds target) {
      target.x = child.getRelativeX(this);
      target.y = child.getRelativeY(this);
      target.width = child.width;
      target.height = child.height;
      this.offsetByScroll(target);
   }

   /**
    * The offsets are the negated scroll, so subtracting them adds the scroll and turns pane
    * coordinates into content coordinates.
    */
   private void offsetByScroll(Bounds bounds) {
      bounds.x -= this.getScrollOffsetX();
      bounds.y -= this.getScrollOffsetY();
   }

   /**
    * Shifts a copy of the viewport by the scroll offsets and passes its centre point to
    * clampAndRemove. When that returns false, the pane calls removeFromParent.
    */
   public final void scrollIntoView() {
      Bounds visible = this.visibleBounds;
      this.visibleBounds.copyFrom(this.navController.viewport);
      visible.x += this.getScrollOffsetX();
      visible.y += this.getScrollOffsetY();
      if (!this.clampAndRemove(visible.x + visible.width / 2, visible.y + visible.height / 2, false)) {
         this.removeFromParent();
      }

   }

   /**
    * Resets the viewport to the origin and syncs the scroll at once, so no easing runs from the
    * old position. The second fetchBounds call, with a null target, happens only when the first
    * one succeeds and its rectangle is visible.
    */
   public final void scrollToPosition(int position) {
      this.removeFromParent();
      this.navController.setViewportOrigin(0, 0);
      this.syncScrollPosition();
      Bounds bounds = new Bounds();
      if (this.fetchBounds(position, bounds, false) && this.isBoundsVisible(bounds)) {
         this.fetchBounds(position, (Bounds)null, true);
      }

   }

   /**
    * Runs one easing step. When both coordinates already match the viewport origin in fixed point,
    * nothing is moved and setFullBounds is skipped, and control passes straight to super.
    */
   public final void onFlagChange(int rate) {
      Bounds viewport = this.navController.viewport;
      int targetX = viewport.getX() << 8;
      int targetY = viewport.getY() << 8;
      if (this.scrollX != targetX || this.scrollY != targetY) {
         this.scrollX = BoxWidget.approach(this.scrollX, targetX, rate);
         this.scrollY = BoxWidget.approach(this.scrollY, targetY, rate);
         this.setFullBounds();
      }

      super.onFlagChange(rate);
   }

   /**
    * Only when canMove(direction) is false does this move the pane. pixelsPerUnit is set to 20 for
    * the move and restored in finally, even if moveVertical throws. If the pane's rectangle,
    * shrunk by scrollStep, is then out of view, scrollIntoView runs. It returns -2 when it moves
    * and -1 otherwise.
    */
   public final int handleScrollWheel(int direction) {
      if (!this.navController.canMove(direction)) {
         int savedStep = this.navController.pixelsPerUnit;
         this.navController.pixelsPerUnit = 20;

         try {
            this.navController.moveVertical(direction);
         } finally {
            this.navController.pixelsPerUnit = savedStep;
         }

         Bounds view = this.viewBounds;
         this.fillBounds(this.viewBounds);
         this.offsetByScroll(view);
         this.expandBounds(view, this.expandedBounds, -this.scrollStep);
         if (!this.isBoundsVisible(this.expandedBounds)) {
            this.scrollIntoView();
         }

         return -2;
      } else {
         return -1;
      }
   }

   /**
    * The content extent is recomputed before the viewport because updateViewportBounds reads it.
    * recomputeContentBounds updates the viewport only when the extent changes, so the explicit
    * call covers changes that are only to the pane's size.
    */
   public final void onVerticalChange(int w, int h) {
      this.setSize(Math.min(w, this.maxWidth), Math.min(h, this.maxHeight));
      this.recomputeContentBounds();
      this.updateViewportBounds();
   }

   /**
    * Selects only the first active child in index order, then stops.
    */
   public final void selectFirstMatch() {
      for (int index = 0; index < this.getChildCount(); ++index) {
         Widget child = this.getChild(index);
         if (child.isActive()) {
            this.selectAndReveal(child);
            break;
         }
      }

   }

   /**
    * The start child keeps its y and gets x = itemInset. Each later child keeps its size and is
    * placed one gap below the child before it. For example, a previous bottom of 30 with gap 1
    * puts the next child at y 31; if that child is 20 tall, the one after starts at 52.
    */
   private void relayoutFrom(int startIndex) {
      this.relayouting = true;
      Widget first = this.getChild(startIndex);
      first.setX(this.itemInset);
      int index = startIndex + 1;
      int count = this.getChildCount();

      Widget previous;
      Widget current;
      for(previous = first; index < count; previous = current) {
         int slot = index++;
         current = this.getChild(slot);
         int width = current.width;
         int height = current.height;
         current.setBounds(this.itemInset, previous.getBottom() + this.itemGap, width, height);
      }

      this.relayouting = false;
   }

   /**
    * Re-stacks from this item only when the next child is not exactly one gap below it. The last
    * item skips the re-stack but still refreshes the selection scroll and the content extent.
    */
   public final void onItemResized(Widget item) {
      if (!this.relayouting) {
         int index = this.indexOf(item);
         if (index < this.getChildCount() - 1) {
            Widget next = this.getChild(index + 1);
            int expectedY = item.getBottom() + this.itemGap;
            if (expectedY - next.y != 0) {
               this.relayoutFrom(index);
            }
         }

         this.scrollToSelected();
         this.recomputeContentBounds();
      }
   }

   /**
    * Accepts an index from 0 to count inclusive and throws outside that range. An item already
    * present returns false. The new item is placed one gap below its predecessor, or at 0. The
    * child it displaces, and every child after it, is pushed down before super.insertItem runs. A
    * root pane with nothing attached selects the new item if it lands in view.
    */
   public final boolean insertItem(Widget item, int index) {
      if (index >= 0 && index <= this.getChildCount()) {
         if (this.contains(item)) {
            return false;
         } else {
            if (index > 0) {
               item.setY(this.getChild(index - 1).getBottom() + this.itemGap);
            } else {
               item.setY(0);
            }

            item.setX(this.itemInset);
            if (index < this.getChildCount()) {
               this.getChild(index).setY(item.getBottom() + this.itemGap);
               this.relayoutFrom(index);
            }

            this.scrollToSelected();
            if (super.insertItem(item, index)) {
               this.recomputeContentBounds();
            }

            if (this.isRoot() && this.getAttached() == null && this.isItemVisible(item)) {
               this.selectAndReveal(item);
            }

            return true;
         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   /**
    * Appends an item. With keepX set it keeps its own x instead of taking the pane's item inset,
    * the counterpart of removeItem with restoreX.
    */
   public final boolean insertItem(Widget item, boolean keepX) {
      int oldX = item.x;
      boolean added = this.insertItem(item, this.getChildCount());
      if (keepX) {
         item.setX(oldX);
      }
      return added;
   }

   /**
    * Every child from index onward, including the one being removed, moves up by the removed
    * height plus one gap. The attached widget is read before super.removeItemAt so the code can
    * tell whether the removed child was selected.
    */
   public final boolean removeItemAt(int index) {
      Widget removed = this.getChild(index);
      if (index < 0) {
         return false;
      } else {
         int startIndex = index;
         this.relayouting = true;
         int count = this.getChildCount();

         for(int i = startIndex; i < count; ++i) {
            Widget child = this.getChild(i);
            child.setY(child.y - (removed.height + this.itemGap));
         }

         this.relayouting = false;
         Widget attached = this.getAttached();
         boolean removedResult = super.removeItemAt(index);
         if (removedResult) {
            this.recomputeContentBounds();
         }

         // The selection moves to the child now at the same index, or to the last child when the
         // tail was removed. Removing index 3 of 4 selects index 2.
         if (attached == removed) {
            if (this.isRoot() && this.getChildCount() > 0) {
               this.selectAndReveal(this.getChild(Math.min(index, this.getChildCount() - 1)));
               return true;
            }
         } else if (attached != null && attached != this) {
            this.scrollToItem(attached);
         }

         return true;
      }
   }

   /**
    * A bar is needed on an axis when the content is larger than the pane on that axis, and each
    * bar takes scrollbarWidth from the other axis. For a 176x208 pane with content 160x400, only
    * the vertical bar shows, and the view is 162x208.
    */
   private void updateViewportBounds() {
      Bounds content = this.navController.target;
      int contentWidth = content.getWidth();
      int contentHeight = content.getHeight();
      boolean horizontalBar = contentWidth > this.width;
      boolean verticalBar = contentHeight > this.height;
      int viewWidth;
      if (verticalBar && this.scrollbarWidth != 0) {
         viewWidth = Math.max(0, this.width - this.scrollbarWidth);
      } else {
         viewWidth = this.width;
      }

      int viewHeight;
      if (horizontalBar && this.scrollbarWidth != 0) {
         viewHeight = Math.max(0, this.height - this.scrollbarWidth);
      } else {
         viewHeight = this.height;
      }

      // When this call reports true, every shrinkable child wider than the new item width is
      // narrowed to fit it.
      if (this.navController.setViewportOffset(viewWidth, viewHeight)) {
         int index = 0;
         viewWidth = this.navController.viewport.getWidth();

         while(index < this.getChildCount()) {
            Widget child = this.getChild(index++);
            if (child.shrinkable && child.width > this.getItemWidth()) {
               child.setWidth(this.getItemWidth());
            }
         }

      }
   }

   /**
    * Both minimums and both maximums start at 0, so the extent always includes the content origin;
    * with no children it is 0,0,0,0. Children spanning y 0 to 90 give a target height of 90. Work
    * is done only when the extent differs from the current target.
    */
   private void recomputeContentBounds() {
      int index = 0;
      int maxBottom = 0;
      int maxRight = 0;
      int minY = 0;
      int minX = 0;

      while(index < this.getChildCount()) {
         Widget child = this.getChild(index++);
         minX = Math.min(minX, child.x);
         minY = Math.min(minY, child.y);
         maxRight = Math.max(maxRight, child.getRight());
         maxBottom = Math.max(maxBottom, child.getBottom());
      }

      Bounds content = this.navController.target;
      int contentHeight = maxBottom - minY;
      int contentWidth = maxRight - minX;
      if (content.getX() != minX || content.getY() != minY || content.getWidth() != contentWidth || content.getHeight() != contentHeight) {
         this.navController.setTargetBounds(minX, minY, contentWidth, contentHeight);
         this.updateViewportBounds();
      }

   }

   /**
    * Fills the rectangle, inset by one pixel and never less than one pixel thick, with a gradient
    * from arrowColor to thumbColor, then outlines it in borderColor. The horizontal flag chooses
    * the gradient direction.
    */
   private void drawScrollArrow(GraphicsContext g, int x, int y, int w, int h, boolean horizontal) {
      if (horizontal) {
         int thumbX = x + 1;
         int thumbY = y + 1;
         int thumbHeight = Math.max(1, h - 2);
         int thumbWidth;
         if (w <= 2) {
            thumbX = x;
            thumbWidth = 1;
         } else {
            thumbWidth = w - 2;
         }

         BoxWidget.drawVerticalGradient(g, this.arrowColor, this.thumbColor, thumbX, thumbY, thumbWidth, thumbHeight);
      } else {
         int thumbX = x + 1;
         int thumbWidth = Math.max(1, w - 2);
         int thumbY;
         int thumbHeight;
         if (h > 2) {
            thumbY = y + 1;
            thumbHeight = h - 2;
         } else {
            thumbY = y;
            thumbHeight = 1;
         }

         BoxWidget.drawHorizontalGradient(g, this.arrowColor, this.thumbColor, thumbX, thumbY, thumbWidth, thumbHeight);
      }

      g.setColor(this.borderColor);
      g.drawRect(x, y, w - 1, h - 1);
   }

   /**
    * Runs only when both the old and new attached widgets exist.
    */
   private void restoreDragState(Widget previousAttached, int[] arr) {
      NavController controller = this.navController;
      int bottomGap = arr[0];
      int topGap = arr[1];
      int previousY = arr[2];
      Widget attached = this.getAttached();
      if (previousAttached != null && attached != null) {
         // When the selection moved down, the viewport keeps its old gap from the content top.
         // When it moved up, it keeps its old gap from the content bottom.
         boolean movedUp = attached.getRelativeY(this) < previousAttached.getRelativeY(this);
         int x = controller.viewport.getX();
         int width = controller.viewport.getWidth();
         int height = controller.viewport.getHeight();

         int targetY;
         if (!movedUp) {
            targetY = controller.target.getY() + topGap;
         } else {
            targetY = controller.target.getBottom() - bottomGap - height;
         }

         // Clamps the y between the content top and the content bottom minus the view height. If
         // the content is shorter than the view, the y is the content top.
         targetY = Math.max(Math.min(targetY, controller.target.getBottom() - height), controller.target.getY());
         controller.keepInView(x, targetY, width, height);
         // Shifts the eased position by the same amount as the viewport, so this move does not
         // animate. Additive operators bind tighter than shifts, so the difference is what gets
         // shifted. For example, going from 100 to 130 adds 7680.
         this.scrollY += targetY - previousY << 8;
         this.scrollToItem(attached);
      }

   }

   /**
    * Maps the pointer's position along the pane to a viewport position over the scroll range,
    * keeping 8 fractional bits. For example, y 104 with a 208-pixel view and 608 of content gives
    * (26624 / 208) = 128, times 400, shifted right 8, which is 200.
    */
   private void updateDragBounds(Point point) {
      Bounds target = this.targetBounds;
      Bounds viewport = this.navController.viewport;
      Bounds content = this.navController.target;
      int viewportWidth = viewport.getWidth();
      int viewportHeight = viewport.getHeight();
      int contentWidth = content.getWidth();
      int contentHeight = content.getHeight();
      target.x = viewport.getX();
      target.y = viewport.getY();
      target.width = viewportWidth;
      target.height = viewportHeight;
      if (this.draggingVertical) {
         target.y = (point.yCoord << 8) / viewportHeight * (contentHeight - viewportHeight) >> 8;
      }

      if (this.draggingHorizontal) {
         target.x = (point.xCoord << 8) / viewportWidth * (contentWidth - viewportWidth) >> 8;
      }

      this.navController.keepBoundsInView(target);
   }

   public final void paint(GraphicsContext g, int x, int y) {
      Bounds viewport = this.navController.viewport;
      Bounds content = this.navController.target;
      int viewportX = viewport.getX();
      int viewportY = viewport.getY();
      int viewportWidth = viewport.getWidth();
      int viewportHeight = viewport.getHeight();
      int contentWidth = content.getWidth();
      int contentHeight = content.getHeight();
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The clip is limited to the viewport size so children do not draw over the scrollbars. The
      // old clip is restored before the bars are drawn.
      g.setClipRect(x, y, viewportWidth, viewportHeight);
      super.paint(g, x, y);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      if (this.scrollbarWidth != 0) {
         boolean drawVerticalScrollbar = contentHeight > viewportHeight;

         boolean drawHorizontalScrollbar = contentWidth > viewportWidth;

         int scrollbarPos;
         int thumbSize;
         if (drawVerticalScrollbar) {
            scrollbarPos = x + this.width - this.scrollbarWidth;
            this.drawTrack(g, x + this.width - this.scrollbarWidth, y, this.scrollbarWidth, this.height);
            // The thumb's length is in the same ratio to the track as the view is to the content.
            // A 208-pixel view over 416 of content gives a 104-pixel thumb, and a viewport y of
            // 104 places it 52 pixels down.
            thumbSize = viewportHeight * viewportHeight / contentHeight;
            this.drawScrollArrow(g, scrollbarPos, y + scaleThumbOffset(viewportY, viewportHeight, contentHeight, thumbSize), this.scrollbarWidth, thumbSize, false);
         }

         if (drawHorizontalScrollbar) {
            scrollbarPos = y + this.height - this.scrollbarWidth;
            this.drawTrack(g, x, scrollbarPos, this.width, this.scrollbarWidth);
            thumbSize = viewportWidth * viewportWidth / contentWidth;
            this.drawScrollArrow(g, x + scaleThumbOffset(viewportX, viewportWidth, contentWidth, thumbSize), scrollbarPos, thumbSize, this.scrollbarWidth, true);
         }
      }

   }

   /**
    * An empty-kind event clears all drag flags and, on a root pane with bars, may start a thumb
    * drag. A pair-kind event continues a thumb drag or a content drag. A paused or finished event
    * acts like a wheel step, and a single event ends any drag.
    */
   public final int dispatchMouse(PointerEvent state, int x, int y) {
      Point point = new Point(x, y);
      Widget previousAttached = null;
      int[] dragOffsets = null;
      if (!state.isEmptyKind()) {
         if (state.isKindPair()) {
            if (this.isRoot()) {
               if (this.scrollbarWidth != 0 && (this.draggingHorizontal || this.draggingVertical)) {
                  this.updateDragBounds(point);
                  return -2;
               }

               if (this.dragActive) {
                  Point anchor = state.point;
                  Bounds viewport = this.navController.viewport;
                  Bounds drag = this.dragBounds;
                  // The drag rectangle is the viewport at press time, offset by the event's point
                  // and sized like the viewport.
                  this.dragBounds.x = this.pressX + anchor.xCoord;
                  drag.y = this.pressY + anchor.yCoord;
                  drag.width = viewport.getWidth();
                  drag.height = viewport.getHeight();
                  this.navController.keepBoundsInView(drag);
               }
            }
         } else if (!state.isSingle()) {
            if (state.isPaused()) {
               return this.handleScrollWheel(1);
            }

            if (state.isFinished()) {
               return this.handleScrollWheel(2);
            }
         } else {
            this.draggingVertical = false;
            this.draggingHorizontal = false;
            this.dragActive = false;
         }
      } else {
         this.draggingVertical = false;
         this.draggingHorizontal = false;
         this.dragActive = false;
         if (this.isRoot() && this.scrollbarWidth != 0) {
            // The vertical strip is checked first, so a press in the corner where both strips meet
            // drags the vertical bar.
            if (x > this.width - this.scrollbarWidth && this.navController.canScrollDown()) {
               this.draggingVertical = true;
            } else if (y > this.height - this.scrollbarWidth && this.navController.canScrollRight()) {
               this.draggingHorizontal = true;
            }

            if (this.draggingHorizontal || this.draggingVertical) {
               this.updateDragBounds(point);
               return -2;
            }
         }
      }

      // The offsets are captured before clampAndRemove so restoreDragState can place the viewport
      // if the attachment changes.
      if (state.isUnsetKind()) {
         previousAttached = this.getAttached();
         dragOffsets = this.getDragOffsets();
         this.clampAndRemove(x, y, true);
         if (previousAttached != this.getAttached()) {
            this.restoreDragState(previousAttached, dragOffsets);
         }
      }

      return -1;
   }

   /**
    * Children get the key first, and the pane handles it only when super returns -1. After every
    * path, a change of attachment moves the viewport through restoreDragState.
    */
   public final int findKeyHit(KeyPress keyPress) {
      Widget previousAttached = this.getAttached();
      int[] dragOffsets = this.getDragOffsets();
      int result = super.findKeyHit(keyPress);
      handled: {
         if (result == -1) {
            int direction = keyPress.targetCode;
            boolean paddedResult;
            // Codes 1 to 4 are direct directions. Code 9 becomes 1 or 3, and code 10 becomes 2 or
            // 4, depending on canMove. Codes 15 to 18 map to 1 to 4 but go through
            // handleScrollWheel. Any other code returns -1.
            switch(direction) {
            case 1:
            case 2:
            case 3:
            case 4:
               paddedResult = false;
               break;
            case 9:
               if (this.navController.canMove(3)) {
                  direction = 1;
               } else {
                  direction = 3;
               }

               paddedResult = false;
               break;
            case 10:
               if (this.navController.canMove(4)) {
                  direction = 2;
               } else {
                  direction = 4;
               }

               paddedResult = false;
               break;
            case 15:
               direction = 1;
               paddedResult = true;
               break;
            case 16:
               direction = 2;
               paddedResult = true;
               break;
            case 17:
               direction = 3;
               paddedResult = true;
               break;
            case 18:
               direction = 4;
               paddedResult = true;
               break;
            default:
               result = -1;
               break handled;
            }

            // probe is the pane's rectangle in content coordinates, refreshed after scrollIntoView
            // if it was out of view, and step is probe shrunk by scrollStep. When the controller
            // can move step in the direction, the viewport moves by the grown rectangle. Otherwise
            // the code queries the neighbouring rectangle and scrolls toward it, falls back to a
            // plain moveVertical, or leaves the key unhandled.
            if (!paddedResult) {
               Bounds probe = this.probeBounds;
               Bounds move = this.moveBounds;
               Bounds step = this.stepBounds;
               this.fillBounds(this.probeBounds);
               this.offsetByScroll(probe);
               if (!this.navController.canViewBounds(probe)) {
                  this.scrollIntoView();
                  this.fillBounds(probe);
                  this.offsetByScroll(probe);
               }

               this.shrinkBounds(probe, step);
               if (!this.navController.canMoveTo(step, direction)) {
                  if (this.queryBounds(direction, probe)) {
                     this.shrinkBounds(probe, step);
                     this.growBounds(probe, move);
                     if (!this.navController.canViewBounds(step)) {
                        if (this.navController.canMoveTo(step, direction)) {
                           this.navController.moveViewport(direction, move);
                           if (!this.navController.canMoveTo(step, direction)) {
                              this.applyScrollKey(direction);
                           }
                        } else {
                           this.navController.keepBoundsInView(move);
                           this.applyScrollKey(direction);
                        }
                     } else {
                        this.navController.moveViewport(direction, move);
                        this.applyScrollKey(direction);
                     }

                     result = -2;
                  } else if (!this.navController.canMove(direction)) {
                     result = -2;
                     this.navController.moveVertical(direction);
                  } else {
                     result = -1;
                  }
               } else {
                  result = -2;
                  this.growBounds(probe, move);
                  this.navController.moveViewport(direction, move);
               }
            } else {
               result = this.handleScrollWheel(direction);
            }
         }
      }

      if (previousAttached != this.getAttached()) {
         this.restoreDragState(previousAttached, dragOffsets);
      }

      return result;
   }
}
