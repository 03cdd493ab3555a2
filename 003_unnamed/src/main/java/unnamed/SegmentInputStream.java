/*
 * Normalises resource paths, looks each one up in a packed index table held in string constants,
 * and reads the matching bytes. Normalising turns backslashes into slashes, deletes each
 * two-character marker, and collapses each three-character marker together with the directory
 * before it. In the index, a whole-name match followed by type 1 means a standalone resource. Any
 * other type selects a three-char record giving a skip offset and a size inside a pack stream.
 * loadImage decodes that slice into an Image, while openResource returns a SegmentInputStream over
 * it, or null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SegmentInputStream extends InputStream {
    /**
     * Bytes handed out so far; read compares it against limit, the segment length in bytes.
     */
    private int position;
    private int limit;
    private InputStream source;

    public void close() throws IOException {
        source.close();
    }

    public int available() {
        // Reports bytes left in the segment, not what the underlying source has buffered.
        return limit - position;
    }

    public int read() throws IOException {
        // Once limit bytes have been read, returns -1 without touching source, so callers never
        // read past the slice.
        if (position < limit) {
            ++position;
            return source.read();
        } else {
            return -1;
        }
    }

    /**
     * Any failure, including a failed lookup, leaves this method as the original Throwable via
     * sneakyThrow, unchecked.
     */
    public static Image loadImage(String path) {
        try {
            if (path.length() != 0) {
                if (path.charAt(0) != '/') {
                    path = "".concat(path);
                }

                path = path.replace('\\', '/');

                stripCurrent:
                while(true) {
                    while(true) {
                        int index = path.indexOf("");
                        if (index == -1) {
                            break stripCurrent;
                        }

                        // The marker plus nothing else is cut out; the loop repeats until none
                        // remain.
                        path = path.substring(0, index).concat(path.substring(index + 2));
                    }
                }

                // resolve parent references; one at the very start is invalid
                while(true) {
                    int parentIndex = path.indexOf("");
                    if (parentIndex == -1) {
                        break;
                    }

                    // A marker at index 0 has no directory before it to collapse, so the lookup
                    // fails.
                    if (parentIndex == 0) {
                        throw new IOException();
                    }

                    String head = path.substring(0, parentIndex);
                    // If head is "/a/b", parent becomes "/a", and the text after the
                    // three-character marker is appended to it.
                    String parent = head.substring(0, head.lastIndexOf('/'));
                    path = parent.concat(path.substring(parentIndex + 3));
                }
            }

            int offset = 0;
            int nameLength = path.length();

            // look the path up in the packed resource index
            while(true) {
                // Searching from offset + 1 keeps charAt(offset - 1) in range; a hit counts only
                // when a zero char sits right before the name and one after its type char.
                offset = "".indexOf(path, offset + 1);
                if (offset == -1) {
                    throw new IOException();
                }

                if ("".charAt(offset - 1) == 0) {
                    // offset now points at the entry's type char, just past the name.
                    offset += nameLength;
                    if ("".charAt(offset + 1) == 0) {
                        char entryType = "".charAt(offset);
                        if (entryType == 1) {
                            return Image.createImage(path);
                        }

                        // Types from 2 upward pick consecutive three-char records: type 2 starts
                        // at index 0, type 3 at index 3.
                        int entryIndex = (entryType - 2) * 3;
                        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(""));
                        // The first two chars form the skip offset: chars 1 and 5 give (1 << 11) +
                        // 5 = 2053.
                        stream.skipBytes(("".charAt(entryIndex) << 11) + "".charAt(entryIndex + 1));
                        char size = "".charAt(entryIndex + 2);
                        // The size is a char, so a packed entry holds at most 65535 bytes.
                        byte[] data = new byte[size];
                        stream.readFully(data);
                        byte[] imageData = data;
                        stream.close();
                        return Image.createImage(imageData, 0, size);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static InputStream openResource(Class resourceClass, String path) {
        InputStream packStream = resourceClass.getResourceAsStream("");
        if (path.length() != 0) {
            if (path.charAt(0) != '/') {
                String className = resourceClass.getName();
                // A relative path gets the class's package directory in front: class a.b.C adds
                // "a/b/".
                path = "".concat(className.substring(0, className.lastIndexOf('.') + 1).replace('.', '/')).concat(path);
            }

            path = path.replace('\\', '/');

            stripCurrent:
            while(true) {
                while(true) {
                    int index = path.indexOf("");
                    if (index == -1) {
                        break stripCurrent;
                    }

                    path = path.substring(0, index).concat(path.substring(index + 2));
                }
            }

            // resolve parent references; one at the very start is invalid
            while(true) {
                int parentIndex = path.indexOf("");
                if (parentIndex == -1) {
                    break;
                }

                if (parentIndex == 0) {
                    // Unlike loadImage, a bad path here yields null instead of an exception.
                    return null;
                }

                String head = path.substring(0, parentIndex);
                String parent = head.substring(0, head.lastIndexOf('/'));
                path = parent.concat(path.substring(parentIndex + 3));
            }
        }

        int nameLength = path.length();
        int offset = 0;

        // look the path up in the packed resource index
        search:
        while(true) {
            while(true) {
                offset = "".indexOf(path, offset + 1);
                if (offset == -1) {
                    break search;
                }

                if ("".charAt(offset - 1) == 0) {
                    offset += nameLength;
                    if ("".charAt(offset + 1) == 0) {
                        char entryType = "".charAt(offset);
                        if (entryType == 1) {
                            return resourceClass.getResourceAsStream(path);
                        }

                        int entryIndex = (entryType - 2) * 3;
                        try {
                            // If skipping to the offset fails, the IOException is dropped and the
                            // method returns null.
                            return new SegmentInputStream(packStream, ("".charAt(entryIndex) << 11) + "".charAt(entryIndex + 1), "".charAt(entryIndex + 2));
                        } catch (IOException e) {
                        }
                        break search;
                    }
                }
            }
        }

        return null;
    }

    public SegmentInputStream(InputStream source, int skip, int limit) throws IOException {
        this.limit = limit;
        this.source = source;

        while(skip > 0) {
            // InputStream.skip may skip fewer bytes than asked, so it repeats until the whole
            // offset is consumed.
            skip = (int)((long)skip - source.skip((long)skip));
        }

    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable escape undeclared; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
