package unnamed;

/**
 * The application host that the controller calls back: exit, platform id, splash progress and
 * launching of outside URLs.
 */
public interface AppHost {

  /** Kills the application at once. */
  void exitApp();

  /** Returns the platform identifier sent to the server. */
  String getPlatformId();

  /** Begins an orderly exit that also drops the saved state. */
  void quitApp();

  /** Advances the splash screen by one startup stage. */
  void updateSplash();

  /** Hands a URL to the platform; fails when the platform cannot open it. */
  void handleUrl(String url) throws java.io.IOException;

  /** Opens a link, possibly after the pending event upload. */
  void openLink(String url);
}
