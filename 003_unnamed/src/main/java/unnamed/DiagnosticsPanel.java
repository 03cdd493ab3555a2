package unnamed;

// Screen listing diagnostic values; the live lines are refreshed at most every five seconds.
public final class DiagnosticsPanel extends Screen {

    private final String primaryName, secondaryName; // names shown in the version lines
    private final AppState appState;
    private final CanvasFont labelFont;

    // line items updated on each refresh
    private TextWidget mylLine;
    private TextWidget memoryLine;
    private TextWidget usedHeapLine;
    private TextWidget freeHeapLine;
    private TextWidget itemLimitLine;
    private TextWidget sessionLine;
    private TextWidget coordLine;
    private TextWidget countLine;
    private TextWidget svpLine;
    private TextWidget distLine;
    private TextWidget percentLine;

    private long nextRefresh = 0; // time after which the live lines are refreshed again (~5 s)
    private FramedPanel frame;
    private ScrollPane scroller;
    private boolean firstTick = true;

    @Override
    public final Tag getStyle() {
        return StyleTable.infoTag;
    }

    @Override
    public final Tag getOverlayStyle() {
        return null;
    }

    public DiagnosticsPanel(StateController controller, String primaryName, String secondaryName, AppState appState) {
        super(controller, null);
        this.appState = appState;
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        this.labelFont = LocationReporter.getInstance().getPlatform().createFont(1, false, false, 0, true);
    }

    // release the frame, the scroll pane and some of the line widgets
    @Override
    public final void onHide() {
        frame = null;
        scroller = null;
        itemLimitLine = null;
        freeHeapLine = null;
        usedHeapLine = null;
        memoryLine = null;
        percentLine = null;
        countLine = null;
    }

    // adds a vertical spacer line
    private void addSpacer() {
        addStyledLine("   ", labelFont);
    }

    // adds a line with the default font
    private TextWidget addLine(String s) {
        return addStyledLine(s, labelFont);
    }

    // creates a text widget with the given font and adds it to the scrollable area
    private TextWidget addStyledLine(String s, CanvasFont font) {
        // The width is taken from the scroll pane so that wrapText wraps at its content width.
        TextWidget widget = new TextWidget(4, 0, scroller.getContentWidth(), font, s);
        widget.color = -16777216; // black text
        widget.clampWidth = true;
        scroller.addChild(widget);
        return widget;
    }

    @Override
    public final int handleKey(KeyPress key) {
        // let the scroll pane handle the key first
        int scrollResult = scroller.handleEvent(key);
        if (!firstTick) {
            // After the first key, only codes 7 and 8 give 2. The first key gives 2 unless the
            // scroll pane returned -2, and it clears firstTick either way.
            if (key.keyCode == 7 || key.keyCode == 8) {
                return 2;
            }
        } else {
            firstTick = false;
            if (scrollResult != -2) {
                return 2;
            }
        }
        return 3;
    }

    @Override
    public final void onShow() {
        buildLayout();
        nextRefresh = 0; // the new layout holds placeholders only
        // record whether a key has been handled yet
        String s;
        // firstTick is cleared only in handleKey, so "i" means no key has been handled since
        // construction.
        if (firstTick) {
            s = "i";
        } else {
            s = "a";
        }
        EventLogger.logEvent((short) 8, s);
    }

    @Override
    public final void relayout() {
        if (active) {
            buildLayout();
            // buildLayout has just replaced every line with placeholders, so the values must be
            // written again on the next paint.
            nextRefresh = 0; // force an immediate live info refresh
        }
    }

    @Override
    public final int onEvent(InputEvent event) {
        // -2 from findOptionAt gives 3, and any other result gives 4.
        if (frame.findOptionAt(event) == -2) {
            return 3;
        }
        return 4;
    }

    @Override
    public final boolean tick(boolean force) {
        // repaint if the frame needs it or if the refresh time has passed
        if (!recordElapsed(frame) && nextRefresh >= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    @Override
    public final void paint(GraphicsCanvas canvas) {
        // The first paint after buildLayout always takes this branch, because nextRefresh starts
        // at 0 and relayout resets it to 0, so the placeholder text is never left on screen.
        if (nextRefresh < System.currentTimeMillis()) {
            // refresh all live diagnostic values

            Runtime.getRuntime();
            AppState state = AppState.getInstance();
            int usedTiles = UiHelper.pixelsToTiles(UiHelper.getFreeMemory());
            int totalTiles = UiHelper.pixelsToTiles(UiHelper.getTotalMemory());
            memoryLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(126), String.valueOf(usedTiles), String.valueOf(totalTiles)));

            FixedVector vector = FixedVector.getCurrent();
            // Each heap line adds the vector's bytes and the app state's bytes before converting
            // them with pixelsToTiles.
            usedHeapLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(525), String.valueOf(UiHelper.pixelsToTiles(vector.usedBytes + state.usedBytes))));
            freeHeapLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(524), String.valueOf(UiHelper.pixelsToTiles(vector.freeBytes + state.freeBytes))));

            itemLimitLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(380), String.valueOf(UiHelper.pixelsToTiles(appState.getItemLimit()))));

            // share of hits in percent
            int hits = vector.hits;
            int misses = vector.misses;
            int i;
            if (hits != 0) {
                // This is guarded on hits alone: with no hits the share is 0, and the divisor is
                // never zero. For example, 3 hits and 1 miss gives 300 / 4 = 75.
                i = hits * 100 / (hits + misses);
            } else {
                i = 0;
            }

            countLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(121), String.valueOf(UiHelper.pixelsToTiles(appState.getObjectCount()))));
            percentLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(122), String.valueOf(i)));

            sessionLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(300), appState.getSession().toString()));
            coordLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(301), Coordinate.formatCoordinates(appState.getCoordX(), appState.getCoordY())));
            // The map state has a route only while one is shown; without one its length is 0.
            Route route = appState.getRoute();
            distLine.setText(StringUtil.formatMessage(LocationReporter.getLocaleString(303), String.valueOf(route != null ? route.getLength() : 0)));

            ResourceKey resource = ResourceKey.getCurrent();
            // The resource may be null or invalid; either case shows "N/A" in place of the four
            // fields.
            if (resource != null && resource.hasVersion()) {
                mylLine.setText(new StringBuffer().append("myl: ").append(resource.revision).append(":").append(resource.version).append(":").append(resource.width).append(":").append(resource.height).toString());
            } else {
                mylLine.setText("myl: N/A");
            }

            svpLine.setText(new StringBuffer().append("svp: ").append(TimingStats.getInstance().describe()).toString());

            // The time is read again after the lines are set, so the 5000 ms count starts after
            // this refresh.
            nextRefresh = System.currentTimeMillis() + 5000; // refresh every ~5 s

            // report the two memory values
            EventLogger.appendEvent((short) 22, "fm", new StringBuffer().append("").append(usedTiles).toString());
            // "fm" above carries the value converted from getFreeMemory, and "tm" the one from
            // getTotalMemory. They are the same two numbers shown in memoryLine.
            EventLogger.appendEvent((short) 22, "tm", new StringBuffer().append("").append(totalTiles).toString());
        }

        frame.draw(canvas, 0, 0);
    }

    // builds all diagnostic lines from scratch
    private void buildLayout() {
        CanvasFont headerFont = LocationReporter.getInstance().getPlatform().createFont(3, false, false, 0, true); // font for the header line
        frame = uiHelper.createLayout(false, true);
        // This must come before any addLine call, since addStyledLine adds its widgets to this
        // scroll pane.
        scroller = (ScrollPane) frame.getContent();

        addStyledLine(LocationReporter.getLocaleString(453), headerFont);
        addStyledLine(BuildInfo.COPYRIGHT, labelFont);

        FixedVector store = FixedVector.getActive();
        if (store.isAvailable()) {
            addSpacer();
            GameImage image = store.getImage();
            String s;
            if (image == null) {
                s = store.getName(); // fall back to the text name if there is no image
            } else {
                s = null;
            }
            String format = BuildInfo.providerFormat; // label format
            // This covers both an image being present and getName returning null, so the label is
            // always formatted with a non-null argument.
            if (s == null) {
                s = "";
            }
            String label = StringUtil.formatMessage(format, s);
            if (image != null) {
                // text label followed by the image in one box
                BoxLayoutPanel box = new BoxLayoutPanel(true);
                box.clampWidth = true;
                TextWidget labelWidget = new TextWidget(4, 0, labelFont, label);
                labelWidget.color = -16777216;
                labelWidget.clampWidth = true;
                box.addChild(labelWidget);
                box.addChild(new SpriteComponent(0, 0, image));
                scroller.addChild(box);
            } else {
                addLine(label);
            }
        }

        // version and locale lines
        addSpacer();
        addLine(StringUtil.formatMessage(LocationReporter.getLocaleString(576), new String[]{secondaryName, "3037", LocationReporter.getDistributionChannel()}));
        addLine(StringUtil.formatMessage(LocationReporter.getLocaleString(365), primaryName));
        addLine(StringUtil.formatMessage(LocationReporter.getLocaleString(296), LocationReporter.getLocale()));
        // Trial builds get one extra fixed line.
        if (LocationReporter.isTrialBuild()) {
            addLine("China");
        }

        addSpacer();

        // placeholder lines, filled in by paint
        usedHeapLine = addLine("XXXXXXXXXXXXXXX");
        freeHeapLine = addLine("XXXXXXXXXXXXXXX");

        addSpacer();

        memoryLine = addLine("XXXXXXXXXXXXXXX");
        itemLimitLine = addLine("XXXXXXXXXXXXXXX");
        countLine = addLine("XXXXXXXXXXXXXXX");
        percentLine = addLine("XXXXXXXXXXXXXXX");

        addSpacer();

        sessionLine = addLine("XXXXXXXXXXXXXXX");
        coordLine = addLine("XXXXXXXXXXXXXXX");
        distLine = addLine("XXXXXXXXXXXXXXX");
        mylLine = addLine("XXXXXXXXXXXXXXX");
        svpLine = addLine("XXXXXXXXXXXXXXX");
    }
}
