/*
 * Holds an ordered list of child widgets and tracks at most one of them as the active child by its
 * index, shifting that index as children are inserted or removed. insertChild and removeChildAt
 * are the only paths that change the list; appendChild, addChild, removeChild, removeIndex and
 * removeAllChildren all funnel into them. Drawing, selection and key events walk the children in
 * list order. Bounds, activation and scrolling go to the active child or search the children while
 * isReady returns false, and use Widget's versions when it returns true; pointer hits go through
 * this container's own optionAt first.
 */
package unnamed;

import java.util.Vector;

public abstract class ContainerWidget extends Widget
{
   /**
    * Child widgets in drawing and event order; while a child is in this list its parent field
    * points back here. Starts with room for 32 and grows by 32.
    */
   private final Vector children;
   /**
    * Index in children of the active child, or -1 when there is none; inserts and removals before
    * it shift it so it keeps naming the same widget.
    */
   private int activeIndex;

   public final boolean appendChild( Widget child )
   {
      // Inserting at the current count places the child last.
      return insertChild(child, getChildCount());
   }

   public void onChildAdded( Widget child )
   {
   }

   public ContainerWidget( int x, int y, int width, int height )
   {
      super(x, y, width, height);
      children = new Vector(32, 32);
      activeIndex = -1;
   }

   /**
    * Position and size come from Widget's no-argument constructor.
    */
   public ContainerWidget()
   {
      children = new Vector(32, 32);
      activeIndex = -1;
   }

   public final void notifyParent()
   {
      // setActiveChild(null) finds index -1, so the old active child is updated and no child stays
      // active.
      setActiveChild(null);
   }

   public final boolean addChild( Widget child )
   {
      return appendChild(child);
   }

   public final boolean removeIndex( int index )
   {
      return removeChildAt(index);
   }

   public final int indexOfChild( Widget child )
   {
      return children.indexOf(child);
   }

   public final Widget getChild( int index )
   {
      // elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..count-1.
      return (Widget)children.elementAt(index);
   }

   public final Widget getLastChild()
   {
      // lastElement throws NoSuchElementException when there are no children.
      return (Widget)children.lastElement();
   }

   public final int getChildCount()
   {
      return children.size();
   }

   /**
    * Offset of the children's area from this widget's origin; draw, fillBounds, optionAtPoint and
    * scrollBy all apply it.
    */
   public int getPaddingX()
   {
      return 0;
   }

   public int getPaddingY()
   {
      return 0;
   }

   /**
    * When true, bounds, activation and scrolling use Widget's own versions; the default false
    * makes them consult the children.
    */
   public boolean isReady()
   {
      return false;
   }

   public final boolean reset()
   {
      return removeAllChildren();
   }

   public final boolean removeAllChildren()
   {
      if (!hasChildren())
      {
         return false;
      }
      else
      {
         // Each pass removes the current last child, so no remaining element has to shift.
         while (hasChildren())
         {
            removeChildAt(getChildCount() - 1);
         }

         return true;
      }
   }

   public final boolean hasChildren()
   {
      return getChildCount() == 0 ? false : true;
   }

   public int getPriority()
   {
      // Containers that are not ready report a fixed 500; insertChild compares top-level
      // priorities to decide whether a newcomer becomes active.
      return isReady() ? super.getPriority() : 500;
   }

   public final boolean isChild( Widget child )
   {
      // Checks the back-reference instead of searching the list.
      return child != null && child.parent == this;
   }

   public final boolean removeChild( Widget child )
   {
      // Only a widget whose parent is this container is looked up and removed; anything else
      // returns false.
      if (child != null && child.parent == this)
      {
         int index = indexOfChild(child);
         if (index != -1)
         {
            return removeChildAt(index);
         }
      }

      return false;
   }

   /**
    * Direction 1 steps to the previous index and 2 to the next; any other direction, or a result
    * outside 0..count-1, gives -1. With 3 children, nextIndex(2, 2) gives 3, which is out of
    * range, so -1, and activateInto stops there.
    */
   public int nextIndex( int direction, int startIndex )
   {
      int nextIdx;
      switch (direction)
      {
         case 1:
            nextIdx = startIndex - 1;
            break;
         case 2:
            nextIdx = startIndex + 1;
            break;
         default:
            nextIdx = -1;
      }

      if (nextIdx < 0 || nextIdx >= getChildCount())
      {
         nextIdx = -1;
      }

      return nextIdx;
   }

   public final void fillBounds( Bounds output )
   {
      // While not ready, the active child's bounds are shifted by the child's position plus this
      // container's padding; a child at x 10 with bounds x 3 and padding 4 gives 17.
      if (!isReady())
      {
         Widget active = getActiveChild();
         if (active != null)
         {
            active.fillBounds(output);
            output.xPos += active.xPos + getPaddingX();
            output.yPos += active.yPos + getPaddingY();
            return;
         }
      }

      super.fillBounds(output);
   }

   public final Widget asTopLevel()
   {
      // Returns null when this container is not active; otherwise follows active children down to
      // the deepest one, or returns this when there is none.
      if (isActiveChild())
      {
         Widget active = getActiveChild();
         return active != null ? active.asTopLevel() : this;
      }
      else
      {
         return null;
      }
   }

   public final Widget getActiveChild()
   {
      return activeIndex != -1 ? getChild(activeIndex) : null;
   }

   public final void update()
   {
      // After Widget's own update the active child is updated as well and the index cleared, so
      // afterwards no child is active.
      super.update();
      if (activeIndex != -1)
      {
         getChild(activeIndex).update();
         activeIndex = -1;
      }
   }

   public final void setActiveChild( Widget newActive )
   {
      // Calls Widget's notifyParent, not this class's override, because the override calls
      // setActiveChild and would recurse without end.
      super.notifyParent();
      int target = indexOfChild(newActive);
      // Nothing changes when the widget is already active or when old and new are both -1; a
      // widget that is not a child maps to -1 and only clears the active child.
      if (target != activeIndex)
      {
         if (target != -1)
         {
            // The new active child is refreshed before the old one is updated and the index moves.
            newActive.refresh(true);
         }

         if (activeIndex != -1)
         {
            getChild(activeIndex).update();
            activeIndex = -1;
         }

         activeIndex = target;
      }

   }

   public void onSelect( int eventID )
   {
      // Every child gets the event in list order, active or not.
      int count = getChildCount();

      for (int i = 0; i < count; ++i)
      {
         getChild(i).onSelect(eventID);
      }

   }

   public void draw( GraphicsCanvas g, int scrollX, int scrollY )
   {
      int paddingX = getPaddingX();
      int paddingY = getPaddingY();
      // Translation happens only for nonzero padding and is undone after the children draw, so the
      // caller's canvas offset comes back unchanged.
      if (paddingX != 0 || paddingY != 0)
      {
         g.translate(paddingX, paddingY);
      }

      int count = getChildCount();

      for (int i = 0; i < count; ++i)
      {
         Widget child = getChild(i);
         child.paintAt(g, scrollX, scrollY);
      }

      if (paddingX != 0 || paddingY != 0)
      {
         g.translate(-paddingX, -paddingY);
      }

   }

   public int handleEvent( KeyPress event )
   {
      int count = getChildCount();

      // The first interactable child in list order whose result is not -1 decides the result; -1
      // means no child took the key.
      for (int i = 0; i < count; ++i)
      {
         Widget child = getChild(i);
         if (child.isInteractable())
         {
            int eventResult = child.handleEvent(event);
            if (eventResult != -1)
            {
               return eventResult;
            }
         }
      }

      return -1;
   }

   public int optionAtPoint( InputEvent inputEvent, int pointerX, int pointerY )
   {
      // Coordinates become relative to this widget, and only an active container containing the
      // point answers. Its own optionAt result comes first; failing that, the point is shifted by
      // padding and offered to the active child if that child is active, and otherwise
      // defaultOption is returned.
      if (isActiveChild())
      {
         pointerX -= xPos;
         pointerY -= yPos;
         if (containsPoint(pointerX, pointerY))
         {
            int result = optionAt(inputEvent, pointerX, pointerY);
            if (result == -1)
            {
               pointerX -= getPaddingX();
               pointerY -= getPaddingY();
               int targetIndex;
               if (activeIndex != -1)
               {
                  Widget active = getChild(activeIndex);
                  if (active.isActiveChild())
                  {
                     targetIndex = active.optionAtPoint(inputEvent, pointerX, pointerY);
                     if (targetIndex != -1)
                     {
                        return targetIndex;
                     }
                  }
               }

               targetIndex = defaultOption(inputEvent);
               if (targetIndex == -1)
               {
                  return -1;
               }

               return targetIndex;
            }

            return result;
         }
      }

      return -1;
   }

   public boolean removeChildAt( int index )
   {
      // Becomes true only when the child at index belonged here and was removed.
      boolean active = false;
      // getChild throws for an out-of-range index instead of returning null.
      Widget child = getChild(index);
      if (child != null && child.parent == this)
      {
         // The active child is not refreshed; it is deactivated below by clearing activeIndex.
         if (index != activeIndex)
         {
            child.refresh(true);
         }

         // cacheBounds runs once while the child still points here and again after the link is
         // cut.
         child.cacheBounds();
         child.parent = null;
         child.cacheBounds();
         children.removeElementAt(index);
         // Removing before the active child shifts it down: active 3, removing index 1 leaves the
         // same widget at 2. Removing the active child clears the index, and removing after it
         // changes nothing.
         if (index != activeIndex)
         {
            if (activeIndex != -1 && index < activeIndex)
            {
               --activeIndex;
            }
         }
         else
         {
            activeIndex = -1;
         }

         active = true;
      }

      return active;
   }

   public boolean insertChild( Widget incoming, int targetIndex )
   {
      // Refuses null and widgets already here; a widget held by another container is taken out of
      // it first.
      if (incoming != null && incoming.parent != this)
      {
         if (incoming.parent != null)
         {
            ContainerWidget oldParent = incoming.parent;
            incoming.parent.removeChild(incoming);
            oldParent.cacheBounds();
         }

         boolean swapActive;
         // The newcomer becomes active when its top-level widget outranks the one reached from the
         // root; otherwise it is updated and inserted inactive.
         if (getRoot().asTopLevel().getPriority() < incoming.asTopLevel().getPriority())
         {
            swapActive = true;
         }
         else
         {
            swapActive = false;
         }

         if (!swapActive)
         {
            incoming.update();
         }
         else
         {
            // With the old active child cleared, activeIndex is -1 during the insert, needs no
            // shifting, and can then be set to targetIndex.
            setActiveChild(null);
         }

         incoming.parent = this;
         // insertElementAt throws ArrayIndexOutOfBoundsException when targetIndex is larger than
         // the child count.
         children.insertElementAt(incoming, targetIndex);
         incoming.cacheBounds();
         if (!swapActive)
         {
            // Inserting at or before the active index pushes the active widget one place later:
            // active 2, insert at 2 makes it 3.
            if (activeIndex != -1 && targetIndex <= activeIndex)
            {
               ++activeIndex;
            }

            return true;
         }
         else
         {
            activeIndex = targetIndex;
            return true;
         }
      }
      else
      {
         return false;
      }
   }

   public final boolean activateInto( int direction, Bounds out, boolean selectable )
   {
      // The search starts at the active child, or with none at the last child for directions 1 and
      // 3 and at the first child otherwise.
      if (isReady())
      {
         return super.activateInto(direction, out, selectable);
      }
      else
      {
         int index = activeIndex;
         if (index == -1)
         {
            int count = getChildCount();
            if (count > 0)
            {
               switch (direction)
               {
                  case 1:
                  case 3:
                     index = count - 1;
                     break;
                  default:
                     index = 0;
               }
            }
            else
            {
               index = -1;
            }
         }

         // A child that refuses makes nextIndex step onward, and -1 ends with false; since only
         // directions 1 and 2 step, any other direction tries a single child.
         while (index != -1)
         {
            Widget target = getChild(index);
            if (!target.activateInto(direction, out, selectable))
            {
               index = nextIndex(direction, index);
            }
            else
            {
               // On success out is moved from the child's coordinates into this container's by
               // adding the child's position.
               if (out != null)
               {
                  out.xPos += target.xPos;
                  out.yPos += target.yPos;
               }

               return true;
            }
         }

         return false;
      }
   }

   public final boolean scrollBy( int delta, int snapInterval, int[] out, boolean dispatch, boolean animated )
   {
      if (isReady())
      {
         return super.scrollBy(delta, snapInterval, out, dispatch, animated);
      }
      else
      {
         // Each child is probed with dispatch false and writes its offset to out; the smallest
         // squared distance wins, and zero stops the loop. Offsets (3,4) and (1,1) give 25 and 2,
         // so the second child wins.
         int bestX = Integer.MAX_VALUE;
         int bestY = Integer.MAX_VALUE;
         int bestMetric = Integer.MAX_VALUE;
         int bestIndex = -1;
         // delta and snapInterval act as x and y here: padding, then each child's position, is
         // subtracted to reach that child's coordinates.
         delta -= getPaddingX();
         snapInterval -= getPaddingY();
         int i = 0;

         for (int count = getChildCount(); i < count; ++i)
         {
            Widget child = getChild(i);
            if (child.scrollBy(delta - child.xPos, snapInterval - child.yPos, out, false, animated))
            {
               int dx = out[0];
               int dy = out[1];
               int metric = dx * dx + dy * dy;
               if (metric < bestMetric)
               {
                  bestMetric = metric;
                  bestIndex = i;
                  bestX = dx;
                  bestY = dy;
               }

               if (metric == 0)
               {
                  break;
               }
            }
         }

         if (bestIndex != -1)
         {
            // Later probes overwrote out, so the winner's offsets are written back.
            out[0] = bestX;
            out[1] = bestY;
            // Only the winning child is called again with dispatch set, so at most one child acts
            // on the scroll.
            if (dispatch)
            {
               Widget child = getChild(bestIndex);
               child.scrollBy(delta - child.xPos, snapInterval - child.yPos, out, dispatch, animated);
            }

            return true;
         }
         else
         {
            return false;
         }
      }
   }
}
