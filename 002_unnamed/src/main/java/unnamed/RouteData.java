package unnamed;

/**
 * Route geometry: step points, alternates, per-leg point grid and counts.
 */
public interface RouteData

extends LineStyle, Layoutable {

   Item[] getRouteSteps();

   Item[] getAltRoutes();

   int getStepAt(int mode);

   Item[][] getLegGrid();

   int getLegCount();

   int getSegmentCount();
}
