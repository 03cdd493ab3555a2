package unnamed;

/**
 * Message schemas of the server protocol: one per request, reply or nested record that the
 * requests build or read. Field types come from the values set and the getters used.
 */
public final class Protocol {

    public static final AnnotatedText COMMAND_READ_FORMAT = new AnnotatedText("COMMAND_READ_FORMAT");

    public static final AnnotatedText COORDINATE = new AnnotatedText("COORDINATE");

    /** A point: 1 latitude, 2 longitude (int32 each). */
    public static final AnnotatedText POINT = new AnnotatedText("POINT")
            .setCell(533, 1, null).setCell(533, 2, null);

    /** A viewport: 1 centre (POINT), 2 width, 3 height, 4 precision. */
    public static final AnnotatedText VIEWPORT = new AnnotatedText("VIEWPORT")
            .setCell(539, 1, POINT).setCell(533, 2, null).setCell(533, 3, null)
            .setCell(533, 4, null);

    public static final AnnotatedText DEVICE_RESPONSE = new AnnotatedText("DEVICE_RESPONSE");

    public static final AnnotatedText DEVICE_SCHEMA = new AnnotatedText("DEVICE_SCHEMA");

    public static final AnnotatedText ENVELOPE = new AnnotatedText("ENVELOPE");

    public static final AnnotatedText INDEXED = new AnnotatedText("INDEXED");

    public static final AnnotatedText ITEM_SCHEMA = new AnnotatedText("ITEM_SCHEMA");

    public static final AnnotatedText LEAF = new AnnotatedText("LEAF");

    public static final AnnotatedText NODE = new AnnotatedText("NODE");

    public static final AnnotatedText PAYLOAD_READ_FORMAT = new AnnotatedText("PAYLOAD_READ_FORMAT");

    public static final AnnotatedText PAYLOAD_WRITE_FORMAT = new AnnotatedText("PAYLOAD_WRITE_FORMAT");

    public static final AnnotatedText POINT_NODE = new AnnotatedText("POINT_NODE");

    public static final AnnotatedText REQUEST_SCHEMA = new AnnotatedText("REQUEST_SCHEMA");

    public static final AnnotatedText RESPONSE = new AnnotatedText("RESPONSE");

    public static final AnnotatedText RESPONSE_SCHEMA = new AnnotatedText("RESPONSE_SCHEMA");

    public static final AnnotatedText ROUTE = new AnnotatedText("ROUTE");

    public static final AnnotatedText SCHEMA_CURRENT = new AnnotatedText("SCHEMA_CURRENT");

    public static final AnnotatedText SCHEMA_LEGACY = new AnnotatedText("SCHEMA_LEGACY");

    public static final AnnotatedText SECTION = new AnnotatedText("SECTION");

    public static final AnnotatedText STEP = new AnnotatedText("STEP");

    public static final AnnotatedText SUMMARY = new AnnotatedText("SUMMARY");

    public static final AnnotatedText TREE_ROOT = new AnnotatedText("TREE_ROOT");

    public static final AnnotatedText WAYPOINT = new AnnotatedText("WAYPOINT");

    public static final AnnotatedText actionDescriptor = new AnnotatedText("actionDescriptor");

    public static final AnnotatedText clientMessage = new AnnotatedText("clientMessage");

    /** Search reply detail: 2 and 7 labels, 8 the display name. */
    public static final AnnotatedText detailSchema = new AnnotatedText("detailSchema")
            .setCell(540, 2, null).setCell(540, 7, null).setCell(540, 8, null);

    public static final AnnotatedText envelopeDescriptor = new AnnotatedText("envelopeDescriptor");

    public static final AnnotatedText graphicsDescriptor = new AnnotatedText("graphicsDescriptor");

    public static final AnnotatedText incomingSchema = new AnnotatedText("incomingSchema");

    public static final AnnotatedText messageDescriptor = new AnnotatedText("messageDescriptor");

    public static final AnnotatedText messageFormat = new AnnotatedText("messageFormat");

    public static final AnnotatedText outgoingSchema = new AnnotatedText("outgoingSchema");

    public static final AnnotatedText pageRequestType = new AnnotatedText("pageRequestType");

    public static final AnnotatedText readSchema = new AnnotatedText("readSchema");

    public static final AnnotatedText requestReadDescriptor = new AnnotatedText("requestReadDescriptor");

    /** Display of a search request: 1 and 2 widths, 3 memory, 16 kinds, 18 a flag. */
    public static final AnnotatedText statusSchema = new AnnotatedText("statusSchema")
            .setCell(533, 1, null).setCell(533, 2, null).setCell(533, 3, null)
            .setCell(1045, 16, null).setCell(536, 18, null);

    /**
     * Search request (type 30): 1 version, 2 query, 3 viewport, 4 offset, 5 count, 12 display,
     * 16 request flags; the others are flags.
     */
    public static final AnnotatedText requestSchema = new AnnotatedText("requestSchema")
            .setCell(533, 1, null).setCell(540, 2, null).setCell(539, 3, VIEWPORT)
            .setCell(533, 4, null).setCell(533, 5, null).setCell(536, 6, null)
            .setCell(536, 7, null).setCell(536, 8, null).setCell(539, 12, statusSchema)
            .setCell(536, 13, null).setCell(533, 16, null).setCell(536, 17, null)
            .setCell(536, 18, null).setCell(536, 19, null).setCell(536, 20, null);

    public static final AnnotatedText requestType = new AnnotatedText("requestType");

    public static final AnnotatedText requestWriteDescriptor = new AnnotatedText("requestWriteDescriptor");

    public static final AnnotatedText responseDescriptor = new AnnotatedText("responseDescriptor");

    public static final AnnotatedText responseType = new AnnotatedText("responseType");

    public static final AnnotatedText savedDataDescriptor = new AnnotatedText("savedDataDescriptor");

    public static final AnnotatedText savedEntryDescriptor = new AnnotatedText("savedEntryDescriptor");

    public static final AnnotatedText schema = new AnnotatedText("schema");

    public static final AnnotatedText serverMessage = new AnnotatedText("serverMessage");

    public static final AnnotatedText serverSchema = new AnnotatedText("serverSchema");

    /**
     * Search reply and saved search: 1 kind, 2 description, 3 query, 4 and 6 texts, 5 a flag,
     * 7 viewport, 8 places, 9 detail, 10 tags, 11 offset, 13 total.
     */
    public static final AnnotatedText summarySchema = new AnnotatedText("summarySchema")
            .setCell(533, 1, null).setCell(540, 2, null).setCell(540, 3, null)
            .setCell(540, 4, null).setCell(536, 5, null).setCell(540, 6, null)
            .setCell(539, 7, VIEWPORT).setCell(1051, 8, null).setCell(539, 9, detailSchema)
            .setCell(1052, 10, null).setCell(533, 11, null).setCell(533, 13, null);

    public static final AnnotatedText timedSchema = new AnnotatedText("timedSchema");

    public static final AnnotatedText timestampSchema = new AnnotatedText("timestampSchema");

    public static final AnnotatedText timestampType = new AnnotatedText("timestampType");

    public static final AnnotatedText updateReadDescriptor = new AnnotatedText("updateReadDescriptor");

    public static final AnnotatedText waypointType = new AnnotatedText("waypointType");
}
