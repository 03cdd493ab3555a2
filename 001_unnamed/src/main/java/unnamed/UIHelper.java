package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UIHelper implements Persistable, ItemList {
    private static int memoryRefreshSlowMs = 3000;
    private static UIHelper instance;
    public static boolean cacheEnabled;
    private static String currentName;
    private static long nextMemoryRefresh = -9223372036854775808L;
    private static Coordinate currentLocation;
    private static String currentSubtitle;
    private static int frameCounter;
    private static int freeMemoryCache;
    private static int totalMemoryCache;
    private static int memoryRefreshFastMs = 200;
    private static int basePadding = 5;
    private static int baseSpacing = 5;
    private static int slowCheckThresholdMs = 50;
    private static int maxItemsOverride = -1;
    public static int innerMargin;
    public static int outerMargin;
    public static int themeIndex;
    public static ImageWrapper[] locationIcons;
    public static boolean highRes;

    private Alignment streetArrows;
    private FontRenderer bodyFont;
    private Alignment searchMarkers;
    private Alignment targetStrip;
    private Alignment friendProfileSmall;
    private String primaryName;
    private Alignment greenPointerStrip;
    private Alignment streetArrowsFull;
    private Alignment loadingIcon;
    private Alignment adMarkerIcon;
    private long lastUpdate;
    private String secondaryName;
    private Alignment directionGlyphs;
    private Alignment inexactMarker;
    private Alignment redX;
    private Place[] places;
    private Alignment starIcon;
    private int[] sortedIndex;
    private Alignment friendPlacards;
    private Coordinate location;
    private Alignment friendProfileBig;
    private Alignment friendProfileMed;
    public int type;
    public int height;
    public String label;
    public Alignment iconLayers;
    public int baseWidth;
    public String altLabel;
    public String placeholder;
    public int width;
    public PlayerSession session;
    public String detailText;
    public String title;
    public boolean privacyFlag;
    public String[] tags;
    public int footerHeight;
    public FontRenderer footerFont;

    /** The icon glyphs drawn inside text (text fields, the screen's font factory). */
    public Alignment textStyle;

    /** Category of a search request, logged with the search. */
    public String category;
    public boolean hasExtras;
    public AuthResult authResult;
    public InputSource inputSource;
    public int version;
    public ListenerAdapter reporter;
    public Alignment touchIcons;
    public byte alignment;
    public String description;
    public int pageIndex;
    public String primaryLabel;
    public int requestFlags;

    private static String getArrowsIconName() {
        return !highRes ? "arrows-small" : "arrows-big";
    }

    private static String getVoiceSearchIconName() {
        return !highRes ? "voice_search_bb" : "voice_search_bb_big";
    }

    private static String getFriendFfIconName() {
        return !highRes ? "friend_ff_user" : "friend_ff_user_hr";
    }

    private static String getBlankIconName() {
        return !highRes ? "" : "";
    }

    private static String getFriendProfileMedName() {
        return !highRes ? "friend_profile_med" : "friend_profile_med_hr";
    }

    private static String getBackIconName() {
        return !highRes ? "back_bb" : "";
    }

    private static String getFriendIconsName() {
        return !highRes ? "friend_icons" : "friend_icons_hr";
    }

    private static String getKeysIconName() {
        return !highRes ? "keys" : "";
    }

    public int getMinimumRowHeight() {
        return 30;
    }

    public static int getDefaultOffset() {
        return -22;
    }

    public static int getIconSpacing() {
        return 12;
    }

    public static int getTextSpacing() {
        return 12;
    }

    public static int getFrameCounter() {
        return frameCounter;
    }

    public static Coordinate getCurrentLocation() {
        return currentLocation;
    }

    public static String getCurrentName() {
        return currentName;
    }

    public static String getCurrentSubtitle() {
        return currentSubtitle;
    }

    public static ScrollPane createStyledPanel(BorderedWidget frame) {
        ScrollPane panel = new ScrollPane(0, 0, frame.getContentWidth(),
                frame.getContentHeight(), false);
        panel.backgroundColor = -3618616;
        panel.arrowColor = -3618616;
        panel.thumbColor = -16777216;
        panel.borderColor = -11842741;
        return panel;
    }

    public static void drawRingSegment(GraphicsContext g, Point center, int width, int height, int strokeFlag, int fillFlag) {
        g.setColorFlag(fillFlag);
        g.fillArc(center.xCoord, center.yCoord, width, height, 0, 360);
        g.setColorFlag(strokeFlag);
        g.drawArc(center.xCoord, center.yCoord, width, height, 0, 360);
        g.setColor(0);
    }

    public final ChoiceGroup createLabeledLayout(String[] labels, FontRenderer[] fonts, int x, int y) {
        ChoiceGroup group = createLayoutForItems(labels, fonts, -1);
        group.setHighlight(x, y);
        return group;
    }

    public final ChoiceGroup createLayoutFromSprite(AuthManager sprite, int selected) {
        return createLayoutForItems(
                AuthManager.getNames(sprite),
                AuthManager.getFonts(sprite), selected);
    }

    private Alignment loadSprite(String name, String suffix) {
        return new AuthManager(buildImageUrl(name), suffix);
    }

    public final ChoiceGroup createLayout(boolean withIcon, boolean noScroll) {
        return createLayoutWithOptions(withIcon, noScroll, false);
    }

    public static UIHelper restore(DataInput in) throws IOException {
        UIHelper result = new UIHelper();
        result.readState(in);
        result.version = 2;
        result.height = -1;
        return result;
    }

    public UIHelper copyWithCount(int count) {
        return new UIHelper(this, count);
    }

    private void addSprite(Alignment sprite) {
        iconLayers = new VectorPath(iconLayers, sprite);
    }

    public UIHelper(int width, int height, int padding) {
        this(width, height, padding, false);
    }

    public final void drawLoadingAnimation(GraphicsContext g, int x, int y) {
        lastUpdate = System.currentTimeMillis();
        // cycles through three animation frames, one step every 256 ms
        char glyph = (char) (60716 + (int) (lastUpdate / 256L % 3L));
        getLoadingIcon().drawChar(glyph, g, x, y);
    }

    public final void drawGlyph(char glyph, GraphicsContext g, int x, int y) {
        getFriendPlacardIcon().drawChar(glyph, g, x, y);
    }

    private void drawCenteredGlyph(GraphicsContext g, int x, int y, char glyph) {
        int drawX = x - directionGlyphs.getCharWidth(glyph) / 2;
        int drawY = y - directionGlyphs.getCharHeight(glyph) / 2;
        directionGlyphs.drawChar(glyph, g, drawX, drawY);
    }

    public static void drawDiagonalCross(GraphicsContext g, int x, int y, int size) {
        int startX = x;
        for (; size >= 0; size--) {
            g.drawLine(startX, y - size, x, y - size);
            g.drawLine(startX, y + size, x, y + size);
            x++;
            startX--;
        }
    }

    private ImageWrapper loadImage(String name) {
        try {
            AuthManager converter = LocationReporter.getInstance()
                    .getConverter();
            return converter.loadImage(buildImageUrl(name));
        } catch (IOException errIgnore) {
            EventLogger.logFatalError("UI-UIHelper", errIgnore);
            return null;
        }
    }

    public Coordinate getLocation() {
        return location == null ? authResult.defaultLocation : location;
    }

    public String getDisplayName() {
        if (!TextUtil.isEmpty(primaryName)) {
            return Place.isPhoneLike(primaryName) && !TextUtil.isEmpty(
                    secondaryName) ? secondaryName : primaryName;
        }
        return null;
    }

    public final int getContentWidth(boolean withIcon) {
        int available = height - outerMargin * 2 - footerHeight;
        int iconWidth;
        if (withIcon) {
            iconWidth = bodyFont.getFontHeight() + 4;
        } else {
            iconWidth = 0;
        }

        return available - iconWidth;
    }

    public final void drawBothLabels(GraphicsContext g, Mode left,
                                     Mode right) {
        if (LocationReporter.isAllowed()) {
            BoxWidget.drawVerticalGradient(g, -10784626, -12429967, 0, height - footerHeight, width, footerHeight);
            g.setColor(-11842741);
            g.drawLine(width / 2, height - footerHeight, width / 2, height);
        }

        boolean leftSide;
        if (!LocationReporter.reverseSoftkeys) {
            leftSide = true;
        } else {
            leftSide = false;
        }

        drawLabel(g, leftSide, left);
        drawLabel(g, LocationReporter.reverseSoftkeys, right);
    }

    public final int measureLabel(Mode label) {
        if (label != null) {
            FontRenderer font = LocationReporter.getInstance().getFontFactory()
                    .createFontRenderer(2, false, false, 0, false);

            return !LocationReporter.isAllowed()
                    ? font.getStringWidth(label.name)
                    : width / 2;
        }

        return 0;
    }

    public UIHelper(String label, AuthResult result, MapTileManager tiles,
                    int span, int version, int requestFlags,
                    ListenerAdapter reporter) {
        this(label, result, span == -1 ? tiles.getSpanX() : span * 10,
                span == -1 ? tiles.getSpanY() : span * 10, version,
                requestFlags);
        this.reporter = reporter;
    }

    public static void setCurrentInfo(String name, Coordinate location,
                                      String subtitle) {
        currentName = name;
        currentLocation = location;
        if (TextUtil.isEmpty(subtitle)) {
            subtitle = null;
        }

        currentSubtitle = subtitle;
    }

    // Refreshes the cached memory figures once the refresh time is reached;
    // waits longer before the next refresh when the query itself was slow.
    private static void updateMemoryStats() {
        long now = System.currentTimeMillis();
        if (now >= nextMemoryRefresh) {
            Runtime runtime = Runtime.getRuntime();
            freeMemoryCache = (int) runtime.freeMemory();
            totalMemoryCache = (int) runtime.totalMemory();
            int interval;
            if ((int) (System.currentTimeMillis() - now)
                    < slowCheckThresholdMs) {
                interval = memoryRefreshFastMs;
            } else {
                interval = memoryRefreshSlowMs;
            }

            nextMemoryRefresh = now + interval;
        }
    }

    public static void reset() {
        cacheEnabled = false;
        currentName = null;
        currentSubtitle = null;
        currentLocation = null;
        frameCounter = 0;
    }

    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public static void setFrameCounter(int value) {
        frameCounter = value;
    }

    public static void setInstance(UIHelper helper) {
        instance = helper;
    }

    public byte getAlignment() {
        return alignment;
    }

    public int getPixelHeight() {
        return height;
    }

    public int getItemCount() {
        return places.length;
    }

    // As the result list: the selected index is kept in height and the display mode in alignment
    // (0 none selected, 1 map, 2 details, 3 list), whichever name a panel reads it by.

    public int getCount() {
        return getItemCount();
    }

    public Column getItem(int index) {
        return getItemAt(index);
    }

    public int getLastIndex() {
        return getSelectedIndex();
    }

    public int getSelectedIndex() {
        return height;
    }

    public byte getKind() {
        return alignment;
    }

    public int getMode() {
        return alignment;
    }

    public void setMode(byte mode) {
        alignment = mode;
    }

    public int getState() {
        return alignment;
    }

    public void setState(byte state) {
        alignment = state;
    }

    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    public int getSortedIndex(int index) {
        return sortedIndex[index];
    }

    public static int toTileCoordinate(int value) {
        return value + 512 >> 10;
    }

    public Column getSelectedItem() {
        return getItemAt(height);
    }

    private Alignment createClockIcon() {
        return loadSprite("clock", "");
    }

    private Alignment createArrowIcon() {
        return loadSprite("arrow_in_directions", "");
    }

    private Alignment createAlertIcon() {
        return loadSprite("alert", "");
    }

    private Alignment createRouteIcon() {
        return loadSprite("route_icon", "");
    }

    private Alignment createWarningIcon() {
        return loadSprite("external_warning", "");
    }

    private Alignment createFriendIcon() {
        return loadSprite(getFriendFfIconName(), "");
    }

    private Alignment createFriendIconsIcon() {
        return loadSprite(getFriendIconsName(), "");
    }

    private Alignment createBlankIcon() {
        return loadSprite(getBlankIconName(), "");
    }

    private Alignment createKeysIcon() {
        return loadSprite(getKeysIconName(), "");
    }

    private Alignment createArrowsIcon() {
        return loadSprite(getArrowsIconName(), "");
    }

    public int getPageCount() {
        return pageIndex / getMaxItems();
    }

    public final int getHalfContentWidth() {
        return getContentWidth(true) / 2;
    }

    public final int getHalfWidthTiles() {
        return ChoiceGroup.innerSize(getHalfContentWidth());
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean isFocusable() {
        return false;
    }

    public static int getDefaultFlags() {
        return 0;
    }

    public static int getTotalMemory() {
        updateMemoryStats();
        return totalMemoryCache;
    }

    public static int getFreeMemory() {
        updateMemoryStats();
        return freeMemoryCache;
    }

    public static int getMemoryUsagePercent() {
        updateMemoryStats();
        return (totalMemoryCache - freeMemoryCache) * 100 / totalMemoryCache;
    }

    public static int getUsedMemory() {
        updateMemoryStats();
        return totalMemoryCache - freeMemoryCache;
    }

    public final int getInnerWidth() {
        return width - innerMargin * 2;
    }

    public final int getTouchIconHeight() {
        return touchIcons.getCharHeight('\ued2f') + getIconSize() * 2;
    }

    public final int getTouchIconY() {
        return (getIconSizeForDivisor() - touchIcons.getCharWidth('\ued2f')) / 2;
    }

    public final int getLoadingIconHeight() {
        return getLoadingIcon().getCharWidth('\ued2c');
    }

    public UIHelper() {
        places = new Place[0];
        tags = new String[0];
        width = -1;
        placeholder = "";
    }

    public UIHelper(Place[] places, String title, String label, int type) {
        this.places = new Place[0];
        tags = new String[0];
        width = -1;
        placeholder = "";
        this.places = places;
        sortItemsByPriority();
        this.title = title;
        this.label = label;
        this.type = type;
    }

    private UIHelper(UIHelper source, int pageIndex) {
        places = new Place[0];
        tags = new String[0];
        width = -1;
        placeholder = "";
        lastUpdate = System.currentTimeMillis();
        label = source.label;
        authResult = source.authResult;
        footerHeight = source.footerHeight;
        baseWidth = source.baseWidth;
        version = source.version;
        this.pageIndex = pageIndex;
    }

    public UIHelper(String label, AuthResult result, int baseWidth,
                    int footerHeight, int version, int requestFlags) {
        places = new Place[0];
        tags = new String[0];
        width = -1;
        placeholder = "";
        lastUpdate = System.currentTimeMillis();
        pageIndex = 0;
        this.label = label;
        authResult = result;
        this.footerHeight = footerHeight;
        this.baseWidth = baseWidth;
        this.version = version;
        this.requestFlags = requestFlags;
    }

    public UIHelper(Place[] places, AuthResult result, int baseWidth,
                    int footerHeight) {
        this.places = new Place[0];
        tags = new String[0];
        width = -1;
        placeholder = "";
        version = 2;
        label = "";
        authResult = result;
        this.baseWidth = baseWidth;
        this.footerHeight = footerHeight;
        this.places = places;
        sortItemsByPriority();
    }

    public final void setMaxSize(int width, int height) {
        this.width = width;
        this.height = height;
        outerMargin = basePadding;
        innerMargin = baseSpacing;
        // small screens get no margins
        if (this.height * this.width <= 57600) {
            outerMargin = 0;
            innerMargin = 0;
        }
    }

    public int getMaxItems() {
        return hasExtras && maxItemsOverride != -1 ? maxItemsOverride
                : 10;
    }

    public final boolean isRecentlyUpdated() {
        return System.currentTimeMillis() - lastUpdate > 256L;
    }

    public static UIHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No UIHelper instance available.");
        } else {
            return instance;
        }
    }

    public static char getSettingGlyph(MapTileManager tiles) {
        return tiles.isFrozen() ? '\ued19' : '\ued18';
    }

    public static boolean hasMultipleProfiles(ScrollingList dropDown) {
        return dropDown.getItems().size() >= 2 ? isLegacyMode() : false;
    }

    /** Text for a label: null becomes "", and runs of white space become one space, trimmed. */
    public static String formatText(String value) {
        return value == null ? "" : TextUtil.collapseWhitespace(value, true, true, false);
    }

    public static String makeSeparator(char separator) {
        String str1 = String.valueOf('\u0001');
        String str2 = String.valueOf(separator);
        return (new StringBuffer(str1)).append(str2).toString();
    }

    private String buildHostedImageUrl(String name) {
        return (new StringBuffer("hosted_images/")).append(name)
                .append(".png").toString();
    }

    public final String buildImageUrl(String name) {
        return (new StringBuffer("/")).append(name).append(".png").toString();
    }

    public static String formatTiles(int value) {
        return (new StringBuffer())
                .append(toTileCoordinate(value)).append("").toString();
    }

    public String getDisplayAddress() {
        if (!LocationReporter.isEnabledByDefault()) {
            return "";
        } else {
            StringBuffer buffer = new StringBuffer("");
            buffer.append(Place.formatLabel(label));
            return buffer.toString();
        }
    }

    public boolean reportItem(short eventType) {
        if (height != -1) {
            Place place = (Place) getSelectedItem();
            if (place.isOnline() && !place.hasFlag(eventType)) {
                place.addFlag(eventType);
                StringBuffer buffer = new StringBuffer();
                buffer.append(place.getPlaceId()).append("");
                buffer.append(-1).append("");
                buffer.append(height).append("");
                buffer.append(label).append("");
                buffer.append(getLocation().latitude).append("");
                buffer.append(getLocation().longitude).append("");
                EventLogger.recordEvent(eventType, "", buffer.toString());
                return true;
            }
        }

        return false;
    }

    public static int getIconSize() {
        return LocationReporter.isSupported() ? 4 : 0;
    }

    public static boolean isLegacyMode() {
        return LocationReporter.isAllowed() ? false : false;
    }

    public static boolean areLocationIconsLoaded() {
        return locationIcons != null && locationIcons.length == 2 && locationIcons[0] != null && locationIcons[1] != null;
    }

    public boolean isTransitType() {
        return type == 6;
    }

    public boolean isBasicType() {
        return type == 1;
    }

    public boolean isExtendedType() {
        return type == 3;
    }

    public boolean hasTitle() {
        return title != null && !title.equals("");
    }

    public boolean hasDescription() {
        return !TextUtil.isEmpty(description);
    }

    public static boolean isCacheActive() {
        return cacheEnabled && !TextUtil.isEmpty(currentName);
    }

    public boolean hasStringItems() {
        return tags != null && tags.length > 0;
    }

    public boolean hasItems() {
        return places != null && places.length > 0;
    }

    public Column getItemAt(int index) {
        return index >= 0 && index < places.length ? places[index] : null;
    }

    public void setAllVisible(boolean visible) {
        for (int i = 0; i < places.length; ++i) {
            places[i].flagged = visible;
        }
    }

    public static int indexOfOption(WidgetGroup options, Widget target) {
        if (options.hasChildren() && target.isActive()) {
            int count = 0;
            int total = options.getChildCount();

            for (int i = 0; i < total; ++i) {
                Widget option = options.getChild(i);
                if (option == target) {
                    return count;
                }

                if (option.isActive()) {
                    ++count;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    // builds sortedIndex, ordering the places by the latitude of their locations
    private void sortItemsByPriority() {
        int count = places.length;
        sortedIndex = new int[count];

        for (int i = 0; i < count; ++i) {
            int carry = i;

            for (int k = 0; k <= i; ++k) {
                Coordinate sourceA = places[sortedIndex[k]].getCoordinate();
                Coordinate sourceB = places[i].getCoordinate();
                if (k == i || sourceA != null && sourceB != null
                        && sourceA.latitude < sourceB.latitude) {
                    int swap = sortedIndex[k];
                    sortedIndex[k] = carry;
                    carry = swap;
                }
            }
        }
    }

    public Overlay[] getMarkers() {
        Vector markers = new Vector();

        for (int i = 0; i < places.length; ++i) {
            Geometry loc = places[i].geometry;
            if (loc == null) {
                continue;
            }

            int kind = loc.getKind();
            if (kind == 2 || kind == 3) {
                Overlay marker = (Overlay) loc;
                if (marker.isRenderable()) {
                    markers.addElement(loc);
                }
            }
        }

        if (markers.size() != 0) {
            Overlay[] result = new Overlay[markers.size()];
            markers.copyInto(result);
            return result;
        } else {
            return null;
        }
    }

    public void setSelectedIndex(int index) {
        if (index != height) {
            if (alignment == 2) {
                EventLogger.recordEvent((short) 5, "1",
                        String.valueOf(index));
            } else if (alignment == 1) {
                EventLogger.recordEvent((short) 18, "1",
                        String.valueOf(index));
            }
        }

        height = index;
        if (index >= 0) {
            if (alignment == 0) {
                alignment = 1;
            }
        } else {
            alignment = 0;
        }

    }

    public int getRemainingCapacity() {
        int remaining = Integer.MAX_VALUE;
        if (width > 0) {
            remaining = width - (pageIndex + places.length);
        }

        return Math.min(remaining, getMaxItems());
    }

    public final int getIconSizeForDivisor() {
        byte divisor;
        if (LocationReporter.isTestMode()) {
            divisor = 6;
        } else {
            divisor = 5;
        }

        int size;
        if (width > height) {
            size = height;
        } else {
            size = width;
        }

        return size / divisor;
    }

    private Alignment getSearchMarkerIcon() {
        if (searchMarkers == null) {
            String name;
            if (LocationReporter.isTestMode()) {
                name = "search_markers_big";
            } else {
                name = "search_markers";
            }

            searchMarkers = loadSprite(name, "");
        }

        return searchMarkers;
    }

    private Alignment getFriendPlacardIcon() {
        if (friendPlacards == null) {
            String name;
            if (!highRes) {
                name = "friend_placards";
            } else {
                name = "friend_placards_hr";
            }

            friendPlacards = loadSprite(name, "");
        }

        return friendPlacards;
    }

    public final Alignment getSmallProfileIcon() {
        if (friendProfileSmall == null) {
            String name;
            if (!highRes) {
                name = "friend_profile_sml";
            } else {
                name = "friend_profile_sml_hr";
            }

            friendProfileSmall = loadSprite(name, "");
        }

        return friendProfileSmall;
    }

    public final Alignment getBigProfileIcon() {
        if (!highRes) {
            return getProfileIcon();
        } else {
            if (friendProfileBig == null) {
                String name;
                if (highRes) {
                    name = "friend_profile_big_hr";
                } else {
                    name = getFriendProfileMedName();
                }

                friendProfileBig = loadSprite(name, "");
            }

            return friendProfileBig;
        }
    }

    public final Alignment getProfileIcon() {
        if (friendProfileMed == null) {
            friendProfileMed = loadSprite(getFriendProfileMedName(), "");
        }

        return friendProfileMed;
    }

    private Alignment getLoadingIcon() {
        if (loadingIcon == null) {
            loadingIcon = loadSprite("loading", "");
        }

        return loadingIcon;
    }

    private Alignment getAdMarkerIcon() {
        if (adMarkerIcon == null) {
            adMarkerIcon = loadSprite("ad_marker", "");
        }

        return adMarkerIcon;
    }

    private Alignment getInexactMarkerIcon() {
        if (inexactMarker == null) {
            inexactMarker = loadSprite("inexact_marker", "");
        }

        return inexactMarker;
    }

    private Alignment getStarIcon() {
        if (starIcon == null) {
            starIcon = loadSprite("star", "");
        }

        return starIcon;
    }

    public final void drawRedX(GraphicsContext g, int x, int y) {
        if (redX == null) {
            redX = loadSprite("red_x_small", "");
        }

        redX.drawChar('\ued1c', g, x - 10, y - 6);
    }

    public final void drawTargetGlyph(GraphicsContext g, int x, int y, char glyph) {
        if (targetStrip == null) {
            targetStrip = loadSprite("target_strip", "");
        }

        int drawX = x - targetStrip.getCharWidth(glyph) / 2;
        int drawY = y - targetStrip.getCharHeight(glyph) / 2;
        targetStrip.drawChar(glyph, g, drawX, drawY);
    }

    public final void drawMarkerIcon(GraphicsContext g, byte type, int x, int y) {
        if (LocationReporter.getInstance().isReady()) {
            switch (type) {
                case 1:
                case 11:
                case 13:
                    Alignment icon = getSearchMarkerIcon();
                    icon.drawChar('\ued07', g, x - 1, y
                            - icon.getCharHeight('\ued07'));
                    return;
                case 10:
                    icon = getSearchMarkerIcon();
                    icon.drawChar('\ued08', g, x - 1, y
                            - icon.getCharHeight('\ued08'));
                    break;
                case 12:
                    icon = getAdMarkerIcon();
                    icon.drawChar('\ued1e', g, x
                            - icon.getCharWidth('\ued1e') + 6, y
                            - icon.getCharHeight('\ued1e'));
                    return;
                case 15:
                    getInexactMarkerIcon().drawChar('\ued2b', g, x, y - 1);
                    return;
                default:
                    ;
            }
        }

    }

    public final void drawMarkerIconWithType(GraphicsContext g, byte type, int x, int y, int extra) {
        switch (type) {
            case 1:
            case 2:
            case 10:
            case 11:
            case 13:
                Alignment icon = getSearchMarkerIcon();
                char glyph;
                switch (type) {
                    case 2:
                    case 10:
                        glyph = '\ued01';
                        break;
                    case 11:
                        glyph = '\ued02';
                        break;
                    default:
                        glyph = '\ued00';
                }

                icon.drawChar(glyph, g, x
                        - icon.getCharWidth(glyph) / 2, y
                        - icon.getCharHeight(glyph));
                return;
            case 3:
                drawCenteredGlyph(g, x, y, 't');
                return;
            case 4:
                drawCenteredGlyph(g, x, y, 's');
                return;
            case 5:
                drawCenteredGlyph(g, x, y, 'e');
                return;
            case 6:
                icon = getStarIcon();
                icon.drawChar('S', g, x - 15, y
                        - icon.getCharHeight('S'));
                break;
            case 12:
                icon = getAdMarkerIcon();
                icon.drawChar('\ued1d', g, x
                        - icon.getCharWidth('\ued1d') + 4, y
                        - icon.getCharHeight('\ued1d'));
                return;
            case 15:
                icon = getInexactMarkerIcon();
                icon.drawChar('\ued2a', g, x
                        - icon.getCharWidth('\ued2a') / 2, y
                        - icon.getCharHeight('\ued2a') / 2);
                return;
            default:
                ;
        }

    }

    public final void drawStreetViewArrow(GraphicsContext g, int x, int y, int direction, boolean fullSize) {
        Alignment arrows;
        if (fullSize) {
            if (streetArrowsFull == null) {
                streetArrowsFull = loadSprite("streetview_arrows_full", "34567012");
            }

            arrows = streetArrowsFull;
        } else {
            if (streetArrows == null) {
                streetArrows = loadSprite("streetview_arrows", "34567012");
            }

            arrows = streetArrows;
        }

        int w = arrows.getCharWidth('0');
        int h = arrows.getCharHeight('0');
        arrows.drawChar((char) (48 + direction), g, x - w / 2, y - h / 2);
    }

    public final void drawGreenPointer(GraphicsContext g, int x, int y, int direction) {
        if (greenPointerStrip == null) {
            greenPointerStrip = loadSprite("green_pointer_strip_small", "34567012");
        }

        Alignment pointer = greenPointerStrip;
        int w = pointer.getCharWidth('0');
        int h = pointer.getCharHeight('0');
        pointer.drawChar((char) (48 + direction), g, x - w / 2, y - h / 2 - 2);
    }

    public void writeDetails(DataOutput out) throws IOException {
        WireMessage out2 = new WireMessage(Protocol.requestSchema);
        out2.setString(2, label);
        out2.setInt(1, version);
        out2.setInt(4, pageIndex);
        out2.setInt(5, 10);
        out2.setMessage(3, AuthManager.buildMessage(getLocation(),
                baseWidth, footerHeight,
                authResult.settings.precision));

        out2.setBool(7, true);
        out2.setBool(18, true);
        out2.setBool(8, true);
        out2.setBool(17, true);
        out2.setBool(6, false);
        out2.setBool(13, true);
        out2.setBool(19, true);
        out2.setBool(20, false);
        Coordinate[] defaults = AuthManager.getDefaults().defaultCoordinates;
        WireMessage display = new WireMessage(Protocol.statusSchema);
        UIHelper ui = getInstance();
        display.setInt(1, ui.getInnerWidth() - 20);
        display.setInt(2, ui.getContentWidth(false) - 20);
        display.setBool(18, false);
        display.addInt(16, 0);
        display.addInt(16, 2);
        int mem = (int) Runtime.getRuntime().freeMemory() / 1024 / 3;
        mem = Math.min(mem, 100);
        display.setInt(3, mem);
        out2.setMessage(12, display);
        out2.setInt(16, requestFlags);
        int bufLen = out2.computeSize();
        out.writeInt(bufLen);
        out2.writeTo((OutputStream) out);
    }

    public void writeSummary(DataOutput out) throws IOException {
        WireMessage message = new WireMessage(Protocol.summarySchema);
        // Field 1 is the reply kind that readState switches on.
        message.setInt(1, type);
        if (!TextUtil.isEmpty(description)) {
            message.setString(2, description);
        }

        message.setString(3, label);
        if (!TextUtil.isEmpty(title)) {
            message.setString(6, title);
        }

        message.setBool(5, false);
        message.setMessage(7, AuthManager.buildMessage(getLocation(), baseWidth, footerHeight, -1));

        int i;
        for (i = 0; i < tags.length; ++i) {
            message.addString(10, tags[i]);
        }

        message.setInt(11, pageIndex);

        for (i = 0; i < places.length; ++i) {
            message.addMessage(8, places[i].message);
        }

        boolean hasDetail = false;
        WireMessage detail = new WireMessage(Protocol.detailSchema);
        if (!TextUtil.isEmpty(primaryLabel)) {
            hasDetail = true;
            detail.setString(2, primaryLabel);
        }

        if (!TextUtil.isEmpty(altLabel)) {
            hasDetail = true;
            detail.setString(7, altLabel);
        }

        String text = getDisplayName();
        if (!TextUtil.isEmpty(text)) {
            detail.setString(8, text);
            hasDetail = true;
        }

        if (hasDetail) {
            message.setMessage(9, detail);
        }

        i = message.computeSize();
        out.writeInt(i);
        message.writeTo((OutputStream) out);
    }

    public boolean readState(DataInput in) throws IOException {
        WireMessage message = Place.readMessage(Protocol.summarySchema, in);
        type = message.getInt(1);
        description = message.getString(2);
        switch (type) {
            case 3:
                description = "";
            case 0:
                if (message.has(5)) {
                    privacyFlag = message.getBool(5);
                }

                if (message.has(6)) {
                    title = message.getString(6);
                }

                if (message.has(4)) {
                    detailText = message.getString(4);
                }

                if (message.has(3)) {
                    label = message.getString(3);
                }

                WireMessage locationMessage = message.getMessage(7);
                location = AuthManager.parseCoordinate(locationMessage.getMessage(1));
                baseWidth = locationMessage.getInt(2);
                footerHeight = locationMessage.getInt(3);
                hasExtras = false;
                if (message.has(9)) {
                    hasExtras = true;
                    WireMessage extras = message.getMessage(9);
                    primaryLabel = Place.getStringOrEmpty(extras, 2);
                    altLabel = Place.getStringOrEmpty(extras, 7);
                    if (!TextUtil.isEmpty(label)) {
                        primaryName = label;
                    }

                    secondaryName = Place.getStringOrEmpty(extras, 8);
                }

                pageIndex = message.getInt(11);
                int count;
                if (message.has(13)) {
                    count = message.getInt(13);
                } else {
                    count = -1;
                }

                width = count;
                int placeCount = message.getCount(8);
                count = 0;
                places = new Place[placeCount];

                while (count < placeCount) {
                    try {
                        Place place = Place.fromMessage(message.getMessageAt(8, count));
                        if (place.isIncomplete()) {
                            place.setLabel(primaryName);
                            place.setHierarchyCode7(primaryLabel);
                            if (TextUtil.isEmpty(place.getKmlUrl())) {
                                place.setKmlUrl(altLabel);
                            }

                            if (TextUtil.isEmpty(place.getHierarchyName())) {
                                place.setHierarchyName(secondaryName);
                            }
                        }

                        places[count] = place;
                        ++count;
                        continue;
                    } catch (OutOfMemoryError errIgnore) {
                        PreferenceStore.onOutOfMemory();
                        places = null;
                    }
                    break;
                }

                if (hasItems()) {
                    sortItemsByPriority();
                }

                placeCount = message.getCount(10);
                count = 0;
                tags = new String[placeCount];

                while (count < placeCount) {
                    tags[count] = message.getStringAt(10, count);
                    ++count;
                }

                if (maxItemsOverride == -1 && hasExtras
                        && pageIndex == 0 && places != null
                        && places.length < width) {
                    maxItemsOverride = places.length;
                }

                if (!hasItems()) {
                    type = 1;
                    description = LocationReporter.getStringById(556);
                }
                break;
            default:
                break;
        }

        if (lastUpdate != 0L) {
            long elapsed = System.currentTimeMillis() - lastUpdate;
            EventLogger.recordEvent((short) 22, "", (new StringBuffer())
                    .append(elapsed).toString());
        }

        if (session != null) {
            session.setCacheEnabled(isTransitType());
        }

        return true;
    }

    public final ChoiceGroup createLayoutSimple(boolean withIcon, boolean noBorder) {
        int left = innerMargin;
        int top = outerMargin;
        int width = getInnerWidth();
        int height = getContentWidth(withIcon);
        boolean border;
        if (!noBorder) {
            border = true;
        } else {
            border = false;
        }

        return new ChoiceGroup(left, top, width, height, border);
    }

    public final ChoiceGroup createLayoutWithOptions(boolean withIcon, boolean noScroll, boolean reserveIcon) {
        int height = getContentWidth(withIcon);
        if (reserveIcon) {
            height -= getTouchIconHeight();
        }

        int left = innerMargin;
        int top = outerMargin;
        int width = getInnerWidth();
        boolean scroll;
        if (noScroll) {
            scroll = false;
        } else {
            scroll = true;
        }

        ChoiceGroup group = new ChoiceGroup(left, top, width, height, scroll);
        group.replaceWith(createStyledPanel(group));
        return group;
    }

    public final ChoiceGroup createLayoutForOption(Widget option) {
        ChoiceGroup group = new ChoiceGroup(innerMargin, outerMargin,
                getInnerWidth(), getHalfContentWidth(), false);
        ScrollPane panel = createStyledPanel(group);
        group.replaceWith(panel);
        panel.add(option);
        panel.updateContentHeight();
        int w = option.width + (group.width - group.getContentWidth()) + 4;
        if (w < group.width) {
            group.setWidth(w);
        }

        return group;
    }

    public final ChoiceGroup createLayoutForItems(String[] labels, FontRenderer[] fonts, int selected) {
        ChoiceGroup group = new ChoiceGroup(innerMargin, outerMargin,
                getInnerWidth(), getHalfContentWidth(), false);
        ScrollPane panel = createStyledPanel(group);
        group.replaceWith(panel);
        TextLabel selectedLabel = null;
        int i = 0;

        int maxWidth;
        for (maxWidth = 0; i < labels.length; ++i) {
            TextLabel label = new TextLabel(0, 0, panel.getItemWidth(),
                    fonts[i], labels[i]);
            if (i == selected) {
                selectedLabel = label;
            }

            label.color = fonts[i].getStoredColor();
            panel.add(label);
            label.setX(2);
            maxWidth = Math.max(maxWidth, label.getMaxLineWidth());
        }

        selected = panel.navController.target.height;
        // too little room: shorten the selected entry to a single line
        if (selectedLabel != null && group.getContentHeight() < selected) {
            selectedLabel.setEllipsized(true);
            selectedLabel.setMaxLines(1);
            maxWidth = Math.max(maxWidth, selectedLabel.getMaxLineWidth());
        }

        panel.updateContentHeight();
        selected = maxWidth + (group.width - group.getContentWidth()) + 4;
        if (selected < group.width) {
            group.setWidth(selected);
        }

        return group;
    }

    public final void drawWrappedText(GraphicsContext g, String text, boolean highlight) {
        int maxWidth = width - 14;
        String[] lines = TextUtil.split(text, '\n');
        Vector wrapped = new Vector();

        int top;
        for (top = 0; top < lines.length; ++top) {
            String[] part = TextLayout.wrapText(bodyFont, lines[top],
                    maxWidth, 3, iconLayers);

            for (int j = 0; j < part.length; ++j) {
                wrapped.addElement(part[j]);
            }
        }

        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        if (lines.length != 0) {
            int[] size = TextLayout.measureLines(null, bodyFont, lines, 0, 0,
                    iconLayers);
            int w = size[0] + 4;
            int h = size[1] + 4;
            int x = (width - w) / 2;
            top = height - 4 - h - footerHeight;
            if (LocationReporter.isAllowed()) {
                top -= getTouchIconHeight();
            }

            int color;
            if (highlight) {
                color = -65536;
            } else {
                color = -16777216;
            }

            int fill;
            if (!highlight) {
                fill = -3355648;
            } else {
                fill = -1;
            }

            int boxW = w + 1;
            w = h + 1;
            h = x - 1;
            int boxY = top - 1;
            Graphics g2 = g.graphics;
            // shadow first, then the filled and outlined box one pixel up-left
            g.graphics.setColor(-11842741);
            g2.fillRoundRect(x, top, boxW + 1, w + 1, 8, 8);
            g2.setColor(fill);
            g2.fillRoundRect(h, boxY, boxW, w, 8, 8);
            g2.setColor(color);
            g2.drawRoundRect(h, boxY, boxW, w, 8, 8);
            g.setColor(color);
            TextLayout.measureLinesInto(g, bodyFont, lines, x + 2, top + 2,
                    iconLayers, size);
        }
    }

    public final void drawLabel(GraphicsContext g, boolean left, Mode label) {
        if (label != null) {
            String text = label.name;
            String prefix;
            if (left) {
                prefix = secondaryName;
            } else {
                prefix = description;
            }
            if (prefix != null) {
                text = (new StringBuffer(String.valueOf(prefix))).append(text).toString();
            }

            int textWidth = footerFont.getStringWidth(text) + 3;
            int barHeight = footerHeight;

            g.setColor(-1);
            if (LocationReporter.isAllowed()) {
                int x = (width / 2 - textWidth) / 2;
                if (!left) {
                    x += width / 2;
                }

                int y = height - footerFont.getFontHeight()
                        - (footerHeight - footerFont.getFontHeight()) / 2;
                TextLayout.drawText(g, footerFont, text, x, y,
                        new int[2], iconLayers);
            } else {
                int x;
                if (!left) {
                    x = width - textWidth;
                } else {
                    x = 0;
                }

                g.fillRect(x + 1, height - barHeight + 1, textWidth - 1,
                        barHeight);
                g.setColor(-16777216);
                g.drawLine(x, height - barHeight + 1, x, height);
                g.drawLine(x + 1, height - barHeight, x + textWidth - 1,
                        height - barHeight);
                g.drawLine(x + textWidth, height - barHeight + 1, x + textWidth, height);
                TextLayout.drawText(g, footerFont, text, x + 2,
                        height - barHeight + 2, new int[2], iconLayers);
            }

        }
    }

    public final void markImageLoaded(String url) {
        String stored = PreferenceStore.getString("RemoteImages");
        if (!TextUtil.isEmpty(stored)) {
            stored = new StringBuffer(String.valueOf(stored)).append(url).append('|').toString();
        } else {
            stored = new StringBuffer(String.valueOf(url)).append('|').toString();
        }

        PreferenceStore.putString("RemoteImages", stored);
        if (url.equals(null)) {
            LocationReporter.getInstance().getStore().flush();
        }

        VectorPath composite = (VectorPath) iconLayers;
        Alignment icon = null;
        if (!url.equals(buildHostedImageUrl(getKeysIconName()))) {
            if (!url.equals(buildHostedImageUrl(getBlankIconName()))) {
                if (!url.equals(buildHostedImageUrl(getArrowsIconName()))) {
                    if (!url.equals(buildHostedImageUrl("external_warning"))) {
                        if (!url.equals(buildHostedImageUrl("route_icon"))) {
                            if (!url.equals(buildHostedImageUrl("clock"))) {
                                if (!url.equals(buildHostedImageUrl("arrow_in_directions"))) {
                                    if (!url.equals(buildHostedImageUrl(getVoiceSearchIconName()))) {
                                        if (!url.equals(buildHostedImageUrl(getBackIconName()))) {
                                            if (!url.equals(buildHostedImageUrl(getFriendIconsName()))) {
                                                if (!url.equals(buildHostedImageUrl(getFriendFfIconName()))) {
                                                    if (url.equals(buildHostedImageUrl("alert"))) {
                                                        icon = createAlertIcon();
                                                    }
                                                } else {
                                                    icon = createFriendIcon();
                                                }
                                            } else {
                                                icon = createFriendIconsIcon();
                                            }
                                        } else {
                                            icon = loadSprite(getBackIconName(), "");
                                        }
                                    } else {
                                        icon = loadSprite(getVoiceSearchIconName(), "");
                                    }
                                } else {
                                    icon = createArrowIcon();
                                }
                            } else {
                                icon = createClockIcon();
                            }
                        } else {
                            icon = createRouteIcon();
                        }
                    } else {
                        icon = createWarningIcon();
                    }
                } else {
                    icon = createArrowsIcon();
                }
            } else {
                icon = createBlankIcon();
            }
        } else {
            icon = createKeysIcon();
        }

        if (icon != null) {
            composite.replaceFont(icon);
        }

    }

    public UIHelper(int width, int height, int padding, boolean compact) {
        this.width = width;
        this.height = height;
        basePadding = padding;
        boolean big;
        if (LocationReporter.getInstance().getFontFactory()
                .createFontRenderer(2, false, false, 0, false)
                .getFontHeight() > 21) {
            big = true;
        } else {
            big = false;
        }

        highRes = big;
        if (LocationReporter.isTestMode()) {
            highRes = true;
        }
        // forced off regardless of the checks above
        highRes = false;
        byte slot;
        if (!highRes) {
            slot = 0;
        } else {
            slot = 1;
        }

        themeIndex = slot;
        if (!LocationReporter.useNativeCommands) {
            LocationReporter reporter = LocationReporter.getInstance();
            if (!LocationReporter.isAllowed()) {
                slot = 2;
            } else {
                slot = 3;
            }
            footerFont = reporter.getFontFactory().createFontRenderer(slot, false, false, 0, false);
            footerHeight = footerFont.getFontHeight() + 2 + getIconSize();
            if (LocationReporter.leftSoftKey == 113) {
                secondaryName = "";
                description = "";
            }
        } else {
            footerFont = null;
            footerHeight = 0;
        }

        try {
            LocationReporter.getInstance().getConverter().loadImage(buildImageUrl("darken_image"));
        } catch (IOException e) {
            throw new RuntimeException("darken_image");
        }

        bodyFont = LocationReporter.getInstance().getFontFactory()
                .createFontRenderer(1, false, false, 0, false);
        iconLayers = new VectorPath(createBlankIcon(), createKeysIcon());
        addSprite(createArrowsIcon());
        addSprite(createWarningIcon());
        addSprite(createRouteIcon());
        addSprite(createClockIcon());
        addSprite(createArrowIcon());
        addSprite(createAlertIcon());
        directionGlyphs = new PlayerSession();
        addSprite(directionGlyphs);
        inputSource = new InputSource(50);
        addSprite(inputSource);
        addSprite(new AuthManager(buildImageUrl("blue_location"), ""));
        addSprite(createFriendIconsIcon());
        addSprite(createFriendIcon());
        if (!highRes) {
            slot = 11;
        } else {
            slot = 16;
        }

        addSprite(new AuthManager(LocationReporter.getInstance()
                .getConverter().createImage(slot, slot), '\ued3e'));
        textStyle = iconLayers;
        if (LocationReporter.isAllowed()) {
            touchIcons = new AuthManager(buildImageUrl("touchscreen_icons"), "");
            touchIcons = new VectorPath(touchIcons, new AuthManager(buildImageUrl("touchscreen_icon_glow"), ""));
        } else {
            touchIcons = null;
        }

        locationIcons = new ImageWrapper[2];
        locationIcons[0] = loadImage("blue_location");
        locationIcons[1] = loadImage("grey_location");
    }

    public final void drawIconForMode(boolean active, int mode, GraphicsContext g, int x, int y) {
        char glyph;
        if (active) {
            glyph = '\ued49';
        } else {
            glyph = '\ued4a';
        }

        switch (mode) {
            case 0:
                getSmallProfileIcon().drawChar(glyph, g, x, y);
                return;
            case 1:
                getProfileIcon().drawChar(glyph, g, x, y);
                break;
            case 2:
                if (highRes) {
                    getBigProfileIcon().drawChar(glyph, g, x, y);
                } else {
                    getProfileIcon().drawChar(glyph, g, x, y);
                }
        }

    }

    public final int getIconHeightForMode(int mode) {
        switch (mode) {
            case 0:
                return getSmallProfileIcon().getCharHeight('\ued49');
            case 1:
                return getProfileIcon().getCharHeight('\ued49');
            case 2:
                if (highRes) {
                    return getBigProfileIcon().getCharHeight('\ued49');
                } else {
                    return getProfileIcon().getCharHeight('\ued49');
                }
            default:
                return -1;
        }
    }

    public final int getIconWidthForMode(int mode) {
        switch (mode) {
            case 0:
                return getSmallProfileIcon().getCharWidth('\ued49');
            case 1:
                return getProfileIcon().getCharWidth('\ued49');
            case 2:
                if (highRes) {
                    return getBigProfileIcon().getCharWidth('\ued49');
                } else {
                    return getProfileIcon().getCharWidth('\ued49');
                }
            default:
                return -1;
        }
    }

    public final int getMarkerWidth(byte type) {
        switch (type) {
            case 1:
            case 13:
                return getSearchMarkerIcon().getCharWidth('\ued00');
            case 2:
            case 10:
                return getSearchMarkerIcon().getCharWidth('\ued01');
            case 3:
                return directionGlyphs.getCharWidth('t');
            case 4:
                return directionGlyphs.getCharWidth('s');
            case 5:
                return directionGlyphs.getCharWidth('e');
            case 6:
                return getStarIcon().getCharWidth('S');
            case 7:
            case 8:
            case 9:
            default:
                return 0;
            case 11:
                return getSearchMarkerIcon().getCharWidth('\ued02');
            case 12:
                return getAdMarkerIcon().getCharWidth('\ued1d');
            case 14:
                return getFriendPlacardIcon().getCharWidth('\ued40');
            case 15:
                return getInexactMarkerIcon().getCharWidth('\ued2a');
        }
    }

    public final int getMarkerHeight(byte type) {
        switch (type) {
            case 1:
            case 13:
                return getSearchMarkerIcon().getCharHeight('\ued00');
            case 2:
            case 10:
                return getSearchMarkerIcon().getCharHeight('\ued01');
            case 3:
                return directionGlyphs.getCharHeight('t');
            case 4:
                return directionGlyphs.getCharHeight('s');
            case 5:
                return directionGlyphs.getCharHeight('e');
            case 6:
                return getStarIcon().getCharHeight('S');
            case 7:
            case 8:
            case 9:
            default:
                return 0;
            case 11:
                return getSearchMarkerIcon().getCharHeight('\ued02');
            case 12:
                return getAdMarkerIcon().getCharHeight('\ued1d');
            case 14:
                return getFriendPlacardIcon().getCharHeight('\ued40');
            case 15:
                return getInexactMarkerIcon().getCharHeight('\ued2a');
        }
    }



    public int getTypeId() {
        return getMinimumRowHeight();
    }

    public boolean isEnabled() {
        return isClickable();
    }

    public boolean isExclusive() {
        return isDraggable();
    }

    public boolean isPersistent() {
        return isFocusable();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        writeDetails(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readState(in);
    }
}
