package unnamed;

/**
 * A view that handles events and reports its scroll position and sizes.
 */
public interface ScrollableView {
    int handleEvent(KeyPress event);

    boolean canScroll();

    boolean hasFocus();

    int getScrollPosition();

    int getViewportSize();

    int getContentSize();
}
