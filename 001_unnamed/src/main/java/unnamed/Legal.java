package unnamed;

/**
 * Utility class for strings that are constants
 *
 */
public final class Legal {

  /**
   * The strings below are read once, when the class is initialised.
   */
  public static final String COPYRIGHT_YEAR = "©2008";
  public static final String COPYRIGHT_NOTICE = COPYRIGHT_YEAR + " Example Corp.";
  public static final String TERMS_TEXT =
      LocationReporter.getStringById(40);
  public static final String PRIVACY_TEXT =
      TextUtil.formatOneArg(LocationReporter.getStringById(
          293), "");
  /** The signed-in user line: the privacy text above is this format with an empty name. */
  public static final String legalFormat = LocationReporter.getStringById(293);
}
