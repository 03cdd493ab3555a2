package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * The DirectionsWizard widget.
 */
public final class DirectionsWizard extends RecentListScreen implements ActionHandler {

    private static final String routeLabel = AppConfig.getString(520);
    private static final String optionBike = AppConfig.getString(10);
    private static final String optionWalk = AppConfig.getString(54);
    private static final String defaultTimeText = AppConfig.getString(55);
    private static final String optionCar = AppConfig.getString(290);
    private static final String timeSeparator = AppConfig.getString(519);
    private static final String unknownLabel = AppConfig.getString(371);
    private static final String modeButtonId = AppConfig.getString(52);
    private static final String offlineMessage = AppConfig.getString(88);
    private static final String noRouteMessage = AppConfig.getString(477);
    private static final String fallbackLabel = AppConfig.getString(266);
    private static final String shareItem = AppConfig.getString(574);
    private static final String checkItem = AppConfig.getString(446);
    private static final String firstOption = AppConfig.getString(78);
    private static final String secondOption = AppConfig.getString(531);
    private static final String thirdOption = AppConfig.getString(581);
    private static final String originButton = AppConfig.getString(481);
    private static final String destinationButton = AppConfig.getString(92);
    private static final String menuTitle = AppConfig.getString(94);
    private static final String titleText = menuTitle + " " + AppConfig.getString(3);
    private static final String iconName = AppConfig.getString(386);
    private static final String captionName = AppConfig.getString(385);
    private static final String routeTitle = AppConfig.getString(457);
    private static final String tripLabel = AppConfig.getString(455);
    private static final String departureTimeLabel = AppConfig.getString(57);
    private static final String arrivalTimeLabel = AppConfig.getString(9);
    private static final String timeOptionKey = AppConfig.getString(278);
    private static final String placeholderStart = AppConfig.getString(34);
    private static final String placeholderEnd = AppConfig.getString(32);
    private static final String dateTab = AppConfig.getString(43);
    private static final String fromLabel = AppConfig.getString(50);
    private static final String toLabel = AppConfig.getString(518);

    private static final TextPainter fontNormal = PaintFactory.blackPaint(false);
    private static final TextPainter fontSmall = PaintFactory.lightPaint(false);
    private static final TextPainter fontHeader = PaintFactory.blackBoldPaint(false);

    private static final String headerLabel = AppConfig.getString(289);
    private static final String errorFormat = AppConfig.getString(26);
    private static final String errorGeneric = AppConfig.getString(334);
    private static final String errorTimeout = AppConfig.getString(341);
    private static final String errorNetwork = AppConfig.getString(342);
    private static final String separatorMarker = AppConfig.getString(512);
    public static final String defaultHint = AppConfig.getString(369);
    public static final String arrivalHint = AppConfig.getString(368);
    public static final String routeHint = AppConfig.getString(447);
    public static final String alternateHint = AppConfig.getString(445);

    private final TileMapController navigator;
    private final AppConfig settings;

    private int tabIndexOne;
    private int tabIndexTwo;
    private int tabIndexFour;
    private MenuList formScreen;
    private OutlinedPanel dialog;
    private int stepMode;
    private Widget navigationItem;
    private SelectableItem startField;
    private SelectableItem endField;
    private SelectableItem modeField;
    private boolean blinkState;
    private boolean messageShown = false;

    private AppConfig statusLine;
    public boolean ready;
    private DateInputForm timeInput;

    private TextEntryScreen timeText;
    private TextEntryScreen modeList;
    private Item pickedPoint;
    private long deadline;
    private DateInputForm requestData;
    private WrappedLabel timeChooser;
    private SelectableItem dateRow;
    private WrappedText dateField;
    private WrappedText timeField;
    private Date selectedTime;
    private int timeMode;
    private TreeNode previousPoint;
    private int allowedFlags;
    private int modeFlags;
    public boolean useNow;
    public int state;
    public int modeX;
    public int totalWidth;

    private static void logEvent(String action) {
        EventLog.appendEvent((short) 4, "q", action);
    }

    private void initFlags() {
        this.tabIndexOne = -1;
        this.tabIndexTwo = -1;
        this.tabIndexFour = -1;

        int position = 0;
        if (hasFlag(1)) {
            this.tabIndexOne = position++;
        }
        if (hasFlag(2)) {
            this.tabIndexTwo = position++;
        }
        if (hasFlag(4)) {
            this.tabIndexFour = position++;
        }

        this.modeFlags = "ja".equals(AppConfig.getLanguage()) ? 2 : modeIndex(0);
        Storage storage = AppConfig.getInstance().getStorage();
        DataInput stream = Registry.openInput(storage, "tabFlagMemory");
        if (stream != null) {
            try {
                this.modeFlags = stream.readInt();
            } catch (IOException e) {
                storage.tryDeleteFile("tabFlagMemory");
            }
        }

        this.requestData = new DateInputForm();
        this.useNow = true;
        this.state = -1;
        this.timeMode = 0;
        this.selectedTime = new Date();
        this.stepMode = 0;
    }

    public final void onDeactivate() {
        super.onDeactivate();
        this.state = -1;
        this.previousPoint = null;
        Storage storage = AppConfig.getInstance().getStorage();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(this.modeFlags);
        } catch (IOException e) {
            storage.tryDeleteFile("tabFlagMemory");
        }
        storage.tryWriteFile(baos.toByteArray(), "tabFlagMemory");
    }

    private void buildLayout() {
        int prevIndex = MapScreen.indexOfFocusable(this.cursor, this.cursor.getActiveChild());
        this.cursor.removeAll();

        int sWidth = fontNormal.stringWidth(PageFactory.iconText('s'));
        int eWidth = fontNormal.stringWidth(PageFactory.iconText('e'));
        int cWidth = fontNormal.stringWidth(PageFactory.iconText('C'));
        int labelWidth = Math.max(Math.max(sWidth, eWidth), cWidth) + 4;

        if (PageFactory.hasSeveralItems(getRouteList())) {
            buildWidgetAt(this.cursor, separatorMarker + " " + '\u00bb', false, labelWidth);
        }

        MenuList content = this.cursor;
        MenuList container = this.cursor;
        String startPrefix = originButton;
        TextPainter labelFont = fontNormal;
        String startText = hasStart() ? formatPoint(getStartPoint()) : placeholderStart;
        TextPainter valueFont = fontHeader;
        int valueColor = -16621882;
        this.startField = createLine(content, createLabeledField(container, startPrefix, labelWidth - sWidth - 4, labelFont, -16777216, startText, labelWidth, valueFont, valueColor));

        MenuList row2Container = this.cursor;
        MenuList row2Container2 = this.cursor;
        String endPrefix = destinationButton;
        TextPainter endFont = fontNormal;
        String endText = hasEnd() ? formatPoint(getEndPoint()) : placeholderEnd;
        TextPainter endValueFont = fontHeader;
        int endValueColor = -16621882;
        this.endField = createLine(row2Container, createLabeledField(row2Container2, endPrefix, labelWidth - eWidth - 4, endFont, -16777216, endText, labelWidth, endValueFont, endValueColor));

        this.modeField = null;

        if (this.modeFlags == 2 && Directions.isTimeSelectable()) {
            this.modeX = labelWidth - cWidth - 4;
            this.totalWidth = labelWidth;

            content = this.cursor;
            MenuList row3Container = this.cursor;
            String timeLabel = modeButtonId;
            int modeSwitchX = this.modeX;
            TextPainter modeFont = fontNormal;

            if (!this.useNow) {
                String transportLabel = "";
                switch (this.timeMode) {
                    case 0:
                        transportLabel = optionWalk;
                        break;
                    case 1:
                        transportLabel = optionBike;
                        break;
                    case 2:
                        transportLabel = optionCar;
                        break;
                }
                boolean showRelative = this.timeMode == 2;
                endText = TextUtil.formatPair(transportLabel, this.formatTime(showRelative));
            } else {
                endText = defaultTimeText;
            }
            this.modeField = createLine(content, createLabeledField(row3Container, timeLabel, modeSwitchX, modeFont, -16777216, endText, totalWidth, fontHeader, -16621882));
        }

        MapScreen.addSpacer(this.cursor, 4);
        content = this.cursor;
        String progressLabel;
        if (this.modeFlags != 2) {
            progressLabel = tripLabel;
        } else {
            progressLabel = routeTitle;
        }
        this.navigationItem = MapScreen.addProgress(content, progressLabel);

        if (prevIndex == -1) {
            prevIndex = 0;
        }
        this.cursor.focusItem(MapScreen.findNth((WidgetContainer) this.cursor, prevIndex));
    }

    private void buildStepPanel() {
        this.dialog = this.ui.createPanel(false, false);
        this.formScreen = (MenuList) this.dialog.getContent();
        switch (this.state) {
            case 7: {
                MapScreen.addLabel(this.formScreen, PageFactory.iconText('s') + " " + placeholderStart, fontNormal);
                boolean enablePrefix;
                if (!hasEnd() || !getEndPoint().isSourceTwo()) {
                    enablePrefix = true;
                } else {
                    enablePrefix = false;
                }
                addActions(enablePrefix, this.formScreen);
                this.formScreen.selectFirstSelectable();
                return;
            }
            case 8: {
                MapScreen.addLabel(this.formScreen, PageFactory.iconText('e') + " " + placeholderEnd, fontNormal);
                boolean enablePrefix;
                if (!hasStart() || !getStartPoint().isSourceTwo()) {
                    enablePrefix = true;
                } else {
                    enablePrefix = false;
                }
                addActions(enablePrefix, this.formScreen);
                this.formScreen.selectFirstSelectable();
                return;
            }
            case 9: {
                MapScreen.addLabel(this.formScreen, routeLabel, fontNormal);

                this.modeList.clearItems();
                MapScreen.addSelectableItem(this.formScreen, departureTimeLabel, this.modeList, fontHeader);
                MapScreen.addSelectableItem(this.formScreen, arrivalTimeLabel, this.modeList, fontHeader);
                MapScreen.addSelectableItem(this.formScreen, headerLabel, this.modeList, fontHeader);
                this.modeList.getItem(this.timeMode).toggle();

                MapScreen.addSpacer(this.formScreen, 4);

                if (!hasTimeMode()) {
                    if (this.useNow) {
                        this.selectedTime = new Date();
                    }

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(this.selectedTime);

                    this.dateField = this.createLabel(this.formScreen, DateFormatter.formatDayMonth(calendar), 0, fontHeader, -16621882);
                    this.dateRow = createLine(this.formScreen, createRow(this.formScreen, fromLabel, 0, fontNormal, -16777216, this.dateField));
                    this.timeField = this.createLabel(this.formScreen, DateFormatter.formatTimeOfDay(calendar), 0, fontHeader, -16621882);
                    this.createLine(this.formScreen, createRow(this.formScreen, toLabel, 0, fontNormal, -16777216, this.timeField));
                } else {
                    this.timeChooser = buildWidget(this.formScreen, this.formatTime(false), false);
                }

                MapScreen.addSpacer(this.formScreen, 4);
                MapScreen.addProgress(this.formScreen, dateTab);

                if (!hasTimeMode()) {
                    this.formScreen.focusItem(this.dateRow);
                    return;
                }
                this.formScreen.focusItem(this.timeChooser);
                break;
            }
            default:
                break;
        }
    }

    private void setStep(int step) {
        this.stepMode = step;

        switch (this.stepMode) {
            case 0:
                timer.setText("");
                setState(getNextState());
                timer.show();
                return;
            case 1:
                setState(10);
                if (this.useNow) {
                    this.selectedTime = new Date();
                }
                this.timeInput.setDate(selectedTime);
                this.timeInput.setInputMode(3);
                this.timeInput.show();
                return;
            case 2: {
                Waypoint point = getEntry(findRowIndex(this.formScreen));
                if (RecentListScreen.isActiveEntry(point)) {
                    this.timer.setText(point.query);
                    this.setState(this.getNextState());
                    this.timer.show();
                }
                break;
            }
            case 3:
            case 4: {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(this.selectedTime);

                String text;
                if (stepMode == 3) {
                    text = DateFormatter.formatDateStamp(calendar);
                    setState(13);
                } else {
                    text = DateFormatter.formatHourMinute(calendar);
                    setState(14);
                }
                this.timeText.setText(text);
                this.timeText.show();
                return;
            }
            default:
                break;
        }
    }

    public final void handleAction(MenuCommand command, Object payload) {
        if (ServiceTable.CONFIRM.equals(command)) {
            confirm: {
                switch (this.stepMode) {
                    case 0:
                        break;
                    case 1:
                        this.useNow = false;
                        this.selectedTime = this.timeInput.getDate();
                        this.timeChooser.onTextChanged(formatTime(false));
                        this.state = 9;
                        break confirm;
                    case 2: {
                        String enteredText = this.timer.getText().trim();
                        String existingText = MapScreen.getTitle(formScreen);
                        if (!enteredText.equals(existingText)) {
                            addEntry(Waypoint.fromQuery(existingText));
                            if (!TextUtil.isBlank(enteredText)) {
                                canAccept(Waypoint.fromQuery(enteredText));
                            }
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        Date date;

                        if (stepMode != 3) {
                            date = DateFormatter.parseTime(this.timeText.getText(), this.selectedTime);
                        } else {
                            date = DateFormatter.parseDate(this.timeText.getText(), this.selectedTime);
                        }

                        if (date != null) {
                            this.useNow = false;
                            this.selectedTime = date;

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(this.selectedTime);

                            Calendar cal = calendar;
                            this.dateField.setText(DateFormatter.formatDayMonth(cal));
                            this.timeField.setText(DateFormatter.formatTimeOfDay(cal));
                        }
                        state = 9;
                        break confirm;
                    }
                    default:
                        break confirm;
                }
                String enteredText = this.timer.getText().trim();
                if (!TextUtil.isBlank(enteredText)) {
                    setSelection(Waypoint.fromQuery(enteredText));
                }
                setState(0);
            }
            timer.setText("");
        } else if (ServiceTable.CANCEL.equals(command) || ServiceTable.BACK.equals(command)) {
            advanceState();
            return;
        }
    }

    private int handleInput(Object input) {
        this.messageShown = false;
        this.statusLine.setStatusText(null);

        switch (this.state) {
            case 0: {
                int event;
                if (input instanceof KeyPress) {
                    if (((KeyPress) input).code == 20) {
                        Waypoint temp = requestData.start;
                        requestData.start = requestData.end;
                        requestData.end = temp;
                        buildLayout();
                        return 3;
                    }
                    event = this.style.findFirst((KeyPress) input);
                } else {
                    event = this.style.hitTest((InputEvent) input);
                }
                switch (event) {
                    case -3: {
                        String title = MapScreen.getTitle(this.cursor);
                        Widget currentItem = this.cursor.getActiveChild();
                        int pos;
                        if (currentItem == startField) {
                            pos = 0;
                        } else if (currentItem == endField) {
                            pos = 1;
                        } else if (currentItem == modeField) {
                            pos = 2;
                        } else if (TextUtil.isBlank(title)) {
                            pos = 3;
                        } else if (title.indexOf(separatorMarker) == -1) {
                            pos = 3;
                        } else {
                            pos = 4;
                        }
                        switch (pos) {
                            case 0:
                                logEvent("s");
                                setState(7);
                                break;
                            case 1:
                                logEvent("e");
                                setState(8);
                                break;
                            case 2:
                                logEvent("t");
                                setState(9);
                                break;
                            case 3: {
                                int switchPos;
                                if (hasStart()) {
                                    if (hasEnd()) {
                                        if (this.navigationItem != null) {
                                            cursor.focusItem(navigationItem);
                                        }
                                        switchPos = 3;
                                    } else {
                                        switchPos = 1;
                                        selectEndField();
                                    }
                                } else {
                                    switchPos = 0;
                                    selectStartField();
                                }
                                switch (switchPos) {
                                    case 0:
                                    case 1: {
                                        this.messageShown = true;
                                        AppConfig config = this.statusLine;
                                        String hintKey;
                                        if (switchPos != 0) {
                                            hintKey = arrivalHint;
                                        } else {
                                            hintKey = defaultHint;
                                        }
                                        config.setStatusText(hintKey);
                                        return 3;
                                    }
                                    default:
                                        canAccept(getStartPoint());
                                        canAccept(getEndPoint());
                                        return 1;
                                }
                            }
                            case 4: {
                                ListMenu items = getRouteList();
                                int maxValue = items.getItems().size();
                                int maxIndex = (getModeIndex(modeFlags) + 1) % maxValue;
                                setMode(modeIndex(maxIndex));
                                break;
                            }
                        }
                        return 3;
                    }
                    default:
                        setMode(modeIndex(getRouteList().selectedIndex));
                        return 3;
                }
            }
            case 1:
            case 2: {
                if (input instanceof KeyPress && ((KeyPress) input).code != 7) {
                    return 5;
                }
                setSelection(Waypoint.fromCoordinates(navigator.getCenter()));
                setState(state == 1 ? 3 : 4);
                return 3;
            }
            case 5:
            case 6: {
                int result;
                if (input instanceof KeyPress) {
                    result = this.host.getNavTask().handleEvent((KeyPress) input);
                } else {
                    result = this.host.getNavTask().handleKey((InputEvent) input);
                }
                switch (result) {
                    case 1:
                        previousPoint = TreeNode.sharedInstance().previousSibling();
                        TreeNode.sharedInstance().level = 0;
                        if (previousPoint instanceof Checker) {
                            setSelection(Waypoint.fromReader((Checker) previousPoint));
                        }
                        this.host.getNavTask().reset();
                        setState(0);
                        return 3;
                    case 2:
                        return advanceState();
                    default:
                        return 3;
                }
            }
            case 7:
            case 8:
            case 9: {
                int event;
                if (!(input instanceof KeyPress)) {
                    event = dialog.hitTest((InputEvent) input);
                } else {
                    event = dialog.findFirst((KeyPress) input);
                }
                switch (event) {
                    case -4:
                        if (state != 8 && state != 7) {
                            break;
                        }
                        setStep(2);
                        return 4;
                    case -3:
                        break;
                    default:
                        return 4;
                }

                int switchPos;
                if (state != 9) {
                    // The rows are told apart by what they are, as their labels may be alike.
                    Widget row = MapScreen.getCurrent(formScreen);
                    if (row != favoritesRow) {
                        if (row != enterRow) {
                            if (row != pickRow) {
                                if (row != shareRow) {
                                    switchPos = 4;
                                } else {
                                    switchPos = 0;
                                }
                            } else {
                                switchPos = 3;
                            }
                        } else {
                            switchPos = 1;
                        }
                    } else {
                        switchPos = 2;
                    }
                } else {
                    int selectedIndex = MapScreen.indexOfFocusable(formScreen, formScreen.getActiveChild());
                    if (!hasTimeMode()) {
                        switch (selectedIndex) {
                            case 3:
                                switchPos = 7;
                                break;
                            case 4:
                                switchPos = 8;
                                break;
                            default:
                                switchPos = 6;
                                break;
                        }
                    } else {
                        switch (selectedIndex) {
                            case 3:
                                switchPos = 5;
                                break;
                            default:
                                switchPos = 6;
                                break;
                        }
                    }
                }

                if (switchPos <= 4) {
                    if (!isEditing()) {
                        boolean secondary = state == 2 ||
                                state == 4 ||
                                state == 6 ||
                                state == 8 ||
                                state == 12;
                        if (secondary) {
                            EventLog.appendEvent((short) 4, "e", String.valueOf(switchPos));
                        }
                    } else {
                        EventLog.appendEvent((short) 4, "s", String.valueOf(switchPos));
                    }
                }

                switch (switchPos) {
                    case 0:
                        setSelection(Waypoint.fromLocation(settings.getPosition()));
                        break;
                    case 1:
                        setStep(0);
                        return 3;
                    case 2:
                        setState(state == 7 ? 5 : 6);
                        return 3;
                    case 3:
                        setState(state == 7 ? 1 : 2);
                        return 3;
                    case 4:
                        setSelection(getEntry(findRowIndex(formScreen)));
                        break;
                    case 5:
                        setStep(1);
                        return 3;
                    case 6: {
                        int index = this.modeList.indexOfSelected();
                        if (index != timeMode) {
                            useNow = false;
                            timeMode = index;
                        }
                        break;
                    }
                    case 7:
                        setStep(3);
                        return 3;
                    case 8:
                        setStep(4);
                        return 3;
                    default:
                        return 3;
                }
                setState(0);
                return 3;
            }
            default:
                break;
        }
        return 4;
    }

    public final void showRequestError(Directions request) {
        String message = null;
        selectRequestType(request);

        switch (request.mode) {
            case 3: {
                String query = null;
                if (!request.startFailed()) {
                    if (request.endFailed()) {
                        query = request.end.query;
                        selectEndField();
                    }
                } else {
                    selectStartField();
                    query = request.start.query;
                }
                if (!TextUtil.isBlank(query)) {
                    message = TextUtil.formatPair(errorFormat, query);
                }
                break;
            }
            case 5:
                selectStartField();
                message = errorTimeout;
                break;
            case 6: {
                if (this.modeField != null) {
                    this.cursor.focusItem(this.modeField);
                }
                message = errorNetwork;
                break;
            }
            default:
                selectStartField();
                message = errorGeneric;
                break;
        }

        if (!TextUtil.isBlank(message)) {
            this.messageShown = true;
            this.statusLine.setStatusText(message);
        }
    }

    private void setState(int newState) {
        if (this.state == 3 || this.state == 4) {
            this.navigator.setCenter(this.pickedPoint);
        }
        this.state = newState;

        switch (this.state) {
            case -1:
                this.exit();
                break;
            case 0:
                this.buildLayout();
                break;
            case 3:
            case 4: {
                this.pickedPoint = this.navigator.getCenter();

                navigator.setCenter(state == 3 ? this.getStartPoint().coordinates : this.getEndPoint().coordinates);
                this.deadline = System.currentTimeMillis() + 1000L;
                break;
            }
            case 5:
                this.host.getNavTask().show(noRouteMessage);
                break;
            case 6:
                this.host.getNavTask().show(offlineMessage);
                break;
            case 7:
            case 8:
            case 9:
                buildStepPanel();
                break;
        }
        if (this.state == 1) {
            this.statusLine.setStatusText(DirectionsWizard.routeHint);
        } else if (this.state != 2) {
            this.statusLine.setStatusText(null);
        } else {
            this.statusLine.setStatusText(DirectionsWizard.alternateHint);
        }

    }

    public final void layout() {
        ListMenu selector = new ListMenu(PageFactory.left, PageFactory.top, PageFactory.getInstance().getInnerWidth(), PageFactory.getInstance().getContentHeight(false), fontSmall, false);
        Vector<Painter> items = new Vector<Painter>();
        if (this.hasFlag(1)) {
            items.addElement(new Painter(PageFactory.createPage((OutlinedPanel) selector), firstOption, fontSmall));
        }
        if (this.hasFlag(2)) {
            items.addElement(new Painter(PageFactory.createPage((OutlinedPanel) selector), secondOption, fontSmall));
        }
        if (this.hasFlag(4)) {
            items.addElement(new Painter(PageFactory.createPage((OutlinedPanel) selector), thirdOption, fontSmall));
        }
        selector.setItems(items);
        selector.setSelectedIndex(this.getModeIndex(this.modeFlags));
        style = selector;
        cursor = (MenuList) selector.getSelectedContent();
        this.buildLayout();
    }

    private void setMode(int newModeFlags) {
        if (this.modeFlags == newModeFlags) {
            return;
        }
        this.modeFlags = newModeFlags;
        String event;

        switch (modeFlags) {
            case 2:
                event = "mt";
                break;
            case 4:
                event = "mw";
                break;
            default:
                event = "md";
                break;
        }
        logEvent(event);
        getRouteList().setSelectedIndex(getModeIndex(newModeFlags));
        cursor = (MenuList) getRouteList().getSelectedContent();
        buildLayout();
    }

    /** The start, end or time list while it is open, drawn instead of the form. */
    public final MarkerFrame frame() {
        return (state == 7 || state == 8 || state == 9) ? (MarkerFrame) dialog : null;
    }

    public final boolean canLeave(boolean refreshing) {
        switch (state) {
            case 0:
                return super.canLeave(refreshing);
            case 1:
            case 2: {
                if (refreshing) {
                    blinkState = !blinkState;
                    return true;
                }
                break;
            }
            case 3:
            case 4: {
                if (deadline < System.currentTimeMillis()) {
                    this.setState(0);
                    return true;
                }
            }
                break;
            case 5:
            case 6: {
                return this.host.getNavTask().canLeave(refreshing);
            }
            case 7:
            case 8:
            case 9: {
                return recordFrame(dialog);
            }

            default:
                return super.canLeave(refreshing);
        }
        return false;
    }

    private int advanceState() {
        switch (state) {
            case 0:
                logEvent("b");
                setState(-1);
                return 2;
            case 1:
            case 11:
                state = 7;
                break;
            case 2:
            case 12:
                state = 8;
                break;
            case 3:
            case 4:
                break;
            case 5:
            case 6:
                this.host.getNavTask().reset();
                state = state == 5 ? 7 : 8;
                break;
            case 10:
                state = 9;
                break;
            case 13:
            case 14:
                state = 9;
                break;
            default:
                setState(0);
                return 3;
        }
        return 3;
    }

    public final void onRefresh() {
        super.onRefresh();

        if (state == 5 || state == 6) {
            this.host.getNavTask().refresh();
        } else if (state == 7 || state == 8 || state == 9) {
            int itemIndex = -1;
            int timeMod = -1;

            if (formScreen != null) {
                itemIndex = formScreen.indexOf(this.formScreen.getActiveChild());
                if (state == 9) {
                    timeMod = this.modeList.indexOfSelected();
                }
            }

            buildStepPanel();

            if (itemIndex != -1) {
                formScreen.focusItem(formScreen.childAt(itemIndex));
                if (timeMod != -1) {
                    this.modeList.getItem(timeMod).toggle();
                }
            }
        }
    }

    public final Directions createRequest() {
        if (!hasStart() || !hasEnd()) {
            throw new IllegalStateException("DirectionsWizard.getRequest() called too early!");
        }

        if (this.modeFlags == 2) {
            Directions query = new ChoiceTextItem(this.requestData, PageFactory.getInstance().icons);
            if (!this.useNow) {
                query.date = this.selectedTime;
                query.flags = this.timeMode;
            }
            return query;
        }
        return this.modeFlags == 4 ? new Separator(this.requestData) : new DirectionsRoute(this.requestData);
    }

    public final void load(DateInputForm data) {
        initFlags();
        this.requestData = data;

        if (settings.hasSource() && settings.hasFix() && !hasStart()) {
            requestData.start = Waypoint.fromLocation(settings.getPosition());
        }
        super.reload();
    }

    /** The rows of the start or end panel: current location, type a place, pick on the map, favourites. */
    private Widget shareRow, enterRow, pickRow, favoritesRow;

    private void addActions(boolean askLocation, MenuList target) {
        shareRow = null;
        favoritesRow = null;
        if (settings.hasSource() && askLocation && settings.hasFix()) {
            shareRow = buildWidget(target, shareItem, false);
        }
        enterRow = this.buildWidget(target, menuTitle, false);
        pickRow = this.buildWidget(target, checkItem, false);
        if (TreeNode.sharedInstance().hasChildren()) {
            favoritesRow = this.createMaskedWidget(target);
        }
        this.buildContent(target);
    }

    public final int handleKey(InputEvent input) {
        if (state == 1 || state == 2 || state == 3 || state == 4) {
            return 5;
        }
        if (!input.isActionScroll()) {
            return input.isActionCancel() ? this.handleInput(KeyPress.ofCode(3)) : this.handleInput(input);
        }
        return this.handleInput(KeyPress.ofCode(4));
    }

    public final int handleEvent(KeyPress event) {
        if (event.code == 8) {
            logEvent("b");
            return this.advanceState();
        }
        return this.handleInput((Object) event);
    }

    private void setSelection(Waypoint location) {
        if (!this.isEditing()) {
            requestData.end = location;
        } else {
            requestData.start = location;
        }
    }

    private int getModeIndex(int mode) {
        switch (mode) {
            case 1:
                if (this.hasFlag(1)) {
                    return this.tabIndexOne;
                }
                break;
            case 2:
                if (this.hasFlag(2)) {
                    return this.tabIndexTwo;
                }
                break;
            case 4:
                if (this.hasFlag(4)) {
                    return this.tabIndexFour;
                }
                break;
        }
        return 0;
    }

    private int modeIndex(int index) {
        if (index == this.tabIndexTwo) {
            return 2;
        }
        if (index == this.tabIndexFour) {
            return 4;
        }
        return 1;
    }

    public final boolean isScrollable() {
        if (this.active && (this.state == 1 || this.state == 2)) {
            return true;
        }
        return false;
    }

    private boolean isEditing() {
        if (this.state != 1 && this.state != 7 && this.state != 5 && this.state != 11 && this.state != 3) {
            return false;
        }
        return true;
    }

    private boolean hasTimeMode() {
        if (timeInput != null) {
            return true;
        }
        return false;
    }

    private boolean hasEnd() {
        return getEndPoint() != null;
    }

    private boolean hasStart() {
        return getStartPoint() != null;
    }

    public final boolean isModal() {
        if (state == -1) {
            return true;
        }
        return false;
    }

    private boolean hasFlag(int flag) {
        return (this.allowedFlags & flag) != 0;
    }

    public static boolean isValidPoint(Waypoint point) {
        if (point != null && !point.isSourceOne() && !point.isSourceTwo()) {
            return true;
        }
        return false;
    }

    public static int getModeFlags() {
        int flags = 0;
        if (MathUtil.supportsOptionOne()) {
            flags |= 1;
        }
        if (MathUtil.supportsOptionTwo()) {
            flags |= 2;
        }
        if (MathUtil.supportsOptionFour()) {
            flags |= 4;
        }
        return flags;
    }

    private int getNextState() {
        switch (state) {
            case 7: {
                return 11;
            }
            case 8: {
                return 12;
            }
            default: {
                return 10;
            }
        }
    }

    public final MenuCommand getActionCommand() {
        switch (this.state) {
            case 0:
                return ServiceTable.CANCEL;
            case 3:
            case 4:
                return null;
        }
        return ServiceTable.BACK;
    }

    public static String formatPoint(Waypoint point) {
        if (point != null) {
            switch (point.source) {

                case 1:
                    return unknownLabel;

                case 2:
                    return fallbackLabel;

                case 3:
                case 5:
                    if (TextUtil.isBlank(point.name)) {
                        if (!TextUtil.isBlank(point.query)) {
                            return point.query;
                        }
                        return unknownLabel;
                    }
                    return point.name;

                case 4:
                    StringBuffer buffer = new StringBuffer(String.valueOf(point.name));
                    buffer.append(" ");
                    buffer.append("\u0001\ued1f");
                    return buffer.toString();
            }
            return point.query;
        }
        return "";
    }

    public final void selectRequestType(Directions request) {
        int source;
        if (!(request instanceof ChoiceTextItem)) {
            if (request instanceof Separator && MathUtil.supportsOptionFour()) {
                source = 4;
            } else {
                source = 1;
            }
        } else {
            source = 2;
        }
        loadWithMode(request.getQuery(), source);
    }

    private String formatTime(boolean includeTime) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(this.selectedTime);
        if (!includeTime) {
            return TextUtil.formatPattern(DirectionsWizard.timeSeparator, DateFormatter.formatDayMonth(instance), DateFormatter.formatTimeOfDay(instance));
        }
        return DateFormatter.formatTimeOfDay(instance);
    }

    public final MenuCommand getBackCommand() {
        if (this.state != 3 && this.state != 4 && !AppConfig.hasBackKey()) {
            return ServiceTable.CLOSE;
        }
        return null;
    }

    private Waypoint getStartPoint() {
        return this.requestData.start;
    }

    private Waypoint getEndPoint() {
        return this.requestData.end;
    }

    private ListMenu getRouteList() {
        return (ListMenu) this.style;
    }

    private void selectEndField() {
        this.cursor.focusItem(this.endField);
    }

    private void selectStartField() {
        this.cursor.focusItem(this.startField);
    }

    public final void onActivate() {
        MathUtil.getTracker().stopTracking();
        super.onActivate();
        this.relayout();
        this.setState(0);
        this.ready = this.hasEnd();
    }

    public final void loadWithMode(DateInputForm data, int modeFlags) {
        this.modeFlags = modeFlags;
        this.requestData = data;
        super.reload();
    }

    public final void loadFrom(DataRecord data) {
        DateInputForm form = new DateInputForm();
        form.store = data;
        this.load(form);
    }

    private SelectableItem createLine(MenuList parent, Widget content) {
        SelectableItem container = new SelectableItem(0, 0, rowCountOf(parent), content);
        parent.addChild(container);
        return container;
    }

    private WrappedText createLabel(MenuList parent, String text, int width, TextPainter font, int textColor) {
        WrappedText label = new WrappedText(width, 0, rowCountOf(parent) - width - 8, font, text);
        label.color = textColor;
        return label;
    }

    private FlowLayout createLabeledField(MenuList parent, String labelText, int labelSize, TextPainter labelFont, int labelColor, String fieldText, int fieldSize, TextPainter fieldFont, int fieldColor) {
        return createRow(parent, labelText, labelSize, labelFont, labelColor, createLabel(parent, fieldText, fieldSize, fieldFont, fieldColor));
    }

    private FlowLayout createRow(MenuList parent, String text, int index, TextPainter font, int style, WrappedText label) {
        FlowLayout row = new FlowLayout(false);
        row.addChild(createLabel(parent, text, index, font, style));
        row.addChild(label);
        return row;
    }

    public DirectionsWizard(TaskDispatcher event, TileMapController navigator, AppConfig settings, MenuCanvas context, AppConfig statusLine, ToolBar store, int flags) {
        super(event, context, DirectionsWizard.menuTitle, DirectionsWizard.titleText, DirectionsWizard.iconName, DirectionsWizard.captionName, "locationMemory", store);
        this.useNow = true;
        this.state = -1;
        this.navigator = navigator;
        this.settings = settings;
        this.statusLine = statusLine;
        this.allowedFlags = flags;
        this.blinkState = false;
        this.modeList = new TextEntryScreen(false);

        AppConfig app = AppConfig.getInstance();
        CellLocationRequest connection = app.connection;
        this.timeInput = app.getFallback().createDateInput(this, DirectionsWizard.timeOptionKey, ServiceTable.CONFIRM, ServiceTable.CANCEL);

        this.timeText = AppConfig.getInstance().getFallback().createTextEntry(this, "", ServiceTable.CONFIRM, ServiceTable.CANCEL);
        this.timeText.setConstraints(4);

        this.initFlags();
    }

}
