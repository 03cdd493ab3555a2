package unnamed;

/**
 * A column of widgets, each under the previous one with a fixed gap.
 */
public final class GridLayout extends FlowLayout {

    private GridLayout(int gap) {
        super(false, gap);
    }

    public static GridLayout withGap(int gap) {
        return new GridLayout(gap);
    }
}
