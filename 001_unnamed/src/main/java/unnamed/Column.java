package unnamed;

/**
 * An item of a result list that also stands on the map as a marker: its marker kind, its
 * position and its label.
 */
public interface Column {

    byte getKind();

    Coordinate getCoordinate();

    String getLabel();
}
