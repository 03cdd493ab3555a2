package unnamed;

/**
 * A location source with a fixed position given by name: a "latitude,longitude" string.
 */
public final class ManualSource extends LocationConnection {

  private final String name;

  public ManualSource(LocationReporter reporter, String name) {
    super(reporter, false, true);
    this.name = name;
    this.available = Coordinate.parse(name) != null;
  }

  public String getCharset() {
    return "manual";
  }

  /** Hands the fixed position to the reporter, exact (cost 0). */
  public void execute() {
    Coordinate position = Coordinate.parse(name);
    if (position == null) {
      available = false;
      reportStatus(3);
      return;
    }
    if (!disabled) {
      available = true;
      relocate(position, -1, 0, 0);
    }
  }
}
