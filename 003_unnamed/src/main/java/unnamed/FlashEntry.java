package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One tile blob kept in flash: the tile it belongs to, when it was stored and its bytes.
 */
public final class FlashEntry {

  public final MapTile key;
  public final long timestamp;
  public final byte[] data;

  public FlashEntry(MapTile key, long timestamp, byte[] data) {
    this.key = key;
    this.timestamp = timestamp;
    this.data = data;
  }

  public int getSize() {
    return data == null ? 0 : data.length;
  }

  /** Layout: int timestamp, unsigned short size, the tile, then size bytes. */
  public static FlashEntry read(DataInput input) throws IOException {
    long time = input.readInt();
    int size = input.readUnsignedShort();
    MapTile tile = MapTile.read(input);
    byte[] bytes = new byte[size];
    input.readFully(bytes);
    return new FlashEntry(tile, time, bytes);
  }

  public void write(DataOutput output) throws IOException {
    output.writeInt((int) timestamp);
    output.writeShort(getSize());
    key.write(output);
    if (data != null) {
      output.write(data);
    }
  }
}
