package unnamed;

/**
 * Message schemas of the server protocol: one per request, reply or nested record that the
 * requests build or read. Field types come from the values set and the getters used.
 */
public final class Protocol {

    public static final AnnotatedText COMMAND_READ_FORMAT = new AnnotatedText("COMMAND_READ_FORMAT");

    public static final AnnotatedText COORDINATE = new AnnotatedText("COORDINATE");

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

    public static final AnnotatedText detailSchema = new AnnotatedText("detailSchema");

    public static final AnnotatedText envelopeDescriptor = new AnnotatedText("envelopeDescriptor");

    public static final AnnotatedText graphicsDescriptor = new AnnotatedText("graphicsDescriptor");

    public static final AnnotatedText incomingSchema = new AnnotatedText("incomingSchema");

    public static final AnnotatedText messageDescriptor = new AnnotatedText("messageDescriptor");

    public static final AnnotatedText messageFormat = new AnnotatedText("messageFormat");

    public static final AnnotatedText outgoingSchema = new AnnotatedText("outgoingSchema");

    public static final AnnotatedText pageRequestType = new AnnotatedText("pageRequestType");

    public static final AnnotatedText readSchema = new AnnotatedText("readSchema");

    public static final AnnotatedText requestReadDescriptor = new AnnotatedText("requestReadDescriptor");

    public static final AnnotatedText requestSchema = new AnnotatedText("requestSchema");

    public static final AnnotatedText requestType = new AnnotatedText("requestType");

    public static final AnnotatedText requestWriteDescriptor = new AnnotatedText("requestWriteDescriptor");

    public static final AnnotatedText responseDescriptor = new AnnotatedText("responseDescriptor");

    public static final AnnotatedText responseType = new AnnotatedText("responseType");

    public static final AnnotatedText savedDataDescriptor = new AnnotatedText("savedDataDescriptor");

    public static final AnnotatedText savedEntryDescriptor = new AnnotatedText("savedEntryDescriptor");

    public static final AnnotatedText schema = new AnnotatedText("schema");

    public static final AnnotatedText serverMessage = new AnnotatedText("serverMessage");

    public static final AnnotatedText serverSchema = new AnnotatedText("serverSchema");

    public static final AnnotatedText statusSchema = new AnnotatedText("statusSchema");

    public static final AnnotatedText summarySchema = new AnnotatedText("summarySchema");

    public static final AnnotatedText timedSchema = new AnnotatedText("timedSchema");

    public static final AnnotatedText timestampSchema = new AnnotatedText("timestampSchema");

    public static final AnnotatedText timestampType = new AnnotatedText("timestampType");

    public static final AnnotatedText updateReadDescriptor = new AnnotatedText("updateReadDescriptor");

    public static final AnnotatedText waypointType = new AnnotatedText("waypointType");
}
