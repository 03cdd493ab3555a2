package unnamed;

/**
 * A text row that stands for a link: it shows label and keeps the address (url, also read as
 * website) that choosing the row opens. The text starts after a link indent.
 */
public final class LinkLabel extends WrappedTextWidget {

    public final String label;
    public final String url;
    public final String website;
    /** A clickable row opens its link on the select key even before it has the focus. */
    public boolean clickable;

    /**
     * Left indent of a link row for font: room for a marker half a line wide plus a pad.
     */
    public static int getLinkIndent(FontRenderer font) {
        return font.getFontHeight() / 2 + 4;
    }

    public LinkLabel(int x, int y, int width, FontRenderer font, String label, String url, int leftPad) {
        super(x, y, width, leftPad, 0, font, label, false, UIHelper.getInstance().iconLayers);
        this.label = label;
        this.url = url;
        this.website = url;
    }

    public int findKeyHit(KeyPress keyPress) {
        if (this.clickable && keyPress.targetCode == 7) {
            return -3;
        }
        return super.findKeyHit(keyPress);
    }
}
