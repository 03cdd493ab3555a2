/*
 * Looks up ObjectRegistry instances by name in one shared static Hashtable; unknown names return
 * null.
 */
package unnamed;

import java.util.Hashtable;

public final class ObjectRegistry {
    public static Hashtable registry;

    public static ObjectRegistry getByName(String name) {
        return (ObjectRegistry) registry.get(name);
    }

    static {
        registry = new Hashtable();
    }
}
