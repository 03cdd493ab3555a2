package unnamed;

public final class ReportEntry {

  private final int eventCount;
  private final String firstText;
  private final String secondText;
  private final long timestamp;
  private final String category;
  private final String action;

  private final int errorCode;

  // Shared entry without values.
  private static ReportEntry emptyInstance = null;

  /**
   * Constructs a new {@code ReportEntry} from the given values.
   * @param category
   * @param action
   * @param importance unused
   * @param code
   * @param count
   * @param first
   * @param second
   */
  private ReportEntry(String category, String action, int importance, int code,
                      int count, String first, String second) {
    this.category = category;
    this.action = action;
    this.errorCode = code;
    this.eventCount = count;
    this.firstText = first;
    this.secondText = second;
    // Set when the entry is built, not when it is sent.
    timestamp = System.currentTimeMillis();
  }

  /**
   * Returns an empty {@code ReportEntry} instance.
   */
  public static ReportEntry getEmpty() {
    if (emptyInstance == null) {
      emptyInstance = new ReportEntry(null, null, -1, -1, -1, null, null);
    }
    return emptyInstance; 
  }

  /**
   * Always returns {@code false}.
   */
  public boolean isValid() {
    return false;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;

    // Distinct instances never compare equal, even of the same class.
    if (other != null && getClass() == other.getClass()) {
      category.getClass();  // Throws on a null category.
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A constant hash fits equals, which matches only the same instance.
    category.getClass();  // Throws on a null category.
    return 0;
  }

  /**
   * Returns null when there is nothing to send. A -1 code counts as no code, so the empty entry
   * gives null.
   */
  public WireMessage toMessage() {
    WireMessage msg = new WireMessage(SchemaTable.ENTRY_DETAILS);
    boolean zero = true;

    if (!TextUtil.isEmpty(firstText)) {
      msg.setString(1, firstText);
      zero = false;
    }
    if (!TextUtil.isEmpty(secondText)) {
      msg.setString(2, secondText);
      zero = false;
    }
    if (errorCode != -1) {
      int countOfThis = errorCode;
      msg.setInt(3, countOfThis);
      zero = false;
    }

    return zero ? null : msg;
  }

  /**
   * Creates a {@code WireMessage} holding the timestamp and the entry's
   * category, action and count.
   */
  public WireMessage toTimedMessage() {
      WireMessage msg = new WireMessage (SchemaTable.TIMED_ENTRY);
      msg.setLong(1, timestamp);
      WireMessage classInstance = new WireMessage (SchemaTable.ENTRY);
      classInstance.setString(1, category);
      classInstance.setString(2, action);
      classInstance.setInt(4, eventCount);

      msg.setMessage(2, classInstance);
      return msg;
  }
}
