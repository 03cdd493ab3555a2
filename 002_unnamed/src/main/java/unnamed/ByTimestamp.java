/*
 * Orders sync sessions by last sync time, oldest first if compareLongs sorts ascending, under the
 * sort key "ts".
 */
package unnamed;

/**
 * Sorts features by their timestamps.
 */
public final class ByTimestamp extends RouteSorter {

  public ByTimestamp(String accumulateOp, LocationHistoryScreen host) {
    super(accumulateOp, host, "ts");
  }

  public final int compareRoutes(SyncSession a, SyncSession b) {
    int result = compareLongs(a.getLastSyncTime(), b.getLastSyncTime());
    return result;
  }
}
