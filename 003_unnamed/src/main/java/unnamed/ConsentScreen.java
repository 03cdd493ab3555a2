/*
 * Modal screen asking for consent on behalf of a MapScreen supplied by acceptTermsFor. buildUi
 * places a heading, body text and three buttons in a scroll pane. handleKey records accept as
 * state 1 and anything else as 0. onHide then either opens the map screen's settings or clears its
 * network state, and drops the reference.
 */
package unnamed;

/**
 * Screen asking for the user's consent.
 */
public final class ConsentScreen extends Screen {

  private OutlinedText panel;
  private ScrollPane scrollPane;

  /**
   * State of the link that user clicked on.
   */
  private int state = 0;

  private MultiLineLabel acceptLink;
  private MultiLineLabel declineButton;
  private MultiLineLabel privacyLink;

  private MapScreen mapScreen;

  /**
   * Creates a consent box UI.
   */
  public ConsentScreen(StateController stateController, MainCanvas mainCanvas) {
    super(stateController, mainCanvas);
  }

  public final Tag getStyle() {
    return StyleTable.CONSENT_STYLE_TAG;
  }

  public final void onShow() {
    buildUi();
  }

  /**
   * Any dismissal other than the accept button leaves state at 0, which leads to the clear branch;
   * mapScreen must have been set by acceptTermsFor.
   */
  public final void onHide() {
    if (state == 1) {
      mapScreen.openSettings();
    } else {
      mapScreen.clearNetworkState();
    }

    mapScreen = null;
  }

  public final void relayout() {
    buildUi();
  }

  public final boolean tick(boolean animate) {
    return recordElapsed(panel);
  }

  public final void paint(GraphicsCanvas g) {
    panel.paintAt(g, 0, 0);
  }

  /**
   * Only pointer option -3 is translated, into key code 7 routed through handleKey; every other
   * hit returns 3.
   */
  public final int onEvent(InputEvent evt) {
    KeyPress keyPress;
    switch (panel.findOptionAt(evt)) {
      case -3:
        keyPress = KeyPress.ofKeyCode(7);
        break;
      default:
        return 3;
    }
    return handleKey(keyPress);
  }

  public final int handleKey(KeyPress keyPress) {
    // The scroll pane sees the key first; -3 signals activation of the focused item, which is
    // identified by identity against the current buttons.
    int option = scrollPane.handleEvent(keyPress);

    int key = keyPress.keyType;

    switch (option) {
      case -3:
        Object item = panel.asTopLevel();
        if (item == acceptLink) {
          state = 1;
        } else {
          if (item == declineButton) {
            state = 0;
          } else if (item == privacyLink) {
            // The privacy button opens a link through the state controller and returns 3 without
            // changing state.
            stateController.searchNavigationText("http://m.google.com/privacy");
            return 3;
          }
        }

        return 1;
      default:
        break;
    }

    // Keys 6 and 8 act as decline whenever no item was activated.
    if (key == 6 || key == 8) {
      state = 0;

      return 1;
    }

    return 3;
  }

  public final Tag getOverlayStyle() {
    return StyleTable.CONSENT_OVERLAY_TAG;
  }

  /**
   * Sets the MapScreen.
   */
  public final void acceptTermsFor(MapScreen newMapScreen) {
    // The map screen is stored before show() so that onHide has a target.
    this.mapScreen = newMapScreen;

    show();
  }

  /**
   * Render the content.
   */
  private void buildUi() {
    // Rebuilt on every show and relayout, which replaces the button instances that handleKey
    // compares against.
    panel = uiHelper.createLayout(false, true);
    scrollPane = (ScrollPane) panel.getContent();

    TextWidget badgeWidget = FormScreen.addText(scrollPane,
        LocationReporter.getLocaleString(202),
        StyleFactory.boldHeadingStyle());
    badgeWidget.align = 1;
    badgeWidget.color = 0xff000000;

    FormScreen.addText(scrollPane, LocationReporter.getLocaleString(200),
        StyleFactory.blackStyle(true));

    acceptLink = FormScreen.addDefaultButton(scrollPane,
        LocationReporter.getLocaleString(199), false, uiHelper.glyphFont);

    declineButton = FormScreen.addDefaultButton(scrollPane,
        LocationReporter.getLocaleString(140), false, uiHelper.glyphFont);

    privacyLink = FormScreen.addDefaultButton(scrollPane,
        LocationReporter.getLocaleString(201), false, uiHelper.glyphFont);

    scrollPane.scrollIntoView(2);
    scrollPane.syncScrollPosition();
  }
}
