/*
 * Keeps a compact binary event log in the persistent store under the key EVENT_LOG and uploads it
 * as a resource task; it also collects error text and forwards errors to the server. The log
 * starts with a two-byte event count and an eight-byte base time: resetEventLog writes that header
 * and recordEvent appends entries after it. baseTime holds the time of the last reset or event,
 * which recordEvent uses for time deltas and tick uses to trigger an hourly upload. errorLog and
 * errorCount are shared static state, and errorLog is guarded by LOCK.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class EventLogger {

    private static final Object LOCK;
    /**
     * Newline-joined error messages, cut to 300 characters; null before the first error and after
     * each drain.
     */
    private static String errorLog;
    /**
     * Incremented by each report that gets past the early checks in reportToServer, so at most 10
     * reports are ever sent.
     */
    private static int errorCount;
    /**
     * Time in milliseconds of the last reset or recorded event; it stays 0 until the first one,
     * which keeps tick idle.
     */
    private static long baseTime;

    private static FileStore getStorage() {
        return LocationReporter.getInstance().getStore();
    }

    /**
     * The current time becomes the base time of the emptied log; returns the submitted task, or
     * null when nothing was sent.
     */
    public static ResourceTask uploadEvents(boolean granularReporting, Object eventUid) {
        return uploadEventLog(granularReporting, eventUid, System.currentTimeMillis());
    }

    public static boolean logEvent(short eventId) {
        return recordEvent(eventId, "", "");
    }

    public static boolean logEventWithText(short eventId, String rest) {
        return recordEvent(eventId, rest, "");
    }

    /**
     * Fatal errors go to the server with the Q=Y flag but, unlike in logError, are not added to
     * errorLog.
     */
    public static void logFatalError(final String tag, final Throwable error) {
        error.printStackTrace();
        reportToServer(tag, error, true);
    }

    public static void logError(final String tag, final Throwable error) {
        error.printStackTrace();
        final String message = tag + ": " + error.toString();
        if (message != null) {
            synchronized (EventLogger.LOCK) {
                if (errorLog != null) {
                    errorLog = errorLog + "\n" + message;
                } else {
                    errorLog = message;
                }
                // Keeps the first 300 characters, so the oldest messages survive and newer text is
                // dropped once the limit is reached.
                if (errorLog.length() > 300) {
                    errorLog = errorLog.substring(0, 300);
                }
            }
        }
        reportToServer(tag, error, false);
    }

    /**
     * Example: {"a", null, "c"} gives "|a|c|"; null items are skipped and an empty array gives an
     * empty string.
     */
    public static String joinPipeDelimited(String[] array) {
        if (array.length != 0) {
            final StringBuffer sb = new StringBuffer();
            sb.append("|");
            for (int i = 0; i < array.length; ++i) {
                if (array[i] != null) {
                    final StringBuffer sb2 = new StringBuffer(array[i]);
                    TextUtil.replaceAll("|", "", sb2);
                    sb.append(sb2);
                    sb.append("|");
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Reads and clears the log in one locked step, so concurrent callers never get the same
     * messages twice.
     */
    public static String drainErrorLog() {
        synchronized (EventLogger.LOCK) {
            final String errorLog = EventLogger.errorLog;
            EventLogger.errorLog = null;
            return errorLog;
        }
    }

    /**
     * Only a missing log or one of two bytes or fewer is not submitted; the log is reset in either
     * case, so the read events leave the store once handed off.
     */
    private static ResourceTask uploadEventLog(boolean granularReporting, Object eventUid, long endLastEventTime) {
        final byte[] read = getStorage().read("EVENT_LOG");
        ResourceTask submit = null;
        if (read != null && read.length > 2) {
            new StringBuffer().append("Uploading events: ").append(read.length).toString();
            submit = new ResourceTask(10, read, granularReporting, false, eventUid);
            MapTileManager.getInstance().submit(submit);
        }
        resetEventLog(endLastEventTime);
        return submit;
    }

    // An empty log holds an event count of zero followed by the base time.
    private static void resetEventLog(final long endLastEventTime) {
        DataOutputStream dataOutputStream = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(0);
            dataOutputStream.writeLong(endLastEventTime);
            // baseTime changes only after both writes succeed, but the finally block stores the
            // buffer even if writing failed.
            EventLogger.baseTime = endLastEventTime;
        } catch (IOException ex2) {
        } finally {
            getStorage().store("EVENT_LOG", byteArrayOutputStream.toByteArray());
        }
    }

    // Appends an event (id, elapsed time in tenths of a second, two strings) and bumps the count in the first two bytes.
    public static boolean recordEvent(short eventId, String arg1, String arg2) {
        final long currentTimeMillis = System.currentTimeMillis();
        final FileStore storage = getStorage();
        byte[] read = storage.read("EVENT_LOG");
        // A new log is started when none exists, when it passed 600 bytes, or when more than
        // 6553500 ms (65535 tenths of a second, the most the delta field holds) passed since
        // baseTime; an existing log is uploaded first.
        if (read == null || read.length > 600 || currentTimeMillis - EventLogger.baseTime > 6553500L) {
            if (read == null) {
                resetEventLog(currentTimeMillis);
            } else {
                uploadEventLog(false, null, currentTimeMillis);
            }
            read = storage.read("EVENT_LOG");
        }
        short n = 0;
        // The count is read big-endian from the first two bytes to match writeShort; bytes 0x00,
        // 0x03 give 3.
        if (read.length > 2) {
            final int n2 = read[0] & 0xFF;
            final int n3 = read[1] & 0xFF;
            final int n4 = n2 << 8 | n3;
            n = (short)n4;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream writeUTF = null;
        try {
            writeUTF = new DataOutputStream(byteArrayOutputStream);
            writeUTF.writeShort(n + 1);
            writeUTF.write(read, 2, read.length - 2);
            writeUTF.writeShort((int)eventId);
            // Example: 2350 ms since baseTime is stored as 23; the clamp keeps the value within an
            // unsigned short.
            writeUTF.writeShort((int)(Math.min(currentTimeMillis - EventLogger.baseTime, 6553500L) / 100L));
            writeUTF.writeUTF(arg1);
            writeUTF.writeUTF(arg2);
            getStorage().store("EVENT_LOG", byteArrayOutputStream.toByteArray());
            // Moving baseTime here makes each entry's time relative to the previous entry.
            EventLogger.baseTime = currentTimeMillis;
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Skips sending when no MapTileManager exists or the tag is REQUEST, and these skips do not
     * count toward the limit of 10. The message holds three UTF strings: the tag with a fixed
     * marker and the Q flag, the throwable's class, and its text.
     */
    private static void reportToServer(final String str, final Throwable t, final boolean b) {
        final MapTileManager instance = MapTileManager.getInstance();
        if (instance == null) {
            return;
        }
        if ("REQUEST".equals(str)) {
            return;
        }
        ++EventLogger.errorCount;
        if (EventLogger.errorCount > 10) {
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            final String s = b ? " Q=Y" : " Q=N";
            final StringBuffer sb = new StringBuffer(String.valueOf(str));
            sb.append(" #").append("3037").append(s);
            dataOutputStream.writeUTF(sb.toString());
            dataOutputStream.writeUTF(t.getClass().toString());
            dataOutputStream.writeUTF(t.toString());
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
        instance.dispatchMessage(8, byteArrayOutputStream.toByteArray(), true, false);
    }

    static {
        System.currentTimeMillis();
        new Vector(150);
        new Hashtable();
        new Vector();
        LOCK = new Object();
        EventLogger.errorLog = null;
        EventLogger.errorCount = 0;
        EventLogger.baseTime = 0L;
        new StringBuffer(256);
    }

    /** Called on each map frame: uploads the event log once it is an hour old. */
    public static void tick() {
        // A baseTime of 0 means no log has been started yet, so nothing is uploaded.
        if (baseTime != 0L && System.currentTimeMillis() - baseTime > 3600000L) {
            uploadEvents(false, null);
        }
    }
}
