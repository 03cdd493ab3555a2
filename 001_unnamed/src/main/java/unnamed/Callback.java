package unnamed;

/**
 * Receives the command a user picked (a soft key, a menu item, a text box OK or cancel), with the
 * object it came from.
 */
public interface Callback {

    void onAction(Mode mode, Object source);
}
