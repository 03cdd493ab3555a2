package unnamed;

/**
 * A marker on the map that changes over time: drawn by Route.drawRoute like any other marker
 * source, it reports its phase through getHeight so the layer redraws while it runs.
 */
public abstract class MapAnimation extends DataLoader {

    /** Length of one cycle in milliseconds. */
    protected final int duration;
    private final long startTime;

    protected MapAnimation(int duration) {
        super(null, null);
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
    }

    /** How far the current cycle is, 0 to 1000. */
    public int progress() {
        if (duration <= 0) {
            return 1000;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        return (int) ((elapsed % duration) * 1000 / duration);
    }

    public int getHeight() {
        return progress();
    }
}
