/*
 * Keeps a list model's selection and mode (0 to 3), pairs each mode with a saved route-panel
 * widget and scroll pane, and draws markers, buttons and the route panel over a map. Key and
 * pointer input first go to the route panel, then to the marker hit tests, then to the buttons.
 * Work from other threads is posted as Object arrays to a queue that run() drains on the canvas
 * thread through runLater. Lifecycle calls fan out to registered listeners. A static
 * terms-accepted flag is cached and persisted to the FileStore as a four-byte value. readMessage
 * parses a reply only while the static active flag is set.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class NavigationController implements InputHandler, Persistable, ScreenListener, Runnable, WorldSource {
    /**
     * Static, so it is shared by every instance. activate sets it; shutdownChildren,
     * suspendChildren and a non-zero reply status in readMessage clear it. readMessage ignores
     * input while it is false.
     */
    private static volatile boolean active;
    /**
     * The one shared timer event. postTimerIfAbsent enqueues this same array, and run() answers it
     * with mapScreen.updateFrame.
     */
    private static Object[] timerEvent;

    /**
     * Passed to routeView.setOutlineColors by hasCurrentRoute when the target is a fixed Place.
     */
    public static int[] routeColors;
    /**
     * FIFO of Object[] events whose element 0 is the type string. All access synchronizes on the
     * vector itself. Only the two constructors that take a GameCanvas create it.
     */
    private Vector eventQueue;
    private Vector listeners = new Vector();
    private GraphicsContext graphics;
    private GameCanvas canvas;
    private ScreenManager navController;

    /**
     * Read from settings in the four-argument constructor, with fallback values. handleNavKey
     * sends it as a synthetic KeyPress when the matching button is tapped.
     */
    public int nextKeyCode;
    public int prevKeyCode;

    public FontRenderer bodyFont;
    public FontRenderer boldBlackFont;

    public FontRenderer darkFont;

    public PlayerSession playerSession;
    public TextButton nextButton;
    public TextButton prevButton;
    public TextButton thirdButton;
    public TextButton overlayButton;
    public UIHelper uiHelper;

    public MapScreen mapScreen;
    public LocationReporter locationReporter;

    public MapTileManager mapTileManager;
    public Point scratchPoint;
    /**
     * Null means the value has not yet been loaded from the store. hasAcceptedTerms fills it on
     * first use, and storeTermsAccepted replaces it on each change.
     */
    private static Boolean termsAccepted;
    /**
     * Milliseconds of the previous updateElapsed call. Zero means there was no previous call, so
     * the next call only records the time.
     */
    private long lastUpdateTime;

    public ChoiceGroup routeView;
    /**
     * routeWidget and routeScroll form the active pair, and both must be non-null for
     * isRouteActive. navWidget/navScroll hold the pair saved for mode 2, and
     * browseWidget/browseScroll the pair saved for mode 3.
     */
    public BorderedWidget routeWidget;
    public ScrollPane routeScroll;
    public boolean pendingRefresh;
    public BorderedWidget browseWidget;
    public ScrollPane browseScroll;
    /**
     * Selected index at the moment the mode 2 pair was saved. updateRouteState reuses that pair
     * only while the selection still equals this value.
     */
    public int browseIndex;
    public BorderedWidget navWidget;
    public ScrollPane navScroll;

    /**
     * The mode byte selects the behaviour. startNavigation sets 1, stopNavigation 2, startBrowsing
     * 3 and clearMode 0. Most methods below dereference it without a null check.
     */
    public ItemList model;

    static {
        timerEvent = new Object[] {
            "timer"
        };
        routeColors = new int[] {
            -14006936,
            -4860423,
            12973567,
            -1571
        };
    }
    
    /**
     * Holds this instance's lock while forwarding the call to each listener in the order they were
     * added.
     */
    public synchronized void stopChildren() {
        int count = listeners.size();
        for(int i = 0; i < count; i++) {
            ScreenListener l = getListener(i);
            l.stopChildren();
        }
    }

    /**
     * Persists the terms flag as false before the listeners start.
     */
    public void startChildren() {
        int i = 0;
        storeTermsAccepted(false);
        int count = listeners.size();
        for(; i < count; i++) {
            ScreenListener l = getListener(i);
            l.startChildren();
        }
    }

    /**
     * Persists the terms flag as true and clears the static active flag. Each listener then
     * receives activate, not a shutdown call.
     */
    private synchronized void shutdownChildren() {
        EventLogger.recordEvent((short)61, "a", "s");
        storeTermsAccepted(true);
        active = false;
        int count = listeners.size();
        for(int i = 0; i < count; i++) {
            ScreenListener l = getListener(i);
            l.activate();
        }
    }

    /**
     * Persists the terms flag as false and clears active before forwarding, so readMessage drops
     * any reply that arrives meanwhile.
     */
    public synchronized void suspendChildren() {
        storeTermsAccepted(false);
        active = false;
        int count = listeners.size();
        for(int i = 0; i < count; i++) {
            ScreenListener l = getListener(i);
            l.suspendChildren();
        }
    }

    /**
     * Forwards only when hasAcceptedTerms is true, which also requires AuthState.hasLocalAuth.
     * Otherwise no listener resumes.
     */
    public synchronized void resumeChildren() {
        if(hasAcceptedTerms()) {
            int count = listeners.size();
            for(int i = 0; i < count; i++) {
                ScreenListener l = getListener(i);
                l.resumeChildren();
            }

        }
    }
	/**
	 * Stores only the graphics context, which requestDirections reads. The queue, canvas and map
	 * screen stay unset.
	 */
	public NavigationController(GraphicsContext graphics) {
		this.graphics = graphics;
	}

 	/**
 	 * Used by onEvent for data requests. run() reads element 1 as the payload.
 	 */
 	public void postPairEvent(Object a, Object b) {
        enqueue(new Object[] {
            a, b
        });
    }

    /**
     * A one-element array suits only the types run() handles without element 1: the timer, gpsfix,
     * loginsuccessful, loginfailed and photomapcellid. For the others, reading element 1 throws,
     * and run() logs the throwable.
     */
    public void postSingleEvent(Object a) {
        enqueue(new Object[] {
            a
        });
    }

	/**
	 * The ScreenManager is kept only to build the GraphicsContext that readMessage hands to
	 * canvas.runLater on a successful reply.
	 */
	public NavigationController(GameCanvas gameCanvas, ScreenManager navController) {
        eventQueue = new Vector();
        canvas = gameCanvas;
        this.navController = navController;
	}

	public NavigationController(MapScreen mapScreen, GameCanvas gameCanvas) {
        eventQueue = new Vector();
        this.mapScreen = mapScreen;
        canvas = gameCanvas;
	}

	/**
	 * Drops the saved mode pairs first, so updateRouteState cannot restore a stale panel. It then
	 * rebuilds the state and repositions the buttons for the current screen size.
	 */
	public final void refreshAll() {
        clearLegFields();
        refreshState();
        layoutButtons();
	}

    /**
     * startNavigation switches to mode 1 and clears the active pair. refreshState then reloads
     * routeView from getCurrentView.
     */
    public void reloadRoute() {
        startNavigation();
        refreshState();
    }
	
	/**
	 * The active pair is cleared before updateRouteState runs, so only a pair saved for the
	 * current mode can come back. Otherwise the null pair is saved in its place.
	 */
	private void resetRouteState() {
        clearRouteFields();
        updateRouteState();
	}

    /**
     * setModel(null) clears the saved pairs when a model is present and calls onModelChanged.
     * Resetting lastUpdateTime makes the next updateElapsed start a fresh interval.
     */
    public void clearRoute() {
        setModel(null);
        clearRouteFields();
        routeView = null;
        lastUpdateTime = 0L;
    }

    /**
     * Requires a non-null model. Mode 2 restores the saved nav pair only when the selection still
     * matches browseIndex.
     */
    public void stopNavigation() {        
        model.setMode((byte)2);
        resetRouteState();
        pendingRefresh = false;        
    }

    public void startNavigation() {
        model.setMode((byte) 1);
        resetRouteState();
        pendingRefresh = false;
    }

    /**
     * Requires a non-null model. In mode 3 a missing browse pair leads to onTermsFailed inside
     * updateRouteState.
     */
    public void startBrowsing() {
        model.setMode((byte) 3);
        resetRouteState();
    }

	/**
	 * Builds a new GraphicsContext from the listener and task of the context given to the
	 * one-argument constructor, and submits it to the MapTileManager singleton.
	 */
	public void requestDirections() {
        MapTileManager.getInstance().submit(new GraphicsContext(true, 1, 0,
                GraphicsContext.getListener(graphics), new GraphicsContext(GraphicsContext.getTask(graphics))));
	}

    /**
     * Sets the static flag before submitting this instance to the MapTileManager singleton, so
     * readMessage accepts the reply when it comes.
     */
    public synchronized void activate() {
        active = true;
        MapTileManager.getInstance().submit(this);
    }

	/**
	 * Clears only the pairs saved per mode. The active routeWidget/routeScroll pair stays, so what
	 * is on screen remains until clearRouteFields.
	 */
	private void clearLegFields() {
        navWidget = null;
        navScroll = null;
        browseScroll = null;
        browseWidget = null;
	}

    public void clearRouteFields() {
        routeWidget = null;
        routeScroll = null;
    }

    /**
     * The label spans the pane's width from ItemListScreen.getWidth. Empty text yields null, and
     * nothing is added.
     */
    public final TextLabel createLabel(FontRenderer font, String labelText, ScrollPane parent) {
        return createLabelInternal(font, labelText, parent, ItemListScreen.getWidth(parent));
    }

    public final TextLabel createDefaultLabel(String labelText, ScrollPane parent) {
        return createLabel(bodyFont, labelText, parent);
    }

    /**
     * createTextMarker has already added the widget to the pane. The code point is then passed to
     * setLeftPad.
     */
    public final WrappedTextWidget createIconLabel(String name, ScrollPane parentWidget, int codePoint) {
        WrappedTextWidget marker = createTextMarker(name, parentWidget);
        marker.setLeftPad(codePoint);
        return marker;
    }

    // the listeners are kept in their own vector, apart from the queued events
    private ScreenListener getListener(int i) {
        return (ScreenListener)listeners.elementAt(i);
    }

    public void addListener(ScreenListener l) {
        listeners.addElement(l);
    }

    /**
     * Changes the selection and drops the active pair, then refreshState rebuilds it. In mode 2
     * the saved pair is restored only if the new index equals browseIndex.
     */
    public final void setRouteIndex(int index) {
        model.setSelectedIndex(index);
        clearRouteFields();
        refreshState();
    }

    public void onDraw(GraphicsContext graphics) {
    }

    public void writeMessage(DataOutput out) {
    }

    public void onModelChanged(ItemList bp) {
    }

    public void onReady() {
    }

    public void onResume() {
    }

    /**
     * Called from updateRouteState when mode 3 has no saved browse pair to restore.
     */
    public void onTermsFailed() {
        AuthState.requestAuthRefresh();
    }

    /**
     * Switches to mode 2 and rebuilds. Returning true tells handlePointer the tap was consumed.
     */
    public boolean onReset() {
        stopNavigation();
        refreshState();
        return true;
    }

    /**
     * Returns a constant, not the configurable prevKeyCode field. getTypeId reports this value as
     * the Persistable type id.
     */
    public int getPrevKeyCode() {
        return 52;
    }

    /**
     * getCurrentUrl returns null here, so nothing happens unless a subclass supplies a URL. In
     * mode 2, a URL without the http:, tel: or gmm: prefix also switches to mode 1 and rebuilds.
     * Those three prefixes leave the mode unchanged.
     */
    public void handleExternalLink() {
        String url = getCurrentUrl();
        if(url != null) {
            mapScreen.setPendingAction(url);
            if (model.getMode() == 2) {
                if (!(url.startsWith("http:") || url.startsWith("tel:") || url.startsWith("gmm:"))) {
                    startNavigation();
                    refreshState();
                }
            }
        }
    }
 
    public void onReset2() {
        onResume();
    }

	/**
	 * Y of the button row: screen height minus footer and button height. For example, 320 - (40 +
	 * 48) = 232.
	 */
	private int getTopOffset() {
        return uiHelper.height - (uiHelper.footerHeight + uiHelper.getTouchIconHeight());
	}

    /**
     * Also stores getCurrentView() in routeView as a side effect. When the target is a fixed
     * Place, that view must be non-null because setOutlineColors is called on it.
     */
    public boolean hasCurrentRoute() {
        Column currentLocation = getCurrentTarget();
        if (currentLocation != null) {
            routeView = getCurrentView();
            if (currentLocation instanceof Place) {
                if (((Place)currentLocation).isFixed())
                    routeView.setOutlineColors(routeColors);
            }
            return true;
        } else  {
            return false;
        }
    }

	/**
	 * X that centres routeView within the inner width. For example, (240 - 200) / 2 = 20.
	 */
	private int getCenteredX() {
        return (uiHelper.getInnerWidth() - routeView.width) / 2;
	}

	/**
	 * Buttons are laid out from right to left, one icon width apart. With width 240, icon 40,
	 * allowed and test mode: right 160, middle 120, left 80. Without test mode: right 200, middle
	 * 160, left 120.
	 */
	private int getLeftBarX() {
        return getMiddleBarX() - uiHelper.getIconSize();
	}

	private int getMiddleBarX() {
        return getRightBarX() - uiHelper.getIconSize();
	}

    /**
     * Returns -1 when there is no active widget or it has no first element. Otherwise it returns
     * the position of that element's attached widget in routeScroll.
     */
    public final int getCurrentStepIndex() {
        return routeWidget == null || routeWidget.getFirstElement()== null? -1: 
        	UIHelper.indexOfOption(routeScroll, routeWidget.getFirstElement().getAttached());
    }

    /**
     * Returns an empty string, never null, when there is no panel, no element, a plain TextLabel,
     * or a widget type it does not recognise.
     */
    public final String getCurrentLabel() {
        if (routeWidget != null) {
            Widget currentRoute = routeWidget.getFirstElement() == null ? null : routeWidget.getFirstElement().getAttached();
            if (currentRoute != null && !(currentRoute instanceof TextLabel)) {
                if (currentRoute instanceof LinkLabel) {
                    return ((LinkLabel)currentRoute).label;
                }
                if (currentRoute instanceof ListItemBase) {
                    return ((ListItemBase)currentRoute).getText();
                }
            }
        }
        return "";
    }

    /**
     * Buttons are tried in the order prev, next, third, and null buttons are skipped. A result of
     * -2 consumes the event silently, and 3 sends the button's synthetic key to the map screen.
     * Any other result moves on to the next button and finally returns false.
     */
    public boolean handleNavKey(PointerEvent command) {
        if (prevButton != null) {
            switch (prevButton.handleMouse(command)) {
            case -2:
                return true;

            case 3:
                mapScreen.sendKeyAction(new KeyPress(prevKeyCode, prevKeyCode, 0, false));
                return true;
            }
        }
        if (nextButton != null) {
            switch (nextButton.handleMouse(command)) {
            case -2:
                return true;
            case 3:
                mapScreen.sendKeyAction(new KeyPress(nextKeyCode, nextKeyCode, 0, false));
                return true;
            }
        }
        if (thirdButton != null) {
            switch (thirdButton.handleMouse(command)) {
            default:
                break;

            case -2:
                return true;

            case 3:
                // The third button sends a fixed key with modifier 0x0d instead of a configurable
                // code.
                mapScreen.sendKeyAction(new KeyPress(35, 35, 0x0d, false));
                return true;
            }
        }
        return false;
    }

    /**
     * Only 1, 2 and 3 do anything. Mode 0 must be set through clearMode.
     */
    public final void setMode(byte mode) {
        switch(mode) {
        case 1:
            startNavigation();
            break;

        case 2:
            stopNavigation();
            return;

        case 3:
            startBrowsing();
            return;
        }
    }
	public ItemList getNavigationModel() {
        return model;
    }
    public boolean hasModel() {
        return model != null;
    }
    public final boolean isNotRouting() {
        return !isRouteActive();
    }
    /**
     * Non-null only when location reporting is not allowed and a route panel is active.
     */
    public Mode getStartStyle() {
        return (isOffline() && isRouteActive()) ? ConfigKeys.startStyle : null;
    }
    public Mode getEndStyle() {
        return isRouteActive() ? ConfigKeys.endStyle : null;
    }
    /**
     * Null when there is no model or the mode is 0, so mode 0 never draws or refreshes a target.
     */
    public final Column getCurrentTarget() {
        return model != null && model.getMode() != 0 ? model.getSelectedItem() : null;
    }
    /**
     * Looks only at the mode, not at the widgets. drawOverlay uses it to decide whether to draw
     * the selected marker.
     */
    public final boolean isRoutingMode() {
        return model != null && (model.getMode() == 1 || model.getMode() == 2);
    }
    /**
     * Mode 1 never counts as active even when the pair is set. Only modes 2 and 3 with both
     * widgets present do.
     */
    public final boolean isRouteActive() {
        return model != null && routeScroll != null && routeWidget != null && (model.getMode() == 2 || model.getMode() == 3);
    }

    /**
     * Keeps only the saved pair that belongs to the current mode. In mode 0 or 1 both saved pairs
     * are dropped. clear() calls this.
     */
    public void clearInactiveState() {
        if(model != null) {
        	if(model.getMode() != 2) {
        		navScroll = null;
        		navWidget = null;
        	}
            if(model.getMode() != 3) {
                browseScroll = null;
                browseWidget = null;
            }
        }
    }

    /**
     * Copies the active pair into the current mode's slot. Mode 2 also records the selection so
     * the pair is tied to that index. Other modes save nothing, and the model must be non-null.
     */
    public void saveRouteState() {
        switch(model.getMode()) {
        case 2:
            browseIndex = model.getSelectedIndex();
            navScroll = routeScroll;
            navWidget = routeWidget;
            break;

        case 3:
            browseScroll = routeScroll;
            browseWidget = routeWidget;
            break;
        }
    }

    /**
     * isUpdateAvailable returns false here, so the saved pairs survive unless overridden. For
     * example, if mode 2 has browseIndex 3 and the user selects 4, setRoute is skipped, a timer is
     * posted, and browseIndex becomes 4 with the current pair saved. Modes 0 and 1 simply clear
     * the active pair.
     */
    private void updateRouteState() {
        if (model != null) {
            if(isUpdateAvailable())
            	clearLegFields();
            if(model.getMode() != 3) {
            	if (model.getMode() == 2) {
            		if(model.getSelectedIndex() != browseIndex || !setRoute(navWidget, navScroll)) {
            			postTimerIfAbsent();
            			saveRouteState();
            		}
            	} else clearRouteFields();
            } else if(!setRoute(browseWidget, browseScroll)) {
            	onTermsFailed();
            	saveRouteState();
            }
        }

    }

    /**
     * Both widgets must be non-null. On success they become the active pair and onReady, empty
     * here, is called.
     */
    public boolean setRoute(BorderedWidget bp, ScrollPane swidget) {
        boolean flag = bp != null;
        if (flag && swidget != null) {
            routeWidget = bp;
            routeScroll = swidget;
            onReady();
            return true;
        } else  {
            return false;
        }
    }

    /**
     * The selected item after setRouteIndex must be non-null, since its coordinate is read
     * directly. flag true additionally switches to mode 2. The result is always true.
     */
    public boolean selectRouteIndex(int index, boolean flag) {
        setRouteIndex(index);
        mapScreen.centerOn(model.getSelectedItem().getCoordinate(), false);
        if (flag)
            stopNavigation();
        return true;
    }

    /**
     * Only exclusive requests are queued. run() later passes them to mapScreen.onEvent on the
     * canvas thread.
     */
    public void onEvent(Persistable request) {
        if (request.isExclusive()) {
            postPairEvent("datarequest", request);
        }
    }

    /**
     * The buttons exist only when reporting is allowed, and thirdButton only in test mode,
     * matching the constructor. That is why these checks guard each dereference.
     */
    public final void resetButtons() {
        if (LocationReporter.isAllowed()) {
            prevButton.reset();
            nextButton.reset();
            if (LocationReporter.isTestMode()) {
                thirdButton.reset();
            }
        }
    }

    /**
     * Recomputes the same positions the constructor used, so it is needed after uiHelper's size or
     * icon metrics change.
     */
    public final void layoutButtons() {
        if (LocationReporter.isAllowed()) {
            nextButton.setBounds(getMiddleBarX(), getTopOffset(), uiHelper.getIconSize(), uiHelper.getTouchIconHeight());
            prevButton.setBounds(getLeftBarX(), getTopOffset(), uiHelper.getIconSize(), uiHelper.getTouchIconHeight());
            if (LocationReporter.isTestMode()) {
                thirdButton.setBounds(getRightBarX(), getTopOffset(), uiHelper.getIconSize(), uiHelper.getTouchIconHeight());
            }
        }
    }

    public final void clearMode() {
        if (model != null) {
            model.setMode((byte) 0);
        }
    }

    public boolean isUpdateAvailable() {
        return false;
    }

    /**
     * hasCurrentRoute refreshes routeView. When there is no target, the active pair, the view and
     * the update timestamp are reset before updateRouteState restores or saves pairs.
     */
    public void refreshState() {
        if (model != null) {
            boolean hasNewRoute = hasCurrentRoute();
            if (!hasNewRoute) {
                clearRouteFields();
                routeView = null;
                lastUpdateTime = 0L;
            }
            updateRouteState();
        }
    }

    /**
     * Nothing is drawn while the map screen is not running. isNotRouting and isRouteActive are
     * opposites, so either the buttons or the route panel draw, never both. The panel is drawn
     * last, so it sits on top.
     */
    public final void drawOverlay(GraphicsContext graphics) {
        if (mapScreen.isRunning()) {
            if (isRoutingMode()) {
                drawCurrentTarget(graphics);
            }
            if (isNotRouting()) {
                drawControls(graphics);
            }
            if (isRouteActive()) {
                drawSecondary(graphics);
                routeWidget.render(graphics, 0, 0);
            }
        }
    }

    /**
     * Places the overlay button directly below the route widget, spanning the inner width. Drawn
     * only in test mode.
     */
    public void drawSecondary(GraphicsContext g) {
        if (LocationReporter.isTestMode() && (model.getMode() == 0x03 || model.getMode() == 0x02)) {
            overlayButton.setPosition(routeWidget.x, routeWidget.y + routeWidget.height);
            overlayButton.setSize(uiHelper.getInnerWidth(), uiHelper.getTouchIconHeight());
            overlayButton.render(g, 0, 0);
        }
    }

    /**
     * For example, with 5 items: at index 4 next is disabled, and at index 0 in mode 1 prev is
     * disabled. In mode 0 prev stays enabled at any index.
     */
    public void drawControls(GraphicsContext graphics) {
        if (LocationReporter.isAllowed()) {
            prevButton.enabled = model.getSelectedIndex() > 0 || model.getMode() == 0;
            nextButton.enabled = model.getSelectedIndex() < model.getItemCount() - 1;
            nextButton.render(graphics, 0, 0);
            prevButton.render(graphics, 0, 0);
            if (LocationReporter.isTestMode()) {
                thirdButton.enabled = true;
                thirdButton.render(graphics, 0, 0);
            }
        }
    }

    /**
     * navItem must be a Place, since it is cast before any check. Fixed places draw the type icon,
     * then the logo offset by the marker size; for example, x 100 and marker width 30 put the logo
     * at x 76. Centred places draw the logo with its bottom centre on the point. A custom-icon
     * place that is neither fixed nor centred draws nothing.
     */
    public void drawMarker(GraphicsContext graphics, Column navItem, int x, int y, int index) {
    	if (((Place) navItem).hasCustomIcon()) {
    		Place venue = (Place)navItem;
    		if (venue.hasCustomIcon()) {
    			ImageWrapper logo = venue.icon;
    			if (venue.isFixed()) {
    				uiHelper.drawMarkerIconWithType(graphics, venue.kindCode, x, y, 	0);
    				graphics.drawImage(logo, (x - uiHelper.getMarkerWidth(venue.kindCode) + 6), (y - uiHelper.getMarkerHeight(venue.kindCode) + 2));
    			} else if (venue.isCentered()) {
    				graphics.drawImage(logo, x - logo.getWidth() / 2, y - logo.getHeight());
    			}
    		}
    	} else {
    		uiHelper.drawMarkerIconWithType(graphics, navItem.getKind(), x, y,	index);
    	}
    }

    /**
     * Differences are screen pixels at the current zoom, with yOffset shifting the target upward.
     * Fixed places use a box extending left of and above the point. Block places use a box centred
     * on it. All others use a box above the point, widened by 20 in test mode: with item width 20
     * and dx 25, the hit needs 25 <= 10 + 20.
     */
    private boolean isOverMarker(Column iMarker, Coordinate clickCenter, int yOffset) {
        if (iMarker != null) {
            Coordinate markerCenter = iMarker.getCoordinate();
            if (markerCenter != null) {
                ZoomLevel level = mapTileManager.getLevel();
                int centerXDiff = clickCenter.pixelXAt(level) - markerCenter.pixelXAt(level);
                int centerYDiff = clickCenter.pixelYAt(level) - markerCenter.pixelYAt(level) - yOffset;
                if (iMarker instanceof Place) {
                    Place venue = (Place)iMarker;
                    if (venue.isFixed()) {
                        if (centerXDiff >= -uiHelper.getMarkerWidth(iMarker.getKind()) && centerXDiff <= 0 && centerYDiff >= -uiHelper.getMarkerHeight(iMarker.getKind())) {
                            return centerYDiff > 0 ? false : true;
                        } else return false;
                    }
                    if (venue.isBlock()) {
                    	return Math.abs(centerXDiff) <= getItemWidth(iMarker) / 2 && Math.abs(centerYDiff) <= getItemHeight(iMarker) / 2;
                    }
                }
                byte touchFactor = 0;
                if (LocationReporter.isTestMode()) {
                    touchFactor = 20;
                }
                return Math.abs(centerXDiff) <= getItemWidth(iMarker) / 2 + touchFactor && centerYDiff >= -getItemHeight(iMarker) - touchFactor && centerYDiff <= 0 ;
            }
        }
        return false;
    }
    /**
     * Always returns true. Field 1 of the top message picks the branch, and an absent field yields
     * -1, which takes the default branch. The default branch passes field 1 of submessage 2 to
     * AuthState and clears active.
     */
    public boolean readMessage(DataInput dInput) throws IOException {
        boolean success = true;
        if (active) {
            WireMessage message = Place.readMessage(Protocol.messageFormat, dInput);
            int apiVersion = Place.getIntOrDefault(message, 1, 0xffffffff);
            int apiTimeout = Place.getIntOrDefault(message.getMessage(2), 1, 0xffffffff);
            switch (apiVersion) {
            default:
                AuthState.handleAuthResult(apiTimeout, canvas);
                active = false;
                break;

            // Success path. The boolean at field 2 of message 3 → 1 is read, and any argument or
            // cast error while reading it counts as false. The result is handed to the canvas
            // thread through runLater.
            case 0: 
                boolean flag = false;
                message = message.getMessage(3).getMessage(1);    
                try {
                    if (message != null && message.has(2) && message.getBool(2))  {
                        flag = true;
                    }
                }
                catch (IllegalArgumentException illegalargumentexception) {
                    flag = false;
                } catch (ClassCastException ex) {
                    flag = false;
                }
                canvas.runLater(new GraphicsContext(navController, canvas, this, flag));
                break;
            } 
        }
        return success;
    }

    /**
     * Chooses a title and description string by prompt id. Ids 1 and 2 share one pair, id 4 has an
     * empty description, and unknown ids use the default pair. flag does not affect the result.
     */
    public void showPrompt(int promptId, boolean flag) {
        String labelText;
        String descriptionText;
        switch(promptId)  {
        default:
            labelText = LocationReporter.getStringById(317);
            descriptionText = LocationReporter.getStringById(316);
            break;

        case 0: 
            labelText = LocationReporter.getStringById(314);
            descriptionText = LocationReporter.getStringById(313);
            break;

        case 1: 
        case 2: 
            labelText = LocationReporter.getStringById(572);
            descriptionText = LocationReporter.getStringById(564);
            break;

        case 3: 
            labelText = LocationReporter.getStringById(318);
            descriptionText = LocationReporter.getStringById(315);
            break;

        case 4: 
            labelText = LocationReporter.getStringById(318);
            descriptionText = "";
            break;

        case 5: 
            labelText = LocationReporter.getStringById(557);
            descriptionText = LocationReporter.getStringById(556);
            break;
        }
        Object[] obj = new Object[] {
            labelText, descriptionText, new Boolean(true)
        };
        mapScreen.openUrl((String)obj[0], (String)obj[1], (Boolean)obj[2]);
    }

	/**
	 * uiHelper is assigned before the buttons are built because their positions read its metrics.
	 * Buttons exist only when reporting is allowed, and thirdButton only in test mode. Otherwise
	 * all four stay null.
	 */
	public NavigationController(MapScreen mapScreen,
			MapTileManager mapTileManager, LocationReporter locationReporter,
			PlayerSession playerSession) {
        scratchPoint = new Point();
        
        this.mapScreen = mapScreen;
        this.mapTileManager = mapTileManager;
        this.locationReporter = locationReporter;
        uiHelper = UIHelper.getInstance();
        this.playerSession = playerSession;
        LocationReporter instance = LocationReporter.getInstance();
        nextKeyCode = instance.getIntSetting("NextKey", 54);
        prevKeyCode = instance.getIntSetting("PrevKey", 52);
        bodyFont = ColorFactory.createBodyStyle(true);
        boldBlackFont = ColorFactory.createBoldBlackStyle(true);
        darkFont = ColorFactory.createDarkStyle(true);
        if (LocationReporter.isAllowed()) {
            prevButton = new TextButton(getLeftBarX(), getTopOffset(), '\ued35', '\ued36');
            nextButton = new TextButton(getMiddleBarX(), getTopOffset(), '\ued33', '\ued34');
            thirdButton = LocationReporter.isTestMode() ? new TextButton(getRightBarX(), getTopOffset(), '\ued37', '\ued38') : null;
            overlayButton = new TextButton(0, 0, 0, 0, LocationReporter.getStringById(439));
        } else {
            overlayButton = null;
            thirdButton = null;
            nextButton = null;
            prevButton = null;
        }
		
	}
	/**
	 * A "tel:" action logs the selected index and the place id (empty when the item is not a
	 * Place), then returns false so the caller still handles it. "goto:" selects the index in s1,
	 * and Integer.parseInt throws if s1 is not a decimal integer. With no model the result is
	 * false.
	 */
	public final boolean handleUri(String s, String s1) {
        if (model != null) {
            if (s.startsWith("tel:")) {
                long phone = -1L;
                Column loc = model.getSelectedItem();
                if (loc instanceof Place) {
                    phone = ((Place) loc).getPlaceId();
                }
                String selectedIdx = String.valueOf(model.getSelectedIndex());
                EventLogger.recordEvent((short)1, selectedIdx, phone != -1 ? String.valueOf(phone) : "");
            } else {
                if (s.startsWith("goto:")) {
                    setRouteIndex(Integer.parseInt(s1));
                    return true;
                }
            }
        }
		return false;
	}
	/**
	 * drawOverlay calls this in modes 1 and 2, but only mode 1 draws. The route bubble is added
	 * only for a non-zero kind code or a highlighted place.
	 */
	public void drawCurrentTarget(GraphicsContext graphics) {
        Place currentLoc = (Place)model.getSelectedItem();
        if (currentLoc != null) {
            Coordinate center = currentLoc.getCoordinate();
            if (model.getMode() == 1 && center != null) {
                mapTileManager.fillOffset(center, scratchPoint);
                drawMarker(graphics, currentLoc, scratchPoint.xCoord, scratchPoint.yCoord, model.getSelectedIndex());
                if (currentLoc.kindCode != 0 || currentLoc.isHighlighted())
                    drawRouteStep(graphics, currentLoc);
            }
        }
	}

	/**
	 * Two passes in sorted order. The first draws plain type icons for items without custom icons,
	 * or with kind code 12, unless labels are suppressed, and casts every item to Place. The
	 * second calls drawMarker for each item with a non-zero kind, so those markers paint over the
	 * first pass.
	 */
	public void drawAllMarkers(GraphicsContext graphics) {
        if (!mapScreen.suppressLabels) {
            for (int index = 0; index < model.getItemCount(); index++) {
                Place loc = (Place)model.getItemAt(model.getSortedIndex(index));
                if (loc != null && (!loc.hasCustomIcon() || loc.kindCode == 12)) {
                    Coordinate coord = loc.getCoordinate();
                    if (coord != null) {
                        mapTileManager.fillOffset(coord, scratchPoint);
                        uiHelper.drawMarkerIcon(graphics, loc.kindCode, scratchPoint.xCoord, scratchPoint.yCoord);
                    }
                }
            }
        }
        for (int index = 0; index < model.getItemCount(); index++) {
            int itemIndex = model.getSortedIndex(index);
            Column navPoint = model.getItemAt(itemIndex);
            if (navPoint != null && navPoint.getKind() != 0) {
                Coordinate coord = navPoint.getCoordinate();
                if (coord != null) {
                    mapTileManager.fillOffset(coord, scratchPoint);
                    drawMarker(graphics, navPoint, scratchPoint.xCoord, scratchPoint.yCoord, itemIndex);
                }
            }
        }
   	}
	/**
	 * Areas of geometry kind 2 or 3 anchor the bubble to the map centre rather than the place's
	 * own point. A Place with no geometry gets no anchor and draws nothing. The bubble is
	 * highlighted at the screen point plus the per-item offsets, which are zero here.
	 */
	public final void drawRouteStep(GraphicsContext g, Column navPoint) {
        Coordinate coord = null;
        if (navPoint instanceof Place) {
            Geometry region = ((Place)navPoint).geometry;
            if (region != null) {
                if (region.getKind() == 2 || region.getKind() == 3) {
                    coord = mapTileManager.getCenter();
                } else {
                    coord = navPoint.getCoordinate();
                }
            }
        } else  {
            coord = navPoint.getCoordinate();
        }
        if (coord != null) {
            mapTileManager.fillOffset(coord, scratchPoint);
            routeView.setHighlight(scratchPoint.xCoord + getOffsetX(navPoint), scratchPoint.yCoord + getOffsetY(navPoint));
            int centeredX = getCenteredX();
            routeView.render(g, centeredX, 0);
        }
	}

    public int getOffsetX(Column column) {
        return 0;
    }
	public int getOffsetY(Column column) {
		return 0;
	}
    public int getItemHeight(Column column) {
        return 0;
    }
	public int getItemWidth(Column column) {
		return 0;
	}

	/**
	 * A Directions list shifts hit tests up by half the marker height for kind 3. The current
	 * selection wins if it is still hit. Otherwise the first marker hit in list order is chosen,
	 * then the first place whose area (kind 2 or 3) contains the point. -1 means nothing matched.
	 */
	public final int findNearestIndex(Coordinate center) {
        int proximity = 0;
        if (model instanceof Directions) {
            proximity = uiHelper.getMarkerHeight((byte)3) / 2;
        }
        int index;
        if((index = model.getSelectedIndex()) < 0 || !isOverMarker(model.getItemAt(index), center, proximity)) {
            for(index = 0; index < model.getItemCount(); index++)
                if(isOverMarker(model.getItemAt(index), center, proximity))
                    return index;

            for (index = 0; index < model.getItemCount(); index++) {
                Column loc = model.getItemAt(index);
                boolean isInside = false;
                if (loc != null && (loc instanceof Place)) {
                    Place targetLoc = (Place)loc;
                    ZoomLevel zoom = mapTileManager.getLevel();
                    Geometry location = targetLoc.geometry;
                    isInside = location != null ?  (location.getKind() == 2 ? AuthResult
                        .containsPoint(playerSession.getPathSet().getPathData((AuthResult)location, zoom), center, zoom) : (location.getKind() == 3 ? PolygonArea
                        .containsPoint(playerSession.getPathSet().getPathData((PolygonArea)location, zoom), center, zoom) : false)) 
                        	: false;

                }
                if (isInside) {
                    return index;
                }
            }
            return -1;
        }
        return index;
	}

	/**
	 * Scans under the queue lock for a pending timer. The lock is released before enqueue, which
	 * takes it again.
	 */
	public void postTimerIfAbsent() {
        synchronized(eventQueue) {
            for(int i = 0; i < eventQueue.size(); i++) {
                Object ev[] = (Object[])eventQueue.elementAt(i);
                if(ev[0] == "timer")
                    return;
            }
        }
        enqueue(timerEvent);
	}
	
	/**
	 * The lock is held only to take the head element, so handlers run unlocked and may enqueue
	 * more. Those events are handled by this same loop, since enqueue schedules run() again only
	 * after the queue has emptied.
	 */
	public void run() {
		do
        {
            Object ev[] = null;
            synchronized(eventQueue)
            {
                if(eventQueue.isEmpty())
                    break;
                ev = (Object[])eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
            }
            try
            {
                String eventType = (String)ev[0];
                // Event types are matched by identity with ==, so they must be posted with the
                // same string literals used here. Types with no branch are dropped.
                if(eventType != "timer")
                {
                    if(eventType == "datarequest")
                    {
                        mapScreen.onEvent((Persistable)ev[1]);
                        continue;
                    }
                    if(eventType == "gpsfix")
                    {
                    	mapScreen.onPauseUi();
                        continue;
                    }
                    if(eventType == "gpserror")
                    {
                    	mapScreen.onStatusCode(((Integer)ev[1]).intValue());
                        continue;
                    }
                    if(eventType == "loginsuccessful")
                    {
                    	mapScreen.onRouteDone(true);
                        continue;
                    }
                    if(eventType == "loginfailed")
                    {
                    	mapScreen.onRouteDone(false);
                        continue;
                    }
                    if(eventType == "photomapcellid")
                    {
                        mapScreen.checkNavigating();
                        continue;
                    }
                    if(eventType == "etaRequest")
                        mapScreen.setDirections((Context)ev[1], true);
                } else
                {
                	mapScreen.updateFrame();
                }
            }
            catch(Throwable t)
            {
                EventLogger.logFatalError("UI", t);
            }
        } while(true);
	}

    /**
     * Uses the route widget when a panel is active, else routeView in mode 1. For example, a last
     * time of 1000 and a current time of 1040 pass 40 ms to onFlagChange. The result is true only
     * when the widget then reports cached bounds.
     */
    public final boolean updateElapsed() {
        Object container;
        if(!isRouteActive()) {
            if(model != null && model.getMode() == 1 && routeView != null)
                container = routeView;
            else
                return false;
        } else {
            container = routeWidget;
        }
        if(container != null)
        {
            boolean updated = false;
            long now = System.currentTimeMillis();
            if(lastUpdateTime != 0L)
            {
                ((Widget) (container)).onFlagChange((int)(now - lastUpdateTime));
                if(((Widget) (container)).takeCachedBounds() != null)
                    updated = true;
            }
            lastUpdateTime = now;
            if(updated)
            	return true;
        }
        return false;
    }

    /**
     * requestCount is overwritten with a code for the path each key takes. With an active panel,
     * the widget sees the key first: -2 consumes it (logged for a ScrollingList on target codes 4
     * or 3), -3 opens the current link, and target code 8 reloads the route.
     */
    public final boolean handleEvent(KeyPress keypress) {
        mapScreen.requestCount = 100;
        if(!isRouteActive())
        {
            if(model != null && model.getMode() == 1)
            {
            	mapScreen.requestCount = 106;
                if(routeView != null && routeView.findKeyHit(keypress) != -1)
                    return true;
            }
        } else
        {
        	mapScreen.requestCount = 101;
            int action = routeWidget.findKeyHit(keypress);
            if(action == -2)
            {
            	mapScreen.requestCount = 102;
                if((routeWidget instanceof ScrollingList) && (keypress.targetCode == 4 || keypress.targetCode == 3))
                {
                	mapScreen.requestCount = 103;
                    EventLogger.recordEvent((short)5, (new StringBuffer()).append('t').append(((ScrollingList)routeWidget).selectedIndex).toString(), String.valueOf(model.getSelectedIndex()));
                }
                return true;
            } else
            if(action == -3)
            {
            	mapScreen.requestCount = 104;
                handleExternalLink();
                return true;
            } else
            if(keypress.targetCode == 8)
            {
            	mapScreen.requestCount = 105;
                reloadRoute();
                return true;
            }
        }
        // Target code 6 is remapped to the same synthetic key as the third button when the start
        // style matches either alternate style. Any other key goes to handleInput, which returns
        // false here.
        if(LocationReporter.isAllowed() && keypress.targetCode == 6 && (ConfigKeys.altEndStyle.equals(getStartStyle()) || ConfigKeys.altStartStyle.equals(getStartStyle())))
        {
            return handleInput(new KeyPress(35, 35, 0x0d, false));
        } else
        {
        	mapScreen.requestCount = 107;
            return handleInput(keypress);
        }
    }
    public boolean handleInput(KeyPress keypress) {
		return false;
	}
    /**
     * Without a panel, a tap inside routeView in mode 1 switches to mode 2. Other taps become a
     * map coordinate offset from the screen centre; on 240×320, a tap at (200, 100) is offset (80,
     * -60). A test-mode tap on a found marker also switches to mode 2. Unhandled events fall
     * through to the buttons.
     */
    public final boolean handlePointer(PointerEvent c) {
        if (isNotRouting() || routeWidget == null) {
            if (c.isActiveState() || c.isKindQuad()) {
                if (routeView != null && model.getMode()==1 && c.isActiveState() && routeView.containsPoint(c.x - getCenteredX(), c.y - routeView.y)) {
                    return onReset();
                }
                int selectedIndex = findNearestIndex( 
                		mapTileManager.getCenter().offsetBy(
                				c.x - uiHelper.width / 2, c.y - uiHelper.height / 2, mapTileManager.getLevel()));
                if (selectedIndex >= 0) {
                    boolean katPressed = false;
                    if (LocationReporter.isTestMode() && c.isActiveState())
                        katPressed = true;
                    return selectRouteIndex(selectedIndex, katPressed);
                }
            }
        } else {
            // With a panel, only the panel and, in test mode, the overlay button and the failed or
            // closed gestures are tried. This path returns before handleNavKey.
            int action = routeWidget.handleMouse(c);
            switch(action) {
            case -3: 
                handleExternalLink();
                return true;
            case -2:
                return true;
            default:
                if (LocationReporter.isTestMode()) {
                    switch (overlayButton.handleMouse(c)) {
                    case 3:
                        mapScreen.sendKeyAction(new KeyPress(35, 35, 0x0d, false));
                        return true;
                    default:
                        if (c.isFailed()) {
                            mapScreen.sendKeyAction(KeyPress.createFromCode(4));
                            return true;
                        }
                        if (c.isClosed()) {
                            mapScreen.sendKeyAction(KeyPress.createFromCode(3));
                            return true;
                        }
                        break;
                    }
                }
                return false;
            }
        }
        return handleNavKey(c);
	}
	public boolean hasSearch() {
		return true;
	}

	private int getRightBarX() {
        int x = uiHelper.width;
        if (LocationReporter.isAllowed())
            x -= uiHelper.getIconSize();
        if (LocationReporter.isTestMode())
            x -= uiHelper.getIconSize();
        return x;
	}

 	/**
 	 * Does not assign the model field. It drops the saved pairs when the list differs, then hands
 	 * the list to onModelChanged, which is empty here.
 	 */
 	public final void setModel(ItemList itemList) {
        if (itemList != model)
            clearLegFields();

        onModelChanged(itemList);
	}

    /**
     * run() is scheduled only when the queue goes from empty to non-empty. For example, three
     * quick posts schedule one run(), which drains all three.
     */
    public void enqueue(Object[] ev) {
        boolean wasEmpty = false;
        synchronized(eventQueue)
        {
            if(eventQueue.isEmpty())
                wasEmpty = true;
            eventQueue.addElement(ev);
        }
        if(wasEmpty)
            canvas.runLater(this);
	}

    public boolean isFocusable() {
		return false;
	}

	/**
	 * A stored cell id of -1 yields the placeholder key after clearReady. Otherwise a key is built
	 * from the stored cell id, LAC, MNC and MCC.
	 */
	public WorldKey getCellLocation() {
        int cellId = PreferenceStore.getIntProperty("CELLID", 10);
        if (cellId != -1) {
            int lac = PreferenceStore.getIntProperty("LAC", 10);
            int mnc = PreferenceStore.getIntProperty("MNC", 10);
            int mcc = PreferenceStore.getIntProperty("MCC", 10);
            return WorldKey.createNow(null, -1, cellId, lac, -1, mnc, mcc, -1, -1, -1);
        } else {
            WorldKey.clearReady();
            return WorldKey.getPlaceholder();
        }
	}

	public String getSubtitle() {
		return null;
	}
	/**
	 * Writes only when the value changes, as a four-byte big-endian int of 0 or 1 that
	 * hasAcceptedTerms decodes. The store is flushed right after writing.
	 */
	private static void storeTermsAccepted(boolean value) {
        if (termsAccepted == null || termsAccepted.booleanValue() != value) {
            termsAccepted = new Boolean(value);
            byte val[] = new byte[4];
            val[3] = (byte)(value ? 1 : 0);
            FileStore store = LocationReporter.getInstance().getStore();
            store.store("TERMS_ACCEPTED_SETTING", val);
            LocationReporter.getInstance().getStore().flush();
        }
	}
	/**
	 * Loads from the store once. A missing value, a wrong length or any value other than 1 reads
	 * as false. Local auth is checked on every call, not cached.
	 */
	public static boolean hasAcceptedTerms() {
        if (termsAccepted == null) {
            boolean accepted = false;
            byte[] val = LocationReporter.getInstance().getStore().read("TERMS_ACCEPTED_SETTING");
            if (val != null && val.length == 4) {
                // stored as a big-endian int
                int tmp = 0;
                tmp |= (val[0] & 0xff) << 24;
                tmp |= (val[1] & 0xff) << 16;
                tmp |= (val[2] & 0xff) << 8;
                tmp |= (val[3] & 0xff);
                accepted = tmp == 1 ? true : false;
            }
            termsAccepted = new Boolean(accepted);
        }
        return termsAccepted.booleanValue() && AuthState.hasLocalAuth();
	}
	
	public static boolean isOffline() {
       return !LocationReporter.isAllowed();
	}
	public boolean isRunning() {
		return isActive();
	}
	public boolean allowsDrag() {
		return false;
	}
	
    public static boolean isActive()
    {
        return active;
    }

	public NavigationController() {
	}

	/**
	 * Static entry point for the private shutdown sequence.
	 */
	public static void shutdown(NavigationController controller) {
		controller.shutdownChildren();
	}

	public boolean isRequestable() {
		return true;
	}
	public boolean canZoom() {
		return true;
	}
	public String getCurrentUrl() {
		return null;
	}
	public ChoiceGroup getCurrentView() {
		return null;
	}
	/**
	 * Each call adds a new marker to routeScroll.
	 */
	public final ScrollBar getRouteMarker() {
		return createStartMarker(routeScroll);
	}
	/**
	 * Empty text returns null and adds nothing. Otherwise the label takes its colour from the font
	 * and is added to the parent.
	 */
	public static TextLabel createLabelInternal(FontRenderer font, String labelText, WidgetGroup parentWidget, int offset) {
        if (!TextUtil.isEmpty(labelText)) {
            TextLabel tBox = new TextLabel(0, 0, offset, font, labelText);
            tBox.alwaysVisible = true;
            tBox.color = font.getStoredColor();
            parentWidget.add(tBox);
            return tBox;
        } else {
            return null;
        }
	}
    /**
     * A null or empty category returns null without touching the pane.
     */
    public final LinkLabel createNamedLabel(String categoryName, String name, ScrollPane parentWidget) {
        if (categoryName == null || categoryName.length() == 0) {
            return null;
        } else {
            LinkLabel cBox = new LinkLabel(4, 0, ItemListScreen.getWidth(parentWidget), bodyFont, categoryName, name, 4);
            cBox.alwaysVisible = true;
            parentWidget.add(cBox);
            return cBox;
        }
    }
   /**
    * Adds a full-width bar to the pane and returns it to the caller.
    */
   public static ScrollBar createStartMarker(ScrollPane parentWidget) {
        ScrollBar marker = new ScrollBar(0, 0, ItemListScreen.getWidth(parentWidget), true, -1184275, 2);
        marker.alwaysVisible = true;
        parentWidget.add(marker);
        return marker;
    }
    /**
     * Wraps gBox in a full-width button and adds only the button to the pane.
     */
    public static ButtonWidget createPointMarker(Widget gBox, ScrollPane parentWidget) {
        ButtonWidget pBox = new ButtonWidget(0, 0, ItemListScreen.getWidth(parentWidget), gBox);
        pBox.alwaysVisible = true;
        parentWidget.add(pBox);
        return pBox;
    }
    /**
     * Indents by the link indent of the body font and uses the helper's icon layers. The widget is
     * added to the pane.
     */
    public final WrappedTextWidget createTextMarker(String categoryName, ScrollPane parentWidget) {
        WrappedTextWidget cMarker = new WrappedTextWidget(4, 0, ItemListScreen.getWidth(parentWidget), 
        		LinkLabel.getLinkIndent(bodyFont), 0, bodyFont, categoryName, false, uiHelper.iconLayers);
        cMarker.alwaysVisible = true;
        parentWidget.add(cMarker);
        return cMarker;
    }
    
    /**
     * The inner label is 12 pixels narrower than the pane before it is wrapped in a point marker.
     */
    public final ButtonWidget createLabelMarker(String labelText, ScrollPane parentWidget) {
        TextLabel lBox = new TextLabel(0, 0, ItemListScreen.getWidth(parentWidget) - 12, bodyFont, labelText);
        lBox.color = -16621882;
        return createPointMarker(lBox, parentWidget);
    }


    /**
     * The Persistable methods below delegate to the hooks above, so subclasses change
     * serialization by overriding those hooks.
     */
    public int getTypeId() {
        return getPrevKeyCode();
    }

    public boolean isEnabled() {
        return isRequestable();
    }

    public boolean isExclusive() {
        return isUpdateAvailable();
    }

    public boolean isPersistent() {
        return hasSearch();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        writeMessage(out);
    }

    /**
     * Parsing happens only while the static active flag is set.
     */
    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readMessage(in);
    }

    public void clear() {
        clearInactiveState();
    }

    /** Posts an event with no data to run() on the canvas thread. */
    public void fireEvent(String eventType) {
        enqueue(new Object[] {eventType, null});
    }

    /** Posts an event with its data to run() on the canvas thread. */
    public void fireEventWithData(String eventType, Object data) {
        enqueue(new Object[] {eventType, data});
    }

    /** The list this panel shows. */
    public ItemList getCurrentItem() {
        return model;
    }

    /** Runs an action this panel handles itself (handleUri). False leaves it to the map screen. */
    public boolean handleUrl(String action, String argument) {
        return handleUri(action, argument);
    }

    /** Selects the item at index (-1 for none) and rebuilds the panel. */
    public void setSelection(int index) {
        setRouteIndex(index);
    }

    /** How this panel draws its item markers. */
    public MarkerStyle markerStyle;

    public void setMarkerStyle(MarkerStyle style) {
        markerStyle = style;
    }

    /** The user accepted the terms of location sharing. */
    public static void acceptTerms() {
        // Persists true, but hasAcceptedTerms still also requires local auth.
        storeTermsAccepted(true);
    }
}
