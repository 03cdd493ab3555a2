/*
 * Builds a fixed set of message schemas once, when the class loads. Each AnnotatedText is filled
 * by chained setCell calls, each taking a code, a position, and either null, a default (a Long or
 * WireMessage.FALSE) or another schema. Schemas therefore nest: some reuse a schema field, others
 * build a named AnnotatedText inline. Schemas 1081 to 1091 are created at their declarations and
 * the rest in the static block, which fills them so each referenced schema is already assigned.
 * The aliases at the end give some schemas request-facing names.
 */
package unnamed;

public final class SchemaTable {
    
    /**
     * Assigned late in the static block, after schema1106 is created, because its position 2
     * refers to that schema.
     */
    public static final AnnotatedText schema1080;

    public static final AnnotatedText schema1081 = new AnnotatedText();

    public static final AnnotatedText schema1082 = new AnnotatedText();

    public static final AnnotatedText schema1083 = new AnnotatedText();

    public static final AnnotatedText schema1084 = new AnnotatedText();

    public static final AnnotatedText schema1085 = new AnnotatedText();

    public static final AnnotatedText schema1086 = new AnnotatedText();

    public static final AnnotatedText schema1087 = new AnnotatedText();

    public static final AnnotatedText schema1088 = new AnnotatedText();

    public static final AnnotatedText schema1089 = new AnnotatedText();

    public static final AnnotatedText schema1090 = new AnnotatedText();
    
    public static final AnnotatedText schema1091 = new AnnotatedText();

    /**
     * This and the following schemas up to 1106 have no initializer; being final, each must be
     * assigned exactly once in the static block.
     */
    public static final AnnotatedText schema1092;

    public static final AnnotatedText schema1093;

    public static final AnnotatedText schema1094;

    public static final AnnotatedText schema1095;

    public static final AnnotatedText schema1096;
    
    public static final AnnotatedText schema1097;

    public static final AnnotatedText schema1098;

    public static final AnnotatedText schema1099;
    
    public static final AnnotatedText schema1100;
    
    public static final AnnotatedText schema1101;

    public static final AnnotatedText schema1102;

    public static final AnnotatedText schema1103;

    public static final AnnotatedText schema1104;

    public static final AnnotatedText schema1105;
    
    public static final AnnotatedText schema1106;
    
    static {
        new AnnotatedText();
        schema1092 = new AnnotatedText();
        schema1093 = new AnnotatedText();
        schema1094 = new AnnotatedText();
        schema1095 = new AnnotatedText();
        new AnnotatedText();
        schema1096 = new AnnotatedText();
        schema1097 = new AnnotatedText();
        schema1098 = new AnnotatedText();
        schema1099 = new AnnotatedText();
        schema1100 = new AnnotatedText();
        schema1101 = new AnnotatedText();
        schema1102 = new AnnotatedText();
        schema1103 = new AnnotatedText();
        schema1104 = new AnnotatedText();
        schema1105 = new AnnotatedText();
        schema1106 = new AnnotatedText();
        schema1080 = new AnnotatedText();
        // Positions 3 to 7 carry Long defaults (-1, -1, -9999, 0, -1); the others pass null.
        schema1081.setCell(277, 1, null).setCell(277, 2, null)
            .setCell(533, 3, new Long(-1L)).setCell(533, 4, new Long(-1L))
            .setCell(533, 5, new Long(-9999L)).setCell(533, 6, new Long(0L))
            .setCell(533, 7, new Long(-1L)).setCell(533, 8, null);
        // Positions 1, 3 and 4 all refer to schema1081, which the statement above has already
        // filled.
        schema1082.setCell(283, 1, schema1081).setCell(275, 2, null)
            .setCell(1051, 3, schema1081).setCell(1051, 4, schema1081)
            .setCell(533, 5, new Long(0L));
        schema1083.setCell(283, 1, null).setCell(283, 2, null);
        schema1084.setCell(281, 1, null).setCell(277, 2, null);
        // Position 2 nests schema1084, filled on the previous line.
        schema1085.setCell(1049, 1, null).setCell(1051, 2, schema1084);
        schema1086.setCell(281, 1, null).setCell(277, 2, null)
            .setCell(283, 3, null).setCell(539, 4, null).setCell(539, 5, null);
        schema1087.setCell(533, 1, null).setCell(533, 2, null)
            .setCell(533, 3, null).setCell(533, 4, null);
        schema1088.setCell(539, 1, null).setCell(537, 2, null)
            .setCell(533, 3, null).setCell(533, 4, null).setCell(1051, 5, null)
            .setCell(531, 6, null).setCell(536, 7, null).setCell(533, 8, null)
            .setCell(537, 9, null).setCell(533, 10, null).setCell(533, 11, null)
            .setCell(533, 12, null).setCell(533, 13, null)
            .setCell(539, 14, null).setCell(537, 15, null);
        schema1089.setCell(539, 1, null).setCell(539, 2, null)
            .setCell(539, 3, null);
        schema1090.setCell(533, 1, null).setCell(537, 2, null)
            .setCell(537, 3, null).setCell(533, 4, null).setCell(533, 5, null);
        schema1091.setCell(537, 1, null).setCell(537, 2, null)
            .setCell(533, 3, null);
        schema1092.setCell(281, 1, null).setCell(537, 2, null)
            .setCell(537, 3, null).setCell(537, 4, null).setCell(537, 5, null)
            .setCell(539, 6, null).setCell(539, 7, null).setCell(537, 8, null);
        schema1093.setCell(537, 1, null).setCell(537, 2, null)
            .setCell(533, 3, null).setCell(533, 4, null).setCell(537, 5, null)
            .setCell(533, 6, null);
        schema1094.setCell(537, 1, null).setCell(537, 2, null);
        // Three levels. schema1095 holds only position 1, a REQUEST_ELEMENT with positions 2, 3,
        // 6, 16 and 99. Its position 3 is a REQUEST_ELEMENT_KEY_ELEMENT with positions 4, 5, 7 and
        // 8, so the numbers run on across levels rather than restarting at 1.
        schema1095.setCell(1050, 1, new AnnotatedText("REQUEST_ELEMENT")
            .setCell(277, 2, null)
            .setCell(1050, 3, new AnnotatedText("REQUEST_ELEMENT_KEY_ELEMENT")
            .setCell(277, 4, null).setCell(537, 5, null).setCell(539, 7, null)
            .setCell(539, 8, null)).setCell(539, 6, null).setCell(531, 16, null)
            .setCell(539, 99, null));
        // A REPLY_ELEMENT holding only position 3 sits at position 2.
        schema1096.setCell(277, 1, null).setCell(1050, 2, 
            new AnnotatedText("REPLY_ELEMENT").setCell(277, 3, null));
        schema1097.setCell(281, 1, null).setCell(277, 2, null)
            .setCell(536, 3, null).setCell(539, 4, null).setCell(539, 5, null);
        // Same shape as schema1095. The REQUEST_ELEMENT at position 1 holds a
        // REQUEST_ELEMENT_KEY_ELEMENT (positions 3 to 6) at position 2, schema1097 at position 8,
        // and position 99; schema1097 is filled on the line before.
        schema1098.setCell(1050, 1, new AnnotatedText("REQUEST_ELEMENT")
            .setCell(1050, 2, new AnnotatedText("REQUEST_ELEMENT_KEY_ELEMENT")
            .setCell(277, 3, null).setCell(537, 4, null).setCell(539, 5, null)
            .setCell(539, 6, null)).setCell(539, 8, schema1097).setCell(539, 99, null));
        // The REPLY_ELEMENT here carries positions 3, 4 and 5, against only position 3 in
        // schema1096.
        schema1099.setCell(277, 1, null).setCell(1050, 2, 
            new AnnotatedText("REPLY_ELEMENT").setCell(277, 3, null)
            .setCell(539, 4, null).setCell(1051, 5, null));
        schema1100.setCell(539, 1, null).setCell(539, 2, null).setCell(539, 3, null)
            .setCell(539, 4, null).setCell(539, 99, null);
        schema1101.setCell(283, 1, null).setCell(1051, 2, null)
            .setCell(539, 3, null).setCell(1051, 4, null);
        // The only schema with a Long 1 default and a WireMessage.FALSE default, at positions 1
        // and 2.
        schema1102.setCell(535, 1, new Long(1L))
            .setCell(536, 2, WireMessage.FALSE).setCell(539, 3, null);
        schema1103.setCell(277, 1, null).setCell(539, 2, null).setCell(1051, 3, null);
        // Nests schema1103 at position 2, filled just before.
        schema1104.setCell(277, 1, null).setCell(1051, 2, schema1103)
            .setCell(537, 3, null);
        schema1105.setCell(279, 1, null).setCell(279, 2, null);
        schema1106.setCell(281, 1, null).setCell(537, 2, null).setCell(533, 3, null)
            .setCell(533, 4, null).setCell(533, 5, null);
        // Filled last, after schema1106 has its cells; position 3 defaults to Long 0.
        schema1080.setCell(275, 1, null).setCell(1051, 2, schema1106)
            .setCell(533, 3, new Long(0L));
    }

    // Names used by the requests, given to the schemas above with the same fields. They follow
    // the static block, so the schemas are built before they are named.

    /** Cell record: id, name, slot and priority. */
    public static final AnnotatedText cacheSchema = new AnnotatedText("CELL_KEY")
        .setCell(277, 1, null).setCell(281, 2, null).setCell(277, 4, null)
        .setCell(277, 5, null);

    /**
     * Aliases hold the same objects, not copies, so detailSchema is schema1081 and any later
     * setCell on either is seen through both.
     */
    public static final AnnotatedText detailSchema = schema1081;

    public static final AnnotatedText fullSchema = schema1082;

    public static final AnnotatedText coordinateDescriptor = schema1087;

    public static final AnnotatedText sourceDescriptor = schema1088;

    public static final AnnotatedText locationDescriptor = schema1089;

    /**
     * Same object as locationDescriptor. Likewise infoSchema and deviceDescriptor share
     * schema1092, and listSchema and authDescriptor share schema1100.
     */
    public static final AnnotatedText entrySchema = schema1089;

    public static final AnnotatedText ENTRY_DETAILS = schema1091;

    public static final AnnotatedText deviceDescriptor = schema1092;

    public static final AnnotatedText infoSchema = schema1092;

    public static final AnnotatedText requestOptionsDescriptor = schema1093;

    public static final AnnotatedText authDescriptor = schema1100;

    public static final AnnotatedText listSchema = schema1100;

    public static final AnnotatedText ENTRY = schema1106;

    public static final AnnotatedText TIMED_ENTRY = schema1080;
}
