/*
 * Acts in one of several roles picked by its constructor: a traffic request whose kind is its
 * version, a single-tile request, a captcha fetch that hands the fetched bytes to waiting screens,
 * or a font factory wrapping another factory's fonts. As a request, writeRequests sends tiles and
 * records the send delay in state, then readFrom parses the reply block by block and logs and
 * reports the outcome. readCached instead restores categories from a stored copy.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class TrafficSession
	implements Storable, ResponseHandler, FontFactory, Runnable
{
	/**
	 * Every cached copy must start with these bytes or readCached throws.
	 */
	public static final byte[] header = { 'T', 'R', 'A', 'F' };
	private int version;
	private FontFactory fontFactory;
	private static String prefix = "";
	private String token;
	private Hashtable cache;

	// data for owner
	private byte[] data;
	private Vector callbacks;
	/**
	 * In the captcha role 0 means waiting and 1 means callbacks have fired; in the request role
	 * writeRequests stores the milliseconds from startTime to sending.
	 */
	private int state;
	private long readyTime;
	public long startTime;
	public SpeedAzimuth[][] categories;
	public boolean authorized;

	public TrafficSession( int trafficVersion )
	{
		startTime = System.currentTimeMillis();
		version = trafficVersion;
	}

	public void run() {}

	public void onStatus( int status ) {}
	public void onFinish( int total ) {}


	public void readCached(DataInput input)
		throws IOException
	{
		int i = 0;
		final byte[] bytes = new byte[header.length];
		input.readFully(bytes);
		while (i < bytes.length)
		{
			if (bytes[i] != header[i])
				throw new IOException((new StringBuffer()).append("Bad traffic header @ ").append(i).append(" = ").append(bytes[i]).toString());
			i++;
		}

		int j = input.readUnsignedShort();
		final SpeedAzimuth[][] acc = new SpeedAzimuth[j][];
		for (int k = 0; k < j; k++)
		{
			// Both strings are read only to advance the stream; authorized keeps the value of the
			// last category read.
			input.readUTF();
			input.readUTF();
			authorized = input.readBoolean();
			acc[k] = SpeedAzimuth.readAll(mapTile, input);
		}
		setCategories(System.currentTimeMillis(), acc);
	}

	public boolean readFrom(DataInput input) throws IOException
	{
		int blockCount = 0;

		try
		{
			int stateTime = (int) (System.currentTimeMillis() - startTime);
			onStatus( input.readUnsignedShort() );
			int status = 0;
			int blockId = 0;
			int readTime = 0;

			// Only version 26 replies carry a status byte and a block count; for any other version
			// blockId stays 0 and no blocks are read.
			if ( version == 26 )
			{
				int saveStatus = input.readUnsignedByte();
				if ( saveStatus != 0 )
				{
					throw new IOException( "Server returned: " + saveStatus );
				}
				blockId = input.readUnsignedShort();
			}
			while ( blockCount < blockId )
			{
				MapTile mapTile = MapTile.read( input );
				byte[] blockData = new byte[input.readUnsignedShort()];
				input.readFully( blockData );
				// A true result stops reading before this block is counted, so its bytes and plane
				// are left out.
				if ( handleBlock( blockCount, mapTile, blockData ))
				{
					break;
				}
				readTime += blockData.length;
				// One bit per plane seen: blocks on planes 2 and 3 give status 4 | 8 = 12.
				status |= (1 << mapTile.plane);
				blockCount++;
			}

			String saveState = null;
			String saveStatus = null;
			int totalTime = (int) (System.currentTimeMillis() - startTime);

			{
				if ( !MenuPanel.isRunning() )
				{
					if ( !isVisible() )
					{
						saveState = "t-pc";
						saveStatus = "pc";
					}
					else
					{
						saveState = "t";
					}
				}
				else
				{
					saveState = "t-sv";
					saveStatus = "sv";
				}
				
				EventLogger.appendEvent( (short) 22, saveState, totalTime + "" );
			}
			
			{
				// save up to four different categories
				Vector list = new Vector();
				if ( (status & 4) != 0 )
				{
					list.addElement( "m" );
				}
				if ( (status & 8) != 0 )
				{
					list.addElement( "s" );
				}
				if ( (status & 0x40) != 0 )
				{
					list.addElement( "h" );
				}
				if ( (status & 0x10) != 0
					|| (status & 0x80) != 0 )
				{
					list.addElement( "t" );
				}
				// With status 12 the list holds m and s, joined as m,s.
				String categoryStr = StringUtil.join( list, "," );

				FixedVector.reportTraffic( categoryStr, this.state, stateTime, totalTime, blockId, readTime, saveStatus );
			}
			return true;
		}
		finally
		{
			// Runs even when parsing throws, with the count of blocks accepted so far.
			onFinish( blockCount );
		}
	}

	public boolean handleBlock(int index, final MapTile supported, byte[] bytes)
		throws IOException
	{
		return false;
	}

	public void setCategories(long readyTime, SpeedAzimuth[][] categories)
	{
		this.readyTime = readyTime;
		this.categories = categories;
	}

	public CanvasFont createFont(final int size, final boolean cleared, final boolean bold, final int fontSize, final boolean shadowed)
	{
		// Id is 3 or 2 for those sizes and 1 for any other size.
		final int id;
		if ( size == 3 )
		{
            id = 3;
        }
        else if ( size == 2 )
        {
        	id = 2;
        }
        else
        {
        	id = 1;
        }
		final CanvasFont defaultFont = fontFactory.createFont( size, cleared, bold, fontSize, shadowed );
		// The key omits fontSize and shadowed: with locale L, size 2, cleared false, bold true and
		// an empty prefix it is L_2_false_true_.
		final String key = (new StringBuffer()).append(LocationReporter.getLocale()).append("_").append(size).append("_").append(cleared).append("_").append(bold).append("_").append(prefix).toString();
		return new FixedVector(defaultFont, key, id, 1, cache, prefix);
	}

	public final void writeRequests(final MapTile[] tiles, DataOutput output)
		throws IOException
	{
		// A session from the MapTile constructor has version 0, so writeTo sends just the tile
		// with no header.
		if ( version == 26 )
		{
			output.writeShort( tiles.length );
			output.writeShort( 1 );
			output.writeShort( 128 );
			output.writeLong( 175 );
		}

		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i].write( output );
		}
		state = (int) (System.currentTimeMillis() - this.startTime);
	}

	private synchronized void notifyCallbacks()
	{
		// Shares the lock with addCallback, so each handler is either queued before this loop or
		// served directly after it.
		for ( int i = 0; i < callbacks.size(); i++ )
		{
			DateInputScreen cb = (DateInputScreen) callbacks.elementAt( i );
			cb.submitBlock( data, token );
		}
		state = 1;
	}
	
	public synchronized void addCallback( DateInputScreen handler )
	{
		if ( state != 1 )
		{
			callbacks.addElement( handler );
		}
		else
		{
			handler.submitBlock( data, token );
		}
	}
	
	public synchronized void onMessage( String caption, SyncRecord msg )
	{
		if ( "MasfAuthCaptcha".equals( caption ))
		{
			if ( msg.hasSource() )
			{
				// Without a source, data stays null and callbacks receive null.
				data = msg.getData();
			}
			notifyCallbacks();
		}
	}

	public synchronized void onError( String caption )
	{
		if ( "MasfAuthCaptcha".equals( caption ) )
		{
			notifyCallbacks();
		}
	}

	public boolean isEmpty()
	{
		// Null categories count as not empty, so getReadyTime returns readyTime, which is 0 until
		// setCategories runs.
		if (this.categories != null)
		{
			return this.categories.length == 0;
		}
		else
		{
			return false;
		}
	}
	public boolean hasData()
	{
		if (this.categories == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public long getReadyTime()
	{
		if ( isEmpty() )
		{
			return System.currentTimeMillis();
		}
		else
		{
			return this.readyTime;
		}
	}

	public TrafficSession( String tok )
	{
		callbacks = new Vector();
		token = tok;
		state = 0;
		String captchaUrl = LocationReporter.getInstance().getAppProperty( "CaptchaURL" );
		// Starts fetching at once from the CaptchaURL property or a built-in address with the
		// token appended; the reply arrives under the caption checked in onMessage and onError.
		HttpRequestTask.startRequest( ( captchaUrl != null ? captchaUrl : "www.google.com/accounts/Captcha?ctoken=" ) + tok, (String[][]) null, null, "MasfAuthCaptcha", this );
	}

	// FACTORY
	public TrafficSession( FontFactory fontFactory )
	{
		cache = new Hashtable();
		this.fontFactory = fontFactory;
	}

	public TrafficSession( MapTile mapTile )
	{
		authorized = true;
		this.mapTile = mapTile;
	}

    public TrafficSession( TextField text1 )
    {
    }

    /** Requests this session's tile. */
    public void writeTo(DataOutput output) throws IOException
    {
        writeRequests(new MapTile[] { mapTile }, output);
    }

    /** A server request: the sessions made with a tile-type kind. */
    public boolean isEnabled()
    {
        return version != 0;
    }

    /** Someone waits on this session (see addCallback). */
    public boolean isVisible()
    {
        // Only the token constructor sets callbacks, so other sessions are never visible.
        return callbacks != null && !callbacks.isEmpty();
    }

    public final int getKind()
    {
        return version;
    }

	public MapTile mapTile;

	public static void setPrefix( String prefix2 )
	{
		prefix = prefix2;
	}

    public static CanvasFont wrap( CanvasFont defaultFont, String key, int id, int tileId )
    {
        return new FixedVector( defaultFont, null, id, tileId, null, key );
    }
	public final boolean isActive()
	{
		return false;
	}
}
