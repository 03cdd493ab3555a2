package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ChatListPanel extends PlaceResultPanel implements Callback, PrivacyHandler {

	private static final Mode SEND_ACTION = Mode.create(LocationReporter.getStringById(346), Mode.OK, 5);

	private static final Mode SAVE_NAME_ACTION = Mode.create(LocationReporter.getStringById(346), Mode.OK, 5);

	private final GpsArrow gpsArrow;
	private final GameCanvas account;
	private final PlayerSession reportListener;
	private final Vector entries = new Vector();
	private final TextField messageField;
	private final TextField nameField;
	private final FontRenderer[] toggleStyles;
	private final FontRenderer[] selectedStyles;
	private final FontRenderer[] plainStyles;
	private final FontRenderer titleFont;
	private final FontRenderer boldFont;
	private final FontRenderer[] buttonStyles;
	public final FontRenderer subtitleFont;
	private static final String TITLE = LocationReporter.getStringById(420);
	private static final Hashtable knownUsers = new Hashtable();
	private static boolean hasRoots = FileBrowser.hasRoots();
	private static final String SUMMARY = (new StringBuffer()).append(LocationReporter.getStringById(414)).append("   ").append(LocationReporter.getStringById(412)).toString();

	private static final String ROUTE_LABEL = LocationReporter.getStringById(158);

	public LocationReporter reporter;

	private PlayerSession sessionSender;
	private boolean hasLocation;

	private final Hashtable markersById = new Hashtable();
	private boolean browsing;

	private boolean hasPendingSelection;

	private UIHelper pendingContext;

	private PlayerSession entriesById;

	private Vector entryList;

	private long pendingKey = -1L;

	private int lastSortStamp = -1;

	private Vector groups = new Vector();

	private Vector sortedGroups = new Vector();

	private int lastSelectedIndex;

	private Vector statusOneEntries;

	private WidgetContainer pinButton;

	private WidgetContainer unpinButton;

	private WidgetContainer removeButton;

	private WrappedTextWidget editWidget;

	private int savedScroll;

	private int[] savedScrollPositions;

	private byte previousKind = 0;

	private RegionLoader widgets = new RegionLoader(null);

	private WrappedTextWidget placesTab;

	private WrappedTextWidget listsTab;

	private WrappedTextWidget modeButton;

	private Vector sortedIndices;

	private SocialManager[] sorters;

	public ScreenManager navController;

	private static char keySpace = 32;

	private static char keyLowerT = 116;

	private static char keyUpperT = 84;

	private static char keyZero = 48;

	private static char keyTwo = 50;
	private static final String HINT_TEXT = LocationReporter.getStringById(133);

	static {
		new StringBuffer().append(SUMMARY).append("\n").append(HINT_TEXT).toString();
	}

	private static void logEvent(String action) {
		EventLogger.recordEvent((short)61, "a", action);
	}

	public final void addMarker(SpriteGroup marker) {
		this.markersById.put(marker.timestamp, marker);
		this.entries.addElement(marker);
	}

	private WrappedTextWidget createTextButton(String text, ScrollPane pane) {
		WrappedTextWidget button = new WrappedTextWidget(0, 0, ItemListScreen.getWidth(pane), 4, 0, bodyFont, text, false, uiHelper.iconLayers);
		button.setColors(-5636096, -65536);
		button.shrinkable = true;
		FlowLayout container = this.createContainer();
		container.stretchChildren = true;
		container.add(button);
		pane.add(container);
		return button;
	}

	private WrappedTextWidget createSmallButton(String text, ScrollPane pane) {
		WrappedTextWidget button = new WrappedTextWidget(4, 0, ItemListScreen.getWidth(pane), LinkLabel.getLinkIndent(this.bodyFont), 0, this.bodyFont, text, false, this.uiHelper.iconLayers);
		button.shrinkable = true;
		button.setLeftPad(4);
		pane.add(button);
		return button;
	}

	private WidgetContainer createToggle(ScrollPane pane, String text, TextField group, FontRenderer[] styles) {
		DelegatingWidget delegate = new DelegatingWidget(styles[0], group);
		WidgetContainer toggle = new WidgetContainer(0, 0, ItemListScreen.getWidth(pane), styles[0], text, this.uiHelper.iconLayers, styles, delegate, 0);
		toggle.shrinkable = true;
		toggle.enabled = true;
		pane.add(toggle);
		return toggle;
	}

	private int measureLabelHeight(ScrollPane pane, String text, int current) {
		TextLabel label = new TextLabel(0, 0, pane.getItemWidth(), this.bodyFont, text);
		label.setEllipsized(true);
		label.setMaxLines(1);
		label.color = this.bodyFont.getFontHeight();
		pane.add(label);
		label.setX(2);
		return Math.max(current, label.getMaxLineWidth());
	}

	private static TextLabel createLabel(int width, String text, FontRenderer font) {
		TextLabel label = new TextLabel(0, 0, width, font, text);
		label.color = font.getFontHeight();
		label.fitWidth();
		label.shrinkable = true;
		return label;
	}

	private FlowLayout createContainer() {
		return new FilledBox(this, false, 1);
	}

	public final String getTitle() {
		return TITLE;
	}

	public final PlayerSession getFirstEntry() {
		return this.getEntry(0);
	}

	public static void refreshGroupsOf(ChatListPanel panel, boolean force) {
		panel.refreshGroups(force);
	}

	public static void updateSelectionOf(ChatListPanel panel, boolean center) {
		panel.updateSelection(center);
	}

	public final boolean consumePendingSelection() {
		boolean pending = this.hasPendingSelection;
		this.hasPendingSelection = false;
		return pending;
	}

	public final boolean onReset() {
		this.logSelectionState();
		return super.onReset();
	}

	public static void refreshInnerOf(ChatListPanel panel) {
		panel.refreshInner();
	}

	public static void clearSelectionRefsOf(ChatListPanel panel) {
		panel.clearSelectionRefs();
	}

	public static int highlightColorOf(ChatListPanel panel) {
		return panel.getHighlightColor();
	}

	public static int backgroundColorOf(ChatListPanel panel) {
		return panel.getBackgroundColor();
	}

	public static boolean hasLocationOf(ChatListPanel panel) {
		return panel.hasLocation;
	}

	public final boolean hasLocation() {
		return this.hasLocation;
	}

	public static LocationReporter reporterOf(ChatListPanel panel) {
		return panel.reporter;
	}

	public static GameCanvas accountOf(ChatListPanel panel) {
		return panel.account;
	}

	public static Vector statusOneEntriesOf(ChatListPanel panel) {
		return panel.statusOneEntries;
	}

	public static RegionLoader widgetsOf(ChatListPanel panel) {
		return panel.widgets;
	}

	public static Hashtable markersOf(ChatListPanel panel) {
		return panel.markersById;
	}

	private void openSelectionDialog() {
		this.navController.startShare(new PlayerSession(this, false, false, false));
	}

	private static void logPlacesView() {
		logEvent("pv");
	}

	private static void logFullMapView() {
		logEvent("fmv");
	}

	private static void logMapView() {
		logEvent("mv");
	}

	private static void logListView() {
		logEvent("lv");
	}

	private void clearSelectionRefs() {
		this.navWidget = null;
		this.navScroll = null;
	}

	public final void clearRouteFields() {
		this.saveScrollState(0);
		super.clearRouteFields();
	}

	public final void onReset2() {
		super.onReset2();
		this.hasLocation = false;
	}

	public final void clearLegFields() {
		this.clearRoute();
		this.pendingContext = null;
		this.playerSession.setRouteArrow(this.gpsArrow);
		this.hasLocation = false;
	}

	public final void clearRoute() {
		super.clearRoute();
		this.browsing = false;
		this.playerSession.setRouteArrow(this.gpsArrow);
	}

	public final void onDraw(GraphicsContext g) {
		if(!AuthManager.isReady() && this.hasSelectableEntry()) {
			PlayerSession entry = this.getSelectedEntry();
			int size = (int)(entry.getAccuracy() * 2L);
			if(size > 0) {
				ZoomLevel level = this.mapTileManager.getLevel();
				Point point = this.mapTileManager.getOffsetTo(entry.place.getCoordinate());
				int width = level.metersToPixels(size);
				size = level.metersToPixels(size);
				point.xCoord -= width / 2;
				point.yCoord -= size / 2;
				UIHelper.drawRingSegment(g, point, width, size, this.getHighlightColor(), this.getBackgroundColor());
			}
		}
	}

	private void addOfflineIcon(ScrollPane pane) {
		if(NavigationController.isOffline()) {
			this.modeButton = this.createIconLabel(ROUTE_LABEL, pane, 4);
			this.modeButton.setColors(-5636096, -5636096);
		}

	}

	private static Widget findRoot(Widget widget) {
		if(widget != null && widget.isRoot()) {
			while(true) {
				Widget current = widget;
				widget = widget.getAttached();
				if(widget == current) {
					return current;
				}
			}
		} else {
			return null;
		}
	}

	private void updateEntryKind(PlayerSession entry) {
		if(isEntrySelectable(entry)) {
			entry.place.kindCode = 14;
		} else {
			entry.place.kindCode = 0;
		}

	}

	private void rememberUser(PlayerSession entry) {
		if(entry != null) {
			boolean wasSelectable = isEntrySelectable(entry);
			knownUsers.put(entry.getUserId(), entry.getUserId());
			if(wasSelectable != isEntrySelectable(entry)) {
				this.refreshGroups(true);
			}
		}

	}

	public final boolean selectRouteIndex(int index, boolean log) {
		if(log) {
			this.logSelectionState();
		}

		return super.selectRouteIndex(index, log);
	}

	private boolean removeEntryFor(Widget widget) {
		Long userId = (Long)this.entriesById.getKeyForEntry(widget);
		if(userId != null) {
			long id = userId.longValue();
			int count = this.entryList.size();

			for(int i = 0; i < count; ++i) {
				if(this.getEntry(i).getUserId().longValue() == id) {
					this.setRouteIndex(i);
					return true;
				}
			}
		}

		return false;
	}

	private String formatAge(long ageMillis, boolean isSelf) {
		if(ageMillis < 0L || isSelf && this.reporter.isSharingDenied()) {
			return null;
		} else {
			long amount = ageMillis / 86400000L;
			if(amount <= 0L) {
				amount = ageMillis / 3600000L;
				if(amount <= 0L) {
					ageMillis /= 60000L;
					return TextUtil.formatOneArg(LocationReporter.getStringById(181), Long.toString(ageMillis));
				}
				return TextUtil.formatOneArg(LocationReporter.getStringById(167), Long.toString(amount));
			}
			return TextUtil.formatOneArg(LocationReporter.getStringById(139), Long.toString(amount));
		}
	}

	public final PlayerSession findEntryById(long userId) {
		int count = this.model.getItemCount();

		for(int i = 0; i < count; ++i) {
			PlayerSession entry = this.getEntry(i);
			if(userId == entry.getUserId().longValue()) {
				return entry;
			}
		}

		return null;
	}

	public final PlayerSession findEntryByName(String name) {
		int count = this.model.getItemCount();

		for(int i = 0; i < count; ++i) {
			PlayerSession entry = this.getEntry(i);
			if(name.equals(entry.getRecord())) {
				return entry;
			}
		}

		return null;
	}

	private int getBackgroundColor() {
		if(this.model.getSelectedIndex() == 0) {
			return this.mapTileManager.isFrozen()?402653439:268435711;
		} else {
			return this.mapTileManager.isFrozen()?545259648:276824192;
		}
	}

	private int getHighlightColor() {
		if(this.model.getSelectedIndex() == 0) {
			return this.mapTileManager.isFrozen()?1073742079:536871167;
		} else {
			return this.mapTileManager.isFrozen()?1082130560:545259648;
		}
	}

	private void updateSelection(boolean center) {
		this.hasLocation = false;
		PlayerSession entry = this.getSelectedEntry();
		if(isEntrySelectable(entry)) {
			Place place = entry.place;
			if(place != null) {
				Coordinate location = place.getCoordinate();
				if(location != null) {
					this.hasLocation = true;
					if(center) {
						this.mapScreen.centerOn(location, false);
					} else {
						this.mapScreen.stopTracking();
						this.mapTileManager.moveToTarget(location);
					}
				}
			}
		}

	}

	/** Asks the server for the friends list again (a search of version 7), through the session. */
	public final void requestList() {
		this.sessionSender.sendSession(this.sessionSender);
	}

	public final void requestDirections() {
		this.browsing = true;
		this.savedScroll = 0;
		this.savedScrollPositions = new int[2];
		if(this.pendingContext != null) {
			this.setList(this.pendingContext, true);
		}

		this.navController.getSharePanel().ensureLoaded();
	}

	private void saveScrollState(int selectedTab) {
		if(this.routeWidget != null && this.routeWidget instanceof ScrollingList) {
			selectedTab = ((ScrollingList)this.routeWidget).selectedIndex;
			Vector tabs = ((ScrollingList)this.routeWidget).getItems();

			for(int i = 0; i < tabs.size(); ++i) {
				WidgetGroup list = (WidgetGroup)((GraphicsContext)tabs.elementAt(i)).widget;
				this.savedScrollPositions[i] = UIHelper.indexOfOption((ScrollPane)list, ((ScrollPane)list).getAttached());
			}
		}

		this.savedScroll = selectedTab;
	}

	private void restoreScrollState(ScrollingList view) {
		for(int i = 0; i < this.savedScrollPositions.length; ++i) {
			ScrollPane pane = (ScrollPane)((GraphicsContext)view.getItems().elementAt(i)).widget;
			int position = this.savedScrollPositions[i];
			if(position >= 0 && position < pane.getChildCount()) {
				pane.selectAndReveal(pane.getChild(position));
				pane.syncScrollPosition();
			}
		}

		view.setSelectedIndex(this.savedScroll);
	}

	public static boolean handleNavigationKey(KeyPress key, ScrollPane pane) {
		char scrollKey = keySpace;
		char pageKey = keyLowerT;
		char pageKeyUpper = keyUpperT;
		if(!LocationReporter.qwertyKeyboard) {
			scrollKey = keyZero;
			pageKey = keyTwo;
		}

		if(key.getChar() == scrollKey) {
			pane.handleScrollWheel(2);
			return true;
		}

		if(key.getChar() != pageKey && key.getChar() != pageKeyUpper) {
			return false;
		}

		pane.navController.moveVertical(2);
		pane.syncScrollPosition();
		return true;
	}

	public final Widget createExtraWidget(Place place, ScrollPane pane, int padding) {
		return (Widget)(!TextUtil.isEmpty(place.getPhoneNumber()) && place.hasFavorite()?this.createIconLabel(this.getFavoriteAction(), pane, padding):null);
	}

	public final PlayerSession getEntry(int index) {
		return this.entryList != null?(PlayerSession)this.entryList.elementAt(index):null;
	}

	public final int getOffsetX(Column input) {
		return input.getKind() != 0?super.getItemWidth(input) / 4:0;
	}

	public final int getOffsetY(Column input) {
		return input.getKind() != 0?1 - super.getItemHeight(input):0;
	}

	public final boolean canZoom() {
		boolean result;
		result = !this.hasSelectableEntry();
		return result;
	}

	public final boolean hasModel() {
		return super.hasModel() && this.browsing?true:false;
	}

	private boolean hasSelectableEntry() {
		PlayerSession entry = this.getSelectedEntry();
		return entry != null && isEntrySelectable(entry) && (!entry.isActive() ||
				this.reporter.isSharingOn())?true:false;
	}

	private static boolean isEntrySelectable(PlayerSession entry) {
		return entry != null && entry.place.getCoordinate() != null && entry.isConfirmed() &&
				(entry.isActive() || entry.isRecent() || knownUsers.containsKey(entry.getUserId()))?true:false;
	}

	private static String getStatusSuffix(PlayerSession entry) {
		if(entry.isConfirmed()) {
			if(!entry.hasRequest()) {
				return " \u0001h";
			} else if(entry.getFlag129()) {
				return " \u0001f";
			}
		}

		return null;
	}

	public final String getSubtitle() {
		if(!LocationReporter.isAllowed() && this.model != null && !this.isRouteActive()) {
			this.refreshGroups(false);
			if(this.groups.size() != 0 && (this.groups.size() > 1 || ((LongList)this.groups.elementAt(0)).size > 1)) {
				return SUMMARY;
			}
		}

		return null;
	}

	private PlayerSession getSelectedEntry() {
		return this.model != null && this.model.getKind() != 0 && this.model.getSelectedIndex() != -1?this.getEntry(this.model.getSelectedIndex()):null;
	}

	public final void drawCurrentTarget(GraphicsContext g) {
		Place place = (Place)this.model.getSelectedItem();
		if(place != null) {
			Coordinate location = place.getCoordinate();
			if(this.model.getKind() == 1 && location != null) {
				this.drawRouteStep(g, place);
			}
		}

	}

	public final void onModelChanged(ItemList list) {
		this.playerSession.setPathSet(null);
		this.model = list;
		this.refreshGroups(true);
		if(list != null) {
			this.mapScreen.setCurrentScreen(this);
			this.setMode(list.getKind());
			this.refreshState();
			this.layoutButtons();
			this.playerSession.setPathSet(((UIHelper)list).getMarkers());
		}

	}

	public final boolean setRoute(BorderedWidget view, ScrollPane pane) {
		if(view != null && pane != null && this.model.getKind() == 3) {
			this.restoreScrollState((ScrollingList)view);
		}

		return super.setRoute(view, pane);
	}

	public final void onReady() {
		int selectedIndex = this.model.getSelectedIndex();
		if(this.model.getKind() == 3 && selectedIndex != -1 && this.pendingKey != -1L) {
			Widget widget = (Widget)this.entriesById.getEntryForKey(new Long(this.pendingKey));
			if(widget != null) {
				this.routeScroll.selectAndReveal(widget);
				this.routeScroll.syncScrollPosition();
			}
			this.pendingKey = -1L;
		}

	}

	public final void refreshState() {
		super.refreshState();
		if(this.model != null && AuthManager.isReady()) {
			this.refreshGroups(false);
			if(this.hasSelectableEntry()) {
				PlayerSession entry = this.getSelectedEntry();
				this.playerSession.setRouteArrow(null);
				int size = (int)(entry.getAccuracy() * 2L);
				if(size > 0) {
					this.playerSession.setPathSet(new PathItem[]{new StoreEntry(this, size, entry)});
				} else {
					this.playerSession.setPathSet(null);
				}
			} else {
				this.playerSession.setRouteArrow(this.gpsArrow);
				this.playerSession.setPathSet(null);
			}

		}
	}

	public final void startNavigation() {
		PlayerSession entry = this.getSelectedEntry();
		if(entry != null && !isEntrySelectable(entry)) {
			this.model.setSelectedIndex(-1);
			this.onResume();
		} else {
			this.updateSelection(false);
		}
		super.startNavigation();
	}

	public final void onResume() {
		int nearest = this.findNearestIndex(this.mapTileManager.getCenter());
		if(nearest != -1) {
			if(!isEntrySelectable(this.getEntry(nearest))) {
				this.model.setMode((byte)0);
			} else {
				this.model.setSelectedIndex(nearest);
			}
		} else {
			this.model.setMode((byte)0);
		}

		this.refreshState();
	}

	public final void startBrowsing() {
		if(this.model != null) {
			this.sortedIndices = new Vector();

			for(int i = 0; i < this.model.getItemCount(); ++i) {
				this.sortedIndices.addElement(new Integer(i));
			}

			BoxWidget.sortElements(this.sortedIndices, this.sorters[0]);
			super.startBrowsing();
		}
	}

	public final void selectDefaultEntry() {
		if(this.model != null && this.model.getItemCount() > 0) {
			if(!this.reporter.isSharingOn()) {
				this.setRouteIndex(0);
				return;
			}

			this.setRouteIndex(-1);
		}
	}

	public final void toggleView() {
		if(this.model.getKind() == 2) {
			this.setMode(this.previousKind);
		} else {
			this.startNavigation();
			this.refreshState();
		}
	}

	public final void stopNavigation() {
		if(this.model.getKind() != 2) {
			this.previousKind = this.model.getKind();
		}

		super.stopNavigation();
	}

	private void refreshInner() {
		this.clearSelectionRefs();
		this.browseWidget = null;
		this.browseScroll = null;
		if(this.model.getKind() == 3) {
			this.startBrowsing();
		} else if(this.model.getKind() != 2) {
			if(this.model.getKind() == 1) {
				this.startNavigation();
			}
		} else {
			this.stopNavigation();
		}
	}

	public final void setPrivacyOff(boolean enabled) {
		if(this.model != null) {
			PlayerSession self = this.getEntry(0);
			this.reportListener.poll();
			self.clearPending();
			if(this.hasModel()) {
				this.clearSelectionRefs();
				if(this.model.getKind() == 3) {
					this.startBrowsing();
				}
			}

		}
	}

	public final void setPrivacyDenied(boolean enabled) {
		if(this.model != null) {
			PlayerSession self = this.getEntry(0);
			this.reportListener.poll();
			self.clearPending();
			if(this.hasModel()) {
				this.clearSelectionRefs();
				if(this.model.getKind() == 3) {
					this.startBrowsing();
				}
			}

		}
	}

	public final void setManualLocation(Coordinate location, Long accuracy, boolean unused) {
		if(this.model != null) {
			PlayerSession self = this.getEntry(0);
			if(location != null) {
				self.locationRef = location;
				self.place.setGeometry(location);
				self.setBaseTime(System.currentTimeMillis());
				if(accuracy == null) {
					self.setAccuracy(-1L);
				}
			}

			if(accuracy != null) {
				self.setAccuracy(accuracy.longValue());
			}

			self.clearPending();
			this.refreshGroups(true);
			this.onResume();
			if(location != null) {
				this.hasLocation = true;
			}

			if(this.hasModel()) {
				this.clearSelectionRefs();
				if(this.model.getKind() == 3) {
					this.startBrowsing();
				}
			}

		}
	}

	// send log about the current view and selection
	private void logSelectionState() {
		StringBuffer message = new StringBuffer();
		message.append("|");
		message.append("s");
		message.append("=");
		byte kind = this.model.getKind();
		switch(kind) {
			case 2:
				message.append("p");
				break;
			case 1:
				message.append("m");
				break;
			case 3:
				message.append("l");
				break;
			default:
				return;
		}

		message.append("|");
		message.append("t");
		message.append("=");
		if(this.model.getSelectedIndex() != 0) {
			message.append("f");
		} else {
			message.append("o");
		}

		message.append("|");
		EventLogger.recordEvent((short)61, "p", message.toString());
	}

	public ChatListPanel(MapScreen screen, ActionBar context, MapTileManager manager, LocationReporter statusReporter, GameCanvas account, PlayerSession session, LocationReporter reporter, PlayerSession sender, GpsArrow arrow) {
		super(screen, manager, statusReporter, session);
		new LongList();
		this.lastSelectedIndex = -1;
		this.reporter = reporter;
		this.sessionSender = sender;
		this.account = account;
		this.gpsArrow = arrow;
		this.browsing = false;
		FontRenderer boldBlack = ColorFactory.createStyle(false, true, -16777216);
		FontRenderer plainBlack = ColorFactory.createStyle(false, false, -16777216);
		FontRenderer boldGray = ColorFactory.createStyle(false, true, -7566196);
		FontRenderer plainGray = ColorFactory.createStyle(false, false, -7566196);
		this.boldFont = ColorFactory.createTitleStyle();
		this.titleFont = new VectorPath(ColorFactory.createBoldStyle(), UIHelper.getInstance().iconLayers);
		this.subtitleFont = ColorFactory.createStyle(false, false, -9211021);
		this.selectedStyles = new FontRenderer[]{new VectorPath(boldBlack, UIHelper.getInstance().iconLayers), plainBlack, plainBlack};
		this.plainStyles = new FontRenderer[]{boldGray, plainGray, plainGray};
		boldBlack = ColorFactory.createStyle(false, true, -12885085);
		plainBlack = ColorFactory.createStyle(false, false, -12885085);
		this.buttonStyles = new FontRenderer[]{boldBlack, plainBlack};
		this.toggleStyles = new FontRenderer[]{ColorFactory.createBodyStyle(true)};
		this.messageField = LocationReporter.getInstance().createListDisplayable(this, LocationReporter.getStringById(144), SEND_ACTION, ConfigKeys.CANCEL_ACTION);
		this.nameField = LocationReporter.getInstance().createListDisplayable(this, LocationReporter.getStringById(145), SAVE_NAME_ACTION, ConfigKeys.CANCEL_ACTION);
		this.nameField.setConstraints(4);
		this.sorters = new SocialManager[]{new PrimarySorter(LocationReporter.getStringById(226), this), new AlternateSorter(LocationReporter.getStringById(223), this), new SocialManager(LocationReporter.getStringById(224), this)};
		this.reportListener = new PlayerSession(this, (LabelledWidget)null);
		reporter.addListener(this.reportListener);
	}

	private Widget buildEntryRow(PlayerSession userRecord, int width) {
		int availableWidth;
		String infoText;
		OffsetWidget ageLabel = null;
		int timeWidth = 0;

		FeatureIconSlot iconSlot = new FeatureIconSlot(userRecord, this.markersById, 2, this.uiHelper);

		availableWidth = width - 12;
		int textStartX = this.uiHelper.getIconWidthForMode(2) + 6 + 8;

		infoText = this.formatAge(userRecord.getAgeMillis(), userRecord.isActive());
		if (!TextUtil.isEmpty(infoText)) {
			timeWidth = this.titleFont.getFontHeight() - this.subtitleFont.getFontHeight();

			ageLabel = new OffsetWidget(this, 0, 0, Integer.MAX_VALUE, this.subtitleFont, infoText, timeWidth);
			ageLabel.color = this.subtitleFont.getFontHeight();
			ageLabel.fitWidth();
			timeWidth = ageLabel.width;
		}

		infoText = userRecord.place.getLabelOrEmpty().trim();
		String suffix = getStatusSuffix(userRecord);
		if(suffix != null) {
			infoText = (new StringBuffer(String.valueOf(infoText))).append(suffix).toString();
		}

		TextLabel nameLabel = new TextLabel(0, 0, availableWidth - textStartX - timeWidth, this.titleFont, infoText);
		nameLabel.color = this.titleFont.getFontHeight();
		nameLabel.fitWidth();

		infoText = userRecord.getRecord();
		TextLabel recordLabel = null;
		if(!TextUtil.isEmpty(infoText)) {
			recordLabel = new TextLabel(0, 0, availableWidth - textStartX, this.bodyFont, infoText);
			recordLabel.color = this.titleFont.getFontHeight();
			recordLabel.fitWidth();
		}

		TextLabel bodyLabel = null;
		if(userRecord.isConfirmed() || userRecord.hasInvite()) {
			StringBuffer body = new StringBuffer();
			if(userRecord.isConfirmed()) {
				infoText = userRecord.getDisplayLabel(true);
				if(!TextUtil.isEmpty(infoText)) {
					body.append(infoText);
				}

				infoText = userRecord.getStatusText();
				if(!TextUtil.isEmpty(infoText)) {
					if(body.length() > 0) {
						body.append("\n");
					}

					body.append(infoText);
				}
			} else if(userRecord.hasInvite()) {
				body.append(LocationReporter.getStringById(166));
			}

			infoText = body.toString();
			bodyLabel = new TextLabel(0, 0, availableWidth - textStartX, this.bodyFont, infoText);
			bodyLabel.shrinkable = true;
			bodyLabel.color = this.bodyFont.getFontHeight();
			bodyLabel.fitWidth();
		}

		FlowLayout textColumn = new FlowLayout(false, 0);
		if(ageLabel != null) {
			FlowLayout titleRow = new FlowLayout(true, 4);
			titleRow.add(nameLabel);
			titleRow.add(ageLabel);
			textColumn.add(titleRow);
		} else {
			textColumn.add(nameLabel);
		}

		if(recordLabel != null) {
			textColumn.add(recordLabel);
		}

		if(bodyLabel != null) {
			textColumn.add(bodyLabel);
		}

		FlowLayout row = new FlowLayout(true, 4);
		row.add(iconSlot);
		row.add(textColumn);
		row.setX(4);
		return row;
	}

	// Groups entries whose markers would overlap on the map at the current zoom level.
	private void refreshGroups(boolean force) {
		if(!force && this.groups != null && this.lastSortStamp == this.mapTileManager.getLevel().level) {
			return;
		}

		this.lastSortStamp = this.mapTileManager.getLevel().level;
		this.groups.setSize(0);
		this.sortedGroups.setSize(0);
		this.lastSelectedIndex = -1;
		Point groupPoint = new Point();
		long radius = (long)this.uiHelper.getMarkerWidth((byte)14) / 2L;
		long radiusSquared = radius * radius;
		int itemCount = this.model != null?this.model.getItemCount():0;
		boolean centered = false;
		if(itemCount > 0) {
			if(this.findNearestIndex(this.mapTileManager.getCenter()) == this.model.getSelectedIndex()) {
				centered = true;
			} else {
				centered = false;
			}
		}

		int i;
		for(i = 0; i < itemCount; ++i) {
			PlayerSession entry = this.getEntry(i);
			this.updateEntryKind(entry);
			if(entry.place.kindCode != 0) {
				entry.place.setGeometry(entry.locationRef);
				Coordinate loc = entry.place.getCoordinate();
				if(loc != null) {
					boolean added = false;
					int j = 0;
					this.mapTileManager.fillOffset(loc, this.scratchPoint);

					for(int groupCount = this.groups.size(); j < groupCount; ++j) {
						LongList groupList = (LongList)this.groups.elementAt(j);
						PlayerSession groupEntry = this.getEntry((int)groupList.getAt(0));
						this.mapTileManager.fillOffset(groupEntry.place.getCoordinate(), groupPoint);
						long dx = (long)(groupPoint.xCoord - this.scratchPoint.xCoord);
						long dy = (long)(groupPoint.yCoord - this.scratchPoint.yCoord);
						if(dx * dx + dy * dy <= radiusSquared) {
							added = true;
							entry.place.setGeometry(groupEntry.locationRef);
							groupList.add(i);
							break;
						}
					}

					if(!added) {
						LongList newGroup = new LongList();
						newGroup.add(i);
						this.groups.addElement(newGroup);
					}
				}
			}
		}

		i = 0;

		int count;
		for(count = this.groups.size(); i < count; ++i) {
			this.sortedGroups.addElement(this.groups.elementAt(i));
		}

		i = 0;
		LongList distances = new LongList();

		for(; i < itemCount; ++i) {
			PlayerSession entry = this.getEntry(i);
			if(entry.place.getCoordinate() != null) {
				Coordinate entryLoc = entry.place.getCoordinate();
				distances.setSize(0);
				i = 0;

				for(count = this.sortedGroups.size(); i < count; ++i) {
					PlayerSession groupEntry = this.getEntry((int)((LongList)this.sortedGroups.elementAt(i)).getAt(0));
					distances.add(groupEntry.place.getCoordinate().distance(entryLoc));
				}

				BoxWidget.sortByKeys(this.sortedGroups, distances);
				break;
			}
		}

		if(this.hasLocation || centered) {
			this.updateSelection(true);
		}

	}

	public final void drawAllMarkers(GraphicsContext g) {
		// add all markers into graphics context
		if(this.model != null) {
			this.refreshGroups(false);
			if(this.lastSelectedIndex != this.model.getSelectedIndex()) {
				int i = 0;
				this.lastSelectedIndex = this.model.getSelectedIndex();
				LongList keys = new LongList();
				int count = this.groups.size();

				while(i < count) {
					this.mapTileManager.fillOffset(this.getEntry((int)((LongList)this.groups.elementAt(i)).getAt(0)).place.getCoordinate(), this.scratchPoint);
					++i;
					keys.add(this.scratchPoint.yCoord);
				}

				i = 0;
				BoxWidget.sortByKeys(this.groups, keys);

				for(count = this.groups.size(); i < count; ++i) {
					LongList group = (LongList)this.groups.elementAt(i);
					if(group.contains(this.model.getSelectedIndex())) {
						this.groups.removeElementAt(i);
						this.groups.addElement(group);
						break;
					}
				}
			}

			int markerWidth = this.uiHelper.getMarkerWidth((byte)14);
			int markerHeight = this.uiHelper.getMarkerHeight((byte)14);
			int groupCount = this.groups.size();

			for(int i = 0; i < groupCount; ++i) {
				LongList group = (LongList)this.groups.elementAt(i);
				this.mapTileManager.fillOffset(this.getEntry((int)group.getAt(0)).place.getCoordinate(), this.scratchPoint);
				this.scratchPoint.xCoord -= markerWidth / 2;
				this.scratchPoint.yCoord -= markerHeight;
				if(TextLayout.intersects(g, this.scratchPoint.xCoord, this.scratchPoint.yCoord, markerWidth, markerHeight)) {
					PlayerSession entry;
					if(group.size != 1) {
						int index = (int)group.getAt(0);
						int selectedIndex = this.model.getSelectedIndex();
						if(group.contains(selectedIndex)) {
							index = selectedIndex;
						}

						entry = this.getEntry(index);
					} else {
						entry = this.getEntry((int)group.getAt(0));
					}

					char glyph;
					boolean grouped = group.size > 1;
					if(!grouped) {
						if(entry.isInWindow()) {
							if(!entry.isIdle()) {
								if(entry.isSharing()) {
									glyph = '\ued42';
								} else {
									glyph = '\ued40';
								}
							} else {
								glyph = '\ued45';
							}
						} else if(entry.isIdle()) {
							glyph = '\ued46';
						} else {
							glyph = '\ued41';
						}
					} else if(!entry.isInWindow()) {
						if(entry.isIdle()) {
							glyph = '\ued48';
						} else {
							glyph = '\ued44';
						}
					} else if(entry.isIdle()) {
						glyph = '\ued47';
					} else {
						glyph = '\ued43';
					}

					this.uiHelper.drawGlyph(glyph, g, this.scratchPoint.xCoord, this.scratchPoint.yCoord);
					int dx = this.scratchPoint.xCoord + SpriteGroup.GAP_A;
					int dy = this.scratchPoint.yCoord + SpriteGroup.GAP_B;
					SpriteGroup marker = (SpriteGroup)this.markersById.get(entry.getUserId());
					if(entry.isConfirmed() && marker != null) {
						g.drawImage(marker.getActiveSprite(), dx, dy);
						continue;
					}

					this.uiHelper.drawIconForMode(entry.isConfirmed(), 0, g, dx, dy);
				}
			}

		}
	}

	public final boolean handleInput(KeyPress key) {
		if(key.targetCode == 21) {
			this.openSelectionDialog();
			return true;
		} else if(key.targetCode == 22) {
			this.sessionSender.setSource(null);
			return true;
		} else if(this.model.getKind() == 3 && handleNavigationKey(key, this.routeScroll)) {
			return true;
		} else {
			this.reporter.setSecondaryUrl("");
			if(key.getChar() != 35) {
				Place place = (Place)this.getCurrentTarget();
				boolean handled;
				if (this.model != null && place != null) {
					if (key.targetCode == 8 && this.model.getKind() == 2) {
						this.startNavigation();
						this.refreshState();
						handled = true;
					} else if (key.targetCode == 7 && this.model.getKind() == 1) {
						handled = true;
						this.logSelectionState();
						this.stopNavigation();
						this.refreshState();
					} else {
						handled = false;
					}
				} else {
					handled = false;
				}

				if (!handled) {
					int currentIndex = this.model.getSelectedIndex();
					byte kind = this.model.getKind();
					char keyChar = key.getChar();
					if (kind == 3) {
						handled = true;
					} else if (keyChar != this.prevKeyCode && keyChar != this.nextKeyCode) {
						handled = false;
					} else {
						String action;
						if (keyChar != this.prevKeyCode) {
							action = "nf";
						} else {
							action = "pf";
						}
						EventLogger.recordEvent((short)61, "a", action);

						if (kind == 0 && currentIndex != -1) {
							this.setRouteIndex(currentIndex);
							handled = true;
							this.updateSelection(true);
						} else if (this.model.getItemCount() > 1) {
							this.refreshGroups(false);
							int groupCount = this.sortedGroups.size();
							if (groupCount == 0) {
								handled = false;
							} else {
								// find the group and the position of the current entry in it
								int groupIndex = 0;
								int position;
								findCurrent:
								while (true) {
									if (groupIndex >= groupCount) {
										groupIndex = 0;
										position = 0;
										break;
									}

									LongList group = (LongList) this.sortedGroups.elementAt(groupIndex);
									int groupSize = group.size;
									position = 0;

									while (true) {
										if (position >= groupSize) {
											++groupIndex;
											continue findCurrent;
										}

										if (group.getAt(position) == currentIndex) {
											break;
										}

										++position;
									}

									break;
								}

								byte step;
								if (keyChar != this.prevKeyCode) {
									step = 1;
								} else {
									step = -1;
								}

								// move through the groups until a selectable entry is found
								int entryIndex;
								PlayerSession candidate;
								do {
									LongList group = (LongList) this.sortedGroups.elementAt(groupIndex);
									position += step;
									if (position >= 0) {
										if (position >= group.size) {
											groupIndex = (groupCount + groupIndex + step) % groupCount;
											position = 0;
											group = (LongList) this.sortedGroups.elementAt(groupIndex);
										}
									} else {
										groupIndex = (groupCount + groupIndex + step) % groupCount;
										group = (LongList) this.sortedGroups.elementAt(groupIndex);
										position = group.size - 1;
									}

									entryIndex = (int) group.getAt(position);
									candidate = this.getEntry(entryIndex);
								} while (entryIndex != currentIndex && !isEntrySelectable(candidate));

								if (entryIndex != currentIndex) {
									this.setRouteIndex(entryIndex);
									this.updateSelection(true);
									if (this.model.getKind() == 2) {
										this.logSelectionState();
									}

									handled = true;
								} else {
									handled = false;
								}
							}
						} else {
							handled = false;
						}
					}

					if (!handled) {
						if (key.targetCode == 12 && this.isRouteActive()) {
							this.handleExternalLink();
							return true;
						}

						return false;
					}
				}
			} else if (this.model.getKind() == 3) {
				this.removeEntryFor(findRoot(this.routeWidget));
				this.rememberUser(this.getSelectedEntry());
				this.updateSelection(false);
				logMapView();
				this.startNavigation();
				this.refreshState();
			} else if (this.model.getKind() == 2) {
				this.rememberUser(this.getSelectedEntry());
				this.updateSelection(false);
				logFullMapView();
				this.startNavigation();
				this.refreshState();
			} else {
				logListView();
				this.startBrowsing();
				int selectedIndex = this.model.getSelectedIndex();
				if (selectedIndex != -1) {
					PlayerSession entry = this.getEntry(selectedIndex);
					this.routeScroll.selectAndReveal((Widget)this.entriesById.getEntryForKey(entry.getUserId()));
					this.routeScroll.syncScrollPosition();
				}
			}

			return true;
		}
	}

	public final void setList(UIHelper list, boolean select) {
		if(list.isTransitType()) {
			AuthState.requestAuthRefresh();
		} else {
			this.pendingContext = list;
			this.hasPendingSelection = true;
			if(this.browsing) {
				long selectedId = -1L;
				this.saveScrollState(0);
				this.pendingKey = -1L;
				if(this.model != null) {
					PlayerSession selected = this.getSelectedEntry();
					if(selected != null) {
						selectedId = selected.getUserId().longValue();
					}

					if(this.model.getKind() == 3) {
						Long focusedId = (Long)this.entriesById.getKeyForEntry(findRoot(this.routeWidget));
						if(focusedId != null) {
							selectedId = this.pendingKey = focusedId.longValue();
						}

						select = false;
					}

					list.setAlignment(this.model.getKind());
				} else {
					list.setAlignment((byte)3);
				}

				Hashtable previousEntries = new Hashtable();
				if(this.model != null) {
					for(int i = 0; i < this.model.getItemCount(); ++i) {
						previousEntries.put(this.getEntry(i).getUserId(), this.getEntry(i));
					}
				}

				LongList changedIds = new LongList();
				this.statusOneEntries = new Vector();
				this.entryList = new Vector(list.getItemCount());
				int count = list.getItemCount();

				for(int i = 0; i < count; ++i) {
					Place place = (Place)list.getItemAt(i);
					PlayerSession entry = new PlayerSession(i == 0, place);
					this.entryList.addElement(entry);
					if(entry.isActive() && !this.reporter.isSharingOn()) {
						this.reportListener.applyLocation(entry);
					}

					if(this.model == null && entry.isActive() && selectedId == -1L) {
						list.setSelectedIndex(i);
						this.pendingKey = entry.getUserId().longValue();
					} else if(selectedId == entry.getUserId().longValue()) {
						list.setSelectedIndex(i);
					}

					if(entry.isPending()) {
						this.statusOneEntries.addElement(entry);
					}

					PlayerSession previous = (PlayerSession)previousEntries.get(entry.getUserId());
					if(previous != null) {
						if(entry.getInfoText().equals(previous.getInfoText())) {
							SpriteGroup marker = (SpriteGroup)this.markersById.get(entry.getUserId());
							if(marker != null) {
								marker.valid = true;
							}
						} else {
							changedIds.add(entry.getUserId().longValue());
						}
					} else {
						SpriteGroup marker = (SpriteGroup)this.markersById.get(entry.getUserId());
						if(marker != null) {
							marker.valid = true;
						} else {
							changedIds.add(entry.getUserId().longValue());
						}
					}
					this.updateEntryKind(entry);
				}

				// drop markers of entries that are no longer listed
				for(int i = 0; i < this.entries.size(); ++i) {
					SpriteGroup marker = (SpriteGroup)this.entries.elementAt(i);
					if(!marker.valid) {
						this.markersById.remove(marker.timestamp);
						this.entries.removeElementAt(i);
						--i;
					}

					marker.valid = false;
				}

				if(!changedIds.isEmpty()) {
					MapTileManager.getInstance().submit(new RegionLoader(changedIds, this, this.account));
				}

				boolean selectNow;
				if(select && (this.hasLocation || this.model == null)) {
					selectNow = true;
				} else {
					selectNow = false;
				}

				this.setModel(list);
				if(selectNow) {
					if(list.getSelectedIndex() < 0) {
						if(list.getItemCount() > 0) {
							this.setRouteIndex(0);
						}
					} else {
						this.setRouteIndex(list.getSelectedIndex());
					}

					this.updateSelection(true);
				} else if(list.getKind() == 1 || list.getKind() == 0) {
					this.onResume();
				}

			}
		}
	}

	private void moveEntry(PlayerSession entry, LongList addIds, LongList removeIds) {
		if(!entry.hasRequest()) {
			LongList ids = new LongList();
			ids.add(entry.getUserId());
			MapTileManager.getInstance().submit(new SocialManager(ids, null, this.account, null));
			entry.setFlag132(true);
		}

		this.reporter.setTargetUrl(LocationReporter.getStringById(177), 2);
		MapTileManager.getInstance().submit(new TextField(null, null, null, null, null, null, removeIds, addIds, this.account, new MenuNode(this)));
	}

	public final void onAction(Mode action, Object source) {
		if(action.equals(SEND_ACTION)) {
			this.reporter.setTargetUrl(LocationReporter.getStringById(229), 2);
			String message = this.messageField.getText();
			this.messageField.setText("");
			MapTileManager.getInstance().submit(new SavedEntry(message, null, null, null, null, this.account, new MenuNode(this, false)));
			this.widgets.titleWidget.invalidate(true);
		} else if(action.equals(SAVE_NAME_ACTION)) {
			PlayerSession self = this.getEntry(0);
			String name = self.getRecord();
			Long number;
			try {
				number = new Long(Long.parseLong(this.nameField.getText()));
			} catch (NumberFormatException e) {
				number = null;
			}

			this.nameField.setText("");
			if(number != null) {
				MapTileManager.getInstance().submit(new SavedEntry(null, name, number, null, null, this.account, new DateFieldScreen(this, self)));
			} else {
				this.reporter.setTargetUrl(LocationReporter.getStringById(152), 0);
			}

			this.widgets.footerWidget.invalidate(true);
		} else if(action.equals(ConfigKeys.BACK_ACTION) && findRoot(this.routeWidget) == this.widgets.closeWidget) {
			this.openSelectionDialog();
		}

	}

	public final void handleExternalLink() {
		Widget target = findRoot(this.routeWidget);
		if(target == this.widgets.titleWidget) {
			this.messageField.showTextBox();
		} else if(target == this.widgets.subtitleWidget) {
			this.navController.startPlayer(new PlayerSession(this, false));
		} else if(target == this.widgets.bodyWidget) {
			this.navController.startPhoneInput(new PlayerSession(this, false, false));
		} else if(target == this.widgets.footerWidget) {
			this.nameField.showTextBox();
		} else if(target == this.widgets.closeWidget) {
			this.openSelectionDialog();
		} else if(target == this.placesTab) {
			logPlacesView();
			this.startBrowsing();
			((ScrollingList)this.routeWidget).setSelectedIndex(1);
		} else if(target == this.listsTab) {
			logListView();
			this.startBrowsing();
			((ScrollingList)this.routeWidget).setSelectedIndex(0);
		} else if(target == this.modeButton) {
			if(this.model.getKind() != 2) {
				logMapView();
			} else {
				logFullMapView();
			}

			this.rememberUser(this.getSelectedEntry());
			this.startNavigation();
			this.refreshState();
		} else if(target == this.widgets.centerWidget) {
			logPlacesView();
			((ScrollingList)this.routeWidget).setSelectedIndex(1);
		} else if(target == this.widgets.rightWidget) {
			this.navController.showSearchResults(this.statusOneEntries, new PlayerSession(this, false, false, false, false, false));
		} else if(this.widgets.firstContainer != null && target == this.widgets.firstContainer) {
			if(!this.reporter.isSharingEnabled()) {
				this.reporter.setPrivacyOff(true);
				this.reporter.setTargetUrl(LocationReporter.getStringById(177), 2);
			}
		} else if(target == this.widgets.thirdContainer) {
			if(!this.reporter.isSharingDenied()) {
				this.reporter.setPrivacyDenied(true);
				this.reporter.setTargetUrl(LocationReporter.getStringById(177), 2);
			}
		} else if(target == this.widgets.secondContainer) {
			this.model.setMode((byte)0);
			this.navController.startLayer(new PlayerSession(this), new PlayerSession(this, false, false, false, false, false, false), "typed Location history");
		} else if(target == this.widgets.leftWidget) {
			AuthState.requestAuthRefresh();
		} else if(this.pinButton != null && target == this.pinButton) {
			PlayerSession entry = this.getSelectedEntry();
			LongList ids = new LongList();
			ids.add(entry.getUserId());
			this.moveEntry(entry, ids, null);
			entry.setFlag129(false);
			this.refreshInner();
			this.pinButton.tryRemove();
			this.pinButton.invalidate(true);
		} else if(this.unpinButton != null && target == this.unpinButton) {
			PlayerSession entry = this.getSelectedEntry();
			LongList ids = new LongList();
			ids.add(entry.getUserId());
			this.moveEntry(entry, null, ids);
			entry.setFlag129(true);
			this.refreshInner();
			this.unpinButton.tryRemove();
			this.unpinButton.invalidate(true);
		} else if(this.removeButton != null && target == this.removeButton) {
			PlayerSession entry = this.getSelectedEntry();
			LongList ids = new LongList();
			ids.add(entry.getUserId());
			this.reporter.setTargetUrl(LocationReporter.getStringById(177), 2);
			MapTileManager.getInstance().submit(new SocialManager(null, ids, this.account, new DateFieldScreen(this)));
			entry.setFlag132(false);
			this.refreshInner();
			this.removeButton.tryRemove();
			this.removeButton.invalidate(true);
		} else if(this.editWidget != null && target == this.editWidget) {
			PlayerSession entry = this.getSelectedEntry();
			String title = TextUtil.formatOneArg(LocationReporter.getStringById(211), entry.place.getLabelOrEmpty());
			String hint = LocationReporter.getStringById(210);
			this.navController.showConfirm(title, hint, null, null, new PlayerSession(this, entry));
		} else if(!this.removeEntryFor(target)) {
			if(!ROUTE_LABEL.equals(this.getCurrentLabel())) {
				super.handleExternalLink();
				return;
			}

			this.rememberUser(this.getSelectedEntry());
			this.startNavigation();
			this.refreshState();
		} else {
			this.logSelectionState();
			this.updateSelection(false);
			this.stopNavigation();
			this.pendingRefresh = true;
		}
	}

	public final void postTimerIfAbsent() {
		PlayerSession selectedEntry = this.getSelectedEntry();
		this.routeWidget = this.uiHelper.createLayoutWithOptions(false, true, LocationReporter.isTestMode());
		this.routeScroll = (ScrollPane)this.routeWidget.getFirstElement();
		String s;

		if(selectedEntry.isActive()) {
			ScrollPane pane = this.routeScroll;
			pane.removeItem(this.buildEntryRow(selectedEntry, pane.getItemWidth()), true);
			if(selectedEntry.place.getCoordinate() != null) {
				this.addOfflineIcon(pane);
			}

			s = LocationReporter.getStringById(227);
			this.widgets.titleWidget = new WrappedTextWidget(4, 0, ItemListScreen.getWidth(pane), LinkLabel.getLinkIndent(this.bodyFont), 0, this.bodyFont, s, false, this.uiHelper.iconLayers);
			this.widgets.titleWidget.shrinkable = true;
			this.widgets.titleWidget.setLeftPad(4);
			pane.add(this.widgets.titleWidget);
			if(hasRoots) {
				s = LocationReporter.getStringById(234);
				this.widgets.subtitleWidget = new WrappedTextWidget(4, 0, ItemListScreen.getWidth(pane), LinkLabel.getLinkIndent(this.bodyFont), 0, this.bodyFont, s, false, this.uiHelper.iconLayers);
				this.widgets.subtitleWidget.shrinkable = true;
				this.widgets.subtitleWidget.setLeftPad(4);
				pane.add(this.widgets.subtitleWidget);
			}

			s = selectedEntry.getRecord();
			if(!TextUtil.isEmpty(s)) {
				FlowLayout row = this.createContainer();
				row.stretchChildren = true;
				s = TextUtil.formatOneArg(LocationReporter.getStringById(187), s);
				this.widgets.bodyWidget = this.createSmallButton(s, pane);
				this.widgets.bodyWidget.setColors(-16621882, -16621882);
				this.widgets.footerWidget = this.createSmallButton(LocationReporter.getStringById(188), pane);
				this.widgets.footerWidget.setColors(-16751053, -16751053);
				pane.removeChild(this.widgets.bodyWidget);
				row.add(this.widgets.bodyWidget);
				pane.removeChild(this.widgets.footerWidget);
				row.add(this.widgets.footerWidget);
				pane.add(row);
			} else {
				s = selectedEntry.place.getPhoneNumber();
				if(!TextUtil.isEmpty(s)) {
					s = TextUtil.formatOneArg(LocationReporter.getStringById(184), s);
					this.widgets.bodyWidget = this.createSmallButton(s, pane);
				} else {
					s = LocationReporter.getStringById(182);
					this.widgets.bodyWidget = this.createSmallButton(s, pane);
				}
			}

			this.placesTab = this.createIconLabel(LocationReporter.getStringById(159), pane, 4);
		} else {
			ScrollPane pane = this.routeScroll;
			pane.removeItem(this.buildEntryRow(selectedEntry, pane.getItemWidth()), true);
			if(selectedEntry.isConfirmed()) {
				super.buildDetailWidget(selectedEntry.place, pane);
				ItemListScreen.addSpacer(this.routeScroll, 2);
				ItemListScreen.addLabel(pane, LocationReporter.getStringById(236), ColorFactory.createBoldBlackStyle(false));
				TextField group = new TextField(false);
				this.pinButton = this.createToggle(pane, LocationReporter.getStringById(242), group, this.toggleStyles);
				this.unpinButton = this.createToggle(pane, LocationReporter.getStringById(233), group, this.toggleStyles);
				this.removeButton = this.createToggle(pane, LocationReporter.getStringById(237), group, this.toggleStyles);
				ItemListScreen.addSpacer(this.routeScroll, 2);
				if(selectedEntry.hasRequest()) {
					if(!selectedEntry.getFlag129()) {
						this.pinButton.tryRemove();
					} else {
						this.unpinButton.tryRemove();
					}
				} else {
					this.removeButton.tryRemove();
				}
			}

			this.editWidget = ItemListScreen.addTextInput(pane, LocationReporter.getStringById(240), false, 4, this.uiHelper.iconLayers);
		}

		this.listsTab = this.createIconLabel(LocationReporter.getStringById(156), this.routeScroll, 4);
		this.routeScroll.scrollToPosition(2);
	}

	public final void onTermsFailed() {
		this.entriesById = new PlayerSession(false, false);
		int contentHeight = this.uiHelper.getContentWidth(false);
		if(LocationReporter.isTestMode()) {
			contentHeight -= this.uiHelper.getTouchIconHeight();
		}

		ScrollingList tabs = new ScrollingList(UIHelper.innerMargin, UIHelper.outerMargin, this.uiHelper.getInnerWidth(), contentHeight, this.boldFont, false);
		ScrollPane listPane = UIHelper.createStyledPanel(tabs);
		ItemListScreen.addSpacer(listPane, 1);
		if(UIHelper.isLegacyMode()) {
			this.placesTab = this.createIconLabel((new StringBuffer(String.valueOf(LocationReporter.getStringById(512)))).append(" ").append('\u00bb').toString(), listPane, 4);
		}

		ScrollPane settingsPane = UIHelper.createStyledPanel(tabs);
		if(UIHelper.isLegacyMode()) {
			this.listsTab = this.createIconLabel((new StringBuffer("\u00ab ")).append(LocationReporter.getStringById(512)).toString(), settingsPane, 4);
		}

		FlowLayout headerRow = new FlowLayout(true, 4);
		NavigationController.createLabelInternal(this.titleFont, LocationReporter.getStringById(173), headerRow, settingsPane.getItemWidth());
		settingsPane.add(headerRow);
		TextField group = new TextField(false);
		this.widgets.firstContainer = this.createToggle(settingsPane, LocationReporter.getStringById(218), group, this.buttonStyles);
		this.widgets.secondContainer = this.createToggle(settingsPane, LocationReporter.getStringById(180), group, this.buttonStyles);
		this.widgets.thirdContainer = this.createToggle(settingsPane, LocationReporter.getStringById(142), group, this.buttonStyles);
		ItemListScreen.addSpacer(settingsPane, 4);
		this.widgets.leftWidget = ItemListScreen.addTextInput(settingsPane, LocationReporter.getStringById(221), false, 4, this.uiHelper.iconLayers);
		switch(this.reporter.privacySetting) {
			case 0:
				this.widgets.firstContainer.tryRemove();
				this.widgets.firstContainer.invalidate(true);
				break;
			case 1:
				this.widgets.secondContainer.tryRemove();
				this.widgets.secondContainer.invalidate(true);
				break;
			default:
				this.widgets.thirdContainer.tryRemove();
				this.widgets.thirdContainer.invalidate(true);
		}

		int i = 0;
		GraphicsContext[] tabItems = new GraphicsContext[]{new GraphicsContext(listPane, LocationReporter.getStringById(230), this.boldFont), new GraphicsContext(settingsPane, LocationReporter.getStringById(206), this.boldFont)};
		Vector tabList = new Vector();

		for(; i < 2; ++i) {
			tabList.addElement(tabItems[i]);
		}

		tabs.setItems(tabList);
		this.routeWidget = tabs;
		this.routeScroll = listPane;
		String text = null;
		switch(this.reporter.privacySetting) {
			case 1:
				text = LocationReporter.getStringById(175);
				break;
			case 2:
				text = LocationReporter.getStringById(174);
				break;
			default:
				break;
		}

		this.widgets.centerWidget = null;
		if(text != null) {
			this.widgets.centerWidget = this.createTextButton(text, this.routeScroll);
		}

		this.widgets.rightWidget = null;
		if(this.statusOneEntries.size() != 1) {
			if(this.statusOneEntries.size() > 1) {
				text = TextUtil.formatOneArg(LocationReporter.getStringById(190), (new StringBuffer()).append(this.statusOneEntries.size()).toString());
				this.widgets.rightWidget = this.createTextButton(text, this.routeScroll);
			}
		} else {
			this.widgets.rightWidget = this.createTextButton(LocationReporter.getStringById(194), this.routeScroll);
		}

		this.addOfflineIcon(this.routeScroll);

		for(i = 0; i < this.model.getItemCount(); ++i) {
			PlayerSession entry = this.getEntry(((Integer)this.sortedIndices.elementAt(i)).intValue());
			if(entry.isConfirmed() || entry.hasInvite()) {
				listPane = this.routeScroll;
				FontRenderer[] chatFont;
				if(entry.isConfirmed()) {
					chatFont = this.selectedStyles;
				} else {
					chatFont = this.plainStyles;
				}

				StringBuffer chatText = new StringBuffer();
				chatText.append(entry.place.getLabelOrEmpty());
				text = getStatusSuffix(entry);
				if(text != null) {
					chatText.append(text);
				}

				chatText.append("\n");
				if(entry.isConfirmed()) {
					text = entry.getDisplayLabel(false);
					if(!TextUtil.isEmpty(text)) {
						chatText.append(text);
					}

					String note = entry.getStatusText();
					if(!TextUtil.isEmpty(note)) {
						if(!TextUtil.isEmpty(text)) {
							chatText.append("\n");
						}

						chatText.append(note);
					}
				} else if(entry.hasInvite()) {
					chatText.append(LocationReporter.getStringById(166));
				}

				text = chatText.toString();
				String age = this.formatAge(entry.getAgeMillis(), entry.isActive());
				LabelledWidget item = new LabelledWidget(this, 0, 0, ItemListScreen.getWidth(listPane), 4, 0, this.bodyFont, text, false, UIHelper.getInstance().iconLayers, 0, 0, chatFont, null, entry, age);
				item.shrinkable = true;
				listPane.add(item);
				this.entriesById.link(entry.getUserId(), item, false);
			}
		}

		this.widgets.closeWidget = this.createIconLabel(LocationReporter.getStringById(232), this.routeScroll, 4);
		this.restoreScrollState((ScrollingList)this.routeWidget);
	}

	public final ChoiceGroup getCurrentView() {
		PlayerSession selectedEntry = this.getEntry(this.model.getSelectedIndex());
		ChoiceGroup container = new ChoiceGroup(UIHelper.innerMargin, UIHelper.outerMargin, this.uiHelper.getInnerWidth(), this.uiHelper.getPixelHeight(), false);
		ScrollPane panel = UIHelper.createStyledPanel(container);
		container.replaceWith(panel);
		FlowLayout header = new FlowLayout(true, 4);
		String text = selectedEntry.place.getLabelOrEmpty();
		String statusText1 = getStatusSuffix(selectedEntry);
		if(statusText1 != null) {
			text = (new StringBuffer(String.valueOf(text))).append(statusText1).toString();
		}

		TextLabel titleLabel = createLabel(panel.getItemWidth(), text, new VectorPath(this.boldFont, UIHelper.getInstance().iconLayers));
		titleLabel.setX(2);
		titleLabel.setEllipsized(true);
		titleLabel.setMaxLines(1);
		header.add(titleLabel);
		String statusText2 = this.formatAge(selectedEntry.getAgeMillis(), selectedEntry.isActive());
		if(statusText2 != null) {
			TextLabel statusLabel = createLabel(panel.getItemWidth(), statusText2, this.subtitleFont);
			statusLabel.setEllipsized(true);
			statusLabel.setMaxLines(1);
			header.add(statusLabel);
		}

		panel.add(header);
		int width = Math.max(0, header.width);
		String tooltip = selectedEntry.place.getHierarchyName();
		if(!TextUtil.isEmpty(tooltip)) {
			width = this.measureLabelHeight(panel, tooltip, width);
		}

		String infoText = selectedEntry.getStatusText();
		if(!TextUtil.isEmpty(infoText)) {
			width = this.measureLabelHeight(panel, infoText, width);
		}

		String footerText;
		if(!LocationReporter.isAllowed()) {
			footerText = LocationReporter.getStringById(123);
		} else {
			footerText = LocationReporter.getStringById(541);
		}

		if(LocationReporter.isLegacy()) {
			footerText = LocationReporter.getStringById(124);
		}

		width = this.measureLabelHeight(panel, footerText, width) + (container.width - container.getContentWidth()) + 4;
		if(width < container.width) {
			container.setWidth(width);
		}

		panel.updateContentHeight();
		container.fitToChild();
		if(container.height > this.uiHelper.getPixelHeight() - this.uiHelper.getMarkerHeight((byte)14) + SpriteGroup.GAP_B) {
			container.setY(1);
		}

		return container;
	}

	public final String getFavoriteAction() {
		return LocationReporter.getStringById(84);
	}

	public static TextField messageFieldOf(ChatListPanel panel) {
		return panel.messageField;
	}

	/** The friend list shown by a panel. */
	public static UIHelper getHelper(ChatListPanel panel) {
		return (UIHelper) panel.model;
	}

	/** Number of friends in the list. */
	public final int getEntryCount() {
		return this.model == null ? 0 : this.model.getItemCount();
	}
}
