/*
 * Contract for items whose label, index and tooltip can be set and that can be refreshed.
 */
package unnamed;

public interface Updatable {
    public abstract void setLabel(String label);
    public abstract void setIndex(int index);
    public abstract void setTooltip(String tooltip);
    public abstract void refresh();
}
