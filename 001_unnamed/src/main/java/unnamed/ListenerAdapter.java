/*
 * Adapter whose constructors each fill only the fields one role needs. As a command listener it
 * forwards commands to the callback, and as a location listener it deactivates the provider
 * handler. As a persistable it reads an update reply, and as a runnable it acts on the location
 * service. On a tag-0 reply, readFrom calls start, which queues a new adapter on the canvas
 * holding a nested message. Its run then picks the action from field 1 of that message.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class ListenerAdapter implements CommandListener, Persistable,
		Runnable, LocationListener {

	private GameCanvas canvas;
	private WireMessage message;
	private LocationService locationService;
	private Callback callback;
	private boolean enabled;
	private SearchPage searchPage;
	private LocationProviderHandler providerHandler;

	public int getTypeCode() {
		return 52;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isCached() {
		return false;
	}

	public boolean isVisible() {
		return false;
	}
	
	/**
	 * The node argument is not used.
	 */
	public ListenerAdapter(LocationProviderHandler providerHandler, MenuNode node) {
		this(providerHandler);
	}
	
	public static void start(WireMessage message, GameCanvas canvas,
			LocationService locationService) {
		// Field 1 of the message nested at field 3 becomes the instruction that run reads later.
		canvas
				.runLater(new ListenerAdapter(message
						.getMessage(3).getMessage(1), locationService));
	}
	
	public void locationUpdated(LocationProvider provider, Location location) {
	}

	public void writeTo(DataOutput out) {
	}
	
	public void handleUpdate(Place place) {
		SearchPage.applyInput(this.searchPage, Waypoint.fromPlaceDetails(place));
	}
	
	private ListenerAdapter(LocationProviderHandler handler) {
		this.providerHandler = handler;
	}
	
	public ListenerAdapter(Callback callback) {
		this.callback = callback;
	}
	
	public ListenerAdapter(SearchPage searchPage) {
		this.searchPage = searchPage;
	}
	
	public ListenerAdapter(LocationService locationService, GameCanvas canvas, boolean enabled) {
		this.locationService = locationService;
		this.canvas = canvas;
		this.enabled = enabled;
	}
	
	public ListenerAdapter(WireMessage message, LocationService locationService) {
		this.message = message;
		this.locationService = locationService;
	}
	
	public void providerStateChanged(LocationProvider provider, int state) {
		// Only OUT_OF_SERVICE deactivates the handler; other provider states are ignored.
		if (state == javax.microedition.location.LocationProvider.OUT_OF_SERVICE)
			LocationProviderHandler.deactivate(this.providerHandler);
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		// Commands for which GameCanvas has no spec are ignored.
		if (GameCanvas.getCommandSpec(command) != null)
			this.callback.onAction(GameCanvas.getCommandSpec(command), displayable);
	}


	public boolean readFrom(DataInput in) throws IOException {
		WireMessage message1 = Place.readMessage(Protocol.updateReadDescriptor,
				in);
		// -1 stands for a missing field, so a reply without field 1 takes the default branch.
		int primaryTag = Place.getIntOrDefault(message1, 1, -1);
		WireMessage message2 = message1.getMessage(2);
		int statusCode = Place.getIntOrDefault(message2, 1, -1);
		switch (primaryTag) {
		case 0:
			ListenerAdapter.start(message1, this.canvas, this.locationService);
			return true;
		default:
			// Any tag other than 0 hands AuthState the status from field 1 of the message at field
			// 2. readFrom returns true on both paths.
			AuthState.handleAuthResult(statusCode, this.canvas);
			return true;
		}
	}

	public void run() {
		// Example: 0 disables the service, 1 requests a location with no callbacks, and 2
		// deactivates it. Any other value, including a missing field (-1), does nothing.
		switch (Place.getIntOrDefault(this.message, 1, -1)) {
		case 0:
			this.locationService.setEnabled(false);
			return;
		case 1:
			this.locationService.requestLocation(null, null, false);
			break;
		case 2:
			this.locationService.setActive(false);
			return;
		default:
			break;
		}
	}

    /**
     * These Persistable queries map onto the type code, visibility and caching flags. This adapter
     * is never exclusive or persistent.
     */
    public int getTypeId() {
        return getTypeCode();
    }

    public boolean isExclusive() {
        return isVisible();
    }

    public boolean isPersistent() {
        return isCached();
    }
}
