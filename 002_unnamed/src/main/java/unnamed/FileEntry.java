package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileEntry extends WrappedLabel {
    private final FileBrowser root;
    private final String name;
    public final FileEntry parentDir;
    private ImageBox content;
    /**
     * 0 at start, 1 while measureIconSpace runs, 2 after it finishes and 3 after an error;
     * measureIconSpace works only at 0 or 1, so a finished or failed entry is not loaded again.
     */
    private int loadState = 0;
    public long lastModified;

    public final ImageBox getModel() {
        return this.content;
    }

    public static void closeQuietly(Connection connection) {
        // Null is ignored and close errors are swallowed, so a finally block never throws from
        // here.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    public final synchronized void measureIconSpace() {
        if (this.loadState <= 1) {
            this.loadState = 1;
            invalidate();
            if (!isDirectory()) {
                FileConnection fileConnection = null;
                String stringBuffer = new StringBuffer("file:///").append(getPath()).toString();
                try {
                    // Only names with a dot that the browser accepts as photos are read: their
                    // modification time is kept and the whole file is decoded at the browser's
                    // item size. Other files keep the placeholder but still reach state 2.
                    if (this.name.lastIndexOf(46) != -1 && this.root.isPhotoFile(this.name)) {
                        fileConnection = (FileConnection) Connector.open(stringBuffer, 1);
                        this.lastModified = fileConnection.lastModified();
                        this.content = new ImageBox(AppConfig.getInstance().getImageLoader().decode(Checker.readAllBytes(fileConnection.openDataInputStream()), this.root.getItemCount()));
                    }
                    this.loadState = 2;
                } catch (IOException e) {
                    onTextChanged(getName());
                    EventLog.recordError("FileBrowser", e);
                    this.loadState = 3;
                } catch (OutOfMemoryError e2) {
                    onTextChanged(getName());
                    EventLog.recordError("FileBrowser", e2);
                    this.loadState = 3;
                } finally {
                    closeQuietly(fileConnection);
                }
                invalidate();
            } else {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // A directory lists its children, and an IOException from that marks it
                    // failed.
                    hasEllipsis();
                    invalidate();
                } catch (IOException e3) {
                    EventLog.recordError("FileBrowser", e3);
                    this.loadState = 3;
                }
            }
        }
    }

    /**
     * Lists this directory: one entry per child that the browser accepts (photo files, and
     * folders in root mode), labelled with its name. Null for a file.
     */
    public final synchronized Vector hasEllipsis() throws IOException {
        if (!isDirectory()) {
            return null;
        }
        Vector children = new Vector();
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection) Connector.open(new StringBuffer("file:///").append(getPath()).toString(), 1);
            Enumeration names = fileConnection.list();
            while (names.hasMoreElements()) {
                String child = (String) names.nextElement();
                if (this.root.isPhotoFile(child)) {
                    // Each accepted child gets this entry as parent and its name as both name and
                    // label, so a name ending in "/" becomes a directory entry.
                    children.addElement(new FileEntry(this.width, this.root, this, child, child, this.icons));
                }
            }
        } finally {
            closeQuietly(fileConnection);
        }
        return children;
    }

    public final byte[] readBytes() {
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection) Connector.open(new StringBuffer("file:///").append(getPath()).toString(), 1);
            // Null when the file is missing or cannot be read; read errors are logged.
            if (fileConnection.exists()) {
                return Checker.readAllBytes(fileConnection.openDataInputStream());
            }
            return null;
        } catch (IOException e) {
            EventLog.recordError("FileBrowser", e);
            return null;
        } finally {
            closeQuietly(fileConnection);
        }
    }

    public final String getPath() {
        return (this.parentDir == null || this.parentDir.name == null) ? this.name : new StringBuffer(String.valueOf(this.parentDir.getPath())).append(this.name).toString();
    }

    public FileEntry(int width, FileBrowser fileBrowser, FileEntry parent, String name, String label, TextPainter font) {
        super(0, 0, width, 4, 0, font, label, false, PageFactory.getInstance().icons, 0, 0, null, null);
        this.name = name;
        this.root = fileBrowser;
        this.parentDir = parent;
        if (!isDirectory()) {
            // A file row is the item size plus padding on both sides, so item size 40 and padding
            // 2 give 44.
            setHeight(fileBrowser.getItemCount() + (PaddedItem.getDefaultPadding() * 2));
            this.content = new ImageBox(fileBrowser.getSource().scale(fileBrowser.getItemCount(), fileBrowser.getItemCount()));
        } else {
            this.content = new ImageBox(null);
        }
    }

    public final boolean isDirectory() {
        return this.name == null || this.name.endsWith("/");
    }

    public final String getName() {
        return this.name != null ? this.name : "";
    }
}
