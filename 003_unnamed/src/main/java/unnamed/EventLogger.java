package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Event log for user interactions for analytics.
 * 
 */
public final class EventLogger
{

	// allocations made at class load whose results are not kept
	static
	{
		System.currentTimeMillis();
		new Vector( 150 );
		new Hashtable();
		new Vector();
		new StringBuffer( 256 );
	}
	
	private static long lastLogTime;

	private static final Object statsLock = new Object();
	
	// errors collected since the last takePendingLog()
	private static String pendingLog = null;
		
	public static String takePendingLog()
	{
		// Reading and clearing happen under one lock, so an error logged at the same moment goes
		// into this batch or the next and is never dropped.
		synchronized ( statsLock )
		{
			String s = pendingLog;
			pendingLog = null;
			return s;
		}
	}

	private static FileStore getStorage()
	{
		LocationReporter app = LocationReporter.getInstance();
		return app.getStorage();
	}


	/**
	 * Returns null when no upload was queued; the log is reset either way.
	 */
	public static LoadTask uploadEvents( boolean force, Object tag )
	{
		long now = System.currentTimeMillis();
		return uploadEventLog( force, tag, now );
	}

	/**
	 * @return true if event was successfully logged
	 */
	public static boolean logEvent( short eventId )
	{
		return EventLogger.appendEvent( eventId, "", "" );
	}

	/**
	 * @return true if event was successfully logged
	 */
	public static boolean logEvent( short eventId, String firstLabel )
	{
		return EventLogger.appendEvent( eventId, firstLabel, "" );
	}

	/**
	 * Log runtime exception/error to the server.
	 * 
	 * @param source where in the source the error happed
	 * @param th exception or error (caught in a try-catch somewhere)
	 */
	public static void logFatal( String source, Throwable th )
	{
		th.printStackTrace();
		// Fatal errors go only to the server report, not into the pending log.
		reportThrowable( source, th, true );
	}

	/**
	 * Collects the error in the pending log and reports it to the server.
	 * 
	 * @param msg where in the source the error happened
	 * @param th exception or error (caught in a try-catch somewhere)
	 */
	public static void logError( String msg, Throwable th )
	{
		th.printStackTrace();
		String name = msg + ": " + th.toString();
		if ( name != null )
		{
			synchronized ( statsLock )
			{
				if ( pendingLog != null )
				{
					pendingLog += "\n" + name;
				}
				else
				{
					pendingLog = name;
				}
				// keep the pending log bounded
				if ( pendingLog.length() > 300 )
				{
					pendingLog = pendingLog.substring( 0, 300 );
				}
			}
		}
		reportThrowable( msg, th, false );
	}

	/**
	 * @return the non-null fields joined by "|", with any "|" removed from the fields
	 */
	public static String joinFields( String[] args )
	{
		if ( args.length == 0 )
		{
			return "";
		}
		StringBuffer s = new StringBuffer();
		s.append( "|" );
		for ( int i = 0; i < args.length; i++ )
		{
			if ( args[i] != null )
			{
				StringBuffer sb = new StringBuffer( args[i] );
				StringUtil.replaceInBuffer( "|", "", sb );
				s.append( sb );
				s.append( "|" );
			}
		}
		return s.toString();
	}

	private static LoadTask uploadEventLog( boolean force, Object tag, long now )
	{
		FileStore storage = getStorage();

		byte[] buf = storage.readFile( "EVENT_LOG" );

		LoadTask task = null;
		// A freshly reset log is 10 bytes (short count plus long start time), so this also holds
		// when the count is zero.
		if ( buf != null && buf.length > 2 )
		{
			task = new LoadTask( 10, buf, force, false, tag );
			AppState.getCurrent().dispatchDataRequest( task );
		}

		// Runs even when nothing was sent, so an upload always starts a new log.
		resetEventLog( now );

		return task;
	}

	private static void resetEventLog( long now )
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream( baos );
		try
		{
			os.writeShort( 0 );
			os.writeLong( now );
			// Delta times in appendEvent are measured from this value.
			lastLogTime = now;
		}
		catch ( IOException e )
		{
			return;
		}
		finally
		{
			// Runs even after an IOException, so the file is rewritten with whatever header bytes
			// were written.
			FileStore storage = getStorage();
			storage.writeFile(  "EVENT_LOG", baos.toByteArray() );
		}
	}

	public static boolean appendEvent( short eventId, String firstLabel, String secondLabel )
	{
		long now = System.currentTimeMillis();
		FileStore storage = getStorage();

    	byte[] buf = storage.readFile( "EVENT_LOG" );

    	// recreate when too large or counter overflow
    	if ( buf == null || buf.length > 600 || now - lastLogTime > (0xffff * 100L) )
		{
    		if ( buf == null )
    		{
    			resetEventLog( now );	
    		}
    		else
    		{
    			uploadEventLog( false, null, now );
    		}
			// Re-read because both paths above replace the stored file with a fresh header.
			buf = storage.readFile( "EVENT_LOG" );
		}

		int eventCount = 0;
		// The count is big-endian, matching writeShort. The 600-byte cap keeps it far below 65535,
		// since each record takes at least 8 bytes.
		if ( buf.length > 2 )
		{
			eventCount = (buf[0] & 0xff) << 8;
			eventCount |= buf[1] & 0xff;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		eventCount ++;
		DataOutputStream os = new DataOutputStream( baos );
		try
		{
			os.writeShort( eventCount );
			os.write( buf, 2, buf.length - 2 );
			os.writeShort( eventId );
			// For example, 2,350 ms since the last event is stored as 23; anything longer is
			// capped at 65535.
			os.writeShort( (int) (Math.min(now - lastLogTime, 0xffff * 100L) / 100L) ); // delta time in tenths of a second
			os.writeUTF( firstLabel );
			os.writeUTF( secondLabel );
		}
		catch( IOException e )
		{
			return false;
		}

    	storage.writeFile(  "EVENT_LOG", baos.toByteArray() );
		// Advanced only after a successful write, so a failed append does not shorten the next
		// delta.
		lastLogTime = now;
		return true;
	}

	/**
	 * Sample log.
	 *
	 * @param tag exception tag
	 * @param th exception e.g. ArrayIndexOutOfBounds
	 * @param isFatal true for an uncaught runtime error and false for all others
	 */
	private static void reportThrowable( String tag, Throwable th, boolean isFatal )
	{
		AppState state = AppState.getCurrent();
		if ( state == null )
		{
			return;
		}
		if ( "REQUEST".equals( tag ) )
		{
			return;
		}
		
		// Counted before the check, so only the first 10 calls per run send anything.
		reportedErrorCount ++;
		if ( reportedErrorCount > 10 )
		{
			// limit the number of reported errors
			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream( );
		DataOutputStream dos = new DataOutputStream( baos );
		try
		{
			// exception tag + build number
			tag += " #" + "3037";

			String flag = "N";
			if ( isFatal )
			{
				flag = "Y";
			}
			tag += " Q=" + flag;

			dos.writeUTF( tag );

			// write class to ease grouping
			Class clazz = th.getClass();

			dos.writeUTF( clazz.toString() );

			// and message
			dos.writeUTF( th.toString() );
		}
		catch ( IOException ex )
		{
			throw new RuntimeException( ex.toString() );
		}

		state.sendEvent( 8, baos.toByteArray(), true, false );
	}

	/** Number of errors reported so far */
	private static int reportedErrorCount;
}
