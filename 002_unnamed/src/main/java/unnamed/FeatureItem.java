package unnamed;

import java.util.Hashtable;

/**
 * A friend's picture on a filled background, in a list row or a map popup. The picture comes from
 * the friend's icon entry (slot 0 selected icon, 1 normal icon, 2 the size for this screen); until
 * one arrives the generic friend glyph is drawn. The background is blue for the focused row, grey
 * while the friend's location is recent and light grey when it is stale.
 */
public final class FeatureItem extends ImageBox {
    private static final char FRIEND_GLYPH = '\ued49';
    private static final int PADDING = 3;

    private final SyncSession friend;
    private final Hashtable iconEntries;
    private final int slot;
    private final PageFactory ui;
    private boolean loaded;

    public FeatureItem(final SyncSession friend, final Hashtable iconEntries, final int slot, final PageFactory ui) {
        super((ImageWrapper) null);
        this.friend = friend;
        this.iconEntries = iconEntries;
        this.slot = slot;
        this.ui = ui;
        this.loadIcon();
    }

    private IconEntry entry() {
        return (IconEntry) this.iconEntries.get(this.friend.getUserId());
    }

    private void loadIcon() {
        ImageWrapper icon = null;
        final IconEntry entry = this.entry();
        if (entry != null) {
            switch (this.slot) {
                case 0:
                    icon = entry.selectedIcon;
                    break;
                case 1:
                    icon = entry.icon;
                    break;
                case 2:
                    icon = entry.getIcon();
                    break;
                default:
                    break;
            }
        }
        if (this.setImage(icon) || !this.loaded) {
            this.loaded = true;
            this.fitTo(this.getWidth(), this.getHeight());
            this.invalidate();
        }
    }

    public final void paint(final Painter g, int x, int y) {
        final boolean hasIcon = this.entry() != null;
        final int contentWidth = hasIcon ? super.getWidth() : this.ui.icons.glyphWidth(FRIEND_GLYPH);
        final int contentHeight = hasIcon ? super.getHeight() : this.ui.icons.glyphKerning(FRIEND_GLYPH);
        final int fillColor;
        if (this.isCurrent()) {
            fillColor = -16621882;
        } else if (this.friend.isRecent()) {
            fillColor = -7566196;
        } else {
            fillColor = -1184275;
        }
        g.setColor(fillColor);
        g.fillRect(x, y + 1, contentWidth + 2 * PADDING, contentHeight + 2 * PADDING);
        x += PADDING;
        y += PADDING + 1;
        if (hasIcon) {
            // An entry whose picture is not decoded yet is loaded now and drawn on the next paint.
            if (this.image != null) {
                super.paint(g, x, y);
            } else {
                this.loadIcon();
            }
        } else {
            this.ui.icons.drawGlyph(FRIEND_GLYPH, g, x, y);
        }
    }

    /** The picture plus the padding on both sides; an empty picture stays 0. */
    public final int getWidth() {
        final int contentWidth = this.entry() != null ? super.getWidth() : this.ui.icons.glyphWidth(FRIEND_GLYPH);
        return contentWidth > 0 ? contentWidth + 2 * PADDING : contentWidth;
    }

    /** The picture plus the padding and one spare row above and below. */
    public final int getHeight() {
        final int contentHeight = this.entry() != null ? super.getHeight() : this.ui.icons.glyphKerning(FRIEND_GLYPH);
        return contentHeight > 0 ? contentHeight + 2 * PADDING + 2 : contentHeight;
    }

    /** The friend's pictures may have arrived: look them up again. */
    public final void onTick(final int elapsed) {
        this.loadIcon();
    }
}
