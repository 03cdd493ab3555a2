/*
 * Keeps an ordered, growable array of child Shapes and forwards work to them. addChild inserts at
 * a given index or appends, doubling the array when full and setting each added child's parent.
 * render passes the target to each non-null child. getClipBounds unions the non-null children's
 * clip bounds into a fresh Shape, which it also stores in bounds.
 */
package unnamed;

public class WidgetGroup extends Shape {
   /**
    * Slots in use in children; entries at or beyond it are not read. The array starts with 4
    * slots.
    */
   public int childCount;
   public Shape[] children = new Shape[4];

   /**
    * Runs the empty constructor, then assigns fixed starting values to inherited fields.
    */
   public WidgetGroup(boolean useDefaults) {
      this();
      this.minY = 2;
      this.clipShape = new Shape(-16777216);
      this.outline = Shape.EMPTY;
      this.maxX = 256;
      this.pivot = 1;
      this.minX = 1;
      this.maxY = 1024;
      Registry.getByName("Helvetica");
      this.localTransform = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   public WidgetGroup() {
   }

   public void render(Shape target) {
      // Children render only when there are some and the identity flag is set; null slots are
      // skipped.
      if (this.childCount != 0 && this.identity) {
         for(int i = 0; i < this.childCount; ++i) {
            Shape child = this.children[i];
            if (child != null) {
               child.render(target);
            }
         }

         if (false) {
            this.combinedTransform = new FixedVector(false, false, false, false, false, false, false, false, false, false, false, false, false);
            Shape clip = this.bounds = this.getClipBounds();
            if (clip != null && !clip.isEmpty()) {
               VectorShape rect = VectorShape.createRect(clip.minX << 8, clip.minY << 8, clip.maxX << 8, clip.maxY << 8);
               StrokeRasterizer rasterizer = target.rasterizer;
               boolean closed;
               if (false) {
                  closed = true;
               } else {
                  closed = this.curved;
               }
               rasterizer.antiAlias = closed;
               rasterizer.clipBounds = target.bounds;
               Shape paint = new Shape(-1543503617);
               rasterizer.transform = this.combinedTransform;
               rasterizer.pathBounds = this.bounds;
               rasterizer.fillMode = 2;
               rasterizer.strokeShape = Shape.EMPTY;
               rasterizer.fillShape = paint;
               rasterizer.joinLimit = 512;
               rasterizer.strokePath(rect);
            }
         }

      }
   }

   public final Shape getClipBounds() {
      // With no non-null children the fresh Shape is returned as is.
      this.bounds = new Shape(false, false, false, false);

      for(int i = 0; i < this.childCount; ++i) {
         Shape child = this.children[i];
         if (child != null) {
            Shape childBounds = child.getClipBounds();
            if (childBounds != null) {
               this.bounds.union(childBounds);
            }
         }
      }

      return this.bounds;
   }

   public final void addChild(Shape child, int index) {
      // Accepted indexes are -1 or 0 through childCount; any other index is ignored and the
      // child's parent stays unset.
      if (index <= this.childCount && (index >= 0 || index == -1)) {
         // Capacity doubles when full: 4, then 8, then 16.
         if (this.childCount == this.children.length) {
            Shape[] grown = new Shape[this.childCount * 2];
            System.arraycopy(this.children, 0, grown, 0, this.childCount);
            this.children = grown;
         }

         // -1 or the current count appends at the end
         if (index != -1 && index != this.childCount) {
            // Shifts the tail right by one: with 3 children and index 1, two entries move to slots
            // 2 and 3.
            System.arraycopy(this.children, index, this.children, index + 1, this.childCount - index);
            this.children[index] = child;
            ++this.childCount;
         } else {
            this.children[this.childCount++] = child;
         }

         // Parent is set for both the insert and the append path.
         child.parent = this;
      }
   }
}
