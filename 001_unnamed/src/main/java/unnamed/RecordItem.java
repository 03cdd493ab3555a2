/*
 * A directions item of at most three legs. It renders a separator for each leg and writes itself
 * as a length-prefixed wire message. describeItem picks the separator from the state of the leg's
 * path. writeTo adds the time, summary and cost fields to the indexed message. copy and reversed
 * build new items that share this one's timestamp, version and extensions.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordItem extends Directions {

  public final int getInitialLegIndex() {
    return -1;
  }

  public final int getMaxLegCount() {
    return 3;
  }

  public RecordItem(Context ctx, InputSource src) {
    super(ctx, src);
  }

  public final String describeItem(int legIndex, InputSource src, boolean force) {
    // Returns "" for a leg whose path still needs loading unless forced; otherwise a running or
    // built path gets a fixed character, and any other path gets a character looked up by the
    // leg's time.
    VectorPath path = (VectorPath) getPointAt(legIndex);
    if (path.needsLoad() && !force) {
      return "";
    }
    return path.isRunning()
        ? UIHelper.makeSeparator('e')
        : path.isBuilt()
            ? UIHelper.makeSeparator('\ued17')
            : UIHelper.makeSeparator(src.getCharByKey(getPointTime(legIndex)));
  }

  public final String getStopTypeText(int legIndex, InputSource src) {
    return describeItem(legIndex, src, true);
  }

  public WireMessage encodeOptions() {
    return null;
  }

  @Override
  public final void writeTo(DataOutput output) throws IOException {
    WireMessage message = encodeWithIndex(1);
    // timeInfo takes precedence over the timestamp header for fields 3 and 4.
    if (timeInfo == null) {
      if (timestamp != null) {
        final WireMessage header = new WireMessage(Protocol.timestampType);
        // The offset is stored in whole minutes and the time in whole seconds: 5400000 ms gives 90
        // and 90500 ms gives 90.
        header.setInt(2, TimeUtil.getTimezoneOffset() / 60000 /* ms per minute */);
        header.setLong(1, timestamp.getTime() / 1000 /* ms per second*/);
        message.setMessage(3, header);
        message.setInt(4, version);
      }
    } else {
      message.setMessage(3, timeInfo);
      message.setInt(4, offset);
    }
    message.setMessage(6, encodeSummary());
    // Field 8 is left out when cost is zero.
    if (cost != 0) {
      message.setInt(8, cost);
    }
    // The size goes first so a reader knows the length; output must also be an OutputStream for
    // the cast to succeed.
    output.writeInt(message.computeSize());
    message.writeTo((OutputStream) output);
  }

  public final RecordItem copy() {
    RecordItem p = new RecordItem(getEndpoints(), inputSource);
    p.timestamp = timestamp;
    p.version = version;
    p.extensions = extensions;
    // Label and children carry over only when isOutdated holds.
    if (isOutdated()) {
      p.setLabel(getLabelOrEmpty());
      p.attach(selectedIndex, children);
    }
    return p;
  }

  public RecordItem(InputSource src) {
    super(src);
  }

  /** A copy that runs the other way: origin and destination swapped. */
  public final RecordItem reversed() {
    RecordItem p = copy();
    // from is held because setFromPlace overwrites fromPlace before toPlace is copied across.
    Waypoint from = p.fromPlace;
    p.setFromPlace(p.toPlace);
    p.setToPlace(from);
    return p;
  }
}
