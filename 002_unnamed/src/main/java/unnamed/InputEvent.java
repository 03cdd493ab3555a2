/*
 * Holds one immutable input event: a device type, a state code, a position, a timestamp and a
 * payload. Type codes checked are 0 none, 1 navigation, 2 mouse and 4 touch; state codes are 1 and
 * 2 pressed, 2 up, 3 hover, 4 move, 5 scroll and 6 cancel. Some getters simply forward to others.
 */
package unnamed;

public final class InputEvent {
    private final int type;
    private final int state;
    public final int xPos;
    public final int yPos;
    public final long timestamp;
    public final Offset payload;

    public final boolean isNoType() {
        return this.isTypeNone();
    }

    public final boolean isZeroType() {
        return this.isTypeNone();
    }

    public final boolean isTypeKey() {
        return this.isTypeNav();
    }

    public final boolean isPointerDown() {
        return this.isPressed();
    }

    public final String toString() {
        return super.toString();
    }

    public final boolean isActionCancel() {
        return 6 == this.state;
    }

    public final boolean isPressed() {
        // State 2 counts as pressed as well as up, so an up event also passes isPointerDown.
        return 1 == this.state || 2 == this.state;
    }

    public final boolean isTypeMouse() {
        return 2 == this.type;
    }

    public final boolean isTypeNav() {
        return 1 == this.type;
    }

    public final boolean isTypeNone() {
        return this.type == 0;
    }

    public final boolean isTypeTouch() {
        return 4 == this.type;
    }

    public final boolean isActionMove() {
        return 4 == this.state;
    }

    public final boolean isActionUp() {
        return 2 == this.state;
    }

    public final boolean isActionScroll() {
        return 5 == this.state;
    }

    public final boolean isActionHover() {
        return 3 == this.state;
    }

    public InputEvent(int type, int state, int xPos, int yPos, long timestamp, Offset payload) {
        this.type = type;
        this.state = state;
        this.xPos = xPos;
        this.yPos = yPos;
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
