/*
 * Carries one update to the server as a type-38 request and reports the outcome to a TextHandler.
 * The payload comes from the seven-argument constructor or, with the one-argument constructor,
 * from a stream that readData drains once. After read consumes the reply, it sets self and queues
 * run on the canvas's UI thread. run then fires onChange, onSelect and onClose depending on which
 * fields are set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DownloadTask implements ServerRequest, Runnable {
    /**
     * Assigned only in read; run dereferences it, so run works only after a reply has been read.
     */
    private DownloadTask self;
    private String name;
    private String path;
    private Long size;
    private String mimeType;
    private MenuCanvas canvas;
    private TextHandler handler;
    private byte[] data;
    private InputStream stream;

    public boolean isReady() {
        return true;
    }

    public final boolean hasData() {
        return this.stream != null || this.data != null;
    }

    public void run() {
        if (this.self.name != null) {
            this.self.handler.onChange(this.self.name);
        }
        // onSelect receives path even when only size or mimeType is set, so path may be null.
        if (this.self.path != null || this.self.size != null || this.self.mimeType != null) {
            this.self.handler.onSelect(this.self.path);
        }
        // Reads the field directly, so data from a stream counts only once readData has filled it.
        if (this.self.data != null && this.self.data.length > 0) {
            this.self.handler.onClose();
        }
    }

    public final byte[] readData() {
        // The stream is dropped after one attempt, so a failed read leaves data null for later
        // calls too.
        if (this.data == null && this.stream != null) {
            try {
                this.data = Checker.readAllBytes(this.stream);
            }
            catch (IOException ex) {}
            this.stream = null;
        }
        return this.data;
    }

    public int getOrder() {
        return 38;
    }

    /**
     * The message or name/number update (type 38) as a record: name 1, path 2, size 3, data 4
     * (its 1), type 5 (each only when set), written as an int length and the record bytes.
     */
    public void write(java.io.DataOutput out) throws IOException {
        DataRecord record = new DataRecord(null);
        if (this.name != null) {
            record.setString(1, this.name);
        }
        if (this.path != null) {
            record.setString(2, this.path);
        }
        if (this.size != null) {
            record.setLong(3, this.size.longValue());
        }
        // This drains any pending stream into data.
        byte[] bytes = readData();
        if (bytes != null) {
            DataRecord picture = new DataRecord(null);
            picture.setBytes(1, bytes);
            record.setRecord(4, picture);
        }
        if (this.mimeType != null) {
            record.setString(5, this.mimeType);
        }
        byte[] encoded = record.toByteArray();
        out.writeInt(encoded.length);
        out.write(encoded);
    }

    /** Once the server took the update, the handler hears about it on the UI thread. */
    public void read(java.io.DataInput in) throws IOException {
        Checker.readBag(null, in);
        this.self = this;
        // Tasks built from a stream have no canvas or handler, so no callback is queued for them.
        if (this.canvas != null && this.handler != null) {
            this.canvas.runLater(this);
        }
    }

    public DownloadTask(final InputStream stream) {
        this.stream = stream;
    }

    public DownloadTask(final String name, final String path, final Long size, final String mimeType, final byte[] data, final MenuCanvas canvas, final TextHandler handler) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.mimeType = mimeType;
        this.data = data;
        this.canvas = canvas;
        this.handler = handler;
    }
}
