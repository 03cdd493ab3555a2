/*
 * Reads at most a fixed number of bytes from a wrapped stream through its own buffer of up to 4096
 * bytes. Both read methods go through fill, which refills the buffer from the source only once it
 * is drained and never asks for more than the bytes still allowed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
  private int remaining;
  private byte[] buffer;
  private int bufferPos;
  private int bufferLimit;
  private InputStream source;

  public final int read(byte[] b, int off, int len) throws IOException {
    if (fill()) {
      // A call returns only what is already buffered, so it may return fewer bytes than asked even
      // before the limit is reached.
      len = Math.min(len, bufferLimit - bufferPos);
      System.arraycopy(buffer, bufferPos, b, off, len);
      bufferPos += len;
      remaining -= len;
      return len;
    } else return -1;
  }

  public final int read() throws IOException {
    if (fill()) {
      --remaining;
      return buffer[bufferPos++] & 0xff;
    } else return -1;
  }

  private boolean fill() throws IOException {
    if (remaining > 0) {
      if (bufferPos < bufferLimit) {
        return true;
      } else {
        bufferLimit = source.read(buffer, 0, Math.min(remaining, buffer.length));
        if (bufferLimit > 0) {
          bufferPos = 0;
          return true;
        } else {
          // A source result of 0 or -1 ends the stream for good: remaining is zeroed, so every
          // later read returns -1 without touching the source.
          remaining = 0;
          bufferPos = bufferLimit = 0;
        }
      }
    }
    return false;
  }

  public LimitedInputStream(InputStream source, int length) {
    this.source = source;
    remaining = length;
    buffer = new byte[Math.min(length, 4096)];
  }

  public final int available() {
    return bufferLimit - bufferPos;
  }
}
