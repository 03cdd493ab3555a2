/*
 * A CellLocationRequest whose updateState and execute do nothing. It reports a fixed encoding
 * name, and isValid returns its cancelled flag, which starts false.
 */
package unnamed;

public final class HttpTransport extends CellLocationRequest
	implements Runnable {

    private volatile boolean cancelled;
    private final String endpointName;

    public HttpTransport(AppConfig config, boolean flag, String s)
    {
        super(config, flag, true);
    		cancelled = false;
        endpointName = s;
    }

    /**
     * Passes true for flag.
     */
    public HttpTransport(AppConfig config, String s)
    {
        this(config, true, s);
    }

	public final boolean isValid() {
		return cancelled;
	}

	@Override
	public final String getEncoding() {
        return "vodafone_http";
	}

	@Override
	public final void updateState() {
	}

	@Override
	public final void execute() {
	}
}
