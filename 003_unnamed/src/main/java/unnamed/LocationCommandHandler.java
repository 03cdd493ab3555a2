/*
 * Handles several unrelated callbacks for location features, and each constructor fills only the
 * fields its role needs. Command keys go to tagListener, and a provider state of 3 disables
 * gpsTracker. readFrom parses a stored reply: status 0 wraps the reply's nested message in a new
 * handler that canvas runs later, and that handler's run applies a setting to interactable; any
 * other status sends the reply's error code. Calling a method whose field the chosen constructor
 * left null fails.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class LocationCommandHandler
implements CommandListener, Storable, Runnable, LocationListener, ResultCallback {
    private MainCanvas canvas;
    private ProtoMessage message;
    private Interactable interactable;
    private ChoiceScreen choiceScreen;
    private TagListener tagListener;
    private GpsTracker gpsTracker;
    private boolean enabled;


    public int getKind() {
        return 52;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }

    /**
     * The node is not stored, so this acts exactly like the GpsTracker constructor.
     */
    public LocationCommandHandler(GpsTracker gpsTracker, TreeNode node) {
        this(gpsTracker);
    }

    public void locationUpdated(LocationProvider provider, Location location) {
    }

    public static void sendLocationRequest(ProtoMessage reply, MainCanvas canvas, Interactable interactable) {
        // Takes message 1 inside message 3 of the reply; run later reads field 1 of this nested
        // message to pick the setting.
        ProtoMessage subMessage = reply.getMessage(3).getMessage(1);
        canvas.runLater(new LocationCommandHandler(subMessage, interactable));
    }

    public void writeTo(DataOutput out) {
    }

    public void handleDirections(Place place) {
        Waypoint waypoint = Waypoint.fromSearchResult(place);
        ChoiceScreen.applyChoice(choiceScreen, waypoint);
    }

    public LocationCommandHandler(GpsTracker gpsTracker) {
        this.gpsTracker = gpsTracker;
    }

    public LocationCommandHandler(TagListener listener) {
        this.tagListener = listener;
    }

    public LocationCommandHandler(ChoiceScreen choiceScreen) {
        this.choiceScreen = choiceScreen;
    }
    

    /**
     * Only this constructor sets canvas, which both branches of readFrom use.
     */
    public LocationCommandHandler(Interactable interactable, MainCanvas canvas, boolean enabled) {
        this.interactable = interactable;
        this.canvas = canvas;
        this.enabled = enabled;
    }

    public LocationCommandHandler(ProtoMessage message, Interactable interactable) {
        this.message = message;
        this.interactable = interactable;
    }

    public void providerStateChanged(LocationProvider provider, int newState) {
        // Every other state is ignored.
        if (newState == 3) {
            GpsTracker.disable(gpsTracker);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands with no key are ignored. This needs tagListener, which only the TagListener
        // constructor sets.
        if (MainCanvas.keyFor(command) != null) {
            tagListener.onChange(MainCanvas.keyFor(command), displayable);
        }
    }

    /**
     * Returns true on both branches, whether the reply carries success or an error.
     */
    public boolean readFrom(DataInput in) {
        ProtoMessage message = Place.readNode(MessageDescriptors.DESCRIPTOR_1194, in);
        // Missing fields read as -1, so a reply without a status takes the error branch, and one
        // without an error code sends -1.
        int status = Place.getIntOrDefault(message, 1, -1);
        ProtoMessage statusMessage = message.getMessage(2);
        int errorCode = Place.getIntOrDefault(statusMessage, 1, -1);
        switch (status) {
            case 0: {
                sendLocationRequest(message, canvas, this.interactable);
                return true;
            }
        }
        SessionManager.sendStatus(errorCode, this.canvas);
        return true;
    }

    public void run() {
        // Field 1 picks the setting; -1 or any value other than 0, 1 or 2 leaves interactable
        // untouched.
        int type = Place.getIntOrDefault(message, 1, -1);
        switch (type) {
            case 0: {
                interactable.setPrivacyOff(false);
                break;
            }
            case 1: {
                interactable.setManualLocation(null, null, false);
                break;
            }
            case 2: {
                interactable.setPrivacyHidden(false);
                break;
            }
        }
    }


}
