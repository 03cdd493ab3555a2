/*
 * Lists photo folders and image files for one list kind. The constructor picks a mode from the
 * platform's photo directory property. One directory opens it directly, several are listed as
 * entries, and none falls back to the first file system root or a "nothing" label. open replaces
 * items with header labels and starts run on a new thread. run reads each child's modified time,
 * sorts folders by name before files newest first, appends them, then measures icons until another
 * folder is opened. items and current are shared between the UI and that thread without locking.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser implements ObjectComparator, Runnable {

    private final int kind;
    private static Vector imageExtensions;
    private int mode;
    private ImageWrapper glyphIcon;
    private TextPainter folderIcon;
    private TextPainter fileIcon;
    public FileEntry current;
    public Vector items;
    public boolean loading;

    static {
        FileBrowser.imageExtensions = new Vector();
        FileBrowser.imageExtensions.addElement(".jpg");
        FileBrowser.imageExtensions.addElement(".jpeg");
        FileBrowser.imageExtensions.addElement(".JPG");
        FileBrowser.imageExtensions.addElement(".JPEG");
    }

    public final void clearItems() {
        items = new Vector();
    }

    public final int getItemCount() {
        // Returns the height of the glyph icon's image, which getSource creates lazily.
        return getSource().getImageHeight();
    }

    private static String getLabel(String s) {
        // Picks label 246 for the internal pictures path, 245 for the SD card pictures path, and
        // 244 for any other path.
        return (s.equals("store/home/user/pictures/") ? AppConfig.getString(246) : (s.equals("SDCard/BlackBerry/pictures/") ? AppConfig.getString(245) : AppConfig.getString(244)));
    }

    private static String getFirstRoot() {
        Enumeration enumeration = FileSystemRegistry.listRoots();
        return enumeration.hasMoreElements() ? ((String) enumeration.nextElement()) : null;
    }

    public static boolean hasPhotoLocation() {
        return !getPhotoDirs().isEmpty() || getFirstRoot() != null;
    }

    public final boolean isSingleFolder() {
        return mode == 0;
    }

    public final boolean isMultiFolder() {
        return mode == 1;
    }

    public final boolean isRootMode() {
        return mode == 2;
    }

    /**
     * Folders sort before files, and folders by case-insensitive name. Files sort by modified
     * time, newest first: dates 100 and 200 give 1, so the 200 file comes first. Equal dates also
     * give 1.
     */
    public final int compare(Object object, Object object1) {
        FileEntry item0 = (FileEntry) object;
        FileEntry item1 = (FileEntry) object1;
        if (item0.isDirectory() == item1.isDirectory()) {
            if (item0.isDirectory() && item1.isDirectory()) {
                return item0.getName().toLowerCase().compareTo(item1.getName().toLowerCase());
            }
            if (item0.lastModified <= item1.lastModified) {
                return 1;
            }
        } else if (!item0.isDirectory()) {
            return 1;
        }
        return -1;
    }

    public final ImageWrapper getSource() {
        // The icon is cached only when the handler is a MathUtil. Otherwise it stays null and
        // creation is tried again on the next call.
        if (glyphIcon == null) {
            IconFont handler = PageFactory.getInstance().getHandler();
            if (handler instanceof MathUtil) {
                glyphIcon = ((MathUtil) handler).createIcon('\uED49');
            }
        }
        return glyphIcon;
    }

    /**
     * Names starting with "." are rejected. Folder names ending in "/" pass only in root mode, and
     * a file needs a dot followed by a listed extension.
     */
    public final boolean isPhotoFile(String s) {
        if (!s.startsWith(".")) {
            if (s.endsWith("/")) {
                return isRootMode();
            }
            if (FileBrowser.imageExtensions == null) {
                return true;
            }
            int dot = s.lastIndexOf('.');
            if (dot != -1) {
                // The suffix is lowercased before the lookup, so only lowercase extensions can
                // match.
                return FileBrowser.imageExtensions.contains(s.substring(dot).toLowerCase());
            }
        }
        return false;
    }

    private static Vector getPhotoDirs() {
        Vector vector = new Vector();
        String path = System.getProperty("fileconn.dir.photos");
        if (!TextUtil.isEmpty(path)) {
            if (path.startsWith("file:///")) {
                path = path.substring("file:///".length());
            }
            vector.addElement(path);
        }
        return vector;
    }

    public FileBrowser(int kind) {
        items = new Vector();
        loading = false;
        folderIcon = PaintFactory.blackPaint(false);
        fileIcon = PaintFactory.lightPaint(false);
        this.kind = kind;
        loadInitialFolders();
    }

    public final void open(FileEntry fileentry) {
        current = fileentry;
        items = new Vector();
        loading = true;
        // Header labels are added only for a non-empty path. The folder's display text is shown
        // only in modes 0 and 1, and the path is shown in every mode.
        if (!TextUtil.isEmpty(current.getPath())) {
            if (isSingleFolder() || isMultiFolder()) {
                items.addElement(MapScreen.createLabel(kind, current.getText(), folderIcon, 8));
            }
            items.addElement(MapScreen.createLabel(kind, current.getPath(), fileIcon, 8));
        }
        (new Thread(this)).start();
    }

    public final void run() {
        // Snapshots current and the list so a later open, which replaces both, doesn't mix its
        // entries into this run's list.
        FileEntry fileentry = current;
        Vector list = items;
        Vector vector = null;
        try {
            vector = fileentry.hasEllipsis();
            if (vector == null) {
                return;
            }
            if (!vector.isEmpty()) {
                // Dates first, for the newest-first sort; an entry that can't be opened keeps 0.
                for (int index = 0; index < vector.size(); index++) {
                    try {
                        // Mode 1 is read-only access. Dates must be read before sorting because
                        // compare orders files by lastModified.
                        FileConnection connection = (FileConnection) Connector.open(new StringBuffer("file:///").append(((FileEntry) vector.elementAt(index)).getPath()).toString(), 1);
                        ((FileEntry) vector.elementAt(index)).lastModified = connection.lastModified();
                        connection.close();
                    } catch (Exception e) {
                    }
                }
                FormBox.sortElements(vector, this);
                for (int index = 0; index < vector.size(); index++) {
                    list.addElement(vector.elementAt(index));
                }
            } else {
                // An empty folder gets a single label in place of entries.
                list.addElement(MapScreen.createLabelAt(kind, AppConfig.getString(235)));
            }
        } catch (IOException ioexception) {
            EventLog.recordError("FileBrowser", ioexception);
            return;
        }
        // stop loading entries once another folder has been opened
        for (int index = 0; index < vector.size() && current == fileentry; index++) {
            try {
                ((FileEntry) vector.elementAt(index)).measureIconSpace();
            } catch (SecurityException e) {
                return;
            }
        }
    }

    public final void loadInitialFolders() {
        Vector vector = FileBrowser.getPhotoDirs();
        if (!vector.isEmpty()) {
            if (vector.size() == 1) {
                String s = (String) vector.elementAt(0);
                mode = 0;
                open(new FileEntry(kind, this, null, s, FileBrowser.getLabel(s), folderIcon));
            } else {
                mode = 1;
                FileEntry[] entries = new FileEntry[vector.size()];
                for (int index = 0; index < vector.size(); index++) {
                    String s = (String) vector.elementAt(index);
                    entries[index] = new FileEntry(kind, this, null, s, FileBrowser.getLabel(s), folderIcon);
                }
                // Several roots are shown as plain entries with no current folder and no
                // background load.
                current = null;
                items = new Vector();
                loading = true;
                for (int index = 0; index < entries.length; index++) {
                    items.addElement(entries[index]);
                }
            }
        } else {
            mode = 2;
            String s = FileBrowser.getFirstRoot();
            // With no photo directory and no file system root, the list shows only the label.
            if (s == null) {
                Object obj = MapScreen.createLabelAt(kind, AppConfig.getString(235));
                items.addElement(obj);
            } else {
                open(new FileEntry(kind, this, null, s, FileBrowser.getLabel(s), folderIcon));
            }
        }
    }

}
