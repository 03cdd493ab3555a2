/*
 * An immutable route point built only through static factories, each stamping a source code: 0 for
 * a query alone, 1 or 2 for bare coordinates, 3 for the full field set, 4 for a place, 5 for a
 * query plus coordinates; fromProto keeps whatever code the message carries. equals and hashCode
 * cover all six fields with null-tolerant checks, so equal waypoints hash alike and can serve as
 * map keys. toString prints only the non-null fields, and toMessage writes only the source and a
 * non-empty name.
 */
package unnamed;

public final class Waypoint
{
	public final String streetViewPanoramaId;
	public final Coordinate coordinates;
	public final String fingerprint;
	public final String name;
	public final String query;
	public final int source;

	public boolean isSource2()
	{
		return (this.source == 2);
	}

	public boolean isSource1()
	{
		return (this.source == 1);
	}

	/**
	 * Source 0 is the code fromQuery assigns.
	 */
	public boolean isQuerySource()
	{
		return (this.source == 0);
	}

	/**
	 * Same six fields that equals compares, combined with the multiplier 31; null fields add 0.
	 */
	public int hashCode()
	{
		int result = 1;
		result = 31 * result + this.source;
		result = 31 * result + (this.query == null ? 0 : this.query.hashCode());
		result = 31 * result + (this.coordinates != null ? this.coordinates.hashCode() : 0);
		result = 31 * result + (this.fingerprint != null ? this.fingerprint.hashCode() : 0);
		result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
		result = 31 * result + (this.streetViewPanoramaId != null ? this.streetViewPanoramaId.hashCode() : 0);
		return result;
	}

	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("Waypoint {");
		// The source is always printed; fromQuery("cafe") gives Waypoint {source=0, query="cafe"}.
		sb.append(new StringBuffer().append("source=").append(this.source).toString());
		if (this.query != null)
			sb.append(new StringBuffer().append(", query=\"").append(this.query).append("\"").toString());
		if (this.coordinates != null)
			sb.append(new StringBuffer().append(", coordinates=").append(this.coordinates).toString());
		if (this.fingerprint != null)
			sb.append(new StringBuffer().append(", fingerprint=\"").append(this.fingerprint).append("\"").toString());
		if (this.name != null)
			sb.append(new StringBuffer().append(", name=\"").append(this.name).append("\"").toString());
		if (this.streetViewPanoramaId != null)
			sb.append(new StringBuffer().append(", streetViewPanoramaId=\"").append(this.streetViewPanoramaId).append("\"").toString());
		sb.append("}");
		return sb.toString();
	}

	/**
	 * The message carries the source in field 1 and the name in field 2 when non-empty; query,
	 * coordinates, fingerprint and panorama id are not written.
	 */
	public ProtoMessage toMessage()
	{
		final ProtoMessage result = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1110);
		result.setInt(1, this.source);
		if (StringUtil.isNullOrEmpty(this.name) == false)
		{
			result.setString(2, this.name);
		}
		return result;
	}

	public boolean equals(final Object other)
	{
		boolean result;
		if (this == other)
		{
			result = true;
		}
		else if ((other instanceof Waypoint))
		{
			final Waypoint otherWaypoint = (Waypoint) other;
			if ((this.source == otherWaypoint.source) && (equalOrBothNull(this.query, otherWaypoint.query)) && (equalOrBothNull(this.coordinates, otherWaypoint.coordinates)) && (equalOrBothNull(this.fingerprint, otherWaypoint.fingerprint)) && (equalOrBothNull(this.name, otherWaypoint.name)) && (equalOrBothNull(this.streetViewPanoramaId, otherWaypoint.streetViewPanoramaId)))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Both null is true; null a against non-null b is false; otherwise the result comes from
	 * a.equals(b).
	 */
	private static boolean equalOrBothNull(final Object a, final Object b)
	{
		boolean result;
		if ((a == null) && (b == null))
		{
			result = true;
		}
		else if (a != null)
		{
			result = (a.equals(b));
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Private, so every instance comes from one of the factories below.
	 */
	private Waypoint(final int source, final String query, final Coordinate coordinates, final String fingerprint, final String name, final String streetViewPanoramaId)
	{
		this.source = source;
		this.query = query;
		this.coordinates = coordinates;
		this.fingerprint = fingerprint;
		this.name = name;
		this.streetViewPanoramaId = streetViewPanoramaId;
	}

	public static Waypoint fromFullFields(final String query, final Coordinate coordinates, final String fingerprint, final String name, final String panoramaId)
	{
		return new Waypoint(3, query, coordinates, fingerprint, name, panoramaId);
	}

	/**
	 * Copies source, query, coordinates and fingerprint from original and replaces only name and
	 * panorama id; original is left unchanged.
	 */
	public static Waypoint withPanorama(final Waypoint original, final String name, final String panoramaId)
	{
		return new Waypoint(original.source, original.query, original.coordinates, original.fingerprint, name, panoramaId);
	}

	public static Waypoint fromQueryAndCoordinates(final String query, final Coordinate coordinates)
	{
		return new Waypoint(5, query, coordinates, null, null, null);
	}

	public static Waypoint fromCoordinates(final Coordinate coordinates)
	{
		return new Waypoint(1, null, coordinates, null, null, null);
	}

	public static Waypoint fromCoordinatesAlt(final Coordinate coordinates)
	{
		return new Waypoint(2, null, coordinates, null, null, null);
	}

	public static Waypoint fromQuery(final String query)
	{
		return new Waypoint(0, query, null, null, null, null);
	}

	/**
	 * The place's title becomes the query and its name becomes the name, with source 4 and no
	 * fingerprint or panorama id.
	 */
	public static Waypoint fromPlace(final Place place)
	{
		final String placeName = place.getName();
		final Coordinate coordinates = place.getLocation();
		final String sourceName = place.getTitle();
		return new Waypoint(4, sourceName, coordinates, null, placeName, null);
	}

	/**
	 * Source and name come from wrapper fields 1 and 2; query, coordinates and fingerprint from
	 * infoMessage fields 1, 2 (a nested message) and 3; panorama id stays null.
	 */
	public static Waypoint fromProto(final ProtoMessage wrapper, final ProtoMessage infoMessage)
	{
		final int sourceValue = (wrapper).getInt(1);
		final String sourceName = (wrapper).getString(2);
		final String query = (infoMessage).getString(1);
		final String fingerprint = (infoMessage).getString(3);
		final Coordinate coordinates = FixedVector.parseCoordinate((infoMessage).getMessage(2));
		return new Waypoint(sourceValue, query, coordinates, fingerprint, sourceName, null);
	}

	/**
	 * Same reads from infoMessage as fromProto, but the source is fixed at 3 by fromFullFields,
	 * the name is null and the panorama id comes from field 15 of locationMessage.
	 */
	public static Waypoint fromProtoPair(final ProtoMessage infoMessage, final ProtoMessage locationMessage)
	{
		final String query = (infoMessage).getString(1);
		final String fingerprint = (infoMessage).getString(3);
		final Coordinate coordinates = FixedVector.parseCoordinate((infoMessage).getMessage(2));
		final String streetViewPanoramaId = (locationMessage).getString(15);
		return Waypoint.fromFullFields(query, coordinates, fingerprint, null, streetViewPanoramaId);
	}

	/**
	 * Maps the place like fromPlace but through fromFullFields, so the source is 3 instead of 4
	 * and the panorama id is kept.
	 */
	public static Waypoint fromSearchResult(final Place place)
	{
		final String query = place.getTitle();
		final Coordinate coordinates = place.getLocation();
		final String placeName = place.getName();
		final String streetViewPanoramaId = place.getPanoId();
		return Waypoint.fromFullFields(query, coordinates, null, placeName, streetViewPanoramaId);
	}
}
