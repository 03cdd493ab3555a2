package unnamed;

/**
 * The map layer of the saved places and routes (favourites): it shows the entries of a tree
 * node, its state, on the map and lets the user move through them.
 */
public final class LayersScreen extends NavigationHandler {
    /** Where the layer shows its short messages. */
    public final AppConfig statusBar;

    public LayersScreen(Engine engine, TileMapController camera, AppConfig config) {
        super(engine, camera, config, null);
        this.statusBar = config;
    }

    /** Shows the entries of root. */
    public final void setRoot(TreeNode root) {
        setStateAndReset(root);
    }

    /** The entry the cursor of the shown node is on; null when nothing is shown. */
    public final TreeNode resetSelection() {
        ItemHost shown = getState();
        return shown instanceof TreeNode ? ((TreeNode) shown).previousSibling() : null;
    }

    /** Redraws the layer after an entry changed. */
    public static void refreshView(LayersScreen layer) {
        layer.refresh();
    }

    /** Puts the cursor of the shown node on entry index; -1 selects nothing. */
    public final void setCursor(int index) {
        ItemHost shown = getState();
        if (shown != null) {
            shown.setCursor(index);
        }
    }
}
