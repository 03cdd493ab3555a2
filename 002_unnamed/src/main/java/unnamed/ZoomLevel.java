package unnamed;

/**
 * One map zoom level: its number and the width of the whole world in pixels at that level.
 * There is one shared instance per level, so levels can be compared by reference.
 */
public final class ZoomLevel {
	/** Lowest and highest level the map knows. */
	public static final int MIN_LEVEL = 0;
	public static final int MAX_LEVEL = 22;

	private static final ZoomLevel[] LEVELS = new ZoomLevel[MAX_LEVEL + 1];

	static {
		for (int i = MIN_LEVEL; i <= MAX_LEVEL; i++) {
			LEVELS[i] = new ZoomLevel(i);
		}
	}

	/** The level number, 0 for the whole world. */
	public final int level;

	/** The level number again, under the name some callers use. */
	public final int zoom;

	/** Width (and height) of the world in pixels: 256 at level 0, doubling per level. */
	public final int worldWidth;

	private ZoomLevel(int level) {
		this.level = level;
		this.zoom = level;
		this.worldWidth = 256 << level;
	}

	/** The shared instance of a level, or null when the level is out of range. */
	public static ZoomLevel of(int level) {
		if (level < MIN_LEVEL || level > MAX_LEVEL) {
			return null;
		}
		return LEVELS[level];
	}

	/** Like of, but clamps the level into the known range. */
	public static ZoomLevel forLevel(int level) {
		return LEVELS[Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level))];
	}

	/** One level closer, or null at the highest level. */
	public ZoomLevel next() {
		return of(level + 1);
	}

	/** One level farther, or null at level 0. */
	public ZoomLevel previous() {
		return of(level - 1);
	}

	/** True for the same level. */
	public boolean matches(ZoomLevel other) {
		return other != null && other.level == level;
	}

	/** The next level out (GpsMarker zooms out with it until the accuracy circle fits). */
	public ZoomLevel getNextLevel() {
		return previous();
	}

	/** True when this level shows at least the area of the other, i.e. is not closer. */
	public boolean covers(ZoomLevel other) {
		return other != null && level <= other.level;
	}

	/**
	 * Scales a size given in meters at the equator to pixels at this level. Example: at level 0
	 * the world (40075 km) is 256 pixels wide.
	 */
	public int scale(int meters) {
		return (int) (((long) meters * worldWidth) / 40075016L);
	}

	/**
	 * How many times larger a distance is drawn at this level than at the other, a farther one:
	 * 2 for one level apart, 4 for two. 1 when this level is not closer.
	 */
	public int scaleTo(ZoomLevel other) {
		int diff = level - other.level;
		return (diff > 0) ? (1 << diff) : 1;
	}

	public String toString() {
		return String.valueOf(level);
	}
}
