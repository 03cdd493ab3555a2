/*
 * Lists the contents of a picture folder, starting at the folder named by the fileconn.dir.photos
 * system property or, without one, at the first file-system root. The constructor calls init,
 * which picks the root and calls open. open resets the rows, adds header rows and starts run on a
 * new thread. run lists the folder, sorts it with compare, appends the children to the same
 * vector, then calls load on each in order. The screen and the loader share currentRoot and
 * entries, and the loader stops once currentRoot no longer points to the folder it began with.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser implements Runnable, ObjectComparator {
	public FileEntry currentRoot;
	/**
	 * Rows for the screen. open, init and clearEntries replace the vector rather than clearing it,
	 * so a loader thread still holding the old one never touches the new listing.
	 */
	public Vector entries = new Vector();
	public boolean loading = false;
	/** Set by open; the screen then drops the rows of the previous listing and clears it. */
	public boolean inRootMode;
	private final int mode;

	private CanvasFont blackStyle = StyleFactory.blackStyle(false);
	private CanvasFont lightStyle = StyleFactory.lightStyle(false);

	private GameImage store;

	/**
	 * 0 for one photo folder, 1 for several, and 2 when falling back to a file-system root;
	 * isSingleRoot, isMultipleRoots and isRootOnly read it.
	 */
	private int rootKind;

	private static Vector extensions = new Vector();

	public final void open(FileEntry root) {
		this.currentRoot = root;
		this.entries = new Vector();
		this.inRootMode = true;
		this.loading = true;
		// Header rows appear only for a root with a non-empty path: a label row for photo-folder
		// roots, then a path row in the lighter style.
		if (!StringUtil.isNullOrEmpty(this.currentRoot.getPath())) {
			if (this.isSingleRoot() || this.isMultipleRoots()) {
				this.entries.addElement(FormScreen.createText(this.mode, this.currentRoot.getLabel(),
						this.blackStyle, 8));
			}

			this.entries.addElement(FormScreen.createText(this.mode, this.currentRoot.getPath(), this.lightStyle, 8));
		}

		new Thread(this).start();
	}

	public final void run() {
		// Local copies pin the folder and vector this thread started with, so a later open that
		// replaces the fields cannot mix two listings.
		FileEntry root = this.currentRoot;
		Vector list = this.entries;
		Vector children;
		try {
			children = root.listChildren();
			if (children == null) {
				return;
			}
			if (!children.isEmpty()) {
				HtmlBox.sortByComparator(children, this);
				int i = 0;

				while (i < children.size() && this.currentRoot == root) {
					list.addElement(children.elementAt(i));
					++i;
				}
			} else {
				list.addElement(FormScreen.createTextNode(this.mode, LocationReporter
						.getLocaleString(235)));
			}
		} catch (IOException e) {
			EventLogger.logError("FileBrowser", e);
			return;
		}

		int index = 0;

		while (true) {
			// stop loading once another folder has been opened
			if (index >= children.size() || this.currentRoot != root) {
				return;
			}

			try {
				((FileEntry) children.elementAt(index)).load();
			} catch (SecurityException e) {
				// A SecurityException from load ends the pass for the remaining children.
				break;
			}

			++index;
		}
	}

	public final void init() {
		Vector dirs = getPhotoDirs();
		FileEntry[] roots;
		int start;
		if (!dirs.isEmpty()) {
			if (dirs.size() == 1) {
				String path = (String) dirs.elementAt(0);
				this.rootKind = 0;
				this.open(new FileEntry(this.mode, this, null, path, getRootTitle(path),
						this.blackStyle));
			} else {
				start = 0;
				this.rootKind = 1;
				roots = new FileEntry[dirs.size()];

				for (int i = start; i < dirs.size(); ++i) {
					String path = (String) dirs.elementAt(i);
					roots[i] = new FileEntry(this.mode, this, null, path, getRootTitle(path),
							this.blackStyle);
				}

				// With several roots there is no current folder, the roots themselves become the
				// rows, and no loader thread starts.
				this.currentRoot = null;
				this.entries = new Vector();
				this.loading = true;

				for (int i = 0; i < roots.length; ++i) {
					this.entries.addElement(roots[i]);
				}
			}
		} else {
			this.rootKind = 2;
			String path = firstRoot();
			if (path != null) {
				this.open(new FileEntry(this.mode, this, null, path, getRootTitle(path),
						this.blackStyle));
			} else {
				this.entries.addElement(FormScreen.createTextNode(this.mode, LocationReporter
						.getLocaleString(235)));
			}
		}

	}

	public final void clearEntries() {
		this.entries = new Vector();
	}

	public final int getCount() {
		return this.getStore().getHeight();
	}

	static {
		extensions.addElement(".jpg");
		extensions.addElement(".jpeg");
		extensions.addElement(".JPG");
		extensions.addElement(".JPEG");
	}

	private static String getRootTitle(String path) {
		return path.equals("store/home/user/pictures/") ? LocationReporter.getLocaleString(246)
				: (path.equals("SDCard/BlackBerry/pictures/") ? LocationReporter.getLocaleString(245)
						: LocationReporter.getLocaleString(244));
	}

	private static String firstRoot() {
		Enumeration roots = FileSystemRegistry.listRoots();
		return roots.hasMoreElements() ? (String) roots.nextElement() : null;
	}
	
	public static boolean hasPhotos() {
		Vector dirs = getPhotoDirs();
		return !dirs.isEmpty() || firstRoot() != null;
	}
	
	public final boolean isSingleRoot() {
		return this.rootKind == 0;
	}

	public final boolean isMultipleRoots() {
		return this.rootKind == 1;
	}

	public final boolean isRootOnly() {
		return this.rootKind == 2;
	}

	public FileBrowser(int mode) {
		this.mode = mode;
		this.init();
	}

	/**
	 * Single-line entries sort before the rest, alphabetically ignoring case; the rest sort newest
	 * first by modified. For example, entries modified at 500 and 300 compare as -1, so the 500
	 * entry comes first; equal times give 1.
	 */
	public final int compare(Object first, Object second) {
		FileEntry a = (FileEntry) first;
		FileEntry b = (FileEntry) second;
		if (a.isSingleLine() == b.isSingleLine()) {
			if (a.isSingleLine() && b.isSingleLine()) {
				return a.getDisplayName().toLowerCase().compareTo(b.getDisplayName().toLowerCase());
			}

			if (a.modified <= b.modified) {
				return 1;
			}
		} else if (!a.isSingleLine()) {
			return 1;
		}

		return -1;
	}

	/**
	 * The icon is fetched lazily, and only when the profile font is a FixedVector; otherwise store
	 * stays null and the lookup repeats on the next call.
	 */
	public final GameImage getStore() {
		if (this.store == null) {
			GlyphFont icon = UiHelper.getInstance().getFriendProfileBig();
			if (icon instanceof FixedVector) {
				this.store = ((FixedVector) icon).getEntry('\ued49');
			}
		}

		return this.store;
	}

	/**
	 * Names starting with a dot are rejected, and folder names ending in a slash pass only in
	 * root-only mode. Otherwise the suffix from the last dot is lowercased and looked up, so
	 * IMG_1.JPG gives .jpg and passes, while photo.png or a name with no dot fails.
	 */
	public final boolean isImage(String name) {
		boolean result = false;
		if (!name.startsWith(".")) {
			if (name.endsWith("/")) {
				return this.isRootOnly();
			}

			if (extensions == null) {
				return true;
			}

			int dot = name.lastIndexOf(46);
			if (dot != -1) {
				result = extensions.contains(name.substring(dot).toLowerCase());
			}
		}

		return result;
	}

	private static Vector getPhotoDirs() {
		Vector dirs = new Vector();
		String path = System.getProperty("fileconn.dir.photos");
		if (!StringUtil.isNullOrEmpty(path)) {
			if (path.startsWith("file:///")) {
				path = path.substring("file:///".length());
			}

			dirs.addElement(path);
		}

		return dirs;
	}
}
