package unnamed;

public class DataLoader implements Measurable, Runnable, Layoutable {
  private App app;

  public Callback callback;

  public boolean isReady() {
    return true;
  }

  public DataLoader(Feature store, App app) {
    this.store = store;
    this.app = app;
  }

public final int measure(Projection projection) {
  return 2;
}

private Feature store;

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
 * Copies the app's current values onto the feature and syncs it unless the
 * owning map's data is already loaded.
 */
public void run() {
  Feature.setToken(store, app.getToken());
  Feature.setVersion(store, app.getVersion());
  Feature.setLastSyncTime(store, System.currentTimeMillis());
  if (!MapView.getData(Feature.getOwnerMap(store)).isLoaded()) {
    store.sync();
  }
}
public int getMaxValue() {
  return 0;
}
public int getOrder() {
  return 43;
}
public DataLoader(boolean isClockwise) {
}
public DataLoader() {
}
}
