package unnamed;

/**
 * Distances and durations of a route as text, in the unit system the route was given in
 * (its type code): 1 for miles and feet, anything else for kilometers and meters.
 */
public final class Units {
    public static final int IMPERIAL = 1;

    private Units() {
    }

    /**
     * Meters as text: below 1 km (0.1 mi) in whole meters (feet), rounded to tens; above, in
     * kilometers (miles) with one decimal below 10 and whole numbers from 10 on.
     */
    public static String formatDistance(int meters, int system) {
        if (system == IMPERIAL) {
            int feet = (int) ((meters * 3281L) / 1000L);
            if (feet < 528) {
                return new StringBuffer().append(roundTens(feet)).append(" ft").toString();
            }
            return new StringBuffer(tenths((meters * 100L) / 16093L)).append(" mi").toString();
        }
        if (meters < 1000) {
            return new StringBuffer().append(roundTens(meters)).append(" m").toString();
        }
        return new StringBuffer(tenths(meters / 100L)).append(" km").toString();
    }

    private static int roundTens(int value) {
        return value < 10 ? value : ((value + 5) / 10) * 10;
    }

    /** A count of tenths as "12.3", or as "12" from 10 whole units on. */
    private static String tenths(long tenths) {
        if (tenths >= 100) {
            return String.valueOf((tenths + 5) / 10);
        }
        return new StringBuffer().append(tenths / 10).append('.').append(tenths % 10).toString();
    }
}
