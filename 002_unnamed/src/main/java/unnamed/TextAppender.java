package unnamed;

/**
 * Builds the multi-line text of a row: each non-empty part goes on a line of its own.
 */
public final class TextAppender {

	/** Appends the separator and the text, when the text is not empty. */
	public static void appendLine(StringBuffer buffer, String separator, String text) {
		LayoutListener.appendField(buffer, separator, text);
	}
}
