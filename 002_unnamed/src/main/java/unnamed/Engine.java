package unnamed;

import com.google.googlenav.GoogleNav;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Engine implements LifecycleListener, ActionHandler, Updatable, ResultListener, Callback {
	private static final TextPainter sizingFont = PaintFactory.blackPaint(false);
	private final TextPainter accentFont = PaintFactory.createFont(1, false, -65536);
	private volatile boolean stopped;
	private int tickCount;
	public final long startTime;
	private long exitDeadline;
	private boolean restartOnExit;
	private final boolean useAnimation;
	private long nextRefreshAt;
	private long lastActivityTime;
	private long lastIdleCheck;
	public volatile String pendingUrl;
	public String pendingTitle;
	/** Title of the last page loaded in a place panel. */
	public String startLabel;
	public boolean dirty;
	private static final boolean hasMemory;
	private final PreviewController preview;
	private final AppConfig notifier;
	private final AuthSession authSession;
	private final AppConfig resultHandler;
	private final SyncSession syncSession;
	private final TileMapController tiles;
	private final SyncSession refreshSession;
	private final SyncSession trafficSession;
	private final GoogleNav host;
	private final Storage storage;
	private final GpsMarker gpsMarker;
	private final NavigationHandler navHandler;
	private final TaskDispatcher taskDispatcher;
	private final StatusListener statusListener;
	public final MenuCanvas canvas;
	public final MenuCommand quitCommand;
	public final long lastSessionTime;
	public final MapCanvas mapCanvas;
	public final MapCanvas overlayCanvas;
	private static int altZoomIn = 0;  // keyCode
	private static int altZoomOut = 0; // keyCode
	private static boolean altZoomEnabled = false;
	private static String cachedText = "";
	public static int stateA = 0;
	public static int stateB = 0;
	private AppConfig app;
	private boolean suspended;
	private boolean ready;
	private boolean visible;
	private boolean needsRedraw;
	private int screenWidth;
	private MenuCommand leftSoftKey;
	private MenuCommand rightSoftKey;
	private ToolBar toolBar;
	private Route scrollAnimation;
	private long dragStartTime;
	private Item pendingLocation;
	private NavigationHandler menuNav;
	private TimerThread timerThread;
	private boolean pendingRedraw;
	private int screenHeight;
	private KeyPress heldKey;
	private boolean pressActive = false;
	private ImageWrapper cachedImage;
	private Painter cachedPainter;
	private long cacheResetTime;

	static {
		hasMemory = Runtime.getRuntime().totalMemory() >= 1048576L;
	}

	private static void saveSessionTime() {
		Registry.putLong("LastSessionTime", System.currentTimeMillis());
	}

	public final void setPainter(Painter kcPainter) {
		this.cachedPainter = kcPainter;
	}

	/**
	 * Draws the screen: the map tiles, then the labels of the two soft keys on a bar at the
	 * bottom unless native commands are used. A map still loading asks for another frame.
	 */
	public final void paint(Painter g) {
		this.needsRedraw = this.tiles.paint(g, true, false, false, true);
		this.gpsMarker.paintDot(g);
		// The layer in front: its places on the map, and its list or details when open.
		NavigationHandler layer = this.mapCanvas != null ? this.mapCanvas.getActiveLayer() : null;
		if (layer != null) {
			layer.paintLayer(g, this.tiles);
		}
		// An open page screen (e.g. the terms page, the page browser) is drawn over the map.
		BaseScreen task = this.taskDispatcher != null ? this.taskDispatcher.activeTask : null;
		if (task != null && task.frame() != null) {
			task.frame().paint(g, 0, 0);
		}
		// So is a form with its rows (e.g. the search form and its recent queries), unless a list
		// of its own is open over it (the directions form's start, end or time list) or a point is
		// being picked on the map under it.
		if (task instanceof RecentListScreen && ((RecentListScreen) task).style != null && task.frame() == null
				&& !task.isScrollable()) {
			((RecentListScreen) task).style.paint(g, 0, 0);
		}
		if (this.toolBar != null) {
			this.toolBar.paint(g);
		}
		TextPainter font = g.getDelegate();
		if (!AppConfig.useNativeCommands) {
			MenuCommand left = leftCommand();
			MenuCommand right = rightCommand();
			int barHeight = font.getFontHeight() + 4;
			int top = this.screenHeight - barHeight;
			if (left != null || right != null) {
				g.setColor(0xEEEEEE);
				g.fillRect(0, top, this.screenWidth, barHeight);
				g.setColor(0x000000);
				if (left != null) {
					font.drawStringTo(g, left.label, 2, top + 2);
				}
				if (right != null) {
					font.drawStringTo(g, right.label,
							this.screenWidth - 2 - font.stringWidth(right.label), top + 2);
				}
			}
		}
		String message = this.notifier.getMessage();
		if (message != null) {
			int boxHeight = font.getFontHeight() + 4;
			g.setColor(0xFFFFE0);
			g.fillRect(0, 0, this.screenWidth, boxHeight);
			g.setColor(0x000000);
			g.drawRect(0, 0, this.screenWidth - 1, boxHeight - 1);
			font.drawStringTo(g, message, 2, 2);
		}
		this.lastIdleCheck = System.currentTimeMillis();
	}

	/**
	 * Routes a key press. An open task (screen or menu) gets it first, then the map layer in
	 * front; a key neither takes works the map: the arrows scroll (and keep scrolling while held,
	 * see tick), the soft keys (5, 6) run their commands, 11 opens the menu, 20/21 and the
	 * AltZoomInKey/AltZoomOutKey keys zoom, select (7) acts on the item at the map center and
	 * 8/22 go back.
	 */
	public final void onKeyEvent(KeyPress keyPress) {
		if (suspended || stopped) {
			return;
		}
		markActivity();
		this.notifier.clearMessage();
		if (this.toolBar.handleKey(keyPress)) {
			// The menu's exit stops the engine: the ended MIDlet has no display for soft keys.
			if (!stopped) {
				updateSoftKeys();
			}
			repaint();
			return;
		}
		if (taskDispatcher.isActive()) {
			int result = taskDispatcher.handleKey(keyPress);
			// 5: the task leaves the key to the map (a point being picked on it).
			if (handleTaskCommand(result) || (result != 0 && result != 5)) {
				updateSoftKeys();
				repaint();
				return;
			}
		}
		NavigationHandler handler = this.mapCanvas.getActiveLayer();
		if (handler != null && handler.handleKey(keyPress)) {
			// A link the layer chose (a row of a place's page) is opened, as after a tap.
			if (this.pendingUrl != null) {
				String url = this.pendingUrl;
				this.pendingUrl = null;
				openLink(url);
				updateSoftKeys();
			}
			repaint();
			return;
		}
		int code = keyPress.code;
		if (altZoomEnabled && keyPress.rawCode == altZoomIn) {
			code = 20;
		} else if (altZoomEnabled && keyPress.rawCode == altZoomOut) {
			code = 21;
		}
		switch (code) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (canScroll() && scroll(keyPress, 6)) {
					heldKey = keyPress;
					pressActive = true;
					dragStartTime = 0L;
				}
				break;
			case 5:
			case 6: {
				MenuCommand command = code == 5 ? leftCommand() : rightCommand();
				if (command == ServiceTable.OPTIONS) {
					// The options soft key opens the menu.
					this.toolBar.showPopup();
				} else if (command != null && !AppConfig.useNativeCommands) {
					// With native commands, handleAction runs the command itself.
					onCommand(command);
				}
				break;
			}
			case 11:
				showMenu();
				break;
			case 20:
				if (tiles.zoom().next() != null) {
					tiles.setZoom(tiles.zoom().next());
				}
				break;
			case 21:
				if (tiles.zoom().previous() != null) {
					tiles.setZoom(tiles.zoom().previous());
				}
				break;
			case 7:
				// Select on the map with no task open: the context menu of the map point.
				if (taskDispatcher.isActive()) {
					runSelectedAction();
				} else {
					showMenu();
				}
				break;
			case 8:
			case 22:
				setHandler(null);
				break;
			default:
				// The menu's shortcut keys: 2 satellite/map, 7 traffic, 0 my location, * favourites.
				if (keyPress.asChar() == '2') {
					onCommand(isSatelliteShown() ? ToolBar.MAP_VIEW : ToolBar.SATELLITE);
				} else if (keyPress.asChar() == '7' && EmptyTile.trafficAvailable()) {
					onCommand(isTrafficOn() ? ToolBar.HIDE_TRAFFIC : ToolBar.TRAFFIC);
				} else if (keyPress.asChar() == '0') {
					onCommand(ToolBar.MY_LOCATION);
				} else if (keyPress.asChar() == '*') {
					onCommand(ToolBar.FAVORITES);
				} else {
					captureKey(keyPress.rawCode);
				}
				break;
		}
		updateSoftKeys();
		repaint();
	}

	/** The menu shows "map view" instead of "satellite" while the satellite view is on. */
	public final boolean isEditing() {
		return isSatelliteShown();
	}

	/** The menu shows "hide traffic" while traffic is on. */
	public final boolean hasSelection() {
		return isTrafficOn();
	}

	/** Clearing the map is offered while some layer shows something. */
	public final boolean canPrint() {
		return hasLayers();
	}

	// ---- the route shown in the steps view

	/** The steps view that shows the current route, or null. */
	private DirectionStepsView routeListener;
	/** The text of the step in front, as the steps view last described it. */
	public String data;
	/** The item picked on the map for the route, cleared when the steps view takes over. */
	public Locatable selection;

	public final void setListener(DirectionStepsView listener) {
		this.routeListener = listener;
	}

	/** The route left the map: the steps view no longer follows it. */
	public final void detach(ComponentHost route) {
		this.routeListener = null;
		repaint();
	}

	/** True while a route is shown in the steps view. */
	public final boolean hasRoute() {
		return this.routeListener != null;
	}

	public final MenuCanvas getCanvas() {
		return this.canvas;
	}

	/**
	 * The step list's link row (logged "va", as the links' list logs "cl"): the links of the
	 * route's places (LinkListScreen).
	 */
	public final void delete(Directions route) {
		taskDispatcher.startSaveTask(route);
	}

	/** Sends the route by mail: its name as the subject, its summary as the text. */
	public final void share(Directions route) {
		host.openUrl(Checker.buildMailto(null, route.getLabel(), route.describeRoute()));
	}

	/** The friends layer comes to the front. */
	public final void attach(LocationHistoryScreen screen) {
		setHandler(screen);
	}

	/** Opens a link outside the app (a call, a web site). */
	public final void openUrl(String url) {
		host.openUrl(url);
	}

	/** Leaves the layer in front and shows the plain map. */
	public final void goBack() {
		setHandler(null);
		repaint();
	}

	public final void refresh() {
		refreshDisplay();
	}

	/**
	 * Sends a directions request (type 28); with showProgress the user is told it is on its
	 * way.
	 */
	public final void openRoute(Directions route, boolean showProgress) {
		TileMapController.getInstance().record(route);
		if (showProgress) {
			this.notifier.show(AppConfig.getString(421), 0);
		}
		repaint();
	}

	/**
	 * Opens the directions form for the start and end of the request; with repaint the map is
	 * drawn again behind it.
	 */
	public final void dispatchTask(DateInputForm request, boolean repaint) {
		taskDispatcher.planRoute(request.getStartLimit(), request.getEndLimit(), viewState());
		if (repaint) {
			repaint();
		}
	}

	/** Opens the route picked in the list of routes. */
	public final void openSelection(Directions route, boolean showProgress) {
		openRoute(route, showProgress);
	}

	public final void panTo(Item point, boolean gps) {
		moveTo(point, gps);
	}

	/** Moves the map to the point. */
	public final void showItem(Item point) {
		moveTo(point, false);
	}

	/** Moves the map to the point; keepFollowing leaves the GPS following on. */
	public final void showItem(Item point, boolean keepFollowing) {
		moveTo(point, keepFollowing);
	}

	/** Runs the search for another page of results. */
	public final void showItem(PageFactory page, boolean paging) {
		showPage(page, paging);
	}

	/** The map stops following the GPS, so it stays where the results list puts it. */
	public final void clearSelection() {
		gpsMarker.stopFollowing();
	}

	/** The mode the results list was in when its search was changed or restored. */
	public byte searchMode;

	public final void setMode(byte mode) {
		this.searchMode = mode;
	}

	/** The layer of the handler comes to the front. */
	public final void attach(NavigationHandler handler) {
		setHandler(handler);
	}

	public final void show(Item point) {
		moveTo(point, false);
	}

	public final void showStatus(String message, int flag) {
		alert(message, flag);
	}

	public final void startRoute(EmptyTile from, EmptyTile to) {
		planTrip(from, to);
	}

	public final void animate(Item[] vertices, int totalDuration, int speed, int viewportWidth) {
		animatePath(vertices, totalDuration, speed, viewportWidth);
	}

	/** Runs a menu command. */
	public final void dispatch(MenuCommand command) {
		onCommand(command);
	}

	/** True while the engine is started. */
	public final boolean isRunning() {
		return !stopped;
	}

	/** Starts a search (see openPage). */
	public final void sendRequest(String searchQuery, int district, int zoomLevel, int slot,
			Route nearbyQuery, String caption, ResultPageHandler handler) {
		openPage(searchQuery, district, zoomLevel, slot, nearbyQuery, caption, handler);
	}

	public final void request(String searchQuery, int district, int zoomLevel, int slot,
			Route nearbyQuery, String caption, ResultPageHandler handler) {
		openPage(searchQuery, district, zoomLevel, slot, nearbyQuery, caption, handler);
	}

	/** A location fix arrived (on the UI thread): the marker follows it and the map is redrawn. */
	public final void onGpsFix() {
		gpsMarker.update();
		repaint();
	}

	/** The serving cell changed: the country code sent with requests is updated. */
	public final void onCellChanged() {
		updateCountryCode();
	}

	/**
	 * A route asks for its travel times: with send set it is queued with the dispatcher; the
	 * map is redrawn either way.
	 */
	public final void add(ComponentHost host, boolean send) {
		if (send && host instanceof ServerRequest) {
			TileMapController.getInstance().enqueue((ServerRequest) host);
		}
		repaint();
	}

	/** The app is going away: the session time and the map position are saved. */
	public final void onStop() {
		saveSessionTime();
		tiles.saveMapInfo();
		// The route shown is kept for the next start (TaskDispatcher.restoreSession).
		taskDispatcher.updateNavigation();
	}

	public final void onPointerEvent(InputEvent floatState) {
		if (!suspended && !TreeNode.sharedInstance().locked) {
			markActivity();
			if (AppConfig.isTouchScreen()) {
				mapCanvas.currentHandler().onTouch();
				preview.refreshButtons();
				gpsMarker.onTouch();
				taskDispatcher.onTouch();
			}
			NavigationHandler handler = this.mapCanvas.getActiveLayer();
			AppConfig messages = this.notifier;
			KeyPress.ofCode(0);
			messages.clearMessage();
			if (!this.toolBar.handlePointer(floatState)) {
				boolean z5 = false;
				// a press on the bottom bar acts as a soft key
				if (floatState.isPressed() && !AppConfig.useNativeCommands) {
					PageFactory gvSettings = PageFactory.getInstance();
					int barHeight = this.screenHeight - gvSettings.softKeyHeight;
					int ay = AppConfig.reserveBottomBar() ? barHeight - 16 : barHeight;
					if (floatState.yPos >= ay) {
						int rightWidth = PageFactory.getInstance().commandWidth(rightCommand());
						int leftWidth = PageFactory.getInstance().commandWidth(leftCommand());
						int cmd = 0;
						int x = this.screenWidth - rightWidth;
						if (floatState.xPos > x) {
							cmd = !this.toolBar.isMenuOpen() ? 6 : 8;
						} else if (floatState.xPos < leftWidth) {
							cmd = 5;
						}
						if (cmd != 0) {
							onKeyEvent(KeyPress.ofCode(cmd));
							z5 = true;
						}
					}
				}
				if (!z5 && (taskDispatcher.isActive() ? (
						!this.handleTaskCommand(this.taskDispatcher.handlePointer(floatState))
								&& (!taskDispatcher.passesInput() || !handleOverlayInput(floatState))) :
						(handler == null || !handler.handlePointer(floatState))) && !handleOverlayInput(floatState)) {
					if (canScroll()) {
						if ((floatState.isPressed() || AppConfig.tapOnPress() && floatState.isPressed())
								&& this.pendingLocation != null) {
							PageFactory gvSettings = PageFactory.getInstance();
							int px = floatState.xPos - gvSettings.cursorWidth / 2;
							int py = floatState.yPos - gvSettings.cursorHeight / 2;
							Offset rp = new Offset(px, py);
							centerOn(
									this.pendingLocation.offset(rp.x, rp.y, tiles.zoom()));
							onKeyEvent(KeyPress.ofCode(7));
						} else if (floatState.isTypeMouse()) {
							Offset rg = floatState.payload;
							if (rg != null) {
								centerOn(
										pendingLocation.offset(rg.x, rg.y, tiles.zoom()));
							}
						} else {
							this.pendingLocation = this.tiles.center();
						}
					} else {
						this.pendingLocation = this.tiles.center();
					}
				}
			}
			if (this.pendingUrl != null) {
				String str = this.pendingUrl;
				this.pendingUrl = null;
				openLink(str);
			}
			if (!floatState.isTypeMouse()) {
				repaint();
				return;
			}
			pendingRedraw = true;
		}
	}

	public final void tick() {
		if (Thread.currentThread() instanceof TimerThread) {
			// The tick works on the screens, tasks and soft keys that the UI thread handles keys
			// on: the timer queues it (one at a time) as a "timer" event for the UI thread.
			navHandler.scheduleTimer();
			return;
		}
		if (visible) {
			if (!suspended) {
				long currentTime = System.currentTimeMillis();
				if (currentTime > exitDeadline) {
					if (restartOnExit) {
						host.restart();
					} else {
						exit();
					}
				}
				boolean needsRepaint = false;
				dirty = false;
				boolean forceRepaint = pendingRedraw || !needsRedraw;
				pendingRedraw = false;
				if (heldKey != null && currentTime - lastActivityTime > 100L && canScroll() && pressActive) {
					int distance;
					if (dragStartTime != 0L) {
						int ds = (int) ((int) (currentTime - dragStartTime) * 6L);
						distance = ds / 50;
						dragStartTime = currentTime - (ds % 50);
					} else {
						distance = 6;
						dragStartTime = currentTime;
					}
					distance = Math.min(distance, 12);
					dirty |= scroll(heldKey, distance);
				} else {
					dragStartTime = 0L;
				}
				boolean timeReached = false;
				if (currentTime > nextRefreshAt) {
					timeReached = true;
					nextRefreshAt = currentTime + 500L;
					tickCount++;
					if (this.gpsMarker.isBlinking() || TileMapController.getInstance().isLoading() || this.gpsMarker.isMoving()) {
						needsRepaint = true;
					}
				}
				if (this.preview.checkDeadline()) {
					needsRepaint = true;
					this.mapCanvas.currentHandler().invalidate();
				}
				dirty |= this.mapCanvas.currentHandler().updateAnimation();
				if (scrollAnimation != null) {
					// A map move in progress: the centre goes along it until its time is up.
					Route move = scrollAnimation;
					tiles.setCenter(move.animationPoint(currentTime));
					if (move.isAnimationDone(currentTime) && scrollAnimation == move) {
						scrollAnimation = null;
					}
					dirty = true;
				}
				BaseScreen c = this.taskDispatcher.activeTask;
				if (!(c == null)) {
					dirty |= c.update(timeReached);
					if (c.isFinished()) {
						needsRepaint = true;
						this.runSelectedAction();
					}
				}
				if (this.notifier.updateMessage()) {
					needsRepaint = true;
				}
				long idleThreshold = this.isAnimating() ? 50L : 5000L;
				if (this.lastIdleCheck + idleThreshold <= currentTime) {
					needsRepaint = true;
				}
				boolean z = this.overlayCanvas.update()
						|| (needsRepaint || forceRepaint);
				if (this.trafficSession.isEnabled()) {
					if (this.lastActivityTime + 2700000L < System.currentTimeMillis()) {
						z |= true;
						setTraffic(false);
					}
				}
				EventLog.flushPending();
				z |= gpsMarker.update() | dirty;
				dirty |= isAnimating();
				if (z) {
					updateSoftKeys();
					repaint();
				}
			}
		}
	}

	private boolean handleTaskCommand(int cmd) {
		switch (cmd) {
			case 1:
				runSelectedAction();
				return true;
			case 2: {
				boolean isTask = taskDispatcher.hasResults();
				taskDispatcher.closeMenu();
				mapCanvas.currentHandler().invalidate();
				if (isTask) {
					mapCanvas.resultsList.setStateAndReset(taskDispatcher.results());
					return true;
				}
				break;
			}
			case 3:
			case 9:
				break;
			case 12: {
				NavigationHandler state = mapCanvas.getActiveLayer();
				if (state != null && state.equals(mapCanvas.trafficUi)
						&& state.handleKey(new KeyPress(35, 35, 0, false))) {
					runSelectedAction();
					return true;
				}
				break;
			}
			case 13:
			case 16: {
				taskDispatcher.closeMenu();
				taskDispatcher.shutdown();
				restartOnExit = cmd == 16;
				exitDeadline = System.currentTimeMillis() + 3000L;
				EmptyTile.flushPending();
				EmptyTile.logAction("Exit");
				return true;
			}
			case 14:
				taskDispatcher.closeMenu();
				showText(AppConfig.getString(505));
				return true;
			case 15:
				taskDispatcher.closeMenu();
				taskDispatcher.showOptions();
				break;
			case 17:
				taskDispatcher.closeMenu();
				showText(AppConfig.getString(104));
				return true;
			default:
				return false;
		}
		return true;
	}

	public final void onCommand(MenuCommand eziCommand) {
		ToolBar.select(eziCommand);
		if (!eziCommand.equals(ToolBar.HELP)) {
			if (eziCommand.equals(ToolBar.ABOUT)) {
				taskDispatcher.startMainTask(AppConfig.getString(352));
			} else if (!eziCommand.equals(ToolBar.SATELLITE) && !eziCommand.equals(ToolBar.MAP_VIEW)) {
				if (eziCommand.equals(ToolBar.CLEAR_MAP)) {
					mapCanvas.layersUI.setCursor(-1);
					setTraffic(false);
					setHandler(null);
					clearState(false);
				} else if (!eziCommand.equals(ToolBar.TRAFFIC) && !eziCommand.equals(ToolBar.HIDE_TRAFFIC)) {
					if (!this.taskDispatcher.handleCommand(eziCommand, this.viewState())) {
						if (eziCommand.equals(ToolBar.MY_LOCATION)) {
							gpsMarker.setFollowing(true);
							return;
						}
						if (eziCommand.equals(ToolBar.EXIT)) {
							EmptyTile.flushPending();
							EmptyTile.logAction("Exit");
							if (NavigationHandler.backgroundMode()) {
								AccountInfo account = taskDispatcher.account;
							}
							exit();
							return;
						}
					}
				} else {
					toggleTraffic();
				}
			} else {
				boolean a = !isSatelliteShown();
				setSatellite(a);
			}
		} else {
			showText(AppConfig.getString(592));
		}
	}

	public final void applyDirections(Directions directions, boolean z) {
		if (directions instanceof Directions) {
			Directions result = directions;
			if (result.valid) {
				if (!statusListener.isWaiting()) {
					EventLog
							.appendEvent((short) 4, "rs", String.valueOf(result.mode));
					EmptyTile.history().addQuery(result.title());
					if (result.mode != 2) {
						if (!result.hasAlternatives()) {
							if (result.isChild()) {
								result.attachTo((TreeNode) result);
							}
							this.taskDispatcher.showRoute(result);
							result.isCached();
						} else if (!this.taskDispatcher.isBusy()) {
							this.pendingTitle = null;
							this.taskDispatcher.chooseRoute(result);
						} else {
							this.taskDispatcher.showRoute(result);
						}
					} else {
						this.mapCanvas.addAtEnd(result);
					}
				} else {
					statusListener.deliver(result);
					repaint();
				}
			} else if (!statusListener.suppressesErrors()) {
				this.pendingTitle = AppConfig.getString(416);
				if (taskDispatcher.config().autoUpload && isEnabled((short) 31)) {
					EventLog.uploadEvents(true, null);
				}
			}
			if (z) {
				if (app != null && app.hasFix()) {
					if (!directions.startPoint().isCurrentLocation()) {
						if (directions.endPoint().isCurrentLocation()) {
							directions.setEnd(Waypoint.fromLocation(app.location()));
						}
					} else {
						directions.setStart(Waypoint.fromLocation(app.location()));
					}
				}
				String str = "0";
				logWaypoint(0, directions.startPoint().source);
				logWaypoint(1, directions.endPoint().source);
				if (directions instanceof ChoiceTextItem) {
					str = "1";
				} else if (directions instanceof Separator) {
					str = "2";
				}
				EventLog.appendEvent((short) 4, "m", str);
				TileMapController.getInstance().record(result);
			}
		} else {
			throw new IllegalArgumentException("Unknown Directions implementation");
		}
	}

	public final void openLink(String url) {
		try {
			String target = url.substring(url.indexOf(58) + 1);
			NavigationHandler handler = this.mapCanvas.currentHandler();
			if (handler.handleLink(url, target)) {
				return;
			}
			if (url.startsWith("favorite:")) {
				if (!(handler instanceof SearchResultsPanel)) {
					if (!(handler instanceof LayersScreen)) {
						if (handler instanceof DirectionStepsView) {
							TreeNode folder = (TreeNode)
									((DirectionStepsView) handler).selectedItem();
							if (folder.isChild()) {
								TreeNode.sharedInstance()
										.expand(folder.parent);
								taskDispatcher.showFavorites();
							} else {
								TreeNode.sharedInstance().expand(
										folder);
							}
						}
					} else {
						this.taskDispatcher.showFavorites();
					}
				} else {
					TreeNode.sharedInstance().expand(
							((SearchResultsPanel) handler).getPlace());
				}
				showSelectedItem(false);
				return;
			}
			if (this.taskDispatcher.handleLink(url, target)) {
				return;
			}
			EmptyTile opener = new EmptyTile(this);
			if (EmptyTile.canOpen(url)) {
				opener.open(url, false);
				return;
			}
			if (!url.startsWith("tel:")) {
				if (!url.startsWith("http")) {
					EventLog.appendEvent((short) 55, "x", url);
				} else {
					EventLog.logEventWithText((short) 55, "u");
				}
			}
			host.openUrl(url);
		} catch (Exception ce) {
			this.notifier.show(ce.getMessage(), 0);
			return;
		}
	}

	private void showSelectedItem(boolean apply) {
		ItemHost selected = TreeNode.sharedInstance().selected();
		if (selected != null) {
			if (selected instanceof Directions) {
				Directions currentRoute = (Directions) selected;
				boolean gps = false;
				if (apply) {
					if (app != null && app.hasFix()
							&& currentRoute.needsGpsStart()) {
						gps = true;
						currentRoute.useGpsStart();
					} else if (EmptyTile.trafficAvailable()
							&& currentRoute instanceof DirectionsRoute) {
						gps = true;
						currentRoute.enableTraffic();
					}
					if (currentRoute instanceof ChoiceTextItem && currentRoute.hasSelection()) {
						gps = true;
						currentRoute = ((ChoiceTextItem) currentRoute).selectedRoute();
					}
					applyDirections(currentRoute, gps);
				}
			} else {
				tiles.setCenter(TreeNode.sharedInstance().root().center());
				gpsMarker.stopFollowing();
				// The saved places show on the map, the chosen one selected.
				mapCanvas.loadLayers();
				setHandler(mapCanvas.layersUI);
				mapCanvas.layersUI.invalidate();
			}
			mapCanvas.currentHandler().refreshContent();
		}
		NavigationHandler st = mapCanvas.getActiveLayer();
		if (st instanceof DirectionStepsView) {
			TreeNode curStep = (Directions) st.selectedItem();
			if (selected != null) {
				if (selected instanceof Directions) {
					TreeNode newStep = (Directions) selected;
					curStep.setTitle(((Directions) selected).title());
					curStep.setPosition(newStep.parent, newStep.position);
				}
			} else {
				curStep.clearRoute();
				curStep.setTitle("");
			}
			st.refreshContent();
		}
	}

	public final void onLoaded(ServerRequest loadable) {
		if (!suspended) {
			if (!(loadable instanceof PageFactory)) {
				if (!(loadable instanceof Directions)) {
					if (loadable instanceof DataLoader) {
						EmptyTile.history().add(((DataLoader) loadable).target, false);
					} else if (loadable instanceof EmptyTile) {
						repaint();
					}
				} else {
					applyDirections((Directions) loadable, false);
				}
			} else {
				PageFactory site = (PageFactory) loadable;
				pendingTitle = null;
				if (site.hasError() && (site.type != 7 || !site.hasResults())) {
					if (site.mode == 1 && site.hasResults()) {
						tiles.fitRoute(site.route);
					}
					showMessage(site.errorMessage);
				} else {
					mapCanvas.onRouteLoaded(site, overlayCanvas);
				}
			}
			if (loadable.isReady()) {
				repaint();
			}
			updateSoftKeys();
		}
	}

	public final void showPage(PageFactory site, boolean isPriority) {
		if (taskDispatcher.isMenuShown()) {
			taskDispatcher.closeMenu();
		}
		SearchResultsPanel sp = mapCanvas.resultsList;
		if (!isPriority) {
			if (site.mode != 1) {
				sp.reset();
				search(site);
			} else {
				sp.saveState();
				sp.reset();
			}
		} else {
			sp.setStateAndReset((ItemHost) null);
		}
		CellLocationRequest.notifyError(site.query, site.type, tiles.center(), tiles.zoom().level);
		TileMapController.getInstance().record(site);
		pendingTitle = AppConfig.getString(421);
		EventLog.appendEvent((short) 2, site.category().toString(),
				EventLog.joinFields(
					new String[] { "q=" + site.query, "t=" + String.valueOf(site.type), "s=" + site.caption, "c=" }));
		overlayCanvas.refresh();
	}

	private void runSelectedAction() {
		switch (taskDispatcher.selectedAction()) {
			case 1:
				setHandler(null);
				return;
			case 2:
				answerTerms(true);
				return;
			case 3:
				answerTerms(false);
				return;
			case 4:
				mapCanvas.resultsList.reset();
				break;
			case 5:
				showSelectedItem(false);
				return;
			case 6:
				taskDispatcher.closeMenu();
				mapCanvas.resultsList.openSelected();
				Route currentNearbyQuery = ((PageFactory) mapCanvas.resultsList.selectedItem()).route;
				moveTo(currentNearbyQuery.target, false);
				tiles.setZoom(currentNearbyQuery.scale);
				taskDispatcher.logAction("o");
				return;
			case 7:
				taskDispatcher.planRoute(
						Waypoint.fromCoordinates(tiles.center()), null, viewState());
				return;
			case 8:
				taskDispatcher.planRoute(null,
						Waypoint.fromCoordinates(tiles.center()), viewState());
				return;
			case 9:
				TreeNode.sharedInstance().expand(
						Address.create(this.tiles.center(), ""));
				return;
			case 11:
				taskDispatcher.addPlace(tiles.center());
				return;
			case 12:
				taskDispatcher.showText(taskDispatcher.selection().title());
				return;
			case 13:
				mapCanvas.addAtStart(taskDispatcher.focused().target);
				return;
			case 14:
				mapCanvas.addAtEnd(taskDispatcher.focused().target);
				return;
			case 15:
				Item curPoint = tiles.center();
				long acquireTime = tiles.lastUpdateTime();
				resultHandler.deliverLocation(curPoint, new Long(acquireTime), true);
				return;
			case 16:
				((MIDlet) host).notifyPaused();
				return;
			case 17:
				exit();
				return;
			case 18:
				showSelectedItem(true);
				return;
			default:
				break;
		}
	}

	public final void handleAction(MenuCommand command, Object eziDisplay) {
		if (eziDisplay == canvas) {
			if (!command.equals(leftSoftKey)) {
				if (!command.equals(rightSoftKey)) {
					if (!command.equals(ServiceTable.MENU)) {
						if (!command.equals(ServiceTable.ZOOM_IN)) {
							if (!command.equals(ServiceTable.ZOOM_OUT)) {
								if (!command.equals(ServiceTable.BACK)) {
									if (!command.equals(ServiceTable.SELECT)) {
										if (command.equals(ServiceTable.HASH)) {
											onKeyEvent(new KeyPress(35, 35, 13, false));
										}
									} else {
										onKeyEvent(KeyPress.ofCode(7));
									}
								} else {
									onKeyEvent(KeyPress.ofCode(22));
								}
							} else {
								onKeyEvent(KeyPress.ofCode(21));
							}
						} else {
							onKeyEvent(KeyPress.ofCode(20));
						}
					} else {
						onKeyEvent(KeyPress.ofCode(11));
					}
				} else {
					onKeyEvent(KeyPress.ofCode(6));
				}
			} else {
				onKeyEvent(KeyPress.ofCode(5));
			}
			if (AppConfig.useNativeCommands) {
				onCommand(command);
				updateSoftKeys();
				repaint();
			}
		} else {
			if (command.equals(quitCommand)) {
				exit();
			}
			repaint();
		}
		updateSoftKeys();
	}

	private void clearState(boolean z) {
		PageFactory.getInstance().cache.clear();
		taskDispatcher.reset();
		mapCanvas.clear();
		byte[] fGStore = new byte[1];
		byte b = !this.trafficSession.isEnabled() ? (byte) 0 : (byte) 1;
		fGStore[0] = b;
		this.storage.write("TRAFFIC_ON", fGStore);
		if (!z) {
			tiles.reset();
			this.storage.savePreferences();
		}
	}

	private void answerTerms(boolean flag) {
		byte[] bytes;
		if (flag) {
			bytes = new byte[]{1};
			storage.write("T_AND_C_ACCEPT", bytes);
			storage.savePreferences();
			EventLog.logEventWithText((short) 10, "a");
			taskDispatcher.continueStartup();
		} else {
			EventLog.logEventWithText((short) 10, "d");
			EventLog.uploadEvents(true, null);
			exit();
		}
	}

	public final void setSatellite(boolean flag) {
		if (isSatelliteShown() != flag) {
			if (!EmptyTile.satelliteAvailable() && flag) {
				return;
			}
			if (flag && !AppConfig.getInstance().canLoadSatellite()) {
				notifier.show(AppConfig.getString(360), 0);
				return;
			}
			if (EmptyTile.usesShiftedCoordinates()) {
				Item loc = this.tiles.center();
				if (!flag) {
					this.tiles.setCenter(EmptyTile.coordinateShifter().unshift(loc));
				} else {
					this.tiles.setCenter(EmptyTile.coordinateShifter().shift(loc));
				}
			}
			this.tiles.toggleSatellite();
			if (this.preview.hasTask()) {
				this.preview.tryStop();
			}
			if (!taskDispatcher.isActive()) {
				toolBar.updateMode();
			}
		}
	}

	private boolean scroll(KeyPress key, int distance) {
		int a = key.code;
		if ((key.consumed) || (a != 1 && a != 2 && a != 3 && a != 4)) {
			return false;
		}
		int lat = 0;
		int lon = 0;
		preview.stopZoom();
		switch (a) {
			case 1:
				lon = -distance;
				break;
			case 2:
				lon = distance;
				break;
			case 3:
				lat = -distance;
				break;
			case 4:
				lat = distance;
				break;
		}
		scrollAnimation = null;
		if (preview.hasTask()) {
			preview.tryStop();
		}
		Item newCenter = tiles.center().offset(lat, lon, tiles.zoom());
		centerOn(newCenter);
		return true;
	}

	public final void moveTo(Item loc, boolean gps) {
		if (gps && scrollAnimation != null && loc.equals(scrollAnimation.animationTarget())) {
			// Following the location: the map is already on its way there.
			return;
		}
		scrollAnimation = null;
		if (!gps) {
			gpsMarker.stopFollowing();
		}
		Item newCenter = loc.offset(0, 0, tiles.zoom());
		Offset offset = tiles.toScreen(newCenter);
		if (!useAnimation || Math.abs(offset.x) >=
				30 * screenWidth || Math.abs(offset.y) >= 30 * screenHeight) {
					tiles.setCenter(newCenter);
		} else {
			tiles.prepareMove(newCenter);
			int z = TileMapController.stepsFor((int) newCenter.distance(tiles.center(), tiles.zoom()));
			z = Math.min(80, z);
			int dur = Math.min(200 + z * 10, 700);
			scrollAnimation = new Route(tiles.center(), newCenter, dur, 0);
			timerThread.trigger();
		}
	}

	public final void animatePath(Item[] vertices, int totalDuration, int speed, int viewportWidth) {
		if (vertices != null) {
			gpsMarker.stopFollowing();
			Item destination = vertices[speed];
			tiles.prepareMove(destination);
			if (!useAnimation) {
				tiles.setCenter(destination);
				return;
			}
			scrollAnimation = null;
			scrollAnimation = new Route(vertices, totalDuration, speed,
					viewportWidth * Route.STEP_TIME, 0);
			timerThread.trigger();
		}
	}

	public final void openPage(String searchQuery, int district, int zoomLevel, int slot, Route nearbyQuery, String caption, ResultPageHandler handler) {
		PageFactory site = new PageFactory(searchQuery,
				nearbyQuery == null ? tiles.state : nearbyQuery, tiles, slot,
				district, zoomLevel, handler);
		site.caption = caption;
		showPage(site, false);
	}

	public final void onNetworkError() {
		resetCache();
		String msg = AppConfig.getString(351);
		if (isTrafficOn()) {
			toggleTraffic();
			msg += "\n" + AppConfig.getString(528);
		}
		notifier.show(msg, 0);
	}

	private void updateSoftKeys() {
		MenuCommand okCmd = leftCommand();
		MenuCommand rightCmd = rightCommand();
		if (AppConfig.useNativeCommands) {
			if ((okCmd == null) && (this.leftSoftKey != null)) {
				this.toolBar.removeCommand(this.leftSoftKey);
				this.leftSoftKey = null;
			} else if ((okCmd != null) && (!(okCmd.equals(this.leftSoftKey)))) {
				if (this.leftSoftKey != null) {
					this.toolBar.removeCommand(this.leftSoftKey);
				}
				this.leftSoftKey = okCmd;
				this.toolBar.addCommand(this.leftSoftKey);
			}
			if ((rightCmd == null) && (this.rightSoftKey != null)) {
				this.toolBar.removeCommand(this.rightSoftKey);
				this.rightSoftKey = null;
			} else if ((rightCmd != null) && (!(rightCmd.equals(this.rightSoftKey)))) {
				if (this.rightSoftKey != null) {
					this.toolBar.removeCommand(this.rightSoftKey);
				}
				this.rightSoftKey = rightCmd;
				this.toolBar.addCommand(this.rightSoftKey);
			}
		} else {
			this.leftSoftKey = okCmd;
			this.rightSoftKey = rightCmd;
			this.canvas.setSoftCommands(this.leftSoftKey, this.rightSoftKey);
		}
	}

	private MenuCommand leftCommand() {
		if (this.toolBar != null) {
			if (this.toolBar.isMenuOpen()) {
				return ServiceTable.CLOSE;
			}
			MenuCommand okCmd = null;
			NavigationHandler state = this.mapCanvas.getActiveLayer();
			if (state != null) {
				okCmd = state.leftCommand();
			}
			BaseScreen currentTask = this.taskDispatcher.activeTask;
			if (currentTask == null) {
				if ((okCmd == null) && (AppConfig.isTouchScreen())) {
					okCmd = ServiceTable.OPTIONS;
				}
			} else {
				okCmd = currentTask.leftCommand();
			}
			return okCmd;
		}
		return null;
	}

	private MenuCommand rightCommand() {
		if (this.toolBar != null) {
			if (this.toolBar.isMenuOpen()) {
				if (!AppConfig.isTouchScreen()) {
					return ServiceTable.CANCEL;
				}
			} else {
				MenuCommand rightCmd = null;
				NavigationHandler state = this.mapCanvas.getActiveLayer();
				if (state != null) {
					rightCmd = state.rightCommand();
				}
				BaseScreen currentTask = this.taskDispatcher.activeTask;
				if (currentTask == null) {
					if ((rightCmd == null) && (!AppConfig.isTouchScreen())) {
						rightCmd = ServiceTable.OPTIONS;
					}
				} else {
					rightCmd = currentTask.rightCommand();
				}
				return rightCmd;
			}
		}
		return null;
	}

	public final boolean canScroll() {
		return (this.mapCanvas.currentHandler().allowsScrolling())
				&& (!this.toolBar.isMenuOpen())
				&& ((this.taskDispatcher.activeTask == null) || (this.taskDispatcher.activeTask.allowsScrolling()));
	}

	public final boolean isInteractive() {
		return (!this.taskDispatcher.isActive()) || (this.taskDispatcher.allowsMap());
	}

	public final boolean hasLayers() {
		return (this.mapCanvas.hasLayers()) || (isTrafficOn());
	}

	public final void checkLayers() {
		if (!this.mapCanvas.loadLayers()) {
			showMessage(AppConfig.getString(363));
		}
	}

	/** Follows a link the same way a link on a screen is followed. */
	public final void navigate(String url) {
		openLink(url);
	}

	/** True once the timer has run the first tick after start. */
	public final boolean isReady() {
		return ready && tickCount > 0;
	}

	/** The first content after startup: the last session when it is recent, then the start task. */
	public final void showDefaultScreen() {
		restoreRecentSession();
		taskDispatcher.resumeOrIdle();
	}

	/** Colors of the numbered result markers, one color set each. */
	private static final int[] MARKER_COLORS = { -65536, -16776961, -16744448, -23296 };

	public static int getColorSetCount() {
		return MARKER_COLORS.length;
	}

	public final void restoreRecentSession() {
		if (lastSessionTime + 14400000L > System.currentTimeMillis()) {
			taskDispatcher.restoreSession();
			this.mapCanvas.restoreSession();
		}
	}

	private boolean handleOverlayInput(InputEvent evHolder) {
		if ((gpsMarker.handlePointer(evHolder)) || (this.preview.handleInput(evHolder, this.notifier))) {
			return true;
		}
		return false;
	}

	public final void onResume() {
		LocationHistoryScreen lh = this.mapCanvas.overlay;
		if (lh != null) {
			lh.reload();
			this.toolBar.refresh();
		}
	}

	public final void onHistoryLoaded(boolean flag) {
		if (flag) {
			LocationHistoryScreen lhScreen = this.mapCanvas.overlay;
			if (lhScreen != null) {
				lhScreen.show();
			}
		} else {
			showMessage(AppConfig.getString(299));
		}
		this.toolBar.refresh();
		repaint();
		updateSoftKeys();
	}

	public final void openPendingOffer() {
		int stage = this.mapCanvas.offerState.stage;
		if (stage != 2 && stage != 3) {
			if (stage == 0 || stage == 1) {
				this.mapCanvas.loadOffers(this);
			}
		} else {
			this.taskDispatcher.showText(this.mapCanvas.offerState.url);
			this.mapCanvas.offerState.stage = 3;
		}
	}

	public final void onSizeChanged(int w, int h) {
		try {
			this.screenWidth = w;
			this.screenHeight = h;
			this.tiles.setViewSize(this.screenWidth, this.screenHeight);
			PageFactory.getInstance().setScreenDimensions(this.screenWidth, this.screenHeight);
			this.mapCanvas.setSize(w, h);
			this.gpsMarker.layout();
			this.taskDispatcher.layout();
			this.toolBar.layout();
			this.preview.layoutButtons();
			cachedImage = null;
			cachedPainter = null;
		} catch (OutOfMemoryError oom) {
			Registry.handleOutOfMemory();
		}
	}

	public final void onStart() {
		try {
			heldKey = null;
			if (AppConfig.pauseGpsInBackground()) {
				this.app.startUpdates();
			}
			visible = true;
			start();
			tick();
		} catch (OutOfMemoryError e) {
			Registry.handleOutOfMemory();
		}
	}

	public final void onHide() {
		heldKey = null;
		visible = false;
		if (AppConfig.pauseGpsInBackground()) {
			this.app.stopUpdates();
		}
		if (NavigationHandler.backgroundMode()) {
			stop();
		}
	}

	public final void stop() {
		if (!stopped) {
			stopped = true;
			// Pause and exit keep the session time and the map position for the next start.
			onStop();
			if (refreshSession != null) {
				refreshSession.stop();
			}
			taskDispatcher.pause();
			this.tiles.pause();
			timerThread.cancel();
			if (authSession != null) {
				AuthSession.suspend();
				if (NavigationHandler.backgroundMode()) {
					if (this.app.active) {
						this.app.pauseUpdates();
					}
					return;
				}
			}
			app.stopUpdates();
			TileMapController.getInstance().stop();
		}
	}

	public final void start() {
		if (stopped) {
			visible = true;
			stopped = false;
			if (refreshSession != null) {
				refreshSession.start();
			}
			this.app.startUpdates();
			if (authSession != null) {
				AuthSession.resume();
			}
			this.tiles.resume();
			this.timerThread.cancel();
			this.timerThread = new TimerThread(this);
			this.timerThread.start(50L);
			TileMapController.getInstance().start();
			taskDispatcher.resume();
			updateCountryCode();
		}
	}

	private void toggleTraffic() {
		setTraffic(!trafficSession.isEnabled());
		if (toolBar != null) {
			toolBar.updateState();
		}
	}

	public final void setHandler(NavigationHandler handler) {
		if (handler != this.mapCanvas.trafficUi) {
			statusListener.reset();
		}
		mapCanvas.setHandler(handler);
		if (toolBar != null) {
			toolBar.updateState();
		}
	}

	private void setTraffic(boolean flag) {
		if (EmptyTile.trafficAvailable()) {
			if (flag) {
				if (tiles.zoom().level >= 9) {
					if ((toolBar != null)
							&& (toolBar.isMenuOpen())
							&& (!AppConfig.isTouchScreen())) {
						notifier.show(AppConfig.getString(575), 2);
					}
				} else {
					notifier.show(AppConfig.getString(311), 2);
				}
			}
			this.trafficSession.setEnabled(flag);
			this.storage.write("TRAFFIC_ON", new byte[] {(byte) (flag ? 1 : 0)});
			if (this.toolBar != null) {
				toolBar.updateTraffic();
			}
		}
	}

	public final void onLocationError(int value) {
		if (!app.hasFix()) {
			String str;
			switch (value) {
				case 1:
				case 4:
				case 5:
					str = AppConfig.getString(558);
					break;
				case 2:
					str = AppConfig.getString(374);
					break;
				case 3:
					str = AppConfig.getString(435);
					break;
				default:
					return;
			}
			this.notifier.show(str, 3);
			repaint();
		}
	}

	public final void onKeyReleased(KeyPress evHolder) {
		if (taskDispatcher.isActive()) {
			taskDispatcher.releaseKey(evHolder);
		}
		this.heldKey = null;
		repaint();
	}

	public final void search(PageFactory site) {
		taskDispatcher.search(site);
	}

	public final void showDirections(Directions dir) {
		taskDispatcher.showDirections(dir);
	}

	public final void showText(String query) {
		taskDispatcher.showText(query);
	}

	public final void requestDirections(Directions query) {
		taskDispatcher.requestDirections(query);
	}

	public final void openScreen(byte type) {
		taskDispatcher.openScreen(type);
	}

	public final boolean isEnabled(short type) {
		return mapCanvas.isEnabled(type);
	}

	public final boolean captureKey(int keyCode) {
		return preview.startCaptureWithCode(keyCode, this.notifier);
	}

	public final void centerOn(Item loc) {
		gpsMarker.stopFollowing();
		tiles.setCenter(loc.offset(0, 0, tiles.zoom()));
		mapCanvas.currentHandler().invalidate();
	}

	public final void searchNearby(String query) {
		PageFactory request = new PageFactory(query, tiles.state, tiles.viewWidth(), tiles.viewHeight(), 2, 3);
		TileMapController.getInstance().record(request);
	}

	private DataRecord viewState() {
		return EmptyTile.describeView(tiles.center(), tiles.viewWidth(), tiles.viewHeight(), tiles.zoom().level);
	}

	public final boolean isSatellite() {
		return this.tiles.isSatellite();
	}

	public final boolean isSatelliteShown() {
		return this.tiles.isSatellite();
	}

	public final boolean isTrafficOn() {
		return this.trafficSession.isEnabled();
	}

	public final void refreshDisplay() {
		canvas.refresh();
	}

	public final void repaint() {
		((Canvas) canvas).repaint();
	}

	public final void exit() {
		host.exit();
	}

	public final void stopFollowing() {
		gpsMarker.stopFollowing();
	}

	public final void refreshOverlays() {
		gpsMarker.reset();
		overlayCanvas.update();
		repaint();
	}

	public final void showMenu() {
		PageFactory.getInstance();
		taskDispatcher.showMenu();
	}

	public final void showTasks() {
		mapCanvas.handleCommand(taskDispatcher);
	}

	private void markActivity() {
		this.lastActivityTime = System.currentTimeMillis();
		tiles.markInteraction();
	}

	public final void touch() {
		System.currentTimeMillis();
	}

	public final void onDestroy() {
		navHandler.notifyEvent("loginsuccessful");
	}

	private void showMessage(String msg) {
		notifier.show(msg, 0);
	}

	public final void alert(String msg, int flag) {
		notifier.show(msg, flag);
	}

	/** When the location sources last went from no fix to a fix; 0 while there is none. */
	public long fixTime;

	/** The map follows a fix older than 5 s: the location sources are asked again. */
	public final void recalculate() {
		app.startUpdates();
	}

	public final void onResult(Item loc, AppConfig source) {
		if (fixTime == 0L) {
			fixTime = System.currentTimeMillis();
		}
		TileMapController.getInstance().putName("GPS", "true");
		updateCountryCode();
		navHandler.notifyEvent("gpsfix", loc);
	}

	public final void onCode(int reason, AppConfig source) {
		fixTime = 0L;
		navHandler.notifyEvent("gpserror", new Integer(reason));
	}

	public final void planTrip(EmptyTile from, EmptyTile to) {
		taskDispatcher.planTrip(from, to, this.overlayCanvas, this.viewState());
	}

	public final BaseScreen currentTask() {
		return taskDispatcher.activeTask;
	}

	private boolean isAnimating() {
		return scrollAnimation != null;
	}

	public static boolean termsAccepted() {
		return AppConfig.getInstance().getStorage()
				.read("T_AND_C_ACCEPT") != null;
	}

	public final boolean checkTermsAccepted() {
		if (EmptyTile.settings().resetTermsRequested()) {
			EmptyTile.settings().clearResetTerms();
			storage
					.write("T_AND_C_ACCEPT", null);
		} else if (storage
				.read("T_AND_C_ACCEPT") != null) {
			return true;
		}
		return false;
	}

	private static void updateCountryCode() {
		CellInfo modeCell = CellInfo.getCurrent();
		TileMapController controller = TileMapController.getInstance();
		String encoded;
		if ((modeCell != null) && (modeCell.mcc != -1)) {
			encoded = String.valueOf(modeCell.mcc);
		} else {
			encoded = null;
		}
		controller.putName("currentMCC", encoded);
	}

	private static void logWaypoint(int status, int seconds) {
		EventLog.appendEvent((short) 4, "ws",
				EventLog
						.joinFields(new String[]{"i=" + status, "s=" + seconds}));
	}

	/**
	 * The user put their location at point himself (a typed place, the map center); time is when
	 * it was taken.
	 */
	public final void deliverLocation(Item point, Long time, boolean explicit) {
		resultHandler.deliverLocation(point, time, explicit);
	}

	/** Shows the title in the status line at the next paint; null clears it (a route has arrived). */
	public final void post(String title) {
		setPendingTitle(title);
	}

	public final void setPendingTitle(String title) {
		this.pendingTitle = title;
	}

	public final void setPendingUrl(String url) {
		this.pendingUrl = url;
	}

	public final void saveDirections(Directions dir) {
		taskDispatcher.routeStore().save(dir);
	}

	/** The location marker moved while following: the map moves with it. */
	public final void update(Item position, boolean gps) {
		moveTo(position, gps);
	}

	/** Memory ran low: the cached screen image is dropped. */
	public final void update() {
		resetCache();
	}

	private void resetCache() {
		cachedImage = null;
		cachedPainter = null;
		cacheResetTime = System.currentTimeMillis() + 5000L;
	}

	public final void onSuspend() {
	}

	public final void onWake() {
	}

	public Engine(GoogleNav eziMIDlet, TileMapController mapDataSource, AppConfig resultListener,
			MenuCanvas eziDisplay, String startUrl, AppConfig mainAc, SyncSession trafficSS) {
		stopped = true;
		this.timerThread = new TimerThread(this);
		this.heldKey = null;
		System.currentTimeMillis();
		this.needsRedraw = true;
		this.dirty = false;
		this.pendingRedraw = false;
		this.pressActive = false;
		this.ready = true;
		this.dragStartTime = 0L;
		this.lastActivityTime = System.currentTimeMillis();
		this.exitDeadline = Long.MAX_VALUE;
		this.restartOnExit = false;
		this.startTime = System.currentTimeMillis();
		this.host = eziMIDlet;
		this.tiles = mapDataSource;
		this.app = resultListener;
		this.storage = AppConfig.getInstance().getStorage();
		this.canvas = eziDisplay;
		this.navHandler = new NavigationHandler(this, eziDisplay);
		AppConfig sguConfig = AppConfig.getInstance();
		this.lastSessionTime = Registry.getLong("LastSessionTime", 0L);
		saveSessionTime();
		this.authSession = new AuthSession();
		this.resultHandler = new AppConfig(this, eziDisplay, mainAc);
		this.app.addListener((ResultListener) this.resultHandler);
		this.syncSession = new SyncSession(mapDataSource, this.resultHandler);
		CaptchaLoader.setPrefix("\u0001\ued3e");
		this.useAnimation = sguConfig.getBoolean("UseAnimation", true);
		this.gpsMarker = new GpsMarker(this.app, this, mapDataSource, mainAc);
		altZoomIn = sguConfig.getInt("AltZoomInKey", 0);
		altZoomOut = sguConfig.getInt("AltZoomOutKey", 0);
		altZoomEnabled = altZoomIn != altZoomOut;
		this.screenWidth = ((Displayable) eziDisplay).getWidth();
		this.screenHeight = ((Canvas) eziDisplay).getHeight();
		PageFactory.getInstance().setScreenDimensions(this.screenWidth, this.screenHeight);
		eziMIDlet.reportProgress();
		this.tiles.setViewSize(this.screenWidth, this.screenHeight);
		this.notifier = mainAc;
		Registry.setEngine(this);
		eziMIDlet.reportProgress();
		this.quitCommand = MenuCommand.create(
				AppConfig.getString(102), MenuCommand.EXIT, 1);
		TileMapController controller = TileMapController.getInstance();
		controller.listener = this.navHandler;
		controller.attach(
				new MapCanvas(eziMIDlet, this));
		eziMIDlet.reportProgress();
		this.refreshSession = new SyncSession(120000);
		this.trafficSession = trafficSS;
		this.trafficSession.addChild(this.refreshSession);
		// The traffic drawer takes the traffic tiles' data from this cache.
		this.trafficSession.setPrevious(this.refreshSession);
		this.trafficSession.addObserver(this.gpsMarker);
		this.tiles.renderer = this.trafficSession;
		byte[] fGStore = this.storage.read("TRAFFIC_ON");
		if ((fGStore != null) && (fGStore.length == 1)
				&& (fGStore[0] == 1)) {
			setTraffic(true);
		}
		this.toolBar = new ToolBar(this, eziDisplay, EmptyTile.trafficAvailable(), this.app);
		this.mapCanvas = new MapCanvas(this, this.toolBar, this.tiles, mainAc,
				this.trafficSession, this.resultHandler, this.syncSession, eziDisplay,
				this.gpsMarker);
		this.overlayCanvas = new MapCanvas(resultListener, this.tiles,
				this.mapCanvas.resultsList, this);
		this.taskDispatcher = new TaskDispatcher(eziDisplay, this.toolBar,
				this.authSession, this.tiles, mainAc, resultListener, eziMIDlet, startUrl,
				this.mapCanvas.trafficUi, checkTermsAccepted(), this.mapCanvas.overlay,
				this);
		this.menuNav = new NavigationHandler(eziDisplay, this.taskDispatcher);
		AuthSession.setNavigation(this.menuNav);
		this.menuNav.addListener(this);
		this.menuNav.addListener(this.resultHandler);
		this.menuNav.addListener(this.syncSession);
		this.menuNav.addListener(EmptyTile.sharedListener());
		this.menuNav.addListener(this.taskDispatcher.listener());
		this.preview = new PreviewController(this.tiles);
		this.statusListener = new StatusListener(this.navHandler, this.app);
		eziMIDlet.reportProgress();
		this.toolBar.init();
		updateSoftKeys();
		updateCountryCode();
		if (this.app.hasFix()) {
			onResult(this.app.location(), this.app);
		}
		this.app.addListener(this);
	}

	static {
		stateA = 0;
		stateB = 0;
		cachedText = "";
	}

	public static int lineHeight() {
		return sizingFont.getFontHeight() + 3 + 1;
	}
}
