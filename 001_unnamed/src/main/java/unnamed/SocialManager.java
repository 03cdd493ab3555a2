/*
 * Plays several unrelated roles, chosen by the constructor that built it, and each method relies
 * only on the fields that constructor set. As a comparator it orders chat entry ids: confirmed
 * players first, then by distance from the list's first entry, then by title. As request packet 54
 * it writes two id lists and reads back a request id and status, scheduling follow-up work on the
 * canvas. As a Runnable queued by cancel it sets the reporter's target URL, and the put callbacks
 * update a target session or pick a URL by failure code.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class SocialManager implements ElementComparator, Persistable,
  Cancellable, DataStore, Runnable {
  private ChatListPanel chatPanel;
  private LocationReporter locationReporter;
  private LongList firstIds;
  private PlayerSession target;
  private PlayerSession session;
  private LongList secondIds;
  private ChatListPanel listPanel;
  private GameCanvas canvas;
  private DateFieldScreen dateScreen;

  public static DateFieldScreen getListener(SocialManager s) {
    return s.dateScreen;
  }

  public int getPacketId() {
    return 54;
  }

  public boolean isPersistent() {
    return false;
  }

  public boolean isRetryable() {
    return true;
  }

  public boolean isAsync() {
    return true;
  }

  /**
   * Sorts in descending order: compareLong(5, 3) is -1, so the larger value comes first.
   */
  public static int compareLong(long a, long b) {
    return a > b ? -1 : a < b ? 1 : 0;
  }

  /**
   * Both panel fields end up holding the same panel, which compareIds and comparePlayers each
   * need.
   */
  public SocialManager(String name, ChatListPanel panel) {
    this(name, panel, "ds");
    listPanel = panel;
  }

  public SocialManager(String name, ChatListPanel panel, String tag) {
    chatPanel = panel;
  }

  public SocialManager(LongList list1, LongList list2, GameCanvas canvas,
                       DateFieldScreen dateScreen) {
    firstIds = list1;
    secondIds = list2;
    this.canvas = canvas;
    this.dateScreen = dateScreen;
  }

  public SocialManager(GameCanvas canvas,
                       LocationReporter dateScreenLocationReporter) {
    this.canvas = canvas;
    locationReporter = dateScreenLocationReporter;
  }

  public SocialManager(PlayerSession session, PlayerSession target) {
    this.session = session;
    this.target = target;
  }

  public void run() {
    locationReporter
      .setTargetUrl(LocationReporter.getStringById(176), 2);
  }

  public void enqueueSelf() {
    canvas.runLater(this);
  }

  /**
   * putName and putPayload route here, so calling either always throws.
   */
  public void onCancel() {
    throw new IllegalStateException();
  }

  public void onWarning(String warning) {
    throw new IllegalStateException();
  }

  /**
   * Needs the two-session constructor: target is updated, then the chat panel of session is
   * refreshed.
   */
  public void sendMessage(String message) {
    target.place.setLabel(message);
    target.setStatusText(message);
    target.setStatus(0);
    ChatListPanel.refreshInnerOf(PlayerSession.getChatPanel(session));
  }

  /**
   * Codes 3 and 7 select their own string and any other code falls back to a default, always with
   * 0 as the second argument.
   */
  public void sendAction(int action) {
    switch (action) {
      case 3:
             PlayerSession.getChatPanel(session).reporter.setTargetUrl
               (LocationReporter.getStringById(178), 0);
             break;
      case 7:
             PlayerSession.getChatPanel(session).reporter.setTargetUrl
               (LocationReporter.getStringById(205), 0);
             break;
      default:
             PlayerSession.getChatPanel(session).reporter
               .setTargetUrl(LocationReporter.getStringById(151), 0);
    }
  }

  private static Coordinate getWorld(PlayerSession session) {
    return session != null && session.place != null
           && session.place.getCoordinate() != null
           ? session.place.getCoordinate() : null;
  }

  public boolean readResponse(DataInput dataInput) throws IOException {
    WireMessage msg =
      Place.readMessage(Protocol.DEVICE_SCHEMA, dataInput);
    // Field 1 of the outer message is the request id and field 1 of nested message 2 is the
    // status, each -1 when absent.
    int requestId = Place.getIntOrDefault(msg, 1, -1);
    msg = msg.getMessage(2);
    int status = Place.getIntOrDefault(msg, 1, -1);
    // Request 0 only schedules Capture; any other id schedules ShapeNode and passes the status on
    // to AuthState, and both cases report the response as handled.
    switch (requestId) {
      case 0:
           if (dateScreen != null)
             canvas.runLater(new Capture(this));
           return true;
      default:
           if (dateScreen != null)
             canvas.runLater(new ShapeNode(this));
           AuthState.handleAuthResult(status, canvas);
           return true;
    }
  }

  public void writeState(DataOutput dataOutput) throws IOException {
    WireMessage requestMsg = new WireMessage(Protocol.DEVICE_RESPONSE);
    int index;
    if (firstIds != null) {
      LongList list;
      // Ids go out as repeated field 1 for the first list and field 2 for the second; a null list
      // adds nothing.
      index = (list = firstIds).size;
      for (int i = 0; i < index; ++i)
        requestMsg.addLong(1, list.getAt(i));
    }
    if (secondIds != null) {
      LongList list;
      index = (list = secondIds).size;
      for (int i = 0; i < index; ++i)
        requestMsg.addLong(2, list.getAt(i));
    }
    // The message is prefixed with its size as an int, and dataOutput must also be an OutputStream
    // for the cast to succeed.
    dataOutput.writeInt(requestMsg.computeSize());
    requestMsg.writeTo((OutputStream)dataOutput);
  }

  public int comparePlayers(PlayerSession a, PlayerSession b) {
    Coordinate ourCoord =
      getWorld(listPanel.getFirstEntry());
    Coordinate coordA = getWorld(a);
    Coordinate coordB = getWorld(b);
    // Players with a known position sort before those without; two without, or no reference
    // position, fall back to title order.
    if (coordA == null || coordB == null) {
      return coordA != null ? -1 : coordB == null ?
             a.place.getDisplayTitle().compareTo(b.place.getDisplayTitle()) : 1;
    } else if (ourCoord == null) {
      return a.place.getDisplayTitle().compareTo(b.place.getDisplayTitle());
    } else {
      long distA = coordA.distance(ourCoord);
      long distB = coordB.distance(ourCoord);
      // Nearer first: distances 10 and 25 give -1, and equal distances fall back to title.
      return
      distA < distB ? -1 : distA > distB ? 1 : a.place.getDisplayTitle()
        .compareTo(b.place.getDisplayTitle());
    }
  }

  public final int compareIds(Object obj, Object obj1) {
    int entryId1 = ((Integer)obj).intValue();
    int entryId2 = ((Integer)obj1).intValue();
    // Id 0 sorts ahead of every other id, then confirmed sessions ahead of unconfirmed ones; two
    // unconfirmed compare by title and two confirmed by position.
    if (entryId1 != 0) {
      if (entryId2 == 0)
        return 1;
      PlayerSession session1 = chatPanel.getEntry(entryId1);
      PlayerSession session2 = chatPanel.getEntry(entryId2);
      return
      !session1.isConfirmed() ? (!session2.isConfirmed()) ? session1.place
        .getDisplayTitle().compareTo(session2.place.getDisplayTitle()) : 1 :
      !session2.isConfirmed() ? -1 : comparePlayers(session1, session2);
    } else
      return -1;
  }

    public int getTypeId() {
        return getPacketId();
    }

    public boolean isEnabled() {
        return isAsync();
    }

    public boolean isExclusive() {
        return isRetryable();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        writeState(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readResponse(in);
    }

  public void putName(String name) {
    onWarning(name);
  }

  public void putLabel(String label) {
    sendMessage(label);
  }

  public void putPayload() {
    onCancel();
  }

  public void putFailed(int code) {
    sendAction(code);
  }

  public final int compare(Object a, Object b) {
    return compareIds(a, b);
  }

  /**
   * Queues this object on the canvas so that run later sets the target URL; this needs the
   * canvas-and-reporter constructor.
   */
  public final void cancel() {
    enqueueSelf();
  }
}
