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
 * File-backed data store under rootPath. The FileStore interface methods go to the delegate, not
 * to these files.
 */
public final class FileStorage implements FileStore {

  // The root folder URL of the data files
  private final String rootPath;
  private final FileStore delegate;

  @Override
  public final void close3() {
    delegate.close3();
  }

  @Override
  public final void flush() {
    delegate.flush();
  }

  @Override
  public final byte[] read(String key) {
    return delegate.read(key);
  }

  @Override
  public final boolean store(String key, byte[] data) {
    return delegate.store(key, data);
  }

  public FileStorage(String rootPath, FileStore fileStore) {
    this.delegate = fileStore;
    this.rootPath = rootPath;
  }

  // Returns 1 if both file read and write permissions are granted.
  // Returns 0 if either permission is denied
  // Returns -1 otherwise
  public static int getFilePermission(MIDlet midlet) {
    int read = midlet.checkPermission("javax.microedition.io.Connector.file.read"),
        write = midlet.checkPermission("javax.microedition.io.Connector.file.write");
    // checkPermission gives 1 for allowed, 0 for denied and -1 for unknown. Both must be 1 for a
    // result of 1, and a single 0 gives 0.
    return read == 1 && write == 1 ? 1 : read == 0 || write == 0 ? 0 : -1;
  }

  public static boolean isFileApiSupported(MIDlet midlet) {
    // An unknown permission (-1) still counts as supported; only an explicit denial disables file
    // use.
    return System.getProperty("microedition.io.file.FileConnection.version") != null
        && (getFilePermission(midlet) != 0);
  }

  /**
   * The URL, ending in '/', of the directory s under the first file system root that is a
   * writable directory with more than 1 MiB free; it is made when missing. Where s there is a
   * file or cannot be written, s1, s2, ... are tried. Null unless file access is granted, when no
   * root fits, or when the file API fails.
   */
  public static String resolvePath(MIDlet midlet, String s) {
    // Read and write must be granted outright; unknown (asking the user) gives null too.
    if (getFilePermission(midlet) != 1) {
      return null;
    }
    try {
      Enumeration roots = FileSystemRegistry.listRoots();
      while (roots != null && roots.hasMoreElements()) {
        FileConnection root = null;
        FileConnection dir = null;
        try {
          root = (FileConnection) Connector.open("file:///" + roots.nextElement(), Connector.READ_WRITE);
          if (root.isDirectory() && root.canWrite() && root.availableSize() > 1048576) {
            String base = root.getURL();
            dir = (FileConnection) Connector.open(base + s + "/", Connector.READ_WRITE);
            for (int i = 1; dir.exists() && (!dir.isDirectory() || !dir.canWrite()); i++) {
              dir.close();
              dir = (FileConnection) Connector.open(base + s + i + "/", Connector.READ_WRITE);
            }
            if (!dir.exists()) {
              dir.mkdir();
            }
            String url = dir.getURL();
            return url.endsWith("/") ? url : url + "/";
          }
        } finally {
          FileEntry.closeQuietly(dir);
          FileEntry.closeQuietly(root);
        }
      }
    } catch (IOException e) {
      EventLogger.logError("FLASH", e);
    } catch (SecurityException e) {
      EventLogger.logError("JSR75", e);
    }
    return null;
  }

  // Maps a key to its data file name: slashes become underscores and "ds" is prepended
  private static String toDataFileName(String fn) {
    // For example, "a/b" becomes "dsa_b". The keys "a/b" and "a_b" map to the same file.
    if (fn.indexOf('/') != -1) {
      fn = TextUtil.joinNonEmpty(TextUtil.split(fn, '/'), '_');
    }
    return "ds" + fn;
  }

  public final int writeFile(byte[] data, String fileKey) {
    try {
      // Returns the data length on success, or the negative error code.
      return writeVerified(data, fileKey);
    } catch (ErrorCodeException e) {
      return e.errorCode;
    }
  }

  public final boolean exists(String fileKey) {
    try {
      delete(fileKey);
      return true;
    } catch (ErrorCodeException e) {
      return false;
    }
  }

  /**
   * Deletes all data files whose names begin with the specified prefix.
   * @param dataFilePrefix The string with which every one of the deleted data files begins.
   */
  public final void evict(String dataFilePrefix) {
    Enumeration enumeration;
    // The prefix is used as given, without mapping slashes. Any IOException ends the eviction
    // silently, and files already deleted stay deleted.
    FileConnection root = null;
    FileConnection fc = null;
    try {
      root = (FileConnection) Connector.open(rootPath, Connector.READ_WRITE);
      enumeration = root.list("ds" + dataFilePrefix + "*", false);
      while (enumeration.hasMoreElements()) {
        // list returns bare names, so rootPath must end with a separator.
        fc = (FileConnection) Connector.open(rootPath + enumeration.nextElement(), Connector.READ_WRITE);
        fc.delete();
        fc.close();
      }
      root.close();
    } catch (IOException e) {
    } finally {
      FileEntry.closeQuietly(fc);
      FileEntry.closeQuietly(root);
    }
  }

  /**
   * Returns the size of a data file in bytes, or -1 if it cannot be opened.
   * @param fileKey the name of the data file
   * @return the size of a data file, or -1 if it cannot be opened
   */
  public final int getId(String fileKey) {
    fileKey = toDataFileName(fileKey);
    FileConnection conn = null;
    try {
      conn = (FileConnection) Connector.open(rootPath + fileKey, Connector.READ);
      final long sizeLong = conn.fileSize();
      // Sizes are clamped to int: 3000000000 bytes returns 2147483647.
      return (sizeLong > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) sizeLong;
    } catch (IOException e) {
    } finally {
      FileEntry.closeQuietly(conn);
    }
    return -1;
  }

  /**
   * Writes a new data file. A data file with the same name will be replaced.
   * @param raw the contents of the data file (null is written as empty)
   * @param fileKey file name
   * @return the length of the data
   * @throws ErrorCodeException with code -2 if the device lacks space for the data, -1 on other errors
   */
  public final int writeVerified(byte[] raw, String fileKey) throws ErrorCodeException {
    fileKey = toDataFileName(fileKey);
    if (raw == null) {
      raw = new byte[0];
    }
    // If open succeeds file will not be null
    FileConnection file = null;
    try {
      file = (FileConnection) Connector.open(rootPath + fileKey, Connector.READ_WRITE);
      // FileConnection.create fails if the file exists, so old data is deleted first.
      if (file.exists()) {
        // previous data
        file.delete();
      }
      file.create();
      OutputStream ds = file.openOutputStream();
      try {
        ds.write(raw);
      } finally {
        ds.close();
      }
    } catch (final IOException e) {
      if (file != null) {
        // A code of -2 means too little space: with 100 bytes free, a 500-byte write gives -2.
        throw  new ErrorCodeException(e.getMessage(),
            file.availableSize() >=  raw.length ? -1 : -2);
      }
      throw new ErrorCodeException(e.getMessage(), -1);
    } catch (IllegalArgumentException e) {
      throw  new ErrorCodeException(e.getMessage(), -1);
    } finally {
      FileEntry.closeQuietly(file);
    }
    return raw.length;
  }

  /**
   * Deletes a data file.
   * @param fileKey the name of the data file to delete
   */
  public final void delete(String fileKey) throws ErrorCodeException {
    FileConnection file = null;
    fileKey = toDataFileName(fileKey);
    try {
      file = (FileConnection) Connector.open(rootPath + fileKey, Connector.READ_WRITE);
      // A missing file is not an error; only a failure to open throws.
      if (file.exists()) {
        // previous data
        file.delete();
      }
    } catch (final IOException e) {
      throw new ErrorCodeException(e.getMessage(), -1);
    } finally {
      FileEntry.closeQuietly(file);
    }
  }

  /**
   * Reads a data file and returns the contents as a byte array. Data is read directly from the stored
   * file.
   * @param fileKey the name of the data file to read
   * @return the byte array, or null if one does not exist
   */
  public final byte[] readRaw(String fileKey) {
    byte[] raw = null;
    FileConnection file = null;
    fileKey = toDataFileName(fileKey);
    try {
      file = (FileConnection) Connector.open(rootPath + fileKey, Connector.READ);
      if (file.exists()) {
        final DataInputStream dis = file.openDataInputStream();
        // The whole file is read into memory, with its size cast to int.
        raw = new byte[(int) file.fileSize()];
        try {
          dis.readFully(raw);
        } finally {
          dis.close();
        }
      }
    } catch (IOException e) {
    } catch (IllegalArgumentException e) {
    } finally {
      FileEntry.closeQuietly(file);
    }
    return raw;
  }

  @Override
  public final String[] list(String dataFilePrefix) {
    String[] fileNames;
    FileConnection directory = null;
    try {
      directory = (FileConnection) Connector.open(rootPath, Connector.READ);
      final Enumeration enumeration = directory.list("ds" + dataFilePrefix + "*", false);
      final Vector v = new Vector();
      // A null enumeration gives an empty array.
      while (enumeration != null && enumeration.hasMoreElements()) {
        final String fileName = (String) enumeration.nextElement();
        // Strips "ds", so the names come back in underscore form, not the original keys.
        v.addElement(fileName.substring("ds".length()));
      }
      fileNames = new String[v.size()];
      v.copyInto(fileNames);
    } catch (IOException e) {
      fileNames = new String[0];
    } finally {
      FileEntry.closeQuietly(directory);
    }
    return fileNames;
  }
}
