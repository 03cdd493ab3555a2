/*
 * Holds one key event as immutable values, with helpers to read it as a digit or character;
 * equals, hashCode and toString keep Object's identity behavior.
 */
package unnamed;

public final class KeyPress {
    public final int startKey;
    public final int keyChar;
    public final int keyCode;
    public final int keyType;
    public final boolean repeated;

    public KeyPress(int startKey, int keyChar, int keyCode, int keyType, boolean repeated) {
        this.startKey = startKey;
        this.keyChar = keyChar;
        this.keyCode = keyCode;
        this.keyType = keyType;
        this.repeated = repeated;

        System.currentTimeMillis();
    }

    public KeyPress(int startKey, int keyChar, int keyCode, boolean repeated) {
        // With no separate type given, keyType takes the keyCode value, so ofKeyCode(7) has
        // keyType 7.
        this(startKey, keyChar, keyCode, keyCode, repeated);
    }

    public static KeyPress ofKeyCode(int keyCode) {
        // Integer.MIN_VALUE marks startKey and keyChar as absent; such a press has getDigit -1.
        return new KeyPress(Integer.MIN_VALUE, Integer.MIN_VALUE, keyCode, false);
    }

    public String describe() {
        return "(" + startKey + " -> " + keyChar + ": " + keyCode + " -> " + keyType + ": "
                + (repeated ? "repeated" : "single") + ")";
    }

    public int getDigit() {
        // '7' gives 7; any char outside '0' to '9' gives -1.
        boolean numeric = keyChar >= '0' && keyChar <= '9';
        if (!numeric) {
            return -1;
        }

        return keyChar - '0';
    }

    public char getChar() {
        return (char) keyChar;
    }

    public final boolean equals(Object o) {
        return super.equals(o);
    }

    public final int hashCode() {
        return super.hashCode();
    }

    public final String toString() {
        return super.toString();
    }
}
