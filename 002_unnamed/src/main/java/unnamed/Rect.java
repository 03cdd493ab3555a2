package unnamed;

/**
 * A mutable rectangle: left edge x, top edge y, width and height.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(final int x, final int y, final int width, final int height) {
        this.set(x, y, width, height);
    }

    public final void set(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void copyFrom(final Rect other) {
        this.set(other.x, other.y, other.width, other.height);
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /** The first column right of the rectangle. */
    public final int getRight() {
        return this.x + this.width;
    }

    /** The first row below the rectangle. */
    public final int getBottom() {
        return this.y + this.height;
    }
}
