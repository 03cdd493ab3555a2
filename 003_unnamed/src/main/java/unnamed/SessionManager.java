/*
 * Holds a static list of MapScreen listeners plus busy and restartPending flags that coordinate
 * login with start requests. login sets busy and hands this instance to FixedVector.requestLogin.
 * completeSession ends the busy period and tells listeners to suspend or resume. A notifyStart
 * arriving while busy is deferred by setting restartPending; completeSession then clears the
 * tokens and resumes the listeners instead. The saved "Auth" setting mirrors the local token on
 * construction and on a completed login, and becomes null whenever tokens are cleared.
 */
package unnamed;

import java.util.Vector;

/** Tracks the login state and notifies the registered listeners of changes. */
public final class SessionManager {
    private static Vector listeners;
    /**
     * Set by notifyStart during a login and consumed by completeSession.
     */
    private static boolean restartPending;
    /**
     * Guards busy and restartPending together; completeSession takes it before the listeners lock.
     */
    private static final Object lock;
    /**
     * Volatile because isBusy reads it without taking lock.
     */
    private static volatile boolean busy;

    /**
     * Listeners are cast to MapScreen, so only MapScreen objects may be added.
     */
    public static void notifyReset() {
        synchronized (listeners) {
            int j = listeners.size();
            for (int i = 0; i < j; i++) {
                ((MapScreen) listeners.elementAt(i)).onReset();
            }
        }
    }

    public static void notifyStop() {
        synchronized (listeners) {
            int alreadyFinishing = listeners.size();
            for (int i = 0; i < alreadyFinishing; i++) {
                ((MapScreen) listeners.elementAt(i)).onStop();
            }
        }
    }

    /**
     * True when any listener reports running, or when a login is in progress.
     */
    public static boolean isBusy() {
        synchronized (listeners) {
            int i = listeners.size();
            for (int j = 0; j < i; j++) {
                if (((MapScreen) listeners.elementAt(j)).isRunning()) {
                    return true;
                }
            }
        }
        return busy;
    }

    /**
     * While a login is busy, only records that a restart is wanted; otherwise clears the tokens
     * and starts each listener.
     */
    public static void notifyStart() {
        synchronized (lock) {
            if (busy) {
                restartPending = true;
                return;
            }
        }
        clearAuthToken();
        synchronized (listeners) {
            int j = listeners.size();
            for (int i = 0; i < j; i++) {
                ((MapScreen) listeners.elementAt(i)).onStart();
            }
        }
    }

    /**
     * With no restart pending, listeners are suspended when a local token exists (after saving
     * it), else resumed. With a restart pending, tokens are cleared and listeners resumed. busy is
     * cleared in both paths.
     */
    public final void completeSession() {
        synchronized (lock) {
            if (!restartPending) {
                synchronized (listeners) {
                    if (hasLocalAccount()) {
                        saveAuthToken();
                        int j = listeners.size();
                        for (int i = 0; i < j; i++) {
                            ((MapScreen) listeners.elementAt(i)).onSuspend();
                        }
                    } else {
                        int k = listeners.size();
                        for (int l = 0; l < k; l++) {
                            ((MapScreen) listeners.elementAt(l)).onResume();
                        }
                    }
                }
            } else {
                restartPending = false;
                clearAuthToken();
                synchronized (listeners) {
                    int i1 = listeners.size();
                    for (int j1 = 0; j1 < i1; j1++) {
                        ((MapScreen) listeners.elementAt(j1)).onResume();
                    }
                }
            }
            busy = false;
        }
    }

    /**
     * True exactly when a token exists for "local".
     */
    public static boolean hasLocalAccount() {
        String auth = FixedVector.getAuthToken("local");
        boolean hasAuth = auth != null;
        if (hasAuth || 0 != 0) {
            return true;
        }
        return false;
    }

    /**
     * Code 0 does nothing; any other code schedules a Codec(false) on the canvas.
     */
    public static void sendStatus(int j, MainCanvas mainCanvas) {
        switch (j) {
            case 0:
                break;
            default:
                mainCanvas.runLater(new Codec(false));
                break;
        }
    }

    public static void addListener(MapScreen mapScreen) {
        listeners.addElement(mapScreen);
    }

    public SessionManager() {
        saveAuthToken();
    }

    /** The answer and the token go with the login when the service asked for a captcha. */
    public final void login(String username, String password, String captcha, String captchaToken) {
        // Set before the request so a notifyStart during the login is deferred.
        busy = true;
        FixedVector.requestLogin(username, password, "gmm", "local", this, "HOSTED_OR_GOOGLE", captcha, captchaToken);
    }

    /** The login page that shows a captcha the service asks for. */
    LoginPage loginPage;

    /** The service asks for a captcha: its image is fetched and the login page shows it. */
    public final void requestCaptcha(String captchaToken) {
        // Without a login page no image request is made.
        if (loginPage != null) {
            new TrafficSession(captchaToken).addCallback(new DateInputScreen(loginPage));
        }
    }

    /**
     * Stores the current local token, which may be null, under "Auth".
     */
    private static void saveAuthToken() {
        AppState.getSettings().putString("Auth", FixedVector.getAuthToken("local"));
    }

    private static void clearAuthToken() {
        FixedVector.clearAuthTokens();
        AppState.getSettings().putString("Auth", null);
    }

    static {
        listeners = new Vector();
        restartPending = false;
        lock = new Object();
        busy = false;
    }
}
