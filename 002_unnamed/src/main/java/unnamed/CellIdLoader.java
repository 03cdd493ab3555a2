package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Location source from the phone's current cell: while running it asks the server (request
 * type 41) where each newly seen cell is and keeps the answer as its fix, with the cell radius
 * as accuracy.
 */
public final class CellIdLoader extends CellLocationRequest {
    /** The cell of the request in flight, or of the last answer. */
    private CellInfo cell;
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
            CellInfo current = CellInfo.getCurrent();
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

    /**
     * The cell lookup in the program's record form, an int length then the record: 1 version 1,
     * 2 the request (1 the handset: 3 its platform key when it has one; 4 the report: 1 the cell
     * (1 its tower: 1 location area code, 2 cell id, 3 network code, 4 country code; 2 when seen)).
     */
    public void write(DataOutput out) throws IOException {
        DataRecord tower = new DataRecord(null);
        tower.setInt(1, cell.lac);
        tower.setInt(2, cell.cellId);
        tower.setInt(3, cell.mnc);
        tower.setInt(4, cell.mcc);
        DataRecord seen = new DataRecord(null);
        seen.setRecord(1, tower);
        seen.setLong(2, cell.timestamp);
        DataRecord report = new DataRecord(null);
        report.setRecord(1, seen);
        DataRecord handset = new DataRecord(null);
        ResourceKey key = ResourceKey.emptyInstance();
        if (key.isValid()) {
            handset.setString(3, key.getKey());
        }
        DataRecord body = new DataRecord(null);
        body.setRecord(1, handset);
        body.putRecord(4, report);
        DataRecord request = new DataRecord(null);
        request.setInt(1, 1);
        request.setRecord(2, body);
        byte[] bytes = request.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * The reply record: 1 status (0 done), 2 the answer: 3 a platform key to keep, 2 the fix:
     * 1 status (0 found), 2 (1 the point, latitude 1 and longitude 2 in tenths of micro-degrees;
     * 3 the radius in meters). A cell the server does not know, or a radius of 0 or less, is
     * status 5.
     */
    public void read(DataInput in) throws IOException {
        pending = false;
        DataRecord reply = Checker.readBag(null, in);
        DataRecord answer = (reply.getInt(1) == 0 && reply.has(2)) ? reply.getRecord(2) : null;
        if (answer != null && answer.has(3) && answer.getString(3).length() > 0) {
            ResourceKey.store(answer.getString(3));
        }
        DataRecord found = (answer != null && answer.has(2)) ? answer.getRecord(2) : null;
        DataRecord fix = (found != null && found.getInt(1) == 0 && found.has(2)) ? found.getRecord(2) : null;
        int radius = (fix != null && fix.has(1)) ? fix.getInt(3) : 0;
        if (radius > 0) {
            DataRecord point = fix.getRecord(1);
            replaceRecord(new Item(point.getInt(1) / 10, point.getInt(2) / 10), state, strength, radius);
        } else {
            reportStatus(5);
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
