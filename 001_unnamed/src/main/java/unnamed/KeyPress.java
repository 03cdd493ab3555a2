/*
 * Holds one key event without change after construction: the raw key and character it came from, a
 * source and a target code, and whether it is an auto-repeat. Equality and hashing stay
 * identity-based, as inherited from Object.
 */
package unnamed;

public final class KeyPress {
    public final int sourceKey;
    public final int keyChar;
    public final int targetCode;
    public final int sourceCode;
    public final boolean repeated;

    public final boolean equals(Object other) {
        return super.equals(other);
    }

    public final char getChar() {
        return (char) keyChar;
    }

    public final int hashCode() {
        return super.hashCode();
    }

    public final String toString() {
        return super.toString();
    }

    public static KeyPress createFromCode(int code) {
        // Integer.MIN_VALUE marks the key and character as absent for presses made from a code
        // alone.
        return new KeyPress(Integer.MIN_VALUE, Integer.MIN_VALUE, code, code, false);
    }

    public KeyPress(int sourceKey, int keyChar, int code, boolean repeated) {
        this(sourceKey, keyChar, code, code, repeated);
    }

    public KeyPress(int sourceKey, int keyChar, int sourceCode, int targetCode, boolean repeated) {
        this.sourceKey = sourceKey;
        this.keyChar = keyChar;
        this.targetCode = targetCode;
        this.sourceCode = sourceCode;
        this.repeated = repeated;
        System.currentTimeMillis();
    }

    public final String describe() {
        // Renders, for example, "(35 -> 53: 4 -> 7: single)" in the order key, char, source code,
        // target code.
        StringBuffer description = new StringBuffer().append("(").append(sourceKey).append(" -> ").append(keyChar)
                .append(": ").append(sourceCode).append(" -> ").append(targetCode).append(": ");
        String label;
        if (!repeated) {
            label = "single";
        } else {
            label = "repeated";
        }
        return description.append(label).append(")").toString();
    }

    public final int getDigit() {
        boolean isDigit;
        // Only the characters '0' to '9' count: '7' (55) yields 7, and anything else yields -1.
        if (keyChar >= 48 && keyChar <= 57) {
            isDigit = true;
        } else {
            isDigit = false;
        }
        return !isDigit ? -1 : keyChar - 48;
    }
}
