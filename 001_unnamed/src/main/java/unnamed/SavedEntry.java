/*
 * Carries one saved entry of names, a timestamp, a label and a byte payload as a request message,
 * and applies the server's answer. write encodes the fields that are present; read decodes the
 * response and, on success, schedules through the GameCanvas a new SavedEntry whose owner is this
 * one, and that task's run pushes the owner's fields into the DataStore. An entry built from an
 * InputStream holds only a source, which getData reads into data on first use.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SavedEntry
        implements Persistable, Runnable {

    public boolean isReady() {
        return true;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isDirty() {
        return false;
    }

    public final boolean hasData() {
        return source != null || data != null;
    }

    /**
     * Runs on the wrapper made in read, so every field comes from owner. putLabel is called when
     * any of secondaryName, timestamp or label is set, and it receives secondaryName.
     */
    public void run() {
        if (owner.primaryName != null) {
            owner.store.putName(owner.primaryName);
        }
        if (owner.secondaryName != null || owner.timestamp != null ||
                owner.label != null) {
            owner.store.putLabel(owner.secondaryName);
        }
        if (owner.data != null && owner.data.length > 0) {
            owner.store.putPayload();
        }
    }

    /**
     * Only non-null fields are set; an empty payload counts as absent, and a present one is nested
     * as field 4 inside its own message.
     */
    public void write(DataOutput dataoutput) throws IOException {
        WireMessage envelopemessage = new WireMessage(
                Protocol.savedEntryDescriptor);
        if (primaryName != null) {
            envelopemessage.setString(1, primaryName);
        }
        if (secondaryName != null) {
            envelopemessage.setString(2, secondaryName);
        }
        if (data != null && data.length > 0) {
            WireMessage datamessage = new WireMessage(
                    Protocol.savedDataDescriptor);
            datamessage.setBytes(1, data);
            envelopemessage.setMessage(4, datamessage);
        }
        if (timestamp != null) {
            envelopemessage.setLong(3, timestamp.longValue());
        }
        if (label != null) {
            envelopemessage.setString(5, label);
        }
        // Size-prefixed framing; dataoutput must also be an OutputStream for the cast to succeed.
        dataoutput.writeInt(envelopemessage.computeSize());
        envelopemessage.writeTo((OutputStream) dataoutput);
    }

    /**
     * The stream is read at most once: source is cleared even when reading fails, so after an
     * IOException data stays null and later calls return null without retrying.
     */
    public final byte[] getData() {
        if (data == null && source != null) {
            try {
                data = Place.readAllBytes(source);
            } catch (IOException ioexception) {
            }
            source = null;
        }
        return data;
    }

    public boolean read(DataInput datainput) throws IOException {
        WireMessage responsemessage = Place.readMessage(
                Protocol.responseDescriptor, datainput);
        int errorcode = Place.getIntOrDefault(responsemessage, 1, -1);
        int failsw = Place.getIntOrDefault(responsemessage.getMessage(2), 1, -1);
        // Code 0 schedules the store update when a canvas exists. Any other code, or -1 when
        // missing, schedules a SendRequestTask carrying that code only when the sub-code is 0,
        // then hands the sub-code to AuthState; true is returned either way.
        switch (errorcode) {
            case 0:
                if (gameCanvas != null) {
                    gameCanvas.runLater(new SavedEntry(this));
                    return true;
                }
                break;
            default:
                if (failsw == 0 && gameCanvas != null) {
                    gameCanvas.runLater(new SendRequestTask(this, errorcode));
                }
                AuthState.handleAuthResult(failsw, gameCanvas);
                break;
        }
        return true;
    }

    public static DataStore getStore(SavedEntry namedposition) {
        return namedposition.store;
    }

    public int getTypeId() {
        return 38;
    }

    public SavedEntry(InputStream inputstream) {
        source = inputstream;
    }

    public SavedEntry(SavedEntry namedposition) {
        owner = namedposition;
    }

    public SavedEntry(String s, String s1, Long long1, String s2, byte[] abyte0,
                      GameCanvas gamecanvas, DataStore datastore) {
        primaryName = s;
        secondaryName = s1;
        timestamp = long1;
        label = s2;
        data = abyte0;
        gameCanvas = gamecanvas;
        store = datastore;
    }

    private String       primaryName;
    private String       secondaryName;
    private Long         timestamp;
    private String       label;
    private byte[]       data;
    private InputStream  source;
    private GameCanvas   gameCanvas;
    private SavedEntry   owner;
    private DataStore    store;

    public boolean isEnabled() {
        return isReady();
    }

    public boolean isExclusive() {
        return isCacheable();
    }

    public boolean isPersistent() {
        return isDirty();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        write(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return read(in);
    }
}
