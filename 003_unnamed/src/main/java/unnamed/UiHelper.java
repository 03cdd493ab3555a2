/*
 * Holds screen-wide UI state in static fields (margins, density, sign-in session, cached memory
 * figures) and, per instance, one page of place search results together with the glyph fonts used
 * to paint map markers, status bubbles and menus. The four-argument screen constructor builds the
 * layered glyph font chain and loads the marker images, and it must be registered with setInstance
 * before getInstance, writeTo or any layout helper relies on it. A request instance is built from
 * a query string, codec and position; writeTo serializes it as a length-prefixed ProtoMessage, and
 * readFrom, on the same or a fresh instance, fills places from the reply, sorts them by latitude
 * and learns the page size. writeCompact stores a result with the field numbers readFrom reads
 * back, and read rebuilds one from that form. Icon strips are loaded lazily by getters and most
 * are cached in instance fields after the first call.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UiHelper implements Storable, Sizable {
    /**
     * Refresh interval, in milliseconds, used after a slow memory query; set to 3000 in the static
     * block.
     */
    private static int memoryRefreshMs;
    private static UiHelper instance;
    private static boolean loggedIn;
    private static String userName;
    /**
     * Starts at Long.MIN_VALUE so the first call to updateMemoryStats always queries the runtime.
     */
    private static long nextMemoryRefresh = Long.MIN_VALUE;
    private static Coordinate sessionLocation;
    private static String sessionToken;
    private static int authState;
    /**
     * Cached by updateMemoryStats and read by the memory getters; both are truncated from long to
     * int.
     */
    private static int freeMemory;
    private static int totalMemory;
    /**
     * Short refresh interval used when the runtime query finished faster than
     * fastCheckThresholdMs.
     */
    private static int fastMemoryRefreshMs = 200;
    private static int defaultVerticalMargin;
    private static int defaultHorizontalMargin;
    private static int fastCheckThresholdMs;
    /**
     * Learned page size for limited results; -1 means not yet learned, and readFrom sets it at
     * most once.
     */
    private static int itemLimit;
    /**
     * Shared by every instance; setSize resets both margins from their defaults, so the last call
     * wins.
     */
    public static int horizontalMargin;
    public static int verticalMargin;
    public static int densityIndex;
    /**
     * Two images filled by the screen constructor; loadIconImage leaves an entry null when loading
     * fails, which isLocationReady reports.
     */
    public static GameImage[] locationIcons;
    /**
     * Chooses the high-density asset names in the name helpers and lazy getters below.
     */
    public static boolean highRes;
    private GlyphFont streetviewArrows;
    private CanvasFont messageFont;
    private GlyphFont searchMarkersIcon;
    private GlyphFont targetStrip;
    private GlyphFont friendProfileSml;
    public String displayName;
    private GlyphFont greenPointerStrip;
    private GlyphFont streetviewArrowsFull;
    private GlyphFont loadingIcon;
    private GlyphFont adMarker;
    private long lastUpdated;
    private String alternateName;
    private GlyphFont arrowGlyphs;
    private GlyphFont inexactMarker;
    private GlyphFont redX;
    /**
     * Places of this result page; never null after construction, but readFrom drops it to null if
     * memory runs out while decoding.
     */
    private Place[] places;
    private GlyphFont star;
    /**
     * Indices into places in the order sortItems produces; rebuilt whenever places is replaced.
     */
    private int[] sortOrder;
    private GlyphFont friendPlacards;
    private Coordinate location;
    private GlyphFont friendProfileBig;
    private GlyphFont friendProfileMed;
    public int kind;
    /**
     * In the screen instance this holds the screen height (setSize stores it and drawing code uses
     * it as the bottom edge); in a result instance it is the selected place index, -1 for none.
     */
    public int selectedIndex;
    public String sharedName;
    public GlyphFont glyphFont;
    public int originX;
    public String secondaryName;
    public String label;
    /**
     * In the screen instance the screen width in pixels; in a result instance the total result
     * count from reply field 13, or -1 when the reply omits it.
     */
    public int width;
    public Listener listener;
    public String extraLabel;
    public String imageUrl;
    public boolean privacyHidden;
    public String[] tags;
    /**
     * In the screen instance the height of the bottom bar; in a result instance it travels with
     * originX and the location through FixedVector.toMessage.
     */
    public int barHeight;
    public CanvasFont bubbleFont;
    /**
     * Set by readFrom when the reply carries detail field 9; only then does getItemLimit use the
     * learned itemLimit.
     */
    public boolean limited;
    public Codec codec;
    public TagSet tagSet;
    public IconCache iconCache;
    public int version;
    public ResultCallback callback;
    /**
     * For a search started to pick a place (such as a directions endpoint), the handler that takes
     * the chosen place; null for a plain search. Set by the code that sends the request.
     */
    public LocationCommandHandler commandHandler;
    public GlyphFont touchIcons;
    /**
     * Selection state driven by setSpacing: 0 before any selection, 1 after the first one;
     * setSpacing also logs for the value 2.
     */
    public byte flags;
    public String caption;
    /**
     * Index of the first result of this page within the whole search; copyWithOffset sets it for
     * the next page.
     */
    public int offset;
    public String note;
    /**
     * Passed through unchanged as request field 16 by writeTo.
     */
    public int extraFlags;

    static {
        // Default intervals, threshold and margins; itemLimit starts unlearned.
        memoryRefreshMs = 3000;
        fastCheckThresholdMs = 50;
        itemLimit = -1;
        defaultVerticalMargin = 5;
        defaultHorizontalMargin = 5;
    }

    /**
     * Each of these name helpers picks the asset name for the current density; the names feed
     * loadIcon, and cacheRemoteImage matches them through getHostedImageUrl.
     */
    private static String getArrowsIconName() {
        if (highRes) {
            return "arrows-big";
        }
        return "arrows-small";
    }

    private static String getVoiceSearchIconName() {
        if (highRes) {
            return "voice_search_bb_big";
        }
        return "voice_search_bb";
    }

    private static String getFriendIconName() {
        if (highRes) {
            return "friend_ff_user_hr";
        }
        return "friend_ff_user";
    }

    private static String getEmptyIconName() {
        if (highRes) {
            return "";
        }
        return "";
    }

    private static String getFriendProfileMedName() {
        if (!highRes) {
            return "friend_profile_med";
        }
        return "friend_profile_med_hr";
    }

    private static String getBackIconName() {
        if (!highRes) {
            return "back_bb";
        }
        return "";
    }

    private static String getFriendIconsName() {
        if (!highRes) {
            return "friend_icons";
        }
        return "friend_icons_hr";
    }

    private static String getKeysIconName() {
        if (!highRes) {
            return "keys";
        }
        return "";
    }

    /**
     * Constant type code of this storable, independent of the kind field that readFrom fills.
     */
    public int getKind() {
        return 30;
    }

    /**
     * A search is a request the user waits for, sent as soon as it is queued; it is not a
     * background poll.
     */
    public boolean isVisible() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isActive() {
        return false;
    }

    public static int getNoValue() {
        return -22;
    }

    public static int getTabSize() {
        return 12;
    }

    public static int getRowGap() {
        return 12;
    }

    /**
     * Session accessors return whatever setSession, setAuthState or clearSession last stored.
     */
    public static int getAuthState() {
        return authState;
    }

    public static Coordinate getCurrentSession() {
        return sessionLocation;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getSessionToken() {
        return sessionToken;
    }

    /**
     * Builds the scroll pane that fills a framed panel, sized to the panel's inner width and
     * outline mode, with fixed border, highlight, shadow and arrow colours; createLayoutWith,
     * createMenuFor and createChoiceMenu all use it.
     */
    public static ScrollPane createPanel(OutlinedText outlinedText) {
        ScrollPane outline = new ScrollPane(0, 0, outlinedText.getInnerWidth(), outlinedText.getOutlineMode(), false);
        outline.borderColor = -3618616;
        outline.highlightColor = -3618616;
        outline.shadowColor = -16777216;
        outline.arrowColor = -11842741;
        return outline;
    }

    /**
     * Paints a full 360-degree ellipse inside the box at point with size i by i2: first filled
     * with i4, then outlined with i3, and the graphics colour is reset to 0 afterwards.
     */
    public static void drawArcMarker(GraphicsCanvas graphicsCanvas, Point point, int i, int i2, int i3, int i4) {
        graphicsCanvas.applyColorNoOp(i4);
        graphicsCanvas.fillArc(point.x, point.y, i, i2, 0, 360);
        graphicsCanvas.applyColorNoOp(i3);
        graphicsCanvas.drawArc(point.x, point.y, i, i2, 0, 360);
        graphicsCanvas.setGraphicsColor(0);
    }

    /**
     * Builds a choice menu with no highlighted entry (-1) and then places its mark at (i, i2).
     */
    public final FramedPanel createPopupMenu(String[] strArr, CanvasFont[] font2Arr, int i, int i2) {
        FramedPanel createChoiceMenu = createChoiceMenu(strArr, font2Arr, -1);
        createChoiceMenu.setMark(i, i2);
        return createChoiceMenu;
    }

    /**
     * Unpacks labels and fonts from the vector and builds the menu with entry i highlighted.
     */
    public final FramedPanel drawMenuFromIcon(FixedVector fixedVector, int i) {
        return createChoiceMenu(FixedVector.getStrings(fixedVector), FixedVector.getFonts(fixedVector), i);
    }

    /**
     * Every icon strip is created here from the resource path "/" + name + ".png" and the second
     * argument passed to FixedVector.
     */
    private GlyphFont loadIcon(String str, String str2) {
        return new FixedVector(getImagePath(str), str2);
    }

    public final FramedPanel createLayout(boolean z, boolean z2) {
        return createLayoutWith(z, z2, false);
    }

    /**
     * Rebuilds a stored result from the compact form writeCompact wrote, then forces version 2 and
     * selectedIndex -1 so no place starts selected. lastUpdated stays 0 here, so readFrom logs no
     * latency event.
     */
    public static UiHelper read(DataInput dataInput) {
        UiHelper uiHelper = new UiHelper();
        uiHelper.readFrom(dataInput);
        uiHelper.version = 2;
        uiHelper.selectedIndex = -1;
        return uiHelper;
    }

    /**
     * Next-page request: shares the query, codec, position and version of this one, starts at
     * offset i and has no places yet.
     */
    public UiHelper copyWithOffset(int i) {
        return new UiHelper(this, i);
    }

    /**
     * Wraps the current chain and the new font in one more VectorShape, so each call adds a layer;
     * the order of calls in the constructor fixes the layering.
     */
    private void addOverlay(GlyphFont glyphFont) {
        this.glyphFont = new VectorShape(this.glyphFont, glyphFont);
    }

    public UiHelper(int i, int i2, int i3) {
        this(i, i2, i3, false);
    }

    /**
     * Picks one of three loading frames from the clock: (time / 256) % 3 is added to the base
     * glyph, so the frame changes every 256 ms. For example at 1000 ms, 1000 / 256 = 3 and 3 % 3 =
     * 0 gives the first frame. Storing the time also makes isIdle return false for the next 256
     * ms.
     */
    public final void drawLoading(GraphicsCanvas graphicsCanvas, int i, int i2) {
        this.lastUpdated = System.currentTimeMillis();
        char c = (char) (60716 + ((int) ((this.lastUpdated / 256) % 3)));
        getLoadingIcon().paintGlyph(c, graphicsCanvas, i, i2);
    }

    public final void drawIcon(char c, GraphicsCanvas graphicsCanvas, int i, int i2) {
        getFriendPlacards().paintGlyph(c, graphicsCanvas, i, i2);
    }

    /**
     * Centres the letter glyph on (i, i2) using its width and advance.
     */
    private void drawTurnLetter(GraphicsCanvas graphicsCanvas, int i, int i2, char c) {
        GlyphFont glyphFont = this.arrowGlyphs;
        glyphFont.paintGlyph(c, graphicsCanvas, i - (glyphFont.getGlyphWidth(c) / 2), i2 - (this.arrowGlyphs.getGlyphAdvance(c) / 2));
    }

    /**
     * Draws a filled diamond centred on (i, i2) with half-size i3: each step draws a row i5 above
     * and one i5 below the centre, widening by one pixel on both sides as i5 shrinks. For i3 = 2
     * the rows at offsets 2, 1 and 0 are 1, 3 and 5 pixels wide, and the centre row is drawn
     * twice.
     */
    public static void drawDiamond(GraphicsCanvas graphicsCanvas, int i, int i2, int i3) {
        int i4 = i;
        for (int i5 = i3; i5 >= 0; i5--) {
            graphicsCanvas.drawLine(i4, i2 - i5, i, i2 - i5);
            graphicsCanvas.drawLine(i4, i2 + i5, i, i2 + i5);
            i++;
            i4--;
        }
    }

    /**
     * Logs the IOException and returns null instead of throwing, so a missing image only leaves
     * its slot empty.
     */
    private GameImage loadIconImage(String str) {
        try {
            return LocationReporter.getInstance().getDeviceStore().loadImage(getImagePath(str));
        } catch (IOException e) {
            EventLogger.logFatal("UI-UIHelper", e);
            return null;
        }
    }

    /**
     * Uses the location read from the reply, falling back to the codec's home location when none
     * was set.
     */
    public Coordinate getLocationOrDefault() {
        Coordinate coordinate = this.location;
        if (coordinate == null) {
            return this.codec.homeLocation;
        }
        return coordinate;
    }

    /**
     * Returns null for an empty display name; when Place.isPlaceholderName accepts the display
     * name and an alternate name exists, the alternate name is returned instead.
     */
    public String getDisplayName() {
        if (!StringUtil.isNullOrEmpty(this.displayName)) {
            if (Place.isPlaceholderName(this.displayName) && !StringUtil.isNullOrEmpty(this.alternateName)) {
                return this.alternateName;
            }
            return this.displayName;
        }
        return null;
    }

    /**
     * Computed from the screen height held in selectedIndex: height minus both vertical margins
     * minus the bar, and with z also minus the message font ascent plus 4. For a height of 320,
     * margin 5, bar 20 and ascent 14, 320 - 10 - 20 = 290 and with z 290 - 18 = 272.
     */
    public final int getContentWidth(boolean z) {
        int i = (this.selectedIndex - (verticalMargin * 2)) - this.barHeight;
        int i2 = z ? this.messageFont.getAscent() + 4 : 0;
        return i - i2;
    }

    /**
     * On soft-key devices paints a gradient bar along the bottom edge with a divider at the
     * centre; then draws both bubbles, and requiresSignIn decides which tag goes on which side.
     */
    public final void drawHeader(GraphicsCanvas graphicsCanvas, Tag tag, Tag tag2) {
        if (LocationReporter.hasSoftKeys()) {
            HtmlBox.fillVerticalGradient(graphicsCanvas, -10784626, -12429967, 0, this.selectedIndex - this.barHeight, this.width, this.barHeight);
            graphicsCanvas.setGraphicsColor(-11842741);
            graphicsCanvas.drawLine(this.width / 2, this.selectedIndex - this.barHeight, this.width / 2, this.selectedIndex);
        }
        drawBubble(graphicsCanvas, !LocationReporter.requiresSignIn(), tag);
        drawBubble(graphicsCanvas, LocationReporter.requiresSignIn(), tag2);
    }

    /**
     * Returns 0 for a null tag; on soft-key devices each label owns half the screen width,
     * otherwise the label's width in the platform font is measured.
     */
    public final int measureLabelWidth(Tag tag) {
        if (tag != null) {
            CanvasFont font = LocationReporter.getInstance().getPlatform().createFont(2, false, false, 0, false);
            if (!LocationReporter.hasSoftKeys()) {
                return font.stringWidth(tag.label);
            }
            return this.width / 2;
        }
        return 0;
    }

    /**
     * With i == -1 originX and barHeight come from appState; otherwise both are set to i * 10, for
     * example i = 3 gives 30 and 30. i2 becomes the version and i3 the extra flags.
     */
    public UiHelper(String str, Codec codec, AppState appState, int i, int i2, int i3, ResultCallback callback) {
        this(str, codec, i == -1 ? appState.getOriginX() : i * 10, i == -1 ? appState.getBarHeight() : i * 10, i2, i3);
        this.callback = callback;
    }

    /**
     * An empty token is stored as null so later checks only need to test for null.
     */
    public static void setSession(String str, Coordinate coordinate, String str2) {
        userName = str;
        sessionLocation = coordinate;
        if (StringUtil.isNullOrEmpty(str2)) {
            str2 = null;
        }
        sessionToken = str2;
    }

    // Refreshes the cached memory figures; backs off when the query itself was slow.
    private static void updateMemoryStats() {
        long currentTimeMillis = System.currentTimeMillis();
        // The elapsed time of the two runtime calls picks the next interval: if they took 10 ms
        // (under the 50 ms threshold) the next refresh is 200 ms later; if they took 60 ms it is
        // 3000 ms later.
        if (currentTimeMillis >= nextMemoryRefresh) {
            Runtime runtime = Runtime.getRuntime();
            freeMemory = (int) runtime.freeMemory();
            totalMemory = (int) runtime.totalMemory();
            int interval;
            if ((int) (System.currentTimeMillis() - currentTimeMillis) < fastCheckThresholdMs) {
                interval = fastMemoryRefreshMs;
            } else {
                interval = memoryRefreshMs;
            }
            nextMemoryRefresh = currentTimeMillis + interval;
        }
    }

    /**
     * Resets every session field together, including authState back to 0.
     */
    public static void clearSession() {
        loggedIn = false;
        userName = null;
        sessionToken = null;
        sessionLocation = null;
        authState = 0;
    }

    public static void setLoggedIn(boolean z) {
        loggedIn = z;
    }

    public static void setAuthState(int i) {
        authState = i;
    }

    /**
     * Must be called before getInstance, which throws when no instance is registered; writeTo
     * reads screen sizes from this instance.
     */
    public static void setInstance(UiHelper uiHelper) {
        instance = uiHelper;
    }

    public byte getFlags() {
        return this.flags;
    }

    /**
     * Returns the selected index, not the number of places.
     */
    public int getCount() {
        return this.selectedIndex;
    }

    /**
     * Returns the number of places on this page.
     */
    public int getWidth() {
        return this.places.length;
    }

    public void setFlags(byte b) {
        this.flags = b;
    }

    /**
     * Returns the place index stored at sorted position i; i must be within the places array.
     */
    public int getItemWidth(int i) {
        return this.sortOrder[i];
    }

    /**
     * Rounds to the nearest multiple of 1024 and divides by 1024: 1535 gives (1535 + 512) >> 10 =
     * 1 and 1536 gives 2. The arithmetic shift rounds negative sums toward negative infinity.
     */
    public static int pixelsToTiles(int i) {
        return (i + 512) >> 10;
    }

    /**
     * Null when nothing is selected (-1) or the index is past the last place.
     */
    public Locatable getFirstItem() {
        return getItem(this.selectedIndex);
    }

    /**
     * Unlike the cached getters further down, each of these getters builds a new strip on every
     * call.
     */
    private GlyphFont getClockIcon() {
        return loadIcon("clock", "");
    }

    private GlyphFont getArrowIcon() {
        return loadIcon("arrow_in_directions", "");
    }

    private GlyphFont getAlertIcon() {
        return loadIcon("alert", "");
    }

    private GlyphFont getRouteIcon() {
        return loadIcon("route_icon", "");
    }

    private GlyphFont getWarningIcon() {
        return loadIcon("external_warning", "");
    }

    private GlyphFont getFriendIcon() {
        return loadIcon(getFriendIconName(), "");
    }

    private GlyphFont getFriendIcons() {
        return loadIcon(getFriendIconsName(), "");
    }

    private GlyphFont getEmptyIcon() {
        return loadIcon(getEmptyIconName(), "");
    }

    private GlyphFont getKeysIcon() {
        return loadIcon(getKeysIconName(), "");
    }

    private GlyphFont getArrowsIcon() {
        return loadIcon(getArrowsIconName(), "");
    }

    /**
     * Page number from offset and page size: offset 20 with a page size of 10 gives 2.
     */
    public int getPageIndex() {
        return this.offset / getItemLimit();
    }

    public final int getHalfWidth() {
        return getContentWidth(true) / 2;
    }

    /**
     * Converts half of the content height into the inner size FramedPanel reports for it.
     */
    public final int getTileHalfWidth() {
        return FramedPanel.getInnerSize(getHalfWidth());
    }

    public boolean isPersistent() {
        return true;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isExpired() {
        return false;
    }

    public static int getDefaultIndex() {
        return 0;
    }

    /**
     * Each memory getter refreshes the cached figures first, so the values may be up to one
     * refresh interval old.
     */
    public static int getTotalMemory() {
        updateMemoryStats();
        return totalMemory;
    }

    public static int getFreeMemory() {
        updateMemoryStats();
        return freeMemory;
    }

    public static int getMemoryUsagePercent() {
        updateMemoryStats();
        // Used share in whole percent: total 2000000 and free 500000 give 1500000 * 100 / 2000000
        // = 75.
        return (totalMemory - freeMemory) * 100 / totalMemory;
    }

    public static int getUsedMemory() {
        updateMemoryStats();
        return totalMemory - freeMemory;
    }

    /**
     * Screen width minus the horizontal margin on both sides.
     */
    public final int getInnerWidth() {
        return this.width - (horizontalMargin * 2);
    }

    /**
     * Advance of the reference touch glyph plus the touch padding on both sides; touchIcons is
     * only built on soft-key devices, so this needs one.
     */
    public final int getTouchIconSpace() {
        return this.touchIcons.getGlyphAdvance('\ued2f') + (getTouchPadding() * 2);
    }

    /**
     * Offset that centres the reference touch glyph within one item height.
     */
    public final int getTouchIconOffset() {
        return (getItemHeight() - this.touchIcons.getGlyphWidth('\ued2f')) / 2;
    }

    public final int getLoadingWidth() {
        return getLoadingIcon().getGlyphWidth('\ued2c');
    }

    /**
     * Empty result with no places or tags and unknown total (-1); read fills it from a stream.
     */
    public UiHelper() {
        this.places = new Place[0];
        this.tags = new String[0];
        this.width = -1;
        this.label = "";
    }

    /**
     * Places are sorted by latitude immediately, so sortOrder matches them from the start.
     */
    public UiHelper(Place[] placeArr, String str, String str2, int i) {
        this.places = new Place[0];
        this.tags = new String[0];
        this.width = -1;
        this.label = "";
        this.places = placeArr;
        sortItems();
        this.imageUrl = str;
        this.sharedName = str2;
        this.kind = i;
    }

    /**
     * Copies only the request fields; places and tags start empty and lastUpdated is set to now.
     */
    private UiHelper(UiHelper uiHelper, int i) {
        this.places = new Place[0];
        this.tags = new String[0];
        this.width = -1;
        this.label = "";
        this.lastUpdated = System.currentTimeMillis();
        this.sharedName = uiHelper.sharedName;
        this.codec = uiHelper.codec;
        this.barHeight = uiHelper.barHeight;
        this.originX = uiHelper.originX;
        this.version = uiHelper.version;
        this.offset = i;
    }

    /**
     * Request constructor: lastUpdated is set here, which lets readFrom log how long the reply
     * took.
     */
    public UiHelper(String str, Codec codec, int i, int i2, int i3, int i4) {
        this.places = new Place[0];
        this.tags = new String[0];
        this.width = -1;
        this.label = "";
        this.lastUpdated = System.currentTimeMillis();
        this.offset = 0;
        this.sharedName = str;
        this.codec = codec;
        this.barHeight = i2;
        this.originX = i;
        this.version = i3;
        this.extraFlags = i4;
    }

    /**
     * Result built from places already in hand, with version 2 and an empty query; places are
     * sorted at once.
     */
    public UiHelper(Place[] placeArr, Codec codec, int i, int i2) {
        this.places = new Place[0];
        this.tags = new String[0];
        this.width = -1;
        this.label = "";
        this.version = 2;
        this.sharedName = "";
        this.codec = codec;
        this.originX = i;
        this.barHeight = i2;
        this.places = placeArr;
        sortItems();
    }

    /**
     * Screens of at most 57600 pixels get no margins: 240 by 240 is exactly 57600 and drops them,
     * while 240 by 320 (76800) keeps the defaults of 5.
     */
    public final void setSize(int i, int i2) {
        this.width = i;
        this.selectedIndex = i2;
        verticalMargin = defaultVerticalMargin;
        horizontalMargin = defaultHorizontalMargin;
        if (this.selectedIndex * this.width <= 57600) {
            verticalMargin = 0;
            horizontalMargin = 0;
        }
    }

    /**
     * Page number of this result within its search, from its offset and page size.
     */
    public int getPageCount() {
        return this.offset / getItemLimit();
    }

    /**
     * The places of this result, as handed to listeners.
     */
    public Object[] getSubtitleItems() {
        return this.places;
    }

    /**
     * Page size is 10 unless this result is limited and a page size has been learned by readFrom.
     */
    public int getItemLimit() {
        return (!this.limited || itemLimit == -1) ? 10 : itemLimit;
    }

    /**
     * True once more than 256 ms have passed since the last loading frame or construction.
     */
    public final boolean isIdle() {
        return System.currentTimeMillis() - this.lastUpdated > 256;
    }

    public static UiHelper getInstance() {
        UiHelper uiHelper = instance;
        if (uiHelper != null) {
            return uiHelper;
        }
        throw new IllegalStateException("No UIHelper instance available.");
    }

    /**
     * Picks one of two glyphs depending on whether the app state has an image.
     */
    public static char getIconCharFor(AppState appState) {
        return appState.hasImage() ? '\ued19' : '\ued18';
    }

    /**
     * Needs at least two items and isSupported to be true.
     */
    public static boolean hasMultipleEntries(TabbedPanel outlinedChoice) {
        return outlinedChoice.getItems().size() >= 2 && isSupported();
    }

    /**
     * Prefixes the character with the control character of code 1, as used by the glyph text
     * drawing.
     */
    public static String markChar(char c) {
        return String.valueOf((char) 1) + c;
    }

    /**
     * Hosted path form that cacheRemoteImage compares incoming names against.
     */
    private String getHostedImageUrl(String str) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("hosted_images/").append(str).append(".png");
        return stringBuffer.toString();
    }

    public final String getImagePath(String str) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("/").append(str).append(".png");
        return stringBuffer.toString();
    }

    /**
     * Tile value from pixelsToTiles as a decimal string.
     */
    public static String formatTileIndex(int i) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(pixelsToTiles(i)).append("");
        return stringBuffer.toString();
    }

    /**
     * Only trial builds return the formatted query; other builds return an empty string.
     */
    public String getSharedName() {
        if (LocationReporter.isTrialBuild()) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(Place.formatSharedName(this.sharedName));
            return stringBuffer.toString();
        }
        return "";
    }

    /**
     * Logs a report for the selected place at most once per flag value: it fails when nothing is
     * selected, the place cannot submit or the flag is already marked. The payload joins place id,
     * -1, selected index, query, latitude and longitude with empty separators.
     */
    public boolean submitReport(short s) {
        if (this.selectedIndex != -1) {
            Place place = (Place) getFirstItem();
            if (place.canSubmit() && !place.hasFlag(s)) {
                place.markFlag(s);
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(place.getCid()).append("");
                stringBuffer.append(-1).append("");
                stringBuffer.append(this.selectedIndex).append("");
                stringBuffer.append(this.sharedName).append("");
                stringBuffer.append(getLocationOrDefault().latitude).append("");
                stringBuffer.append(getLocationOrDefault().longitude).append("");
                EventLogger.appendEvent(s, "", stringBuffer.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Extra padding of 4 pixels around touch targets when LocationReporter.isEnabledByDefault is
     * true.
     */
    public static int getTouchPadding() {
        return LocationReporter.isEnabledByDefault() ? 4 : 0;
    }

    public static boolean isSupported() {
        if (LocationReporter.hasSoftKeys()) {
            return false;
        }
        return false;
    }

    /**
     * True only when both marker images loaded.
     */
    public static boolean isLocationReady() {
        GameImage[] gameImageArr = locationIcons;
        return gameImageArr != null && gameImageArr.length == 2 && gameImageArr[0] != null && gameImageArr[1] != null;
    }

    public boolean isKindSix() {
        return this.kind == 6;
    }

    public boolean isKindOne() {
        return this.kind == 1;
    }

    public boolean isKindThree() {
        return this.kind == 3;
    }

    public boolean hasImageUrl() {
        String str = this.imageUrl;
        return (str == null || str.equals("")) ? false : true;
    }

    public boolean hasCaption() {
        return !StringUtil.isNullOrEmpty(this.caption);
    }

    /**
     * Needs both the logged-in flag and a non-empty user name.
     */
    public static boolean isSignedIn() {
        return loggedIn && !StringUtil.isNullOrEmpty(userName);
    }

    public boolean hasTags() {
        String[] strArr = this.tags;
        return strArr != null && strArr.length > 0;
    }

    public boolean hasItems() {
        Place[] placeArr = this.places;
        return placeArr != null && placeArr.length > 0;
    }

    /**
     * Out-of-range indices, including -1, return null instead of throwing.
     */
    public Locatable getItem(int i) {
        if (i < 0 || i >= this.places.length) {
            return null;
        }
        return this.places[i];
    }

    public void setAllItemsFlag(boolean z) {
        for (int i = 0; i < this.places.length; i++) {
            this.places[i].flagged = z;
        }
    }

    /**
     * Position of widget among the ready children of the container, counting only ready ones
     * before it: children [ready, not ready, ready, widget] give 2. Returns -1 when the container
     * has no children, the widget is not ready or it is not found.
     */
    public static int countKindOneBefore(ContainerWidget containerWidget, Widget widget) {
        if (containerWidget.hasChildren() && widget.isReady()) {
            int childCount = containerWidget.getChildCount();
            int i = 0;
            for (int i2 = 0; i2 < childCount; i2++) {
                Widget child = containerWidget.getChild(i2);
                if (child == widget) {
                    return i;
                }
                if (child.isReady()) {
                    i++;
                }
            }
        }
        return -1;
    }

    // Insertion-orders the place indices by latitude into sortOrder.
    private void sortItems() {
        int length = this.places.length;
        this.sortOrder = new int[length];
        for (int i = 0; i < length; i++) {
            int i2 = i;
            // Each new index is inserted before the first sorted place with a strictly smaller
            // latitude and the rest shift right, giving north-first order with equal latitudes
            // kept in arrival order. Latitudes [10, 30, 20] give sortOrder [1, 2, 0]. A place
            // without a location never displaces another and lands after the places already
            // sorted.
            for (int i3 = 0; i3 <= i; i3++) {
                Coordinate location = this.places[this.sortOrder[i3]].getLocation();
                Coordinate location2 = this.places[i].getLocation();
                if (i3 == i || (location != null && location2 != null && location.latitude < location2.latitude)) {
                    int[] iArr = this.sortOrder;
                    int i4 = iArr[i3];
                    iArr[i3] = i2;
                    i2 = i4;
                }
            }
        }
    }

    /**
     * Returns null as soon as any place lacks geometry, and also when no place has a type 2 or 3
     * region with at least one row; otherwise those regions in place order.
     */
    public SlotGrid[] collectReadyItems() {
        Vector vector = new Vector();
        for (int i = 0; i < this.places.length; i++) {
            Region region = this.places[i].geometry;
            if (region == null) {
                return null;
            }
            int count = region.getType();
            if ((count == 2 || count == 3) && (((SlotGrid) region).getRowCount() > 0)) {
                vector.addElement(region);
            }
        }
        if (vector.size() != 0) {
            SlotGrid[] slotGridArr = new SlotGrid[vector.size()];
            vector.copyInto(slotGridArr);
            return slotGridArr;
        }
        return null;
    }

    /**
     * A change of selection is logged as event 5 when flags is 2 and as event 18 when flags is 1,
     * with the new index. A non-negative index then moves flags from 0 to 1, and a negative one
     * resets flags to 0.
     */
    public void setSpacing(int i) {
        if (i != this.selectedIndex) {
            if (this.flags == 2) {
                EventLogger.appendEvent((short) 5, "1", String.valueOf(i));
            } else if (this.flags == 1) {
                EventLogger.appendEvent((short) 18, "1", String.valueOf(i));
            }
        }
        this.selectedIndex = i;
        if (i >= 0) {
            if (this.flags == 0) {
                this.flags = (byte) 1;
                return;
            }
            return;
        }
        this.flags = (byte) 0;
    }

    /**
     * With a known total, what remains after this page: total 25, offset 20 and no places give 5,
     * and min(5, 10) is 5. With an unknown total the page size is returned.
     */
    public int getRemainingCapacity() {
        int i;
        int i2 = this.width;
        if (i2 > 0) {
            int i3 = this.places.length;
            i = i2 - (this.offset + i3);
        } else {
            i = Integer.MAX_VALUE;
        }
        return Math.min(i, getItemLimit());
    }

    /**
     * Smaller screen dimension divided by 5, or by 6 when sign-in is required: a 240 by 320 screen
     * gives 240 / 5 = 48.
     */
    public final int getItemHeight() {
        int i = LocationReporter.requiresSignIn() ? 6 : 5;
        int i2 = this.width;
        int i3 = this.selectedIndex;
        return (i2 > i3 ? i3 : i2) / i;
    }

    /**
     * The getters from here on load their strip on first use and keep it in a field for later
     * calls.
     */
    private GlyphFont getSearchMarkers() {
        if (this.searchMarkersIcon == null) {
            this.searchMarkersIcon = loadIcon(LocationReporter.requiresSignIn() ? "search_markers_big" : "search_markers", "");
        }
        return this.searchMarkersIcon;
    }

    private GlyphFont getFriendPlacards() {
        if (this.friendPlacards == null) {
            this.friendPlacards = loadIcon(!highRes ? "friend_placards" : "friend_placards_hr", "");
        }
        return this.friendPlacards;
    }

    public final GlyphFont getFriendProfileSml() {
        if (this.friendProfileSml == null) {
            this.friendProfileSml = loadIcon(!highRes ? "friend_profile_sml" : "friend_profile_sml_hr", "");
        }
        return this.friendProfileSml;
    }

    /**
     * Low-density screens reuse the medium strip; the big strip is loaded and cached only for high
     * density.
     */
    public final GlyphFont getFriendProfileBig() {
        if (!highRes) {
            return getFriendProfileMed();
        }
        if (this.friendProfileBig == null) {
            this.friendProfileBig = loadIcon(highRes ? "friend_profile_big_hr" : getFriendProfileMedName(), "");
        }
        return this.friendProfileBig;
    }

    public final GlyphFont getFriendProfileMed() {
        if (this.friendProfileMed == null) {
            this.friendProfileMed = loadIcon(getFriendProfileMedName(), "");
        }
        return this.friendProfileMed;
    }

    private GlyphFont getLoadingIcon() {
        if (this.loadingIcon == null) {
            this.loadingIcon = loadIcon("loading", "");
        }
        return this.loadingIcon;
    }

    private GlyphFont getAdMarker() {
        if (this.adMarker == null) {
            this.adMarker = loadIcon("ad_marker", "");
        }
        return this.adMarker;
    }

    private GlyphFont getInexactMarker() {
        if (this.inexactMarker == null) {
            this.inexactMarker = loadIcon("inexact_marker", "");
        }
        return this.inexactMarker;
    }

    private GlyphFont getStarIcon() {
        if (this.star == null) {
            this.star = loadIcon("star", "");
        }
        return this.star;
    }

    /**
     * Draws the red X glyph offset 10 left and 6 up from the given point.
     */
    public final void drawRedX(GraphicsCanvas graphicsCanvas, int i, int i2) {
        if (this.redX == null) {
            this.redX = loadIcon("red_x_small", "");
        }
        this.redX.paintGlyph('\ued1c', graphicsCanvas, i - 10, i2 - 6);
    }

    /**
     * Centres glyph c of the target strip on (i, i2).
     */
    public final void drawTargetStrip(GraphicsCanvas graphicsCanvas, int i, int i2, char c) {
        if (this.targetStrip == null) {
            this.targetStrip = loadIcon("target_strip", "");
        }
        GlyphFont glyphFont = this.targetStrip;
        glyphFont.paintGlyph(c, graphicsCanvas, i - (glyphFont.getGlyphWidth(c) / 2), i2 - (this.targetStrip.getGlyphAdvance(c) / 2));
    }

    /**
     * Draws nothing unless reporting is enabled. Kinds 1, 11 and 13 share one glyph, 10 has its
     * own, 12 uses the ad strip and 15 the inexact strip; other kinds draw nothing. Subtracting
     * getGlyphAdvance, which getMarkerHeight reports as the height, makes the glyph end at i2.
     */
    public final void drawSmallMarker(GraphicsCanvas graphicsCanvas, byte b, int i, int i2) {
        if (LocationReporter.getInstance().isReportingEnabled()) {
            if (b == 1 || b == 11 || b == 13) {
                GlyphFont searchMarkers = getSearchMarkers();
                searchMarkers.paintGlyph('\ued07', graphicsCanvas, i - 1, i2 - searchMarkers.getGlyphAdvance('\ued07'));
            } else if (b == 10) {
                GlyphFont searchMarkers2 = getSearchMarkers();
                searchMarkers2.paintGlyph('\ued08', graphicsCanvas, i - 1, i2 - searchMarkers2.getGlyphAdvance('\ued08'));
            } else if (b == 12) {
                GlyphFont adMarker = getAdMarker();
                adMarker.paintGlyph('\ued1e', graphicsCanvas, (i - adMarker.getGlyphWidth('\ued1e')) + 6, i2 - adMarker.getGlyphAdvance('\ued1e'));
            } else if (b == 15) {
                getInexactMarker().paintGlyph('\ued2b', graphicsCanvas, i, i2 - 1);
            }
        }
    }

    /**
     * Search kinds are centred horizontally and end at i2: kinds 2 and 10 share a glyph, 11 has
     * its own, and 1 and 13 fall to the default. Kinds 3, 4 and 5 are letters centred on the
     * point, 6 is a star shifted 15 pixels left, 12 the ad marker, 15 the inexact marker centred
     * on the point; other kinds draw nothing.
     */
    public final void drawMarkerKind(GraphicsCanvas graphicsCanvas, byte b, int i, int i2, int i3) {
        char c;
        switch (b) {
            case 1:
            case 2:
            case 10:
            case 11:
            case 13:
                GlyphFont searchMarkers = getSearchMarkers();
                switch (b) {
                    case 2:
                    case 10:
                        c = (char) 60673;
                        break;
                    case 11:
                        c = (char) 60674;
                        break;
                    default:
                        c = (char) 60672;
                        break;
                }
                searchMarkers.paintGlyph(c, graphicsCanvas, i - (searchMarkers.getGlyphWidth(c) / 2), i2 - searchMarkers.getGlyphAdvance(c));
                return;
            case 3:
                drawTurnLetter(graphicsCanvas, i, i2, 't');
                return;
            case 4:
                drawTurnLetter(graphicsCanvas, i, i2, 's');
                return;
            case 5:
                drawTurnLetter(graphicsCanvas, i, i2, 'e');
                return;
            case 6:
                GlyphFont starIcon = getStarIcon();
                starIcon.paintGlyph('S', graphicsCanvas, i - 15, i2 - starIcon.getGlyphAdvance('S'));
                return;
            case 12:
                GlyphFont adMarker = getAdMarker();
                adMarker.paintGlyph('\ued1d', graphicsCanvas, (i - adMarker.getGlyphWidth('\ued1d')) + 4, i2 - adMarker.getGlyphAdvance('\ued1d'));
                return;
            case 15:
                GlyphFont inexactMarker = getInexactMarker();
                char c2 = '\ued2a';
                inexactMarker.paintGlyph(c2, graphicsCanvas, i - (inexactMarker.getGlyphWidth(c2) / 2), i2 - (inexactMarker.getGlyphAdvance(c2) / 2));
                return;
            default:
                return;
        }
    }

    /**
     * i3 is added to the code of '0' to pick the frame, and the frame is positioned by the size of
     * the '0' glyph so every direction shares one anchor; z selects the full strip. Both strips
     * are loaded once and cached.
     */
    public final void drawStreetviewArrow(GraphicsCanvas graphicsCanvas, int i, int i2, int i3, boolean z) {
        GlyphFont glyphFont;
        if (z) {
            if (this.streetviewArrowsFull == null) {
                this.streetviewArrowsFull = loadIcon("streetview_arrows_full", "34567012");
            }
            glyphFont = this.streetviewArrowsFull;
        } else {
            if (this.streetviewArrows == null) {
                this.streetviewArrows = loadIcon("streetview_arrows", "34567012");
            }
            glyphFont = this.streetviewArrows;
        }
        int glyphWidth = glyphFont.getGlyphWidth((char) 48);
        int glyphAdvance = glyphFont.getGlyphAdvance((char) 48);
        char c = (char) (i3 + 48);
        glyphFont.paintGlyph(c, graphicsCanvas, i - (glyphWidth / 2), i2 - (glyphAdvance / 2));
    }

    /**
     * Same frame selection as drawStreetviewArrow, drawn 2 pixels higher than centred.
     */
    public final void drawGreenPointer(GraphicsCanvas graphicsCanvas, int i, int i2, int i3) {
        if (this.greenPointerStrip == null) {
            this.greenPointerStrip = loadIcon("green_pointer_strip_small", "34567012");
        }
        GlyphFont glyphFont = this.greenPointerStrip;
        int glyphWidth = glyphFont.getGlyphWidth((char) 48);
        int glyphAdvance = glyphFont.getGlyphAdvance((char) 48);
        char c = (char) (i3 + 48);
        glyphFont.paintGlyph(c, graphicsCanvas, i - (glyphWidth / 2), i2 - (glyphAdvance / 2) - 2);
    }

    /**
     * Serializes the search request. The page size field 5 is sent as 10 regardless of
     * getItemLimit, and field 3 carries the position with the codec's precision, so codec must be
     * set.
     */
    public void writeTo(DataOutput dataOutput) throws IOException {
        ProtoMessage protoMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1210);
        protoMessage.setString(2, this.sharedName);
        protoMessage.setInt(1, this.version);
        protoMessage.setInt(4, this.offset);
        protoMessage.setInt(5, 10);
        protoMessage.setMessage(3, FixedVector.toMessage(getLocationOrDefault(), this.originX, this.barHeight, this.codec.settings.precision));
        protoMessage.setBool(7, true);
        protoMessage.setBool(18, true);
        protoMessage.setBool(8, true);
        protoMessage.setBool(17, true);
        protoMessage.setBool(6, false);
        protoMessage.setBool(13, true);
        protoMessage.setBool(19, true);
        protoMessage.setBool(20, false);
        Coordinate[] coordinateArr = FixedVector.getDefaults().coordinates;
        if (0 != 0) {
            protoMessage.setBool(14, true);
        }
        // Display hints: the registered screen instance's inner width and content height, each
        // minus 20, plus a memory hint of free kilobytes divided by 3 and capped at 100. For
        // example 150000 free bytes give 146 KB and 146 / 3 = 48.
        ProtoMessage protoMessage2 = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1217);
        UiHelper uiHelper = getInstance();
        protoMessage2.setInt(1, uiHelper.getInnerWidth() - 20);
        protoMessage2.setInt(2, uiHelper.getContentWidth(false) - 20);
        protoMessage2.setBool(18, false);
        protoMessage2.addInt(16, 0);
        protoMessage2.addInt(16, 2);
        protoMessage2.setInt(3, Math.min((int) Runtime.getRuntime().freeMemory() / 1024 / 3, 100));
        protoMessage.setMessage(12, protoMessage2);
        protoMessage.setInt(16, this.extraFlags);
        // The size is written as an int before the message, so readers must consume that length
        // prefix first.
        dataOutput.writeInt(protoMessage.getSerializedSize());
        protoMessage.writeTo((OutputStream) dataOutput);
    }

    /**
     * Stores the result with the same descriptor and field numbers readFrom reads. The details
     * message 9 is attached only when note, secondary name or display name is present, and its
     * presence makes the reloaded result limited. The display name stored is getDisplayName, which
     * may be the alternate name.
     */
    public void writeCompact(DataOutput dataOutput) throws IOException {
        ProtoMessage protoMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1211);
        protoMessage.setInt(1, this.kind);
        if (!StringUtil.isNullOrEmpty(this.caption)) {
            protoMessage.setString(2, this.caption);
        }
        protoMessage.setString(3, this.sharedName);
        if (!StringUtil.isNullOrEmpty(this.imageUrl)) {
            protoMessage.setString(6, this.imageUrl);
        }
        protoMessage.setBool(5, false);
        protoMessage.setMessage(7, FixedVector.toMessage(getLocationOrDefault(), this.originX, this.barHeight, -1));
        for (int i = 0; i < this.tags.length; i++) {
            protoMessage.addString(10, this.tags[i]);
        }
        protoMessage.setInt(11, this.offset);
        for (int i2 = 0; i2 < this.places.length; i2++) {
            protoMessage.addMessage(8, this.places[i2].message);
        }
        boolean z = false;
        ProtoMessage protoMessage2 = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1212);
        if (!StringUtil.isNullOrEmpty(this.note)) {
            z = true;
            protoMessage2.setString(2, this.note);
        }
        if (!StringUtil.isNullOrEmpty(this.secondaryName)) {
            z = true;
            protoMessage2.setString(7, this.secondaryName);
        }
        String displayName = getDisplayName();
        if (!StringUtil.isNullOrEmpty(displayName)) {
            protoMessage2.setString(8, displayName);
            z = true;
        }
        if (z) {
            protoMessage.setMessage(9, protoMessage2);
        }
        dataOutput.writeInt(protoMessage.getSerializedSize());
        protoMessage.writeTo((OutputStream) dataOutput);
    }

    /**
     * Only kinds 0 and 3 are parsed further, and kind 3 clears its caption; other kinds keep only
     * kind and caption. Reading the reply also logs its latency and notifies the listener, and the
     * method returns true whenever it finishes.
     */
    public boolean readFrom(DataInput dataInput) {
        ProtoMessage readMessage = Place.readNode(MessageDescriptors.DESCRIPTOR_1211, dataInput);
        this.kind = readMessage.getInt(1);
        this.caption = readMessage.getString(2);
        switch (this.kind) {
            case 3:
                this.caption = "";
                // falls through
            case 0: {
                if (readMessage.hasField(5)) {
                    this.privacyHidden = readMessage.getBool(5);
                }
                if (readMessage.hasField(6)) {
                    this.imageUrl = readMessage.getString(6);
                }
                if (readMessage.hasField(4)) {
                    this.extraLabel = readMessage.getString(4);
                }
                if (readMessage.hasField(3)) {
                    this.sharedName = readMessage.getString(3);
                }
                // Nested position message: field 1 is the coordinate, 2 the originX and 3 the
                // barHeight.
                ProtoMessage message = readMessage.getMessage(7);
                this.location = FixedVector.readCoordinate(message.getMessage(1));
                this.originX = message.getInt(2);
                this.barHeight = message.getInt(3);
                this.limited = false;
                if (readMessage.hasField(9)) {
                    this.limited = true;
                    ProtoMessage message2 = readMessage.getMessage(9);
                    this.note = Place.getStringAt(message2, 2);
                    this.secondaryName = Place.getStringAt(message2, 7);
                    // The display name is taken from the query when one exists, and the alternate
                    // name comes from detail field 8.
                    if (!StringUtil.isNullOrEmpty(this.sharedName)) {
                        this.displayName = this.sharedName;
                    }
                    this.alternateName = Place.getStringAt(message2, 8);
                }
                this.offset = readMessage.getInt(11);
                this.width = readMessage.hasField(13) ? readMessage.getInt(13) : -1;
                int countValues = readMessage.countValues(8);
                int i = 0;
                this.places = new Place[countValues];
                while (i < countValues) {
                    try {
                        Place fromMessage = Place.wrap(readMessage.getMessageAt(8, i));
                        // Incomplete places get the result's display name and note, and its
                        // secondary and alternate names where their own route id or route name is
                        // empty.
                        if (fromMessage.isIncomplete()) {
                            fromMessage.setNameText(this.displayName);
                            fromMessage.setTooltip(this.note);
                            if (StringUtil.isNullOrEmpty(fromMessage.getRouteId())) {
                                fromMessage.setRouteId(this.secondaryName);
                            }
                            if (StringUtil.isNullOrEmpty(fromMessage.getRouteName())) {
                                fromMessage.setLabel(this.alternateName);
                            }
                        }
                        this.places[i] = fromMessage;
                        i++;
                    } catch (OutOfMemoryError e) {
                        PersistentStore.onOutOfMemory();
                        this.places = null;
                        break;
                    }
                }
                if (hasItems()) {
                    sortItems();
                }
                int countValues2 = readMessage.countValues(10);
                this.tags = new String[countValues2];
                for (int i2 = 0; i2 < countValues2; i2++) {
                    this.tags[i2] = readMessage.getStringAt(10, i2);
                }
                // Learns the page size once, from a limited first page that returned fewer places
                // than the total: 7 places of 25 set itemLimit to 7 for all later limited results.
                if (itemLimit == -1 && this.limited && this.offset == 0 && this.places.length < this.width) {
                    itemLimit = this.places.length;
                }
                // A reply without places turns into a kind 1 result captioned with locale string
                // 556.
                if (!hasItems()) {
                    this.kind = 1;
                    this.caption = LocationReporter.getLocaleString(556);
                }
                break;
            }
            default:
                break;
        }
        // Instances built by read have lastUpdated 0 and log nothing; request instances log the
        // milliseconds since construction as event 22.
        if (this.lastUpdated != 0) {
            long currentTimeMillis = System.currentTimeMillis() - this.lastUpdated;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("").append(currentTimeMillis);
            EventLogger.appendEvent((short) 22, "", stringBuffer.toString());
        }
        Listener listener = this.listener;
        if (listener != null) {
            listener.refresh(isKindSix());
        }
        return true;
    }

    /**
     * Panel placed at the margins, one content height tall; z2 is passed inverted to FramedPanel.
     */
    public final FramedPanel createPanelFor(boolean z, boolean z2) {
        return new FramedPanel(horizontalMargin, verticalMargin, getInnerWidth(), getContentWidth(z), !z2);
    }

    /**
     * Like createPanelFor, but wrapped around a scroll pane; z3 reserves room for the touch icons
     * below it.
     */
    public final FramedPanel createLayoutWith(boolean z, boolean z2, boolean z3) {
        int contentWidth = getContentWidth(z);
        if (z3) {
            contentWidth -= getTouchIconSpace();
        }
        FramedPanel framedPanel = new FramedPanel(horizontalMargin, verticalMargin, getInnerWidth(), contentWidth, !z2);
        framedPanel.setSingleChild(createPanel(framedPanel));
        return framedPanel;
    }

    public final FramedPanel createMenuFor(Widget widget) {
        FramedPanel framedPanel = new FramedPanel(horizontalMargin, verticalMargin, getInnerWidth(), getHalfWidth(), false);
        ScrollPane createPanel = createPanel(framedPanel);
        framedPanel.setSingleChild(createPanel);
        createPanel.appendChild(widget);
        createPanel.expandToContent();
        // Shrinks the panel to the widget width plus the frame border plus 4 when that is
        // narrower: width 230, inner 220 and widget 100 give 100 + 10 + 4 = 114.
        int i = widget.width + (framedPanel.width - framedPanel.getInnerWidth()) + 4;
        if (i < framedPanel.width) {
            framedPanel.setWidth(i);
        }
        return framedPanel;
    }

    /**
     * i is the index of the highlighted entry, -1 for none; the widest label decides the final
     * width, shrunk with the same rule as createMenuFor.
     */
    public final FramedPanel createChoiceMenu(String[] strArr, CanvasFont[] font2Arr, int i) {
        FramedPanel framedPanel = new FramedPanel(horizontalMargin, verticalMargin, getInnerWidth(), getHalfWidth(), false);
        ScrollPane createPanel = createPanel(framedPanel);
        framedPanel.setSingleChild(createPanel);
        TextWidget textWidget = null;
        int i2 = 0;
        int i3 = 0;
        for (int i4 = 0; i4 < strArr.length; i4++) {
            TextWidget textWidget2 = new TextWidget(0, 0, createPanel.getContentWidth(), font2Arr[i4], strArr[i4]);
            if (i4 == i) {
                textWidget = textWidget2;
            }
            textWidget2.color = font2Arr[i4].getLineHeight();
            createPanel.appendChild(textWidget2);
            textWidget2.setX(2);
            i3 = Math.max(i3, textWidget2.getTextWidth());
        }
        int requiredHeight = createPanel.navigation.targetBounds.getHeight();
        // When the entries need more height than the panel offers, the highlighted entry is cut to
        // one truncated line.
        if (textWidget != null && framedPanel.getOutlineMode() < requiredHeight) {
            textWidget.setTruncate(true);
            textWidget.setMaxLines(1);
            i3 = Math.max(i3, textWidget.getTextWidth());
        }
        createPanel.expandToContent();
        int i5 = (framedPanel.width - framedPanel.getInnerWidth()) + i3 + 4;
        if (i5 < framedPanel.width) {
            framedPanel.setWidth(i5);
        }
        return framedPanel;
    }

    /**
     * Splits the text on newlines and wraps each part to the screen width minus 14; empty input
     * draws nothing. The box is centred horizontally and sits 4 pixels above the bar, and above
     * the touch icons on soft-key devices; z switches both the fill and the text and outline
     * colour.
     */
    public final void drawMessage(GraphicsCanvas graphicsCanvas, String str, boolean z) {
        int i = this.width - 14;
        String[] split = StringUtil.split(str, '\n');
        Vector vector = new Vector();
        for (int i2 = 0; i2 < split.length; i2++) {
            String[] wrapText = TextUtil.wrapText(this.messageFont, split[i2], i, 3, this.glyphFont);
            for (int i3 = 0; i3 < wrapText.length; i3++) {
                vector.addElement(wrapText[i3]);
            }
        }
        String[] strArr = new String[vector.size()];
        vector.copyInto(strArr);
        if (strArr.length == 0) {
            return;
        }
        int[] measureLines = TextUtil.measureLines(null, this.messageFont, strArr, 0, 0, this.glyphFont);
        int i4 = measureLines[0] + 4;
        int i5 = measureLines[1] + 4;
        int i6 = (this.width - i4) / 2;
        int i7 = ((this.selectedIndex - 4) - i5) - this.barHeight;
        if (LocationReporter.hasSoftKeys()) {
            i7 -= getTouchIconSpace();
        }
        int i8 = z ? -65536 : -16777216;
        int i9 = z ? -1 : -3355648;
        // The shadow rectangle is drawn one pixel right and down of the box and one pixel larger,
        // then the box is filled and outlined over it.
        int i10 = i4 + 1;
        int i11 = i5 + 1;
        int i12 = i6 - 1;
        int i13 = i7 - 1;
        Graphics graphics = graphicsCanvas.graphics;
        graphics.setColor(-11842741);
        graphics.fillRoundRect(i6, i7, i10 + 1, i11 + 1, 8, 8);
        graphics.setColor(i9);
        graphics.fillRoundRect(i12, i13, i10, i11, 8, 8);
        graphics.setColor(i8);
        graphics.drawRoundRect(i12, i13, i10, i11, 8, 8);
        graphicsCanvas.setGraphicsColor(i8);
        TextUtil.layoutLines(graphicsCanvas, this.messageFont, strArr, i6 + 2, i7 + 2, this.glyphFont, measureLines);
    }

    /**
     * The text is prefixed with the alternate name when z is set and with the caption otherwise.
     * On soft-key devices it is centred in the left half (z) or right half and vertically in the
     * bar; otherwise it gets a filled box against the left (z) or right edge with a border on
     * three sides.
     */
    public final void drawBubble(GraphicsCanvas graphicsCanvas, boolean z, Tag tag) {
        if (tag != null) {
            String str = tag.label;
            String str2 = z ? this.alternateName : this.caption;
            if (str2 != null) {
                str = str2 + str;
            }
            int stringWidth = this.bubbleFont.stringWidth(str) + 3;
            int i = this.barHeight;
            graphicsCanvas.setGraphicsColor(-1);
            if (LocationReporter.hasSoftKeys()) {
                int x = ((this.width / 2) - stringWidth) / 2;
                if (!z) {
                    x += this.width / 2;
                }
                int padding = (this.barHeight - this.bubbleFont.getAscent()) / 2;
                int y = this.selectedIndex - this.bubbleFont.getAscent() - padding;
                TextUtil.drawText(graphicsCanvas, this.bubbleFont, str, x, y, new int[2], this.glyphFont);
                return;
            }
            int i2;
            if (!z) {
                i2 = this.width - stringWidth;
            } else {
                i2 = 0;
            }
            graphicsCanvas.fillRect(i2 + 1, (this.selectedIndex - i) + 1, stringWidth - 1, i);
            graphicsCanvas.setGraphicsColor(-16777216);
            graphicsCanvas.drawLine(i2, (this.selectedIndex - i) + 1, i2, this.selectedIndex);
            graphicsCanvas.drawLine(i2 + 1, this.selectedIndex - i, (i2 + stringWidth) - 1, this.selectedIndex - i);
            graphicsCanvas.drawLine(i2 + stringWidth, (this.selectedIndex - i) + 1, i2 + stringWidth, this.selectedIndex);
            TextUtil.drawText(graphicsCanvas, this.bubbleFont, str, i2 + 2, (this.selectedIndex - i) + 2, new int[2], this.glyphFont);
        }
    }

    /**
     * Appends the name and a '|' separator to the persisted "RemoteImages" list. When the name
     * matches the hosted path of a known icon, that icon is loaded and added as a fallback to the
     * glyph chain, which must already be a VectorShape as the screen constructor leaves it.
     */
    public final void cacheRemoteImage(String str) {
        String stored = PersistentStore.getString("RemoteImages");
        String str2;
        if (!StringUtil.isNullOrEmpty(stored)) {
            str2 = new StringBuffer().append(stored).append(str).append('|').toString();
        } else {
            str2 = new StringBuffer().append(str).append('|').toString();
        }
        PersistentStore.putString("RemoteImages", str2);
        if (str.equals(null)) {
            AppState.getTileListener(AppState.getInstance()).repaint();
        }
        VectorShape vectorShape = (VectorShape) this.glyphFont;
        GlyphFont glyphFont = null;
        if (str.equals(getHostedImageUrl(getKeysIconName()))) {
            glyphFont = getKeysIcon();
        } else if (str.equals(getHostedImageUrl(getEmptyIconName()))) {
            glyphFont = getEmptyIcon();
        } else if (str.equals(getHostedImageUrl(getArrowsIconName()))) {
            glyphFont = getArrowsIcon();
        } else if (str.equals(getHostedImageUrl("external_warning"))) {
            glyphFont = getWarningIcon();
        } else if (str.equals(getHostedImageUrl("route_icon"))) {
            glyphFont = getRouteIcon();
        } else if (str.equals(getHostedImageUrl("clock"))) {
            glyphFont = getClockIcon();
        } else if (str.equals(getHostedImageUrl("arrow_in_directions"))) {
            glyphFont = getArrowIcon();
        } else if (str.equals(getHostedImageUrl(getVoiceSearchIconName()))) {
            glyphFont = loadIcon(getVoiceSearchIconName(), "");
        } else if (str.equals(getHostedImageUrl(getBackIconName()))) {
            glyphFont = loadIcon(getBackIconName(), "");
        } else if (str.equals(getHostedImageUrl(getFriendIconsName()))) {
            glyphFont = getFriendIcons();
        } else if (str.equals(getHostedImageUrl(getFriendIconName()))) {
            glyphFont = getFriendIcon();
        } else if (str.equals(getHostedImageUrl("alert"))) {
            glyphFont = getAlertIcon();
        }
        if (glyphFont != null) {
            vectorShape.addFallback(glyphFont);
        }
    }

    /**
     * Screen constructor: stores width and height, sets the density, the bubble font and the bar
     * height, then builds the glyph chain, touch icons and location images. A missing darken_image
     * aborts construction with a RuntimeException.
     */
    public UiHelper(int i, int i2, int i3, boolean z) {
        this.width = i;
        this.selectedIndex = i2;
        defaultVerticalMargin = i3;
        highRes = LocationReporter.getInstance().getPlatform().createFont(2, false, false, 0, false).getAscent() > 21;
        if (LocationReporter.requiresSignIn()) {
            highRes = true;
        }
        highRes = false;
        // densityIndex mirrors highRes as 1 or 0.
        densityIndex = highRes ? 1 : 0;
        if (!LocationReporter.useNativeCommands) {
            LocationReporter reporter = LocationReporter.getInstance();
            int i4 = 2;
            if (LocationReporter.hasSoftKeys()) {
                i4 = 3;
            }
            this.bubbleFont = reporter.getPlatform().createFont(i4, false, false, 0, false);
            // Bar height is the bubble font ascent plus 2 plus the touch padding; with native
            // commands there is no bubble font and no bar.
            this.barHeight = this.bubbleFont.getAscent() + 2 + getTouchPadding();
            if (LocationReporter.leftSoftKey == 113) {
                this.alternateName = "";
                this.caption = "";
            }
        } else {
            this.bubbleFont = null;
            this.barHeight = 0;
        }
        try {
            LocationReporter.getInstance().getDeviceStore().loadImage(getImagePath("darken_image"));
        } catch (IOException unused) {
            throw new RuntimeException("darken_image");
        }
        this.messageFont = LocationReporter.getInstance().getPlatform().createFont(1, false, false, 0, false);
        // The chain starts from the empty and keys strips, and each addOverlay below wraps it once
        // more in the order written.
        this.glyphFont = new VectorShape(getEmptyIcon(), getKeysIcon());
        addOverlay(getArrowsIcon());
        addOverlay(getWarningIcon());
        addOverlay(getRouteIcon());
        addOverlay(getClockIcon());
        addOverlay(getArrowIcon());
        addOverlay(getAlertIcon());
        this.arrowGlyphs = new Listener();
        addOverlay(this.arrowGlyphs);
        this.iconCache = new IconCache(50);
        addOverlay(this.iconCache);
        addOverlay(new FixedVector(getImagePath("blue_location"), ""));
        addOverlay(getFriendIcons());
        addOverlay(getFriendIcon());
        // A blank square image, 16 pixels on high density and 11 otherwise, is registered as the
        // glyph for one character.
        int size = highRes ? 16 : 11;
        GameImage createImage = LocationReporter.getInstance().getDeviceStore().createImage(size, size);
        addOverlay(new FixedVector(createImage, '\ued3e'));
        if (LocationReporter.hasSoftKeys()) {
            this.touchIcons = new FixedVector(getImagePath("touchscreen_icons"), "");
            this.touchIcons = new VectorShape(this.touchIcons, new FixedVector(getImagePath("touchscreen_icon_glow"), ""));
        } else {
            this.touchIcons = null;
        }
        // Both marker images are loaded here; a failed load leaves its slot null.
        locationIcons = new GameImage[2];
        locationIcons[0] = loadIconImage("blue_location");
        locationIcons[1] = loadIconImage("grey_location");
    }

    /**
     * z picks one of two glyphs. Size 0 uses the small strip, 1 the medium one and 2 the big strip
     * on high density or medium otherwise; other sizes draw nothing.
     */
    public final void drawStatusIcon(boolean z, int i, GraphicsCanvas graphicsCanvas, int i2, int i3) {
        char c = z ? (char) 60745 : (char) 60746;
        switch (i) {
            case 0:
                getFriendProfileSml().paintGlyph(c, graphicsCanvas, i2, i3);
                return;
            case 1:
                break;
            case 2:
                if (highRes) {
                    getFriendProfileBig().paintGlyph(c, graphicsCanvas, i2, i3);
                    return;
                }
                break;
            default:
                return;
        }
        getFriendProfileMed().paintGlyph(c, graphicsCanvas, i2, i3);
    }

    /**
     * Glyph height for a status icon size, with the same size mapping as drawStatusIcon and -1 for
     * unknown sizes.
     */
    public final int getStatusIconHeight(int i) {
        switch (i) {
            case 0:
                return getFriendProfileSml().getGlyphAdvance('\ued49');
            case 1:
                break;
            case 2:
                if (highRes) {
                    return getFriendProfileBig().getGlyphAdvance('\ued49');
                }
                break;
            default:
                return -1;
        }
        return getFriendProfileMed().getGlyphAdvance('\ued49');
    }

    /**
     * Glyph width for a status icon size, with the same mapping and -1 for unknown sizes.
     */
    public final int getStatusIconWidth(int i) {
        switch (i) {
            case 0:
                return getFriendProfileSml().getGlyphWidth('\ued49');
            case 1:
                break;
            case 2:
                if (highRes) {
                    return getFriendProfileBig().getGlyphWidth('\ued49');
                }
                break;
            default:
                return -1;
        }
        return getFriendProfileMed().getGlyphWidth('\ued49');
    }

    /**
     * Width of the marker for each kind from the same strips drawMarkerKind uses; kind 14 is
     * measured from the friend placard strip and unknown kinds give 0.
     */
    public final int getMarkerWidth(byte b) {
        if (b == 1 || b == 13) {
            return getSearchMarkers().getGlyphWidth('\ued00');
        }
        if (b == 2 || b == 10) {
            return getSearchMarkers().getGlyphWidth('\ued01');
        }
        if (b == 3) {
            return this.arrowGlyphs.getGlyphWidth('t');
        }
        if (b == 4) {
            return this.arrowGlyphs.getGlyphWidth('s');
        }
        if (b == 5) {
            return this.arrowGlyphs.getGlyphWidth('e');
        }
        if (b == 6) {
            return getStarIcon().getGlyphWidth('S');
        }
        if (b == 11) {
            return getSearchMarkers().getGlyphWidth('\ued02');
        }
        if (b == 12) {
            return getAdMarker().getGlyphWidth('\ued1d');
        }
        if (b == 14) {
            return getFriendPlacards().getGlyphWidth('\ued40');
        }
        if (b == 15) {
            return getInexactMarker().getGlyphWidth('\ued2a');
        }
        return 0;
    }

    /**
     * Height per marker kind, taken as glyph advance to match how the drawing code ends markers at
     * the anchor; unknown kinds give 0.
     */
    public final int getMarkerHeight(byte b) {
        if (b == 1 || b == 13) {
            return getSearchMarkers().getGlyphAdvance('\ued00');
        }
        if (b == 2 || b == 10) {
            return getSearchMarkers().getGlyphAdvance('\ued01');
        }
        if (b == 3) {
            return this.arrowGlyphs.getGlyphAdvance('t');
        }
        if (b == 4) {
            return this.arrowGlyphs.getGlyphAdvance('s');
        }
        if (b == 5) {
            return this.arrowGlyphs.getGlyphAdvance('e');
        }
        if (b == 6) {
            return getStarIcon().getGlyphAdvance('S');
        }
        if (b == 11) {
            return getSearchMarkers().getGlyphAdvance('\ued02');
        }
        if (b == 12) {
            return getAdMarker().getGlyphAdvance('\ued1d');
        }
        if (b == 14) {
            return getFriendPlacards().getGlyphAdvance('\ued40');
        }
        if (b == 15) {
            return getInexactMarker().getGlyphAdvance('\ued2a');
        }
        return 0;
    }
}
