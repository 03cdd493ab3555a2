/*
 * Holds an ordered list of child widgets, of which at most one is selected, marked by
 * selectedIndex (-1 for none). While the group is not active, bounds, focus lookups and offset
 * clamping go through the selected child or scan the children. insertItem makes the new child
 * selected when that child's attached widget has a higher priority than the widget the root is
 * attached to. insertItem and removeItemAt keep selectedIndex pointing at the same child as the
 * list shifts. paint translates by the inset and renders children in list order, so later children
 * paint over earlier ones.
 */
package unnamed;

import java.util.Vector;

public abstract class WidgetGroup extends Widget {

   private final Vector children = new Vector(32, 32);
   /**
    * Position of the selected child in children, or -1. Every insert and removal adjusts it so
    * that it keeps naming the same widget.
    */
   private int selectedIndex = -1;

   public final boolean append(Widget widget) {
      return this.insertItem(widget, this.getChildCount());
   }

   public void onChildAdded(Widget child) {}

   public WidgetGroup(int x, int y, int width, int height) {
      super(x, y, width, height);
   }

   public WidgetGroup() {}

   public final void removeFromParent() {
      // Clears the selection. setSelected also runs the parent class's removeFromParent first.
      this.setSelected((Widget)null);
   }

   public final boolean add(Widget widget) {
      return this.append(widget);
   }

   public final boolean remove(int index) {
      return this.removeItemAt(index);
   }

   public final int indexOf(Widget widget) {
      return this.children.indexOf(widget);
   }

   public final Widget getChild(int index) {
      return (Widget)this.children.elementAt(index);
   }

   public final Widget last() {
      return (Widget)this.children.lastElement();
   }

   public final int getChildCount() {
      return this.children.size();
   }

   public int getInsetX() {
      return 0;
   }

   public int getInsetY() {
      return 0;
   }

   /**
    * Where a child's origin lies in this container's coordinates, less the child's own x. A
    * plain container paints its children shifted by the inset; a scrolling one adds its scroll.
    */
   public int getScrollOffsetX() {
      return this.getInsetX();
   }

   public int getScrollOffsetY() {
      return this.getInsetY();
   }

   /**
    * A child changed its bounds. A plain container repaints its whole area; layouts that stack
    * their children move the followers.
    */
   public void onItemResized(Widget item) {
      this.setFullBounds();
   }

   public boolean isActive() {
      return false;
   }

   public final boolean clear() {
      return this.clearAll();
   }

   public final boolean clearAll() {
      if(!this.hasChildren()) {
         return false;
      } else {
         // Removing from the end means no later child shifts, so selectedIndex changes only when
         // the selected child itself is removed.
         while(this.hasChildren()) {
            this.removeItemAt(this.getChildCount() - 1);
         }

         return true;
      }
   }

   public final boolean hasChildren() {
      return this.getChildCount() != 0;
   }

   public int getPriority() {
      // An inactive group ranks at 500 in the priority comparison that insertItem makes.
      return this.isActive()?super.getPriority():500;
   }

   public final boolean contains(Widget widget) {
      // Checks only the parent link, not the list itself.
      return widget != null && widget.parent == this;
   }

   public final boolean removeChild(Widget widget) {
      int index;
      if(widget != null && widget.parent == this) {
         index = this.indexOf(widget);
         if(index != -1) {
            return this.removeItemAt(index);
         }
      }

      return false;
   }

   public int nextIndex(int direction, int current) {
      switch(direction) {
      case 1:
         current -= 1;
         break;
      case 2:
         current += 1;
         break;
      default:
         current = -1;
      }

      // Direction 1 steps back, 2 steps forward, and anything else ends the walk. Stepping off
      // either end also gives -1, as with direction 1 from index 0.
      return current >= 0 && current < this.getChildCount()?current:-1;
   }

   public final void fillBounds(Bounds bounds) {
      if(!this.isActive()) {
         Widget widget = this.getSelected();
         if(widget != null) {
            widget.fillBounds(bounds);
            // The selected child's bounds are moved into this group's coordinates by adding the
            // child's position and the inset.
            bounds.x += widget.x + this.getInsetX();
            bounds.y += widget.y + this.getInsetY();
            return;
         }
      }

      super.fillBounds(bounds);
   }

   public final Widget getAttached() {
      if(this.isRoot()) {
         Widget selected = this.getSelected();
         // Descends through the selected child's getAttached and returns this group when nothing
         // is selected. A group that is not root returns null.
         return selected != null?selected.getAttached():this;
      } else {
         return null;
      }
   }

   public final Widget getSelected() {
      return this.selectedIndex != -1?this.getChild(this.selectedIndex):null;
   }

   public final void refresh() {
      super.refresh();
      if(this.selectedIndex != -1) {
         this.getChild(this.selectedIndex).refresh();
         this.selectedIndex = -1;
      }

   }

   public final void setSelected(Widget widget) {
      // Runs on every call, even when the selection does not change. A widget that is null or not
      // a child gives index -1 and so clears the selection. The newly selected child is
      // invalidated and the old one is refreshed.
      super.removeFromParent();
      int index = this.indexOf(widget);
      if(index != this.selectedIndex) {
         if(index != -1) {
            widget.invalidate(true);
         }

         if(this.selectedIndex != -1) {
            this.getChild(this.selectedIndex).refresh();
            this.selectedIndex = -1;
         }

         this.selectedIndex = index;
      }
   }

   public void onFlagChange(int flag) {
      int size = this.getChildCount();

      for(int i = 0; i < size; ++i) {
         this.getChild(i).onFlagChange(flag);
      }

   }

   public void paint(GraphicsContext g, int x, int y) {
      int insetX = this.getInsetX();
      int insetY = this.getInsetY();
      boolean offset = insetX != 0 || insetY != 0;
      if(offset) {
         // The inset is applied through the graphics translation rather than through x and y. The
         // translation is undone afterwards so that this group's siblings are not shifted.
         g.translate(insetX, insetY);
      }

      int len = this.getChildCount();

      for(int i = 0; i < len; ++i) {
         Widget child = this.getChild(i);
         child.render(g, x, y);
      }

      if(offset) {
         g.translate(-insetX, -insetY);
      }

   }

   public int findKeyHit(KeyPress keyPress) {
      int size = this.getChildCount();

      // The first interactive child, in list order, that reports a hit other than -1 decides the
      // result.
      for(int i = 0; i < size; ++i) {
         Widget entity = this.getChild(i);
         if(entity.canInteract()) {
            int fc = entity.findKeyHit(keyPress);
            if(fc != -1) {
               return fc;
            }
         }
      }

      return -1;
   }

   public int dispatchMouse(PointerEvent state, int px, int py) {
      if (isRoot()) {
         // px and py are in the parent's coordinates. Children are tried first, then the selected
         // child with the inset removed, and then this group's own hit test.
         int localX = px - this.x;
         int localY = py - this.y;
         if (this.containsPoint(localX, localY)) {
            int hit;
            if ((hit = this.childHit(state, localX, localY)) != -1) {
               return hit;
            }

            localX -= this.getInsetX();
            localY -= this.getInsetY();
            if (this.selectedIndex != -1) {
               Widget selected;
               if ((selected = this.getChild(this.selectedIndex)).isRoot() && (hit = selected.dispatchMouse(state, localX, localY)) != -1) {
                  return hit;
               }
            }

            if ((hit = this.findHit(state)) != -1) {
               return hit;
            }
         }
      }

      return -1;
   }

   public boolean removeItemAt(int index) {
      // getChild throws on an index outside the list. Removing the selected child just clears the
      // selection, while removing a child before it moves the selection down: with child 3
      // selected, removing child 1 makes child 2 selected.
      Widget child = this.getChild(index);
      if(child != null && child.parent == this) {
         boolean wasSelected = index == this.selectedIndex;
         if(!wasSelected) {
            child.invalidate(true);
         }
         child.setFullBounds();
         child.parent = null;
         child.setFullBounds();
         this.children.removeElementAt(index);
         if(wasSelected) {
            this.selectedIndex = -1;
            return true;
         }
         if(this.selectedIndex != -1 && index < this.selectedIndex) {
            --this.selectedIndex;
         }

         return true;
      }

      return false;
   }

   public boolean insertItem(Widget widget, int index) {
      // A widget that is null or already in this group is refused. A widget in another group is
      // taken out of that group first.
      if(widget != null && widget.parent != this) {
         if(widget.parent != null) {
            WidgetGroup prevParent = widget.parent;
            widget.parent.removeChild(widget);
            prevParent.setFullBounds();
         }
         Widget entity = this.getRoot();
         entity = entity.getAttached();
         int entityPriority = entity.getPriority();
         Widget childRoot = widget.getAttached();
         int childPriority = childRoot.getPriority();
         boolean selected = false;
         // The new child becomes selected only when its attached widget outranks the one the root
         // is attached to. The old selection is cleared before the list shifts, and the new index
         // is stored after the insert.
         if(entityPriority < childPriority) {
            selected = true;
         }
         if(!selected) {
            widget.refresh();
         } else {
            this.setSelected((Widget)null);
         }

         widget.parent = this;
         this.children.insertElementAt(widget, index);
         widget.setFullBounds();

         if(!selected) {
            // Inserting at or before the selection pushes it along: with child 2 selected,
            // inserting at 2 makes child 3 selected.
            if(this.selectedIndex != -1 && index <= this.selectedIndex) {
               ++this.selectedIndex;
            }
         } else {
            this.selectedIndex = index;
         }
         return true;
      }
      return false;
   }

   public final boolean fetchBounds(int direction, Bounds bounds, boolean includeInset) {
      if(this.isActive()) {
         return super.fetchBounds(direction, bounds, includeInset);
      } else {
         // With no selection, the walk starts at the last child for directions 1 and 3 and at the
         // first child otherwise. nextIndex moves only for directions 1 and 2, so with four
         // children, direction 1 tries children 3, 2, 1 and 0 in turn, while direction 3 tries
         // only child 3.
         int index = this.selectedIndex;
         if(index == -1) {
            index = this.getChildCount();
            if(index > 0) {
               if(direction != 1 && direction != 3) {
                  index = 0;
               } else {
                  index -= 1;
               }
            } else {
               index = -1;
            }
         }

         while(index != -1) {
            Widget child = this.getChild(index);
            if(child.fetchBounds(direction, bounds, includeInset)) {
               if(bounds != null) {
                  // Only the child's position is added here, not the inset.
                  bounds.x += child.x;
                  bounds.y += child.y;
               }

               return true;
            }

            index = this.nextIndex(direction, index);
         }

         return false;
      }
   }

   public final boolean clampOffset(int ox, int oy, int[] result, boolean includeInset, boolean fallback) {
      if(this.isActive()) {
         return super.clampOffset(ox, oy, result, includeInset, fallback);
      } else {
         int bestDistance = Integer.MAX_VALUE;
         int bestX = Integer.MAX_VALUE;
         int bestY = Integer.MAX_VALUE;
         int bestIndex = -1;
         int insetX = this.getInsetX();
         int insetY = this.getInsetY();
         // The offset is moved into content coordinates, then into each child's coordinates before
         // that child clamps it.
         ox -= insetX;
         oy -= insetY;

         int size = this.getChildCount();
         for (int index = 0; index < size; ++index) {
            Widget child = this.getChild(index);
            int testX = ox - child.x;
            int testY = oy - child.y;
            boolean result_test = child.clampOffset(testX, testY, result, false, fallback);
            if(result_test) {
               testX = result[0];
               testY = result[1];
               // Children share result, so the best pair is saved separately and compared by
               // squared distance. A child answering (3, 4) scores 25 and loses to one answering
               // (0, 2), which scores 4. A distance of 0 cannot be beaten, so the scan stops
               // there.
               int distance = testX * testX + testY * testY;
               if(distance < bestDistance) {
                  bestDistance = distance;
                  bestIndex = index;
                  bestX = testX;
                  bestY = testY;
               }

               if(distance == 0) {
                  break;
               }
            }
         }

         if(bestIndex != -1) {
            result[0] = bestX;
            result[1] = bestY;
            // When the inset is asked for, the best child is queried again with includeInset, and
            // its answer replaces result.
            if(includeInset) {
               Widget child = this.getChild(bestIndex);
               int testX = ox - child.x;
               int testY = oy - child.y;
               child.clampOffset(testX, testY, result, includeInset, fallback);
            }

            return true;
         }

         // No child could clamp the offset.
         return false;
      }
   }
}
