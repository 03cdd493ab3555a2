package unnamed;

/**
 * Sorts features by their timestamps.
 */
public final class ByTimestamp extends RouteSorter {

  public ByTimestamp(String accumulateOp, MapView host) {
    super(accumulateOp, host, "ts");
  }

  public final int compareRoutes(Feature a, Feature b) {
    int result = compareLongs(a.getTimestamp(), b.getTimestamp());
    return result;
  }
}
