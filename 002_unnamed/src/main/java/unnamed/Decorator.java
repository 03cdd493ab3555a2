package unnamed;

/**
 * A control drawn over a text line (for example a check box beside a label): it reserves its
 * width, follows the line it is attached to, paints on top of it and sees its keys first.
 */
public interface Decorator {
    /** The width the decoration takes beside the text. */
    int getValue();

    void setOverlay(Widget overlay);

    void paint(Painter g, int x, int y);

    int findFirst(KeyPress key);

    void toggle();
}
