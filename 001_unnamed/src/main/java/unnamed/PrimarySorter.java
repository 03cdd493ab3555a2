package unnamed;

public final class PrimarySorter extends SocialManager {

    public PrimarySorter(String s, ChatListPanel chatlistpanel) {
        super(s, chatlistpanel, "ns");
    }

    /**
     * Orders by place name with String.compareTo, which is case-sensitive.
     */
    public final int comparePlayers(PlayerSession playersession,
                                    PlayerSession playersession1) {
        return playersession.place.getDisplayTitle().compareTo(
                playersession1.place.getDisplayTitle());
    }
}
