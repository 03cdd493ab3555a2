/*
 * A mutable integer rectangle kept as an origin plus a size. The right and bottom edges are worked
 * out by adding the size to the origin. expandToInclude grows the rectangle in place to the union
 * with another rectangle, and copyFrom and setBounds overwrite all four fields at once.
 */
package unnamed;

public final class Bounds {
    public int xPos;
    public int yPos;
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
        return this.xPos;
    }

    public final int getY() {
        return this.yPos;
    }

    public final int getBottom() {
        return this.yPos + this.height;
    }

    public final int getRight() {
        return this.xPos + this.width;
    }

    public final int hashCode() {
        // Adds up the four fields, so equal rectangles always get the same hash. Different
        // rectangles can also share a hash: (1,0,0,0) and (0,1,0,0) both give 1.
        return this.xPos + this.yPos + this.width + this.height;
    }

    public final boolean equals(Object paramObject) {
        // The other object must have exactly the same runtime class, and all four fields must
        // match.
        if ((paramObject != null) && (paramObject.getClass().equals(getClass()))) {
            Bounds localBounds = (Bounds) paramObject;
            if ((this.xPos == localBounds.xPos) && (this.yPos == localBounds.yPos) && (this.width == localBounds.width) && (this.height == localBounds.height)) {
                return true;
            }
        }
        return false;
    }

    public final String toString() {
        return new StringBuffer().append(getClass().getName()).append("[").append(this.xPos).append(",").append(this.yPos).append(",").append(this.width).append(",").append(this.height).append("]").toString();
    }

    public final void expandToInclude(int x, int y, int width, int height) {
        // The old right and bottom edges are saved before xPos and yPos move, because width and
        // height are then measured from the new origin. Example: (10,10,5,5) expanded to include
        // (0,20,4,4) gives x=0 and y=10. Width is max(15,4)-0=15 and height is max(15,24)-10=14.
        int i = this.xPos + this.width;
        int j = this.yPos + this.height;
        this.xPos = Math.min(this.xPos, x);
        this.yPos = Math.min(this.yPos, y);
        this.width = (Math.max(i, x + width) - this.xPos);
        this.height = (Math.max(j, y + height) - this.yPos);
    }

    public final void copyFrom(Bounds paramBounds) {
        this.xPos = paramBounds.xPos;
        this.yPos = paramBounds.yPos;
        this.width = paramBounds.width;
        this.height = paramBounds.height;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.xPos = x;
        this.yPos = y;
        this.width = width;
        this.height = height;
    }

    public Bounds(int x, int y, int width, int height) {
        this.xPos = x;
        this.yPos = y;
        this.width = width;
        this.height = height;
    }
}
