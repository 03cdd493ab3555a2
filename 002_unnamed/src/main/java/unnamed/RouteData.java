/*
 * Route data: steps, alternative routes, a grid of legs, and leg and segment counts.
 */
package unnamed;

public interface RouteData

extends LineStyle, LayerSource {

   Item[] getRouteSteps();

   Item[] getAltRoutes();

   int getStepAt(int mode);

   Item[][] getLegGrid();

   int getLegCount();

   int getSegmentCount();
}
