package unnamed;

import com.sprintpcs.util.Location;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

public final class SprintScreen extends GpsLocator {
   private boolean loaded = false;

   /**
    * Always reports the constant encoding name "sprint".
    */
   public final String getEncoding() {
      return "sprint";
   }

   public SprintScreen(AppConfig config) {
      super(config);
   }

   /**
    * Points the carrier location API at the server named by the app properties
    * SprintLocationServer and SprintLocationPort, asks once for a first fix (20 s), then runs
    * the JSR-179 tracking of GpsLocator. A LocationException leaves loaded false, so the next
    * run asks again.
    */
   public final void execute() {
      AppConfig app = AppConfig.getInstance();
      String server = app.getAppProperty("SprintLocationServer");
      String port = app.getAppProperty("SprintLocationPort");
      if (server != null && port != null) {
         Location carrier = new Location();
         carrier.setServerIPAddress(server);
         carrier.setServerIPPort(port);
      }
      if (!loaded) {
         try {
            Criteria criteria = new Criteria();
            criteria.setPreferredPowerConsumption(1);
            criteria.setHorizontalAccuracy(1);
            LocationProvider provider = LocationProvider.getInstance(criteria);
            if (provider != null) {
               loaded = true;
               fetchFix(provider, 20);
            }
         } catch (LocationException e) {
            EventLog.logError("GPS", e);
         }
      }
      super.execute();
   }
}
