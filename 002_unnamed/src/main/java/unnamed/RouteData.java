package unnamed;

/**
 * Route geometry: step points, alternates, per-leg point grid and counts.
 */
public interface RouteData

extends RouteBase {

   Point[] getRouteSteps();

   Point[] getAltRoutes();

   int getStepAt(int mode);

   Point[][] getLegGrid();

   int getLegCount();

   int getSegmentCount();
}
