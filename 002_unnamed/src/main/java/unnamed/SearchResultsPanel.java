package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Panel displaying search results with pagination support.
 */
public class SearchResultsPanel extends PlaceLinkHandler {

    /** Colour tables applied to the rows of expanded items. */
    private static final int[][] PRIMARY_PALETTE = {
        { 16777213, 16711669, 16580584 },
        { 16711669, 15987904, 14274940 },
        { 16580584, 14143355, 15197102 },
    };

    /**
     * These four tables go together to setPalette, and only for expanded rows. Other rows keep the
     * widget's default colours.
     */
    private static final int[] HIGHLIGHT_COLORS = { 16515038, 13747822, 16448223 };

    private static final int[][] SELECTED_PALETTE = {
        { 16383962, 16383706 },
        { 13616237, 10588748 },
        { 16317147, 16052932 },
    };

    private static final int[][] HOVER_PALETTE = {
        { 16449251, 11510878, 13813650 },
        { 16645875, 14803628, 11379549 },
        { 16777213, 16382700, 15659986 },
    };

    private static final int[] BORDER_COLORS = { 16052938, 10457163, 15594695 };

    // -- Localised string keys -- //

    private static final String title = AppConfig.getString(420);

    /** Label of the next-page button when one more page follows, and when more follow. */
    private static final String pageFormat = AppConfig.getString(321);
    private static final String pagesFormat = AppConfig.getString(320);

    /** Label of the previous-page button, with the page size. */
    private static final String resultsFormat = AppConfig.getString(373);

    /** First, last and total of the results shown; its string id is not known, so no words. */
    private static final String pageRangeFormat = "{0}-{1}/{2}";

    /** Fonts of the rows: the detail lines, and the labels and notes. */
    private final TextPainter detailFont = PaintFactory.blackPaint(true);
    private final TextPainter labelFont = PaintFactory.blackBoldPaint(true);

    /** The map screen: it follows the selection and runs the searches for other pages. */
    private final Engine navigator;

    /** The map the results are shown on. */
    private final TileMapController catalog;

    /** The session whose markers show the results on the map. */
    private final SyncSession session;

    /** The frame of the list built by flushDisplay, and the list in it. */
    private MarkerFrame manager;
    private MenuList root;

    /** Set when a row opened its item, so back in mode 2 returns to the list. */
    private boolean selectionMade;

    // -- State fields -- //

    /** Result pages, indexed by their depth. */
    private final Vector pageHistory = new Vector();

    /** Index of the page currently displayed in pageHistory. */
    private int currentIndex = -1;

    /** Mode remembered before a page change; -1 when unset. */
    private byte savedMode = -1;

    /** True when waiting for a second key press before changing to the adjacent page. */
    private boolean pendingNavigation = false;

    /** Page kept for restoring on back navigation; null when none is kept. */
    private PageFactory pendingPage;

    /** Formatted label of the next-page button. */
    private String pageLabel = null;

    /** Formatted label of the previous-page button. */
    private String sectionLabel = null;


    // -- Lifecycle -- //

    /** Drops the page kept for restoring. */
    public final boolean beginSession() {
        // Clearing the kept page makes hasPendingPage false. getRightAction then goes back to the
        // superclass command, and rewind no longer restores a page. Always returns true.
        pendingPage = null;
        return true;
    }

    /** Returns true when a kept page exists while in mode 3. */
    private boolean hasPendingPage() {
        // Both conditions are needed: a page kept outside mode 3 is ignored by rewind and
        // getRightAction.
        if (this.state.getMode() == 3 && pendingPage != null) {
            return true;
        }
        return false;
    }


    // -- Event handling -- //

    /** Handles a key press: '#', '9', back, select and the previous/next keys; the latter change pages at the ends of the list. */
    public boolean handleEvent(KeyPress keyPress) {
        this.platform.setDescription("");
        // '#' toggles the level. In mode 3 it selects the item whose text matches the selected
        // row. In mode 2 it resets the level. In any other mode it enters the level and focuses
        // the cursor's row.
        if (keyPress.asChar() == '#') {
            if (this.state.getMode() != 3) {
                if (this.state.getMode() != 2) {
                    logEvent("l", "#");
                    enterLevel();
                    removeWidgetAt(this.state.getCursor());
                    return true;
                }
                logEvent("l", "#");
                resetLevel();
                return true;
            }
            logEvent("m", "#");
            // This works because each row's text comes from getItem. When nothing matches, the
            // selection is unchanged, but the level is still reset.
            String str = getSelectedText();
            for (int i = 0; i < this.state.size(); ++i) {
                if (str.equals(getItem(i))) {
                    selectIndex(i);
                    onVisibilityChanged(false);
                    break;
                }
            }
            resetLevel();
            refresh();
            return true;
        }
        // This does not consume '9': the key still goes through the handling below.
        if (canRefresh() && keyPress.asChar() == '9') {
            navigator.openScreen(this.state.getMode());
        }
        Checker item = (Checker)getCurrentItem();
        boolean handled;
        if (this.state != null && item != null) {
            // In mode 2, code 8 returns from the level. This takes priority over the item's kind.
            if (keyPress.code == 8 && this.state.getMode() == 2) {
                resetLevel();
                refresh();
                handled = true;
            } else {
                boolean selectable;
                // Special items are always selectable. Otherwise only the listed kinds are; 0, 13
                // and unknown kinds are not.
                if (!item.isSpecial()) {
                    switch (item.kind) {
                    case 1:
                    case 2:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                        selectable = true;
                        break;
                    case 0:
                    default:
                        selectable = false;
                        break;
                    case 13:
                        selectable = false;
                        break;
                    }
                } else {
                    selectable = true;
                }
                if (selectable) {
                    // Code 7 opens the item only in mode 1, and logs the cursor index.
                    if (keyPress.code == 7 && this.state.getMode() == 1) {
                        handled = true;
                        openSelected();
                        EventLog.appendEvent((short)5, "0", String.valueOf(this.state.getCursor()));
                        refresh();
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }
            }
        } else {
            handled = false;
        }

        // --- Navigation handling ---
        if (!handled) {
            boolean navHandled;
            // Code 12 is consumed only when canOpenDetail allows it. Otherwise it falls through to
            // cursor movement.
            if (keyPress.code == 12 && canOpenDetail()) {
                openUrl();
                navHandled = true;
            } else {
                navHandled = false;
            }

            if (!navHandled) {
                boolean moveCursor = false;
                byte navType = this.state.getMode();
                char c = keyPress.asChar();
                boolean couldBowlFile;
                if (navType != 3) {

                    boolean bSelectionOnLevel = this.isFirstOnLevel();
                    boolean fSelectionOnLevel = this.isLastOnLevel();

                    if (!this.pendingNavigation) {
                        // The first press at an end of the list, with an adjacent page and a
                        // non-zero mode, only arms the page change and sets mode 0. A second press
                        // in the same direction changes the page. Mode 0 never arms.
                        if (c == this.prevKeyCode && bSelectionOnLevel && this.hasPreviousPage() && navType != 0
                                || c == nextKeyCode && fSelectionOnLevel && this.hasNextPage() && navType != 0) {
                            // at the end of the list: wait for a second press before changing the page
                            this.pendingNavigation = true;
                            this.state.setMode((byte)0);
                        } else if (c == this.prevKeyCode && (!bSelectionOnLevel || this.hasPreviousPage())
                                || c == nextKeyCode && (!fSelectionOnLevel || this.hasNextPage())) {
                            // Moves when the cursor is not at an end, or is at an end that has an
                            // adjacent page.
                            moveCursor = true;
                        }
                    } else {
                        // Any key disarms. The same direction at the end changes page, and other
                        // keys reset the level. Prev/next away from an end both move and reset.
                        this.pendingNavigation = false;
                        if (c == this.prevKeyCode && bSelectionOnLevel) {
                            this.getBottomY();
                        } else if (c == nextKeyCode && fSelectionOnLevel) {
                            this.getCenterX();
                        } else if (c != this.prevKeyCode && c != nextKeyCode) {
                            this.resetLevel();
                        } else {
                            moveCursor = true;
                            this.resetLevel();
                        }
                    }

                    if (moveCursor) {
                        int start = this.state.getCursor();
                        // In mode 0 with a cursor set, start is not stepped, so the current item
                        // is selected again. The loop skips items without a target.
                        if (navType != 0 || start == -1) {
                            do {
                                int direction;
                                if (c == this.prevKeyCode) {
                                    direction = -1;
                                } else {
                                    direction = 1;
                                }
                                start += direction;
                            } while (start > 0 && start < this.state.size() && this.state.getItemAt(start).getTarget() == null);
                        }

                        // This clamps start into 0..size-1; for example, size 5, cursor 4, next
                        // key gives 5, which is clamped to 4. With an empty host the bound is -1,
                        // so the check below fails and the key is not consumed.
                        if (start < 0) {
                            start = 0;
                        }

                        start = Math.min(start, this.state.size() - 1);

                        if (start >= 0 && start < this.state.size()) {
                            this.selectIndex(start);
                            this.onVisibilityChanged(true);
                            couldBowlFile = true;
                        } else {
                            couldBowlFile = false;
                        }
                    } else {
                        couldBowlFile = false;
                    }
                } else { // mode 3: the keys only change the page
                    // In mode 3 these keys never move the cursor. They are consumed even when no
                    // adjacent page exists.
                    if (c == this.prevKeyCode && this.hasPreviousPage()) {
                        this.getBottomY();
                    } else if (c == nextKeyCode && this.hasNextPage()) {
                        this.getCenterX();
                    }
                    couldBowlFile = true;
                }

                // Returning false leaves the key to the caller.
                if (!couldBowlFile) {
                    return false;
                }
            }
        }

        return true;
    }


    // -- Display & item mapping -- //

    /** Rebuilds the form: header, notes, page range, one row per item and the paging buttons. */
    public final void flushDisplay() {
        // A fresh form is built on every call, replacing the previous root and all its rows.
        manager = PageFactory.getInstance().createLayout(false, true, AppConfig.isColorDisplay());
        root = (MenuList)manager.getContent();
        currentItem = manager;
        currentContext = root;
        PageFactory host = (PageFactory)this.state;
        TextPainter smFont = PaintFactory.smallBoldPaint();

        WrappedText displayText = new WrappedText(4, 0, MapScreen.getWidth(this.root), smFont, this.describePage(host), true);
        displayText.hovered = true;
        this.root.addChild(displayText);

        String description = null;
        if (host.kind == 8) {
            description = AppConfig.getString(375);
        } else if (host.kind == 0) {
            description = AppConfig.getString(378);
        } else if (host.kind == 4) {
            description = AppConfig.getString(377);
        } else if (host.kind == 1) {
            description = AppConfig.getString(376);
        }

        if (description != null) {
            this.addLabel(PaintFactory.mutedBoldPaint(true), description, this.root);
        }

        String message = host.notes;
        if (!TextUtil.isBlank(message)) {
            this.addLabel(labelFont, TextUtil.format(notesFormat, message), this.root);
        }
        String messageRow = host.getFooter();
        if (!TextUtil.isBlank(messageRow)) {
            this.addLabel(labelFont, Checker.formatLabel(messageRow), this.root);
        }

        // The range is shown only when the total exceeds this page. For example, offset 20, 10
        // items, total 57 gives 21, 30, 57.
        if (host.hasMore && host.totalCount > host.size()) {
            String w4 = Integer.toString(host.offset + 1);
            String w5 = Integer.toString(host.offset + this.state.size());
            String w6 = Integer.toString(host.totalCount);
            String lbl2 = TextUtil.format(pageRangeFormat, new String[] { w4, w5, w6 });
            this.addLabel(lbl2, this.root);
        }
        // This button comes before the item rows, which is why onActivated adds 1 to the cursor in
        // offline mode.
        if (NavigationHandler.isOfflineMode()) {
            this.addButton(favoriteLabelKey, this.root, 4).setColors(-5636096, -5636096);
        }

        WrappedLabel highlighted = null;
        for (int i = 0; i < this.state.size(); ++i) {
            Checker item = (Checker)this.state.getItemAt(i);
            WrappedLabel widget;
            // A compact item with a blank title gets no row at all.
            if (item.isCompact() && TextUtil.isBlank(item.getTitle())) {
                widget = null;
            } else {
                String text = this.getItem(i);
                Checker entry = (Checker)this.state.getItemAt(i);
                // one font per text line of the row
                Vector fonts = new Vector(5);
                // There is one font per text line, in the order getItem builds them: header,
                // title, detail lines, review, transit, extra. The blank checks must match
                // getItem, or fonts land on the wrong lines.
                if (entry.isExpanded()) {
                    fonts.addElement(detailFont);
                }
                fonts.addElement(this.titleFont);
                if (!entry.isCompact()) {
                    if (!entry.isExpanded()) {
                        if (!TextUtil.isBlank(entry.getLine1())) {
                            fonts.addElement(detailFont);
                        }
                        if (!TextUtil.isBlank(entry.getLine2())) {
                            fonts.addElement(detailFont);
                        }
                    } else {
                        if (!TextUtil.isBlank(entry.getAltLine1())) {
                            fonts.addElement(detailFont);
                        }
                        if (!TextUtil.isBlank(entry.getAltLine2())) {
                            fonts.addElement(detailFont);
                        }
                    }
                } else {
                    String subtitle = entry.getSubtitle();
                    if (!TextUtil.isBlank(subtitle) && !entry.getTitle().equals(subtitle)) {
                        fonts.addElement(detailFont);
                    }
                    fonts.addElement(labelFont);
                }
                if (entry.hasSecondary()) {
                    fonts.addElement(labelFont);
                }
                if (entry.hasTertiary()) {
                    fonts.addElement(detailFont);
                }
                TextPainter[] fontArray = new TextPainter[fonts.size()];
                fonts.copyInto(fontArray);
                // Expanded items are drawn with kind 1, the icon and the palette tables. They
                // never become the focus candidate.
                if (item.isExpanded()) {
                    widget = null;
                    WrappedLabel header = this.createWidget(text, this.root, 1, fontArray, item.zone);
                    header.beveled = true;
                    header.setBevel(PRIMARY_PALETTE, HIGHLIGHT_COLORS, SELECTED_PALETTE, HOVER_PALETTE, BORDER_COLORS);
                } else {
                    widget = this.createWidget(text, this.root, 0, fontArray, null);
                }
            }
            // The focus candidate is the row at the cursor, or else the first row created.
            if (this.state.getCursor() == i && widget != null || highlighted == null && widget != null) {
                highlighted = widget;
            }
        }

        // buttons
        if (this.hasNextPage() || this.hasPreviousPage() || this.canRefresh()) {
            this.addPagingButtons();
        }
        // The next-page label uses pageFormat for position 1 and pagesFormat otherwise. It is kept
        // in pageLabel and returned by getWidth.
        if (this.hasNextPage()) {
            int pgNum = ((PageFactory) this.state).getPosition();
            String fmt;
            if (pgNum != 1) {
                fmt = pagesFormat;
            } else {
                fmt = pageFormat;
            }
            this.pageLabel = TextUtil.format(fmt, Integer.toString(pgNum));
            nextPageRow = this.addButton(this.pageLabel, this.root, 4);
        }
        if (this.hasPreviousPage()) {
            PageFactory page = (PageFactory)this.state;
            // The label is kept in sectionLabel and returned by getRightEdge.
            this.sectionLabel = TextUtil.format(resultsFormat, Integer.toString(page.getPageSize()));
            previousPageRow = this.addButton(this.sectionLabel, this.root, 4);
        }
        if (this.canRefresh()) {
            (listModifySearchRow = this.addButton(modifySearchKey, this.root, 4)).setMnemonic('9', true);
        }

        // Focus is set only when some item has a title.
        if ((highlighted != null) && (hasAnyText(this.state))) {
            this.root.focusItem(highlighted);
        }

        this.root.syncScroll();
    }

    /** Builds the header text: the page summary, or a text formed from the URL and the range of shown items. */
    private String describePage(PageFactory page) {
        // A non-blank summary always wins. URLs starting with "http:" get callKey instead.
        if (TextUtil.isBlank(page.summary)) {
            if (!page.url.startsWith("http:")) {
                if (this.hasPreviousPage() || this.hasNextPage()) {
                    int firstItemIndex = 1;
                    // Page size 10 at index 2 gives a first item of 21. With 8 non-expanded items
                    // the last is 28. Expanded items are not counted, so all-expanded pages give a
                    // last item one below the first.
                    if (this.currentIndex > 0) {
                        firstItemIndex += page.getPageSize() * this.currentIndex;
                    }
                    int lastItemIndex = firstItemIndex - 1;

                    for (int i = 0; i < this.state.size(); ++i) {
                        if (!((Checker) this.state.getItemAt(i)).isExpanded()) {
                            ++lastItemIndex;
                        }
                    }

                    String firstStr = String.valueOf(firstItemIndex);
                    String lastStr = String.valueOf(lastItemIndex);
                    return TextUtil.format(AppConfig.getString(406), new String[]{firstStr, lastStr, page.url});
                }
                return TextUtil.format(AppConfig.getString(400), page.url);
            }
            return callKey;
        }
        return page.summary;
    }


    // -- State restoration -- //

    /**
     * Shows a page; if {@code incremental} is set, also selects the item nearest to the catalog's selection.
     */
    public final void showPage(PageFactory page, boolean incremental) {
        this.announcePage((ItemHost)page);
        if (page.logEnabled) {
            int size = page.size();
            this.platform.setDescription(TextUtil.format(AppConfig.getString(523), new String[]{page.url, String.valueOf(size), page.sourceName}));
        }
        if (incremental) {
            this.catalog.setRange(page.rangeStart, page.rangeEnd);
            // A single-item page, or one without titles, selects the first item and shows its
            // target on the map.
            if ((page.size() != 1) && (hasAnyText(page))) {
                this.navigator.clearSelection();
                this.catalog.select(page.getSelectionItem());
                int selIndex = this.findNearestIndex(page.getSelectionItem());
                // When no item is near, falls back to the first item only if its anchor's
                // getGeometryKind is 3.
                if (selIndex == -1 && page.size() > 0) {
                    Anchored sav = ((Checker)page.getItemAt(0)).geometry;
                    if (sav != null && sav.getGeometryKind() == 3) {
                        selIndex = 0;
                    }
                }

                // An expanded item is not selected; the one after it is.
                if (selIndex != -1 && ((Checker)page.getItemAt(selIndex)).isExpanded()) {
                    ++selIndex;
                }
                this.selectIndex(selIndex);
                return;
            }
            this.selectIndex(0);
            this.onVisibilityChanged(true);
        }
    }

    /** Builds the display text of the item at the given index. */
    private String getItem(int index) {
        // Row lookup in '#', openUrl and removeWidgetAt compares against this text. It must stay
        // identical to what flushDisplay puts in the row, and two items with equal text are
        // indistinguishable.
        Checker src = (Checker)this.state.getItemAt(index);

        StringBuffer sb = new StringBuffer();
        if (src.isExpanded()) {
            sb.append(new StringBuffer(String.valueOf(AppConfig.getString(476))).append("\n").toString());
        }
        sb.append(src.getTitle());

        if (src.isCompact()) {
            String subtitle = src.getSubtitle();
            if (!TextUtil.isBlank(subtitle) && !src.getTitle().equals(subtitle)) {
                TextAppender.appendLine(sb, "\n", subtitle);
            }
            TextAppender.appendLine(sb, "\n", reviewKey);
        } else if (src.isExpanded()) {
            TextAppender.appendLine(sb, "\n", src.getAltLine1());
            TextAppender.appendLine(sb, "\n", src.getAltLine2());
        } else {
            TextAppender.appendLine(sb, "\n", src.getLine1());
            TextAppender.appendLine(sb, "\n", src.getLine2());
        }

        if (src.hasSecondary()) {
            TextAppender.appendLine(sb, "\n", transitKey);
        }
        if (src.hasTertiary()) {
            TextAppender.appendLine(sb, "\n", src.getExtra());
        }

        return sb.toString();
    }

    /** Saves a kind-2 page and its route state to storage; for other pages drops the saved entries. */
    public void resetSelection() {
        // This is called from onStateSet after host is replaced, so it stores the page just shown.
        Storage storage = AppConfig.getAppContext().getStorage();

        PageFactory sp;
        if (this.state instanceof PageFactory) {
            sp = (PageFactory)this.state;
        } else {
            sp = null;
        }

        // Only kind-2 pages are stored, as two entries: the page in "PROTO_SAVED_SEARCH_DB" and
        // its route state in "SAVED_SEARCH_INFO". restoreSavedState needs both.
        if (sp != null && sp.kind == 2) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                sp.writeTo(new DataOutputStream(bout));
                storage.tryWriteFile(bout.toByteArray(), "PROTO_SAVED_SEARCH_DB");

                bout = new ByteArrayOutputStream();
                Route.writeRoute(sp.routeState, new DataOutputStream(bout));
                storage.write("SAVED_SEARCH_INFO", bout.toByteArray());
            } catch (IOException ex) {
                EventLog.recordError("UI-SL save", ex);
            } catch (OutOfMemoryError error) {
                EventLog.logError("UI-SL save", error);
            }
        } else {
            storage.tryDeleteFile("PROTO_SAVED_SEARCH_DB");
            storage.tryDeleteFile("SAVED_SEARCH_INFO");
        }
    }

    /** Loads the page saved by {@link #resetSelection} and queues it for display. */
    public final void restoreSavedState() {
        Storage storage = AppConfig.getAppContext().getStorage();

        if (EmptyTile.getSettings().isEnabled()) {
            storage.write("SAVED_SEARCH_1", null);
            storage.tryDeleteFile("SAVED_SEARCH_1_DB");
        }

        // Nothing is restored unless both entries exist.
        DataInput input = Registry.openInput(storage, "PROTO_SAVED_SEARCH_DB");
        if (input != null) {
            byte[] data = storage.read("SAVED_SEARCH_INFO");
            if (data != null) {
                try {
                    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                    PageFactory sp = PageFactory.readFrom(input);
                    sp.routeState = Route.readV2(dataInput);
                    sp.setLoaded(true);

                    // An incomplete page is read but dropped. A complete one is shown later
                    // through the navigator's callbacks, not here.
                    if (sp.isComplete()) {
                        this.navigator.canvas.runLater(
                                new PacketWriter(this, sp)
                        );
                    }
                    return;
                } catch (IOException e) {
                    EventLog.recordError("UI-SL load", e);
                    return;
                }
            }
        }
    }


    // -- Navigation and panning -- //

    /** Shows a new item host; saves the shown page when the host changes. */
    public final void onStateSet(ItemHost newHost) {
        this.session.setFilters((LayerSource[])null);
        // The comparison must happen before host is replaced. Storing only on a change avoids
        // rewriting the same page.
        boolean updateResult = this.state != newHost;
        this.state = newHost;

        if (updateResult) {
            this.resetSelection();
        }

        if (newHost != null) {
            this.navigator.attach(this);
            // Without a remembered mode, single-item or untitled pages reset the level and others
            // enter it. Otherwise the page shows in the remembered mode (the one it was paged from).
            if (this.savedMode == -1) {
                if (newHost.size() == 1 || !hasAnyText(newHost)) {
                    this.resetLevel();
                } else {
                    this.enterLevel();
                }
            } else {
                this.setStateCode(this.savedMode);
            }
            this.refresh();
            this.rebuildLayout();
            // This assumes every non-null host is a PageFactory.
            this.session.setFilters(((PageFactory)newHost).getSource());
        }
    }

    /** In mode 3 with a selected item, focuses that item's row. */
    public final void onActivated() {
        if (this.state.getMode() == 3) {
            if (this.state.getCursor() != -1) {
                int cursor = this.state.getCursor();
                int offset = 0;
                // The offline button added first in flushDisplay shifts every row by one.
                if (NavigationHandler.isOfflineMode()) {
                    offset = 1;
                }
                this.root.focusItem(MapScreen.findNth((WidgetContainer)this.root, cursor + offset));
            }
        }
    }

    /** Handles the back command: returns to the list, restores a kept page or falls back to the nearest item. */
    public final void rewind() {
        logEvent("b", "");

        // selectionMade is set by openUrl. After an item was opened from mode 2, back returns to
        // the list and focuses its row.
        if (this.state.getMode() == 2 && selectionMade) {
            this.enterLevel();
            this.removeWidgetAt(this.state.getCursor());
        } else if (hasPendingPage()) {
            // reset clears the history, and pushPage re-adds the kept page. beginSession must come
            // after pushPage and announcePage, since it nulls pendingPage.
            this.reset();
            this.pushPage(this.pendingPage);
            this.announcePage((ItemHost)this.pendingPage);
            this.beginSession();
            this.navigator.setMode((byte) 3);
        } else {
            this.onDeactivated();
        }


    }

    /** Opens the item whose text matches the selected row; otherwise defers to the superclass. */
    public final void openUrl() {
        String stringt = this.getSelectedText();

        boolean found = false;
        for (int i = 0; i < this.state.size(); ++i) {
            if (stringt.equals(this.getItem(i))) {
              found = true;
              logEvent("m", String.valueOf(i));
              this.selectIndex(i);
              this.onVisibilityChanged(false);
              this.openSelected();
              // This lets the next back command in mode 2 return to the list.
              selectionMade = true;
              break;
            }
        }

        if (found) {
            return;
        }
        super.openUrl();
    }


    // -- Helpers -- //

    /** Focuses the row that shows the item at the given index. */
    private void removeWidgetAt(int index) {
        // This focuses the first row whose text equals the item's text. An index of -1 or no match
        // leaves focus unchanged.
        if (index != -1) {
            String label = this.getItem(index);
            for (int i = 0; i < this.root.childCount(); ++i) {
                Widget widget = this.root.childAt(i);
                if ((widget instanceof PaddedItem) && ((PaddedItem)widget).getText().equals(label)) {
                    this.root.focusItem(widget);
                    this.root.syncScroll();
                    return;
                }
            }
        }
    }

    /**
     * Creates a list row, adds it to the menu and returns it.
     */
    private WrappedLabel createWidget(String name, MenuList menuList, int kind, TextPainter[] fonts, ImageWrapper icon) {
        WrappedLabel widget;
        GlyphMetrics fm = PageFactory.getInstance().icons;
        // Non-touch devices get a SettingsRow; touch devices get a plain WrappedLabel.
        if (!AppConfig.isTouchDevice()) {
            widget = new SettingsRow(0, 0, MapScreen.getWidth(menuList), 4,
                    0, this.detailFont, name, fm, kind, fonts, icon);
        } else {
            widget = new WrappedLabel(0, 0, MapScreen.getWidth(menuList),
                    4, 0, this.detailFont, name, false, fm, kind, fonts, icon);
        }

        ((Widget) widget).hovered = true;
        menuList.addChild((Widget) widget);
        return widget;
    }

    /** Shows the current item's target on the map; selects it directly when {@code deactivate} is false. */
    private void onVisibilityChanged(boolean deactivate) {
        Checker item = (Checker)this.getCurrentItem();
        if (item != null) {
            Item target = item.getTarget();
            if (target != null) {
                // False selects the target directly in the catalog; true only shows it on the map.
                // Items without a target are ignored.
                if (!deactivate) {
                    this.navigator.clearSelection();
                    this.catalog.select(target);
                    return;
                }
                this.navigator.showItem(target, false);
            }
        }
    }


    // -- State capture -- //

    /** Selects the item nearest to the catalog's current item, or clears the mode if there is none. */
    public final void onDeactivated() {
        int nearest = this.findNearestIndex(this.catalog.getCurrent());
        if (nearest != -1) {
            this.resetLevel();
            this.state.setCursor(nearest);
        } else {
            // With no nearby item, only the mode is cleared and the cursor stays.
            this.state.setMode((byte)0);
        }
        this.refresh();
    }

    /** Refreshes the panel and, with an item selected, passes the current mode's action to the page. */
    public final void refresh() {
        super.refresh();
        if (this.getCurrentItem() != null) {
            byte mode = this.state.getMode();
            if (mode != 0) {
                int action;
                // Mode 1 maps to action 33, and every other non-zero mode to 34. Mode 0 or no
                // current item sends nothing.
                if (mode == 1) {
                    action = 33;
                } else {
                    action = 34;
                }

                this.dispatchAction((short)action);
            }
        }
    }


    // -- State management -- //

    /** Remembers the mode of the current page; mode 0 is remembered as 1. */
    private void rememberMode() {
        byte mode = this.pageAt(this.currentIndex).mode;
        // Mode 0 is stored as 1, so a remembered mode is never 0.
        if (mode == 0) {
            mode = 1;
        }

        this.savedMode = mode;
    }

    /**
     * Updates the panel; if pages are kept, keeps only the current one.
     */
    public final void update() {
        super.update();
        // pushPage puts the page back at its depth, so lower slots become null. Going back to them
        // makes getBottomY request the page instead of showing it.
        if (this.pageHistory.size() != 0) {
            PageFactory page = this.pageAt(this.currentIndex);
            this.pageHistory.removeAllElements();
            this.beginSession();
            this.pushPage(page);
        }
    }

    /** Returns true if a further page of results may exist. */
    private boolean hasNextPage() {
        // This needs a current page: with currentIndex -1, elementAt throws.
        PageFactory page = this.pageAt(this.currentIndex);
        // With a known total: offset 20, 10 items, total 30 gives false. Without one, a full page
        // (size at least the page size) is assumed to have more.
        if (page.hasMore && page.totalCount != -1) {
            return page.offset + page.size() < page.totalCount;
        } else if (page.size() < page.getPageSize()) {
            return false;
        }
        return true;
    }

    /**
     * Goes to the previous page; requests it when it is not kept.
     */
    public final boolean getBottomY() {
        if (this.hasPreviousPage()) {
            this.rememberMode();
            this.beginSession();

            PageFactory current = this.pageAt(this.currentIndex);
            // The index moves back even when the previous page is not kept.
            --this.currentIndex;
            PageFactory previous = this.pageAt(this.currentIndex);
            if (previous != null) {
                this.showPage(previous, true);
                // When the previous page is shown, its last item is selected unless the remembered
                // mode is 3.
                if (this.savedMode != 3) { // select the last item
                    this.selectIndex(previous.size() - 1);
                    this.onVisibilityChanged(true);
                    return true;
                }
            } else {
                // The previous page is not kept, so it is requested by item index page size × new
                // index; for example, 10 × 1 = 10.
                this.navigator.showItem(current.pageItem(current.getPageSize() * this.currentIndex), true);
            }
            return true;
        }

        return false;
    }

    /** Goes to the next page; requests it when it is not kept yet. */
    public final boolean getCenterX() {
        if (this.hasNextPage()) {
            this.rememberMode();

            this.beginSession();

            // The next page is not kept yet. currentIndex is not advanced here; it is requested by
            // item index page size × (index + 1); for example, 10 × 2 = 20 from index 1.
            if (this.currentIndex >= this.pageHistory.size() - 1) {
                // not loaded yet
                PageFactory current = this.pageAt(this.currentIndex);
                this.navigator.showItem(current.pageItem(current.getPageSize() * (this.currentIndex + 1)), true);
                return true;
            }

            PageFactory next = this.pageAt(++this.currentIndex);
            this.showPage(next, true);
            return true;
        }

        return false;
    }

    /** Returns false if any later item in the host has a target. */
    private boolean isLastOnLevel() {
        // With no cursor (-1), every item is checked. With a cursor, only items after it count.
        for (int i = this.state.getCursor() + 1; i < this.state.size(); ++i) {
            if (this.state.getItemAt(i).getTarget() != null) {
                return false;
            }
        }

        return true;
    }

    /** Returns false if any earlier item in the host has a target. */
    private boolean isFirstOnLevel() {
        // With no cursor (-1), the loop starts at -2, so this returns true.
        for (int i = this.state.getCursor() - 1; i >= 0; --i) {
            if (this.state.getItemAt(i).getTarget() != null) {
                return false;
            }
        }

        return true;
    }

    private static boolean hasAnyText(ItemHost host) {
        for (int i = 0; i < host.size(); ++i) {
            String text = ((Checker)host.getItemAt(i)).getTitle();
            if (!TextUtil.isBlank(text)) {
                return true;
            }
        }

        return false;
    }


    // -- Paging -- //

    /** Passes an action code to the shown page; false when no page is shown. */
    public final boolean dispatchAction(short level) {
        return this.state != null ? ((PageFactory)this.state).handlesAction(level) : false;
    }

    /** Returns true if there are pages further back to navigate to. */
    private boolean hasPreviousPage() {
        // A true result does not mean the previous page is kept; its slot may be null.
        if (this.currentIndex > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the right-hand command; a fixed one in mode 2 or while a kept page exists.
     */
    public MenuCommand getRightAction() {
        if (this.state.getMode() != 2 && !this.hasPendingPage()) {
            return super.getRightAction();
        }
        return ServiceTable.hostSpec;
    }

    /** Returns the left-hand command; on touch devices without colour display it depends on the active route. */
    public MenuCommand getLeftAction() {
        return AppConfig.isTouchDevice() && !AppConfig.isColorDisplay()?
                (!this.isActiveRoute() ? ServiceTable.betaSpec : ServiceTable.alphaSpec) :
                super.getLeftAction();
    }

    /** Builds the menu with a title chosen by device type and screen size. */
    public final MarkerFrame getLayer() {
        String label = !AppConfig.isTouchDevice() ?
                AppConfig.getString(123) :
                AppConfig.getString(541);
        if (AppConfig.isSmallScreen()) {
            label = AppConfig.getString(124);
        }
        return buildMenu(label);
    }

    /** Passes the event to the superclass; clears the pending page change when it is not consumed. */
    public final boolean dispatchKey(InputEvent event) {
        if (super.dispatchKey(event)) {
            return true;
        } else {
            // An unconsumed key disarms a pending page change, so the next end-of-list press has
            // to arm it again.
            this.pendingNavigation = false;
            return false;
        }
    }

    /** Shows a page holding a single entry for the given place. */
    public final void addEntry(String name, String ns, String snippet, String streetView, Item item, int navCredit, int metaCredit) {
        // Zero means the catalog's default width or height.
        if (navCredit == 0) {
            navCredit = this.catalog.getDefaultWidth();
        }

        if (metaCredit == 0) {
            metaCredit = this.catalog.getDefaultHeight();
        }

        Checker entry = new Checker(item, name, ns, snippet, streetView, (byte)1);
        PageFactory page = new PageFactory(new Checker[]{entry}, this.catalog.state.withTarget(entry.getTarget()), navCredit, metaCredit);
        this.showPage(page, true);
    }

    /** Creates the panel and registers it. */
    public SearchResultsPanel(Engine enactor, TileMapController tileFilter, AppConfig mokaxPacket, SyncSession packetFilter) {
        super(enactor, tileFilter, mokaxPacket, packetFilter);
        this.navigator = enactor;
        this.catalog = tileFilter;
        this.session = packetFilter;
        Registry.register(this);
    }

    /** Resets the panel and forgets all kept pages and the pending state. */
    public final void reset() {
        super.reset();
        this.pageHistory.removeAllElements();
        this.currentIndex = -1;
        this.savedMode = -1;
        this.pendingNavigation = false;
    }

    /** Stores a page at its depth, dropping deeper pages, and makes it the current one. */
    public final void pushPage(PageFactory page) {
        int step = page.getDepth();
        // setSize drops deeper pages or pads with nulls. For example, a history of 4 with depth 1
        // leaves 2 slots. A negative depth makes setSize throw.
        this.pageHistory.setSize(step + 1);
        this.pageHistory.setElementAt(page, step);
        this.currentIndex = step;
    }

    /** Keeps the current page for restoring on back navigation. */
    public final void getInnerX() {
        // Together with mode 3, this makes hasPendingPage true, so rewind restores this page.
        this.pendingPage = this.pageAt(this.currentIndex);
    }

    public final String getRightEdge() {
        return this.sectionLabel;
    }

    public final String getWidth() {
        return this.pageLabel;
    }

    public final String updateRoute() {
        return title;
    }

    private PageFactory pageAt(int index) {
        return (PageFactory) this.pageHistory.elementAt(index);
    }

    /** Mode 1: the map with the selected item. */
    private void resetLevel() {
        resumeState();
    }

    /** Mode 3: the list of the results. */
    private void enterLevel() {
        stop();
    }

    /** The selected place can be acted on, so the search can be changed from here. */
    private boolean canRefresh() {
        return hasPhone();
    }

    /** The focused link calls a number. */
    private boolean canOpenDetail() {
        return isPhoneLink();
    }

    /** Mode 2: the details of the selected item. */
    public final void openSelected() {
        pause();
    }

    /** Shows the page as the current item host. */
    private void announcePage(ItemHost page) {
        setStateAndReset(page);
    }

    /** Lays out the touch buttons for the new page. */
    private void rebuildLayout() {
        layoutOverlays();
    }

    /** Separates the paging buttons from the rows. */
    private void addPagingButtons() {
        getCurrentMarker();
    }

    private static void logEvent(String name, String value) {
        // The two fields are written as "v=<name>" and "s=<value>".
        EventLog.appendEvent((short)5, "v", EventLog.joinFields(new String[]{new StringBuffer("v=").append(name).toString(), new StringBuffer("s=").append(value).toString()}));
    }
}
