package unnamed;

/**
 * The map view a search result was made in: gives the search viewport, at the view's precision,
 * around any point of the result.
 */
public final class TagSet {

  private final AppState state;

  public TagSet(AppState state) {
    this.state = state;
  }

  public Codec lookup(Coordinate location) {
    return state.codec.describeLocation(location);
  }
}
