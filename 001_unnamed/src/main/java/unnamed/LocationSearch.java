/*
 * Screen that lists the ways to set a location: current, last, tag suggestions from the helper,
 * manual entry and, unless enabled by default, off. handleEvent turns a press on an entry into
 * public results. state becomes 1 for current, 0 for last, 8 for a suggestion (whose text also
 * becomes the title) and 4 for off. Manual entry sets manualEntry instead. The caller reads state,
 * manualEntry and the title after handleEvent returns 1.
 */
package unnamed;

public final class LocationSearch extends ContentScreen {
	
	public UIHelper uiHelper;
	/**
	 * Starts at 2, a value handleEvent never assigns, so it means no choice has been made yet.
	 */
	public int state = 2;
	public boolean manualEntry = false;
	public byte cursorKind = 0;
	
	/**
	 * Choices are matched by comparing the widget text with these strings. A suggestion with the
	 * same text as an option is therefore taken as that option.
	 */
	private static final String OPTION_CURRENT = LocationReporter.getStringById(422);
	private static final String OPTION_LAST = LocationReporter.getStringById(423);
	private static final String OPTION_MANUAL = LocationReporter.getStringById(95);
	private static final String OPTION_OFF = LocationReporter.getStringById(288);
	
	private String title;

	/** Text of the entry chosen last. */
	private String selectedText;
	
	public LocationSearch(ScreenManager controller, UIHelper helper) {
		super(controller);
		this.uiHelper = helper;
	}
	
	public final String getTitle() {
		// Until a suggestion is picked, the title is the helper's label.
		return title == null ? uiHelper.label : title;
	}

	public final Mode getCursor() {
		// Cursor kinds 2 and 3 use the alternate cursor; every other kind uses the default.
		return cursorKind == 3 || cursorKind == 2 ? ConfigKeys.alternateCursor : ConfigKeys.defaultCursor;
	}
	
	public final void buildContent() {
		page = helper.createLayout(true, true);
		scrollPane = (ScrollPane)page.getFirstElement();
		ItemListScreen.addLabel(scrollPane, LocationReporter.getStringById(308), titleFont);
		String roadName = uiHelper.label;
		ItemListScreen.addLabel(scrollPane, TextUtil.formatOneArg(LocationReporter.getStringById(433), roadName), bodyFont);
		addTextButton(OPTION_CURRENT, 4);
		addTextButton(OPTION_LAST, 4);
		if (uiHelper.hasStringItems()) {
			ItemListScreen.addLabel(scrollPane, LocationReporter.getStringById(28), bodyFont);
			String[] suggestions = uiHelper.tags;
			for (int i = 0; i < suggestions.length; i++) {
				String suggestion = suggestions[i];
				addTextButton(suggestion, 4);
			}
		}
		ItemListScreen.addLabel(scrollPane, LocationReporter.getStringById(349), bodyFont);
		addTextButton(OPTION_MANUAL, 4);
		// Off is offered only when reporting is not enabled by default.
		if (!LocationReporter.isEnabledByDefault())
			addTextButton(OPTION_OFF, 4);
		scrollPane.selectFirstMatch();
		scrollPane.updateContentHeight();
		
	}
	
	public final int handleEvent(KeyPress event) {
		// Target code 8 returns 2 and leaves every result field as it was.
		if (event.targetCode != 8) {
			if (scrollPane.findKeyHit(event) == -3) {
				selectedText = ((WrappedTextWidget)scrollPane.getAttached()).getText();
				manualEntry = false;
				// Both are reset before each choice, so only the latest choice shows. Manual entry
				// leaves state at its previous value.
				title = null;
				if (!selectedText.equals(OPTION_CURRENT)) {
					if (!selectedText.equals(OPTION_LAST)) {
						if (!selectedText.equals(OPTION_MANUAL)) {
							if (selectedText.equals(OPTION_OFF)) {
								state = 4;
								return 1;
							} else {
								title = selectedText;
								state = 8;
								return 1;
							}
						} else {
							manualEntry = true;
							return 1;
						}
					} else {
						state = 0;
						return 1;
					}
				} else {
					state = 1;
					return 1;
				}
			}
			// 3 means the key hit no entry (findKeyHit did not return -3).
			return 3;
		}
		return 2;
	}
}
