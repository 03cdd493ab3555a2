/*
 * Lists image files for one list screen, taken from a photo directory or from a filesystem root.
 * load picks a mode from the photos-directory system property and the registered roots. open then
 * replaces items with header labels and starts a thread whose run appends the sorted children of
 * currentEntry and then loads each child. The caller and the background thread share currentEntry
 * and items: run works on the values it captured at its start, and stops its loading pass once
 * open or load changes currentEntry. The instance is also the comparator used to sort the
 * children.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser implements Runnable, ElementComparator {

	public FileEntry currentEntry;
	/**
	 * Index passed to every FileEntry and label created here.
	 */
	private final int index;
	private ImageWrapper photoCache;

	public Vector items;
	public boolean loading;

	/**
	 * 0 when the photos property gives one directory, 1 for several, 2 when falling back to the
	 * first filesystem root; set only by load.
	 */
	private int mode;
	
	private FontRenderer bodyFont;
	private FontRenderer lightFont;

    private static final String DIR_PHOTOS = "fileconn.dir.photos";
    private static final String FILE_URL = "file:///";
    private static final String IMAGES_PATH = "SDCard/BlackBerry/pictures/";
    
    /**
     * Suffixes accepted by isImage, which lowercases the file's suffix before the lookup.
     */
    private static Vector imageExtensions = new Vector();

    static  {

        imageExtensions.addElement(".jpg");
        imageExtensions.addElement(".jpeg");
        imageExtensions.addElement(".JPG");
        imageExtensions.addElement(".JPEG");
    }

	public FileBrowser(int index) {
        items = new Vector();
        loading = false;

        bodyFont = ColorFactory.createBodyStyle(false);
        lightFont = ColorFactory.createLightStyle(false);

        this.index = index;
        // load runs last because it reads index and the fonts set above and may start the loading
        // thread.
        load();
	}

	public final void clearEntries() {
		// A running loader keeps appending to the vector it captured, not to this new one.
		items = new Vector();
	}

    /**
     * Picks a localized string id by root for the root FileEntry: 246 for
     * store/home/user/pictures/, 245 for the SD card pictures path, and 244 for any other root.
     */
    private static String buildHostedImageUrl(String rootPath) {

        if (rootPath.equals("store/home/user/pictures/")) {

            return LocationReporter.getStringById(246);
        }
        else if (rootPath.equals(IMAGES_PATH)) {

            return LocationReporter.getStringById(245);
        }
        return LocationReporter.getStringById(244);
    }

    private static String firstRoot() {

        String path = null;
        // Only the first root reported by the registry is used; null when there is none.
        Enumeration e = FileSystemRegistry.listRoots();
        if (e.hasMoreElements()) {

            path = (String) e.nextElement();
        }
        return path;
    }

    public static boolean hasRoots() {

        boolean result = true;

        // False only when the photos property is empty and the registry lists no root, which is
        // the case where load shows the empty label.
        if (photoDirs().isEmpty() && firstRoot() == null) {

            result = false;
        }
        return result;
    }

    public final int getCount() {

        return getPhotoCache().getHeight();
    }

    public final boolean isSingleRoot() {

        boolean result = false;

        if (mode == 0) {

            result = true;
        }
        return result;
    }

    public final boolean isMultiRoot() {

        boolean result = false;

        if (mode == 1) {

            result = true;
        }
        return result;
    }

    public final boolean isNoRoot() {

        boolean result = false;

        if (mode == 2) {

            result = true;
        }
        return result;
    }

	/**
	 * Puts entries with isSingleLineMode true before the others. Two such entries compare by
	 * lower-cased name, and two others by lastModified, newest first. Example: lastModified 500
	 * against 300 gives -1, so the 500 entry comes first; equal times give 1, so the method never
	 * returns 0 for such a pair.
	 */
	public final int compare(Object o1, Object o2) {

        FileEntry fe1 = (FileEntry) o1;
        FileEntry fe2 = (FileEntry) o2;

		if (fe1.isSingleLineMode() == fe2.isSingleLineMode()) {

			if (fe1.isSingleLineMode() && fe2.isSingleLineMode()) {

				return fe1.getName().toLowerCase().compareTo(fe2.getName().toLowerCase());
			}
            else if (fe1.lastModified <= fe2.lastModified) {

            	return 1;
            }
		}
        else if (!fe1.isSingleLineMode()) {

			return 1;
		}
        return -1;
	}

	public final ImageWrapper getPhotoCache() {

        Alignment image;

		// The icon is fetched lazily and kept; if the big profile icon is not an AuthManager,
		// photoCache stays null and the lookup repeats on the next call.
		if (photoCache == null) {

			image = UIHelper.getInstance().getBigProfileIcon();
			if (image instanceof AuthManager) {

				photoCache = ((AuthManager) image).getIcon('\ued49');
			}
		}
		return photoCache;
	}

	public final boolean isImage(String path) {

        boolean result = false;

        // Names starting with a dot are rejected outright.
        if (!path.startsWith(".")) {

            // Directories, marked by a trailing slash, are accepted only in mode 2.
            if (path.endsWith("/")) {

                result = isNoRoot();
            }
            else if (imageExtensions == null) {

                result = true;
            }
            else {

                // The suffix starts at the last dot, so "IMG_1.JPG" gives ".jpg", which matches; a
                // name with no dot is rejected.
                int index = path.lastIndexOf('.');
                if (index != -1) {

                    result = imageExtensions.contains(path.substring(index).toLowerCase());
                }
            }
		}
		return result;
	}

    private static Vector photoDirs() {

        Vector result = new Vector();

        // At most one directory is returned, read from the platform's photos-directory property.
        String path = System.getProperty(DIR_PHOTOS);
        if (!TextUtil.isEmpty(path)) {

            if (path.startsWith(FILE_URL)) {

                path = path.substring(FILE_URL.length());
            }
            result.addElement(path);
        }
        return result;
    }

	public final void open(FileEntry entry) {

        currentEntry = entry;
        // items is replaced before the thread starts, so run captures this vector with the header
        // labels already in it.
        items = new Vector();
        loading = true;

        // Headers appear only for an entry with a path: the entry text in modes 0 and 1, then the
        // path in every mode.
        if (!TextUtil.isEmpty(currentEntry.getPath())) {

            if (isSingleRoot() || isMultiRoot()) {

                items.addElement(ItemListScreen.createLabelAt(index, currentEntry.getText(), bodyFont, 8));
            }

            items.addElement(ItemListScreen.createLabelAt(index, currentEntry.getPath(), lightFont, 8));
        }
        new Thread(this).start();
	}

	public final void run() {

        // Captured so that an open during loading leaves this thread writing to the old vector.
        FileEntry fe = currentEntry;
        Vector list = items;
        Vector entries;
        try {
            entries = fe.loadChildren();
            // A null child list ends the thread without adding anything.
            if (entries == null) {

                return;
            }
            if (!entries.isEmpty()) {

                BoxWidget.sortElements(entries, this);
                for (int i = 0; i < entries.size(); i++) {

                    list.addElement(entries.elementAt(i));
                }
            }
            else {

                // An empty directory gets a single plain label holding string 235.
                list.addElement(ItemListScreen.createLabelPlain(index, LocationReporter.getStringById(235)));
            }
        }
        catch (IOException ex) {

            EventLogger.logError("FileBrowser", ex);
            return;
        }

        // stops when another entry is opened or access is denied
        for (int i = 0; i < entries.size() && currentEntry == fe; i++) {

            try {

                // This second pass loads each child after the list is filled; a SecurityException
                // ends the pass for all remaining children.
                FileEntry entry = (FileEntry) entries.elementAt(i);
                entry.load();
            }
            catch (SecurityException ex) {

                break;
            }
        }
	}

	public final void load() {

        Vector dirs = photoDirs();

        // Mode 0 opens the single directory at once; mode 1 lists one FileEntry per directory
        // without opening any; mode 2 opens the first filesystem root, or shows the empty label
        // when there is none.
        if (!dirs.isEmpty()) {

            if (dirs.size() == 1) {

                String root = (String) dirs.elementAt(0);

                mode = 0;
                open(new FileEntry(index, this, null, root, buildHostedImageUrl(root), bodyFont));
                return;
            }
            else {
                mode = 1;

                FileEntry[] entries = new FileEntry[dirs.size()];
                for (int j = 0; j < dirs.size(); j++) {

                    String root = (String) dirs.elementAt(j);
                    entries[j] = new FileEntry(index, this, null, root, buildHostedImageUrl(root), bodyFont);
                }

                // Mode 1 has no current entry, which also stops the loading pass of a thread still
                // running from an earlier open.
                currentEntry = null;
                items = new Vector();
                loading = true;

                for (int j = 0; j < entries.length; j++) {

                    items.addElement(entries[j]);
                }
                return;
            }
        }
        else {

            mode = 2;

            String rootPath = firstRoot();
            if (rootPath == null) {

                // Appended to the existing items without clearing them first.
                items.addElement(ItemListScreen.createLabelPlain(index, LocationReporter.getStringById(235)));
                return;
            }

            String imagePath = buildHostedImageUrl(rootPath);
			open(new FileEntry(index, this, null, rootPath, imagePath, bodyFont));
        }
	}


}
