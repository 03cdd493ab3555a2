package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The page the app opens on until its terms are accepted: the terms HTML page, with
 * decline and accept on the two soft keys. The answer waits until the dispatcher takes it.
 * Opened from the menu it is the help: the pages of the help file, fetched from the server and
 * cached, filtered by the help tags, with the legal and privacy pages and the about item.
 */
public final class MainTask extends MenuListScreen implements PacketListener, PageReceiver, Runnable {
    private final String startUrl;
    private String url;
    private HtmlPage page;
    private Boolean result;
    public boolean awaitingInput;

    /** The help tags wrapped in commas, so ",GPS," finds a whole tag. */
    private final String helpTags;
    /** The help file, once read from the cache or the server. */
    private byte[] helpData;
    private boolean helpRequested;
    private boolean helpFailed;
    /** The help pages by name, each a Vector of {type, text} entries, and the names in order. */
    private Hashtable helpPages;
    private Vector pageNames;
    private String aboutPage;
    private String privacyPage;
    private String termsPage;
    private String locationPage;
    /** The help page shown, or null for the help's first page. */
    private String helpPage;
    /** What each selectable line of the shown help page does: a page name or an action. */
    private Hashtable itemActions;
    private static final String ROOT = "root";
    private static final String LEGAL = "legal";
    private static final String ABOUT = "about";
    private static final String LOCATION = "location";

    /**
     * The start page is the terms page (as the other builds name it), not the string handed in:
     * Engine passes the help tags there, which filter the help pages.
     */
    public MainTask(TaskDispatcher dispatcher, String helpTags, AppConfig config) {
        super(dispatcher);
        this.startUrl = "http://www.google.com/gmm/terms.html?ver=3";
        this.url = this.startUrl;
        this.helpTags = "," + (helpTags == null ? "" : helpTags) + ",";
    }

    /** The help opens on its first page; its showing is logged (i: the file is on its way). */
    public final void onActivate() {
        if (!this.awaitingInput) {
            this.helpPage = null;
            this.helpFailed = false;
        }
        super.onActivate();
        if (!this.awaitingInput) {
            EventLog.logEventWithText((short) 6, this.helpRequested ? "i" : "a");
        }
    }

    /** Each locale keeps its own cached copy, e.g. "help13.dat_de". */
    private static String cacheName() {
        return "help13.dat_" + AppConfig.getLocale();
    }

    /** The help file from the cache, else asked from the server (once while it is on its way). */
    private void loadHelp() {
        boolean fromCache = this.helpData == null;
        if (fromCache) {
            this.helpData = AppConfig.getInstance().getStorage().readFile(cacheName());
        }
        if (this.helpData != null && this.helpData.length > 0) {
            parseHelp();
        }
        if (this.helpPages == null && !this.helpRequested) {
            if (fromCache) {
                this.helpRequested = true;
                TileMapController.current().push(new AppConfig("help13.dat", this));
            } else {
                this.helpFailed = true;
            }
        }
    }

    /** Builds the page shown again, on the UI thread. */
    public final void run() {
        this.onRefresh();
    }

    /** The help file arrived (null when the server had none): it is cached and shown. */
    public final void onPage(String name, byte[] data) {
        this.helpRequested = false;
        if (data == null || data.length == 0) {
            this.helpFailed = true;
        } else {
            this.helpData = data;
            this.helpPages = null;
            AppConfig.getInstance().getStorage().tryWriteFile(data, cacheName());
        }
        EventLog.appendEvent((short) 6, "l", "h");
        this.host.runLater(this);
    }

    /**
     * The help file: an unsigned short count, then per entry a char type and a UTF text. Types
     * H, E, L, Z, p, t and S start a page (a heading on its page and a link on the first page);
     * "?" and "!" keep the next entry only when the tag they name is present (?) or absent (!).
     */
    private void parseHelp() {
        Hashtable pages = new Hashtable();
        Vector names = new Vector();
        Vector page = null;
        boolean skipping = false;
        boolean skippedPage = false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.helpData));
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                char type = in.readChar();
                String text = in.readUTF();
                boolean heading = "HELZptS".indexOf(type) >= 0;
                if (skipping) {
                    // Skipping covers one entry; a skipped heading drops its page's lines too.
                    skippedPage = heading || skippedPage;
                    skipping = false;
                } else if (type == '?' || type == '!') {
                    skipping = (this.helpTags.indexOf("," + text + ",") >= 0) ^ (type == '?');
                } else if (heading || !skippedPage) {
                    skippedPage = false;
                    if (heading) {
                        page = new Vector();
                        pages.put(text, page);
                        names.addElement(text);
                        if (type == 'E') {
                            this.aboutPage = text;
                        } else if (type == 'p') {
                            this.privacyPage = text;
                        } else if (type == 't') {
                            this.termsPage = text;
                        } else if (type == 'L') {
                            this.locationPage = text;
                        }
                    }
                    if (page != null) {
                        page.addElement(new String[] {String.valueOf(type), text});
                    }
                }
            }
        } catch (IOException e) {
            EventLog.recordError("UI-Help1", e);
            this.helpData = null;
            pages = null;
        }
        this.pageNames = names;
        this.helpPages = pages;
    }

    /** The help's first page, or the page shown, as selectable lines and text. */
    private void rebuildHelp() {
        this.view = this.ui.createPanel(false, true);
        this.widget = (MenuList) this.view.getContent();
        this.itemActions = new Hashtable();
        if (this.helpPages == null && !this.helpFailed) {
            loadHelp();
        }
        Vector entries = this.helpPage == null || this.helpPages == null ? null
                : (Vector) this.helpPages.get(this.helpPage);
        if (entries == null) {
            this.helpPage = null;
            MapScreen.addLabel(this.widget, AppConfig.getString(268), this.titleStyle);
            addItem(AppConfig.getString(0), ROOT);
            if (this.helpPages == null) {
                // Loading, or the fallback text when the file could not be had.
                MapScreen.addLabel(this.widget, AppConfig.getString(this.helpFailed ? 270 : 578),
                        this.bodyStyle);
            } else {
                for (int i = 0; i < this.pageNames.size(); i++) {
                    String name = (String) this.pageNames.elementAt(i);
                    addItem(name, name);
                }
                addItem(AppConfig.getString(292), LEGAL);
            }
        } else {
            boolean lastWasText = false;
            for (int i = 0; i < entries.size(); i++) {
                String[] entry = (String[]) entries.elementAt(i);
                char type = entry[0].charAt(0);
                String text = entry[1];
                if (type == 'P' && lastWasText) {
                    MapScreen.addLabel(this.widget, " ", this.bodyStyle);
                } else if (type == 'I') {
                    text = "     " + text;
                }
                MapScreen.addLabel(this.widget, text, i == 0 ? this.titleStyle : this.bodyStyle);
                lastWasText = i > 0;
            }
            if (this.helpPage.equals(this.aboutPage)) {
                MapScreen.addLabel(this.widget, " ", this.bodyStyle);
                addItem(this.aboutPage, ABOUT);
            } else if (this.helpPage.equals(this.locationPage)) {
                MapScreen.addLabel(this.widget, " ", this.bodyStyle);
                addItem(AppConfig.getString(isLocationUnset() ? 66 : 87), LOCATION);
            }
        }
        this.widget.selectFirstSelectable();
    }

    private void addItem(String text, String action) {
        this.itemActions.put(this.createText(text, 4), action);
    }

    /** No EnableMyLocation record: the location features are off. */
    public static boolean isLocationUnset() {
        return AppConfig.getInstance().getStorage().read("EnableMyLocation") == null;
    }

    /**
     * Back leaves a page for the first page and the first page for the map (2); the about item
     * ends the help for the status screen (1); the location item switches the setting, which
     * takes effect on the next start (13: exit); the legal and privacy pages open in the page
     * browser; a page link shows its page.
     */
    private int handleHelpKey(KeyPress key) {
        if (key.code == 8 || key.code == 5) {
            if (this.helpPage == null) {
                return 2;
            }
            this.helpPage = null;
            this.onRefresh();
            return 3;
        }
        if (key.code == 7 && this.itemActions != null) {
            String action = (String) this.itemActions.get(this.widget.getActiveWidget());
            if (ROOT.equals(action)) {
                return 2;
            } else if (ABOUT.equals(action)) {
                return 1;
            } else if (LEGAL.equals(action)) {
                this.host.showText("http://m.google.com/legalnotices");
                return 3;
            } else if (LOCATION.equals(action)) {
                Storage storage = AppConfig.getInstance().getStorage();
                storage.write("EnableMyLocation", isLocationUnset() ? new byte[] {1} : null);
                storage.savePreferences();
                EventLog.logEventWithText((short) 50, isLocationUnset() ? "i" : "o");
                return 13;
            } else if (action != null && action.equals(this.privacyPage)) {
                this.host.showText("http://m.google.com/privacy");
                return 3;
            } else if (action != null) {
                EventLog.appendEvent((short) 6, "", action);
                this.helpPage = action;
                if (action.equals(this.termsPage)) {
                    // The terms page shows the terms themselves, loaded from the server.
                    this.url = this.startUrl;
                    this.page = null;
                }
                this.onRefresh();
                return 3;
            }
        }
        this.widget.findFirst(key);
        return 3;
    }

    /** Waits for a new answer, starting again from the start page. */
    public final void markPending() {
        this.result = null;
        this.awaitingInput = true;
        this.helpPage = null;
        this.url = this.startUrl;
        this.page = null;
    }

    /** TRUE for accept, FALSE for decline, null while there is no answer; handed out once. */
    public final Boolean takePendingResult() {
        Boolean answer = this.result;
        if (answer != null) {
            this.result = null;
            this.awaitingInput = false;
        }
        return answer;
    }

    /** Shows the page at url; reload fetches it again even when it is the page shown. */
    public final void showPage(String url, boolean reload) {
        if (reload || !url.equals(this.url)) {
            this.page = null;
        }
        this.url = url;
        this.onRefresh();
    }

    /**
     * Shows the page, loading it first: the waiting text stands in until the server sends the
     * page (request type 39).
     */
    public final void rebuild() {
        if (!this.awaitingInput && (this.helpPage == null || !this.helpPage.equals(this.termsPage))) {
            rebuildHelp();
            return;
        }
        this.view = this.ui.createPanel(false, false);
        if (this.page == null) {
            MenuList list = PageFactory.createPage(this.view);
            this.page = new HtmlPage(list.getViewHeight(), this, this.url, list, false);
            this.page.hovered = true;
            try {
                byte[] bytes = new StringBuffer("<html><body>").append(AppConfig.getString(578)).append("</body></html>").toString().getBytes("UTF-8");
                this.page.loadHtml(new ByteArrayInputStream(bytes), "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            list.addChild(this.page);
            TileMapController.current().push(new AppConfig(this.page, this.url, 1));
        }
        this.view.replaceContent(this.page.linkHandler);
        this.widget = this.page.linkHandler;
    }

    /** Links open in this screen; the resources of the page are asked from the server. */
    public final void onPacket(HtmlPage source, int mode, String url, int kind, byte[] data) {
        if (kind == 1) {
            this.showPage(url, mode == 2);
        } else {
            TileMapController.current().push(new AppConfig(source, url, kind));
        }
    }

    /** Decline on the left soft key. */
    public final MenuCommand getActionCommand() {
        return this.awaitingInput ? ServiceTable.CANCEL : super.getActionCommand();
    }

    /** Accept on the right soft key. */
    public final MenuCommand getBackCommand() {
        return this.awaitingInput ? ServiceTable.CONFIRM : super.getBackCommand();
    }

    /** The right soft key accepts; the left one and back decline. Other keys scroll the page. */
    public final int handleEvent(KeyPress key) {
        if (!this.awaitingInput) {
            if (this.helpPage != null && this.helpPage.equals(this.termsPage)
                    && key.code != 8 && key.code != 5) {
                this.widget.findFirst(key);
                return 3;
            }
            return handleHelpKey(key);
        }
        if (key.code == 6) {
            this.result = Boolean.TRUE;
            return 1;
        }
        if (key.code == 5 || key.code == 8) {
            this.result = Boolean.FALSE;
            return 1;
        }
        this.widget.findFirst(key);
        return 3;
    }
}
