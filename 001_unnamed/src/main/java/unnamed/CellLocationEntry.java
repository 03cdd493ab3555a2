/*
 * Holds one cached cell record: area code, cell id, a hit count, a coordinate and the time it was
 * made. Equality and hashing use only lac and cid, so a key-only entry from create matches a
 * stored entry for the same cell. writeTo and readFrom use the same field order, so what one
 * writes the other reads back.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class CellLocationEntry {

	public final int lac;
	public final int cid;
	public final int hits;
	public final Coordinate location;
	private final long timestamp;

	public final int hashCode() {
		// Example: lac 2 and cid 5 hash to 31*2+5 = 67.
		return 31 * this.lac + this.cid;
	}
	
	public final boolean isExpired() {
		// 14,400,000 ms is four hours; an entry older than that counts as expired.
		if (this.timestamp + 14400000L < System.currentTimeMillis())
			return true;
		return false;
	}
	
	public final boolean hasHits() {
		if (this.hits > 0)
			return true;
		return false;
	}
	
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		CellLocationEntry entry = (CellLocationEntry) obj;
		if (this.lac != entry.lac)
			return false;
		if (this.cid != entry.cid)
			return false;
		return true;
	}
	
	public final void writeTo(DataOutput out) throws IOException {
		out.writeInt(this.lac);
		out.writeInt(this.cid);
		out.writeInt(this.hits);
		this.location.write(out);
		out.writeLong(this.timestamp);
	}
	
	public CellLocationEntry(int lac, int cid, int hits, Coordinate loc, long timestamp) {
		this.lac = lac;
		this.cid = cid;
		this.hits = hits;
		this.timestamp = timestamp;
		this.location = loc;
	}

	public static CellLocationEntry readFrom(DataInput in) throws IOException {
		int lac = in.readInt();
		int cid = in.readInt();
		int hits = in.readInt();
		Coordinate loc = Coordinate.read(in);
		long timestamp = in.readLong();
		return new CellLocationEntry(lac, cid, hits, loc, timestamp);
	}
	
	public static CellLocationEntry create(int lac, int cid) {
		// Hits of -1 and a zero coordinate mark a lookup key, for which hasHits is false.
		return new CellLocationEntry(lac, cid, -1, new Coordinate(0,0),
				System.currentTimeMillis());
	}

	
}
