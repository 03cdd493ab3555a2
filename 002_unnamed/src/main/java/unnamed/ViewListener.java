package unnamed;

/**
 * Callbacks for a view's result and for visibility and enabled changes.
 */
public interface ViewListener {
    void onResult(final Item menuItem, final Long itemId, final boolean b);

    void onVisibilityChanged(final boolean b);

    void onEnabledChanged(final boolean b);
}
