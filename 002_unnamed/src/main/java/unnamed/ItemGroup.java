package unnamed;

import java.util.Vector;

/**
 * Keeps child loaders in insertion order. Always ready.
 */
public final class ItemGroup extends CaptchaLoader {
    private final Vector children;
    private final SyncSession parent;

    public final boolean isReady() {
        return true;
    }

    public final void addChild(final CaptchaLoader captchaLoader) {
        this.children.addElement(captchaLoader);
    }

    public ItemGroup(final SyncSession parent) {
        super(26);
        this.parent = parent;
        this.children = new Vector();
    }
}
