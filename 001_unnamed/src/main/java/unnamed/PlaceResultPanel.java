/*
 * Builds the tabbed detail page for the place that is selected in the model, and turns whichever
 * row the user has selected on that page into an action string. postTimerIfAbsent puts together a
 * ScrollingList of tabs: a details tab, then a routes or description tab for transit-kind places,
 * then a ratings tab when signed in. It calls buildDetailWidget to append the actionable rows, and
 * records each row in rowKinds with a ROW_* kind. getCurrentUrl and handleExternalLink later take
 * the selected widget of routeWidget and look up its kind; when the widget is unmarked, they
 * compare its label text instead. buildDetailWidget replaces rowKinds on every call, so marks from
 * an earlier page can never match.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class PlaceResultPanel extends NavigationController implements ActionHandler {

  /**
   * Labels and templates are read from the string table once, when the class initializes.
   * getCurrentUrl compares row texts against several of them for unmarked widgets, so those rows
   * must keep exactly this text.
   */
  private static final String DIRECTIONS_LABEL =
    LocationReporter.getStringById(253);

  private static final String NEARBY_LABEL =
    LocationReporter.getStringById(431);

  private static final String STREET_VIEW_LABEL =
    LocationReporter.getStringById(503);

  private static final String SHARE_LABEL =
    LocationReporter.getStringById(451);

  private static final String CALL_TEMPLATE =
    LocationReporter.getStringById(22);

  /**
   * These three templates title the KML row in buildDetailWidget: TWO_ARG_TEMPLATE takes the
   * hierarchy name and the count, KML_TEMPLATE takes the count alone, and NAME_TEMPLATE takes the
   * name alone.
   */
  public static final String TWO_ARG_TEMPLATE =
    LocationReporter.getStringById(282);

  public static final String KML_TEMPLATE =
    LocationReporter.getStringById(284);

  public static final String NAME_TEMPLATE =
    LocationReporter.getStringById(283);

  public static final String NO_NAME_LABEL =
    LocationReporter.getStringById(285);

  /**
   * ROUTE_OPTION, HOURS_LABEL and PHONE_LABEL appear both in buildMenu and as dark lines on the
   * details tab, under the same place tests.
   */
  public static final String ROUTE_OPTION =
    LocationReporter.getStringById(286);

  public static final String MORE_OPTION =
    LocationReporter.getStringById(287);

  /**
   * Formats the hierarchy-path note on the description tab of a route target.
   */
  public static final String SECTION_TEMPLATE =
    LocationReporter.getStringById(281);

  public static final String PHONE_LABEL =
    LocationReporter.getStringById(277);

  public static final String HOURS_LABEL =
    LocationReporter.getStringById(559);

  /** Label of the link that switches to the next tab. */
  private final String prefixLabel = LocationReporter.getStringById(512);

  /**
   * Source of the byte converter used by applyAction and of the font factory used for the page
   * title.
   */
  private LocationReporter locationReporter = LocationReporter.getInstance();

  /**
   * The detail rows of the page shown, each with its kind (ROW_*): with the hidden labels the
   * rows' texts are alike, so a row is told apart by widget. Set by buildDetailWidget.
   */
  private Hashtable rowKinds;

  /**
   * Kinds stored as Integer values in rowKinds. They are only compared with each other through
   * isRow, so only their distinctness matters.
   */
  private static final int ROW_START = 0, ROW_PHONE = 1, ROW_DIRECTIONS = 2, ROW_STREET_VIEW = 3,
    ROW_FAVORITE = 4, ROW_NEARBY = 5, ROW_KML = 6, ROW_MODIFY_SEARCH = 7, ROW_NEXT_TAB = 8,
    ROW_SMS = 9, ROW_SHARE = 10;

  /** Marks a detail row with its kind and returns it. */
  private Widget markRow(Widget row, int kind) {
    // createExtraWidget may return null, so a null row records nothing. rowKinds must already
    // exist, which buildDetailWidget ensures before any mark is made.
    if (row != null) {
      rowKinds.put(row, new Integer(kind));
    }
    return row;
  }

  /** The kind of the row, or null for a widget that is no marked row. */
  private Object rowKind(Widget row) {
    // Gives null before any page has been built, and for widgets such as LinkLabel rows that were
    // never marked.
    return rowKinds == null || row == null ? null : rowKinds.get(row);
  }

  /** A marked row is of the kind by its mark; another widget is by its label. */
  private static boolean isRow(Object kind, int rowKind, boolean labelMatches) {
    // When the kind is non-null, the label test is ignored entirely. So a row marked ROW_SMS never
    // counts as the phone row, even if its text contains the number.
    return kind != null ? ((Integer) kind).intValue() == rowKind : labelMatches;
  }

  /**
   * Text of the favourite row; getCurrentUrl compares unmarked row labels against it.
   */
  public abstract String getFavoriteAction();

  public void onTermsFailed() {
    // Empty.
  }

  /**
   * Callers must pass Place items; any other Column type fails the cast.
   */
  public final int getItemWidth(Column item) {
    return ((Place) item).getIconWidth();
  }

  public final int getItemHeight(Column item) {
    return ((Place) item).getIconHeight();
  }

  public final Place getPlace() {
    return (Place) getCurrentTarget();
  }

  /**
   * Default hooks that return false or null here. hasDirectionsFlag sets the "1"/"0" field of the
   * dirto: string, and createExtraWidget returning null means no extra row is added.
   */
  public boolean hasDirectionsFlag() {
    return false;
  }

  /**
   * Text of the red start row that buildDetailWidget adds when offline; handleExternalLink falls
   * back to matching it against getCurrentLabel.
   */
  public final String startLabel = LocationReporter.getStringById(428);

  public boolean isRouteable() {
    return false;
  }

  public boolean hasExtras() {
    return false;
  }

  public boolean isKmlAvailable() {
    return false;
  }

  public Widget createExtraWidget(Place place, ScrollPane scroll,
    int index) {
    return null;
  }

  public String getPrimaryAction() {
    return null;
  }

  public String getSecondaryAction() {
    return null;
  }

  public void handleExternalLink() {
    // Stays null until postTimerIfAbsent has installed a tab set. Otherwise it is the selected
    // widget of the first tab element, and that widget's kind decides whether navigation starts
    // here or the superclass handles the link.
    Widget row = routeWidget == null ? null : routeWidget.getFirstElement().getAttached();
    if (isRow(rowKind(row), ROW_START, startLabel.equals(getCurrentLabel()))) {
      startNavigation();
      refreshState();
    } else {
      super.handleExternalLink();
    }
  }

  private static void appendIfPresent(String str, StringBuffer buffer) {
    // Puts each present field on its own line after the body so far. For example, label "Cafe",
    // subtitle "Main St" and an empty phone give "Cafe\nMain St".
    if (!TextUtil.isEmpty(str)) {
      buffer.append("\n");
      buffer.append(str);
    }
  }

  public final boolean isPhoneCall() {
    // Only in mode 2, the mode in which postTimerIfAbsent also restores tab selections, can the
    // selected row count as a call. That row is the phone row, whose URL getCurrentUrl builds with
    // "tel:".
    int scope = model.getMode();
    if (scope != 2) {
      return false;
    }

    String url = getCurrentUrl();
    return url != null && url.startsWith("tel:");
  }

  public final boolean canRoute() {
    // buildDetailWidget adds the modify-search row only when this holds. It needs a non-null place
    // that is not waiting, whose kind is not 6 and whose flag is clear.
    Place place = (Place) getCurrentTarget();
    return place != null && !place.waiting
      && place.kind != 6
      && !place.hasFlag123();
  }

  /**
   * Returns three slots: the URL up to the first space after it, its host, and the text after that
   * space. Any slot that is not found stays null, and text before the URL is dropped.
   */
  public static String[] splitUrl(String url) {
    String strPrefix = "http://";
    String[] strParts = new String[3];

    // Find http:// & place there first 2 parts
    int i = url.indexOf(strPrefix);
    if (i == -1) {
      i = url.indexOf("https://");
    }
    // With no URL at all, all three slots come back null.
    if (i != -1) {
      url = url.substring(i);
      if (url.indexOf(' ') != -1) {
        i = url.indexOf(' ');
      } else {
        // No text follows the url
        i = url.length();
      }
      strParts[0] = url.substring(0, i);
      // The +3 skips past "://", so slot 1 starts at the host.
      strParts[1] = strParts[0].substring(strParts[0].indexOf("://") + 3);

      // Cutting at the first '/' leaves the host alone, e.g. a URL with path "/a/b" keeps only
      // what precedes "/a".
      if (strParts[1].indexOf('/') != -1) {
        // Keep only the host
        strParts[1] = strParts[1].substring(0, strParts[1].indexOf('/'));
      }
      // Slot 2 is set only when a space ended the URL. A trailing space gives an empty string, not
      // null.
      if (i != url.length()) {
        // We have rest of string
        strParts[2] = url.substring(i + 1);
      }
    }
    return strParts;
  }

  /**
   * Verb 1 stores the label as the map screen's start label. Verb 2 resolves the page variable
   * named by label from the place's resource entries. Any other verb does nothing. The data
   * argument is overwritten from the matching entry.
   */
  public final void applyAction(HtmlPage page, int id, String label,
    int verb, byte[] data) {
    switch (verb) {
      case 1:
        mapScreen.startLabel = label;
        return;

      case 2:
        DateFieldScreen[] fields = (
          (Place) getCurrentTarget()).getResourceEntries();
        for (int i = 0, n = fields.length; i < n; ++i) {
          // The first entry whose title matches wins, and the break stops the search even when
          // that entry has no data.
          if (fields[i].title.equals(label)) {
            data = fields[i].imageData;
            if (data != null && data.length > 0) {
              page.setVariable(label, locationReporter.getConverter().decodeBytes(
                  data, 0, data.length));
              return;
            }
            break;
          }
        }

        // No data yet.
        MapTileManager.getInstance().submit(
          new LocationReporter(page, label, verb));
        break;
        
      default:
        break;
    }
  }

  public PlaceResultPanel(MapScreen map,
    MapTileManager fetcher, LocationReporter reporter,
    PlayerSession session) {
    super(map, fetcher, reporter, session);
  }

  /**
   * The four labels below each pick one of two strings by LocationReporter.isAllowed, once per
   * instance. Like every instance initializer, they are still null while the NavigationController
   * constructor runs.
   */
  public final String routeLabel =
    LocationReporter.isAllowed()
    ? LocationReporter.getStringById(546)
    : LocationReporter.getStringById(403);

  public final String walkLabel =
    LocationReporter.isAllowed()
    ? LocationReporter.getStringById(545)
    : LocationReporter.getStringById(402);

  public final String driveLabel =
    LocationReporter.isAllowed()
    ? LocationReporter.getStringById(547)
    : LocationReporter.getStringById(405);

  public final String modifySearchLabel =
    LocationReporter.isAllowed()
    ? LocationReporter.getStringById(544)
    : LocationReporter.getStringById(307);

  public final String smsLabel = LocationReporter.getStringById(465);

  public final String detailsLabel = LocationReporter.getStringById(399);

  /**
   * Builds the menu for the selected item in model. The index passed on is 0 by default, 1 when a
   * saved-place row comes first, and -1 when the place has no name; -1 wins even for saved places.
   */
  public final ChoiceGroup buildMenu(String close) {
    // Items are added in a fixed order: saved marker, name, route option, hours, phone, then the
    // close text.
    byte index = 0;
    // The last index of the model must hold a Place.
    Place place = (Place) model.getItemAt(model.getLastIndex());
    AuthManager items = new AuthManager(5);
    String name = place.getLabel();
    if (place.isSaved()) {
      index = 1;
      items.addText(LocationReporter.getStringById(476), bodyFont);
    }

    if (!TextUtil.isEmpty(name)) {
      items.addText(name, boldBlackFont);
    } else {
      index = -1;
    }

    if (place.isRouteTarget()) {
      items.addText(ROUTE_OPTION, darkFont);
    }

    if (place.isKindOne()) {
      items.addText(HOURS_LABEL, darkFont);
    }

    if (place.isKindZero()) {
      items.addText(PHONE_LABEL, darkFont);
    }

    items.addText(close, bodyFont);
    // index is handed to the layout so it knows the name row's position; the value -1 is passed on
    // when the name is missing.
    return uiHelper.createLayoutFromSprite(items, index);
  }

  public final Widget buildDetailWidget(Place place,
    ScrollPane scroll) {
    Geometry location = place.geometry;
    // A fresh table drops the marks of the previous page, so stale widgets can no longer match a
    // kind.
    rowKinds = new Hashtable();
    // The start row exists only offline and with a geometry; its red colour sets it apart from the
    // other rows.
    if (NavigationController.isOffline() && location != null) {
      WrappedTextWidget label = createIconLabel(startLabel, scroll, 4);
      markRow(label, ROW_START);
      label.setColors(0xFFAA0000, 0xFFAA0000);
    }

    WrappedTextWidget phone = null;
    // The phone and SMS rows appear together, and only when the number is non-empty.
    if (place.getPhoneNumber() != null
      && place.getPhoneNumber().length() > 0) {
      phone = createIconLabel(
          TextUtil.formatOneArg(CALL_TEMPLATE, place.getPhoneNumber()),
          scroll, 4);
      markRow(phone, ROW_PHONE);
      // The place goes by SMS to its phone (getCurrentUrl's sendsms: link).
      markRow(createIconLabel(smsLabel, scroll, 4), ROW_SMS);
    }

    // The one extra row a panel adds is its favourite row.
    markRow(createExtraWidget(place, scroll, 4), ROW_FAVORITE);

    LinkLabel link = null;
    // The link is built only for saved places that have both a URL and a label. It is left
    // unmarked because getCurrentUrl returns a LinkLabel's URL directly.
    if (place.isSaved() && !TextUtil.isEmpty(place.getLinkUrl())
      && !TextUtil.isEmpty(place.getLinkLabel())) {
      link = createNamedLabel(place.getLinkLabel(), place.getLinkUrl(), scroll);
    }

    // Directions need a geometry and a logged-in state.
    if (location != null && AuthManager.isLoggedIn()) {
      markRow(createIconLabel(DIRECTIONS_LABEL, scroll, 4), ROW_DIRECTIONS);
    }

    if (place.getPanoId() != null) {
      markRow(createIconLabel(STREET_VIEW_LABEL, scroll, 4), ROW_STREET_VIEW);
    }

    if (location != null) {
      int kind = location.getKind();
      // Geometry kinds 1 and 4 get a favourite-action row unless the place already has a
      // favourite.
      if (kind == 1 || kind == 4) {
        if (!place.hasFavorite()) {
          markRow(createIconLabel(getFavoriteAction(), scroll, 4), ROW_FAVORITE);
        }
      }

      // The nearby row is offered only to places that are not rated positively, not saved and not
      // route targets.
      if (!place.hasPositiveRating() && !place.isSaved() && !place.isRouteTarget()) {
        markRow(createIconLabel(NEARBY_LABEL, scroll, 4), ROW_NEARBY);
      }
    }

    if (place.hasUrl() && !TextUtil.isEmpty(place.getKmlUrl())) {
      String urlTitle = place.getHierarchyName();
      int count = place.getRatingCount();
      // A count of exactly 1 adds no KML row. A count above 1 becomes part of the title: count 3
      // with name "Park" gives TWO_ARG_TEMPLATE filled with "Park" and "3". Zero or less uses the
      // name alone, or NO_NAME_LABEL when there is no name.
      if (count != 1) {
        if (count > 0) {
          String label = new StringBuffer().append(count).toString();
          if (!TextUtil.isEmpty(urlTitle)) {
            label = TextUtil.formatTwoArgs(TWO_ARG_TEMPLATE, urlTitle, label);
          } else {
            label = TextUtil.formatOneArg(KML_TEMPLATE, label);
          }

          markRow(createIconLabel(label, scroll, 4), ROW_KML);
        } else if (!TextUtil.isEmpty(urlTitle)) {
          markRow(createIconLabel(TextUtil.formatOneArg(NAME_TEMPLATE, urlTitle),
            scroll, 4), ROW_KML);
        } else {
          markRow(createIconLabel(NO_NAME_LABEL, scroll, 4), ROW_KML);
        }
      }
    }

    // Offered for transit places or kind 2, and only when canRoute holds. The '9' key is set as
    // its trigger.
    if ((place.isTransit() || place.kind == 2) && canRoute()) {
      WrappedTextWidget label =
        createIconLabel(modifySearchLabel, scroll, 4);
      markRow(label, ROW_MODIFY_SEARCH);
      label.setTriggerChar('9', true);
    }

    Coordinate[] coordinates = AuthManager.getState().coordinates;
    // The place goes by e-mail (getCurrentUrl's mailto: link).
    markRow(createIconLabel(SHARE_LABEL, scroll, 4), ROW_SHARE);

    // The first selection prefers the phone row, then the link, then the first visible child of
    // the pane.
    if (phone != null) {
      return phone;
    }

    if (link != null) {
      return link;
    }

    return ItemListScreen.findVisibleChild(scroll, 0);
  }

  public final String getCurrentUrl() {
    // Requires a tab set installed by postTimerIfAbsent, whose first element is a ScrollPane;
    // routeWidget is dereferenced without a null check.
    ScrollPane scroll = (ScrollPane) routeWidget.getFirstElement();
    Widget widget = scroll.getAttached();
    if (widget instanceof LinkLabel) {
      return ((LinkLabel) widget).url;
    }

    if (widget instanceof WrappedTextWidget) {
      String label = ((WrappedTextWidget) widget).getText();
      Object kind = rowKind(widget);
      Place place = getPlace();
      String phone = place.getPhoneNumber();
      // The phone test comes first. An unmarked row matches if its text contains the non-empty
      // number.
      if (isRow(kind, ROW_PHONE, phone != null && !phone.equals("") && label.indexOf(phone) != -1)) {
        return "tel:" + place.getPhoneNumber();
      }

      if (isRow(kind, ROW_DIRECTIONS, label.equals(DIRECTIONS_LABEL))) {
        // Builds five fields joined by char 0x03: two display parts, the label, the flag "1" or
        // "0", then the pano id. Empty fields are kept so the positions stay fixed.
        // getDisplayParts must return at least two entries.
        String[] parts = place.getDisplayParts();
        StringBuffer params = new StringBuffer();
        params.append("dirto:");
        params.append(parts[0]);
        params.append((char) 0x03);
        params.append(parts[1]);
        params.append((char) 0x03);
        label = place.getLabel();
        if (!TextUtil.isEmpty(label)) {
          params.append(label);
        }
        params.append((char) 0x03);

        label = hasDirectionsFlag() ? "1" : "0";
        params.append(label);
        params.append((char) 0x03);

        if (!TextUtil.isEmpty(place.getPanoId())) {
          params.append(place.getPanoId());
        }

        return params.toString();
      } else if (isRow(kind, ROW_FAVORITE, label.equals(getFavoriteAction()))) {
        return "favorite:";
      } else if (isRow(kind, ROW_NEARBY, label.equals(NEARBY_LABEL))) {
        return "nearby:";
      } else if (kind == null && !TextUtil.isEmpty(getPrimaryAction())
        && label.equals(getPrimaryAction())) {
        isKmlAvailable();
        return null;
      } else if (kind == null && !TextUtil.isEmpty(getSecondaryAction())
        && label.equals(getSecondaryAction())) {
        isRouteable();
      } else if (isRow(kind, ROW_NEXT_TAB, label.indexOf(prefixLabel) != -1)) {
        // Moves to the next tab, wrapping round: with 3 tabs and index 2 selected, (2+1)%3 selects
        // tab 0.
        if (routeWidget != null && routeWidget instanceof ScrollingList) {
          ScrollingList selector = (ScrollingList) routeWidget;
          int i = selector.selectedIndex;
          i = (i + 1) % selector.getItems().size();
          selector.setSelectedIndex(i);
          return null;
        }
      } else {
        if (isRow(kind, ROW_MODIFY_SEARCH, label.equals(modifySearchLabel))) {
          // The current model mode is appended, e.g. "modifysearch:2".
          return "modifysearch:" + model.getMode();
        }

        if (isRow(kind, ROW_SMS, label.equals(smsLabel))) {
          // Yields "sendsms:" followed by the number and then the place label in square brackets.
          StringBuffer buffer = new StringBuffer();
          buffer.append("sendsms:");
          buffer.append(place.getPhoneNumber());
          buffer.append("[" + place.getLabel() + "]");
          return buffer.toString();
        }

        if (isRow(kind, ROW_STREET_VIEW, label.equals(STREET_VIEW_LABEL))) {
          // The place kind goes through AuthManager.validateType before the Street View string of
          // pano id, 0x03 and coordinate is built.
          AuthManager.validateType(((Place) getCurrentTarget()).kind);
          StringBuffer buffer = new StringBuffer();
          buffer.append("streetview_panoid:");
          buffer.append(place.getPanoId());
          buffer.append((char) 0x03);
          buffer.append(place.getCoordinate().toString());
          return buffer.toString();
        }

        if (isRow(kind, ROW_SHARE, label.equals(SHARE_LABEL))) {
          // The share body starts with the label; the subtitle, hierarchy name, phone and link
          // follow on separate lines when present.
          StringBuffer buffer = new StringBuffer();
          buffer.append(place.getLabel());
          appendIfPresent(place.getSubtitle(), buffer);
          appendIfPresent(place.getHierarchyName(), buffer);
          appendIfPresent(place.getPhoneNumber(), buffer);
          appendIfPresent(place.getLinkUrl(), buffer);
          label = buffer.toString();

          return Place.buildMailto(null, place.getLabel(), label);
        } else if (place.hasUrl()) {
          // KML rows count only for places with a URL. An unmarked row matches by containing
          // KML_TEMPLATE or the hierarchy name, and the load is logged before "kmlload:" plus the
          // KML URL is returned.
          if (isRow(kind, ROW_KML, label.indexOf(KML_TEMPLATE) != -1
            || label.indexOf(place.getHierarchyName()) != -1)) {
            EventLogger.logEventWithText((short) 2, "kml");
            hasExtras();
            return "kmlload:" + place.getKmlUrl();
          }
        }
      }
    }
    return null;
  }

  /**
   * Rebuilds the whole detail page and installs it as routeWidget and routeScroll. str collects
   * one letter per tab added ('a' or 'd', then 'b' or 'k', then 'r') for the final log event; a
   * saved place with no coordinate, a routes tab and ratings gives "dbr".
   */
  public void postTimerIfAbsent() {
    Place place = (Place) getCurrentTarget();
    if (place == null) {
      // No place selected (the list was reset): there is no detail page to build.
      return;
    }

    StringBuffer str = new StringBuffer();
    int currentTab = 0;
    // One slot per possible tab, with -1 meaning no earlier selection. The old tab set must have
    // at most three tabs, or the copy loop overruns.
    int[] selectedIndexes = new int[] { -1, -1, -1 };

    // Selections are carried over only in mode 2, and only when an earlier tab set exists.
    if (routeWidget != null && model.getMode() == 2) {
      currentTab = ((ScrollingList) routeWidget).selectedIndex;
      Vector tabs = ((ScrollingList) routeWidget).getItems();
      for (int i = 0; i < tabs.size(); i++) {
        WidgetGroup c = (WidgetGroup) ((GraphicsContext) tabs.elementAt(i)).widget;
        selectedIndexes[i] = c.indexOf(c.getSelected());
      }
    }

    FontRenderer bold = ColorFactory.createBodyStyle(false);
    int pageMarginHeight = uiHelper.getContentWidth(false);
    // In test mode the page height loses the touch icon height.
    if (LocationReporter.isTestMode()) {
      pageMarginHeight -= uiHelper.getTouchIconHeight();
    }

    ScrollingList tabSet =
      new ScrollingList(UIHelper.innerMargin,
        UIHelper.outerMargin, uiHelper.getInnerWidth(), pageMarginHeight,
        bold, false);
    if (place.isSaved()) {
      tabSet.setOutlineColors(routeColors);
    }
    Vector tabs = new Vector();

    ScrollPane detailFrame = UIHelper.createStyledPanel(tabSet);
    FontFactory fontFactory = locationReporter.getFontFactory();
    FontRenderer normal = ColorFactory.createBodyStyle(false);
    FontRenderer dark = ColorFactory.createDarkStyle(false);
    if (place.isSaved()) {
      createLabel(normal, LocationReporter.getStringById(476), detailFrame);
    }

    // Heading Title
    FlowLayout title_frame = new FlowLayout(true, 5);
    ImageWrapper icon =
      (place.isSaved() ? place.icon : (ImageWrapper) null);
    int labelWidth = ItemListScreen.getWidth(detailFrame);
    // The title text width is reduced by the icon width plus a 5-pixel gap. A 200-pixel frame with
    // a 24-pixel icon leaves 171 pixels.
    if (icon != null) {
      title_frame.add(new ModelWidget(0, 0, icon));
      labelWidth -= (icon.getWidth() + 5);
    }

    String title = place.getLabel();
    NavigationController.createLabelInternal(
      fontFactory.createFontRenderer(2, true, false, 0xFF000000, true), title,
      title_frame, labelWidth);
    detailFrame.add(title_frame);
    if (place.isSaved()) {
      createLabel(normal, new StringBuffer(String.valueOf(place.getFirstLine()))
        .append(" ").append(place.getSecondLine()).toString(), detailFrame);
      NavigationController.createStartMarker(detailFrame);
    }

    // The subtitle is skipped when it repeats the title. The hierarchy name is skipped only when
    // it equals the title and the subtitle is empty.
    if (!title.equals(place.getSubtitle())) {
      createLabel(normal, place.getSubtitle(), detailFrame);
    }
    if (!title.equals(place.getHierarchyName())
      || !TextUtil.isEmpty(place.getSubtitle())) {
      createLabel(normal, place.getHierarchyName(), detailFrame);
    }

    if (place.isRouteTarget()) {
      String extra = place.getHierarchyPath();
      if (!TextUtil.isEmpty(extra)) {
        createLabel(normal, extra, detailFrame);
      }
      extra = place.getDetailText116();
      if (!TextUtil.isEmpty(extra) && !title.equals(extra)) {
        createLabel(normal, extra, detailFrame);
      }

      createLabel(dark, ROUTE_OPTION, detailFrame);
    }
    if (place.isKindOne()) {
      createLabel(dark, HOURS_LABEL, detailFrame);
    }
    if (place.isKindZero()) {
      createLabel(dark, PHONE_LABEL, detailFrame);
    }
    if (place.hasTextField139()) {
      createLabel(normal, place.getTextField139(), detailFrame);
    }

    // Action rows follow the descriptive lines. The widget returned is selected only if it is
    // visible.
    Widget selection = buildDetailWidget(place, detailFrame);
    if (selection != null) {
      if (detailFrame.isItemVisible(selection)) {
        detailFrame.selectAndReveal(selection);
      }
    }
    // A selection from the previous detail tab is restored by child position and overrides the
    // selection above.
    if (selectedIndexes[0] != -1) {
      detailFrame.selectAndReveal(detailFrame.getChild(selectedIndexes[0]));
    }

    String header = "";
    if (place.isSaved() && place.getCoordinate() == null) {
      header = LocationReporter.getStringById(59);
      str.append('d');
    } else {
      header = LocationReporter.getStringById(2);
      str.append('a');
    }
    tabs.addElement(new GraphicsContext(detailFrame, header, normal));

    // Page for routes
    if (place.isTransitKind()) {
      ScrollPane routesFrame;
      if (!place.isRouteTarget()) {
        routesFrame =
          UIHelper.createStyledPanel(tabSet);
        header = place.getWebsiteHost();
        if (!TextUtil.isEmpty(header)) {
          createNamedLabel(Place.formatTransitName(header),
            header, routesFrame);
        }

        createNamedLabel(place.getPathPart92(), place.getPathPart93(), routesFrame);
        AuthManager[] routes = place.getExtensions();
        for (int i = 0; i < routes.length; i++) {
          AuthManager route = routes[i];
          Hashtable fields = route.values;
          String[] fieldKeys = route.keys;
          for (int j = 0; j < fieldKeys.length; j++) {
            String key = fieldKeys[j];
            String value = (String) fields.get(key);
            // Values equal to the website host were already shown as the first link, so they are
            // skipped. Every key must map to a String, or value.equals fails.
            if (value.equals(header)) {
              continue;
            }
            if (!value.startsWith("http://")) {
              TextColumns columns = new TextColumns(4, 0, ItemListScreen.getWidth(routesFrame),
                  new FontRenderer[] {
                    boldBlackFont, bodyFont
                  },
                  new String[] {
                    key + ": ", value
                  });
              columns.shrinkable = true;
              routesFrame.add(columns);
            } else {
              createNamedLabel(key, value, routesFrame);
            }
          }
          createNamedLabel(route.title, route.subtitle, routesFrame);
        }
        str.append('b');
      } else {
        routesFrame =
          UIHelper.createStyledPanel(tabSet);
        String page = place.getDescription();
        String note = place.getHierarchyPath();
        String attribution = place.getDetailText116();
        if (!TextUtil.isEmpty(page) || !TextUtil.isEmpty(note)
          || !TextUtil.isEmpty(attribution)) {

          // Draw content from target web page
          if (page.toLowerCase().startsWith("http://")) {
            String parts[] = splitUrl(page);
            createNamedLabel(parts[1], parts[0], routesFrame);
            if (!TextUtil.isEmpty(parts[2])) {
              createLabel(bodyFont, parts[2], routesFrame);
            }
          } else if (page.startsWith("<?xml")) {
            HtmlPage htmlLabel =
              new HtmlPage(routesFrame.getItemWidth(), this,
                null, routesFrame, false);
            try {
              int count = 0;
              String arg = "";
              long t1 = System.currentTimeMillis();
              ByteArrayInputStream contentStream =
                new ByteArrayInputStream(page.getBytes("UTF-8"));
              // Parse time in milliseconds is logged as event 22. The parsed page is added unless
              // its only content is one group holding one ModelWidget without a model.
              htmlLabel.parseDocument(contentStream, "UTF-8");
              long t2 = System.currentTimeMillis();
              arg = new StringBuffer().append(t2 - t1).toString();

              EventLogger.recordEvent((short) 22,
                "html", arg);
              // Skip a page whose only content is an empty model
              if (htmlLabel.getChildCount() == 1
                && htmlLabel.getChild(0) instanceof WidgetGroup) {
                WidgetGroup pane = (WidgetGroup) htmlLabel.getChild(0);
                if (pane.getChildCount() == 1
                  && pane.getChild(0) instanceof ModelWidget) {
                  if (!((ModelWidget) pane.getChild(0)).hasModel()) {
                    count = 1;
                  }
                }
              }
              if (count == 0) {
                routesFrame.add(htmlLabel);
              }
            } catch (IOException ex) {
              // UTF-8 encoding and parse failures are both IOExceptions. They are logged as fatal
              // and the page is left out.
              EventLogger.logFatalError("HTML", ex);
            }
          } else {
            createLabel(bodyFont, page, routesFrame);
          }

          // Draw description
          if (!TextUtil.isEmpty(note) || !TextUtil.isEmpty(attribution)) {
            // The start marker separates the note and remarks only from content that comes before
            // them.
            if (routesFrame.getChildCount() > 0) {
              NavigationController.createStartMarker(routesFrame);
            }
          }
          if (!TextUtil.isEmpty(note)) {
            createLabel(darkFont, TextUtil.formatOneArg(SECTION_TEMPLATE,
                note), routesFrame);
          }

          // Draw remarks
          if (!TextUtil.isEmpty(attribution)) {
            createLabel(darkFont, attribution, routesFrame);
          }
        }
        str.append('k');
      }
      if (selectedIndexes[1] != -1) {
        routesFrame.selectAndReveal(routesFrame.getChild(selectedIndexes[1]));
      } else {
        // Without a restored selection, the tab scrolls to position 2.
        routesFrame.scrollToPosition(2);
      }
      tabs.addElement(new GraphicsContext(routesFrame, LocationReporter.getStringById(59), normal));

    }

    ScrollPane ratingFrame = null;
    if (AuthManager.isSignedIn()) {
      // The ratings tab needs a signed-in user plus either the text field or a positive rating
      // count.
      if (place.hasTextField139() || place.getRatingCount() > 0) {
        WireMessage subpage =
          place.message.getMessage(118);
        ratingFrame = UIHelper.createStyledPanel(tabSet);

        int max = 0;
        int myRatingStar = subpage.getInt(4);
        // The star template filled with "8" is measured once and used as the label column width
        // for every bar.
        int widthRatingStar =
          bodyFont.getStringWidth(TextUtil.formatMessage(
              LocationReporter.getStringById(343), new String[] {
                "8"
              }));
        int maxNum = 0;
        int total = 0;
        if (subpage.has(5)) {
          int numStars = 5;
          // The first pass over the five counts finds the largest count and the widest count text,
          // so all bars share one scale and one number column.
          for (int i = numStars - 1; i >= 0; i--) {
            total = subpage.getEnumInt(5, i);
            max = Math.max(max, total);
            maxNum =
              Math.max(maxNum, bodyFont.getStringWidth("" + total));
          }
          // All-zero counts produce no bars, which also keeps the division by max from being zero.
          if (max > 0) {
            for (int i = numStars - 1; i >= 0; i--) {
              total = subpage.getEnumInt(5, i);
              String star =
                ((i != 0) ? TextUtil.formatMessage(LocationReporter.getStringById(343),
                    new String[] {
                      "" + (i + 1)
                    }) : LocationReporter.getStringById(348));

              // Rows run from index 4 down to 0. Index 0 uses its own string instead of the
              // template, and the bar fills total*100/max percent, e.g. 10 of a maximum 40 gives
              // 25.
              ProgressBarRow row =
                new ProgressBarRow(Math.min(240, ItemListScreen.getWidth(ratingFrame)),
                  bodyFont, Math.max(1, 1),
                  widthRatingStar, maxNum,
                  star, total + "", ((total * 100) / max));
              ratingFrame.add(row);
            }
          }
        }

        if (subpage.has(6)) {
          // The field-6 text sits between two thin separators, each a quarter of the font height.
          ScrollBar sep = new ScrollBar(0, 0, 0, true, -1, bodyFont.getFontHeight() / 4);
          ratingFrame.add(sep);
          createDefaultLabel(TextUtil.formatOneArg(
              LocationReporter.getStringById(379), subpage
              .getString(6)), ratingFrame);
          sep = new ScrollBar(0, 0, 0, true, -1, bodyFont.getFontHeight() / 4);
          ratingFrame.add(sep);
        }

        // The own-rating link needs a rating above 0 and field 119, and it reads the place
        // coordinate, which must be non-null.
        if (myRatingStar > 0
          && place.message.has(119)) {
          StringBuffer myRatingStarURL = new StringBuffer();
          myRatingStarURL.append("/reviews.html?cid=");
          myRatingStarURL.append(place.getCoordinate().latitude);
          myRatingStarURL.append(',');
          myRatingStarURL.append(place.getCoordinate().longitude);
          myRatingStarURL.append(',');
          myRatingStarURL.append(place.getPlaceId());

          createNamedLabel(TextUtil.formatOneArg(LocationReporter
              .getStringById(383), Integer.toString(myRatingStar)), myRatingStarURL
            .toString(), ratingFrame);
        }

      }
    }

    if (ratingFrame != null) {
      tabs.addElement(new GraphicsContext(ratingFrame, LocationReporter.getStringById(409),
          normal));
      str.append('r');
    }

    tabSet.setItems(tabs);
    // The previous tab index is reapplied by position, so a different set of tabs may show a
    // different page.
    tabSet.setSelectedIndex(currentTab);

    if (UIHelper.hasMultipleProfiles(tabSet)) {
      // Next-tab rows are marked after buildDetailWidget has reset rowKinds, so their ROW_NEXT_TAB
      // marks survive on this page.
      for (int k = 0; k < tabs.size(); k++) {
        ScrollPane net =
          (ScrollPane) ((GraphicsContext) tabs.elementAt(k)).widget;
        markRow(createIconLabel(new StringBuffer(String.valueOf(prefixLabel))
          .append(" ").append('\u00bb').toString(), net, 4), ROW_NEXT_TAB);
      }
    }
    EventLogger.recordEvent((short) 5, "c", str.toString());

    // From here on, getCurrentUrl and handleExternalLink read the selection of this new tab set.
    routeWidget = tabSet;
    routeScroll = detailFrame;
  }

}
