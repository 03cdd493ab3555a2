/*
 * Serves two roles chosen by constructor. Built with a canvas, list, items and ids, it writes a
 * request pairing each item with its id and reads the server reply. Built with a parent and a
 * message, it is a Runnable that hands that reply to the parent's list on the UI thread. The is
 * and To/From methods just delegate to the fixed answers and to write/read.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class StateSerializer implements Runnable, Persistable {
  private WireMessage message;
  private GameCanvas canvas;
  private StateSerializer parent;
  private ItemListScreen list;
  private Vector items;
  private LongList longList;

  public int getTypeId() {
    return 0x3b;
  }

  public boolean isInteractive() {
    return false;
  }

  public boolean isVisible() {
    return true;
  }

  public boolean isFocusable() {
    return true;
  }

  public final void run() {
    // Runs on the UI thread through runLater; it uses the parent's list because this instance
    // holds only the message.
    parent.list.setPendingData(message);
  }

  public StateSerializer(StateSerializer parent, WireMessage message) {
    this.parent = parent;
    this.message = message;
  }

  public StateSerializer(GameCanvas canvas, ItemListScreen list, Vector items, LongList longList) {
    this.canvas = canvas;
    this.list = list;
    this.items = items;
    this.longList = longList;
  }

  public void write(DataOutput output) throws IOException {
    WireMessage parent = new WireMessage(Protocol.clientMessage);
    // One repeated field-1 element per item, holding the item in field 2 and the matching longList
    // id, cast to int, in field 3; longList must have at least items.size() entries.
    for (int i = 0; i < items.size(); i++) {
      WireMessage item = (WireMessage) items.elementAt(i);
      int targetId = (int) longList.getAt(i);
      WireMessage element = Place.replaceWithCopy(parent, 1);
      element.setMessage(2, item);
      element.setInt(3, targetId);
    }
    // The encoded message is preceded by its size as a four-byte int.
    output.writeInt(parent.computeSize());
    parent.writeTo((OutputStream) output);
  }

  public boolean read(DataInput input) throws IOException {
    WireMessage input2 = Place.readMessage(Protocol.serverMessage, input);
    // Field 1 of the reply defaults to -1; kind 0 posts the reply to the UI thread, and any other
    // kind passes the nested field-1 code of message 2 to AuthState. Both paths return true.
    int kind = Place.getIntOrDefault(input2, 1, -1);
    WireMessage result = input2.getMessage(2);
    int response = Place.getIntOrDefault(result, 1, -1);
    switch (kind) {
    case 0:
      canvas.runLater(new StateSerializer(this, input2));
      return true;
    default:
      AuthState.handleAuthResult(response, canvas);
      return true;
    }
  }

    public boolean isEnabled() {
        return isVisible();
    }

    public boolean isExclusive() {
        return isFocusable();
    }

    public boolean isPersistent() {
        return isInteractive();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        write(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return read(in);
    }
}
