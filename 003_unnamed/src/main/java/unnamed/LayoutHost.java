/*
 * Contract for a layout host: scroll bar, line coordinates, bounds, offset, per-line widths and
 * entry creation.
 */
package unnamed;

public interface LayoutHost {
    ProtoMessage getScrollBar();
    Coordinate[] getLines();
    Waypoint getBounds();
    Waypoint getOffset();
    int getLineWidth(int lineIndex);
    ZoomLevel createEntry(AppState entry);
    void setBounds(Waypoint bounds);
    void setOffset(Waypoint offset);
}
