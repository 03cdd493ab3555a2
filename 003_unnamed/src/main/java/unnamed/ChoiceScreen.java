/*
 * Lets the user pick a Waypoint and hands it, together with the map state's timestamp, to a result
 * listener. start sets the labels, the history key and a flag mask, then builds a list. Flag bits
 * decide which rows appear: the current location, typed text, picking on the map, a marker wizard
 * and recent entries. An int state routes paint, onEvent, handleKey and tick among the list, the
 * map-pick and confirm views, the text field and the prompt wizard. A choice ends in applyItem,
 * which may first start a lookup, and setState(-1) hides the screen.
 */
package unnamed;

public final class ChoiceScreen extends BaseScreen implements TagListener
{
	private static final String firstLabel;
	
	private static final String secondLabel;
	
	private static final String thirdLabel;
	
	private final LocationReporter nameReporter;
	
	private final LocationReporter locationSource;
	
	private final AppState appState;
	
	private Widget firstWidget;
	
	private Widget secondWidget;
	
	private Widget thirdWidget;
	
	private Widget fourthWidget;

	// -1 hidden, 0 choice list, 1 map pick, 2 map confirm, 3 text input, 4 wizard
	private int state;
	
	private Listener resultTarget;
	
	private Listener choiceSource;

	private long deadline;
	
	private int flags;
	
	private boolean flipped;
	
	/**
	 * Adds to the current scrollPane, so it is only meaningful during onRefresh, after scrollPane
	 * has been assigned.
	 */
	private Widget openTextBox(String label) {
		return FormScreen.addDefaultButton(scrollPane, label, false, uiHelper.glyphFont);
	}
	
	private boolean hasFlag(int targetFlag) {
		// Example: with flags 10 (8 | 2), hasFlag(8) and hasFlag(2) are true and hasFlag(16) is
		// false.
		if ((flags & targetFlag) == 0) {
			return false;
		}
		return true;
	}
	
	private int resolveResult(Object input) {
		int index;
		// Key presses go through content.handleEvent and pointer input through findOptionAt; only
		// a result of -3 acts on the selected row.
		if (!(input instanceof KeyPress))
		{
			index = content.findOptionAt((InputEvent) input);
		}
		else
		{
			index = content.handleEvent((KeyPress) input);
		}
		
		if (index == -3)
		{
			Widget selected = scrollPane.asTopLevel();
			// The selected widget is matched against the special rows remembered at the last
			// refresh. Any other row is treated as a recent-list entry, located through
			// getPreviousIndex.
			if (selected.equals(firstWidget))
			{
				Waypoint waypoint = Waypoint.fromCoordinatesAlt(locationSource.getLocation());
				applyItem(waypoint);
				return 1;
			}
			else if (selected.equals(secondWidget))
			{
				return setState(3);
			}
			else if (selected.equals(thirdWidget))
			{
				return setState(1);
			}
			else if (selected.equals(fourthWidget))
			{
				return setState(4);
			}
			else
			{
				int previousIndex = getPreviousIndex(scrollPane);
				Waypoint waypoint = getItemAt(previousIndex);
				applyItem(waypoint);

				return 1;
			}
		}
		
		return 3;
	}
	
	private int advanceState() {
		// Back navigation: from the list the screen hides, and from map pick, text input or the
		// wizard it returns to the rebuilt list. The confirm state and the hidden state stay as
		// they are.
		switch (state) {
		case 0:
			return setState(-1);
		case 1:
		case 3:
		case 4:
			return setState(0);
		default:
			return 3;
		}
	}
	
	private int setState(int newState) {
		// The state is stored before acting, so paint and tick already see the new value.
		state = newState;
		
		switch (newState) {
		case -1:
			hide();
			return 1;
		case 0:
			refreshAll();
			return 3;
		case 1:
			// On entering map pick, the chooser's secondary name, if it has one, is shown through
			// nameReporter.
			if (!StringUtil.isNullOrEmpty(choiceSource.getSecondaryName())) {
				nameReporter.setSecondaryName(choiceSource.getSecondaryName());
				return 3;
			}
			break;
		case 2:
			// Starts a one-second confirmation window; tick applies the map centre once it has
			// passed.
			deadline = System.currentTimeMillis() + 1000;
			return 3;
		case 3:
			// Clears any earlier text before showing the field.
			textField.setText("");
			textField.show();
			return 3;
		case 4:
			stateController.getPromptState().showDefaultMode();
			break;
		default:
			break;
		}
		
		return 3;
	}
	
	private void applyItem(Waypoint waypoint) {
		// A query-based waypoint sent to a target that needs a lookup starts a load and returns
		// without hiding. Otherwise the waypoint goes to history, the target receives it with the
		// timestamp, and the screen hides.
		if (resultTarget.needsLookup() && waypoint.isQuerySource()) {
			stateController.requestLoad(waypoint.query, 2, 0, new LocationCommandHandler(this));
			return;
		}
		
		removeItem(waypoint);
		
		long timestamp = appState.getTimestamp();
		resultTarget.onResult(waypoint, new Long(timestamp));
		
		setState(-1);
	}
	
	public final void onChange(Tag tag, Object value) {
		// Submitted text becomes a query waypoint after trimming. The style and refresh tags act
		// as back.
		if (!StyleTable.textInputTag.equals(tag)) {
			if (StyleTable.styleTag.equals(tag) || StyleTable.refreshTag.equals(tag)) {
				advanceState();
			}
			return;
		}
		
		String input = textField.getText().trim();
		Waypoint waypoint = Waypoint.fromQuery(input);
		applyItem(waypoint);
	}
	
	public final void onRefresh() {
		// Rebuilds the whole layout each time. Rows follow a fixed order: heading, current
		// location (flag 8, plus a source with a precise fix), text entry (16), map pick (1),
		// marker (4, only when the tree has a nested child), then the recent list (2).
		nameReporter.setSecondaryName(null);
		
		content = uiHelper.createLayout(false, true);
		scrollPane = (ScrollPane)content.getContent();
		
		if (!StringUtil.isNullOrEmpty(choiceSource.getHeading())) {
			FormScreen.addText(scrollPane, choiceSource.getHeading(), StyleFactory.boldHeadingStyle());
		}

		if (hasFlag(8) && locationSource.hasSource() && locationSource.hasPreciseFix()) {
			firstWidget = openTextBox(firstLabel);
		}

		if (hasFlag(16)) {
			secondWidget = openTextBox(secondLabel);
		}

		if (hasFlag(1)) {
			thirdWidget = openTextBox(thirdLabel);
		}
		
		if (hasFlag(4) && TreeNode.getInstance().hasNestedChild()) {
			fourthWidget = createMarkerCursor(scrollPane);
		}

		if (hasFlag(2)) {
			openItems(scrollPane);
		}

		scrollPane.expandToContent();
	}
	
	/**
	 * Clears only the secondary name; unlike the base class, it keeps the widgets.
	 */
	public final void onHide() {
		nameReporter.setSecondaryName(null);
	}
	
	public final void relayout() {
		// Only the list state rebuilds, and only while active; the wizard state delegates to the
		// prompt state.
		switch (state) {
		case 0:
			if (active) {
				refreshAll();
			}
			break;
		case 4:
			stateController.getPromptState().relayout();
			return;
		default:
			break;
		}
	}
	
	public final boolean isIdle() {
		if (state == -1) {
			return true;
		}
		return false;
	}
	
	public final void paint(GraphicsCanvas g) {
		switch (state) {
		case 0:
			super.paint(g);
			return;
		case 1:
			// Map pick draws the status and a target strip at mid-screen. Its icon alternates as
			// tick flips the flipped flag.
			nameReporter.drawStatus(g);
			
			char iconCode;
			if (!flipped) {
				iconCode = '\ued1b';
			} else {
				iconCode = UiHelper.getIconCharFor(appState);
			}
			uiHelper.drawTargetStrip(g, uiHelper.width / 2, uiHelper.selectedIndex / 2, iconCode);
			return;
		case 2:
			// Confirm draws the chooser's marker at the map centre, and draws its label, if any,
			// in a popup centred horizontally at the top.
			choiceSource.prepareMarker();
			
			Point screenPos = appState.toScreen(appState.getCenter());
			uiHelper.drawMarkerKind(g, (byte) choiceSource.getMarkerType(), screenPos.x, screenPos.y, 0);
			
			if (!StringUtil.isNullOrEmpty(choiceSource.getLabel()) && 1 != 0) {
				String[] lines = new String[] {choiceSource.getLabel()};
				CanvasFont[] fonts = new CanvasFont[] {font};

				FramedPanel popup = uiHelper.createPopupMenu(lines, fonts, screenPos.x, screenPos.y);
				int centerX = (uiHelper.getInnerWidth() - popup.width) / 2;
				popup.paintAt(g, centerX, 0);
				return;
			}
			break;
		case 4:
			stateController.getPromptState().paint(g);
			break;
		default:
			break;
		}
	}
	
	public final int onEvent(InputEvent data)
	{
		switch (state) {
		case 0:
			return resolveResult(data);
		case 1:
			return 5;
		case 4:
			return resolveResult(data);
		default:
			return 3;
		}
	}
	
	public final int handleKey(KeyPress keyEvent) {
		// Key code 8 is handled before the state switch, so it acts as back in every state.
		if (keyEvent.keyCode == 8) {
			return advanceState();
		}
		
		switch (state) {
		case 0:
			return resolveResult(keyEvent);
		case 1:
			// In map pick, key code 7 moves to confirm; other keys return 5, as pointer events do
			// in onEvent.
			if (keyEvent.keyCode == 7) {
				return setState(2);
			}
			return 5;
		case 4:
			switch (stateController.getPromptState().handleKey(keyEvent)) {
			case 1: {
				// The wizard's current node is read before its index is reset to 0. Only a Place
				// becomes a waypoint, but the prompt and this screen hide either way.
				TreeNode selection = TreeNode.getInstance().getCurrentChild();
				TreeNode.getInstance().index = 0;
				
				if (selection instanceof Place) {
					applyItem(Waypoint.fromPlace((Place) selection));
				}
				stateController.getPromptState().hide();
				return setState(-1);
			}
			case 2:
				return advanceState();
			default:
				return 3;
			}
		default:
			break;
		}
		return 3;
	}
	
	public final boolean tick(boolean paused) {
		switch (state) {
		case 0:
			return super.tick(paused);
		case 1:
			// In map pick, each true argument toggles the icon choice used by paint.
			if (paused) {
				boolean nextFlipped;
				if (flipped) {
					nextFlipped = false;
				} else {
					nextFlipped = true;
				}
				flipped = nextFlipped;
				return true;
			}
			return false;
		case 2:
			// Once the deadline has passed, the map centre is applied as the chosen waypoint.
			if (deadline < System.currentTimeMillis()) {
				Coordinate coordinate = appState.getCenter();
				Waypoint waypoint = Waypoint.fromCoordinates(coordinate);
				applyItem(waypoint);
				
				setState(-1);
				return true;
			}
			break;
		case 4:
			return stateController.getPromptState().tick(paused);
		default:
			return false;
		}
		return true;
	}
	
	public final Tag getOverlayStyle() {
		if (!LocationReporter.hasSoftKeys()) {
			return StyleTable.overlayTag;
		}
		return null;
	}
	
	public final Tag getStyle() {
		return StyleTable.styleTag;
	}

	public final boolean isWaiting() {
		// True only while active and in map pick.
		if (active && state == 1) {
			return true;
		}
		return false;
	}
	
	public ChoiceScreen(StateController stateController,
			MainCanvas mainCanvas,
			LocationReporter nameReporter,
			AppState appState,
			LocationReporter locationSource,
			ItemListMenu menu) {
		// Uses the base constructor that leaves labels and history unset; start supplies both. The
		// screen begins hidden, at state -1.
		super(stateController, mainCanvas, menu, false);
		
		this.nameReporter = nameReporter;
		this.appState = appState;
		this.locationSource = locationSource;
		
		state = -1;
	}
	
	public final void start(int flags, Listener choiceSource, String historyKey, Listener resultTarget) {
		// setKeys runs first and reads the labels from choiceSource. The history key must be bound
		// before setState(0), because openItems reads recentList while the list is built.
		super.setKeys(String.valueOf(choiceSource.getKey()), choiceSource.getTitle(), choiceSource.getEmptyHeading(), choiceSource.getListHeading());
		
		setItemKey(historyKey);
		
		this.flags = flags;
		this.choiceSource = choiceSource;
		this.resultTarget = resultTarget;
		
		setState(0);
	}
	
	public static int getScreenId() {
		return 31;
	}
	
	/**
	 * Static entry point for applying a waypoint to a given screen from outside this class.
	 */
	public static void applyChoice(ChoiceScreen choice, Waypoint entry)
	{
		choice.applyItem(entry);
	}
	
	static {
		firstLabel = LocationReporter.getLocaleString(574);
		secondLabel = LocationReporter.getLocaleString(94);
		thirdLabel = LocationReporter.getLocaleString(446);
	}
}
