package unnamed;

/**
 * Helpers for place records and phone numbers: reading optional record fields with a default,
 * making a plain place at a point, and reducing a phone number to what can be dialled.
 */
public final class Address {

    private Address() {
    }

    /** The long in field tag, or -1 when the record is null or the field is absent. */
    public static long readLong(DataRecord record, int tag) {
        return record != null && record.hasField(tag) ? record.getLong(tag) : -1L;
    }

    /** The int in field tag, or -1 when the record is null or the field is absent. */
    public static int readInt(DataRecord record, int tag) {
        return getInt(record, tag, -1);
    }

    public static int getInt(DataRecord record, int tag, int defaultValue) {
        return record != null && record.hasField(tag) ? record.getInt(tag) : defaultValue;
    }

    /** The text in field tag, or null when the record is null or the field is absent. */
    public static String readValue(DataRecord record, int tag) {
        return record != null && record.hasField(tag) ? record.getText(tag) : null;
    }

    /** A place at point with the label, as saved among the favourites. */
    public static Checker create(Item point, String label) {
        return new Checker(point, label, (byte) 0);
    }

    /** Keeps the digits, a leading '+', and the '*', '#', 'p' and 'w' of the number. */
    public static String toDialString(String phone) {
        StringBuffer sb = new StringBuffer(phone.length());
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if ((c >= '0' && c <= '9') || c == '*' || c == '#' || c == 'p' || c == 'w'
                    || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
