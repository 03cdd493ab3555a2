package unnamed;

/**
 * Told when memory runs out (PreferenceStore.onOutOfMemory): drops what it can rebuild later.
 */
public interface InputHandler {

    void clear();
}
