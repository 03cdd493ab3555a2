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
    InputStream in;
    try {
      in = SliceInputStream.openResource(ownClass, name);
    } catch (RuntimeException e) {
      in = null;
    }
    // Not in the packed archive: a plain resource of the jar.
    return in != null ? in : ownClass.getResourceAsStream(name);
  }
}
