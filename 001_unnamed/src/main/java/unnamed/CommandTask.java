/*
 * Handles a response of type 58. readResponse parses the reply with the command read format. When
 * the status is 0 it schedules a second CommandTask on the canvas, and that task hands the parsed
 * message to the item list screen; any other status goes to AuthState with the nested detail code.
 * The canvas/screen constructor builds the reading role, and the parent/message constructor builds
 * the running role, which reaches the screen through its parent.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class CommandTask implements Runnable, Persistable {

    private CommandTask parent;
    private WireMessage message;
    private ItemListScreen screen;
    private GameCanvas canvas;

    public int getOpcode() {
        return 58;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isHidden() {
        return true;
    }

    public void writeTo(DataOutput dataOutput) {
    }

    /**
     * Field 1 of the reply is the status and field 1 of nested message 2 is the detail code, each
     * -1 when absent; both branches report the response as consumed.
     */
    public boolean readResponse(DataInput dataInput) throws IOException {
        final WireMessage wire = Place.readMessage(Protocol.COMMAND_READ_FORMAT, dataInput);
        final int intField = Place.getIntOrDefault(wire, 1, -1);
        final int intField2 = Place.getIntOrDefault(wire.getMessage(2), 1, -1);
        switch (intField) {
            case 0: {
                // The screen is not updated here but later, through the canvas's runLater.
                this.canvas.runLater(new CommandTask(this, wire));
                return true;
            }
            default: {
                AuthState.handleAuthResult(intField2, this.canvas);
                return true;
            }
        }
    }

    public CommandTask(CommandTask parent, WireMessage message) {
        this.parent = parent;
        this.message = message;
    }

    public CommandTask(GameCanvas canvas, ItemListScreen screen) {
        this.canvas = canvas;
        this.screen = screen;
    }

    /**
     * Valid only on a task built with the parent/message constructor; the other constructor leaves
     * parent null.
     */
    public final void run() {
        this.parent.screen.setData(this.message);
    }

    public int getTypeId() {
        return getOpcode();
    }

    public boolean isExclusive() {
        return isHidden();
    }

    public boolean isPersistent() {
        return isLocked();
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readResponse(in);
    }
}
