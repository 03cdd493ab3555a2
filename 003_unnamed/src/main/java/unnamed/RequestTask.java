/*
 * Handles a reply by parsing a protocol message: when its field 1 is 0 it passes a second
 * RequestTask to link.runLater, whose run hands the message to the form screen of the task that
 * parsed it; any other value sends a status code instead.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;

public final class RequestTask
	implements Runnable, Storable
{
	private RequestTask parent;
    private MainCanvas link;
	private FormScreen formScreen;
    private ProtoMessage message;

    public int getKind()
    {
        return 58;
    }

    public boolean isActive()
    {
        return false;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public boolean isVisible()
    {
        return true;
    }

    public void writeTo(DataOutput dataoutput)
    {
    }

    public boolean readFrom(DataInput datainput)
    {
        ProtoMessage message = Place.readNode(MessageDescriptors.DESCRIPTOR_1138, datainput);
        // Missing fields default to -1, so a reply without field 1 takes the status branch.
        int field = Place.getIntOrDefault(message, 1, -1);
        int number = Place.getIntOrDefault(message.getMessage(2), 1, -1);
        switch ( field )
        {
            case 0:
                link.runLater( new RequestTask( this, message ) );
                return true;
            default:
                SessionManager.sendStatus( number, link );
                return true;
        }
    }

    public final void run()
    {
        parent.formScreen.updateTree(message);
    }

    public RequestTask(RequestTask response, ProtoMessage message)
    {
        parent = response;
        this.message = message;
    }

    public RequestTask( MainCanvas task, FormScreen screen )
	{
		link = task;
		formScreen = screen;
	}

}
