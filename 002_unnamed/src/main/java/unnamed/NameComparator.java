/*
 * Orders two sessions by their store labels with String.compareTo, comparing char values
 * case-sensitively, and passes "ns" to RouteSorter.
 */
package unnamed;

public final class NameComparator extends RouteSorter {
    public NameComparator(final String title, final LocationHistoryScreen locationHistoryScreen) {
        super(title, locationHistoryScreen, "ns");
    }

    public final int compareRoutes(final SyncSession first, final SyncSession second) {
        return first.store.getLabel().compareTo(second.store.getLabel());
    }
}
