package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

// Help screens built from the help data, and the terms of use page shown in
// help mode.
public final class HelpView extends UiComponent
        implements HelpListener, InputHandler {

  /**
   * The text at index 0 is the back link label; a focused item with this text ends the view with
   * code 1.
   */
  private static final String backLabel =
      LocationReporter.getStringById(0);
  private static final String termsLabel =
      LocationReporter.getStringById(292);

  private static String dataFileName() {
    return "help13.dat_" + LocationReporter.getLocale();
  }

  /**
   * A page's item width is also the width given to every link and HTML block added to it.
   */
  private static int pageIdOf(ScrollPane page) {
    return page.getItemWidth();
  }

  public boolean helpMode;

  // Enters help mode.
  public final void enableHelpMode() {
    helpMode = true;
  }

  // Shared state.
  private final LocationReporter locationReporter;
  private ScrollPane currentPage;  // Current page.
  private ChoiceGroup choiceGroup;

  // Style details that are used after initialization.
  private final FontRenderer headingStyle;
  private final FontRenderer bodyStyle;
  private final FontRenderer titleStyle;

  // Help mode only.
  private ScrollPane termsPage;  // Title and terms of use prompt.
  private Widget declineItem;  // Links of the terms page.
  private Widget acceptItem;
  private Boolean pendingResult = null;
  private boolean termsRequested = false;

  // Raw help data, from the store or the server.
  private volatile byte[] helpData;
  private ScrollPane homePage;  // Top-level help page that lists other topics.
  private volatile boolean helpFetchPending = false;

  private Widget statusItem;  // Item that links to the cache status screen.
  // The legal link and the location toggle are told apart by widget too: without the string table
  // their labels are the back link's.
  private Widget legalItem, locationItem;

  // Known pages.
  private ScrollPane statusPage = null;  // Page of the 'S' heading.
  private ScrollPane firstSectionPage;
  private ScrollPane zPage;  // Page of the 'Z' heading.
  private ScrollPane secondSectionPage;
  private ScrollPane thirdSectionPage;
  private Hashtable pagesByName;  // Maps from page names to ScrollPanes.

  private String extraLabel = null;  // Heading of the 'E' page.
  private String pendingPageName;  // Page to go to when help data arrives.
  private boolean preserveState;  // Whether to keep showing desired page when
                                  // help data arrives.
  private String privacyLabel = null;

  private String pageFilter;  // Pages and items that should be shown.
  private boolean navigatedByUser;  // Whether navigation has taken place since the
                                    // last openPage.

  // Returns the accept/decline result once, then clears it.
  public final Boolean consumeResult() {
    Boolean result = pendingResult;
    pendingResult = null;
    return result;
  }

  /**
   * Returns null when no status applies: help mode while terms are loading, or a home page that
   * has its data and network access.
   */
  public final Mode getHoverCursor() {
    if (!helpMode) {
      if (currentPage == homePage) {
        if (helpData == null
            || helpData.length <= 0) {
          return ConfigKeys.MODE_LOADING;
        } else if (!LocationReporter.isAllowed()) {
          return ConfigKeys.MODE_NO_NETWORK;
        }
      } else if (!isPageTerminal()) {
        if (!LocationReporter.isAllowed()) {
          return ConfigKeys.MODE_NO_NETWORK;
        }
      }
    } else {  // help mode
      if (!termsRequested) {
        if (isPageTerminal()) {
          return ConfigKeys.MODE_ACCEPT;
        } else if (!LocationReporter.isAllowed()) {
          return ConfigKeys.MODE_NO_NETWORK;
        }
      }
    }

    // Either waiting for terms to download or clicking on individual
    // pages.
    return null;
  }

  /**
   * The accept-terms cursor is used only while the help-mode terms page is current.
   */
  public final Mode getCursor() {
    if (helpMode && currentPage == termsPage) {
      return ConfigKeys.MODE_ACCEPT_TERMS;
    } else {
      return currentPage != homePage ? ConfigKeys.MODE_BACK :
             ConfigKeys.MODE_HOME;
    }
  }

  // HelpListener implementation.
  public final synchronized void onFetchComplete(String name, byte[] data) {
    // Only the part after the first '/' is compared; with no '/', indexOf gives -1 and the whole
    // name is compared.
    if (name.substring(name.indexOf("/") + 1)
        .equals("help13.dat")) {
      helpData = data;
      // Written to the store before parsing, so the next fetchHelpData reads it locally instead of
      // asking the server.
      LocationReporter.getInstance().getStore().writeFile(
          helpData, dataFileName());

      // Rebuilds only a visible view with no terms page; otherwise the data waits in helpData for
      // the next initPages.
      if (active && termsPage == null) {
        if (data == null) {
          showTermsUnavailable(homePage);
        } else {
          parseHelpData();
        }
      }

      // Cleared after parsing, so clear and fetchHelpData treat the fetch as
      // finished.
      helpFetchPending = false;
      EventLogger.recordEvent(
          (short) 6, "l", "h");

    } else if ("http://www.google.com/gmm/terms.html?ver=3".equals(name)) {
      ScrollPane aPage = termsPage;
      if (active && aPage != null) {
        if (data == null) {
          showTermsUnavailable(aPage);
        } else {
          try {
            HtmlPage html = new HtmlPage(
              pageIdOf(aPage), null,
              "http://www.google.com/gmm/terms.html?ver=3", aPage, false);
            html.parseDocument(
                new ByteArrayInputStream(data), "UTF-8");
            popLastItem(aPage);  // Get rid of "Loading" label.
            aPage.add(html);
          } catch (IOException e) {
            EventLogger.logError("UI-Help2", e);
          }
        }
      }

      // The decline and accept links are added even when the terms could not be loaded, so help
      // mode can still be answered.
      if (termsPage != null) {
        aPage = termsPage;
        if (helpMode) {
          declineItem = addTextLink(aPage, LocationReporter.getStringById(53),  // Decline link.
                      bodyStyle);
          acceptItem = addTextLink(aPage, LocationReporter.getStringById(1),  // Accept link.
                      bodyStyle);
          aPage.scrollToPosition(2);
        }
      }
      // Cleared so the accept key is no longer held back and fetchTermsIfNeeded may request the
      // terms again.
      termsRequested = false;
      EventLogger.recordEvent(
          (short) 6, "l", "t1");
    }
  }

  /**
   * Rebuilds all pages, keeping the home page focus, the current page and preserveState across the
   * rebuild.
   */
  public final void onRefresh() {
    boolean keep = preserveState;
    int selItemIndex = -1;
    if (homePage != null) {
      selItemIndex = homePage.indexOf(homePage.getSelected());

      // Get name of current page, if not error page.
      if (pagesByName != null) {
        for (Enumeration names = pagesByName.keys();
             names.hasMoreElements(); ) {
          String name = (String) names.nextElement();
          if (pagesByName.get(name) == currentPage) {
            // parseHelpData reopens this page by name once the new pages exist.
            pendingPageName = name;
            break;
          }
        }
      }
    }

    initPages();
    // initPages resets preserveState, so the value saved above is put back.
    preserveState = keep;
    fetchTermsIfNeeded();
    if (selItemIndex != -1) {
      // Select the originally selected option on the first page.
      homePage.selectAndReveal(homePage.getChild(
                                   selItemIndex));
    }
  }

  public final void render(GraphicsContext g) {
    choiceGroup.paint(g, 0, 0);
  }

  public final boolean update(boolean changed) {
    return updateModel(choiceGroup);
  }

  public final synchronized void onShow() {
    initPages();  // Create pages.
    EventLogger.logEventWithText((short) 6,
      helpFetchPending ? "i" : "a");
  }

  // Requests the terms of use while the terms page is shown without them.
  private void fetchTermsIfNeeded() {
    // A terms page with fewer than three children has not received the terms yet.
    if (currentPage == termsPage  // Only accessed in help mode.
        && termsPage.getChildCount() < 3
        && !termsRequested) {
      termsRequested = true;
      MapTileManager.getInstance().submit(
          new LocationReporter("http://www.google.com/gmm/terms.html?ver=3",
              this));

      // Also fetch the help data so the home page will be up to date.
      if (helpMode) {
        fetchHelpData();
      }
    }
  }

  /**
   * Only pages are dropped; helpData is kept, so the next show can parse without a fetch.
   */
  public final synchronized void onHide() {
    pagesByName = null;
    termsPage = null;
    currentPage = null;
    homePage = null;
    choiceGroup = null;
  }

  // Builds the home page and one page per heading from the help data.
  private void parseHelpData() {
    if (!active) {
      return;
    }
    byte[] data = helpData;

    ScrollPane page = createTitledPage();
    ScrollPane gpsPage = null, lastPage = null;
    pagesByName = new Hashtable();
    DataInputStream in =
        new DataInputStream(new ByteArrayInputStream(data));
    char type;
    boolean require;
    boolean exclude = false;
    int i, count;
    boolean label;
    boolean needSeparator;
    String text;
    FontRenderer style;
    boolean haveItems = false;  // Whether the current section is skipped.

    // Added at most once per view. With filter ",a," this gives ",a,,GPS,", and ",GPS," still
    // matches.
    if (canUseGps()) {
      if (pageFilter.indexOf("GPS") == -1) {
        // Append pseudo-filter for the 'GPS and others' section.
        pageFilter += ",GPS,";
      }
    }

    try {
      ScrollPane current = page;
      needSeparator = false;
      count = in.readUnsignedShort();
      for (i = 0; i < count; i++) {
        type = in.readChar();
        text = in.readUTF();
        // A heading is one of the types H, E, L, Z, p, t or S.
        label = URL_INDICATORS.indexOf(type) >= 0;  // Heading types.
        if (exclude) {
          // An excluded heading skips its whole section.
          haveItems |= label;
          exclude = false;
          continue;
        }
        if (type == '?' || type == '!') {
          // '?' excludes the next item when the filter matches, '!' when
          // it doesn't.
          require = pageFilter.indexOf("," + text + ",") >= 0;
          exclude = type == '?';
          // With filter ",GPS,", "?" then "GPS" keeps the next item, and "!" then "GPS" drops it.
          exclude ^= require;
          continue;
        }
        if (haveItems && !label) {
          continue;
        }
        // Any kept item ends a skipped section.
        haveItems = false;

        if (label) {  // There is a new heading; create a page.

          // Add a back link before the first heading.
          if (current == page) {
            // Home then reads: title, Back, one link per heading, then the terms link.
            addBackLink(page);
          }

          current = UIHelper.createStyledPanel(choiceGroup);
          // A repeated heading replaces the earlier page here, but home gets a second link, and
          // both links open the later page.
          pagesByName.put(text, current);
          addTextLink(page, text, bodyStyle);  // Add a link from home to the
                                               // heading.

          if (type == 'E') {
            lastPage = current;
            extraLabel = text;
          } else if (type == 'L') {  // GPS and others.
            gpsPage = current;
          } else if (type == 'S') {
            statusPage = current;
          } else if (type == 'p') {  // Privacy.
            privacyLabel = text;
          } else if (type == 't' && !helpMode) {  // Terms of use.
            // In help mode the terms page comes from initPages, so a 't' heading does not replace
            // it.
            termsPage = current;
          } else if (type == 'Z') {
            zPage = current;
          } else if (text.equals(LocationReporter.getStringById(274))) {
            firstSectionPage = current;
          } else if (text.equals(LocationReporter.getStringById(418))) {
            secondSectionPage = current;
          } else if (text.equals(LocationReporter.getStringById(104))) {
            thirdSectionPage = current;
          }
        }

        // A 'P' that directly follows a heading gets no blank line, because needSeparator is false
        // after a heading.
        if (type == 'P' && needSeparator) {  // (true if previous is not a heading)
          ItemListScreen.addLabel(current, " ", bodyStyle);
        } else if (type == 'I') {
          text = "     " + text;
        }

        style = !label ? bodyStyle : headingStyle;
        ItemListScreen.addLabel(current, text, style);
        needSeparator = !label;
      }

      // Add terms of use link; last label.
      legalItem = addTextLink(page, termsLabel, bodyStyle);

      if (lastPage != null) {
        ItemListScreen.addLabel(lastPage, " ", bodyStyle);
        addTextLink(lastPage, extraLabel, bodyStyle);
      }

      if (gpsPage != null && canUseGps()) {
        // Add the location toggle to the GPS page.
        ItemListScreen.addLabel(gpsPage, " ", bodyStyle);
        locationItem = addTextLink(gpsPage, locationToggleLabel(), bodyStyle);
      }

    } catch (IOException e) {
      EventLogger.logError("UI-Help1", e);
    }

    // Set even after a read error, so home shows whatever was read.
    homePage = page;
    // A pending page name takes priority. In help mode without one, the terms page stays current.
    if (pendingPageName != null) {
      openPage(pendingPageName, preserveState);
      pendingPageName = null;
    } else if (!helpMode) {
      setCurrentPage(page);
    }
  }

  private static void popLastItem(ScrollPane page) {
    int count = page.getChildCount();
    if (count > 0) {
      page.removeItemAt(count - 1);
    }
  }

  private static String   locationToggleLabel() {
    // handleEvent compares the selected text with this label before the toggle changes the stored
    // flag.
    return shouldShowLocationPrompt()
           ? LocationReporter.getStringById(66) : LocationReporter
                                                     .getStringById(87);
  }

  /**
   * The GPS section is shown when a location source exists or the user has already turned location
   * on.
   */
  private final boolean canUseGps() {
    return locationReporter.hasCurrentSource()
    || !shouldShowLocationPrompt();
  }

  public static boolean shouldShowLocationPrompt() {
    // Only a missing key asks for the prompt; any stored value counts as turned on.
    return LocationReporter
              .getInstance().getStore().read("EnableMyLocation") == null;
  }

  /**
   * True when no item can be acted on: nothing focused, the page itself focused, or the focused
   * item scrolled out of view.
   */
  private boolean isPageTerminal() {
    Widget focused = currentPage.getSelected();
    return focused == null
           || focused == currentPage || !currentPage.isItemVisible(
               focused);
  }

  public final int pollEvent(PointerEvent event) {
    switch (choiceGroup.handleMouse(event)) {
      // -3 is a choice that was hit. Key code 7 sends it through handleEvent; every other result
      // is used up here.
      case -3:
        // Treat a pointed choice as a key press.
        return handleEvent(KeyPress.createFromCode(7));
    }
    return 3;
  }

  /**
   * Returns 1 whenever a result is set or Back is chosen, and 3 after in-view navigation.
   */
  public final synchronized int handleEvent(KeyPress input) {
    String itemText;
    Widget selItem;  // Selected item.

    switch (input.targetCode) {
      case 8:
      case 5:

        // Select the first item, which is called 'Back.'
        currentPage.selectAndReveal(currentPage.getChild(0));
        if (!helpMode) {
          // Go back to home screen.
          if (currentPage != homePage && !preserveState) {
            setCurrentPage(homePage);
            return 3;
          }
          return 2;
        }

        // It's help mode. 'Back' declines.
        pendingResult = new Boolean(false);
        return 1;
    }

    // Accept in help mode.
    if (helpMode && input.sourceCode == 6
        && (isPageTerminal())) {
      // Accepting is held back until the terms request has finished.
      if (termsRequested) {  // Waiting for the server.
        return 3;
      }

      pendingResult = new Boolean(true);
      helpMode = false;
      return 1;
    }

    // Go special page.
    if (currentPage == zPage) {
      currentPage.findKeyHit(input);
      return 6;
    } else if (currentPage == firstSectionPage) {
      currentPage.findKeyHit(input);
      return 7;
    } else if (currentPage == secondSectionPage) {
      currentPage.findKeyHit(input);
      return 8;
    } else if (currentPage == thirdSectionPage) {
      currentPage.findKeyHit(input);
      return 10;
    }

    // Only -3, an activated item, goes on to follow the focused link.
    switch (currentPage.findKeyHit(input)) {
      case -3:
        break;

      default:
        return 3;
    }

    // Go to requested page.
    itemText = ((WrappedTextWidget) currentPage
                                        .getSelected()).getText();
    selItem = ItemListScreen.getSelectedItem(currentPage);
    // The accept and decline links are told apart by widget too: without the string table their
    // labels are alike, and alike the back link's.
    if (helpMode && currentPage.getSelected() == acceptItem) {
      pendingResult = new Boolean(true);
      helpMode = false;
      return 1;
    }
    if (helpMode && currentPage.getSelected() == declineItem) {
      pendingResult = new Boolean(false);
      return 1;
    }
    if (selItem != null && selItem == legalItem && navController != null) {
      navController.handleUrlAction("http://m.google.com/legalnotices");
      return 3;
    }
    if (itemText.equals(backLabel) && (selItem == null || selItem != locationItem)) {
      // Back link selected.
      return 1;
    }
    EventLogger.recordEvent(
        (short) 6, "", itemText);
    if (helpMode && itemText.equals(LocationReporter.getStringById(1))) {  // Accept link.
      pendingResult = new Boolean(true);
      helpMode = false;
      return 1;
    }
    if (helpMode && itemText.equals(LocationReporter.getStringById(53))) {  // Decline link.
      pendingResult = new Boolean(false);
      return 1;
    }
    // On home the same text is a heading link, so it falls through and opens the 'E' page.
    if (itemText.equals(extraLabel) && currentPage != homePage) {
      return 16;
    }
    if (itemText.equals(locationToggleLabel()) || selItem != null && selItem == locationItem) {
      FileStore store =
        LocationReporter.getInstance().getStore();
      // Flips the flag: no key stores {1} (location on), and an existing key stores null. The log
      // call then reads the new value.
      store.store("EnableMyLocation",
        shouldShowLocationPrompt() ? new byte[] { 1 } : null);

      EventLogger.logEventWithText((short) 50,
        shouldShowLocationPrompt() ? "i" : "o");

      store.flush();
      return 13;
    } else if (itemText.equals(privacyLabel)) {
      if (navController != null) {
        navController.handleUrlAction("http://m.google.com/privacy");
      }
    } else if (itemText.equals(termsLabel)) {
      if (navController != null) {
        navController.handleUrlAction(
            "http://m.google.com/legalnotices");
      }
    } else if (selItem == statusItem) {
      return 15;
    } else { // Text matches a title of one of the tip screens.
      navigatedByUser = true;
      ScrollPane nextPage = (ScrollPane) pagesByName
                                             .get(itemText);
      if (nextPage != null) {
        setCurrentPage(nextPage);
      } else {
        // Every other selectable text must be a heading key in pagesByName.
        throw new RuntimeException("Unknown page: "
                                   + itemText);
      }
      fetchTermsIfNeeded();  // Fetch terms in case they are to read terms.
    }
    return 3;
  }

  // Creates shared UI state.
  public HelpView(ScreenManager navController, String pageFilter, LocationReporter reporter) {
    super(navController, null);

    this.locationReporter = reporter;
    if (pageFilter == null) {
      pageFilter = "";
    }

    // Commas on both ends let ",name," match whole names only. "GPS,Traffic" becomes
    // ",GPS,Traffic,", and null becomes ",,".
    this.pageFilter = ',' + pageFilter + ',';
    
    PreferenceStore.addListener(this);

    // Fonts are constructed once, and reused multiple times.
    titleStyle = ColorFactory.createTitleStyle();
    headingStyle = ColorFactory.createHeadingStyle();
    bodyStyle = ColorFactory.createBodyStyle(false);
  }

  private ScrollPane createTitledPage() {
    ScrollPane page = UIHelper.createStyledPanel(choiceGroup);
    ItemListScreen.addLabel(page, LocationReporter.getStringById(268), titleStyle);
    return page;
  }

  private void showTermsUnavailable(ScrollPane page) {
    popLastItem(page);
    ItemListScreen.addLabel(page, LocationReporter.getStringById(270), bodyStyle);
  }

  /**
   * Adds a simple tip/note to this page.
   *
   * @param page Page the note is added to.
   */
  private void addNote(ScrollPane page) {
    ItemListScreen.addLabel(page, LocationReporter.getStringById(578), bodyStyle);
  }

  // Adds the 'Back' link to the page.
  private void addBackLink(ScrollPane page) {
    addTextLink(page, backLabel, bodyStyle);
  }

  // Adds a selectable text link to the page.
  private Widget addTextLink(
      ScrollPane page, String text, FontRenderer style) {
    WrappedTextWidget item =
        new WrappedTextWidget(
            4,
            0,
            pageIdOf(page), LinkLabel
        .getLinkIndent(
            style), 0,
            style,
            text, false, helper.iconLayers);
    item.enabled = true;
    page.add(item);
    return item;
  }

  public synchronized void openPage(String pageName, boolean preserve) {
    navigatedByUser = false;
    EventLogger.recordEvent((short) 6, "", pageName);
    preserveState = preserve;
    // Without data the name is kept, and parseHelpData opens it when the data arrives.
    if (helpData == null
        || helpData.length <= 0) {  // Waiting for network.
      pendingPageName = pageName;
      return;
    }

    ScrollPane page = (ScrollPane) pagesByName.get(pageName);
    if (page != null) {
      setCurrentPage(page);
    }
  }

  /**
   * Creates the pages for the current mode.
   */
  private synchronized void initPages() {
    // A new choice group each time; pages built before it are not reused.
    choiceGroup = helper.createLayoutSimple(false, false);
    preserveState = false;
    if (!helpMode) {
      // A placeholder home page is shown first. fetchHelpData may parse stored data at once and
      // replace it.
      if (helpData == null || helpData.length == 0) {
        homePage = createTitledPage();
        addBackLink(homePage);
        addNote(homePage);
        setCurrentPage(homePage);

        // Load the help data from the store or the server.
        fetchHelpData();
      } else {
        parseHelpData();
      }
    } else {  // Show terms of use page in help mode.
      termsPage = UIHelper.createStyledPanel(choiceGroup);
      ItemListScreen.addLabel(
          termsPage,
          LocationReporter
              .getStringById(513),
          headingStyle);
      addNote(termsPage);
      setCurrentPage(termsPage);
      fetchTermsIfNeeded();
      return;
    }
  }

  // Reads the help data from the store, or requests it from the server
  // if the store has none.
  private void fetchHelpData() {
    // Avoids a second request while one is outstanding.
    if (!helpFetchPending) {
      FileStore store = LocationReporter.getInstance()
                               .getStore();
      helpData = store
                     .readRaw(dataFileName());
      if (helpData != null
          && helpData.length > 0) {
        parseHelpData();
      } else {
        helpFetchPending = true;
        MapTileManager.getInstance()
            .submit(new LocationReporter(
                "help13.dat",
                this));
      }
    }
  }

  /**
   * The next initPages reads the stored copy before asking the server.
   */
  public synchronized void clear() {
    // Keep the data while a fetch is pending.
    if (!helpFetchPending) {
      helpData = null;
    }
  }

  /**
   * Each visit to the status page adds a cache link when the cache is active and the visit did not
   * come from a user choice. Otherwise the stored link is removed.
   */
  private void setCurrentPage(ScrollPane page) {
    if (this.statusPage == page) {
      if (UIHelper.isCacheActive() && !navigatedByUser) {
        String text = LocationReporter.getStringById(396);

        // Add the UI's base subtitle to the label if present.
        String subTitle = UIHelper.getCurrentSubtitle();
        if (!TextUtil.isEmpty(subTitle)) {
          text += "\n" + subTitle;
        }

        statusPage.removeChild(statusItem);
        statusItem = addTextLink(statusPage, text, bodyStyle);
      } else {
        statusPage.removeChild(statusItem);
      }
    }

    currentPage = page;
    choiceGroup.replaceWith(currentPage);
  }

  private static final String URL_INDICATORS = "HELZptS";
}
