package unnamed;

/**
 * Schemas of the friend-position lookup sent by PlayerSession; it has the same layout as the
 * location-service report.
 */
public final class Schemas {

    /** Request: version and report body. */
    public static final AnnotatedText stateSchema = LocationSchemas.requestDescriptor;

    /** Reply: status, then results and platform key. */
    public static final AnnotatedText sessionSchema = LocationSchemas.responseDescriptor;
}
