package unnamed;

import java.util.Hashtable;

/**
 * Shared name-to-Registry table; getByName returns null for unknown names.
 */
public final class Registry {
  public static Hashtable entries = new Hashtable();
  
  
  public static Registry getByName(String name) {
  	return (Registry) entries.get(name);
  }
}
