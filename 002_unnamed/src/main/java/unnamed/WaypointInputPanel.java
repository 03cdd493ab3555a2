package unnamed;

public final class WaypointInputPanel extends MenuListScreen implements ActionHandler {

	private static final String ACTION_PRIMARY = AppConfig.getString(106);
	private static final String ACTION_SECONDARY = AppConfig.getString(117);
	private static final String ACTION_TERTIARY = AppConfig.getString(113);
	private static final String ACTION_EMPTY = AppConfig.getString(305);
	private TextEntryScreen textField;
	private TreeNode items = TreeNode.sharedInstance();
	private EmptyTile database;
	private int mode;
	private String heading = AppConfig.getString(419);
	private int offset = 0;
	private int result;
	public String message;
	/** The action lines of an entry (rename, move, delete) and the line of an empty list. */
	private WrappedLabel renameLine, moveLine, deleteLine, emptyLine;

	public final void beginEntry() {
		this.mode = 1; // Set mode to editing entry
		this.heading = AppConfig.getString(116);
		this.offset = 2;
		onRefresh();
	}

	public final void resetEntry() {
		this.mode = 0; // Set mode to selection
		this.heading = AppConfig.getString(419);
		this.offset = 1;
		onRefresh();
	}

	public final void editWith(String lineName) {
		this.mode = 3; // Set mode to choose-the-line
		this.heading = lineName; // The screen title 
		this.offset = 1;
		onRefresh();
	}

	public final void rebuild() {
		view = this.ui.createPanel(true, true);
		widget = (MenuList)view.getContent();
		MapScreen.addLabel(widget, heading, titleStyle);
		TreeNode children;
		String label;
		if (this.mode != 1) {
			if (this.mode == 2)
				MapScreen.addLabel(widget, AppConfig.getString(33), bodyStyle);

			if (database.count() != 0) {
				for (int i = 0; i < database.count(); i++) {
					children = items.childAt(i, false);
					label = children instanceof Directions ? new StringBuffer("\u0001\ued16 ").append(children.getLabel()).toString() : children.getLabel();
					boolean isDirections = items.childAt(i, false) instanceof Directions;
					WrappedLabel	text = MapScreen.addTextLineWithFont(widget, label, 
							this.mode == 0, bodyStyle, this.ui.icons);
					if (this.mode == 3 && isDirections)
						text.active = false;
				}
			} else {
				MapScreen.addLabel(widget, AppConfig.getString(4), bodyStyle);
				MapScreen.addLabel(widget, "", bodyStyle);
				MapScreen.addLabel(widget, AppConfig.getString(105), bodyStyle);
				MapScreen.addLabel(widget, "", bodyStyle);
				emptyLine = createText(ACTION_EMPTY, 4);
			}
		} else {
			TreeNode nodes = items.previousSibling();
			MapScreen.addLabel(widget, nodes.getLabel(), bodyStyle);
			renameLine = createText(ACTION_SECONDARY, 4);
			moveLine = createText(ACTION_TERTIARY, 4);
			deleteLine = createText(ACTION_PRIMARY, 4);
		}

		widget.selectFirstSelectable();
		widget.fitHeightToContent();
	}

	public final int handleEvent(KeyPress keyEvent) {
		if (keyEvent.code == 8)
			return 2;
		int actionId = widget.findFirst(keyEvent);
		WrappedLabel line = (WrappedLabel)widget.getActiveChild();
		title = line.getText();
		selectedIndex = widget.indexOf(line) - offset;
		switch (actionId) {
		/*If clicked on the item in the list*/
		case -4:	
			items.setCursor(selectedIndex);
			rememberState();
			beginEntry();
			break;
		/*If clicked on the button*/
		case -3:	
			switch (mode) {
			default: // List of entries
				if (database.count() == 0 && line == emptyLine) {
					result = 17;
				} else {
					/*Update event log if item not null*/
					if(items.getItem() != null)
						EventLog.appendEvent((short)9, items.getItem().getPoint().toString(), 
								String.valueOf(items.index));
					/*Record the chosen entry*/
					database.record("v", selectedIndex);
					/*Set item focused*/
					items.setCursor(selectedIndex);
					result = 1;
				}
				break;
			case 1: // Actions on the chosen entry
				// The lines are told apart by what they are, as their labels may be alike.
				if (line == deleteLine) {
					if (database.remove(items.index)) {
						this.message = AppConfig.getString(107);
						items.setCursor(-1);
						items.save();
					}
					result = 1;
				} else if (line == renameLine) {
					textField.setText(items.previousSibling().getLabel());
					textField.show();
				} else if(line == moveLine) {
					rememberState();
					mode = 2;
					heading = AppConfig.getString(310);
					offset = 2;
					onRefresh();
				}
				break;
			case 2: // Choose the new position of the entry
				if (database.move(items.index, selectedIndex)) {
					items.setCursor(selectedIndex);
					items.save();
					this.message = AppConfig.getString(114);
				}
				result = 1;
				break;
			}
			break;
		}
		return result;
	}

	public final void handleAction(MenuCommand cmd, Object data) {
		if (cmd.equals(ServiceTable.dnsSpec)) { // Name for the entry was provided
			String label = textField.getText().trim();
			if (label.length() > 0) {
				items.previousSibling().setLabel(label);
				if (database.rename(label, items.index)) {
					message = AppConfig.getString(118);
					items.save();
				}
				result = 1;
			}
		}
	}

	public WaypointInputPanel(TaskDispatcher mainActivity) {
		super(mainActivity);
		this.database = items.children;
		textField = AppConfig.getInstance().getFallback()
				.createTextEntry(this, AppConfig.getString(552), 
						ServiceTable.dnsSpec, ServiceTable.primaryPort);
	}

	/** Opens the list of saved places and routes. */
	public final void flushDisplay() {
		resetEntry();
		enter();
	}

	/** Keeps the position of the selected line, so the next list can start from it. */
	private void rememberState() {
		selectedIndex = widget.indexOf(widget.getActiveWidget());
	}

	public final void onActivate() {
		super.onActivate();
		this.message = null;
		this.result = 3;
	}

	public final boolean isModal() {
		return this.result == 1;
	}

	/**
	 * Shows the list for choosing an entry, under the title (the directions form picks its start
	 * or end this way): choosing returns 1, back 2.
	 */
	public final void show(String title) {
		editWith(title);
		if (!active) {
			enter();
		}
	}

	/** The choice is over: the list closes and is back in its normal mode. */
	public final void reset() {
		this.mode = 0;
		this.heading = AppConfig.getString(419);
		this.offset = 1;
		if (active) {
			exit();
		}
	}

	/** Builds the list again (the entries may have changed). */
	public final void refresh() {
		onRefresh();
	}

	public final boolean isDoneAndIdle() {
		return this.isModal() && mode == 0;
	}
}
