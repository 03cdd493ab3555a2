/*
 * Holds a panel, an index and a listener for one cached entry and derives its link, its size
 * values and a combined key from them.
 */
package unnamed;

public final class CacheEntryRef extends SessionTask {

	private final LocationHistoryPanel loader;
	private final Listener listener;
	private final int index;

	public CacheEntryRef(LocationHistoryPanel loader, int index, Listener listener) {
		this.loader = loader;
		this.index = index;
		this.listener = listener;
	}

	public final Coordinate getLink() {
		return listener.place.getLocation();
	}

	public final int getWidth() {
		return LocationHistoryPanel.getHighlightColour(loader);
	}

	public final int getHeight() {
		return LocationHistoryPanel.getDimColour(loader);
	}

	/**
	 * The key packs the panel's target index into the high bits and the entry index into the low
	 * 16 bits; target 3 and index 5 give 3 << 16 | 5 = 196613.
	 */
	public final int getKey() {
		return loader.getTargetIndex() << 16 | index;
	}

	public final int getMinLevel() {
		return index;
	}

	public final int getMaxLevel() {
		return index;
	}
}
