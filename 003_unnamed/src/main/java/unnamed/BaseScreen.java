/*
 * Shared base for list-style screens that show an optional recent-items section, backed by a
 * RecentList, plus cursor rows added to a ScrollPane through FormScreen. Subclasses build content,
 * scrollPane and their rows inside onRefresh, which refreshAll and relayout call. relayout then
 * restores the previously active row by its index. openItems records baseIndex before adding its
 * heading, and getPreviousIndex and getItemAt use that offset to turn a selected row back into a
 * list entry. onShow creates the text dialog from dialogTitle, and onHide drops every widget
 * reference.
 */
package unnamed;

public abstract class BaseScreen extends Screen implements TagListener {
	/**
	 * Compared against the selected row's name by matchesPrimary, and used as the label for
	 * openPrimaryCursor.
	 */
	private String primaryKey;
	
	private String dialogTitle;
	
	private LocationReporter reporter;
	
	public String listHeading;
	
	private RecentList recentList;
	
	public CanvasFont font;
	
	public int baseIndex;
	
	public String emptyHeading;
	
	public TextField textField;

	public ScrollPane scrollPane;
	
	public OutlinedText content;
		
	/**
	 * Locale string loaded once in the static block; it labels the marker row and is what
	 * matchesMarker compares against.
	 */
	private static final String markerKey;
	
	public abstract void onRefresh();
	
	public static boolean isValidItem(Waypoint waypoint) {
		return waypoint.isQuerySource();
	}
	
	public final void refreshAll() {
		onRefresh();
	}
	
	public static int getCursorSize(ScrollPane scrollPane) {
		return scrollPane.getContentWidth();
	}
	
	public final boolean matchesPrimary(ScrollPane scrollPane) {
		return primaryKey.equals(FormScreen.getSelectedName(scrollPane));
	}
	
	public static boolean matchesMarker(ScrollPane scrollPane) {
		return BaseScreen.markerKey.equals(FormScreen.getSelectedName(scrollPane));
	}
	
	public final MultiLineLabel openCursor(ScrollPane scrollPane, String name, boolean enabled) {
		// Reserves a status width measured from this screen's font, then adds the row using the
		// shared glyph font.
		int statusWidth = TruncatedLabel.measureHint(font);
		return openCursorAt(scrollPane, name, enabled, statusWidth);
	}
	
	public final MultiLineLabel openCursorAt(ScrollPane scrollPane, String name, boolean enabled, int statusWidth) {
		return FormScreen.addButton(scrollPane, name, enabled, statusWidth, uiHelper.glyphFont);
	}
	
	public final Widget openPrimaryCursor(ScrollPane scrollPane) {
		return openCursor(scrollPane, primaryKey, false);
	}
	
	/**
	 * Call before building rows: openPrimaryCursor, openItems and onShow read these fields.
	 */
	public final void setKeys(String primaryKey, String dialogTitle, String emptyHeading, String listHeading) {
		this.primaryKey = primaryKey;
		this.dialogTitle = dialogTitle;
		this.emptyHeading = emptyHeading;
		this.listHeading = listHeading;
		
		show();
	}
	
	public final Widget createMarkerCursor(ScrollPane scrollPane) {
		MultiLineLabel cursor = openCursor(scrollPane, BaseScreen.markerKey, false);
		
		// Binds the '*' key to the marker row.
		cursor.setHotkey('*', true);
		
		return cursor;
	}
	
	public void paint(GraphicsCanvas g) {
		content.paintAt(g, 0, 0);
	}
	
	public BaseScreen(StateController stateController, MainCanvas mainCanvas, ItemListMenu menu, boolean unused)
	{
		// The boolean is ignored; this delegates to the three-argument constructor.
		this(stateController, mainCanvas, menu);
	}
	
	/**
	 * Leaves the labels and recentList unset, so callers must supply them through setKeys and
	 * setItemKey before openItems or onShow run.
	 */
	public BaseScreen(StateController stateController, MainCanvas mainCanvas, ItemListMenu menu) {
		super(stateController, mainCanvas);
				
		LocationReporter reporter = LocationReporter.getInstance();
		
		font = StyleFactory.blackStyle(true);
		this.reporter = reporter.getChild();
	}

	public BaseScreen(StateController stateController, MainCanvas mainCanvas, String primaryKey, String dialogTitle, String emptyHeading, String listHeading, String key, ItemListMenu menu) {
		// Same as the seven-argument form, then binds the recent list stored under key.
		this(stateController, mainCanvas, primaryKey, dialogTitle, emptyHeading, listHeading, menu);
		
		recentList = RecentList.getOrCreate(key);
	}
	
	public BaseScreen(StateController stateController, MainCanvas mainCanvas, String primaryKey, String dialogTitle, String emptyHeadingKey, String listHeadingKey, ItemListMenu menu) {
		super(stateController, mainCanvas);
		
		this.primaryKey = primaryKey;
		this.dialogTitle = dialogTitle;
		this.emptyHeading = emptyHeadingKey;
		this.listHeading = listHeadingKey;
		
		LocationReporter reporter = LocationReporter.getInstance();
		
		font = StyleFactory.blackStyle(true);
		this.reporter = reporter.getChild();
	}
	
	public RecentList getItemList() {
		return recentList;
	}
	
	public final Widget openItems(ScrollPane scrollPane) {
		// baseIndex is the child count before the heading, so the heading sits at baseIndex and
		// list row i at baseIndex + 1 + i. The method returns the last row added, or null when the
		// list is empty.
		baseIndex = scrollPane.getChildCount();
		
		RecentList entries = getItemList();
		String[] header = entries.toStringArray();
		
		String heading;
		// An empty list still gets a heading, using emptyHeading instead of listHeading.
		if (entries.size() == 0) {
			heading = emptyHeading;
		} else {
			heading = listHeading;
		}

		FormScreen.addHeading(scrollPane, heading);
		
		String name;
		MultiLineLabel widget = null;
		for (int i = 0; i < header.length; i++) {
			name = header[i];
			widget = openCursor(scrollPane, name, isItemEnabled(i));
		}
		
		return widget;
	}
	
	public Waypoint getItemAt(int index) {
		// Row positions count from the end of the stored list, which is the same mapping
		// isItemEnabled uses for the enabled flag.
		int index2 = recentList.indexFromEnd(index);
		return recentList.getEntry(index2);
	}
	
	public final int getPreviousIndex(ScrollPane scrollPane) {
		// Example: with baseIndex 3 and the selected row at child 5, the result is 5 - 3 - 1 = 1,
		// the second list row. A selection at or above the heading gives a negative value, and the
		// method returns -1.
		int previousIndex = scrollPane.indexOfChild(scrollPane.asTopLevel()) - baseIndex - 1;
		
		if (previousIndex < 0) {
			return -1;
		}
		return previousIndex;
	}
	
	public boolean tick(boolean tick) {	
		return recordElapsed(content);
	}
	
	public boolean isItemEnabled(int index) {
		int index2 = recentList.indexFromEnd(index);
		return recentList.getEntry(index2).isQuerySource();
	}
	
	public void setItemKey(String key) {
		recentList = RecentList.getOrCreate(key);
	}
	
	public void addItem(Waypoint waypoint) {
		recentList.removeEntry(waypoint);
	}
	
	public boolean removeItem(Waypoint entry) {
		// Only waypoints that pass isValidItem reach the list; any other waypoint returns false
		// and leaves the list unchanged.
		if (isValidItem(entry)) {
			return recentList.addEntry(entry);
		}
		return false;
	}
	
	public void onHide() {
		// Drops the widget references so the next onRefresh builds new ones.
		textField = null;
		scrollPane = null;
		content = null;
	}
	
	public void onShow() {
		// Registers this screen as the listener for the text-input and style tags. Input is capped
		// at 200 characters.
		textField = reporter.createDialog(this, dialogTitle, StyleTable.textInputTag, StyleTable.styleTag);
		textField.setMaxLength(200);
	}
	
	public void relayout() {
		// Does nothing while the screen is inactive.
		if (active) {
			int selected = -1;
			
			if (scrollPane != null) {
				// The active row's index is captured before refreshAll, which may replace
				// scrollPane, and is then reapplied to the rebuilt pane.
				selected = scrollPane.indexOfChild(scrollPane.getActiveChild());
			}
			
			refreshAll();
			
			if (selected != -1) {
				Widget child = scrollPane.getChild(selected);
				scrollPane.tryScrollToChild(child);
			}
		}
	}
	
	static {
		markerKey = LocationReporter.getLocaleString(441);	
	}
}
