/*
 * One-time promo screen. shouldShowWhatsNew reads a one-byte marker from the "whatsnew" storage
 * file, and onHide writes 2 there so later checks return false. buildContent stacks a title, a
 * promo label with a red link suffix, a logo image, and body text in a scroll pane.
 */
package unnamed;

import java.io.IOException;

public final class WhatsNewScreen extends ContentScreen {

    /**
     * Resolved once, when the class is initialized.
     */
    private static final String TITLE = LocationReporter.getLocaleString(588);
    private static final String PROMO_TEXT = LocationReporter.getLocaleString(587);
    private static final String LINK_TEXT = LocationReporter.getLocaleString(586);
    private static final String SUFFIX = " ";

    private final FontFactory fontFactory;

    public WhatsNewScreen(StateController stateController) {
        super(stateController);
        this.fontFactory = LocationReporter.getInstance().getPlatform();
    }


    public final void onHide() {
        super.onHide();

        // Mark that we've seen this.
        FileStore fs = LocationReporter.getInstance().getStorage();
        // The value 2 matches the threshold in shouldShowWhatsNew, so the screen is not offered
        // again.
        byte[] data = new byte[1];
        data[0] = 2;
        fs.writeFile("whatsnew", data);
        fs.flush();
    }

    /**
     * True iff we should show the "What's New" screen. Japanese-locale and
     * trial builds do not get shown this screen.
     */
    public static boolean shouldShowWhatsNew() {
        String locale = LocationReporter.getLocale();
        if (locale != null) {
            locale = locale.toLowerCase();
        }

        // A null locale is not "ja" and therefore passes; the comparison ignores case.
        if (!"ja".equals(locale) && !LocationReporter.isTrialBuild()) {
            byte[] data = LocationReporter.getInstance().getStorage()
                    .readFile("whatsnew");
            // A missing or empty file gives 0, and 2 > 0 shows the screen; a stored 2 hides it.
            // Any stored byte below 2, negative ones included, shows it again.
            int maxWritten = (data == null || data.length == 0) ? 0 : data[0];
            return 2 > maxWritten;
        }
        return false;
    }

    public final int handleKey(KeyPress keyPress) {
        // Key code 8 returns 1; every other key scrolls and returns 4.
        if (keyPress.keyCode == 8) {
            return 1;
        }
        scrollPane.handleEvent(keyPress);
        return 4;
    }

    public final void buildContent() {
        panel = uiHelper.createLayout(false, false);
        scrollPane = (ScrollPane)panel.getContent();

        CanvasFont titleFont = fontFactory.createFont(
                2, true, false, 0xff000000, true);
        FormScreen.addDivider(scrollPane, uiHelper.width / 12);
        TextWidget title = FormScreen.addText(scrollPane, TITLE, titleFont);
        title.align = 1;

        CanvasFont promoFont = fontFactory.createFont(1, false, false, 0xff808080, true);
        CanvasFont promoLinkFont = fontFactory.createFont(1, false, false, 0xffff0000, true);
        String suffix = SUFFIX + LINK_TEXT;
        // The label's width excludes the rendered width of the space plus the link text.
        int labelWidth = scrollPane.getContentWidth() - promoLinkFont.stringWidth(suffix);

        SuffixLabel openApps = new SuffixLabel(this, 0, 0, labelWidth,  promoFont, PROMO_TEXT, promoLinkFont, suffix);
        openApps.align = 1;
        // Adds 2 pixels of padding below the label's computed height.
        int paddedHeight = openApps.height + 2;
        openApps.setHeight(paddedHeight);
        openApps.visible = true;
        openApps.color = 0xff808080;    
        
        scrollPane.appendChild(openApps);

        String imagePath = uiHelper.getImagePath("friend_logo");
        GameImage image;
        try {
            image = LocationReporter.getInstance().getDeviceStore().loadImage(imagePath);
        } catch (IOException ioe) {
            EventLogger.logError("WhatsNewScreen", ioe);
            image = LocationReporter.getInstance().getDeviceStore()
                    .placeholderImage(1, 1);
        }
        FormScreen.addDivider(scrollPane, 4);
        IconLabel w1 = new IconLabel(this, 0, 0, image, image);
        scrollPane.appendChild(w1);
        FormScreen.addDivider(scrollPane, 4);

        for (int i = 0; i < BODY_LINES.length; i++) {
            TextWidget body = FormScreen.addText(scrollPane, BODY_LINES[i], StyleFactory.blackStyle(false));
            body.align = 1;
        }
    }

    /**
     * Static arrays initialize in textual order, after the strings above.
     */
    private static final String[] BODY_LINES = {
        LocationReporter.getLocaleString(585)
    };

    
    /**
     * Returns null, so this screen supplies no base style of its own.
     */
    public final Tag getStyle() {
        return null;
    }

    public final Tag getOverlayStyle() {
        return StyleTable.WHATS_NEW_TAG;
    }
}
