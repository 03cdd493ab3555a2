package unnamed;

/**
 * A location source that asks the server where the current cell is; the answer comes back
 * through the cell request and is relocated there.
 */
public final class CellIdSource extends LocationConnection {

  public CellIdSource(LocationReporter reporter) {
    super(reporter, true, false);
    this.available = true;
  }

  public String getCharset() {
    return "cell";
  }

  public void execute() {
    if (!disabled) {
      LocationConnection.requestCells(getReporter());
    }
  }
}
