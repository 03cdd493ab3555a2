/*
 * A wrapped text widget that shows an icon slot and draws a second label after its first line of
 * text. The icon is a FeatureIconSlot built from the session and the panel's markers. Its height
 * sets a minimum row height, and checkValueChanged recomputes the height whenever that icon height
 * changes, including after a flag change.
 */
package unnamed;

public final class LabelledWidget extends WrappedTextWidget {

    private final PlayerSession session;
    private final String label;
    private final ChatListPanel panel;
    private int lastValue;

    public final void updateHeight(boolean reset) {
        super.updateHeight(reset);
        // Height is at least the icon height plus the default pad on both sides; a 20-pixel icon
        // with pad 3 gives at least 26.
        setHeight(Math.max(height, getIcon().getHeight() + ListItemBase.getDefaultPad() * 2));
    }

    private void checkValueChanged() {
        final int v = getIcon().getHeight();
        if (v != lastValue) {
            lastValue = v;
            updateHeight(isRoot());
        }
    }

    public final void onFlagChange(int flag) {
        getIcon().onFlagChange(flag);
        checkValueChanged();
    }

    public LabelledWidget(final ChatListPanel panel,
int width,
int lines,
int icons,
int borderSize,
int canvasWidth,
FontRenderer baseFont,
String label,
boolean mirror,
Alignment alignment,
int offsetHeight,
int value,
FontRenderer[] fonts,
ImageWrapper icon,
PlayerSession session,
String text) {
        super(width, lines, icons, borderSize, canvasWidth, baseFont, label, mirror, alignment, offsetHeight, value, fonts, icon);
        this.panel = panel;
        this.session = session;
        // The final constructor argument, not the label parameter, becomes the text drawn after
        // the first line; label goes to the superclass as the main text.
        this.label = text;
        this.lastValue = 0;
        this.icon = new FeatureIconSlot(this.session, ChatListPanel.markersOf(this.panel), UIHelper.themeIndex, this.panel.uiHelper);
        this.checkValueChanged();
    }

    public final void drawLine(final GraphicsContext g, int x, int y, int lineIndex, final FontRenderer font) {
        super.drawLine(g, x, y, lineIndex, font);
        if (!TextUtil.isEmpty(this.label) && lineIndex == 0) {
            this.panel.subtitleFont.drawStringTo(g, this.label, x + font.getStringWidth(this.displayText[0].trim()) + 4, y);
        }
    }

    public final int getWidth(int borderSize) {
        int w = super.getWidth(borderSize);
        // With borderSize 0 the width shrinks by the label width plus 8, leaving room for the
        // label; the result never goes below 0.
        if (borderSize == 0 && !TextUtil.isEmpty(this.label)) {
            w -= this.panel.subtitleFont.getStringWidth(this.label) + 8;
        }
        return Math.max(0, w);
    }
}
