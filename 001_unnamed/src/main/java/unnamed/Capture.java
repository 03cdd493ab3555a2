package unnamed;

/**
 * Job run on the canvas queue when the server accepted a friend-list update (request type 54):
 * it shows the confirmation in the status line of the list it came from.
 */
public final class Capture implements Runnable {

    private final SocialManager manager;

    public Capture(SocialManager manager) {
        this.manager = manager;
    }

    public void run() {
        SocialManager.getListener(manager).showError();
    }
}
