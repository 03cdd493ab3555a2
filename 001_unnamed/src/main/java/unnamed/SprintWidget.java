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
     * Points the carrier location API at the server named by the app properties
     * SprintLocationServer and SprintLocationPort, then runs the JSR-179 request of the parent.
     */
    public final void doRequest()
    {
        LocationReporter app = LocationReporter.getInstance();
        String server = app.getAppProperty("SprintLocationServer");
        String port = app.getAppProperty("SprintLocationPort");
        if (server != null && port != null)
        {
            com.sprintpcs.util.Location carrier = new com.sprintpcs.util.Location();
            carrier.setServerIPAddress(server);
            carrier.setServerIPPort(port);
            ready = true;
        }
        super.doRequest();
    }

    private boolean ready;
}
