/*
 * Base class for positioned elements in a tree whose inner nodes are ContainerWidget parents; xPos
 * and yPos are relative to the parent's content origin, offset by the parent's padding. Every
 * setter that changes position or size goes through onBoundsChange, which reports the old and new
 * rectangles upward, translated at each level, until the root merges them into its cachedBounds
 * for takeCachedBounds to collect. A ready widget becomes its parent's active child through
 * notifyParent, and the default optionAtPoint answers only for the active child. paintAt culls
 * against the canvas clip before calling the subclass's draw.
 */
package unnamed;

public abstract class Widget {
   public int xPos;
   public int yPos;
   public int width;
   public int height;
   public boolean visible = true;
   public boolean enabled;
   /**
    * Null only for the root; coordinate, collected-area and visibility queries walk up through
    * this field.
    */
   public ContainerWidget parent;
   /**
    * Set on a widget that should follow its container's width: a ScrollPane keeps it no wider than
    * its content area, and a CharWidget stretches it to its own width.
    */
   public boolean clampWidth;
   /**
    * Grows only on the root, because non-root widgets forward every rectangle to their parent,
    * translated into its coordinates; it widens by union until takeCachedBounds returns and clears
    * it.
    */
   private Bounds cachedBounds;

   public final int getBottom() {
      return this.yPos + this.height;
   }

   public final int getRight() {
      return this.xPos + this.width;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   /**
    * Ready widgets rank 1000 and all others 0.
    */
   public int getPriority() {
      return this.isReady()?1000:0;
   }

   public int optionAt(InputEvent event, int x, int y) {
      return -1;
   }

   public int defaultOption(InputEvent event) {
      return -1;
   }

   public int handleEvent(KeyPress key) {
      return -1;
   }

   public boolean canInteract() {
      return false;
   }

   public boolean isReady() {
      return false;
   }

   /**
    * Makes the widget its parent's active child when it is ready, and returns whether it did.
    */
   public final boolean closeIfReady() {
      if(this.isReady()) {
         this.notifyParent();
         return true;
      } else {
         return false;
      }
   }

   /**
    * A root counts as active because it has no parent choosing among children.
    */
   public boolean isActiveChild() {
      return this.parent == null || this == this.parent.getActiveChild();
   }

   public abstract void draw(GraphicsCanvas canvas, int x, int y);

   // The mask is zero, so no flag is ever reported as set.
   public final boolean hasFlag(int flag) {
      return 0 != (0 & flag);
   }

   public void onSelect(int value) {
   }

   /**
    * A visibility change adds the widget's whole area to the root's collected bounds through
    * cacheBounds.
    */
   public final void setVisible(boolean visible) {
      if(this.visible != visible) {
         this.visible = visible;
         this.cacheBounds();
      }

   }

   public final boolean activateWithBounds(int code, Bounds bounds) {
      return this.activateInto(code, bounds, false);
   }

   public final boolean activate(int code) {
      return this.activateInto(code, (Bounds)null, true);
   }

   /**
    * Each single-value setter does nothing when the value is unchanged, and otherwise passes the
    * previous values to onBoundsChange.
    */
   public final void setHeight(int height) {
      if(this.height != height) {
         int oldHeight = this.height;
         this.height = height;
         this.onBoundsChange(this.xPos, this.yPos, this.width, oldHeight);
      }

   }

   public final void setWidth(int width) {
      if(this.width != width) {
         int oldWidth = this.width;
         this.width = width;
         this.onBoundsChange(this.xPos, this.yPos, oldWidth, this.height);
      }

   }

   public final void setX(int x) {
      if(this.xPos != x) {
         int oldX = this.xPos;
         this.xPos = x;
         this.onBoundsChange(oldX, this.yPos, this.width, this.height);
      }

   }

   public final void setY(int y) {
      if(this.yPos != y) {
         int oldY = this.yPos;
         this.yPos = y;
         this.onBoundsChange(this.xPos, oldY, this.width, this.height);
      }

   }

   /**
    * Tests local coordinates against a half-open area: a width of 10 contains x from 0 to 9.
    */
   public final boolean containsPoint(int x, int y) {
      return x >= 0 && y >= 0 && x < this.width && y < this.height;
   }

   public void onLayoutChange(int oldX, int oldWidth) {
   }

   public void onScroll(int dx, int dy) {
   }

   public void update() {
      this.refresh(false);
   }

   public void refresh(boolean force) {
      this.cacheBounds();
   }

   public final void cacheBounds() {
      this.setCachedBounds(0, 0, this.width, this.height);
   }

   /**
    * Adds yPos and the parent's padding at each step up; ancestor must be this widget or on its
    * parent chain, because the walk dereferences parent until it reaches it.
    */
   public final int getRelativeY(Widget ancestor) {
      return ancestor != this?this.parent.getRelativeY(ancestor) + this.yPos + this.parent.getPaddingY():0;
   }

   public final int getRelativeX(Widget ancestor) {
      return ancestor != this?this.parent.getRelativeX(ancestor) + this.xPos + this.parent.getPaddingX():0;
   }

   /**
    * Succeeds only for a ready widget that is not already the active child. It fills bounds with
    * the widget's whole local area and, when close is set, makes it active.
    */
   public boolean activateInto(int code, Bounds bounds, boolean close) {
      if(!this.isActiveChild() && this.isReady()) {
         if(bounds != null) {
            bounds.xPos = 0;
            bounds.yPos = 0;
            bounds.width = this.width;
            bounds.height = this.height;
         }

         if(close) {
            this.closeIfReady();
         }

         return true;
      } else {
         return false;
      }
   }

   // Stores in overflow how far the point lies outside this widget on each axis.
   public boolean scrollBy(int x, int y, int[] overflow, boolean notify, boolean requireInside) {
      if(this.isReady()) {
         int currentWidth = this.width;
         int currentHeight = this.height;
         int overflowX;
         if(x < 0) {
            overflowX = -x;
         } else if(x > currentWidth) {
            overflowX = x - currentWidth;
         } else {
            overflowX = 0;
         }

         int overflowY;
         if(y < 0) {
            overflowY = -y;
         } else if(y > currentHeight) {
            overflowY = y - currentHeight;
         } else {
            overflowY = 0;
         }

         overflow[0] = overflowX;
         overflow[1] = overflowY;
         if(overflowX == 0 && overflowY == 0 || !requireInside) {
            if(notify) {
               this.notifyParent();
            }

            return true;
         }
      }

      return false;
   }

   public final void paintAt(GraphicsCanvas canvas, int x, int y) {
      int drawX = x + this.xPos;
      int drawY = y + this.yPos;
      // Draws only when the widget is visible and its rectangle, in canvas coordinates, overlaps
      // the clip rectangle; draw receives those absolute coordinates.
      if(this.visible && canvas.getClipY() < drawY + this.height && drawY < canvas.getClipY() + canvas.getClipHeight() && canvas.getClipX() < drawX + this.width && drawX < canvas.getClipX() + canvas.getClipWidth()) {
         this.draw(canvas, drawX, drawY);
      }

   }

   /**
    * x and y are in the parent's space and are converted to local ones; when optionAt finds
    * nothing, defaultOption is tried, and -1 means no option.
    */
   public int optionAtPoint(InputEvent event, int x, int y) {
      if(!this.isActiveChild()) {
         return -1;
      } else {
         int localX = x - this.xPos;
         int localY = y - this.yPos;
         if(!this.containsPoint(localX, localY)) {
            return -1;
         } else {
            int option = this.optionAt(event, localX, localY);
            if(option == -1) {
               option = this.defaultOption(event);
               if(option == -1) {
                  return -1;
               }
            }

            return option;
         }
      }
   }

   public final int findOptionAt(InputEvent event) {
      int option = this.optionAtPoint(event, event.x, event.y);
      return option;
   }

   public final boolean isInteractable() {
      // True when the widget is active and its whole area is visible through every parent, or when
      // a subclass's canInteract allows it anyway.
      return this.isActiveChild() && this.isAreaVisible(0, 0, this.width, this.height) || this.canInteract();
   }

   public Widget asTopLevel() {
      return this.isActiveChild()?this:null;
   }

   public final Widget getRoot() {
      return this.parent != null?this.parent.getRoot():this;
   }

   public void notifyParent() {
      if(this.parent != null) {
         this.parent.setActiveChild(this);
      }

   }

   /**
    * Reports the old rectangle relative to the new position, then the new one: moving from x 10 to
    * x 30 reports the old area at x -20. The layout hook runs next, and the parent is told last
    * through onChildAdded.
    */
   public void onBoundsChange(int oldX, int oldY, int oldWidth, int oldHeight) {
      this.setCachedBounds(oldX - this.xPos, oldY - this.yPos, oldWidth, oldHeight);
      this.setCachedBounds(0, 0, this.width, this.height);
      this.onLayoutChange(oldX, oldWidth);
      if(this.parent != null) {
         this.parent.onChildAdded(this);
      }

   }

   public final boolean scrollIntoView(int x, int y, boolean requireInside) {
      // The overflow values are discarded, and on success the parent is always notified.
      int[] overflow = new int[]{0, 0};
      return this.scrollBy(x, y, overflow, true, requireInside);
   }

   /**
    * Translates the area into each parent's space in turn; the root reports every area as visible.
    */
   public boolean isAreaVisible(int x, int y, int areaWidth, int areaHeight) {
      return this.parent == null?true:this.parent.isAreaVisible(x + this.xPos + this.parent.getPaddingX(), y + this.yPos + this.parent.getPaddingY(), areaWidth, areaHeight);
   }

   /**
    * The first rectangle that reaches the root creates the Bounds, and later ones widen it with
    * expandToInclude.
    */
   public final void setCachedBounds(int x, int y, int areaWidth, int areaHeight) {
      if(this.parent == null) {
         if(this.cachedBounds == null) {
            this.cachedBounds = new Bounds(x, y, areaWidth, areaHeight);
         } else {
            this.cachedBounds.expandToInclude(x, y, areaWidth, areaHeight);
         }

      } else {
         this.parent.setCachedBounds(x + this.xPos + this.parent.getPaddingX(), y + this.yPos + this.parent.getPaddingY(), areaWidth, areaHeight);
      }
   }

   public final void alignTo(int x, int y, int areaWidth, int areaHeight) {
      if(!this.hasFlag(1)) {
         if(!this.hasFlag(2)) {
            if(this.hasFlag(4)) {
               x += (areaWidth - this.width) / 2;
            }
         } else {
            x += areaWidth - this.width;
         }
      }

      if(!this.hasFlag(8)) {
         if(!this.hasFlag(16)) {
            if(this.hasFlag(32)) {
               y += (areaHeight - this.height) / 2;
            }
         } else {
            y += areaHeight - this.height;
         }
      }

      this.setPosition(x, y);
   }

   /**
    * Changes all four values with a single onBoundsChange call, so the parent hears of the change
    * once.
    */
   public final void setBounds(int x, int y, int width, int height) {
      if(this.xPos != x || this.yPos != y || this.width != width || this.height != height) {
         int oldX = this.xPos;
         int oldY = this.yPos;
         int oldWidth = this.width;
         int oldHeight = this.height;
         this.xPos = x;
         this.yPos = y;
         this.width = width;
         this.height = height;
         this.onBoundsChange(oldX, oldY, oldWidth, oldHeight);
      }

   }

   public final void setPosition(int x, int y) {
      if(this.xPos != x || this.yPos != y) {
         int oldX = this.xPos;
         int oldY = this.yPos;
         this.xPos = x;
         this.yPos = y;
         this.onBoundsChange(oldX, oldY, this.width, this.height);
      }

   }

   public final void setSize(int width, int height) {
      if(this.width != width || this.height != height) {
         int oldWidth = this.width;
         int oldHeight = this.height;
         this.width = width;
         this.height = height;
         this.onBoundsChange(this.xPos, this.yPos, oldWidth, oldHeight);
      }

   }

   /**
    * Returns null when nothing has been recorded since the last call.
    */
   public final Bounds takeCachedBounds() {
      Bounds bounds = this.cachedBounds;
      this.cachedBounds = null;
      return bounds;
   }

   public void fillBounds(Bounds bounds) {
      bounds.xPos = 0;
      bounds.yPos = 0;
      bounds.width = this.width;
      bounds.height = this.height;
   }

   public Widget() {
   }

   public Widget(int x, int y, int width, int height) {
      this.xPos = x;
      this.yPos = y;
      this.width = width;
      this.height = height;
   }
}
