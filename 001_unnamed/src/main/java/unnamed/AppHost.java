package unnamed;

/**
 * What the screens may ask of the running MIDlet: leave, drop the splash step and hand a link
 * to the platform.
 */
public interface AppHost {

    /** Marks the quit as wanted by the user, then ends the MIDlet. */
    void requestQuit();

    /** Ends the MIDlet. */
    void requestExit();

    /** Moves the startup splash on by one step. */
    void dismissSplash();

    /** Opens a tel:, http or mailto: link through the platform. */
    void openExternal(String url);
}
