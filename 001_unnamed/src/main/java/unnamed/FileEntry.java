package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileEntry extends WrappedTextWidget {
    private final FileBrowser browser;
    private final String name;
    public final FileEntry parent;
    private ModelWidget icon;
    /**
     * 0 new, 1 loading, 2 loaded, 3 failed; load does nothing once this is 2 or 3.
     */
    private int state = 0;
    private Vector children;
    /**
     * Set only when load reads a thumbnail; stays 0 otherwise.
     */
    public long lastModified;

    public final ModelWidget getIcon() {
        return icon;
    }

    /**
     * Close failures are swallowed, so this fits finally blocks and also accepts a connection that
     * was never opened (null).
     */
    public static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    public final synchronized void load() {
        if (state <= 1) {
            state = 1;
            setFullBounds();
            if (!isSingleLineMode()) {
                FileConnection connection = null;
                String path = new StringBuffer("file:///").append(getPath()).toString();
                try {
                    // Only names with a dot that the browser accepts as images get a thumbnail;
                    // other files go straight to state 2 and keep the placeholder icon.
                    if (name.lastIndexOf(46) != -1 && browser.isImage(name)) {
                        FileConnection opened = connection = (FileConnection) Connector.open(path, 1);
                        lastModified = opened.lastModified();
                        icon = new ModelWidget(LocationReporter.getInstance().getConverter()
                                .createThumbnail(Place.readAllBytes(opened.openDataInputStream()), browser.getCount()));
                    }
                    state = 2;
                } catch (IOException e) {
                    // On failure the row label falls back to the file name; OutOfMemoryError is
                    // caught too, so a thumbnail that exhausts memory only marks this row failed.
                    onTextChanged(getName());
                    EventLogger.logError("FileBrowser", e);
                    state = 3;
                } catch (OutOfMemoryError e) {
                    onTextChanged(getName());
                    EventLogger.logError("FileBrowser", e);
                    state = 3;
                } finally {
                    closeQuietly(connection);
                }
                setFullBounds();
                return;
            }
            try {
                // Folders list their children instead; a listing error marks the entry failed, and
                // the child list stays the empty Vector that loadChildren set first.
                loadChildren();
                setFullBounds();
                return;
            } catch (IOException e) {
                EventLogger.logError("FileBrowser", e);
                state = 3;
                return;
            }
        }
    }

    /**
     * Lists this directory once: an entry per child the browser takes (photo files, and folders
     * where it shows them); a name without a dot is its own label. The list is cached, and set
     * before listing, so a failed open leaves it empty.
     */
    public final synchronized Vector loadChildren() throws IOException {
        if (children != null) {
            return children;
        }
        children = new Vector();
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(
                    new StringBuffer("file:///").append(getPath()).toString(), Connector.READ);
            Enumeration names = connection.list();
            while (names.hasMoreElements()) {
                String child = (String) names.nextElement();
                if (browser.isImage(child)) {
                    children.addElement(new FileEntry(width, browser, this, child,
                            child.indexOf('.') == -1 ? child : "", font));
                }
            }
        } finally {
            closeQuietly(connection);
        }
        state = 2;
        return children;
    }

    public final byte[] readFileBytes() {
        FileConnection connection = null;
        // True only while opening or reading is under way, so the finally block closes the
        // connection only when an unchecked throwable escapes; the normal paths close it
        // themselves after the try.
        boolean closeInConnection = false;
        outer: {
            FileConnection file;
            byte[] bytes;
            inner: {
                try {
                    closeInConnection = true;
                    file = (FileConnection) Connector.open(new StringBuffer("file:///").append(getPath()).toString(), 1);
                    connection = file;
                    if (file.exists()) {
                        bytes = Place.readAllBytes(file.openDataInputStream());
                        closeInConnection = false;
                        break inner;
                    }
                    closeInConnection = false;
                } catch (IOException e) {
                    EventLogger.logError("FileBrowser", e);
                    closeInConnection = false;
                    break outer;
                } finally {
                    if (closeInConnection) {
                        closeQuietly(connection);
                    }
                }
                // The file does not exist, so null is returned.
                closeQuietly(file);
                return null;
            }
            closeQuietly(file);
            return bytes;
        }
        // After a logged IOException the result is null as well.
        closeQuietly(connection);
        return null;
    }

    public final String getPath() {
        // Folder names carry their trailing '/', so plain concatenation gives the path: under a
        // root with a null name, "e:/" then "pic.jpg" yields "e:/pic.jpg".
        return parent != null && parent.name != null
                ? new StringBuffer(String.valueOf(parent.getPath())).append(name).toString()
                : name;
    }

    public FileEntry(int width, FileBrowser browser, FileEntry parent, String name, String label, FontRenderer font) {
        super(0, 0, width, 4, 0, font, label, false, UIHelper.getInstance().iconLayers, 0, 0, null, null);
        this.name = name;
        this.browser = browser;
        this.parent = parent;
        // Files get a row tall enough for a square image of side browser.getCount() plus padding
        // above and below, and a placeholder until load replaces it; folders get an empty icon.
        if (!isSingleLineMode()) {
            setHeight(browser.getCount() + ListItemBase.getDefaultPad() * 2);
            icon = new ModelWidget(browser.getPhotoCache().getPlaceholder(browser.getCount(), browser.getCount()));
        } else {
            icon = new ModelWidget(null);
        }
    }

    public final boolean isSingleLineMode() {
        if (name != null && !name.endsWith("/")) {
            return false;
        }
        return true;
    }

    public final String getName() {
        return name != null ? name : "";
    }
}
