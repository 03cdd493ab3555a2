package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Two roles, one per kind of instance. The singleton holds the UI metrics and styles: the screen
 * size, the margins kept around panels and map overlays, the soft key bar, the icon glyph font,
 * and the framed panels the screens are built in. Other instances are a page of places shown on
 * the map and in a list, with a cursor on one of them and a display mode (0 none selected, 1 map,
 * 2 details, 3 list).
 */
public class PageFactory implements ItemHost {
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
    public final int commandWidth(final Command2 command) {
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

    /** Tabs get "next"/"previous" links to tap on touch screens. */
    public static boolean hasTabLinks() {
        return AppConfig.isTouchScreen();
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
}
