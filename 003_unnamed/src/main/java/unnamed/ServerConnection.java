/*
 * Wraps one request/response exchange with a server. The constructor builds the request from a
 * place name or a coordinate, configureLimit and setWindow add options under field 33, and writeTo
 * sends the request length-prefixed. readFrom parses the response, records timing when entries are
 * present and notifies the click listener; applyEntries, getResult and the name accessors then
 * read the stored response. The static timeout is shared by all connections and is reset by
 * getResult.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class ServerConnection implements Storable, ResultListener
{ 

    private final int sequenceId;
    private final ClickListener listener;

    private final ProtoMessage request;
    private ProtoMessage response;
    private final long createdAt;
    private long sentAt;
    private long receiveStart, receiveEnd;
    /**
     * Shared counter that gives each connection the sequenceId shown by toString.
     */
    private static int nextSequence;
    public static int timeout;
    public boolean enabled = true;
    /**
     * Set after an OutOfMemoryError while parsing; later reads then skip the payload instead of
     * parsing it.
     */
    public boolean broken = false;

    public final void clearPending()
    {
        request.setMessage(17, request.getSubMessage(17));
    }

    public final int getKind()
    {
        return 40;
    }

    private ServerConnection(ClickListener listener, String place,
        Coordinate point)
    {
        createdAt = System.currentTimeMillis();
        this.listener = listener;
        this.sequenceId = nextSequence++;
        request = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1170);
        // A place name takes precedence over a point; with neither, an IllegalArgumentException is
        // thrown.
        if (place == null)
            if (point != null)
                request.setMessage(2, point.toBuffer());
            else
                throw new IllegalArgumentException();
        else
            request.setString(1, place);
        request.setBool(51, true);
    }

    /** Hands the request to the dispatcher, which sends it with the next batch. */
    private void release()
    {
        AppState.getInstance().dispatchRequest(this);
    }

    public ServerConnection(ClickListener listener, String place)
    {
        this(listener, place, null);
    }

    public ServerConnection(ClickListener listener, Coordinate point)
    {
        this(listener, null, point);
    }

    public final void dispatchOrRelease()
    {
        // Dispatches only when the static timeout is positive and field 17 is set, as clearPending
        // does; otherwise sends at once.
        if (ServerConnection.timeout > 0 && request.hasField(17))
            new ServerTask(this).start(ServerConnection.timeout);
        else
            release();
    }

    public final boolean readFrom(DataInput input) throws IOException
    {
        if (broken)
            input.skipBytes(Math.abs(input.readInt()));
        else
        {
            try
            {
                byte[] data;
                ProtoMessage msg;
                int entryCount = 0, size = 0;
                receiveStart = System.currentTimeMillis();
                response = Place.readNode(
                    MessageDescriptors.DESCRIPTOR_1172, input);
                receiveEnd = System.currentTimeMillis();
                if (response.hasField(17))
                {
                    msg = response.getMessage(17);
                    // Counts the repeated field-22 entries and sums the byte lengths of their
                    // field-25 payloads for the timing record.
                    entryCount = msg.countValues(22);
                    for (int i = 0; i < entryCount; i++)
                    {
                        data = msg.getMessageAt(22, i)
                                .getBytes(25);
                        size += data.length;
                    }
                }
                // Times are relative to creation: created at 1000, sent at 1200 and read from 1500
                // to 1700 gives 200, 500 and 700.
                if (entryCount != 0)
                    FixedVector.record("sv", 
                                        (int)(sentAt - createdAt), 
                                        (int)(receiveStart - createdAt), 
                                        (int)(receiveEnd - createdAt),
                                        entryCount, size, null);
            }
            catch (OutOfMemoryError errr)
            {
                // Drops the first field-33 value and marks the connection broken before
                // rethrowing, so a later call takes the skipping branch.
                request.removeValue(33, 0);
                broken = true;
                throw errr;
            }
        }
        
        // Runs after either branch, but not when the error above propagates.
        if (listener != null)
            listener.handle(this);
        
        return true;
    }

    public final void writeTo(DataOutput output) throws IOException
    {
        int size = request.getSerializedSize();
        output.writeInt(size);
        // The cast requires the DataOutput to also be an OutputStream; sentAt is stamped only
        // after the bytes are written.
        request.writeTo((OutputStream)output);
        this.sentAt = System.currentTimeMillis();
    }

    public final void configureLimit(int maxCount)
    {
        ProtoMessage req = request.getSubMessage(33);
        request.setMessage(33, req);
        ProtoMessage wf = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1217);
        wf.setInt(16, 2);
        req.setMessage(34, wf);
        req.setInt(35, 1 << 6);
        req.setInt(36, maxCount);
    }

    public final void setWindow(int x,int y)
    {
        // Reads field 33 with getMessage, so configureLimit should run first to set it.
        ProtoMessage req = request.getMessage(33);
        ProtoMessage seg = req.getSubMessage(37);
        req.addMessage(37, seg);
        seg.setInt(39, x);
        seg.setInt(40, y);
    }
    
    public final void applyEntries(AppState target)
    {
        ProtoMessage cp; ProtoMessage l;
        Listener listener = target.listener;
        // Needs a response from readFrom that carries field 17, as isFlagged reports; every entry
        // is passed along with the shared index from field 19.
        cp = response.getMessage(17);
        int cpi = cp.getInt(19);
        int pc = cp.countValues(22);
        for (int i = 0; i < pc; i++)
        {
            l = cp.getMessageAt(22, i);
            listener.addEntry(cpi, l.getInt(23), l.getInt(24),  
                            l.getBytes(25));
        }
    }

    public final AppState getResult()
    {
        AppState l = new AppState(response.getMessage(3));
        // Sets the static timeout used by every later dispatchOrRelease call, on any connection.
        ServerConnection.timeout = l.getCount();
        return l;
    }

    public final String toString()
    {
        return "SVR[" + sequenceId + "]";
    }

    /**
     * ResultListener callback: finishes the task before handing the request to the dispatcher.
     */
    public final void onResult(ServerTask task)
    {
        task.finish();
        release();
    }

    public final boolean hasName()
    {
        return !StringUtil.isNullOrEmpty(Place.getStringAt(response, 2));
    }

    public final String getName()
    {
        return response.getString(2);
    }

    public final boolean isFlagged()
    {
        return response.hasField(17);
    }

    public final boolean isVisible()
    {
        return true;
    }

    public final boolean isActive()
    {
        return false;
    }

    
    public final boolean isEnabled()
    {
        return enabled;
    }


}
