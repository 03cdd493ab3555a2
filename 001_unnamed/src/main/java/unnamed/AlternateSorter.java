package unnamed;

public final class AlternateSorter extends SocialManager {
  public AlternateSorter(String name, ChatListPanel panel) {
    super(name, panel, "ts");
  }

  /**
   * Orders players by base time; "ts" is the key passed to the base class.
   */
  public final int comparePlayers(PlayerSession a, PlayerSession b) {
    return SocialManager.compareLong(a.getBaseTime(), b.getBaseTime());
  }
}
