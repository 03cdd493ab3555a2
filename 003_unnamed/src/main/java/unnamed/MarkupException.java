package unnamed;

/**
 * Raised by the markup tokenizer when its input or settings cannot be used.
 */
public class MarkupException extends Exception {

	public MarkupException(String message) {
		super(message);
	}
}
