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

    /** A time: 1 seconds, 2 the zone offset in minutes (zigzag). */
    public static final AnnotatedText timestampSchema = new AnnotatedText("timestampSchema")
            .setCell(531, 1, null).setCell(545, 2, null);

    public static final AnnotatedText timestampType = timestampSchema;

    /**
     * A place geometry: 1 kind (1 point, 2 line, 3 polygon, 4 raw point), 2 the point, 3 a line
     * group (4, 5, 6 the points), 7 a polygon group (8 to 12), 13 a raw point, 14 an offset.
     */
    public static final AnnotatedText SCHEMA_LEGACY = new AnnotatedText("SCHEMA_LEGACY")
            .setCell(533, 1, null).setCell(539, 2, POINT)
            .setCell(538, 3, new AnnotatedText("POLY_LINE").setCell(533, 4, null)
                    .setCell(533, 5, null).setCell(537, 6, null))
            .setCell(538, 7, new AnnotatedText("POLYGON").setCell(533, 8, null)
                    .setCell(533, 9, null).setCell(537, 10, null).setCell(533, 11, null)
                    .setCell(1049, 12, null))
            .setCell(539, 13, null).setCell(539, 14, null);

    /**
     * A place: 1 geometry kind, 2 name, 3 geometry, 4 address lines, 11 phone, 12 sections,
     * 18 references, 22 a flag, 23 and 24 start and end addresses, 123 a flag.
     */
    public static final AnnotatedText SCHEMA_CURRENT = new AnnotatedText("SCHEMA_CURRENT")
            .setCell(533, 1, null).setCell(540, 2, null).setCell(539, 3, SCHEMA_LEGACY)
            .setCell(1052, 4, null).setCell(540, 11, null).setCell(1050, 12, null)
            .setCell(1050, 18, null).setCell(536, 22, WireMessage.TRUE).setCell(540, 23, null)
            .setCell(540, 24, null).setCell(536, 123, WireMessage.FALSE);

    /** A directions waypoint: 1 query, 2 its geometry, 3 fingerprint, 4 a flag. */
    public static final AnnotatedText WAYPOINT_LOCATION = new AnnotatedText("WAYPOINT_LOCATION")
            .setCell(540, 1, null).setCell(539, 2, SCHEMA_LEGACY).setCell(540, 3, null)
            .setCell(536, 4, WireMessage.FALSE);

    /** The saved form of a route's endpoint: 1 source, 2 name. */
    public static final AnnotatedText WAYPOINT = new AnnotatedText("WAYPOINT")
            .setCell(533, 1, null).setCell(540, 2, null);

    /**
     * A step of a route leg: 1 kind, 2 name, 3 metres, 4 icon width, 5 width, 6 value, 7 note,
     * 8 scheduled and 9 actual time, 10 record, 11 detail, 12 icon key, 13 place text, 14 whether
     * it ends the route, 15 delay, 16 text, 17 extensions, 18 texts, 19 to 21, 22 records.
     */
    public static final AnnotatedText ROUTE_STEP = new AnnotatedText("ROUTE_STEP")
            .setCell(533, 1, new Long(0)).setCell(540, 2, null).setCell(533, 3, null)
            .setCell(533, 4, null).setCell(533, 5, null).setCell(540, 6, null)
            .setCell(540, 7, null).setCell(539, 8, timestampSchema)
            .setCell(539, 9, timestampSchema).setCell(533, 10, null).setCell(540, 11, null)
            .setCell(546, 12, null).setCell(540, 13, null).setCell(536, 14, WireMessage.TRUE)
            .setCell(533, 15, null).setCell(540, 16, null).setCell(1045, 17, null)
            .setCell(1052, 18, null).setCell(533, 19, null).setCell(533, 20, null)
            .setCell(533, 21, null).setCell(1051, 22, null).setCell(540, 100, null)
            .setCell(540, 101, null);

    /**
     * A route leg: 1 metres, 2 seconds, 3 travel mode, 4 departure and 5 arrival time, 6 summary,
     * 7 the line group (8 its geometry, 9 the first point of each step, two bytes each), 10 the
     * steps, 11 status.
     */
    public static final AnnotatedText STEP = new AnnotatedText("STEP")
            .setCell(533, 1, null).setCell(533, 2, null).setCell(533, 3, null)
            .setCell(539, 4, timestampSchema).setCell(539, 5, timestampSchema)
            .setCell(540, 6, null)
            .setCell(1050, 7, new AnnotatedText("OFFSET_POLYLINE")
                    .setCell(539, 8, SCHEMA_LEGACY).setCell(537, 9, null))
            .setCell(1051, 10, ROUTE_STEP).setCell(533, 11, null).setCell(540, 100, null)
            .setCell(540, 101, null);

    /** An endpoint of a route reply: 6 alternatives kind, 7 the waypoints, 15 panorama id. */
    public static final AnnotatedText ROUTE_ENDPOINT = new AnnotatedText("ROUTE_ENDPOINT")
            .setCell(533, 6, null).setCell(1051, 7, WAYPOINT_LOCATION).setCell(540, 15, null);

    /** Records of a route (1 a group of 2 id, 3 bytes; 17 page) and its endpoints (5). */
    public static final AnnotatedText SECTION = new AnnotatedText("SECTION")
            .setCell(1050, 1, new AnnotatedText("ICON_DEFINITION").setCell(546, 2, null)
                    .setCell(537, 3, null))
            .setCell(1050, 5, ROUTE_ENDPOINT).setCell(533, 17, new Long(1));

    /**
     * Directions reply (type 28): 1 kind, 2 travel mode, 3 date and 4 depart or arrive, 5 the
     * endpoints, 8 the trips (9 a leg), 10 records, 11 tag, 12 notices, 13 units, 14 extras,
     * 16 extensions, 17 alternate modes.
     */
    public static final AnnotatedText ROUTE = new AnnotatedText("ROUTE")
            .setCell(533, 1, null).setCell(1045, 2, null).setCell(539, 3, timestampSchema)
            .setCell(533, 4, null).setCell(1050, 5, ROUTE_ENDPOINT)
            .setCell(1050, 8, new AnnotatedText("TRIP").setCell(1051, 9, STEP))
            .setCell(539, 10, SECTION).setCell(540, 11, null).setCell(1051, 12, null)
            .setCell(533, 13, new Long(0)).setCell(1051, 14, null).setCell(1051, 16, null)
            .setCell(1050, 17, new AnnotatedText("ALTERNATE_MODE").setCell(533, 18, null));

    /** A saved route: 1 label, 2 the reply, 3 its endpoints as asked, 4 leg, 5 step. */
    public static final AnnotatedText ENVELOPE = new AnnotatedText("ENVELOPE")
            .setCell(540, 1, null).setCell(539, 2, ROUTE).setCell(1051, 3, WAYPOINT)
            .setCell(533, 4, null).setCell(533, 5, null);

    /** Records of a directions request: 1 the records' page (a group), 2 page, 3 ids. */
    public static final AnnotatedText SUMMARY = new AnnotatedText("SUMMARY")
            .setCell(539, 1, null).setCell(533, 2, new Long(1)).setCell(1043, 3, null);

    /**
     * Directions request (type 28): 1 travel mode, 2 the waypoints, 3 date, 4 depart or arrive,
     * 5 leg count, 6 records, 7 reroute state, 8 alternate marker, 9 options, 10 extras, 11 to 14
     * flags.
     */
    public static final AnnotatedText INDEXED = new AnnotatedText("INDEXED")
            .setCell(1045, 1, null).setCell(1051, 2, WAYPOINT_LOCATION)
            .setCell(539, 3, timestampSchema).setCell(533, 4, new Long(0))
            .setCell(533, 5, new Long(3)).setCell(539, 6, SUMMARY).setCell(533, 7, new Long(0))
            .setCell(545, 8, new Long(0)).setCell(539, 9, null).setCell(1051, 10, null)
            .setCell(536, 11, WireMessage.FALSE).setCell(536, 12, WireMessage.TRUE)
            .setCell(536, 13, WireMessage.FALSE).setCell(536, 14, WireMessage.FALSE);

    public static final AnnotatedText DEVICE_RESPONSE = new AnnotatedText("DEVICE_RESPONSE");

    public static final AnnotatedText DEVICE_SCHEMA = new AnnotatedText("DEVICE_SCHEMA");

    /** A friend's profile photo asked (type 48): 1 the friend's id, 2 width, 3 height. */
    public static final AnnotatedText ITEM_SCHEMA = new AnnotatedText("ITEM_SCHEMA")
            .setCell(275, 1, null).setCell(277, 2, null).setCell(277, 3, null);

    public static final AnnotatedText LEAF = new AnnotatedText("LEAF");

    public static final AnnotatedText NODE = new AnnotatedText("NODE");

    public static final AnnotatedText PAYLOAD_READ_FORMAT = new AnnotatedText("PAYLOAD_READ_FORMAT");

    public static final AnnotatedText PAYLOAD_WRITE_FORMAT = new AnnotatedText("PAYLOAD_WRITE_FORMAT");

    /** A point geometry: 1 kind, 2 point, 13 location. */
    public static final AnnotatedText POINT_NODE = new AnnotatedText("POINT_NODE")
            .setCell(277, 1, null).setCell(283, 2, POINT).setCell(283, 13, null);

    /** The profile photos request (type 48): repeated 1, each a photo asked. */
    public static final AnnotatedText REQUEST_SCHEMA = new AnnotatedText("REQUEST_SCHEMA")
            .setCell(1051, 1, ITEM_SCHEMA);

    public static final AnnotatedText RESPONSE = new AnnotatedText("RESPONSE");

    /** Its reply: 1 status, 2 the detail (1 code), and per photo asked a group 3 with 4 its bytes. */
    public static final AnnotatedText RESPONSE_SCHEMA = new AnnotatedText("RESPONSE_SCHEMA")
            .setCell(277, 1, null).setCell(283, 2, new AnnotatedText("DETAIL").setCell(277, 1, null))
            .setCell(1050, 3, new AnnotatedText("PROFILE_PHOTO").setCell(537, 4, null));

    public static final AnnotatedText TREE_ROOT = new AnnotatedText("TREE_ROOT");

    public static final AnnotatedText actionDescriptor = new AnnotatedText("actionDescriptor");

    public static final AnnotatedText clientMessage = new AnnotatedText("clientMessage");

    /** Search reply detail: 2 and 7 labels, 8 the display name. */
    public static final AnnotatedText detailSchema = new AnnotatedText("detailSchema")
            .setCell(540, 2, null).setCell(540, 7, null).setCell(540, 8, null);

    /** The sharing setting (type 51): 1 the mode, 2 a flag, 3 the setting's number. */
    public static final AnnotatedText graphicsDescriptor = new AnnotatedText("graphicsDescriptor")
            .setCell(277, 1, null).setCell(536, 2, null).setCell(277, 3, null);

    /**
     * The location report (type 52): 1 the location (POINT_NODE), 2 its accuracy, 3 its source,
     * 4 set by hand, 5 the time it is sent, 6 sent from a provider's callback.
     */
    public static final AnnotatedText locationReport = new AnnotatedText("locationReport")
            .setCell(283, 1, POINT_NODE).setCell(277, 2, null).setCell(540, 3, null)
            .setCell(536, 4, null).setCell(533, 5, null).setCell(536, 6, null);

    /** The type 51 request: 1 the setting (graphicsDescriptor). */
    public static final AnnotatedText envelopeDescriptor = new AnnotatedText("envelopeDescriptor")
            .setCell(283, 1, graphicsDescriptor);

    /** Reverse lookup reply: 1 kind, a group 2 per address (1 its kind: 1, repeated 2 lines). */
    public static final AnnotatedText incomingSchema = new AnnotatedText("incomingSchema")
            .setCell(277, 1, null).setCell(1051, 2, new AnnotatedText("addressSchema")
                    .setCell(283, 1, new AnnotatedText("addressKind").setCell(277, 1, null))
                    .setCell(1052, 2, null));

    public static final AnnotatedText messageDescriptor = new AnnotatedText("messageDescriptor");

    public static final AnnotatedText messageFormat = new AnnotatedText("messageFormat");

    /** Reverse lookup: 1 the point (POINT_NODE), 2 kind, 3 the area (VIEWPORT), 4 a flag. */
    public static final AnnotatedText outgoingSchema = new AnnotatedText("outgoingSchema")
            .setCell(283, 1, POINT_NODE).setCell(533, 2, new Long(1L)).setCell(539, 3, VIEWPORT)
            .setCell(536, 4, WireMessage.TRUE);

    public static final AnnotatedText pageRequestType = new AnnotatedText("pageRequestType");

    /**
     * A panorama's properties: 1 its data (2 a flag, 3 and 17 sizes, 4 to 7, 8 the id, 9 zoom
     * levels, 10 the point, 11 to 16), 33 its projection (34 the heading, 35 to 41), 49 its links
     * (50, 51, a group 52 per link: 53 heading in 1/65536 turns, 54 id, 55 colour, 56, 57 texts).
     */
    public static final AnnotatedText panoramaSchema = new AnnotatedText("panoramaSchema")
            .setCell(282, 1, new AnnotatedText("panoramaData").setCell(536, 2, WireMessage.FALSE)
                    .setCell(533, 3, new Long(0L)).setCell(533, 17, new Long(2000L))
                    .setCell(277, 4, null).setCell(277, 5, null).setCell(533, 6, new Long(512L))
                    .setCell(533, 7, new Long(512L)).setCell(284, 8, null).setCell(533, 9, new Long(4L))
                    .setCell(283, 10, POINT).setCell(540, 11, "").setCell(540, 12, "")
                    .setCell(540, 13, "").setCell(277, 14, null).setCell(277, 15, null)
                    .setCell(533, 16, new Long(1L)))
            .setCell(282, 33, new AnnotatedText("panoramaProjection").setCell(533, 34, new Long(0L))
                    .setCell(533, 35, new Long(0L)).setCell(533, 36, new Long(0L))
                    .setCell(533, 37, new Long(0L)).setCell(533, 38, new Long(3L))
                    .setCell(533, 39, new Long(80000000L)).setCell(533, 40, new Long(-90000000L))
                    .setCell(533, 41, new Long(90000000L)))
            .setCell(282, 49, new AnnotatedText("panoramaLinks").setCell(533, 50, new Long(450000L))
                    .setCell(533, 51, new Long(500000L))
                    .setCell(1050, 52, new AnnotatedText("panoramaLink").setCell(533, 53, new Long(0L))
                            .setCell(284, 54, null).setCell(533, 55, new Long(-2130839438L))
                            .setCell(540, 56, "").setCell(540, 57, "")));

    /** Street view reply: 2 the id, 3 the properties, 17 the tiles (19 zoom, a group 22 per tile:
     *  23 x, 24 y, 25 the image), 33, 34. */
    public static final AnnotatedText readSchema = new AnnotatedText("readSchema")
            .setCell(540, 2, null).setCell(539, 3, panoramaSchema)
            .setCell(538, 17, new AnnotatedText("panoramaTiles").setCell(277, 19, null)
                    .setCell(277, 20, null).setCell(277, 21, null)
                    .setCell(1050, 22, new AnnotatedText("panoramaTile").setCell(277, 23, null)
                            .setCell(277, 24, null).setCell(281, 25, null)))
            .setCell(540, 33, null).setCell(536, 34, WireMessage.FALSE);

    /** The reply to a friends list update (type 47): 1 status, 2 the detail (1 code). */
    public static final AnnotatedText requestReadDescriptor = new AnnotatedText("requestReadDescriptor")
            .setCell(277, 1, null).setCell(283, 2, new AnnotatedText("DETAIL").setCell(277, 1, null));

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

    /** A friends list update (type 47): id lists 1 and 4 to 8, names 2 and 3. */
    public static final AnnotatedText requestWriteDescriptor = new AnnotatedText("requestWriteDescriptor")
            .setCell(1043, 1, null).setCell(1052, 2, null).setCell(1052, 3, null)
            .setCell(1043, 4, null).setCell(1043, 5, null).setCell(1043, 6, null)
            .setCell(1043, 7, null).setCell(1043, 8, null);

    /** The reply to a friend record (type 38): 1 type, 2 the detail (1 status). */
    public static final AnnotatedText responseDescriptor = new AnnotatedText("responseDescriptor")
            .setCell(277, 1, null).setCell(283, 2, new AnnotatedText("DETAIL").setCell(277, 1, null));

    public static final AnnotatedText responseType = new AnnotatedText("responseType");

    /** A friend record's picture: 1 its bytes, 2 a text, 3 and 4 numbers. */
    public static final AnnotatedText savedDataDescriptor = new AnnotatedText("savedDataDescriptor")
            .setCell(537, 1, null).setCell(540, 2, null).setCell(533, 3, null)
            .setCell(533, 4, null);

    /**
     * A friend record (type 38): 1 the status message, 2 a name, 3 the code, 4 the picture, 5 a
     * note, 6 a flag.
     */
    public static final AnnotatedText savedEntryDescriptor = new AnnotatedText("savedEntryDescriptor")
            .setCell(540, 1, null).setCell(540, 2, null).setCell(533, 3, null)
            .setCell(539, 4, savedDataDescriptor).setCell(540, 5, null).setCell(536, 6, null);

    public static final AnnotatedText schema = new AnnotatedText("schema");

    public static final AnnotatedText serverMessage = new AnnotatedText("serverMessage");

    /**
     * Street view request: 1 a panorama id or 2 a point, 17 what to send back, 33 the tiles asked
     * (34 the kind, 35 size, 36 how many, a group 37 per tile: 39 x, 40 y), 49 to 52 flags.
     */
    public static final AnnotatedText serverSchema = new AnnotatedText("serverSchema")
            .setCell(540, 1, null).setCell(539, 2, POINT).setCell(533, 52, new Long(-1L))
            .setCell(538, 17, new AnnotatedText("panoramaWanted").setCell(536, 18, WireMessage.FALSE))
            .setCell(538, 33, new AnnotatedText("panoramaTilesWanted").setCell(283, 34, null)
                    .setCell(277, 35, null).setCell(277, 36, null)
                    .setCell(1050, 37, new AnnotatedText("panoramaTileWanted").setCell(277, 39, null)
                            .setCell(277, 40, null)))
            .setCell(536, 49, null).setCell(536, 50, WireMessage.FALSE).setCell(536, 51, WireMessage.FALSE);

    /**
     * Search reply and saved search: 1 kind, 2 description, 3 query, 4 and 6 texts, 5 a flag,
     * 7 viewport, 8 places, 9 detail, 10 tags, 11 offset, 13 total.
     */
    public static final AnnotatedText summarySchema = new AnnotatedText("summarySchema")
            .setCell(533, 1, null).setCell(540, 2, null).setCell(540, 3, null)
            .setCell(540, 4, null).setCell(536, 5, null).setCell(540, 6, null)
            .setCell(539, 7, VIEWPORT).setCell(1051, 8, null).setCell(539, 9, detailSchema)
            .setCell(1052, 10, null).setCell(533, 11, null).setCell(533, 13, null);

    /** Kind of the street view tiles asked: 1 to 3, 16 the kinds, 17 and 18 flags. */
    public static final AnnotatedText timedSchema = new AnnotatedText("timedSchema")
            .setCell(533, 1, null).setCell(533, 2, null).setCell(533, 3, null)
            .setCell(1045, 16, null).setCell(536, 17, WireMessage.FALSE)
            .setCell(536, 18, WireMessage.TRUE);

    public static final AnnotatedText updateReadDescriptor = new AnnotatedText("updateReadDescriptor");

    public static final AnnotatedText waypointType = new AnnotatedText("waypointType");
}
