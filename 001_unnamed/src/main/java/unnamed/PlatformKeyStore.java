/*
 * Keeps one platform key string, persisted in the shared FileStore under a fixed record name and
 * cached in a static field; the getter loads it on first use and caches an empty string when
 * nothing is stored.
 */
package unnamed;

public final class PlatformKeyStore {
  private static String platformKey;
  private static FileStore store = LocationReporter.getInstance().getStore();

  synchronized public static void setPlatformKey(String platformKey) {
    // Empty or unchanged keys cause no write.
    if (!TextUtil.isEmpty(platformKey) && !platformKey.equals(PlatformKeyStore.platformKey)) {
      store.store("GlsPlatformKey", platformKey.getBytes());
      store.flush();
      PlatformKeyStore.platformKey = platformKey;
    }
  }

  synchronized public static String getPlatformKey() {
    if (platformKey == null) {
      byte[] bytes = store.read("GlsPlatformKey");
      if (bytes != null) {
        platformKey = new String(bytes);
      } else {
        platformKey = "";
      }
    }
    return platformKey;
  }
}
