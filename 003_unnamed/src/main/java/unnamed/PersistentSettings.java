/*
 * A Storable of kind 25 that is never visible, enabled or active. It serializes a Hashtable of
 * string pairs as a count byte followed by key/value UTF strings, and its readFrom consumes
 * nothing. As a Runnable it closes a connection after waiting. Each constructor sets only one
 * field, so writeTo needs the Hashtable form and run needs the connection form.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

final public class PersistentSettings implements Runnable, Storable
{
	private LocationConnection connection ;
	
	private Hashtable settings ;
	
	public int getKind( )
	{
		return ( 25 ) ;
	}

	public boolean isVisible( ) { return ( false ) ; }
	
	public boolean isEnabled( ) { return ( false ) ; }
	
	public boolean isActive( ) { return ( false ) ; }

	public boolean readFrom( final DataInput input )
	{
		return ( true ) ;
	}
	
	public void writeTo( final DataOutput output ) throws IOException
	{
		// Locking the table keeps the written count consistent with the pairs enumerated after it.
		synchronized ( settings )
		{
			// writeByte keeps only the low 8 bits of the size.
			output.writeByte( settings.size( ) ) ;
			Enumeration keys = settings.keys( ) ;
			while ( keys.hasMoreElements( ) )
			{
				final String key = ( String ) keys.nextElement( ) ;
				output.writeUTF( key ) ;
				output.writeUTF( ( String ) settings.get( key ) ) ;
			}
		}
	}

	final public void run( )
	{
		try
		{
			synchronized ( this )
			{
				// Waits up to 30 seconds, or less if notified on this object. An interrupt or a
				// failed close is swallowed.
				wait( 30000 ) ;
				connection.close( ) ;
			}
		}
		catch ( final InterruptedException exception )
		{
		}
		catch ( final IOException exception )
		{
		}
	}

	public PersistentSettings( final LocationConnection connection )
	{
		this.connection = connection ;
	}
	
	public PersistentSettings( final Hashtable locations )
	{
		settings = locations ;
	}
}
