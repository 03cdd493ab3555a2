package unnamed;

import java.util.Vector;

/**
 * The app's lifecycle told to objects that are made before the screens exist (the refresh
 * session): they register here, and the listener returned by listener() passes each event on
 * to them. The engine adds that listener to its menu navigation like its other listeners.
 */
public final class AppLifecycle implements LifecycleListener {

    private static final Vector listeners = new Vector();
    private static final AppLifecycle instance = new AppLifecycle();

    private AppLifecycle() {
    }

    public static void addListener(LifecycleListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    public static void removeListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.removeElement(listener);
        }
    }

    /** The listener that passes the events on to everyone registered. */
    public static LifecycleListener listener() {
        return instance;
    }

    private static LifecycleListener[] snapshot() {
        synchronized (listeners) {
            LifecycleListener[] copy = new LifecycleListener[listeners.size()];
            listeners.copyInto(copy);
            return copy;
        }
    }

    public void onStart() {
        LifecycleListener[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].onStart();
        }
    }

    public void onResume() {
        LifecycleListener[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].onResume();
        }
    }

    public void onStop() {
        LifecycleListener[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].onStop();
        }
    }

    public void onDestroy() {
        LifecycleListener[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].onDestroy();
        }
    }
}
