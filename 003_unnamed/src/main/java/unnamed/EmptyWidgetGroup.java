/*
 * A WidgetGroup with no added members, built only through the default no-argument constructor.
 */
package unnamed;

public final class EmptyWidgetGroup extends WidgetGroup {
}
