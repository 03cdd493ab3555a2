package unnamed;

/**
 * A map overlay item that a player session shows along its path (route arrows, friend markers).
 * Callers only pass such items around as a set, so the type carries no members of its own.
 */
public interface PathItem {
}
