package unnamed;

/**
 * The UI metrics and styles singleton: the screen size, the margins kept around panels and map
 * overlays, the soft key bar, the icon glyph font, and the framed panels the screens are built in.
 */
public class PageFactory {
    private static PageFactory instance;

    /** The screen size, shared by code that has no instance at hand. */
    public static int screenWidth;
    public static int screenHeight;

    /** Space kept between the screen edges and a panel frame. */
    private static final int MARGIN = 2;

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

    public static PageFactory getInstance() {
        return instance;
    }

    public static void setInstance(final PageFactory factory) {
        instance = factory;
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

    public final int getScreenWidth() {
        return this.width;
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
        final MarkerFrame frame = new MarkerFrame(MARGIN, MARGIN, this.width - 2 * MARGIN,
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
}
