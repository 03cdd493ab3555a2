/*
 * An immutable route point made of a source kind plus optional query, coordinates, fingerprint,
 * name and panorama id. The constructor is private; static factories fix the source (0 query only,
 * 1 and 2 coordinates only, 3 full, 4 from a Place, 5 query with coordinates) or copy it from a
 * proto message. equals and hashCode cover all six fields, with null equal only to null, so two
 * waypoints that differ only in panorama id are unequal.
 */
package unnamed;

public final class Waypoint {
   public final int source;
   public final String query;
   public final Coordinate coordinates;
   public final String fingerprint;
   public final String name;
   public final String streetViewPanoramaId;

   public final boolean isCoordinateAlt() {
      return this.source == 2;
   }

   public final boolean isCoordinate() {
      return this.source == 1;
   }

   public final boolean isQuery() {
      return this.source == 0;
   }

   public final int hashCode() {
      // Folds the six fields in order with multiplier 31, counting null as 0; source 0 with every
      // other field null gives 961 multiplied by 31 four times, 887503681. Equal waypoints
      // therefore hash the same.
      int result = (31 + this.source) * 31;
      int fieldHash;
      if(this.query == null) {
         fieldHash = 0;
      } else {
         fieldHash = this.query.hashCode();
      }

      result = (result + fieldHash) * 31;
      if(this.coordinates != null) {
         fieldHash = this.coordinates.hashCode();
      } else {
         fieldHash = 0;
      }

      result = (result + fieldHash) * 31;
      if(this.fingerprint != null) {
         fieldHash = this.fingerprint.hashCode();
      } else {
         fieldHash = 0;
      }

      result = (result + fieldHash) * 31;
      if(this.name == null) {
         fieldHash = 0;
      } else {
         fieldHash = this.name.hashCode();
      }

      result = (result + fieldHash) * 31;
      if(this.streetViewPanoramaId != null) {
         fieldHash = this.streetViewPanoramaId.hashCode();
      } else {
         fieldHash = 0;
      }

      return result + fieldHash;
   }

   public final String toString() {
      // source is always shown; each other field is added only when non-null, strings in quotes
      // and coordinates through their own toString.
      StringBuffer builder = new StringBuffer();
      builder.append("Waypoint {");
      builder.append(new StringBuffer("source=").append(this.source).toString());
      if(this.query != null) {
         builder.append(new StringBuffer(", query=\"").append(this.query).append("\"").toString());
      }

      if(this.coordinates != null) {
         builder.append(new StringBuffer(", coordinates=").append(this.coordinates).toString());
      }

      if(this.fingerprint != null) {
         builder.append(new StringBuffer(", fingerprint=\"").append(this.fingerprint).append("\"").toString());
      }

      if(this.name != null) {
         builder.append(new StringBuffer(", name=\"").append(this.name).append("\"").toString());
      }

      if(this.streetViewPanoramaId != null) {
         builder.append(new StringBuffer(", streetViewPanoramaId=\"").append(this.streetViewPanoramaId).append("\"").toString());
      }

      builder.append("}");
      return builder.toString();
   }

   /**
    * Writes only source as tag 1 and name as tag 2, skipping a null or empty name; query,
    * coordinates, fingerprint and panorama id are not written here.
    */
   public final WireMessage toProto() {
      WireMessage message = new WireMessage(Protocol.WAYPOINT);
      message.setInt(1, this.source);
      if(!TextUtil.isEmpty(this.name)) {
         message.setString(2, this.name);
      }

      return message;
   }

   public final boolean equals(Object other) {
      if(this != other) {
         if(!(other instanceof Waypoint)) {
            return false;
         }

         Waypoint waypoint = (Waypoint)other;
         if(this.source != waypoint.source || !equalOrNull(this.query, waypoint.query) || !equalOrNull(this.coordinates, waypoint.coordinates) || !equalOrNull(this.fingerprint, waypoint.fingerprint) || !equalOrNull(this.name, waypoint.name) || !equalOrNull(this.streetViewPanoramaId, waypoint.streetViewPanoramaId)) {
            return false;
         }
      }

      return true;
   }

   private static boolean equalOrNull(Object first, Object second) {
      // True when both are null, false when only the first is null, otherwise the result of
      // first.equals(second).
      return first == null && second == null?true:(first != null?first.equals(second):false);
   }

   private Waypoint(int source, String query, Coordinate coordinates, String fingerprint, String name, String streetViewPanoramaId) {
      this.source = source;
      this.query = query;
      this.coordinates = coordinates;
      this.fingerprint = fingerprint;
      this.name = name;
      this.streetViewPanoramaId = streetViewPanoramaId;
   }

   public static Waypoint ofFull(String query, Coordinate coordinates, String fingerprint, String name, String streetViewPanoramaId) {
      return new Waypoint(3, query, coordinates, fingerprint, name, streetViewPanoramaId);
   }

   /**
    * Keeps source, query, coordinates and fingerprint and replaces name and panorama id.
    */
   public static Waypoint withNameAndPanoramaId(Waypoint waypoint, String name, String streetViewPanoramaId) {
      return new Waypoint(waypoint.source, waypoint.query, waypoint.coordinates, waypoint.fingerprint, name, streetViewPanoramaId);
   }

   public static Waypoint ofQueryAndCoordinates(String query, Coordinate coordinates) {
      return new Waypoint(5, query, coordinates, null, null, null);
   }

   public static Waypoint ofCoordinates(Coordinate coordinates) {
      return new Waypoint(1, null, coordinates, null, null, null);
   }

   public static Waypoint ofCoordinatesAlt(Coordinate coordinates) {
      return new Waypoint(2, null, coordinates, null, null, null);
   }

   public static Waypoint ofQuery(String query) {
      return new Waypoint(0, query, null, null, null, null);
   }

   /**
    * Source 4: the place's display title becomes the query and its label the name.
    */
   public static Waypoint fromPlace(Place place) {
      String name = place.getLabel();
      Coordinate coordinates = place.getCoordinate();
      String query = place.getDisplayTitle();
      return new Waypoint(4, query, coordinates, null, name, null);
   }

   /**
    * Source and name come from header tags 1 and 2; query, coordinates and fingerprint come from
    * location tags 1, 2 and 3; panorama id is always null.
    */
   public static Waypoint fromProto(WireMessage header, WireMessage location) {
      int source = header.getInt(1);
      String name = header.getString(2);
      String query = location.getString(1);
      String fingerprint = location.getString(3);
      Coordinate coordinates = AuthManager.coordinateFrom(location.getMessage(2));
      return new Waypoint(source, query, coordinates, fingerprint, name, null);
   }

   public static Waypoint fromSearchProto(WireMessage result, WireMessage details) {
      // A source-3 waypoint with query, coordinates and fingerprint from result tags 1, 2 and 3,
      // no name, and the panorama id from details tag 15.
      return ofFull(result.getString(1), AuthManager.coordinateFrom(result.getMessage(2)), result.getString(3), null, details.getString(15));
   }

   public static Waypoint fromPlaceDetails(Place place) {
      // A source-3 waypoint with the same query, coordinates and name as fromPlace, plus the
      // place's panorama id.
      return ofFull(place.getDisplayTitle(), place.getCoordinate(), null, place.getLabel(), place.getPanoId());
   }
}
