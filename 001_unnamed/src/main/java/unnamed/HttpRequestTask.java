/*
 * Performs one HTTP request on a background timer thread and hands the response stream to a
 * callback. submit builds the task and schedules it with no delay on one shared Timer, so
 * submitted requests run one after another on that timer's thread. run opens the connection
 * through the default LocationRequest provider, sends the headers and body, and collects the
 * status and response headers. It then passes the body to the Sink under the caller's tag, or
 * reports a failure through Sink.fail. The stage field records how far run got, and run ends by
 * releasing the connection and both streams through closeQuietly.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class HttpRequestTask extends TimerTask {
  private String url;
  private String [][] headers;
  private byte [] body;
  private boolean secure;
  private String tag;
  private Sink sink;
  private InputStream inputStream;
  private OutputStream outputStream;
  private LocationRequest request;
  /**
   * Progress marker set by run: 1 opening, 2 request headers, 3 body, 4 status, 5 response
   * headers, 6 response body, 8 finished.
   */
  private int stage;
  /**
   * Response header names, filled in step with values so that keys.elementAt(i) and
   * values.elementAt(i) belong together.
   */
  private Vector keys = new Vector();
  private Vector values = new Vector();

  private static Timer timer = new Timer();

  public static HttpRequestTask submit(String url, String [][] headers, byte [] body, String tag, Sink sink) {
    // The constructor is private and called only here, so every task of this class has secure set
    // to true.
    HttpRequestTask request = new HttpRequestTask(url, headers, body, tag, sink, true);
    timer.schedule(request, 0L);
    return request;
  }

  private HttpRequestTask(String url, String [][] headers, byte [] body, String tag, Sink sink, boolean secure) {
    this.url = url;
    this.headers = headers;
    this.body = body;
    this.tag = tag;
    this.sink = sink;
    this.secure = secure;
  }

  /**
   * Each resource is closed, with any failure printed and swallowed, and then nulled, so when the
   * catch path calls this and run calls it again at the end, the second call does nothing.
   */
  private void closeQuietly() {
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (Throwable e) {
        e.printStackTrace();
      }
      inputStream = null;
    }
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (Throwable e) {
        e.printStackTrace();
      }
      outputStream = null;
    }
    if (request != null) {
      try {
        request.close();
      } catch (Throwable e) {
        e.printStackTrace();
      }
      request = null;
    }
  }

  public final void run() {
    boolean posting = false;
    // An address that names its own scheme (the JAD's LoginURL) keeps it.
    String prefix = url.indexOf("://") != -1 ? "" : !secure ? "http://" : "https://";
    try {
      // Set as soon as the try is entered, so a throw from any step below leads to Sink.fail; it
      // is cleared only after the response has been handed off.
      posting = true;
      this.stage = 1;
      LocationRequest provider = LocationReporter.getInstance().getDefaultProvider();

      // The second argument tells the provider whether a body will be written; the url field is
      // dropped once the connection is open.
      request = provider.openConnection(prefix + this.url, this.body != null);
      this.url = null;

      this.stage = 2;
      if (this.body != null) {
        if (!secure) {
          request.setRequestProperty("Content-Type", "application/binary");
        } else {
          request.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        }
        // prefix is reused to hold the body length as text; for example, a 120-byte body sends
        // Content-Length 120.
        prefix = Integer.toString(body.length);
        request.setRequestProperty("Content-Length", prefix);
      }

      String[][] array = headers;
      if (array != null) {
        // Each headers row is read as a name at index 0 and a value at index 1, and rows are set
        // after the content headers.
        for (int j = 0; j < array.length; j++) {
          request.setRequestProperty(array[j][0], array[j][1]);
        }
      }
      this.stage = 3;
      // The output stream is opened even without a body, and kept in a field so that closeQuietly
      // can close it.
      outputStream = request.openOutputStream();
      if (this.body != null) {
        outputStream.write(this.body);
        this.body = null;
      }

      this.stage = 4;
      this.responseCode = request.getResponseCode();

      int i = 0;
      this.stage = 5;
      // Header indices are read from 0 until getHeaderFieldKey returns null; prefix is reused to
      // hold the current key.
      while((prefix = request.getHeaderFieldKey(i)) != null) {
        this.keys.addElement(prefix);
        this.values.addElement(request.getHeaderField(i));
        i += 1;
      }

      this.stage = 6;
      this.inputStream = this.request.openInputStream();
      if (sink != null) {
        SavedEntry response = new SavedEntry(this.inputStream);
        getState();
        try {
          // A RuntimeException from the sink is logged and swallowed, so it neither stops run from
          // reaching stage 8 nor leads to fail.
          sink.deliver(tag, response);
        } catch (RuntimeException e) {
          EventLogger.logError("HttpRequest caught exception from data handler", e);
          e.printStackTrace();
        }
      } else {
        // With no sink, the response stream is closed without being read.
        Place.closeInput(inputStream);
      }
      this.stage = 8;
      posting = false;
    } catch (Throwable e) {
      if (posting) {
        try {
          getState();
          sink.fail(this.tag);
        } catch (Throwable e2) {
          try {
            e2.printStackTrace();
          } finally {
            closeQuietly();
          }
        }
      }
    }
    // Runs both after success and after a handled failure, releasing the connection and the
    // streams.
    closeQuietly();
  }

  /** Snapshot of the request's progress and response headers. */
  private Object [] getState() {
    return new Object[] { new Integer(stage), new Integer(responseCode), keys, values };
  }

  private int responseCode;
}
