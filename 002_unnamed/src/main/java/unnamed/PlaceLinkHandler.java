/*
 * Builds and drives the detail view of a place. scheduleTimer assembles a tabbed pager from an
 * overview page, an optional notes page and an optional reviews page, and calls buildPlaceView to
 * add the action rows and record each one in a field. getUrl later reads the focused widget of the
 * page shown and compares it by identity against those recorded fields. From that it returns a
 * scheme-prefixed string such as "tel:", "dirto:" or "kmlload:", or it acts directly for the
 * paging and tab rows. openUrl checks the offline row first, and the row fields and separatorRows
 * match only the page most recently built by scheduleTimer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A handler for generic place-related links.
 */
public abstract class PlaceLinkHandler extends NavigationHandler implements PacketListener {

    /**
     * Label strings read from AppConfig's string table by index; as static finals their values are
     * fixed once, when the class is initialised.
     */
    private static final String directionsKey = AppConfig.getString(253);
    private static final String nearbyKey = AppConfig.getString(431);
    private static final String streetViewKey = AppConfig.getString(503);
    private static final String shareKey = AppConfig.getString(451);
    private static final String phoneFormat = AppConfig.getString(22);
    public static final String distanceFormat = AppConfig.getString(282);
    public static final String distanceOnlyFormat = AppConfig.getString(284);
    public static final String unitFormat = AppConfig.getString(283);
    public static final String noDistanceKey = AppConfig.getString(285);
    public static final String reviewKey = AppConfig.getString(286);
    public static final String callKey = AppConfig.getString(287);
    public static final String notesFormat = AppConfig.getString(281);

    public static final String routeKey = AppConfig.getString(277);
    public static final String transitKey = AppConfig.getString(559);

    /**
     * Instance fields rather than statics, because the constructor chooses between two table
     * entries for each one according to AppConfig.useAlternateLabels.
     */
    public final String walkKey;
    public final String driveKey;
    public final String bikeKey;
    public final String modifySearchKey;
    public final String smsKey;
    /**
     * Label of the separator row that scheduleTimer appends to each tab when the pager has several
     * tabs.
     */
    private final String separatorKey = AppConfig.getString(512);
    public final String favoriteLabelKey = AppConfig.getString(428);

    public final String fallbackKey;

    /**
     * Separate from the constructor's SyncSession parameter of the same name, which goes only to
     * the superclass; scheduleTimer uses this field for its font factory.
     */
    private AppConfig cfg = AppConfig.getInstance();

    /** The tabs of the place shown (overview, notes, reviews). */
    private ListMenu pager;
    /** The overview tab of the place shown. */
    private MenuList mainPage;

    /**
     * The rows of the place page that act, as last built: without the string table their labels
     * are alike (empty), so getUrl and openUrl tell them apart by widget. This build adds no SMS
     * or share row (as in 003, where the share row stands behind a condition that is never true),
     * so those two stay null and getUrl's branches for them are not reached from a place page.
     */
    private WrappedLabel offlineRow, phoneRow, smsRow, shareRow, directionsRow, streetViewRow, favoriteRow,
            nearbyRow, kmlRow, modifySearchRow;
    /** The results list's rows (SearchResultsPanel.flushDisplay): next page, previous page, change search. */
    WrappedLabel nextPageRow, previousPageRow, listModifySearchRow;
    /** The separator row of each tab ("next tab"). */
    private final Vector separatorRows = new Vector();

    /**
     * Gets the width hint of a place.
     */
    public final int getItemWidth(Locatable item) {
        // The item must be a Checker; any other Locatable makes the cast throw ClassCastException.
        return ((Checker) item).getWidthHint();
    }

    /**
     * Gets the height hint of a place.
     */
    public final int getItemHeight(Locatable item) {
        return ((Checker) item).getHeightHint();
    }

    /**
     * Same cast as getCurrentItem; getUrl reads the phone, name, keys and panorama data from this
     * place.
     */
    public final Checker getPlace() {
        return (Checker) getCurrentItem();
    }

    /**
     * Whether the focused link is a phone link.
     *
     * @return {@code true} if the focused link is a {@code tel:} link
     */
    public final boolean isPhoneLink() {
        // The focused row is looked up only in state mode 2, the same mode scheduleTimer checks
        // before reusing the pager; in any other mode the result is false and getUrl is not
        // called.
        if ((state.getMode() == 2)) {
            String url = getUrl();
            return (url != null) && url.startsWith("tel:");
        }
        return false;
    }

    /**
     * True only for a current place that is not closed, whose kind is not 6 and that is not empty;
     * buildPlaceView uses this, on the current item rather than its own argument, to decide on the
     * modify-search row.
     */
    public final boolean hasPhone() {
        Checker place = (Checker) getCurrentItem();
        return (place != null && !place.closed && place.kind != 6 && !place.isEmpty());
    }

    /**
     * Supplies the label of the favorite row that buildPlaceView adds; getUrl maps that row to
     * "favorite:".
     */
    public abstract String updateRoute();

    /**
     * Becomes the fourth field of a "dirto:" string, "1" when true; this default always gives "0".
     */
    public boolean isReverseRoute() {
        return false;
    }

    /**
     * Called by getUrl when the previous-page row is focused; the returned value is ignored there.
     */
    public boolean getBottomY() {
        return false;
    }

    /**
     * Called by getUrl just before it returns a "kmlload:" string; the returned value is ignored.
     */
    public boolean beginSession() {
        return false;
    }

    /**
     * Called by getUrl when the next-page row is focused; the returned value is ignored.
     */
    public boolean getCenterX() {
        return false;
    }

    public PlaceLinkHandler(Engine ui, TileMapController sk, AppConfig rs, SyncSession cfg) {
        super(ui, sk, rs, cfg);
        // Each of these four labels is chosen once per instance, from one of two table entries,
        // according to useAlternateLabels.
        walkKey = (AppConfig.useAlternateLabels()) ? AppConfig.getString(546) : AppConfig.getString(403);
        driveKey = (AppConfig.useAlternateLabels()) ? AppConfig.getString(545) : AppConfig.getString(402);
        bikeKey = (AppConfig.useAlternateLabels()) ? AppConfig.getString(547) : AppConfig.getString(405);
        modifySearchKey = (AppConfig.useAlternateLabels()) ? AppConfig.getString(544) : AppConfig.getString(307);
        smsKey = AppConfig.getString(465);
        fallbackKey = AppConfig.getString(399);
    }

    /**
     * Hook that buildPlaceView calls right after the phone row, so any rows it adds appear there;
     * buildPlaceView ignores the widget returned, and this default adds nothing.
     */
    public Widget loadLink(Checker place, MenuList menu, int padding) {
        return null;
    }

    public String getWidth() {
        return null;
    }

    public String getRightEdge() {
        return null;
    }

    public void flushDisplay() {
    }

    /**
     * Empty fields are skipped, so the share text never gets blank lines; every part that is
     * present goes on its own line.
     */
    private static void appendPart(String field, StringBuffer text) {
        if (!TextUtil.isEmpty(field)) {
            text.append("\n");
            text.append(field);
        }
    }

    /**
     * Splits the first {@code http:} or {@code https:} URL out of a text.
     *
     * @return the URL, its host and the text after the URL
     */
    public static String[] parseHttpUrl(String text) {
        String[] args = new String[3];
        int pos = text.indexOf("http://");
        if (pos == -1) {
            pos = text.indexOf("https://");
        }
        if (pos != -1) {
            text = text.substring(pos);

            int len;
            if (text.indexOf(' ') != -1) {
                len = text.indexOf(' ');
            } else {
                len = text.length();
            }
            args[0] = text.substring(0, len);
            args[1] = args[0].substring(args[0].indexOf("://") + 3);
            if (args[1].indexOf('/') != -1) {
                args[1] = args[1].substring(0, args[1].indexOf('/'));
            }
            // When the URL runs to the end of the text, nothing follows it and the third entry
            // stays null.
            if (len != text.length()) {
                args[2] = text.substring(len + 1);
            }
        }
        return args;
    }

    /**
     * Handles resources found while loading HTML: titles and images.
     */
    public final void onPacket(HtmlPage page, int id, String name, int kind, byte[] data) {
        // Kind 1 carries the page title, which becomes the view's start label; kind 2 asks for an
        // image; any other kind is ignored.
        switch (kind) {
            case 1:
                view.startLabel = name;
                return;
            case 2: {
                // The first attachment of the current place whose name matches is used: if it has
                // a non-empty payload, that payload is decoded and handed to the page. If the
                // matching payload is empty, the loop breaks and the image is requested like an
                // unattached one.
                DateInputForm[] attachments = ((Checker) getCurrentItem()).getAttachments();
                for (int i = 0; i < attachments.length; i++) {
                    if (attachments[i].name.equals(name)) {
                        byte[] bytes = attachments[i].payload;
                        if (bytes != null && bytes.length > 0) {
                            page.setValue(name, AppConfig.getServices().getCodec().decode(bytes, 0, bytes.length));
                            return;
                        }
                        break;
                    }
                }
                // Image is not attached to the place: request it.
                TileMapController.current().enqueue(new AppConfig(page, name, kind));
                break;
            }
            default:
                break;
        }
    }

    public final MarkerFrame buildMenu(String action) {
        // Selection points at the name row: it is 1 when the route header comes first, and -1 when
        // there is no name. Example: hasRoute with name "Cafe" gives items header, "Cafe", …,
        // action and selection 1; hasRoute with an empty name ends at -1, because the later branch
        // overrides.
        int selection = 0;
        Checker place = (Checker) state.getItemAt(state.getCursor());
        MathUtil items = new MathUtil(5);
        String name = place.getName();
        if (place.hasRoute()) {
            selection = 1;
            items.addItem(AppConfig.getString(476), titleFont);
        }
        if (!TextUtil.isEmpty(name)) {
            items.addItem(name, bodyFont);
        } else {
            selection = -1;
        }
        if (place.isRoute()) {
            items.addItem(reviewKey, smallFont);
        }
        if (place.hasFlag()) {
            items.addItem(transitKey, smallFont);
        }
        if (place.hasTransit()) {
            items.addItem(routeKey, smallFont);
        }
        // The action label is always the last item, after the optional review, transit and route
        // lines.
        items.addItem(action, titleFont);
        return Layouts.createMenu(items, selection);
    }

    /**
     * Adds the action links of a place to a page.
     *
     * @return the widget to focus first
     */
    public final Widget buildPlaceView(Checker place, MenuList page) {
        // The geometry gates the offline, directions, favorite and nearby rows; a place without
        // geometry gets none of them.
        Anchored source = place.geometry;
        if (NavigationHandler.isOfflineMode() && source != null) {
            // openUrl recognises this button (by widget) and restores state instead of opening a
            // link.
            offlineRow = addButton(favoriteLabelKey, page, 4);
            offlineRow.setColors(-5636096, -5636096);
        } else {
            offlineRow = null;
        }
        // phoneLabel keeps the phone row as the widget to focus first, and phoneRow is set even
        // when it is null, so getUrl never matches a row from an earlier build.
        WrappedLabel phoneLabel = null;
        if (place.getPhone() != null && place.getPhone().length() > 0) {
            phoneLabel = addButton(TextUtil.format(phoneFormat, place.getPhone()), page, 4);
        }
        phoneRow = phoneLabel;
        loadLink(place, page, 4);
        LabelledField websiteLink = null;
        // A website link needs hasRoute and both a non-empty URL and a non-empty title. getUrl
        // returns the path of a LabelledField directly, without any row comparison.
        if (place.hasRoute() && !TextUtil.isEmpty(place.getWebsite())
                && !TextUtil.isEmpty(place.getWebsiteTitle())) {
            websiteLink = createLink(place.getWebsiteTitle(), place.getWebsite(), page);
        }
        directionsRow = source != null && MathUtil.isDirectionsEnabled() ? addButton(directionsKey, page, 4) : null;
        streetViewRow = place.getPanoramaId() != null ? addButton(streetViewKey, page, 4) : null;
        // Each row field is reset to null before it may be reassigned, because getUrl compares
        // widgets by identity and a stale row must not stay matchable.
        favoriteRow = null;
        nearbyRow = null;
        if (source != null) {
            int kind = source.getGeometryKind();
            // The label comes from updateRoute, and getUrl maps that same row to "favorite:".
            if ((kind == 1 || kind == 4) && !place.isFavorite()) {
                favoriteRow = addButton(updateRoute(), page, 4);
            }
            if (!place.hasNearby() && !place.hasRoute() && !place.isRoute()) {
                nearbyRow = addButton(nearbyKey, page, 4);
            }
        }
        kmlRow = null;
        // The KML label depends on the result count. Example: count 3 with label "Park" gives
        // distanceFormat with "Park" and "3". Count 0 with no label gives noDistanceKey, and a
        // negative count with a label gives unitFormat. A count of exactly 1 adds no row, so
        // kmlRow stays null.
        if (place.hasKml() && !TextUtil.isEmpty(place.getKmlUrl())) {
            String label = place.getLabel();
            int count = place.getResultCount();
            if (count != 1) {
                if (count > 0) {
                    String countText = new StringBuffer().append(count).toString();
                    if (!TextUtil.isEmpty(label)) {
                        kmlRow = addButton(TextUtil.format(distanceFormat, label, countText), page, 4);
                    } else {
                        kmlRow = addButton(TextUtil.format(distanceOnlyFormat, countText), page, 4);
                    }
                } else if (!TextUtil.isEmpty(label)) {
                    kmlRow = addButton(TextUtil.format(unitFormat, label), page, 4);
                } else {
                    kmlRow = addButton(noDistanceKey, page, 4);
                }
            }
        }
        modifySearchRow = null;
        if ((place.isSearch() || place.kind == 2) && hasPhone()) {
            modifySearchRow = addButton(modifySearchKey, page, 4);
            // The '9' mnemonic gives this row a key shortcut; getUrl maps it, like the results
            // list's change-search row, to "modifysearch:".
            modifySearchRow.setMnemonic('9', true);
        }
        Item[] layers = MathUtil.current().layers;
        // Focus goes to the phone row if there is one, otherwise to the website link, otherwise to
        // whatever findNth returns for index 0 of the page.
        if (phoneLabel == null) {
            return websiteLink == null ? MapScreen.findNth((WidgetContainer) page, 0) : websiteLink;
        }
        return phoneLabel;
    }

    /**
     * Restores the state for the favorite link, else opens the link as usual.
     */
    public void openUrl() {
        // The offline row counts only when it is the active child of the pager's selected tab. In
        // that case the saved state is resumed and then the view refreshed, and the superclass
        // open is skipped.
        if (offlineRow != null && pager != null
                && ((MenuList) this.pager.getSelectedContent()).getActiveChild() == offlineRow) {
            resumeState();
            refresh();
        } else {
            super.openUrl();
        }
    }

    public final String getUrl() {
        // The page shown: a place's tab, or the results list with its paging rows.
        Widget h = ((MenuList) currentItem.getContent()).getActiveChild();
        if (h instanceof LabelledField) {
            return ((LabelledField) h).path;
        } else if (h instanceof WrappedLabel) {
            String text = ((WrappedLabel) h).getText();
            Checker place = getPlace();
            String phone = place.getPhone();
            // The rows are told apart by widget: without the string table their labels are alike.
            if (h == phoneRow && !phone.equals("")) {
                return "tel:" + place.getDialablePhone();
            } else if (h == directionsRow) {
                // The fields are separated by '\3': the two keys, the name, the reverse flag and
                // the panorama id. Example: keys "a" and "b", name "Cafe", not reversed, no
                // panorama gives "dirto:a\3b\3Cafe\30\3". A missing name or panorama leaves its
                // field empty, so the positions never shift.
                String[] coords = place.getKeys();
                StringBuffer buf = new StringBuffer();
                buf.append("dirto:");
                buf.append(coords[0]);
                buf.append('\3');
                buf.append(coords[1]);
                buf.append('\3');
                String title = place.getName();
                if (!TextUtil.isEmpty(title)) {
                    buf.append(title);
                }
                buf.append('\3');
                buf.append((isReverseRoute()) ? "1" : "0");
                buf.append('\3');
                if (!TextUtil.isEmpty(place.getPanoramaId())) {
                    buf.append(place.getPanoramaId());
                }
                return buf.toString();
            } else if (h == favoriteRow) {
                return "favorite:";
            } else if (h == nearbyRow) {
                return "nearby:";
            } else if (h == nextPageRow) {
                // Both paging rows only call their hook and return null, so nothing is opened for
                // them.
                getCenterX();
                return null;
            } else if (h == previousPageRow) {
                getBottomY();
                return null;
            } else if (!separatorRows.contains(h)) {
                if (h == modifySearchRow || h == listModifySearchRow) {
                    // The state mode is appended, for example "modifysearch:2" in mode 2.
                    return "modifysearch:" + this.state.getMode();
                } else if (h == smsRow) {
                    StringBuffer smsBuf = new StringBuffer();
                    smsBuf.append("sendsms:");
                    smsBuf.append(place.getDialablePhone());
                    // The place name follows the number in square brackets, for example
                    // "sendsms:5551234[Cafe]".
                    smsBuf.append("[" + place.getName() + "]");
                    return smsBuf.toString();
                } else if (h == streetViewRow) {
                    // The current place's kind is passed to trackType before the string is built;
                    // the payload is the panorama id, '\3', then the point's text.
                    MathUtil.trackType(((Checker) getCurrentItem()).kind);
                    StringBuffer svbuf = new StringBuffer();
                    svbuf.append("streetview_panoid:");
                    svbuf.append(place.getPanoramaId());
                    svbuf.append('\3');
                    svbuf.append(place.getPoint().toString());
                    return svbuf.toString();
                } else if (h == shareRow) {
                    StringBuffer msg = new StringBuffer();
                    // Starts with the name, then adds owner, note, dialable phone and extra, each
                    // on a new line when non-empty, before handing the text to buildShareText.
                    msg.append(place.getName());
                    appendPart(place.getOwner(), msg);
                    appendPart(place.getNote(), msg);
                    appendPart(place.getDialablePhone(), msg);
                    appendPart(place.getExtra(), msg);
                    return Checker.buildShareText(null, place.getName(), msg.toString());
                } else if (place.hasKml() && h == kmlRow) {
                    EventLog.logEventWithText((short) 2, "kml");
                    beginSession();
                    return "kmlload:" + place.getKmlUrl();
                }
            } else if (this.pager != null && this.pager instanceof ListMenu) {
                ListMenu list = this.pager;
                // Moves the pager to the next tab, wrapping after the last one, and returns null
                // so nothing is opened.
                list.setSelectedIndex((list.selectedIndex + 1) % list.getItems().size());
                return null;
            }
        }
        return null;
    }

    public void scheduleTimer() {
        final Checker place = (Checker) getCurrentItem();
        final StringBuffer tabs = new StringBuffer();
        // Holds the focused-child index of each tab, with -1 for none; three slots cover the
        // overview, notes and reviews tabs, the most this method builds. index keeps the selected
        // tab for setSelectedIndex.
        int[] tabState = {-1, -1, -1};
        int index = 0;

        // This captures the selected tab and each tab's focused child before the pager is rebuilt,
        // so the new view reopens where the user was.
        // Only while the pager is still the page shown (clearRoute drops currentItem when another
        // page or place comes): another place's rows are not this one's.
        if (pager != null && pager == currentItem && state.getMode() == 2) {
            // Remember the current state.
            index = pager.selectedIndex;
            final Vector orig = pager.getItems();
            for (int i = 0; i < orig.size(); i++) {
                WidgetContainer page = (WidgetContainer) ((Painter) orig.elementAt(i)).item;
                tabState[i] = page.indexOf(page.getActiveChild());
            }
        }

        // Paint for the pager and for the titles of its tabs.
        final TextPainter detailFont = PaintFactory.blackPaint(false);

        // The content height, less the bar height when AppConfig reserves softkeys, is passed to
        // the pager after its inner width.
        int colsLeft = (AppConfig.reservesSoftkeys())
                ? (PageFactory.getInstance().getContentHeight(false) - PageFactory.getInstance().getBarHeight())
                : PageFactory.getInstance().getContentHeight(false);
        ListMenu container = new ListMenu(PageFactory.left, PageFactory.top,
                PageFactory.getInstance().getInnerWidth(), colsLeft, detailFont, false);

        if (place.hasRoute()) {
            container.setOutlineColors(NavigationHandler.palette);
        }

        Vector items = new Vector();

        // The overview page; its children are the info labels followed by the action rows from
        // buildPlaceView.
        final MenuList box = PageFactory.createPage(container);
        final FontFactory ff = cfg.getFontFactory();
        final TextPainter titleFont = PaintFactory.blackPaint(false);
        final TextPainter smallFont = PaintFactory.mutedPaint(false);
        if (place.hasRoute()) {
            addLabel(titleFont, AppConfig.getString(476), box);
        }

        // A flow row holding the optional thumbnail and the name label, with a gap of 5.
        WidgetContainer labelBox = new FlowLayout(true, 5);

        ImageWrapper thumb = null;
        if (place.hasRoute()) {
            thumb = place.zone;
        }
        int labelWidth = MapScreen.getWidth(box);
        if (thumb != null) {
            labelBox.addChild(new ImageBox(0, 0, thumb));
            // The name label gets the page width minus the thumbnail and its gap; for example, a
            // 200 page with a 40 wide image leaves 155.
            labelWidth -= (thumb.getImageWidth() + 5);
        }
        String name = place.getName();
        NavigationHandler.createLabelOn(ff.createFont(2, true, false, -16777216, true),
                name, labelBox, labelWidth);
        box.addChild(labelBox);

        if (place.hasRoute()) {
            addLabel(titleFont, new StringBuffer().append(
                    place.getDistance()).append(" ").append(place.getUnit()).toString(), box);
            NavigationHandler.createMarker(box);
        }
        // The owner is shown only when it differs from the name; the note is shown when it differs
        // from the name or when the owner is non-empty.
        if (!name.equals(place.getOwner())) {
            addLabel(titleFont, place.getOwner(), box);
        }
        if (!name.equals(place.getNote()) || !TextUtil.isEmpty(place.getOwner())) {
            addLabel(titleFont, place.getNote(), box);
        }
        if (place.isRoute()) {
            String subtitle = place.getCategoryPath();
            if (!TextUtil.isEmpty(subtitle)) {
                addLabel(titleFont, subtitle, box);
            }
            String location = place.getHint();
            if (!TextUtil.isEmpty(location) && !name.equals(location)) {
                addLabel(titleFont, location, box);
            }
            addLabel(smallFont, reviewKey, box);
        }
        if (place.hasFlag()) {
            addLabel(smallFont, transitKey, box);
        }
        if (place.hasTransit()) {
            addLabel(smallFont, routeKey, box);
        }
        if (place.hasTitle()) {
            addLabel(titleFont, place.getCaption(), box);
        }

        // Add action links after additional info.
        Widget lastFocusable = null;

        // The action rows come after all info labels, so they sit below them; the returned widget
        // is the preferred first focus.
        lastFocusable = buildPlaceView(place, box);

        // The preferred widget is focused only when it is visible. A focus index saved from the
        // previous build then overrides it, as long as that index is still within this page.
        if (lastFocusable != null && box.isItemVisible(lastFocusable)) {
            box.focusItem(lastFocusable);
        }
        if (tabState[0] != -1 && tabState[0] < box.childCount()) {
            box.focusItem(box.childAt(tabState[0]));
        }

        final String overviewTitle;
        // A route place without a point gets one title and the tab letter 'd'; every other place
        // gets 'a'. The letters build the tabs string logged at the end, for example "abr".
        if (place.hasRoute() && place.getPoint() == null) {
            overviewTitle = AppConfig.getString(59);
            tabs.append('d');
        } else {
            overviewTitle = AppConfig.getString(2);
            tabs.append('a');
        }
        items.addElement(new Painter(box, overviewTitle, detailFont));

        if (place.hasNotes()) {
            MenuList notesPage;
            // A non-route place's notes list a host link, a coordinate link and its sections; a
            // route place's notes show its detail, summary and footnote.
            if (!place.isRoute()) {
                notesPage = PageFactory.createPage(container);
                String title = place.getHostName();
                if (!TextUtil.isEmpty(title)) {
                    createLink(Checker.getLinkLabel(title), title, notesPage);
                }

                createLink(place.getX(), place.getY(), notesPage);

                // Add the entries of each section, skipping the title.
                EmptyTile[] sects = place.getSections();
                for (int j = 0; j < sects.length; j++) {
                    EmptyTile section = sects[j];
                    Hashtable nvps = section.attributes;
                    String[] names = section.order;
                    for (int i = 0; i < names.length; i++) {
                        String key = names[i];
                        String data = (String) nvps.get(key);
                        if (data.equals(title)) {
                            continue;
                        } else if (!data.startsWith("http://")) {
                            TextPainter[] fonts = {this.bodyFont, titleFont};
                            String[] text = {key + ": ", data};
                            Widget mb = new TextColumnLayout(4, 0, MapScreen.getWidth(notesPage), fonts, text);
                            mb.hovered = true;
                            notesPage.addChild(mb);
                        } else {
                            createLink(key, data, notesPage);
                        }
                    }
                    // Each section ends with a link built from its own key and value.
                    createLink(section.key, section.value, notesPage);
                }
                tabs.append('b');
            } else {
                // Add detailed route information
                notesPage = PageFactory.createPage(container);
                String detail = place.getDetail();
                String title = place.getSummary();
                String footnote = place.getFootnote();
                if (!TextUtil.isEmpty(detail) || !TextUtil.isEmpty(title) || !TextUtil.isEmpty(footnote)) {
                    if (detail.toLowerCase().startsWith("http://")) {
                        String[] tokens = parseHttpUrl(detail);
                        createLink(tokens[1], tokens[0], notesPage);
                        if (!TextUtil.isEmpty(tokens[2])) {
                            addLabel(titleFont, tokens[2], notesPage);
                        }
                    } else {
                        // Try to load HTML if possible.
                        if (detail.startsWith("<?xml")) {
                            HtmlPage page = new HtmlPage(notesPage.getViewHeight(), this, null, notesPage, false);
                            try {
                                boolean isEmpty = false;
                                long startTime = System.currentTimeMillis();
                                page.loadHtml(new ByteArrayInputStream(
                                        detail.getBytes("UTF-8")), "UTF-8");
                                EventLog.appendEvent((short) 22, "html",
                                        new StringBuffer().append(
                                                System.currentTimeMillis() - startTime).toString());
                                if (page.childCount() == 1 && page.childAt(0) instanceof WidgetContainer) {
                                    WidgetContainer table = (WidgetContainer) page.childAt(0);
                                    isEmpty = table.childCount() == 1 &&
                                            table.childAt(0) instanceof ImageBox &&
                                            !((ImageBox) table.childAt(0)).hasImage();
                                }
                                if (!isEmpty) {
                                    notesPage.addChild(page);
                                }
                            } catch (IOException e) {
                                EventLog.logError("HTML", e);
                            }
                        } else {
                            addLabel(titleFont, detail, notesPage);
                        }
                    }

                    // Add text.
                    if ((!TextUtil.isEmpty(title) || !TextUtil.isEmpty(footnote)) &&
                            notesPage.childCount() > 0) {
                        NavigationHandler.createMarker(notesPage);
                    }
                    if (!TextUtil.isEmpty(title)) {
                        addLabel(smallFont, TextUtil.format(notesFormat, title), notesPage);
                    }
                    if (!TextUtil.isEmpty(footnote)) {
                        addLabel(smallFont, footnote, notesPage);
                    }
                }

                tabs.append('k');
            }
            // The focus index saved for the notes tab is restored if it still fits this page;
            // otherwise the page gets a scroll-key call instead.
            if (tabState[1] != -1 && tabState[1] < notesPage.childCount()) {
                notesPage.focusItem(notesPage.childAt(tabState[1]));
            } else {
                notesPage.handleScrollKey(2);
            }
            items.addElement(new Painter(notesPage, AppConfig.getString(59), detailFont));
        }

        // Add the review page after initialization.
        MenuList reviewPage;
        if (MathUtil.isReviewsEnabled()) {
            // A reviews tab exists only when reviews are enabled and the place has a title or a
            // positive score.
            if (!place.hasTitle() && place.getScore() <= 0) {
                reviewPage = null;
            } else {
                DataRecord summary = place.root.getRecord(118);
                reviewPage = PageFactory.createPage(container);
                // This value must be positive, and the root must hold key 119, for the review
                // submission link to be added.
                final int max = summary.getValue(4);

                // Build ratings table
                int baseline = titleFont.stringWidth(TextUtil.format(AppConfig.getString(
                        343), new String[]{"8"}));
                if (summary.hasField(5)) {
                    int maxValue = 0;
                    int maxLength = 0;
                    // The first pass finds the largest count and the widest count text; the second
                    // adds rows from index 4 down to 0, so the top rating comes first.
                    for (int i = 4; i >= 0; i--) {
                        final int count = summary.getValueAt(5, i);
                        maxValue = Math.max(maxValue, count);
                        maxLength = Math.max(maxLength, titleFont.stringWidth(new StringBuffer().append(count).toString()));
                    }
                    // The maxValue check keeps the percentage below from dividing by zero: when
                    // every count is 0, no bar rows are added.
                    if (maxValue > 0) {
                        for (int i = 4; i >= 0; i--) {
                            final int count = summary.getValueAt(5, i);
                            final String label;
                            if (i == 0) {
                                label = AppConfig.getString(348);
                            } else {
                                label = TextUtil.format(AppConfig.getString(
                                        343), new String[]{new StringBuffer().append(i + 1).toString()});
                            }
                            // The bar length is a percentage of the largest count; for example, 20
                            // of a maximum of 50 gives 40. Bar width is capped at 240.
                            final int p = count * 100 / maxValue;
                            final int wl = Math.min(240, MapScreen.getWidth(reviewPage));
                            final String value = new StringBuffer().append(count).toString();
                            reviewPage.addChild(new BarRow(wl, titleFont, 1, baseline, maxLength, label, value, p));
                        }
                    }
                }

                // Add reviews
                if (summary.hasField(6)) {
                    // The review text is framed by two dividers, each a quarter of the font
                    // height.
                    reviewPage.addChild(new SplitDivider(0, 0, 0, true, -1, titleFont.getFontHeight() / 4));
                    addLabel(TextUtil.format(AppConfig.getString(
                            379), summary.getText(6)), reviewPage);
                    reviewPage.addChild(new SplitDivider(0, 0, 0, true, -1, titleFont.getFontHeight() / 4));
                }

                // Add review submission link.
                if (max > 0 && place.root.hasKey(119)) {
                    // The link path is "/reviews.html?cid=" followed by latitude, longitude and
                    // zone; for example, 10, 20 and 3 give "/reviews.html?cid=10,20,3".
                    createLink(TextUtil.format(AppConfig.getString(
                            383), Integer.toString(max)),
                            new StringBuffer().append("/reviews.html").append("?").append("cid").
                                    append("=").append(place.getPoint().latitude).
                                    append(',').append(place.getPoint().longitude).
                                    append(',').append(place.getZone()).toString(), reviewPage);
                }
            }
        } else {
            reviewPage = null;
        }
        if (reviewPage != null) {
            items.addElement(new Painter(reviewPage, AppConfig.getString(
                    409), detailFont));
            tabs.append('r');
        }

        // Display a pager control.
        container.setItems(items);
        // Restores the tab that was selected before the rebuild; index is 0 when no state was
        // captured.
        container.setSelectedIndex(index);
        // The separators are cleared and then added again, one per tab, only when the pager has
        // several tabs, so getUrl's separator check matches only this build's rows.
        separatorRows.removeAllElements();
        if (PageFactory.hasSeveralItems(container)) {
            for (int i = 0; i < items.size(); i++) {
                MenuList page = (MenuList) ((Painter) items.elementAt(i)).item;
                separatorRows.addElement(addButton("" + separatorKey + " " + '\u00bb', page, 4));
            }
        }

        // Logs the letters of the tabs built, for example "ab" for overview and notes.
        EventLog.appendEvent((short) 5, "c", tabs.toString());
        // These assignments come last: the capture step at the top compares pager with currentItem
        // to decide whether the focus state still belongs to this view.
        pager = container;
        mainPage = box;
        currentItem = container;
        currentContext = box;
    }

}
