/*
 * Runs a menu over the map centre that lists place actions and an address line. onShow starts two
 * lookups for the centre: a ServerEntry that tells whether the place has a name, and a VectorPath
 * submitted to MapTileManager that supplies the address. As onRead and onUpdate report back,
 * notifyStateChanged rebuilds the list only once both lookups have finished, and it shares one
 * lock with render so a rebuild never overlaps a draw. update closes the menu when the map centre
 * moves, and handleEvent turns the selected row into chosenOption and a logged event.
 */
package unnamed;

public final class SelectionScreen extends ContentScreen implements Renderable {

	/**
	 * The labels are looked up from the string table once, when the class loads.
	 */
	public static final String OPTION_1 = LocationReporter.getStringById(64);
	public static final String OPTION_2 = LocationReporter.getStringById(63);
	public static final String OPTION_3 = LocationReporter.getStringById(420);
	public static final String OPTION_4 = LocationReporter.getStringById(431);
	public static final String OPTION_5 = LocationReporter.getStringById(554);
	public static final String OPTION_6 = LocationReporter.getStringById(294);
	public static final String OPTION_7 = LocationReporter.getStringById(503);
	public static final String OPTION_8 = LocationReporter.getStringById(31);
	public static final String OPTION_9 = LocationReporter.getStringById(507);
	public static final String OPTION_10 = LocationReporter.getStringById(179);
	
	/**
	 * Despite the name, this holds the widest label added by addEntry plus 8; buildContent resets
	 * it on each rebuild.
	 */
	private int extraHeight;

	/** Text of the option chosen last. */
	private String selectedLabel;
	
	public final Mode getCursor() {
		return ConfigKeys.DEFAULT_MODE;
	}	
	
	private final Object lock = new Object();
	
	private final MapTileManager mapTileManager;
	
	private boolean loading;
	
	private Coordinate lastCenter;
	
	private String address;
	
 	private VectorPath vectorPath;
	
	private ServerEntry entry;

	private boolean hasName;

	/**
	 * Set after a rebuild so that update reports a redraw, and cleared by render and onShow.
	 */
	private boolean dirty;
	
	private boolean resolving;

	/** The rows of the options that act, as last built. */
	private Widget option1, option2, option3, option4, option7, option10;
	
	/**
	 * Example: if the vector path finishes first, resolving is cleared but loading is still true,
	 * so nothing happens; when onRead then clears loading, exactly one rebuild runs.
	 */
	private void notifyStateChanged() {
		synchronized (this.lock) {
			if (!this.loading && !this.resolving) {
				this.buildContent();
				this.dirty = true;
			}
		}
	}	
	
	/**
	 * The red X marks the screen centre (half width, half height via >> 1) under the menu content.
	 */
	public final void render(GraphicsContext ctx) {
		synchronized (this.lock) {
			this.dirty = false;
			this.helper.drawRedX(ctx, this.helper.width >> 1, this.helper.height >> 1);
			super.render(ctx);
		}
	}
	
	/**
	 * Reset to 0 in onShow; handleEvent sets 1 to 6 according to which row was picked.
	 */
	public int chosenOption;

	/**
	 * Records the centre that update compares against, sets loading and resolving, then creates
	 * the entry and the path for that centre; the path keeps a back-reference to this screen
	 * before it is submitted.
	 */
	public final void onShow() {
		EventLogger.recordEvent((short) 16, "c", EventLogger.joinPipeDelimited(new String[] {"a=o", "i="}));
		this.chosenOption = 0;
		this.lastCenter = this.mapTileManager.getCenter();
		this.dirty = false;
		this.address = null;
		this.hasName = false;
		this.vectorPath = null;
		this.entry = null;
		MapTileManager tileManager = MapTileManager.getInstance();
		this.entry = null;
		this.vectorPath = null;
		this.resolving = false;
		this.loading = false;
		this.loading = true;
		Coordinate coordinate = this.mapTileManager.getCenter();
		this.entry = new ServerEntry(this, coordinate);
		this.resolving = true;
		coordinate = this.mapTileManager.getCenter();
		int spanX = mapTileManager.getSpanX();
		int spanY = mapTileManager.getSpanY();
		int level = this.mapTileManager.getLevel().level;
		this.vectorPath = new VectorPath(coordinate, spanX, spanY, level);
		this.vectorPath.selectionScreen = this;

		if (this.entry != null) {
			this.entry.enabled = false;
		}
		if (this.entry != null) {
			this.entry.flush();
		}
		if (this.vectorPath != null) {
			tileManager.submit(this.vectorPath);
		}
		super.onShow();
		
	}
	
	public SelectionScreen(ScreenManager navController, MapTileManager mapTileManager) {
		super(navController);
		this.mapTileManager = mapTileManager;
	}
		
	/**
	 * Keys with target code 8 are skipped, and a hit code other than -3 returns 4 without a
	 * selection. For option10, chosenOption becomes 6 but item stays -1, so no event is logged.
	 */
	public final int handleEvent(KeyPress keyPress) { 
		if (keyPress.targetCode != 8) {
			if (this.scrollPane.findKeyHit(keyPress) != -3) {
				return 4;
			}
			Widget chosen = this.scrollPane.getAttached();
			String value = ((WrappedTextWidget) chosen).getText();
			this.selectedLabel = value;
			byte item = -1;
			// The options are told apart by widget: without the string table their labels are alike.
			if (chosen == this.option1) {
				chosenOption = 2;
				item = 30;
			} else if (chosen == this.option2) {
				chosenOption = 1;
				item = 31;
			} else if (chosen == this.option3) {
				chosenOption = 3;
				item = 33;
			} else if (chosen == this.option7) {
				item = 32;
				chosenOption = 5;
			} else if (chosen == this.option10) {
				chosenOption = 6;
			} else if (chosen == this.option4) {
				chosenOption = 4;
				item = 41;
			}
			
			if (item != -1) {
				EventLogger.recordEvent((short) 16, "c", EventLogger.joinPipeDelimited(new String[] {
					"a=s",
					new StringBuffer("i=").append(item).toString()
				}));				
			}
		}
		return 1;
	}

	/**
	 * The selected index is taken before the page and pane are replaced, and is reapplied to the
	 * child at the same position at the end.
	 */
	public final void buildContent() {
		int selectedIndex = this.scrollPane != null ? this.scrollPane.indexOf(this.scrollPane.getSelected()) : -1;
		this.extraHeight = 0;
		// The page is 80% of the screen width, e.g. 240 gives 192, and its height is half of the
		// screen height minus icon spacing, less the margin and 4.
		int width = this.helper.width * 80 / 100;
		int top = UIHelper.outerMargin;
		int height = (this.helper.height - UIHelper.getIconSpacing() >> 1) - UIHelper.outerMargin - 4;
		this.page = new ChoiceGroup(0, top, width, height, false);
		this.scrollPane = UIHelper.createStyledPanel(this.page);
		this.page.add(this.scrollPane);
		
		// While resolving, the label shows OPTION_6; afterwards it shows the address if one was
		// found and OPTION_5 otherwise.
		String label;
		if (!this.resolving) {
			if (this.address != null) {
				label = this.address;
			} else {
				label = OPTION_5;
			}
		} else {
			label = OPTION_6;
		}
		TextLabel addressLabel = new TextLabel(this.bodyFont, label);
		int addressWidth = ItemListScreen.getWidth(this.scrollPane);
		addressLabel.setWidth(addressWidth);
		ItemListScreen.addComponent(this.scrollPane, addressLabel);
		
		if (AuthManager.isSignedIn()) {
			option1 = addEntry(OPTION_1, true);
			option2 = addEntry(OPTION_2, true);
		}
		// While loading, a disabled OPTION_8 row appears; afterwards an enabled OPTION_7 row
		// appears if the entry has a name, and a disabled OPTION_9 row if not.
		if (!this.loading) {
			if (!this.hasName) {
				addEntry(OPTION_9, false);
			} else {
				option7 = addEntry(OPTION_7, true);
			}
		} else {
			addEntry(OPTION_8, false);
		}
		if (NavigationController.hasAcceptedTerms()) {
			option10 = addEntry(OPTION_10, true);
		}
		option3 = addEntry(OPTION_3, true);
		option4 = addEntry(OPTION_4, true);
		this.scrollPane.updateContentHeight();
		int maxWidth = this.scrollPane.width - 8 - this.scrollPane.scrollbarWidth - extraHeight;
		if (maxWidth > 0) {
			this.scrollPane.setWidth(this.page.getContentWidth());			
		}
		
		// Subtraction and addition bind tighter than >>, so this is (width + spacing) / 2; for
		// example, 240 and 10 give 125.
		int x = this.helper.width + UIHelper.getTextSpacing() >> 1;
		int y = this.helper.height - UIHelper.getIconSpacing() >> 1;
		this.page.setX(this.helper.width - this.page.width >> 1);
		this.page.setHighlight(x, y);
		if (selectedIndex >= 0) {
			Widget child = this.scrollPane.getChild(selectedIndex);
			child.tryRemove();
			this.scrollPane.selectAndReveal(child);
		} else {
			this.page.fitToChild();
		}
	}
	
	/**
	 * The address comes from the first child of the path, if it has any; resolving is cleared
	 * whenever the path is loaded, even with no children.
	 */
	public final void onUpdate() {
		if (this.active) {
			if (this.vectorPath != null && this.vectorPath.loaded) {
				this.resolving = false;
				if (this.vectorPath.getChildCount() > 0) {
					this.address = this.vectorPath.getChild(0).getDisplayAddress();
				}
				notifyStateChanged();
			}
		}
	}
		
	/**
	 * The identity check ignores entries left over from an earlier onShow, because onShow replaces
	 * this.entry.
	 */
	public final void onRead(ServerEntry serverEntry) {
		if (this.active) {
			if (serverEntry == this.entry) {
				this.loading = false;
				this.hasName = serverEntry.hasName();
				this.notifyStateChanged();
			}
		}
	}
	
	/**
	 * Hides the menu if the map centre has moved since onShow; otherwise a redraw is needed when
	 * the superclass asks for one or a rebuild has marked the screen dirty.
	 */
	public final boolean update(boolean force) {
		if (!this.mapTileManager.getCenter().equals(this.lastCenter)) {
			this.hide();
		} else {
			if (super.update(force) || this.dirty) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Action code 4 is passed for every row; extraHeight tracks the widest label plus 8.
	 */
	private WrappedTextWidget addEntry(String label, boolean enabled) {
		WrappedTextWidget widget = this.addTextButton(label, 4);
		widget.enabled = enabled;
		this.extraHeight = Math.max(this.extraHeight, this.bodyFont.getStringWidth(label) + 8);
		return widget;
	}	
	
	/**
	 * The close event is logged after the superclass has hidden the screen.
	 */
	public final void onHide() {
		super.onHide();
		EventLogger.recordEvent((short) 16, "c", EventLogger.joinPipeDelimited(new String[] {"a=c", "i="}));
	}
}
