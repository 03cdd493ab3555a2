package unnamed;

import java.io.IOException;

/**
 * The "what's new" page shown once at startup: a title, a promotion line with a link suffix, the
 * friends logo and the body text. Leaving it stores a marker so that it is not shown again.
 */
public final class WhatsNewScreen extends MenuListScreen {
    private static final String TITLE = AppConfig.getString(588);
    private static final String PROMO_TEXT = AppConfig.getString(587);
    private static final String LINK_TEXT = AppConfig.getString(586);
    private static final String BODY_TEXT = AppConfig.getString(585);
    private static final String SUFFIX = " ";

    /** The store entry that records that the page was seen, and the value written there. */
    private static final String SEEN_FILE = "whatsnew";
    private static final byte SEEN_VERSION = 2;

    public WhatsNewScreen(TaskDispatcher dispatcher) {
        super(dispatcher);
        this.title = TITLE;
    }

    /**
     * True while the page was not seen in this version; Japanese-locale and test builds never
     * show it.
     */
    public static boolean shouldShow() {
        String language = AppConfig.getLanguage();
        if (language != null) {
            language = language.toLowerCase();
        }
        if ("ja".equals(language) || EmptyTile.getInstance().isTestBuild()) {
            return false;
        }
        byte[] data = AppConfig.getInstance().getStorage().read(SEEN_FILE);
        int seen = (data == null || data.length == 0) ? 0 : data[0];
        return seen < SEEN_VERSION;
    }

    public final void onDeactivate() {
        Storage storage = AppConfig.getInstance().getStorage();
        storage.write(SEEN_FILE, new byte[] { SEEN_VERSION });
        storage.savePreferences();
        super.onDeactivate();
    }

    /** The back key (code 8) leaves the page, as on the other menu screens; other keys scroll it. */
    public final int handleEvent(KeyPress key) {
        if (key.code == 8) {
            return 2;
        }
        this.widget.findFirst(key);
        return 3;
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, false);
        this.widget = (MenuList) this.view.getContent();
        FontFactory fonts = AppConfig.getInstance().getFontFactory();

        MapScreen.addSpacer(this.widget, this.ui.height / 12);
        WrappedText heading = MapScreen.addLabel(this.widget, TITLE, fonts.createFont(2, true, false, 0xff000000, true));
        heading.alignment = 1;

        TextPainter promoFont = fonts.createFont(1, false, false, 0xff808080, true);
        TextPainter linkFont = fonts.createFont(1, false, false, 0xffff0000, true);
        String suffix = SUFFIX + LINK_TEXT;
        // The promotion line leaves room for the link suffix after its last line.
        int labelWidth = this.widget.getViewHeight() - linkFont.stringWidth(suffix);
        SuffixedLabelItem promo = new SuffixedLabelItem(this, 0, 0, labelWidth, promoFont, PROMO_TEXT, linkFont, suffix);
        promo.alignment = 1;
        promo.setHeight(promo.height + 2);
        promo.visible = true;
        promo.color = 0xff808080;
        this.widget.addChild(promo);

        ImageWrapper logo;
        try {
            logo = AppConfig.getInstance().getImageLoader().loadImage("/friend_logo.png");
        } catch (IOException e) {
            EventLog.logError("WhatsNewScreen", e);
            logo = AppConfig.getInstance().getImageLoader().createBlankImage(1, 1);
        }
        MapScreen.addSpacer(this.widget, 4);
        this.widget.addChild(new IconLabelItem(this, 0, 0, logo, logo));
        MapScreen.addSpacer(this.widget, 4);

        WrappedText body = MapScreen.addLabel(this.widget, BODY_TEXT, PaintFactory.blackPaint(false));
        body.alignment = 1;
        this.widget.fitHeightToContent();
    }
}
