/*
 * Keeps a model of located items selected on a map and shows them in one of three modes held in
 * the model's flag byte: 1 map, 2 details, 3 list, with 0 meaning none. Mode changes clear the
 * current text and scroll target, then updateState and syncWithModel either restore a target saved
 * for that mode or schedule a timer. Painting, key and touch handling read the same mode, target
 * and callout panel fields. Messages are queued and drained in order on the main canvas through
 * run(). A static running flag and a cached terms setting are shared by every instance, and
 * lifecycle calls are forwarded to the registered children.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;

public class MapScreen implements Action, Storable, LifecycleListener, Runnable, HasStyle {

   /**
    * Static, so it is shared by every instance. onSuspend sets it, and onStart, acceptTermsAndStop
    * and a failed reply clear it; readFrom handles a reply only while it is set.
    */
   private static volatile boolean running;
   /**
    * One shared array is posted for every timer. Its first element is the same "timer" literal
    * that run and scheduleTimer compare by identity.
    */
   private final static Object[] timerMessage = new Object[]{"timer"};
   /**
    * Passed to the callout panel in resolveTarget when the selected place is fixed.
    */
   public static final int[] outlineColors = new int[]{-14006936, -4860423, 12973567, -1571};
   /**
    * Queue of Object[] messages whose element 0 names the message. All access locks the Vector
    * itself. The constructor that takes a GraphicsCanvas and the no-argument constructor leave it
    * null, and posting a message needs it set.
    */
   private Vector pendingMessages;
   /**
    * LifecycleListener objects that receive the reset, resume, start, stop and suspend calls, in
    * the order they were added.
    */
   private Vector children = new Vector();
   private GraphicsCanvas canvas;
   private MainCanvas mainCanvas;
   private StateController stateController;
   /**
    * Read from the "NextKey" property with a default of 54. handleKey sends it when the right
    * on-screen button is activated, and prevKeyCode (default 52) when the left one is.
    */
   public int nextKeyCode;
   public int prevKeyCode;
   public CanvasFont defaultFont;
   public CanvasFont boldFont;
   public CanvasFont darkFont;
   public Listener listener;
   public OnScreenButton rightButton;
   public OnScreenButton leftButton;
   public OnScreenButton centerButton;
   public OnScreenButton overlayButton;
   public UiHelper uiHelper;
   public Controller controller;
   public LocationReporter locationReporter;
   public AppState appState;
   public Point point;
   /**
    * Null until storage has been read or a value has been set, then a cache of the persisted
    * setting.
    */
   private static Boolean termsAccepted;
   /**
    * Time of the previous animate call in milliseconds. Zero marks the next call as a first frame,
    * so no elapsed time is passed on.
    */
   private long lastElapsedTime;
   public FramedPanel framedPanel;
   /**
    * The target shown over the map. hasActiveTarget requires both this field and currentScroll to
    * be set, in mode 2 or 3.
    */
   public OutlinedText currentText;
   public ScrollPane currentScroll;
   public boolean selectionPending;
   /**
    * Targets saved for list mode (listText, listScroll) and details mode (detailsText,
    * detailsScroll), so syncWithModel can restore them when the mode returns. savedSelection is
    * the selected index at the time the details target was saved.
    */
   public OutlinedText listText;
   public ScrollPane listScroll;
   public int savedSelection;
   public OutlinedText detailsText;
   public ScrollPane detailsScroll;
   /**
    * Its flag byte is the mode. getCount is read as the selected index, getWidth as the item
    * count, and getFirstItem as the selected item.
    */
   public Sizable model;

   public synchronized void onReset() {
      int i = 0;
      for(int length = this.children.size(); i < length; ++i) {
         this.getChild(i).onReset();
      }

   }

   public void onResume() {
      // setTermsAccepted(false) persists the change only if the cached value differs.
      setTermsAccepted(false);
      int i = 0;

      for(int length = this.children.size(); i < length; ++i) {
         this.getChild(i).onResume();
      }

   }

   /**
    * Persists acceptance, clears running so handleResponse stops processing replies, and forwards
    * onSuspend to every child.
    */
   private synchronized void acceptTermsAndStop() {
      int i = 0;
      // The event is logged before acceptance is persisted and before running is cleared.
      EventLogger.appendEvent((short)61, "a", "s");
      setTermsAccepted(true);
      // From here readFrom ignores replies until onSuspend sets running again.
      running = false;
      int length = this.children.size();

      for(; i < length; ++i) {
         this.getChild(i).onSuspend();
      }

   }

   public synchronized void onStart() {
      // A start withdraws acceptance and stops reply handling before the children are started.
      setTermsAccepted(false);
      running = false;
      int i = 0;

      for(int length = this.children.size(); i < length; ++i) {
         this.getChild(i).onStart();
      }

   }

   public synchronized void onStop() {
      // Children are stopped only while areTermsAccepted holds, which also needs a local account.
      if (areTermsAccepted()) {
         int i = 0;

         for(int length = this.children.size(); i < length; ++i) {
            this.getChild(i).onStop();
         }
      }

   }

   /**
    * Only the canvas is set. pendingMessages, mainCanvas and controller stay null, so this form
    * suits openSettings but not message posting.
    */
   public MapScreen(GraphicsCanvas canvas) {
      this.canvas = canvas;
   }

   public MapScreen(MainCanvas mainCanvas, StateController stateController) {
      this.pendingMessages = new Vector();
      this.mainCanvas = mainCanvas;
      this.stateController = stateController;
   }

   public MapScreen(Controller controller, MainCanvas mainCanvas) {
      this.pendingMessages = new Vector();
      this.controller = controller;
      this.mainCanvas = mainCanvas;
   }

   /**
    * The first element is the message name that run dispatches on.
    */
   public void postPair(Object first, Object second) {
      this.postMessageArray(new Object[]{first, second});
   }

   public void postSingle(Object value) {
      this.postMessageArray(new Object[]{value});
   }

   /**
    * Saved targets are dropped first, so updateState cannot restore a target laid out for the old
    * screen. The buttons are then repositioned for the current size.
    */
   public final void refreshAll() {
      this.clearSavedTargets();
      this.updateState();
      this.layoutButtons();
   }

   public void reloadView() {
      // enterMapMode clears the target, and updateState then rebuilds the callout panel for the
      // selected item.
      this.enterMapMode();
      this.updateState();
   }

   private void resetAndSync() {
      // The target is cleared first, so syncWithModel either restores a saved target for the new
      // mode or leaves the slot empty.
      this.clearTarget();
      this.syncWithModel();
   }

   public void clearSelection() {
      // setModel does not assign the model field itself. It drops saved targets and hands null to
      // onModelChanged.
      this.setModel((Sizable)null);
      this.clearTarget();
      this.framedPanel = null;
      // Resetting the timestamp makes the next animate call a first frame.
      this.lastElapsedTime = 0L;
   }

   public void enterDetailsMode() {
      // The model must be non-null, since the flag is set before anything checks it.
      this.model.setFlags((byte)2);
      this.resetAndSync();
      this.selectionPending = false;
   }

   public void enterMapMode() {
      this.model.setFlags((byte)1);
      this.resetAndSync();
      this.selectionPending = false;
   }

   public void enterListMode() {
      // Unlike the other two modes, this does not clear selectionPending.
      this.model.setFlags((byte)3);
      this.resetAndSync();
   }

   public void openSettings() {
      // Needs the canvas given to the single-argument constructor. The request reuses that
      // canvas's task queue and updater.
      AppState.getController().dispatchDataRequest(new GraphicsCanvas(true, 1, 0, GraphicsCanvas.getTaskQueue(this.canvas), new GraphicsCanvas(GraphicsCanvas.getUpdater(this.canvas))));
   }

   public synchronized void onSuspend() {
      // running is set before the request is sent, so readFrom accepts the reply even if it
      // arrives at once.
      running = true;
      AppState.getController().dispatchDataRequest(this);
   }

   private void clearSavedTargets() {
      this.listScroll = null;
      this.listText = null;
      this.detailsScroll = null;
      this.detailsText = null;
   }

   public void clearTarget() {
      this.currentText = null;
      this.currentScroll = null;
   }

   public final TextWidget addLabel(CanvasFont font, String text, ScrollPane scroll) {
      // The label spans the scroll pane's container width. Empty text adds nothing and returns
      // null.
      return createLabel(font, text, scroll, FormScreen.getContainerWidth(scroll));
   }

   public final TextWidget addDefaultLabel(String text, ScrollPane scroll) {
      return this.addLabel(this.defaultFont, text, scroll);
   }

   public final MultiLineLabel addTextItem(String text, ScrollPane scroll, int flags) {
      MultiLineLabel item = this.createTextLayer(text, scroll);
      // The flags value is passed on as the item's padding.
      item.setPadding(flags);
      return item;
   }

   private LifecycleListener getChild(int index) {
      return (LifecycleListener)this.children.elementAt(index);
   }

   public void addChild(LifecycleListener child) {
      this.children.addElement(child);
   }

   public final void setSelection(int index) {
      // clearTarget drops the old item's target. In details mode, updateState then sees a selected
      // index different from savedSelection and schedules a timer rather than restoring the old
      // details.
      this.model.setSpacing(index);
      this.clearTarget();
      this.updateState();
   }

   public void drawOverlay(GraphicsCanvas g) {
   }

   public void writeTo(DataOutput output) {
   }

   public void onModelChanged(Sizable newModel) {
   }

   public void onShow() {
   }

   public void onHide() {
   }

   public void clearNetworkState() {
      // syncWithModel calls this when a list target cannot be restored.
      SessionManager.notifyStart();
   }

   public static boolean isActive2() {
      return running;
   }

   public boolean isRunning() {
      return running;
   }

   public boolean confirmSelection() {
      // Switches to details mode and then resolves the target. Returning true lets handleTouch
      // report the tap as consumed.
      this.enterDetailsMode();
      this.updateState();
      return true;
   }

   public int getKind() {
      return 52;
   }

   private int computeBottomY() {
      // uiHelper.selectedIndex is used here as the vertical extent. For example, 320 minus (bar 20
      // plus icon space 40) gives y = 260 for the buttons.
      return this.uiHelper.selectedIndex - (this.uiHelper.barHeight + this.uiHelper.getTouchIconSpace());
   }

   private int computeLeftX() {
      // Centres the callout horizontally: an inner width of 240 and a panel width of 200 give x =
      // 20.
      return (this.uiHelper.getInnerWidth() - this.framedPanel.width) / 2;
   }

   private int computeLeftOffset() {
      // Buttons run right to left, each one item height apart. With a width of 240, item height
      // 40, soft keys and sign-in: centre 160, right 120, left 80.
      return this.computeRightOffset() - this.uiHelper.getItemHeight();
   }

   private int computeRightOffset() {
      return this.computeCenterX() - this.uiHelper.getItemHeight();
   }

   public final int getTargetIndex() {
      // Counts the kind-one widgets that come before the target's top-level widget in
      // currentScroll. Returns -1 with no target.
      if (this.currentText != null && this.currentText.getContent() != null) {
         Widget widget = this.currentText.getContent().asTopLevel();
         return UiHelper.countKindOneBefore(this.currentScroll, widget);
      } else {
         return -1;
      }
   }

   public final String getTargetLabel() {
      if (this.currentText != null && this.currentText.getContent() != null) {
         Widget widget = this.currentText.getContent().asTopLevel();
         // A plain TextWidget has no label to report. Only TruncatedLabel and LabeledItem give
         // one, and any other case returns an empty string.
         if (widget != null && !(widget instanceof TextWidget)) {
            if (widget instanceof TruncatedLabel) {
               return ((TruncatedLabel)widget).label;
            }

            if (widget instanceof LabeledItem) {
               return ((LabeledItem)widget).getLabel();
            }
         }
      }

      return "";
   }

   public boolean handleKey(InputEvent event) {
      // The left, right and centre buttons are tried in that order. An option of -2 consumes the
      // event with no key, 3 sends the button's key, and anything else falls through to the next
      // button.
      if (this.leftButton != null) {
         switch(this.leftButton.findOptionAt(event)) {
         case -2:
            return true;
         case 3:
            this.controller.dispatchKey(new KeyPress(this.prevKeyCode, this.prevKeyCode, 0, false));
            return true;
         default:
            break;
         }
      }

      if (this.rightButton != null) {
         switch(this.rightButton.findOptionAt(event)) {
         case -2:
            return true;
         case 3:
            this.controller.dispatchKey(new KeyPress(this.nextKeyCode, this.nextKeyCode, 0, false));
            return true;
         default:
            break;
         }
      }

      if (this.centerButton != null) {
         switch(this.centerButton.findOptionAt(event)) {
         case -2:
            return true;
         case 3:
            // The centre button sends the same key press as the sign-in overlay button and
            // handleKeyPress's centre action.
            this.controller.dispatchKey(new KeyPress(35, 35, 13, false));
            return true;
         default:
            break;
         }
      }

      return false;
   }

   public final void setMode(byte mode) {
      // Values other than 1, 2 and 3 are ignored and leave the mode as it is.
      switch(mode) {
      case 1:
         this.enterMapMode();
         break;
      case 2:
         this.enterDetailsMode();
         break;
      case 3:
         this.enterListMode();
         break;
      default:
         return;
      }

   }

   public int getOffsetX(Locatable item) {
      // These base sizes are zero, so hitTest's default box shrinks to the anchor column unless a
      // subclass gives sizes.
      return 0;
   }

   public int getOffsetY(Locatable item) {
      return 0;
   }

   public int getHeightOf(Locatable item) {
      return 0;
   }

   public int getWidthOf(Locatable item) {
      return 0;
   }

   public boolean handleAction(KeyPress key) {
      return false;
   }

   /**
    * True while the controller has no connection, so views show their offline notices.
    */
   public boolean isOffline() {
      return this.controller != null && this.controller.isOffline();
   }

   /**
    * True in mode 3, where the view shows the details of one item.
    */
   /** Index of the model item nearest to the location, or -1 without items. */
   public int findNearestIndex(Coordinate location) {
      int best = -1;
      long bestDistance = Long.MAX_VALUE;
      // The loop stops at once when the model or location is null. Items without a location are
      // skipped, and the strict comparison keeps the lowest index among equal distances.
      for (int i = 0; this.model != null && location != null && i < this.model.getWidth(); ++i) {
         Locatable item = this.model.getItem(i);
         Coordinate position = item == null ? null : item.getLocation();
         if (position != null) {
            long distance = position.approxDistance(location);
            if (distance < bestDistance) {
               bestDistance = distance;
               best = i;
            }
         }
      }
      return best;
   }

   public boolean isRouting() {
      // True only in mode 3.
      return this.model != null && this.model.getFlags() == 3;
   }

   /**
    * True when the current target carries a link that openUrlFromTarget can open.
    */
   public boolean hasLinkAction() {
      // The base getUrl returns null, so this is false unless getUrl is overridden.
      return this.getUrl() != null;
   }

   /**
    * Drops the targets saved for modes 2 and 3.
    */
   public void collapseHistory() {
      this.clearSavedTargets();
   }

   public boolean isCompact() {
      return false;
   }

   public boolean isEmbedded() {
      return false;
   }

   public boolean isActive() {
      return false;
   }

   public boolean isReady() {
      return true;
   }

   public boolean isVisible() {
      return true;
   }

   public boolean isEnabled() {
      return true;
   }

   public String getUrl() {
      return null;
   }

   public String getSubtitle() {
      return null;
   }

   public FramedPanel createRouteLayer() {
      return null;
   }

   public final SplitLayout getTargetMarker() {
      // Appends a full-width separator to currentScroll, which must be set.
      return createMarker(this.currentScroll);
   }

   public Sizable getModel() {
      return this.model;
   }

   public void onResume2() {
      // Delegates to the onHide hook.
      this.onHide();
   }

   public MapScreen() {
   }

   public static void acceptTermsFor(MapScreen screen) {
      // Static entry point to the private acceptTermsAndStop.
      screen.acceptTermsAndStop();
   }

   public static SplitLayout createMarker(ScrollPane scroll) {
      // A separator as wide as the scroll pane's container. clampWidth is set before it is
      // appended.
      SplitLayout separator = new SplitLayout(0, 0, FormScreen.getContainerWidth(scroll), true, -1184275, 2);
      separator.clampWidth = true;
      scroll.appendChild(separator);
      return separator;
   }

   public static ActionButton createLabelMarker(Widget content, ScrollPane scroll) {
      // Wraps the content in a button of container width and appends it to the scroll pane.
      ActionButton button = new ActionButton(0, 0, FormScreen.getContainerWidth(scroll), content);
      button.clampWidth = true;
      scroll.appendChild(button);
      return button;
   }

   public final MultiLineLabel createTextLayer(String text, ScrollPane scroll) {
      // Indented by 4 pixels and sized with the default font's measure hint. The glyph font comes
      // from uiHelper, so it must be set.
      MultiLineLabel layer = new MultiLineLabel(4, 0, FormScreen.getContainerWidth(scroll), TruncatedLabel.measureHint(this.defaultFont), 0, this.defaultFont, text, false, this.uiHelper.glyphFont);
      layer.clampWidth = true;
      scroll.appendChild(layer);
      return layer;
   }

   public final ActionButton addTitleLabel(String text, ScrollPane scroll) {
      // The title is 12 pixels narrower than the container so that it fits inside the button
      // created by createLabelMarker.
      TextWidget label = new TextWidget(0, 0, FormScreen.getContainerWidth(scroll) - 12, this.defaultFont, text);
      label.color = -16621882;
      return createLabelMarker(label, scroll);
   }

   public static TextWidget createLabel(CanvasFont font, String text, ContainerWidget container, int width) {
      // Null or empty text creates nothing and returns null, so callers must handle a null result.
      if (!StringUtil.isNullOrEmpty(text)) {
         TextWidget label = new TextWidget(0, 0, width, font, text);
         label.clampWidth = true;
         label.color = font.getLineHeight();
         container.appendChild(label);
         return label;
      } else {
         return null;
      }
   }

   public final TruncatedLabel addLinkLabel(String text, String link, ScrollPane scroll) {
      // Empty or null text returns null without appending anything.
      if (text != null && text.length() != 0) {
         TruncatedLabel label = new TruncatedLabel(4, 0, FormScreen.getContainerWidth(scroll), this.defaultFont, text, link, 4);
         label.clampWidth = true;
         scroll.appendChild(label);
         return label;
      } else {
         return null;
      }
   }

   public boolean setTarget(OutlinedText text, ScrollPane scroll) {
      // Both parts must be non-null or nothing changes. On success the onShow hook runs.
      if (text != null && scroll != null) {
         this.currentText = text;
         this.currentScroll = scroll;
         this.onShow();
         return true;
      } else {
         return false;
      }
   }

   public boolean selectIndex(int index, boolean confirm) {
      // setSelection refreshes the target, then the map is centred on the model's first item. A
      // confirmed selection also switches to details mode.
      this.setSelection(index);
      this.controller.centerOn(this.model.getFirstItem().getLocation(), false);
      if (confirm) {
         this.enterDetailsMode();
      }

      return true;
   }

   public void dispatchDataRequest(Storable request) {
      // Only enabled requests are queued. They reach the controller later, when run drains the
      // queue.
      if (request.isEnabled()) {
         this.postPair("datarequest", request);
      }

   }

   public final void updateButtonVisibility() {
      // The update calls mirror the creation rules: left and right buttons exist only with soft
      // keys, and the centre one only with sign-in as well.
      if (LocationReporter.hasSoftKeys()) {
         this.leftButton.update();
         this.rightButton.update();
         if (LocationReporter.requiresSignIn()) {
            this.centerButton.update();
         }
      }

   }

   public final void layoutButtons() {
      if (LocationReporter.hasSoftKeys()) {
         // Uses the same positions as the constructor, so it can be called after the screen size
         // changes.
         this.rightButton.setBounds(this.computeRightOffset(), this.computeBottomY(), this.uiHelper.getItemHeight(), this.uiHelper.getTouchIconSpace());
         this.leftButton.setBounds(this.computeLeftOffset(), this.computeBottomY(), this.uiHelper.getItemHeight(), this.uiHelper.getTouchIconSpace());
         if (LocationReporter.requiresSignIn()) {
            this.centerButton.setBounds(this.computeCenterX(), this.computeBottomY(), this.uiHelper.getItemHeight(), this.uiHelper.getTouchIconSpace());
         }
      }

   }

   public final void resetModel() {
      // Mode 0 makes getCurrentItem return null and the mode checks fail.
      if (this.model != null) {
         this.model.setFlags((byte)0);
      }

   }

   public void openUrlFromTarget() {
      String url = this.getUrl();
      if (url != null) {
         // The URL is put on the controller's status text before any mode change.
         this.controller.statusText = url;
         int mode = this.model.getFlags();
         // In details mode, a link that is not http:, tel: or gmm: sends the view back to map
         // mode. For example, a "goto:" link does.
         if (mode == 2 && !url.startsWith("http:") && !url.startsWith("tel:") && !url.startsWith("gmm:")) {
            this.enterMapMode();
            this.updateState();
         }

      }
   }

   public boolean resolveTarget() {
      // A null item, in mode 0 or with no first item, leaves the panel as it was and returns
      // false. updateState then clears it.
      Locatable item = this.getCurrentItem();
      if (item != null) {
         this.framedPanel = this.createRouteLayer();
         if (item instanceof Place) {
            Place place = (Place)item;
            if (place.isFixed()) {
               this.framedPanel.setOutlineColors(outlineColors);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private int computeCenterX() {
      // Starts from the full width and leaves one item-height slot for each button group present.
      // A width of 240 with soft keys and sign-in gives 240 - 40 - 40 = 160.
      int width = this.uiHelper.width;
      if (LocationReporter.hasSoftKeys()) {
         width -= this.uiHelper.getItemHeight();
      }

      if (LocationReporter.requiresSignIn()) {
         return width - this.uiHelper.getItemHeight();
      }

      return width;
   }

   public final void setModel(Sizable newModel) {
      // Saved targets are dropped only when a different model is passed. The onModelChanged hook
      // runs on every call.
      if (newModel != this.model) {
         this.clearSavedTargets();
      }

      this.onModelChanged(newModel);
   }

   public void postMessageArray(Object[] message) {
      // Only a message posted into an empty queue schedules run. Later messages are picked up by
      // the run already scheduled, because run drains the queue until it is empty.
      boolean wasEmpty = false;
      synchronized (this.pendingMessages) {
         if (this.pendingMessages.isEmpty()) {
            wasEmpty = true;
         }
         this.pendingMessages.addElement(message);
      }
      if (wasEmpty) {
         this.mainCanvas.runLater(this);
      }
   }

   /**
    * The Samsung cell reader's key, see getCellInfo.
    */
   public ResourceKey getStyle() {
      return this.getCellInfo();
   }

   public ResourceKey getCellInfo() {
      // Without a stored cell id, the source is disabled and the default key is returned. Note
      // that the key takes MNC before MCC.
      int cellId = PersistentStore.getIntProperty("CELLID", 10);
      if (cellId != -1) {
         int lac = PersistentStore.getIntProperty("LAC", 10);
         int mcc = PersistentStore.getIntProperty("MCC", 10);
         return ResourceKey.createNow(null, -1, cellId, lac, -1, PersistentStore.getIntProperty("MNC", 10), mcc, -1, -1, -1);
      }

      ResourceKey.disableSource();
      return ResourceKey.getDefault();
   }

   private static void setTermsAccepted(boolean accepted) {
      // Storage is written only when the cached value is missing or different, so repeated calls
      // cost one comparison.
      if (termsAccepted == null || termsAccepted.booleanValue() != accepted) {
         termsAccepted = new Boolean(accepted);
         int value;
         if (accepted) {
            value = 1;
         } else {
            value = 0;
         }

         // Four bytes, big-endian, whose int value is 1 or 0. This is the layout that
         // areTermsAccepted parses.
         LocationReporter.getInstance().getStorage().writeFile("TERMS_ACCEPTED_SETTING", new byte[]{0, 0, 0, (byte)value});
         LocationReporter.getInstance().getStorage().flush();
      }

   }

   /**
    * Storage is read only on the first call; after that the cached value is used. A missing
    * setting, a length other than four, or any int but 1 counts as not accepted. Even when
    * accepted, the result is true only while SessionManager.hasLocalAccount().
    */
   public static boolean areTermsAccepted() {
      if (termsAccepted == null) {
         boolean accepted = false;
         byte[] data = LocationReporter.getInstance().getStorage().readFile("TERMS_ACCEPTED_SETTING");
         if (data != null && data.length == 4) {
            // the setting is stored as a big-endian int
            if (((data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff) == 1) {
               accepted = true;
            } else {
               accepted = false;
            }
         }

         // Caches the parsed value, so later calls skip storage.
         termsAccepted = new Boolean(accepted);
      }

      if (termsAccepted && SessionManager.hasLocalAccount()) {
         return true;
      }

      return false;
   }

   public static boolean hasNoSoftKeys() {
      if (!LocationReporter.hasSoftKeys()) {
         return true;
      }

      return false;
   }

   public boolean hasModel() {
      if (this.model != null) {
         return true;
      }

      return false;
   }

   public final boolean hasNoActiveTarget() {
      if (this.hasActiveTarget()) {
         return false;
      }

      return true;
   }

   public Tag getStatusA() {
      // Without soft keys the primary status is shown when there is an active target. With soft
      // keys it is null.
      if (!LocationReporter.hasSoftKeys() && this.hasActiveTarget()) {
         return StyleTable.TARGET_PRIMARY;
      }

      return null;
   }

   public Tag getStatusB() {
      if (this.hasActiveTarget()) {
         return StyleTable.TARGET_SECONDARY;
      }

      return null;
   }

   public final Locatable getCurrentItem() {
      // Mode 0 means nothing is selected.
      if (this.model != null && this.model.getFlags() != 0) {
         return this.model.getFirstItem();
      }

      return null;
   }

   public final boolean isMapOrDetailsMode() {
      // True in mode 1 or 2. paint uses it to decide whether the selected item is drawn.
      if (this.model != null && (this.model.getFlags() == 1 || this.model.getFlags() == 2)) {
         return true;
      }

      return false;
   }

   public final boolean hasActiveTarget() {
      if (this.model != null && this.currentScroll != null && this.currentText != null
            && (this.model.getFlags() == 2 || this.model.getFlags() == 3)) {
         return true;
      }

      return false;
   }

   public void execute() {
      // Drops only the saved targets of modes that are not current, so returning to the current
      // mode can still restore its target.
      if (this.model != null) {
         if (this.model.getFlags() != 2) {
            this.detailsScroll = null;
            this.detailsText = null;
         }

         if (this.model.getFlags() != 3) {
            this.listScroll = null;
            this.listText = null;
         }
      }

   }

   public void saveTarget() {
      // Saves the current target for mode 2 or 3. In details mode the selected index is recorded
      // too, so a later change of selection is noticed. Other modes save nothing.
      switch(this.model.getFlags()) {
      case 2:
         this.savedSelection = this.model.getCount();
         this.detailsScroll = this.currentScroll;
         this.detailsText = this.currentText;
         break;
      case 3:
         this.listScroll = this.currentScroll;
         this.listText = this.currentText;
         return;
      default:
         break;
      }

   }

   private void syncWithModel() {
      if (this.model != null) {
         // An embedded screen keeps no saved targets, so the restores below always fail for it.
         if (this.isEmbedded()) {
            this.clearSavedTargets();
         }

         if (this.model.getFlags() != 3) {
            if (this.model.getFlags() == 2) {
               // A restore happens only if the selection is unchanged and the saved target is
               // complete. Otherwise a timer is queued and the current target, which may be null
               // after clearTarget, is saved with the new index. Example: saved at 2, selection
               // now 3, so the timer is queued and savedSelection becomes 3.
               if (this.model.getCount() != this.savedSelection || !this.setTarget(this.detailsText, this.detailsScroll)) {
                  this.scheduleTimer();
                  this.saveTarget();
                  return;
               }
            } else {
               // Modes 0 and 1 show no text target.
               this.clearTarget();
            }
         } else if (!this.setTarget(this.listText, this.listScroll)) {
            // A missing list target calls clearNetworkState and saves whatever target is current.
            this.clearNetworkState();
            this.saveTarget();
            return;
         }
      }

   }

   public void updateState() {
      if (this.model != null) {
         // Without a current item, the target, callout panel and animation timestamp are all reset
         // before syncing.
         if (!this.resolveTarget()) {
            this.clearTarget();
            this.framedPanel = null;
            this.lastElapsedTime = 0L;
         }

         this.syncWithModel();
      }

   }

   public final void paint(GraphicsCanvas g) {
      // Nothing is drawn while the controller is not showing. The order draws the marker first,
      // then the soft keys when there is no target, and the target text last, on top.
      if (this.controller.isShowing()) {
         if (this.isMapOrDetailsMode()) {
            this.drawSelectedItem(g);
         }

         if (this.hasNoActiveTarget()) {
            this.drawSoftKeys(g);
         }

         if (this.hasActiveTarget()) {
            this.drawOverlayButton(g);
            this.currentText.draw(g, 0, 0);
         }
      }

   }

   public void drawOverlayButton(GraphicsCanvas g) {
      // The overlay button sits directly under the target text, spans the inner width and is one
      // touch-icon tall.
      if (LocationReporter.requiresSignIn() && (this.model.getFlags() == 3 || this.model.getFlags() == 2)) {
         this.overlayButton.setPosition(this.currentText.xPos, this.currentText.yPos + this.currentText.height);
         this.overlayButton.setSize(this.uiHelper.getInnerWidth(), this.uiHelper.getTouchIconSpace());
         this.overlayButton.draw(g, 0, 0);
      }

   }

   public void drawSoftKeys(GraphicsCanvas g) {
      if (LocationReporter.hasSoftKeys()) {
         OnScreenButton left = this.leftButton;
         boolean leftEnabled;
         // Left is disabled at index 0 or below, except in mode 0. Right is disabled from the last
         // index on. With 5 items and index 4, right is off.
         if (this.model.getCount() <= 0 && this.model.getFlags() != 0) {
            leftEnabled = false;
         } else {
            leftEnabled = true;
         }

         left.enabled = leftEnabled;
         OnScreenButton right = this.rightButton;
         boolean rightEnabled;
         if (this.model.getCount() >= this.model.getWidth() - 1) {
            rightEnabled = false;
         } else {
            rightEnabled = true;
         }

         right.enabled = rightEnabled;
         this.rightButton.draw(g, 0, 0);
         this.leftButton.draw(g, 0, 0);
         if (LocationReporter.requiresSignIn()) {
            this.centerButton.enabled = true;
            this.centerButton.draw(g, 0, 0);
         }
      }

   }

   public void drawItem(GraphicsCanvas g, Locatable item, int x, int y, int index) {
      // Every item is cast to Place here, so only Place items may be passed. Places without a zoom
      // range take the generic marker below.
      if (((Place)item).hasZoomRange()) {
         Place place = (Place)item;
         if (place.hasZoomRange()) {
            GameImage icon = place.image;
            if (place.isFixed()) {
               this.uiHelper.drawMarkerKind(g, place.placeType, x, y, 0);
               // Fixed places draw the kind marker at the anchor and then the icon offset into the
               // marker's top-left area. Bottom-anchored places centre the icon above the anchor.
               // Any other place draws nothing.
               g.drawImage(icon, x - this.uiHelper.getMarkerWidth(place.placeType) + 6,
                     y - this.uiHelper.getMarkerHeight(place.placeType) + 2);
               return;
            }

            if (place.isBottomAnchored()) {
               g.drawImage(icon, x - icon.getWidth() / 2, y - icon.getHeight());
            }
         }

         return;
      }

      this.uiHelper.drawMarkerKind(g, item.getFlags(), x, y, index);
   }

   private boolean hitTest(Locatable item, Coordinate point, int yOffset) {
      if (item != null) {
         Coordinate location = item.getLocation();
         if (location != null) {
            ZoomLevel projection = this.appState.getProjection();
            // The offsets are in projected pixels from the item to the point. yOffset shifts the
            // anchor upward, so negative dy means above it.
            int dx = point.getPixelX(projection) - location.getPixelX(projection);
            int dy = point.getPixelY(projection) - location.getPixelY(projection) - yOffset;
            if (item instanceof Place) {
               Place place = (Place)item;
               if (place.isFixed()) {
                  // For fixed markers the box lies left of and above the anchor, one marker in
                  // size. For example, a 20×30 marker accepts dx from -20 to 0 and dy from -30 to
                  // 0.
                  if (dx >= -this.uiHelper.getMarkerWidth(item.getFlags()) && dx <= 0
                        && dy >= -this.uiHelper.getMarkerHeight(item.getFlags())) {
                     if (dy > 0) {
                        return false;
                     }

                     return true;
                  }

                  return false;
               }

               if (place.isCentered()) {
                  // Centred places accept a box of the item's size around the anchor.
                  if (Math.abs(dx) <= this.getWidthOf(item) / 2 && Math.abs(dy) <= this.getHeightOf(item) / 2) {
                     return true;
                  }

                  return false;
               }
            }

            // widen the touch area when sign-in is required
            int margin = 0;
            if (LocationReporter.requiresSignIn()) {
               margin = 20;
            }

            // Any other item accepts a box above the anchor. With width 20, height 30 and margin
            // 20: |dx| ≤ 30 and -50 ≤ dy ≤ 0.
            if (Math.abs(dx) > this.getWidthOf(item) / 2 + margin || dy < -this.getHeightOf(item) - margin || dy > 0) {
               return false;
            }

            return true;
         }
      }

      return false;
   }

   public boolean readFrom(DataInput input) {
      // Replies are ignored while running is clear. Either way true is returned.
      if (running) {
         ProtoMessage response = Place.readNode(MessageDescriptors.DESCRIPTOR_1195, input);
         int status = Place.getIntOrDefault(response, 1, -1);
         // The error code is read from field 2 before the status is checked, even on success.
         int errorCode = Place.getIntOrDefault(response.getMessage(2), 1, -1);
         switch(status) {
         case 0: {
            ProtoMessage details = response.getMessage(3).getMessage(1);
            boolean flag;
            try {
               // A missing or unreadable field 2 counts as false, and so do the caught exceptions.
               if (details != null && details.hasField(2) && details.getBool(2)) {
                  flag = true;
               } else {
                  flag = false;
               }
            } catch (IllegalArgumentException | ClassCastException e) {
               flag = false;
            }

            // The follow-up runs later on the main canvas with the flag.
            this.mainCanvas.runLater(new GraphicsCanvas(this.stateController, this.mainCanvas, this, flag));
            break;
         }
         default:
            // A non-zero status reports the error code and stops handling replies until the next
            // onSuspend.
            SessionManager.sendStatus(errorCode, this.mainCanvas);
            running = false;
            return true;
         }
      }

      return true;
   }

   public void showStatusMessage(int code, boolean interactive) {
      String title;
      String text;
      // Codes 1 and 2 share a message, code 4 has a title and empty text, and unknown codes fall
      // back to the default pair.
      switch(code) {
      case 0:
         title = LocationReporter.getLocaleString(314);
         text = LocationReporter.getLocaleString(313);
         break;
      case 1:
      case 2:
         title = LocationReporter.getLocaleString(572);
         text = LocationReporter.getLocaleString(564);
         break;
      case 3:
         title = LocationReporter.getLocaleString(318);
         text = LocationReporter.getLocaleString(315);
         break;
      case 4:
         title = LocationReporter.getLocaleString(318);
         text = "";
         break;
      case 5:
         title = LocationReporter.getLocaleString(557);
         text = LocationReporter.getLocaleString(556);
         break;
      default:
         title = LocationReporter.getLocaleString(317);
         text = LocationReporter.getLocaleString(316);
         break;
      }

      Object[] args = {title, text, new Boolean(interactive)};
      this.controller.showMessage((String)args[0], (String)args[1], (Boolean)args[2]);
   }

   public MapScreen(Controller controller, AppState appState, LocationReporter locationReporter, Listener listener) {
      this.point = new Point();
      this.controller = controller;
      // The panel's messages (timer, data requests) go to the controller on the UI thread.
      this.pendingMessages = new Vector();
      // The messages of this screen run on the controller's main canvas.
      this.mainCanvas = controller.mainCanvas;
      this.appState = appState;
      this.locationReporter = locationReporter;
      // uiHelper must be set before the button positions below are computed.
      this.uiHelper = UiHelper.getInstance();
      this.listener = listener;
      LocationReporter reporter = LocationReporter.getInstance();
      // Key codes come from properties, with 54 for next and 52 for previous as defaults.
      this.nextKeyCode = reporter.getIntProperty("NextKey", 54);
      this.prevKeyCode = reporter.getIntProperty("PrevKey", 52);
      this.defaultFont = StyleFactory.blackStyle(true);
      this.boldFont = StyleFactory.boldBlackStyle(true);
      this.darkFont = StyleFactory.darkStyle(true);
      // With soft keys, left, right and overlay buttons are created, and a centre button only when
      // sign-in is required. Without soft keys all four stay null.
      if (LocationReporter.hasSoftKeys()) {
         this.leftButton = new OnScreenButton(this.computeLeftOffset(), this.computeBottomY(), '\ued35', '\ued36');
         this.rightButton = new OnScreenButton(this.computeRightOffset(), this.computeBottomY(), '\ued33', '\ued34');
         OnScreenButton center;
         if (LocationReporter.requiresSignIn()) {
            center = new OnScreenButton(this.computeCenterX(), this.computeBottomY(), '\ued37', '\ued38');
         } else {
            center = null;
         }

         this.centerButton = center;
         this.overlayButton = new OnScreenButton(0, 0, 0, 0, LocationReporter.getLocaleString(439));
         return;
      }

      this.overlayButton = null;
      this.centerButton = null;
      this.rightButton = null;
      this.leftButton = null;
   }

   public final boolean handleLink(String url, String argument) {
      if (this.model != null) {
         // A tel: link logs the selected index and the place's cid, or an empty string when it has
         // none. It then returns false so the caller still handles the link.
         if (url.startsWith("tel:")) {
            long id = -1;
            Locatable item = this.model.getFirstItem();
            if (item instanceof Place) {
               id = ((Place)item).getCid();
            }

            String index = String.valueOf(this.model.getCount());
            String idText;
            if (id != -1) {
               idText = new StringBuffer().append("").append(id).toString();
            } else {
               idText = "";
            }

            EventLogger.appendEvent((short)1, index, idText);
         } else if (url.startsWith("goto:")) {
            // The argument must be a decimal index, otherwise parseInt throws
            // NumberFormatException.
            this.setSelection(Integer.parseInt(argument));
            return true;
         }
      }

      return false;
   }

   public void drawSelectedItem(GraphicsCanvas g) {
      // The first item must be a Place. Only mode 1 with a located place draws here.
      Place place = (Place)this.model.getFirstItem();
      if (place != null) {
         Coordinate location = place.getLocation();
         if (this.model.getFlags() == 1 && location != null) {
            this.appState.toScreen(location, this.point);
            this.drawItem(g, place, this.point.x, this.point.y, this.model.getCount());
            // A callout is drawn for typed or highlighted places, and it needs the panel set by
            // resolveTarget.
            if (place.placeType != 0 || place.isHighlighted()) {
               this.drawCallout(g, place);
            }
         }
      }

   }

   public void drawAllItems(GraphicsCanvas g) {
      // Skipped in low-detail mode. This first pass draws small markers for places without a zoom
      // range and for type 12 places.
      if (!this.controller.lowDetail) {
         for(int i = 0; i < this.model.getWidth(); ++i) {
            // getItemWidth maps the draw position i to an item index, and both passes follow that
            // order.
            int index = this.model.getItemWidth(i);
            Place place = (Place)this.model.getItem(index);
            if (place != null && (!place.hasZoomRange() || place.placeType == 12)) {
               Coordinate location = place.getLocation();
               if (location != null) {
                  this.appState.toScreen(location, this.point);
                  this.uiHelper.drawSmallMarker(g, place.placeType, this.point.x, this.point.y);
               }
            }
         }
      }

      // The second pass draws full markers over the small ones for items whose flags are non-zero.
      for(int i = 0; i < this.model.getWidth(); ++i) {
         int index = this.model.getItemWidth(i);
         Locatable item = this.model.getItem(index);
         if (item != null && item.getFlags() != 0) {
            Coordinate location = item.getLocation();
            if (location != null) {
               this.appState.toScreen(location, this.point);
               this.drawItem(g, item, this.point.x, this.point.y, index);
            }
         }
      }

   }

   public final void drawCallout(GraphicsCanvas g, Locatable item) {
      Coordinate location;
      if (item instanceof Place) {
         // A place without geometry gets no callout. Lines and areas, types 2 and 3, anchor the
         // callout at the map centre.
         Region shape = ((Place)item).geometry;
         if (shape == null) {
            location = null;
         } else if (shape.getType() == 2 || shape.getType() == 3) {
            location = this.appState.getCenter();
         } else {
            location = item.getLocation();
         }
      } else {
         location = item.getLocation();
      }

      if (location != null) {
         this.appState.toScreen(location, this.point);
         // The mark is placed at the screen point plus the per-item offsets. The panel is then
         // drawn centred horizontally at y 0.
         this.framedPanel.setMark(this.point.x + this.getOffsetX(item), this.point.y + this.getOffsetY(item));
         int left = this.computeLeftX();
         this.framedPanel.draw(g, left, 0);
      }

   }

   public final int findItemAt(Coordinate point) {
      int yOffset = 0;
      // Route markers are hit-tested half a type-3 marker height higher.
      if (this.model instanceof Route) {
         yOffset = this.uiHelper.getMarkerHeight((byte)3) / 2;
      }

      int index = this.model.getCount();
      // The selected item wins when it is hit, so it beats overlapping items. Otherwise the lowest
      // hit index wins.
      if (index < 0 || !this.hitTest(this.model.getItem(index), point, yOffset)) {
         for(index = 0; index < this.model.getWidth(); ++index) {
            if (this.hitTest(this.model.getItem(index), point, yOffset)) {
               return index;
            }
         }

         // fall back to the shapes of lines and areas
         for(int i = 0; i < this.model.getWidth(); ++i) {
            Locatable item = this.model.getItem(i);
            boolean hit;
            if (item != null && item instanceof Place) {
               Place place = (Place)item;
               ZoomLevel projection = this.appState.getProjection();
               Region shape = place.geometry;
               if (shape != null) {
                  // Type 2 shapes are tested as polylines near the point and type 3 as polygons
                  // containing it. Both are projected through the listener's projector.
                  if (shape.getType() != 2) {
                     if (shape.getType() == 3) {
                        hit = PolygonShape.containsPoint(this.listener.getProjector()
                              .projectPolygon((PolygonShape)shape, projection), point, projection);
                     } else {
                        hit = false;
                     }
                  } else {
                     hit = Codec.isNearPoint(this.listener.getProjector()
                           .projectPolyline((Codec)shape, projection), point, projection);
                  }
               } else {
                  hit = false;
               }
            } else {
               hit = false;
            }

            if (hit) {
               return i;
            }
         }

         // -1 means neither a marker nor a shape was hit.
         return -1;
      }

      return index;
   }

   public void scheduleTimer() {
      synchronized (this.pendingMessages) {
         // At most one timer message waits in the queue. If one is already queued, nothing more is
         // posted.
         for(int i = 0; i < this.pendingMessages.size(); ++i) {
            // message names are interned literals, so identity comparison is enough
            if (((Object[])this.pendingMessages.elementAt(i))[0] == "timer") {
               return;
            }
         }
      }

      this.postMessageArray(timerMessage);
   }

   public void run() {
      while(true) {
         Object[] message;
         // Each message is removed under the lock but handled outside it, so handlers can post
         // more messages without blocking. The method returns once the queue is empty.
         synchronized (this.pendingMessages) {
            if (this.pendingMessages.isEmpty()) {
               return;
            }

            message = (Object[])this.pendingMessages.elementAt(0);
            this.pendingMessages.removeElementAt(0);
         }

         try {
            // message names are interned literals, so identity comparison is enough
            String name = (String)message[0];
            // Unknown names are dropped without effect.
            if (name == "timer") {
               this.controller.onTimer();
            } else if (name == "datarequest") {
               this.controller.dispatchDataRequest((Storable)message[1]);
            } else if (name == "gpsfix") {
               this.controller.onGpsFix();
            } else if (name == "gpserror") {
               this.controller.onGpsError((Integer)message[1]);
            } else if (name == "loginsuccessful") {
               this.controller.onLoginResult(true);
            } else if (name == "loginfailed") {
               this.controller.onLoginResult(false);
            } else if (name == "photomapcellid") {
               this.controller.onPhotoMapCellId();
            } else if (name == "etaRequest") {
               this.controller.requestEta((DirectionsData)message[1], true);
            }
         } catch (Throwable e) {
            // A failing handler is logged and the loop goes on with the next message.
            EventLogger.logError("UI", e);
         }
      }
   }

   public final boolean animate() {
      Widget widget;
      if (!this.hasActiveTarget()) {
         // Without an active target, only the callout panel in map mode is animated.
         if (this.model == null || this.model.getFlags() != 1 || this.framedPanel == null) {
            return false;
         }

         widget = this.framedPanel;
      } else {
         widget = this.currentText;
      }

      if (widget != null) {
         boolean animating = false;
         long now = System.currentTimeMillis();
         if (this.lastElapsedTime != 0L) {
            // The elapsed time since the last frame is passed on, for example 1040 - 1000 = 40 ms.
            // The result is true only while the widget reports cached bounds.
            widget.onSelect((int)(now - this.lastElapsedTime));
            if (widget.takeCachedBounds() == null) {
               animating = false;
            } else {
               animating = true;
            }
         }

         this.lastElapsedTime = now;
         return animating;
      }

      return false;
   }

   public final boolean handleKeyPress(KeyPress key) {
      // debugState records how far the key got through this method: 100 on entry, 101 to 105 on
      // the target path, 106 in map mode and 107 on the fallback.
      Controller.debugState = 100;
      if (!this.hasActiveTarget()) {
         if (this.model != null && this.model.getFlags() == 1) {
            Controller.debugState = 106;
            if (this.framedPanel != null && this.framedPanel.handleEvent(key) != -1) {
               return true;
            }
         }
      } else {
         Controller.debugState = 101;
         int result = this.currentText.handleEvent(key);
         // -2 means the target consumed the key. Left and right keys on a tab panel also log the
         // tab index and the selected index.
         if (result == -2) {
            Controller.debugState = 102;
            if (this.currentText instanceof TabbedPanel && (key.keyCode == 4 || key.keyCode == 3)) {
               Controller.debugState = 103;
               int tabIndex = ((TabbedPanel)this.currentText).selectedIndex;
               EventLogger.appendEvent((short)5, new StringBuffer().append("t").append(tabIndex).toString(),
                     String.valueOf(this.model.getCount()));
               return true;
            }

            return true;
         }

         // -3 asks for the target's link to be opened.
         if (result == -3) {
            Controller.debugState = 104;
            this.openUrlFromTarget();
            return true;
         }

         // An unconsumed key code 8 leaves the target and returns to map mode.
         if (key.keyCode == 8) {
            Controller.debugState = 105;
            this.reloadView();
            return true;
         }
      }

      // With soft keys, key 6 acts as the centre key when the primary status is a centre action.
      if (LocationReporter.hasSoftKeys() && key.keyCode == 6
            && (StyleTable.CENTER_ACTION.equals(this.getStatusA()) || StyleTable.CENTER_ALT_ACTION.equals(this.getStatusA()))) {
         return this.handleAction(new KeyPress(35, 35, 13, false));
      }

      Controller.debugState = 107;
      return this.handleAction(key);
   }

   public final boolean handleTouch(InputEvent event) {
      if (!this.hasNoActiveTarget() && this.currentText != null) {
         // With a target: option -3 opens its link and -2 consumes the touch. Any other result,
         // when sign-in is required, goes to the overlay button and to swipes, where forward
         // becomes key 4 and back becomes key 3.
         switch(this.currentText.findOptionAt(event)) {
         case -3:
            this.openUrlFromTarget();
            return true;
         case -2:
            break;
         default:
            if (LocationReporter.requiresSignIn()) {
               switch(this.overlayButton.findOptionAt(event)) {
               case 3:
                  this.controller.dispatchKey(new KeyPress(35, 35, 13, false));
                  return true;
               default:
                  if (!event.isSwipeForward()) {
                     if (event.isSwipeBack()) {
                        this.controller.dispatchKey(KeyPress.ofKeyCode(3));
                        return true;
                     }
                     break;
                  }

                  this.controller.dispatchKey(KeyPress.ofKeyCode(4));
                  return true;
               }
            }

            return false;
         }

         return true;
      }

      if (event.isTap() || event.isPress()) {
         // A tap inside the callout panel in map mode confirms the selection. The point is tested
         // in the panel's own coordinates.
         if (this.framedPanel != null && this.model.getFlags() == 1 && event.isTap()
               && this.framedPanel.containsPoint(event.x - this.computeLeftX(), event.y - this.framedPanel.yPos)) {
            return this.confirmSelection();
         }

         // The touch is turned into a map coordinate by offsetting the centre by its pixel
         // distance from the screen middle. With width 240 and height 320, a tap at (150, 100)
         // gives (30, -60).
         int index = this.findItemAt(this.appState.getCenter()
               .offset(event.x - this.uiHelper.width / 2, event.y - this.uiHelper.selectedIndex / 2,
               this.appState.getProjection()));
         if (index >= 0) {
            boolean confirm;
            // A tap with sign-in required also confirms the selection and opens the details. A
            // press only selects.
            if (LocationReporter.requiresSignIn() && event.isTap()) {
               confirm = true;
            } else {
               confirm = false;
            }

            return this.selectIndex(index, confirm);
         }
      }

      // Touches that hit neither target, panel nor item go to the on-screen buttons.
      return this.handleKey(event);
   }

}
