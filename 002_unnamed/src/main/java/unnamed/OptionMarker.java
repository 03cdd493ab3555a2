package unnamed;

/**
 * A radio button drawn beside an option line: it belongs to a choice group and shows the focus
 * of the line it is attached to.
 */
public final class OptionMarker extends ToggleButton implements Decorator {
    private Widget overlay;

    public OptionMarker(TextPainter font, TextEntryScreen group) {
        super(font, "", group);
    }

    /** The button and its margins. */
    public final int getValue() {
        return 4 + this.getIconSize() + 4;
    }

    public final void setOverlay(Widget overlay) {
        this.overlay = overlay;
    }

    public final boolean isCurrent() {
        return this.overlay == null ? super.isCurrent() : this.overlay.isCurrent();
    }
}
