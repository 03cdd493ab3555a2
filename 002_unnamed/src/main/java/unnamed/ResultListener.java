package unnamed;

/**
 * Receives either a point result or an integer code, each with the AppConfig.
 */
public interface ResultListener {
   void onResult(Item point, AppConfig app);

   void onCode(int mode, AppConfig app);

}
