/*
 * Serves several unrelated roles, each constructor setting up just the collaborator its role
 * needs. As a ServerRequest it sends an empty record and reads back a setting. read stores that
 * setting, then run applies it, either through the canvas's runLater or directly when there is no
 * canvas. It also passes a provider going out of service to its GpsLocator, forwards geocoded
 * routes to a GeocodeTask, and sends commands that have a matching spec to an ActionHandler. Only
 * the fields of the constructor used are set, so each role works only on an instance built for it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class LocationTracker implements ServerRequest, Runnable, CommandListener, LocationListener {
    private ViewListener router;
    private ActionHandler navigator;
    private MenuCanvas context;
    private GpsLocator host;
    private DataRecord route;
    /**
     * Set only by the router constructor; when it is false, the request reports itself as not
     * ready to send.
     */
    private boolean active;
    private GeocodeTask sink;

    public boolean isReady() {
        return this.active;
    }

    public int getOrder() {
        return 0x34;
    }

    /** The sharing-setting fetch (type 52) asks with an empty record. */
    public void write(java.io.DataOutput out) throws java.io.IOException {
        byte[] bytes = new DataRecord(null).toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * With status 0 (field 1), the setting the server holds (3, its 1) is applied on the UI
     * thread, see run; otherwise nothing is.
     */
    public void read(java.io.DataInput in) throws java.io.IOException {
        DataRecord reply = Checker.readBag(null, in);
        // A non-zero or missing status (the default is -1) leaves route null, and run then does
        // nothing.
        DataRecord state = reply.getIntOrDefault(1, -1) == 0 ? reply.getRecord(3) : null;
        this.route = (state == null) ? null : state.getRecord(1);
        if (this.context != null) {
            // runLater moves the router calls onto the canvas's thread; without a canvas, run is
            // called on the reading thread.
            this.context.runLater(this);
        } else {
            run();
        }
    }

    public LocationTracker(ViewListener router, MenuCanvas resources, boolean firstBoot) {
        this.router = router;
        this.context = resources;
        this.active = firstBoot;
    }

    public LocationTracker(GpsLocator host, TreeNode prefs) {
        // The prefs node is not kept.
        this(host);
    }

    private LocationTracker(GpsLocator host) {
        this.host = host;
    }

    public LocationTracker(ActionHandler navigator) {
        this.navigator = navigator;
    }

    public LocationTracker(GeocodeTask target) {
        this.sink = target;
    }

    public void forwardEvent(Checker route) {
        GeocodeTask sink = this.sink;
        // The checker is turned into a full waypoint before it is handed to the sink.
        GeocodeTask.deliverRoute(sink, Waypoint.fromReaderFull(route));
    }

    public void run() {
        // A null route or a missing field gives -1, which matches no case.
        switch (Address.getInt(this.route, 1, -1)) {
            case 0: {
                this.router.onVisibilityChanged(false);
                return;
            }
            case 2: {
                this.router.onEnabledChanged(false);
                return;
            }
            case 1: {
                this.router.onResult(null, null, false);
                return;
            }
        }
    }

    public void providerStateChanged(LocationProvider provider, int newState) {
        // In JSR-179, state 3 is LocationProvider.OUT_OF_SERVICE; the other states are ignored.
        if (newState == 3) {
            GpsLocator.fallBack(this.host);
        }
    }

    public void locationUpdated(LocationProvider provider, Location location) {
    }

    public final void commandAction(Command cmd, Displayable d) {
        // Commands with no spec are dropped; for the rest, the looked-up spec and the screen are
        // passed on.
        if (MenuCanvas.findSpec(cmd) != null) {
            this.navigator.handleAction(MenuCanvas.findSpec(cmd), d);
        }
    }
}
