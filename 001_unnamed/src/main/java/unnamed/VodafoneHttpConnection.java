/*
 * LocationRequest subclass that reports a fixed status string; adjustMode and doRequest do
 * nothing, and valid is never set true here, so isValid returns false. The two-argument
 * constructor passes enabler as true.
 */
package unnamed;

public final class VodafoneHttpConnection extends LocationRequest implements Runnable {

    private final String name;

    public VodafoneHttpConnection(LocationReporter reporter, final boolean enabler,
                                  String name) {
        super(reporter, enabler, true);
        this.name = name;
    }

    private volatile boolean valid = false;

    public final boolean isValid() {
        return valid;
    }

    public final void adjustMode() { }

    @Override
    public final String getStatus() {
        return "vodafone_http";
    }

    public final void doRequest() { }

    public VodafoneHttpConnection(LocationReporter reporter,
                                  String name) {
        this(reporter, true, name);
    }
}
