package unnamed;

import java.util.Hashtable;

public final class Registry2 {
    public static Hashtable registry;

    public static Registry2 find(final String key) {
        // Returns null for an unknown key; a null key throws.
        return (Registry2) registry.get(key);
    }

    static {
        registry = new Hashtable();
    }
}
