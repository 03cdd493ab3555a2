/*
 * Keeps a compact event log in storage under "EVENT_LOG" and reports errors to the server. The log
 * is a 2-byte event count and an 8-byte start time, then per event a type, a gap in tenths of a
 * second and two UTF strings. appendEvent grows the log; once it passes 600 bytes or the last
 * event is over 6,553,500 ms old, uploadEventsAt sends it as packet 10 and writes a fresh header.
 * Errors go out as packet 8, and recordError also keeps a short text that takePendingLog hands out
 * once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class EventLog {
  static {
    System.currentTimeMillis();
    new Vector(150);
    new Hashtable();
    new Vector();
    new StringBuffer(256);
  }

  /**
   * Guards pendingLog, which recordError writes and takePendingLog reads and clears.
   */
  private static final Object LOCK = new Object();

  private static String pendingLog = null;

  /**
   * Counts sent errors whose type is not "REQUEST"; reportError stops sending after the tenth.
   */
  private static int errorCount;

  /**
   * Time of the last event or header written; it stays 0 until then, which keeps flushPending
   * idle.
   */
  private static long lastEventTime = 0;

  public static String takePendingLog() {
    synchronized (LOCK) {
      String pending = pendingLog;
      pendingLog = null;
      return pending;
    }
  }

  private static Storage getEventStore() {
    return AppConfig.getInstance().getStorage();
  }

  public static PacketWriter uploadEvents(boolean isRequest,
      Object timeQueueEntry) {
    return uploadEventsAt(isRequest, timeQueueEntry,
        System.currentTimeMillis());
  }

  private static PacketWriter uploadEventsAt(boolean isRequest,
      Object timeQueueEntry, long timestamp) {
    PacketWriter task = null;
    byte[] bytes = getEventStore().read("EVENT_LOG");
    // More than the 2-byte count means there is something to send, and the stored bytes go
    // unchanged into a type-10 PacketWriter on the controller queue.
    if (bytes != null && bytes.length > 2) {
      new StringBuffer()
          .append("Uploading events: ")
          .append(bytes.length)
          .toString();
      task = new PacketWriter(
          10, bytes, isRequest, false, timeQueueEntry);
      TileMapController.getInstance().enqueue(task);
    }
    // Written whether or not an upload was queued, so the stored log restarts with count 0 and
    // this timestamp.
    writeEventHeader(timestamp);
    return task;
  }

  public static boolean appendEvent(short eventType, String eventText,
      String eventTag) {
    long now = System.currentTimeMillis();
    Storage storage = getEventStore();
    byte[] bytes = storage.read("EVENT_LOG");
    // 255 * 25700 = 6,553,500 ms, the same cap the gap uses below, so a stored gap never needs
    // more than 65,535 tenths.
    if (bytes == null || bytes.length > 600
        || now - lastEventTime > 255L * 25700) {
      // A missing log gets a bare header; an existing one is uploaded first, and the upload also
      // writes the header.
      if (bytes == null) {
        writeEventHeader(now);
      } else {
        uploadEventsAt(false, null, now);
      }
      // Re-read so the count and copy below work on the fresh header.
      bytes = storage.read("EVENT_LOG");
    }

    // The first two bytes are the big-endian count; for example, 0x01 and 0x02 give 258.
    short numEvents = (bytes.length > 2)
      ? (short) (bytes[0] << 8 | bytes[1] & 0xFF) : 0;

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    ++numEvents;
    DataOutputStream out = new DataOutputStream(byteStream);
    try {
      out.writeShort(numEvents);
      // Copies the start time and all earlier events after the new count, dropping the old count
      // bytes.
      out.write(bytes, 2, bytes.length - 2);
      out.writeShort(eventType);

      // Time since the previous event, in tenths of a second.
      long delta = now - lastEventTime;
      // For example, a 2.5 s gap is stored as 25, and any gap past the cap is stored as 65535.
      if (delta > 6553500L) delta = 6553500L;
      out.writeShort((int) (delta / 100));

      out.writeUTF(eventText);
      out.writeUTF(eventTag);
      getEventStore().write("EVENT_LOG", byteStream.toByteArray());
      // Updated only after the write succeeds, so a failed append leaves the next gap measured
      // from the previous event.
      lastEventTime = now;
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Called often (each engine tick): sends the logged events once they are older than
   * appendEvent allows, even when no new event comes to trigger it.
   */
  public static void flushPending() {
    if (lastEventTime != 0 && System.currentTimeMillis() - lastEventTime > 255L * 25700) {
      byte[] bytes = getEventStore().read("EVENT_LOG");
      if (bytes != null && bytes.length > 2) {
        uploadEvents(false, null);
      }
    }
  }

  public static boolean logEvent(short eventType) {
    return appendEvent(eventType, "", "");
  }

  public static boolean logEventWithText(short eventType,
      String eventText) {
    return appendEvent(eventType, eventText, "");
  }

  private static void writeEventHeader(long timestamp) {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    try {
      // The count 0 plus the long start time make a 10-byte header.
      out.writeShort(0);
      out.writeLong(timestamp);
      lastEventTime = timestamp;
    } catch (IOException e) {
      // the finally block still stores whatever was written
    } finally {
      getEventStore().write("EVENT_LOG", byteStream.toByteArray());
    }
  }

  private static void reportError(String type, Throwable error, boolean quiet) {
    TileMapController config = TileMapController.getInstance();
    if (config != null) {
      // Short-circuit evaluation means the counter only grows for non-"REQUEST" types, so at most
      // 10 such errors are ever sent.
      if (!"REQUEST".equals(type) && ++errorCount<=10) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
          String q = quiet ? " Q=Y" : " Q=N";
          // The first string carries the type, a fixed marker, and Q=Y when called from logError
          // or Q=N from recordError.
          out.writeUTF(new StringBuffer(String.valueOf(type)).append(" #").append("3037").append(q).toString());
          out.writeUTF(error.getClass().toString());
          out.writeUTF(error.toString());
        } catch (IOException e) {
          // A byte-array stream does not fail on write, but if it did, the error would surface
          // unchecked.
          throw new RuntimeException(e.toString());
        }
        config.sendPacket(8, byteStream.toByteArray(), true, false);
      }
    }
  }

  public static void logError(String type, Throwable error) {
    error.printStackTrace();
    reportError(type, error, true);
  }

  public static void recordError(String type, Throwable error) {
    error.printStackTrace();
    String message = type + ": " + error.toString();
    if (message != null) {
      synchronized (LOCK) {
        if (pendingLog != null) {
          pendingLog = pendingLog + "\n" + message;
        } else {
          pendingLog = message;
        }
        // The joined text is cut to its first 300 characters, so later messages are lost once it
        // is full.
        if (pendingLog.length() > 300) {
          pendingLog = pendingLog.substring(0, 300);
        }
      }
    }
    reportError(type, error, false);
  }

  /**
   * Joins the given non-null fields with '|' separators, removing any '|'
   * inside them.
   * 
   * @param fields the fields.
   * @return the joined string, starting and ending with a separator, or an
   *     empty string if there are no fields.
   */
  public static String joinFields(String[] fields) {
    if (fields.length != 0) {
      StringBuffer field = new StringBuffer();
      field.append('|');
      for (int i = 0; i < fields.length; ++i) {
        if (fields[i] != null) {
          StringBuffer field1 = new StringBuffer(fields[i]);
          // For example, {"a", "b|c", null} gives "|a|bc|"; null entries add no separator.
          TextUtil.replace("|", "", field1);
          field.append(field1);
          field.append('|');
        }
      }
      return field.toString();
    } else {
      return "";
    }
  }
}
