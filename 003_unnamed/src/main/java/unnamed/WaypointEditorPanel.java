/*
 * A form screen where the user picks one of ten labelled types and enters a name, a city and a
 * note, then submits them with session data as a DateInputScreen request. onShow resets state and
 * submits a first request, and onRequestComplete handles each reply: value1 of 1 moves to mode 1
 * and rebuilds the form, while several other outcomes set ready, which makes the next paint hide
 * the screen. mode picks the layout: 0 shows a message only, 1 the form in scrollPane, 2 the type
 * list in optionsPane. Text edits arrive through onChange, which normalizes the values and
 * refreshes the labels through updateUi.
 */
package unnamed;

public final class WaypointEditorPanel
	extends ContentScreen
	implements TagListener
{
	public final String[] labels;
	public final int[] labelValues;
	public final TextField nameField;
	public final TextField cityField;
	public final TextField noteField;
	private final LocationReporter reporter;
	public boolean ready;
	private boolean dirty;
	public DateInputScreen request;
	public String note;
	public SpriteComponent sprite;
	public GameImage image;
	public int selectedIndex;
	public String stringValue;
	public String name;
	public String city;
	public ScrollPane optionsPane;
	public MultiLineLabel[] optionItems;
	public MultiLineLabel typeItem;
	public MultiLineLabel nameItem;
	public MultiLineLabel cityItem;
	public MultiLineLabel noteItem;
	public ButtonWidget searchButton;
	public int mode;
	/**
	 * ready starts true and is cleared by onShow; while it is true, handleKey returns 1 and paint
	 * hides the screen.
	 */
	public WaypointEditorPanel(final StateController authManager, final LocationReporter imagePool, final LocationReporter widgetFactory)
	{
		super(authManager);
		this.ready = true;
		this.reporter = imagePool;
		this.selectedIndex = -1;
		// Each field reports edits to this panel under tagChange, the only tag onChange acts on.
		this.nameField = widgetFactory.createDialog(this, "", StyleTable.tagChange, StyleTable.tagPlain);
		this.noteField = widgetFactory.createDialog(this, "", StyleTable.tagChange, StyleTable.tagPlain);
		(noteField).setConstraints(4);
		this.cityField = widgetFactory.createDialog(this, "", StyleTable.tagChange, StyleTable.tagPlain);
		(cityField).setConstraints(2);
		// Parallel arrays: the chosen index selects both the shown label and the value sent with
		// the request; indices 0 to 8 send index + 1 and index 9 sends 0.
		this.labels = new String[10];
		this.labelValues = new int[10];
		(labels)[0] = LocationReporter.getLocaleString(20);
		(labelValues)[0] = 1;
		(labels)[1] = LocationReporter.getLocaleString(21);
		(labelValues)[1] = 2;
		(labels)[2] = LocationReporter.getLocaleString(394);
		(labelValues)[2] = 3;
		(labels)[3] = LocationReporter.getLocaleString(395);
		(labelValues)[3] = 4;
		(labels)[4] = LocationReporter.getLocaleString(393);
		(labelValues)[4] = 5;
		(labels)[5] = LocationReporter.getLocaleString(344);
		(labelValues)[5] = 6;
		(labels)[6] = LocationReporter.getLocaleString(434);
		(labelValues)[6] = 7;
		(labels)[7] = LocationReporter.getLocaleString(100);
		(labelValues)[7] = 8;
		(labels)[8] = LocationReporter.getLocaleString(276);
		(labelValues)[8] = 9;
		(labels)[9] = LocationReporter.getLocaleString(350);
		(labelValues)[9] = 0;
	}

	public boolean isInteractive()
	{
		return true;
	}

	private MultiLineLabel createButton(final ScrollPane container, final String labelText)
	{
		return FormScreen.addDefaultButton(container, labelText, false, this.uiHelper.glyphFont);
	}

	/**
	 * Items follow value, but the search button also needs complete fields and no pending request;
	 * value true with an empty note leaves it disabled.
	 */
	private void setButtonsEnabled(final boolean value)
	{
		(typeItem).enabled = value;
		(nameItem).enabled = value;
		(cityItem).enabled = value;
		(noteItem).enabled = value;
		(searchButton).enabled = value;
		(searchButton).enabled = (value && hasValidFields() && !hasRequest());
	}

	@Override
	public Tag getStyle()
	{
		// The type list (mode 2) uses the alternate style.
		return (mode != 2) ? StyleTable.tagNormal : StyleTable.tagAlt;
	}

	@Override
	public Tag getOverlayStyle()
	{
		return null;
	}

	@Override
	public boolean tick(final boolean idle)
	{
		// True only when the parent tick returns true and an edit or reply has marked the screen
		// dirty since the last paint.
		if ((super.tick(idle)) && (dirty))
			return true;
		return false;
	}

	private boolean hasRequest()
	{
		if (request != null)
			return true;
		return false;
	}

	private boolean hasValidFields()
	{
		// Needs a chosen type plus non-empty name, city and note.
		if ((selectedIndex < 0) || (StringUtil.isNullOrEmpty(name)) || (StringUtil.isNullOrEmpty(city)) || (StringUtil.isNullOrEmpty(note)))
			return false;
		return true;
	}

	public void relayout()
	{
		buildContent();
	}

	@Override
	public void onHide()
	{
		// Drops widget references; buildContent creates new ones on the next show or relayout.
		panel = null;
		scrollPane = null;
		optionsPane = null;
		optionItems = null;
		sprite = null;
		typeItem = null;
		nameItem = null;
		cityItem = null;
		noteItem = null;
		searchButton = null;
		image = null;
	}

	/**
	 * Null becomes an empty string; with localize under the "ja" locale the text is converted
	 * before whitespace is collapsed. The name is formatted without localize.
	 */
	private static String formatText(final String value, final boolean localize)
	{
		String result;
		if (value != null)
		{
			result = value;
			if ((localize) && ("ja".equals(LocationReporter.getLocale())))
			{
				result = CharsetUtil.convert(result);
			}
			result = StringUtil.collapseWhitespace(result, true, true, false);
		}
		else
		{
			result = "";
		}
		return result;
	}

	/**
	 * Null or empty clears the field; commit runs in both cases.
	 */
	private static void setTextOrEmpty(final TextField textField, final String text)
	{
		if (StringUtil.isNullOrEmpty(text))
		{
			(textField).setText("");
		}
		else
		{
			(textField).setText(text);
		}
		(textField).commit();
	}

	@Override
	public void onShow()
	{
		mode = 0;
		ready = false;
		dirty = false;
		request = null;
		note = null;
		image = null;
		selectedIndex = -1;
		name = null;
		city = null;
		// A fresh request is submitted before the layout is built; onRequestComplete accepts only
		// the reply to this object.
		request = DateInputScreen.create(this);
		AppState.getCurrent().submit(request);
		buildContent();
	}

	private void setMode(final int target)
	{
		// Modes other than 1 and 2 store the value but leave the panel's child unchanged.
		mode = target;
		switch (mode)
		{
		case 2:
			(panel).setSingleChild(optionsPane);
			if (selectedIndex >= 0)
			{
				(optionItems[selectedIndex]).closeIfReady();
			}
			break;
		case 1:
			(panel).setSingleChild(scrollPane);
			break;
		default:
			break;
		}
	}

	/**
	 * While ready, every key returns 1; otherwise the current mode routes the event to its pane
	 * first and falls back to the key code.
	 */
	public int handleKey(final KeyPress event)
	{
		int result;
		if (!ready)
		{
			switch (mode)
			{
			case 2:
				int focusType = ((optionsPane).handleEvent(event));
				boolean found = false;
				switch (focusType)
				{
				case -2:
					found = true;
					result = 3;
					break;
				case -3:
					result = 3;
					selectedIndex = -1;
					// The selection is found by identity in optionItems and stays -1 if the
					// focused item is none of them.
					final LabeledItem focus = (LabeledItem) ((optionsPane).asTopLevel());
					for (int idx = 0; idx < 10; ++idx)
					{
						if ((optionItems)[idx] == focus)
						{
							selectedIndex = idx;
							break;
						}
					}
					updateUi();
					setMode(1);
					break;
				default:
					switch ((event).keyCode)
					{
					case 8:
						result = 3;
						setMode(1);
						break;
					default:
						result = 4;
						break;
					}
					break;
				}
				// Only the -2 case continues to the line below; the other cases keep the result
				// they set.
				if (!found)
					break;
				result = 3;
				break;
			case 1:
				int mainPaneResult = ((scrollPane).handleEvent(event));
				boolean mainHandled = false;
				switch (mainPaneResult)
				{
				case -2:
					mainHandled = true;
					result = 3;
					break;
				case -3:
					final LabeledItem focusedItem = (LabeledItem) ((scrollPane).asTopLevel());
					result = 3;
					mainHandled = true;
					if (focusedItem == typeItem)
					{
						setMode(2);
						break;
					}
					if (focusedItem == nameItem)
					{
						setTextOrEmpty(nameField, name);
						break;
					}
					if (focusedItem == cityItem)
					{
						setTextOrEmpty(cityField, city);
						break;
					}
					if (focusedItem == noteItem)
					{
						setTextOrEmpty(noteField, note);
						break;
					}
					// Focus on any item not listed here leaves mainHandled false, so the key-code
					// check below decides the result.
					if (focusedItem != searchButton)
					{
						// unknown focus falls back to the key check below
						mainHandled = false;
						break;
					}
					// Blocks a second submission; selectedIndex is at least 0 here because
					// hasValidFields requires it, so both arrays are indexed in range.
					if ((request == null) && (hasValidFields()))
					{
						request = DateInputScreen.createWithNode(this, UiHelper.getUserName(), UiHelper.getCurrentSession(), UiHelper.getAuthState(), (labelValues)[selectedIndex], (labels)[selectedIndex], city, name, stringValue, note);
						AppState.getCurrent().submit(request);
						// Items stay disabled until the reply; onRequestComplete clears request
						// and updateUi then enables them again.
						setButtonsEnabled(false);
					}
					break;
				default:
					result = 4;
					break;
				}
				if (mainHandled)
					break;
				if ((event).keyCode == 8)
				{
					result = 1;
					break;
				}
				result = 4;
				break;
			case 0:
				if ((event).keyCode == 8)
				{
					result = 1;
				}
				else
				{
					result = 4;
				}
				break;
			default:
				result = 4;
				break;
			}
		}
		else
		{
			result = 1;
		}
		return result;
	}

	public final int onEvent(final InputEvent event)
	{
		// A -3 from the panel is passed on as a key press with code 7, so it takes the same path
		// as keyboard input in handleKey.
		final int optionId = (panel).findOptionAt(event);
		switch (optionId)
		{
		case -2:
			return 3;
		case -3:
			return handleKey(KeyPress.ofKeyCode(7));
		default:
			return 4;
		}
	}

	@Override
	public void paint(final GraphicsCanvas g)
	{
		if (!ready)
		{
			// Painting clears dirty, so tick reports only changes made after this frame.
			dirty = false;
			(panel).paintAt(g, 0, 0);
		}
		else
		{
			hide();
		}
	}

	public void buildContent()
	{
		// Every call builds a new panel and scrollPane. Mode 0 gets only a message; other modes
		// get the token line, four items, the sprite and the search button, then updateUi.
		panel = uiHelper.createLayout(false, false);
		scrollPane = ((ScrollPane) ((panel).getContent()));
		FormScreen.addText(scrollPane, LocationReporter.getLocaleString(396), this.boldBodyFont);
		String token;

		if (mode != 0)
		{
			if (!StringUtil.isNullOrEmpty(token = UiHelper.getSessionToken()))
			{
				FormScreen.addText(scrollPane, token, this.bodyFont);
			}
			FormScreen.addText(scrollPane, "", this.bodyFont);

			typeItem = createButton(scrollPane, "");
			nameItem = createButton(scrollPane, "");
			cityItem = createButton(scrollPane, "");
			noteItem = createButton(scrollPane, "");

			FormScreen.attach(scrollPane, sprite = (new SpriteComponent(null)));

			searchButton = FormScreen.addEnabledButton(scrollPane, LocationReporter.getLocaleString(508));

			updateUi();
		}
		else
		{
			FormScreen.addText(scrollPane, LocationReporter.getLocaleString(578), this.bodyFont);
		}
		// The list is built in every mode in labels order, so an optionItems index equals its
		// labels index.
		optionsPane = UiHelper.createPanel(panel);
		FormScreen.addText(optionsPane, LocationReporter.getLocaleString(553), this.boldBodyFont);
		optionItems = new MultiLineLabel[10];
		for (int idx = 0; idx < 10; ++idx)
		{
			final MultiLineLabel option = createButton(optionsPane, (labels)[idx]);
			(optionItems)[idx] = option;
		}
		// Attaches the pane for the current mode to the newly built panel.
		if (mode != 0)
			setMode(mode);
	}

	public void onChange(final Tag field, final Object cookie)
	{
		if (field == StyleTable.tagChange)
		{
			// The edited field is identified by which item has focus in scrollPane, not by the
			// tag's cookie.
			final MultiLineLabel value = (MultiLineLabel) (scrollPane).asTopLevel();
			if (value == nameItem)
				name = formatText((nameField).getText(), false);
			else if (value == cityItem)
				city = formatText((cityField).getText(), true);
			else if (value == noteItem)
				note = formatText((noteField).getText(), true);
			updateUi();
			dirty = true;
		}
	}

	private void updateUi()
	{
		(typeItem).onLabelChanged((selectedIndex >= 0) ? (labels)[selectedIndex] : LocationReporter.getLocaleString(553));
		(nameItem).onLabelChanged(!StringUtil.isNullOrEmpty(name) ? name : LocationReporter.getLocaleString(58));
		(cityItem).onLabelChanged(!StringUtil.isNullOrEmpty(city) ? city : LocationReporter.getLocaleString(85));
		(noteItem).onLabelChanged(!StringUtil.isNullOrEmpty(note) ? note : LocationReporter.getLocaleString(27));
		(sprite).setSprite(image);
		// The sprite is sized only when an image is present.
		if (image != null)
			(sprite).onScroll((image).getWidth(), (image).getHeight());
		setButtonsEnabled(!hasRequest());
	}

	public void onRequestComplete(final DateInputScreen worker)
	{
		int result = 0;
		boolean clearNote = false;
		// Replies to any other request are ignored, and pending stays set.
		if (!worker.equals(request))
			return;
		request = null;
		// A reply with a value posts a message and closes the screen, keeping image and
		// stringValue as they were.
		if (worker.hasValue())
		{
			(reporter).setSource(LocationReporter.getLocaleString(452), 0);
			ready = true;
			return;
		}
		final int value1 = worker.getValue1();
		final int statusCode = worker.getStatusCode();
		Widget widget = null;
		// Case 1 rebuilds the form before the image is read, and the updateUi below puts the new
		// image into the new sprite. Case 3 keeps the screen open, clears the note and points at
		// noteItem. Value1 values not listed leave ready unchanged.
		switch (value1)
		{
		case 1:
			result = 1;
			mode = 1;
			buildContent();
			break;
		case 0:
			ready = true;
			break;
		case 2:
			switch (statusCode)
			{
			case 2:
				widget = cityItem;
				(reporter).setSource(LocationReporter.getLocaleString(86), 2);
				break;
			case 1:
				ready = true;
				break;
			case 0:
				ready = true;
				(reporter).setSource(LocationReporter.getLocaleString(509), 2);
				break;
			}
			break;
		case 3:
			result = 1;
			clearNote = true;
			widget = noteItem;
			(reporter).setSource(LocationReporter.getLocaleString(370), 2);
			break;
		}
		// Only cases 1 and 3 take the image and stringValue from the reply.
		if (result != 0)
		{
			image = worker.decodeData();
			stringValue = worker.getStringValue();
		}
		if (clearNote)
			note = null;
		// The UI is refreshed only when the screen stays open; the item tied to the reply's
		// message then gets closeIfReady.
		if (!ready)
		{
			updateUi();
			if (widget != null)
			{
				(widget).closeIfReady();
			}
		}
		dirty = true;
	}
}
