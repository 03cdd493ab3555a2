package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Two roles, one per kind of instance. The singleton holds the UI metrics and styles: the screen
 * size, the margins kept around panels and map overlays, the soft key bar, the icon glyph font,
 * and the framed panels the screens are built in. Other instances are a page of places shown on
 * the map and in a list, with a cursor on one of them and a display mode (0 none selected, 1 map,
 * 2 details, 3 list).
 */
public class PageFactory implements ItemHost, ServerRequest {
    private static PageFactory instance;

    /** The screen size, shared by code that has no instance at hand. */
    public static int screenWidth;
    public static int screenHeight;

    /** Set on tall screens, which get the large icons. */
    public static boolean highDensity;

    /** Space kept between the screen edges and a panel frame. */
    private static final int MARGIN = 2;
    /** Where panels and popups start on the screen. */
    public static int left = MARGIN;
    public static int top = MARGIN;

    public int width;
    public int height;
    /** Height of the soft key bar at the bottom of the screen. */
    public int softKeyHeight;
    /** Rows a popup menu leaves free at the bottom, above the soft key labels. */
    public int reserved;
    /** Distance of popup menus from the screen side. */
    public int offset;
    /** Left margin of the map overlays. */
    public int leftInset;
    /** Space under the touch buttons. */
    public int bottomMargin;
    /** Size of the map cursor, centred on the point it marks. */
    public int cursorWidth;
    public int cursorHeight;
    /** The icon glyph font: icons drawn inline with text, one private-use character each. */
    public final RemoteIconCache icons;
    /** Number of color sets the engine draws with. */
    public final int colorSets;

    private final TextPainter softKeyFont;

    /** The places of a page, the one under the cursor (-1 for none) and the display mode. */
    private Locatable[] items = new Locatable[0];
    private int cursor = -1;
    public byte mode;
    /** The map view the page was made for. */
    public Route route;

    public static PageFactory getInstance() {
        return instance;
    }

    public static void setInstance(final PageFactory factory) {
        instance = factory;
    }

    /** A page of the given places, for the map view and size given. */
    public PageFactory(final Locatable[] items, final Route route, final int width, final int height) {
        this.colorSets = 0;
        this.icons = null;
        this.softKeyFont = null;
        this.items = items;
        this.route = route;
        this.width = width;
        this.height = height;
    }

    public PageFactory(final int width, final int height, final int colorSets) {
        this.colorSets = colorSets;
        this.icons = new RemoteIconCache(RemoteIconCache.charLimit - 60416);
        this.softKeyFont = PaintFactory.blackBoldPaint(false);
        this.setScreenDimensions(width, height);
    }

    /** Takes a new screen size and recomputes what depends on it. */
    public final void setScreenDimensions(final int width, final int height) {
        this.width = width;
        this.height = height;
        PageFactory.screenWidth = width;
        PageFactory.screenHeight = height;
        // Tall when the screen holds more than 18 lines of the small system font.
        PageFactory.highDensity = height > Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 18;
        final int fontHeight = this.softKeyFont.getFontHeight();
        this.softKeyHeight = fontHeight + 4;
        this.reserved = this.softKeyHeight;
        this.bottomMargin = this.softKeyHeight;
        this.leftInset = MARGIN;
        this.offset = MARGIN;
        this.cursorWidth = fontHeight;
        this.cursorHeight = fontHeight;
    }

    /** Width of a soft key label with its padding; 0 for no command. */
    public final int commandWidth(final MenuCommand command) {
        return command == null ? 0 : this.softKeyFont.stringWidth(command.label) + 2 * MARGIN + 4;
    }

    public final int rightInset() {
        return this.leftInset;
    }

    /** Space under the map overlays: the soft key bar and a margin. */
    public final int bottomInset() {
        return this.softKeyHeight + MARGIN;
    }

    /** A touch button: as wide as the tallest of two text lines and the icon it shows. */
    public final int getButtonWidth() {
        return Math.max(this.softKeyFont.getFontHeight() * 2, this.icons.glyphWidth('\ued3d') + 4);
    }

    public final int getButtonHeight() {
        return Math.max(this.softKeyFont.getFontHeight() * 2, this.icons.glyphKerning('\ued3d') + 4);
    }

    public final int getIconWidth() {
        return this.getButtonWidth();
    }

    public final int getIconHeight() {
        return this.getButtonHeight();
    }

    /** Offset that centres a button glyph inside its button. */
    public final int getIconOffsetX() {
        return (this.getIconWidth() - this.icons.glyphWidth('\ued3d')) / 2;
    }

    public static int getIconOffsetY() {
        final PageFactory factory = getInstance();
        return (factory.getIconHeight() - factory.icons.glyphKerning('\ued3d')) / 2;
    }

    /** Width of a panel frame: the screen less the side margins. */
    public final int getInnerWidth() {
        return this.width - 2 * left;
    }

    public final int getScreenWidth() {
        return this.width;
    }

    public final int getScreenHeight() {
        return this.height;
    }

    /** Width of a friend's picture in the list; every size comes from the one icon font. */
    public final int getIconSize(final int size) {
        return this.icons.glyphWidth('\ued49');
    }

    /** Height of the row of touch icons, with its padding when the screen is touched. */
    public final int getBarHeight() {
        return this.icons.glyphKerning('\ued2f') + (AppConfig.isTouchScreen() ? 8 : 0);
    }

    /** Width of the map marker drawn for a place of the given kind; 0 for kinds without one. */
    public final int widthFor(final byte kind) {
        final char marker = markerFor(kind);
        return marker == 0 ? 0 : this.icons.glyphWidth(marker);
    }

    /** Height of the map marker drawn for a place of the given kind; 0 for kinds without one. */
    public final int heightFor(final byte kind) {
        final char marker = markerFor(kind);
        return marker == 0 ? 0 : this.icons.glyphKerning(marker);
    }

    /** The marker glyph of each place kind: search results, route ends, stars, ads, friends. */
    private static char markerFor(final byte kind) {
        switch (kind) {
            case 1:
            case 13:
                return '\ued00';
            case 2:
            case 10:
                return '\ued01';
            case 3:
                return 't';
            case 4:
                return 's';
            case 5:
                return 'e';
            case 6:
                return 'S';
            case 11:
                return '\ued02';
            case 12:
                return '\ued1d';
            case 14:
                return '\ued40';
            case 15:
                return '\ued2a';
            default:
                return 0;
        }
    }

    /** Height left for a panel: the screen less the soft key bar and the margins, and less a title row when asked. */
    public final int getContentHeight(final boolean withTitle) {
        final int available = this.height - this.softKeyHeight - 2 * MARGIN;
        return withTitle ? available - (this.softKeyFont.getFontHeight() + 4) : available;
    }

    /**
     * A framed panel filling the content area, holding a scrolling list. A panel of fixed height
     * keeps its size; otherwise the frame shrinks to the list.
     */
    public final MarkerFrame createPanel(final boolean withTitle, final boolean fixedHeight) {
        final MarkerFrame frame = new MarkerFrame(left, top, this.getInnerWidth(),
                this.getContentHeight(withTitle), fixedHeight);
        createPage(frame);
        return frame;
    }

    /**
     * A framed hint: one wrapped text per line in the matching font, with the frame's pointer at
     * (x, y).
     */
    public final MarkerFrame createMarkerFrame(final String[] lines, final TextPainter[] fonts, final int y, final int x) {
        final MarkerFrame frame = new MarkerFrame(MARGIN, MARGIN, this.width - 2 * MARGIN,
                this.getContentHeight(false), false);
        final MenuList list = createPage(frame);
        for (int i = 0; i < lines.length; i++) {
            list.addChild(new WrappedText(4, 0, list.getViewHeight(), fonts[Math.min(i, fonts.length - 1)], lines[i]));
        }
        list.fitHeightToContent();
        frame.setMarker(x, y);
        return frame;
    }

    /** A framed popup holding the widget (a step row), shrunk to it. */
    public final MarkerFrame createFrame(final Widget content) {
        final MarkerFrame frame = new MarkerFrame(MARGIN, MARGIN, this.width - 2 * MARGIN,
                this.getContentHeight(false), false);
        final MenuList list = createPage(frame);
        list.addChild(content);
        list.fitHeightToContent();
        return frame;
    }

    // ---- the street-level image shown last, which the image report form (OptionsScreen) is about

    private static String viewTitle;
    private static Item viewPoint;
    private static String viewCaption;
    private static int viewHeading;

    /** Records the image shown: its title, where it was taken and its caption (empty counts as none). */
    public static void setCurrentView(final String title, final Item point, final String caption) {
        viewTitle = title;
        viewPoint = point;
        viewCaption = TextUtil.isEmpty(caption) ? null : caption;
    }

    /** Records the heading the image is looked at in. */
    public static void setViewHeading(final int heading) {
        viewHeading = heading;
    }

    /** The title of the image shown. */
    public static String getClientId() {
        return viewTitle;
    }

    /** Where the image shown was taken. */
    public static Item getUserId() {
        return viewPoint;
    }

    /** The heading the image shown is looked at in. */
    public static int getSessionKey() {
        return viewHeading;
    }

    /** The caption of the image shown, or null. */
    public static String getNoticeText() {
        return viewCaption;
    }

    /** Adds a scrolling list filling the inner area of the panel and returns it. */
    public static MenuList createPage(final OutlinedPanel panel) {
        final MenuList list = new MenuList(0, 0, panel.getInnerWidth(), panel.getInnerHeight(), true);
        panel.addChild(list);
        return list;
    }

    /** True when the tab container holds more than one page. */
    public static boolean hasSeveralItems(final ListMenu tabs) {
        return tabs.getItems().size() > 1;
    }

    /** The text that shows the icon glyph c inline: the glyph escape followed by the glyph. */
    public static String iconText(final char c) {
        return new StringBuffer(2).append('\001').append(c).toString();
    }

    /** The text that shows each of the glyphs inline, as iconText does for one. */
    public static String formatLabel(final String glyphs) {
        final StringBuffer text = new StringBuffer(glyphs.length() * 2);
        for (int i = 0; i < glyphs.length(); i++) {
            text.append(iconText(glyphs.charAt(i)));
        }
        return text.toString();
    }

    /** Fills a circle of the given radius around (x, y) in the current color. */
    public static void fillCircle(final Painter g, final int x, final int y, final int radius) {
        final int size = radius * 2;
        g.fillRoundRect(x - radius, y - radius, size, size, size, size);
    }

    // ---- a page of places

    public final int size() {
        return this.items.length;
    }

    public final Locatable getItemAt(final int index) {
        return index < 0 || index >= this.items.length ? null : this.items[index];
    }

    public final Locatable getItem() {
        return this.getItemAt(this.cursor);
    }

    public final int getCursor() {
        return this.cursor;
    }

    /**
     * Moves the cursor and logs a change made in the list (event 18) or the details (event 5). A
     * cursor on a place shows it on the map when nothing was selected; no cursor clears the mode.
     */
    public final void setCursor(final int index) {
        if (index != this.cursor) {
            if (this.mode == 2) {
                EventLog.appendEvent((short) 5, "1", String.valueOf(index));
            } else if (this.mode == 1) {
                EventLog.appendEvent((short) 18, "1", String.valueOf(index));
            }
        }
        this.cursor = index;
        if (index < 0) {
            this.mode = 0;
        } else if (this.mode == 0) {
            this.mode = 1;
        }
    }

    public final byte getMode() {
        return this.mode;
    }

    public final void setMode(final byte mode) {
        this.mode = mode;
    }

    // ---- the friends list shown by LocationHistoryScreen

    /** The marker drawn over the friends on the map (the user's own location), or null. */
    private GpsMarker overlay;
    /** The friends list could not be loaded. */
    private boolean failed;

    public final GpsMarker getOverlay() {
        return overlay;
    }

    public final void setOverlay(final GpsMarker overlay) {
        this.overlay = overlay;
    }

    public final boolean isFailed() {
        return failed;
    }

    public final void setFailed(final boolean failed) {
        this.failed = failed;
    }

    /** The font that turns icon glyphs into images: the soft key font, when it can. */
    public final IconFont getHandler() {
        return this.softKeyFont instanceof IconFont ? (IconFont) this.softKeyFont : null;
    }

    /** Tabs get "next"/"previous" links to tap on touch screens. */
    public static boolean hasTabLinks() {
        return AppConfig.isTouchScreen();
    }

    public final MarkerFrame createLayout(final boolean withTitle, final boolean fixedHeight, final boolean belowTitleBar) {
        return this.createContainer(withTitle, fixedHeight, belowTitleBar);
    }

    /** A panel as createPanel makes it, moved below the title bar when the screen shows one. */
    public final MarkerFrame createContainer(final boolean withTitle, final boolean fixedHeight, final boolean belowTitleBar) {
        final MarkerFrame frame = this.createPanel(withTitle, fixedHeight);
        if (belowTitleBar) {
            final int bar = this.getBarHeight();
            frame.setBounds(frame.x, frame.y + bar, frame.width, frame.height - bar);
        }
        return frame;
    }

    // ---- a search (request type 30) and the page of results it brings back

    /** What was searched for, as sent. */
    public String query;
    /** The query as the user typed it (kept in the query memory). */
    public String label;
    /** Kind of search: 2 plain search, 7 friends list, ... (the results list keeps all but 7). */
    public int kind;
    /** Type of answer asked for (4 a place to resolve, 5 a choice among places, ...). */
    public int type;
    /** Title shown for the search. */
    public String caption;
    /** The map view the search is made around. */
    public Route context;
    /** Passed on to the single-place page made from this one. */
    public int extra;
    /** Index of the place the user is at in this page (location browser). */
    public int index;
    /** The error the server answered (its code), or null. */
    public Object error;
    public String errorMessage;
    /** Results in all pages, and whether pages follow this one. */
    public int totalCount;
    public boolean hasMore;
    /** The link the results came from, a summary line, notes and where they came from. */
    public String url = "";
    public String summary;
    public String notes;
    public String sourceName;
    /** The span of the places of the page (micro-degrees of latitude, then longitude). */
    public int rangeStart;
    public int rangeEnd;
    /** The map view the page was shown with, kept with a saved search. */
    public Route routeState;
    /** The page is written to the log when shown. */
    public boolean logEnabled;
    /** A follow-up request for this page is under way. */
    public boolean pending;
    /** The friend session a friends page is shown for. */
    public SyncSession session;
    /** Pages found by search, dropped when the map data is reset (on the singleton). */
    public final java.util.Hashtable cache = new java.util.Hashtable();

    /** Other searches the server proposes to refine this one. */
    public String[] options;

    private ResultPageHandler handler;
    private int slot = -1;
    private int pageSize;
    private int resultType;
    private String footer;
    private boolean loaded;

    /** A search from the map view of tiles; handler, when given, takes the results instead of the results list. */
    public PageFactory(final String query, final Route context, final TileMapController tiles, final int slot,
            final int kind, final int type, final ResultPageHandler handler) {
        this(query, context, tiles.viewWidth(), tiles.viewHeight(), kind, type);
        this.slot = slot;
        this.handler = handler;
    }

    /** A search around context for a view of width by height pixels. */
    public PageFactory(final String query, final Route context, final int width, final int height, final int kind,
            final int type) {
        this.colorSets = 0;
        this.icons = null;
        this.softKeyFont = null;
        this.query = query;
        this.label = query;
        this.context = context;
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.type = type;
    }

    public final boolean hasOptions() {
        return this.options != null && this.options.length > 0;
    }

    /** The same search asked from that result number on: the request for the page holding it. */
    public final PageFactory pageItem(final int number) {
        final PageFactory page = new PageFactory(this.query, this.context, this.width, this.height, this.kind, this.type);
        page.label = this.label;
        page.slot = this.slot;
        page.handler = this.handler;
        page.offset = number;
        return page;
    }

    public final boolean hasResults() {
        return this.items.length > 0;
    }

    public final boolean hasError() {
        return this.error != null;
    }

    /** The kind of search, as logged with it. */
    public final String category() {
        return String.valueOf(this.kind);
    }

    /** The answer is one place (a resolved address). */
    public final boolean isSingleResult() {
        return this.resultType == 1;
    }

    /** The answer is a choice among places the query may mean. */
    public final boolean isAmbiguous() {
        return this.resultType == 2;
    }

    /** No answer yet. */
    public final boolean isPending() {
        return !this.loaded;
    }

    public final void setLoaded(final boolean loaded) {
        this.loaded = loaded;
    }

    /** Answered without error. */
    public final boolean isComplete() {
        return this.loaded && this.error == null;
    }

    public final int getPageSize() {
        return this.pageSize;
    }

    /** Which page of the results this is, 0 for the first. */
    public final int getDepth() {
        return this.pageSize > 0 ? this.offset / this.pageSize : 0;
    }

    /** The number of the page, 1 for the first. */
    public final int getPosition() {
        return this.getDepth() + 1;
    }

    public final String getFooter() {
        return this.footer;
    }

    /**
     * The lines and areas among the places of the page, drawn on the map with it; null when there
     * are none, or when a place has no geometry.
     */
    public final LayerSource[] getSource() {
        final java.util.Vector shapes = new java.util.Vector();
        for (int i = 0; i < this.items.length; i++) {
            final Anchored geometry = this.items[i] instanceof Checker ? ((Checker) this.items[i]).geometry : null;
            if (geometry == null) {
                return null;
            }
            final int kind = geometry.getGeometryKind();
            if ((kind == 2 || kind == 3) && ((LayerSource) geometry).isFocusable()) {
                shapes.addElement(geometry);
            }
        }
        if (shapes.size() == 0) {
            return null;
        }
        final LayerSource[] result = new LayerSource[shapes.size()];
        shapes.copyInto(result);
        return result;
    }

    /** The point of the selected place, or of the first one. */
    public final Item getSelectionItem() {
        Locatable item = this.cursor >= 0 ? this.getItem() : this.getItemAt(0);
        return item instanceof Checker ? ((Checker) item).getPoint() : null;
    }

    /** Keys 1 to 9 select the place of that number. */
    public final boolean handlesAction(final short key) {
        final int n = key - '1';
        if (n >= 0 && n < 9 && n < this.items.length) {
            this.setCursor(n);
            return true;
        }
        return false;
    }

    public int getOrder() {
        return 30;
    }

    public boolean isReady() {
        return true;
    }

    /** Places asked for in one page of results. */
    public static final int PAGE_SIZE = 10;

    /**
     * The search in the program's record form, an int length then the record: 1 kind, 2 query,
     * 3 the view (1 its centre point, 2 and 3 its span, 4 zoom level), 4 first result wanted,
     * 5 places per page, the answer options 6 to 8, 13, 17 to 20, 12 what the phone can show
     * (1 and 2 the text widths, 16 the kinds of icon, 3 the memory to spare in kB, 18), and
     * 16 the type of answer asked for.
     */
    public void write(final java.io.DataOutput out) throws java.io.IOException {
        final DataRecord record = new DataRecord(null);
        record.setString(2, this.query != null ? this.query : "");
        record.setInt(1, this.kind);
        record.setInt(4, this.offset);
        record.setInt(5, PAGE_SIZE);
        final DataRecord view = new DataRecord(null);
        if (this.context != null && this.context.target != null) {
            view.setRecord(1, EmptyTile.encodeItem(this.context.target));
        }
        if (this.context != null && this.context.target != null && this.context.scale != null) {
            // The view's span in micro-degrees, as the map measures it when it fits a span
            // (latitude across, then longitude); the answer gives the span of the results back.
            final Item corner = this.context.target.offset(this.width / 2, this.height / 2, this.context.scale);
            final Item other = this.context.target.offset(-(this.width / 2), -(this.height / 2), this.context.scale);
            int longitudes = corner.longitude - other.longitude;
            view.setInt(2, Math.abs(other.latitude - corner.latitude));
            view.setInt(3, longitudes < 0 ? longitudes + 360000000 : longitudes);
            view.setInt(4, this.context.scale.level);
        }
        record.setRecord(3, view);
        record.setBoolean(7, true);
        record.setBoolean(18, true);
        record.setBoolean(8, true);
        record.setBoolean(17, true);
        record.setBoolean(6, false);
        record.setBoolean(13, true);
        record.setBoolean(19, true);
        record.setBoolean(20, false);
        final DataRecord display = new DataRecord(null);
        display.setInt(1, this.width - 20);
        display.setInt(2, this.height - 20);
        display.setBoolean(18, false);
        display.putInt(16, 0);
        display.putInt(16, 2);
        display.setInt(3, Math.min((int) Runtime.getRuntime().freeMemory() / 1024 / 3, 100));
        record.setRecord(12, display);
        record.setInt(16, this.type);
        final byte[] bytes = record.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * The answer record: 1 the kind of answer (0 places, 3 a choice of what the query may mean,
     * 6 none to show; others are an error, 2 its text), 3 the query, 6 a link, 7 the view found
     * (1 centre point, 2 and 3 its span), 8 the places, 9 when more pages follow (2 note, 7 source, 8 footer),
     * 10 the refinements offered, 11 the first result number, 13 the number of results in all.
     * An answer without places is the no-results error.
     */
    public void read(final java.io.DataInput in) throws java.io.IOException {
        final DataRecord reply = Checker.readBag(null, in);
        final int answer = reply.getInt(1);
        this.error = null;
        this.errorMessage = null;
        if (answer != 0 && answer != 3 && answer != 6) {
            this.error = new Integer(answer);
            this.errorMessage = reply.getString(2);
        }
        if (reply.has(3)) {
            this.query = reply.getString(3);
        }
        this.url = reply.has(6) ? reply.getString(6) : "";
        this.resultType = answer == 3 ? 1 : reply.has(6) ? 2 : 0;
        final DataRecord view = reply.has(7) ? reply.getRecord(7) : null;
        // The span of the results, which the map is fitted to when the page shows.
        this.rangeStart = view != null ? view.getInt(2) : 0;
        this.rangeEnd = view != null ? view.getInt(3) : 0;
        if (view != null && view.has(1) && this.context != null) {
            this.route = new Route(EmptyTile.decodeItem(view.getRecord(1)), this.context.scale, false);
            this.routeState = this.route;
        }
        this.hasMore = reply.has(9);
        if (this.hasMore) {
            final DataRecord more = reply.getRecord(9);
            this.notes = more.getString(2);
            this.sourceName = more.getString(7);
            this.footer = more.getString(8);
        }
        this.offset = reply.getInt(11);
        this.totalCount = reply.has(13) ? reply.getInt(13) : -1;
        this.pageSize = PAGE_SIZE;
        final int count = reply.getCount(8);
        final Locatable[] places = new Locatable[count];
        for (int i = 0; i < count; i++) {
            places[i] = new ListItem(reply.getRecordAt(8, i));
        }
        this.items = places;
        final int optionCount = reply.getCount(10);
        this.options = new String[optionCount];
        for (int i = 0; i < optionCount; i++) {
            this.options[i] = reply.getStringAt(10, i);
        }
        if (this.error == null && count == 0 && answer != 6) {
            this.error = new Integer(1);
            this.errorMessage = AppConfig.getString(556);
        }
        this.loaded = true;
        final PageFactory shared = PageFactory.getInstance();
        if (shared != null && this.query != null) {
            shared.cache.put(this.query, this);
        }
        if (this.handler != null) {
            this.handler.handlePage(this);
        }
    }

    /** Saves the page (a saved search): the search, its texts and counts, then each place's record. */
    public final void writeTo(final java.io.DataOutputStream out) throws java.io.IOException {
        out.writeUTF(this.query != null ? this.query : "");
        out.writeInt(this.kind);
        out.writeInt(this.type);
        out.writeUTF(this.caption != null ? this.caption : "");
        out.writeUTF(this.url != null ? this.url : "");
        out.writeUTF(this.summary != null ? this.summary : "");
        out.writeUTF(this.notes != null ? this.notes : "");
        out.writeUTF(this.footer != null ? this.footer : "");
        out.writeUTF(this.sourceName != null ? this.sourceName : "");
        out.writeInt(this.totalCount);
        out.writeBoolean(this.hasMore);
        out.writeInt(this.offset);
        out.writeInt(this.pageSize);
        out.writeInt(this.resultType);
        out.writeInt(this.cursor);
        int count = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] instanceof Checker) {
                count++;
            }
        }
        out.writeInt(count);
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] instanceof Checker) {
                final byte[] bytes = ((Checker) this.items[i]).root.toByteArray();
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }
    }

    /** Reads a page saved by writeTo. */
    public static PageFactory readFrom(final java.io.DataInput in) throws java.io.IOException {
        final PageFactory page = new PageFactory(in.readUTF(), null, 0, 0, in.readInt(), in.readInt());
        page.caption = in.readUTF();
        page.url = in.readUTF();
        page.summary = in.readUTF();
        page.notes = in.readUTF();
        page.footer = in.readUTF();
        page.sourceName = in.readUTF();
        page.totalCount = in.readInt();
        page.hasMore = in.readBoolean();
        page.offset = in.readInt();
        page.pageSize = in.readInt();
        page.resultType = in.readInt();
        final int cursor = in.readInt();
        final int count = in.readInt();
        final Locatable[] places = new Locatable[count];
        for (int i = 0; i < count; i++) {
            final byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            final DataRecord record = new DataRecord(null);
            record.parse(bytes);
            places[i] = new ListItem(record);
        }
        page.items = places;
        page.cursor = cursor < count ? cursor : -1;
        return page;
    }
}
