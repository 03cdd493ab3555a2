package unnamed;

public class DataLoader implements ServerRequest, Runnable, LayerSource {
  private AppConfig app;

  public DataRecord callback;

  /** The place this feature stands for, kept in the history once it is loaded. */
  public Waypoint target;

  public boolean isReady() {
    return true;
  }

  public DataLoader(SyncSession store, AppConfig app) {
    this.store = store;
    this.app = app;
  }

public final int measure(ZoomLevel projection) {
  return 2;
}

private SyncSession store;

public int getOffset() {
  return 0;
}
public int getWidth() {
  return 0;
}
public int getMinValue() {
  return 0;
}
public final boolean isFocusable() {
  return true;
}
public final boolean isVisible() {
  return true;
}
public int getHeight() {
  return 0;
}
public Item getResult() {
  return null;
}
/*
 * Copies the app's current location onto the feature (the user's own entry), stamps the sync
 * time and lets the friends screen refresh.
 */
public void run() {
  SyncSession self = store.tracked();
  if (self != null) {
    self.setLastSyncTime(System.currentTimeMillis());
    SyncSession.setAnchor(self, app.getPoint());
  }
  store.flushState();
}
public int getMaxValue() {
  return 0;
}
public int getOrder() {
  return 43;
}

/** Colors of the marker drawn for this feature; -1 leaves that part out. */
protected int fillColor = -1;
protected int borderColor = -1;

public int getFillColor() {
  return fillColor;
}

public int getBorderColor() {
  return borderColor;
}

/** The feature sync (type 43) asks with an empty record. */
public void write(java.io.DataOutput out) throws java.io.IOException {
  byte[] bytes = new DataRecord(null).toByteArray();
  out.writeInt(bytes.length);
  out.write(bytes);
}

/** The reply record is kept for the sync that runs next. */
public void read(java.io.DataInput in) throws java.io.IOException {
  callback = Checker.readBag(null, in);
}
public DataLoader(boolean isClockwise) {
}
public DataLoader() {
}
}
