package unnamed;

import java.io.InputStream;

/** Reads resources off the classpath. */
public final class ResourceLoader {
  private static final Class ownClass = new ResourceLoader().getClass();

  /**
   * A name without a leading slash gets one, so "a.png" is opened as "/a.png".
   */
  public static InputStream getResourceStream(String name) {
    if (!name.startsWith("/")) {
      name = "/" + name;
    }
    return SliceInputStream.openResource(ownClass, name);
  }
}
