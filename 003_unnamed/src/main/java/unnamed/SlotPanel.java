/*
 * Shows a group of places on the map, or as a list, and lets the user step through them and
 * confirm one, for example a route's candidate start or end points. `setState` turns route
 * alternatives into places, and `applyGroup` installs the group, computes its coordinate span and
 * resets the selection. `handleAction` routes the keys: '#' switches between map and list, code 7
 * confirms through `openUrlFromTarget`, code 8 leaves through `reloadView`, and the prev/next keys
 * move the selection. The `mode` field decides whether a confirmed choice is written into the
 * route (modes 1–3) or passed to the command handler (mode 4). Each session is logged under event
 * code 56: "s" when a group is applied and "e" when it ends.
 */
package unnamed;

public final class SlotPanel extends MapScreen {
	/**
	 * Warning row shown at the top of the list when offline and not locked.
	 */
	public final String routeLabel = LocationReporter.getLocaleString(428);
	/**
	 * Span of the group's coordinates from `applyGroup`, used as the view size.
	 */
	private int gridHeight;
	/**
	 * Set only by `open` and cleared by every `applyGroup`; it is used only in mode 4 on confirm.
	 */
	private LocationCommandHandler commandHandler;
	private int gridWidth;
	
	/**
	 * True when the group holds the route's end alternatives, false for start alternatives; it
	 * picks which route point a confirm writes.
	 */
	private boolean useAltGroup;
	
	/**
	 * Recent-places list; usable confirmed waypoints are added to it.
	 */
	private RecentList recentList = RecentList.getOrCreate("locationMemory");
	
	/**
	 * 0 is logged as "s" and any other value as "w"; 1–3 pick route alternatives, and 4 is never
	 * locked and notifies `commandHandler`.
	 */
	public int mode;
	public Route route;

	static {
		// Static initialisers run in textual order, so the strings are loaded before the static
		// labels below read them.
		LocationReporter.initStrings();
	}

	public static final String mainLabel = LocationReporter.getLocaleString(61);
	public static final String firstLabel = LocationReporter.getLocaleString(401);
	public static final String singleLabel = LocationReporter.getLocaleString(404);
	public static final String prevLabel = LocationReporter.getLocaleString(414);
	public static final String nextLabel = LocationReporter.getLocaleString(412);
	public static final String footer = LocationReporter.getLocaleString(15);
	public static final String chooseLabel = LocationReporter.getLocaleString(LocationReporter.hasSoftKeys() ? 548 : 527);
	public static final String altHeader = LocationReporter.getLocaleString(481);
	public static final String primaryHeader = LocationReporter.getLocaleString(92);
	public static final CanvasFont labelFont = StyleFactory.blackStyle(false);

	public SlotPanel(Controller controller, AppState position, LocationReporter InitialMidlet, Listener nearbyLayer) {
		super(controller, position, InitialMidlet, nearbyLayer);
	}

	/**
	 * Two entries: the current item's name in bold, then the choose label.
	 */
	public FramedPanel createRouteLayer() {
		String[] list = new String[]{this.getCurrentName(), chooseLabel};
		CanvasFont[] fonts = new CanvasFont[]{this.boldFont, this.defaultFont};
		return this.uiHelper.createChoiceMenu(list, fonts, 0);
	}

	public AppState getViewport() {
		return this.appState;
	}

	public UiHelper getGroup() {
		return (UiHelper)this.model;
	}

	/**
	 * Shifts a marker by a third of its width horizontally and by minus half its height
	 * vertically.
	 */
	public int getOffsetX(Locatable item) {
		return this.getWidthOf(item) / 3;
	}

	public int getOffsetY(Locatable item) {
		return -this.getHeightOf(item) / 2;
	}

	public int getWidthOf(Locatable item) {
		return this.uiHelper.getMarkerWidth(item.getFlags());
	}

	public int getHeightOf(Locatable item) {
		return this.uiHelper.getMarkerHeight(item.getFlags());
	}

	public void drawItem(GraphicsCanvas g, Locatable item, int x, int y, int j) {
		this.uiHelper.drawMarkerKind(g, item.getFlags(), x, y, j);
	}

	private static void logEvent(String type) {
		EventLogger.appendEvent((short)56, "a", type);
	}

	public void applyGroup(UiHelper group, final boolean shouldResize, final int mode) {
		this.mode = mode;
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		// The kind is set before the group becomes the model.
		group.kind = 3;
		this.setModel(group);
		EventLogger.appendEvent((short)56, "s",
				EventLogger.joinFields(new String[]{"m=" + this.getModeCode(), "c=" + this.model.getWidth()}));
		for (int i = 0; i < this.model.getWidth(); ++i) {
			// Latitude spans the X range and longitude the Y range; items without a location are
			// skipped.
			Coordinate c = this.model.getItem(i).getLocation();
			if (c != null) {
				minX = Math.min(c.latitude, minX);
				maxX = Math.max(c.latitude, maxX);
				minY = Math.min(c.longitude, minY);
				maxY = Math.max(c.longitude, maxY);
			}
		}
		this.gridWidth = maxX - minX;
		this.gridHeight = maxY - minY;
		this.setSelection(0);
		// Locked groups keep the current view size.
		if(shouldResize && !isLocked()) this.appState.setViewSize(this.gridWidth, this.gridHeight);
		this.commandHandler = null;
	}

	/**
	 * The handler is assigned after `applyGroup`, because `applyGroup` clears it.
	 */
	public void open(UiHelper group, LocationCommandHandler listener, int mode) {
		this.applyGroup(group, true, mode);
		this.commandHandler = listener;
	}

	public void queueTimer() {
	}

	public void reloadView() {
		this.setTermsAccepted(true);
		this.controller.resetView();
		this.model = null;
	}

	/**
	 * Sends key code 7, the code `handleAction` treats as confirm.
	 */
	public boolean confirmSelection() {
		this.handleKeyPress(KeyPress.ofKeyCode(7));
		return true;
	}

	private boolean isMultiSlot() {
		if (this.mode == 1 || this.mode == 2 || this.mode == 3) return true;
		return false;
	}

	private String getModeCode() {
		boolean view = (this.mode == 0);
		return view ? "s" : "w";
	}

	/**
	 * Locked groups show only their caption in the list, draw no overlay and never get an offline
	 * row.
	 */
	public boolean isLocked() {
		UiHelper group = this.getGroup();
		if (this.mode != 4 && !group.isKindThree() && group.hasImageUrl()) {
			return true;
		}
		return false;
	}
	/**
	 * Returns 1 exactly when `clearNetworkState` adds the offline warning row, and is used to
	 * convert between list positions and item indices.
	 */
	private int getExtraCount() {
		return this.isLocked() || !this.isOffline()? 0 : 1;
	}

	public void drawOverlayLayer(GraphicsCanvas g) {
		if (!this.isLocked())
			super.drawOverlay(g);
	}

	private void advanceSlot() {
		// When offline, list target 3 maps to item 2; a negative result, the warning row, keeps
		// the current selection.
		int newTab = this.getTargetIndex() - this.getExtraCount();
		if (newTab >= 0) this.setSelection(newTab);
		this.updateCursor(false);
	}

	public void onHide() {
		// If the current position hits an item, that index is stored and map mode is entered;
		// otherwise flags are reset to 0.
		int tab = this.findItemAt(this.appState.getCurrentPosition());
		if (tab != -1) {
			this.enterMapMode();
			this.model.setSpacing(tab);
		} else {
			this.model.setFlags((byte)0);
		}
		this.updateState();
	}

	/**
	 * Flags 0 or 1 switch to the list and scroll to the selected item's row; flag 3 takes the list
	 * target back to the map.
	 */
	private void handleMoveStep() {
		switch (this.model.getFlags()) {
		case 0:
		case 1:
			logEvent("l");
			this.enterListMode();
			int selection = this.model.getCount() + this.getExtraCount();
			this.currentScroll.tryScrollToChild(FormScreen.findNthSelectable(this.currentScroll, selection));
			break;
		case 3:
			logEvent("m");
			this.advanceSlot();
			this.enterMapMode();
			this.updateState();
			break;
		}
	}

	public void drawRouteMarker(GraphicsCanvas g) {
		Place p = (Place)this.model.getFirstItem();
		// Drawn only while flags equal 1, with the selected index as the marker argument.
		if (p != null && this.model.getFlags() == 1) {
			this.appState.projectTo(p.getLocation(), this.point);
			this.drawItem(g, p, this.point.x, this.point.y, this.model.getCount());
			this.drawCallout(g, p);
		}
	}

	private void updateCursor(boolean transition) {
		Place p = (Place)this.getCurrentItem();
		// Without a transition the controller focuses on the place; with one it centres on it.
		if (p != null) {
			if (!transition)
				this.controller.focusOn(p.getLocation());
			else
				this.controller.centerOn(p.getLocation(), false);
		}
	}
	
	public void onModelChanged(Sizable model) {
		this.listener.setTarget(null);
		this.model = model;
		if (this.model != null && this.model instanceof UiHelper) {
			for(int i = 0; i < model.getWidth(); i++) {
				// Terms are accepted only when every item has flags 2; an empty group skips the
				// loop and is accepted.
				if(model.getItem(i).getFlags() != 2) return;
			}
			this.controller.acceptTermsFor(this);
			this.updateState();
		}
	}

	public String getDescription() {
		String name = LocationReporter.getLocale();
		// Japanese locales join caption and name with a plain space.
		return this.getGroup().caption + (name.startsWith("ja") ? " " : " loc: ") + this.getCurrentName();
	}

	public Tag getStatusA() {
		if (this.isRouting()) {
			if (isLocked()) return StyleTable.tagLocked;
			return LocationReporter.hasSoftKeys() && !LocationReporter.requiresSignIn() ? StyleTable.tagFallback : StyleTable.tagDefault;
		}
		if (LocationReporter.hasSoftKeys() && !isLocked())
			return StyleTable.tagSoft;
		return null;
	}

	public Tag getStatusB() {
		if (this.model.getFlags() != 3) return super.getStatusB();
		if (!isLocked()) return StyleTable.tagSlotB;
		return StyleTable.tagSlotA;
	}

	/**
	 * Returns the selected item's title, or the group caption when locked.
	 */
	public String getCurrentName() {
		if (!isLocked()) {
			int count = this.model.getCount();
			return ((Place)this.model.getItem(count)).getTitle();
		}
		return this.getGroup().caption;
	}

	public String getSubtitle() {
		// Example with 3 items: selection 0 shows the first label, 2 the single label, and 1 both
		// prev and next.
		if (LocationReporter.hasSoftKeys() || (this.model.getWidth() == 1 || this.isRouting())) return null;
		StringBuffer buf = new StringBuffer();
		int outZoom = this.model.getCount();
		if (outZoom != 0) {
			if (outZoom != this.model.getWidth()-1) {
				buf.append(prevLabel);
				buf.append("   ");
				buf.append(nextLabel);
			} else {
				buf.append(singleLabel);
			}
		} else {
			buf.append(firstLabel);
		}
		if (buf.length() > 0) buf.append("\n");
		buf.append(footer);
		return buf.length() > 0 ? buf.toString() : null;
	}

	public void clearNetworkState() {
		FramedPanel list = this.uiHelper.createLayoutWith(true, true, LocationReporter.requiresSignIn());
		this.currentText = list;
		this.currentScroll = (ScrollPane)list.getContent();
		// The list is built top to bottom as the title, the optional header, the offline warning,
		// then one row per place or the caption.
		addLabel(labelFont, mainLabel, this.currentScroll);
		if (isMultiSlot()) {
			String str = this.useAltGroup? altHeader : primaryHeader;
			addDefaultLabel(str, this.currentScroll);
		}
		UiHelper group = this.getGroup();
		MultiLineLabel label;
		if (!this.isLocked()) {
			if (isOffline()) {
				label = this.addTextItem(routeLabel, this.currentScroll, 4);
				// ARGB dark red for both colours.
				label.setColors(0xffaa0000, 0xffaa0000);
			}
			for(int i = 0; i < group.getWidth(); i++) {
				Place place = (Place)group.getItem(i);
				addTitleLabel(place.getTitle(), this.currentScroll);
			}
		} else {
			addTitleLabel(group.caption, this.currentScroll);
		}
		this.currentScroll.selectFirstClickable();
		this.currentScroll.expandToContent();
	}
	
	public void openUrlFromTarget() {
		// Flag 0 means nothing is active to confirm.
		if(this.model.getFlags() == 0) return;
		if (!this.isLocked() && this.model.getFlags() == 3) {
			// In list mode, position 0 switches back to the map instead of confirming.
			if (this.getTargetIndex() == 0) {
				this.handleMoveStep();
				return;
			}
			this.advanceSlot();
		}
		if (this.isMultiSlot()) {
			int count = this.model.getCount();
			Waypoint p;
			if (!this.useAltGroup) {
				// The alternative at the selected index becomes the route's start or end point.
				this.route.startPoint = this.route.startAlternatives[count];
				p = this.route.startPoint;
			} else {
				this.route.endPoint = this.route.endAlternatives[count];
				p = this.route.endPoint;
			}
			if (DirectionsWizard.isPlaceUsable(p)) this.recentList.addEntry(p);
			this.route.clearDirty();
		}
		// Logged before the model is cleared, since the log reads the selected index.
		this.setTermsAccepted(false);
		this.controller.queueTimer();
		// Only mode 4 with a handler passed to `open` is notified.
		if (this.commandHandler != null && this.mode == 4) {
			this.commandHandler.handleDirections((Place)this.model.getFirstItem());
		}
		this.model = null;
	}

	public boolean handleAction(KeyPress command) {
		if (command.getChar() == '#' && !this.isLocked()) {
			this.handleMoveStep();
			return true;
		}
		if (command.keyCode == 7) {
			this.openUrlFromTarget();
			return true;
		}
		if (command.keyCode == 8) {
			this.reloadView();
		} else {
			boolean changed = false;
			char keyCode = command.getChar();
			int flags = this.model.getFlags();
			if (!this.isRouting()) {
				int selected = this.model.getCount();
				// Selection stops at both ends: with 3 items, next at index 2 leaves it at 2.
				if (keyCode == this.prevKeyCode && selected > 0) {
					logEvent("p");
					selected--;
				} else if (keyCode == this.nextKeyCode && selected < this.model.getWidth()-1) {
					logEvent("n");
					selected++;
				}
				// In flag 0 a prev/next press still enters map mode even when the selection cannot
				// move.
				if (selected != this.model.getCount() || (flags == 0 && (keyCode == this.prevKeyCode || keyCode == this.nextKeyCode))) {
					this.enterMapMode();
					this.setSelection(selected);
					this.updateCursor(true);
					changed = true;
				}
			}
			// '*' is consumed while locked even though it does nothing.
			if (changed || (command.getChar() == '*' && this.isLocked())) return true;
			return false;
		}
		return true;
	}
	public void setState(Route route1, int flags) {
		this.route = route1;
		this.mode = flags;
		// Mode 2 always uses end alternatives, mode 1 uses them when present, and any other mode
		// uses start alternatives.
		this.useAltGroup = this.mode == 2;
		if (this.mode == 1) {
			this.useAltGroup = route1.endAlternatives != null;
		}
		Place[] places;
		Waypoint[] wps = useAltGroup? route1.endAlternatives : route1.startAlternatives;
		places = new Place[wps.length];
		for(int i = 0; i < wps.length; i++) {
			places[i] = new Place(wps[i].coordinates, wps[i].name, wps[i].query, "", "", (byte) 2);
		}
		this.applyGroup(new UiHelper(places, null,null, 3), true, flags);
	}

	public void drawAllItems(GraphicsCanvas g) {
		// Small markers are drawn first, unless hidden, so the full markers drawn in the second
		// loop appear on top.
		if (!this.controller.hideMarkers) {
			for(int i = 0; i < this.model.getWidth(); i++) {
				// The value from `getItemWidth(i)` is used as the item index, which sets the
				// drawing order.
				int word = this.model.getItemWidth(i);
				Place p = (Place)this.model.getItem(word);
				if (p != null && p.getLocation() != null) {
					this.appState.projectTo(p.getLocation(), this.point);
					this.uiHelper.drawSmallMarker(g, p.placeType, this.point.x, this.point.y);
				}
			}
		}
		for(int i = 0; i < this.model.getWidth(); i++) {
			int word = this.model.getItemWidth(i);
			Locatable item = this.model.getItem(word);
			if (item != null && item.getLocation() != null) {
				this.appState.projectTo(item.getLocation(), this.point);
				this.drawItem(g, item, this.point.x, this.point.y, word);
			}
		}
		
	}

	/** Logs the end of the session; "b" when left without a selection. */
	private void setTermsAccepted(boolean back) {
		// Otherwise the selected index is logged as the result.
		String result = back ? "b" : String.valueOf(this.model.getCount());
		EventLogger.appendEvent((short)56, "e",
				EventLogger.joinFields(new String[]{"m=" + this.getModeCode(), "r=" + result}));
	}
}
