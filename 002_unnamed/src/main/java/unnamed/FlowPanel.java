package unnamed;

/**
 * A FlowLayout that rows are added to one after the other (a leg block of the directions list).
 */
public final class FlowPanel extends FlowLayout {

    public FlowPanel(boolean horizontal, int gap) {
        super(horizontal, gap);
    }

    public final void add(Widget child) {
        addChild(child);
    }
}
