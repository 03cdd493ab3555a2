package unnamed;

/**
 * Told by NavigationController when the friends / location-sharing service changes state: it
 * starts, stops, is switched on (terms accepted), is suspended (sign-in lost) or resumes.
 */
public interface ScreenListener {

    void startChildren();

    void stopChildren();

    void activate();

    void suspendChildren();

    void resumeChildren();
}
