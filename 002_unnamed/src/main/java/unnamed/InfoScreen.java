package unnamed;

public final class InfoScreen extends BaseScreen {
    private final String name;
    private final String version;
    /**
     * Source of the map figures: tile counts, view size, centre, span and scale.
     */
    private final TileMapController config;
    private final TextPainter labelFont;
    private WrappedText cellLabel;
    private WrappedText memoryLabel;
    private WrappedText loadedTilesLabel;
    private WrappedText tileCountLabel;
    private WrappedText usedMemoryLabel;
    private WrappedText centerLabel;
    private WrappedText spanLabel;
    private WrappedText zoomLabel;
    private WrappedText streetViewLabel;
    private WrappedText viewSizeLabel;
    private WrappedText loadedPercentLabel;
    /**
     * Time after which update may run again; 0 makes the next call run at once.
     */
    private long lastUpdateTime = 0L;
    private MarkerFrame innerView;
    private MenuList container;
    /**
     * True until handleEvent has seen its first key; onActivate also logs from it.
     */
    private boolean firstKeyPending = true;

    public final MenuCommand getBackCommand() {
        return ServiceTable.dnsSpec;
    }

    public final MenuCommand getActionCommand() {
        return null;
    }

    public final MarkerFrame frame() {
        return this.innerView;
    }

    public InfoScreen(TaskDispatcher ui, String name, String version, TileMapController config) {
        super(ui, (MenuCanvas) null);
        this.config = config;
        this.name = name;
        this.version = version;
        // Every label in the panel uses this font.
        this.labelFont = AppConfig.getInstance().getFontFactory().createFont(1, false, false, 0, true);
    }

    /**
     * Drops the panel and several labels; buildContent creates them all anew on the next
     * activation.
     */
    public final void onDeactivate() {
        this.innerView = null;
        this.container = null;
        this.viewSizeLabel = this.usedMemoryLabel = this.tileCountLabel = this.loadedTilesLabel = this.memoryLabel = this.loadedPercentLabel
                = this.viewSizeLabel = null;
    }

    private void addSeparator() {
        // A three-space label serves as a blank gap between groups.
        this.addStyledLabel("   ", this.labelFont);
    }

    private WrappedText addLabel(String text) {
        return this.addStyledLabel(text, this.labelFont);
    }

    private WrappedText addStyledLabel(String text, TextPainter font) {
        // Each label starts at x 4, takes the container's view height as an argument and is marked
        // hovered.
        WrappedText label = new WrappedText(4, 0, this.container.getViewHeight(), font, text);
        label.color = -16777216;
        label.hovered = true;
        this.container.addChild(label);
        return label;
    }

    public final int handleEvent(KeyPress event) {
        // The panel handles the key first in every case, even when its result is not used.
        int result = this.container.findFirst(event);
        if (!this.firstKeyPending) {
            // After the first key, codes 7 and 8 return 2 and all others 3.
            return event.code != 7 && event.code != 8 ? 3 : 2;
        } else {
            this.firstKeyPending = false;
            // For the first key, 3 means the panel handled it (-2), otherwise 2.
            return result != -2 ? 2 : 3;
        }
    }

    public final void onActivate() {
        this.buildContent();
        // Logs event 8 with "i" before any key has been handled and "a" after.
        EventLog.logEventWithText((short) 8, this.firstKeyPending ? "i" : "a");
    }

    public final void onRefresh() {
        // Runs only while active; clearing lastUpdateTime makes the next update write the figures
        // at once.
        if (this.active) {
            this.buildContent();
            this.lastUpdateTime = 0L;
        }

    }

    public final int handleKey(InputEvent event) {
        // A hit handled by the inner view (-2) gives 3, anything else 4.
        return this.innerView.hitTest(event) == -2 ? 3 : 4;
    }

    public final boolean canLeave(boolean forward) {
        // Leaving is allowed when recordFrame accepts the view, or when lastUpdateTime is earlier
        // than now: then the figures are written into the labels.
        return this.recordFrame(this.innerView) | this.update();
    }

    /**
     * Once lastUpdateTime has passed, writes the figures into the labels kept for them (the map
     * view's tiles, memory, the view's centre, span and zoom level, the cell of my location and
     * the Street View session) and sets the next update 5 s ahead; true when it wrote them.
     */
    private boolean update() {
        if (this.lastUpdateTime >= System.currentTimeMillis()) {
            return false;
        }
        Runtime runtime = Runtime.getRuntime();
        // Shifting right by 10 gives kibibytes: 2,097,152 bytes becomes 2048.
        int freeMemory = (int) (runtime.freeMemory() >> 10);
        int totalMemory = (int) (runtime.totalMemory() >> 10);
        int loaded = this.config.loadedTiles;
        int tiles = this.config.tiles.length;
        this.loadedTilesLabel.setText(TextUtil.format(AppConfig.getString(525), String.valueOf(loaded)));
        this.tileCountLabel.setText(TextUtil.format(AppConfig.getString(524), String.valueOf(tiles)));
        this.memoryLabel.setText(TextUtil.format(AppConfig.getString(126), String.valueOf(freeMemory), String.valueOf(totalMemory)));
        this.usedMemoryLabel.setText(TextUtil.format(AppConfig.getString(380), String.valueOf(totalMemory - freeMemory)));
        this.viewSizeLabel.setText(TextUtil.format(AppConfig.getString(121), this.config.viewWidth() + "x" + this.config.viewHeight()));
        // Integer percentage guarded against zero tiles: 30 of 40 gives 75.
        this.loadedPercentLabel.setText(TextUtil.format(AppConfig.getString(122), String.valueOf(tiles == 0 ? 0 : loaded * 100 / tiles)));
        this.centerLabel.setText(TextUtil.format(AppConfig.getString(300), this.config.currentCenter().toString()));
        this.spanLabel.setText(TextUtil.format(AppConfig.getString(301), new Item(this.config.currentZoom(), this.config.currentTileCount()).toString()));
        this.zoomLabel.setText(TextUtil.format(AppConfig.getString(303), String.valueOf(this.config.currentScale().level)));
        // My location's cell: country and network code, area and cell id.
        CellInfo cell = CellInfo.getCurrent();
        this.cellLabel.setText(cell.isValid() ? new StringBuffer("myl: ").append(cell.mcc).append(":").append(cell.mnc).append(":").append(cell.lac).append(":").append(cell.cellId).toString() : "myl: N/A");
        SessionLog streetView = SessionLog.get();
        // Each session state becomes a short token: a non-empty, shallow, not closing, not failed
        // session reads "svp: 1,F,nD,C".
        this.streetViewLabel.setText(new StringBuffer("svp: ").append(streetView.isEmpty() ? "0," : "1,").append(streetView.isShallow() ? "F," : "nF,").append(streetView.closing ? "D," : "nD,").append(streetView.failed ? "nC" : "C").toString());
        this.lastUpdateTime = System.currentTimeMillis() + 5000L;
        EventLog.appendEvent((short) 22, "fm", String.valueOf(freeMemory));
        EventLog.appendEvent((short) 22, "tm", String.valueOf(totalMemory));
        return true;
    }

    private void buildContent() {
        // The heading gets its own font; all other lines use labelFont.
        TextPainter titleFont = AppConfig.getInstance().getFontFactory().createFont(3, false, false, 0, true);
        // A new panel is made on each call, so the labels are recreated and reattached every time.
        this.innerView = this.ui.createPanel(false, true);
        this.container = (MenuList) this.innerView.getContent();
        this.addStyledLabel(AppConfig.getString(453), titleFont);
        this.addStyledLabel(Constants.COPYRIGHT, this.labelFont);
        EmptyTile tile = EmptyTile.getInstance();
        if (tile.isAvailable()) {
            this.addSeparator();
            ImageWrapper image = tile.getImage();
            // The tile's title is used only when it has no image; with an image the text gets an
            // empty title and the image sits beside it in one row.
            String title = image == null ? tile.getTitle() : null;
            String text = TextUtil.format(Constants.TITLE, title == null ? "" : title);
            if (image != null) {
                FlowLayout flow = new FlowLayout(true);
                flow.alignChildren = true;
                WrappedText label = new WrappedText(4, 0, this.labelFont, text);
                label.color = -16777216;
                label.hovered = true;
                flow.addChild(label);
                flow.addChild(new ImageBox(0, 0, image));
                this.container.addChild(flow);
            } else {
                this.addLabel(text);
            }
        }

        this.addSeparator();
        // Version, the fixed "3037" and the build number fill one line.
        this.addLabel(TextUtil.format(AppConfig.getString(576), new String[]{this.version, "3037", AppConfig.getBuildNumber()}));
        this.addLabel(TextUtil.format(AppConfig.getString(365), this.name));
        this.addLabel(TextUtil.format(AppConfig.getString(296), AppConfig.getPlatformName()));
        if (AppConfig.isChinaRegion()) {
            this.addLabel("China");
        }

        this.addSeparator();
        // Filler text only; update overwrites these labels once lastUpdateTime has passed.
        this.loadedTilesLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.tileCountLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.addSeparator();
        this.memoryLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.usedMemoryLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.viewSizeLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.loadedPercentLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.addSeparator();
        this.centerLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.spanLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.zoomLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.cellLabel = this.addLabel("XXXXXXXXXXXXXXX");
        this.streetViewLabel = this.addLabel("XXXXXXXXXXXXXXX");
    }
}
