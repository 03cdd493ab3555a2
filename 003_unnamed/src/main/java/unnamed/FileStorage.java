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

public final class FileStorage implements FileStore {

    private final String rootUrl;
    private final FileStore delegate;

	public final void sync() {
		delegate.sync();
	}

	public final void flush() {
		delegate.flush();
	}

	public final byte[] readFile(String name) {
		return delegate.readFile(name);
	}

	public final boolean writeFile(String name, byte[] data) {
		return delegate.writeFile(name, data);
	}

	public FileStorage(String rootUrl, FileStore delegate) {
		this.delegate = delegate;
		this.rootUrl = rootUrl;
    }

	/**
	 * MIDP checkPermission gives 1 for allowed, 0 for denied and -1 for ask the user. The result
	 * is 1 only if both are allowed, 0 if either is denied, otherwise -1.
	 */
	public static int checkPermissions(MIDlet midlet) {
    	final int readCheck
    		= midlet.checkPermission("javax.microedition.io.Connector.file.read");
    	final int writeCheck
    		= midlet.checkPermission("javax.microedition.io.Connector.file.write");
    	if (readCheck == 1 && writeCheck == 1) {
    		return 1;
    	}
    	if (readCheck == 0 || writeCheck == 0) {
    		return 0;
    	}
    	return -1;
    }

    public static boolean isFileApiAvailable(MIDlet midlet)
    {
    	// A -1 result counts as available, so a permission prompt may still follow on first
    	// access.
    	if (System.getProperty("microedition.io.file.FileConnection.version") != null &&
    			 checkPermissions(midlet) != 0) {

            return true;
    	}
    	return false;
        
    }

    private static String toFileName(String blobName) {
        if (blobName.indexOf('/') != -1) {
            blobName = StringUtil.joinNonEmpty(StringUtil.split(blobName, '/'), '_');
        }
        // Every blob file carries the SCHEMA prefix, e.g. blob "x" is stored as "dsx"; listFiles
        // strips it again.
        return SCHEMA + blobName;
    }
    
	/**
	 * Failures come back as negative codes instead of a byte count: -1 in general, -2 when space
	 * ran out.
	 */
	public final int writeChunk(byte[] buf, String chunkName) {
		try {
			return writeBlob(buf, chunkName);
		} catch (ErrorCodeException c) {
			return c.errorCode;
		}
	}

	// Returns whether the blob's file could be deleted
	public final boolean exists(String blobName) {
		// This deletes the file, and it also returns true when no file existed.
		try {
			ensureDirectory(blobName);
		} catch (ErrorCodeException c) {
			return false;
		}
	
		return true;
	}
	
	public final void deleteFile(String file) {
        FileConnection fc = null;
        FileConnection direc = null;

    	try {
            direc = (FileConnection) Connector.open(rootUrl, Connector.READ_WRITE);
            // Matches every file starting with SCHEMA + file, so deleting "a" also removes "dsab".
            // The name is used as given, without the slash mapping of toFileName.
            for (Enumeration e = direc.list(SCHEMA + file + "*", /*includeHidden=*/false);
                 e.hasMoreElements();) {
                fc = (FileConnection) Connector.open(rootUrl + e.nextElement(), Connector.READ_WRITE);
                fc.delete();
                fc.close();
            }
            direc.close();
        } catch (IOException i) {
        	return;
        } finally {
            FileEntry.closeQuietly(fc);
            FileEntry.closeQuietly(direc);
        }
    }
	
	public final int getLength(String blobName) {
		final String encodedName = toFileName(blobName);

    	FileConnection f = null;
		try {
	        f = (FileConnection) Connector.open(rootUrl + encodedName, Connector.READ);
			long fileSize = f.fileSize();

			if (fileSize > Integer.MAX_VALUE) {
				// clamp to the int range
				return Integer.MAX_VALUE;
			}
			
			return (int) fileSize;
			
		} catch (IOException e) {			
			// -1 means the file could not be opened or sized.
			return -1;
		} finally {
			FileEntry.closeQuietly(f);
		}
		
	}
	
    /**
     * Writes the blob to its file, replacing any existing file.
     * Returns the number of bytes written.
     */
	public final int writeBlob(byte[] buffer, String blobName) throws ErrorCodeException {
		// Write as file
		final String encodedName = toFileName(blobName);
		final byte[] buf;
		// A null buffer is written as an empty file and reports 0 bytes.
		if (buffer == null) {
			buf = new byte[0];
		} else {
			buf = buffer;
		}
		
        FileConnection f = null;
		try {
            f = (FileConnection) Connector.open(rootUrl + encodedName, Connector.READ_WRITE);
            // Deleting and recreating leaves no old bytes behind when the new content is shorter.
            if (f.exists()) {
                f.delete();
            }
            f.create();
            OutputStream os = f.openOutputStream();
            try {
                os.write(buf);
            } finally {
                os.close();
            }
        } catch (IOException i) {
            if (f != null) {
            	int reasonCode;
            	
            	// -2 when the file system has too little space left
            	if (f.availableSize() >= buf.length) {
            		reasonCode = -1;
            	} else {
            		reasonCode = -2;
            	}
                
            	throw new ErrorCodeException(i.getMessage(), reasonCode);
            }
            throw new ErrorCodeException(i.getMessage(), -1);
        } catch (IllegalArgumentException ill) {
        	throw new ErrorCodeException(ill.getMessage(), -1);
		} finally {
            FileEntry.closeQuietly(f);
        }
        
        return buf.length;
	}
	
	// Deletes the blob's file if it exists
	public final void ensureDirectory(String blobName) throws ErrorCodeException {
		FileConnection f = null;
		final String encodedName = toFileName(blobName);
        try {
            f = (FileConnection) Connector.open(rootUrl + encodedName, Connector.READ_WRITE);
            if (f.exists()) {
                f.delete();
            }            
        } catch (IOException i) {
        	throw new ErrorCodeException(i.getMessage(), -1);
        } finally {
            FileEntry.closeQuietly(f);
        }
	}

	public final byte[] readBackup(String blobName) {
        FileConnection f = null;
        byte[] data = null;

        String encodedName = toFileName(blobName);
    	try {
            f = (FileConnection) 
        		Connector.open(rootUrl + encodedName, Connector.READ);
            // Returns null for a missing file or any read failure; the array is sized from
            // fileSize.
            if (f.exists()) {
                DataInputStream is = f.openDataInputStream();
	            data = new byte[(int) f.fileSize()];
	            try {
	                is.readFully(data);
	            } finally {
	                is.close();
	            }
            }
	    }
        catch (IOException e) {
            data = null;
        }
        catch (IllegalArgumentException e) {
        }
        finally {
            FileEntry.closeQuietly(f);
        }

        return data;
	}

    public final String[] listFiles(final String prefix) {

        FileConnection f = null;
        try {
            f = (FileConnection) Connector.open(rootUrl,
                Connector.READ);
            Enumeration en = f.list (SCHEMA + prefix + "*",
                /*includeHidden=*/false);
            Vector result = new Vector();
            while (en != null && en.hasMoreElements()) {
                String name = (String) en.nextElement();
                result.addElement (name.substring (SCHEMA.length()));
            }
            String[] array = new String[result.size ()];
            result.copyInto (array);
            return array;
        } catch (IOException e) {
        }
        finally {
            FileEntry.closeQuietly(f);
        }
        // An I/O failure yields an empty array, never null.
        return new String[0];
    }

	private final static String SCHEMA = "ds";
	
	/*
	 * Finds a writable directory named after the given schema under a file system root
	 * with more than 1M free, creating it if needed. Returns its URL, or null.
	 */
    public static String findWritableRoot(MIDlet midlet, String schema) {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            // Read permission must be granted outright; the ask-the-user result (-1) also returns
            // null.
            if (midlet.checkPermission("javax.microedition.io.Connector.file.read")
                    != 1)
                return null;
            Vector foundRoots = new Vector();
            while (roots.hasMoreElements()) {
                final String root = (String) roots.nextElement();
                FileConnection f = null;
                try {
                    f = (FileConnection) Connector.open("file:///" + root,
                            Connector.READ);
                    // 1048576 bytes is 1 MiB, and the free space must be strictly above it.
                    if (f.availableSize() > 1048576) {
                        // try to write under every root which has at least 1M
                        foundRoots.addElement(root);
                    }
                } finally {
                    FileEntry.closeQuietly(f);
                }
            }

            // foundRoots works as a queue: roots are tried in order and subdirectories are
            // appended at the end, so the search is breadth-first.
            for (; foundRoots.size() > 0;) {
                final String root = (String) foundRoots.elementAt(0);
                foundRoots.removeElementAt(0);
                FileConnection f = null;
                final String newRoot = "file:///" + root;
                try {
                    f = (FileConnection) Connector.open(newRoot,
                            Connector.READ_WRITE);
                    if (f.isDirectory() && f.canWrite()) {
                        {
                            int j = 0;
                            FileConnection blobDir = (FileConnection) Connector.open(f.getURL() + schema + "/", Connector.READ_WRITE);
                            try {
                            // If the schema path is a file or not writable, numbered names are
                            // tried instead, e.g. "ds/", then "ds1/", "ds2/".
                            while (blobDir.exists() && (!blobDir.canWrite() || !blobDir.isDirectory())) {
                                blobDir.close();
                                j++;
                                blobDir = (FileConnection) Connector
                                        .open(f.getURL() + schema + j + "/");
                            }
                            if (!blobDir.exists()) {
                                blobDir.mkdir();
                            }
                            String url = blobDir.getURL();
                            blobDir.close();
                            // A directory's URL ends with '/' (some hosts leave it off), as the
                            // file names are joined to it.
                            if (!url.endsWith("/")) {
                                url = url + "/";
                            }
                            return url;
                            } finally {
                                FileEntry.closeQuietly(blobDir);
                            }
                        }

                    }

                    int count = 0;
                    for (int i = root.indexOf('/', 0); i != -1; i = root.indexOf('/',
                            i + 1))
                        ++count;
                    if (count < 3) {
                        // also search the subdirectories of shallow roots
                        for (final Enumeration en = f.list(); (en != null)
                                && (en.hasMoreElements());) {
                        	FileConnection child = null;
                        	final String name = (String) en.nextElement();
                            try {
                                child = (FileConnection) Connector.open(
                                		f.getURL() + name,
                                        Connector.READ);
                                if (child.isDirectory()) {
                                    foundRoots.addElement(root
                                            + name);
                                }
                            } finally {
                                FileEntry.closeQuietly(child);
                            }
                        }
                    }
                } finally {
                    FileEntry.closeQuietly(f);
                }
            }
        } catch (SecurityException e) {
            EventLogger.logError("JSR211", e);
        }
        catch (Exception e) {
        	// Any failure ends the whole search with null.
        	EventLogger.logError("FLASH", e);
        }

        return null;
    }
}
