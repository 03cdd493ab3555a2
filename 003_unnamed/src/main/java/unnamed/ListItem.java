package unnamed;

/**
 * An entry the map layer shows for a route: a leg connection, the directions summary or a trailer
 * row. The kind tells them apart.
 */
public interface ListItem {

  int getKind();
}
