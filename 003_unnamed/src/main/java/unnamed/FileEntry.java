package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileEntry extends MultiLineLabel {
    private final FileBrowser browser;
    private final String name;

    public final FileEntry parent;

    private SpriteComponent icon;
    public final SpriteComponent getInlineComponent() {
        return icon;
    }

    /**
     * 0 before load, 1 while loading, 2 when loaded, 3 after a failure; load returns early at 2 or
     * 3.
     */
    private int state = 0;
    private Vector children;

    public long modified;

    public static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            // nothing to do if closing fails
        }
    }

    public final synchronized void load() {
        if (state > 1) return;
        state = 1;

        cacheBounds();

        if (isSingleLine()) {
            try {
                listChildren();
                cacheBounds();
            } catch (IOException e) {
                EventLogger.logError("FileBrowser", e);
                state = 3;
            }
            return;
        }

        FileConnection connection = null;

        String url = "file:///" + getPath();

        try {
            // Only names with a dot that the browser accepts as images are decoded; other files go
            // straight to state 2 and keep the placeholder icon.
            if (name.lastIndexOf('.') != -1 && browser.isImage(name)) {
                connection = (FileConnection) Connector.open(url, Connector.READ);
                modified = connection.lastModified();
                DataInputStream in = connection.openDataInputStream();

                GameImage image = LocationReporter.getInstance().getDeviceStore()
                        .decode(Place.readAllBytes(in), browser.getCount());

                icon = new SpriteComponent(image);
            }

            state = 2;
        } catch (IOException e) {
            onLabelChanged(getDisplayName());
            EventLogger.logError("FileBrowser", e);
            state = 3;
        } catch (OutOfMemoryError eom) {
            onLabelChanged(getDisplayName());
            EventLogger.logError("FileBrowser", eom);
            state = 3;
        } finally {
            closeQuietly(connection);
        }

        cacheBounds();
    }

    public final synchronized Vector listChildren() throws IOException {
        if (children != null) return children;

        String url = "file:///" + getPath();

        FileConnection connection = null;
        // The Vector is assigned before opening, so if opening or listing throws, the exception
        // propagates and later calls return this partial or empty list.
        children = new Vector();

        try {
            connection = (FileConnection) Connector.open(url, Connector.READ);

            Enumeration e = connection.list();
            while (e.hasMoreElements()) {
                String n = (String) e.nextElement();
                if (browser.isImage(n)) {
                    // Only image names are kept; a child whose name has no dot shows its name as
                    // the description, others show none.
                    children.addElement(new FileEntry(width, browser,
                            this, n, (n.indexOf(".") == -1 ? n : ""), font));
                }
            }
        } finally {
            closeQuietly(connection);
        }

        state = 2;
        cacheBounds();
        return children;
    }

    public final byte[] readBytes() {
        String url = "file:///" + getPath();
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(url, Connector.READ);

            if (!connection.exists()) return null;

            DataInputStream dis = connection.openDataInputStream();
            byte[] buf = Place.readAllBytes(dis);

            return buf;

        } catch (IOException e) {
            EventLogger.logError("FileBrowser", e);
        } finally {
            closeQuietly(connection);
        }

        return null;
    }


    public final boolean isSingleLine() {
        return name == null || name.endsWith("/");
    }

    public final String getDisplayName() {
        return name != null ? name : "";
    }

    public final String getPath() {
        // The walk stops at a parent with a null name, the root, so a child of the root has just
        // its own name as path; under it, "a/" then "x.png" gives a/x.png.
        if (parent == null || parent.name == null) {
            return name;
        } else {
            return parent.getPath() + name;
        }
    }

    public FileEntry(int width, FileBrowser browser, FileEntry parent, String name, String description, CanvasFont font) {
        super(0, 0, width, 4, 0, font, description,
                false, UiHelper.getInstance().glyphFont, 0, 0, null, null);

        this.name = name;
        this.browser = browser;
        this.parent = parent;

        // Files get a row tall enough for a getCount()-sized icon plus padding on both sides, and
        // a scaled placeholder image until load replaces it; directories get an empty icon.
        if (!isSingleLine()) {
            setHeight(browser.getCount() + defaultPadding() * 2);
            icon = new SpriteComponent(browser.getStore().scaleTo(browser.getCount(), browser.getCount()));
        } else {
            icon = new SpriteComponent(null);
        }
    }
}
