package unnamed;

/**
 * Builds icon entries for a page of items, then queues the next page.
 */
public final class PageLoadTask implements ServerRequest, Runnable {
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
         PageFactory.highDensity ? picture(keyIndex) : null,
         picture(idx++),
         picture(idx++));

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

  /**
   * The icon request (type 48): for each of up to 5 friend ids from start, the pictures asked as
   * repeated 1 (1 id, 2 width, 3 height): the large one on high-density screens, then the icon
   * and the selected icon, in the order run reads them back.
   */
  public final void write(java.io.DataOutput out) throws java.io.IOException {
    DataRecord request = new DataRecord(null);
    int count = Math.min(5, this.source.size - this.start);
    for (int i = 0; i < count; i++) {
      for (int size = PageFactory.highDensity ? 2 : 1; size >= 0; size--) {
        DataRecord entry = new DataRecord(null);
        entry.setLong(1, this.source.get(this.start + i));
        entry.setInt(2, PageFactory.getInstance().getIconSize(size));
        entry.setInt(3, PageFactory.getInstance().getIconSize(size));
        request.putRecord(1, entry);
      }
    }
    out.writeInt(request.encodedLength());
    request.writeTo((java.io.OutputStream) out);
  }

  /** The picture (4) of the reply's entry i (3), or null. */
  private byte[] picture(int i) {
    DataRecord entry = buffer.getRecordAt(3, i);
    return entry == null ? null : entry.getBytes(4);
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
