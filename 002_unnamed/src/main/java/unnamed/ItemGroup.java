/*
 * Groups CaptchaLoader children under one type-26 loader whose requested tiles are the children's
 * sources. When data for a tile arrives, onEntry reads it into the first child with an equal
 * source, or into a new CaptchaLoader for that key. It stores that entry in the parent SyncSession
 * and always returns false.
 */
package unnamed;

import java.util.Vector;

public final class ItemGroup extends CaptchaLoader {
    private final Vector children;
    private final SyncSession parent;

    public final boolean isReady() {
        return true;
    }

    public final void addChild(final CaptchaLoader captchaLoader) {
        this.children.addElement(captchaLoader);
        this.requestedTiles.addElement(captchaLoader.source);
    }

    /** The traffic of a tile asked for is read into its entry, which the cache then keeps. */
    protected boolean onEntry(int index, TileKey key, byte[] data) throws java.io.IOException {
        CaptchaLoader entry = null;
        for (int i = 0; i < children.size() && entry == null; i++) {
            CaptchaLoader child = (CaptchaLoader) children.elementAt(i);
            if (key.equals(child.source)) {
                entry = child;
            }
        }
        if (entry == null) {
            entry = new CaptchaLoader(key);
        }
        entry.readTraffic(data);
        parent.storeEntry(key, entry);
        return false;
    }

    public ItemGroup(final SyncSession parent) {
        super(26);
        this.parent = parent;
        this.children = new Vector();
    }
}
