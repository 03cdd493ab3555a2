package unnamed;

/**
 * The key the location service gave this handset, kept in the preferences under
 * "GlsPlatformKey". Location reports carry it; a reply may hand out a new one.
 */
public final class ResourceKey {
	private final String key;

	private ResourceKey(String key) {
		this.key = key;
	}

	/** The stored key, or an empty (invalid) one when none was given yet. */
	public static ResourceKey emptyInstance() {
		byte[] stored = AppConfig.getInstance().getStorage().read("GlsPlatformKey");
		return new ResourceKey((stored == null) ? null : new String(stored));
	}

	/** Keeps a key the service handed out. */
	public static ResourceKey store(String key) {
		AppConfig.getInstance().getStorage().write("GlsPlatformKey", (key == null) ? null : key.getBytes());
		return new ResourceKey(key);
	}

	public boolean isValid() {
		return key != null && key.length() > 0;
	}

	public String getKey() {
		return key;
	}
}
