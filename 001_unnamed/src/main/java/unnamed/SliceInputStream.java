/*
 * Resolves a resource name to its bytes, either as its own resource file or as a slice of one
 * packed resource stream. Both static lookups clean up the name and then scan an index string for
 * it. The entry's code character picks the route: code 1 loads the named resource directly, and
 * any other code selects a three-character record with offset and length. SliceInputStream wraps
 * the packed stream for the second route, skipping to the offset and ending after the length.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Stream limited to a slice of an underlying stream; resources are looked up in a packed index
public class SliceInputStream extends InputStream{
    private InputStream in;
    /**
     * Slice size in bytes; read counts bytes handed out so far, and available() reports their
     * difference.
     */
    private int length;
    private int read;

    public SliceInputStream(InputStream byteInput, int offset, int length)
            throws IOException {
        this.length = length;         
        this.in = byteInput;
        
        // skip may move fewer bytes than asked, so the loop repeats until the whole offset is
        // consumed.
        while (offset > 0)
            offset = (int) (offset - byteInput.skip(offset));
    }

    public void close() throws IOException {
        this.in.close();
    }

    public int available() {
        return this.length - this.read;
    }

    /**
     * Returns -1 after length bytes even when the underlying stream holds more.
     */
    public int read() throws IOException {
        if (this.read < this.length) {
            this.read++;
            return this.in.read();
        } else
            return -1;
    }

    public static Image loadImage(String name) throws IOException {
        String s = name;
        int i;
        int j;
        
        if (s.length() != 0) {
            if (s.charAt(0) != '/') {
                s = "" + s;
            }
            // Backslashes become slashes so names match the index's separator.
            s = s.replace('\\', '/');
            while ((i = s.indexOf("")) != -1) {
                s = s.substring(0, i)
                        + s.substring(i + 2);
            }
            while ((i = s.indexOf("")) != -1) {
                if (i == 0) {
                    throw new IOException();
                }
                String s1 = s.substring(0, i);
                j = s1.lastIndexOf('/');
                s = s1.substring(0, j)
                        + s.substring(i + 3);
            }
        }
        i = 0;
        j = s.length();
        do {
            // The search restarts one past the last hit, and a hit counts only if zero characters
            // bound the name and its code.
            i = ("").indexOf(s, i + 1);
            if (i == -1) {
                throw new IOException();
            }
            if (("").charAt(i - 1) != 0) {
                continue;
            }
            // Moves i onto the code character that follows the name.
            i += j;
            if (("").charAt(i + 1) != 0) {
                continue;
            }
 
            char char0 = ("").charAt(i);
            if (char0 == 1) {
                return Image.createImage(s);
            }
            
            // Each record is three characters, e.g. code 4 gives k = 6, reading characters 6 to 8.
            int k = (char0 - 2) * 3;
            DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(("")));
            // The offset is the first character shifted left by 11 plus the second, e.g. 3 and 100
            // give 6244.
            datainputstream.skipBytes((("").charAt(k) << 11) + (("").charAt(k + 1)));
            int l = ("").charAt(k + 2);
            byte abyte0[] = new byte[l];
            datainputstream.readFully(abyte0);
            datainputstream.close();
            return Image.createImage(abyte0, 0, l);
        } while (true);
    }

    public static InputStream openResource(Class htmlClass, String name) {
        String s = name;
        // The packed stream is opened before lookup and is handed to the slice on the packed
        // route.
        InputStream inputstream = htmlClass.getResourceAsStream("");
        int i;
        int j;
        
        if (s.length() != 0) {
            if (s.charAt(0) != '/') {
                // A relative name is prefixed with the class's package as a directory, e.g. class
                // a.b.C gives "a/b/".
                String s1 = htmlClass.getName();
                s1 = s1.substring(0, s1.lastIndexOf('.') + 1);
                s1 = s1.replace('.', '/'); 
                s = "" + s1 + s; 
            }
            s = s.replace('\\', '/');
            while ((i = s.indexOf("")) != -1) {
                s = s.substring(0, i)
                        + s.substring(i + 2);
            }
            while ((i = s.indexOf("")) != -1) {
                if (i == 0) {
                    return null;
                }
                String s2 = s.substring(0, i);
                j = s2.lastIndexOf('/');
                s = s2.substring(0, j)
                        + s.substring(i + 3);
            }
        }
        i = 0;
        j = s.length();
 
        do {
            i = ("").indexOf(s, i + 1);
            if (i == -1) {
                return null;
            }
            if (("").charAt(i - 1) != 0) {
                continue;
            }
            i += j;
            if (("").charAt(i + 1) != 0) {
                continue;
            }
     
            char char0 = ("").charAt(i);
            if (char0 == 1) {
                return htmlClass.getResourceAsStream(s);
            }
            try {
                int k = (char0 - 2) * 3;
                // Any failure while skipping to the slice makes the lookup return null rather than
                // throw.
                return new SliceInputStream(inputstream, (("").charAt(k) << 11) + (("").charAt(k + 1)), (("").charAt(k + 2)));
            } catch (IOException _ex) {
                return null;
            }
        } while (true);

    }

}
