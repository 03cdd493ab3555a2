package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Header of one stored page: up to 255 entries, with a record id of -1 until saved.
 */
public final class FlashRecord
{
    private final Vector entries; // don't change size unless rewriting
    public int recordId = -1;
    private boolean verifying;

    /**
     * Count the total serialized size of this record.
     */
    public final int getSerializedSize()
    {
        // The 1 counts the entry-count byte. The 4-byte record id that write() also emits is not
        // included.
        int size = 1;
        for ( int i = 0, count = entries.size(); i < count; i ++ )
        {
            FlashRecordEntry entry = getEntry(i);
            size += entry.getLength();
        }
        return size;
    }

    /**
     * Reads the record header from an input stream.
     */
    public static FlashRecord read( DataInput is )
        throws IOException
    {
        int count = is.readUnsignedByte();
        int recordId = is.readInt();
        FlashRecord page = new FlashRecord();
        for ( int i = 0; i < count; i ++ )
        {
            // Entries are added before recordId is set, because addEntry refuses once a record is
            // saved.
            if ( !page.addEntry( FlashRecordEntry.read( is ) ) )
            {
                throw new IOException( "FlashRecord full" );
            }
        }
        // The next load compares every stored blob against these entries before trusting them.
        page.verifying = true;
        page.recordId = recordId;
        return page;
    }

    /**
     * Returns whether this record has been saved.
     */
    public final boolean isSaved()
    {
        return recordId != -1;
    }

    /**
     * Writes the record header to an output stream. All referenced blobs are
     * still to be written separately.
     */
    public final void write( DataOutput os )
        throws IOException
    {
        if (recordId == -1)
        {
            throw new IllegalStateException( "Can't write unsaved FlashRecord" );
        }

        final int count = getEntryCount();
        // Fits one byte because addEntry stops at 255; read() takes it back as unsigned.
        os.writeByte( count );
        os.writeInt( recordId );
        for (int i = 0; i < count; i ++)
        {
            getEntry(i).write(os);
        }
    }

    /** Returns the object at index for reading. */
    public final FlashRecordEntry getEntry( int index )
    {
        return (FlashRecordEntry) entries.elementAt( index );
    }

    /**
     * Create a new FlashRecord.
     */
    public FlashRecord()
    {
        super();
        entries = new Vector();
    }

    /** Returns the entry count. */
    public final int getEntryCount()
    {
        return entries.size();
    }

    /**
     * Add a serializable object to the container.
     * The caller needs to call write() if it is to be written.
     *
     * @return false if the container is full or already saved.
     */
    public final boolean addEntry(final FlashRecordEntry entry)
    {
        // 255 is the largest count the one-byte header can hold. A saved record is frozen until
        // markUnsaved.
        if (getEntryCount() >= 255 || recordId != -1)
        {
        	return false;
        }
        entries.addElement( entry );
        entry.setFlash( this );

        return true;
    }

    public final String toString()
    {
        return super.toString();
    }

    /**
     * Return hashcode
     */
    public final int hashCode()
    {
        // Consistent with equals, which requires equal ids. All unsaved records share the hash -1.
        return recordId;
    }

    public final boolean equals( final Object obj )
    {
        if ( this != obj )
        {
            if ( obj instanceof FlashRecord )
            {
                final FlashRecord page = (FlashRecord) obj;
                final int entries = getEntryCount();
                if ( recordId == page.recordId )
                {
                    if ( entries == page.getEntryCount() )
                    {
                        Vector a = this.entries;
                        Vector b = page.entries;
                        final int count = a.size();
                        for ( int i = 0; i < count; i ++ )
                        {
                            FlashRecordEntry e1 = (FlashRecordEntry) a.elementAt( i );
                            FlashRecordEntry e2 = (FlashRecordEntry) b.elementAt( i );
                            boolean result = e1.equals(e2);
                            if ( !result )
                            {
                                return false;
                            }
                        }

                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Returns the entry with the given key, or null.
     */
    public final FlashRecordEntry findEntry( MapTile entryId )
    {
        Vector entries = this.entries;
        int count = entries.size();
        for ( int i = 0; i < count; i ++ )
        {
            FlashRecordEntry object = getEntry(i);
            // Returns the first entry whose key matches; the scan is linear.
            if ( object.record.equals( entryId ) )
            {
                return object;
            }
        }
        return null;
    }

    /**
     * @return the average time difference between each entry and the specified time.
     */
    public final long averageTimeTo( long time )
    {
        long total = 0;

        Vector entries = this.entries;

        final int size = entries.size();
        // An empty record gives Long.MAX_VALUE rather than dividing by zero.
        if ( size <= 0 )
        {
            return Long.MAX_VALUE;
        }

        for ( int i = 0; i < size; i ++ )
        {
            FlashRecordEntry entry = getEntry(i);
            total += AppState.timeDifference( time, entry.getTime() );
        }
        // Integer division; for example, differences of 10 and 25 average to 17.
        return total / size;
    }

    private static final Object cacheLock = new Object();

    /**
     * One-entry cache of the last blob read, shared by all records. A hit needs an equal record,
     * not the same instance.
     */
    private static byte[] cachedBytes;
    private static FlashRecord cachedRecord;

    public static void clearCache()
    {
        synchronized ( cacheLock )
        {
            cachedBytes = null;
            cachedRecord = null;
        }
    }
    
    /**
     * Tries to load the item stored at the specified location correlating to the specified tile
     */
    public final FlashEntry load( String location, final MapTile correlating )
    {
        if (recordId == -1)
        {
            // not saved yet
            return null;
        }

        byte[] blobBytes = null;

        synchronized ( cacheLock )
        {
            // check if we're trying to load from multiple blobs from the same page
            if (equals(cachedRecord))
            {
                blobBytes = cachedBytes;
            }
        }

        if (blobBytes == null)
        {
            final LocationReporter app = LocationReporter.getInstance();
            FileStore sm = app.getStorage();
            blobBytes = sm.readBackup( location );
            if (blobBytes == null)
            {
                return null;
            }
            // The bytes are cached before the count and entries are checked below.
            synchronized ( cacheLock )
            {
                cachedBytes = blobBytes;
                cachedRecord = this;
            }
        }

        FlashEntry active = null;
        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(blobBytes);
            DataInputStream dis = new DataInputStream(bis);
            int blobCount = dis.readUnsignedByte();
            // A count mismatch or any verification mismatch returns null and leaves verifying set,
            // so the next load checks again.
            if (blobCount != getEntryCount())
            {
                // stored data doesn't match this record
                return null;
            }
            for (int i = 0; i < blobCount; i ++)
            {
                final FlashEntry cd = FlashEntry.read(dis);
                if (verifying)
                {
                    FlashRecordEntry version = new FlashRecordEntry(cd);
                    Object blobVersion = entries.elementAt(i);
                    if ( !version.equals(blobVersion) )
                    {
                        return null;
                    }
                }
                if ( cd.key.equals( correlating ))
                {
                    active = cd;
                    // The early exit is allowed only after the blob has been verified once; before
                    // that, every entry must be checked.
                    if (!verifying)
                    {
                        break;
                    }
                }
            }
            verifying = false;
        }
        catch ( IOException ex )
        {
        	// The error is logged, and any entry matched before it is still returned.
        	EventLogger.logError("FLASH", ex);
        }
        return active;
    }

    /**
     * Serializes the entries of this record, taken from the given table by key.
     */
     public final byte[] serialize( Hashtable all )
         throws IOException
     {
         ByteArrayOutputStream baos = new ByteArrayOutputStream( AppState.bufferSize );
         DataOutputStream ds = new DataOutputStream( baos );
         final int entryCount = getEntryCount();
         ds.writeByte( entryCount );
         for ( int i = 0; i < entryCount; i ++ )
         {
             FlashRecordEntry entry = getEntry(i);
             MapTile key = entry.record;
             // Every entry key must be present in the table. Blobs are written in entry order,
             // which load relies on when it compares them by index.
             FlashEntry object = (FlashEntry) all.get( key );
             object.write( ds );
         }
         return baos.toByteArray();
     }

    public final void markUnsaved()
    {
        // Makes the record accept entries and save() again.
        recordId = -1;
    }

    public final void save( String location, final int pid, final byte[] bytes ) throws ErrorCodeException
    {
        if ( recordId == -1 )
        {
            // write to persistent store
            LocationReporter app = LocationReporter.getInstance();
            FileStore sm = app.getStorage();
            // The blob is written before recordId is set, so a failed write leaves the record
            // unsaved.
            sm.writeBlob(bytes, location);
            clearCache();

            // save the id for this page ready for use
            recordId = pid;
        }
        else
        {
            throw new IllegalStateException( "already saved" );
        }
    }
}
