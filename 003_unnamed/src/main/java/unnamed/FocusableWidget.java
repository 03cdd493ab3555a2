/*
 * Shape that renders only while its identity flag is set, with a settable path.
 */
package unnamed;

public final class FocusableWidget extends Shape {

    public final void setOwner(VectorShape newOwner) {
        path = newOwner;
    }

    public final void render(Shape brush) {
        if (identity) {
            super.render(brush);
        }
    }
}
