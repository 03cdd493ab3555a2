package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class DirectionsWizard extends BaseScreen implements TagListener {
    // --- Static UI string constants --------------------------------------------------------------

    private static final String editHeading;
	private static final String timeModeDepartAt;
	private static final String timeModeLeaveNow;
	private static final String timeNowLabel;
	private static final String timeModeArriveBy;
	private static final String dateTimeFormat;
	public static final String startHint;
	public static final String endHint;
	private static final String currentLocationLabel;
	private static final String timeFieldLabel;
	private static final String promptEndText;
	private static final String promptStartText;
	private static final String namedPlaceLabel;
	private static final String currentLocationKey;
	private static final String pickOnMapKey;
	private static final String mode1Label;
	private static final String mode2Label;
	private static final String mode4Label;
	private static final String startRowLabel;
	private static final String endRowLabel;
	private static final String searchKey;
	private static final String searchKeyLabel;
	private static final String stepTitle;
	private static final String stepHelp;
	private static final String transitTimeLabel;
	private static final String modeOptionsLabel;
	private static final String optionLabel1;
	private static final String optionLabel2;
	private static final String optionLabel3;
	private static final String startPromptTitle = LocationReporter.getLocaleString(278);
	private static final String startEmptyLabel = LocationReporter.getLocaleString(34);
	private static final String endEmptyLabel = LocationReporter.getLocaleString(32);
	private static final String confirmLabel = LocationReporter.getLocaleString(43);
	private static final String dateLabel = LocationReporter.getLocaleString(50);
	private static final String timeLabel = LocationReporter.getLocaleString(518);
	private static final CanvasFont headingFont;
	private static final CanvasFont boldFont;
	private static final CanvasFont bodyFont;
	private static final String optionLabel3Unused = null;
	private static final String placeFormat;
	private static final String statusDefault;
	private static final String statusNoPath;
	private static final String statusNoNetwork;
	private static final String viaMarker;
    public static final String statusPickStart;
    public static final String statusPickEnd;

	// --- Instance state ----------------------------------------------------------------------

	private final AppState appState;
	private final LocationReporter locationReporter;

	// Mode-flag bookkeeping
	private int flag1Index;
	private int flag2Index;
	private int flag4Index;

	// Step-pane UI
	private ScrollPane stepPane;
	private OutlinedText stepContent;
	private int stepIndex;

	private Widget enabledButton;

	// Rows of the start/end choice step
	private Widget currentLocationRow;
	private Widget searchRow;
	private Widget pickOnMapRow;
	private Widget markerRow;

	// Main-form buttons (owned by the inherited `scrollPane`)
	private ActionButton startButton;
	private ActionButton endButton;
	private ActionButton timeButton;

	private boolean markerVisible;
	private boolean statusPending = false;

	// Advertises hints while the main form or the map picking is shown.
	private LocationReporter statusReporter;

	// Picker / prompt widgets
	private DateInputScreen dateScreen;
	private TextField timeField;
	private TextField modeSelector;

	// Map-pick bookkeeping
	private Coordinate savedPosition;
	private long stepDeadline;

	// Working request / selection state
	private DateInputScreen request;

	// Inline step-form rows
	private MultiLineLabel transitRow;
	private ActionButton dateButton;
	private TextWidget dateText;
	private TextWidget timeText;

	private Date date;
	private int selectedMode;
	private TreeNode selectedNode;
	private int allowedFlags;
	private int travelMode;

	public boolean endPlaceSet;
	public boolean useNowTime = true;
	// Current wizard step; -1 while hidden, 0 for the main form.
	public int state = -1;
	public int timeFieldX;
	public int timeFieldWidth;

	// -------------------------------------------------------------------------
	// Static helpers
	// -------------------------------------------------------------------------

	private static void logEvent(String name) {
		EventLogger.appendEvent((short) 4, "q", name);
	}

	private void loadMemory() {
		// Assign a stable index to each allowed travel-mode flag.
		int next = 0;
		flag1Index = -1;
		flag2Index = -1;
		flag4Index = -1;
		if (hasFlag(1)) flag1Index = next++;
		if (hasFlag(2)) flag2Index = next++;
		if (hasFlag(4)) flag4Index = next;

		int defaultMode;
		if ("ja".equals(LocationReporter.getLocale())) {
			defaultMode = 2;
		} else {
			defaultMode = flagToMode(0);
		}

		// Recall the last-used travel mode from local storage.
		travelMode = defaultMode;
		FileStore store = LocationReporter.getInstance().getStorage();
		DataInput in = PersistentStore.openInputFrom(store, "tabFlagMemory");
		if (in != null) {
			try {
				travelMode = in.readInt();
			} catch (IOException e) {
				store.exists("tabFlagMemory");
			}
		}

		// Reset step state.
		request = new DateInputScreen();
		state = -1;
		selectedMode = 0;
		date = new Date();
		useNowTime = true;
		stepIndex = 0;
	}

	public final void onHide() {
		super.onHide();
		state = -1;
		selectedNode = null;

		FileStore store = LocationReporter.getInstance().getStorage();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutput out = new DataOutputStream(buf);
		try {
			out.writeInt(travelMode);
		} catch (IOException e) {
			store.exists("tabFlagMemory");
		}
		store.writeChunk(buf.toByteArray(), "tabFlagMemory");
	}

    // -------------------------------------------------------------------------
    // Rebuild the main-form scrollPane from current model state
    // -------------------------------------------------------------------------

    private void buildLayout() {
        // Remember which row was selected before rebuild.
        int savedIndex = UiHelper.countKindOneBefore(scrollPane, scrollPane.asTopLevel());

        // Derive column width from the widest marker prefix.
        scrollPane.reset();
        int widthS = headingFont.stringWidth(UiHelper.markChar('s'));
        int widthE = headingFont.stringWidth(UiHelper.markChar('e'));
        int widthC = headingFont.stringWidth(UiHelper.markChar('C'));
        int labelWidth = 4 + Math.max(Math.max(widthS, widthE), widthC);

        // When several travel modes are offered, insert the mode switch row.
        TabbedPanel modeMenu = getModeMenu();
        if (UiHelper.hasMultipleEntries(modeMenu)) {
            String via = viaMarker + " " + (char) 0x00BB;
            openCursorAt(scrollPane, via, false, labelWidth);
        }

        // Start/end row buttons.
        String startLabel = startRowLabel;
        int endIndent = labelWidth - widthS - 4;
        ScrollPane pane = scrollPane;
        CanvasFont valueFont = headingFont;
        String startValue;
        if (hasStartPlace()) {
            startValue = placeLabel(getStartPlace());
        } else {
            startValue = startEmptyLabel;
        }
        startButton = addButton(pane,
            addLabeledField(pane, startLabel, endIndent, valueFont, -16777216,
                startValue, labelWidth,
                bodyFont, -16621882));

        endIndent = labelWidth - widthE - 4;
        pane = scrollPane;
        String endLabel = endRowLabel;
        valueFont = headingFont;
        String endValue;
        if (hasEndPlace()) {
            endValue = placeLabel(getEndPlace());
        } else {
            endValue = endEmptyLabel;
        }
        endButton = addButton(pane,
            addLabeledField(pane, endLabel, endIndent, valueFont, -16777216,
                endValue, labelWidth,
                bodyFont, -16621882));

        // Optional departure/arrival time row (transit mode only).
        timeButton = null;
        if (travelMode == 2 && Route.isPrimaryAvailable()) {
            timeFieldX = labelWidth - widthC - 4;
            timeFieldWidth = labelWidth;
            pane = scrollPane;
            String timeLabel = timeFieldLabel;
            endIndent = timeFieldX;
            valueFont = headingFont;
            String timeValue;
            if (useNowTime) {
                timeValue = timeNowLabel;
            } else {
                // Choose format template by selected time-mode constant.
                String template = "";
                switch (selectedMode) {
                    case 0: template = timeModeLeaveNow; break;
                    case 1: template = timeModeDepartAt; break;
                    case 2: template = timeModeArriveBy; break;
                }
                timeValue = StringUtil.formatMessage(
                    template, formatDate(selectedMode == 2));
            }
            Widget timeRow = addLabeledField(pane, timeLabel, endIndent, valueFont, -16777216,
                timeValue, timeFieldWidth,
                bodyFont, -16621882);
            timeButton = addButton(pane, timeRow);
        }

        // Divider + mode-options row.
        FormScreen.addDivider(scrollPane, 4);
        pane = scrollPane;
        String modeLabel;
        if (travelMode != 2) {
            modeLabel = modeOptionsLabel;
        } else {
            modeLabel = transitTimeLabel;
        }
        enabledButton = FormScreen.addEnabledButton(pane, modeLabel);

        // Restore scroll position onto the same logical row (or the first row).
        if (savedIndex == -1) savedIndex = 0;
        scrollPane.tryScrollToChild(FormScreen.findNthSelectable(scrollPane, savedIndex));
    }

    // -------------------------------------------------------------------------
    // Sub-screen step builder
    // -------------------------------------------------------------------------

    private void buildStep() {
        stepContent = ui.createLayout(false, false);
        stepPane = (ScrollPane) stepContent.getContent();

        switch (state) {
            case 7:
                FormScreen.addText(stepPane,
                    UiHelper.markChar('s') + " " + startEmptyLabel, headingFont);
                boolean notStartFallback = !hasEndPlace() || !getEndPlace().isSource2();
                addMenuItems(notStartFallback, stepPane);
                stepPane.selectFirstClickable();
                break;

            case 8:
                FormScreen.addText(stepPane,
                    UiHelper.markChar('e') + " " + endEmptyLabel, headingFont);
                boolean notEndFallback = !hasStartPlace() || !getStartPlace().isSource2();
                addMenuItems(notEndFallback, stepPane);
                stepPane.selectFirstClickable();
                break;

            case 9: {
                // Table of travel options.
                FormScreen.addText(stepPane, editHeading, headingFont);
                modeSelector.clear();
                FormScreen.addTextInput(stepPane, optionLabel1, modeSelector, bodyFont);
                FormScreen.addTextInput(stepPane, optionLabel2, modeSelector, bodyFont);
                FormScreen.addTextInput(stepPane, optionLabel3, modeSelector, bodyFont);
                modeSelector.getOption(selectedMode).detach();
                FormScreen.addDivider(stepPane, 4);

                if (!hasStartPicker()) {
                    // Inline date + time rows.
                    if (useNowTime) {
                        date = new Date();
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    dateText = addTextLabel(stepPane, TimeUtil.formatDateStamp(cal), 0, bodyFont, -16621882);
                    dateButton = addButton(stepPane, addLabeledTextField(stepPane, dateLabel, 0, headingFont, -16777216, dateText));
                    timeText = addTextLabel(stepPane, TimeUtil.formatHourMinute(cal), 0, bodyFont, -16621882);
                    addButton(stepPane, addLabeledTextField(stepPane, timeLabel, 0, headingFont, -16777216, timeText));
                } else {
                    // Single date-picker row.
                    transitRow = openCursor(stepPane, formatDate(false), false);
                }

                FormScreen.addDivider(stepPane, 4);
                FormScreen.addEnabledButton(stepPane, confirmLabel);

                if (!hasStartPicker()) {
                    stepPane.tryScrollToChild(dateButton);
                } else {
                    stepPane.tryScrollToChild(transitRow);
                }
                break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Sub-step transitions
    // -------------------------------------------------------------------------

    private void enterStep(int newStep) {
        stepIndex = newStep;
        String value;
        switch (stepIndex) {
            case 1:
                // Show the date picker, starting from "now" unless a time was chosen.
                setState(10);
                if (useNowTime) {
                    date = new Date();
                }
                dateScreen.setDate(date);
                dateScreen.setInputMode(3);
                dateScreen.show();
                break;

            case 2:
                // Edit the selected list entry in the input field.
                Waypoint prev = getItemAt(getPreviousIndex(stepPane));
                if (isValidItem(prev)) {
                    textField.setText(prev.query);
                    setState(stepStatusCode());
                    textField.commit();
                }
                break;

            case 3:
            case 4:
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                if (stepIndex == 3) {
                    value = TimeUtil.formatDateStamp(cal);
                    setState(13);
                } else {
                    value = TimeUtil.formatHourMinute(cal);
                    setState(14);
                }
                timeField.setText(value);
                timeField.commit();
                break;

            case 0:
                // Enter directly into the text-input field.
                textField.setText("");
                setState(stepStatusCode());
                textField.commit();
                break;
        }
    }

    public final void onChange(Tag control, Object data) {
        if (StyleTable.TAG_OK.equals(control)) {
            // Steps 0 and 2 finish by taking the typed text as the place.
            boolean applyInput = false;
            switch (stepIndex) {
                case 0:
                    applyInput = true;
                    break;

                case 1: // date/time picked
                    useNowTime = false;
                    date = dateScreen.getDate();
                    transitRow.onLabelChanged(formatDate(false));
                    state = 9;
                    break;

                case 2: {
                    String s = textField.getText().trim();
                    String name = FormScreen.getSelectedName(stepPane);
                    if (!s.equals(name)) {
                        addItem(Waypoint.fromQuery(name));
                        if (!StringUtil.isNullOrEmpty(s)) {
                            removeItem(Waypoint.fromQuery(s));
                        }
                    }
                    applyInput = true;
                    break;
                }

                case 3:
                case 4: { // time fields committed
                    Date parsed;
                    if (stepIndex != 3) {
                        parsed = TimeUtil.parseDate(timeField.getText(), date);
                    } else {
                        parsed = TimeUtil.parseTime(timeField.getText(), date);
                    }
                    if (parsed != null) {
                        useNowTime = false;
                        date = parsed;
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        dateText.setText(TimeUtil.formatDateStamp(cal));
                        timeText.setText(TimeUtil.formatHourMinute(cal));
                    }
                    state = 9;
                    break;
                }

                default:
                    break;
            }
            if (applyInput) {
                String s1 = textField.getText().trim();
                if (!StringUtil.isNullOrEmpty(s1)) {
                    setRequestPlace(Waypoint.fromQuery(s1));
                }
                setState(0);
            }
            textField.setText("");
        } else if (StyleTable.TAG_BACK.equals(control) || StyleTable.TAG_MENU.equals(control)) {
            goBack();
        }
    }

    public final int handleKey(KeyPress event) {
        if (event.keyCode == 8) {
            logEvent("b");
            return goBack();
        }
        return handleCommand(event);
    }

    private int handleCommand(Object event) {
        statusPending = false;
        statusReporter.setSecondaryName(null);

        int selIdx;
        switch (state) {

            case 0: {
                if (event instanceof KeyPress) {
                    KeyPress ke = (KeyPress) event;
                    if (ke.keyCode == 20) {
                        // Swap start and destination.
                        Waypoint swap = request.from;
                        request.from = request.to;
                        request.to = swap;
                        buildLayout();
                        return 3;
                    }
                    selIdx = content.handleEvent(ke);
                } else {
                    selIdx = content.findOptionAt((InputEvent) event);
                }
                switch (selIdx) {
                    case -3: {
                        String sel = FormScreen.getSelectedName(scrollPane);
                        int action;
                        Widget top = scrollPane.asTopLevel();
                        if (top == startButton) {
                            action = 0;
                        } else if (top == endButton) {
                            action = 1;
                        } else if (top == timeButton) {
                            action = 2;
                        } else if (StringUtil.isNullOrEmpty(sel)) {
                            action = 3;
                        } else if (sel.indexOf(viaMarker) != -1) {
                            action = 4;
                        } else {
                            action = 3;
                        }

                        switch (action) {
                            case 1:
                                logEvent("e");
                                setState(8);
                                return 3;
                            case 2:
                                logEvent("t");
                                setState(9);
                                return 3;
                            case 3: {
                                int prefilterBits = 0;
                                if (hasStartPlace()) {
                                    if (hasEndPlace()) {
                                        prefilterBits = 3;
                                        if (enabledButton != null) {
                                            scrollPane.tryScrollToChild(enabledButton);
                                        }
                                    } else {
                                        prefilterBits = 1;
                                        showEndButton();
                                    }
                                } else {
                                    prefilterBits = 0;
                                    showStartButton();
                                }

                                switch (prefilterBits) {
                                    case 0:
                                    case 1:
                                        statusPending = true;
                                        LocationReporter rep = statusReporter;
                                        String hint;
                                        if (prefilterBits == 0) hint = startHint;
                                        else hint = endHint;
                                        rep.setSecondaryName(hint);
                                        return 3;
                                    default:
                                        removeItem(getStartPlace());
                                        removeItem(getEndPlace());
                                        return 1;
                                }
                            }
                            case 4:
                                setTravelMode(flagToMode((modeToFlagIndex(travelMode) + 1) % getModeMenu().getItems().size()));
                                return 3;

                            case 0:
                                logEvent("s");
                                setState(7);
                                return 3;
                        }
                        return 3;
                    }
                    default:
                        setTravelMode(flagToMode(getModeMenu().selectedIndex));
                        return 3;
                }
            }
            case 1:
            case 2: {
                if (event instanceof KeyPress && ((KeyPress) event).keyCode != 7) {
                    return 5;
                }
                setRequestPlace(Waypoint.fromCoordinates(appState.getPosition()));
                setState(state == 1 ? 3 : 4);
                return 3;
            }

            case 5:
            case 6: {
                if (event instanceof KeyPress)
                    selIdx = stateController.getPromptState().handleKey((KeyPress) event);
                else
                    selIdx = stateController.getPromptState().onEvent((InputEvent) event);
                switch (selIdx) {
                    case 1:
                        selectedNode = TreeNode.getInstance().getCurrentChild();
                        TreeNode.getInstance().setFlags((byte) 0);
                        if (selectedNode instanceof Place) {
                            setRequestPlace(Waypoint.fromPlace((Place) selectedNode));
                        }
                        stateController.getPromptState().hide();
                        setState(0);
                        return 3;
                    case 2:
                        return goBack();
                    default:
                        return 3;
                }
            }
            case 7:
            case 8:
            case 9: {
                if (event instanceof KeyPress)
                    selIdx = stepContent.handleEvent((KeyPress) event);
                else
                    selIdx = stepContent.findOptionAt((InputEvent) event);

                switch (selIdx) {
                    case -4:
                        if (state != 8 && state != 7) {
                            break;
                        }
                        enterStep(2);
                        return 4;
                    case -3:
                        break;
                    default:
                        return 4;
                }

                int action;
                Widget row = stepPane.asTopLevel();
                if (state != 9) {
                    // The rows are told apart by widget first: without the locale table their
                    // labels are alike.
                    if (row != null && row == currentLocationRow) action = 0;
                    else if (row != null && row == searchRow) action = 1;
                    else if (row != null && row == markerRow) action = 2;
                    else if (row != null && row == pickOnMapRow) action = 3;
                    else if (matchesMarker(stepPane)) action = 2;
                    else if (matchesPrimary(stepPane)) action = 1;
                    else if (pickOnMapKey.equals(FormScreen.getSelectedName(stepPane))) action = 3;
                    else if (currentLocationKey.equals(FormScreen.getSelectedName(stepPane))) action = 0;
                    else action = 4;
                } else {
                    int idx = UiHelper.countKindOneBefore(stepPane, stepPane.asTopLevel());
                    int evtKind;
                    if (!hasStartPicker()) {
                        switch (idx) {
                            case 3:
                                evtKind = 7;
                                break;
                            case 4:
                                evtKind = 8;
                                break;
                            default:
                                evtKind = 6;
                                break;
                        }
                    } else {
                        switch (idx) {
                            case 3:
                                evtKind = 5;
                                break;
                            default:
                                evtKind = 6;
                                break;
                        }
                    }
                    action = evtKind;
                }
                if (action <= 4) {
                    if (isEditingStep()) {
                        EventLogger.appendEvent((short) 4, "s", String.valueOf(action));
                    } else if (state == 2 || state == 4 || state == 6 || state == 8 || state == 12) {
                        EventLogger.appendEvent((short) 4, "e", String.valueOf(action));
                    }
                }

                switch (action) {
                    case 0:
                        setRequestPlace(Waypoint.fromCoordinatesAlt(locationReporter.getLocation()));
                        setState(0);
                        return 3;
                    case 1:
                        enterStep(0);
                        return 3;
                    case 2:
                        int fallback = state == 7 ? 5 : 6;
                        setState(fallback);
                        return 3;
                    case 3:
                        int fallback2 = state == 7 ? 1 : 2;
                        setState(fallback2);
                        return 3;
                    case 4:
                        Waypoint place = getItemAt(getPreviousIndex(stepPane));
                        setRequestPlace(place);
                        break;
                    case 5:
                        enterStep(1);
                        return 3;
                    case 6:
                        int modeSel = modeSelector.getSelectedIndex();
                        if (modeSel != selectedMode) {
                            useNowTime = false;
                            selectedMode = modeSel;
                        }
                        break;
                    case 7:
                        enterStep(3);
                        return 3;
                    case 8:
                        enterStep(4);
                        return 3;
                    default:
                        return 3;
                }
                setState(0);
                return 3;
            }

            default:
                return 4;
        }
    }

    // -------------------------------------------------------------------------
    // Update status label based on route result
    // -------------------------------------------------------------------------

    public final void updateStatus(Route result) {
        applyRequestMode(result);
        String msg = null;
        switch (result.kind) {
            default:
                showStartButton();
                msg = statusDefault;
                break;
            case 3: {
                String name = null;
                if (!result.canExtendStart()) {
                    if (result.canExtendEnd()) {
                        name = result.endPoint.name;
                        showEndButton();
                    }
                } else {
                    showStartButton();
                    name = result.startPoint.name;
                }
                if (!StringUtil.isNullOrEmpty(name)) {
                    msg = StringUtil.formatMessage(placeFormat, name);
                }
                break;
            }
            case 5:
                showStartButton();
                msg = statusNoPath;
                break;
            case 6:
                if (timeButton != null) {
                    scrollPane.tryScrollToChild(timeButton);
                }
                msg = statusNoNetwork;
                break;
        }
        if (!StringUtil.isNullOrEmpty(msg)) {
            statusPending = true;
            statusReporter.setSecondaryName(msg);
        }
    }

    private void setState(int newState) {
        // Leaving the map preview restores the saved map position.
        if (state == 3 || state == 4) {
            appState.setPosition(savedPosition);
        }

        state = newState;
        switch (state) {
            case -1:
                hide();
                break;

            case 0:
                buildLayout();
                break;

            case 3:
            case 4: {
                // Move the map to the start/end point for one second.
                savedPosition = appState.getPosition();
                Coordinate dest;
                if (state == 3) {
                    dest = getStartPlace().coordinates;
                } else {
                    dest = getEndPlace().coordinates;
                }
                appState.setPosition(dest);
                stepDeadline = System.currentTimeMillis() + 1000;
                break;
            }

            case 5:
                stateController.getPromptState().showCustomTitle(promptStartText);
                break;

            case 6:
                stateController.getPromptState().showCustomTitle(promptEndText);
                break;

            case 7:
            case 8:
            case 9:
                buildStep();
                break;

            default:
                break;
        }

        // Advertise the map-picking hint while picking a point on the map.
        if (state == 1) {
            statusReporter.setSecondaryName(statusPickStart);
        } else if (state == 2) {
            statusReporter.setSecondaryName(statusPickEnd);
        } else {
            statusReporter.setSecondaryName(null);
        }
    }

    // -------------------------------------------------------------------------
    // Rebuild the travel-mode tabs
    // -------------------------------------------------------------------------

    public final void onRefresh() {
        TabbedPanel modeMenu = new TabbedPanel(UiHelper.horizontalMargin, UiHelper.verticalMargin, ui.getInnerWidth(), ui.getContentWidth(false), boldFont, false);
        Vector pages = new Vector();
        if (hasFlag(1)) {
            ScrollPane c1 = UiHelper.createPanel(modeMenu);
            pages.addElement(new GraphicsCanvas(c1, mode1Label, boldFont));
        }
        if (hasFlag(2)) {
            ScrollPane c2 = UiHelper.createPanel(modeMenu);
            pages.addElement(new GraphicsCanvas(c2, mode2Label, boldFont));
        }
        if (hasFlag(4)) {
            ScrollPane c3 = UiHelper.createPanel(modeMenu);
            pages.addElement(new GraphicsCanvas(c3, mode4Label, boldFont));
        }
        modeMenu.setItems(pages);
        modeMenu.setSelectedIndex(modeToFlagIndex(travelMode));
        content = modeMenu;
        scrollPane = (ScrollPane) modeMenu.getSelectedItem();
        buildLayout();
    }

    // -------------------------------------------------------------------------
    // Set travel mode and rebuild layout
    // -------------------------------------------------------------------------

    private void setTravelMode(int newMode) {
        if (travelMode != newMode) {
            travelMode = newMode;
            String postfix;
            switch (newMode) {
                case 2:
                    postfix = "mt";
                    break;
                case 4:
                    postfix = "mw";
                    break;
                default:
                    postfix = "md";
                    break;
            }
            logEvent(postfix);
            getModeMenu().setSelectedIndex(modeToFlagIndex(travelMode));
            scrollPane = (ScrollPane) getModeMenu().getSelectedItem();
            buildLayout();
        }
    }

    // -------------------------------------------------------------------------
    // Map marker drawing
    // -------------------------------------------------------------------------

    private void drawMarkers(GraphicsCanvas g, boolean player1, boolean player2) {
        if (hasStartPlace() && getStartPlace().coordinates != null && (!player1 || state == 3)) {
            Point pt = appState.toScreenPoint(getStartPlace().coordinates);
            ui.drawMarkerKind(g, (byte) 4, pt.x, pt.y, 0);
        }
        if (hasEndPlace() && getEndPlace().coordinates != null && (player1 || state == 4)) {
            Point pt = appState.toScreenPoint(getEndPlace().coordinates);
            ui.drawMarkerKind(g, (byte) 5, pt.x, pt.y, 0);
        }
        if (player2) {
            // Draw the label near the endpoint being shown.
            boolean isStart = !player1;
            Point anchor;
            if (isStart) {
                anchor = appState.toScreenPoint(getEndPlace().coordinates);
            } else {
                anchor = appState.toScreenPoint(getStartPlace().coordinates);
            }
            String label;
            if (isStart) {
                label = LocationReporter.getLocaleString(93);
            } else {
                label = LocationReporter.getLocaleString(482);
            }
            FramedPanel pop = ui.createPopupMenu(new String[]{label}, new CanvasFont[]{font}, anchor.x, anchor.y);
            pop.paintAt(g, (ui.getInnerWidth() - pop.width) / 2, 0);
        }
    }

    // -------------------------------------------------------------------------
    // paint — drive current state
    // -------------------------------------------------------------------------

    public final void paint(GraphicsCanvas c) {
        switch (state) {
            case 3:
            case 4: {
                boolean editing_start1 = state == 3;
                drawMarkers(c, editing_start1, true);
                return;
            }
            case 1:
            case 2: {
                // Blinking target marker.
                char icon;
                if (markerVisible) {
                    icon = UiHelper.getIconCharFor(appState);
                } else if (state != 1) {
                    icon = '\ued1a';
                } else {
                    icon = '\ued1b';
                }
                ui.drawTargetStrip(c, ui.width / 2, ui.selectedIndex / 2, icon);
                boolean editing_start2 = state == 1;
                drawMarkers(c, editing_start2, false);
                return;
            }
            case 0:
                super.paint(c);
                if (statusPending) {
                    statusReporter.drawStatus(c);
                }
                return;
            case 5:
            case 6:
                stateController.getPromptState().paint(c);
                return;
            case 7:
            case 8:
            case 9:
                stepContent.paintAt(c, 0, 0);
                return;
            default:
                return;
        }
    }

    // -------------------------------------------------------------------------
    // tick — drive state-specific animation / timeout logic
    // -------------------------------------------------------------------------

    public final boolean tick(boolean blink) {
        switch (state) {
            case 1:
            case 2:
                if (blink) {
                    markerVisible = !markerVisible;
                    return true;
                }
                return false;

            case 3:
            case 4:
                if (stepDeadline < System.currentTimeMillis()) {
                    // Preview time elapsed; return to the form.
                    setState(0);
                    return true;
                }
                return false;

            case 5:
            case 6:
                return stateController.getPromptState().tick(blink);

            case 7:
            case 8:
            case 9:
                return recordElapsed(stepContent);

            case 0:
                return super.tick(blink);

            default:
                return super.tick(blink);
        }
    }

    // -------------------------------------------------------------------------
    // Back-stack navigation
    // -------------------------------------------------------------------------

    private int goBack() {
        switch (state) {
            case 0:
                logEvent("b");
                setState(-1);
                return 2;

            case 1:
            case 11:
                state = 7;
                return 3;

            case 2:
            case 12:
                state = 8;
                return 3;

            case 3:
            case 4:
                return 3;

            case 5:
            case 6:
                stateController.getPromptState().hide();
                int backTo = state == 5 ? 7 : 8;
                state = backTo;
                return 3;

            case 10:
            case 13:
            case 14:
                state = 9;
                return 3;

            default:
                setState(0);
                return 3;
        }
    }

    // -------------------------------------------------------------------------
    // relayout — rebuild live sub-state
    // -------------------------------------------------------------------------

    public final void relayout() {
        super.relayout();
        switch (state) {
            case 5:
            case 6:
                stateController.getPromptState().relayout();
                return;
            case 7:
            case 8:
            case 9:
                // Capture the currently focused child before rebuilding.
                int focusedChild = -1;
                int selectedOption = -1;
                if (stepPane != null) {
                    focusedChild = stepPane.indexOfChild(stepPane.getActiveChild());
                    if (state == 9) {
                        // Also capture which travel-time option was highlighted.
                        selectedOption = modeSelector.getSelectedIndex();
                    }
                }
                buildStep();
                if (focusedChild != -1) {
                    stepPane.tryScrollToChild(stepPane.getChild(focusedChild));
                    if (selectedOption != -1) {
                        modeSelector.getOption(selectedOption).detach();
                    }
                }
        }
    }

    // -------------------------------------------------------------------------
    // Accessors / public API
    // -------------------------------------------------------------------------

    public final Route buildRequest() {
        if (hasStartPlace() && hasEndPlace()) {
            if (travelMode == 2) {
                Route entry = new RecordEntry(request, ui.iconCache);
                if (!useNowTime) {
                    entry.date = date;
                    entry.revision = selectedMode;
                }
                return entry;
            } else if (travelMode == 4) {
                return new TrailerMessage(request);
            } else {
                return new DirectionsData(request);
            }
        } else {
            throw new IllegalStateException("DirectionsWizard.getRequest() called too early!");
        }
    }

    public final void setRequest(DateInputScreen req) {
        loadMemory();
        request = req;
        // Auto-fill the start point with the current location if none was already provided.
        if (locationReporter.hasSource() && locationReporter.hasPreciseFix() && !hasStartPlace()) {
            request.from = Waypoint.fromCoordinatesAlt(locationReporter.getLocation());
        }
        super.show();
    }

    // -------------------------------------------------------------------------
    // Populate the picker scrollPane with the place choices
    // -------------------------------------------------------------------------

    private void addMenuItems(boolean hasStart, ScrollPane target) {
        currentLocationRow = null;
        markerRow = null;
        if (locationReporter.hasSource() && hasStart && locationReporter.hasPreciseFix()) {
            currentLocationRow = openCursor(target, currentLocationKey, false);
        }
        searchRow = openCursor(target, searchKey, false);
        pickOnMapRow = openCursor(target, pickOnMapKey, false);
        if (TreeNode.getInstance().hasNestedChild()) {
            markerRow = createMarkerCursor(target);
        }
        openItems(target);
    }

    // -------------------------------------------------------------------------
    // onEvent — process an input event
    // -------------------------------------------------------------------------

    public final int onEvent(InputEvent e) {
        if (state == 1 || state == 2 || state == 3 || state == 4) {
            return 5;
        }
        if (!e.isPointer()) {
            if (e.isEnd()) {
                return handleCommand(KeyPress.ofKeyCode(3));
            }
            return handleCommand(e);
        }
        return handleCommand(KeyPress.ofKeyCode(4));
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private void setRequestPlace(Waypoint wp) {
        if (!isEditingStep()) {
            request.to = wp;
        } else {
            request.from = wp;
        }
    }

    private int modeToFlagIndex(int mode) {
        switch (mode) {
            default:
                return 0;
            case 1:
                return hasFlag(1) ? flag1Index : 0;
            case 2:
                return hasFlag(2) ? flag2Index : 0;
            case 4:
                return hasFlag(4) ? flag4Index : 0;
        }
    }

    private int flagToMode(int flagIndex) {
        if (flagIndex == flag2Index) return 2;
        if (flagIndex == flag4Index) return 4;
        else return 1;
    }

    public final boolean isStepActive() {
        if (active) {
            boolean match;
            match = false;
            if (state == 1 || state == 2) {
                match = true;
            }
            return match;
        }
        return false;
    }

    private boolean isEditingStep() {
        boolean match;
        match = false;
        if (state == 1 || state == 7 || state == 5
            || state == 11
            || state == 3) {
            match = true;
            return match;
        }
        return match;
    }

    private boolean hasStartPicker() {
        return this.dateScreen != null;
    }

    private boolean hasEndPlace() {
        return getEndPlace() != null;
    }

    private boolean hasStartPlace() {
        return getStartPlace() != null;
    }

    public final boolean isIdle() {
        boolean match;
        match = false;
        if (state == -1) {
            match = true;
            return match;
        }
        return match;
    }

    private boolean hasFlag(int flag) {
        return (allowedFlags & flag) != 0;
    }

    public static boolean isPlaceUsable(Waypoint wp) {
        boolean match;
        match = false;
        if (wp != null) {
            if (!wp.isSource1() && !wp.isSource2()) {
                match = true;
            }
            return match;
        }
        return match;
    }

    public static int availableModes() {
        int modes = 0;
        if (FixedVector.supportsFlagOne()) {
            modes |= 1;
        }
        if (FixedVector.supportsFlagTwo()) {
            modes |= 2;
        }
        if (FixedVector.supportsFlagFour()) {
            modes |= 4;
        }
        return modes;
    }

    private int stepStatusCode() {
        switch (state) {
            case 7:
                return 11;
            case 8:
                return 12;
            default:
                return 10;
        }
    }

    public final Tag getStyle() {
        switch (state) {
            case 0:
                return StyleTable.TAG_BACK;
            case 3:
            case 4:
                return null;
        }
        return StyleTable.TAG_MENU;
    }

    // -------------------------------------------------------------------------
    // Display-name resolution
    // -------------------------------------------------------------------------

    public static String placeLabel(Waypoint wp) {
        if (wp == null) {
            return "";
        }

        switch (wp.source) {
            case 1:
                return currentLocationLabel;

            case 2:
                return namedPlaceLabel;

            case 3:
            case 5:
                if (StringUtil.isNullOrEmpty(wp.query)) {
                    return StringUtil.isNullOrEmpty(wp.name) ? currentLocationLabel : wp.name;
                }
                return wp.query;

            case 4:
                return wp.query + " " + "\u0001\ued1f";

            default:
                return wp.query;
        }
    }

    // -------------------------------------------------------------------------
    // Infrastructure helpers
    // -------------------------------------------------------------------------

    public final void applyRequestMode(Route result) {
        int newMode;
        if (!(result instanceof RecordEntry)) {
            if (result instanceof TrailerMessage && FixedVector.supportsFlagFour()) {
                newMode = 4;
            } else {
                newMode = 1;
            }
        } else {
            newMode = 2;
        }
        restoreRequest(result.createSnapshot(), newMode);
    }

    private String formatDate(boolean showTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (!showTime) {
            return StringUtil.formatMessage(dateTimeFormat,
                TimeUtil.formatClock(cal),
                TimeUtil.formatMonthDay(cal));
        } else {
            return TimeUtil.formatMonthDay(cal);
        }
    }

    // -------------------------------------------------------------------------
    // Return the bottom-strip overlay tag
    // -------------------------------------------------------------------------

    public final Tag getOverlayStyle() {
        switch (state) {
            case 3:
            case 4:
                return null;
        }
        return LocationReporter.hasSoftKeys() ? null : StyleTable.TAG_OPTIONS;
    }

    // -------------------------------------------------------------------------
    // Typed field accessors
    // -------------------------------------------------------------------------

    private TabbedPanel getModeMenu() {
        return (TabbedPanel) this.content;
    }

    private Waypoint getStartPlace() {
        return this.request.from;
    }

    private Waypoint getEndPlace() {
        return this.request.to;
    }

    // -------------------------------------------------------------------------
    // Scroll helpers
    // -------------------------------------------------------------------------

    private void showEndButton() {
        scrollPane.tryScrollToChild(endButton);
    }

    private void showStartButton() {
        scrollPane.tryScrollToChild(startButton);
    }

    // -------------------------------------------------------------------------
    // onShow — reinitialize state
    // -------------------------------------------------------------------------

    public final void onShow() {
        FixedVector.getDisplay().show();
        super.onShow();
        refreshAll();
        setState(0);
        endPlaceSet = hasEndPlace();
    }

    // -------------------------------------------------------------------------
    // restoreRequest — restore (or set) the current route request
    // -------------------------------------------------------------------------

    public final void restoreRequest(DateInputScreen ctx, int mode) {
        travelMode = mode;
        request = ctx;
        super.show();
    }

    // -------------------------------------------------------------------------
    // setPlace — convenience: set a prototype message and show the wizard
    // -------------------------------------------------------------------------

    /** The wizard step shown: 1 choosing the start, 2 choosing the end. */
    public final int getStep() {
        return stepIndex;
    }

    public final void setPlace(ProtoMessage proto) {
        DateInputScreen screen = new DateInputScreen();
        screen.request = proto;
        setRequest(screen);
    }

    // -------------------------------------------------------------------------
    // Create an ActionButton row and append it to the pane
    // -------------------------------------------------------------------------

    private ActionButton addButton(ScrollPane pane, Widget child) {
        ActionButton row = new ActionButton(0, 0, getCursorSize(pane), child);
        pane.appendChild(row);
        return row;
    }

    // -------------------------------------------------------------------------
    // Text row with explicit offset and color
    // -------------------------------------------------------------------------

    private TextWidget addTextLabel(ScrollPane pane, String text, int x, CanvasFont font, int style) {
        TextWidget widget = new TextWidget(x, 0, getCursorSize(pane) - x - 8, font, text);
        widget.color = style;
        return widget;
    }

    // -------------------------------------------------------------------------
    // Labelled row: prefix label + value text on the same line
    // -------------------------------------------------------------------------

    private BoxLayoutPanel addLabeledField(ScrollPane pane, String prefix, int indent, CanvasFont prefixFont, int textStyle, String text, int textWidth, CanvasFont textFont, int textColor) {
        return addLabeledTextField(pane, prefix, indent, prefixFont, textStyle, addTextLabel(pane, text, textWidth, textFont, textColor));
    }

    private BoxLayoutPanel addLabeledTextField(ScrollPane pane, String prefix, int indent, CanvasFont prefixFont, int textStyle, TextWidget textWidget) {
        BoxLayoutPanel row = new BoxLayoutPanel(false);
        row.appendChild(addTextLabel(pane, prefix, indent, prefixFont, textStyle));
        row.appendChild(textWidget);
        return row;
    }

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public DirectionsWizard(StateController controller, AppState appState,
                         LocationReporter locReporter, MainCanvas ui,
                         LocationReporter statusReporter,
                         ItemListMenu parent, int allowedModes) {
        super(controller, ui, searchKey, searchKeyLabel, stepTitle, stepHelp, "locationMemory", parent);
        this.appState = appState;
        this.locationReporter = locReporter;
        this.statusReporter = statusReporter;
        this.allowedFlags = allowedModes;
        markerVisible = false;
        modeSelector = new TextField(false);

        LocationReporter inst = LocationReporter.getInstance();
        LocationConnection connection = inst.directSource;
        this.dateScreen = LocationReporter.getParentReporter(inst).createPrompt(this,
            startPromptTitle,
            StyleTable.TAG_OK, StyleTable.TAG_BACK);

        this.timeField = LocationReporter.getInstance().getChild()
            .createDialog(this, "", StyleTable.TAG_OK, StyleTable.TAG_BACK);

        this.timeField.setConstraints(4);
        loadMemory();
    }

    static {
        editHeading = LocationReporter.getLocaleString(520);
        timeModeDepartAt = LocationReporter.getLocaleString(10);
        timeModeLeaveNow = LocationReporter.getLocaleString(54);
        timeNowLabel = LocationReporter.getLocaleString(55);
        timeModeArriveBy = LocationReporter.getLocaleString(290);
        dateTimeFormat = LocationReporter.getLocaleString(519);
        startHint = LocationReporter.getLocaleString(369);
        endHint= LocationReporter.getLocaleString(368);
        currentLocationLabel = LocationReporter.getLocaleString(371);
        timeFieldLabel = LocationReporter.getLocaleString(52);
        promptEndText = LocationReporter.getLocaleString(88);
        promptStartText = LocationReporter.getLocaleString(477);
        namedPlaceLabel = LocationReporter.getLocaleString(266);
        currentLocationKey = LocationReporter.getLocaleString(574);
        pickOnMapKey = LocationReporter.getLocaleString(446);
        mode1Label = LocationReporter.getLocaleString(78);
        mode2Label = LocationReporter.getLocaleString(531);
        mode4Label = LocationReporter.getLocaleString(581);
        startRowLabel = LocationReporter.getLocaleString(481);
        endRowLabel = LocationReporter.getLocaleString(92);
        searchKey = LocationReporter.getLocaleString(94);
        searchKeyLabel = LocationReporter.getLocaleString(94) + " " + LocationReporter.getLocaleString(3);
        stepTitle = LocationReporter.getLocaleString(386);
        stepHelp = LocationReporter.getLocaleString(385);
        transitTimeLabel = LocationReporter.getLocaleString(457);
        modeOptionsLabel = LocationReporter.getLocaleString(455);
        optionLabel1 = LocationReporter.getLocaleString(57);
        optionLabel2 = LocationReporter.getLocaleString(9);
        optionLabel3 = LocationReporter.getLocaleString(289);
        placeFormat = LocationReporter.getLocaleString(26);
        statusDefault = LocationReporter.getLocaleString(334);
        statusNoPath = LocationReporter.getLocaleString(341);
        statusNoNetwork= LocationReporter.getLocaleString(342);
        viaMarker = LocationReporter.getLocaleString(512);
        statusPickStart = LocationReporter.getLocaleString(447);
        statusPickEnd = LocationReporter.getLocaleString(445);
        bodyFont = StyleFactory.blackStyle(false);
        headingFont = StyleFactory.boldHeadingStyle();
        boldFont = StyleFactory.boldStyle();
    }
}
