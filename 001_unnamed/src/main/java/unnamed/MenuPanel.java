/*
 * Drives a map screen through a list of places, each drawn as a marker and listed as a label in a
 * scroll pane. The list comes either from setMenu or from open, which turns the alternate
 * waypoints of a Directions object into kind-2 places. layoutMenu then installs the model, logs
 * its count, frames the places' bounding box with the camera and resets the selection. handleInput
 * routes keys: prev and next move the selection, '#' switches between browsing and navigation
 * through handleState, and code 7 commits the choice in handleExternalLink. The inherited model
 * field is read by nearly every method and is set to null once a choice is committed or the route
 * is reloaded.
 */
package unnamed;

public final class MenuPanel extends NavigationController {
  private int contentWidth, contentHeight;  // map bounds of contents

  private ListenerAdapter reporter;
  /**
   * True when the list comes from directions.toAlternates rather than fromAlternates; set by open
   * and read when labels are built and a choice is committed.
   */
  private boolean useBackward;
  private MruStore locationMemory = MruStore.getOrCreate("locationMemory");
  public int mode;
  public Directions directions;
  public final String iconText =
      LocationReporter.getStringById(428);

  static {
    LocationReporter.getInstance();
  }

  private static final String mapLabel =
      LocationReporter.getStringById(61);
  private static final String prevLabel =
      LocationReporter.getStringById(414);
  private static final String suffix =
      LocationReporter.getStringById(15);
  private static final String startLabel =
      LocationReporter.getStringById(401);
  private static final String nextLabel =
      LocationReporter.getStringById(412);
  private static final String endLabel =
      LocationReporter.getStringById(404);
  private static final String altLabel =
      LocationReporter.getStringById(481);
  /**
   * Chosen once, when the class initializes, from isAllowed at that moment.
   */
  private static final String modeLabel =
      LocationReporter.isAllowed()
      ? LocationReporter.getStringById(548)
      : LocationReporter.getStringById(527);
  private static final String defaultLabel =
      LocationReporter.getStringById(92);

  private static final FontRenderer labelFont = ColorFactory.createTitleStyle();

  public MenuPanel(MapScreen mapScreen, MapTileManager camera,
      LocationReporter engine, PlayerSession session) {
    super(mapScreen, camera, engine, session);
  }

  public ChoiceGroup getCurrentView() {
    String[] labels = new String[] { getEntryName(), modeLabel };
    FontRenderer[] fonts = new FontRenderer[] { boldBlackFont, bodyFont };
    return uiHelper.createLayoutForItems(labels, fonts, 0);
  }

  public MapTileManager getCamera() {
    return mapTileManager;
  }

  public UIHelper getMenuGroup() {
    return (UIHelper) model;
  }

  /**
   * Logs event 56 of type "e" with the mode suffix and either "b" for true or the selected index;
   * reloadRoute passes true and handleExternalLink passes false.
   */
  private void storeTermsAccepted(boolean isTermsAccepted) {
    EventLogger.recordEvent((short) 56,
        "e",
        EventLogger.joinPipeDelimited(new String[] {
            "m=" + getModeSuffix(),
            "r=" + (isTermsAccepted ? "b" : String.valueOf(model.getSelectedIndex())) }));
  }

  /**
   * Marker anchor: a marker 30 wide and 20 high is offset by 10 horizontally and -10 vertically.
   */
  public int getOffsetX(Column i) {
    return getItemWidth(i) / 3;
  }

  public int getOffsetY(Column i) {
    return -getItemHeight(i) / 2;
  }

  public int getItemWidth(Column i) {
    return uiHelper.getMarkerWidth(i.getKind());
  }

  public int getItemHeight(Column i) {
    return uiHelper.getMarkerHeight(i.getKind());
  }

  public void drawMarker(GraphicsContext g, Column i, int x, int y,
      int unused) {
    uiHelper.drawMarkerIconWithType(g, i.getKind(), x, y, unused);
  }

  private static void logAction(String action) {
    EventLogger.recordEvent((short) 56, "a", action);
  }

  /**
   * layoutMenu sets reporter to null at its end, so the listener has to be stored after it, as
   * here.
   */
  public void setMenu(UIHelper menuGroup,
      ListenerAdapter onFinishListener, int mode) {
    layoutMenu(menuGroup, true, mode);
    this.reporter = onFinishListener;
  }

  public void postTimerIfAbsent() {
  }

  public void reloadRoute() {
    storeTermsAccepted(true);
    mapScreen.updateMapState();
    model = null;
  }

  /**
   * Synthesizes a key event with code 7, the same code handleInput treats as a commit.
   */
  public boolean onReset() {
    handleEvent(KeyPress.createFromCode(7));
    return true;
  }

  private boolean isListMode() {
    return mode == 1 || mode == 2 || mode == 3;
  }

  private String getModeSuffix() {
    return mode == 0 ? "s" : "w";
  }

  /**
   * A stacked panel shows the whole group as one entry: getEntryName uses the group description,
   * and onTermsFailed adds a single label instead of one per place.
   */
  public boolean isStacked() {
    UIHelper menuGroup = getMenuGroup();
    return mode != 4
           && !menuGroup.isExtendedType()
           && menuGroup.hasTitle();
  }

  /**
   * 1 under the same condition (not stacked and offline) in which onTermsFailed adds its offline
   * icon label; scrollBack subtracts it and handleState adds it.
   */
  private int getOffsetBonus() {
    return !isStacked() && isOffline() ? 1 : 0;
  }

  public void drawSecondary(GraphicsContext g) {
    if (!isStacked()) super.drawSecondary(g);
  }

  private void scrollBack() {
    // Step 0 while offline and unstacked gives -1, so the route index is left unchanged and only
    // the map moves.
    int currentStepIndex = getCurrentStepIndex() - getOffsetBonus();
    if (currentStepIndex >= 0) {
      setRouteIndex(currentStepIndex);
    }

    updateScroll(false /* snap */);
  }

  public final void onResume() {
    // -1 means no place was found, so the model falls back to state 0 instead of navigating.
    int index = findNearestIndex(mapTileManager.getCenter());
    if (index != -1) {
      startNavigation();
      model.setSelectedIndex(index);
    } else {
      model.setState((byte) 0);
    }
    refreshState();
  }

  private void handleState() {
    // States 0 and 1 switch to browsing and reveal the selected row; state 3 steps back, resumes
    // navigation and refreshes; other states do nothing.
    switch (model.getState()) {
      case 0:
      case 1:
        logAction("l");
        startBrowsing();

        int selected = model.getSelectedIndex() + getOffsetBonus();
        routeScroll.selectAndReveal(ItemListScreen.findVisibleChild(
                routeScroll, selected));
        return;

      case 3:
        logAction("m");
        scrollBack();
        startNavigation();
        refreshState();
        break;

      default:
        break;
    }
  }

  public void drawCurrentTarget(GraphicsContext g) {
    Place select =
        (Place) model.getSelectedItem();
    if (select != null && model.getState() == 1) {
      // fillOffset overwrites the shared scratchPoint, so its coordinates are used right away.
      mapTileManager.fillOffset(select.getCoordinate(), scratchPoint);
      drawMarker(g, select, scratchPoint.xCoord, scratchPoint.yCoord,
          model.getSelectedIndex());
      drawRouteStep(g, select);
    }
  }

  private void updateScroll(boolean isSmooth) {
    Place target = (Place) getCurrentTarget();
    if (target != null) {
      // True centers the map with centerOn, false jumps with moveToPoint; with no current target
      // nothing moves.
      if (isSmooth) {
        mapScreen.centerOn(target.getCoordinate(), false);
      } else {
        mapScreen.moveToPoint(target.getCoordinate());
      }
    }
  }

  public void onModelChanged(ItemList newModel) {
    boolean valid = true;
    // The path set is cleared and model replaced even when the new model is rejected below; a null
    // or non-UIHelper model is stored without activating this screen, and an empty one passes the
    // check.
    playerSession.setPathSet(null);
    model = newModel;
    if (newModel != null && newModel instanceof UIHelper) {
      // Only proceed when every item is of marker type 2.
      for (int i = 0; i < newModel.getCount(); i++) {
        if (newModel.getItemAt(i).getKind() != 2)
        {
          valid = false;
          break;
        }
      }

      if (valid) {
        mapScreen.setCurrentScreen(this);
        refreshState();
      }
    }
  }

  public String getTitleText() {
    String locale = LocationReporter.getLocale();
    // Japanese locales join description and entry name with a plain space, others with " loc: ".
    return getMenuGroup().description
        + (locale.startsWith("ja") ? " "  : " loc: ") + getEntryName();
  }

  public Mode getStartStyle() {
    // Active route: stacked panels get stackedStartMode, otherwise testStartMode when allowed and
    // not in test mode, else defaultStartMode. Inactive route: allowedStartMode only when allowed
    // and not stacked, otherwise null.
    if (isRouteActive()) {
      if (isStacked()) {
        return ConfigKeys.stackedStartMode;
      } else {
        return LocationReporter.isAllowed() && !LocationReporter.isTestMode()
            ? ConfigKeys.testStartMode
            : ConfigKeys.defaultStartMode;
      }
    } else {
      return LocationReporter.isAllowed() && !isStacked()
          ? ConfigKeys.allowedStartMode
          : null;
    }
  }

  public Mode getEndStyle() {
    // Only state 3 overrides the inherited end style.
    return model.getState() != 3
         ? super.getEndStyle()
         : isStacked() ? ConfigKeys.stackedEndMode : ConfigKeys.defaultEndMode;
 }

 public String getEntryName() {
   // Unstacked panels name the selected place, so the selected index must be valid here.
   return !isStacked()
       ? ((Place)model.getItemAt(model.getSelectedIndex())).getLabel()
       : getMenuGroup().description;
  }

  public String getSubtitle() {
    // Built only when not allowed, with the route inactive and a count other than 1. With 3 items,
    // index 0 gives startLabel, index 2 gives endLabel and index 1 gives prevLabel, three spaces
    // and nextLabel; a newline and the suffix follow.
    if (!LocationReporter.isAllowed()
        && model.getCount() != 1 && !isRouteActive()) {
      StringBuffer sb = new StringBuffer();
      int selected = model.getSelectedIndex();
      if (selected == 0) {
        sb.append(startLabel);
      } else if (selected == model.getCount() - 1) {
        sb.append(endLabel);
      } else {
        sb.append(prevLabel);
        sb.append("   ");
        sb.append(nextLabel);
      }

      if (sb.length() > 0) {
        sb.append("\n");
      }

      sb.append(suffix);

      if (sb.length() > 0) {
        return sb.toString();
      }
    }

    return null;
  }

 public void onTermsFailed() {
    // Rebuilds the list from scratch: the map label first, then in list modes the alt or default
    // label chosen by useBackward, then either the offline icon label and one label per place, or,
    // when stacked, one label with the group description.
    routeWidget = uiHelper.createLayoutWithOptions(true, true,
        LocationReporter.isTestMode());
    routeScroll = (ScrollPane)routeWidget.getFirstElement();

    createLabel(labelFont, mapLabel, routeScroll);

    if (isListMode()) {
      createDefaultLabel(useBackward ? altLabel : defaultLabel, routeScroll);
    }

    UIHelper menuGroup = getMenuGroup();
    if (!isStacked()) {
      if (isOffline()) {
        WrappedTextWidget offlineLabel = createIconLabel(iconText, routeScroll, 4);
        // Both colors get the same value.
        offlineLabel.setColors(-5636096, -5636096);
      }

      for (int index = 0; index < menuGroup.getCount(); index++) {
        createLabelMarker(
            ((Place) menuGroup.getItemAt(index)).getLabel(),
            routeScroll);
      }
    } else {
      createLabelMarker(menuGroup.description, routeScroll);
    }

    routeScroll.selectFirstMatch();
    routeScroll.updateContentHeight();
  }

  public void handleExternalLink() {
    // In state 0 the whole block is skipped, so the panel is kept and model is not cleared.
    target:
    {
      if (model.getState() == 0) {
        break target;
      }

      // In state 3 on an unstacked panel, committing at the first step falls back to handleState
      // and commits nothing; at later steps the step is moved back first.
      if (!isStacked() && model.getState() == 3) {
        if (getCurrentStepIndex() == 0) {
          handleState();
          return;
        }

        scrollBack();
      }

      if (isListMode()) {
        int selectedIndex = model.getSelectedIndex();
        // The assignment writes the chosen alternate into toPlace or fromPlace, matching the array
        // open built the list from, and yields it for the checks below.
        Waypoint waypoint = useBackward
            ? (directions.toPlace =
               directions.toAlternates[selectedIndex])
            : (directions.fromPlace =
               directions.fromAlternates[selectedIndex]);

        if (DirectionsWizard.isValidPlace(waypoint)) {
          locationMemory.add(waypoint);
        }

        // Runs for each list-mode commit, whether or not the waypoint was remembered.
        directions.markUnloaded();
      }

      storeTermsAccepted(false);
      mapScreen.onSearchResult();
      // Only mode 4 reports the selection. This must happen before model is cleared below.
      if (reporter != null && mode == 4) {
        reporter.handleUpdate((Place)model.getSelectedItem());
      }
      model = null;
    }
  }

  public boolean handleInput(KeyPress keys) {
    // '#' toggles state only when unstacked; on a stacked panel it falls through to the checks
    // below.
    if (keys.getChar() == '#' && !isStacked())  {
      handleState();
      return true;
    }

    if (keys.targetCode == 7)  {
      handleExternalLink();
      return true;
    }
    // Code 8 reloads and is always consumed, since control then reaches the final return true.
    if (keys.targetCode == 8)  {
      reloadRoute();
    } else {
      boolean canRotate = true;
      char key = keys.getChar();
      int state = model.getState();
      if (isRouteActive() == false) {
        int selectedPosition = model.getSelectedIndex();
        if (key == prevKeyCode && selectedPosition > 0) {
          logAction("p");
          selectedPosition--;
        } else if (key == nextKeyCode
            && selectedPosition < model.getCount() - 1) {
          logAction("n");
          selectedPosition++;
        }
        // && binds tighter than ||: navigation starts when the selection moved, or in state 0 when
        // prev or next was pressed even at an end. Example: selection 0, state 0, prev pressed:
        // the index stays 0 but navigation starts there.
        if (selectedPosition != model.getSelectedIndex()
            || state == 0
                  && (key == prevKeyCode || key == nextKeyCode)) {
          startNavigation();
          setRouteIndex(selectedPosition);
          updateScroll(true /* smooth */);
          canRotate = false;
        }
      }

      // Unhandled keys are passed on by returning false, except '*' on a stacked panel, which is
      // consumed.
      if (canRotate && (keys.getChar() != '*' || !isStacked())) {
        return false;
      }
    }

    return true;
  }

  public void open(Directions directions, int mode) {
    this.directions = directions;
    this.mode = mode;
    // Mode 2 always uses toAlternates, mode 1 uses it whenever it is non-null, and all other modes
    // use fromAlternates; the chosen array must not be null.
    useBackward = mode == 2;
    if (mode == 1) {
      // Use the backward list whenever one exists.
      useBackward = directions.toAlternates != null;
    }
    Waypoint[] points = useBackward
        ? directions.toAlternates
        : directions.fromAlternates;

    Place[] allWaypoints = new Place[points.length];
    for (int i = 0; i < points.length; i++) {
      // Kind 2 matches the kind onModelChanged requires before it activates the screen.
      allWaypoints[i] = new Place(points[i].coordinates,
          points[i].query, points[i].name, "",
          "", (byte) 2);
    }
    layoutMenu(new UIHelper(allWaypoints,
        null, null, 3),
        true, mode);
 }

  public void drawAllMarkers(GraphicsContext g) {
    // hideMarkers skips only this plain icon pass; the drawMarker pass below always runs, and both
    // walk the items in sorted order.
    if (!mapScreen.hideMarkers) {
      for (int i = 0; i < model.getCount(); i++) {
        Place place = (Place) model.getItemAt(
            model.getSortedIndex(i));
        if (place != null && place.getCoordinate() != null) {
          mapTileManager.fillOffset(place.getCoordinate(), scratchPoint);
          uiHelper.drawMarkerIcon(g, place.kindCode,
              scratchPoint.xCoord, scratchPoint.yCoord);
        }
      }
    }
    for (int i = 0; i < model.getCount(); i++) {
      int sortedIndex = model.getSortedIndex(i);
      Column column = model.getItemAt(sortedIndex);
      if (column != null && (column.getCoordinate()) != null) {
        mapTileManager.fillOffset(column.getCoordinate(), scratchPoint);
        drawMarker(g, column, scratchPoint.xCoord, scratchPoint.yCoord,
            sortedIndex);
      }
    }
  }

  public void layoutMenu(UIHelper menuGroup, boolean isInputPanel,
      int mode) {
    // Sentinels that the first coordinate replaces; left and down track the smallest and largest
    // latitude, top and right the smallest and largest longitude.
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    int down = Integer.MIN_VALUE;
    int currentY = 0;

    this.mode = mode;
    menuGroup.alignment = 3;

    setModel(menuGroup);

    // The count is read from model after setModel.
    EventLogger.recordEvent((short) 56,
        "s",
        EventLogger.joinPipeDelimited(new String[] {
            "m=" + getModeSuffix(),
            "c=" + model.getCount() }));

    while (currentY < model.getCount()) {
      Coordinate coordinate =
          model.getItemAt(currentY).getCoordinate();

      if (coordinate != null) {
        left = Math.min(coordinate.latitude, left);
        down = Math.max(coordinate.latitude, down);
        top = Math.min(coordinate.longitude, top);
        right = Math.max(coordinate.longitude, right);
      }
      currentY++;
    }

    // Remember map units.
    contentWidth = down - left;
    contentHeight = right - top;

    // The selection restarts at the first item on every layout.
    setRouteIndex(0);

    // Don't do anything in stacked mode.
    if (isInputPanel && !isStacked()) {
      mapTileManager.focusOn(contentWidth, contentHeight);
    }
    reporter = null;
  }
}
