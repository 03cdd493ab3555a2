package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One tile kept in the flash tile cache: its key (the header the cache indexes by) and its
 * data. It belongs to one FlashRecord, the block of tiles stored together.
 */
public final class FlashTile {
	public final TileKey header;
	public final byte[] data;
	private FlashRecord record;

	public FlashTile(TileKey header, byte[] data) {
		this.header = header;
		this.data = data;
	}

	public void setRecord(FlashRecord record) {
		this.record = record;
	}

	public FlashRecord getRecord() {
		return record;
	}

	/** The key as TileKey.readFrom reads it, then the data length and the data. */
	public static FlashTile read(DataInput in) throws IOException {
		TileKey key = TileKey.readFrom(in);
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return new FlashTile(key, data);
	}

	public void write(DataOutput out) throws IOException {
		out.writeByte(header.layer);
		out.writeInt(header.tileX);
		out.writeInt(header.tileY);
		out.writeByte(header.zoom.level);
		out.writeShort(data.length);
		out.write(data);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof FlashTile)) {
			return false;
		}
		FlashTile other = (FlashTile) obj;
		return header.equals(other.header) && data.length == other.data.length;
	}

	public int hashCode() {
		return header.hashCode();
	}
}
