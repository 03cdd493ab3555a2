package unnamed;

/**
 * Told when a friends request sent from the friends screen (visibility, hiding) is done: the
 * screen then redraws its list and map.
 */
public final class ResultHandler extends TreeNode {

    private final LocationHistoryScreen owner;

    public ResultHandler(LocationHistoryScreen owner) {
        this.owner = owner;
    }

    /** The status message's callback. */
    public ResultHandler(LocationHistoryScreen owner, boolean status) {
        this.owner = owner;
    }

    public void onClose() {
        LocationHistoryScreen.doRefresh(owner);
    }

    /**
     * The server took the user's status message: it becomes the status of the user's own entry,
     * and the status line says so.
     */
    public void onChange(String text) {
        owner.status.show(AppConfig.getString(228), 2);
        owner.getUserSession().store.setSnippet(text);
        LocationHistoryScreen.doRefresh(owner);
    }
}
