/*
 * Loads images and resource streams by looking a canonicalized path up in an index string, either
 * opening the resource by that path or opening a bundled resource and cutting out a slice given by
 * an offset and a size. LimitedResourceStream carries that slice: the constructor skips to the
 * offset, and read() then hands out at most limit bytes. loadImage and openResource share the same
 * three stages; loadImage rethrows failures unchecked, while openResource returns null for them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LimitedResourceStream extends InputStream {

    /**
     * Count of bytes handed out so far; read() keeps it at or below limit.
     */
    private int position;

    private int limit;

    private InputStream source;

    public void close() throws IOException {
        source.close();
    }

    public int available() {
        // Reports bytes left in the slice, not what the source itself has buffered.
        return limit - position;
    }

    public int read() throws IOException {
        int p = position;
        // Once limit is reached, -1 is returned without reading the source, so bytes after the
        // slice stay unread.
        if (p < limit) {
            position = p + 1;
            return source.read();
        }
        return -1;
    }

    //Implements loading of an Image from the jar.
    public static Image loadImage(String filename) {
        int index, length;
        String dir;
        final String link = "";
        final String toplink = "";
        try {
            //Stage 1 - Index canonicalization.
            if (filename.length()!=0) {
                // A name not starting with '/' gets a prefix added.
                if (filename.charAt(0) != '/')
                    filename = "".concat(filename);
                filename = filename.replace('\\', '/');
                // Cuts two characters at each match until none is found.
                do {
                    index = filename.indexOf("");
                    if (index == -1)
                        break;
                    filename = filename.substring(0, index).concat
                            (filename.substring(index + 2));
                } while (true);
                // At each match, drops the path segment before it and three characters from the
                // match onward.
                do {
                    index = filename.indexOf("");
                    if (index == -1)
                        break;
                    // A match at the very start has no preceding segment to drop, so the lookup
                    // fails.
                    if (index == 0) {
                        throw new IOException();
                    }
                    dir = filename.substring(0, index);
                    filename = dir.substring(0, dir.lastIndexOf('/')).concat
                            (filename.substring(index + 3));
                } while (true);
            }
            //End Stage 1
            //Stage 2 - Lookup of index entry
            //An entry matches when the name is preceded by a zero and its
            //location code is followed by a zero.
            length = filename.length();
            index = 0;
            // Searching starts at index + 1, so index - 1 is always a valid position for the zero
            // check.
            do {
                index = toplink.indexOf(filename, index + 1);
                if (index == -1) {
                    throw new IOException();
                }
                // After index += length, index points at the location code, and the char after it
                // must be zero.
                if (toplink.charAt(index - 1) == 0 && toplink.charAt((index += length) + 1) == 0) {
                    //End Stage 2
                    //Stage 3 -  Request and Analysis
                    char location = toplink.charAt(index);
                    // Code 1 means the image is loaded directly by its path.
                    if (location != 1) {
                        // Each table entry is three chars: offset high part, offset low part and
                        // size; e.g. code 4 gives entry 6, and chars 2 and 100 there give offset
                        // (2 << 11) + 100 = 4196.
                        int entry = (location - 2) * 3;
                        DataInputStream jar = new DataInputStream(toplink.getClass()
                                .getResourceAsStream(link));
                        jar.skipBytes((toplink.charAt(entry) << 11) + toplink.charAt(entry + 1));
                        //Size of the image data in bytes.
                        char size = toplink.charAt(entry + 2);
                        // A char size limits one slice to 65535 bytes.
                        byte[] data = new byte[size];
                        jar.readFully(data);
                        jar.close();
                        return Image.createImage(data, 0, size);
                    }
                    return Image.createImage(filename);
                    //End Stage 3
                }
            } while (true);
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves as an unchecked throw, so callers see no
            // declared exception.
            throw LimitedResourceStream.<RuntimeException>rethrowUnchecked(thrown);
        }
    }

    //Implements resource loading for the JAR.
    public static InputStream openResource(Class thisClass, String filename) {
        int index;
        int location, size;
        String name;
        final String link = "";
        final String toplink = "";
        InputStream rv = thisClass.getResourceAsStream(link);
        //Stage 1 - Index canonicalization.
        if (filename.length()!=0) {
            if (filename.charAt(0) != '/') {
                name = thisClass.getName();
                // A relative name is prefixed with the class's package as a path, e.g. class a.b.C
                // gives "a/b/" before the name.
                filename = "".concat(name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/'))
                        .concat(filename);
            }
            filename = filename.replace('\\', '/');
            do {
                index = filename.indexOf("");
                if (index == -1)
                    break;
                filename = filename.substring(0, index).concat
                        (filename.substring(index + 2));
            } while (true);
            do {
                index = filename.indexOf("");
                if (index == -1)
                    break;
                if (index == 0) {
                    return null;
                }
                name = filename.substring(0, index);
                filename = name.substring(0, name.lastIndexOf('/')).concat
                        (filename.substring(index + 3));
            } while (true);
        }
        //End Stage 1
        //Stage 2 - Lookup of index entry
        size = filename.length();
        index = 0;
        do {
            index = toplink.indexOf(filename, index + 1);
            if (index == -1) {
                return null;
            }
            if (toplink.charAt(index - 1) == 0 &&
                    toplink.charAt((index += size) + 1) == 0) {
                //End Stage 2
                //Stage 3 -  Request and Analysis
                location = toplink.charAt(index);
                // Code 1 resolves the path directly rather than cutting a slice from rv.
                if (location == 1) {
                    return thisClass.getResourceAsStream(filename);
                }
                index = (location-2)*3;
                try {
                    return new LimitedResourceStream(rv,
                    		(toplink.charAt(index)<<11)+toplink.charAt(index+1),
                    		toplink.charAt(index+2));
                } catch (IOException ioe) {
                    return null;
                }
                //End Stage 3
            }
        } while (true);
    }

    public LimitedResourceStream(InputStream source, int offset, int limit)
            throws IOException {
        this.limit = limit;
        this.source = source;
        // skip may return fewer bytes than asked, so the loop repeats until the whole offset is
        // consumed.
        for (int skipped; offset > 0; offset -= skipped) {
            skipped = (int) source.skip(offset);
        }
    }

    //Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts throwing a
        // checked exception; the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

}
