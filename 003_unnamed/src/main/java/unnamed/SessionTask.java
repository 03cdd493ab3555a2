/*
 * Acts as a stored request of kind 43: writeTo sends an empty message with a length prefix,
 * readFrom keeps the parsed reply, and run copies the reporter's location, accuracy and the
 * current time into the listener.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class SessionTask
	implements Scalable, Storable, Runnable
{
	private LocationReporter reporter;
	private Listener listener;
	public ProtoMessage message;
	
    public boolean isEnabled()
    {
        return true;
	}

	public SessionTask( Listener listener, LocationReporter reporter )
	{
		this.listener = listener;
		this.reporter = reporter;
	}

	public final boolean isEnabled3()
	{
		return true;
	}

	public int getKind()
	{
		return 43;
	}

	public final int getPriority(ZoomLevel param)
	{
		return 2;
	}

	public boolean isVisible()
	{
		return false;
	}

	public boolean isActive()
	{
		return false;
	}

	public Coordinate getLink()
	{
		return null;
	}

	public final boolean isRemovable()
	{	    
		return true;
	}

	public int getMaxLevel()
	{
		return 0;
	}

	public int getMinLevel()
	{
		return 0;
	}

	public boolean readFrom(DataInput input)
	{
	    message = Place.readNode(MessageDescriptors.DESCRIPTOR_1136, input);
	    return true;
	}

	public void writeTo(DataOutput output)
		throws IOException
	{
		ProtoMessage message = new ProtoMessage( MessageDescriptors.DESCRIPTOR_1180 );
		output.writeInt( message.getSerializedSize() );
		// Needs output to also be an OutputStream, such as a DataOutputStream, or the cast throws
		// ClassCastException.
		message.writeTo( (OutputStream) output );
	}

	public void run()
	{
		// Needs the listener and reporter from the two-argument constructor; the other
		// constructors leave them null.
		Listener.setLocation(listener, reporter.getLocation());
		Listener.setAccuracy(listener, reporter.getAccuracy());
		Listener.setTime(listener, System.currentTimeMillis());
		if ( !LocationHistoryPanel.getSettings( Listener.getPanel(listener) ).isAlwaysShare() )
		{
			listener.notifyListeners();
		}
	}

	public SessionTask(boolean flag)
	{
	}

	public SessionTask()
	{
	}
}
