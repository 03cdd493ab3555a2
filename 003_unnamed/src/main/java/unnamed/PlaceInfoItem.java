/*
 * Builds and drives a place-detail page as a tabbed panel. queueTimer rebuilds the tabs: a summary
 * tab, an optional details tab and an optional reviews tab. It calls buildLabels to append the
 * action items and record each one in a field. getUrl then turns the selected widget into an
 * action string by comparing it by identity with those fields and with separatorItems, so it only
 * gives results for the page that was built last. openUrlFromTarget handles the start item itself,
 * and onData feeds images and links back into embedded HTML panes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses provide getFavoriteMarker, and may override the no-op hooks below to change which
 * items appear and which checks getUrl makes.
 */
public abstract class PlaceInfoItem extends MapScreen implements DataListener {

	/**
	 * These shared labels are resolved once, when the class loads, from the locale table by index,
	 * and are reused for every page.
	 */
	public static final String callCountLabel = LocationReporter
			.getLocaleString(282);
	public static final String kmlText = LocationReporter.getLocaleString(284);
	public static final String ratingText = LocationReporter
			.getLocaleString(283);
	public static final String unratedText = LocationReporter
			.getLocaleString(285);
	public static final String starText = LocationReporter.getLocaleString(286);
	public static final String overflowText = LocationReporter
			.getLocaleString(287);
	public static final String phoneNumberText = LocationReporter
			.getLocaleString(281);
	public static final String distanceText = LocationReporter
			.getLocaleString(277);
	public static final String trafficText = LocationReporter
			.getLocaleString(559);
	private static final String directionsText = LocationReporter
			.getLocaleString(253);
	private static final String nearbyText = LocationReporter
			.getLocaleString(431);
	private static final String streetViewText = LocationReporter
			.getLocaleString(503);
	private static final String shareText = LocationReporter
			.getLocaleString(451);
	/**
	 * Format string that takes the phone number as its one argument, used for the call item's
	 * text.
	 */
	private static final String telLabelFormat = LocationReporter
			.getLocaleString(22);
	public final String label;
	public final String directionsLabel;
	public final String directionsFromLabel;
	public final String searchLabel;
	public final String modifySearchText;
	public final String smsText;
	public final String reportText;
	private final String separatorText;
	/**
	 * Holds the singleton, which is not the constructor's reporter argument; that argument goes
	 * only to super.
	 */
	LocationReporter locationReporter;
	/**
	 * The page's items that act, as last built: without the locale table their labels are alike
	 * (empty), so getUrl and openUrlFromTarget tell them apart by widget.
	 */
	private MultiLineLabel startItem, callItem, smsItem, directionsItem, streetViewItem, favoriteItem,
			nearbyItem, modifySearchItem, shareItem, kmlItem;
	/** The separator item of each tab ("next tab"). */
	private final Vector separatorItems = new Vector();

	/**
	 * Each paired label picks one of two locale strings by soft-key support: with soft keys
	 * directionsLabel, directionsFromLabel, searchLabel and modifySearchText are 546, 545, 547 and
	 * 544; without them they are 403, 402, 405 and 307.
	 */
	public PlaceInfoItem(final Controller controller, final AppState appState,
			final LocationReporter reporter, final Listener listener) {
		super(controller, appState, reporter, listener);
		locationReporter = LocationReporter.getInstance();
		separatorText = LocationReporter.getLocaleString(512);
		label = LocationReporter.getLocaleString(428);
		directionsLabel = LocationReporter.hasSoftKeys() ? LocationReporter
				.getLocaleString(546) : LocationReporter
				.getLocaleString(403);
		directionsFromLabel = !LocationReporter.hasSoftKeys() ? LocationReporter
				.getLocaleString(402)
				: LocationReporter.getLocaleString(545);
		searchLabel = !LocationReporter.hasSoftKeys() ? LocationReporter
				.getLocaleString(405) : LocationReporter.getLocaleString(547);
		modifySearchText = LocationReporter.hasSoftKeys() ? LocationReporter
				.getLocaleString(544) : LocationReporter.getLocaleString(307);
		smsText = LocationReporter.getLocaleString(465);
		reportText = LocationReporter.getLocaleString(399);
	}

	public void clearNetworkState() {
	}

	/**
	 * Map layout reads a place's size from its zoom range; any Locatable that is not a Place fails
	 * the cast.
	 */
	public final int getWidthOf(final Locatable c) {
		return ((Place) c).getMinZoom();
	}

	public final int getHeightOf(final Locatable c) {
		return ((Place) c).getMaxZoom();
	}

	public final Place getPlace() {
		return (Place) getCurrentItem();
	}

	public boolean isRouteReversed() {
		return false;
	}

	public boolean isLocal() {
		return false;
	}

	public boolean isExcluded() {
		return false;
	}

	/**
	 * Text of the favorite item that buildLabels adds for regions of type 1 or 4.
	 */
	public abstract String getFavoriteMarker();

	public boolean hasKmlLayer() {
		return false;
	}

	/**
	 * Hook called by buildLabels right after the phone and SMS items, so extra items land at that
	 * point in the list; buildLabels ignores the return value.
	 */
	public Widget addExtraItems(final Place c,
			final ScrollPane containerwidget, final int i) {
		return null;
	}

	/**
	 * While this and getResetMarker return null or empty, getUrl skips their label-text checks.
	 */
	public String getRemoveMarker() {
		return null;
	}

	public String getResetMarker() {
		return null;
	}

	/**
	 * When the target is this item's own (start) item, the mode is switched here instead of opening
	 * a URL.
	 */
	public void openUrlFromTarget() {
		// startItem is set only when the page was built offline with geometry, so in every other
		// case the inherited URL handling runs.
		if (startItem == null || currentText == null
				|| currentText.getContent().asTopLevel() != startItem) {
			super.openUrlFromTarget();
		} else {
			enterMapMode();
			updateState();
		}
	}

	/**
	 * Null or empty values add nothing, so shared text carries only the fields that exist, one per
	 * line.
	 */
	private static void appendLine(final String s,
			final StringBuffer stringbuffer) {
		if (!StringUtil.isNullOrEmpty(s)) {
			stringbuffer.append("\n");
			stringbuffer.append(s);
		}
	}

	/**
	 * True only when the model flags equal 2 and the selected widget is the call item with a
	 * non-empty number, since only that path of getUrl returns a "tel:" string.
	 */
	public final boolean isCallable() {
		if (model.getFlags() == 2) {
			final String s = getUrl();
			if (s != null && s.startsWith("tel:")) {
				return true;
			}
		}
		return false;
	}

	public final boolean hasPlaceDetails() {
		final Place c = (Place) getCurrentItem();
		// A place that is pending, of type 6 or flagged has no details page, so the modify-search
		// item is withheld for it.
		if (c == null || c.pending || c.placeType == 6 || c.isFlagged()) {
			return false;
		}
		return true;
	}

	public static String[] splitUrl(final String s) {
		final String[] parts = new String[3];
		int i = s.indexOf("http://");
		if (i == -1) {
			i = s.indexOf("https://");
		}
		if (i != -1) {
			final String s1 = s.substring(i);
			int j;
			if (s1.indexOf(' ') != -1) {
				j = s1.indexOf(' ');
			} else {
				j = s1.length();
			}
			parts[0] = s1.substring(0, j);
			parts[1] = parts[0].substring(parts[0].indexOf("://") + 3);
			if (parts[1].indexOf('/') != -1) {
				parts[1] = parts[1].substring(0, parts[1].indexOf('/'));
			}
			if (j != s1.length()) {
				parts[2] = s1.substring(j + 1);
			}
		}
		return parts;
	}

	/**
	 * j is the request kind: 1 stores s as the controller's pending link, 2 resolves an image
	 * named s, and any other value is ignored.
	 */
	public final void onData(final HtmlPane htmlview, final int i,
			final String s, final int j, final byte payload[]) {
		switch (j) {
		default:
			break;

		case 1:
			controller.pendingLink = s;
			break;

		case 2:
			final DateInputScreen entries[] = ((Place) getCurrentItem())
					.getSubEntries();
			int k = 0;
			while (k < entries.length) {
				// The first entry whose title matches decides the outcome: usable bytes are
				// decoded and handed to the pane; an empty entry breaks out of the loop to the
				// network request, just as a missing one does.
				if (entries[k].title.equals(s)) {
					final byte imageData[] = entries[k].bytes;
					if (imageData != null && imageData.length > 0) {
						htmlview.putData(
								s,
								locationReporter.getDeviceStore()
										.decodeImage(imageData, 0, imageData.length));
						return;
					}
					break;
				}
				k++;
			}
			// image not bundled with the place, request it
			final LocationReporter request = new LocationReporter(htmlview, s, j);
			AppState.getCurrent().requestData(request);
			break;
		}
	}

	/**
	 * iconType is 1 for a linked place, but becomes -1 when the name is empty, even if the place
	 * is linked. The caller's text s is always the last line, below the name and the flag lines.
	 */
	public final FramedPanel buildMenu(final String s) {
		int iconType = 0;
		final int i = model.getCount();
		final Place c = (Place) model.getItem(i);
		final FixedVector linetextbox = new FixedVector(5);
		final String s1 = c.getName();
		if (c.hasLink()) {
			iconType = 1;
			linetextbox.addLine(
					LocationReporter.getLocaleString(476), defaultFont);
		}
		if (!StringUtil.isNullOrEmpty(s1)) {
			linetextbox.addLine(s1, darkFont);
		} else {
			iconType = -1;
		}
		if (c.hasSecondary()) {
			linetextbox.addLine(starText, boldFont);
		}
		if (c.hasTraffic()) {
			linetextbox.addLine(trafficText, boldFont);
		}
		if (c.hasNearby()) {
			linetextbox.addLine(distanceText, boldFont);
		}
		linetextbox.addLine(s, defaultFont);
		return uiHelper.drawMenuFromIcon(linetextbox, iconType);
	}

	/**
	 * Appends the action items in display order and records each one in its field so getUrl can
	 * identify it. It returns the widget to focus first: the phone item, otherwise the review
	 * link, otherwise the container's first selectable child.
	 */
	public final Widget buildLabels(final Place c,
			final ScrollPane containerwidget) {
		final Region region = c.geometry;
		if (isOffline() && region != null) {
			(startItem = addTextItem(label, containerwidget, 4)).setColors(-5636096,
					-5636096);
		}
		MultiLineLabel phoneItem = null;
		TruncatedLabel linkItem = null;
		// The call and SMS items are created together and only for a non-empty number, so smsItem
		// never exists without callItem.
		if (c.getPhoneNumber() != null && c.getPhoneNumber().length() > 0) {
			phoneItem = addTextItem(StringUtil.formatMessage(telLabelFormat,
					c.getPhoneNumber()), containerwidget, 4);
			callItem = phoneItem;
			// The place goes by SMS to its phone (getUrl's sendsms: link).
			smsItem = addTextItem(smsText, containerwidget, 4);
		}
		addExtraItems(c, containerwidget, 4);
		// The review link needs all three: the link flag, review text and a website URL.
		if (c.hasLink() && !StringUtil.isNullOrEmpty(c.getReviewText())
				&& !StringUtil.isNullOrEmpty(c.getWebsiteUrl())) {
			linkItem = addLinkLabel(c.getWebsiteUrl(), c.getReviewText(),
					containerwidget);
		}
		if (region != null && FixedVector.hasFeature()) {
			directionsItem = addTextItem(directionsText, containerwidget, 4);
		}
		if (c.getPanoId() != null) {
			streetViewItem = addTextItem(streetViewText, containerwidget, 4);
		}
		if (region != null) {
			final int i = region.getType();
			// Only regions of type 1 or 4 that are not compact offer the favorite action.
			if ((i == 1 || i == 4) && !c.isCompact()) {
				favoriteItem = addTextItem(getFavoriteMarker(), containerwidget, 4);
			}
			if (!c.hasEstimate() && !c.hasLink() && !c.hasSecondary()) {
				nearbyItem = addTextItem(nearbyText, containerwidget, 4);
			}
		}
		// The KML item's text depends on the estimate count j. A count of 1 adds no item. A count
		// above 1 gives callCountLabel with the route name and count (name "A", j=3 gives the
		// format filled with "A" and "3"), or kmlText with the count alone when there is no name.
		// A count of 0 or less gives ratingText with the name, or unratedText.
		if (c.hasKml() && !StringUtil.isNullOrEmpty(c.getRouteId())) {
			final String s = c.getRouteName();
			final int j = c.getEstimateCount();
			if (j != 1) {
				if (j > 0) {
					final String s1 = (new StringBuffer()).append("").append(j)
							.toString();
					if (!StringUtil.isNullOrEmpty(s)) {
						kmlItem = addTextItem(
								StringUtil
										.formatMessage(callCountLabel, s, s1),
								containerwidget, 4);
					} else {
						kmlItem = addTextItem(StringUtil.formatMessage(kmlText, s1),
								containerwidget, 4);
					}
				} else if (!StringUtil.isNullOrEmpty(s)) {
					kmlItem = addTextItem(StringUtil.formatMessage(ratingText, s),
							containerwidget, 4);
				} else {
					kmlItem = addTextItem(unratedText, containerwidget, 4);
				}
			}
		}
		// Reviewable places and type-2 places get the modify-search item, but only if
		// hasPlaceDetails passes; '9' is set as its hotkey.
		if ((c.isReviewable() || c.placeType == 2) && hasPlaceDetails()) {
			(modifySearchItem = addTextItem(modifySearchText, containerwidget, 4)).setHotkey('9', true);
		}
		final Coordinate sharedCoordinates[] = FixedVector.getSharedState().coordinates;
		if (0 != 0 && c.hasEstimate()) {
			shareItem = addTextItem(shareText, containerwidget, 4);
		}
		if (phoneItem == null) {
			if (linkItem == null) {
				return FormScreen.findNthSelectable(containerwidget, 0);
			} else {
				return linkItem;
			}
		} else {
			return phoneItem;
		}
	}

	/**
	 * Maps the selected widget (the items are told apart by widget) to an action URL. Returns
	 * null when it is no action's item.
	 */
	public final String getUrl() {
		final Widget selected = ((ScrollPane) currentText.getContent()).asTopLevel();
		if (!(selected instanceof TruncatedLabel)) {
			if (selected instanceof MultiLineLabel) {
				final String s = ((MultiLineLabel) selected).getLabel();
				final Place c = getPlace();
				final String s1 = c.getPhoneNumber();
				if (selected == callItem && !s1.equals("")) {
					return (new StringBuffer()).append("tel:")
							.append(c.getPhoneNumber()).toString();
				}
				// Fields are separated by '\003' in a fixed order: label 0, label 1, name,
				// reversed flag ("1" or "0") and pano id. A missing name or pano id leaves that
				// field empty but keeps its separator, so the positions never shift.
				if (selected == directionsItem) {
					final String addressParts[] = c.getLabels();
					final StringBuffer stringbuffer = new StringBuffer();
					stringbuffer.append("dirto:");
					stringbuffer.append(addressParts[0]);
					stringbuffer.append('\003');
					stringbuffer.append(addressParts[1]);
					stringbuffer.append('\003');
					final String s2 = c.getName();
					if (!StringUtil.isNullOrEmpty(s2)) {
						stringbuffer.append(s2);
					}
					stringbuffer.append('\003');
					stringbuffer.append(isRouteReversed() ? "1" : "0");
					stringbuffer.append('\003');
					if (!StringUtil.isNullOrEmpty(c.getPanoId())) {
						stringbuffer.append(c.getPanoId());
					}
					return stringbuffer.toString();
				}
				if (selected == favoriteItem) {
					return "favorite:";
				}
				if (selected == nearbyItem) {
					return "nearby:";
				}
				// The remove and reset markers produce no URL; they are matched by text because
				// subclasses supply them.
				if (!StringUtil.isNullOrEmpty(getRemoveMarker())
						&& s.equals(getRemoveMarker())) {
					hasKmlLayer();
					return null;
				}
				if (!StringUtil.isNullOrEmpty(getResetMarker())
						&& s.equals(getResetMarker())) {
					isLocal();
				} else if (!separatorItems.contains(selected)) {
					if (selected == modifySearchItem) {
						// For example, model flags of 2 give "modifysearch:2".
						return (new StringBuffer()).append("modifysearch:")
								.append(model.getFlags()).toString();
					}
					// The result is the phone number followed by the bracketed name, for example
					// "sendsms:555[Cafe]".
					if (selected == smsItem) {
						final StringBuffer stringbuffer1 = new StringBuffer();
						stringbuffer1.append("sendsms:");
						stringbuffer1.append(c.getPhoneNumber());
						stringbuffer1
								.append((new StringBuffer())
										.append("[")
										.append(c.getName())
										.append("]")
										.toString());
						return stringbuffer1.toString();
					}
					if (selected == streetViewItem) {
						// The global mode is set to the place type before the URL is returned, so
						// the street-view handler sees it.
						FixedVector.setMode(((Place) getCurrentItem()).placeType);
						final StringBuffer stringbuffer2 = new StringBuffer();
						stringbuffer2.append("streetview_panoid:");
						stringbuffer2.append(c.getPanoId());
						stringbuffer2.append('\003');
						stringbuffer2.append(c.getLocation().toString());
						return stringbuffer2.toString();
					}
					// Builds a mailto URI whose subject is the name and whose body is the name
					// plus each present detail on its own line.
					if (selected == shareItem) {
						final StringBuffer stringbuffer3 = new StringBuffer();
						stringbuffer3.append(c.getName());
						appendLine(c.getCategoryText(), stringbuffer3);
						appendLine(c.getRouteName(), stringbuffer3);
						appendLine(c.getPhoneNumber(), stringbuffer3);
						appendLine(c.getReviewText(), stringbuffer3);
						return Place.mailtoUri(null, c.getName(),
								stringbuffer3.toString());
					}
					// The KML item loads the place's KML (its route id) as a search.
					if (selected == kmlItem) {
						EventLogger.logEvent((short) 2, "kml");
						isExcluded();
						return (new StringBuffer()).append("kmlload:")
								.append(c.getRouteId()).toString();
					}
				} else if (currentText != null
						&& (currentText instanceof TabbedPanel)) {
					// the separator item switches to the next tab
					final TabbedPanel selectabletext = (TabbedPanel) currentText;
					// Moves to the next tab and wraps around: with 3 tabs, index 2 goes back to 0.
					selectabletext
							.setSelectedIndex((selectabletext.selectedIndex + 1)
									% selectabletext.getItems().size());
				}
			}
			return null;
		}
		return ((TruncatedLabel) selected).target;
	}

	/**
	 * Rebuilds the whole page and keeps the selected tab and each tab's focused child from the
	 * previous panel when the model flags are 2. It logs which tabs were built as letters: 'a' or
	 * 'd' for the summary, then 'k' or 'b' for details, then 'r' for reviews. Finally it publishes
	 * the panel and the summary pane as the current text and scroll.
	 */
	public void queueTimer() {
		final Place c = (Place) getCurrentItem();
		final StringBuffer stringbuffer = new StringBuffer();
		// One slot per tab (summary, details, reviews); -1 means no focus to restore.
		final int childIndices[] = { -1, -1, -1 };
		int i = 0;
		// With flags of 2, currentText is expected to hold the TabbedPanel built by an earlier
		// call.
		if (currentText != null && model.getFlags() == 2) {
			i = ((TabbedPanel) currentText).selectedIndex;
			final Vector vector = ((TabbedPanel) currentText).getItems();
			for (int l = 0; l < vector.size(); l++) {
				final ContainerWidget containerwidget1 = (ContainerWidget) ((GraphicsCanvas) vector
						.elementAt(l)).widget;
				childIndices[l] = containerwidget1
						.indexOfChild(containerwidget1.getActiveChild());
			}
		}
		final CanvasFont font = StyleFactory.blackStyle(false);
		// When sign-in is required, room for the touch icon is taken off the content width.
		int j = uiHelper.getContentWidth(false);
		if (LocationReporter.requiresSignIn()) {
			j -= uiHelper.getTouchIconSpace();
		}
		final TabbedPanel selectabletext = new TabbedPanel(
				UiHelper.horizontalMargin, UiHelper.verticalMargin,
				uiHelper.getInnerWidth(), j, font, false);
		if (c.hasLink()) {
			selectabletext.setOutlineColors(outlineColors);
		}
		final Vector vector1 = new Vector();
		final ScrollPane containerwidget = UiHelper.createPanel(selectabletext);
		final FontFactory fontFactory = locationReporter.getPlatform();
		final CanvasFont font2 = StyleFactory.blackStyle(false);
		final CanvasFont font1 = StyleFactory.darkStyle(false);
		if (c.hasLink()) {
			addLabel(font2,
					LocationReporter.getLocaleString(476), containerwidget);
		}
		final BoxLayoutPanel containerwidget1 = new BoxLayoutPanel(true, 5);
		final GameImage gameimage = !c.hasLink() ? null : c.image;
		// Width left for the name after the image and its 5-pixel gap: a 200-wide container with a
		// 40-wide image leaves 155.
		int k = FormScreen.getContainerWidth(containerwidget);
		if (gameimage != null) {
			containerwidget1.appendChild(new SpriteComponent(0, 0, gameimage));
			k -= gameimage.getWidth() + 5;
		}
		final String s = c.getName();
		createLabel(fontFactory.createFont(2, true, false, 0xff000000, true), s,
				containerwidget1, k);
		containerwidget.appendChild(containerwidget1);
		if (c.hasLink()) {
			addLabel(font2, (new StringBuffer()).append(c.getAddressLine1()).append(" ")
					.append(c.getAddressLine2()).toString(), containerwidget);
			createMarker(containerwidget);
		}
		// The category and route name are skipped when they only repeat the name; the route name
		// still shows whenever a category exists.
		if (!s.equals(c.getCategoryText())) {
			addLabel(font2, c.getCategoryText(), containerwidget);
		}
		if (!s.equals(c.getRouteName()) || !StringUtil.isNullOrEmpty(c.getCategoryText())) {
			addLabel(font2, c.getRouteName(), containerwidget);
		}
		if (c.hasSecondary()) {
			final String s1 = c.getBreadcrumb();
			if (!StringUtil.isNullOrEmpty(s1)) {
				addLabel(font2, s1, containerwidget);
			}
			final String s4 = c.getAttributionText();
			if (!StringUtil.isNullOrEmpty(s4) && !s.equals(s4)) {
				addLabel(font2, s4, containerwidget);
			}
			addLabel(font1, starText, containerwidget);
		}
		if (c.hasTraffic()) {
			addLabel(font1, trafficText, containerwidget);
		}
		if (c.hasNearby()) {
			addLabel(font1, distanceText, containerwidget);
		}
		if (c.hasMoreInfo()) {
			addLabel(font2, c.getNotes(), containerwidget);
		}
		// Action items go after the descriptive labels, then the view scrolls to the first action
		// item.
		final Widget firstItem = buildLabels(c, containerwidget);
		if (firstItem != null && containerwidget.isChildVisible(firstItem)) {
			containerwidget.tryScrollToChild(firstItem);
		}
		// A focus restored from the earlier page overrides the scroll to the first action item.
		if (childIndices[0] != -1) {
			containerwidget.tryScrollToChild(containerwidget.getChild(childIndices[0]));
		}
		String s2;
		// A linked place without a location gets locale title 59 and log letter 'd'; every other
		// place gets title 2 and 'a'.
		if (c.hasLink() && c.getLocation() == null) {
			s2 = LocationReporter.getLocaleString(59);
			stringbuffer.append('d');
		} else {
			s2 = LocationReporter.getLocaleString(2);
			stringbuffer.append('a');
		}
		vector1.addElement(new GraphicsCanvas(containerwidget, s2, font));
		if (c.hasRoutes()) {
			final ScrollPane detailsPane;
			if (c.hasSecondary()) {
				detailsPane = UiHelper.createPanel(selectabletext);
				final String s5 = c.getDescriptionHtml();
				final String s6 = c.getDescriptionText();
				final String s7 = c.getDescriptionFooter();
				if (!StringUtil.isNullOrEmpty(s5)
						|| !StringUtil.isNullOrEmpty(s6)
						|| !StringUtil.isNullOrEmpty(s7)) {
					if (StringUtil.isNullOrEmpty(s5)) {
						// Without an HTML description only the text and footer are shown.
					} else if (!s5.toLowerCase().startsWith("http://")) {
						if (s5.startsWith("<?xml")) {
							final HtmlPane htmlview = new HtmlPane(
									detailsPane.getWidth(), this, null,
									detailsPane, false);
							try {
								boolean flag = false;
								// The HTML parse time in milliseconds is logged as event 22.
								final long l1 = System.currentTimeMillis();
								htmlview.load(new ByteArrayInputStream(
										s5.getBytes("UTF-8")), "UTF-8");
								EventLogger.appendEvent((short) 22, "html",
										(new StringBuffer()).append("")
												.append(System
														.currentTimeMillis()
														- l1).toString());
								// skip markup that only holds an empty image
								if (htmlview.getChildCount() == 1
										&& (htmlview.getChild(0) instanceof ContainerWidget)) {
									final ContainerWidget containerwidget3 = (ContainerWidget) htmlview
											.getChild(0);
									if (containerwidget3.getChildCount() == 1
											&& (containerwidget3.getChild(0) instanceof SpriteComponent)
											&& !((SpriteComponent) containerwidget3
													.getChild(0)).hasSprite()) {
										flag = true;
									} else {
										flag = false;
									}
								}
								if (!flag) {
									detailsPane.appendChild(htmlview);
								}
							} catch (final IOException ioexception1) {
								EventLogger.logFatal("HTML", ioexception1);
							}
						} else {
							addLabel(defaultFont, s5, detailsPane);
						}
					} else {
						final String urlParts[] = splitUrl(s5);
						addLinkLabel(urlParts[1], urlParts[0], detailsPane);
						if (!StringUtil.isNullOrEmpty(urlParts[2])) {
							addLabel(defaultFont, urlParts[2], detailsPane);
						}
					}
					// The marker separates the text and footer from content above them, and is
					// added only when something is already above.
					if ((!StringUtil.isNullOrEmpty(s6) || !StringUtil
							.isNullOrEmpty(s7))
							&& detailsPane.getChildCount() > 0) {
						createMarker(detailsPane);
					}
					if (!StringUtil.isNullOrEmpty(s6)) {
						addLabel(boldFont, StringUtil.formatMessage(
								phoneNumberText, s6), detailsPane);
					}
					if (!StringUtil.isNullOrEmpty(s7)) {
						addLabel(boldFont, s7, detailsPane);
					}
				}
				stringbuffer.append('k');
			} else {
				detailsPane = UiHelper.createPanel(selectabletext);
				final String s8 = c.getCanonicalUrl();
				if (!StringUtil.isNullOrEmpty(s8)) {
					addLinkLabel(Place.toLinkLabel(s8), s8, detailsPane);
				}
				addLinkLabel(c.getSecondaryLabel(), c.getPrimaryLabel(),
						detailsPane);
				final FixedVector sections[] = c.getSubItems();
				for (int i1 = 0; i1 < sections.length; i1++) {
					final FixedVector section = sections[i1];
					final Hashtable hashtable = section.attributes;
					final String keys[] = section.keys;
					for (int j1 = 0; j1 < keys.length; j1++) {
						final String s11 = keys[j1];
						final String s12 = (String) hashtable.get(s11);
						if (!s12.equals(s8)) {
							if (!s12.startsWith("http://")) {
								final CanvasFont fonts[] = { darkFont,
										defaultFont };
								final String parts[] = {
										(new StringBuffer()).append(s11)
												.append(": ").toString(), s12 };
								final Widget textblock = new TextBlock(4, 0,
										FormScreen
												.getContainerWidth(detailsPane),
										fonts, parts);
								textblock.clampWidth = true;
								detailsPane.appendChild(textblock);
							} else {
								addLinkLabel(s11, s12, detailsPane);
							}
						}
					}

					addLinkLabel(section.title, section.value, detailsPane);
				}

				stringbuffer.append('b');
			}
			// Restores the earlier focus in this tab; otherwise it scrolls with mode 2.
			if (childIndices[1] != -1) {
				detailsPane.tryScrollToChild(detailsPane
						.getChild(childIndices[1]));
			} else {
				detailsPane.scrollIntoView(2);
			}
			vector1.addElement(new GraphicsCanvas(detailsPane,
					LocationReporter.getLocaleString(59), font));
		}
		final ScrollPane reviewsPane;
		if (FixedVector.isAvailable()) {
			if (c.hasMoreInfo() || c.getEstimateCount() > 0) {
				// Message 118 holds the review summary: field 4 is the review count, field 5 holds
				// five per-star counts (index 0 to 4) and field 6 is a string.
				final ProtoMessage cache = c.message.getMessage(118);
				reviewsPane = UiHelper.createPanel(selectabletext);
				final int k1 = cache.getInt(4);
				int l1 = 0;
				// One label width, measured from the star label filled with "8", is shared by
				// every bar so the labels line up in one column.
				final int i2 = defaultFont
						.stringWidth(StringUtil
								.formatMessage(
										LocationReporter
												.getLocaleString(343),
										new String[] { new StringBuffer(
												(new StringBuffer())
														.append("")
														.append(8).toString())
												.toString() }));
				if (cache.hasField(5)) {
					int j2 = 0;
					// The first pass finds the largest count, used to scale the bars, and the
					// widest count text, used to size the value column.
					for (int k2 = 4; k2 >= 0; k2--) {
						final int i3 = cache.getIntAt(5, k2);
						j2 = Math.max(j2, i3);
						l1 = Math.max(l1, defaultFont
								.stringWidth((new StringBuffer())
										.append("").append(i3).toString()));
					}

					// A largest count of 0 draws no bars, which also keeps the division below away
					// from zero.
					if (j2 > 0) {
						// one bar per star rating, highest first
						for (int l2 = 4; l2 >= 0; l2--) {
							final int j3 = cache.getIntAt(5, l2);
							String s13;
							// Index 0 uses its own locale label; higher indices format label 343
							// with index+1, so index 4 shows "5".
							if (l2 != 0) {
								final String s10 = (new StringBuffer())
										.append("").append(l2 + 1).toString();
								s13 = StringUtil
										.formatMessage(
												LocationReporter
														.getLocaleString(343),
												new String[] { new StringBuffer(
														s10).toString() });
							} else {
								s13 = LocationReporter
										.getLocaleString(348);
							}
							// Bars are scaled to the largest count: counts 10 and 5 with a maximum
							// of 10 give 100 and 50.
							final int k3 = (j3 * 100) / j2;
							final int l3 = Math.min(240,
									FormScreen.getContainerWidth(reviewsPane));
							final ProgressBar progressbar = new ProgressBar(
									l3, defaultFont, Math.max(1, 1), i2, l1,
									s13, (new StringBuffer()).append("")
											.append(j3).toString(), k3);
							reviewsPane.appendChild(progressbar);
						}

					}
				}
				if (cache.hasField(6)) {
					reviewsPane.appendChild(new SplitLayout(0, 0, 0, true,
							-1, defaultFont.getAscent() / 4));
					final String s3 = StringUtil
							.formatMessage(
									LocationReporter
											.getLocaleString(379),
									cache.getString(6));
					addDefaultLabel(s3, reviewsPane);
					reviewsPane.appendChild(new SplitLayout(0, 0, 0, true,
							-1, defaultFont.getAscent() / 4));
				}
				// The link to the full reviews needs a positive count and field 119; its path
				// carries latitude, longitude and cid separated by commas.
				if (k1 > 0 && c.message.hasField(119)) {
					final String s9 = StringUtil
							.formatMessage(
									LocationReporter
											.getLocaleString(383),
									Integer.toString(k1));
					final String s14 = (new StringBuffer())
							.append("/reviews.html?cid=")
							.append(c.getLocation().latitude).append(',')
							.append(c.getLocation().longitude).append(',')
							.append(c.getCid()).toString();
					addLinkLabel(s9, s14, reviewsPane);
				}
			} else {
				reviewsPane = null;
			}
		} else {
			reviewsPane = null;
		}
		if (reviewsPane != null) {
			vector1.addElement(new GraphicsCanvas(reviewsPane,
					LocationReporter.getLocaleString(409), font));
			stringbuffer.append('r');
		}
		selectabletext.setItems(vector1);
		// The previous tab index is restored, or 0 when there was no earlier panel.
		selectabletext.setSelectedIndex(i);
		// Cleared before the rebuild so getUrl's contains check matches only this page's
		// separators, and none are added when there is just one tab.
		separatorItems.removeAllElements();
		if (UiHelper.hasMultipleEntries(selectabletext)) {
			for (int i3 = 0; i3 < vector1.size(); i3++) {
				final ScrollPane containerwidget2 = (ScrollPane) ((GraphicsCanvas) vector1
						.elementAt(i3)).widget;
				// Each tab ends with a separator item followed by '»'. getUrl treats it (by widget)
				// as the next-tab switch.
				separatorItems.addElement(addTextItem((new StringBuffer()).append(separatorText).append(
						" ").append('\273').toString(), containerwidget2, 4));
			}

		}
		EventLogger.appendEvent((short) 5, "c", stringbuffer.toString());
		currentText = selectabletext;
		currentScroll = containerwidget;
	}
}
