/*
 * A MenuTask built with the "ts" tag whose comparison orders two listeners by their long sort keys
 * through compareLongs.
 */
package unnamed;

public final class ValueComparator extends MenuTask {

	public ValueComparator(String name, LocationHistoryPanel panel) {
		super(name, panel, "ts");
	}

	public final int compareByDistance(Listener first, Listener second) {
		return compareLongs(first.getSortKey(), second.getSortKey());
	}

}
