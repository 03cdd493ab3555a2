/*
 * Static table mapping string keys to FontRegistry objects; find returns null for absent keys.
 */
package unnamed;

import java.util.Hashtable;

public final class FontRegistry {
    public static Hashtable registry;

    public static FontRegistry find(final String key) {
        return (FontRegistry) registry.get(key);
    }

    static {
        registry = new Hashtable();
    }
}
