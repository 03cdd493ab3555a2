/*
 * Serves at most a given number of bytes from another stream, through a buffer of up to 4096
 * bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {

    private int remaining;
    private InputStream source;
    private int bufferPos;
    private byte[] buffer;
    private int bufferCount;
    public LimitedInputStream(InputStream in, int limit)
    {
        source = in;
        remaining = limit;
        // A limit of 0 gives an empty buffer, so every read returns -1 at once.
        buffer = new byte[Math.min(limit, 4096)];
    }
    
    private boolean refill()
        throws IOException
    {
        if(remaining > 0)
        {
            if(bufferPos < bufferCount)
                return true;
            // The source is read only when the buffer is drained, and never past the limit. A
            // limit of 10000 reads 4096, 4096, then 1808.
            bufferCount = source.read(buffer, 0, Math.min(remaining, buffer.length));
            if(bufferCount > 0)
            {
                bufferPos = 0;
                return true;
            }
            // A source read of 0 or -1 ends this stream for good, even with part of the limit
            // left.
            bufferPos = bufferCount = 0;
            remaining = 0;
        }
        return false;
    }
    
    public final int read(byte data[], int offset, int length)
        throws IOException
    {
        if(!refill())
        {
            return -1;
        } else
        {
            int i = Math.min(length, bufferCount - bufferPos);
            System.arraycopy(buffer, bufferPos, data, offset, i);
            bufferPos += i;
            remaining -= i;
            return i;
        }
    }
    
    public final int available()
    {
        // Counts only the buffered bytes, not what the source may still hold.
        return bufferCount - bufferPos;
    }
    
    public final int read()
        throws IOException
    {
        if(!refill())
        {
            return -1;
        } else
        {
            remaining--;
            return buffer[bufferPos++] & 0xff;
        }
    }
}
