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

    public void onClose() {
        LocationHistoryScreen.doRefresh(owner);
    }
}
