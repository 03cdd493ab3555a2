/*
 * Builds two shared AttributedText formats at class load; both put 277 with a zero Long and differ
 * in the second entry's key and schema.
 */
package unnamed;

public final class RecordFormats {

	public static final AttributedText primaryFormat;
	public static final AttributedText secondaryFormat;

	static {

		primaryFormat = new AttributedText();

		primaryFormat.put(277, 1, new Long(0L)).put(283, 2,
				MessageSchemas.schema1101);
		secondaryFormat = new AttributedText();

		secondaryFormat.put(277, 1, new Long(0L)).put(539, 2,
				MessageSchemas.schema1092);

	}

}
