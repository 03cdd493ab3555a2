/*
 * Exposes a component's style as a ResourceKey.
 */
package unnamed;

public interface HasStyle {
    public ResourceKey getStyle();
}
