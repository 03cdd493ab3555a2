/*
 * Holds one key event: raw code, character, code, action and a repeat flag fixed at construction,
 * plus a consumed flag set by cancel. ofCode builds a synthetic press carrying only code and
 * action, with raw code and character at Integer.MIN_VALUE, so digitValue gives -1 for it.
 */
package unnamed;

public final class KeyPress {
    public static KeyPress ofCode(int code) {
        return new KeyPress(Integer.MIN_VALUE, Integer.MIN_VALUE, code, code, false);
    }

    /** Set once a handler has used the key, so no one else acts on it. */
    public boolean consumed;

    public final void cancel() {
        this.consumed = true;
    }

    public final int rawCode;
    public final int character;
    public final int code;
    public final int action;
    public final boolean repeating;

    public final boolean equals(Object o) {
        return super.equals(o);
    }

    public final char asChar() {
        return (char) this.character;
    }

    public final int hashCode() {
        return super.hashCode();
    }

    public final String toString() {
        return super.toString();
    }

    public final int digitValue() {
        // Characters 48 to 57 ('0' to '9') map to 0 to 9, so 55 gives 7; anything else gives -1.
        boolean z = this.character >= 48 && this.character <= 57;
        return !z ? -1 : this.character - 48;
    }

    public KeyPress(int rawCode, int character, int action, int code, boolean repeating) {
        this.rawCode = rawCode;
        this.character = character;
        this.code = code;
        this.action = action;
        this.repeating = repeating;
        System.currentTimeMillis();
    }

    /**
     * The code is used as the action too.
     */
    public KeyPress(int rawCode, int character, int code, boolean repeating) {
        this(rawCode, character, code, code, repeating);
    }
}
