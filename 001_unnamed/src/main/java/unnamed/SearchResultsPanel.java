package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Controller for the results list screen that shows search output.
 */
public class SearchResultsPanel extends PlaceResultPanel {

    // Frame styling for featured results.
    private static final int[][] frameColorsA =
    {
        {
            0xfffffd, 0xfefff5, 0xfcffe8
        }, {
            0xfefff5, 0xf3f4c0, 0xd9d17c
        }, {
            0xfcffe8, 0xd7cf7b, 0xe7e3ae
        }
    };
    private static final int[] frameColorsB = new int[] {0xfbffde, 0xd1c66e, 0xfafadf};
    private static final int[][] frameColorsC =
    {
        {
            0xf9ffda, 0xf9feda
        }, {
            0xcfc46d, 0xa1924c
        }, {
            0xf8fadb, 0xf4f2c4
        }
    };
    private static final int[][] frameColorsD =
    {
        {
            0xfafee3, 0xafa45e, 0xd2c792
        }, {
            0xfdfef3, 0xe1e2ac, 0xada35d
        }, {
            0xfffffd, 0xf9faec, 0xeef3d2
        }
    };
    private static final int[] frameColorsE = new int[] {0xf4f2ca, 0x9f904b, 0xedf4c7};
    // Title shown for this screen.
    private static final String titleText = LocationReporter.getStringById(420);

    private static final String nextLabelSingle = LocationReporter.getStringById(321);

    private static final String nextLabelPlural = LocationReporter.getStringById(320);

    private static final String prevLabelFormat = LocationReporter.getStringById(373);

    // First, last and total of the results shown; its string id is not known, so no words.
    private static final String rangeFormat = "{0}-{1}/{2}";
    // Cached result pages, indexed by page number.
    private final Vector history = new Vector();
    // Index of the page currently shown.
    private int historyIndex = -1;
    // Mode to restore when a new result arrives; -1 when none is saved.
    private byte savedMode = -1;
    // When true, a paging key was pressed at the end of the list and a second press confirms the page change.
    private boolean awaitingConfirm = false;

    /** True after a link label picked an item of the list (handleExternalLink). */
    private boolean labelSelected;

    private UIHelper capturedResult;

    // Label of the next-page entry.
    private String nextLabel = null;
    // Label of the previous-page entry.
    private String prevLabel = null;

    // Clear any captured results.
    public final boolean clearPending() {
        capturedResult = null;
        return true;
    }

    private boolean isPendingSearchReady() {
        if (model.getState() == 3 && capturedResult != null) {
            return true;
        } else {
            return false;
        }
    }

    // Save the current result list for a later restore.
    public void saveState() {
        FileStore fstore = LocationReporter.getInstance().getStore();
        UIHelper result;
        if (model instanceof UIHelper) {
            result = (UIHelper)model;
        } else {
            result = null;
        }
        // Only version 2 results are persisted; for any other result nothing is written.
        if (result == null || result.version != 2) {
            fstore.exists("PROTO_SAVED_SEARCH_DB");
            fstore.exists("SAVED_SEARCH_INFO");
            return;
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            result.writeSummary(new DataOutputStream(byteStream));
            // The summary and the auth info go to two separate entries. restoreState needs both
            // and restores nothing if either is absent.
            fstore.writeFile(byteStream.toByteArray(), "PROTO_SAVED_SEARCH_DB");
            ByteArrayOutputStream infoStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(infoStream);
            AuthResult.writeResult(result.authResult, dataStream);
            fstore.store("SAVED_SEARCH_INFO", infoStream.toByteArray());
        } catch (IOException ioe) {
            EventLogger.logError("UI-SL save", ioe);
        } catch (OutOfMemoryError ome) {
            EventLogger.logFatalError("UI-SL save", ome);
        }
    }

    // Initialize from the previously saved state.
    public final void restoreState() {
        // Clear out legacy structures
        FileStore fstore = LocationReporter.getInstance().getStore();
        if (AuthManager.getReporter().isAllowed()) {
            fstore.store("SAVED_SEARCH_1", null);
            fstore.exists("SAVED_SEARCH_1_DB");
        }
        // Load serialized state
        DataInput dis = PreferenceStore.openInputFrom(fstore, "PROTO_SAVED_SEARCH_DB");
        if (dis != null) {
            byte[] data = fstore.read("SAVED_SEARCH_INFO");
            if (data != null) {
                try {
                    DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
                    UIHelper result = UIHelper.restore(dis);
                    result.authResult = AuthResult.readResult(dataStream);
                    result.setAllVisible(true);
                    if (result.hasItems()) {
                        // The restored result is handed to the task queue instead of being shown
                        // here, and only when it has items.
                        mapScreen.canvas.runLater(new ResourceTask(this, result));
                    }
                } catch (IOException ioe) {
                    EventLogger.logError("UI-SL load", ioe);
                }
            }
        }
    }

    // Handle delivery of new result list to be shown.
    public final void onModelChanged(ItemList result) {
        // Clear any path being followed.
        playerSession.setPathSet(null);
        // Update the result to be displayed.
        boolean aer = false;
        // State is written only when a different result object arrives, not on a repeat delivery
        // of the same one.
        if (model != result) {
            aer = true;
        }
        model = result;
        if (aer) {
            saveState();
        }
        // Push the new selection to the screen.
        if (result != null) {
            mapScreen.setCurrentScreen(this);
            // Update state to the model.
            if (savedMode == -1) {
                // A single result, or one where every title is empty, starts with no selection. A
                // mode saved before paging overrides this.
                if (result.getCount() == 1 || !hasNonEmptyTitles(result)) {
                    startNavigation();
                } else {
                    stopNavigation();
                }
            } else {
                // Handle stashed-out state.
                setMode(savedMode);
            }
            refreshState();
            // Rebuild layout for changed data and mode
            layoutButtons();
            // Show the markers for the result on the primary map display.
            playerSession.setPathSet(((UIHelper)result).getMarkers());
        }
    }

    // Paint the paging buttons.
    public final void drawControls(GraphicsContext g) {
        if (LocationReporter.isAllowed()) {
            // The previous button hides only when there is no earlier page, no located item before
            // the selection, and the state is not 0. The next button hides on the matching
            // conditions.
            prevButton.visible = !hasPreviousPage() && allBeforeEmpty() && model.getState() != 0 ? false : true;
            nextButton.visible = !hasNextPage() && allAfterEmpty() ? false : true;
            nextButton.render(g, 0, 0);
            prevButton.render(g, 0, 0);
            if (LocationReporter.isTestMode()) {
                thirdButton.visible = true;
                thirdButton.render(g, 0, 0);
            }
        }
    }

    // Align the scroll pane to the current selection
    public final void scrollToSelected() {
        if (model.getState() != 3 || model.getSelectedIndex() == -1) {
            return;
        }
        int index = model.getSelectedIndex();
        // When offline, rebuild adds a label ahead of the items, which shifts the child position
        // by one.
        int poff = NavigationController.isOffline() ? 1 : 0;
        Widget child = ItemListScreen.findVisibleChild(routeScroll, index + poff);
        routeScroll.selectAndReveal(child);
    }

    // Handle the back action.
    public final void handleBack() {
        logEvent("b", "");
        // In state 2 after a label pick, back commits and reveals the chosen entry. With a
        // captured page in state 3, back returns to it. Otherwise the item nearest the map center
        // is selected.
        boolean picked = labelSelected;
        labelSelected = false;
        if (model.getState() == 2 && picked) {
            stopNavigation();
            removeItemAt(model.getSelectedIndex());
        } else if (isPendingSearchReady()) {
            // Return to the captured result.
            clearState();
            // History and pending state are cleared first, so the captured page is the only cached
            // page after this.
            pushHistory(capturedResult);
            setModel(capturedResult);
            clearPending();
            mapScreen.setKeyCode((byte) 3);
        } else {
            selectDefault();
        }
    }

    // Handle a key press on the results list.
    public final boolean handleInput(KeyPress keyName) {
        // Remove any secondary internal locator.
        ((NavigationController) this).locationReporter.setSecondaryUrl("");

        // Handle backward-pop key for moving back to map screen.
        if (keyName.getChar() == '#') {
            if (model.getState() == 3) {
                logEvent("m", "#");
                String smn = getCurrentLabel();
                // The first item whose text matches the current label becomes the selection before
                // the selection mode is cleared.
                for (int i = 0; i < model.getCount(); i++) {
                    String dst = describeItem(i);
                    if (smn.equals(dst)) {
                        // Move to matching
                        setSelection(i);
                        storeTermsAccepted(false);
                        break;
                    }
                }
                startNavigation();
                // Send screen-specific information
                refreshState();
                return true;
            } else if (model.getState() == 2) {
                logEvent("l", "#");
                startNavigation();
                return true;
            } else {
                logEvent("l", "#");
                stopNavigation();
                removeItemAt(model.getSelectedIndex());
                return true;
            }
        }
        if (canRoute() && keyName.getChar() == '9') {
            mapScreen.setKeyCode(model.getState());
        }
        boolean consumed = false;
        Place delta = (Place)getCurrentTarget();
        if (model != null && delta != null) {
            if (keyName.targetCode == 8 && model.getState() == 2) {
                startNavigation();
                // Send screen-specific information
                refreshState();
                consumed = true;
            } else {
                // Only some kinds of place react to the select key.
                consumed = delta.isFixed();
                // Only fixed places and the listed kinds can take the select key. All other kinds
                // fall through to list handling.
                if (!consumed) {
                    switch (delta.kind) {
                        case 0:
                            consumed = false;
                            break;
                        case 1:
                        case 2:
                        case 6:
                        case 10:
                        case 11:
                        case 12:
                        case 14:
                        case 15:
                            consumed = true;
                            break;
                        case 13:
                            consumed = false;
                            break;
                        default:
                            consumed = false;
                            break;
                    }
                }
                // Process pick action
                if (consumed) {
                    // Only key code 7 in state 1 is handled as a pick. Any other key is
                    // un-consumed so it reaches the list handling below.
                    if (keyName.targetCode == 7 && model.getState() == 1) {
                        consumed = true;
                        updateElapsed();
                        EventLogger.recordEvent((short) 5, "0", String.valueOf(model.getSelectedIndex()));
                        refreshState();
                    } else {
                        consumed = false;
                    }
                }
            }
        }
        if (!consumed) {
            // During a phone call, key code 12 selects by the current label instead.
            if (keyName.targetCode == 12 && isPhoneCall()) {
                handleExternalLink();
                consumed = true;
            } else {
                consumed = false;
            }
            if (!consumed) {
                consumed = false;
                byte mode = (byte) model.getState();
                char keyChar = keyName.getChar();
                if (mode != 3) {
                    // Move the selection within the list, or page at its ends.
                    boolean before = allBeforeEmpty();
                    boolean after = allAfterEmpty();
                    // The first paging press at an end of the list only arms the page change and
                    // sets state 0. It counts only when no item further in that direction has a
                    // coordinate and another page exists. The page turns on the second press.
                    if (!awaitingConfirm) {
                        if (keyChar == prevKeyCode && before && hasPreviousPage() && mode != 0
                            || keyChar == nextKeyCode && after && hasNextPage() && mode != 0) {
                            // Wait for a second press before paging
                            awaitingConfirm = true;
                            model.setState((byte) 0);
                        } else if (keyChar == prevKeyCode && (!before || hasPreviousPage())
                                   || keyChar == nextKeyCode && (!after || hasNextPage())) {
                            // Just move selection
                            consumed = true;
                        }
                    } else {
                        // Clear flag if already set
                        awaitingConfirm = false;
                        // A second press in the same direction turns the page. Any other key drops
                        // the pending change and the selection.
                        if (keyChar == prevKeyCode && before) {
                            previousPage();
                        } else if (keyChar == nextKeyCode && after) {
                            nextPage();
                        } else if (keyChar != prevKeyCode && keyChar != nextKeyCode) {
                            startNavigation();
                        } else {
                            consumed = true;
                            startNavigation();
                        }
                    }
                    if (consumed) {
                        int sel = model.getSelectedIndex();
                        // Step to the next item that has a location
                        if (mode != 0 || sel == -1) {
                            // This steps over items with no coordinate. mode is reused here as the
                            // step direction, and the state read above is not needed after this
                            // point.
                            do {
                                if (keyChar == prevKeyCode) {
                                    mode = -1;
                                } else {
                                    mode = 1;
                                }
                                sel += mode;
                            } while (sel > 0 && sel < model.getCount() && model.getItem(sel).getCoordinate() == null);
                        }
                        if (sel < 0) {
                            sel = 0;
                        }
                        // The index is clamped into 0..count-1. On an empty list the upper bound
                        // is -1, so the range check fails and the key is not consumed.
                        sel = Math.min(sel, model.getCount() - 1);
                        if (sel >= 0 && sel < model.getCount()) {
                            setSelection(sel);
                            storeTermsAccepted(true);
                            consumed = true;
                        } else {
                            consumed = false;
                        }
                    } else {
                        consumed = false;
                    }
                } else {
                    // Change page if more content is available.
                    if (keyChar == prevKeyCode && hasPreviousPage()) {
                        previousPage();
                    } else if (keyChar == nextKeyCode && hasNextPage()) {
                        nextPage();
                    }
                    consumed = true;
                }
                if (!consumed) {
                    return false;
                }
            }
        }
        return true;
    }

    // What to show next to command key
    public final String getStatusText() {
        if (!LocationReporter.isAllowed()) {
            if (model.getCount() != 1 && !isRouteActive()) {
                String str = null;
                // While a page change is pending, the status line shows the paging prompt with the
                // page count instead of the key hints.
                if (awaitingConfirm) {
                    UIHelper item = (UIHelper)model;
                    int pgs = item.getRemainingCapacity();
                    if (!allBeforeEmpty()) {
                        str = pgs == 1 ? LocationReporter.getStringById(321) : LocationReporter.getStringById(320);
                    } else {
                        pgs = item.getMaxItems();
                        str = LocationReporter.getStringById(373);
                    }

                    str = TextUtil.formatOneArg(str, Integer.toString(pgs));
                    return str;
                }
                StringBuffer txt = new StringBuffer();
                if (allBeforeEmpty() && !hasPreviousPage()) {
                    txt.append(LocationReporter.getStringById(401));
                } else if (allAfterEmpty() && !hasNextPage()) {
                    txt.append(LocationReporter.getStringById(404));
                } else {
                    txt.append(LocationReporter.getStringById(414));
                    txt.append("   ");
                    txt.append(LocationReporter.getStringById(412));
                }
                if (txt.length() > 0) {
                    txt.append("\n");
                }
                txt.append(LocationReporter.getStringById(15));
                if (txt.length() > 0) {
                    return txt.toString();
                }
            }
        } else if (awaitingConfirm) {
            // Past a located item the prompt uses the remaining count; at the start it uses the
            // page size.
            UIHelper r = (UIHelper)model;
            String str;
            if (!allBeforeEmpty()) {
                int pgs = r.getRemainingCapacity();
                str = pgs == 1 ? LocationReporter.getStringById(321) : LocationReporter.getStringById(320);
                str = TextUtil.formatOneArg(str, Integer.toString(pgs));
            } else {
                str = TextUtil.formatOneArg(LocationReporter.getStringById(373), Integer.toString(r.getMaxItems()));
            }
            str = str.replace('4', '\ued0f');
            str = str.replace('6', '\ued0c');
            return str;
        }
        return null;
    }

    // Generate the chrome for the screen display.
    public final void rebuild() {
        routeWidget = uiHelper.createLayoutWithOptions(false, true, LocationReporter.isTestMode());
        routeScroll = (ScrollPane)routeWidget.getFirstElement();
        // Create the header at the top of the screen.
        FontRenderer t = ColorFactory.createTitleStyle();
        UIHelper result = (UIHelper)model;
        TextLabel titlelabel = new TextLabel(4, 0, ItemListScreen.getWidth(routeScroll), t, describeSearch(result), true);
        titlelabel.selectable = true;
        routeScroll.add(titlelabel);
        // Add some extra banner text depending on the result version
        String notice = null;
        switch (result.version) {
            case 0:
                notice = LocationReporter.getStringById(378);
                break;
            case 1:
                notice = LocationReporter.getStringById(376);
                break;
            case 4:
                notice = LocationReporter.getStringById(377);
                break;
            case 8:
                notice = LocationReporter.getStringById(375);
                break;
            default:
                break;
        }
        if (notice != null) {
            createLabel(ColorFactory.createBoldDarkStyle(true), notice, routeScroll);
        }

        // Add the category label if it exists.
        String category = result.category;
        if (!TextUtil.isEmpty(category)) {
            createLabel(boldBlackFont, TextUtil.formatOneArg(PlaceResultPanel.SECTION_TEMPLATE, category), routeScroll);
        }
        // Add the optional query-level label
        String label = result.getDisplayName();
        if (!TextUtil.isEmpty(label)) {
            label = TextUtil.stripEscapes(label);
            createLabel(boldBlackFont, label, routeScroll);
        }

        if (result.hasExtras) {
            // Display range of results
            if (result.width > result.getCount()) {
                label = rangeFormat;
                // The arguments are the 1-based first and last item shown and the total. For
                // example, pageIndex 20, 10 items and width 35 give "21", "30" and "35".
                label = TextUtil.formatMessage(label, new String[] {Integer.toString(result.pageIndex + 1), Integer.toString(result.pageIndex + model.getCount()),
                    Integer.toString(result.width)});
                createDefaultLabel(label, routeScroll);
            }
        }
        if (NavigationController.isOffline()) {
            createIconLabel(startLabel, routeScroll, 4).setColors(0xffaa0000, 0xffaa0000);
        }

        // Create the label for each result
        Widget selected = null;
        for (int index = 0; index < model.getCount(); index++) {
            Widget item = null;
            // Do not generate UI for empty items with aliases
            boolean noGen = ((Place)model.getItem(index)).isTransitKind() && TextUtil.isEmpty(((Place)model.getItem(index)).getLabel());
            if (!noGen) {
                // Create direct list item
                label = describeItem(index);
                Place p = (Place)model.getItem(index);
                // One font is added per line that describeItem emits, under the same emptiness
                // tests and in the same order. Changing either method means changing the other to
                // keep fonts and lines aligned.
                Vector v = new Vector(5);
                // Add the fonts
                if (p.isKindZero()) {
                    v.addElement(bodyFont);
                }
                v.addElement(boldBlackFont);
                if (!p.isTransitKind()) {
                    if (!p.isKindZero()) {
                        // Address+description
                        if (!TextUtil.isEmpty(p.getFirstLine())) {
                            v.addElement(bodyFont);
                        }
                        if (!TextUtil.isEmpty(p.getSecondLine())) {
                            v.addElement(bodyFont);
                        }
                    } else {
                        if (!TextUtil.isEmpty(p.getJoinedLines())) {
                            v.addElement(bodyFont);
                        }
                        if (!TextUtil.isEmpty(p.getSubtitle())) {
                            v.addElement(bodyFont);
                        }
                    }
                } else {
                    String alias = p.getShortName();
                    // Is alias worth showing?
                    if (!TextUtil.isEmpty(alias) && !p.getLabel().equals(alias)) {
                        v.addElement(bodyFont);
                    }
                    v.addElement(boldBlackFont);
                }
                if (p.hasPhoneNumber()) {
                    v.addElement(boldBlackFont);
                }
                if (p.hasWebsite()) {
                    v.addElement(bodyFont);
                }

                // Convert optional fonts to array and assign
                FontRenderer[] fonts = new FontRenderer[v.size()];
                v.copyInto(fonts);

                // Featured items leave item null, so they are never picked as the initial
                // selection.
                if (p.isKindZero()) {
                    // Featured entries are framed and never become the default selection.
                    item = null;
                    WrappedTextWidget framedItem = createItem(label, routeScroll, 1, fonts, p.icon);
                    framedItem.hasSolidEdge = true;
                    framedItem.setFrameData(frameColorsA, frameColorsB, frameColorsC, frameColorsD, frameColorsE);
                } else {
                    item = createItem(label, routeScroll, 0, fonts, null);
                }
            }
            // The first created item is the fallback; the item at the model's selected index
            // overrides it.
            if (model.getSelectedIndex() == index && item != null || selected == null && item != null) {
                selected = item;
            }
        }
        if (hasNextPage() || hasPreviousPage() || canRoute()) {
            getRouteMarker();
        }
        if (hasNextPage()) {
            int rem = ((UIHelper)model).getRemainingCapacity();
            String npl = rem != 1 ? nextLabelPlural : nextLabelSingle;
            nextLabel = TextUtil.formatOneArg(npl, Integer.toString(rem));
            createIconLabel(nextLabel, routeScroll, 4);
        }
        if (hasPreviousPage()) {
            result = (UIHelper)model;
            prevLabel = TextUtil.formatOneArg(prevLabelFormat, Integer.toString(result.getMaxItems()));
            createIconLabel(prevLabel, routeScroll, 4);
        }
        if (canRoute()) {
            createIconLabel(routeLabel, routeScroll, 4).setTriggerChar('9', true);
        }
        if (selected != null && hasNonEmptyTitles(model)) {
            routeScroll.selectAndReveal(selected);
        }
        // Align to reveal state.
        routeScroll.syncScrollPosition();
    }

    // Generate the page label at the top.
    private String describeSearch(UIHelper result) {
        String res = null;
        if (TextUtil.isEmpty(result.getDisplayName())) {
            // A label on the result wins. Otherwise a url starting with "http:" shows the external
            // label, and anything else is shown as the query text, with a range when paging.
            if (!result.label.startsWith("http:")) {
                if (!hasPreviousPage() && !hasNextPage()) {
                    res = TextUtil.formatOneArg(LocationReporter.getStringById(400), result.label);
                } else {
                    // Include page and range
                    int first = 1;
                    // Range numbering comes from the history slot, not from pageIndex. Featured
                    // items are left out of the last number. With 10 items per page on index 2,
                    // first is 21, and a page of 10 items with one featured gives last 29.
                    if (historyIndex > 0) {
                        first = 1 + result.getMaxItems() * historyIndex;
                    }
                    int last = first - 1;
                    // Count the non-featured items
                    for (int i = 0; i < model.getCount(); i++) {
                        if (!((Place)model.getItem(i)).isKindZero()) {
                            last++;
                        }
                    }
                    res = TextUtil.formatMessage(LocationReporter.getStringById(406), new String[] {String.valueOf(first), String.valueOf(last),
                        result.label});
                }
            } else {
                res = PlaceResultPanel.MORE_OPTION;
            }
        } else {
            res = result.getDisplayName();
        }
        return res;
    }

    // Show a result page and optionally center the map on it.
    public final void showResult(UIHelper result, boolean center) {
        setModel(result);
        if (result.hasItems()) {
            String mess = LocationReporter.getStringById(523);
            mess = TextUtil.formatMessage(mess, new String[] {result.label, result.getCount() + "", result.detailText});
            ((NavigationController) this).locationReporter.setSecondaryUrl(mess);
        }
        if (center) {
            mapTileManager.focusOn(result.baseWidth, result.footerHeight);
            // Move to center if there are many
            if (result.getCount() != 1 && hasNonEmptyTitles(result)) {
                // With several titled results, the map stops tracking and the item nearest the
                // result location is chosen. A single result, or one with no titles, selects item
                // 0 and centers on it.
                mapScreen.stopTracking();
                mapTileManager.moveToTarget(result.getLocation());
                // Move to nearest result
                int nearest = findNearestIndex(result.getLocation());
                // If nothing is nearest, item 0 is used only when its location has kind 3.
                if (nearest == -1 && result.getCount() > 0) {
                    Geometry loc = ((Place)result.getItem(0)).geometry;
                    if (loc != null && loc.getKind() == 3) {
                        nearest = 0;
                    }
                }
                // Skip past featured items
                if (nearest != -1 && nearest + 1 < result.getCount() && ((Place)result.getItem(nearest)).isKindZero()) {
                    nearest++;
                }
                setSelection(nearest);
            } else {
                setSelection(0);
                storeTermsAccepted(true);
            }
        }
    }

    // Build the multi-line text for the item at the given index.
    private String describeItem(int index) {
        Place item = (Place)model.getItem(index);
        StringBuffer sb = new StringBuffer();
        // Always mark the featured items
        if (item.isKindZero()) {
            sb.append(LocationReporter.getStringById(476) + "\n");
        }
        sb.append(item.getLabel());

        if (item.isTransitKind()) {
            String alias = item.getShortName();
            if (!TextUtil.isEmpty(alias) && !item.getLabel().equals(alias)) {
                LineLayout.appendLine(sb, "\n", alias);
            }
            LineLayout.appendLine(sb, "\n", PlaceResultPanel.ROUTE_OPTION);
        } else if (item.isKindZero()) {
            // Featured item labels
            LineLayout.appendLine(sb, "\n", item.getJoinedLines());
            LineLayout.appendLine(sb, "\n", item.getSubtitle());
        } else {
            LineLayout.appendLine(sb, "\n", item.getFirstLine());
            LineLayout.appendLine(sb, "\n", item.getSecondLine());
        }
        if (item.hasPhoneNumber()) {
            LineLayout.appendLine(sb, "\n", PlaceResultPanel.HOURS_LABEL);
        }
        if (item.hasWebsite()) {
            LineLayout.appendLine(sb, "\n", item.getHierarchyCode7());
        }
        return sb.toString();
    }

    // Reveal the list entry whose text matches the item at the given index.
    private void removeItemAt(int index) {
        if (index == -1) {
            return;
        }
        // Get label for index
        String sel = describeItem(index);
        // Widgets are matched by text rather than by position, because skipped and featured
        // entries break any index mapping.
        for (index = 0; index < routeScroll.getChildCount(); index++) {
            Widget child = routeScroll.getChild(index);
            if (child instanceof ListItemBase && ((ListItemBase)child).getText().equals(sel)) {
                routeScroll.selectAndReveal(child);
                routeScroll.syncScrollPosition();
                break;
            }
        }
    }

    // Populate the specified panel with the specified item text.
    private WrappedTextWidget createItem(String str, ScrollPane tp, int layout, FontRenderer[] fonts, ImageWrapper indicator) {
        Alignment cv = uiHelper.iconLayers;
        // Pick the widget type for the current mode
        Widget label;
        if (!LocationReporter.isAllowed()) {
            label = new FontSwitchText(0, 0, ItemListScreen.getWidth(tp), 4, 0, bodyFont, str, cv, layout, fonts, indicator);
        } else {
            label = new WrappedTextWidget(0, 0, ItemListScreen.getWidth(tp), 4, 0, bodyFont, str, false, cv, layout, fonts, indicator);
        }
        // Allow tapping it
        ((WrappedTextWidget) label).enabled = true;
        tp.add(label);
        return (WrappedTextWidget)label;
    }

    // Show the selected place's location on the map.
    private void storeTermsAccepted(boolean coords) {
        Place delta = (Place)getCurrentTarget();
        if (delta == null) {
            return;
        }
        Coordinate temp = delta.getCoordinate();
        // Locations without geo-data can't be looked at on the map.
        if (temp == null) {
            return;
        }
        if (!coords) {
            mapScreen.stopTracking();
            mapTileManager.moveToTarget(temp);
        } else {
            mapScreen.centerOn(temp, false);
        }
    }

    public final void selectDefault() {
        // Reset to nearest point
        int index = findNearestIndex(mapTileManager.getCenter());
        if (index != -1) {
            startNavigation();
            model.setSelectedIndex(index);
        } else {
            model.setState((byte) 0);
        }
        // Send screen-specific information
        refreshState();
    }

    // Search the local list for the first matching entry.
    public void handleExternalLink() {
        String sfn = getCurrentLabel();
        for (int i = 0; i < model.getCount(); i++) {
            String dst = describeItem(i);
            if (sfn.equals(dst)) {
                logEvent("m", String.valueOf(i));
                setSelection(i);
                storeTermsAccepted(false);
                updateElapsed();
                labelSelected = true;
                return;
            }
        }
        // Pass to super.
        super.handleExternalLink();
    }

    // Refresh the screen and report the current browsing state.
    public final void refreshState() {
        super.refreshState();
        // A command is reported only when there is a target and the state is not 0: 33 in state 1
        // and 34 otherwise.
        if (getCurrentTarget() != null && model.getState() != 0) {
            int cmd;
            if (model.getState() == 1) {
                cmd = 33;
            } else {
                cmd = 34;
            }
            handleCommand((short)cmd);
        }
    }

    /**
     * Default mode 0 is stored as 1. The value is kept in savedMode, so onModelChanged applies it
     * to the next page that arrives.
     */
    private void updateDefaultMode() {
        byte mode = (byte) historyAt(historyIndex).getMode();
        if (mode == 0) {
            mode = 1;
        }
        savedMode = mode;
    }

    // Clear all search data except the current page.
    public final void reset() {
        super.clearRoute();
        // Only the current page survives. pushHistory puts it back at its own page slot with null
        // slots before it, so going back re-runs the query.
        if (history.size() != 0) {
            // Retain the currently cached result
            UIHelper result = historyAt(historyIndex);
            history.removeAllElements();
            clearPending();
            pushHistory(result);
        }
    }

    // Evaluate whether another paged result exists.
    private boolean hasNextPage() {
        boolean ret;
        UIHelper result = historyAt(historyIndex);
        // With no paging data or an unknown total (-1), a full page is taken to mean more may
        // follow. Otherwise the end of this page is compared with the total. For example,
        // pageIndex 20 plus 10 items is 30, which is below a width of 35, so there is a next page.
        if (!result.hasExtras || result.width == -1) {
            ret = result.getCount() >= result.getMaxItems();
        } else {
            ret = (result.pageIndex + result.getCount()) < result.width;
        }
        return ret;
    }

    // Display the previous page, or re-run the query for it if it is not cached.
    public final boolean previousPage() {
        boolean ret = false;
        if (hasPreviousPage()) {
            updateDefaultMode();
            clearPending();
            UIHelper current = historyAt(historyIndex);
            UIHelper result = historyAt(--historyIndex);
            if (result != null) {
                // Cached results can be re-shown
                showResult(result, true);
                // Going back lands on the last item of the earlier page, except when the saved
                // mode is 3.
                if (savedMode != 3) {
                    setSelection(result.getCount() - 1);
                    storeTermsAccepted(true);
                }
            } else {
                // historyIndex already points at the target page, so this re-runs the query from
                // that page's first item. For example, with 10 items per page, going back to index
                // 1 starts at offset 10.
                UIHelper fresh = current.copyWithCount(current.getMaxItems() * historyIndex);
                mapScreen.startSearch(fresh, true);
            }
            ret = true;
        }
        return ret;
    }

    // Display the next page, or run the query for it if it is not cached.
    public final boolean nextPage() {
        boolean res = false;
        if (hasNextPage()) {
            updateDefaultMode();
            clearPending();
            if (historyIndex >= history.size() - 1) {
                // Go to next page
                UIHelper r = historyAt(historyIndex);
                // This runs only when the current page is the last cached slot. On index 2 with 10
                // items per page, the next query starts at offset 30.
                UIHelper np = r.copyWithCount(r.getMaxItems() * (historyIndex + 1));
                mapScreen.startSearch(np, true);
            } else {
                // Cached results can be re-shown
                showResult(historyAt(++historyIndex), true);
            }
            res = true;
        }
        return res;
    }

    // Vertical offset for the given column type.
    public final int getOffsetY(Column panel) {
        // Type 0 is not offset. Type 12 sits above the point by its marker height. Type 15 is
        // centered vertically. Other types sit on the point with one pixel of overlap. For
        // example, an item height of 20 gives -19, and type 15 gives -9.
        switch (panel.getKind()) {
            case 0:
                return 0;

            case 12:
                return -uiHelper.getMarkerHeight(panel.getKind());

            case 15:
                return -(getItemHeight(panel) / 2 - 1);

            default:
                return -(getItemHeight(panel) - 1);
        }
    }

    // Horizontal offset for the given column type.
    public final int getOffsetX(Column panel) {
        int offset = 0;
        switch (panel.getKind()) {
            case 0:
                break;

            case 12:
                // Type 12 markers are centered horizontally. Other non-zero types shift right by a
                // quarter of their width, so a width of 16 gives +4.
                offset -= uiHelper.getMarkerWidth(panel.getKind()) / 2;
                break;

            default:
                int w = getItemWidth(panel);
                offset += w / 4;
                break;
        }
        return offset;
    }

    private boolean allAfterEmpty() {
        for (int i = model.getSelectedIndex() + 1; i < model.getCount(); i++) {
            if (model.getItem(i).getCoordinate() != null) {
                return false;
            }
        }
        return true;
    }

    private boolean allBeforeEmpty() {
        for (int i = model.getSelectedIndex() - 1; i >= 0; i--) {
            if (model.getItem(i).getCoordinate() != null) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasNonEmptyTitles(ItemList result) {
        // Check whether any item in the list has a title.
        for (int i = 0; i < result.getCount(); i++) {
            Place item = (Place)result.getItem(i);
            if (!TextUtil.isEmpty(item.getLabel())) {
                return true;
            }
        }
        return false;
    }

    public final boolean handleCommand(short cmd) {
        if (model != null) {
            // Report command
            return ((UIHelper)model).reportItem(cmd);
        }
        return false;
    }

    // Reveal whether more content should be visible above the displayed page.
    private boolean hasPreviousPage() {
        // This is true on any page after the first, even when the earlier slots are null;
        // previousPage then re-queries.
        return historyIndex > 0;
    }

    // Prepare the border color.
    public Mode getEndStyle() {
        return (model.getState() != 2 && !isPendingSearchReady()) ? super.getEndStyle() : ConfigKeys.endModeDefault;
    }

    // Prepare the body color.
    public Mode getStartStyle() {
        if (LocationReporter.isAllowed() && !LocationReporter.isTestMode()) {
            return isRouteActive() ? ConfigKeys.startModeOnline : ConfigKeys.startModeOffline;
        }
        return super.getStartStyle();
    }

    // Store the result at its page position and make it the current page.
    public final void pushHistory(UIHelper result) {
        // The page count doubles as the slot index. setSize cuts off any cached pages after this
        // one and fills skipped slots with null. For example, a result with page count 2 leaves
        // size 3 and index 2, and slots 0 and 1 keep what they held or are null.
        history.setSize(result.getPageCount() + 1);
        historyIndex = result.getPageCount();
        history.setElementAt(result, result.getPageCount());
    }

    // Build the details menu: the callout of the place shown on the map.
    public final ChoiceGroup getCurrentView() {
        String label = null;
        if (LocationReporter.isAllowed()) {
            label = LocationReporter.getStringById(541);
        } else {
            label = LocationReporter.getStringById(123);
        }
        if (LocationReporter.isLegacy()) {
            label = LocationReporter.getStringById(124);
        }
        ChoiceGroup menu = buildMenu(label);
        return menu;
    }

    // Handle navigation keys.
    public final boolean handleNavKey(PointerEvent flash) {
        boolean busy = super.handleNavKey(flash);

        if (busy) {
            return true;
        } else {
            // Any other navigation cancels a pending page change.
            awaitingConfirm = false;
        }
        return false;
    }

    // Add a Place with custom data.
    public final void addResult(String name, String address, String phone, String description, Coordinate location, int width, int height) {
        // A width or height of 0 means the current map span on that axis is used.
        if (width == 0) {
            // Retain current scr dimensions
            width = mapTileManager.getSpanX();
        }
        if (height == 0) {
            // Retain current scr dimensions
            height = mapTileManager.getSpanY();
        }
        Place temp = new Place(location, name, address, phone, description, (byte) 1);
        Coordinate c = temp.getCoordinate();
        // The custom place takes the auth result that mapTileManager finds for its coordinate.
        AuthResult subj = mapTileManager.authResult.findLocation(c);
        UIHelper result = new UIHelper(new Place[] {
                                           temp
                                       }, subj, width, height);
        showResult(result, true);
    }

    public SearchResultsPanel(MapScreen mapScreen, MapTileManager mapTileManager, LocationReporter reporter, PlayerSession playerSession) {
        super(mapScreen, mapTileManager, reporter, playerSession);
        // The panel registers as a listener on PreferenceStore.
        PreferenceStore.addListener(this);
    }

    // Reset all local data.
    public final void clearState() {
        super.clearRoute();
        history.removeAllElements();
        historyIndex = -1;
        savedMode = -1;
        // A pending page change is dropped with the rest of the state, so a later key is not taken
        // as a second press.
        awaitingConfirm = false;
    }

    // Remember the current page so it can be returned to later.
    public final void captureSelection() {
        // isPendingSearchReady and handleBack later use this page, and only while the state is 3.
        capturedResult = historyAt(historyIndex);
    }

    // Return label for previous page
    public final String getPrevLabel() {
        return prevLabel;
    }

    // Return label for next page
    public final String getNextLabel() {
        return nextLabel;
    }

    // Return the title of this screen.
    public final String getTitle() {
        return titleText;
    }

    private UIHelper historyAt(int index) {
        return (UIHelper)history.elementAt(index);
    }

    private static void logEvent(String k, String v) {
        EventLogger.recordEvent((short) 5, "v",
            	                        EventLogger.joinPipeDelimited(new String[] {
        "v=" + k,
        "s=" + v
         }));
    }

    public final String getFavoriteAction() {
        return LocationReporter.getStringById(84);
    }
}
