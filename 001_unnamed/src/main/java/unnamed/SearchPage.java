/*
 * Page that lets the user pick a waypoint for a session, run as a state machine over state. The
 * states are: -1 hidden, 0 the stored-place list, 1 a view drawn by urlReporter with a centred
 * target glyph, 2 a one-second wait that then submits the map centre, 3 a text box, and 4 the
 * navigation controller's place search. pollEvent, handleEvent, update, render and onRefresh each
 * switch on state; setState performs the entry action and advanceState steps back. Each chosen
 * place ends in submitInput.
 */
package unnamed;

public final class SearchPage extends ContentPage implements Callback {

	private static final String originLabel = LocationReporter.getStringById(574);

	private static final String destinationLabel = LocationReporter.getStringById(94);

	private static final String currentLabel = LocationReporter.getStringById(446);

	private final LocationReporter urlReporter;

	private final MapTileManager tileManager;

	private final LocationReporter sourceReporter;

	private PlayerSession session;

	/**
	 * Starts at -1 until setup moves it to 0.
	 */
	private int state;

	/**
	 * Bitmask from setup, tested in load: 8 origin, 16 destination, 1 current, 4 search filter, 2
	 * stored rows.
	 */
	private int flags;

	/**
	 * Set by load and compared with equals in handleLookup to route a selection; load does not
	 * reset the ones it skips.
	 */
	private Widget originItem;

	private Widget destinationItem;

	private Widget currentItem;

	private Widget searchFilter;

	private PlayerSession friendSession;

	private boolean toggled;

	private long deadline;

	private Widget addTextItem(String text) {
		return ItemListScreen.createTextField(this.scrollPane, text, false, this.helper.textStyle);
	}

	public static void applyInput(SearchPage searchPage, Waypoint place) {
		searchPage.submitInput(place);
	}

	public static int getPageId() {
		return 31;
	}

	/**
	 * Overrides ContentPage.onHide without calling it, so root, textField and scrollPane stay set;
	 * only the secondary URL is cleared.
	 */
	public final void onHide() {
		this.urlReporter.setSecondaryUrl(null);
	}

	public SearchPage(ScreenManager screenManager, GameCanvas canvas, LocationReporter urlReporter, MapTileManager tileManager, LocationReporter sourceReporter, ActionBar actionBar) {
		super(screenManager, canvas, actionBar, false);
		this.urlReporter = urlReporter;
		this.tileManager = tileManager;
		this.sourceReporter = sourceReporter;
		this.state = -1;
	}
	
	/**
	 * Session, flags and store are stored before setState(0), because that reloads through load,
	 * which reads them.
	 */
	public final void setup(int flags, PlayerSession session, String storeName, PlayerSession friendSession) {
		super.setFields(session.getTitle(), session.getSubtitle(), session.getLabel(), session.getHint());
		this.setRecordData(storeName);
		this.flags = flags;
		this.session = session;
		this.friendSession = friendSession;
		this.setState(0);
	}

	public final Mode getCursor() {
		return ConfigKeys.backCommand;
	}

	public final Mode getHoverCursor() {
		return !LocationReporter.isAllowed()?ConfigKeys.helpCommand:null;
	}

	public final boolean isLocked() {
		return this.state == -1;
	}

	public final boolean isInteractive() {
		return this.active && this.state == 1;
	}

	// flags select which entries load() adds to the list
	private boolean hasFlag(int flag) {
		return (this.flags & flag) != 0;
	}

	public final int pollEvent(PointerEvent event) {
		switch(this.state) {
		case 0:
			return this.handleLookup(event);
		case 1:
			return 5;
		case 4:
			return this.handlePlaceSearch(this.navController.getPlaceSearch().pollEvent(event));
		default:
			return 3;
		}
	}

	public final void onRefresh() {
		switch(this.state) {
		case 0:
			if(this.active) {
				this.refresh();
			}
			break;
		case 4:
			this.navController.getPlaceSearch().onRefresh();
			return;
		default:
			break;
		}
	}

	public final void onNotify(Mode mode, Object source) {
		if(ConfigKeys.okCommand.equals(mode)) {
			this.submitInput(Waypoint.ofQuery(this.textField.getText().trim()));
		} else if(ConfigKeys.backCommand.equals(mode) || ConfigKeys.cancelCommand.equals(mode)) {
			this.advanceState();
		}

	}

	/**
	 * Steps back: the list goes to hidden, and states 1, 3 and 4 return to the list. State 2 and
	 * unknown states stay put and return 3.
	 */
	private int advanceState() {
		switch(this.state) {
		case 0:
			return this.setState(-1);
		case 1:
		case 3:
		case 4:
			return this.setState(0);
		case 2:
		default:
			return 3;
		}
	}

	/**
	 * A query with a ready friend session is resolved by navController.search, with this page as
	 * listener. Any other place is stored if it passes addRecord's check, handed to friendSession
	 * with the tile manager's progress, and then the page hides. Example: typing "cafe" gives a
	 * query waypoint, so it is searched when friendSession.isReady().
	 */
	private void submitInput(Waypoint place) {
          if (!this.friendSession.isReady() || !place.isQuery()) {
            this.addRecord(place);
            long time = this.tileManager.getProgressPercent();
            this.friendSession.showFriendLocation(place, new Long(time));
            this.setState(-1);
          }else{
            this.navController.search(place.query, 2, 0, new ListenerAdapter(this));
          }
	}

	/**
	 * Rebuilds the layout from scratch, adding in order the description, origin, destination,
	 * current, search filter and stored rows, each under its own condition. fillRows counts the
	 * earlier children in rowOffset.
	 */
	public final void load() {
		this.urlReporter.setSecondaryUrl(null);
		this.root = this.helper.createLayout(false, true);
		this.scrollPane = (ScrollPane)this.root.getFirstElement();
		if(!TextUtil.isEmpty(this.session.getDescription())){
		  ItemListScreen.addLabel(this.scrollPane, this.session.getDescription(), ColorFactory.createTitleStyle());
		}

		// Origin also needs sourceReporter to have both a current source and a fix.
		if(this.hasFlag(8) && this.sourceReporter.hasCurrentSource() && sourceReporter.hasCurrentFix()) {
			this.originItem = this.addTextItem(originLabel);
		}

		if(this.hasFlag(16)) {
			this.destinationItem = this.addTextItem(destinationLabel);
		}

		if(this.hasFlag(1)) {
			this.currentItem = this.addTextItem(currentLabel);
		}

		if(this.hasFlag(4) && MenuNode.getSharedEmpty().hasDialogChild()) {
			this.searchFilter = this.createSearchFilter(this.scrollPane);
		}

		if(this.hasFlag(2)) {
			this.fillRows(this.scrollPane);
		}

		this.scrollPane.updateContentHeight();
	}

	/**
	 * Only a hit of -3 acts. Origin submits the current location, destination opens the text box
	 * (state 3), current goes to state 1, the search filter to state 4, and any other row submits
	 * its stored record. Events that are not KeyPress are cast to PointerEvent.
	 */
	private int handleLookup(Object event) {
		int hit;
		if(!(event instanceof KeyPress)) {
			hit = this.root.handleMouse((PointerEvent)event);
		} else {
			hit = this.root.findKeyHit((KeyPress)event);
		}

		if(hit == -3) {
			Widget state = this.scrollPane.getAttached();
			if(!state.equals(this.originItem)) {
				if(!state.equals(this.destinationItem)) {
					if (!state.equals(this.currentItem)) {
						if (!state.equals(this.searchFilter)) {
							this.submitInput(this.getRecord(this
									.getRowIndex(this.scrollPane)));
							return 1;
						} else {
							return this.setState(4);
						}
					} else {
						return this.setState(1);
					}
				} else {
					return this.setState(3);
				}
			} else {
				this.submitInput(Waypoint.ofCoordinatesAlt(sourceReporter.getCurrentLocation()));
				return 1;
			}
		} else {
			return 3;
		}
	}

	// A key or pointer result of the place search: 1 submits the chosen place, 2 goes back and
	// any other result gives 3.
	private int handlePlaceSearch(int status) {
		switch(status) {
		case 1:
			// The selection is read before selectionState is reset to 0. The search is then hidden
			// and the page locked, even when the selection is not a Place.
			MenuNode selected = MenuNode.getSharedEmpty().getSelectedChildNode();
			MenuNode.getSharedEmpty().selectionState = 0;
			if(selected instanceof Place) {
				this.submitInput(Waypoint.fromPlace((Place)selected));
			}

			this.navController.getPlaceSearch().hide();
			return this.setState(-1);
		case 2:
			return this.advanceState();
		default:
			return 3;
		}
	}

	/**
	 * Stores the state first, then runs its entry action; only -1 returns 1, and every other path
	 * returns 3.
	 */
	private int setState(int state) {
		this.state = state;
		switch(this.state) {
		case -1:
			this.hide();
			return 1;
		case 0:
			this.refresh();
			return 3;
		case 1:
			if (!TextUtil.isEmpty(this.session.getName())) {
				this.urlReporter.setSecondaryUrl(this.session.getName());
				return 3;
			}
			break;
		case 2:
			// Example: entering at 5000 ms sets the deadline to 6000, and the first update after
			// that submits the map centre.
			this.deadline = System.currentTimeMillis() + 1000L;
			return 3;
		case 3:
			this.textField.setText("");
			this.textField.showTextBox();
			return 3;
		case 4:
			this.navController.getPlaceSearch().setPrompt(this.session.getTitle());
			break;
		default:
			break;
		}
		return 3;
	}

	/**
	 * In state 1, each call with flag true flips toggled (which switches the glyph render draws)
	 * and returns true; flag false returns false.
	 */
	public final boolean update(boolean flag) {
		switch(this.state) {
		case 0:
			return super.update(flag);
		case 1:
			if(flag) {
				this.toggled = !this.toggled;
				break;
			}
			return false;
		case 2:
			if(this.deadline < System.currentTimeMillis()) {
				this.submitInput(Waypoint.ofCoordinates(this.tileManager.getCenter()));
				this.setState(-1);
				return true;
			}
			break;
		case 4:
			return this.navController.getPlaceSearch().update(flag);
		default:
			return false;
		}

		return true;
	}

	public final void render(GraphicsContext graphics) {
		switch(this.state) {
		case 0:
			super.render(graphics);
			break;
		case 1:
			this.urlReporter.openPage(graphics);
			char glyph;
			if(!this.toggled) {
				glyph = '\ued1b';
			} else {
				glyph = UIHelper.getSettingGlyph(this.tileManager);
			}

			this.helper.drawTargetGlyph(graphics, this.helper.width / 2, this.helper.height / 2, glyph);
			break;
		case 2:
			this.session.getFocus();
			Point center = this.tileManager.getOffsetTo(this.tileManager.getCenter());
			this.helper.drawMarkerIconWithType(graphics, this.session.getPriority(), center.xCoord, center.yCoord, 0);
			if(!TextUtil.isEmpty(this.session.getShortLabel())) {
				String[] labels = new String[]{this.session.getShortLabel()};
				FontRenderer[] fonts = new FontRenderer[]{this.font};
				ChoiceGroup layout = this.helper.createLabeledLayout(labels, fonts, center.xCoord, center.yCoord);
				// Centres the label horizontally: an inner width of 240 and a layout width of 100
				// give x 70.
				layout.render(graphics, (this.helper.getInnerWidth() - layout.width) / 2, 0);
			}
			break;
		case 4:
			this.navController.getPlaceSearch().render(graphics);
		}

	}

	/**
	 * Key code 8 steps back in every state, before the state switch. In state 1, key code 7 starts
	 * the countdown (state 2) and other keys return 5.
	 */
	public final int handleEvent(KeyPress key) {
		if(key.targetCode == 8) {
			return this.advanceState();
		} else {
			switch(this.state) {
			case 0:
				return this.handleLookup(key);
			case 1:
				if(key.targetCode == 7) {
					return this.setState(2);
				}

				return 5;
			case 4:
				return this.handlePlaceSearch(this.navController.getPlaceSearch().handleEvent(key));
			case 2:
			case 3:
			default:
				break;
			}

			return 3;
		}
	}

}
