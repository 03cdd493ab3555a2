package unnamed;

/**
 * Passes a callback on to a directions task when run.
 */
public final class CallbackTask implements ServerRequest, Runnable {
  private CallbackTask next;
  public final void run() {
    next.dispatcher.updateMap(request);
  }
  private DataRecord request;
  private MenuCanvas context;
  private MapScreen dispatcher;
  public final boolean isReady() {
    return true;
  }
  public final int getOrder() {
    return 58;
  }
  /** The list load (type 58) asks for the whole list: an empty request record. */
  public final void write(java.io.DataOutput out) throws java.io.IOException {
    byte[] bytes = new DataRecord(null).toByteArray();
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  /** The list record goes to the map screen on the UI thread. */
  public final void read(java.io.DataInput in) throws java.io.IOException {
    this.request = Checker.readBag(null, in);
    this.next = this;
    this.context.runLater(this);
  }

  public CallbackTask(MenuCanvas c, MapScreen ui) {
    context = c;
    dispatcher = ui;
  }
}
