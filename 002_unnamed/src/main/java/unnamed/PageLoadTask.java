package unnamed;

/**
 * Builds icon entries for a page of items, then queues the next page.
 */
public final class PageLoadTask implements Measurable, Runnable {
  private int start;
  private LongList source;
  private LocationHistoryScreen host;
  private MenuCanvas listener;
  private PageLoadTask parent;
  public final int getOrder() {
    return 48;
  }
  public final boolean isReady() {
    return true;
  }

  public WrappedLabel headerView;
  public WrappedLabel leftView;
  public WrappedLabel rightView;

  public WrappedLabel footerView;
  public DecoratedLine topBar;
  public DecoratedLine middleBar;

  public DecoratedLine bottomBar;
  public WrappedLabel hintA;
  public WrappedLabel hintB;
  public WrappedLabel hintC;
  public WrappedLabel hintD;

  private DataRecord buffer;

  public final void run() {
    int valueCount = buffer.getCount(3);
    int spn = 3;
    if (!PageFactory.highDensity) {
      spn = 2;
    }

    for (int idx = 0; idx < valueCount;) {
      // Key only present in touch mode
      int keyIndex = -1;

      if (PageFactory.highDensity) {
        keyIndex = idx++;
      }

      IconEntry icon = IconEntry.fromRecord(parent.source.get(parent.start + idx/spn),
         PageFactory.highDensity ? buffer.getBytesAt(3, keyIndex) : null,
         buffer.getBytesAt(3, idx++),
         buffer.getBytesAt(3, idx++));

      if ((!PageFactory.highDensity || icon.getIcon() != null) && icon.icon!=null && icon.selectedIcon!= null) {
        parent.host.addMarker(icon);
      }
    }

    if (parent.start + 5 < parent.source.size) {
      TileMapController.getInstance().enqueue(new PageLoadTask(getStart(parent) + 5,
         getSource(parent),
         getHost(parent),
         getListener(parent),
         null));
    }
  }

  public static LocationHistoryScreen getHost(PageLoadTask task) {
    return task.host;
  }

  public static int getStart(PageLoadTask task) {
    return task.start;
  }

  public static LongList getSource(PageLoadTask task) {
    return task.source;
  }

  /** The icon request (type 48): up to 5 friend ids from start, and whether the screen is touch. */
  public final void write(java.io.DataOutput out) throws java.io.IOException {
    int count = Math.min(5, this.source.size - this.start);
    out.writeInt(count);
    for (int i = 0; i < count; i++) {
      out.writeLong(this.source.get(this.start + i));
    }
    out.writeBoolean(PageFactory.highDensity);
  }

  /** The icons (field 3) are turned into entries on the UI thread. */
  public final void read(java.io.DataInput in) throws java.io.IOException {
    this.buffer = Checker.readBag(null, in);
    this.parent = this;
    this.listener.runLater(this);
  }

  public static MenuCanvas getListener(PageLoadTask task) {
    return task.listener;
  }

  public PageLoadTask(int start, LongList source, LocationHistoryScreen host, MenuCanvas listener, PageLoadTask previous) {
    this(start, source, host, listener);
  }

  private PageLoadTask() {
  }

  public PageLoadTask(TitledFrame v) {
    this();
  }

  public PageLoadTask(LongList vec, LocationHistoryScreen host, MenuCanvas listener) {
    this(0, vec, host, listener);
  }

  private PageLoadTask(int start, LongList source, LocationHistoryScreen host, MenuCanvas listener) {
    this.start = start;
    this.source = source;
    this.host = host;
    this.listener = listener;
  }
}
