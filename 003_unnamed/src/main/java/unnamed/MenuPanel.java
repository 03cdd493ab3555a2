/*
 * Shows a map view, or a choice list when started through startWithItems, either centred inside a
 * frame or drawn from the screen origin when flipped, and forwards touch and key input to the
 * current MapTileLoader. One of the three start methods records the mode and its inputs and then
 * calls show. onShow builds the loader for that mode, lays out the frame and soft-key buttons, and
 * starts loading; onHide stops the worker and clears everything the start methods set. paint draws
 * the background, a truncated title and the loader's overlay, then clears needsRepaint, which tick
 * polls together with pending loader work.
 */
package unnamed;

public final class MenuPanel extends Screen implements Action {
    /**
     * Set in onShow and cleared in onHide; it is static and volatile so isRunning can read it
     * without a panel reference.
     */
    private static volatile boolean running;

    /**
     * Top of the title text in flipped mode, where the view starts at the origin: two pixels below
     * the shared vertical margin.
     */
    private static final int baseY = UiHelper.verticalMargin + 2;

    private final CanvasFont font;
    private final int lineHeight;
    private final AppState appState;
    private final Controller controller;
    private final LocationReporter locationReporter;
    private final TimingStats timingStats;

    /**
     * The last touch start or drag point; each drag measures its horizontal movement from here and
     * then replaces it.
     */
    private InputEvent pressEvent;
    /**
     * 0 loads by coordinate, 1 by name and coordinate, 2 shows the entries list; the start methods
     * set it and onShow reads it.
     */
    private int mode;
    private Coordinate source = null;
    private String name = null;
    private NavigationView[] entries;
    private int pendingId;

    private int paintCount;

    /**
     * Title cache: the truncated text and its pixel width are recomputed only when the loaded name
     * or the available width differs from these last values.
     */
    private String lastText;
    private String truncatedText;
    private int textWidth;
    private int lastMaxWidth;

    /**
     * Replaced in onShow and set to null in onHide; execute, onStop and onFocus check it for null
     * because they can run outside that span.
     */
    public MapTileLoader mapLoader;
    public FramedPanel frame;
    public boolean closed;
    public boolean flipped;
    public boolean needsRepaint;
    public int rotation;
    public GameImage background;

    /**
     * The three soft-key buttons exist only when LocationReporter.hasSoftKeys() holds at
     * construction; otherwise all three are null.
     */
    private final OnScreenButton leftButton;
    private final OnScreenButton middleButton;
    private final OnScreenButton rightButton;
    /**
     * Set only by a successful onConnectResult; until then onEvent ignores touches and handleKey
     * skips the map keys.
     */
    public boolean connected;
    public boolean showPins;

    public static boolean isRunning() {
        return running;
    }

    public boolean isCompactMode() {
        // Compact means open and flipped; in this mode every touch counts as inside the view.
        return !closed && flipped;
    }

    private boolean isListMode() {
        return mode == 2;
    }

    private static boolean isDragEvent(KeyPress key) {
        return key.keyCode == 4;
    }

    private static boolean isPressEvent(KeyPress key) {
        return key.keyCode == 3;
    }

    @Override
    public int onEvent(InputEvent event) {
        // A closed panel returns 1 for every event; an open but unconnected one returns 4.
        if (closed) return 1;

        if (connected) {
            int action;
            // Buttons are tested middle, left, right; the first reporting 3 from findOptionAt
            // takes the event, the middle calling startLoad(false), the left startLoad(true), and
            // the right returning 12.
            if (MenuPanel.this.middleButton != null && MenuPanel.this.leftButton != null && MenuPanel.this.rightButton != null) {
                if (MenuPanel.this.middleButton.findOptionAt(event) == 3) {
                    MenuPanel.this.applySetting(false);
                    action = 3;
                } else if (MenuPanel.this.leftButton.findOptionAt(event) == 3) {
                    MenuPanel.this.applySetting(true);
                    action = 3;
                } else if (MenuPanel.this.rightButton.findOptionAt(event) == 3) {
                    action = 12;
                } else {
                    action = 4;
                }
            } else {
                action = 4;
            }

            if (action != 4) {
                return action;
            }

            boolean consumed;
            // Outside compact mode only touches inside the frame count, tested in frame
            // coordinates by subtracting the frame's position.
            if (!MenuPanel.this.isCompactMode()) {
                consumed = MenuPanel.this.frame.containsPoint(event.x - MenuPanel.this.frame.xPos, event.y - MenuPanel.this.frame.yPos);
            } else {
                consumed = true;
            }

            if (consumed) {
                if (event.isStart()) {
                    // A touch start becomes the origin for the next drag.
                    MenuPanel.this.pressEvent = event;
                    return 3;
                }

                if (event.isDrag()) {
                    if (MenuPanel.this.pressEvent != null) {
                        // Converts the horizontal drag into a fraction of the view width where
                        // 16384 is one full width: moving 50 pixels left across a 200-pixel view
                        // gives 50 * 16384 / 200 = 4096, which addPending receives.
                        int deltaX = MenuPanel.this.pressEvent.x - event.x;
                        int width = deltaX * 16384 / (MenuPanel.this.flipped ? MenuPanel.this.mapLoader.viewWidth : MenuPanel.this.mapLoader.viewX);
                        MenuPanel.this.mapLoader.addPending(width);
                    }

                    // Moving the origin to the latest point makes each drag step add only its own
                    // movement.
                    MenuPanel.this.pressEvent = event;
                    return 4;
                }

                if (event.isEnd()) {
                    // Lifting the touch calls startLoad(true) on the loader.
                    MenuPanel.this.applySetting(true);
                    return 3;
                }

                // Only events that are neither start, drag nor end reach here, and they drop the
                // stored origin.
                if (!event.isDrag()) {
                    MenuPanel.this.pressEvent = null;
                }
            }
        }
        return 4;
    }

    @Override
    public int handleKey(KeyPress key) {
        // The login flag is cleared on every key and set again only when the plain-overlay key
        // matches and 14 is returned.
        UiHelper.setLoggedIn(false);
        if (closed) return 1;

        if (key.keyCode == 12) {
            return 9;
        }

        // Key 8 under the normal style returns 1 before anything else; key 6 under the plain
        // overlay style returns 14.
        int matched = 0;
        if (StyleTable.normalTag.equals(getStyle()) && key.keyCode == 8) {
            matched = 1;
        }

        if (matched == 0) {
            if (StyleTable.plainTag.equals(getOverlayStyle()) && key.keyCode == 6) {
                matched = 1;
            }

            if (matched == 0) {
                // After those two checks, auto-repeated keys are ignored, and '#' returns 12, the
                // same code as the right button in onEvent.
                if (key.repeated) {
                    return 4;
                } else if (key.getChar() == '#') {
                    return 12;
                } else {
                    if (connected) {
                        // Key 8 under the flipped style or key 6 under the nested overlay toggles
                        // the loader's flipped state.
                        if (StyleTable.flippedTag.equals(getStyle()) && key.keyCode == 8
                            || StyleTable.nestedTag.equals(getOverlayStyle()) && key.keyCode == 6) {
                            this.mapLoader.setFlipped(!this.mapLoader.flipped);
                            return 3;
                        }

                        // Keys 3 and 4 set zoom direction -1 and 1; getLayer sets it back to 0 for
                        // the same keys.
                        if (isPressEvent(key)) {
                            this.mapLoader.setZoomDirection(-1);
                            return 3;
                        } else if (isDragEvent(key)) {
                            this.mapLoader.setZoomDirection(1);
                            return 3;
                        } else {
                            // Key 1, or '6' while loading, calls startLoad(true); key 2, or '4'
                            // while loading, calls startLoad(false), matching the left and middle
                            // buttons.
                            if (key.keyCode == 1 || this.mapLoader.isLoading() && key.getChar() == '6') {
                                this.applySetting(true);
                                return 3;
                            }

                            if (key.keyCode == 2
                                || this.mapLoader.isLoading() && key.getChar() == '4') {
                                this.applySetting(false);
                                return 3;
                            }
                        }
                    }

                    // Keys left unhandled return 11 in framed mode and 4 when flipped.
                    return !flipped ? 11 : 4;
                }
            } else {
                UiHelper.setLoggedIn(true);
                return 14;
            }
        } else {
            return 1;
        }
    }

    @Override
    public void paint(GraphicsCanvas canvas) {
        // A panel closed by showError or a failed connection hides itself on its next paint
        // instead of drawing.
        if (closed) {
            hide();
        } else {
            ++this.paintCount;

            try {
                UiHelper systemMenu = UiHelper.getInstance();
                int width;
                int height;
                int clipX;
                int clipY;
                int textY;
                // Flipped mode blacks out the whole screen and draws at the origin with the
                // loader's full view size; framed mode centres the buffer inside the frame and
                // draws the pointer and frame first.
                if (this.flipped) {
                    clipY = 0;
                    width = this.mapLoader.viewWidth;
                    height = this.mapLoader.viewHeight;
                    textY = baseY;
                    clipX = 0;
                    canvas.setGraphicsColor(0);
                    canvas.fillRect(0, 0, systemMenu.width, systemMenu.selectedIndex);
                } else {
                    width = this.mapLoader.viewX;
                    height = this.mapLoader.bufferHeight;
                    // Centring example: a 200-wide frame at x 20 holding a 196-wide buffer gives
                    // clipX = 20 + (4 >> 1) = 22.
                    clipX = this.frame.xPos + (this.frame.width - width >> 1);
                    clipY = this.frame.yPos + (this.frame.height - height >> 1);
                    textY = clipY + 1;
                    int centerX = systemMenu.width >> 1;
                    int centerY = systemMenu.selectedIndex >> 1;
                    this.uiHelper.drawGreenPointer(canvas, centerX, centerY, FixedVector.getPointerFrame(this.rotation));
                    this.frame.paintAt(canvas, 0, 0);
                }

                if (this.background != null) {
                    canvas.drawImage(this.background, clipX, clipY);
                }

                // Buttons are drawn only while the loader reports loading, the same state in which
                // handleKey accepts '6' and '4'.
                if (this.mapLoader.isLoading() && LocationReporter.hasSoftKeys()) {
                    this.leftButton.paintAt(canvas, 0, 0);
                    this.middleButton.paintAt(canvas, 0, 0);
                    this.rightButton.paintAt(canvas, 0, 0);
                }

                // The title may use the view width less 2 pixels on each side and starts 2 pixels
                // in from the clip edge.
                int maxTextWidth = width - 4;
                String text = this.mapLoader.getLoadedMapName();
                int textX = clipX + 2;
                if (!StringUtil.isNullOrEmpty(text)) {
                    if (!text.equals(this.lastText) || maxTextWidth != this.lastMaxWidth) {
                        this.truncatedText = HtmlBox.truncate(text, this.font, maxTextWidth, true, "...");
                        this.textWidth = this.font.stringWidth(this.truncatedText);
                        this.lastText = text;
                        this.lastMaxWidth = maxTextWidth;
                    }

                    // Centres the title in the available width, then draws it in black one pixel
                    // down and right and again in white on top, giving a shadow.
                    int x = textX + (maxTextWidth - this.textWidth >> 1);
                    canvas.setFont(this.font);
                    canvas.setGraphicsColor(0);
                    canvas.drawText(this.truncatedText, x + 1, textY + 1);
                    canvas.setGraphicsColor(16777215);
                    canvas.drawText(this.truncatedText, x, textY);
                }

                this.mapLoader.drawOverlay(canvas, clipX, clipY, width, height, this.flipped, this.rotation, this.showPins);

                // While the loader has a pending task, the loading indicator is centred one text
                // line below the title.
                if (this.mapLoader.hasPendingTask()) {
                    int centerX = systemMenu.width / 2;
                    int loadingY = textY + this.lineHeight + 2;
                    int loadingX = centerX - this.uiHelper.getLoadingWidth() / 2;
                    this.uiHelper.drawLoading(canvas, loadingX, loadingY);
                }

                this.locationReporter.setSecondaryName(this.mapLoader.getDescription());
            } finally {
                this.mapLoader.resumeIfStopped();
                this.needsRepaint = false;
            }
        }
    }

    private void layoutComponents() {
        if (!closed) {
            int screenWidth = this.uiHelper.width;
            int screenHeight = this.uiHelper.selectedIndex;
            int top = 0;
            // On portrait or square screens the frame starts below the vertical margin; on
            // landscape it starts at the top.
            if (screenWidth <= screenHeight) {
                top = UiHelper.verticalMargin;
            }

            int maxWidth = screenWidth - UiHelper.horizontalMargin * 2;
            // About half the screen height, less the top offset and 4 pixels, adjusted by
            // getNoValue.
            int height = (screenHeight / 2 - top + UiHelper.getNoValue()) - 4;
            // 16:9 aspect ratio
            int width = height * 1777777 / 1000000;
            // If the 16:9 width exceeds the space between the margins, width is capped and height
            // recomputed: a maxWidth of 300 gives 300 * 1000000 / 1777777 = 168.
            if (width > maxWidth) {
                width = maxWidth;
                height = maxWidth * 1000000 / 1777777;
            }

            // Clearing the low bit rounds width and height down to even numbers, e.g. 301 becomes
            // 300.
            int evenWidth = width & -2;
            this.frame = new FramedPanel((this.uiHelper.width - evenWidth) / 2, top, evenWidth, height & -2, true);
            this.frame.setMark(screenWidth / 2 + UiHelper.getRowGap(), screenHeight / 2 + UiHelper.getNoValue());
            // Gives the loader frame-derived sizes, each less 2, plus the full screen size.
            this.mapLoader.setViewBounds(this.frame.getInnerWidth() - 2, this.frame.getOutlineMode() - 2, screenWidth, screenHeight);
            if (LocationReporter.hasSoftKeys()) {
                // The left button takes the middle x and the middle button the left x, as in the
                // constructor.
                this.leftButton.setBounds(this.getMiddleButtonX(), this.getBottomInset(), this.uiHelper.getItemHeight(), this.uiHelper.getTouchIconSpace());
                this.middleButton.setBounds(this.getLeftButtonX(), this.getBottomInset(), this.uiHelper.getItemHeight(), this.uiHelper.getTouchIconSpace());
                this.rightButton.setBounds(this.getRightButtonX(), this.getBottomInset(), this.uiHelper.getItemHeight(), this.uiHelper.getTouchIconSpace());
            }
        }

    }

    public MenuPanel(StateController stateController, MainCanvas mainCanvas, AppState appState, LocationReporter locationReporter, Controller controller) {
        super(stateController, mainCanvas);
        this.timingStats = TimingStats.getInstance();
        this.appState = appState;
        this.locationReporter = locationReporter;
        this.controller = controller;
        // The title font and its ascent, which spaces the loading indicator below the title, are
        // fixed at construction.
        this.font = LocationReporter.getInstance().getPlatform().createFont(1, false, false, 0, false);
        this.lineHeight = this.font.getAscent();
        LocationReporter.getInstance().getPlatform().createFont(1, false, false, 0, false);
        PersistentStore.addCacheListener(this);
        if (LocationReporter.hasSoftKeys()) {
            this.middleButton = new OnScreenButton(this.getLeftButtonX(), this.getBottomInset(), '\ued35', '\ued36');
            this.leftButton = new OnScreenButton(this.getMiddleButtonX(), this.getBottomInset(), '\ued33', '\ued34');
            this.rightButton = new OnScreenButton(this.getRightButtonX(), this.getBottomInset(), '\ued37', '\ued38');
        } else {
            this.rightButton = null;
            this.leftButton = null;
            this.middleButton = null;
        }

    }

    @Override
    public void onShow() {
        // connected stays false until onConnectResult succeeds, so input is ignored during the
        // initial load.
        running = true;
        this.timingStats.reset();
        UiHelper.clearSession();
        this.needsRepaint = false;
        this.connected = false;
        this.closed = false;
        // List mode needs a ChoiceWidget so setEntries can be called on it below; the other modes
        // use a plain MapTileLoader.
        if (this.isListMode()) {
            this.mapLoader = new ChoiceWidget(this, 130);
        } else {
            this.mapLoader = new MapTileLoader(this, 100);
        }

        // Layout must follow loader creation because it passes the view bounds to the loader.
        this.layoutComponents();
        switch (this.mode) {
            case 0:
                this.mapLoader.loadMapAt(this.source, this.rotation);
                break;
            case 1:
                this.mapLoader.loadMap(this.name, this.source);
                break;
            case 2:
                ((ChoiceWidget)this.mapLoader).setEntries(this.pendingId, this.entries);
        }

        this.flipped = this.mapLoader.flipped;
        // In the map modes with zero max depth, a threshold of 18 (controller not ready) or 15
        // (ready) is set when the player's level is below it; level 10 with a ready controller
        // sets 15.
        if (!this.isListMode() && this.timingStats.isMaxDepthZero()) {
            int dialogType;
            if (!this.controller.isReady()) {
                dialogType = 18;
            } else {
                dialogType = 15;
            }

            if (this.appState.getPlayerInfo().level < dialogType) {
                this.controller.setThreshold(dialogType);
            }
        }

    }

    @Override
    public void onHide() {
        // Stops the worker and drops the loader and all start inputs, so a later start method must
        // supply them again.
        this.timingStats.resetTimers();
        running = false;
        if (this.mapLoader != null) {
            this.mapLoader.stopWorker();
            this.mapLoader = null;
        }

        this.background = null;
        this.showPins = false;
        this.source = null;
        this.name = null;
        this.pendingId = -1;
        this.entries = null;
        this.locationReporter.setSecondaryName(null);
        FixedVector.clearAll();
    }

    public void onConnectResult(AppState result) {
        // A result marks the panel connected and starts the controller at its coordinate; null
        // reports a message and closes the panel, which then hides on its next paint.
        if (result != null) {
            this.connected = true;
            Coordinate coordinate = result.coordinate;
            this.controller.startWithSource(coordinate);
            UiHelper.setSession(this.mapLoader.currentName, coordinate, this.mapLoader.loadedMapName);
        } else {
            this.locationReporter.setSource(LocationReporter.getLocaleString(506), 2);
            this.closed = true;
        }

        this.requestRepaint();
    }

    public void setBackground(GameImage background) {
        this.background = background;
        // Copies rotation, pin visibility and flipped from the loader when the image arrives, so
        // the next paint uses the loader's current values.
        this.rotation = this.mapLoader.rotation;
        this.showPins = this.mapLoader.hasMapFor(true);
        this.flipped = this.mapLoader.flipped;
        System.currentTimeMillis();
        UiHelper.setAuthState(this.rotation);
        this.requestRepaint();
    }

    public void showError(String message) {
        // Closing makes input return 1 and the next paint hide the panel; showStatus below leaves
        // it open.
        this.closed = true;
        this.locationReporter.setSource(message, 0);
        this.requestRepaint();
    }

    public void showStatus(String message) {
        this.locationReporter.setSource(message, 2);
    }

    private void applySetting(boolean forward) {
        this.mapLoader.startLoad(forward);
    }

    public int getLayer(KeyPress key) {
        // Keys 3 and 4 clear the zoom direction set by handleKey and return 3; other keys return
        // 4.
        if (!isPressEvent(key) && !isDragEvent(key)) {
            return 4;
        } else {
            this.mapLoader.setZoomDirection(0);
            return 3;
        }
    }

    private int getRightButtonX() {
        int x = this.uiHelper.width;
        // One item height in from the right edge, or two when sign-in is required; the middle and
        // left slots step one more item height left each, so width 240 and item height 40 give
        // 200, 160 and 120.
        if (LocationReporter.requiresSignIn()) {
            x -= this.uiHelper.getItemHeight();
        }

        return x - this.uiHelper.getItemHeight();
    }

    private int getMiddleButtonX() {
        return this.getRightButtonX() - this.uiHelper.getItemHeight();
    }

    private int getLeftButtonX() {
        return this.getMiddleButtonX() - this.uiHelper.getItemHeight();
    }

    private void requestRepaint() {
        // tick reports needsRepaint, so the panel stays marked for drawing until paint clears the
        // flag.
        this.needsRepaint = true;
        this.mainCanvas.repaint();
    }

    public void execute() {
        // Only an active panel with a loader asks it to stop its worker when idle.
        if (this.active && this.mapLoader != null) {
            this.mapLoader.stopWorkerIfIdle();
        }

    }

    public void onStop() {
        // Pause here pairs with resume in onFocus; both are skipped before onShow and after
        // onHide.
        if (this.mapLoader != null) {
            this.mapLoader.pause();
        }

    }

    public void onFocus() {
        if (this.mapLoader != null) {
            this.mapLoader.resume();
        }

    }

    public void releaseButtons() {
        // Guarded because the buttons are null without soft keys.
        if (LocationReporter.hasSoftKeys()) {
            this.middleButton.clearHover();
            this.leftButton.clearHover();
            this.rightButton.clearHover();
        }

    }

    public Tag getOverlayStyle() {
        // Nested when open, not flipped and timing stats report not nested; plain when open
        // otherwise; null once closed. handleKey compares against these tags.
        return !this.closed ? (!this.mapLoader.flipped && this.timingStats.isNotNested() ? StyleTable.nestedTag : StyleTable.plainTag) : null;
    }

    public Tag getStyle() {
        // Flipped or normal by the loader's state while open, and always normal once closed.
        return !this.closed ? (this.mapLoader.flipped ? StyleTable.flippedTag : StyleTable.normalTag) : StyleTable.normalTag;
    }

    @Override
    public boolean tick(boolean force) {
        // Asks for a paint when one was requested, or while the loader has a pending task and the
        // UI is idle.
        return this.needsRepaint || this.mapLoader.hasPendingTask() && this.uiHelper.isIdle();
    }

    public void startWithItems(int pendingId, NavigationView[] entries) {
        // Each start method records its mode and inputs before show, because onShow reads them to
        // build and load the loader.
        this.mode = 2;
        this.pendingId = pendingId;
        this.entries = entries;
        this.show();
    }

    public void startWithName(String name, Coordinate source) {
        this.mode = 1;
        this.source = source;
        this.name = name;
        this.show();
    }

    public void startWithSource(Coordinate source) {
        // name keeps its previous value, but mode 0 does not read it.
        this.mode = 0;
        this.source = source;
        this.show();
    }

    public void relayout() {
        this.layoutComponents();
    }

    public boolean isResizable() {
        return true;
    }

    private int getBottomInset() {
        // Buttons sit above the bar: the screen height less the bar height and the touch-icon
        // space.
        return this.uiHelper.selectedIndex - (this.uiHelper.barHeight + this.uiHelper.getTouchIconSpace());
    }
}
