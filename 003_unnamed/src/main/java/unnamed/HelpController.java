/*
 * Shows help pages built from a help file, and on first run a terms page where the user accepts or
 * declines. onShow and relayout call loadPages, which takes one of three paths: parse help data
 * already held, show a root page with a loading note and request the file (from the locale backup
 * first, otherwise by download), or in first-run mode show the terms page and fetch the terms.
 * Replies come through onResourceLoaded and are handed to loaded on the UI thread, which either
 * caches and parses the help file or fills the terms page. handleKey turns selections into page
 * changes, external links, the location toggle or a first-run decision, which the caller collects
 * once through takePendingResult.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;

public final class HelpController extends Screen implements ResourceListener, Action {
    /**
     * True from queueing a help-file download until its reply is handled; requestHelpFile won't
     * queue a second request and execute won't drop the data while it is set. Volatile so writes
     * in one thread are seen in others.
     */
    private volatile boolean requestPending;
    /**
     * Raw help-file bytes from the backup store or the download; null or empty means no help data
     * yet, and parsePages reads them from here.
     */
    private volatile byte[] pendingData;
    /**
     * Selecting an item with this label makes handleKey return 1 from any page.
     */
    private static final String rootLinkLabel = LocationReporter.getLocaleString(0);
    private static final String legalLinkLabel = LocationReporter.getLocaleString(292);
    private final LocationReporter locationReporter;
    private final CanvasFont headingFont;
    private final CanvasFont bodyFont;
    private final CanvasFont boldHeadingFont;
    /**
     * Built by newPage and filled with one link per heading; back keys return here unless
     * pendingFlag is set.
     */
    private ScrollPane rootPage;
    /**
     * The page placed in framedPanel by showPage; handleKey and the style getters decide by
     * comparing it with the other page fields.
     */
    private ScrollPane currentPage;
    /**
     * Set by parsePages from headings of type 'Z' and from three locale-text matches; handleKey
     * passes keys straight to these pages and returns a code per page (6, 7, 8 or 10).
     */
    private ScrollPane zPage;
    private ScrollPane firstNamedPage;
    private ScrollPane secondNamedPage;
    private ScrollPane thirdNamedPage;
    /**
     * A page name asked for before pages exist, or saved by relayout; parsePages opens it after
     * building and clears it.
     */
    private String pendingPageName;
    /**
     * The fromRoot flag of openPage; while set, a back key returns 2 instead of showing the root.
     * loadPages clears it, so relayout saves and restores it.
     */
    private boolean pendingFlag;
    /**
     * True while a terms download is queued; it blocks a second fetch and the first-run
     * quick-accept key.
     */
    private boolean termsFetching;
    private FramedPanel framedPanel;
    private ScrollPane termsPage;
    private ScrollPane noticePage;
    /**
     * The sign-in item showPage adds to noticePage; selecting it returns 15.
     */
    private Widget lastNotice;
    /**
     * Maps each heading text to its page; handleKey and openPage look pages up here, and it is
     * null after onHide until the next parse.
     */
    private Hashtable pagesByName;
    private String aboutPageName;
    private String privacyPageName;
    /**
     * Set when the user opens a page from a link and cleared by openPage; while set, showPage
     * removes the sign-in item instead of adding it.
     */
    private boolean userNavigated;
    /**
     * Tags wrapped in commas on both ends, so a lookup for ",name," matches whole tags only.
     */
    private String activeTags;
    public boolean firstRun;
    /**
     * TRUE after accept, FALSE after decline, null when no decision is waiting.
     */
    private Boolean pendingResult = null;
    /** The decline and accept items of the first-run terms page. */
    private Widget declineItem;
    private Widget acceptItem;
    /**
     * The legal link on the root page, matched by identity in handleKey.
     */
    private Widget legalItem;

    /**
     * The backup name includes the locale, so help built for one language is not reused for
     * another; it is the download name plus "_" and the locale.
     */
    private static String cacheFileName() {
        return new StringBuffer().append("help13.dat_").append(LocationReporter.getLocale()).toString();
    }

    /**
     * Returns the page's content width; callers pass it when creating items for that page.
     */
    private static int pageIdOf(ScrollPane c) {
        return c.getContentWidth();
    }

    /**
     * Takes effect on the next loadPages, which then shows the terms page instead of help.
     */
    public final void setFirstRun() {
        this.firstRun = true;
    }

    /**
     * Drops the built pages so the next onShow rebuilds them; pendingData is kept, so the rebuild
     * can parse without a new request.
     */
    public final synchronized void onHide() {
        this.pagesByName = null;
        this.termsPage = null;
        this.currentPage = null;
        this.rootPage = null;
        this.framedPanel = null;
    }

    /**
     * Read-and-clear, so each decision is delivered once.
     */
    public final Boolean takePendingResult() {
        Boolean result = this.pendingResult;
        this.pendingResult = null;
        return result;
    }

    /**
     * Returns the item so callers can keep it and later recognise it by identity.
     */
    private Widget addItem(ScrollPane page, String text, CanvasFont font) {
        Widget item = new MultiLineLabel(4, 0, pageIdOf(page), TruncatedLabel.measureHint(font), 0, font, text, false, this.uiHelper.glyphFont);
        ((MultiLineLabel) item).ready = true;
        page.appendChild(item);
        return item;
    }

    /**
     * Every page built here starts with the same bold heading as its first child.
     */
    private ScrollPane newPage() {
        ScrollPane page = UiHelper.createPanel(this.framedPanel);
        FormScreen.addText(page, LocationReporter.getLocaleString(268), this.boldHeadingFont);
        return page;
    }

    /**
     * Removes the last child, the loading note added earlier, and puts locale text 270 in its
     * place; used when a download returned null.
     */
    private void replaceWithFallback(ScrollPane page) {
        removeLast(page);
        FormScreen.addText(page, LocationReporter.getLocaleString(270), this.bodyFont);
    }

    private void addLoadingNote(ScrollPane page) {
        FormScreen.addText(page, LocationReporter.getLocaleString(578), this.bodyFont);
    }

    private void addRootLink(ScrollPane page) {
        addItem(page, rootLinkLabel, this.bodyFont);
    }

    public final void paint(GraphicsCanvas g) {
        this.framedPanel.paintAt(g, 0, 0);
    }

    public final boolean tick(boolean hasFocus) {
        return recordElapsed(this.framedPanel);
    }

    /**
     * Option -3 from the panel is handled as a key press with code 7; anything else returns 3.
     */
    public final int onEvent(InputEvent event) {
        switch (this.framedPanel.findOptionAt(event)) {
            case -3:
                return handleKey(KeyPress.ofKeyCode(7));
            default:
                return 3;
        }
    }

    /**
     * A new framedPanel is made on every call, so pages built for an earlier panel are left behind
     * and rebuilt.
     */
    private synchronized void loadPages() {
        this.framedPanel = this.uiHelper.createPanelFor(false, false);
        this.pendingFlag = false;
        if (!this.firstRun) {
            // Help data already in memory: build the pages at once, with no loading note.
            if (this.pendingData != null && this.pendingData.length != 0) {
                parsePages();
                return;
            }
            // No data yet: show a root page with the root link and a loading note, which
            // parsePages later replaces with the full root.
            this.rootPage = newPage();
            addRootLink(this.rootPage);
            addLoadingNote(this.rootPage);
            showPage(this.rootPage);
            requestHelpFile();
            return;
        }
        // First run: a terms page with a heading and loading note (two children), then the terms
        // request.
        this.termsPage = UiHelper.createPanel(this.framedPanel);
        FormScreen.addText(this.termsPage, LocationReporter.getLocaleString(513), this.headingFont);
        addLoadingNote(this.termsPage);
        showPage(this.termsPage);
        fetchTerms();
    }

    /**
     * The backup file is read first, and a download is queued only when it is missing or empty;
     * the guard keeps one request at a time.
     */
    private void requestHelpFile() {
        if (!this.requestPending) {
            this.pendingData = LocationReporter.getInstance().getStorage().readBackup(cacheFileName());
            if (this.pendingData == null || this.pendingData.length <= 0) {
                this.requestPending = true;
                AppState.getInstance().enqueue(new LocationReporter("help13.dat", this));
                return;
            }
            parsePages();
        }
    }

    /**
     * The name is compared after its first "/", so both "help13.dat" and "x/help13.dat" match.
     * The reply comes on the HTTP thread; the pages are built on the UI thread, between its keys,
     * ticks and paints.
     */
    public final void onResourceLoaded(final String name, final byte[] v) {
        Display.getDisplay(LocationReporter.getInstance().getMidlet()).callSerially(new Runnable() {
            public void run() {
                loaded(name, v);
            }
        });
    }

    private void loaded(String name, byte[] v) {
        // Any name that is neither the help file nor the terms address is ignored.
        if (!"help13.dat".equals(name.substring(name.indexOf("/") + 1))) {
            if ("http://www.google.com/gmm/terms.html?ver=3".equals(name)) {
                ScrollPane termsPageRef = this.termsPage;
                // The terms content is added only while the screen is active and the terms page
                // exists; a null reply swaps the loading note for the fallback text.
                if (this.active && termsPageRef != null) {
                    if (v == null) {
                        replaceWithFallback(termsPageRef);
                    } else {
                        try {
                            // The reply is read as UTF-8 HTML into a pane built for the terms
                            // page's width.
                            HtmlPane c = new HtmlPane(pageIdOf(termsPageRef), null, "http://www.google.com/gmm/terms.html?ver=3", termsPageRef, false);
                            c.load(new ByteArrayInputStream(v), "UTF-8");
                            HtmlPane c2 = c;
                            // replace the loading note with the loaded terms
                            removeLast(termsPageRef);
                            termsPageRef.appendChild(c2);
                        } catch (IOException e) {
                            // On a read error the loading note stays in place.
                            EventLogger.logError("UI-Help2", e);
                        }
                    }
                }
                // The decline and accept items are added even if the terms failed to load, so the
                // user can still decide.
                if (this.termsPage != null) {
                    ScrollPane termsPageRef3 = this.termsPage;
                    if (this.firstRun) {
                        this.declineItem = addItem(termsPageRef3, LocationReporter.getLocaleString(53), this.bodyFont);
                        this.acceptItem = addItem(termsPageRef3, LocationReporter.getLocaleString(1), this.bodyFont);
                        termsPageRef3.scrollIntoView(2);
                    }
                }
                // Clearing this re-enables the quick-accept key and lets fetchTerms ask again.
                this.termsFetching = false;
                EventLogger.appendEvent((short) 6, "l", "t1");
            }
            return;
        }
        // The bytes are kept and written to the locale backup before any page is built.
        this.pendingData = v;
        LocationReporter.getInstance().getStorage().writeChunk(this.pendingData, cacheFileName());
        // Pages are rebuilt only while the screen is active and no terms page is set; otherwise
        // the data waits for the next loadPages.
        if (this.active && this.termsPage == null) {
            if (v == null) {
                replaceWithFallback(this.rootPage);
            } else {
                parsePages();
            }
        }
        this.requestPending = false;
        EventLogger.appendEvent((short) 6, "l", "h");
    }

    /**
     * Returns false when the page reports a top-level item other than itself and that item is
     * visible in it; true otherwise, including when it reports none.
     */
    private boolean canGoBack() {
        Widget top = this.currentPage.asTopLevel();
        if (top != null && top != this.currentPage && this.currentPage.isChildVisible(top)) {
            return false;
        }
        return true;
    }

    /**
     * False only when the reporter has no source and the location setting is unset.
     */
    private boolean needsGpsLink() {
        if (!this.locationReporter.hasSource() && isLocationUnset()) {
            return false;
        }
        return true;
    }

    /**
     * The same text is used as the link label on the location page and to recognise its selection,
     * so both follow the stored setting.
     */
    private static String locationKey() {
        if (isLocationUnset()) {
            return LocationReporter.getLocaleString(66);
        }
        return LocationReporter.getLocaleString(87);
    }

    /**
     * Drops the held help data unless a download is under way, so the next loadPages reads the
     * backup again or downloads.
     */
    public final synchronized void execute() {
        if (!this.requestPending) {
            this.pendingData = null;
        }
    }

    /**
     * Key codes 8 and 5 take the back path at the end; every other key is routed by first-run
     * state, then by current page, then by the selected item's label.
     */
    public final synchronized int handleKey(KeyPress key) {
        if (key.keyCode != 8 && key.keyCode != 5) {
            // In first run, key type 6 accepts when canGoBack is true, but only after the terms
            // request finished; while it is still running the key falls through to return 3.
            if (this.firstRun && key.keyType == 6 && canGoBack()) {
                if (!this.termsFetching) {
                    this.pendingResult = new Boolean(true);
                    this.firstRun = false;
                    return 1;
                }
            } else if (this.currentPage == this.zPage) {
                this.currentPage.handleEvent(key);
                return 6;
            } else if (this.currentPage == this.firstNamedPage) {
                this.currentPage.handleEvent(key);
                return 7;
            } else if (this.currentPage == this.secondNamedPage) {
                this.currentPage.handleEvent(key);
                return 8;
            } else if (this.currentPage == this.thirdNamedPage) {
                this.currentPage.handleEvent(key);
                return 10;
            } else {
                // -3 from the page means an item was chosen; its label decides what happens.
                switch (this.currentPage.handleEvent(key)) {
                    case -3:
                        MultiLineLabel t = (MultiLineLabel) this.currentPage.asTopLevel();
                        String label = t.getLabel();
                        Widget selected = FormScreen.getSelectedItem(this.currentPage);
                        // The first-run items are told apart by widget too: without the
                        // locale table their labels are alike.
                        if (this.firstRun && t == this.acceptItem) {
                            this.pendingResult = new Boolean(true);
                            this.firstRun = false;
                            return 1;
                        }
                        if (this.firstRun && t == this.declineItem) {
                            this.pendingResult = new Boolean(false);
                            return 1;
                        }
                        // So is the legal link, alike the root link without the table.
                        if (t == this.legalItem && this.stateController != null) {
                            this.stateController.searchNavigationText("http://m.google.com/legalnotices");
                            return 3;
                        }
                        // The root link returns 1 before the label is logged.
                        if (label.equals(rootLinkLabel)) {
                            return 1;
                        }
                        EventLogger.appendEvent((short) 6, "", label);
                        // Label-based checks for accept and decline, after the identity checks
                        // above.
                        if (this.firstRun && label.equals(LocationReporter.getLocaleString(1))) {
                            this.pendingResult = new Boolean(true);
                            this.firstRun = false;
                            return 1;
                        }
                        if (this.firstRun && label.equals(LocationReporter.getLocaleString(53))) {
                            this.pendingResult = new Boolean(false);
                            return 1;
                        } else if (label.equals(this.aboutPageName) && this.currentPage != this.rootPage) {
                            return 16;
                        } else {
                            // Location toggle: writes a one-byte value when the setting was unset,
                            // otherwise null, and logs a code from the state read back after the
                            // write.
                            if (label.equals(locationKey())) {
                                FileStore p2 = LocationReporter.getInstance().getStorage();
                                // toggle the stored location setting
                                byte[] bArr = null;
                                if (isLocationUnset()) {
                                    byte[] bArr2 = new byte[1];
                                    bArr2[0] = 1;
                                    bArr = bArr2;
                                }
                                p2.writeFile("EnableMyLocation", bArr);
                                String code;
                                if (isLocationUnset()) {
                                    code = "i";
                                } else {
                                    code = "o";
                                }
                                EventLogger.logEvent((short) 50, code);
                                p2.flush();
                                return 13;
                            } else if (!label.equals(this.privacyPageName)) {
                                if (!label.equals(legalLinkLabel)) {
                                    // Selecting the sign-in item returns 15; any other label must
                                    // name a built page, or a RuntimeException is thrown.
                                    if (this.lastNotice != selected) {
                                        this.userNavigated = true;
                                        ScrollPane nextPage = (ScrollPane) this.pagesByName.get(label);
                                        if (nextPage == null) {
                                            throw new RuntimeException(new StringBuffer().append("Unknown page: ").append(label).toString());
                                        }
                                        showPage(nextPage);
                                        // Called after showPage, so opening the terms page from
                                        // help starts its download.
                                        fetchTerms();
                                        return 3;
                                    }
                                    return 15;
                                } else if (this.stateController != null) {
                                    this.stateController.searchNavigationText("http://m.google.com/legalnotices");
                                    return 3;
                                }
                            } else if (this.stateController != null) {
                                this.stateController.searchNavigationText("http://m.google.com/privacy");
                                return 3;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        } else {
            // Back: the page is first scrolled to its first child; first run then declines, the
            // root page or a pendingFlag returns 2, and any other page goes back to the root.
            this.currentPage.tryScrollToChild(this.currentPage.getChild(0));
            if (this.firstRun) {
                this.pendingResult = new Boolean(false);
                return 1;
            }
            if (this.currentPage == this.rootPage || this.pendingFlag) {
                return 2;
            }
            showPage(this.rootPage);
        }
        return 3;
    }

    public final Tag getStyle() {
        // Primary style for the first-run terms page, secondary for any non-root page, default on
        // the root.
        if (this.firstRun && this.currentPage == this.termsPage) {
            return StyleTable.PRIMARY_NAV;
        }
        if (this.currentPage != this.rootPage) {
            return StyleTable.SECONDARY_NAV;
        }
        return StyleTable.DEFAULT_NAV;
    }

    public final Tag getOverlayStyle() {
        // The overlay depends on mode: outside first run the root with no data gets EMPTY_STATE;
        // during a first-run terms fetch there is none; otherwise a visible selectable item with
        // no soft keys gets OFFLINE_NOTICE.
        if (!this.firstRun) {
            if (this.currentPage == this.rootPage) {
                if (this.pendingData == null || this.pendingData.length <= 0) {
                    return StyleTable.EMPTY_STATE;
                }
                if (LocationReporter.hasSoftKeys()) {
                    return null;
                }
                return StyleTable.OFFLINE_NOTICE;
            } else if (canGoBack() || LocationReporter.hasSoftKeys()) {
                return null;
            } else {
                return StyleTable.OFFLINE_NOTICE;
            }
        } else if (!this.termsFetching) {
            if (canGoBack()) {
                return StyleTable.FIRST_RUN_PROMPT;
            }
            if (LocationReporter.hasSoftKeys()) {
                return null;
            }
            return StyleTable.OFFLINE_NOTICE;
        } else {
            return null;
        }
    }

    /**
     * Shows the named page when the pages are built; otherwise the name is kept and parsePages
     * opens it. An unknown name is ignored here.
     */
    public final synchronized void openPage(String pageName, boolean fromRoot) {
        this.userNavigated = false;
        EventLogger.appendEvent((short) 6, "", pageName);
        this.pendingFlag = fromRoot;
        if (this.pendingData != null && this.pendingData.length > 0 && this.pagesByName != null) {
            ScrollPane target = (ScrollPane) this.pagesByName.get(pageName);
            if (target != null) {
                showPage(target);
            }
        } else {
            this.pendingPageName = pageName;
        }
    }

    public final void relayout() {
        boolean fromRoot = this.pendingFlag;
        int rootChildIndex = -1;
        if (this.rootPage != null) {
            // The active root child's index is saved before the rebuild, because the rebuilt root
            // holds new widgets.
            rootChildIndex = this.rootPage.indexOfChild(this.rootPage.getActiveChild());
            if (this.pagesByName != null) {
                // remember the name of the current page so it is reopened after rebuilding
                Enumeration existingKeys = this.pagesByName.keys();
                // Finds the name of the current page by scanning the map for it, so parsePages
                // reopens it after the rebuild.
                while (true) {
                    if (!existingKeys.hasMoreElements()) {
                        break;
                    }
                    String key = (String) existingKeys.nextElement();
                    if (this.pagesByName.get(key) == this.currentPage) {
                        this.pendingPageName = key;
                        break;
                    }
                }
            }
        }
        loadPages();
        // loadPages clears pendingFlag and openPage inside parsePages overwrites it, so the saved
        // value is restored afterwards.
        this.pendingFlag = fromRoot;
        fetchTerms();
        if (rootChildIndex != -1) {
            this.rootPage.tryScrollToChild(this.rootPage.getChild(rootChildIndex));
        }
    }

    public static boolean isLocationUnset() {
        // Unset means no EnableMyLocation file is stored.
        if (LocationReporter.getInstance().getStorage().readFile("EnableMyLocation") == null) {
            return true;
        }
        return false;
    }

    private static void removeLast(ScrollPane page) {
        int count = page.getChildCount();
        // An empty page is left as it is.
        if (count > 0) {
            page.removeIndex(count - 1);
        }
    }

    public final synchronized void onShow() {
        loadPages();
        String code;
        // The code is picked after loadPages, so it tells whether a download had to be queued.
        if (requestPending) {
            code = "i";
        } else {
            code = "a";
        }
        EventLogger.logEvent((short) 6, code);
    }

    private void fetchTerms() {
        // Only when the terms page is showing, has fewer than three children and no fetch is
        // running; a first-run page with heading and loading note has two, and after a load it has
        // four (heading, terms, decline, accept), so it is not fetched again.
        if (this.currentPage == this.termsPage && this.termsPage.getChildCount() < 3 && !this.termsFetching) {
            this.termsFetching = true;
            AppState.getInstance().enqueue(new LocationReporter("http://www.google.com/gmm/terms.html?ver=3", this));
            // In first run the help file is also requested, so help pages can be built later.
            if (this.firstRun) {
                requestHelpFile();
            }
        }
    }

    private void showPage(ScrollPane page) {
        if (this.noticePage == page) {
            // Each time the notice page is shown, a signed-in user who did not arrive by a link
            // gets the sign-in item, with the session token on a second line if there is one;
            // otherwise the earlier item is removed.
            if (UiHelper.isSignedIn() && !this.userNavigated) {
                String label = LocationReporter.getLocaleString(396);
                String token = UiHelper.getSessionToken();
                if (!StringUtil.isNullOrEmpty(token)) {
                    label = new StringBuffer().append(label).append("\n").append(token).toString();
                }
                this.lastNotice = addItem(this.noticePage, label, this.bodyFont);
            } else {
                this.noticePage.removeChild(this.lastNotice);
            }
        }
        this.currentPage = page;
        // The panel holds one page at a time.
        this.framedPanel.setSingleChild(this.currentPage);
    }

    public HelpController(StateController c, String tags, LocationReporter pc) {
        super(c, null);
        this.requestPending = false;
        this.termsFetching = false;
        this.noticePage = null;
        this.aboutPageName = null;
        this.privacyPageName = null;
        this.locationReporter = pc;
        if (tags == null) {
            tags = "";
        }
        // For example tags "A,B" become ",A,B,", and null becomes ",,".
        this.activeTags = new StringBuffer().append(",").append(tags).append(",").toString();
        PersistentStore.addCacheListener(this);
        this.boldHeadingFont = StyleFactory.boldHeadingStyle();
        this.headingFont = StyleFactory.headingStyleFlat();
        this.bodyFont = StyleFactory.blackStyle(false);
    }

    // Builds the help pages from the help file: a count, then (type char, UTF text) entries.
    // '?' and '!' entries make the next entry conditional on a tag being present or absent.
    private void parsePages() {
        boolean level1;
        boolean skipping;
        ScrollPane levelPage;
        CanvasFont hidden;
        boolean lastWasText;
        // Pages are built only while active; otherwise pendingData waits.
        if (this.active) {
            byte[] data = this.pendingData;
            ScrollPane root = newPage();
            this.pagesByName = new Hashtable();
            DataInput input = new DataInputStream(new ByteArrayInputStream(data));
            ScrollPane lPage = null;
            ScrollPane ePage = null;
            boolean empty = false;
            skipping = false;
            // The GPS tag is added when the location link applies, so entries conditioned on GPS
            // follow it.
            if (needsGpsLink() && this.activeTags.indexOf("GPS") == -1) {
                this.activeTags = new StringBuffer().append(this.activeTags).append(",GPS,").toString();
            }
            try {
                levelPage = root;
                lastWasText = false;
                // A 16-bit entry count, then for each entry a 2-byte char type and a readUTF
                // string.
                int columnCount = input.readUnsignedShort();
                for (int rowNumber = 0; rowNumber < columnCount; rowNumber++) {
                    char type = input.readChar();
                    String text = input.readUTF();
                    // These types are headings; each heading starts a new page linked from the
                    // root.
                    if ("HELZptS".indexOf(type) >= 0) {
                        level1 = true;
                    } else {
                        level1 = false;
                    }
                    if (!skipping) {
                        if (type == '?' || type == '!') {
                            // Skip the next entry when the tag's presence XOR the type is '?':
                            // ('?',"GPS") with ",GPS," present gives true^true, so keep;
                            // ('!',"GPS") gives true^false, so skip.
                            skipping = (this.activeTags.indexOf(new StringBuffer().append(',').append(text).append(',').toString()) >= 0) ^ (type == '?');
                        } else {
                            // Once a heading is skipped, body entries after it are dropped until
                            // the next heading, so they don't land on the previous page.
                            if (!empty || level1) {
                                empty = false;
                                if (level1) {
                                    // The root link is added once, just before the first heading's
                                    // link.
                                    if (levelPage == root) {
                                        addRootLink(root);
                                    }
                                    levelPage = UiHelper.createPanel(this.framedPanel);
                                    this.pagesByName.put(text, levelPage);
                                    addItem(root, text, this.bodyFont);
                                    switch (type) {
                                        case 'E':
                                            ePage = levelPage;
                                            this.aboutPageName = text;
                                            break;
                                        case 'L':
                                            lPage = levelPage;
                                            break;
                                        case 'S':
                                            this.noticePage = levelPage;
                                            break;
                                        case 'Z':
                                            this.zPage = levelPage;
                                            break;
                                        case 'p':
                                            this.privacyPageName = text;
                                            break;
                                        default:
                                            // A 't' heading becomes termsPage only outside first
                                            // run; other headings are matched against three locale
                                            // texts to set the named pages.
                                            if (type == 't' && !this.firstRun) {
                                                this.termsPage = levelPage;
                                            } else if (!text.equals(LocationReporter.getLocaleString(274))) {
                                                if (!text.equals(LocationReporter.getLocaleString(418))) {
                                                    if (text.equals(LocationReporter.getLocaleString(104))) {
                                                        this.thirdNamedPage = levelPage;
                                                    }
                                                } else {
                                                    this.secondNamedPage = levelPage;
                                                }
                                            } else {
                                                this.firstNamedPage = levelPage;
                                            }
                                            break;
                                    }
                                }
                                // A 'P' entry after body text gets a blank line first, and an 'I'
                                // entry is indented by five spaces.
                                if (type == 'P' && lastWasText) {
                                    FormScreen.addText(levelPage, " ", this.bodyFont);
                                } else if (type == 'I') {
                                    text = new StringBuffer().append("     ").append(text).toString();
                                }
                                if (!level1) {
                                    hidden = this.bodyFont;
                                } else {
                                    hidden = this.headingFont;
                                }
                                FormScreen.addText(levelPage, text, hidden);
                                lastWasText = !level1;
                            }
                        }
                    } else {
                        // The skipped entry is consumed; if it was a heading, empty stays set for
                        // its body.
                        empty |= level1;
                        skipping = false;
                    }
                }
                // After the entries, the legal link goes on the root, the about link on the 'E'
                // page, and the location link on the 'L' page when it applies.
                this.legalItem = addItem(root, legalLinkLabel, this.bodyFont);
                if (ePage != null) {
                    FormScreen.addText(ePage, " ", this.bodyFont);
                    addItem(ePage, this.aboutPageName, this.bodyFont);
                }
                if (lPage != null && needsGpsLink()) {
                    FormScreen.addText(lPage, " ", this.bodyFont);
                    addItem(lPage, locationKey(), this.bodyFont);
                }
            } catch (IOException e) {
                // On a read error the pages built so far are kept and shown.
                EventLogger.logError("UI-Help1", e);
            }

            this.rootPage = root;
            // A page waiting from openPage or relayout is opened; otherwise the root is shown,
            // except in first run, where the terms page stays.
            if (this.pendingPageName != null) {
                openPage(this.pendingPageName, this.pendingFlag);
                this.pendingPageName = null;
            } else if (!this.firstRun) {
                showPage(root);
            }
        }
    }
}
