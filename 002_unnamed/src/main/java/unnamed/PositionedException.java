/*
 * An exception whose message carries the listener's position and its cause; its trace prints that
 * cause.
 */
package unnamed;

public final class PositionedException extends Exception
{
    public PositionedException(String message, LayoutListener listener, Throwable cause)
    {
        // Example: "bad" gives "bad (position:P) caused by: ..."; listener must not be null.
        super(((message != null ? message + " " : "") + "(position:" + listener.getPosition() + ") " + (cause != null ? "caused by: " + cause : "")));
        this.cause = cause;
    }
    
    public final void printStackTrace()
    {
        if(cause == null)
            super.printStackTrace();
        else
            synchronized(System.err)
            {
                // Locking System.err keeps the two parts together against other writers that lock
                // it too.
                System.err.println(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
    }


	public Throwable cause;
}
