/*
 * Turns a distance in meters into localized text, choosing the unit and precision by size: whole
 * meters or feet when short, tenths of a kilometer or mile in the middle range, and whole units
 * from 100 up. formatDistance picks formatMetric or formatImperial, which both round through
 * scaleDivide and fill locale templates read once when the class loads.
 */
package unnamed;

public final class DistanceFormat {
    public static String milesFormat = LocationReporter.getLocaleString(72); public static String feetFormat = LocationReporter.getLocaleString(68); public static String kmFormat = LocationReporter.getLocaleString(69); public static String mFormat = LocationReporter.getLocaleString(71); public static String decimalSeparator = LocationReporter.getLocaleString(75);

    /**
     * Default for formatDistance when no unit is forced: metric unless that locale string reads
     * exactly "imperial".
     */
    public static boolean metric = !LocationReporter.getLocaleString(74).equals("imperial");

    /**
     * Divides n by div, rounding half up, in fixed point with 8 fraction bits: 250 / 100 gives
     * (64000 + 12800) / 100 = 768, and 768 >> 8 = 3.
     */
    private static int scaleDivide(long n, int div) {
        return (int) ((((n << 8) + (div << 7)) / div) >> 8);
    }

    private static String formatMetric(int meters) {
        if (meters < 95) return StringUtil.formatMessage(mFormat, Integer.toString(meters));
        else if (meters < 950) return StringUtil.formatMessage(kmFormat, "0" + decimalSeparator + scaleDivide(meters, 100));
        else if (meters > 1000) {
            String m = Integer.toString(meters);
            int l = m.length() - 3;
            int a = Integer.parseInt(m.substring(0, l));
            int b = Integer.parseInt(m.substring(l));

            int outn;

            if (a >= 100 && b >= 500) {
                outn = 0;
                a++;
            } else {
                outn = scaleDivide(b, 100);

                // Tenths that round to 10 carry into the whole part, so 1960 m becomes 2.0.
                if (outn == 10) {
                    outn = 0;
                    a++;
                }
            }

            if (a >= 100)
                return StringUtil.formatMessage(kmFormat, Integer.toString(a));
            else
                return StringUtil.formatMessage(kmFormat, a + decimalSeparator + outn);
        } else
            return StringUtil.formatMessage(kmFormat, "1" + decimalSeparator + "0");
    }

    private static String formatImperial(int meters) {
        // feet scaled by 10000
        long ft = ((long) meters) * 32808;
        // ft holds feet times 10000 (32808 per meter); below 502 ft, about 0.95 of a tenth of a
        // mile, whole feet are shown, rounded half up.
        if (ft < 10000 * 502) {
            int fts = (int) ft / (10000);

            if (ft - (fts * 10000) >= (10000 / 2)) {
                fts++;
            }

            return StringUtil.formatMessage(feetFormat, Integer.toString(fts));
        } else if (ft < 10000 * 5016) {
            return StringUtil.formatMessage(milesFormat, "0" + decimalSeparator + scaleDivide(ft, 5280000));
        } else if (ft > 5280 * 10000) {
            long a = (ft / (5280 * 10000));
            long b = (ft % (5280 * 10000));

            long outn;

            if (a >= 100 && b >= 5280 * 5000) {
                outn = 0;
                a++;
            } else {
                outn = scaleDivide(b, 5280000);

                if (outn == 10) {
                    outn = 0;
                    a++;
                }
            }

            if (a < 100)
                return StringUtil.formatMessage(milesFormat, a + decimalSeparator + outn);
            else
                return StringUtil.formatMessage(milesFormat, Long.toString(a));

        } else
            return StringUtil.formatMessage(milesFormat, "1" + decimalSeparator + "0");
    }

    public static String formatDistance(int meters, int units) {
        // Negative distances give an empty string; units 1 and 2 force metric and imperial, and
        // any other value uses the locale default.
        if (meters < 0) {
            return "";
        }

        switch (units) {
            case 1:
                return formatMetric(meters);
            case 2:
                return formatImperial(meters);
            default:
                if (metric) {
                    return formatMetric(meters);
                } else {
                    return formatImperial(meters);
                }
        }
    }
}
