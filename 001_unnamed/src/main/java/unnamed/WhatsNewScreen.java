/*
 * Builds a one-off announcement page: a spacer, a centered title, body text ending in a link
 * suffix, a logo and extra centered labels. Hiding the page stores version byte 2 under
 * "whatsnew". shouldShowWhatsNew compares that stored byte to 2, so the page appears until it has
 * been hidden once, and never for the "ja" locale or when the default-enabled flag is set.
 */
package unnamed;

import java.io.IOException;

public final class WhatsNewScreen extends ContentScreen {

    public WhatsNewScreen(ScreenManager screenManager) {
        super(screenManager);
    }

    /**
     * These strings are looked up once, when the class is first loaded, not each time the page is
     * built.
     */
    private static final String titleLabel = LocationReporter.getStringById(588);
    private static final String bodyText =
            LocationReporter.getStringById(587);
    private static final String
            linkText = LocationReporter.getStringById(586);
    private static final String[] extraLabels = {
            LocationReporter.getStringById(585),
    };
    private final FontFactory fontFactory = LocationReporter.getInstance().getFontFactory();

    @Override
    public final void buildContent() {
        page = helper.createLayout(false, false);
        scrollPane = (ScrollPane) page.getFirstElement();
        FontRenderer titleFont = fontFactory.createFontRenderer(2, true, false, 0xff000000, true);
        ItemListScreen.addSpacer(scrollPane, helper.getHalfWidthTiles() / 12);
        ItemListScreen.addLabel(scrollPane, titleLabel, titleFont).alignment = 1;
        FontRenderer bodyFont = fontFactory.createFontRenderer(1, false, false, 0xff808080, true);
        FontRenderer linkFont = fontFactory.createFontRenderer(1, false, false, 0xffff0000, true);
        String linkLabel = " " + linkText;
        // The body text is given the item width minus the link's width so the link suffix fits on
        // the same row.
        SuffixTextWidget widget =
                new SuffixTextWidget(this, 0, 0, scrollPane
                        .getItemWidth()
                        - linkFont.getStringWidth(linkLabel), bodyFont,
                        bodyText,
                        linkFont, linkLabel);
        widget.alignment = 1;
        SuffixTextWidget linkWidget = widget;
        linkWidget.setHeight(linkWidget.height + 2);
        linkWidget.selectable = true;
        linkWidget.color = 0xFF808080;
        scrollPane.add(linkWidget);
        String logoUrl = helper.buildImageUrl("friend_logo");
        ImageWrapper logo;
        // If the logo cannot be loaded, the error is logged and a 1x1 image is used instead, so
        // the layout still gets an icon.
        try {
            logo = LocationReporter.getInstance().getConverter().loadImage(logoUrl);
        } catch (IOException e) {
            EventLogger.logError("WhatsNewScreen", e);
            logo = LocationReporter.getInstance().getConverter().createImage(1, 1);
        }
        ItemListScreen.addSpacer(scrollPane, 4);
        scrollPane.add(new IconWidget(this, 0, 0, logo, logo));
        ItemListScreen.addSpacer(scrollPane, 4);
        for (int i = 0; i < extraLabels.length; ++i) {
            ItemListScreen.addLabel(scrollPane, extraLabels[i],
                    ColorFactory.createBodyStyle(false)).alignment = 1;
        }
    }

    @Override
    public final Mode getHoverCursor() {
        return null;
    }

    @Override
    public final Mode getCursor() {
        return ConfigKeys.whatsNewCursor;
    }

    /**
     * Target code 8 returns 1; every other key goes to the scroll pane and returns 4.
     */
    public final int handleEvent(KeyPress keyPress) {
        if (keyPress.targetCode != 8) {
            scrollPane.findKeyHit(keyPress);
            return 4;
        }
        return 1;
    }

    @Override
    public final void onHide() {
        super.onHide();

        FileStore store = LocationReporter.getInstance().getStore();
        // Version 2 is written and flushed at once, so the check in shouldShowWhatsNew fails from
        // the next launch on.
        store.store("whatsnew", new byte[]{2});
        store.flush();
    }

    public static boolean shouldShowWhatsNew() {
        String language = LocationReporter.getLocale();
        if (language != null) {
            language = language.toLowerCase();
        }
        boolean doNotShowWhatsNew = "ja".equals(language) || LocationReporter.isEnabledByDefault();
        if (!doNotShowWhatsNew) {
            byte[] data = LocationReporter.getInstance().getStore().read("whatsnew");
            byte lastSeenVersion = 0;
            if (data != null && data.length != 0) {
                lastSeenVersion = data[0];
            }
            // With no record, or an empty one, lastSeenVersion is 0 and 2 > 0 shows the page;
            // after onHide stores 2, 2 > 2 is false.
            return 2 > lastSeenVersion;
        }
        return false;
    }
}
