package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Location source from the phone's current cell: while running it asks the server (request
 * type 41) where each newly seen cell is and keeps the answer as its fix, with the cell radius
 * as accuracy.
 */
public final class CellIdLoader extends CellLocationRequest {
    /** The cell of the request in flight, or of the last answer. */
    private RankEntry cell;
    private volatile boolean pending;
    private boolean reported;

    public CellIdLoader(AppConfig config) {
        super(config, true, false);
    }

    public String getEncoding() {
        return "cellid";
    }

    /**
     * Polls the cell reader every 15 s until save() marks the run idle. A new valid cell is sent
     * to the server; having no cell is reported once as status 5.
     */
    public void execute() {
        reported = false;
        while (!idle) {
            RankEntry current = RankEntry.getCurrent();
            if (current.isValid()) {
                reported = false;
                if (!pending && !current.equals(cell)) {
                    cell = current;
                    pending = true;
                    TileMapController.current().enqueue(this);
                }
            } else if (!reported) {
                reported = true;
                reportStatus(5);
            }
            synchronized (lock) {
                try {
                    lock.wait(15000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Cell id, location area code, country code and network code of the cell asked. */
    public void write(DataOutput out) throws IOException {
        out.writeInt(cell.index);
        out.writeInt(cell.rank);
        out.writeInt(cell.xOffset);
        out.writeInt(cell.yOffset);
    }

    /**
     * The answer is latitude, longitude (microdegrees) and radius in meters. An empty answer or a
     * radius of 0 or less means the server does not know the cell: status 5.
     */
    public void read(DataInput in) throws IOException {
        pending = false;
        try {
            int latitude = in.readInt();
            int longitude = in.readInt();
            int radius = in.readInt();
            if (radius > 0) {
                replaceRecord(new Item(latitude, longitude), state, strength, radius);
            } else {
                reportStatus(5);
            }
        } catch (EOFException e) {
            reportStatus(5);
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
