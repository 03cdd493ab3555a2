package unnamed;

/**
 * Base for list pages. Each shows an MruStore's entries under one heading row, with optional
 * filter rows added through openCursor.
 */
public abstract class ContentPage extends UiComponent implements Callback {
  
	private static final String searchLabel = LocationReporter.getStringById(441);

	private MruStore store;

	private String typeLabel;

	private String title;

	private LocationReporter locationReporter;

	public int rowOffset;

	public String text;

	public String emptyText;

	public FontRenderer font;

	public TextField textField;

	public ScrollPane scrollPane;

	public BorderedWidget root;

	public abstract void load();

	public final boolean isTypeOf(ScrollPane var1) {
		String var2 = this.typeLabel;
		String var3 = ItemListScreen.getSelectedText(var1);
		return var2.equals(var3);
	}

	public static boolean isDefaultType(ScrollPane var0) {
		return searchLabel.equals(ItemListScreen.getSelectedText(var0));
	}

	public final Widget createSearchFilter(ScrollPane var1) {
		WrappedTextWidget var2 = this.openCursor(var1, searchLabel, false);
		// The search filter row reacts to '*' as a trigger character.
		var2.setTriggerChar('*', true);
		return var2;
	}

	public final Widget createTypeFilter(ScrollPane var1) {
		return this.openCursor(var1, this.typeLabel, false);
	}

	public void render(GraphicsContext var1) {
		this.root.render(var1, 0, 0);
	}

	public MruStore getRecordStore() {
		return this.store;
	}

	public ContentPage(ScreenManager var1, GameCanvas var2, ActionBar var3, boolean var4) {
		this(var1, var2, var3);
	}

	public ContentPage(ScreenManager var1, GameCanvas var2, String var3, String var4, String var5, String var6, String var7, ActionBar var8) {
		// The labels are set by the delegated constructor first. The store is then chosen by name
		// from the last string.
		this(var1, var2, var3, var4, var5, var6, var8);
		this.store = MruStore.getOrCreate(var7);
	}

	public final WrappedTextWidget openCursor(ScrollPane var1, String var2, boolean var3) {
		return this.openCursorWithMode(var1, var2, var3, LinkLabel.getLinkIndent(this.font));
	}

	public final int getRowIndex(ScrollPane var1) {
		// Records start after rowOffset leading rows plus the heading that fillRows adds. For
		// example, with rowOffset 2, index 3 gives record 0, and any index of 2 or less gives -1.
		int var2 = var1.indexOf(var1.getAttached()) - this.rowOffset - 1;
		return var2 < 0?-1:var2;
	}

	public final WrappedTextWidget openCursorWithMode(ScrollPane var1, String var2, boolean var3, int var4) {
		return ItemListScreen.addTextInput(var1, var2, var3, var4, this.helper.iconLayers);
	}

	public Waypoint getRecord(int var1) {
		MruStore var2 = this.store;
		// The list position is mapped through toIndex before the entry is read.
		return var2.getEntryObject(var2.toIndex(var1));
	}

	public boolean update(boolean var1) {
		return this.updateModel(this.root);
	}

	public abstract void onNotify(Mode var1, Object var2);

	public void onShow() {
		TextField var1 = this.locationReporter.createListDisplayable(this, this.title, ConfigKeys.okCommand, ConfigKeys.backCommand);
		this.textField = var1;
		// Typed input is capped at 200 characters.
		this.textField.setMaxLength(200);
	}

	public void onHide() {
		// The widget references are dropped here, so load must rebuild them before render or
		// onRefresh can use them.
		this.root = null;
		this.textField = null;
		this.scrollPane = null;
	}

	public static int countRows(ScrollPane var0) {
		return var0.getItemWidth();
	}

	public void setRecordData(String var1) {
		this.store = MruStore.getOrCreate(var1);
	}

	public void onRefresh() {
		if(this.active){
		  // The selected index is remembered across load. Load rebuilds the pane, so the selection
		  // is restored by position, not by widget. It stays -1 when there was no pane.
		  int var1 = -1;
		  if (this.scrollPane != null) {
		    var1 = this.scrollPane.indexOf(this.scrollPane.getSelected());
		  }

		  this.load();
		  // restore the selection that was active before reloading
		  if (var1 != -1) {
		    this.scrollPane.selectAndReveal(this.scrollPane.getChild(var1));
		  }
		}
	}

	public boolean isRecordEmpty(int var1) {
		MruStore var2 = this.store;
		return var2.getEntryObject(var2.toIndex(var1)).isQuery();
	}

	public final Widget fillRows(ScrollPane var1) {
		// This is recorded before the heading is added, which is why getRowIndex subtracts one
		// more row.
		this.rowOffset = var1.getChildCount();
		MruStore var2 = this.getRecordStore();
		String[] var3 = var2.toStringArray();
		String var4;
		// An empty store still gets a heading, but it uses emptyText.
		if(var2.size() == 0) {
		  var4 = this.emptyText;
		}else{
		  var4 = this.text;
		}

		ItemListScreen.createBoldLabel(var1, var4);
		WrappedTextWidget var5 = null;

		// Returns the last record row, or null when the store is empty.
		for(int var8 = 0; var8 < var3.length; ++var8) {
		  var5 = this.openCursor(var1, var3[var8], this.isRecordEmpty(var8));
		}

		return var5;
	}

	public boolean addRecord(Waypoint waypoint) {
		// Adds the waypoint to the store only when DirectionsWizard accepts it. Otherwise it
		// returns false.
		return DirectionsWizard.isValidPlace(waypoint)?this.store.add(waypoint):false;
	}

	public void removeRecord(Waypoint waypoint) {
		// Removes the waypoint from the store.
		this.store.remove(waypoint);
	}

	public final void refresh() {
		this.load();
	}

	public static boolean isValid(Waypoint var0) {
		return var0.isQuery();
	}

	public final void setFields(String var1, String var2, String var3, String var4) {
		this.typeLabel = var1;
		this.title = var2;
		this.emptyText = var3;
		this.text = var4;
		// The page is shown right after its labels change.
		this.show();
	}

	public ContentPage(ScreenManager var1, GameCanvas var2, ActionBar var3) {
		super(var1, var2);
		LocationReporter reporter = LocationReporter.getInstance();
		this.font = ColorFactory.createBodyStyle(true);
		// Pages use the shared reporter's secondary, not the shared reporter itself.
		this.locationReporter = reporter.getSecondary();
	}

	public ContentPage(ScreenManager var1, GameCanvas var2, String var3, String var4, String var5, String var6, ActionBar var7) {
		super(var1, var2);
		this.typeLabel = var3;
		this.title = var4;
		this.emptyText = var5;
		this.text = var6;
		LocationReporter reporter = LocationReporter.getInstance();
		this.font = ColorFactory.createBodyStyle(true);
		this.locationReporter = reporter.getSecondary();
	}

	public void onAction(Mode mode, Object source) {
		onNotify(mode, source);
	}
}
