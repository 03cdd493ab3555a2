/*
 * When run, fetches the listener that SocialManager holds for the given manager and calls
 * enqueueSelf on it.
 */
package unnamed;

public final class ReloadTask implements Runnable
{
    private final SocialManager socialManager;
    
    public final void run() {
        SocialManager.getListener(socialManager).enqueueSelf();
    }
    
    public ReloadTask(final SocialManager socialManager) {
        this.socialManager = socialManager;
    }
}
