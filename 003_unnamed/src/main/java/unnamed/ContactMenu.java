/*
 * Builds a scrollable list with one entry for each distinct record the route's legs point to. Each
 * entry holds an icon-marked name, an optional phone button and an optional web link, followed by
 * a divider. The list is rebuilt on show and on relayout, but only while the screen is active.
 * onHide drops the layout until the next rebuild. Key code 7, and option -3 from input events,
 * turn the selected phone entry into a "tel:" string or the selected link into its target, and
 * pass the result to controller.setText.
 */
package unnamed;

public final class ContactMenu extends Screen {
  private Controller controller;
  private OutlinedText content;
  private ScrollPane scrollPane;
  private Route route;
  private static final CanvasFont blackFont = StyleFactory.blackStyle(false);
  private static final CanvasFont headingFont = StyleFactory.boldHeadingStyle();
  private static final String telLabel = LocationReporter.getLocaleString(22);
  private static final String titleText = LocationReporter.getLocaleString(5);

  public final void relayout() {
    buildMenu();
  }

  public final void onShow() {
    buildMenu();
  }

  private void buildMenu() {
    if (!active)
      return;
    content = uiHelper.createLayout(false, true);
    scrollPane = (ScrollPane) content.getContent();
    // Marks record indices already listed, so a record shared by several legs appears only once.
    // Every leg's record index must be below getRecordCount().
    boolean arrayOfBooleans[] = new boolean[route.getRecordCount()];
    FormScreen.addText(scrollPane, titleText, headingFont);
    for (int j = 0; j < route.getLegCount(); j++) {
      int k = route.getLegAt(j).getRecordIndex();
      LocationReporter reporter = route.getRecord(k);
      if (reporter != null && !arrayOfBooleans[k]) {
        arrayOfBooleans[k] = true;
        // The mark character comes from the icon cache, looked up by the leg's place reference,
        // and is shown in front of the primary name.
        String s1 = UiHelper.markChar(uiHelper.iconCache.getCharByKey(route.getLegAt(j).getPlaceRef()));
        CanvasFont font = TrafficSession.wrap(blackFont, s1, 1, 1);
        String s3 = s1 + " " + reporter.primaryName;
        scrollPane.appendChild(new TextWidget(4, 0, getMenuId(), font, s3));
        if (!StringUtil.isNullOrEmpty(reporter.secondaryName)) {
          String s4 = StringUtil.formatMessage(telLabel, reporter.secondaryName);
          FormScreen.addDefaultButton(scrollPane, s4, false, uiHelper.glyphFont);
        }
        if (!StringUtil.isNullOrEmpty(reporter.sourceName)) {
          String s2 = reporter.sourceName;
          if (!StringUtil.isNullOrEmpty(s2)) {
            if (!s2.toLowerCase().startsWith("http:") && !s2.toLowerCase().startsWith("https:"))
              s2 = "http://" + s2;
            String as[] = PlaceInfoItem.splitUrl(s2);
            TruncatedLabel truncatedlabel = new TruncatedLabel(4, 0, getMenuId(), blackFont, as[1], as[0], 4);
            scrollPane.addChild(truncatedlabel);
          }
        }
        FormScreen.addDivider(scrollPane, 4);
      }
    }

    // Selecting the first clickable item gives key code 7 something to act on as soon as the list
    // is built.
    scrollPane.selectFirstClickable();
  }

  public final boolean tick(boolean flag) {
    return recordElapsed(content);
  }

  public final int handleKey(KeyPress keypress) {
    // Key code 8 returns 1 at once and is not passed on to content.
    if (keypress.keyCode == 8)
      return 1;
    if (keypress.keyCode == 7) {
      Widget widget = content.getContent().asTopLevel();
      // If the focused widget is not a LabeledItem, the label is empty and can only match the
      // phone prefix when that prefix is itself empty.
      String s = widget instanceof LabeledItem ? ((LabeledItem) widget).getLabel() : "";
      Widget widget1 = scrollPane.asTopLevel();
      // phone entries begin with the tel label minus its last four characters
      if (s.startsWith(telLabel.substring(0, telLabel.length() - 4))) {
        DirectionsPanel.logAction("ac");
        // Every non-digit character is stripped from the label before "tel:" is added.
        String s1 = Place.digitsOnly(s);
        controller.setText("tel:" + s1);
      } else if (widget1 instanceof TruncatedLabel) {
        DirectionsPanel.logAction("al");
        controller.setText(((TruncatedLabel) widget1).target);
      }
    }
    // All other keys, and key code 7 after it is handled, still reach content, and the method
    // returns 3.
    content.handleEvent(keypress);
    return 3;
  }

  public final int onEvent(InputEvent inputevent) {
    // -2 returns 3 without doing anything. -3 follows the same path as pressing key code 7. Any
    // other value returns 4.
    switch (content.findOptionAt(inputevent)) {
      case -2:
        return 3;
      case -3:
        return handleKey(KeyPress.ofKeyCode(7));
    }
    return 4;
  }

  public final Tag getStyle() {
    return StyleTable.styleTag;
  }

  public final Tag getOverlayStyle() {
    // No overlay style is used when soft keys are present.
    return LocationReporter.hasSoftKeys() ? null : StyleTable.overlayStyleTag;
  }

  public final void paint(GraphicsCanvas graphicscanvas) {
    content.paintAt(graphicscanvas, 0, 0);
  }

  public final void onHide() {
    // After this, content and scrollPane stay null until onShow or relayout calls buildMenu again.
    scrollPane = null;
    content = null;
  }

  private int getMenuId() {
    return scrollPane.getContentWidth();
  }

  public final void setItems(Route route1) {
    route = route1;
    // The route is stored before show so that it is in place for the rebuild.
    super.show();
  }

  public ContactMenu(StateController controller1, Controller controller2) {
    super(controller1, null);
    controller = controller2;
  }
}
