package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class LocationHistoryPanel extends PlaceInfoItem implements TagListener, Interactable {
   private static final String FAVORITE_MARKER;
   private static final String ROUTE_LABEL;
   private static final Tag SAVE_KEY;
   private static final Tag ENTER_KEY;
   private static final Hashtable acceptedTargets;
   private static final String subtitleText;
   private static final String hintText;
   private final Listener stateListener;
   private final HintController hintController;
   private final TextField saveField;
   private final TextField entryField;
   private final MainCanvas mainCanvas;
   private final Hashtable iconEntries;
   private final Vector iconEntryList;
   private final CanvasFont[] tagFonts;
   private final CanvasFont[] titleFonts;
   private final CanvasFont[] detailFonts;
   private final CanvasFont labelFont;
   private final CanvasFont baseFont;
   private final CanvasFont[] buttonFonts;
   public final CanvasFont headingFont;
   private static boolean photosEnabled;
   private static char spaceKey;
   private static char lowerTKey;
   private static char upperTKey;
   private static char zeroKey;
   private static char twoKey;
   LocationReporter locationReporter;
   private Listener formListener;
   private boolean active;
   private boolean pendingChange;
   private UiHelper pendingList;
   private Listener entryIndex;
   private Vector entries;
   private boolean dirty;
   private long pendingKey;
   private int lastRevision;
   private Vector groups;
   private Vector groupsCopy;
   private int selectedGroup;
   private Vector favorites;
   private AnimatedEntity moveButton;
   private AnimatedEntity unmoveButton;
   private AnimatedEntity removeButton;
   private MultiLineLabel moreButton;
   private int savedIndex;
   private int[] savedIndexes;
   private byte savedMode;
   private PageLoadTask pageLoad;
   private MultiLineLabel nextButton;
   private MultiLineLabel prevButton;
   private MultiLineLabel routeButton;
   private Vector order;
   private MenuTask[] sortComparators;
   public StateController stateController;
   /** The menu the list's own menu opens in, and its items (made once; told apart by identity). */
   private final ItemListMenu menuHost;
   private final Tag[] sortItems;
   private final Tag textItem;
   private final Tag codeItem;
   private final Tag pickItem;
   private Tag invitesItem;
   private int invitesCount;
   private final Tag shareItem;
   private final Tag hideItem;
   private final Tag photoItem;
   private final Tag removeItem;
   /** The sort order chosen in the menu: the index of its comparator (0 time, 1 name, 2 distance). */
   private int sortOrder;
   /** The friend whose row had the focus when the menu opened; its remove item acts on it. */
   private Listener menuEntry;

   static {
      FAVORITE_MARKER = LocationReporter.getLocaleString(420);
      ROUTE_LABEL = LocationReporter.getLocaleString(158);
      SAVE_KEY = Tag.create(LocationReporter.getLocaleString(346), Tag.KIND_FOUR, 5);
      ENTER_KEY = Tag.create(LocationReporter.getLocaleString(346), Tag.KIND_FOUR, 5);
      acceptedTargets = new Hashtable();
      photosEnabled = FileBrowser.hasPhotos();
      subtitleText = (new StringBuffer()).append(LocationReporter.getLocaleString(414)).append("   ").append(LocationReporter.getLocaleString(412)).toString();
      hintText = LocationReporter.getLocaleString(133);
      (new StringBuffer()).append(subtitleText).append("\n").append(hintText).toString();
   }

   private static void reportAction(String p) {
      EventLogger.appendEvent((short)61, "a", p);
   }

   public final void addEntry(IconEntry i) {
      this.iconEntries.put(i.key, i);
      this.iconEntryList.addElement(i);
   }

   private MultiLineLabel addTopTextItem(String text, ScrollPane pane) {
      MultiLineLabel item = new MultiLineLabel(0, 0, FormScreen.getContainerWidth(pane), 4, 0, this.defaultFont, text, false, this.uiHelper.glyphFont);
      item.setColors(-5636096, -65536);
      item.clampWidth = true;
      BoxLayoutPanel row = this.createFilledWidget();
      row.clampWidth = true;
      row.appendChild(item);
      pane.appendChild(row);
      return item;
   }

   private MultiLineLabel addLinkItem(String text, ScrollPane pane) {
      MultiLineLabel item = new MultiLineLabel(4, 0, FormScreen.getContainerWidth(pane), TruncatedLabel.measureHint(this.defaultFont), 0, this.defaultFont, text, false, this.uiHelper.glyphFont);
      item.clampWidth = true;
      item.setPadding(4);
      pane.appendChild(item);
      return item;
   }

   private AnimatedEntity addRadioButton(ScrollPane pane, String text, TextField group, CanvasFont[] fonts) {
      TextInput indicator = new TextInput(fonts[0], group);
      AnimatedEntity button = new AnimatedEntity(0, 0, FormScreen.getContainerWidth(pane), fonts[0], text, this.uiHelper.glyphFont, fonts, indicator, 0);
      button.clampWidth = true;
      button.ready = true;
      pane.appendChild(button);
      return button;
   }

   private int addLineAndMeasure(ScrollPane pane, String text, int width) {
      TextWidget line = new TextWidget(0, 0, pane.getContentWidth(), this.defaultFont, text);
      line.setVisible(true);
      line.setMaxLines(1);
      line.color = this.defaultFont.getLineHeight();
      pane.appendChild(line);
      line.setX(2);
      return Math.max(width, line.getWidth());
   }

   private static TextWidget addLabelWidget(int width, String text, CanvasFont style) {
      TextWidget label = new TextWidget(0, 0, width, style, text);
      label.color = style.getLineHeight();
      label.fitWidth();
      label.clampWidth = true;
      return label;
   }

   /**
    * The sharing radio buttons of the settings page follow the privacy setting: share all (0),
    * manual location (1) and hidden (2). Nothing is shown before the page is built.
    */
   public final void setPrivacyOff(boolean animate) {
      if (this.pageLoad.shareAllButton != null) {
         this.pageLoad.shareAllButton.advance();
      }
   }

   public final void setPrivacyHidden(boolean animate) {
      if (this.pageLoad.hideButton != null) {
         this.pageLoad.hideButton.advance();
      }
   }

   public final void setManualLocation(Coordinate location, Long errorRadius, boolean animate) {
      if (this.pageLoad.traceButton != null) {
         this.pageLoad.traceButton.advance();
      }
   }

   private BoxLayoutPanel createFilledWidget() {
      return new IndentedRow(this, false, 1);
   }

   public final String getFavoriteMarker() {
      return FAVORITE_MARKER;
   }

   public final Listener getFirstEntry() {
      return this.getEntry(0);
   }

   public static void refreshGroupsOf(LocationHistoryPanel l, boolean forward) {
      l.refreshGroups(forward);
   }

   public static void applyFilter(LocationHistoryPanel l, boolean forward) {
      l.selectCurrent(forward);
   }

   public final boolean isEmbedded() {
      boolean changed = this.pendingChange;
      this.pendingChange = false;
      return changed;
   }

   public final boolean confirmSelection() {
      this.logState();
      return super.confirmSelection();
   }

   public static void rebuildView(LocationHistoryPanel l) {
      l.rebuildCurrentView();
   }

   public static void clearCaches(LocationHistoryPanel l) {
      l.clearCachedViews();
   }

   public static int getHighlightColour(LocationHistoryPanel l) {
      return l.getHighlightColourForState();
   }

   public static int getDimColour(LocationHistoryPanel l) {
      return l.getDimColourForState();
   }

   public static boolean isDirty(LocationHistoryPanel l) {
      return l.dirty;
   }

   public final boolean isDirty() {
      return this.dirty;
   }

   public static LocationReporter getSettings(LocationHistoryPanel l) {
      return l.locationReporter;
   }

   public static MainCanvas getHost(LocationHistoryPanel l) {
      return l.mainCanvas;
   }

   public static Vector getFavorites(LocationHistoryPanel l) {
      return l.favorites;
   }

   public static PageLoadTask getPageLoad(LocationHistoryPanel l) {
      return l.pageLoad;
   }

   public static Hashtable getEntriesByKey(LocationHistoryPanel l) {
      return l.iconEntries;
   }

   private void openLocationPicker() {
      this.stateController.addToList(new Listener(this, false, false, false));
   }

   private static void recordPageView() {
      reportAction("pv");
   }

   private static void recordFavouriteMove() {
      reportAction("fmv");
   }

   private static void recordMove() {
      reportAction("mv");
   }

   private static void recordLoad() {
      reportAction("lv");
   }

   private void clearCachedViews() {
      this.detailsText = null;
      this.detailsScroll = null;
   }

   public final void clearTarget() {
      this.saveSelection(0);
      super.clearTarget();
   }

   public final void onResume2() {
      super.onResume2();
      this.dirty = false;
   }

   public final void clearViewState() {
      this.clearSelection();
      this.pendingList = null;
      this.listener.unhook(this.hintController);
      this.dirty = false;
   }

   public final void clearSelection() {
      super.clearSelection();
      this.active = false;
      this.listener.unhook(this.hintController);
   }

   public final void drawRangeCircle(GraphicsCanvas g) {
      if (!FixedVector.isTrue() && this.isBusy()) {
         Listener current = this.getCurrentEntry();
         int scale = (int)(current.getRemaining() * 2);
         if (scale > 0) {
            ZoomLevel zoom = this.appState.getZoom();
            Point c = this.appState.getPoint(current.place.getLocation());
            int amax = zoom.toPixels(scale);
            int bmin = zoom.toPixels(scale);
            c.x -= amax / 2;
            c.y -= bmin / 2;
            UiHelper.drawArcMarker(g, c, amax, bmin, this.getHighlightColourForState(), this.getDimColourForState());
         }
      }

   }

   private void addRowButton(ScrollPane o) {
      if (!this.hasModel()) {
         this.routeButton = this.addTextItem(ROUTE_LABEL, o, 4);
         this.routeButton.setColors(-5636096, -5636096);
      }

   }

   // Follows the focused child chain down to the innermost focused widget.
   private static Widget findRoot(Widget a) {
      if (a != null && a.isActiveChild()) {
         while(true) {
            Widget b = a;
            a = a.asTopLevel();
            if (a == b) {
               return b;
            }
         }
      } else {
         return null;
      }
   }

   private void updateEntryState(Listener a) {
      if (isVisibleEntry(a)) {
         a.place.placeType = 14;
      } else {
         a.place.placeType = 0;
      }

   }

   private void recordEntryState(Listener entryState) {
      if (entryState != null) {
         boolean state = isVisibleEntry(entryState);
         acceptedTargets.put(entryState.getKey(), entryState.getKey());
         if (state != isVisibleEntry(entryState)) {
            this.refreshGroups(true);
         }
      }

   }

   public final boolean selectIndex(int a, boolean b) {
      if (b) {
         this.logState();
      }

      return super.selectIndex(a, b);
   }

   private boolean removeFavouriteByKey(Widget a) {
      Long item = (Long)this.entryIndex.lookupKey(a);
      if (item != null) {
         long key = item.longValue();
         int count = this.entries.size();

         for(int i = 0; i < count; ++i) {
            Listener listener = this.getEntry(i);
            if (listener.getKey().longValue() == key) {
               this.setSelection(i);
               return true;
            }
         }
      }

      return false;
   }

   private String formatAge(long t, boolean g) {
      if (t >= 0L && (!g || !this.locationReporter.isSharingDisabled())) {
         long d = t / 86400000L;
         long h;
         if (d <= 0L) {
            h = t / 3600000L;
            if (h <= 0L) {
               long m = t / 60000L;
               return StringUtil.formatMessage(LocationReporter.getLocaleString(181), Long.toString(m));
            } else {
               return StringUtil.formatMessage(LocationReporter.getLocaleString(167), Long.toString(h));
            }
         } else {
            return StringUtil.formatMessage(LocationReporter.getLocaleString(139), Long.toString(d));
         }
      } else {
         return null;
      }
   }

   public final Listener findEntryByKey(long k) {
      int count = this.model.getWidth();

      for(int i = 0; i < count; ++i) {
         Listener probe = this.getEntry(i);
         if (k == probe.getKey().longValue()) {
            return probe;
         }
      }

      return null;
   }

   public final Listener findEntryByName(String n) {
      int count = this.model.getWidth();

      for(int i = 0; i < count; ++i) {
         Listener probe = this.getEntry(i);
         if (n.equals(probe.getSecondaryName())) {
            return probe;
         }
      }

      return null;
   }

   private int getDimColourForState() {
      if (this.model.getCount() != 0) {
         return this.appState.isTouchDevice() ? 545259648 : 276824192;
      } else {
         return this.appState.isTouchDevice() ? 402653439 : 268435711;
      }
   }

   private int getHighlightColourForState() {
      if (this.model.getCount() == 0) {
         return this.appState.isTouchDevice() ? 1073742079 : 536871167;
      } else {
         return !this.appState.isTouchDevice() ? 545259648 : 1082130560;
      }
   }

   private void selectCurrent(boolean navigateImmediately) {
      this.dirty = false;
      Listener current = this.getCurrentEntry();
      if (isVisibleEntry(current)) {
         Place place = current.place;
         if (place != null) {
            Coordinate coordinate = place.getLocation();
            if (coordinate != null) {
               this.dirty = true;
               if (navigateImmediately) {
                  this.controller.navigateTo(coordinate, false);
               } else {
                  this.controller.show();
                  this.appState.centerOn(coordinate);
               }

            }
         }
      }
   }

   /** Makes the panel active: the list pending or to come is shown, and the form tree asked for. */
   public final void activate() {
      this.active = true;
      this.savedIndex = 0;
      this.savedIndexes = new int[2];
      if (this.pendingList != null) {
         this.setList(this.pendingList, true);
      }

      this.stateController.getListState().requestLoad();
   }

   /**
    * Asks the server for the friends list, a search of version 7 whose reply the map panels hand
    * to setList; the panel is made active first so that the list is shown when it comes.
    */
   public final void requestList() {
      this.activate();
      this.controller.sendRequest("", 7, 0, -1, null, "o", null);
   }

   private void saveSelection(int index) {
      if (this.currentText != null && this.currentText instanceof TabbedPanel) {
         index = ((TabbedPanel)this.currentText).selectedIndex;
         Vector tabs = ((TabbedPanel)this.currentText).getItems();

         for(int i = 0; i < tabs.size(); ++i) {
            ScrollPane list = (ScrollPane)((GraphicsCanvas)tabs.elementAt(i)).widget;
            this.savedIndexes[i] = list.indexOfChild(list.getActiveChild());
         }
      }

      this.savedIndex = index;
   }

   private void restoreSelection(TabbedPanel a) {
      for(int i = 0; i < this.savedIndexes.length; ++i) {
         ScrollPane pane = (ScrollPane)((GraphicsCanvas)a.getItems().elementAt(i)).widget;
         int index = this.savedIndexes[i];
         if (index >= 0 && index < pane.getChildCount()) {
            pane.tryScrollToChild(pane.getChild(index));
            pane.syncScrollPosition();
         }
      }

      a.setSelectedIndex(this.savedIndex);
   }

   public static boolean handleTypedKey(KeyPress a, ScrollPane s) {
      char pageKey = spaceKey;
      char lowerKey = lowerTKey;
      char upperKey = upperTKey;
      if (!LocationReporter.altArrowKeys) {
         pageKey = zeroKey;
         lowerKey = twoKey;
      }

      if (a.getChar() == pageKey) {
         s.scrollPage(2);
         return true;
      } else if (a.getChar() != lowerKey && a.getChar() != upperKey) {
         return false;
      } else {
         s.scrollIntoView(2);
         s.syncScrollPosition();
         return true;
      }
   }

   public final Widget addExtraItems(Place place, ScrollPane scrollPane, int alignment) {
      return !StringUtil.isNullOrEmpty(place.getPhone()) && place.isSearchable() ? this.addTextItem(this.directionsLabel, scrollPane, alignment) : null;
   }

   public final Listener getEntry(int index) {
      return this.entries != null ? (Listener)this.entries.elementAt(index) : null;
   }

   public final int getOffsetX(Locatable l) {
      return l.getFlags() != 0 ? this.getWidthOf(l) / 4 : 0;
   }

   public final int getOffsetY(Locatable l) {
      return l.getFlags() != 0 ? 1 - this.getHeightOf(l) : 0;
   }

   public final boolean isReady() {
      return !this.isBusy();
   }

   public final boolean hasModel() {
      return super.hasModel() && this.active;
   }

   private boolean isBusy() {
      Listener current = this.getCurrentEntry();
      return current != null && isVisibleEntry(current) && (!current.pinned || this.locationReporter.isAlwaysShare());
   }

   private static boolean isVisibleEntry(Listener a) {
      return a != null && a.place.getLocation() != null && a.isAvailable() && (a.pinned || a.isStarred() || acceptedTargets.containsKey(a.getKey()));
   }

   private static String statusSuffix(Listener a) {
      if (a.isAvailable()) {
         if (!a.hasValue()) {
            return " \u0001h";
         }

         if (a.isExpired()) {
            return " \u0001f";
         }
      }

      return null;
   }

   public final String getSubtitle() {
      if (!LocationReporter.isTrialBuild() && this.model != null && !this.isRouting()) {
         this.refreshGroups(false);
         if (this.groups.size() != 0 && (this.groups.size() > 1 || ((LongList)this.groups.elementAt(0)).size > 1)) {
            return subtitleText;
         }
      }

      return null;
   }

   private Listener getCurrentEntry() {
      return this.model != null && this.model.getFlags() != 0 && this.model.getCount() != -1 ? this.getEntry(this.model.getCount()) : null;
   }

   public final void openUrlFromTarget(GraphicsCanvas g) {
      Place place = (Place)this.model.getFirstItem();
      if (place != null) {
         Coordinate c = place.getLocation();
         if (this.model.getFlags() == 1 && c != null) {
            this.drawCallout(g, place);
         }
      }

   }

   public final void onModelChanged(Sizable model) {
      this.listener.setOverlays(null);
      this.model = model;
      this.refreshGroups(true);
      if (model != null) {
         this.controller.acceptTermsFor(this);
         this.setMode(model.getFlags());
         this.updateState();
         this.layoutButtons();
         this.listener.setOverlays(((UiHelper)model).collectReadyItems());
      }
   }

   public final boolean setTarget(OutlinedText outline, ScrollPane mapEntry) {
      if (outline != null && mapEntry != null && this.model.getFlags() == 3) {
         this.restoreSelection((TabbedPanel)outline);
      }

      return super.setTarget(outline, mapEntry);
   }

   /** The list's view is shown: the entry to focus is scrolled to. */
   public final void onShow() {
      int selection = this.model.getCount();
      if (this.model.getFlags() == 3 && selection != -1 && this.pendingKey != -1L) {
         Widget target = (Widget)this.entryIndex.getWidget(new Long(this.pendingKey));
         if (target != null) {
            this.currentScroll.tryScrollToChild(target);
            this.currentScroll.syncScrollPosition();
         }

         this.pendingKey = -1L;
      }

   }

   public final void updateState() {
      super.updateState();
      if (this.model != null && FixedVector.isTrue()) {
         this.refreshGroups(false);
         if (this.isBusy()) {
            Listener current = this.getCurrentEntry();
            this.listener.unhook(null);
            int radius = (int)(current.getRemaining() * 2);
            if (radius > 0) {
               this.listener.setOverlays(new Scalable[]{new CacheEntryRef(this, radius, current)});
            } else {
               this.listener.setOverlays(null);
            }

         } else {
            this.listener.unhook(this.hintController);
            this.listener.setOverlays(null);
         }
      }

   }

   public final void enterMapMode() {
      Listener current = this.getCurrentEntry();
      if (current != null && !isVisibleEntry(current)) {
         this.model.setSpacing(-1);
         this.openSettings();
      } else {
         this.selectCurrent(false);
      }

      super.enterMapMode();
   }

   public final void openSettings() {
      int index = this.findItemAt(this.appState.getPosition());
      if (index != -1) {
         Listener actualEntry = this.getEntry(index);
         if (!isVisibleEntry(actualEntry)) {
            this.model.setFlags((byte)0);
         } else {
            this.model.setSpacing(index);
         }
      } else {
         this.model.setFlags((byte)0);
      }

      this.updateState();
   }

   public final void enterListMode() {
      if (this.model != null) {
         this.order = new Vector();

         for(int i = 0; i < this.model.getWidth(); ++i) {
            this.order.addElement(new Integer(i));
         }

         HtmlBox.sortByComparator(this.order, this.sortComparators[this.sortOrder]);
         super.enterListMode();
      }

   }

   public final void selectFirstEntry() {
      if (this.model != null && this.model.getWidth() > 0) {
         if (!this.locationReporter.isAlwaysShare()) {
            this.setSelection(0);
         } else {
            this.setSelection(-1);
         }
      }

   }

   public final void reloadView() {
      if (this.model.getFlags() == 2) {
         this.setMode(this.savedMode);
      } else {
         this.enterMapMode();
         this.updateState();
      }

   }

   public final void enterDetailsMode() {
      if (this.model.getFlags() != 2) {
         this.savedMode = this.model.getFlags();
      }

      super.enterDetailsMode();
   }

   private void rebuildCurrentView() {
      this.clearCachedViews();
      this.listText = null;
      this.listScroll = null;
      if (this.model.getFlags() == 3) {
         this.enterListMode();
      } else if (this.model.getFlags() == 2) {
         this.enterDetailsMode();
      } else {
         if (this.model.getFlags() == 1) {
            this.resolveTarget();
         }

      }
   }

   public final void setEntryDetails2(boolean p) {
      if (this.model != null) {
         Listener first = this.getEntry(0);
         this.stateListener.reload();
         first.commit();
         if (this.hasModel()) {
            this.clearCachedViews();
            if (this.model.getFlags() == 3) {
               this.enterListMode();
            }
         }
      }

   }

   public final void refreshFirstEntry(boolean p) {
      if (this.model != null) {
         Listener first = this.getEntry(0);
         this.stateListener.reload();
         first.commit();
         if (this.hasModel()) {
            this.clearCachedViews();
            if (this.model.getFlags() == 3) {
               this.enterListMode();
            }
         }
      }

   }

   public final void setEntryDetails(Coordinate location, Long key, boolean setCenter) {
      if (this.model != null) {
         Listener first = this.getEntry(0);
         if (location != null) {
            first.coordinate = location;
            first.place.setGeometry(location);
            first.setTimestamp(System.currentTimeMillis());
            if (key == null) {
               first.setKey(-1);
            }
         }

         if (key != null) {
            first.setKey(key);
         }

         first.commit();
         this.refreshGroups(true);
         this.openSettings();
         if (location != null) {
            this.dirty = true;
         }

         if (this.hasModel()) {
            this.clearCachedViews();
            if (this.model.getFlags() == 3) {
               this.enterListMode();
            }
         }
      }

   }

   private void logState() {
      StringBuffer b = new StringBuffer();
      b.append("|");
      b.append("s");
      b.append("=");
      switch(this.model.getFlags()) {
      case 1:
         b.append("m");
         break;
      case 2:
         b.append("p");
         break;
      case 3:
         b.append("l");
         break;
      default:
         return;
      }

      b.append("|");
      b.append("t");
      b.append("=");
      if (this.model.getCount() != 0) {
         b.append("f");
      } else {
         b.append("o");
      }

      b.append("|");
      EventLogger.appendEvent((short)61, "p", b.toString());
   }

   public LocationHistoryPanel(Controller controller, ItemListMenu container, AppState appState, LocationReporter locationReporter, MainCanvas mainCanvas, Listener formListener, LocationReporter locationReporter2, Listener formListener2, HintController hintController) {
      super(controller, appState, locationReporter, formListener);
      this.pendingKey = -1L;
      this.iconEntries = new Hashtable();
      this.iconEntryList = new Vector();
      this.lastRevision = -1;
      this.groups = new Vector();
      this.groupsCopy = new Vector();
      new LongList();
      this.selectedGroup = -1;
      this.savedMode = 0;
      this.pageLoad = new PageLoadTask(null);
      this.locationReporter = locationReporter2;
      this.formListener = formListener2;
      this.mainCanvas = mainCanvas;
      this.hintController = hintController;
      this.active = false;
      CanvasFont titleStyle = StyleFactory.createStyle(false, true, -16777216);
      CanvasFont titlePlainStyle = StyleFactory.createStyle(false, false, -16777216);
      CanvasFont subtitleStyle = StyleFactory.createStyle(false, true, -7566196);
      CanvasFont subtitlePlainStyle = StyleFactory.createStyle(false, false, -7566196);
      this.baseFont = StyleFactory.boldStyle();
      this.labelFont = new VectorShape(StyleFactory.boldHeadingStyle(), UiHelper.getInstance().glyphFont);
      this.headingFont = StyleFactory.createStyle(false, false, -9211021);
      this.titleFonts = new CanvasFont[]{new VectorShape(titleStyle, UiHelper.getInstance().glyphFont), titlePlainStyle, titlePlainStyle};
      this.detailFonts = new CanvasFont[]{subtitleStyle, subtitlePlainStyle, subtitlePlainStyle};
      CanvasFont buttonStyle = StyleFactory.createStyle(false, true, -12885085);
      CanvasFont darkStyle = StyleFactory.darkStyle(false);
      this.buttonFonts = new CanvasFont[]{buttonStyle, darkStyle};
      this.tagFonts = new CanvasFont[]{StyleFactory.blackStyle(true)};
      TextField w = LocationReporter.getInstance().getChild().createDialog(this, LocationReporter.getLocaleString(144), SAVE_KEY, StyleTable.styleKey);
      this.saveField = w;
      w = LocationReporter.getInstance().getChild().createDialog(this, LocationReporter.getLocaleString(145), ENTER_KEY, StyleTable.styleKey);
      this.entryField = w;
      this.entryField.setMaxLength(4);
      this.sortComparators = new MenuTask[]{new ValueComparator(LocationReporter.getLocaleString(226), this), new NameComparator(LocationReporter.getLocaleString(223), this), new MenuTask(LocationReporter.getLocaleString(224), this)};
      this.menuHost = container;
      this.sortItems = new Tag[]{menuItem(226), menuItem(223), menuItem(224)};
      this.textItem = menuItem(144);
      this.codeItem = menuItem(145);
      this.pickItem = menuItem(232);
      this.shareItem = menuItem(218);
      this.hideItem = menuItem(142);
      this.photoItem = menuItem(234);
      this.removeItem = menuItem(240);
      this.stateListener = new Listener(this, (FramedPanel)null);
      locationReporter2.registerListener(this.stateListener);
   }

   private Widget createPanelGroup(Listener p, int width) {
      FeatureIcon w = new FeatureIcon(p, this.iconEntries, 2, this.uiHelper);
      OffsetWidget d = null;
      int r = 0;
      width -= 12;
      int x = this.uiHelper.getStatusIconWidth(2) + 6 + 8;
      String time = this.formatAge(p.getTimestamp(), p.pinned);
      if (!StringUtil.isNullOrEmpty(time)) {
         int e = this.labelFont.getDescent() - this.headingFont.getDescent();
         d = new OffsetWidget(this, 0, 0, Integer.MAX_VALUE, this.headingFont, time, e);
         d.color = this.headingFont.getLineHeight();
         d.fitWidth();
         r = d.width;
      }

      String title = p.place.getText().trim();
      String suffix = statusSuffix(p);
      if (suffix != null) {
         title = (new StringBuffer()).append(title).append(suffix).toString();
      }

      TextWidget labelWidget2 = new TextWidget(0, 0, width - x - r, this.labelFont, title);
      labelWidget2.color = this.labelFont.getLineHeight();
      labelWidget2.fitWidth();
      String secondaryName = p.getSecondaryName();
      TextWidget w2 = null;
      if (!StringUtil.isNullOrEmpty(secondaryName)) {
         w2 = new TextWidget(0, 0, width - x, this.defaultFont, secondaryName);
         w2.color = this.labelFont.getLineHeight();
         w2.fitWidth();
      }

      TextWidget note = null;
      if (p.isAvailable() || p.hasNote()) {
         StringBuffer text = new StringBuffer();
         if (p.isAvailable()) {
            String a5 = p.getNote(true);
            if (!StringUtil.isNullOrEmpty(a5)) {
               text.append(a5);
            }

            String other = p.getSubtitle();
            if (!StringUtil.isNullOrEmpty(other)) {
               if (text.length() > 0) {
                  text.append("\n");
               }

               text.append(other);
            }
         } else if (p.hasNote()) {
            text.append(LocationReporter.getLocaleString(166));
         }

         String noteText = text.toString();
         note = new TextWidget(0, 0, width - x, this.defaultFont, noteText);
         note.clampWidth = true;
         note.color = this.defaultFont.getLineHeight();
         note.fitWidth();
      }

      BoxLayoutPanel column = new BoxLayoutPanel(false, 0);
      BoxLayoutPanel headingRow;
      if (d != null) {
         headingRow = new BoxLayoutPanel(true, 4);
         headingRow.appendChild(labelWidget2);
         headingRow.appendChild(d);
         column.appendChild(headingRow);
      } else {
         column.appendChild(labelWidget2);
      }

      if (w2 != null) {
         column.appendChild(w2);
      }

      if (note != null) {
         column.appendChild(note);
      }

      headingRow = new BoxLayoutPanel(true, 4);
      headingRow.appendChild(w);
      headingRow.appendChild(column);
      headingRow.setX(4);
      return headingRow;
   }

   // Groups entries whose markers overlap at the current zoom level.
   private void refreshGroups(boolean force) {
      if (force || this.groups == null || this.lastRevision != this.appState.getZoom().level) {
         this.lastRevision = this.appState.getZoom().level;
         this.groups.setSize(0);
         this.groupsCopy.setSize(0);
         this.selectedGroup = -1;
         Point c = new Point();
         long maxDistanceSquared = this.uiHelper.getMarkerWidth((byte)14) / 2;
         maxDistanceSquared *= maxDistanceSquared;
         int count = 0;
         if (this.model != null) {
            count = this.model.getWidth();
         }

         boolean onSelection = false;
         if (count > 0) {
            onSelection = this.findItemAt(this.appState.getPosition()) == this.model.getCount();
         }

         for(int i = 0; i < count; ++i) {
            Listener entry = this.getEntry(i);
            this.updateEntryState(entry);
            if (entry.place.placeType != 0) {
               entry.place.setGeometry(entry.coordinate);
               Coordinate location = entry.place.getLocation();
               if (location != null) {
                  boolean found = false;
                  this.appState.project(location, this.point);
                  int j = 0;

                  for(int size = this.groups.size(); j < size; ++j) {
                     LongList group = (LongList)this.groups.elementAt(j);
                     Listener referencedEntry = this.getEntry((int)group.getAt(0));
                     Coordinate referencedLocation = referencedEntry.place.getLocation();
                     this.appState.project(referencedLocation, c);
                     long dx = (long)(c.x - this.point.x);
                     long dy = (long)(c.y - this.point.y);
                     if (dx * dx + dy * dy <= maxDistanceSquared) {
                        found = true;
                        entry.place.setGeometry(referencedEntry.coordinate);
                        group.add(i);
                        break;
                     }
                  }

                  if (!found) {
                     LongList newGroup = new LongList();
                     newGroup.add(i);
                     this.groups.addElement(newGroup);
                  }
               }
            }
         }

         int i = 0;

         for(int size = this.groups.size(); i < size; ++i) {
            this.groupsCopy.addElement(this.groups.elementAt(i));
         }

         i = 0;
         LongList distances = new LongList();

         while(i < count) {
            Listener entry = this.getEntry(i);
            if (entry.place.getLocation() == null) {
               ++i;
            } else {
               Coordinate referenceCoord = entry.place.getLocation();
               distances.setSize(0);
               int j = 0;

               for(int size = this.groupsCopy.size(); j < size; ++j) {
                  LongList g = (LongList)this.groupsCopy.elementAt(j);
                  Listener ref = this.getEntry((int)g.getAt(0));
                  Coordinate coord = ref.place.getLocation();
                  distances.add(coord.approxDistance(referenceCoord));
               }

               HtmlBox.sortByKey(this.groupsCopy, distances);
               break;
            }
         }

         if (this.dirty || onSelection) {
            this.selectCurrent(true);
         }

      }
   }

   public final void drawAllItems(GraphicsCanvas g) {
      if (this.model != null) {
         this.refreshGroups(false);
         if (this.selectedGroup != this.model.getCount()) {
            int i = 0;
            this.selectedGroup = this.model.getCount();
            LongList keys = new LongList();

            for(int size = this.groups.size(); i < size; ++i) {
               LongList g2 = (LongList)this.groups.elementAt(i);
               Coordinate c = this.getEntry((int)g2.getAt(0)).place.getLocation();
               this.appState.project(c, this.point);
               keys.add(this.point.y);
            }

            HtmlBox.sortByKey(this.groups, keys);
            int size = this.groups.size();

            for(int j = 0; j < size; ++j) {
               LongList g2 = (LongList)this.groups.elementAt(j);
               if (g2.containsValue(this.model.getCount())) {
                  this.groups.removeElementAt(j);
                  this.groups.addElement(g2);
                  break;
               }
            }
         }

         int imageMarkerWidth = this.uiHelper.getMarkerWidth((byte)14);
         int imageMarkerHeight = this.uiHelper.getMarkerHeight((byte)14);
         int count = this.groups.size();

         for(int i = 0; i < count; ++i) {
            LongList group = (LongList)this.groups.elementAt(i);
            Coordinate location = this.getEntry((int)group.getAt(0)).place.getLocation();
            this.appState.project(location, this.point);
            this.point.x -= imageMarkerWidth / 2;
            this.point.y -= imageMarkerHeight;
            if (TextUtil.overlaps(g, this.point.x, this.point.y, imageMarkerWidth, imageMarkerHeight)) {
               Listener target;
               if (group.size != 1) {
                  int firstKey = (int)group.getAt(0);
                  int selection = this.model.getCount();
                  if (group.containsValue(selection)) {
                     firstKey = selection;
                  }

                  target = this.getEntry(firstKey);
               } else {
                  target = this.getEntry((int)group.getAt(0));
               }

               boolean multiGroup = group.size > 1;
               char c;
               if (!multiGroup) {
                  if (target.isFriend()) {
                     if (!target.isLive()) {
                        if (target.isLocal()) {
                           c = '\ued42';
                        } else {
                           c = '\ued40';
                        }
                     } else {
                        c = '\ued45';
                     }
                  } else if (target.isLive()) {
                     c = '\ued46';
                  } else {
                     c = '\ued41';
                  }
               } else if (!target.isFriend()) {
                  if (target.isLive()) {
                     c = '\ued48';
                  } else {
                     c = '\ued44';
                  }
               } else if (target.isLive()) {
                  c = '\ued47';
               } else {
                  c = '\ued43';
               }

               this.uiHelper.drawIcon(c, g, this.point.x, this.point.y);
               int iconX = this.point.x + IconEntry.paddingSmall;
               int iconY = this.point.y + IconEntry.paddingLarge;
               IconEntry icon = (IconEntry)this.iconEntries.get(target.getKey());
               if (target.isAvailable() && icon != null) {
                  g.drawImage(icon.getIcon(), iconX, iconY);
               } else {
                  this.uiHelper.drawStatusIcon(target.isAvailable(), 0, g, iconX, iconY);
               }
            }
         }

      }
   }

   public final boolean handleAction(KeyPress w) {
      if (w.keyCode == 21) {
         this.openLocationPicker();
         return true;
      } else if (w.keyCode == 22) {
         this.formListener.setListener(null);
         return true;
      } else if (w.keyCode == 5 && this.model.getFlags() == 3 && this.openListMenu()) {
         return true;
      } else {
         if (this.model.getFlags() != 3 || !handleTypedKey(w, this.currentScroll)) {
            this.locationReporter.setSecondaryName("");
            if (w.getChar() != '#') {
               Place item = (Place)this.getCurrentItem();
               boolean handled;
               if (this.model != null && item != null) {
                  if (w.keyCode == 8 && this.model.getFlags() == 2) {
                     this.enterMapMode();
                     this.updateState();
                     handled = true;
                  } else if (w.keyCode == 7 && this.model.getFlags() == 1) {
                     handled = true;
                     this.logState();
                     this.enterDetailsMode();
                     this.updateState();
                  } else {
                     handled = false;
                  }
               } else {
                  handled = false;
               }

               if (!handled) {
                  int index = this.model.getCount();
                  byte mode = this.model.getFlags();
                  char charCode = w.getChar();
                  boolean moved;
                  if (mode == 3) {
                     moved = true;
                  } else if (charCode != this.prevKeyCode && charCode != this.nextKeyCode) {
                     moved = false;
                  } else {
                     String key;
                     if (charCode != this.prevKeyCode) {
                        key = "nf";
                     } else {
                        key = "pf";
                     }

                     EventLogger.appendEvent((short)61, "a", key);
                     if (mode == 0 && index != -1) {
                        this.setSelection(index);
                        moved = true;
                        this.selectCurrent(true);
                     } else if (this.model.getWidth() > 1) {
                        this.refreshGroups(false);
                        int num = this.groupsCopy.size();
                        if (num == 0) {
                           moved = false;
                        } else {
                           int groupIndex = 0;
                           int itemIndex;

                           search:
                           while(true) {
                              if (groupIndex >= num) {
                                 groupIndex = 0;
                                 itemIndex = 0;
                                 break;
                              }

                              LongList currentGroup = (LongList)this.groupsCopy.elementAt(groupIndex);
                              int count = currentGroup.size;

                              for(itemIndex = 0; itemIndex < count; ++itemIndex) {
                                 if (currentGroup.getAt(itemIndex) == index) {
                                    break search;
                                 }
                              }

                              ++groupIndex;
                           }

                           int direction;
                           if (charCode != this.prevKeyCode) {
                              direction = 1;
                           } else {
                              direction = -1;
                           }

                           int newIndex;
                           Listener newEntry;
                           do {
                              LongList currentGroup = (LongList)this.groupsCopy.elementAt(groupIndex);
                              itemIndex += direction;
                              if (itemIndex >= 0) {
                                 if (itemIndex >= currentGroup.size) {
                                    groupIndex = (num + groupIndex + direction) % num;
                                    itemIndex = 0;
                                    currentGroup = (LongList)this.groupsCopy.elementAt(groupIndex);
                                 }
                              } else {
                                 groupIndex = (num + groupIndex + direction) % num;
                                 currentGroup = (LongList)this.groupsCopy.elementAt(groupIndex);
                                 itemIndex = currentGroup.size - 1;
                              }

                              newIndex = (int)currentGroup.getAt(itemIndex);
                              newEntry = this.getEntry(newIndex);
                           } while(newIndex != index && !isVisibleEntry(newEntry));

                           if (newIndex != index) {
                              this.setSelection(newIndex);
                              this.selectCurrent(true);
                              if (this.model.getFlags() == 2) {
                                 this.logState();
                              }

                              moved = true;
                           } else {
                              moved = false;
                           }
                        }
                     } else {
                        moved = false;
                     }
                  }

                  if (!moved) {
                     if (w.keyCode == 12 && this.isCallable()) {
                        this.openUrlFromTarget();
                        return true;
                     }

                     return false;
                  }
               }
            } else {
               if (this.model.getFlags() == 3) {
                  this.removeFavouriteByKey(findRoot(this.currentText));
                  this.recordEntryState(this.getCurrentEntry());
                  this.selectCurrent(false);
                  recordMove();
                  this.enterMapMode();
                  this.updateState();
                  return true;
               }

               if (this.model.getFlags() == 2) {
                  this.recordEntryState(this.getCurrentEntry());
                  this.selectCurrent(false);
                  recordFavouriteMove();
                  this.enterMapMode();
                  this.updateState();
                  return true;
               }

               recordLoad();
               this.enterListMode();
               int selection = this.model.getCount();
               if (selection != -1) {
                  Listener entry = this.getEntry(selection);
                  Widget target = (Widget)this.entryIndex.getWidget(entry.getKey());
                  this.currentScroll.tryScrollToChild(target);
                  this.currentScroll.syncScrollPosition();
               }
            }
         }

         return true;
      }
   }

   public final void setList(UiHelper list, boolean select) {
      if (list.isKindOne()) {
         SessionManager.notifyStart();
         return;
      }

      this.pendingList = list;
      this.pendingChange = true;
      if (this.active) {
         long selectedKey = -1L;
         this.saveSelection(0);
         this.pendingKey = -1L;
         if (this.model != null) {
            Listener current = this.getCurrentEntry();
            if (current != null) {
               selectedKey = current.getKey();
            }

            if (this.model.getFlags() == 3) {
               Widget focused = findRoot(this.currentText);
               Long focusedKey = (Long)this.entryIndex.lookupKey(focused);
               if (focusedKey != null) {
                  this.pendingKey = focusedKey;
                  selectedKey = focusedKey;
               }

               select = false;
            }

            list.flags = this.model.getFlags();
         } else {
            list.flags = 3;
         }

         Hashtable previous = new Hashtable();
         if (this.model != null) {
            for(int i = 0; i < this.model.getWidth(); ++i) {
               previous.put(this.getEntry(i).getKey(), this.getEntry(i));
            }
         }

         LongList changedKeys = new LongList();
         this.favorites = new Vector();
         this.entries = new Vector(list.getWidth());
         int i = 0;

         for(int count = list.getWidth(); i < count; ++i) {
            Place place = (Place)list.getItem(i);
            Listener entry = new Listener(i == 0, place);
            this.entries.addElement(entry);
            if (entry.pinned && !this.locationReporter.isAlwaysShare()) {
               this.stateListener.track(entry);
            }

            if (this.model == null && entry.pinned && selectedKey == -1L) {
               list.setSpacing(i);
               this.pendingKey = entry.getKey();
            } else if (selectedKey == entry.getKey().longValue()) {
               list.setSpacing(i);
            }

            if (entry.hasFavourite()) {
               this.favorites.addElement(entry);
            }

            Listener old = (Listener)previous.get(entry.getKey());
            if (old != null) {
               if (entry.getValue().equals(old.getValue())) {
                  IconEntry icon = (IconEntry)this.iconEntries.get(entry.getKey());
                  if (icon != null) {
                     icon.active = true;
                  }
               } else {
                  changedKeys.add(entry.getKey());
               }
            } else {
               IconEntry icon = (IconEntry)this.iconEntries.get(entry.getKey());
               if (icon != null) {
                  icon.active = true;
               } else {
                  changedKeys.add(entry.getKey());
               }
            }

            this.updateEntryState(entry);
         }

         for(int j = 0; j < this.iconEntryList.size(); ++j) {
            IconEntry icon = (IconEntry)this.iconEntryList.elementAt(j);
            if (!icon.active) {
               this.iconEntries.remove(icon.key);
               this.iconEntryList.removeElementAt(j);
               --j;
            }

            icon.active = false;
         }

         if (!changedKeys.isEmpty()) {
            AppState.getInstance().dispatch(new PageLoadTask(changedKeys, this, this.mainCanvas));
         }

         boolean reselect = select && (this.dirty || this.model == null);
         this.setModel(list);
         if (reselect) {
            if (list.selectedIndex < 0) {
               if (list.getWidth() > 0) {
                  this.setSelection(0);
               }
            } else {
               this.setSelection(list.selectedIndex);
            }

            this.selectCurrent(true);
            return;
         }

         if (list.flags == 1 || list.flags == 0) {
            this.openSettings();
         }
      }

   }

   private void addEntryAction(Listener a, LongList b, LongList c) {
      if (!a.hasValue()) {
         LongList keys = new LongList();
         keys.add(a.getKey());
         AppState.getInstance().dispatch(new MenuTask(keys, null, this.mainCanvas, null));
         a.setVisible(true);
      }

      this.locationReporter.setSource(LocationReporter.getLocaleString(177), 2);
      AppState.getInstance().dispatch(new TextField(null, null, null, null, null, null, c, b, this.mainCanvas, new DateInputScreen(this)));
   }

   public final void onChange(Tag tag, Object value) {
      if (this.runMenuItem(tag)) {
         return;
      }

      if (!tag.equals(SAVE_KEY)) {
         if (tag.equals(ENTER_KEY)) {
            Listener first = this.getEntry(0);
            String name = first.getName();
            Long key;

            try {
               key = new Long(Long.parseLong(this.entryField.getText()));
            } catch (NumberFormatException e) {
               key = null;
            }

            this.entryField.setText("");
            if (key != null) {
               AppState.getInstance().dispatch(new SyncRecord(null, name, key, null, null, this.mainCanvas, new DateInputScreen(this, first)));
            } else {
               this.locationReporter.setSource(LocationReporter.getLocaleString(152), 0);
            }

            if (this.pageLoad.entryButton != null) {
               this.pageLoad.entryButton.closeIfReady();
            }
         } else if (tag.equals(StyleTable.dismissKey) && findRoot(this.currentText) == this.pageLoad.pickerButton) {
            this.openLocationPicker();
         }
      } else {
         this.locationReporter.setSource(LocationReporter.getLocaleString(229), 2);
         String text = this.saveField.getText();
         this.saveField.setText("");
         AppState.getInstance().dispatch(new SyncRecord(text, null, null, null, null, this.mainCanvas, new DateInputScreen(this)));
         if (this.pageLoad.saveButton != null) {
            this.pageLoad.saveButton.closeIfReady();
         }
      }

   }

   private static Tag menuItem(int label) {
      return Tag.create(LocationReporter.getLocaleString(label), Tag.KIND_EIGHT, 1);
   }

   /**
    * The menu key on the list opens the list's own menu: the sort orders, the status text, the
    * code, the friends to pick, the invites (when there are any), sharing with all or hiding, the
    * photo (where the phone has photos), and removing the friend whose row has the focus.
    */
   private boolean openListMenu() {
      Long focusedKey = this.entryIndex == null ? null : (Long)this.entryIndex.lookupKey(findRoot(this.currentText));
      this.menuEntry = focusedKey == null ? null : this.findEntryByKey(focusedKey.longValue());
      if (this.menuEntry != null && this.menuEntry.pinned) {
         this.menuEntry = null;
      }

      Vector items = new Vector();
      for(int i = 0; i < this.sortItems.length; ++i) {
         items.addElement(this.sortItems[i]);
      }

      items.addElement(this.textItem);
      items.addElement(this.codeItem);
      items.addElement(this.pickItem);
      if (this.favorites != null && !this.favorites.isEmpty()) {
         // Named as the list's invites item: the one invite, or how many there are.
         if (this.invitesItem == null || this.invitesCount != this.favorites.size()) {
            this.invitesCount = this.favorites.size();
            this.invitesItem = this.invitesCount == 1 ? menuItem(194) : Tag.create(StringUtil.formatMessage(LocationReporter.getLocaleString(190), String.valueOf(this.invitesCount)), Tag.KIND_EIGHT, 1);
         }

         items.addElement(this.invitesItem);
      }

      items.addElement(this.shareItem);
      items.addElement(this.hideItem);
      if (photosEnabled) {
         items.addElement(this.photoItem);
      }

      if (this.menuEntry != null) {
         items.addElement(this.removeItem);
      }

      return this.menuHost.showOwnMenu(items, this);
   }

   /** The list is built again (its order, its privacy notice), on the tab and row in focus. */
   private void rebuildList() {
      this.saveSelection(0);
      this.rebuildCurrentView();
   }

   /** Acts on an item of the list's menu; false for any other tag. */
   private boolean runMenuItem(Tag tag) {
      for(int i = 0; i < this.sortItems.length; ++i) {
         if (tag == this.sortItems[i]) {
            this.sortOrder = i;
            this.rebuildList();
            return true;
         }
      }

      if (tag == this.textItem) {
         this.saveField.show();
      } else if (tag == this.codeItem) {
         this.entryField.show();
      } else if (tag == this.pickItem) {
         this.openLocationPicker();
      } else if (tag == this.invitesItem) {
         this.stateController.startKmlOverlay(this.favorites, new Listener(this, false, false, false, false, false));
      } else if (tag == this.shareItem) {
         if (!this.locationReporter.isSharingNone()) {
            this.locationReporter.setPrivacyOff(true);
            this.locationReporter.setSource(LocationReporter.getLocaleString(177), 2);
            this.rebuildList();
         }
      } else if (tag == this.hideItem) {
         if (!this.locationReporter.isSharingDisabled()) {
            this.locationReporter.setPrivacyHidden(true);
            this.locationReporter.setSource(LocationReporter.getLocaleString(177), 2);
            this.rebuildList();
         }
      } else if (tag == this.photoItem) {
         this.stateController.addToFavorites(new Listener(this, false));
      } else if (tag == this.removeItem && this.menuEntry != null) {
         String message = StringUtil.formatMessage(LocationReporter.getLocaleString(211), this.menuEntry.place.getText());
         this.stateController.startModalDialog(message, LocationReporter.getLocaleString(210), null, null, new Listener(this, this.menuEntry));
      } else {
         return false;
      }

      return true;
   }

   /** The focused item of the panel's view was chosen. */
   public final void openUrlFromTarget() {
      Widget focused = findRoot(this.currentText);
      if (focused == this.pageLoad.saveButton) {
         this.saveField.show();
      } else if (focused == this.pageLoad.debugButton) {
         this.stateController.addToFavorites(new Listener(this, false));
      } else if (focused == this.pageLoad.titleLabel) {
         this.stateController.startWalkthrough(new Listener(this, false, false));
      } else if (focused == this.pageLoad.entryButton) {
         this.entryField.show();
      } else if (focused == this.pageLoad.pickerButton) {
         this.openLocationPicker();
      } else if (focused == this.nextButton) {
         recordPageView();
         this.enterListMode();
         ((TabbedPanel)this.currentText).setSelectedIndex(1);
      } else if (focused == this.prevButton) {
         recordLoad();
         this.enterListMode();
         ((TabbedPanel)this.currentText).setSelectedIndex(0);
      } else if (focused == this.routeButton) {
         if (this.model.getFlags() != 2) {
            recordMove();
         } else {
            recordFavouriteMove();
         }

         this.recordEntryState(this.getCurrentEntry());
         this.enterMapMode();
         this.updateState();
      } else if (focused == this.pageLoad.privacyNotice) {
         recordPageView();
         ((TabbedPanel)this.currentText).setSelectedIndex(1);
      } else if (focused == this.pageLoad.favoritesButton) {
         this.stateController.startKmlOverlay(this.favorites, new Listener(this, false, false, false, false, false));
      } else if (this.pageLoad.shareAllButton != null && focused == this.pageLoad.shareAllButton) {
         if (!this.locationReporter.isSharingNone()) {
            this.locationReporter.setPrivacyOff(true);
            this.locationReporter.setSource(LocationReporter.getLocaleString(177), 2);
         }
      } else if (focused == this.pageLoad.hideButton) {
         if (!this.locationReporter.isSharingDisabled()) {
            this.locationReporter.setPrivacyHidden(true);
            this.locationReporter.setSource(LocationReporter.getLocaleString(177), 2);
         }
      } else if (focused == this.pageLoad.traceButton) {
         this.model.setFlags((byte)0);
         this.stateController.startTraceDisplay(new Listener(this), new Listener(this, false, false, false, false, false, false), "typed Location history");
      } else if (focused == this.pageLoad.resetButton) {
         SessionManager.notifyStart();
      } else if (this.moveButton != null && focused == this.moveButton) {
         Listener current = this.getCurrentEntry();
         LongList keys = new LongList();
         keys.add(current.getKey());
         this.addEntryAction(current, keys, null);
         current.setFavourite(false);
         this.rebuildCurrentView();
         this.moveButton.advance();
         this.moveButton.closeIfReady();
      } else if (this.unmoveButton != null && focused == this.unmoveButton) {
         Listener current = this.getCurrentEntry();
         LongList keys = new LongList();
         keys.add(current.getKey());
         this.addEntryAction(current, null, keys);
         current.setFavourite(true);
         this.rebuildCurrentView();
         this.unmoveButton.advance();
         this.unmoveButton.closeIfReady();
      } else if (this.removeButton != null && focused == this.removeButton) {
         Listener current = this.getCurrentEntry();
         LongList keys = new LongList();
         keys.add(current.getKey());
         this.locationReporter.setSource(LocationReporter.getLocaleString(177), 2);
         AppState.getInstance().dispatch(new MenuTask(null, keys, this.mainCanvas, new DateInputScreen(this)));
         current.setVisible(false);
         this.rebuildCurrentView();
         this.removeButton.advance();
         this.removeButton.closeIfReady();
      } else {
         if (this.moreButton != null && focused == this.moreButton) {
            Listener current = this.getCurrentEntry();
            String message = StringUtil.formatMessage(LocationReporter.getLocaleString(211), current.place.getText());
            String title = LocationReporter.getLocaleString(210);
            this.stateController.startModalDialog(message, title, null, null, new Listener(this, current));
            return;
         }

         if (!this.removeFavouriteByKey(focused)) {
            if (!"".equals(this.getTargetLabel())) {
               super.openUrlFromTarget();
            } else {
               this.recordEntryState(this.getCurrentEntry());
               this.enterMapMode();
               this.updateState();
            }
         } else {
            this.logState();
            this.selectCurrent(false);
            this.enterDetailsMode();
            this.selectionPending = true;
         }
      }

   }

   /** The details of the current entry (mode 2) are built when its timer asks for them. */
   public final void queueTimer() {
      this.drawStatusIconPlaceholder();
   }

   public final void drawStatusIconPlaceholder() {
      Listener entry = this.getCurrentEntry();
      this.currentText = this.uiHelper.createLayoutWith(false, true, LocationReporter.hasSoftKeys());
      this.currentScroll = (ScrollPane)this.currentText.getContent();
      ScrollPane panel;
      if (entry.pinned) {
         panel = this.currentScroll;
         panel.appendChild(this.createPanelGroup(entry, panel.getWidth()), true);
         if (entry.place.getLocation() != null) {
            this.addRowButton(panel);
         }

         String viewOnMapLabel = LocationReporter.getLocaleString(227);
         this.pageLoad.saveButton = new MultiLineLabel(4, 0, FormScreen.getContainerWidth(panel), TruncatedLabel.measureHint(this.defaultFont), 0, this.defaultFont, viewOnMapLabel, false, this.uiHelper.glyphFont);
         this.pageLoad.saveButton.clampWidth = true;
         this.pageLoad.saveButton.setPadding(4);
         panel.appendChild(this.pageLoad.saveButton);
         if (photosEnabled) {
            String instantiateLabel = LocationReporter.getLocaleString(234);
            this.pageLoad.debugButton = new MultiLineLabel(4, 0, FormScreen.getContainerWidth(panel), TruncatedLabel.measureHint(this.defaultFont), 0, this.defaultFont, instantiateLabel, false, this.uiHelper.glyphFont);
            this.pageLoad.debugButton.clampWidth = true;
            this.pageLoad.debugButton.setPadding(4);
            panel.appendChild(this.pageLoad.debugButton);
         }

         String routeTitle = entry.getName();
         if (!StringUtil.isNullOrEmpty(routeTitle)) {
            BoxLayoutPanel column = this.createFilledWidget();
            column.clampWidth = true;
            String title = StringUtil.formatMessage(LocationReporter.getLocaleString(187), routeTitle);
            this.pageLoad.titleLabel = this.addLinkItem(title, panel);
            this.pageLoad.titleLabel.setColors(-16621882, -16621882);
            this.pageLoad.entryButton = this.addLinkItem(LocationReporter.getLocaleString(188), panel);
            this.pageLoad.entryButton.setColors(-16751053, -16751053);
            panel.removeChild(this.pageLoad.titleLabel);
            column.appendChild(this.pageLoad.titleLabel);
            panel.removeChild(this.pageLoad.entryButton);
            column.appendChild(this.pageLoad.entryButton);
            panel.appendChild(column);
         } else {
            String text = entry.place.getPhone();
            if (!StringUtil.isNullOrEmpty(text)) {
               String title = StringUtil.formatMessage(LocationReporter.getLocaleString(184), text);
               this.pageLoad.titleLabel = this.addLinkItem(title, panel);
            } else {
               String message = LocationReporter.getLocaleString(182);
               this.pageLoad.titleLabel = this.addLinkItem(message, panel);
            }
         }

         this.nextButton = this.addTextItem(LocationReporter.getLocaleString(159), panel, 4);
      } else {
         panel = this.currentScroll;
         panel.appendChild(this.createPanelGroup(entry, panel.getWidth()), true);
         if (entry.isAvailable()) {
            super.buildLabels(entry.place, panel);
            FormScreen.addDivider(this.currentScroll, 2);
            FormScreen.addText(panel, LocationReporter.getLocaleString(236), StyleFactory.darkStyle(false));
            TextField focusHandler = new TextField(false);
            this.moveButton = this.addRadioButton(panel, LocationReporter.getLocaleString(242), focusHandler, this.tagFonts);
            this.unmoveButton = this.addRadioButton(panel, LocationReporter.getLocaleString(233), focusHandler, this.tagFonts);
            this.removeButton = this.addRadioButton(panel, LocationReporter.getLocaleString(237), focusHandler, this.tagFonts);
            FormScreen.addDivider(this.currentScroll, 2);
            if (entry.hasValue()) {
               if (!entry.isExpired()) {
                  this.moveButton.advance();
               } else {
                  this.unmoveButton.advance();
               }
            } else {
               this.removeButton.advance();
            }
         }

         this.moreButton = FormScreen.addButton(panel, LocationReporter.getLocaleString(240), false, 4, this.uiHelper.glyphFont);
      }

      this.prevButton = this.addTextItem(LocationReporter.getLocaleString(156), this.currentScroll, 4);
      this.currentScroll.selectFirstClickable();
   }

   /** The list (mode 3) is built when no built one is kept. */
   public final void clearNetworkState() {
      this.buildListView();
   }

   public final void buildListView() {
      this.entryIndex = new Listener(false, false);
      int height = this.uiHelper.getContentWidth(false);
      if (LocationReporter.hasSoftKeys()) {
         height -= this.uiHelper.getTouchIconSpace();
      }

      TabbedPanel composite = new TabbedPanel(UiHelper.horizontalMargin, UiHelper.verticalMargin, this.uiHelper.getInnerWidth(), height, this.baseFont, false);
      ScrollPane historyPane = UiHelper.createPanel(composite);
      FormScreen.addDivider(historyPane, 1);
      if (UiHelper.isSupported()) {
         this.nextButton = this.addTextItem((new StringBuffer()).append(LocationReporter.getLocaleString(512)).append(" ").append('\u00bb').toString(), historyPane, 4);
      }

      ScrollPane settingsPane = UiHelper.createPanel(composite);
      if (UiHelper.isSupported()) {
         this.prevButton = this.addTextItem((new StringBuffer()).append("\u00ab ").append(LocationReporter.getLocaleString(512)).toString(), settingsPane, 4);
      }

      BoxLayoutPanel header = new BoxLayoutPanel(true, 4);
      createLabel(this.labelFont, LocationReporter.getLocaleString(173), header, settingsPane.getWidth());
      settingsPane.appendChild(header);
      TextField group = new TextField(false);
      this.pageLoad.shareAllButton = this.addRadioButton(settingsPane, LocationReporter.getLocaleString(218), group, this.buttonFonts);
      this.pageLoad.traceButton = this.addRadioButton(settingsPane, LocationReporter.getLocaleString(180), group, this.buttonFonts);
      this.pageLoad.hideButton = this.addRadioButton(settingsPane, LocationReporter.getLocaleString(142), group, this.buttonFonts);
      FormScreen.addDivider(settingsPane, 4);
      this.pageLoad.resetButton = FormScreen.addButton(settingsPane, LocationReporter.getLocaleString(221), false, 4, this.uiHelper.glyphFont);
      switch(this.locationReporter.privacySetting) {
      case 0:
         this.pageLoad.shareAllButton.advance();
         this.pageLoad.shareAllButton.closeIfReady();
         break;
      case 1:
         this.pageLoad.traceButton.advance();
         this.pageLoad.traceButton.closeIfReady();
         break;
      default:
         this.pageLoad.hideButton.advance();
         this.pageLoad.hideButton.closeIfReady();
      }

      int i = 0;
      GraphicsCanvas[] tabs = new GraphicsCanvas[2];
      tabs[0] = new GraphicsCanvas(historyPane, LocationReporter.getLocaleString(230), this.baseFont);
      tabs[1] = new GraphicsCanvas(settingsPane, LocationReporter.getLocaleString(206), this.baseFont);
      Vector tabList = new Vector();

      for(; i < 2; ++i) {
         tabList.addElement(tabs[i]);
      }

      composite.setItems(tabList);
      this.currentText = composite;
      this.currentScroll = historyPane;
      String notice = null;
      switch(this.locationReporter.privacySetting) {
      case 1:
         notice = LocationReporter.getLocaleString(175);
         break;
      case 2:
         notice = LocationReporter.getLocaleString(174);
      }

      this.pageLoad.privacyNotice = null;
      if (notice != null) {
         this.pageLoad.privacyNotice = this.addTopTextItem(notice, this.currentScroll);
      }

      this.pageLoad.favoritesButton = null;
      if (this.favorites.size() != 1) {
         if (this.favorites.size() > 1) {
            String countText = StringUtil.formatMessage(LocationReporter.getLocaleString(190), (new StringBuffer()).append("").append(this.favorites.size()).toString());
            this.pageLoad.favoritesButton = this.addTopTextItem(countText, this.currentScroll);
         }
      } else {
         this.pageLoad.favoritesButton = this.addTopTextItem(LocationReporter.getLocaleString(194), this.currentScroll);
      }

      this.addRowButton(this.currentScroll);

      for(int j = 0; j < this.model.getWidth(); ++j) {
         Listener entry = this.getEntry((Integer)this.order.elementAt(j));
         if (entry.isAvailable() || entry.hasNote()) {
            ScrollPane pane = this.currentScroll;
            CanvasFont[] styles;
            if (entry.isAvailable()) {
               styles = this.titleFonts;
            } else {
               styles = this.detailFonts;
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append(entry.place.getText());
            String suffix = statusSuffix(entry);
            if (suffix != null) {
               buffer.append(suffix);
            }

            buffer.append("\n");
            if (entry.isAvailable()) {
               String note = entry.getNote(false);
               if (!StringUtil.isNullOrEmpty(note)) {
                  buffer.append(note);
               }

               String subtitle = entry.getSubtitle();
               if (!StringUtil.isNullOrEmpty(subtitle)) {
                  if (!StringUtil.isNullOrEmpty(note)) {
                     buffer.append("\n");
                  }

                  buffer.append(subtitle);
               }
            } else if (entry.hasNote()) {
               buffer.append(LocationReporter.getLocaleString(166));
            }

            String message = buffer.toString();
            String age = this.formatAge(entry.getTimestamp(), entry.pinned);
            Widget item = new LabeledRow(this, 0, 0, FormScreen.getContainerWidth(pane), 4, 0, this.defaultFont, message, false, UiHelper.getInstance().glyphFont, 0, 0, styles, null, entry, age);
            item.clampWidth = true;
            pane.appendChild(item);
            this.entryIndex.put(entry.getKey(), item, false);
         }
      }

      this.pageLoad.pickerButton = this.addTextItem(LocationReporter.getLocaleString(232), this.currentScroll, 4);
      this.restoreSelection((TabbedPanel)this.currentText);
   }

   public final FramedPanel createRouteLayer() {
      Listener entry = this.getEntry(this.model.getCount());
      FramedPanel layer = new FramedPanel(UiHelper.horizontalMargin, UiHelper.verticalMargin, this.uiHelper.getInnerWidth(), this.uiHelper.getContentWidth(false), false);
      ScrollPane pane = UiHelper.createPanel(layer);
      layer.setSingleChild(pane);
      BoxLayoutPanel header = new BoxLayoutPanel(true, 4);
      String title = entry.place.getText();
      String suffix = statusSuffix(entry);
      if (suffix != null) {
         title = (new StringBuffer()).append(title).append(suffix).toString();
      }

      TextWidget titleWidget = addLabelWidget(pane.getContentWidth(), title, new VectorShape(this.boldFont, UiHelper.getInstance().glyphFont));
      titleWidget.setX(2);
      titleWidget.setVisible(true);
      titleWidget.setMaxLines(1);
      header.appendChild(titleWidget);
      String age = this.formatAge(entry.getTimestamp(), entry.pinned);
      if (age != null) {
         TextWidget ageWidget = addLabelWidget(pane.getContentWidth(), age, this.headingFont);
         ageWidget.setVisible(true);
         ageWidget.setMaxLines(1);
         header.appendChild(ageWidget);
      }

      pane.appendChild(header);
      int width = Math.max(0, header.width);
      String details = entry.place.getAddressSummary();
      if (!StringUtil.isNullOrEmpty(details)) {
         width = this.addLineAndMeasure(pane, details, width);
      }

      String subtitle = entry.getSubtitle();
      if (!StringUtil.isNullOrEmpty(subtitle)) {
         width = this.addLineAndMeasure(pane, subtitle, width);
      }

      String footer;
      if (!LocationReporter.isTrialBuild()) {
         footer = LocationReporter.getLocaleString(123);
      } else {
         footer = LocationReporter.getLocaleString(541);
      }

      if (LocationReporter.isDebugBuild()) {
         footer = LocationReporter.getLocaleString(124);
      }

      int total = this.addLineAndMeasure(pane, footer, width) + (layer.width - layer.getInnerWidth()) + 4;
      if (total < layer.width) {
         layer.setWidth(total);
      }

      pane.expandToContent();
      layer.updateScroll();
      if (layer.height > this.uiHelper.getContentWidth(false) - this.uiHelper.getMarkerHeight((byte)14) + IconEntry.paddingLarge) {
         layer.setY(1);
      }

      return layer;
   }

   static {
      spaceKey = ' ';
      lowerTKey = 't';
      upperTKey = 'T';
      zeroKey = '0';
      twoKey = '2';
   }
}
