/*
 * Shows a page of place search results as a scrollable list and, together with the map, lets keys
 * move the selection between located entries or step between result pages. Pages handed to
 * pushResult are stored in a history Vector at the index of their page count, and historyIndex
 * marks the page shown. hasPrevPage and hasNextPage read that state, while isLocal and hasKmlLayer
 * move through it, either reusing a stored page through showResult or asking the controller for a
 * new page built with copyWithOffset. buildContent turns the current model into widgets, and
 * itemText produces the multi-line label that removeItem, openUrlFromTarget and the '#' key use to
 * find an entry again. saveState and restoreState persist a result of version 2 as two stored
 * records. The paging checks call getResult(historyIndex), so a page must have been pushed before
 * they run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Displays search results with paging and navigation controls. Earlier result
 * pages are kept in a history, indexed by the page currently shown.
 */
public class SearchResultsView extends PlaceInfoItem {
  /**
   * Result pages indexed by UiHelper.getPageCount(). pushResult resizes the Vector to that index
   * plus one, so later pages are dropped and skipped earlier slots stay null, which isLocal checks
   * for.
   */
  private Vector history = new Vector();

  /**
   * Index of the page shown. It is -1 until pushResult runs, and getResult(-1) would throw inside
   * the paging checks.
   */
  private int historyIndex = -1;
  /**
   * Mode recorded by rememberPage before a page change, with 0 stored as 1. At -1, onModelChanged
   * picks map or list mode from the new model instead.
   */
  private byte savedMode = -1;
  /**
   * Set by a first prev/next key at the edge of the located entries when another page exists. The
   * following key then either changes page or falls back to map mode, and handleKey clears it when
   * the parent does not consume a key.
   */
  private boolean pageMode = false;

  /**
   * Page taken by captureCurrent. reloadView shows it again while the model is in mode 3, and
   * isExcluded clears it.
   */
  private UiHelper pendingResult;
  /** Set while a search started from this view is running. */
  private boolean searchPending;

  /**
   * Text of the next-page item as last built by buildContent; null until then.
   */
  private String removeMarker = null;
  /**
   * Text of the previous-page item as last built by buildContent; null until then.
   */
  private String resetMarker = null;
  private static final String favoriteMarker = LocationReporter.getLocaleString(420);
  /** Labels of the next-page item (one result, several results) and the previous-page item. */
  private static final String nextPageLabel = LocationReporter.getLocaleString(321);
  private static final String nextPagesLabel = LocationReporter.getLocaleString(320);
  private static final String prevPageLabel = LocationReporter.getLocaleString(373);
  // First, last and total of the results shown; its string id is not known, so no words.
  private static final String pageInfoFormat = "{0}-{1}/{2}";

  public final String getResetMarker() {
    return resetMarker;
  }

  public final String getRemoveMarker() {
    return removeMarker;
  }

  public final String getFavoriteMarker() {
    return favoriteMarker;
  }

  /**
   * Colors used for the highlighted entries of local places.
   */
  private static final int[][] highlightColors = {
      { 16777213, 16711669, 16580584 }, { 16711669, 15987904, 14274940 },
      { 16580584, 14143355, 15197102 }
  };

  /**
   * Passed with the other colour tables to setBorderData for point entries in buildContent, one
   * value for each row of highlightColors.
   */
  private static final int[] highlightAccents = {
      16515038, 13747822, 16448223
  };

  /**
   * Shadow table handed to setBorderData together with the highlight and frame tables.
   */
  private static final int[][] shadowColors = {
      { 16383962, 16383706 }, { 13616237, 10588748 }, { 16317147, 16052932 }
  };

  /**
   * Frame table handed to setBorderData; it pairs with frameAccents below.
   */
  private static final int[][] frameColors = {
      { 16449251, 11510878, 13813650 }, { 16645875, 14803628, 11379549 },
      { 16777213, 16382700, 15659986 }
  };

  private static final int[] frameAccents = {
      16052938, 10457163, 15594695,
  };

  /** Returns true if any item of the list has a non-empty name. */
  private static boolean hasNamedItems(Sizable c) {
    // Items are checked in index order and the scan stops at the first named one, so an empty list
    // gives false. Every item is cast to Place.
    for (int i = 0; i < c.getWidth(); i++) {
      Place p = (Place) c.getItem(i);
      if (!StringUtil.isNullOrEmpty(p.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Header text: the display name when it is set. Otherwise a sharedName starting with "http:"
   * gives overflowText. Otherwise, when paging is possible, locale string 406 is formatted with
   * start, end and sharedName, and without paging locale string 400 is formatted with sharedName
   * alone.
   */
  private String describeCurrent(UiHelper listtemDesc) {
    String d;
    if (StringUtil.isNullOrEmpty(listtemDesc.displayName)) {
      if (!listtemDesc.sharedName.startsWith("http:")) {
        if (hasPrevPage() || hasNextPage()) {
          int start = 1;
          // With a limit of 10 and historyIndex 2, start is 21. Index 0 or -1 leaves start at 1.
          if (historyIndex > 0) {
            start += listtemDesc.getItemLimit() * historyIndex;
          }

          // end counts only non-point items, so point entries do not widen the range. If the page
          // has 8 such items and start is 21, end is 28; with none, end is start minus 1.
          int end = start - 1;
          for (int i = 0; i < model.getWidth(); i++) {
            if (!((Place) model.getItem(i)).isPoint()) {
              ++end;
            }
          }

          String[] args = {
              String.valueOf(start), String.valueOf(end), listtemDesc.sharedName
          };
          d = StringUtil.formatMessage(LocationReporter.getLocaleString(406),
              args);
        } else {
          d = StringUtil.formatMessage(LocationReporter.getLocaleString(400),
              listtemDesc.sharedName);
        }
      } else {
        d = PlaceInfoItem.overflowText;
      }
    } else {
      d = listtemDesc.displayName;
    }
    return d;
  }

  private boolean hasPendingSearch() {
    // True only in mode 3 while a page captured by captureCurrent is still held.
    return model.getFlags() == 3 && pendingResult != null;
  }

  public boolean handleAction(KeyPress input) {
    // Cleared on every key so that the summary set by showResult goes away once the user acts.
    locationReporter.setSecondaryName("");

    if (input.getChar() == '#') {
      // In mode 3, '#' selects the entry whose label matches the target label, moves the map there
      // without animation, then enters map mode. In modes other than 2 and 3 it enters list mode
      // and scrolls to the selection. In mode 2 it enters map mode.
      if (model.getFlags() == 3) {
        logAction("m", "#");
        String pid = getTargetLabel();
        for (int i = 0; i < model.getWidth(); i++) {
          if (pid.equals(itemText(i))) {
            setSelection(i);
            setTermsAccepted(false);
            break;
          }
        }
        enterMapMode();
        updateState();
        return true;
      } else if (model.getFlags() != 2) {
        logAction("l", "#");
        enterListMode();
        removeItem(model.getCount());
        return true;
      }
      logAction("l", "#");
      enterMapMode();
      return true;
    } else if (hasPlaceDetails() && input.getChar() == '9') {
      // '9' is the hotkey of the details item added by buildContent. Here it only sets the
      // controller mode, and handling continues below.
      controller.setMode(model.getFlags());
    }

    boolean handled = false;
    Place currentItem = (Place) getCurrentItem();
    if (model != null && currentItem != null) {
      boolean canAct = false;
      // keyCode 8 in mode 2 returns to map mode whatever the type of the current item.
      if (input.keyCode == 8 && model.getFlags() == 2) {
        enterMapMode();
        updateState();
        handled = true;
      } else {
        // Pinned items can always be acted on; otherwise only the place types listed below can.
        if (!currentItem.isPinned()) {
          switch (currentItem.placeType) {
            case 0:
              canAct = false;
              break;
            case 1:
            case 2:
            case 6:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
              canAct = true;
              break;
            default:
              canAct = false;
          }
        } else {
          canAct = true;
        }

        if (canAct) {
          // keyCode 7 opens details only in mode 1. It logs event 5 with the selected index.
          if (input.keyCode == 7 && model.getFlags() == 1) {
            handled = true;
            enterDetailsMode();
            EventLogger.appendEvent((short) 5, "0",
                String.valueOf(model.getCount()));
            updateState();
          }
        }
      }
    }

    if (!handled) {
      // keyCode 12 opens the target's link when the parent reports a link action.
      if (input.keyCode == 12 && hasLinkAction()) {
        openUrlFromTarget();
        handled = true;
      }

      if (!handled) {
        boolean modified = false;
        byte flags = model.getFlags();
        char ch = input.getChar();
        // Outside mode 3, keys move between located entries. canPrev and canNext are true when no
        // located item lies before or after the selection.
        if (flags != 3) {
          boolean canPrev = hasEarlierItems();
          boolean canNext = hasLaterItems();

          if (!pageMode) {
            // A first press at an edge, where another page exists in that direction and the mode
            // is not 0, only enters pageMode and sets mode 0 instead of moving.
            if (((ch == prevKeyCode && canPrev && hasPrevPage() && flags != 0) || (ch == nextKeyCode
                && canNext && hasNextPage() && flags != 0))) {
              pageMode = true;
              model.setFlags((byte) 0);
            } else if ((ch == prevKeyCode && (!canPrev || hasPrevPage())) || (ch == nextKeyCode
                && (!canNext || hasNextPage()))) {
              modified = true;
            }
          } else {
            // The second press changes page only at the matching edge. Any other prev/next press
            // moves the selection and enters map mode; any other key just enters map mode.
            pageMode = false;
            if (canPrev && ch == prevKeyCode) {
              isLocal();
            } else if (canNext && ch == nextKeyCode) {
              hasKmlLayer();
            } else if (ch == prevKeyCode || ch == nextKeyCode) {
              modified = true;
              enterMapMode();
            } else {
              enterMapMode();
            }
          }

          if (modified) {
            int pos = model.getCount();
            // Steps from the selected index in the key's direction, skipping items without a
            // location, but not past index 0 or the last index. With selection 2 and the next key,
            // where item 3 has no location and item 4 has one, the loop visits 3 and stops at 4.
            // In mode 0 with a selection, the current index is selected again.
            if (flags != 0 || pos == -1) {
              do {
                pos += (ch == prevKeyCode ? -1 : 1);
              } while (pos > 0 && pos < model.getWidth() && model.getItem(pos).getLocation() == null);
            }

            // From no selection (-1), the prev key gives -2, which is clamped to 0.
            if (pos < 0) {
              pos = 0;
            }

            // An empty model gives -1 here, so the key is reported as not handled.
            pos = Math.min(pos, model.getWidth() - 1);
            handled = (pos >= 0 && pos < model.getWidth());
            if (handled) {
              setSelection(pos);
              setTermsAccepted(true);
            }
          }
        } else {
          // In mode 3, prev/next only change pages, and every other key is consumed as well.
          if (ch == prevKeyCode && hasPrevPage()) {
            isLocal();
          } else if (ch == nextKeyCode && hasNextPage()) {
            hasKmlLayer();
          }
          handled = true;
        }

        if (!handled) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Handles the back action.
   */
  public final void reloadView() {
    // Back in mode 2 after a search started from this view returns to the list, scrolled to the
    // selection. With a pending page, the history is reset to that page alone and the controller
    // goes to mode 3. Otherwise hideItems picks the mode from the map position.
    logAction("b", "");
    if (model.getFlags() == 2 && searchPending) {
      enterListMode();
      removeItem(model.getCount());
    } else if (hasPendingSearch()) {
      clearSelection();
      // pushResult must run before setModel so that the paging checks inside the rebuild find this
      // page at historyIndex.
      pushResult(pendingResult);
      setModel(pendingResult);
      isExcluded();

      controller.setMode((byte) 3);
    } else {
      hideItems();
    }
  }

  public final void openUrlFromTarget() {
    // Compares the target label with itemText of each entry. The first match is selected, the map
    // jumps there without animation, details open and searchPending is set so that back returns to
    // the list. With no match, the parent handles the target.
    boolean found = false;
    String pid = getTargetLabel();
    for (int i = 0; i < model.getWidth(); i++) {
      if (pid.equals(itemText(i))) {
        logAction("m", String.valueOf(i));
        setSelection(i);
        setTermsAccepted(false);
        enterDetailsMode();
        found = searchPending = true;
        break;
      }
    }
    if (!found) {
      super.openUrlFromTarget();
    }
  }

  private void removeItem(int r) {
    // r is the selected index, and -1 (no selection) does nothing. Scrolls to the first
    // LabeledItem whose label equals that entry's itemText.
    if (r != -1) {
      int size = currentScroll.getChildCount();
      String pid = itemText(r);

      for (int i = 0; i < size; i++) {
        Widget cw = currentScroll.getChild(i);
        if (cw instanceof LabeledItem) {
          LabeledItem w = (LabeledItem) cw;
          if (w.getLabel().equals(pid)) {
            currentScroll.tryScrollToChild(w);
            currentScroll.cacheBounds();
            break;
          }
        }
      }
    }
  }

  /**
   * Fills the scroll pane with the header, the result entries and the paging buttons.
   */
  public final void buildContent() {
    FramedPanel list = uiHelper.createLayoutWith(false, true, LocationReporter.requiresSignIn());
    currentText = list;
    currentScroll = (ScrollPane) list.getContent();
    // The model must be a UiHelper here. Each widget is appended in turn, so the order below is
    // the list order on screen.
    UiHelper result = (UiHelper) this.model;
    CanvasFont headerFont = StyleFactory.boldStyle();
    Widget header = new TextWidget(4, 0, FormScreen.getContainerWidth(currentScroll), headerFont,
        describeCurrent(result), true);
    header.enabled = true;
    currentScroll.appendChild(header);

    String sourceLabel;
    // Versions other than 0, 1, 4 and 8 get no source line.
    switch (result.version) {
      case 0:
        sourceLabel = LocationReporter.getLocaleString(378);
        break;
      case 1:
        sourceLabel = LocationReporter.getLocaleString(376);
        break;
      case 4:
        sourceLabel = LocationReporter.getLocaleString(377);
        break;
      case 8:
        sourceLabel = LocationReporter.getLocaleString(375);
        break;
      default:
        sourceLabel = null;
        break;
    }
    if (sourceLabel != null) {
      addLabel(StyleFactory.lightStyle(true), sourceLabel, currentScroll);
    }

    String location = result.extraLabel;
    if (!StringUtil.isNullOrEmpty(location)) {
      addLabel(darkFont, StringUtil.formatMessage(PlaceInfoItem.phoneNumberText, location), currentScroll);
    }

    String hint = result.note;
    if (!StringUtil.isNullOrEmpty(hint)) {
      addLabel(darkFont, StringUtil.stripEscapes(hint), currentScroll);
    }

    // Shown only for a limited result whose total exceeds the items shown. With offset 20, 10
    // items and a total of 45 this reads "21-30/45".
    if (result.limited && result.width > result.getWidth()) {
      addDefaultLabel(StringUtil.formatMessage(pageInfoFormat, new String[] {
          Integer.toString(result.offset + 1),
          Integer.toString(result.offset + this.model.getWidth()),
          Integer.toString(result.width)
      }), currentScroll);
    }

    if (isOffline()) {
      // onHide adds one to the selectable index when this item is present.
      addTextItem(label, currentScroll, 4).setColors(-5636096, -5636096);
    }

    MultiLineLabel focus = null;
    for (int i = 0; i < this.model.getWidth(); i++) {
      Place place = (Place) this.model.getItem(i);
      MultiLineLabel item;
      // Path-like items without a name get no widget.
      if (place.isPathLike() && StringUtil.isNullOrEmpty(place.getName())) {
        item = null;
      } else {
        String label = itemText(i);
        Place entry = (Place) this.model.getItem(i);

        // one font per line of the entry's text
        Vector fonts = new Vector(5);
        if (entry.isPoint()) {
          fonts.addElement(defaultFont);
        }
        fonts.addElement(boldFont);
        if (!entry.isPathLike()) {
          if (!entry.isPoint()) {
            if (!StringUtil.isNullOrEmpty(entry.getAddressLine1())) {
              fonts.addElement(defaultFont);
            }
            if (!StringUtil.isNullOrEmpty(entry.getAddressLine2())) {
              fonts.addElement(defaultFont);
            }
          } else {
            if (!StringUtil.isNullOrEmpty(entry.getAddressSummary())) {
              fonts.addElement(defaultFont);
            }
            if (!StringUtil.isNullOrEmpty(entry.getCategoryText())) {
              fonts.addElement(defaultFont);
            }
          }
        } else {
          String altName = entry.getBestName();
          if (!StringUtil.isNullOrEmpty(altName) && !entry.getName().equals(altName)) {
            fonts.addElement(defaultFont);
          }
          fonts.addElement(darkFont);
        }
        if (entry.hasPhone()) {
          fonts.addElement(darkFont);
        }
        if (entry.hasNote()) {
          fonts.addElement(defaultFont);
        }
        CanvasFont[] lineFonts = new CanvasFont[fonts.size()];
        fonts.copyInto(lineFonts);

        // Point entries get a framed widget with the border tables and the place image. They are
        // never used as the scroll focus because item stays null.
        if (place.isPoint()) {
          item = null;
          MultiLineLabel entryWidget = createWidget(label, currentScroll, 1, lineFonts, place.image);
          entryWidget.hasFrame = true;
          entryWidget.setBorderData(highlightColors, highlightAccents, shadowColors, frameColors,
              frameAccents);
        } else {
          item = createWidget(label, currentScroll, 0, lineFonts, null);
        }
      }

      // Focus becomes the widget of the selected index when it has one, and otherwise the first
      // widget created.
      if (this.model.getCount() == i && item != null || focus == null && item != null) {
        focus = item;
      }
    }

    // A marker is added before the paging and details items, and only when at least one of them
    // follows.
    if (hasNextPage() || hasPrevPage() || hasPlaceDetails()) {
      createMarker(currentScroll);
    }

    if (hasNextPage()) {
      int remain = ((UiHelper) this.model).getRemainingCapacity();
      String label;
      // A remaining count of 1 takes the singular label. The count is formatted into the label and
      // the text is kept in removeMarker.
      if (remain != 1) {
        label = this.nextPagesLabel;
      } else {
        label = nextPageLabel;
      }
      removeMarker = StringUtil.formatMessage(label, Integer.toString(remain));
      addTextItem(removeMarker, currentScroll, 4);
    }

    if (hasPrevPage()) {
      UiHelper current = (UiHelper) this.model;
      // The previous-page label carries the item limit, which is the size of one full page.
      resetMarker = StringUtil.formatMessage(prevPageLabel, Integer.toString(current.getItemLimit()));
      addTextItem(resetMarker, currentScroll, 4);
    }

    if (hasPlaceDetails()) {
      // Its hotkey '9' matches the '9' check in handleAction.
      addTextItem(reportText, currentScroll, 4).setHotkey('9', true);
    }

    // Scrolling happens only when some entry has a name; cacheBounds runs in every case after the
    // content is built.
    if (focus != null && hasNamedItems(this.model)) {
      currentScroll.tryScrollToChild(focus);
    }
    currentScroll.cacheBounds();
  }

  /** The list (mode 3) is built when no built one is kept. */
  public final void clearNetworkState() {
    buildContent();
  }

  public final void onModelChanged(Sizable listModel) {
    // Subtitle results are cleared first, so a null model leaves none.
    listener.setResults(null);
    // State is saved only when a different model object arrives, not when the same one is set
    // again.
    boolean dirty = model != listModel;
    model = listModel;

    if (dirty) {
      saveState();
    }

    if (model != null) {
      controller.attach(this);
      if (savedMode == -1) {
        // Without a saved mode, a single item or a list without names opens in map mode and any
        // other list opens in list mode.
        if (listModel.getWidth() == 1 || !hasNamedItems(listModel)) {
          enterMapMode();
        } else {
          enterListMode();
        }
      } else {
        setMode(savedMode);
      }
      updateState();
      layoutButtons();
      listener.setResults(((UiHelper) model).getSubtitleItems());
    }
  }

  private MultiLineLabel createWidget(String label, ScrollPane s, int selFlag, CanvasFont[] fonts,
      GameImage img) {
    MultiLineLabel item;
    GlyphFont glyphs = uiHelper.glyphFont;
    // Without soft keys the entry is a SelectableItemWidget; otherwise it is a plain
    // MultiLineLabel. Either way it is enabled and appended to s.
    if (!LocationReporter.hasSoftKeys()) {
      item = new SelectableItemWidget(0, 0, FormScreen.getContainerWidth(s), 4, 0,
          defaultFont, label, glyphs, selFlag, fonts, img);
    } else {
      item = new MultiLineLabel(0, 0, FormScreen.getContainerWidth(s), 4, 0, defaultFont,
          label, false, glyphs, selFlag, fonts, img);
    }
    item.enabled = true;
    s.appendChild(item);
    return item;
  }

  private String itemText(int index) {
    // Builds the newline-separated label of an entry. The same text serves as the key for matching
    // widget labels and target labels, so its lines must stay in step with buildContent's font
    // list.
    Place place = (Place) model.getItem(index);
    StringBuffer buff = new StringBuffer();

    // A point entry gets locale string 476 as its first line, followed by name, address summary
    // and category.
    if (place.isPoint()) {
      buff.append(LocationReporter.getLocaleString(476) + "\n");
    }

    buff.append(place.getName());
    if (place.isPathLike()) {
      final String altName = place.getBestName();
      if (!StringUtil.isNullOrEmpty(altName) && !place.getName().equals(altName)) {
        CharsetUtil.appendField(buff, "\n", altName);
      }
      CharsetUtil.appendField(buff, "\n", PlaceInfoItem.starText);
    } else if (place.isPoint()) {
      CharsetUtil.appendField(buff, "\n", place.getAddressSummary());
      CharsetUtil.appendField(buff, "\n", place.getCategoryText());
    } else {
      CharsetUtil.appendField(buff, "\n", place.getAddressLine1());
      CharsetUtil.appendField(buff, "\n", place.getAddressLine2());
    }

    if (place.hasPhone()) {
      CharsetUtil.appendField(buff, "\n", PlaceInfoItem.trafficText);
    }

    if (place.hasNote()) {
      CharsetUtil.appendField(buff, "\n", place.getRouteType());
    }

    return buff.toString();
  }

  public final void showResult(UiHelper result, boolean updateMap) {
    setModel(result);

    // A summary built from sharedName, item count and extraLabel is shown only when the result has
    // items.
    if (result.hasItems()) {
      String msg = StringUtil.formatMessage(LocationReporter.getLocaleString(523),
          new String[] {
              result.sharedName, result.getWidth() + "", result.extraLabel
          });
      locationReporter.setSecondaryName(msg);
    }

    if (updateMap) {
      appState.setOrigin(result.originX, result.barHeight);

      // A single item, or a list without names, selects item 0 and animates the map to it.
      if (result.getWidth() == 1 || !hasNamedItems(result)) {
        setSelection(0);
        setTermsAccepted(true);
      } else {
        controller.showScreen();
        appState.moveTo(result.getLocationOrDefault());

        // Otherwise the item at the result's location is selected. If none is found and the first
        // item has geometry of type 3, item 0 is used instead.
        int targ = findItemAt(result.getLocationOrDefault());
        if (targ == -1 && result.getWidth() > 0) {
          Place pDef = (Place) result.getItem(0);

          if (pDef.geometry != null && pDef.geometry.getType() == 3) {
            targ = 0;
          }
        }

        // When the target is a point entry, the next index is selected, so target 0 becomes 1.
        if (targ != -1 && ((Place) result.getItem(targ)).isPoint()) {
          ++targ;
        }

        setSelection(targ);
      }
    }
  }

  public final void restoreState() {
    FileStore fp = LocationReporter.getInstance().getStorage();
    UiHelper loadModel;

    // On soft-key devices the SAVED_SEARCH_1 records are handled before the saved search is
    // loaded.
    if (FixedVector.getDeviceStore().hasSoftKeys()) {
      fp.writeFile("SAVED_SEARCH_1", null);
      fp.exists("SAVED_SEARCH_1_DB");
    }

    // Both PROTO_SAVED_SEARCH_DB and SAVED_SEARCH_INFO must be present. If either is missing
    // nothing is loaded.
    DataInput dataIn = PersistentStore.openInputFrom(fp, "PROTO_SAVED_SEARCH_DB");
    if (dataIn != null) {
      byte[] idat = fp.readFile("SAVED_SEARCH_INFO");
      if (idat != null) {
        try {
          DataInputStream hdr = new DataInputStream(new ByteArrayInputStream(idat));

          // The model is read before the codec header, mirroring the two writes in saveState. An
          // IOException is logged and nothing is submitted.
          loadModel = UiHelper.read(dataIn);
          loadModel.codec = Codec.read(hdr);
          loadModel.setAllItemsFlag(true);

          if (loadModel.hasItems()) {
            // Loading continues as a LoadTask on the controller's scheduler, and only for a result
            // with items.
            controller.scheduler.submit(new LoadTask(this, loadModel));
          }
        } catch (IOException e) {
          EventLogger.logError("UI-SL load", e);
        }
      }
    }
  }

  public void saveState() {
    FileStore fp = LocationReporter.getInstance().getStorage();

    UiHelper saveModel = null;
    if (model instanceof UiHelper) {
      saveModel = (UiHelper) model;
    }

    // Only a UiHelper of version 2 is written: the compact model as a chunk, then the codec as a
    // separate record. An OutOfMemoryError is logged as fatal instead of propagating.
    if (saveModel != null && saveModel.version == 2) {
      try {
        ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bufferOut);

        saveModel.writeCompact(out);
        fp.writeChunk(bufferOut.toByteArray(), "PROTO_SAVED_SEARCH_DB");

        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream hdrOut = new DataOutputStream(hdr);
        Codec.writeTo(saveModel.codec, hdrOut);
        fp.writeFile("SAVED_SEARCH_INFO", hdr.toByteArray());
      } catch (IOException e) {
        EventLogger.logError("UI-SL save", e);
      } catch (OutOfMemoryError e) {
        EventLogger.logFatal("UI-SL save", e);
      }
    } else {
      fp.exists("PROTO_SAVED_SEARCH_DB");
      fp.exists("SAVED_SEARCH_INFO");
    }
  }

  public Tag getStatusB() {
    // Mode 2, or a pending page to return to, shows the default tag.
    if (model.getFlags() == 2 || hasPendingSearch()) {
      return StyleTable.defaultTag;
    }
    return super.getStatusB();
  }

  public Tag getStatusA() {
    // Without soft keys, or when sign-in is required, the parent decides. Otherwise the tag shows
    // whether routing is running.
    if (!LocationReporter.hasSoftKeys() || LocationReporter.requiresSignIn()) {
      return super.getStatusA();
    }

    return (!isRouting() ? StyleTable.readyTag : StyleTable.busyTag);
  }

  public final FramedPanel createRouteLayer() {
    String title;
    if (LocationReporter.hasSoftKeys()) {
      title = LocationReporter.getLocaleString(541);
    } else {
      title = LocationReporter.getLocaleString(123);
    }

    // The simulator title overrides both device choices.
    if (LocationReporter.isSimulator()) {
      title = LocationReporter.getLocaleString(124);
    }

    return buildMenu(title);
  }

  public final String getSubtitle() {
    if (!LocationReporter.hasSoftKeys()) {
      // Without soft keys there is no subtitle for a single item or while routing.
      if (this.model.getWidth() == 1 || isRouting()) {
        return null;
      }

      String txt;
      if (pageMode) {
        UiHelper listItem = (UiHelper) this.model;
        int remain = listItem.getRemainingCapacity();

        // In pageMode, a located item before the selection gives the next-page text with the
        // remaining count. At the top edge the text is the previous-page label with the item
        // limit.
        if (!hasEarlierItems()) {
          if (remain == 1) {
            txt = LocationReporter.getLocaleString(321);
          } else {
            txt = LocationReporter.getLocaleString(320);
          }
        } else {
          txt = LocationReporter.getLocaleString(373);
          remain = listItem.getItemLimit();
        }
        txt = StringUtil.formatMessage(txt, Integer.toString(remain));

        return txt;
      }

      StringBuffer buff = new StringBuffer();
      // Otherwise the hint depends on the edge: earlier located items are lacking and no previous
      // page exists, or later ones are lacking and no next page exists, or neither, in which case
      // two hints are joined by three spaces.
      if (hasEarlierItems() && !hasPrevPage()) {
        buff.append(LocationReporter.getLocaleString(401));
      } else if (hasLaterItems() && !hasNextPage()) {
        buff.append(LocationReporter.getLocaleString(404));
      } else {
        buff.append(LocationReporter.getLocaleString(414));
        buff.append("   ");
        buff.append(LocationReporter.getLocaleString(412));
      }

      if (buff.length() > 0) {
        buff.append("\n");
      }

      buff.append(LocationReporter.getLocaleString(15));

      if (buff.length() > 0) {
        txt = buff.toString();
        return txt;
      }
    } else if (pageMode) {
      UiHelper listItem = (UiHelper) this.model;
      String txt;

      if (!hasEarlierItems()) {
        int remain = listItem.getRemainingCapacity();
        if (remain == 1) {
          txt = LocationReporter.getLocaleString(321);
        } else {
          txt = LocationReporter.getLocaleString(320);
        }

        txt = StringUtil.formatMessage(txt, Integer.toString(remain));
      } else {
        txt = StringUtil.formatMessage(LocationReporter.getLocaleString(373),
            Integer.toString(listItem.getItemLimit()));
      }

      // Every '4' and '6' in the text, including digits of the inserted count, is replaced with
      // the characters U+ED0F and U+ED0C.
      txt = txt.replace('4', '\ued0f').replace('6', '\ued0c');
      return txt;
    }
    return null;
  }

  public final void updateState() {
    super.updateState();
    if (getCurrentItem() != null) {
      byte flags = model.getFlags();
      // When an item is current, mode 1 reports event 33 and every mode other than 0 and 1 reports
      // event 34.
      if (flags != 0) {
        short c;
        if (flags == 1) {
          c = 33;
        } else {
          c = 34;
        }
        sendEvent(c);
      }
    }
  }

  public final void onHide() {
    // In mode 3 with a selection, scrolls to the selected entry's selectable widget, skipping the
    // offline item when it is shown.
    if (model.getFlags() == 3 && model.getCount() != -1) {
      final int selected = model.getCount();
      int offY = 0;
      if (isOffline()) {
        offY = 1;
      }
      Widget w = FormScreen.findNthSelectable(currentScroll, selected + offY);
      currentScroll.tryScrollToChild(w);
    }
  }

  public final void drawButtons(GraphicsCanvas g) {
    if (LocationReporter.hasSoftKeys()) {
      // Each soft-key button shows only when it can page or when no located item lies on its side.
      // The left one also shows in mode 0.
      this.leftButton.visible = (hasPrevPage() || !hasEarlierItems() || model.getFlags() == 0);
      this.rightButton.visible = (hasNextPage() || !hasLaterItems());
      this.rightButton.paintAt(g, 0, 0);
      this.leftButton.paintAt(g, 0, 0);

      if (LocationReporter.requiresSignIn()) {
        centerButton.visible = true;
        centerButton.paintAt(g, 0, 0);
      }
    }
  }

  public final int getOffsetY(Locatable marker) {
    int yoff = 0;
    // Case 0 adds no offset, case 12 lifts by the marker height, case 15 by half the marker's
    // height, and any other flag by its full height, each of the last two plus 1.
    switch (marker.getFlags()) {
      case 0:
        yoff = 0;
        break;
      case 12:
        yoff = -uiHelper.getMarkerHeight(marker.getFlags());
        break;
      case 15:
        yoff = 1 - getHeightOf(marker) / 2;
        break;

      default:
        yoff = 1 - getHeightOf(marker);
        break;
    }
    return yoff;
  }

  public final int getOffsetX(Locatable marker) {
    int xoff = 0;
    // Case 12 centres the marker horizontally. Any other flag except 0 shifts right by a quarter
    // of its width.
    switch (marker.getFlags()) {
      case 0:
        xoff = 0;
        break;
      case 12:
        xoff = -uiHelper.getMarkerWidth(marker.getFlags()) / 2;
        break;
      default:
        xoff = getWidthOf(marker) / 4;
        break;

    }
    return xoff;
  }

  public final void addSearch(String title, String subtitle, String subsub, String note,
      Coordinate location, int width, int height) {
    // Zero width or height falls back to the app's defaults.
    if (width == 0) {
      width = appState.getDefaultWidth();
    }

    if (height == 0) {
      height = appState.getDefaultHeight();
    }

    // The single place of type 1 is wrapped in a one-item result named by the codec's description
    // of its location. showResult then selects item 0, because the width is 1.
    Place pCur = new Place(location, title, subtitle, subsub, note, (byte) 1);
    UiHelper listItem = new UiHelper(new Place[] {
        pCur
    }, appState.codec.describeLocation(pCur.getLocation()), width, height);
    showResult(listItem, true);
  }

  public final boolean sendEvent(short what) {
    if (model != null) {
      // Reports through the current result and returns false when there is no model.
      return ((UiHelper) model).submitReport(what);
    }
    return false;
  }

  public final void clearSelection() {
    super.clearSelection();
    // Clearing the selection also drops the page history, the saved mode and pageMode.
    history.removeAllElements();
    historyIndex = -1;
    savedMode = -1;
    pageMode = false;
  }

  public final void pushResult(UiHelper newResult) {
    // A page count of 2 gives size 3 and historyIndex 2. Slots 0 and 1 stay null if they were
    // empty, and any later pages are cut off.
    int i = newResult.getPageCount();

    history.setSize(i + 1);
    history.setElementAt(newResult, i);
    historyIndex = i;
  }

  public final void captureCurrent() {
    // Called with no page pushed, historyIndex is -1 and elementAt throws.
    pendingResult = getResult(historyIndex);
  }

  private UiHelper getResult(int index) {
    return (UiHelper) history.elementAt(index);
  }

  private boolean hasNextPage() {
    boolean hasNext = false;
    UiHelper cur = getResult(historyIndex);
    // A limited result with a known total (width not -1) compares its end with that total: offset
    // 20 with 10 items and a total of 45 gives 30 < 45, so true. Otherwise a full page (count at
    // least the item limit) is taken to mean more may follow.
    boolean paged = (cur.limited && cur.width != -1);

    if (paged) {
      hasNext = ((cur.offset + cur.getWidth()) < cur.width);
    } else {
      hasNext = (cur.getWidth() >= cur.getItemLimit());
    }

    return hasNext;
  }

  private boolean hasPrevPage() {
    // True for any page after the first; the next page cannot be told from the index alone.
    return historyIndex > 0;
  }

  private void rememberPage() {
    UiHelper cur = getResult(historyIndex);

    byte mode = cur.flags;
    // Mode 0 is stored as 1 so that the restored view does not come back in mode 0.
    if (mode == 0) {
      mode = 1;
    }

    savedMode = mode;
  }

  /**
   * Keeps only the current result page in the history.
   */
  public final void collapseHistory() {
    // The current page is pushed again at its own page count, so historyIndex keeps its value
    // while other pages and the pending page are dropped.
    super.collapseHistory();
    if (history.size() != 0) {
      UiHelper current = getResult(historyIndex);
      history.removeAllElements();
      isExcluded();
      pushResult(current);
    }
  }

  public final boolean isLocal() {
    // Goes to the previous page. A stored page is shown again, and unless the saved mode is 3 its
    // last item is selected.
    boolean changed = false;
    if (hasPrevPage()) {
      rememberPage();
      isExcluded();

      UiHelper cur = getResult(historyIndex);
      UiHelper result = getResult(--historyIndex);
      if (result != null) {
        showResult(result, true);
        changed = true;

        if (savedMode != 3) {
          setSelection(result.getWidth() - 1);
          setTermsAccepted(true);
        }
      } else {
        // A missing slot is requested from the controller. With a limit of 10, moving from index 3
        // to 2 gives offset 20.
        final int offset = cur.getItemLimit() * historyIndex;
        result = cur.copyWithOffset(offset);
        controller.showResult(result, true);
      }

      changed = true;
    }
    return changed;
  }

  public final boolean hasKmlLayer() {
    // Goes to the next page. At the last stored page the following one is requested: index 0 with
    // a limit of 10 gives offset 10. Otherwise the stored page after it is shown.
    boolean changed = false;
    if (hasNextPage()) {
      rememberPage();
      isExcluded();

      if (historyIndex >= history.size() - 1) {
        UiHelper cur = getResult(historyIndex);

        final int offset = cur.getItemLimit() * (historyIndex + 1);
        UiHelper result = cur.copyWithOffset(offset);
        controller.showResult(result, true);
        changed = true;
      } else {
        UiHelper result = getResult(++historyIndex);
        showResult(result, true);
        changed = true;
      }
    }
    return changed;
  }

  private void setTermsAccepted(boolean animate) {
    // With animate false the screen is shown and the map jumps to the item. With true the
    // controller animates to it. An item without a location does nothing.
    Place place = (Place) getCurrentItem();
    if (place != null) {
      Coordinate loc = place.getLocation();
      if (loc != null) {
        if (!animate) {
          controller.showScreen();
          appState.moveTo(loc);
        } else {
          controller.showTarget(loc, false);
        }
      }
    }
  }

  public final void hideItems() {
    // When an item sits at the current map location, map mode is entered with that index;
    // otherwise the mode is set to 0.
    int index = findItemAt(appState.getCurrentLocation());
    if (index != -1) {
      enterMapMode();
      model.setSpacing(index);
    } else {
      model.setFlags((byte) 0);
    }

    updateState();
  }

  private boolean hasEarlierItems() {
    // True when no item before the selection has a location, which includes no selection and index
    // 0.
    for (int i = model.getCount() - 1; i >= 0; i--) {
      if (model.getItem(i).getLocation() != null) {
        return false;
      }
    }

    return true;
  }

  private boolean hasLaterItems() {
    // True when no item after the selection has a location. With no selection (-1) the scan starts
    // at 0 and covers the whole list.
    for (int i = model.getCount() + 1; i < model.getWidth(); i++) {
      if (model.getItem(i).getLocation() != null) {
        return false;
      }
    }

    return true;
  }

  /**
   * Constructs a new result view and registers it with the persistent store.
   */
  public SearchResultsView(Controller controller, AppState appState, LocationReporter reporter,
      Listener listener) {
    super(controller, appState, reporter, listener);
    PersistentStore.addCacheListener(this);
  }

  /**
   * Clears the pending search result.
   */
  public final boolean isExcluded() {
    // Callers here ignore the returned value.
    pendingResult = null;
    return true;
  }

  public final boolean handleKey(InputEvent event) {
    // pageMode is cleared only for keys the parent does not consume.
    if (super.handleKey(event)) {
      return true;
    }

    pageMode = false;
    return false;
  }

  private static void logAction(String cmd, String place) {
    // Logs event 5 with tag "v" and the fields "v=" plus the command and "s=" plus the place.
    EventLogger.appendEvent((short) 5, "v", EventLogger.joinFields(new String[] {
        "v=" + cmd, "s=" + place
    }));
  }
}
