/*
 * Declares a final ComponentGroup subclass that adds no members or behavior.
 */
package unnamed;

public final class RouteDisplay extends ComponentGroup {};
