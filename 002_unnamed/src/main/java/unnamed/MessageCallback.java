package unnamed;

/**
 * Hears how a message sent from the signed-in user through a friend's session went: the echoed
 * text means it went out (the session shows its status), a name returned is the user's nickname,
 * and a reply makes the session fetch its values again.
 */
public final class MessageCallback implements TextHandler {
    private final SyncSession session;
    private final SyncSession user;

    public MessageCallback(SyncSession session, SyncSession user) {
        this.session = session;
        this.user = user;
    }

    public void onSelect(String text) {
        session.onClose();
    }

    public void onChange(String name) {
        user.setNickname(name);
    }

    public void onClose() {
        session.update();
    }
}
