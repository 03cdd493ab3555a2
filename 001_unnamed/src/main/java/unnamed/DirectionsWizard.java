package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class DirectionsWizard extends ContentPage
  implements Callback
{
  private static final String titleDateTime = LocationReporter.getStringById(520);
  private static final String optionArrive = LocationReporter.getStringById(10);
  private static final String optionDepart = LocationReporter.getStringById(54);
  private static final String labelNow = LocationReporter.getStringById(55);
  private static final String optionLast = LocationReporter.getStringById(290);
  private static final String dateTimePattern = LocationReporter.getStringById(519);
  private static final String defaultPlaceName = LocationReporter.getStringById(371);
  private static final String dateTimeRowLabel = LocationReporter.getStringById(52);
  private static final String placeSearchDestination = LocationReporter.getStringById(88);
  private static final String placeSearchOrigin = LocationReporter.getStringById(477);
  private static final String currentLocationName = LocationReporter.getStringById(266);
  private static final String currentLocationText = LocationReporter.getStringById(574);
  private static final String mapPickText = LocationReporter.getStringById(446);
  private static final String modeWalkLabel = LocationReporter.getStringById(78);
  private static final String modeDriveLabel = LocationReporter.getStringById(531);
  private static final String modeTransitLabel = LocationReporter.getStringById(581);
  private static final String originRowLabel = LocationReporter.getStringById(481);
  private static final String destinationRowLabel = LocationReporter.getStringById(92);
  private static final String directionsTitle = LocationReporter.getStringById(94);
  private static final String directionsTitleHelp = String.valueOf(LocationReporter.getStringById(94)) + " " + LocationReporter.getStringById(3);
  private static final String helpTitle = LocationReporter.getStringById(386);
  private static final String helpBody = LocationReporter.getStringById(385);
  private static final String toggleTransitLabel = LocationReporter.getStringById(457);
  private static final String toggleCommuteLabel = LocationReporter.getStringById(455);
  private static final String dateFieldLabel = LocationReporter.getStringById(57);
  private static final String timeFieldLabel = LocationReporter.getStringById(9);
  private static final String departureTitle = LocationReporter.getStringById(278);
  private static final String originPlaceholder = LocationReporter.getStringById(34);
  private static final String destinationPlaceholder = LocationReporter.getStringById(32);
  private static final String saveButtonLabel = LocationReporter.getStringById(43);
  private static final String dateHeading = LocationReporter.getStringById(50);
  private static final String timeHeading = LocationReporter.getStringById(518);
  private static final FontRenderer titleStyle = ColorFactory.createTitleStyle();
  private static final FontRenderer boldStyle = ColorFactory.createBoldStyle();
  private static final FontRenderer bodyStyle = ColorFactory.createBodyStyle(false);
  private static final String departFieldLabel = LocationReporter.getStringById(289);
  private static final String fromTemplate = LocationReporter.getStringById(26);
  private static final String statusDefault = LocationReporter.getStringById(334);
  private static final String statusSearchOrigin = LocationReporter.getStringById(341);
  private static final String statusSearchDestination = LocationReporter.getStringById(342);
  private static final String prefixMarker = LocationReporter.getStringById(512);
  public static final String statusChooseOrigin = LocationReporter.getStringById(369);
  public static final String statusChooseDestination = LocationReporter.getStringById(368);
  public static final String statusMarkOrigin = LocationReporter.getStringById(447);
  public static final String statusMarkDestination = LocationReporter.getStringById(445);
  private final MapTileManager tileManager;
  private final LocationReporter locationReporter;
  private int walkFlagIndex;
  private int driveFlagIndex;
  private int transitFlagIndex;
  private ScrollPane stepPane;
  /**
   * The step page's rows for the current location, typing an address, the map centre and the
   * favourites: with the hidden labels their texts are alike, so they are told apart by widget.
   */
  private Widget locationRow, typeRow, mapPickRow, favoritesRow;
  private BorderedWidget stepLayout;
  private int step;
  private Widget toggleWidget;
  private ButtonWidget originButton;
  private ButtonWidget destinationButton;
  private ButtonWidget dateTimeButton;
  private boolean altGlyph;
  private boolean statusShown = false;
  private LocationReporter statusReporter;
  private DateFieldScreen departureScreen;
  private TextField dateTimeField;
  private TextField timeOptionField;
  private Coordinate savedCenter;
  private long stepDeadline;
  private DateFieldScreen request;
  private WrappedTextWidget cursorWidget;
  private ButtonWidget timeButton;
  private TextLabel dateLabel;
  private TextLabel timeLabel;
  private Date selectedDate;
  private int timeOption;
  private MenuNode pendingChild;
  private int availableModes;
  private int mode;
  public boolean hadDestination;
  public boolean useCurrentTime = true;
  public int state = -1;
  public int helpX;
  public int helpY;

  private static void logEvent(String paramString) {
    EventLogger.recordEvent((short)4, "q", paramString);
  }

  private void init() {
    this.walkFlagIndex = (this.driveFlagIndex = this.transitFlagIndex = -1);
    int i = 0;
    if (hasMode(1)) {
      this.walkFlagIndex = (i++);
    }
    if (hasMode(2)) {
      this.driveFlagIndex = (i++);
    }
    if (hasMode(4)) {
      this.transitFlagIndex = i;
    }
    if ("ja".equals(LocationReporter.getLocale()))
      i = 2;
    else {
      i = modeForIndex(0);
    }
    this.mode = i;
    FileStore localFileStore = LocationReporter.getInstance().getStore();
    DataInput localDataInput = PreferenceStore.openInputFrom(localFileStore, "tabFlagMemory");
    if (localDataInput != null)
      try {
        this.mode = localDataInput.readInt();
      } catch (IOException localIOException) {
        localFileStore.exists("tabFlagMemory");
      }
    this.request = new DateFieldScreen();
    this.state = -1;
    this.timeOption = 0;
    this.selectedDate = new Date();
    this.useCurrentTime = true;
    this.step = 0;
  }

  public final void onHide() {
    super.onHide();
    this.state = -1;
    this.pendingChild = null;

    FileStore localFileStore = LocationReporter.getInstance().getStore();
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      localDataOutputStream.writeInt(this.mode);
    } catch (IOException localIOException) {
      localFileStore.exists("tabFlagMemory");
    }
    localFileStore.writeFile(localByteArrayOutputStream.toByteArray(), "tabFlagMemory");
  }

  private void buildPanel() {
    int i = UIHelper.indexOfOption(this.scrollPane, this.scrollPane.getAttached());
    this.scrollPane.clear();
    int j = titleStyle.getStringWidth(UIHelper.makeSeparator('s'));
    int k = titleStyle.getStringWidth(UIHelper.makeSeparator('e'));
    int m = titleStyle.getStringWidth(UIHelper.makeSeparator('C'));
    int n = 4 + Math.max(Math.max(j, k), m);
    if (UIHelper.hasMultipleProfiles(modeListView()))
      openCursorWithMode(this.scrollPane, String.valueOf(prefixMarker) + " " + '»', false, n);
    j = n - j - 4;
    this.originButton = addWidget(this.scrollPane, 
      createLabeledField(this.scrollPane, originRowLabel, j, titleStyle, -16777216, 
      hasOriginPlace() ? placeLabel(originPlace()) : originPlaceholder, n, bodyStyle, -16621882));

    k = n - k - 4;
    this.destinationButton = addWidget(this.scrollPane, 
      createLabeledField(this.scrollPane, destinationRowLabel, k, titleStyle, -16777216, 
      hasDestinationPlace() ? placeLabel(destinationPlace()) : destinationPlaceholder, n, bodyStyle, -16621882));

    this.dateTimeButton = null;
    if (this.mode == 2 && Directions.isPermitted()) {
      this.helpX = n - m - 4;
      this.helpY = n;
      this.dateTimeButton = addWidget(this.scrollPane, 
        createLabeledField(this.scrollPane, dateTimeRowLabel, this.helpX, titleStyle, -16777216, 
        this.useCurrentTime ? 
        labelNow : 
        TextUtil.formatOneArg(this.timeOption == 0 ? 
        optionDepart : 
        this.timeOption == 1 ? 
        optionArrive : 
        this.timeOption == 2 ? 
        optionLast : 
        "", 
        dateTimeText(this.timeOption == 2)), this.helpY, bodyStyle, -16621882));
    }

    ItemListScreen.addSpacer(this.scrollPane, 4);
    this.toggleWidget = ItemListScreen.addToggle(this.scrollPane, this.mode != 2 ? 
      toggleCommuteLabel : 
      toggleTransitLabel);
    if (i == -1) {
      i = 0;
    }
    this.scrollPane.selectAndReveal(ItemListScreen.findVisibleChild(this.scrollPane, i));
  }

  private void buildStep() {
    this.stepLayout = helper.createLayout(false, false);
    this.stepPane = ((ScrollPane)this.stepLayout.getFirstElement());
    switch (this.state) {
    case 7:
      ItemListScreen.addLabel(this.stepPane, String.valueOf(UIHelper.makeSeparator('s')) + " " + originPlaceholder, titleStyle);
      addButtons(!hasDestinationPlace() || !destinationPlace().isCoordinateAlt(), this.stepPane);
      this.stepPane.selectFirstMatch();
      break;
    case 8:
      ItemListScreen.addLabel(this.stepPane, String.valueOf(UIHelper.makeSeparator('e')) + " " + destinationPlaceholder, titleStyle);
      addButtons(!hasOriginPlace() || !originPlace().isCoordinateAlt(), this.stepPane);
      this.stepPane.selectFirstMatch();
      break;
    case 9:
      ItemListScreen.addLabel(this.stepPane, titleDateTime, titleStyle);
      this.timeOptionField.setText("");
      ItemListScreen.createInputField(this.stepPane, dateFieldLabel, this.timeOptionField, bodyStyle);
      ItemListScreen.createInputField(this.stepPane, timeFieldLabel, this.timeOptionField, bodyStyle);
      ItemListScreen.createInputField(this.stepPane, departFieldLabel, this.timeOptionField, bodyStyle);

      this.timeOptionField.getItem(this.timeOption).open();
      ItemListScreen.addSpacer(this.stepPane, 4);
      if (!hasDepartureTime()) {
        if (this.useCurrentTime) {
          this.selectedDate = new Date();
        }
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTime(this.selectedDate);

        this.dateLabel = createLabel(this.stepPane, TimeUtil.formatYyyymmdd(localCalendar), 
          0, bodyStyle, -16621882);
        this.timeButton = addWidget(this.stepPane, 
          createLabelPanel(this.stepPane, dateHeading, 
          0, titleStyle, -16777216, this.dateLabel));
        this.timeLabel = createLabel(this.stepPane, TimeUtil.formatHhmm(localCalendar), 
          0, bodyStyle, -16621882);
        addWidget(this.stepPane, 
          createLabelPanel(this.stepPane, timeHeading, 
          0, titleStyle, -16777216, this.timeLabel));
      } else {
        this.cursorWidget = openCursor(this.stepPane, dateTimeText(false), false);
      }
      ItemListScreen.addSpacer(this.stepPane, 4);
      ItemListScreen.addToggle(this.stepPane, saveButtonLabel);
      if (!hasDepartureTime())
        this.stepPane.selectAndReveal(this.timeButton);
      else
        this.stepPane.selectAndReveal(this.cursorWidget);
    }
  }

  private void enterStep(int paramInt)
  {
    this.step = paramInt;
    switch (this.step) {
    case 0:
      this.textField.setText("");
      setState(stepForState());
      this.textField.showTextBox();
      break;
    case 1:
      setState(10);
      if (this.useCurrentTime) {
        this.selectedDate = new Date();
      }
      this.departureScreen.setDate(this.selectedDate);
      this.departureScreen.setInputMode(3);
      this.departureScreen.show();
      break;
    case 2:
      Waypoint localWaypoint = getRecord(getRowIndex(this.stepPane));
      if (ContentPage.isValid(localWaypoint)) {
        this.textField.setText(localWaypoint.query);
        setState(stepForState());
        this.textField.showTextBox();
      }

      break;
    case 3:
    case 4:
      Object localObject = Calendar.getInstance();
      ((Calendar)localObject).setTime(this.selectedDate);
      String str;
      if (this.step == 3) {
        str = TimeUtil.formatYyyymmdd((Calendar)localObject);
        setState(13);
      } else {
        str = TimeUtil.formatHhmm((Calendar)localObject);
        setState(14);
      }
      this.dateTimeField.setText(str);
      this.dateTimeField.showTextBox();
    }
  }

  public final void onAction(Mode paramMode, Object paramObject)
  {
    String str;
    Date localDate;
    if (ConfigKeys.modeAccept.equals(paramMode) || ConfigKeys.okCommand.equals(paramMode)) {
      applyQuery: {
        switch (this.step) {
        case 0:
          break;
        case 1:
          this.useCurrentTime = false;
          this.selectedDate = this.departureScreen.getDate();
          this.cursorWidget.setText(dateTimeText(false));
          this.state = 9;
          break applyQuery;
        case 2:
          str = this.textField.getText().trim();
          String localObject = ItemListScreen.getSelectedText(this.stepPane);
          if (!str.equals(localObject)) {
            removeRecord(Waypoint.ofQuery(localObject));
            if (!TextUtil.isEmpty(str)) {
              addRecord(Waypoint.ofQuery(str));
            }
          }
          break;
        case 3:
        case 4:
          if (this.step != 3)
            localDate = TimeUtil.parseTime(this.dateTimeField.getText(), this.selectedDate);
          else
            localDate = TimeUtil.parseDate(this.dateTimeField.getText(), this.selectedDate);
          if (localDate != null) {
            this.useCurrentTime = false;
            this.selectedDate = localDate;
            Calendar localCalendar = Calendar.getInstance();
            localCalendar.setTime(this.selectedDate);

            this.dateLabel.setText(TimeUtil.formatYyyymmdd(localCalendar));
            this.timeLabel.setText(TimeUtil.formatHhmm(localCalendar));
          }
          this.state = 9;
          break applyQuery;
        default:
          break applyQuery;
        }
        // steps 0 and 2 finish by taking the typed text as the place
        str = this.textField.getText().trim();
        if (!TextUtil.isEmpty(str)) {
          setPlace(Waypoint.ofQuery(str));
        }
        setState(0);
      }
      this.textField.setText("");
    }
    else if (ConfigKeys.modeBack.equals(paramMode) || ConfigKeys.backCommand.equals(paramMode))
      goBack();
    else if (ConfigKeys.modeCancel.equals(paramMode))
      goBack();
  }

  private int handleInput(Object paramObject)
  {
    this.statusShown = false;
    this.statusReporter.setSecondaryUrl(null);
    Object localObject;
    int hit;
    switch (this.state) {
    case 0:
      if ((paramObject instanceof KeyPress)) {
        if (((KeyPress)paramObject).targetCode == 20) {
          localObject = this.request.droppedBuilding;
          this.request.droppedBuilding = this.request.droppedNode;
          this.request.droppedNode = ((Waypoint)localObject);

          buildPanel();
          return 3;
        }
        hit = this.root.findKeyHit((KeyPress)paramObject);
      } else {
        hit = this.root.handleMouse((PointerEvent)paramObject);
      }
      switch (hit) {
      case -3:
        String str1 = ItemListScreen.getSelectedText(this.scrollPane);
        localObject = this.scrollPane.getAttached();
        int f = localObject == this.originButton ? 0 : localObject == this.destinationButton ? 1 : localObject == this.dateTimeButton ? 2 : !TextUtil.isEmpty(str1) ? str1.indexOf(prefixMarker) != -1 ? 4 : 3 : 3;
        switch (f) {
        case 0:
          logEvent("s");

          setState(7);
          return 3;
        case 1:
          logEvent("e");

          setState(8);
          return 3;
        case 2:
          logEvent("t");

          setState(9);
          return 3;
        case 3:
          f = hasOriginPlace() ? 
            hasDestinationPlace() ? 
            3 : 1 : 0;

          if (f == 3)
          {
            if (this.toggleWidget != null) {
              this.scrollPane.selectAndReveal(this.toggleWidget);
            }
            f = 3;
          } else {
            switch (f) {
            case 1:
              showDestinationWidget();
              break;
            default:
              showOriginWidget();
            }
          }
          switch (f) {
          case 0:
            this.statusShown = true;
            this.statusReporter.setSecondaryUrl(f == 0 ? 
              statusChooseOrigin : 
              statusChooseDestination);
            return 3;
          case 1:
            this.statusShown = true;
            this.statusReporter.setSecondaryUrl(f == 0 ? 
              statusChooseOrigin : 
              statusChooseDestination);
            return 3;
          default:
            addRecord(originPlace());
            addRecord(destinationPlace());
            return 1;
          }
        case 4:
          setMode(modeForIndex((modeFlagIndex(this.mode) + 1) % modeListView().getItems().size()));
          return 3;
        default:
          return 3;
        }
      default:
        setMode(modeForIndex(modeListView().selectedIndex));
        return 3;
      }
    case 1:
    case 2:
      if (((paramObject instanceof KeyPress)) && 
        (((KeyPress)paramObject).targetCode != 7)) {
        return 5;
      }
      setPlace(Waypoint.ofCoordinates(this.tileManager.getCenter()));

      setState(this.state == 1 ? 
        3 : 
        4);

      return 3;
    case 5:
    case 6:
      switch (paramObject instanceof KeyPress ? 
        navController.getPlaceSearch().handleEvent((KeyPress)paramObject) : 
        navController.getPlaceSearch().pollEvent((PointerEvent)paramObject)) {
      case 1:
        this.pendingChild = MenuNode.getSharedEmpty().getSelectedChildNode();
        MenuNode.getSharedEmpty().selectionState = 0;
        if ((this.pendingChild instanceof Place)) {
          setPlace(Waypoint.fromPlace((Place)this.pendingChild));
        }
        navController.getPlaceSearch().hide();

        setState(0);
        return 3;
      case 2:
        return goBack();
      default:
        return 3;
      }
    case 7:
    case 8:
    case 9:
      hit = !(paramObject instanceof KeyPress) ? 
        this.stepLayout.handleMouse((PointerEvent)paramObject) : 
        this.stepLayout.findKeyHit((KeyPress)paramObject);
      switch (hit) {
      case -4:
        if ((this.state != 8) && 
          (this.state != 7)) {
          break;
        }
        enterStep(2);
        return 4;
      case -3:
        break;
      default:
        return 4;
      }
      int g;
      Widget row = this.stepPane.getAttached();
      if (this.state != 9 && row != null && (row == this.locationRow || row == this.typeRow
          || row == this.mapPickRow || row == this.favoritesRow)) {
        g = row == this.favoritesRow ? 2 : row == this.typeRow ? 1 : row == this.mapPickRow ? 3 : 0;
      } else if (this.state != 9) {
        g = ContentPage.isDefaultType(this.stepPane) ? 
          2 : 
          isTypeOf(this.stepPane) ? 
          1 : 
          mapPickText.equals(ItemListScreen.getSelectedText(this.stepPane)) ? 
          3 : 
          currentLocationText.equals(ItemListScreen.getSelectedText(this.stepPane)) ? 
          0 : 
          4;
      } else {
        int option = UIHelper.indexOfOption(this.stepPane, this.stepPane.getAttached());
        if (!hasDepartureTime())
          switch (option) {
          case 3:
            g = 7; break;
          case 4:
            g = 8; break;
          default:
            g = 6;
          }
        else {
          switch (option) {
          case 3:
            g = 5; break;
          default:
            g = 6;
          }
        }
      }
      if (g <= 4) {
        if (!isEditingStep()) {
          if ((this.state == 2) || 
            (this.state == 4) || 
            (this.state == 6) || 
            (this.state == 8) || 
            (this.state == 12))
          {
            EventLogger.recordEvent((short)4, "e", String.valueOf(g)); } 
        }
        else {
          EventLogger.recordEvent((short)4, "s", String.valueOf(g));
        }
      }
      switch (g) {
      case 0:
        setPlace(Waypoint.ofCoordinatesAlt(this.locationReporter.getCurrentLocation()));
        setState(0);
        return 3;
      case 1:
        enterStep(0);
        return 3;
      case 2:
        setState(this.state != 7 ? 6 : 5);
        return 3;
      case 3:
        setState(this.state == 7 ? 1 : 2);
        return 3;
      case 4:
        setPlace(getRecord(getRowIndex(this.stepPane)));
        break;
      case 5:
        enterStep(1);
        return 3;
      case 6:
        int i = this.timeOptionField.getSelectedIndex();
        if (i != this.timeOption) {
          this.useCurrentTime = false;
          this.timeOption = i;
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
    default:
      break;
    }
    return 4;
  }

  public final void showRequestStatus(Directions paramDirections)
  {
    String str = null;
    setRequestMode(paramDirections);

    switch (paramDirections.state) {
    case 3:
      String label = null;
      if (paramDirections.isForwardAllowed()) {
        showOriginWidget();
        label = paramDirections.fromPlace.query;
      } else if (paramDirections.isBackwardAllowed()) {
        label = paramDirections.toPlace.query;
        showDestinationWidget();
      }
      if (!TextUtil.isEmpty(label))
        str = TextUtil.formatOneArg(fromTemplate, label);
      break;
    case 5:
      showOriginWidget();
      str = statusSearchOrigin;
      break;
    case 6:
      showDestinationWidget();
      str = statusSearchDestination;
      break;
    default:
      showOriginWidget();
      str = statusDefault;
    }

    if (!TextUtil.isEmpty(str)) {
      this.statusShown = true;
      this.statusReporter.setSecondaryUrl(str);
    }
  }

  private void setState(int paramInt) {
    if ((this.state == 3) || 
      (this.state == 4)) {
      this.tileManager.moveToTarget(this.savedCenter);
    }

    this.state = paramInt;
    switch (this.state) {
    case -1:
      hide();
      break;
    case 0:
      buildPanel();
      break;
    case 3:
    case 4:
      this.savedCenter = this.tileManager.getCenter();
      MapTileManager localMapTileManager = this.tileManager;
      Coordinate localCoordinate = this.state == 3 ? 
        originPlace().coordinates : 
        destinationPlace().coordinates;

      localMapTileManager.moveToTarget(localCoordinate);
      this.stepDeadline = (System.currentTimeMillis() + 1000L);
      break;
    case 5:
      navController.getPlaceSearch().setQuery(placeSearchOrigin);
      break;
    case 6:
      navController.getPlaceSearch().setQuery(placeSearchDestination);
      break;
    case 7:
    case 8:
    case 9:
      buildStep();
    }

    if (this.state == 1)
      this.statusReporter.setSecondaryUrl(statusMarkOrigin);
    else if (this.state == 2)
      this.statusReporter.setSecondaryUrl(statusMarkDestination);
    else
      this.statusReporter.setSecondaryUrl(null);
  }

  public final void load()
  {
    ScrollingList localItemPicker = new ScrollingList(UIHelper.innerMargin, 
      UIHelper.outerMargin, helper.getInnerWidth(), helper.getContentWidth(false), boldStyle, false);

    Vector localVector = new Vector();
    if (hasMode(1)) {
      localVector.addElement(new GraphicsContext(
        UIHelper.createStyledPanel(localItemPicker), 
        modeWalkLabel, 
        boldStyle));
    }
    if (hasMode(2)) {
      localVector.addElement(new GraphicsContext(
        UIHelper.createStyledPanel(localItemPicker), 
        modeDriveLabel, 
        boldStyle));
    }
    if (hasMode(4)) {
      localVector.addElement(new GraphicsContext(
        UIHelper.createStyledPanel(localItemPicker), 
        modeTransitLabel, 
        boldStyle));
    }
    localItemPicker.setItems(localVector);
    localItemPicker.setSelectedIndex(modeFlagIndex(this.mode));
    this.root = localItemPicker;
    this.scrollPane = ((ScrollPane)localItemPicker.getSelectedElement());
    buildPanel();
  }

  private void setMode(int flag) {
    if (this.mode != flag) {
      this.mode = flag;
      String code = null;
      switch (flag) {
      case 2:
        code = "mt"; break;
      case 4:
        code = "mw"; break;
      default:
        code = "md"; break;
      }
      logEvent(code);
      modeListView().setSelectedIndex(modeFlagIndex(flag));
      this.scrollPane = ((ScrollPane)modeListView().getSelectedElement());
      buildPanel();
    }
  }

  private void drawPlaceNames(GraphicsContext g, boolean bl, boolean bl1) {
    if ((hasOriginPlace()) && (originPlace().coordinates != null) && ((!bl) || (this.state == 3))) {
      Point localPoint = this.tileManager.getOffsetTo(originPlace().coordinates);
      helper.drawMarkerIconWithType(g, (byte)4, localPoint.xCoord, localPoint.yCoord, 0);
    }
    if ((hasDestinationPlace()) && 
      (destinationPlace().coordinates != null) && (
      (bl) || 
      (this.state == 4))) {
      Point localPoint = this.tileManager.getOffsetTo(destinationPlace().coordinates);
      helper.drawMarkerIconWithType(g, (byte)5, localPoint.xCoord, localPoint.yCoord, 0);
    }
    if (bl1) {
      String str = null;
      Point localPoint = bl ? 
        this.tileManager.getOffsetTo(originPlace().coordinates) : 
        this.tileManager.getOffsetTo(destinationPlace().coordinates);

      str = bl ? 
        LocationReporter.getStringById(482) : 
        LocationReporter.getStringById(93);

      ChoiceGroup localChoiceGroup = helper.createLabeledLayout(new String[] { str }, new FontRenderer[] { this.font }, localPoint.xCoord, localPoint.yCoord);

      localChoiceGroup.render(g, (helper.getInnerWidth() - localChoiceGroup.width) / 2, 0);
    }
  }

  public final void render(GraphicsContext g)
  {
    switch (this.state) {
    case 0:
      super.render(g);
      if (this.statusShown) {
        this.statusReporter.openPage(g);
      }
      break;
    case 1:
    case 2:
      char c;
      if (!this.altGlyph)
        c = this.state != 1 ? 
          '\ued1a' : 
          '\ued1b';
      else {
        c = UIHelper.getSettingGlyph(this.tileManager);
      }
      helper.drawTargetGlyph(g, helper.width / 2, helper.height / 2, c);
      drawPlaceNames(g, this.state == 1, false);
      break;
    case 3:
    case 4:
      drawPlaceNames(g, this.state == 3, true);
      break;
    case 5:
    case 6:
      navController.getPlaceSearch().render(g);
      break;
    case 7:
    case 8:
    case 9:
      this.stepLayout.render(g, 0, 0);
      break;
    default:
      break;
    }
  }

  public final boolean update(boolean paramBoolean)
  {
    switch (this.state) {
    case 0:
      return super.update(paramBoolean);
    case 1:
    case 2:
      if (paramBoolean)
      {
        this.altGlyph = (!this.altGlyph);
        return true;
      }
      break;
    case 3:
    case 4:
      if (this.stepDeadline < System.currentTimeMillis()) {
        setState(0);
        return true;
      }
      break;
    case 5:
    case 6:
      return navController.getPlaceSearch().update(paramBoolean);
    case 7:
    case 8:
    case 9:
      return updateModel(this.stepLayout);
    default:
      return super.update(paramBoolean);
    }
    return false;
  }

  private int goBack() {
    switch (this.state)
    {
    case 0:
      logEvent("b");
      setState(-1);
      return 2;
    case 1:
    case 11:
      this.state = 7; break;
    case 2:
    case 12:
      this.state = 8; break;
    case 3:
    case 4:
      break;
    case 5:
    case 6:
      navController.getPlaceSearch().hide();
      this.state = (this.state == 5 ? 7 : 8);
      break;
    case 10:
      this.state = 9; break;
    case 13:
    case 14:
      this.state = 9; break;
    default:
      setState(0);
      return 3;
    }
    return 3;
  }

  public final void onRefresh() {
    super.onRefresh();
    if ((this.state == 5) || 
      (this.state == 6)) {
      navController.getPlaceSearch().onRefresh();
    } else if ((this.state == 7) || 
      (this.state == 8) || 
      (this.state == 9)) {
      int i = -1;
      int j = -1;
      if (this.stepPane != null) {
        i = this.stepPane.indexOf(this.stepPane.getSelected());
        if (this.state == 9) {
          j = this.timeOptionField.getSelectedIndex();
        }
      }
      buildStep();
      if (i != -1) {
        this.stepPane.selectAndReveal(this.stepPane.getChild(i));
        if (j != -1)
          this.timeOptionField.getItem(j).open();
      }
    }
  }

  public final Directions createRequest() {
    if ((!hasOriginPlace()) || 
      (!hasDestinationPlace())) {
      throw new IllegalStateException("DirectionsWizard.getRequest() called too early!");
    }
    if (this.mode == 2) {
      RecordItem localRecordItem = new RecordItem(this.request, this.helper.inputSource);
      if (!this.useCurrentTime) {
        localRecordItem.timestamp = this.selectedDate;
        localRecordItem.version = this.timeOption;
      }
      return localRecordItem;
    }
    return this.mode == 4 ? 
      new DataRecord(this.request) : 
      new DirectionsResponse(this.request);
  }

  public final void setRoute(DateFieldScreen paramDateFieldScreen) {
    init();
    this.request = paramDateFieldScreen;
    if (this.locationReporter.hasCurrentSource()) {
      if (this.locationReporter.hasCurrentFix())
        if (!hasOriginPlace()) {
          this.request.droppedNode = Waypoint.ofCoordinatesAlt(this.locationReporter.getCurrentLocation());
        }
    }
    super.show();
  }

  private void addButtons(boolean paramBoolean, ScrollPane paramScrollPane)
  {
    this.locationRow = this.favoritesRow = null;
    if ((this.locationReporter.hasCurrentSource()) && 
      (paramBoolean)) {
      if (this.locationReporter.hasCurrentFix()) {
        this.locationRow = openCursor(paramScrollPane, currentLocationText, false);
      }
    }
    this.typeRow = openCursor(paramScrollPane, directionsTitle, false);
    this.mapPickRow = openCursor(paramScrollPane, mapPickText, false);
    if (MenuNode.getSharedEmpty().isOnline()) {
      this.favoritesRow = createSearchFilter(paramScrollPane);
    }
    fillRows(paramScrollPane);
  }

  public final int pollEvent(PointerEvent paramPointerEvent) {
    if ((this.state != 1) && (this.state != 2) && (this.state != 3) && (this.state != 4)) {
      if (!paramPointerEvent.isKindPair()) {
        return paramPointerEvent.isKindSingle() ? handleInput(KeyPress.createFromCode(3)) : handleInput(paramPointerEvent);
      }
      return handleInput(KeyPress.createFromCode(4));
    }
    return 5;
  }

  public final int handleEvent(KeyPress paramKeyPress) {
    if (paramKeyPress.targetCode == 8) {
      logEvent("b");
      return goBack();
    }
    return handleInput(paramKeyPress);
  }

  private void setPlace(Waypoint paramWaypoint) {
    if (!isEditingStep()) {
      this.request.droppedBuilding = paramWaypoint;
    } else {
      this.request.droppedNode = paramWaypoint;
    }
  }

  private int modeFlagIndex(int paramInt) {
    switch (paramInt) {
    case 1:
      if (hasMode(1))
        return this.walkFlagIndex; break;
    case 2:
      if (hasMode(2))
        return this.driveFlagIndex; break;
    case 4:
      if (hasMode(4))
        return this.transitFlagIndex;
      break;
    }
    return 0;
  }

  private int modeForIndex(int paramInt) {
    return paramInt == this.driveFlagIndex ? 
      2 : 
      paramInt == this.transitFlagIndex ? 
      4 : 
      1;
  }

  public final boolean isInteractive() {
    return (this.active) && (
      (this.state == 1) || 
      (this.state == 2));
  }

  private boolean isEditingStep() {
    return (this.state == 1) || 
      (this.state == 7) || 
      (this.state == 5) || 
      (this.state == 11) || 
      (this.state == 3);
  }

  private boolean hasDepartureTime() {
    return this.departureScreen != null;
  }

  private boolean hasDestinationPlace() {
    return destinationPlace() != null;
  }

  private boolean hasOriginPlace() {
    return originPlace() != null;
  }

  public final boolean isLocked() {
    return this.state == -1;
  }

  private boolean hasMode(int paramInt) {
    return (this.availableModes & paramInt) != 0;
  }

  public static boolean isValidPlace(Waypoint paramWaypoint) {
    return (paramWaypoint != null) && 
      (!paramWaypoint.isCoordinate()) && 
      (!paramWaypoint.isCoordinateAlt());
  }

  public static int availableModeFlags() {
    int i = 0;
    if (AuthManager.isLegacyMode())
      i = 1;
    if (AuthManager.isReportingEnabled())
      i |= 2;
    if (AuthManager.isSignedIn())
      i |= 4;
    return i;
  }

  private int stepForState() {
    switch (this.state) {
    case 7:
      return 11;
    case 8:
      return 12;
    }
    return 10;
  }

  public final Mode getCursor()
  {
    switch (this.state)
    {
    case 3:
    case 4:
      return null;
    case 0:
      return ConfigKeys.modeBack;
    }
    return ConfigKeys.modeCancel;
  }

  public static String placeLabel(Waypoint paramWaypoint)
  {
    if (paramWaypoint != null) {
      switch (paramWaypoint.source) {
      case 5:
      case 3:
        if (!TextUtil.isEmpty(paramWaypoint.name))
          return paramWaypoint.name;
        if (!TextUtil.isEmpty(paramWaypoint.query)) {
          return paramWaypoint.query;
        }
        return defaultPlaceName;
      case 2:
        return currentLocationName;
      case 1:
        return defaultPlaceName;
      case 4:
        return String.valueOf(paramWaypoint.name) + " " + "\u0001\ued1f";
      default:
        return paramWaypoint.query;
      }
    }
    return "";
  }

  public final void setRequestMode(Directions paramDirections) {
    int i = 1;
    if ((paramDirections instanceof RecordItem))
      i = 2;
    else if (((paramDirections instanceof DataRecord)) && 
      (AuthManager.isSignedIn()))
      i = 4;
    setRouteAndMode(paramDirections.getEndpoints(), i);
  }

  private String dateTimeText(boolean paramBoolean) {
    Calendar localCalendar = Calendar.getInstance();
    localCalendar.setTime(this.selectedDate);
    return !paramBoolean ? 
      TextUtil.formatTwoArgs(dateTimePattern, TimeUtil.formatClockTime(localCalendar), TimeUtil.formatCalendarDate(localCalendar)) : 

      TimeUtil.formatCalendarDate(localCalendar);
  }

  public final Mode getHoverCursor() {
    switch (this.state) {
    case 3:
    case 4:
      return null;
    }
    if (!LocationReporter.isAllowed()) {
      return ConfigKeys.modeHelp;
    }
    return null;
  }

  private Waypoint originPlace()
  {
    return this.request.droppedNode;
  }

  private Waypoint destinationPlace() {
    return this.request.droppedBuilding;
  }

  private ScrollingList modeListView() {
    return (ScrollingList)this.root;
  }

  private void showDestinationWidget() {
    this.scrollPane.selectAndReveal(this.destinationButton);
  }

  private void showOriginWidget() {
    this.scrollPane.selectAndReveal(this.originButton);
  }

  public final void onShow()
  {
    AuthManager.getCurrentScreen().show();
    super.onShow();
    refresh();
    setState(0);
    this.hadDestination = hasDestinationPlace();
  }

  public final void setRouteAndMode(DateFieldScreen paramDateFieldScreen, int paramInt)
  {
    this.mode = paramInt;
    this.request = paramDateFieldScreen;
    super.show();
  }

  public final void setPlaceRoute(WireMessage paramWireMessage)
  {
    DateFieldScreen localDateFieldScreen = new DateFieldScreen();
    localDateFieldScreen.wireMessage = paramWireMessage;
    setRoute(localDateFieldScreen);
  }

  private ButtonWidget addWidget(ScrollPane paramScrollPane, Widget paramWidget) {
    ButtonWidget localObject = new ButtonWidget(0, 0, ContentPage.getItemWidth(paramScrollPane), paramWidget);

    paramScrollPane.add(localObject);
    return localObject;
  }

  private TextLabel createLabel(ScrollPane paramScrollPane, String paramString, int paramInt1, FontRenderer paramFontRenderer, int paramInt2) {
    TextLabel localTextLabel = new TextLabel(paramInt1, 0, ContentPage.getItemWidth(paramScrollPane) - paramInt1 - 8, paramFontRenderer, paramString);

    localTextLabel.color = paramInt2;
    return localTextLabel;
  }

  private FlowLayout createLabeledField(ScrollPane paramScrollPane, String paramString1, int paramInt1, FontRenderer paramFontRenderer1, int paramInt2, String paramString2, int paramInt3, FontRenderer paramFontRenderer2, int paramInt4) {
    return createLabelPanel(paramScrollPane, 
      paramString1, paramInt1, paramFontRenderer1, paramInt2, 
      createLabel(paramScrollPane, paramString2, 
      paramInt3, paramFontRenderer2, paramInt4));
  }

  private FlowLayout createLabelPanel(ScrollPane paramScrollPane, String paramString, int paramInt1, FontRenderer paramFontRenderer, int paramInt2, TextLabel paramTextLabel) {
    FlowLayout localFlowLayout = new FlowLayout(false);
    localFlowLayout.add(createLabel(paramScrollPane, paramString, paramInt1, paramFontRenderer, paramInt2));
    localFlowLayout.add(paramTextLabel);
    return localFlowLayout;
  }

  public DirectionsWizard(ScreenManager paramScreenManager, MapTileManager paramMapTileManager, LocationReporter paramLocationReporter, GameCanvas paramGameCanvas, LocationReporter paramStatusReporter, ActionBar paramActionBar, int paramAvailableModes) { super(paramScreenManager, paramGameCanvas, directionsTitle, directionsTitleHelp, helpTitle, helpBody, "locationMemory", paramActionBar);

    this.tileManager = paramMapTileManager;
    this.locationReporter = paramLocationReporter;
    this.statusReporter = paramStatusReporter;
    this.availableModes = paramAvailableModes;
    this.altGlyph = false;

    this.timeOptionField = new TextField(false);
    LocationReporter localLocationReporter = LocationReporter.getInstance();
    LocationRequest localLocationRequest = localLocationReporter.defaultProvider;
    LocationReporter fallbackReporter = LocationReporter.getFallback(localLocationReporter);
    this.departureScreen = fallbackReporter.createDisplayable(
      this, 
      departureTitle, 
      ConfigKeys.modeAccept, 
      ConfigKeys.modeBack);

    this.dateTimeField = LocationReporter.getInstance().getSecondary().createListDisplayable(
      this, 
      "", 
      ConfigKeys.modeAccept, 
      ConfigKeys.modeBack);

    this.dateTimeField.setConstraints(4);

    init();
  }

  public final void onNotify(Mode mode, Object source)
  {
    onAction(mode, source);
  }
}
