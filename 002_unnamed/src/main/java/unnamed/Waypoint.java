/*
 * Holds an immutable route end point: a source code plus an optional query, coordinates,
 * fingerprint, name and panorama id. It is built only through static factories, which fix the
 * source (0 query only, 1 and 2 coordinates, 3 place, 4 reader, 5 query with coordinates) or, in
 * fromProtos, read it from a record. Equality and hashing cover all six fields, while toProto
 * writes only the source and the name.
 */
package unnamed;

public final class Waypoint {

  public final String name;
  public final Item coordinates;
  public final String fingerprint;
  public final String query;
  public final String streetViewPanoramaId;
  public final int source;

  public final boolean isSourceTwo() { return source == 2; }

  /** Source 2 stands for the phone's own location. */
  public final boolean isCurrentLocation() { return isSourceTwo(); }

  public final boolean isSourceOne() { return source == 1; }

  public final boolean isSourceZero() { return source == 0; }

  public final int hashCode() {
    // Starts from 31 + source and folds in each field as result * 31 + its hash, with null
    // counting as 0, in the same field order equals uses. For example, fromQuery(null) has source
    // 0 and goes 31, 961, 29791, and so on, because every field adds 0.
    int result = 31 + source;
    result = (result * 31) + (query == null ? 0 : query.hashCode());
    result = (result * 31) + (coordinates != null ? coordinates.hashCode() : 0);
    result = (result * 31) + (fingerprint != null ? fingerprint.hashCode() : 0);
    result = (result * 31) + (name == null ? 0 : name.hashCode());
    result = (result * 31) + (streetViewPanoramaId != null ? streetViewPanoramaId.hashCode() : 0);
    return result;
	}

  public final String toString() {
    StringBuffer info = new StringBuffer();
    info.append("Waypoint {");
    // The source is always printed; each other field appears only when non-null, with string
    // fields in quotes.
    info.append(new StringBuffer("source=").append(source).toString());
    if (query != null)
      info.append(new StringBuffer(", query=\"").append(query).append("\"").toString());
    if (coordinates != null)
      info.append(new StringBuffer(", coordinates=").append(coordinates).toString());
    if (fingerprint != null)
      info.append(
          new StringBuffer(", fingerprint=\"").append(fingerprint).append("\"").toString());
    if (name != null)
      info.append(new StringBuffer(", name=\"").append(name).append("\"").toString());
    if (streetViewPanoramaId != null)
      info.append(new StringBuffer(", streetViewPanoramaId=\"").append(streetViewPanoramaId)
          .append("\"")
          .toString());
    info.append("}");
    return info.toString();
	}

  public final DataRecord toProto() {
    DataRecord proto = new DataRecord(MessageKind.WAYPOINT_TYPE);
    // Field 1 holds the source and field 2 the name, the same numbers fromProtos reads from its
    // first record. A null or empty name is left unset, and the query, coordinates, fingerprint
    // and panorama id are not written.
    proto.setInt(1, source);
    if (!TextUtil.isEmpty(name))
      proto.setString(2, name);
    return proto;
	}

  public final boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof Waypoint))
      return false;
    Waypoint otherWaypoint = (Waypoint) other;
    // Any differing field makes the ternary yield false; it yields true only when the source and
    // all five object fields match.
    return source != otherWaypoint.source
        || !objectsEqual(query, otherWaypoint.query)
        || !objectsEqual(coordinates, otherWaypoint.coordinates)
        || !objectsEqual(fingerprint, otherWaypoint.fingerprint)
        || !objectsEqual(name, otherWaypoint.name)
        || !objectsEqual(streetViewPanoramaId,
            otherWaypoint.streetViewPanoramaId) ? false
                : true;
  }

  private static boolean objectsEqual(Object a, Object b) {
    // Two nulls are equal, and a null against a non-null is unequal; otherwise the left value's
    // equals decides.
    return a == null && b == null ? true : a != null ? a.equals(b) : false;
  }

  private Waypoint(int source, String query, Item coordinates, String fingerprint, String name,
      String streetViewPanoramaId) {
    this.source = source;
    this.query = query;
    this.coordinates = coordinates;
    this.fingerprint = fingerprint;
    this.name = name;
    this.streetViewPanoramaId = streetViewPanoramaId;
  }

  public static Waypoint ofPlace(String query, Item coordinates, String fingerprint,
      String name, String streetViewPanoramaId) {
    return new Waypoint(3, query, coordinates, fingerprint, name,
        streetViewPanoramaId);
  }

  /**
   * Keeps the source, query, coordinates and fingerprint of the given waypoint and replaces only
   * the name and panorama id, either of which may be null.
   */
  public static Waypoint withNameAndPanorama(Waypoint otherWaypoint,
      String name, String streetViewPanoramaId) {
    return new Waypoint(otherWaypoint.source, otherWaypoint.query,
        otherWaypoint.coordinates, otherWaypoint.fingerprint, name, streetViewPanoramaId);
  }

  public static Waypoint ofQueryAndCoordinates(String query,
      Item coordinates) {
    return new Waypoint(5, query,
        coordinates, null, null, null);
  }

  public static Waypoint fromCoordinates(Item coordinates) {
    return new Waypoint(1, null, coordinates, null, null,
        null);
  }

  public static Waypoint fromPoint(Item coordinates) {
    return new Waypoint(2, null, coordinates, null, null,
        null);
  }

  /** The phone's location as an end point. */
  public static Waypoint fromLocation(Item coordinates) {
    return fromPoint(coordinates);
  }

  public static Waypoint fromQuery(String query) {
    return new Waypoint(0, query, null, null, null, null);
  }

  /**
   * Uses source 4, with the reader's address text as the query and its label as the name; the
   * fingerprint and panorama id stay null.
   */
  public static Waypoint fromReader(Checker reader) {
    String label = reader.getLabel();
    Item coordinates = reader.getPoint();
    String query = reader.getAddressText();
    return new Waypoint(4, query, coordinates, null, label,
        null);
  }

  /**
   * The source and name come from the first record, and the query (field 1), coordinates (field 2)
   * and fingerprint (field 3) come from the second. The panorama id is always null here.
   */
  public static Waypoint fromProtos(DataRecord placeProto,
      DataRecord protoPlace) {
    int source = placeProto.getInt(1);
    String name = placeProto.getString(2);
    String query = protoPlace.getString(1);
    String fingerprint = protoPlace.getString(3);
    Item coordinates = EmptyTile.pointFromRecord(protoPlace.getRecord(2));
    return new Waypoint(source, query, coordinates, fingerprint, name, null);
  }

  /**
   * Reads the same place fields as fromProtos, but ofPlace fixes the source to 3, the name is null
   * and the panorama id comes from field 15 of the second record.
   */
  public static Waypoint fromProtosWithNames(DataRecord protoPlace,
      DataRecord namesProto) {
    String query = protoPlace.getString(1);
    Item coordinates = EmptyTile.pointFromRecord(protoPlace.getRecord(2));
    String fingerprint = protoPlace.getString(3);
    String streetViewPanoramaId = namesProto.getString(15);
    return ofPlace(query, coordinates, fingerprint, null, streetViewPanoramaId);
  }

  /**
   * Like fromReader, but with source 3 instead of 4 and the reader's panorama id kept; the
   * fingerprint is null.
   */
  public static Waypoint fromReaderFull(Checker reader) {
    String query = reader.getAddressText();
    Item coordinates = reader.getPoint();
    String label = reader.getLabel();
    String streetViewPanoramaId = reader.getPanoramaId();
    return ofPlace(query, coordinates, null, label, streetViewPanoramaId);
  }
}
