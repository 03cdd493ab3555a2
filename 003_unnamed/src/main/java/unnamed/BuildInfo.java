package unnamed;

public final class BuildInfo {

	public static final String COPYRIGHT_YEAR = "\u00A92008";
	public static final String COPYRIGHT = COPYRIGHT_YEAR + " Example Corp.";
	public static final String APP_TITLE;
	public static final String ABOUT_TEXT;
	/** The signed-in user line: ABOUT_TEXT is this format with an empty name. */
	public static final String providerFormat = LocationReporter.getLocaleString(293);

	static {
		APP_TITLE = LocationReporter.getLocaleString(40);
		ABOUT_TEXT = StringUtil.formatMessage(LocationReporter
				.getLocaleString(293), "");
	}
}
