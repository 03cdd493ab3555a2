package unnamed;

/**
 * The owner of a street-view entry request (ServerEntry): told when the entry's reply has been
 * read, so it can show or load what the entry describes.
 */
public interface Renderable {

    void onRead(ServerEntry entry);
}
