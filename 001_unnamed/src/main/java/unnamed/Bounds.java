/*
 * Mutable integer rectangle stored as an origin plus a width and height, with the right and bottom
 * edges derived as sums. Callers can overwrite it, copy it or grow it to a union, and two
 * instances are equal when all four fields match.
 */
package unnamed;

public final class Bounds {
   public int x;
   public int y;
   public int width;
   public int height;

   public Bounds() {
      this(0, 0, 0, 0);
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final int getBottom() {
      return this.y + this.height;
   }

   public final int getRight() {
      return this.x + this.width;
   }

   /**
    * The sum of the four fields keeps equal bounds at equal hashes, but different rectangles can
    * collide, such as (1,0,0,0) and (0,1,0,0).
    */
   public final int hashCode() {
      return this.x + this.y + this.width + this.height;
   }

   public final boolean equals(Object other) {
      if (other != null && other.getClass().equals(this.getClass())) {
         Bounds bounds = (Bounds)other;
         if (this.x == bounds.x && this.y == bounds.y && this.width == bounds.width && this.height == bounds.height) {
            return true;
         }
      }

      return false;
   }

   public final String toString() {
      return this.getClass().getName() + "[" + this.x + "," + this.y + "," + this.width + "," + this.height + "]";
   }

   /**
    * The old right and bottom edges are captured before x and y move, because width and height
    * must be measured from the new origin. Example: (10,10,5,5) including (0,20,4,4) gives right
    * 15 and bottom 15, then x 0 and y 10, width max(15,4)-0=15 and height max(15,24)-10=14. The
    * current origin always takes part, even when width and height are zero.
    */
   public final void expandToInclude(int x, int y, int width, int height) {
      int right = this.x + this.width;
      int bottom = this.y + this.height;
      this.x = Math.min(this.x, x);
      this.y = Math.min(this.y, y);
      this.width = Math.max(right, x + width) - this.x;
      this.height = Math.max(bottom, y + height) - this.y;
   }

   public final void copyFrom(Bounds other) {
      this.x = other.x;
      this.y = other.y;
      this.width = other.width;
      this.height = other.height;
   }

   public final void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public Bounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
