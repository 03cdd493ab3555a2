/*
 * Lines up its children one after another with a fixed gap and resizes itself to fit them. When
 * vertical is set, relayout places children left to right by x and takes the lowest bottom edge as
 * its height; otherwise it stacks them top to bottom by y and takes the widest right edge as its
 * width. Inserts, removals, child resizes and horizontal changes all lead to relayout. With
 * stretchChildren set, each child is first stretched to the group's far edge.
 */
package unnamed;

public class FlowLayout extends WidgetGroup {
   public boolean stretchChildren = false;
   private final boolean vertical;
   private final int spacing;
   /**
    * Set during every pass that moves or resizes children, so that onItemResized does not start a
    * nested relayout.
    */
   private boolean relayouting = false;

   public FlowLayout(boolean vertical) {
      this(vertical, 0);
   }

   public FlowLayout(boolean vertical, int spacing) {
      this.vertical = vertical;
      this.spacing = spacing;
   }

   public final void onItemResized(Widget child) {
      if(!this.relayouting) {
         this.relayout();
      }

   }

   public final boolean removeItemAt(int index) {
      if(super.removeItemAt(index)) {
         this.relayout();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Relayout runs first so the new child has a position; stretching reads that position, and the
    * size change needs a second pass.
    */
   public final boolean insertItem(Widget child, int index) {
      if(super.insertItem(child, index)) {
         this.relayout();
         if(this.stretchChildren) {
            this.applyOffset(child);
            this.relayout();
         }

         return true;
      } else {
         return false;
      }
   }

   public final void onHorizontalChange(int i, int j) {
      if(this.stretchChildren) {
         for(i = 0; i < this.getChildCount(); ++i) {
            this.applyOffset(this.getChild(i));
         }

         this.relayout();
      }

   }

   public final int nextIndex(int x, int y) {
      return super.nextIndex(x, y);
   }

   /**
    * Fills the rest of the group from the child's own offset, so a height of 100 and child.y of 20
    * give a child height of 80.
    */
   private void applyOffset(Widget child) {
      this.relayouting = true;
      if(this.vertical) {
         child.setHeight(this.height - child.y);
      } else {
         child.setWidth(this.width - child.x);
      }

      this.relayouting = false;
   }

   private void relayout() {
      int totalWidth = 0;
      int totalHeight = 0;
      this.relayouting = true;
      if(this.vertical) {
         for(int i = 0; i < this.getChildCount(); ++i) {
            // Spacing goes only between neighbours: with spacing 4 and widths 10 and 20, the
            // children land at x 0 and 14 and the total is 34.
            if(i != 0) {
               totalWidth += this.spacing;
            }

            Widget child = this.getChild(i);
            child.setX(totalWidth);
            totalWidth += child.width;
            totalHeight = Math.max(totalHeight, child.getBottom());
         }
      } else {
         for(int i = 0; i < this.getChildCount(); ++i) {
            if(i != 0) {
               totalHeight += this.spacing;
            }

            Widget child = this.getChild(i);
            child.setY(totalHeight);
            totalHeight += child.height;
            totalWidth = Math.max(totalWidth, child.getRight());
         }
      }

      // Keeps the group's own position and only changes its size to the measured content.
      this.setBounds(this.x, this.y, totalWidth, totalHeight);
      this.relayouting = false;
   }
}
