package unnamed;

/**
 * Schemas of the location-service report (request type 41): the request wraps the device,
 * options and location records of SchemaTable; the reply holds a status and the platform key.
 */
public final class LocationSchemas {

    /** Field 1 version, field 2 the report body (SchemaTable.authDescriptor). */
    public static final AnnotatedText requestDescriptor = new AnnotatedText("LOCATION_REQUEST")
            .setCell(277, 1, null).setCell(283, 2, SchemaTable.authDescriptor);

    /** Field 1 status, field 2 the reply body: results (field 2) and the platform key (field 3). */
    public static final AnnotatedText responseDescriptor = new AnnotatedText("LOCATION_REPLY")
            .setCell(277, 1, null).setCell(283, 2, SchemaTable.schema1104);
}
