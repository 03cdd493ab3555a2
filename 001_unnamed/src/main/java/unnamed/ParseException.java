package unnamed;

/**
 * Malformed markup met by the HTML tokenizer (LineLayout) when it is not in relaxed mode.
 */
public final class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
