/*
 * Fetches images for a list of keys in pages of five and hands decoded sprite groups to a chat
 * list panel. A loader holding keys writes a request for each key's icons at two or three size
 * modes. readRequest parses the reply and, on success, queues a loader holding the response and
 * linked back to the first. That loader's run decodes each key's entries, adds complete groups to
 * the sink and submits a loader for the next five keys.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class RegionLoader implements Persistable, Runnable {
  private int startIndex;

  private WireMessage message;

  private RegionLoader parent;

  private LongList keys;
  private ChatListPanel sink;
  private GameCanvas queue;

  public WrappedTextWidget titleWidget;

  public WrappedTextWidget subtitleWidget;

  public WrappedTextWidget bodyWidget;

  public WrappedTextWidget footerWidget;

  public WidgetContainer firstContainer;

  public WidgetContainer secondContainer;

  public WidgetContainer thirdContainer;

  public WrappedTextWidget leftWidget;

  public WrappedTextWidget centerWidget;

  public WrappedTextWidget rightWidget;

  public WrappedTextWidget closeWidget;

  public RegionLoader(int startIndex, LongList keys, ChatListPanel sink, GameCanvas queue, RegionLoader parent) {
    this(startIndex, keys, sink, queue);
  }

  public RegionLoader(LongList keys, ChatListPanel sink, GameCanvas queue) {
    this(0, keys, sink, queue);
  }

  public int getOpcode() {
    return 48;
  }

  public boolean isPersistent() {
    return false;
  }

  public boolean isReusable() {
    return true;
  }

  public boolean isBlocking() {
    return true;
  }

  public static int getStartIndex(RegionLoader loader) {
    return loader.startIndex;
  }

  public static GameCanvas getQueue(RegionLoader loader) {
    return loader.queue;
  }

  public static ChatListPanel getSink(RegionLoader loader) {
    return loader.sink;
  }

  public static LongList getKeys(RegionLoader loader) {
    return loader.keys;
  }

  private RegionLoader() {
  }

  public RegionLoader(LabelledWidget label) {
    this();
  }

  public RegionLoader(RegionLoader parent, WireMessage message) {
    this.parent = parent;
    this.message = message;
  }

  private RegionLoader(int startIndex, LongList keys, ChatListPanel sink, GameCanvas queue) {
    this.startIndex = startIndex;
    this.keys = keys;
    this.sink = sink;
    this.queue = queue;
  }

  public boolean readRequest(DataInput input) throws IOException {
    WireMessage response = Place.readMessage(Protocol.RESPONSE_SCHEMA, input);
    // A missing kind or code reads as -1; code is field 1 of nested message 2.
    int kind = Place.getIntOrDefault(response, 1, -1);
    int code = Place.getIntOrDefault(response.getMessage(2), 1, -1);

    switch (kind) {
      case 0:
        // The response goes to a new loader whose parent is this one, so decoding uses this
        // loader's keys and startIndex.
        queue.runLater(new RegionLoader(this, response));
        return true;

      default:
        // Any other kind, including -1, goes to the auth handler; both paths return true.
        AuthState.handleAuthResult(code, queue);
        return true;
    }
  }

  public void writeRequest(DataOutput output) throws IOException {
    int count = 0;

    WireMessage root = new WireMessage(Protocol.REQUEST_SCHEMA);

    int width2 = UIHelper.getInstance().getIconWidthForMode(2);
    int height2 = UIHelper.getInstance().getIconHeightForMode(2);
    int width1 = UIHelper.getInstance().getIconWidthForMode(1);
    int height1 = UIHelper.getInstance().getIconHeightForMode(1);
    int width0 = UIHelper.getInstance().getIconWidthForMode(0);
    int height0 = UIHelper.getInstance().getIconHeightForMode(0);

    WireMessage entry;

    // At most five keys from startIndex per request. Each key adds a mode-2 entry only when
    // caching is on, then mode-1 and mode-0 entries, in that order.
    for (int index = startIndex; count < 5 && index < keys.size; index++) {
      if (UIHelper.cacheEnabled) {
        entry = new WireMessage(Protocol.ITEM_SCHEMA);
        entry.setLong(1, keys.getAt(index));
        entry.setInt(2, width2);
        entry.setInt(3, height2);
        root.addMessage(1, entry);
      }

      entry = new WireMessage(Protocol.ITEM_SCHEMA);
      entry.setLong(1, keys.getAt(index));
      entry.setInt(2, width1);
      entry.setInt(3, height1);
      root.addMessage(1, entry);

      count++;

      entry = new WireMessage(Protocol.ITEM_SCHEMA);
      entry.setLong(1, keys.getAt(index));
      entry.setInt(2, width0);
      entry.setInt(3, height0);
      root.addMessage(1, entry);
    }

    // Size prefix, then the message; output must also be an OutputStream or the cast throws.
    output.writeInt(root.computeSize());
    root.writeTo((OutputStream) output);
  }

  public void run() {
    int count = message.getCount(3);

    byte step;

    if (!UIHelper.cacheEnabled) {
      step = 2;
    } else {
      step = 3;
    }

    for (int i = 0; i < count; i++) {
      WireMessage extra = null;

      long key = parent.keys.getAt(parent.startIndex + i / step);

      int next;

      if (UIHelper.cacheEnabled) {
        next = i + 1;
        extra = message.getMessageAt(3, i);
      } else {
        next = i;
      }

      // Reads step entries per key: with caching on, i=0 reads entries 0, 1, 2, then i becomes 2
      // and the loop increment gives 3, the next key (3/3 = 1). With caching off, extra stays null
      // and pairs 0-1, 2-3 are read.
      i = next + 1;

      SpriteGroup group = SpriteGroup.decode(key, extra,
          message.getMessageAt(3, next), message
          .getMessageAt(3, i));

      // Groups missing either image are dropped, and with caching on so are groups without an
      // active sprite.
      if ((!UIHelper.cacheEnabled || group.getActiveSprite() != null) &&
          (group.normalImage != null) && (group.thirdImage != null)) {
        parent.sink.addMarker(group);
      }
    }

    // While keys remain past this page of five, chains a loader for the next five.
    if (parent.startIndex + 5 < parent.keys.size) {
      MapTileManager.getInstance().submit(
          new RegionLoader(getStartIndex(parent) + 5,
          getKeys(parent), getSink(parent),
          getQueue(parent), (RegionLoader) null));
    }
  }

    public int getTypeId() {
        return getOpcode();
    }

    public boolean isEnabled() {
        return isReusable();
    }

    public boolean isExclusive() {
        return isBlocking();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        writeRequest(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readRequest(in);
    }
}
