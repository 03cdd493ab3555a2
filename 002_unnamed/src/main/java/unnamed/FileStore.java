/*
 * Stores byte blobs as JSR-75 files in one directory, rootUrl, while read, write and
 * savePreferences pass straight to the wrapped Storage. Each file method maps a key through
 * toFileName, opens a FileConnection on rootUrl plus that name, and closes it in a finally block;
 * list and delete match the same "ds" prefix with a wildcard filter. writeFile and deleteFile
 * report failure as an ErrorCodeException thrown unchecked, which tryWriteFile and tryDeleteFile
 * turn into a return value. resolveUrl and checkFilePermission are static helpers for picking
 * rootUrl before construction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;

/**
 * Storage backed by JSR-75 files under rootUrl, each named "ds" plus the key. read, write and
 * savePreferences go to the delegate instead.
 */
public final class FileStore implements Storage {
    private final String rootUrl;
    private final Storage delegate;

    public final void savePreferences() {
        delegate.savePreferences();
    }

    public final byte[] read(String name) {
        return delegate.read(name);
    }

    public final boolean write(String name, byte[] data) {
        return delegate.write(name, data);
    }

    public FileStore(String rootUrl, Storage delegate) {
        this.delegate = delegate;
        this.rootUrl = rootUrl;
    }


    /**
     * Combines the two MIDlet permission checks, where 1 means allowed, 0 denied and -1 unknown: 1
     * only when both are allowed, 0 when either is denied, else -1. Example: read 1 and write -1
     * give -1.
     */
    public static int checkFilePermission(MIDlet midlet) {
        int readPermission = midlet.checkPermission("javax.microedition.io.Connector.file.read");
        int writePermission = midlet.checkPermission("javax.microedition.io.Connector.file.write");
        if (readPermission == 1 && writePermission == 1) {
            return 1;
        } else {
            return readPermission != 0 && writePermission != 0 ? -1 : 0;
        }
    }

    /**
     * True when the JSR-75 version property is set and file permission is not outright denied, so
     * an unknown (-1) answer still counts as available.
     */
    public static boolean isFileApiAvailable(MIDlet midlet) {
        if (System.getProperty("microedition.io.file.FileConnection.version") != null && checkFilePermission(midlet) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any '/' in the key goes through TextUtil.replaceChar with '_' before the "ds" prefix is
     * added; list strips the same prefix back off.
     */
    private static String toFileName(String name) {
        if (name.indexOf('/') != -1) {
            name = TextUtil.replaceChar(name, '/', '_');
        }
        return new StringBuffer("ds").append(name).toString();
    }

    /**
     * Returns the byte count written, or the negative code carried by the ErrorCodeException: -2
     * when the device reports too little free space, -1 for other failures.
     */
    public final int tryWriteFile(byte[] data, String name) {
        try {
            if (false) {
                // writeFile does not declare ErrorCodeException; this keeps the catch below legal
                throw (ErrorCodeException) null;
            }
            return writeFile(data, name);
        } catch (ErrorCodeException e) {
            return e.code;
        }
    }

    /**
     * Returns false only when deleteFile throws an ErrorCodeException.
     */
    public final boolean tryDeleteFile(String name) {
        try {
            if (false) {
                // deleteFile does not declare ErrorCodeException; this keeps the catch below legal
                throw (ErrorCodeException) null;
            }
            this.deleteFile(name);
            return true;
        } catch (ErrorCodeException e) {
            return false;
        }
    }

    /**
     * Removes each file whose name starts with "ds" plus prefix; an IOException stops the loop
     * quietly, leaving later matches in place.
     */
    public final void delete(String prefix) {
        FileConnection directory = null;
        FileConnection file = null;
        try {
            directory = (FileConnection) Connector.open(rootUrl, 3);
            Enumeration entries = directory.list(new StringBuffer("ds").append(prefix).append("*").toString(), false);
            while (entries.hasMoreElements()) {
                file = (FileConnection) Connector.open(new StringBuffer(String.valueOf(rootUrl)).append((String) entries.nextElement()).toString(), 3);
                file.delete();
                file.close();
            }
            directory.close();
            return;
        } catch (IOException e) {
            return;
        } finally {
            FileEntry.closeQuietly(file);
            FileEntry.closeQuietly(directory);
        }
    }

    /**
     * Returns the file size, clamped to Integer.MAX_VALUE when it does not fit an int, or -1 when
     * the file cannot be opened or sized.
     */
    public final int getLength(String name) {
        FileConnection connection = null;
        String fileName = toFileName(name);
        try {
            FileConnection opened = (FileConnection) Connector.open(new StringBuffer(String.valueOf(rootUrl)).append(fileName).toString(), 1);
            connection = opened;
            long size = opened.fileSize();
            int length = (int) size;
            // Truncation shows up as a smaller value: 3,000,000,000 bytes casts to -1,294,967,296,
            // so the clamp applies.
            if (size > (long) length) {
                return Integer.MAX_VALUE;
            } else {
                return length;
            }
        } catch (IOException e) {
            return -1;
        } finally {
            FileEntry.closeQuietly(connection);
        }

    }

    public final int writeFile(byte[] data, String name) {
        try {
            FileConnection connection = null;
            String fileName = toFileName(name);
            // A null array is written as an empty file, and the return value is then 0.
            byte[] bytes = data == null ? new byte[0] : data;
            try {
                FileConnection opened = (FileConnection) Connector.open(new StringBuffer(String.valueOf(rootUrl)).append(fileName).toString(), 3);
                connection = opened;
                // An existing file is deleted and created again so no old bytes remain past the
                // new length.
                if (opened.exists()) {
                    opened.delete();
                }

                opened.create();
                OutputStream out = opened.openOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // With a connection open, free space decides the code: -2 when availableSize is
                // smaller than the data, otherwise -1.
                if (connection != null) {
                    throw new ErrorCodeException(e.getMessage(), connection.availableSize() >= bytes.length ? -1 : -2);
                }
                throw new ErrorCodeException(e.getMessage(), -1);
            } catch (IllegalArgumentException e) {
                throw new ErrorCodeException(e.getMessage(), -1);
            } finally {
                FileEntry.closeQuietly(connection);
            }

            return bytes.length;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final void deleteFile(String name) {
        try {
            FileConnection connection = null;
            String fileName = toFileName(name);
            try {
                FileConnection opened = (FileConnection) Connector.open(new StringBuffer(String.valueOf(rootUrl)).append(fileName).toString(), 3);
                connection = opened;
                // A missing file is left as is and counts as success.
                if (opened.exists()) {
                    opened.delete();
                    return;
                }
            } catch (IOException e) {
                throw new ErrorCodeException(e.getMessage(), -1);
            } finally {
                FileEntry.closeQuietly(connection);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }

    }

    public final byte[] readFile(String name) {
        byte[] data = null;
        FileConnection connection = null;
        String fileName = toFileName(name);
        try {
            FileConnection opened = (FileConnection) Connector.open(new StringBuffer(String.valueOf(rootUrl)).append(fileName).toString(), 1);
            connection = opened;
            // A missing file yields null, the same as a read error.
            if (opened.exists()) {
                DataInputStream in = opened.openDataInputStream();
                try {
                    // The whole file is read into one buffer sized from fileSize, so its length
                    // must fit an int.
                    data = new byte[(int) opened.fileSize()];
                    in.readFully(data);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            FileEntry.closeQuietly(connection);
        }

        return data;
    }

    public final String[] list(String prefix) {
        FileConnection connection = null;
        try {
            FileConnection opened = (FileConnection) Connector.open(rootUrl, 1);
            connection = opened;
            // Hidden files are not listed; names come back with the "ds" prefix removed, so they
            // can be passed back in as keys.
            Enumeration entries = opened.list(new StringBuffer("ds").append(prefix).append("*").toString(), false);
            Vector names = new Vector();
            while (entries != null && entries.hasMoreElements()) {
                names.addElement(((String) entries.nextElement()).substring("ds".length()));
            }

            String[] result = new String[names.size()];
            names.copyInto(result);
            return result;
        } catch (IOException e) {
            // An unopenable directory reads as an empty list, not null.
            return new String[0];
        } finally {
            FileEntry.closeQuietly(connection);
        }
    }

    /**
     * The URL of the directory name, ending in '/', under the phone's private directory
     * (fileconn.dir.private) or else under the first file system root; it is made when missing.
     * Null when file access is denied, there is no root, or the directory cannot be made.
     */
    public static String resolveUrl(MIDlet midlet, String name) {
        if (checkFilePermission(midlet) == 0) {
            return null;
        }
        String base = System.getProperty("fileconn.dir.private");
        if (base == null) {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots == null || !roots.hasMoreElements()) {
                return null;
            }
            base = new StringBuffer("file:///").append((String) roots.nextElement()).toString();
        }
        // fileconn.dir.private may or may not end in '/', so one is appended before the directory
        // name.
        if (!base.endsWith("/")) {
            base = new StringBuffer(base).append('/').toString();
        }
        String url = new StringBuffer(base).append(name).append('/').toString();
        FileConnection directory = null;
        try {
            directory = (FileConnection) Connector.open(url, 3);
            // mkdir runs only when the directory is absent; a failure to make it falls into the
            // IOException branch and gives null.
            if (!directory.exists()) {
                directory.mkdir();
            }
            return url;
        } catch (IOException e) {
            return null;
        } finally {
            FileEntry.closeQuietly(directory);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
