package unnamed;

///
/// PointerEvent
/// 
/// A PointerEvent holds a kind, a state, the pointer position, a timestamp and a point
///
public final class PointerEvent {
    //
    // Properties
    //
    
    public final long timestamp; // timestamp for this state
    public final Point point; // point for this state
    public final int x; // pointer x for this state
    public final int y; // pointer y for this state
    
    // State and kind
    private final int state;
    private final int kind;
    
    //
    // Methods
    //
    
    /**
     * Get whether this state is empty
     * @return true, if the kind is 0, false, otherwise
     */
    public final boolean isEmptyKind() {
        // This is the same test as isUnsetKind and isKindNone; all three mean kind 0.
        return isKindNone();
    }
    
    /**
     * Get whether this state type is unset
     * @return true, if the kind is 0, false otherwise.
     */
    public final boolean isUnsetKind() {
        return isKindNone();
    }
    
    /**
     * Get whether this state is of single kind
     * @return true, if the kind is 1, false otherwise
     */
    public final boolean isSingle() {
        return isKindSingle();
    }

    /**
     * @return whether this state is active
     */
    public final boolean isActiveState() {
        return isActive();
    }

    /**
     * Get the string representation of this PointerEvent
     * @return the default string representation
     */
    public final String toString() {
        // No fields appear in the text, so two states print differently only by identity.
        return super.toString();
    }

    /**
     * Determine whether this state is closed
     * @return true, if the state is 6, false otherwise
     */
    public final boolean isClosed() {
        // Only state 6 counts as closed; finished (3) and failed (5) do not.
        switch(state) {
            case 6:
                return true;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Determine whether this state is active
     * @return true, if the state is 1 or 2, false otherwise
     */
    public final boolean isActive() {
        // State 2 is both active and started, while state 1 is active but not started.
        switch(state) {
            case 1:
            case 2:
                return true;
            default:
                break;
        }
        return false;
    }
    
    /**
     * @return true, if the kind is 2, false otherwise
     */
    public final boolean isKindPair() {
        return 2 == kind;
    }
    
    /**
     * @return true, if the kind is 1, false otherwise
     */
    public final boolean isKindSingle() {
        return 1 == kind;
    }
    
    /**
     * @return true, if the kind is 0, false otherwise
     */
    public final boolean isKindNone() {
        return kind == 0;
    }
    
    /**
     * @return true, if the kind is 4, false otherwise
     */
    public final boolean isKindQuad() {
        return 4 == kind;
    }
    
    /**
     * @return true, if the state is 4, false otherwise
     */
    public final boolean isPaused() {
        return 4 == state;
    }
    
    /**
     * @return true, if the state is 2, false otherwise
     */
    public final boolean isStarted() {
        return 2 == state;
    }
    
    /**
     * @return true, if the state is 5, false otherwise
     */
    public final boolean isFailed() {
        return 5 == state;
    }
    
    /**
     * @return true, if the state is 3, false otherwise
     */
    public final boolean isFinished() {
        return 3 == state;
    }
    
    //
    // Constructors
    //
    
    /**
     * Constructor
     * @param newKind the kind
     * @param newState the state
     * @param newX the pointer x
     * @param newY the pointer y
     * @param newTimestamp a timestamp
     * @param newPoint the point
     */
    public PointerEvent(int newKind, int newState, int newX,
                      int newY, long newTimestamp,
                      Point newPoint) {
        // Codes are stored unchecked, so an unknown kind or state makes every predicate false. All
        // fields are final, so a state never changes after construction.
        kind = newKind;
        state = newState;
        x = newX;
        y = newY;
        timestamp = newTimestamp;
        point = newPoint;
    }
}
