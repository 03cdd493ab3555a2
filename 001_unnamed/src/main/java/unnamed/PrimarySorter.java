package unnamed;

/**
 * Friend-list order by name: entries compare by their places' sort keys.
 */
public final class PrimarySorter extends SocialManager {

  public PrimarySorter(String name, ChatListPanel panel) {
    super(name, panel);
  }

  public int comparePlayers(PlayerSession a, PlayerSession b) {
    return a.place.getDisplayTitle().compareTo(b.place.getDisplayTitle());
  }
}
