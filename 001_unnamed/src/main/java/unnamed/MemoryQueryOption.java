/*
 * Shows a query screen with a text field above a scrollable list backed by an MruStringStore
 * chosen by storage key, and turns key, pointer and command input into an integer state that the
 * caller polls. Keys go through findKeyHit and pointer events go through the root layout; both end
 * in handleAction. Commands arrive through onNotify and handleEvent(Mode, Object). Picking or
 * confirming a value stores it, records it as lastValue and sets state to 1, which isLocked
 * reports; onShow refreshes the list and resets state to 3. While the locked field is true, keys
 * are not processed.
 */
package unnamed;

/** Query screen that remembers recently entered values. */
public final class MemoryQueryOption extends ContentPage implements Callback {
  public static final String label = LocationReporter.getStringById(430);
  public static final String boldLabel = LocationReporter.getStringById(425);

  /**
   * Entries for this screen's storage key, obtained through MruStringStore.getOrCreateStore.
   */
  private MruStringStore store;
  private String lastValue;
  private boolean locked;
  public int state;
  public String tag;

  static {
    int [] levels = { 1, 2, 5, 10, 20, 50, 100, 1000 };
  }

  public final int getValueLimit() {
    return -1;
  }

  public final boolean isRecordEmpty(int s) {
    return true;
  }

  /**
   * Adds the value through addString and returns that call's result.
   */
  public final boolean storageContains(String value) {
    return store.addString(value);
  }

  /**
   * Removes the value from the store through removeString.
   */
  public final void saveValue(String value) {
    store.removeString(value);
  }

  public final void handleEvent(Mode intent, Object arg) {
    if (intent.equals(ConfigKeys.okCommand)) {
      String selectedText = textField.getText().trim();
      // A non-empty entry is stored, and if the highlighted list entry differs from it, that entry
      // is removed from the store.
      if (selectedText.length() != 0) {
        storageContains(selectedText);
        String filter = ItemListScreen.getSelectedText(scrollPane);
        if (!selectedText.equals(filter)) {
          saveValue(filter);
        }
        lastValue = selectedText;
        state = 1;
      } else {
        // An empty entry removes the highlighted list entry unless isTypeOf(scrollPane) holds; the
        // list is then refreshed either way.
        if (!isTypeOf(scrollPane)) {
          saveValue(ItemListScreen.getSelectedText(scrollPane));
        }
        refresh();
      }
    } else if (intent.equals(ConfigKeys.backCommand)) {
      // Back only releases the key lock set by handleAction.
      locked = false;
    }
  }

  /**
   * Returns the current state, which changes only when -3 picks an entry; any other action code
   * leaves it as it was.
   */
  private int handleAction(int action) {
    // -4 copies the selected entry into the field for editing; -3 picks it
    switch (action) {
      case -4:
        textField.setText(ItemListScreen.getSelectedText(scrollPane));
        // Sets locked, so handleEvent(KeyPress) answers 3 until load or the back command clears
        // it.
        locked = true;
        textField.clear();
        EventLogger.recordEvent((short) 17, "e", ItemListScreen.getSelectedText(scrollPane));
        break;
      case -3:
        // When isTypeOf(scrollPane) holds, -3 picks nothing: it locks keys and clears the field
        // instead, leaving state unchanged.
        if (!isTypeOf(scrollPane)) {
          lastValue = ItemListScreen.getSelectedText(scrollPane);
          storageContains(lastValue);
          state = 1;
          EventLogger.recordEvent((short) 17, "s", lastValue);
          break;
        }
        locked = true;
        textField.clear();
        break;
    }
    return this.state;
  }

  public final void load() {
    this.root = this.helper.createLayout(false, true);
    // The layout's first element is cast to ScrollPane, so any other element type fails here with
    // ClassCastException.
    this.scrollPane = (ScrollPane) this.root.getFirstElement();
    String title = label;
    // The title row is added only when the label text is non-empty.
    if (title != null && title.length() > 0) {
      FontRenderer font = ColorFactory.createTitleStyle();
      ItemListScreen.addLabel(this.scrollPane, title, font);
    }
    ItemListScreen.createBoldLabel(this.scrollPane, boldLabel);
    Widget focus = createTypeFilter(this.scrollPane);
    // Rows are filled before the content height is recomputed and before the filter widget is
    // selected and scrolled into view.
    fillRows(this.scrollPane);
    this.locked = false;
    this.scrollPane.updateContentHeight();
    this.scrollPane.selectAndReveal(focus);
  }

  public final int handleEvent(KeyPress key) {
    if (!locked) {
      // Key code 8 returns 2 without touching the list; any other key becomes an action through
      // findKeyHit.
      return key.targetCode == 8 ? 2 : handleAction(scrollPane.findKeyHit(key));
    } else {
      return 3;
    }
  }

  public final int pollEvent(PointerEvent input) {
    int action = root.handleMouse(input);
    return handleAction(action);
  }

  public MemoryQueryOption(ScreenManager controller, GameCanvas canvas, String title, String boldTitle,
                           String fieldName, String fieldValue,
                           String storageKey, ActionBar actionBar) {
    this(controller, canvas, title, boldTitle, fieldName, fieldValue, storageKey, actionBar, false);
    // This constructor starts in state 3 with tag "o"; the nine-argument one leaves both fields at
    // their defaults.
    this.state = 3;
    this.tag = "o";
  }

  public MemoryQueryOption(ScreenManager controller, GameCanvas canvas, String title, String boldTitle,
                           String fieldName, String fieldValue,
                           String storageKey, ActionBar actionBar,
                           boolean ignored) {
    super(controller, canvas, title, boldTitle, fieldName, fieldValue, actionBar);
    // Screens built with the same storage key share one store.
    this.store = MruStringStore.getOrCreateStore(storageKey);
  }

  public MemoryQueryOption(ScreenManager controller, GameCanvas canvas, ActionBar actionBar) {
    // The texts come from the string table by id, and entries are kept under the key queryMemory.
    this(controller, canvas, LocationReporter.getStringById(95), LocationReporter
        .getStringById(426) + LocationReporter.getStringById(425), LocationReporter
        .getStringById(388), LocationReporter.getStringById(387),
         "queryMemory", actionBar);
    this.lastValue = "";
    this.locked = false;
  }

  public final Mode getHoverCursor() {
    // Returns the offline cursor only when LocationReporter.isAllowed is false.
    return !LocationReporter.isAllowed() ? ConfigKeys.offlineMode : null;
  }

  public final boolean isSucceeded() {
    return this.state == 2;
  }

  public final boolean isLocked() {
    // State 9 also counts as locked, along with the pick state 1 and the success state 2.
    return this.state == 1 || this.state == 2 || this.state == 9;
  }

  public final void onHide() {
    super.onHide();
  }

  public final void onShow() {
    super.onShow();
    refresh();
    // State goes back to 3 after every show, so isLocked is false until a new value is picked.
    this.state = 3;
  }

  public final Mode getCursor() {
    return ConfigKeys.cancelMode;
  }

  public final MruStore getRecordStore() {
    return this.store;
  }

  public final String getLastValue() {
    return this.lastValue;
  }

  public final void onNotify(Mode mode, Object source) {
    // Command notifications are routed to handleEvent(Mode, Object).
    handleEvent(mode, source);
  }
}
