package unnamed;

/**
 * One step of a street-level photo walk along a route: the panorama id, the point and the label of the
 * step. Written as those three fields separated by U+0004, the point as "lat,lon".
 */
public final class PanoramaStep {
    private static final char SEPARATOR = '\u0004';

    public final String panoramaId;
    public final Item point;
    public final String label;

    public PanoramaStep(String panoramaId, Item point, String label) {
        this.panoramaId = panoramaId;
        this.point = point;
        this.label = label;
    }

    public String serialize() {
        return new StringBuffer(TextUtil.encode(panoramaId)).append(SEPARATOR)
                .append(point != null ? point.toString() : "").append(SEPARATOR)
                .append(TextUtil.encode(label)).toString();
    }

    /** Reads what serialize wrote; missing fields stay null. */
    public static PanoramaStep deserialize(String text) {
        String[] fields = TextUtil.split(text, SEPARATOR);
        String id = fields[0].length() > 0 ? fields[0] : null;
        Item point = fields.length > 1 ? Item.parse(fields[1]) : null;
        String label = fields.length > 2 ? fields[2] : null;
        return new PanoramaStep(id, point, label);
    }

    /** The step as a directions end point, whichever end it is asked for. */
    public Waypoint toLocationRecord(Object end) {
        return Waypoint.ofPlace(label, point, null, label, panoramaId);
    }
}
