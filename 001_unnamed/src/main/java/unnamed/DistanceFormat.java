/*
 * Turns a non-negative distance into text, using a small unit or a larger one depending on size,
 * and shows tenths only below 100 large units. formatDistance picks the metric or imperial path
 * from its mode argument. With any other mode it uses useMetric, which the static block reads once
 * from the string table when the class loads. Both paths round with divideScaled and fill
 * one-argument patterns taken from the same table.
 */
package unnamed;

public final class DistanceFormat {
    public static String milesFormat = LocationReporter.getStringById(72);
    public static String feetFormat = LocationReporter.getStringById(68);
    public static String kilometersFormat = LocationReporter.getStringById(69);
    public static String metersFormat = LocationReporter.getStringById(71);
    public static String decimalSeparator = LocationReporter.getStringById(75);
    public static boolean useMetric;

    static {
        boolean value;
        // Any setting other than exactly "imperial" selects metric, including the same word in
        // different letter case.
        if (!LocationReporter.getStringById(74).equals("imperial")) {
            value = true;
        } else {
            value = false;
        }
        useMetric = value;
    }

    // Divides and rounds to the nearest integer using 8-bit fixed point.
    private static int divideScaled(long dividend, int divisor) {
        // Adding divisor<<7, half of divisor<<8, makes halves round up: divideScaled(250, 100)
        // gives (64000+12800)/100 = 768, and 768>>8 = 3, while divideScaled(249, 100) gives 765>>8
        // = 2.
        return (int) (((dividend << 8) + (divisor << 7)) / divisor >> 8);
    }

    private static String formatMetric(int value) {
        // Under 95 the value is shown as is in metersFormat; 95 to 949 become tenths of a
        // kilometre, so 95 gives "0.1" and 949 gives "0.9".
        if (value < 95) {
            return TextUtil.formatOneArg(metersFormat, Integer.toString(value));
        }
        if (value >= 950) {
            if (value <= 1000) {
                return TextUtil.formatOneArg(kilometersFormat, new StringBuffer("1").append(decimalSeparator).append("0").toString());
            }
            String text = Integer.toString(value);
            // Splits the decimal digits into everything before the last three and the last three:
            // 1234 gives whole 1 and rest 234, which rounds to two tenths, so the result is "1.2".
            value = text.length() - 3;
            int whole = Integer.parseInt(text.substring(0, value));
            value = Integer.parseInt(text.substring(value));
            if (whole >= 100 && value >= 500) {
                value = 0;
                whole++;
            } else {
                value = divideScaled(value, 100);
                // A rest of 950 or more rounds to ten tenths and carries: 1960 becomes "2.0", and
                // 99960 carries to 100, which is then shown without a decimal.
                if (value == 10) {
                    value = 0;
                    whole++;
                }
            }
            // Below 100 a decimal is shown. From 100 only the whole number is shown.
            return whole < 100
                    ? TextUtil.formatOneArg(kilometersFormat,
                    new StringBuffer(String.valueOf(whole)).append(decimalSeparator).append(value).toString())
                    : TextUtil.formatOneArg(kilometersFormat, Integer.toString(whole));
        }
        return TextUtil.formatOneArg(kilometersFormat,
                new StringBuffer("0").append(decimalSeparator).append(divideScaled(value, 100)).toString());
    }

    private static String formatImperial(int value) {
        // scaled is value times 32808, so scaled/10000 is the count shown in feetFormat, and
        // 52800000 is 5280 of those, one unit of milesFormat; for value 100, scaled is 3280800,
        // shown as 328.
        long scaled = value * 32808L;
        if (scaled < 5020000L) {
            value = (int) scaled / 10000;
            if (scaled - value * 10000 >= 5000L) {
                value++;
            }
            return TextUtil.formatOneArg(feetFormat, Integer.toString(value));
        }
        if (scaled >= 50160000L) {
            if (scaled <= 52800000L) {
                return TextUtil.formatOneArg(milesFormat, new StringBuffer("1").append(decimalSeparator).append("0").toString());
            }
            long miles = scaled / 52800000L;
            scaled %= 52800000L;
            if (miles >= 100L && scaled >= 26400000L) {
                scaled = 0L;
                miles += 1L;
            } else {
                scaled = divideScaled(scaled, 5280000);
                if (scaled == 10L) {
                    miles += 1L;
                    scaled = 0L;
                }
            }
            return miles < 100L
                    ? TextUtil.formatOneArg(milesFormat,
                    new StringBuffer(String.valueOf(miles)).append(decimalSeparator).append(scaled).toString())
                    : TextUtil.formatOneArg(milesFormat, Long.toString(miles));
        }
        return TextUtil.formatOneArg(milesFormat,
                new StringBuffer("0").append(decimalSeparator).append(divideScaled(scaled, 5280000)).toString());
    }

    public static String formatDistance(int value, int mode) {
        if (value >= 0) {
            switch (mode) {
                case 1:
                    return formatMetric(value);
                case 2:
                    return formatImperial(value);
                default:
                    return !useMetric ? formatImperial(value) : formatMetric(value);
            }
        }
        // Negative values yield an empty string in every mode.
        return "";
    }
}
