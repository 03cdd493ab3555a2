package unnamed;

public final class SprintWidget extends LocationProviderHandler
{

    public final String getStatus()
    {
        return "sprint";
    }

    public SprintWidget(LocationReporter locReporter)
    {
        super(locReporter);
        ready = false;
    }

    /**
     * Requests are not supported here; every call throws IllegalStateException.
     */
    public final void doRequest()
    {
        throw new IllegalStateException("Not implemented");
    }

    private boolean ready;
}
