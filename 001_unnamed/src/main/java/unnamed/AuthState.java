package unnamed;

import java.util.Vector;

public final class AuthState {
   private static final Object lock = new Object();
   private static volatile boolean hostedLoginStarted;
   private static boolean refreshPending;
   private static Vector listeners = new Vector();


   public static void notifyPreLogin() {
      synchronized(listeners) {
         int size = listeners.size();

         for(int i = 0; i < size; ++i) {
            ((NavigationController)listeners.elementAt(i)).stopChildren();
         }

      }
   }

   public static void notifyPostLogin() {
      synchronized(listeners) {
         int size = listeners.size();

         for(int i = 0; i < size; ++i) {
            ((NavigationController)listeners.elementAt(i)).resumeChildren();
         }

      }
   }

   public static boolean hasActiveAuth() {
      synchronized(listeners) {
         int size = listeners.size();

         for(int i = 0; i < size; ++i) {
            if(((NavigationController)listeners.elementAt(i)).isRunning()) {
               return true;
            }
         }

         // True if any listener is running, otherwise whether a hosted login was started.
         return hostedLoginStarted;
      }
   }

   public static void requestAuthRefresh() {
      // While a hosted login is running, the refresh is only recorded as pending. Otherwise the
      // session and the manager's Auth property are cleared before listeners are suspended.
      synchronized(lock) {
         if(hostedLoginStarted) {
            refreshPending = true;
            return;
         }
      }

      clearLocalAuth();
      synchronized(listeners) {
         int size = listeners.size();

         for(int i = 0; i < size; ++i) {
            ((NavigationController)listeners.elementAt(i)).suspendChildren();
         }

      }
   }

   /**
    * Ends a hosted login. Without a refresh requested meanwhile, a local token is registered and
    * the listeners are activated (they ask for the sharing state), otherwise they are restarted.
    * A refresh requested meanwhile clears the tokens and restarts them. Always clears the login.
    */
   public final void completeLogin() {
      synchronized(lock) {
         if(!refreshPending) {
            synchronized(listeners) {
               boolean signedIn = hasLocalAuth();
               if(signedIn) {
                  registerLocalAuth();
               }
               int size = listeners.size();
               for(int i = 0; i < size; ++i) {
                  NavigationController listener = (NavigationController)listeners.elementAt(i);
                  if(signedIn) {
                     listener.activate();
                  } else {
                     listener.startChildren();
                  }
               }
            }
         } else {
            refreshPending = false;
            clearLocalAuth();
            synchronized(listeners) {
               int size = listeners.size();
               for(int i = 0; i < size; ++i) {
                  ((NavigationController)listeners.elementAt(i)).startChildren();
               }
            }
         }
         hostedLoginStarted = false;
      }
   }

   public static boolean hasLocalAuth() {
      return AuthManager.getProperty("local") != null;
   }

   /**
    * Result 0 does nothing. Any other value posts a failed AuthResult to the canvas.
    */
   public static void handleAuthResult(int result, GameCanvas canvas) {
      switch(result) {
      case 0:
         return;
      default:
         canvas.runLater(new AuthResult(false));
      }
   }

   public static void addListener(NavigationController listener) {
      listeners.addElement(listener);
   }

   public AuthState() {
      registerLocalAuth();
   }

   /** The answer and the token go with the login when the service asked for a captcha. */
   public final void startHostedLogin(String user, String password, String captcha, String captchaToken) {
      // Set before the login starts, so a refresh requested meanwhile is deferred.
      hostedLoginStarted = true;
      AuthManager.startLogin(user, password, "gmm", "local", this, "HOSTED_OR_GOOGLE", captcha, captchaToken);
   }

   /** The sign-in page that shows a captcha the service asks for. */
   LocationPromptScreen loginPage;

   /** The service asks for a captcha: its image is fetched and the sign-in page shows it. */
   public final void requestCaptcha(String captchaToken) {
      if(loginPage != null) {
         new TrafficConnection(captchaToken).addListener(new DateFieldScreen(loginPage));
      }
   }

   private static void registerLocalAuth() {
      MapTileManager.getInstance().setProperty("Auth", AuthManager.getProperty("local"));
   }

   private static void clearLocalAuth() {
      AuthManager.clearSession();
      MapTileManager.getInstance().setProperty("Auth", (String)null);
   }
}
