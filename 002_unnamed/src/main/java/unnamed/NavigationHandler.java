/*
 * Runs a map overlay layer: it holds the current list of places (state) with a mode from 0 to 3,
 * tracks the open panel, restores a cached panel per mode, draws pins and callouts, and routes key
 * and pointer input to the panel, the on-screen buttons or the nearest place. Callers set a list
 * through setStateAndReset and then call refresh, which loads the layer and restores or clears the
 * route panel. It also queues typed events in pending, and run drains them on the MenuCanvas
 * thread. As a ServerRequest it fetches the sharing setting, and it keeps the terms-accepted flag
 * in storage and in a static cache.
 */
package unnamed;

import java.util.Vector;

public class NavigationHandler implements ServerRequest, LifecycleListener, Updatable, CellInfoSource, Runnable {
    /**
     * Static, so it is shared by every instance. onDestroy sets it before enqueuing the request,
     * and read only handles a reply while it is true; beginSession, onResume and a non-zero status
     * clear it.
     */
    private static volatile boolean timerActive;

    private MenuCanvas dispatcher;
    public IconButton leftKey;
    public IconButton middleKey;
    public IconButton rightKey;
    public IconButton centerKey;
    public PageFactory screen;
    public Engine view;
    public TileMapController engine;
    public AppConfig platform;
    public Offset history;

    public SyncSession routeSource;

    public boolean suspended;

    protected TaskDispatcher host;

    private Painter options;

    /**
     * Layer shown in mode 1. loadRoute sets it, and reset and a failed loadRoute set it back to
     * null.
     */
    public MarkerFrame currentLayer;
    /**
     * currentItem and currentContext form the open panel together. setRoute sets both or neither,
     * and isActiveRoute needs both to be non-null.
     */
    public OutlinedPanel currentItem;
    public MenuList currentContext;

    /**
     * The current list. Its getMode value selects the behaviour: 0 is none, 1 is set by
     * resumeState, 2 by pause and 3 by stop.
     */
    public ItemHost state;

    /**
     * Panel cached for mode 3. saveState fills it, and updateRoute restores it; update drops it
     * when the mode is no longer 3.
     */
    public OutlinedPanel lastItem;
    public MenuList lastContext;

    /**
     * Panel cached for mode 2, together with lastIndex, the cursor it was built for. updateRoute
     * only reuses it when the cursor still equals lastIndex.
     */
    public OutlinedPanel lastRouteItem;
    public MenuList lastRouteContext;
    public int lastIndex;

    // Holds both registered listeners and queued events
    private Vector pending;
    /**
     * One shared array, so scheduleTimer can spot an already-queued timer event, and run reads the
     * same "timer" string.
     */
    private static Object[] timerEvent;

    public TextPainter titleFont;
    public TextPainter bodyFont;
    public TextPainter smallFont;

    /**
     * Key codes sent by middleKey and leftKey. The constructor reads them from config keys NextKey
     * and PrevKey, with fallbacks when those are absent.
     */
    public int nextKeyCode;
    public int prevKeyCode;

    /**
     * Time of the previous tickTimer call; 0 means there is none yet. The next tick then only
     * records the time and does not advance the widget.
     */
    private long lastTickTime;

    public static int[] palette;

    static {
        // Event types are compared by reference in run and scheduleTimer, so only this exact
        // literal string matches as a timer event.
        timerEvent = (new Object[] {
            "timer"
        });
        palette = (new int[] {
            -14006936, -4860423, 12973567, -1571
        });
    }

    /**
     * Static entry to the private beginSession, which needs the handler's lock.
     */
    public static void beginSessionFor(NavigationHandler navigation) {
        navigation.beginSession();
    }

    /**
     * Each element of pending is cast to LifecycleListener, so this loop relies on the vector
     * holding only listeners when it runs.
     */
    public synchronized void onStart() {
        int size = pending.size();
        for (int i = 0; i < size; i++) {
            getItem(i).onStart();
        }
    }
    public void onStateSet(ItemHost itemhost) {
        state = itemhost;
    }
    public void onActivated() {
    }

    /**
     * Logs event 61, stores the terms as accepted and clears the pending-request flag, then tells
     * every listener onDestroy, all under this handler's lock.
     */
    private synchronized void beginSession() {
        EventLog.appendEvent((short) 61, "a", "s");
        onVisibilityChanged(true);
        timerActive = false;
        int size = pending.size();
        for (int i = 0; i < size; i++) {
            getItem(i).onDestroy();
        }
    }

    public void onDeactivated() {
    }
    public void flushDisplay() {
        AuthSession.notifyResume();
    }
    /**
     * The counterpart of beginSession: it stores the terms as not accepted, clears the
     * pending-request flag and calls onResume on each listener.
     */
    public synchronized void onResume() {
        onVisibilityChanged(false);
        timerActive = false;
        int size = pending.size();
        for (int i = 0; i < size; i++) {
            getItem(i).onResume();
        }

    }
    /**
     * Listeners only hear onStop when isTermsAccepted is true, which also needs a local auth
     * session.
     */
    public synchronized void onStop() {
        if (isTermsAccepted()) {
            int size = pending.size();
            for (int i = 0; i < size; i++) {
                getItem(i).onStop();
            }

        }
    }
    public boolean isTimerActive() {
        return timerActive;
    }

    /**
     * Used when the mode 1 callout is tapped: pause switches to mode 2, and refresh then builds or
     * restores the route panel. It always reports the input as consumed.
     */
    public boolean handleBack() {
        pause();
        refresh();
        return true;
    }
    /**
     * Returns 52, the same number that the request and reply comments give as the request type.
     */
    public int getOrder() {
        return 52;
    }

    /** The last sharing setting the server sent (type 52 reply), or null. */
    public DataRecord setting;

    /** The sharing-setting request (type 52) asks with an empty record. */
    public void write(java.io.DataOutput out) throws java.io.IOException {
        // The body is length-prefixed: a 4-byte int with the byte count, then the bytes of the
        // empty record.
        byte[] bytes = new DataRecord(null).toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * The reply (1 status, 2 detail, 3 the state), taken only while the request set by onDestroy
     * is pending. Status 0 hands the consent task the flag of the setting the server holds (3, 1,
     * field 2): with it the sharing terms count as accepted, without it the consent screen opens.
     * Any other status clears the pending flag.
     */
    public void read(java.io.DataInput in) throws java.io.IOException {
        // setting is replaced on every reply. Replies that arrive while no request is pending only
        // update setting and start no consent task.
        setting = Checker.readBag(null, in);
        if (timerActive) {
            if (setting.has(1) && setting.getInt(1) == 0) {
                DataRecord state = setting.getRecord(3);
                DataRecord held = state == null ? null : state.getRecord(1);
                boolean accepted = held != null && held.has(2) && held.getBool(2);
                dispatcher.runLater(new Painter(host, dispatcher, this, accepted));
            } else {
                // A failed status ends the pending request, so a later reply is ignored until
                // onDestroy sets the flag again.
                timerActive = false;
            }
        }
    }
    public NavigationHandler(Painter painter) {
        options = painter;
    }

    /**
     * This constructor and the next one create pending, which enqueue, scheduleTimer and the
     * lifecycle loops all use.
     */
    public NavigationHandler(MenuCanvas menucanvas, TaskDispatcher taskdispatcher) {
        pending = new Vector();
        dispatcher = menucanvas;
        host = taskdispatcher;
    }
    public NavigationHandler(Engine engine, MenuCanvas menucanvas) {
        pending = new Vector();
        view = engine;
        dispatcher = menucanvas;
    }

    public NavigationHandler() {
    }

    /**
     * Queues a two-element event; run reads event[1] as the payload for the types that carry one.
     */
    public void postEvent(Object type, Object payload) {
        enqueue(new Object[] {
            type, payload
        });
    }

    public void postEvent(Object type) {
        enqueue(new Object[] {
            type
        });
    }

    /**
     * Drops both cached panels before refresh, so nothing is restored; the on-screen buttons are
     * then laid out again.
     */
    public final void resetState() {
        clearLastItems();
        refresh();
        layoutOverlays();
    }

    /**
     * Returns to mode 1 (list or callout) and rebuilds the view; input code 8 triggers it from an
     * open panel.
     */
    public void rewind() {
        resumeState();
        refresh();
    }

    private void resetSelection() {
        clearRoute();
        updateRoute();
    }
    /** Empties the layer: no state, no route, no marker. */
    public void resetView() {
        reset();
    }

    /**
     * setStateAndReset(null) clears the cached panels when a list was set. Resetting lastTickTime
     * to 0 makes the next animation start without a stale time gap.
     */
    public void reset() {
        setStateAndReset(null);
        clearRoute();
        currentLayer = null;
        lastTickTime = 0L;
    }
    /**
     * Mode 2 shows the route panel for the cursor. resetSelection clears the open panel first, so
     * updateRoute either restores the cached one or schedules a timer event.
     */
    public void pause() {
        state.setMode((byte) 2);
        resetSelection();
        suspended = false;
    }
    /**
     * Mode 1: updateRoute clears the panel, so only the layer and callout remain.
     */
    public void resumeState() {
        state.setMode((byte) 1);
        resetSelection();
        suspended = false;
    }
    /**
     * Mode 3: updateRoute tries the panel cached in lastItem and lastContext, and calls
     * flushDisplay if there is none.
     */
    public void stop() {
        state.setMode((byte) 3);
        resetSelection();
    }

    public void showSplash() {
        TileMapController.current().enqueue(new Painter(true, 1, 0, Painter.getHost(options), (new Painter(Painter.getListener
        (options)))
));
    }
    /**
     * Marks the sharing request as pending before queuing this handler as a request, so that read
     * accepts the reply.
     */
    public synchronized void onDestroy() {
        timerActive = true;
        TileMapController.current().enqueue(this);
    }
    private void clearLastItems() {
        lastContext = null;
        lastItem = null;
        lastRouteContext = null;
        lastRouteItem = null;
    }

    public void clearRoute() {
        currentItem = null;
        currentContext = null;
    }
    public final WrappedText addLabel(TextPainter textpainter, String s, 
            MenuList menulist) {
        // The label is as wide as the list. Like createLabelOn, it returns null and adds nothing
        // for empty text.
        return createLabelOn(textpainter, s, menulist, MapScreen.getWidth(menulist));
    }
    public final WrappedText addLabel(String s, MenuList menulist) {
        return addLabel(titleFont, s, menulist);
    }
    /**
     * The button is created at x 4 by createButton and only moved to x = i afterwards.
     */
    public final WrappedLabel addButton(String s, MenuList menulist, int i) {
        WrappedLabel wrappedlabel = createButton(s, menulist);
        wrappedlabel.setX(i);
        return wrappedlabel;
    }
    private LifecycleListener getItem(int i) {
        return (LifecycleListener) pending.elementAt(i);
    }
    public void addItem(LifecycleListener lifecyclelistener) {
        pending.addElement(lifecyclelistener);
    }
    /**
     * Example: with a screen height of 320, a bottom inset of 10 and buttons 30 tall, the row
     * starts at y 280.
     */
    private int getBottomY() {
        // Top edge of the bottom button row. The buttons are screen.getButtonHeight() tall.
        return screen.getScreenHeight() - (screen.bottomInset() + screen.getButtonHeight());
    }
    /**
     * Left edge that centres currentLayer; with a 240 screen and a 200 wide layer it is 20. It
     * needs currentLayer to be non-null.
     */
    private int getCenterX() {
        return (screen.getScreenWidth() - currentLayer.width) / 2;
    }

    /**
     * Column one button width to the left of getRightEdge, where leftKey sits.
     */
    private int getInnerX() {
        return getRightEdge() - screen.getButtonWidth();
    }
    private int getRightEdge() {
        return getWidth() - screen.getButtonWidth();
    }
    /**
     * Right key column. It starts at screen.l and loses one screen.getButtonWidth() for each enabled flag. With
     * l=240 and K=40 and both flags on, the right key sits at 160, the middle key at 120 and the
     * left key at 80.
     */
    private int getWidth() {
        int touchSafeMargin = screen.getScreenWidth();
        if (AppConfig.isTouchScreen()) {
            touchSafeMargin -= screen.getButtonWidth();
        }
        if (AppConfig.isTouchScreen())
            touchSafeMargin -= screen.getButtonWidth();
        return touchSafeMargin;
    }
    /**
     * The cursor is set before the panel is cleared, so refresh's updateRoute compares the new
     * cursor with lastIndex and does not reuse a panel built for the old one.
     */
    public final void selectIndex(int toIndex) {
        state.setCursor(toIndex);
        clearRoute();
        refresh();
    }

    /**
     * Position of the panel's active widget within currentContext. It is -1 when no panel is open
     * or the panel has no content; indexOf decides the result otherwise.
     */
    public final int getRouteIndex() {
        if ((currentItem == null) || (currentItem.getContent() == null))
            return -1;
        return currentContext.indexOf(currentItem.getContent().getActiveWidget());
    }

    /**
     * Only LabelledField and PaddedItem widgets yield text. WrappedText, any other widget type and
     * a missing panel all give the empty string.
     */
    public final String getSelectedText() {
        if (currentItem != null) {
            Widget widget = currentItem.getContent().getActiveWidget();
            if (widget != null && !(widget instanceof WrappedText)) {
                if (widget instanceof LabelledField) {
                    LabelledField textfield = (LabelledField) widget;
                    return textfield.text;
                }
                if (widget instanceof PaddedItem) {
                    PaddedItem simpleitem = (PaddedItem) widget;
                    return simpleitem.getText();
                }
            }
        }
        return "";
    }

    /**
     * The keys are tried from left to right. A hit result of -2 consumes the event without action,
     * and 3 fires a key: leftKey sends prevKeyCode, middleKey nextKeyCode and rightKey code 35
     * with 13. Null keys are skipped, and false is returned when none responds.
     */
    public boolean dispatchKey(InputEvent evt) {
        if (leftKey != null) {
            int evtType = leftKey.hitTest(evt);
            if (evtType == -2) {
                return true;
            }
            if (evtType == 3) {
                view.onKeyEvent(new KeyPress(prevKeyCode, prevKeyCode, 0, false));
                return true;
            }
        }
        if (middleKey != null) {
            int evtType = middleKey.hitTest(evt);
            if (evtType == -2) {
                return true;
            }
            if (evtType == 3) {
                view.onKeyEvent(new KeyPress(nextKeyCode, nextKeyCode, 0, false));
                return true;
            }
        }
        if (rightKey != null) {
            int evtType = rightKey.hitTest(evt);
            if (evtType == -2) {
                return true;
            }
            if (evtType == 3) {
                view.onKeyEvent(new KeyPress(35, 35, 13, false));
                return true;
            }
        }
        return false;
    }

    /**
     * Any other value, including 0, leaves the mode unchanged.
     */
    public final void setStateCode(byte newState) {
        switch (newState) {
        case 1: // '\001'
            resumeState();
            break;

        case 2: // '\002'
            pause();
            break;

        case 3: // '\003'
            stop();
            break;
        }
    }

    /**
     * This and getItemWidth return 0 here, so isWithinRange's default box falls back to the touch
     * slack alone.
     */
    public int getItemHeight(Locatable item) {
        return 0;
    }

    public int getItemWidth(Locatable item) {
        return 0;
    }

    public boolean handleEvent(KeyPress input) {
        return false;
    }

    /**
     * With false here, updateRoute never drops the cached panels on its own.
     */
    public boolean hasPendingRoute() {
        return false;
    }

    public boolean isReady() {
        return true;
    }
    public String getUrl() {
        return null;
    }
    public MarkerFrame getLayer() {
        return null;
    }
    public final SplitDivider getCurrentMarker() {
        return createMarker(currentContext);
    }
    public ItemHost getState() {
        return state;
    }

    public void onDestroy2() {
        onDeactivated();
    }
    /**
     * Adds a visible divider as wide as the list, drawn in the given colour with a thickness value
     * of 2.
     */
    public static SplitDivider createMarker(MenuList menulist) {
        SplitDivider separator = new SplitDivider(0, 0, MapScreen.getWidth(menulist), true, 
                -1184275, 2);
        separator.visible = true;
        menulist.addChild(separator);
        return separator;


    }

    public static SelectableItem createImage(Widget ui, MenuList menulist) {
        SelectableItem button = new SelectableItem(0, 0, MapScreen.getWidth(menulist), ui);
        button.visible = true;
        menulist.addChild(button);
        return button;


    }
    /**
     * Creates a visible label in titleFont at x 4, sized by LabelledField.measureMarker, and
     * appends it to the list.
     */
    public final WrappedLabel createButton(String s, MenuList menulist) {
        WrappedLabel wrappedlabel = new WrappedLabel(4, 0, MapScreen.getWidth
        (menulist), LabelledField.measureMarker(titleFont), 0, 
        titleFont, s, false, screen.icons);
        wrappedlabel.visible = true;
        menulist.addChild(wrappedlabel);
        return wrappedlabel;


    }
    /**
     * The text is wrapped 12 units narrower than the list, and its colour is set before it goes
     * into a SelectableItem row through createImage.
     */
    public final SelectableItem createTitle(String s, MenuList menulist) {
        WrappedText label = new WrappedText(0, 0, MapScreen.getWidth(menulist) - 12, titleFont, s);
        label.color = -16621882;
        return createImage(label, menulist);

    }

    /**
     * Returns null and adds nothing when TextUtil.isEmpty(s) is true. Callers must handle null.
     */
    public static WrappedText createLabelOn(TextPainter font, String s, WidgetContainer panel, int i) {
        if (!TextUtil.isEmpty(s)) {
            WrappedText label = new WrappedText(0, 0, i, font, s);
            label.visible = true;
            label.color = font.getKind();
            panel.addChild(label);
            return label;
        } else {
            return null;
        }
    }

    /**
     * Returns null and adds nothing when s is null or empty; value is passed on as the field's
     * second string.
     */
    public final LabelledField createLink(String s, String value, MenuList menulist) {
        if (s == null || s.length() == 0) {
            return null;
        } else {
            LabelledField link = new LabelledField(4, 0, MapScreen.getWidth
            (menulist), titleFont, s, value, 4);
            link.visible = true;
            menulist.addChild(link);
            return link;
        }
    }
    /**
     * Both arguments must be non-null. Restoring a cached panel that was never saved therefore
     * fails, and updateRoute uses that failure to schedule a rebuild.
     */
    public boolean setRoute(OutlinedPanel framepanel, MenuList menulist) {
        if (framepanel != null && menulist != null) {
            currentItem = framepanel;
            currentContext = menulist;
            onActivated();
            return true;
        } else {
            return false;
        }
    }
    /**
     * Selects the place, moves the view to its point and, for a tap, switches to mode 2. It always
     * reports success.
     */
    public boolean activateIndex(int index, boolean tap) {
        selectIndex(index);
        view.moveTo(state.getItem().getPoint(), false);
        if (tap) {
            pause();
        }
        return true;
    }
    /**
     * Must use the same guards as the constructor. The buttons exist only when AppConfig.isTouchScreen(), and
     * rightKey only when AppConfig.isTouchScreen() is also true.
     */
    public final void disposeOverlays() {
        if (AppConfig.isTouchScreen()) {
            leftKey.release();
            middleKey.release();
            if (AppConfig.isTouchScreen()) {
                rightKey.release();
            }
        }
    }
    /**
     * Repeats the constructor's column layout using the current screen size, so it also applies
     * after the screen size changes.
     */
    public final void layoutOverlays() {
        if (AppConfig.isTouchScreen()) {
            middleKey.setBounds(getRightEdge(), getBottomY(), screen.getButtonWidth(), 
                    screen.getButtonHeight());
            leftKey.setBounds(getInnerX(), getBottomY(), screen.getButtonWidth(), 
                    screen.getButtonHeight());
            if (AppConfig.isTouchScreen()) {
                rightKey.setBounds(getWidth(), getBottomY(), screen.getButtonWidth(), 
                        screen.getButtonHeight());
            }
        }
    }
    /**
     * Mode 0 makes getCurrentItem return null, so the next loadRoute fails and refresh clears the
     * layer.
     */
    public final void restartState() {
        if (state != null) {
            state.setMode((byte) 0);
        }
    }

    /**
     * The URL is always handed to the view. In mode 2, a URL without one of the three listed
     * prefixes also returns the layer to mode 1.
     */
    public void openUrl() {
        String url = getUrl();
        if (url != null) {
            view.pendingUrl = url;
            if (state.getMode() == 2 && !url.startsWith("http:")
                    && !url.startsWith("tel:")
                    && !url.startsWith("gmm:")) {
                resumeState();
                refresh();
            }
        }
    }

    /**
     * Fails when getCurrentItem is null, which happens with no list or in mode 0. Otherwise the
     * layer comes from getLayer, and items with a marker image get the palette outline colours.
     */
    public boolean loadRoute() {
        Locatable item = getCurrentItem();
        if (item != null) {
            currentLayer = getLayer();
            if (item instanceof Checker) {
                Checker firm = (Checker) item;
                if (firm.hasMarkerImage()) {
                    currentLayer.setOutlineColors(palette);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Cached panels belong to one list, so they are dropped only when the list object changes;
     * setting the same list keeps them.
     */
    public final void setStateAndReset(ItemHost newState) {
        if (newState != state) {
            clearLastItems();
        }
        onStateSet(newState);
    }

    /**
     * Only the event that makes an empty queue non-empty schedules run, because run keeps draining
     * until the queue is empty. The check and the add share one lock, so two threads cannot both
     * see the queue as empty.
     */
    public void enqueue(Object event[]) {
        boolean wasEmpty = false;
        synchronized (pending) {
            if (pending.isEmpty()) {
                wasEmpty = true;
            }
            pending.addElement(event);
        }
        if (wasEmpty) {
            dispatcher.runLater(this);
        }
    }

    public CellInfo getCellInfo() {
        // Fields are read in base 10. A cell id of -1 disables CellInfo and returns its empty
        // entry.
        int cellId = DeviceProperties.getInt("CELLID", 10);
        if (cellId != -1) {
            return CellInfo.create(null, -1, cellId, DeviceProperties.getInt("LAC", 10), -1, 
                    DeviceProperties.getInt("MNC", 10), DeviceProperties.getInt("MCC", 10), -1, -1, -1);
        }
        CellInfo.disable();
        return CellInfo.getEmpty();
    }
    /**
     * Cache of the stored terms flag; null means storage has not been read yet.
     */
    private static Boolean termsAccepted;
    // Stores the terms-accepted flag as a 4-byte big-endian int
    private static void onVisibilityChanged(boolean b) {
        // Runs at most once, because of the return. It writes and saves only when the cache is
        // unset or differs from b, so repeated calls with the same value skip storage.
        while (termsAccepted == null || termsAccepted.booleanValue() != b) {
            termsAccepted = new Boolean(b);
            int temp = b ? 1 : 0;
            // Big-endian encoding: true is stored as {0,0,0,1} and false as {0,0,0,0}.
            AppConfig.getInstance().getStorage().write("TERMS_ACCEPTED_SETTING", new byte[] {(byte) (temp >> 24), 
            (byte) (temp >> 16), (byte) (temp >> 8), (byte) (temp)});
            AppConfig.getInstance().getStorage().savePreferences();
            return;
        }
    }
    /**
     * The first call reads storage and caches the result. Later calls use the cache, but the
     * result is still true only while AuthSession.hasLocalSession() holds.
     */
    public static boolean isTermsAccepted() {
        if (termsAccepted == null) {
            boolean accepted = false;
            byte data[] = AppConfig.getInstance().getStorage().read("TERMS_ACCEPTED_SETTING");
            if (data != null && data.length == 4) {

                // Rebuilds the int from four bytes, with & 0xff keeping each byte unsigned. Only
                // the exact value 1 counts as accepted; a missing entry or a length other than 4
                // counts as not accepted.
                int i = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                if (i == 1) {
                    accepted = true;
                }
            }
            termsAccepted = new Boolean(accepted);
        }
        return termsAccepted.booleanValue() && AuthSession.hasLocalSession();
    }
    /**
     * Reports true exactly when the screen is not a touch screen.
     */
    public static boolean isOfflineMode() {
        return !AppConfig.isTouchScreen();
    }

    public boolean hasState() {
        return state != null;
    }

    // ---- the names the engine uses for the layer in front

    public void addListener(LifecycleListener listener) {
        addItem(listener);
    }

    public boolean handleKey(KeyPress input) {
        return handleInput(input);
    }

    public boolean handlePointer(InputEvent evt) {
        return handleKeyInput(evt);
    }

    public boolean handleLink(String url, String argument) {
        return handleCommand(url, argument);
    }

    public MenuCommand leftCommand() {
        return getLeftAction();
    }

    public MenuCommand rightCommand() {
        return getRightAction();
    }

    /** What the layer shows: its route, its results page or the favourites; null when none. */
    public ItemHost selectedItem() {
        return state;
    }

    /** Advances the layer's animation; true while it runs. */
    public boolean updateAnimation() {
        return tickTimer();
    }

    public void refreshContent() {
        refresh();
    }

    public void invalidate() {
        refresh();
    }

    /** A touch on the screen: the on-screen buttons are laid out for it. */
    public void onTouch() {
        layoutOverlays();
    }

    /** The map may be scrolled unless a route is being followed. */
    public boolean allowsScrolling() {
        return isIdle();
    }

    public void notifyEvent(String type) {
        postEvent(type);
    }

    public void notifyEvent(String type, Object payload) {
        postEvent(type, payload);
    }

    /** The app keeps running in the background while it shares the location with friends. */
    public static boolean backgroundMode() {
        return isTermsAccepted();
    }

    public final boolean isIdle() {
        return !isActiveRoute();
    }
    /**
     * The left command exists only on non-touch devices with an open route panel; otherwise it is
     * null.
     */
    public MenuCommand getLeftAction() {
        return (!AppConfig.isTouchScreen() && isActiveRoute()) ? ServiceTable.secureSpec : null;
    }
    /**
     * Present whenever a route panel is open, in mode 2 or mode 3.
     */
    public MenuCommand getRightAction() {
        return isActiveRoute() ? ServiceTable.secondaryPort : null;
    }
    /**
     * In mode 0 the list counts as having no current item, even though it holds places.
     */
    public final Locatable getCurrentItem() {
        return state == null || state.getMode() == 0 ? null : state.getItem();
    }
    /**
     * True for the callout and route modes, 1 and 2, but not for mode 3.
     */
    public final boolean isRouteMode() {
        return state != null && (state.getMode() == 1 || state.getMode() == 2);
    }

    /**
     * Draws the layer over the map: a pin at each place of its page (the selected one larger and
     * red, with its callout in mode 1), then its list or details panel when one is open.
     */
    public void paintLayer(Painter g, TileMapController map) {
        // Nothing is drawn without a list.
        if (state == null) {
            return;
        }
        int cursor = state.getCursor();
        for (int i = 0; i < state.size(); i++) {
            Locatable item = state.getItemAt(i);
            Item point = item != null ? item.getPoint() : null;
            if (point == null) {
                continue;
            }
            Offset at = map.toScreen(point);
            // The selected pin uses radius 6 and the others 4. For r=4 the round head spans y-12
            // to y-4, and the triangle runs from a base at y-8 (x-2 to x+2) to its tip at the
            // point itself.
            int r = (i == cursor) ? 6 : 4;
            g.setColor((i == cursor) ? 0xDD2222 : 0x2255CC);
            g.fillRoundRect(at.x - r, at.y - 3 * r, 2 * r, 2 * r, 2 * r, 2 * r);
            g.fillTriangle(at.x - r / 2, at.y - 2 * r, at.x + r / 2, at.y - 2 * r, at.x, at.y);
            g.setColor(0x000000);
            g.drawRoundRect(at.x - r, at.y - 3 * r, 2 * r, 2 * r, 2 * r, 2 * r);
            // The callout is anchored at the top of the selected pin's head. It is only drawn in
            // mode 1 and only when a layer is loaded.
            if (i == cursor && state.getMode() == 1 && currentLayer != null) {
                currentLayer.setMarker(at.x, at.y - 3 * r);
                currentLayer.paint(g, currentLayer.x, currentLayer.y);
            }
        }
        // The open panel is drawn last, at the origin, so it covers the pins.
        if (isActiveRoute()) {
            currentItem.paint(g, 0, 0);
        }
    }

    /**
     * An open panel counts only in modes 2 and 3. In mode 1, currentItem may be set but is ignored
     * by input and painting.
     */
    public final boolean isActiveRoute() {
        return state != null && currentContext != null && currentItem != null && (state.getMode() == 2 || 
        state.getMode() == 3);
    }
    /**
     * Drops whichever cache does not match the current mode. Mode 2 keeps only the route cache and
     * mode 3 only the other one; modes 0 and 1 drop both.
     */
    public void update() {
        if (state != null) {
            if (state.getMode() != 2) {
                lastRouteContext = null;
                lastRouteItem = null;
            }
            if (state.getMode() != 3) {
                lastContext = null;
                lastItem = null;
            }
        }
    }
    /**
     * Mode 2 records the cursor along with the panel, so a later restore can check that the panel
     * matches. Other modes save nothing.
     */
    public void saveState() {
        switch (state.getMode()) {
        case 2: // '\002'
            lastIndex = state.getCursor();
            lastRouteContext = currentContext;
            lastRouteItem = currentItem;
            break;

        case 3: // '\003'
            lastContext = currentContext;
            lastItem = currentItem;
            break;
        }
    }
    /**
     * Decides the panel for the current mode after the panel has been cleared.
     */
    private void updateRoute() {
        if (state != null) {
            if (hasPendingRoute()) {
                clearLastItems();
            }
            if (state.getMode() != 3) {
                if (state.getMode() == 2) {
                    // When the cursor moved or the cache is empty, scheduleTimer lets the view
                    // build a new panel on its tick. saveState then records the current cursor and
                    // panel, which may be null, so the same cursor is not rebuilt twice.
                    if (state.getCursor() != lastIndex || !setRoute(
                            lastRouteItem, lastRouteContext)) {
                        scheduleTimer();
                        saveState();
                        return;
                    }
                } else {
                    clearRoute();
                }
            } else if (!setRoute(lastItem, lastContext)) {
                flushDisplay();
                saveState();
                return;
            }
        }
    }
    /**
     * Does nothing without a list. A failed loadRoute clears the panel, the layer and the tick
     * time before updateRoute runs.
     */
    public void refresh() {
        if (state != null) {
            if (!loadRoute()) {
                clearRoute();
                currentLayer = null;
                lastTickTime = 0L;
            }
            updateRoute();
        }
    }
    /**
     * Compares the tap and the item in pixels at the current zoom. yAdj moves the tap upwards, so
     * for Directions lists the hit box is shifted by half a marker height.
     */
    private boolean isWithinRange(Locatable item, Item geopoint, int yAdj) {
        if (item == null) {
            return false;
        }
        Item itemPoint = item.getPoint();
        if (itemPoint == null) {
            return false;
        }
        ZoomLevel zoomlevel = engine.currentScale();
        int xDiff = geopoint.pixelX(zoomlevel) - itemPoint.pixelX(zoomlevel);
        int yDiff = geopoint.pixelY(zoomlevel) - itemPoint.pixelY(zoomlevel) - yAdj;
        if (item instanceof Checker) {
            Checker firm = (Checker) item;
            if (firm.hasMarkerImage()) {
                // A marker image is anchored at its bottom-right, so the tap must fall within
                // widthFor to the left of the point and within heightFor above it. With a width of
                // 20, an xDiff of -5 hits and an xDiff of 3 misses.
                if (xDiff < -screen.widthFor((byte) item.getKind()) || xDiff > 0 || yDiff < -
                screen.heightFor((byte) item.getKind()) || yDiff > 0) {
                    return false;
                }
                return true;
            }
            if (firm.isPolygonal()) {
                // Polygonal items use a box centred on the point, half the item's width and height
                // in each direction.
                if (Math.abs(xDiff) > getItemWidth(item) / 2 || Math.abs
                (yDiff) > getItemHeight(item) / 2) {
                    return false;
                }
                return true;
            }
        }
        // Default: horizontally centred and vertically above the point. With AppConfig.isTouchScreen(), 20
        // units of slack are added. With zero size, that is |xDiff|<=20 and yDiff in -20..0.
        int i = AppConfig.isTouchScreen() ? 20 : 0;
        if (Math.abs(xDiff) <= getItemWidth(item) / 2 + i && yDiff >= -getItemHeight(item) - i && yDiff <= 0) {
            return true;
        }
        return false;
    }
    /**
     * Every field that getInnerX, getRightEdge, getWidth and getBottomY read must be set before
     * the buttons are created, because they are placed from those values.
     */
    public NavigationHandler(Engine engine, TileMapController mapController, AppConfig appConfig, SyncSession session) {
        history = new Offset();
        view = engine;
        this.engine = mapController;
        platform = appConfig;
        // screen must be assigned before the button block below, because every button position is
        // computed from it.
        screen = PageFactory.getInstance();
        routeSource = session;
        AppConfig config = AppConfig.getInstance();
        nextKeyCode = config.getIntProperty("NextKey", 54);
        prevKeyCode = config.getIntProperty("PrevKey", 52);
        titleFont = PaintFactory.blackPaint(true);
        bodyFont = PaintFactory.blackBoldPaint(true);
        smallFont = PaintFactory.mutedPaint(true);
        // Without AppConfig.isTouchScreen(), all four buttons are null. dispatchKey checks for null, but
        // handleKeyInput uses centerKey directly when AppConfig.isTouchScreen() is true.
        if (AppConfig.isTouchScreen()) {
            leftKey = new IconButton(getInnerX(), getBottomY(), '\ued35', '\ued36');
            middleKey = new IconButton(getRightEdge(), getBottomY(), '\ued33', '\ued34');
            IconButton button = null;
            if (AppConfig.isTouchScreen()) {
                button = new IconButton(getWidth(), getBottomY(), 
                        '\ued37', '\ued38');
            }
            rightKey = button;
            centerKey = new IconButton(0, 0, 0, 0, AppConfig.getString(439));
        } else {
            rightKey = middleKey = leftKey = centerKey = null;
        }
    }

    /**
     * For "tel:", logs event 1 with the cursor and the item id (the id is empty when the item is
     * not a Checker) and returns false so the caller still handles the link. For "goto:", the
     * argument is parsed as an index; a non-numeric argument makes Integer.parseInt throw
     * NumberFormatException.
     */
    public final boolean handleCommand(String url, String argument) {
        if (state != null) {
            if (url.startsWith("tel:")) {
                long itemId = -1L;
                Locatable item = state.getItem();
                if (item instanceof Checker) {
                    Checker firm = (Checker) item;
                    itemId = firm.getId();
                }
                String cursorText = String.valueOf(state.getCursor());
                String idText = itemId == -1L ? "" : (new StringBuffer()).append(itemId).toString();
                EventLog.appendEvent((short) 1, cursorText, idText);
            } else if (url.startsWith("goto:")) {

                selectIndex(Integer.parseInt(argument));
                return true;
            }
        }
        return false;
    }
    /**
     * The current cursor wins if the tap is within its range. Otherwise the first item in list
     * order whose marker box contains the tap wins, and after that the first line or area hit; -1
     * means no hit.
     */
    public final int findNearestIndex(Item geopoint) {
        int proximity = 0;
        if (state instanceof Directions) {
            proximity = screen.heightFor((byte) 3) / 2;
        }
        int cursor = state.getCursor();
        // Keeping the cursor first lets a tap on overlapping markers keep the current selection.
        if (cursor < 0 || !isWithinRange(state.getItemAt(cursor), geopoint, proximity)) {
            for (cursor = 0; cursor < state.size(); cursor++) {
                if (isWithinRange(state.getItemAt(cursor), geopoint, proximity)) {
                    return cursor;
                }
            }

            // Second pass: only Checker items with geometry are tested, either near a line path
            // (kind 2) or inside an area (kind 3). The paths come from routeSource's filter at the
            // current zoom.
            int hitIndex = -1;
            for (int i = 0; i < state.size(); i++) {
                boolean hit = false;
                Locatable item = state.getItemAt(i);
                if (item != null && item instanceof Checker) {
                    Checker firm = (Checker) item;
                    ZoomLevel zoom = engine.currentScale();
                    Anchored feature = firm.geometry;
                    if (feature != null) {
                        if (feature.getGeometryKind() == 2) {
                            // The geometry is cast to Route for kind 2 and to PolygonRegion for
                            // kind 3, so the kind must match the class.
                            long[] line = routeSource.getFilter().pathFor((Route) feature, zoom);
                            hit = Route.isNearPath(line, geopoint, zoom);
                        } else if (feature.getGeometryKind() == 3) {
                            long[] area = routeSource.getFilter().pathFor((PolygonRegion) feature, zoom);
                            hit = PolygonRegion.contains(area, geopoint, zoom);
                        }
                    }
                }
                if (hit) {
                    hitIndex = i;
                    break;
                }
            }

            return hitIndex;

        } else {
            return cursor;
        }
    }

    /**
     * Adds the shared timer event only when no event with the "timer" type is already queued. This
     * keeps at most one timer event in the queue through this path. Every queued element is read
     * as an Object[].
     */
    public void scheduleTimer() {
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                Object event[] = (Object[]) pending.elementAt(i);
                if (event[0] == "timer") {
                    return;
                }
            }

        }
        enqueue(timerEvent);
    }

    /**
     * Takes one event at a time under the lock and handles it outside the lock, so handlers may
     * enqueue more. The loop ends when the queue is empty, and the next enqueue onto an empty
     * queue schedules run again.
     */
    public void run() {
        do {
            Object event[];
            synchronized (pending) {
                if (pending.isEmpty()) {
                    return;
                }
                event = (Object[]) pending.elementAt(0);
                pending.removeElementAt(0);
            }
            try {
                String s = (String) event[0];
                // Types are compared by reference, so only events posted with these same literal
                // strings are handled. Unknown types are dropped silently.
                if (s == "timer") {
                    view.tick();
                } else if (s == "datarequest") {
                    view.onLoaded((ServerRequest) event[1]);
                } else if (s == "photomapcellid") {
                    view.onCellChanged();
                } else if (s == "etaRequest") {
                    view.add((ComponentHost) event[1], true);
                } else if (s == "gpsfix") {
                    view.onGpsFix();
                } else if (s == "gpserror") {
                    view.onLocationError(((Integer) event[1]).intValue());
                } else if (s == "loginsuccessful") {
                    view.onHistoryLoaded(true);
                } else if (s == "loginfailed") {
                    view.onHistoryLoaded(false);
                }
            } catch (Throwable t) {
                EventLog.logError("UI", t);
            }
        } while (true);
    }
    /**
     * Advances the open route panel or, in mode 1 with no route panel, the callout layer. Example:
     * ticks at 1000 and 1040 pass 40 ms to onTick. The animation counts as running while
     * takeCachedRect returns a region to repaint.
     */
    public final boolean tickTimer() {
        Widget widget;
        if (!isActiveRoute()) {
            if (state == null || state.getMode() != 1 || currentLayer == null) {
                return false;
            }
            widget = currentLayer;
        } else {
            widget = currentItem;
        }
        if (widget != null) {
            boolean animating = false;
            long now = System.currentTimeMillis();
            // The first tick after a reset only stores the time, so a stale gap is never passed to
            // onTick.
            if (lastTickTime != 0L) {
                widget.onTick((int) (now - lastTickTime));
                if (widget.takeCachedRect() != null) {
                    animating = true;
                }
            }
            lastTickTime = now;
            return animating;
        }
        return false;
    }

    public final boolean handleInput(KeyPress input) {
        // Engine.stateA records which branch last handled the key: 100 on entry, 101 to 106 for the
        // route and layer paths, and 107 for the fallback.
        Engine.stateA = 100;
        if (!isActiveRoute()) {
            if (state != null && state.getMode() == 1) {
                Engine.stateA = 106;
                if (currentLayer != null && currentLayer.findFirst(input) != -1) {
                    return true;
                }
            }
        } else {
            Engine.stateA = 101;
            // The panel reports -2 when it consumed the key and -3 when it wants its URL opened.
            // Any other result falls through to the back key (code 8) and then to the fallback.
            int result = currentItem.findFirst(input);
            if (result == -2) {
                Engine.stateA = 102;
                if (currentItem instanceof ListMenu) {
                    if (input.code == 4 || input.code == 3) {
                        Engine.stateA = 103;
                        ListMenu radialmenu = (ListMenu) currentItem;
                        int i = radialmenu.selectedIndex;
                        EventLog.appendEvent((short) 5, (new StringBuffer("t")).append(i).toString(), String.valueOf(state.getCursor()));
                    }
                }
                return true;
            }
            if (result == -3) {
                Engine.stateA = 104;
                openUrl();
                return true;
            }
            if (input.code == 8) {
                Engine.stateA = 105;
                rewind();
                return true;
            }
        }
        // On touch screens, input code 6 becomes a synthetic code 35 key with 13 when the left
        // command is alphaSpec or betaSpec.
        if (AppConfig.isTouchScreen() && input.code == 6) {
            MenuCommand action = getLeftAction();
            if (ServiceTable.betaSpec.equals(action) || ServiceTable.alphaSpec.equals(action)) {
                return handleEvent(new KeyPress(35, 35, 13, false));
            }
        }
        Engine.stateA = 107;
        return handleEvent(input);
    }

    /**
     * While a route panel is open, the panel gets the event first, then centerKey; scroll and
     * cancel gestures become codes 4 and 3. Otherwise a tap on the callout or near a place is
     * handled here, and everything else goes to the corner buttons.
     */
    public final boolean handleKeyInput(InputEvent evt) {
        // An open panel captures the event: anything it and centerKey do not use returns false
        // instead of reaching the map or the buttons.
        if (!isIdle() && currentItem != null) {
            switch (currentItem.hitTest(evt)) {
            default:
                break;

            case -3:
                openUrl();
                return true;

            case -2:
                return true;
            }
            if (AppConfig.isTouchScreen()) {
                switch (centerKey.hitTest(evt)) {
                default:
                    break;

                case 3:
                    view.onKeyEvent(new KeyPress(35, 35, 13, false));
                    return true;
                }
                if (evt.isActionScroll()) {
                    view.onKeyEvent(KeyPress.ofCode(4));
                    return true;
                }
                if (evt.isActionCancel()) {
                    view.onKeyEvent(KeyPress.ofCode(3));
                    return true;
                }
            }
            return false;
        }
        if ((evt.isPointerDown() || evt.isTypeTouch()) && state != null) {
            // The callout is hit-tested in its own coordinates, relative to the centred left edge
            // and its y. A pointer-down on it in mode 1 opens the route through handleBack.
            if (currentLayer != null && state.getMode() == 1 && evt.isPointerDown() && currentLayer.contains(evt.xPos - 
                    getCenterX(), evt.yPos - currentLayer.y)) {
                return handleBack();
            }
            // Converts the screen point into a map point by its offset from the screen centre.
            // Example: a tap at (150,100) on a 240x320 screen is offset (30,-60) from the centre.
            Item geopoint = engine.currentCenter().offset(evt.xPos - screen.getScreenWidth() / 2, evt.yPos - screen.getScreenHeight() / 2, engine.currentScale());
            int index = findNearestIndex(geopoint);
            if (index >= 0) {
                boolean tap = false;
                // Only a pointer-down with AppConfig.isTouchScreen() counts as a tap. activateIndex then
                // switches to mode 2.
                if (AppConfig.isTouchScreen() && evt.isPointerDown()) {
                    tap = true;
                }
                return activateIndex(index, tap);
            }
        }
        // Falls back to the on-screen buttons, which also covers events that land on no place.
        return dispatchKey(evt);
    }

}
