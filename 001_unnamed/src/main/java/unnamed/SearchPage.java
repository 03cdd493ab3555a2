package unnamed;

/**
 * The page is driven by state. -1 hides it, 0 shows the list, 1 shows a crosshair over the map, 2
 * waits one second and then submits the map centre, 3 opens the text box, and 4 hands control to
 * the place search.
 */
public final class SearchPage extends ContentPage implements Callback {

	private static final String originLabel = LocationReporter.getStringById(574);

	private static final String destinationLabel = LocationReporter.getStringById(94);

	private static final String currentLabel = LocationReporter.getStringById(446);

	private final LocationReporter urlReporter;

	private final MapTileManager tileManager;

	private final LocationReporter sourceReporter;

	private PlayerSession session;

	private int state;

	private int flags;

	private Widget originItem;

	private Widget destinationItem;

	private Widget currentItem;

	private Widget searchFilter;

	private PlayerSession friendSession;

	private boolean toggled;

	private long deadline;

	private Widget findTextItem(String var1) {
		return ItemListScreen.createTextField(this.scrollPane, var1, false, this.helper.textStyle);
	}

	public static void applyInput(SearchPage searchPage, Waypoint place) {
		searchPage.submitInput(place);
	}

	public static int getPageId() {
		return 31;
	}

	public final void onHide() {
		this.urlReporter.setSecondaryUrl(null);
	}

	public SearchPage(ScreenManager var1, GameCanvas var2, LocationReporter var3, MapTileManager var4, LocationReporter var5, ActionBar var6) {
		super(var1, var2, var6, false);
		this.urlReporter = var3;
		this.tileManager = var4;
		this.sourceReporter = var5;
		// The page starts at -1, so isLocked holds until setup moves it to state 0.
		this.state = -1;
	}
	
	public final void setup(int var1, PlayerSession var2, String var3, PlayerSession var4) {
		super.setFields(var2.getTitle(), var2.getSubtitle(), var2.getLabel(), var2.getHint());
		this.setRecordData(var3);
		this.flags = var1;
		this.session = var2;
		this.friendSession = var4;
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
	private boolean hasFlag(int var1) {
		// Flags used in load: 8 adds origin, 16 destination, 1 current, 4 the search filter and 2
		// the stored records.
		return (this.flags & var1) != 0;
	}

	public final int pollEvent(FlashState var1) {
		switch(this.state) {
		case 0:
			return this.handleLookup(var1);
		case 1:
			return 5;
		case 4:
			return this.handlePlaceSearch(this.navController.getPlaceSearch().pollEvent(var1));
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

	public final void onNotify(Mode var1, Object var2) {
		if(ConfigKeys.okCommand.equals(var1)) {
			this.submitInput(Waypoint.ofQuery(this.textField.getText().trim()));
		} else if(ConfigKeys.backCommand.equals(var1) || ConfigKeys.cancelCommand.equals(var1)) {
			this.advanceState();
		}

	}

	/**
	 * Back from state 0 hides the page. From 1, 3 or 4 it returns to the list. From 2 it stays
	 * put.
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

	private void submitInput(Waypoint place) {
          // A non-query place, or any place while the friend session is not ready, is recorded,
          // handed to the friend session and the page hides. A query is otherwise resolved through
          // loadUrl, and the page stays in its current state.
          if (!this.friendSession.isReady() || !place.isQuery()) {
            this.addRecord(place);
            long time = this.tileManager.getProgressPercent();
            this.friendSession.showFriendLocation(place, new Long(time));
            this.setState(-1);
          }else{
            this.navController.search(place.query, 2, 0, new ListenerAdapter(this));
          }
	}

	public final void load() {
		this.urlReporter.setSecondaryUrl(null);
		this.root = this.helper.createLayout(false, true);
		this.scrollPane = (ScrollPane)this.root.getFirstElement();
		if(!TextUtil.isEmpty(this.session.getDescription())){
		  ItemListScreen.addLabel(this.scrollPane, this.session.getDescription(), ColorFactory.createTitleStyle());
		}

		// Origin is offered only with a current source and fix, because selecting it submits the
		// current location.
		if(this.hasFlag(8) && this.sourceReporter.hasCurrentSource() && sourceReporter.hasCurrentFix()) {
			this.originItem = this.findTextItem(originLabel);
		}

		if(this.hasFlag(16)) {
			this.destinationItem = this.findTextItem(destinationLabel);
		}

		if(this.hasFlag(1)) {
			this.currentItem = this.findTextItem(currentLabel);
		}

		if(this.hasFlag(4) && MenuNode.getSharedEmpty().hasDialogChild()) {
			this.searchFilter = this.createSearchFilter(this.scrollPane);
		}

		// Record rows are added last, after every other item.
		if(this.hasFlag(2)) {
			this.fillRows(this.scrollPane);
		}

		this.scrollPane.updateContentHeight();
	}

	private int handleLookup(Object var1) {
		int var2;
		if(!(var1 instanceof KeyPress)) {
			var2 = this.root.handleMouse((FlashState)var1);
		} else {
			var2 = this.root.findKeyHit((KeyPress)var1);
		}

		// Only a -3 result is treated as a selection. Any attached row that is none of the named
		// items is taken as a record row.
		if(var2 == -3) {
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
	private int handlePlaceSearch(int var1) {
		switch(var1) {
		case 1:
			MenuNode var2 = MenuNode.getSharedEmpty().getSelectedChildNode();
			// The shared menu selection is reset before the chosen node is used.
			MenuNode.getSharedEmpty().selectionState = 0;
			if(var2 instanceof Place) {
				this.submitInput(Waypoint.fromPlace((Place)var2));
			}

			this.navController.getPlaceSearch().hide();
			return this.setState(-1);
		case 2:
			return this.advanceState();
		default:
			return 3;
		}
	}

	private int setState(int var1) {
		this.state = var1;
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
			// Update submits the map centre once this one-second deadline passes.
			this.deadline = System.currentTimeMillis() + 1000L;
			return 3;
		case 3:
			// The box is cleared before it is shown. OK then submits the trimmed text through
			// onNotify.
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

	public final boolean update(boolean var1) {
		switch(this.state) {
		case 0:
			return super.update(var1);
		case 1:
			if(var1) {
				// Each update with true flips the toggle, so render alternates the crosshair
				// glyph.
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
			return this.navController.getPlaceSearch().update(var1);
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
			char var10;
			if(!this.toggled) {
				var10 = '\ued1b';
			} else {
				var10 = UIHelper.getSettingGlyph(this.tileManager);
			}

			this.helper.drawTargetGlyph(graphics, this.helper.width / 2, this.helper.height / 2, var10);
			break;
		case 2:
			this.session.getFocus();
			Point var4 = this.tileManager.getOffsetTo(this.tileManager.getCenter());
			this.helper.drawMarkerIconWithType(graphics, this.session.getPriority(), var4.xCoord, var4.yCoord, 0);
			if(!TextUtil.isEmpty(this.session.getShortLabel())) {
				String[] var6 = new String[]{this.session.getShortLabel()};
				FontRenderer[] var7 = new FontRenderer[]{this.font};
				ChoiceGroup var8 = this.helper.createLabeledLayout(var6, var7, var4.xCoord, var4.yCoord);
				var8.render(graphics, (this.helper.getInnerWidth() - var8.width) / 2, 0);
			}
			break;
		case 4:
			this.navController.getPlaceSearch().render(graphics);
		}

	}

	public final int handleEvent(KeyPress var1) {
		// Key code 8 goes through advanceState in every state, before any per-state handling.
		if(var1.targetCode == 8) {
			return this.advanceState();
		} else {
			switch(this.state) {
			case 0:
				return this.handleLookup(var1);
			case 1:
				// In state 1, key code 7 starts the one-second placement step.
				if(var1.targetCode == 7) {
					return this.setState(2);
				}

				return 5;
			case 4:
				return this.handlePlaceSearch(this.navController.getPlaceSearch().handleEvent(var1));
			case 2:
			case 3:
			default:
				break;
			}

			return 3;
		}
	}

}
