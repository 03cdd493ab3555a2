/*
 * Draws one icon for a PlayerSession on a coloured backdrop, taking it from a shared Hashtable of
 * SpriteGroup entries keyed by the session's user id. The slot number picks which image of the
 * entry is used. When the table has no entry for the user, the widget instead sizes and draws the
 * UIHelper icon for that slot, with padding included in the reported sizes.
 */
package unnamed;

import java.util.Hashtable;

public final class FeatureIconSlot extends ModelWidget {
    private Hashtable icons;
    private PlayerSession session;
    private UIHelper uiHelper;
    private int slot;
    private boolean iconLoaded;

    public final boolean hasModel() {
        return true;
    }

    private void loadIcon() {
        ImageWrapper icon = null;
        // Slot 0 takes normalImage, 1 takes thirdImage and 2 takes the active sprite; any other
        // slot, or no entry, gives null.
        SpriteGroup entry = (SpriteGroup) this.icons.get(this.session.getUserId());
        if (entry != null) {
            switch (this.slot) {
                case 0:
                    icon = entry.normalImage;
                    break;
                case 1:
                    icon = entry.thirdImage;
                    break;
                case 2:
                    icon = entry.getActiveSprite();
                    break;
                default:
                    break;
            }
        }
        // Layout is refreshed when setModel reports true, and always on the first call, which the
        // constructor makes.
        if (setModel(icon) || !this.iconLoaded) {
            this.iconLoaded = true;
            onVerticalChange(getWidth(), getHeight());
            setFullBounds();
        }
    }

    public final void paint(GraphicsContext g, int offsetX, int offsetY) {
        int w;
        int h;
        boolean availableIcon;
        int bg;
        if (this.icons.get(this.session.getUserId()) == null) {
            availableIcon = false;
        } else {
            availableIcon = true;
        }
        if (availableIcon) {
            w = super.getWidth();
        } else {
            w = this.uiHelper.getIconWidthForMode(this.slot);
        }
        if (availableIcon) {
            h = super.getHeight();
        } else {
            h = this.uiHelper.getIconHeightForMode(this.slot);
        }
        PlayerSession marker = this.session;
        // The backdrop colour follows the session state; a session that is neither confirmed nor
        // holding an invite makes paint throw.
        if (marker.isConfirmed()) {
            bg = marker.isInWindow() ? -16621882 : -7566196;
        } else if (marker.hasInvite()) {
            bg = -1184275;
        } else {
            throw new IllegalStateException("Should not be drawing feature icon.");
        }
        g.setColor(bg);
        // The backdrop starts at offsetX, offsetY + 1 and is 6 wider and taller than the icon
        // drawn at offsetX + 3, offsetY + 4. A 20 by 16 icon gets a 26 by 22 box.
        g.fillRect((offsetX + 3) - 3, ((offsetY + 3) + 1) - 3, w + 6, h + 6);
        if (availableIcon) {
            if (this.model != null) {
                super.paint(g, offsetX + 3, (offsetY + 3) + 1);
            } else {
                // With an entry but no model yet, this paint only loads the icon, so it appears on
                // a later paint.
                loadIcon();
            }
        } else {
            this.uiHelper.drawIconForMode(this.session.isConfirmed(), this.slot, g, offsetX + 3, (offsetY + 3) + 1);
        }
    }

    public final int getWidth() {
        int width;
        if (((SpriteGroup) this.icons.get(this.session.getUserId())) != null) {
            width = super.getWidth();
        } else {
            width = this.uiHelper.getIconWidthForMode(this.slot);
        }
        return width <= 0 ? width : width + 6;
    }

    public final int getHeight() {
        int height;
        height = super.getHeight();
        if (((SpriteGroup) this.icons.get(this.session.getUserId())) == null) {
            height = this.uiHelper.getIconHeightForMode(this.slot);
        }
        // Adds 8: the 6 of padding, the backdrop's 1-pixel downward shift and 1 more, so a 16-high
        // icon reports 24. Non-positive heights pass through unchanged.
        return height > 0 ? (2 + height) + 6 : height;
    }

    public FeatureIconSlot(PlayerSession marker, Hashtable eventRegister, int listenerCount, UIHelper uiHelper) {
        super(null);
        this.session = marker;
        this.icons = eventRegister;
        this.slot = listenerCount;
        this.uiHelper = uiHelper;
        loadIcon();
    }

    public final void onFlagChange(int direction) {
        loadIcon();
    }
}
