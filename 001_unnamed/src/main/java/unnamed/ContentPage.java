/*
 * Abstract base for list pages backed by an MruStore of waypoints. A subclass's load() builds root
 * and scrollPane. fillRows then adds a heading, chosen by whether the store is empty, and one row
 * per entry. It records rowOffset so getRowIndex can turn the attached row back into a store
 * position for getRecord. onShow creates the text field, onHide drops root, field and pane until
 * the next load, and onAction forwards commands to the subclass's onNotify.
 */
package unnamed;

public abstract class ContentPage extends UiComponent implements Callback {
  
	private static final String searchLabel = LocationReporter.getStringById(441);

	/**
	 * Null until the store-name constructor or setRecordData runs; every record method reads it
	 * directly.
	 */
	private MruStore store;

	private String typeLabel;

	private String title;

	private LocationReporter locationReporter;

	/**
	 * Child count of the pane just before fillRows adds its heading, so the heading sits at this
	 * index and the first entry one past it.
	 */
	public int rowOffset;

	public String text;

	public String emptyText;

	public FontRenderer font;

	public TextField textField;

	public ScrollPane scrollPane;

	public BorderedWidget root;

	public abstract void load();

	/**
	 * Matches by row text. typeLabel must already be set by a constructor or setFields, or equals
	 * throws NullPointerException.
	 */
	public final boolean isTypeOf(ScrollPane pane) {
		String type = this.typeLabel;
		String selected = ItemListScreen.getSelectedText(pane);
		return type.equals(selected);
	}

	public static boolean isDefaultType(ScrollPane pane) {
		return searchLabel.equals(ItemListScreen.getSelectedText(pane));
	}

	public final Widget createSearchFilter(ScrollPane pane) {
		WrappedTextWidget filter = this.openCursor(pane, searchLabel, false);
		filter.setTriggerChar('*', true);
		return filter;
	}

	public final Widget createTypeFilter(ScrollPane pane) {
		return this.openCursor(pane, this.typeLabel, false);
	}

	public void render(GraphicsContext g) {
		this.root.render(g, 0, 0);
	}

	public MruStore getRecordStore() {
		return this.store;
	}

	/**
	 * Leaves labels and store unset, so callers must follow with setFields and setRecordData
	 * before listing rows.
	 */
	public ContentPage(ScreenManager screenManager, GameCanvas canvas, ActionBar actionBar, boolean unused) {
		this(screenManager, canvas, actionBar);
	}

	public ContentPage(ScreenManager screenManager, GameCanvas canvas, String typeLabel, String title, String emptyText, String text, String storeName, ActionBar actionBar) {
		this(screenManager, canvas, typeLabel, title, emptyText, text, actionBar);
		this.store = MruStore.getOrCreate(storeName);
	}

	public final WrappedTextWidget openCursor(ScrollPane pane, String label, boolean showIcon) {
		return this.openCursorWithMode(pane, label, showIcon, LinkLabel.getLinkIndent(this.font));
	}

	/**
	 * Example: two rows before fillRows give rowOffset 2, the heading at 2 and the first entry at
	 * 3, so 3 - 2 - 1 = 0; the heading or anything above it maps to -1.
	 */
	public final int getRowIndex(ScrollPane pane) {
		int index = pane.indexOf(pane.getAttached()) - this.rowOffset - 1;
		return index < 0?-1:index;
	}

	public final WrappedTextWidget openCursorWithMode(ScrollPane pane, String label, boolean showIcon, int indent) {
		return ItemListScreen.addTextInput(pane, label, showIcon, indent, this.helper.iconLayers);
	}

	public Waypoint getRecord(int position) {
		MruStore store = this.store;
		return store.getEntryObject(store.toIndex(position));
	}

	public boolean update(boolean flag) {
		return this.updateModel(this.root);
	}

	public abstract void onNotify(Mode mode, Object source);

	public void onShow() {
		TextField field = this.locationReporter.createListDisplayable(this, this.title, ConfigKeys.okCommand, ConfigKeys.backCommand);
		this.textField = field;
		this.textField.setMaxLength(200);
	}

	public void onHide() {
		this.root = null;
		this.textField = null;
		this.scrollPane = null;
	}

	public static int getItemWidth(ScrollPane pane) {
		return pane.getItemWidth();
	}

	public void setRecordData(String storeName) {
		this.store = MruStore.getOrCreate(storeName);
	}

	/**
	 * The selection is kept as a child index, not a widget, because load builds a new pane; the
	 * index is looked up again in the new one.
	 */
	public void onRefresh() {
		if(this.active){
		  int selectedIndex = -1;
		  if (this.scrollPane != null) {
		    selectedIndex = this.scrollPane.indexOf(this.scrollPane.getSelected());
		  }

		  this.load();
		  // restore the selection that was active before reloading
		  if (selectedIndex != -1) {
		    this.scrollPane.selectAndReveal(this.scrollPane.getChild(selectedIndex));
		  }
		}
	}

	/**
	 * Reports isQuery of the entry at that list position; fillRows passes the result as the row's
	 * showIcon flag.
	 */
	public boolean isRecordEmpty(int position) {
		MruStore store = this.store;
		return store.getEntryObject(store.toIndex(position)).isQuery();
	}

	/**
	 * Returns the last row added, or null when the store has no entries and only the emptyText
	 * heading is shown.
	 */
	public final Widget fillRows(ScrollPane pane) {
		this.rowOffset = pane.getChildCount();
		MruStore store = this.getRecordStore();
		String[] entries = store.toStringArray();
		String heading;
		if(store.size() == 0) {
		  heading = this.emptyText;
		}else{
		  heading = this.text;
		}

		ItemListScreen.createBoldLabel(pane, heading);
		WrappedTextWidget row = null;

		for(int i = 0; i < entries.length; ++i) {
		  row = this.openCursor(pane, entries[i], this.isRecordEmpty(i));
		}

		return row;
	}

	/**
	 * A waypoint failing DirectionsWizard.isValidPlace is refused with false, and the store is
	 * left untouched.
	 */
	public boolean addRecord(Waypoint waypoint) {
		return DirectionsWizard.isValidPlace(waypoint)?this.store.add(waypoint):false;
	}

	public void removeRecord(Waypoint waypoint) {
		this.store.remove(waypoint);
	}

	public final void refresh() {
		this.load();
	}

	public static boolean isValid(Waypoint waypoint) {
		return waypoint.isQuery();
	}

	/**
	 * Calls show() only after all four labels are assigned, so anything show triggers sees the new
	 * values.
	 */
	public final void setFields(String typeLabel, String title, String emptyText, String text) {
		this.typeLabel = typeLabel;
		this.title = title;
		this.emptyText = emptyText;
		this.text = text;
		this.show();
	}

	public ContentPage(ScreenManager screenManager, GameCanvas canvas, ActionBar actionBar) {
		super(screenManager, canvas);
		LocationReporter reporter = LocationReporter.getInstance();
		this.font = ColorFactory.createBodyStyle(true);
		this.locationReporter = reporter.getSecondary();
	}

	public ContentPage(ScreenManager screenManager, GameCanvas canvas, String typeLabel, String title, String emptyText, String text, ActionBar actionBar) {
		super(screenManager, canvas);
		this.typeLabel = typeLabel;
		this.title = title;
		this.emptyText = emptyText;
		this.text = text;
		LocationReporter reporter = LocationReporter.getInstance();
		this.font = ColorFactory.createBodyStyle(true);
		this.locationReporter = reporter.getSecondary();
	}

	public void onAction(Mode mode, Object source) {
		onNotify(mode, source);
	}
}
