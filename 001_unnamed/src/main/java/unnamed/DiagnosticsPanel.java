/*
 * Shows a scrollable diagnostics screen: a heading, the legal notice, the signed-in session,
 * application and locale details, and then live figures on tile storage, memory, cache hits and
 * the map view. buildLines runs from onShow, and from onRefresh while the panel is active. It
 * creates a new choice group and fills its scroll pane with rows, keeping the rows that change as
 * fields. render rewrites those rows at most once every five seconds, driven by nextRefresh;
 * update checks the same deadline so that a repaint is requested when the period ends. Keys go to
 * the scroll pane and pointer events to the choice group.
 */
package unnamed;

public final class DiagnosticsPanel extends UiComponent {

  private final String appVersion;
  private final String appId;
  private final MapTileManager mapTileManager;
  /**
   * Body font, created once per panel and used by every row except the heading, which buildLines
   * draws with its own renderer.
   */
  private final FontRenderer font = LocationReporter.getInstance().getFontFactory().createFontRenderer(1, false, false, 0, true);
  private TextLabel locationLabel;
  private TextLabel memoryLabel;
  private TextLabel freeLabel;
  private TextLabel totalLabel;
  private TextLabel loadedLabel;
  private TextLabel centerLabel;
  private TextLabel spanLabel;
  private TextLabel levelLabel;
  private TextLabel stateLabel;
  private TextLabel delegateLabel;
  private TextLabel percentLabel;
  /**
   * Time in milliseconds after which render refreshes the live rows; 0 makes the next render
   * refresh at once, which is how rows built by buildLines get their figures on the first paint.
   */
  private long nextRefresh = 0;
  private ChoiceGroup choiceGroup;
  private ScrollPane scrollPane;
  /**
   * True until the first key has been handled; onShow logs "i" while it holds and "a" afterwards.
   */
  private boolean focusPending = true;

  public final Mode getHoverCursor() {
    return ConfigKeys.hoverCursor;
  }

  public final Mode getCursor() {
    return null;
  }

  public DiagnosticsPanel(final ScreenManager uiHelper, final String appVersion, final String appId, MapTileManager mapTileManager) {
    super(uiHelper, null);
    this.mapTileManager = mapTileManager;
    this.appVersion = appVersion;
    this.appId = appId;
  }

  /**
   * Drops the layout and several row references, so buildLines has to run again through onShow
   * before render or the event handlers are used.
   */
  public final void onHide() {
    this.choiceGroup = null;
    this.scrollPane = null;
    this.loadedLabel = null;
    this.freeLabel = null;
    this.totalLabel = null;
    this.memoryLabel = null;
    this.percentLabel = null;
    this.delegateLabel = null;
  }

  private void addSpacer() {
    addLineWithFont("   ", this.font);
  }

  private TextLabel addLine(String text) {
    return addLineWithFont(text, this.font);
  }

  /**
   * Each row sits at x offset 4, spans the pane's item width and may wrap to any number of lines;
   * scrollPane must already be set by buildLines.
   */
  private TextLabel addLineWithFont(String text, FontRenderer font) {
    TextLabel label = new TextLabel(4, 0, this.scrollPane.getItemWidth(), font, text);
    label.color = -16777216;
    label.setMaxLines(Integer.MAX_VALUE);
    this.scrollPane.add(label);
    return label;
  }

  /**
   * The scroll pane sees every key, but its result matters only for the first one, which returns 2
   * unless the pane reported -2. After that, codes 7 and 8 return 2 and all other keys return 3.
   */
  public final int handleEvent(KeyPress keyPress) {
    int result = this.scrollPane.findKeyHit(keyPress);
    if (!this.focusPending) {
      if (keyPress.targetCode == 7 || keyPress.targetCode == 8) {
        return 2;
      }
    } else {
      this.focusPending = false;
      if (result != -2) {
        return 2;
      }
    }
    return 3;
  }

  public final void onShow() {
    buildLines();
    this.nextRefresh = 0;
    // Event 8 records whether any key had been handled before this showing.
    EventLogger.logEventWithText((short) 8, this.focusPending ? "i" : "a");
  }

  public final void onRefresh() {
    if (this.active) {
      buildLines();
      this.nextRefresh = 0;
    }
  }

  public final int pollEvent(PointerEvent event) {
    return this.choiceGroup.handleMouse(event) == -2 ? 3 : 4;
  }

  /**
   * True when updateModel reports a change in the choice group or the refresh deadline has passed,
   * so while update is polled the panel repaints at least every five seconds.
   */
  public final boolean update(boolean flag) {
    return updateModel(this.choiceGroup) || this.nextRefresh < System.currentTimeMillis();
  }

  public final void render(GraphicsContext g) {
    // The live rows are refreshed only after the deadline; otherwise only the choice group is
    // drawn.
    if (this.nextRefresh < System.currentTimeMillis()) {
      Runtime.getRuntime();
      MapTileManager instance = MapTileManager.getInstance();
      // Both memory figures pass through UIHelper.toTileCoordinate, and the converted values are
      // what is shown and logged.
      int freeMemory = UIHelper.toTileCoordinate(UIHelper.getFreeMemory());
      int totalMemory = UIHelper.toTileCoordinate(UIHelper.getTotalMemory());
      this.memoryLabel.setText(TextUtil.formatTwoArgs(LocationReporter.getStringById(126), String.valueOf(freeMemory), String.valueOf(totalMemory)));

      AuthManager stats = AuthManager.getStats();
      // Each figure adds the tile manager's own count to the stats total before conversion.
      this.freeLabel.setText(TextUtil.formatOneArg(LocationReporter.getStringById(525), String.valueOf(UIHelper.toTileCoordinate(stats.cachedTiles + instance.lastProgress))));
      this.totalLabel.setText(TextUtil.formatOneArg(LocationReporter.getStringById(524), String.valueOf(UIHelper.toTileCoordinate(stats.cachedBytes + instance.viewWidth))));
      this.loadedLabel.setText(TextUtil.formatOneArg(LocationReporter.getStringById(380), String.valueOf(UIHelper.toTileCoordinate(this.mapTileManager.getChildLoadedCount()))));

      int hits = stats.hits;
      int misses = stats.misses;
      int percent = 0;
      // Hit rate in whole percent, truncated: 30 hits and 10 misses give 3000 / 40 = 75. With no
      // hits the rate stays 0, which also avoids dividing by zero when both counts are 0.
      if (hits != 0) {
        percent = (hits * 100) / (hits + misses);
      }
      this.delegateLabel.setText(TextUtil.formatOneArg(LocationReporter.getStringById(121), String.valueOf(UIHelper.toTileCoordinate(this.mapTileManager.getDelegateTotal()))));
      this.percentLabel.setText(TextUtil.formatOneArg(LocationReporter.getStringById(122), String.valueOf(percent)));
      this.centerLabel.setText(TextUtil.formatOneArg(LocationReporter.getStringById(300), this.mapTileManager.getCenter().toString()));
      this.spanLabel.setText(TextUtil.formatOneArg(LocationReporter.getStringById(301), Coordinate.format(this.mapTileManager.getSpanX(), this.mapTileManager.getSpanY())));
      this.levelLabel.setText(TextUtil.formatOneArg(LocationReporter.getStringById(303), String.valueOf(this.mapTileManager.getLevel().level)));

      WorldKey myl = WorldKey.getCurrent();
      // Shows rank, score, minor and major id joined by colons, or N/A when there is no valid
      // current key.
      if (myl != null && myl.isValid()) {
        this.locationLabel.setText(new StringBuffer("myl: ").append(myl.rank).append(":").append(myl.score).append(":").append(myl.minorId).append(":").append(myl.majorId).toString());
      } else {
        this.locationLabel.setText("myl: N/A");
      }

      this.stateLabel.setText(new StringBuffer("svp: ").append(NestingTracker.getInstance().getStatusString()).toString());

      // The next refresh is due five seconds from now.
      this.nextRefresh = System.currentTimeMillis() + 5000;

      // The free and total memory figures, as shown, are also recorded as event 22 under fm and
      // tm.
      EventLogger.recordEvent((short) 22, "fm", new StringBuffer().append(freeMemory).toString());
      EventLogger.recordEvent((short) 22, "tm", new StringBuffer().append(totalMemory).toString());
    }

    this.choiceGroup.render(g, 0, 0);
  }

  /**
   * Rebuilds the whole panel: a new choice group whose first element is the scroll pane that every
   * add call writes to, so the pane must be taken before any row is added. Rows are added in
   * display order, and the live-row fields point at labels that render fills in later.
   */
  private void buildLines() {
    FontRenderer headingFont = LocationReporter.getInstance().getFontFactory().createFontRenderer(3, false, false, 0, true);

    this.choiceGroup = this.helper.createLayout(false, true);
    this.scrollPane = (ScrollPane) this.choiceGroup.getFirstElement();

    addLineWithFont(LocationReporter.getStringById(453), headingFont);
    addLineWithFont(Legal.COPYRIGHT_NOTICE, this.font);

    AuthManager session = AuthManager.getSession();
    // With an avatar, the text gets an empty name and is laid out beside the avatar in a
    // stretching flow; without one, the display name goes into a plain row.
    if (session.isLoggedIn()) {
      addSpacer();
      ImageWrapper avatar = session.getAvatar();
      String username = avatar == null ? session.getDisplayName() : null;
      String text = TextUtil.formatOneArg(Legal.legalFormat, username != null ? username : "");
      if (avatar != null) {
        FlowLayout flow = new FlowLayout(true);
        flow.stretchChildren = true;
        TextLabel sessionLabel = new TextLabel(4, 0, this.font, text);
        sessionLabel.color = -16777216;
        sessionLabel.setMaxLines(Integer.MAX_VALUE);
        flow.add(sessionLabel);
        flow.add(new ModelWidget(0, 0, avatar));
        this.scrollPane.add(flow);
      } else {
        addLine(text);
      }
    }

    addSpacer();
    // Formats string 576 with the app id, a fixed value and the distribution channel.
    addLine(TextUtil.formatMessage(LocationReporter.getStringById(576), new String[] { this.appId, "3037", LocationReporter.getDistributionChannel() }));
    addLine(TextUtil.formatOneArg(LocationReporter.getStringById(365), this.appVersion));
    addLine(TextUtil.formatOneArg(LocationReporter.getStringById(296), LocationReporter.getLocale()));
    if (LocationReporter.isEnabledByDefault()) {
      addLine("China");
    }

    addSpacer();
    // Text set here is replaced by the first render, since nextRefresh is 0 after each build.
    this.freeLabel = addLine("XXXXXXXXXXXXXXX");
    this.totalLabel = addLine("XXXXXXXXXXXXXXX");

    addSpacer();
    this.memoryLabel = addLine("XXXXXXXXXXXXXXX");
    this.loadedLabel = addLine("XXXXXXXXXXXXXXX");
    this.delegateLabel = addLine("XXXXXXXXXXXXXXX");
    this.percentLabel = addLine("XXXXXXXXXXXXXXX");

    addSpacer();
    this.centerLabel = addLine("XXXXXXXXXXXXXXX");
    this.spanLabel = addLine("XXXXXXXXXXXXXXX");
    this.levelLabel = addLine("XXXXXXXXXXXXXXX");
    this.locationLabel = addLine("XXXXXXXXXXXXXXX");
    this.stateLabel = addLine("XXXXXXXXXXXXXXX");
  }

}
