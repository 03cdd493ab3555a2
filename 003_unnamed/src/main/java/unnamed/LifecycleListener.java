/*
 * Callbacks for reset, start, resume, stop and suspend notifications.
 */
package unnamed;

public interface LifecycleListener {
    void onReset();

    void onStart();

    void onResume();

    void onStop();

    void onSuspend();
}
