package unnamed;

/**
 * Builds icon entries for a page of items, then queues the next page.
 */
public final class PageLoadTask implements Measurable, Runnable {
  private int start;
  private LongList source;
  private MapView host;
  private AppContext listener;
  private PageLoadTask parent;
  public final int getOrder() {
    return 48;
  }
  public final boolean isReady() {
    return true;
  }

  public RowBase headerView;
  public RowBase leftView;
  public RowBase rightView;

  public RowBase footerView;
  public DecoratedLine topBar;
  public DecoratedLine middleBar;

  public DecoratedLine bottomBar;
  public RowBase hintA;
  public RowBase hintB;
  public RowBase hintC;
  public RowBase hintD;

  private Callback buffer;

  public final void run() {
    int valueCount = buffer.getCount(3);
    int spn = 3;
    if (!Display2.touchMode) {
      spn = 2;
    }

    for (int idx = 0; idx < valueCount;) {
      // Key only present in touch mode
      int keyIndex = -1;

      if (Display2.touchMode) {
        keyIndex = idx++;
      }

      IconEntry icon = IconEntry.fromRecord(parent.source.get(parent.start + idx/spn),
         Display2.touchMode ? buffer.getItem(3, keyIndex) : null,
         buffer.getItem(3, idx++),
         buffer.getItem(3, idx++));

      if ((!Display2.touchMode || icon.getIcon() != null) && icon.icon!=null && icon.selectedIcon!= null) {
        parent.host.addEntry(icon);
      }
    }

    if (parent.start + 5 < parent.source.size) {
      Config.getInstance().post(new PageLoadTask(getStart(parent) + 5,
         getSource(parent),
         getHost(parent),
         getListener(parent),
         null));
    }
  }

  public static MapView getHost(PageLoadTask task) {
    return task.host;
  }

  public static int getStart(PageLoadTask task) {
    return task.start;
  }

  public static LongList getSource(PageLoadTask task) {
    return task.source;
  }

  public static AppContext getListener(PageLoadTask task) {
    return task.listener;
  }

  public PageLoadTask(int start, LongList source, MapView host, AppContext listener, PageLoadTask previous) {
    this(start, source, host, listener);
  }

  private PageLoadTask() {
  }

  public PageLoadTask(TitledFrame v) {
    this();
  }

  public PageLoadTask(LongList vec, MapView host, AppContext listener) {
    this(0, vec, host, listener);
  }

  private PageLoadTask(int start, LongList source, MapView host, AppContext listener) {
    this.start = start;
    this.source = source;
    this.host = host;
    this.listener = listener;
  }
}
