/*
 * Represents a geographic point as latitude and longitude in millionths of a degree, and stores
 * its Mercator world-pixel position at zoom level 22 (ZOOM). Other zoom levels are derived from
 * those pixels through ZoomLevel.scaleValue. Two static interpolation tables are filled lazily on
 * first use and then shared by every instance: mercatorTable maps latitude to Mercator y, and
 * roughMercatorTable maps y back to latitude. Each table is read from packed deltas, and if that
 * throws a runtime exception it is computed numerically instead. Points can be written to and read
 * from DataOutput/DataInput, WireMessage fields 1 and 2, and "lat,lng" text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

/**
 * Coordinate is a latitude-longitude pair in millionths of a degree,
 * together with its pixel position at zoom level 22.
 */
public final class Coordinate implements Geometry {

	/**
	 * Builds a point from a pixel position at zoom z: x is wrapped around the world width and
	 * latitude and longitude are derived back from the pixels.
	 */
	public static Coordinate ofPixels(int x, int y, int z) {
		return new Coordinate(x, y, z);
	}
	
	public final int latitude;
	public final int longitude;

	/**
	 * World pixel position at level 22; equals also treats two points with identical pixels as
	 * equal.
	 */
	private final int pixelX;
	private final int pixelY;

	private static final ZoomLevel ZOOM = ZoomLevel.ofLevel(22);

	/**
	 * Entry i holds the Mercator y, in microdegrees, of latitude i - 1 degrees; it stays null
	 * until the first call to the public constructor.
	 */
	public static int[] mercatorTable;
	
	/**
	 * Decodes a byte block stored in a string: the first char is the length,
	 * chars above 127 stand for negative byte values.
	 */
	public static byte[] decodeData(final int start, final String data) {
		int pos = start;
		final int length = data.charAt(pos++);
		final byte[] buffer = new byte[length];
		for (int i = 0; i < buffer.length; i++) {
			char next = data.charAt(pos++);
			if (next > 127) {
				// Maps chars above 127 onto negative bytes, for example 128 to -1 and 200 to -73.
				next = (char) (127 - next);
			}
			buffer[i] = (byte) next;
		}
		return buffer;
	}
	
	/**
	 * Entry i holds the latitude, in microdegrees, of Mercator y (i - 1) * 1.8 degrees; it stays
	 * null until pixelYToLatitude first runs.
	 */
	public static int roughMercatorTable[];
	
	private static long scaleDistance(long x) {
		// Multiplying before dividing keeps precision; the result is x / 9, truncated.
		return x * 4 / 36;
	}

	public final int pixelYAt(ZoomLevel zoom) {
		return ZOOM.scaleValue(pixelY, zoom.level);
	}

	public final int pixelXAt(ZoomLevel zoom) {
		return ZOOM.scaleValue(pixelX, zoom.level);
	}
	
	public final void write(DataOutput out) throws IOException {
		writeCoordinate(this, out);
	}

	/**
	 * Values above range, or below 0, are shifted by whole ranges, so wrap(-5, 256) gives 251;
	 * range itself stays unchanged.
	 */
	private static int wrap(int value, int range) {
		while (value > range) value -= range;
		while (value < 0) value += range;
		return value;
	}
	
	/**
	 * Shifts by 360 degrees until the value lies in -180..180 degrees, both ends included, so
	 * 190000000 becomes -170000000.
	 */
	private static int normalizeLongitude(int longi) {
		while (longi < -180000000) longi += 360000000;
		while (longi > 180000000) longi -= 360000000;
		return longi;
	}

	/**
	 * Reads a table stored as a starting int followed by 3-byte unsigned deltas.
	 */
	private static void readDeltas(InputStream in, int[] table) throws IOException {
		try {
			DataInputStream din = new DataInputStream(in);
			table[0] = din.readInt();
			for (int i = 1; i < table.length; i++) {
				final int p = table[i - 1];
				final int d1 = din.readUnsignedByte();
				final int d2 = din.readUnsignedByte();
				final int d3 = din.readUnsignedByte();
				// Each entry is the previous one plus a 24-bit unsigned big-endian delta, so the
				// table never decreases.
				table[i] = p + (d1 << 16) + (d2 << 8) + d3;
			}
		} finally {
			// The stream is closed even when a read fails partway.
			in.close();
		}
	}
	
	/**
	 * Fills a projection table when its packed form can't be read (the packed data is hidden):
	 * entry i holds the value for step i - 1. Forward: the Mercator y (microdegrees) of latitude
	 * i - 1 degrees, as the integral of sec. Reverse: the latitude (microdegrees) of Mercator y
	 * (i - 1) * 1.8 degrees, from dlat/dy = cos(lat). Simpson and Runge-Kutta steps need only cos.
	 */
	private static void computeTable(int[] table, boolean reverse) {
		double step = reverse ? 1.8 : 1.0;
		double h = step / 16;
		double value = 0;
		for (int i = 1; i < table.length; i++) {
			// The entry is stored before integrating over its step, so table[1] is 0 and table[2]
			// holds the value one step from zero.
			table[i] = (int) (value * 1000000 + 0.5);
			for (int n = 0; n < 16; n++) {
				// x is used only by the forward Simpson step; the reverse Runge-Kutta step depends
				// on value alone.
				double x = (i - 1) * step + n * h;
				if (reverse) {
					double k1 = Math.cos(Math.toRadians(value));
					double k2 = Math.cos(Math.toRadians(value + h * k1 / 2));
					double k3 = Math.cos(Math.toRadians(value + h * k2 / 2));
					double k4 = Math.cos(Math.toRadians(value + h * k3));
					value += h * (k1 + 2 * k2 + 2 * k3 + k4) / 6;
				} else {
					value += h * (1 / Math.cos(Math.toRadians(x)) + 4 / Math.cos(Math.toRadians(x + h / 2))
							+ 1 / Math.cos(Math.toRadians(x + h))) / 6;
				}
			}
		}
		// Both mappings are odd, so mirroring table[2] gives the interpolation a point below zero
		// when index is 1.
		table[0] = -table[2];
	}

	public final long distance(Coordinate other) {
		long part1 = Math.abs((long) (latitude - other.latitude));
		long part2 = Math.abs((long) (longitude - other.longitude));
		// Longitude gaps over 180 degrees are measured the short way across the antimeridian, so
		// 350 degrees becomes 10.
		if (part2 > 180000000L) part2 = 360000000L - part2;
		// The longitude gap is scaled by MapTileManager.cos of the mean absolute latitude in whole
		// degrees, then divided by 250.
		part2 = part2 * MapTileManager.cos((Math.abs(latitude) + Math.abs(other.latitude)) / 2000000) / 250;
		// Returns a sum of squares with no square root, so results can only be compared with each
		// other.
		return scaleDistance(part1) * scaleDistance(part1) + scaleDistance(part2) * scaleDistance(part2);
	}

	public final long roughDistance(Coordinate other) {
		// A squared gap in microdegrees divided by 100, with no antimeridian wrap and no latitude
		// correction.
		return ((long)(latitude - other.latitude)) * (latitude - other.latitude) / 100 + ((long)(longitude - other.longitude)) * (longitude - other.longitude) / 100;
	}

	public final long pixelDistanceSquared(Coordinate other, ZoomLevel zoom) {
		int dx = other.pixelXAt(zoom) - pixelXAt(zoom);
		int dy = other.pixelYAt(zoom) - pixelYAt(zoom);
		// Widening to long before multiplying keeps large pixel gaps from overflowing int.
		return ((long) dx) * dx + ((long) dy) * dy;
	}
	
	public static Coordinate readWire(WireMessage message) {
		int latitude = message.getInt(1);
		int longitude = message.getInt(2);
		return new Coordinate(latitude, longitude);
	}
	
	public static Coordinate read(DataInput in) throws IOException {
		// Reads latitude then longitude, the order writeCoordinate uses; the public constructor
		// then clamps latitude.
		return new Coordinate(in.readInt(), in.readInt());
	}
	public final Coordinate asCoordinate() {
		return this;
	}
	
	public final int getKind() {
		return 1;
	}
	
	public final int hashCode() {
		return 29 * latitude + longitude;
	}

	public final String toString() {
		return format(latitude, longitude);
	}
	
	public final WireMessage toBits() {
		WireMessage m = new WireMessage(Protocol.POINT);
		m.setInt(1, latitude);
		m.setInt(2, longitude);
		return m;
	}
	
	/**
	 * Takes latitude and longitude that were already computed, so latitude is not clamped here;
	 * only longitude is normalized and x is wrapped.
	 */
	private Coordinate(int x, int y, int zoom, int lat, int lng) {
		lng = normalizeLongitude(lng);
		this.latitude = lat;
		this.longitude = lng;
		ZoomLevel z1 = ZoomLevel.ofLevel(zoom);
		x = wrap(x, z1.scale);
		this.pixelX = z1.scaleValue(x, 22);
		this.pixelY = z1.scaleValue(y, 22);
	}

	private Coordinate(int x, int y, int zoom) {
		ZoomLevel z1 = ZoomLevel.ofLevel(zoom);
		x = wrap(x, z1.scale);
		this.pixelX = z1.scaleValue(x, 22);
		this.pixelY = z1.scaleValue(y, 22);
		this.latitude = pixelYToLatitude(pixelY, ZOOM);
		// Longitude is linear in x: pixel 0 gives -180 degrees and scale / 2 gives 0.
		this.longitude = (int) ((pixelX - ZOOM.scale / 2) * 360000000L / ZOOM.scale);
	}
	

	public static Coordinate parse(String text) {
		// Text without a comma, or with an unparsable part, gives null; parts after the second are
		// ignored.
		if (text.indexOf(',') != -1) {
			try {
				String[] parts = TextUtil.split(text, ',');
				int lat = parseDegree(parts[0]);
				int lng = parseDegree(parts[1]);
				return new Coordinate(lat, lng);
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof Coordinate)) {
			return false;
		}
		final Coordinate c = (Coordinate) other;
		if (latitude == c.latitude && longitude == c.longitude) return true;
		// Two points are also equal when their pixel positions match, even if their microdegree
		// values differ.
		if (pixelX == c.pixelX && pixelY == c.pixelY) return true;
		return false;
	}

	/**
	 * Writes the coordinate; a null coordinate is written as both fields 0.
	 */
	public static void writeCoordinate(Coordinate coordinate, DataOutput out) throws IOException {
		if (coordinate == null) {
			out.writeInt(0);
			out.writeInt(0);
		} else {
			out.writeInt(coordinate.latitude);
			out.writeInt(coordinate.longitude);
		}
	}

	public static String format(int lat, int lng) {
		return new StringBuffer().append(formatDegree(lat)).append(',').append(formatDegree(lng)).toString();
	}

	private static String formatDegree(int value) {
		int integralPart = value / 1000000;
		int fractionalPart = Math.abs(value - 1000000 * integralPart);
		StringBuffer sb = new StringBuffer();
		// Integer division truncates toward zero, so -0.5 degrees has integral part 0 and the sign
		// must be added here.
		if (value < 0 && integralPart == 0) sb.append("-");
		sb.append(integralPart);
		if (fractionalPart > 0) {
			sb.append('.');
			// Adding 1000000 and dropping the leading 1 zero-pads the fraction to six digits:
			// 1250000 gives "1.250000".
			String fract = String.valueOf(1000000 + fractionalPart);
			sb.append(fract.substring(1));
		}
		return sb.toString();
	}

	private static int parseDegree(String s) {
		s = s.trim();
		if (s.indexOf('.') == -1) {
			return Integer.parseInt(s) * 1000000;
		}
		String[] parts = TextUtil.split(s, '.');
		if (parts.length > 2) {
			throw new NumberFormatException("Coordinate has more than one decimal point: " + s);
		}
		int integralPart = Integer.parseInt(parts[0]);

		// The sign comes from the text, because "-0.5" parses to integral part 0 and would
		// otherwise lose it.
		boolean neg = (parts[0].indexOf("-") != -1);

		// Digits past the sixth are truncated, and the check below rejects an empty fraction or
		// one not starting with a digit.
		String fractionalPartStr = parts[1].substring(0, Math.min(6, parts[1].length()));
		if (fractionalPartStr.length() == 0 || fractionalPartStr.charAt(0) < '0' || fractionalPartStr.charAt(0) > '9') {
			throw new NumberFormatException("Invalid fractional part in \"" + s + "\"");
		}
		int fractionalPart = Integer.parseInt(TextUtil.padRight(fractionalPartStr, 6, '0'));
		// For "-1.25" this gives -1000000 - 250000 = -1250000.
		return 1000000 * integralPart + (neg ? -1 : 1) * fractionalPart;
	}

	public final Coordinate offsetBy(int dx, int dy, ZoomLevel zoom) {
		final int px = pixelX + zoom.scaleValue(dx, 22);
		final int py = pixelY + zoom.scaleValue(dy, 22);
		int lng = this.longitude;
		int lat = this.latitude;
		// Latitude is recomputed from the new row only when the row changes; longitude moves
		// linearly with dx.
		if (dy != 0) {
			lat = pixelYToLatitude(py, ZOOM);
		}
		if (dx != 0) {
			// A shift of a quarter of the world width at that zoom adds 90 degrees.
			lng += (int) (360000000L * dx / zoom.scale);
		}
		return new Coordinate(px, py, 22, lat, lng);
	}

	/**
	 * Converts a pixel row to latitude by cubic interpolation in the lazily loaded inverse Mercator table.
	 */
	private static int pixelYToLatitude(int pixelY, ZoomLevel zoom) {
		if (roughMercatorTable == null) {
			roughMercatorTable = new int[141];
			try {
				readDeltas(new ByteArrayInputStream(decodeData(0, "")), roughMercatorTable);
			} catch (IOException e) {
				throw new RuntimeException("rmercator.dat is incorrect");
			} catch (RuntimeException hiddenTable) {
				computeTable(roughMercatorTable, true);
			}
		}
		final int[] data = roughMercatorTable;
		
		// Converts the row to a y value that is positive to the north, where the full world height
		// is 1e9 units; one table step of 5000000 units equals 1.8 degrees.
		pixelY = (int) ((zoom.scale / 2 - pixelY) * 1000000000L / zoom.scale);
		
		final int index = Math.abs(pixelY) / 5000000 + 1;
		if (index >= data.length - 2) {
			// Rows beyond the table range return the clamped latitude of minus or plus 80 degrees.
			return pixelY <= 0 ? -80000000 : 80000000;
		}
		final int t = Math.abs(pixelY) % 5000000;
		// These are the cubic, quadratic and linear terms of the cubic through data[index - 1] to
		// data[index + 2]; at t = 0 the result is data[index].
		final long p0 = (long) ((data[index - 1] * -1 + data[index] * 3 - data[index + 1] * 3 + data[index + 2]) / 6) * t * t;
		final long p1 = (long) (( 3 * data[index - 1] + data[index] * -6 + data[index + 1] * 3) / 6) * t * t;
		final long p2 = (long) ((data[index - 1] * -2 - data[index] * 3 + data[index + 1] * 6 - data[index + 2]) / 6) * t;
		final int lat = (int) (data[index] + (p0 / 5000000L * t / 5000000L / 5000000L + p1 / 5000000L / 5000000L + p2 / 5000000L));
		// The table covers only the northern half, and the sign restores the hemisphere.
		return pixelY >= 0 ? lat : -lat;
	}
	
	public Coordinate(final int latitude, final int longitude) {
		int lng = normalizeLongitude(longitude);
		// Latitude is clamped to plus or minus 80 degrees, which keeps index + 2 inside the
		// 84-entry table.
		final int lat = latitude > 80000000 ? 80000000 : latitude < -80000000 ? -80000000 : latitude;
		this.latitude = lat;
		this.longitude = lng;
		final ZoomLevel zoom = ZOOM;
		// For example, longitude 0 maps to scale / 2 and 180 degrees maps to scale.
		this.pixelX = (int) (zoom.scale / 2 + ((long) lng) * zoom.scale / 360000000);
		final ZoomLevel zoom2 = ZOOM;
		// index selects the whole degree and t is the remainder in microdegrees; the table is
		// symmetric, so only the absolute latitude is looked up.
		final int index = Math.abs(lat) / 1000000 + 1;
		final int t = Math.abs(lat) % 1000000;
		// Lazily loads the Mercator table, one entry per degree of latitude
		if (mercatorTable == null) {
			mercatorTable = new int[84];
			try {
				readDeltas(new ByteArrayInputStream(decodeData(425, "")), mercatorTable);
			} catch (IOException e) {
				throw new RuntimeException("Can't read mercator.dat");
			} catch (RuntimeException hiddenTable) {
				computeTable(mercatorTable, false);
			}
		}

		// Cubic interpolation between table entries
		final int[] data = mercatorTable;
		final long p0 = (long)((data[index - 1] * -1 + data[index] * 3 - data[index + 1] * 3 + data[index + 2]) / 6) * t * t;
		final long p1 = (long)((data[index - 1] * 3 + data[index] * -6 + data[index + 1] * 3) / 6) * t * t;
		final long p2 = (long)((data[index - 1] * -2 - data[index] * 3 + data[index + 1] * 6 - data[index + 2]) / 6) * t;
		int million = 1000000;
		final int latv = (int)(data[index] + ( p0 / million * t / million / million + p1 / million / million + p2 / million) );
		final int latx = lat < 0 ? -latv : latv;
		// North lies above the centre, so latitude 0 gives scale / 2 and positive latitudes give
		// smaller rows.
		pixelY = zoom2.scale / 2 - ((int) (((long) latx) * zoom2.scale * 10L / 360000000)) / 10;
	}


	public final int getType() {
		return getKind();
	}

	/** The same as offsetBy. */
	public final Coordinate offset(int dx, int dy, ZoomLevel zoom) {
		return offsetBy(dx, dy, zoom);
	}

	/** The same as pixelXAt: the world pixel column at a zoom level. */
	public final int projectX(ZoomLevel zoom) {
		return pixelXAt(zoom);
	}

	/** The same as pixelYAt: the world pixel row at a zoom level. */
	public final int projectY(ZoomLevel zoom) {
		return pixelYAt(zoom);
	}
}
