/*
 * A toggle control with empty text whose toggle does nothing; once an overlay widget is set, it
 * reports that widget's current state, and its value is its content width.
 */
package unnamed;

public final class OverlayLabel extends ToggleControl implements Decorator {
    private Widget overlay;

    public OverlayLabel(TextPainter painter) {
        super(painter, "");
    }

    public void toggle() {
    }

    public final void setOverlay(Widget overlay) {
        this.overlay = overlay;
    }

    public final boolean isCurrent() {
        return this.overlay == null ? super.isCurrent() : this.overlay.isCurrent();
    }

    public final int getValue() {
        return this.getContentWidth();
    }
}
