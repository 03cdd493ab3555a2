package unnamed;

/**
 * Friend-list order by last update: the most recently updated entry first, ties by sort key.
 */
public final class AlternateSorter extends SocialManager {

  public AlternateSorter(String name, ChatListPanel panel) {
    super(name, panel);
  }

  public int comparePlayers(PlayerSession a, PlayerSession b) {
    int order = SocialManager.compareLong(a.getAgeMillis(), b.getAgeMillis());
    return order != 0 ? order : a.place.getDisplayTitle().compareTo(b.place.getDisplayTitle());
  }
}
