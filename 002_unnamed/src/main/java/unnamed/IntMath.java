package unnamed;

/**
 * Integer helpers for the path code; fixed-point values carry 16 fraction bits.
 */
public final class IntMath {
    public static int max(final int a, final int b) {
        return a > b ? a : b;
    }

    public static int min(final int a, final int b) {
        return a < b ? a : b;
    }

    /** Product of a 16.16 fixed-point factor and an integer: 32768 times 10 gives 5. */
    public static int fixedMul(final int fixed, final int value) {
        return (int) (((long) fixed * value) >> 16);
    }
}
