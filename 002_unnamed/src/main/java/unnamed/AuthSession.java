package unnamed;

import java.util.Vector;

public final class AuthSession {

    /**
     * Every new instance republishes the stored "local" account under "Auth" in the current
     * TileMapController.
     */
    public AuthSession() {
        restoreSession();
    }

    private static boolean logoutPending;
    private static final Object lock = new Object();
    private static Vector listeners = new Vector();
    /**
     * volatile so hasPendingAuth, which reads it outside any lock, sees signIn's write.
     */
    private static volatile boolean loggedIn;

    public static void notifyStart()
    {
        synchronized(listeners)
        {
            for(int i = 0; i < listeners.size(); i++)
                ((NavigationHandler)listeners.elementAt(i)).onStart();
    
        }
    }
    
    public static void notifyStop()
    {
        synchronized(listeners)
        {
            for(int i = 0; i < listeners.size(); i++)
                ((NavigationHandler)listeners.elementAt(i)).onStop();
    
        }
    }
    
    /**
     * True if any listener has an active timer; otherwise the result is the signed-in flag.
     */
    public static boolean hasPendingAuth()
    {
        synchronized(listeners)
        {
            for(int i = 0; i < listeners.size(); i++)
            {
                NavigationHandler lk = (NavigationHandler)listeners.elementAt(i);
                if(lk.isTimerActive())
                    return true;
            }
    
        }
        return loggedIn;
    }
    
    /**
     * While signed in, a resume only sets logoutPending and returns. Otherwise the session is
     * cleared before listeners get onResume.
     */
    public static void notifyResume()
    {
        synchronized(lock)
        {
            if(loggedIn)
            {
                logoutPending = true;
                return;
            }
        }
        
        clearSession();
        synchronized(listeners)
        {
            for(int i = 0; i < listeners.size(); i++)
                ((NavigationHandler)listeners.elementAt(i)).onResume();
    
        }
    }
    
    /**
     * Ends a sign-in. Without a resume meanwhile, a stored local account is republished and the
     * listeners ask for the sharing state (onDestroy); without one they restart (onResume). A
     * resume that arrived meanwhile clears the session and restarts them. Always clears loggedIn.
     */
    public final void onReady()
    {
        synchronized(lock)
        {
            if(!logoutPending)
            {
                synchronized(listeners)
                {
                    boolean signedIn = hasLocalSession();
                    if(signedIn)
                        restoreSession();
                    for(int i = 0; i < listeners.size(); i++)
                    {
                        NavigationHandler l = (NavigationHandler)listeners.elementAt(i);
                        if(signedIn)
                            l.onDestroy();
                        else
                            l.onResume();
                    }
                }
            } else
            {
                logoutPending = false;
                clearSession();
                synchronized(listeners)
                {
                    for(int i = 0; i < listeners.size(); i++)
                        ((NavigationHandler)listeners.elementAt(i)).onResume();
                }
            }
            loggedIn = false;
        }
    }
    
    public static boolean hasLocalSession()
    {
        return EmptyTile.storedToken("local") != null;
    }
    
    /** The app goes to the background: the listeners hear onStop. */
    public static void suspend()
    {
        notifyStop();
    }

    /**
     * The app comes back: the listeners hear onStart. (A text box over the canvas hides and shows
     * it too, so the session is kept; notifyResume clears it when it is no longer valid.)
     */
    public static void resume()
    {
        notifyStart();
    }

    /** The menu navigation hears about sign-in changes. */
    public static void setNavigation(NavigationHandler navigation)
    {
        addListener(navigation);
    }

    public static void addListener(NavigationHandler l)
    {
        // Vector's addElement locks the same monitor the notify loops hold, so an add waits for a
        // running loop.
        listeners.addElement(l);
    }
    
    public final void signIn(String s, String s1, String s4, String s5)
    {
        // Set before the sign-in call, so a resume arriving meanwhile only marks logoutPending.
        loggedIn = true;
        EmptyTile.clientLogin(s, s1, "gmm", "local", this, "HOSTED_OR_GOOGLE", s4, s5);
    }
    
    private static void restoreSession()
    {
        TileMapController.current().putName("Auth", EmptyTile.storedToken("local"));
    }
    
    private static void clearSession()
    {
    		EmptyTile.signOut();
    		TileMapController.current().putName("Auth", null);
    }
    
}
