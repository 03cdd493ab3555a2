package unnamed;

/**
 * Something advanced one step by a timer: a player session ages its traffic icons this way.
 */
public interface Tickable {

    void tick();
}
