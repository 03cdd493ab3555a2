package unnamed;

/**
 * Owner of a WakeableThread: called each time the thread's wait runs out or it is woken.
 */
public interface Identifiable {

    /** The thread's wait ended; an owner that wants no more calls stops the thread here. */
    void onWake(WakeableThread thread);
}
