package unnamed;

/**
 * Marks an object with a no-argument update step that callers can run.
 */
public interface Updatable {
        void update();
    }
