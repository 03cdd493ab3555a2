/*
 * Keeps a platform key cached in memory and persisted in the shared file store under a fixed name;
 * both methods lock on the class.
 */
package unnamed;

public final class PlatformKeyStore {

	private static FileStore store = LocationReporter.getInstance()
			.getStorage();

	private static String platformKey;

	public static synchronized void setPlatformKey(String key) {
		// Null, empty or unchanged keys are ignored, so repeated sets never rewrite the file.
		if (!StringUtil.isNullOrEmpty(key)
				&& !key.equals(PlatformKeyStore.platformKey)) {
			store.writeFile("GlsPlatformKey", key.getBytes());
			store.flush();
			PlatformKeyStore.platformKey = key;
		}
	}

	public static synchronized String getPlatformKey() {
		if (platformKey == null) {
			byte[] data = store.readFile("GlsPlatformKey");

			// A missing file caches the empty string, so the file is read at most once.
			platformKey = data != null ? new String(data) : "";
		}

		return platformKey;
	}

}
