package unnamed;

/**
 * Application strings.
 */

public final class Constants {
  /**
   * Application copyright.
   */
  public static final String COPYRIGHT
      = "\u00A92008 Example Company";

  public static final String TITLE = AppConfig.getString(40);

  public static final String DISPLAY_NAME = TextUtil.orDefault(AppConfig.getString(293), "");
}
