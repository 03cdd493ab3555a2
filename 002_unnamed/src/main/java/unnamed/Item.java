package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A point on the earth in microdegrees (latitude first), with the Mercator pixel position at a
 * zoom level. x is the latitude and y the longitude, the order the constructor takes them.
 */
public class Item implements Anchored {
	public final int latitude;
	public final int longitude;
	public final int x;
	public final int y;

	/** Meters per microdegree of latitude, times 1000. */
	private static final long MM_PER_MICRODEGREE = 111319L;

	/** The geometry kind, 1 for a plain point (see Anchored). */
	private final int kind;

	public Item(int latitude, int longitude) {
		this(latitude, longitude, 1);
	}

	/** A point standing for a geometry of the given kind, e.g. 4 for an area by its center. */
	public Item(int latitude, int longitude, int kind) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.x = latitude;
		this.y = longitude;
		this.kind = kind;
	}

	public int getGeometryKind() {
		return kind;
	}

	public Item getAnchor() {
		return this;
	}

	/** Column of the point in pixels at the zoom level, 0 at longitude -180. */
	public int pixelX(ZoomLevel zoom) {
		long world = zoom.worldWidth;
		long lon = longitude + 180000000L;
		int px = (int) ((lon * world) / 360000000L);
		return (px >= world) ? (int) (px - world) : px;
	}

	/** Row of the point in pixels at the zoom level, 0 at the north edge of the map. */
	public int pixelY(ZoomLevel zoom) {
		double sin = Math.sin(Math.toRadians(latitude / 1000000.0));
		// The Mercator map ends at about 85 degrees.
		if (sin > 0.9999) {
			sin = 0.9999;
		} else if (sin < -0.9999) {
			sin = -0.9999;
		}
		double mercator = 0.5 * ln((1 + sin) / (1 - sin));
		int world = zoom.worldWidth;
		int py = (int) (world / 2 - mercator * world / (2 * Math.PI));
		return Math.max(0, Math.min(world - 1, py));
	}

	/** The point that lies dx, dy pixels away from this one at the zoom level. */
	public Item offset(int dx, int dy, ZoomLevel zoom) {
		if (dx == 0 && dy == 0) {
			// No pixels away is the point itself, not its pixel's corner.
			return this;
		}
		return fromPixels(pixelX(zoom) + dx, pixelY(zoom) + dy, zoom);
	}

	/** The point at a pixel position; columns wrap around the world. */
	public static Item fromPixels(int px, int py, ZoomLevel zoom) {
		long world = zoom.worldWidth;
		long col = px % world;
		if (col < 0) {
			col += world;
		}
		int lon = (int) ((col * 360000000L) / world - 180000000L);
		double mercator = (world / 2.0 - py) * 2 * Math.PI / world;
		// latitude = 2 atan(e^m) - pi/2
		double lat = 2 * atan(exp(mercator)) - Math.PI / 2;
		return new Item((int) (Math.toDegrees(lat) * 1000000.0), lon);
	}

	/**
	 * Square of the distance in meters, from an equirectangular estimate. Good enough for the
	 * short distances it is used for.
	 */
	public long distanceSquared(Item other) {
		long dLat = ((long) (other.latitude - latitude) * MM_PER_MICRODEGREE) / 1000000L;
		int dLonRaw = other.longitude - longitude;
		if (dLonRaw > 180000000) {
			dLonRaw -= 360000000;
		} else if (dLonRaw < -180000000) {
			dLonRaw += 360000000;
		}
		double cos = Math.cos(Math.toRadians((latitude + other.latitude) / 2000000.0));
		long dLon = (long) (((double) dLonRaw * MM_PER_MICRODEGREE * cos) / 1000000.0);
		return dLat * dLat + dLon * dLon;
	}

	/** Distance in meters. */
	public long distanceTo(Item other) {
		return TileMapController.isqrt((int) Math.min(Integer.MAX_VALUE, distanceSquared(other)));
	}

	/** Distance in pixels between the two points at the zoom level. */
	public long distance(Item other, ZoomLevel zoom) {
		long dx = pixelX(zoom) - other.pixelX(zoom);
		long dy = pixelY(zoom) - other.pixelY(zoom);
		return TileMapController.isqrt((int) Math.min(Integer.MAX_VALUE, dx * dx + dy * dy));
	}

	/** "lat,lon" in degrees with six decimals, as parse reads it back. */
	public String getKey() {
		return degrees(latitude) + "," + degrees(longitude);
	}

	/**
	 * Reads "lat,lon" in degrees, e.g. "37.422,-122.084". Returns null when the text is not two
	 * numbers.
	 */
	public static Item parse(String text) {
		if (text == null) {
			return null;
		}
		int comma = text.indexOf(',');
		if (comma < 0) {
			return null;
		}
		try {
			return new Item(parseMicro(text.substring(0, comma).trim()),
					parseMicro(text.substring(comma + 1).trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Item read(DataInput in) throws IOException {
		int lat = in.readInt();
		int lon = in.readInt();
		return new Item(lat, lon);
	}

	public void write(DataOutput out) throws IOException {
		write(this, out);
	}

	public static void write(Item item, DataOutput out) throws IOException {
		out.writeInt(item.latitude);
		out.writeInt(item.longitude);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Item)) {
			return false;
		}
		Item other = (Item) obj;
		return other.latitude == latitude && other.longitude == longitude;
	}

	public int hashCode() {
		return latitude * 31 + longitude;
	}

	public String toString() {
		return getKey();
	}

	private static String degrees(int micro) {
		StringBuffer buf = new StringBuffer();
		if (micro < 0) {
			buf.append('-');
			micro = -micro;
		}
		buf.append(micro / 1000000).append('.');
		String frac = String.valueOf(micro % 1000000);
		for (int i = frac.length(); i < 6; i++) {
			buf.append('0');
		}
		return buf.append(frac).toString();
	}

	private static int parseMicro(String s) {
		return (int) (Double.parseDouble(s) * 1000000.0 + (s.startsWith("-") ? -0.5 : 0.5));
	}

	/** Natural logarithm for positive values: ln(v) = 2 atanh((v-1)/(v+1)), after halving. */
	static double ln(double v) {
		int twos = 0;
		while (v > 2) {
			v /= 2;
			twos++;
		}
		while (v < 0.5) {
			v *= 2;
			twos--;
		}
		double t = (v - 1) / (v + 1);
		double t2 = t * t;
		double term = t;
		double sum = 0;
		for (int n = 1; n < 60; n += 2) {
			sum += term / n;
			term *= t2;
		}
		return 2 * sum + twos * 0.6931471805599453;
	}

	/** e to the power v, by halving v until the series is short. */
	static double exp(double v) {
		int halvings = 0;
		while (v > 0.5 || v < -0.5) {
			v /= 2;
			halvings++;
		}
		double sum = 1;
		double term = 1;
		for (int n = 1; n < 20; n++) {
			term *= v / n;
			sum += term;
		}
		while (halvings-- > 0) {
			sum *= sum;
		}
		return sum;
	}

	/** Arc tangent, reduced to small arguments before the series. */
	static double atan(double v) {
		if (v < 0) {
			return -atan(-v);
		}
		if (v > 1) {
			return Math.PI / 2 - atan(1 / v);
		}
		if (v > 0.25) {
			return 2 * atan(v / (1 + Math.sqrt(1 + v * v)));
		}
		double v2 = v * v;
		double term = v;
		double sum = 0;
		for (int n = 1; n < 40; n += 2) {
			sum += term / n;
			term *= -v2;
		}
		return sum;
	}
}
