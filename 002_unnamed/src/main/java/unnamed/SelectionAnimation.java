package unnamed;

/**
 * The ring drawn around the selected friend on the map: it grows from the friend's location to
 * the reported accuracy once per cycle, in the screen's outline colour.
 */
public final class SelectionAnimation extends MapAnimation {

    private final LocationHistoryScreen owner;
    private final SyncSession entry;

    public SelectionAnimation(LocationHistoryScreen owner, int duration, SyncSession entry) {
        super(duration);
        this.owner = owner;
        this.entry = entry;
    }

    public Item getResult() {
        return entry.location;
    }

    /** Diameter in meters: twice the accuracy, scaled by the cycle's progress. */
    public int getMinValue() {
        long accuracy = entry.getAccuracy();
        return accuracy > 0 ? (int) (accuracy * 2 * progress() / 1000) : 0;
    }

    public int getMaxValue() {
        return getMinValue();
    }

    public int getBorderColor() {
        return LocationHistoryScreen.outlineColorOf(owner);
    }
}
