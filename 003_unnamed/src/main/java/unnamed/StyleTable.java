package unnamed;

import java.util.Hashtable;

/** Predefined tags; some of them carry a rank that is logged when reported. */
public final class StyleTable {
    /**
     * Only four tags have a rank. Others are never logged.
     */
    private static final Hashtable rankByTag;

    public static final Tag TAG_25;
    public static final Tag TAG_39;
    public static final Tag TAG_443;
    public static final Tag TAG_562;
    public static final Tag TAG_590;
    public static final Tag TAG_304;
    public static final Tag TAG_13;
    public static final Tag TAG_335;
    public static final Tag TAG_346;
    public static final Tag TAG_1;
    public static final Tag TAG_53;
    public static final Tag TAG_259;
    public static final Tag TAG_83;
    public static final Tag TAG_247;
    public static final Tag TAG_269;
    public static final Tag TAG_511;
    public static final Tag TAG_438;
    public static final Tag TAG_437;
    public static final Tag TAG_129;
    public static final Tag TAG_209;
    public static final Tag TAG_127;
    public static final Tag TAG_443_SINGLE;

    /**
     * Logs event 16 with "a=s" and "i=<rank>". Null or unranked tags log nothing.
     */
    public static void reportStyleRank(Tag tag) {
        if (tag != null) {
            Object rank = rankByTag.get(tag);
            if (rank != null) {
                EventLogger.appendEvent((short) 16, "s",
                        EventLogger.joinFields(new String[]{"a=s", new StringBuffer().append("i=").append(rank).toString()}));
            }
        }
    }

    static {
        TAG_25 = Tag.create(LocationReporter.getLocaleString(25), Tag.KIND_THREE, 10);
        TAG_39 = Tag.create(LocationReporter.getLocaleString(39), Tag.KIND_THREE, 10);
        TAG_443 = Tag.create(LocationReporter.getLocaleString(443), Tag.KIND_FOUR, 5);
        TAG_562 = Tag.create(LocationReporter.getLocaleString(562), Tag.KIND_EIGHT, 5);
        TAG_590 = Tag.create(LocationReporter.getLocaleString(590), Tag.KIND_FOUR, 5);
        // Kind depends on soft keys: KIND_FOUR without them, KIND_TWO with them.
        TAG_304 = Tag.create(LocationReporter.getLocaleString(304), !LocationReporter.hasSoftKeys() ? Tag.KIND_FOUR : Tag.KIND_TWO, 10);
        TAG_13 = Tag.create(LocationReporter.getLocaleString(13), Tag.KIND_TWO, 15);
        TAG_335 = Tag.create(LocationReporter.getLocaleString(335), Tag.KIND_TWO, 15);
        TAG_346 = Tag.create(LocationReporter.getLocaleString(346), Tag.KIND_FOUR, 5);
        TAG_1 = Tag.create(LocationReporter.getLocaleString(1), Tag.KIND_FOUR, 5);
        TAG_53 = Tag.create(LocationReporter.getLocaleString(53), Tag.KIND_SEVEN, 7);
        TAG_259 = Tag.create(LocationReporter.getLocaleString(259), Tag.KIND_FOUR, 5);
        TAG_83 = Tag.create(LocationReporter.getLocaleString(83), Tag.KIND_EIGHT, 7);
        TAG_247 = Tag.create(LocationReporter.getLocaleString(247), Tag.KIND_EIGHT, 5);
        TAG_269 = Tag.create(LocationReporter.getLocaleString(269), Tag.KIND_EIGHT, 5);
        TAG_511 = Tag.create(LocationReporter.getLocaleString(511), Tag.KIND_EIGHT, 7);
        TAG_438 = Tag.create(LocationReporter.getLocaleString(438), Tag.KIND_EIGHT, 1);
        TAG_437 = Tag.create(LocationReporter.getLocaleString(437), Tag.KIND_EIGHT, 1);
        TAG_129 = Tag.create(LocationReporter.getLocaleString(129), Tag.KIND_EIGHT, 1);
        TAG_209 = Tag.create(LocationReporter.getLocaleString(209), Tag.KIND_EIGHT, 1);
        TAG_127 = Tag.create(LocationReporter.getLocaleString(127), Tag.KIND_FOUR, 5);
        // Same text as TAG_443 but 1 instead of 5 as the last argument.
        TAG_443_SINGLE = Tag.create(LocationReporter.getLocaleString(443), Tag.KIND_FOUR, 1);
        // Filled after the tags exist, since Hashtable rejects null keys. Lookups use Tag's equals
        // and hashCode.
        rankByTag = new Hashtable();
        rankByTag.put(TAG_247, new Integer(1));
        rankByTag.put(TAG_511, new Integer(2));
        rankByTag.put(TAG_438, new Integer(3));
        rankByTag.put(TAG_437, new Integer(4));
    }
}
