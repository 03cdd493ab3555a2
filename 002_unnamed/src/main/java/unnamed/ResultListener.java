package unnamed;

/**
 * Receives either a point result or an integer code, each with the App.
 */
public interface ResultListener {
   void onResult(Item point, App app);

   void onCode(int mode, App app);

}
