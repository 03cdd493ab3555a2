package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Caches remote icons as glyphs, each mapped to a character of the Private Use Area starting at U+EC00 and identified by
 * a key. */
public final class RemoteIconCache implements GlyphMetrics {
	/**
	 * This evaluates to 60466.
	 */
	public static final char charLimit = (char) Math.min(60466, 60671);

	/** Version of the cached icons, -1 if unknown. */
	public int version;

	/** Maximum number of icons, one per available character. */
	public int capacity;

	/** Icons by key. */
	private Hashtable keyToIcon;

	/** Icons by character. */
	private Hashtable charToIcon;

	/** Characters not yet assigned to an icon. */
	private Vector freeChars;

	/** Keys of the icons to keep, used to save data. */
	private long[] keys;

	public RemoteIconCache(int capacity) {
		// The character range allows at most 60466 - 60416 = 50 icons, so a request for 100 gives
		// 50.
		this.capacity = Math.min(capacity, charLimit - 60416);
		reset();

		// Read the saved version and icons, if any.
		Storage storage = AppConfig.getConfig().getStorage();
		if (Registry.lookup(storage, "SAVED_REMOTE_ICONS_DATA_BLOCK") != null) {
			try {
				DataRecord data = new DataRecord(MessageKind.ICON_CACHE);
				data.parse(storage.readFile("SAVED_REMOTE_ICONS_DATA_BLOCK"));

				version = data.getInt(17);

				int children = data.count(1);

				keys = new long[children];

				for (int i = 0; i < children; ++i) {
					DataRecord child = data.getRecord(1, i);

					byte[] iconData = child.getBytes(3);
					long startTime = child.getLong(2);

					// The saved start time serves as the icon's key, and the stored order becomes
					// the kept order.
					keys[i] = startTime;

					// Records with key 0 or no data are skipped by putIcon, but their key still
					// occupies a slot in keys.
					putIcon(iconData, startTime);
				}
			} catch (IOException ex) {
				// Operate without the saved icons.
			}
		}
	}

	private DateInputForm findByKey(long key) {
		// Hashtable needs objects, so keys are boxed; equal values find the same entry.
		return (DateInputForm) keyToIcon.get(new Long(key));
	}

	private DateInputForm findByChar(char findByChar) {
		return (DateInputForm) charToIcon.get(new Integer(findByChar));
	}

	private static boolean isNegativeKey(long key64) {
		// Negative keys stay in keys but are never saved, and updateKeys releases their icons.
		return (key64 < 0);
	}

	/** Returns the kerning size of the provided character, or 0 if no icon is mapped to it. */
	public final int glyphKerning(char findByChar) {
		DateInputForm icon = findByChar(findByChar);

		return ((icon != null) ? DateInputForm.decodeBytes(icon).getImageHeight() : 0);
	}

	/** Returns the width of the provided character, or 0 if no icon is mapped to it. */
	public final int glyphWidth(char findByChar) {
		DateInputForm icon = findByChar(findByChar);

		return ((icon != null) ? DateInputForm.decodeBytes(icon).getImageWidth() : 0);
	}

	/** Draws the icon mapped to the provided character.
	 * @return False if there is no icon image for the character. */
	public final boolean drawGlyph(char findByChar, Painter g, int x, int y) {
		DateInputForm icon = findByChar(findByChar);

		if (icon != null && DateInputForm.decodeBytes(icon) != null) {
			g.drawImage(DateInputForm.decodeBytes(icon), x, y);
			return true;
		}
		return false;
	}

	/** Returns whether an icon is mapped to the provided character. */
	public final boolean isBreakable(char findByChar) {
		return (findByChar(findByChar) != null);
	}

	/** Sets the version; a different version drops all cached icons.
	 * @param newVersion The new version. */
	public final void setVersion(int newVersion) {
		if (version != newVersion) {
			// reset sets the version to -1, so the new version is assigned after it.
			reset();

			version = newVersion;
		}
	}

	/** @param key The key of the icon.
	 * @return The character mapped to the key, or U+EC00 if there is none. */
	public final char charForKey(long key) {
		DateInputForm icon = findByKey(key);

		// The fallback is the first character that reset hands out.
		return ((icon != null) ? DateInputForm.getCode(icon) : '\uec00');
	}

	/**
	 * The glyphs of a list of icon keys written as decimal numbers separated by commas (a
	 * place category); a key that is not a number is left out.
	 */
	public final String lookup(String keys) {
		StringBuffer glyphs = new StringBuffer();
		if (keys != null) {
			String[] parts = TextUtil.split(keys, ',');
			for (int i = 0; i < parts.length; i++) {
				try {
					glyphs.append(charForKey(Long.parseLong(parts[i].trim())));
				} catch (NumberFormatException e) {
				}
			}
		}
		return glyphs.toString();
	}

	/** @param key The key of the icon.
	 * @return The icon data of the key, or null if there is none. */
	public final byte[] getIconData(long key) {
		DateInputForm icon = findByKey(key);

		return ((icon != null) ? icon.data : null);
	}

	private void reset() {
		version = -1;

		charToIcon = new Hashtable();
		keyToIcon = new Hashtable();
		keys = new long[0];

		freeChars = new Vector(capacity);

		// Free characters are queued in ascending order from U+EC00, so the lowest free character
		// is assigned first.
		for (char i = '\uec00'; i < 60416 + capacity; i++) {
			freeChars.addElement(new Integer(i));
		}
	}

	/** Puts an icon into the cache, mapped to the given key and a free character. An icon already mapped to the key gets the
	 * new data.
	 * @param data The icon data.
	 * @param key The identifying key.
	 * @return The icon, or null if the key is 0, the data is null or no character is free. */
	public final DateInputForm putIcon(byte[] data, long key) {
		if (key == 0 || data == null) {
			return null;
		}

		DateInputForm found = findByKey(key);
		// An existing key keeps its character; only its data is replaced.
		if (found != null) {
			found.data = data;
			return found;
		}

		if (!freeChars.isEmpty()) {
			Integer charToUse = (Integer) freeChars.firstElement();
			char c = (char)charToUse.intValue();
			freeChars.removeElementAt(0); // Remove that value.

			DateInputForm icon = new DateInputForm(this, data, key, c, null);

			charToIcon.put(new Integer(c), icon);
			keyToIcon.put(new Long(key), icon);
			return icon;
		}
		return null;
	}

	/** Replaces the kept keys with the given ones, keeping earlier keys while there is room and releasing the icons of the
	 * others.
	 * @param newKeys Hashtable whose keys are the needed keys.
	 * @return A Hashtable of the keys left out for lack of room, or null if there were none. */
	public final Hashtable updateKeys(Hashtable newKeys) {
		// Unused slots stay 0, which the loops over keys treat as the end.
		long[] newKeyArray = new long[capacity];
		int newKeyArrayIndex = 0;

		Hashtable unreferencedKeys = null;

		Enumeration enumeration = newKeys.keys();
		while (enumeration.hasMoreElements()) {
			Long keyObj = (Long) enumeration.nextElement();
			long keyLong = keyObj.longValue();

			// Key 0 is skipped because 0 marks the end of keys.
			if (keyLong != 0) {
				// Keys beyond capacity are returned to the caller instead of kept.
				if (newKeyArrayIndex >= newKeyArray.length) {
					if (unreferencedKeys == null) {
						unreferencedKeys = new Hashtable();
					}
					unreferencedKeys.put(keyObj, keyObj);

				} else {
					newKeyArray[newKeyArrayIndex] = keyLong;
					newKeyArrayIndex++;
				}
			}
		}

		// Keep the earlier keys while there is room; release the icons of the others and of negative keys.
		for (int j = 0; j < keys.length; j++) {
			long l = keys[j];
			if (l == 0) {
				break;
			}

			if (!isNegativeKey(l)) {
				// A key that is still needed is already in the new array from the first loop.
				if (newKeys.containsKey(new Long(l))) {
					continue;
				}
				if (newKeyArrayIndex < newKeyArray.length) {
					newKeyArray[newKeyArrayIndex] = l;
					newKeyArrayIndex++;
					continue;
				}
			}

			DateInputForm icon = findByKey(l);

			if (icon != null) {
				// Release the character so it can be reused.
				Integer c = new Integer(icon.code);
				freeChars.addElement(c);
				charToIcon.remove(c);
				keyToIcon.remove(new Long(l));
			}
		}

		this.keys = newKeyArray;
		return unreferencedKeys;
	}

	/** Saves the version and the icons of the kept, non-negative keys to storage. */
	public final void save() {
		try {
			Storage storage = AppConfig.getConfig().getStorage();

			DataRecord data = new DataRecord(MessageKind.ICON_CACHE);

			data.putInt(17, version);

			// Only keys kept by the last updateKeys or load are saved, in their kept order.
			for (int i = 0; i < keys.length; ++i) {
				long key = keys[i];

				if (key == 0) {
					break;
				}

				if (!isNegativeKey(key)) {
					DateInputForm icon = findByKey(key);

					if (icon != null) {
						DataRecord iconData = data.addRecord(1);
						iconData.putLong(2, icon.startTime);
						iconData.putBytes(3, icon.data);

						data.putRecord(1, iconData);
					}
				}
			}

			// With more than four records, drop the last one.
			int children = data.count(1);
			if (children > 4) {
				data.trim(1, children - 1);
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			data.writeTo(bytes);

			// The whole record, including the version, is written under the same name the
			// constructor reads.
			storage.tryWriteFile(bytes.toByteArray(), "SAVED_REMOTE_ICONS_DATA_BLOCK");

		} catch (IOException ignored) {
			// A failed save is ignored.
		}
	}
}
