/*
 * Draws a padded, coloured box behind either a sprite looked up in iconEntries by the listener's
 * key or, when that key has no entry, a status icon drawn by uiHelper for the slot. The sprite is
 * loaded in the constructor, in onSelect, and lazily from draw, which calls loadIcon instead of
 * painting when an entry exists but no sprite is set yet. getWidth and getHeight use the same
 * entry test, so the reported size follows whichever of the two icons is shown.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Renders a single feature icon on a filled background. The background color depends on
 * whether the corresponding Listener is active, selected or in an error state.
 */
public final class FeatureIcon extends SpriteComponent {
    private Listener listener;
    private Hashtable iconEntries;
    /**
     * Picks the image taken from the entry: 0 and 1 give fixed sprites, 2 gives the
     * resolution-dependent one.
     */
    private int slot;
    /**
     * Makes the first loadIcon call refresh bounds even when setSprite returns false.
     */
    private boolean loaded;
    private UiHelper uiHelper;
    
    public final boolean hasSprite() {
        return true;
    }

    private void loadIcon() {
        GameImage icon = null;
        IconEntry entry = (IconEntry)this.iconEntries.get(this.listener.getKey());
        if (entry != null) {
            switch(this.slot) {
            case 0:
                icon = entry.sprite0;
                break;
            case 1:
                icon = entry.sprite1;
                break;
            case 2:
                icon = entry.getIcon();
                break;
            }
        }
        // A missing entry or a slot outside 0 to 2 leaves icon null; bounds are refreshed when
        // setSprite returns true, and always on the first load.
        if (this.setSprite(icon) || !this.loaded) {
            this.loaded = true;
            this.onScroll(this.getWidth(), this.getHeight());
            this.cacheBounds();
        }
    }

    public final void draw(GraphicsCanvas c, int x, int y) {
        boolean hasIcon = this.iconEntries.get(this.listener.getKey()) != null;
        int contentWidth = hasIcon?super.getWidth():this.uiHelper.getStatusIconWidth(this.slot);
        int contentHeight = hasIcon?super.getHeight():this.uiHelper.getStatusIconHeight(this.slot);
        int borderRadius = 3;
        int fillColor;
        if(this.listener.isActive()) {
            fillColor = this.listener.isSelected()?-16621882:-7566196;
        } else {
            if(!this.listener.isError()) {
                // Only active or error listeners may be drawn; any other listener state reaching
                // here is treated as a caller error.
                throw new IllegalStateException("Should not be drawing feature icon.");
            }
            fillColor = -1184275;
        }
        int padding = 3;
        c.setGraphicsColor(fillColor);
        // With padding 3 and radius 3 the fill starts at x and y+1, because the odd padding adds a
        // pixel, and is content+6 in each direction, so a 16x16 icon gets a 22x22 box.
        c.fillRect(x + padding - borderRadius, y + padding + (padding % 2) - borderRadius, contentWidth + borderRadius * 2, contentHeight + borderRadius * 2);
        // outline drawing is disabled
        if(false) {
            c.setGraphicsColor(-16777216);
            c.drawRect(x + padding - borderRadius, y + padding + padding % 2 - borderRadius, contentWidth + borderRadius * 2 - 1, contentHeight + borderRadius * 2 - 1);
        }
        x += padding;
        y += padding;
        // Matches the extra pixel added to the fill's top edge, which leaves 3 pixels of fill
        // above and below the content.
        if(padding % 2 == 1) {
            ++y;
        }
        if(hasIcon) {
            if(this.sprite != null) {
                super.draw(c, x, y);
            } else {
                // Nothing is painted on this call; the sprite is drawn by a later draw once it is
                // set.
                this.loadIcon();
            }
        } else {
            this.uiHelper.drawStatusIcon(this.listener.isActive(), this.slot, c, x, y);
        }
    }
    
    public final int getWidth() {
        int contentWidth = (IconEntry)this.iconEntries.get(this.listener.getKey()) != null?super.getWidth():this.uiHelper.getStatusIconWidth(this.slot);
        // Adds 3 pixels on each side, so 16 becomes 22; zero or negative widths pass through
        // unchanged.
        return contentWidth > 0?contentWidth + 6:contentWidth;
    }
    
    public final int getHeight() {
        int h = super.getHeight();
        if((IconEntry)this.iconEntries.get(this.listener.getKey()) == null) {
            h = this.uiHelper.getStatusIconHeight(this.slot);
        }
        // Adds 3 pixels top and bottom plus 2 more, so 16 becomes 24, which covers the one-pixel
        // downward shift used in draw.
        return h > 0?h + 3 * 2 + 2:h;
    }
    
    public FeatureIcon(Listener listener, Hashtable iconEntries, int slot, UiHelper uiHelper) {
        // Starts with no sprite; loadIcon below fills it in from the entry.
        super(null);
        this.listener = listener;
        this.iconEntries = iconEntries;
        this.slot = slot;
        this.uiHelper = uiHelper;
        this.loadIcon();
    }
    
    public final void onSelect(int mode) {
        this.loadIcon();
    }
}
