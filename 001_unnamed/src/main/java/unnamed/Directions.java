/*
 * Holds a requested route's endpoints, decoded legs, notices and extensions, and reads and writes
 * them as nested wire messages. readDirections reads a length-prefixed envelope and picks a
 * concrete subclass from a classifier field. It then hands the envelope to decode, which takes the
 * label, shown step and leg position and passes the route body to parseBody; readRoute parses a
 * bare route body the same way. parseBody fills legs, endpoints, alternates, notices and the input
 * source's record store for a fresh reply, but while rerouting it only updates the first leg.
 * write rebuilds the envelope layout that decode reads. legIndex picks the current leg, which most
 * accessors delegate to, and pointIndex picks a step within that leg.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Subclasses supply the leg cap, the starting leg and the option encoding. The ItemList and
 * ListEntry methods expose the current leg's steps as selectable items.
 */
public abstract class Directions extends MenuNode implements Persistable, Context, ItemList, ListEntry {

    // guards nextId
    private static final Object lock = new Object();

    /**
     * Format strings are looked up once at class load. getDescription fills the range format with
     * a start and end time, and the duration format with that range plus a duration text.
     */
    private static final String labelRangeFormat = LocationReporter.getStringById(521);
	private static final String labelDurationFormat = LocationReporter.getStringById(354);

	private static final String startLabel = LocationReporter.getStringById(266);

	private static final String endLabel = LocationReporter.getStringById(371);

    /**
     * Assigned once per instance from the shared counter and used as the base of getGlobalLegId.
     */
    private final int uniqueId;

    /**
     * Route status from body field 1, or -1 before parsing. Back and forward moves need 3,
     * isActiveState accepts 1 and 3 to 6, and parseBody sets 4 when the body has no route type or
     * has too many legs.
     */
    public int state = -1;

    /**
     * Read and written only through the static getCurrentStep and setCurrentStep helpers.
     */
    private int currentStep;

    /**
     * First value of body field 2: 0 makes isDrivingRoute true and 1 makes isWalkingRoute true; it
     * stays -1 until a body with that field is parsed.
     */
    private int routeType = -1;

    public int listIndex;

    public int version;

    public InputSource inputSource;

    public boolean loaded;

    public Waypoint fromPlace;

    public Waypoint toPlace;

    public Waypoint[] fromAlternates;

    public Waypoint[] toAlternates;

    public WireMessage options;

    public Date timestamp;

    public int offset;

    /**
     * Index into legs; getCurrentLeg does no bounds check, so it must stay inside legs while legs
     * is set.
     */
    public int legIndex;

    /**
     * Step within the current leg. setLegIndex resets it to 0, and setPointIndex adjusts routeMode
     * from its sign.
     */
    public int pointIndex;

    /**
     * Starts empty so getNoticeCount and write work before any body is parsed.
     */
    public LocationReporter[] notices = new LocationReporter[0];

    /**
     * Number of legs decoded, which can be below the body's field 8 count when getMaxLegCount caps
     * it; write encodes only this many legs.
     */
    public int legCount;

    /**
     * Null until a body with both endpoints is parsed. An entry is null when its step message did
     * not build a valid leg.
     */
    public AuthManager[] legs;

    public WireMessage[] extensions = new WireMessage[0];

    /**
     * write stores pointIndex as envelope field 5 only when this is not 3.
     */
    public byte routeMode;

    public int distanceUnits;

    public WireMessage timeInfo;

    public int[] extraFlags;

    public WireMessage[] extraMessages;

    /**
     * Both flags start true unless state is 3. They are then set from each endpoint's type field,
     * so isForwardAllowed and isBackwardAllowed need state 3 and a matching endpoint.
     */
    private boolean forwardRestricted;

    private boolean backwardRestricted;

    public boolean rerouteRequested;

    /**
     * A value of 1 means rerouting, which sends parseBody down its update branch; encodeWithIndex
     * sends this as field 7.
     */
    public int rerouteState;

    /**
     * Snapshot taken by savePlaces and put back by restoreSavedPlaces.
     */
    private Waypoint savedFromPlace;

    private Waypoint savedToPlace;

    public String tag;

    /** The step a route read back shows (its envelope's field 5), or -1 for its step list. */
    public int durationSeconds;

    /** Alternate-route request marker sent as field 8 by transit requests: -1 or 1, 0 for none. */
    public int cost;

    /**
     * Shared id counter, changed only under lock.
     */
    private static int nextId = 1;

	/**
	 * Time readRoute measures from when it logs parse time; the four-argument constructor sets it
	 * again.
	 */
	private long createdAt;

    /**
     * True only when every non-null leg has a non-empty name; getDescription then appends the
     * current leg's name.
     */
    private boolean allStepsNamed;

    public abstract int getMaxLegCount();

    public abstract int getInitialLegIndex();

    public static String getStartLabel(){
		return startLabel;
	}

    public static String getEndLabel(){
		return endLabel;
	}

    /**
     * getLegCount counts nodes of the current leg and is 0 without legs. The index equal to that
     * count minus one gets one separator and every other index gets the other, so with no legs
     * only -1 matches.
     */
    public String getStopTypeText(int index, InputSource source){
        return index == getLegCount() - 1 ?
            UIHelper.makeSeparator('\u0065') : UIHelper.makeSeparator('\u0074');
    }

    /**
     * Passes no requests, so parseBody builds endpoints from the body's own location messages.
     * Event 22 then logs the milliseconds since createdAt, tagged by whether a reroute was in
     * progress.
     */
    public final boolean readRoute(DataInput input) throws IOException{
		WireMessage node = Place.readMessage(Protocol.ROUTE, input);

        boolean ok = parseBody(node, null);

        long elapsed = System.currentTimeMillis() - createdAt;

        if(isRerouting()) EventLogger.recordEvent((short) 22, "T", new StringBuffer().append(elapsed).toString());
        else 
            EventLogger.recordEvent((short) 22, "r", new StringBuffer().append(elapsed).toString());

        return ok;
    }

    /**
     * Global indices are mapped to leg-local ones and both ends are included: if start maps to 2
     * and end to 5, the result holds points 2 to 5, four entries. A negative bound returns the
     * leg's own points array, and no legs gives null.
     */
    public final Coordinate[] getLegsInRange(int start, int end){
        AuthManager leg = getCurrentLeg();
        if(leg == null) return null;

        if(start >= 0 && end >= 0){
            int localStart = leg.toLocalIndex(start);
            int localEnd = leg.toLocalIndex(end);
            Coordinate[] result = new Coordinate[localEnd - localStart + 1];
            for(int i = localStart; i <= localEnd; i++)
                result[i - localStart] = leg.points[i];
            return result;
        }
        else{
            return leg.points;
        }
    }

    /**
     * A flag of 1 uses the leg encoder's point node. Any other flag builds a point node with the
     * encoded location in field 13 and field 1 set to 4.
     */
    public static WireMessage toPointNode(Coordinate point, int flag){
		if( flag != 1 ){
			WireMessage node = new WireMessage(Protocol.POINT_NODE);

        	node.setMessage(13, AuthManager.encodeLocation(point));
			node.setInt(1, 4);
			return node;
		}
		else{
            return AuthManager.encodePointNode(point);
        }
    }

    public final int identity(int value){
        return value;
    }

    /**
     * Resetting pointIndex keeps the step from the previous leg from indexing into a leg with a
     * different step count.
     */
    public final void setLegIndex(int newLegIndex){
        legIndex = newLegIndex;
        pointIndex = 0;
    }

    /**
     * Returns the new value so callers can assign and use it in one expression; the same holds for
     * setPointIndexOf.
     */
    public static int setCurrentStep(Directions dir, int newStep){
        dir.currentStep = newStep;
        return newStep;
    }

    public static int setPointIndexOf(Directions dir, int newPointIndex){
        dir.pointIndex = newPointIndex;
        return newPointIndex;
    }

	public final WireMessage getExtension(int index){
		return extensions[index];
	}

	public final Coordinate[] getAllLegs(){
        return getLegsInRange(-1, -1);
    }

    public final DateFieldScreen getEndpoints(){
        return new DateFieldScreen(fromPlace, toPlace, options);
    }

    public Directions(Context ctx, InputSource source){
        // Endpoints and encoded options are taken from the context at construction time.
        this(ctx.getFromPlace(), ctx.getToPlace(), ctx.encodeOptions(), source);
    }

    public Directions(Waypoint start, Waypoint end, WireMessage options, InputSource source){
        this(source);
        fromPlace = start;
        toPlace = end;
        this.options = options;
        legs = null;
        // -1 is the value decode also uses when envelope field 5 is absent.
        durationSeconds = -1;
        createdAt = System.currentTimeMillis();
    }

    public static void writePlace(WireMessage node, Waypoint place){
		WireMessage child = AuthManager.encodeWaypoint(place);
        node.addMessage(2, child);
    }

    /**
     * Chains this reply to an alternate-route request onto the route it was asked for: that route
     * takes the legs found, and its cost becomes 1 when legs were found and -1 when none were.
     */
    public final void chainPrevious(Directions previous){
        if(legs != null && legs.length > 0){
            previous.legs = legs;
            previous.legCount = legCount;
            // The earlier route's old leg index may not fit the new legs array, so it is reset to
            // that route's initial leg.
            previous.setLegIndex(previous.getInitialLegIndex());
            previous.cost = 1;
        } else {
            previous.cost = -1;
        }
    }

    /** True when the route has a title (the label set from field 1 of the reply). */
    public final boolean hasLabel(){
        return !TextUtil.isEmpty(label);
    }

    public final int getGlobalLegId(){
        // Offsets the instance id by the current leg, for example uniqueId 5 and legIndex 2 give
        // 7.
        return uniqueId + legIndex;
    }

    public final int getTypeCode(){
        return 28;
    }

    public final int getNoticeCount(){
        return notices.length;
    }

    public static int getCurrentStep(Directions dir){
        return dir.currentStep;
    }

    public final int getPointIndex(){
        return pointIndex;
    }

	public final byte getRouteMode(){
		return routeMode;
	}

    public static Waypoint getToPlaceOf(Directions dir){
        return dir.toPlace;
    }

    public final Waypoint getToPlace(){
        return toPlace;
    }

    public final Waypoint getFromPlace(){
        return fromPlace;
    }

	public final Coordinate[] getLegPoints(){
		return getCurrentLeg().legPoints;
	}

    public final WireMessage getLegNode(){
        return getCurrentLeg().nodeMessage;
    }

	public final int getLegDuration(){
		return getCurrentLeg().duration;
	}

    public final int getLegType(){
        return getCurrentLeg().legType;
    }

    public final boolean isLegRestricted(){
        return getCurrentLeg().restricted;
    }

	public final boolean isLegFerry(){
		return getCurrentLeg().ferry;
	}

	public final boolean isAvailable(){
		return true;
	}

    public final boolean isExpired(){
        return false;
    }

    /**
     * Only states 1, 3, 4, 5 and 6 count as active; -1 (unparsed) and 2 do not.
     */
    public final boolean isActiveState(){
        switch(state){
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;

            default:
                return false;
        }
    }

    public static boolean isPermitted(){
        // True exactly when the reporter is not enabled by default.
        boolean enabled = LocationReporter.isEnabledByDefault();
        return !enabled;
    }

    public static int getStateFromFlag(WireMessage node){
        // 4 when field 13 is present, otherwise 1.
        return !node.has(13) ? 1 : 4;
    }

    public static int getCountFromData(WireMessage node){
        byte[] data = node.getBytes(9);
        // One plus one per four bytes of field 9, with integer division: 12 bytes give 4, 10 bytes
        // give 3, and a missing field gives 1.
        return data != null ? data.length / 4 + 1 : 1;
    }

    private static boolean isSimpleType(WireMessage node){
		// Types 0 and 1 let parseBody replace the endpoint from the reply; type 2 instead marks
		// the direction restricted.
		int type = node.getInt(6);
		if(type == 0 || type == 1 ) return true;
		return false;
    }
	
    public final LocationReporter getNotice(int location){
        // Out-of-range positions give null instead of throwing.
        if(location < 0 || location >= notices.length) return null;
        return notices[location];
    }

    public final ZoomLevel createLegPath(MapTileManager mapTileManager){
        // legs must be set; an out-of-range legIndex gives null, otherwise the level framing the
        // leg's start and end points around its center.
        if(legIndex < 0 || legIndex >= legs.length) return null;
        AuthManager leg = legs[legIndex];
        return mapTileManager.findCenterLevel(new Coordinate[] {leg.startPoint, leg.endPoint}, AuthManager.centerOf(leg));
    }

    public final AuthManager getCurrentLeg(){
        // No bounds check on legIndex; a null result means nothing has been parsed yet.
        return legs != null ? legs[legIndex] : null;
    }

    public final boolean isBackwardAllowed(){
        // Moves are allowed only in state 3 and only when the matching endpoint was not marked
        // restricted while parsing.
        return state == 3 && !backwardRestricted ? true : false;
    }

    public final boolean isForwardAllowed(){
        return state == 3 && !forwardRestricted ? true : false;
    }

    public final boolean isOutdated(){
        // True when the inherited selectedIndex holds a selection, that is, it differs from
        // noIndex.
        return selectedIndex != MenuNode.noIndex ? true : false;
    }

    public final boolean isWalkingRoute(){
        return routeType == 1 ? true : false;
    }

	public final boolean isRerouting(){
		return rerouteState == 1 ? true : false;
    }

    public final boolean hasExtensions(){
        return extensions.length > 0 ? true : false;
    }

    public final boolean hasAlternatePlaces(){
        return fromAlternates != null || toAlternates != null ? true : false;
    }

	public final boolean isDrivingRoute(){
		return routeType == 0 ? true : false;
	}

    public final boolean isNotRerouting(){
        boolean rerouting = isRerouting();
        return !rerouting;
    }

    public final int getPointCount(){
        // 0 when there are no legs, so loops over steps do nothing before parsing.
        AuthManager leg = getCurrentLeg();
        return leg != null ? leg.getPointCount() : 0;
    }

	public final int getLegCount(){
		// Counts nodes of the current leg, not entries of legs.
		AuthManager leg = getCurrentLeg();
		return leg != null ? leg.getNodeCount() : 0;
	}

	public final boolean hasPointFlag(int point){
		// This and the following delegates call the current leg directly and so need legs to be
		// set.
		return getCurrentLeg().hasFlag(point);
    }

    public final int getPointValue(int point){
        return getCurrentLeg().getPointValue(point);
    }

    public final long getPointTime(int point){
        return getCurrentLeg().getPointTime(point);
    }

    public final void setLegOffset(int leg){
        getCurrentLeg().setLegOffset(leg);
    }

    public final void clearLegOffset(int leg){
        getCurrentLeg().clearLegOffset(leg);
    }

    public final Column getPointAt(int index){
        return getCurrentLeg().getPointAt(index);
    }

    public final AuthManager getLegAt(int index){
        return getCurrentLeg().getLegAt(index);
    }

    public final Column getCurrentPoint(){
        // The item at pointIndex of the current leg.
        return getPointAt(pointIndex);
    }

	public final void restoreSavedPlaces(){
		// Sets both endpoints to null if savePlaces was never called.
		fromPlace = savedFromPlace;
		toPlace	= savedToPlace;
	}

	public final void savePlaces(){
		savedFromPlace = fromPlace;
		savedToPlace = toPlace;
	}

	public final void requestReroute(){
		// The next parseBody takes the update branch; it clears rerouteRequested but leaves
		// rerouteState as it is.
		rerouteState = 1;
        rerouteRequested = true;
    }

	public final void markLoaded(){
		loaded = true;
    }

    public final void markUnloaded(){
        loaded = false;
    }

    public final void setToPlace(Waypoint place){
        toPlace = place;
    }

    public final void setFromPlace(Waypoint place){
        fromPlace = place;
    }

    public final void setRouteMode(byte mode){
        routeMode = mode;
    }

    /**
     * A non-negative index moves mode 0 to 1 and leaves other modes alone: mode 0 with index 2
     * becomes 1, and mode 2 stays 2. A negative index always sets mode 0.
     */
    public final void setPointIndex(int value){
        pointIndex = value;
        if(value >= 0){
            if(routeMode == 0) routeMode = 1;
        }else{
            routeMode = 0;
        }
    }

	public final boolean hasPointsWithValue(){
		// Runs over the current leg's step count and asks that leg for each sub-leg; true at the
		// first non-negative default offset.
		for(int i = 0; i < getPointCount(); i++)
            if(getLegAt(i).getDefaultOffset() >= 0)
                return true;
        return false;
    }
	
	public final boolean hasLegNodes(){
        // Skips null entries but needs legs itself to be set.
        for (int i = 0; i < legs.length; i++) {
            if (legs[i] != null && legs[i].nodeMessage != null)
                return true;
		}
        return false;
    }

    public final boolean hasValidEndpoint(){
        // hasTo is only checked when hasFrom fails, so the result is true when either endpoint is
        // a coordinate alternative.
        boolean hasFrom = fromPlace != null && fromPlace.isCoordinateAlt();
        boolean hasTo = !hasFrom && toPlace != null && toPlace.isCoordinateAlt();
        return hasFrom || hasTo;
    }

    public final boolean hasDisplayName(){
        // A panorama id on either endpoint is enough; otherwise the current leg decides, which
        // needs legs to be set.
        return fromPlace != null && !TextUtil.isEmpty(fromPlace.streetViewPanoramaId) || toPlace != null && !TextUtil.isEmpty(toPlace.streetViewPanoramaId) ? true : getCurrentLeg().isNamed();
    }

    public static Waypoint mergePlace(Waypoint existing, Waypoint parsed){
        // Takes the parsed place when there is nothing to keep or the existing one is only a
        // query.
        if(existing == null || existing.isQuery()) return parsed;

        String name;
        // Sources 3 and 4 keep their own name. Otherwise the parsed name is used, or the parsed
        // query when that name is empty; the panorama id always comes from the parsed place.
        if(existing.source == 4 || existing.source == 3)
            name = existing.name;
        else if(TextUtil.isEmpty(parsed.name))
            name = parsed.query;
        else
            name = parsed.name;

        return Waypoint.withNameAndPanoramaId(existing, name, parsed.streetViewPanoramaId);
    }

    public static WireMessage wrapWithData(WireMessage inner, byte[] data){
		// Inner message goes in field 8, and the data bytes go in field 9 only when non-null.
		WireMessage outer = new WireMessage(null);
        outer.setMessage(8, inner);

		if(data != null)
            outer.setBytes(9, data);

        return outer;
    }

    /**
     * Writes the primary place first in field 7 and each alternate that differs from it after, so
     * decodePlaces finds the primary at index 0. Field 6 is 1 when alternates exist and 0
     * otherwise.
     */
    private static WireMessage encodePlaces(Waypoint primary, Waypoint[] alternates){
        WireMessage node = new WireMessage(Protocol.SECTION);
		node = node.getChild(5);

		node.setInt(6, alternates != null ? 1 : 0);

		WireMessage child = AuthManager.encodeWaypoint(primary);
        node.addMessage(7, child);

        if(alternates != null){
			for(int i = 0; i < alternates.length; i++){
				Waypoint place = alternates[i];
				if( !place.equals(primary)){
					child = AuthManager.encodeWaypoint(place);
					node.addMessage(7, child);
                }
            }
        }

        return node;
    }

    /**
     * Only modes 1 and 2 carry alternates. A list of zero or one place gives null, so a lone
     * candidate counts as no alternates, while mode 1 with three entries gives an array of three,
     * primary included.
     */
    public static Waypoint[] decodePlaces(WireMessage node){
        int mode = node.getInt(6);
		int count = node.getCount(7);

        if( mode != 2 && mode != 1 )
            return null;

        Waypoint[] places = new Waypoint[count];
		for( int i = 0; i < places.length; i++ ){
			WireMessage child  = node.getMessageAt(7, i );
            places[i] = Waypoint.fromSearchProto(child, node);
        }
		return places.length <= 1 ? null : places;
    }

/**
 * The stream is an int length followed by that many envelope bytes, as write produces. The
 * classifier's field 2 picks the subclass: 1 and 2 map to their own types and any other value to
 * the response type.
 */
public static Directions readDirections(DataInput input, InputSource source) throws IOException {
    WireMessage envelope = new WireMessage(Protocol.ENVELOPE);
    int length = input.readInt();
    if(length < 0) {
        throw new IOException("Malformed directions stream.");
    }
    // The cast means the DataInput must also be an InputStream, such as a DataInputStream.
    envelope.mergeFrom((InputStream) input, length);

    WireMessage classifier = envelope.getMessage(2);
    int type = classifier.getInt(2);

    Directions result;
    switch(type) {
        case 1:
            result = new RecordItem(source);
            break;
        case 2:
            result = new DataRecord(source);
            break;
        default:
            result = new DirectionsResponse(source);
            break;
    }

    // A decode failure is reported as the same IOException as a negative length.
    if(!result.decode(envelope)) {
        throw new IOException("Malformed directions stream.");
    }

    return result;
}

    public final String getDescription(){
		// Builds a time range from the leg node's stored time and the leg's own stored time, only
		// when both format to non-empty text.
		StringBuffer sb = new StringBuffer();

        String start = TimeUtil.formatStoredTime(getLegNode());
        String end = TimeUtil.formatStoredTime(getCurrentLeg().storedTime);

        start = (!TextUtil.isEmpty(start) && !TextUtil.isEmpty(end)) ? TextUtil.formatTwoArgs(labelRangeFormat, start, end) : "";

        // For ferry legs, duration text from getLegType is appended alone or combined with the
        // range. Without a ferry, a positive leg duration is shown as a distance in distanceUnits,
        // and the leg name follows when every step is named.
        if( isLegFerry() ){
			end = TimeUtil.formatDuration(getLegType());

            if(!TextUtil.isEmpty(start)){
                sb.append(TextUtil.formatTwoArgs(labelDurationFormat, start, end));
            }else sb.append(end);
        }

        if( sb.length() == 0 && getLegDuration() > 0 )
			sb.append(DistanceFormat.formatDistance(getLegDuration(), distanceUnits));

        if (allStepsNamed) {
			if( sb.length() > 0 )
				sb.append(" ");
            sb.append(getCurrentLeg().name);
        }
		return sb.toString();
    }

    /**
     * Page goes in field 2 and each source key is added to field 3. Field 1 always carries a child
     * whose field 16 is 0.
     */
    public final WireMessage encodeSummary(){
        WireMessage summary = new WireMessage(Protocol.SUMMARY);

        if(inputSource != null){
            summary.setInt(2, inputSource.page);

			long[] ids = inputSource.getKeys();

			for(int i = 0; i < ids.length; i++){
				summary.addLong(3, ids[i]);
			}
        }

        WireMessage child = new WireMessage(null);
		child.addInt(16, 0);
        summary.setMessage(1, child);
        return summary;
    }

/**
 * Field 3 holds the endpoint protos that write stores. They are passed as requests, so parseBody
 * prefers them over the body's own locations.
 */
public final boolean decode(WireMessage message) {
    WireMessage[] requests = new WireMessage[message.getCount(3)];
    for(int i = 0; i < requests.length; i++) {
        requests[i] = message.getMessageAt(3, i);
    }

    if(message.has(1)) {
        String label = message.getString(1);
        setLabel(label);
    }

    // Envelope field 5, which write fills from pointIndex, is read back here with -1 when absent.
    durationSeconds = Place.getIntOrDefault(message, 5, -1);
    WireMessage body = message.getMessage(2);
    boolean ok = parseBody(body, requests);

    if(timeInfo != null) {
        // The stored value is in seconds; the multiplication is done in long to give milliseconds
        // for Date.
        long millis = timeInfo.getLong(1) * 1000L;
        timestamp = new Date(millis);
    }

    if(ok) {
        long legPos = Place.getLongOrZero(message, 4);
        // The stored leg position is applied only when it fits legs, or when there are no legs at
        // all; with three legs, a position of 5 leaves the initial leg from parseBody in place.
        if(legs == null || (legPos >= 0 && legPos < legs.length)) {
            setLegIndex((int) legPos);
        }
    }

    return ok;
}

	/**
	 * Walks field 8, then 9, then 10 and collects every field 12 id. The Hashtable maps each id to
	 * itself and acts as a set, so duplicate ids collapse into one.
	 */
	private static Hashtable collectIds(WireMessage node){
		Hashtable hash = new Hashtable();

		int count = node.getCount(8);
		for(int i = 0; i < count; i++ ){
			WireMessage child = node.getMessageAt(8, i);

			int n = child.getCount(9);
			for(int j = 0; j < n; j++){
				WireMessage step = child.getMessageAt(9, j);

				int m = step.getCount(10);

				for(int k = 0; k < m; k++){
					WireMessage item = step.getMessageAt(10, k);
					if(item.has(12)){
						Long id = new Long(item.getLong(12));
						hash.put(id, id);
					}
				}
			}
		}
		return hash;
	}

public final boolean parseBody(WireMessage body, WireMessage[] requests) {
    // A fresh reply first drops the old legs, so a body without route data leaves none behind.
    if(!isRerouting()) {
        legs = null;
        legCount = 0;
        distanceUnits = body.getInt(13);

        // A body with no route type sets state 4 and returns true without legs.
        if(body.getCount(2) > 0) {
            routeType = body.getEnumInt(2, 0);
            legIndex = getInitialLegIndex();
            state = body.getInt(1);
            // Both directions start restricted unless the state is 3.
            forwardRestricted = (state != 3);
            backwardRestricted = (state != 3);

            if(body.has(3)) {
                timeInfo = body.getMessage(3);
                offset = Place.getIntField(body, 4);
            }

            tag = body.getString(11);

            // Endpoints, legs, notices and the rest are read only when there are exactly two place
            // sections. Otherwise the method returns true with legs null and those other fields
            // unchanged.
            if(body.getCount(5) == 2) {
                WireMessage fromPlaceMsg = body.getMessageAt(5, 0);
                WireMessage fromLocation = fromPlaceMsg.getMessageAt(7, 0);
                // The endpoint is replaced only for a simple type. A request proto at the matching
                // index wins over the body's own location, which is merged with the known place
                // instead.
                forwardRestricted = isSimpleType(fromPlaceMsg);

                if(forwardRestricted) {
                    if(requests == null || requests.length < 1) {
                        Waypoint parsed = Waypoint.fromSearchProto(fromLocation, fromPlaceMsg);
                        fromPlace = mergePlace(fromPlace, parsed);
                    } else {
                        fromPlace = Waypoint.fromProto(requests[0], fromLocation);
                    }
                }

                fromAlternates = decodePlaces(fromPlaceMsg);
                forwardRestricted |= (fromPlaceMsg.getInt(6) == 2);

                WireMessage toPlaceMsg = body.getMessageAt(5, 1);
                WireMessage toLocation = toPlaceMsg.getMessageAt(7, 0);
                backwardRestricted = isSimpleType(toPlaceMsg);

                if(backwardRestricted) {
                    if(requests == null || requests.length < 2) {
                        Waypoint parsed = Waypoint.fromSearchProto(toLocation, toPlaceMsg);
                        toPlace = mergePlace(toPlace, parsed);
                    } else {
                        toPlace = Waypoint.fromProto(requests[1], toLocation);
                    }
                }

                toAlternates = decodePlaces(toPlaceMsg);
                byte toPlaceSearch = toPlaceMsg.getInt(6) == 2 ? (byte) 1 : (byte) 0;
                backwardRestricted |= toPlaceSearch == 1;

                legCount = body.getCount(8);
                // Caps the legs at getMaxLegCount and marks the route state 4: a cap of 3 with 5
                // legs in the body keeps 3.
                if(legCount > getMaxLegCount()) {
                    legCount = getMaxLegCount();
                    state = 4;
                }

                legs = new AuthManager[legCount];
                allStepsNamed = true;

                try {
                    for(int i = 0; i < legCount; i++) {
                        WireMessage stepWrapper = body.getMessageAt(8, i);
                        WireMessage stepMessage = stepWrapper.getMessage(9);
                        // A step that does not build a valid leg is stored as null and does not
                        // affect allStepsNamed.
                        AuthManager authManager = new AuthManager(this, stepMessage);
                        authManager = authManager.valid ? authManager : null;
                        legs[i] = authManager;

                        if(legs[i] != null && TextUtil.isEmpty(legs[i].name)) {
                            allStepsNamed = false;
                        }
                    }
                } catch(OutOfMemoryError e) {
                    legCount = toPlaceSearch;
                    legs[legCount] = null;
                    if(legCount == 0) {
                        state = 4;
                    }
                }

                // Each notice takes strings from fields 1 and 2, and field 3 with an empty
                // default.
                int noticeCount = body.getCount(12);
                notices = new LocationReporter[noticeCount];

                for(int i = 0; i < noticeCount; i++) {
                    WireMessage noticeMsg = body.getMessageAt(12, i);
                    notices[i] = new LocationReporter(
                        this,
                        noticeMsg.getString(1),
                        noticeMsg.getString(2),
                        Place.getStringOrEmpty(noticeMsg, 3)
                    );
                }

                // The counter is reused for extension messages in field 16.
                noticeCount = body.getCount(16);
                extensions = new WireMessage[noticeCount];

                for(int i = 0; i < noticeCount; i++) {
                    extensions[i] = body.getMessageAt(16, i);
                }

                // The page comes from section field 17. Record bytes from field 3 are stored under
                // their field 2 id unless that id is in the table retainKeys returns; when it
                // returns null, every record is stored.
                if(inputSource != null) {
                    WireMessage section = body.getMessage(10);

                    if(section != null) {
                        inputSource.setPage(section.getInt(17));
                    }

                    Hashtable ids = inputSource.retainKeys(collectIds(body));

                    if(section != null) {
                        int recordCount = section.getCount(1);

                        for(int i = 0; i < recordCount; i++) {
                            WireMessage recordWrapper = section.getMessageAt(1, i);
                            if(recordWrapper != null) {
                                long recordId = recordWrapper.getLong(2);
                                if(ids == null || !ids.containsKey(new Long(recordId))) {
                                    byte[] recordData = recordWrapper.getBytes(3);
                                    inputSource.put(recordData, recordId);
                                }
                            }
                        }
                    }
                }

                // Field 14 messages are kept whole, with their field 1 value copied into
                // extraFlags at the same index.
                int messageCount = body.getCount(14);
                extraFlags = new int[messageCount];
                extraMessages = new WireMessage[messageCount];

                for(int i = 0; i < messageCount; i++) {
                    WireMessage extra = body.getMessageAt(14, i);
                    extraFlags[i] = extra.getInt(1);
                    extraMessages[i] = extra;
                }

                loaded = true;
                return true;
            }
        } else {
            state = 4;
        }

        return true;
    } else {
        // While rerouting only legs[0] changes, and a placeholder leg is made first if there are
        // none. A body with field 1 at 0 and at least one step updates it from the first step;
        // anything else resets it.
        boolean initialized = false;
        rerouteRequested = false;

        if(legs == null || legs.length == 0) {
            legs = new AuthManager[1];
            legs[0] = new AuthManager(this, false);
            initialized = true;
        }

        if(body.getInt(1) == 0 && body.getCount(8) > 0) {
            WireMessage stepWrapper = body.getMessageAt(8, 0);
            WireMessage stepMessage = stepWrapper.getMessage(9);
            AuthManager.updateFrom(legs[0], stepMessage, initialized);
        } else {
            AuthManager.reset(legs[0], 0);
        }

        loaded = true;
        return true;
    }
}

    public final void write(DataOutput output) throws IOException{
		// Mirrors decode: route in field 2, from and to protos in field 3 in that order, the label
		// in 1, pointIndex in 5 unless the mode is 3, and legIndex in 4.
		WireMessage envelope = new WireMessage(Protocol.ENVELOPE);

		WireMessage node = new WireMessage(Protocol.ROUTE);
        int i;

        node.setInt(1, state);
        node.setInt(2, routeType);
		if(timestamp != null){
			WireMessage child = TimeUtil.toTimestamp(timestamp);
			node.setMessage(3, child);
		}
        node.setInt(4, version);
        node.setInt(13, distanceUnits);

        node.addMessage(5, encodePlaces(fromPlace, fromAlternates));
        node.addMessage(5, encodePlaces(toPlace, toAlternates));

        // Only the first legCount legs are written, each as a step inside a field 8 wrapper.
        for(i = 0; i < legCount; i++){
			WireMessage child = node.getChild(8);
			WireMessage grandChild = new WireMessage (Protocol.STEP);
            legs[i].encodeTo(grandChild);
            child.addMessage(9, grandChild);
            node.addMessage(8, child);
        }

        for(i = 0; i < notices.length; i++){
            WireMessage noticeMsg = notices[i].buildRequest();
            node.addMessage(12, noticeMsg);
        }

        for(i = 0; i < extensions.length; i++){
			node.addMessage(16, extensions[i]);
			}

        // The section is rebuilt from ids found in the steps just encoded, and only non-empty
        // records are included. Hashtable enumeration order is unspecified, so record order can
        // differ from the read order.
        if(inputSource != null){
            Hashtable ids = collectIds(node);
            WireMessage section = new WireMessage(Protocol.SECTION);
			section.setInt(17, inputSource.page);
            Enumeration keys = ids.keys();

            while(keys.hasMoreElements()){
				long id = ((Long)keys.nextElement()).longValue();
				byte[] record  = inputSource.getDataByKey(id);

				if(record != null  && record.length != 0){
					WireMessage child = section.getChild(1);
					child.setLong(2, id);
					child.setBytes(3, record);
					section.addMessage(1, child);
                }
            }

            node.setMessage(10, section);
        }

        for(i = 0; i < extraMessages.length; i++){
			node.addMessage(14, extraMessages[i]);
		}

		envelope.setMessage(2, node);
        // Both endpoints must be set here.
        envelope.addMessage(3, fromPlace.toProto());
        envelope.addMessage(3, toPlace.toProto());

		if( !TextUtil.isEmpty(getLabelOrEmpty())){
			envelope.setString(1, getLabelOrEmpty());
        }

        if( routeMode != 3 )
            envelope.setInt(5, pointIndex);

        envelope.setInt(4, legIndex);

		// Int length prefix, then the bytes, the layout readDirections reads back; the output must
		// also be an OutputStream.
		output.writeInt(envelope.computeSize());
		envelope.writeTo((OutputStream)output);
    }

    /**
     * Builds a request message: index in field 1, from and to in field 2 in that order, leg cap in
     * 5, reroute state in 7, options in 9 when set, field 11 true, and extra messages in 10.
     */
    public final WireMessage encodeWithIndex(int index){
		WireMessage node = new WireMessage(Protocol.INDEXED);
		node.addInt(1, index);

        writePlace(node, fromPlace);
        writePlace(node, toPlace);

		node.setInt(5, getMaxLegCount());
		node.setInt(7, rerouteState);

        if(options != null)
            node.setMessage(9, options);

        node.setBool(11, true);

        for(int i = 0; i < extraMessages.length; i++)
            node.addMessage(10, extraMessages[i]);

        return node;
    }

    public abstract void writeTo(DataOutput output) throws IOException;

    public Directions(InputSource source) {
        // Empty arrays keep write and encodeWithIndex working before any body is parsed.
        extraFlags = new int[0];
        extraMessages = new WireMessage[0];

        inputSource = source;

        int id;
        // Increments under the lock so instances made on different threads get distinct ids; the
        // counter starts at 1, so the first id is 2.
        synchronized (lock) {
            id = nextId + 1;
            nextId = id;
        }
        uniqueId = id;

        createdAt = System.currentTimeMillis();
    }

    public abstract WireMessage encodeOptions();

    public int getTypeId() {
        return getTypeCode();
    }

    public boolean isEnabled() {
        return isAvailable();
    }

    public boolean isExclusive() {
        return isAvailable();
    }

    public boolean isPersistent() {
        return isExpired();
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return readRoute(in);
    }

    /** The steps of the current leg are the route's items, as the step panel lists them. */
    public int getItemCount() {
        return getPointCount();
    }

    public Column getItemAt(int index) {
        // Out-of-range indices give null; with no legs every index does.
        return index >= 0 && index < getPointCount() ? getPointAt(index) : null;
    }

    public int getCount() {
        return getItemCount();
    }

    public Column getItem(int index) {
        return getItemAt(index);
    }

    /** The selected step. */
    public int getSelectedIndex() {
        return pointIndex;
    }

    public void setSelectedIndex(int index) {
        // Goes through setPointIndex so the display mode follows the new selection.
        setPointIndex(index);
    }

    public Column getSelectedItem() {
        return getItemAt(pointIndex);
    }

    /** How the route shows: 0 on the map, 1 a step on the map, 2 its details, 3 the step list. */
    public int getMode() {
        return routeMode;
    }

    public void setMode(byte mode) {
        setRouteMode(mode);
    }

    /** True when the route starts at the current location. */
    public final boolean usesCurrentLocation(){
        return fromPlace != null && fromPlace.isCoordinateAlt();
    }

    /** True when the route has two fixed endpoints, so it can be run the other way. */
    public final boolean isReversible(){
        return fromPlace != null && toPlace != null && !fromPlace.isCoordinateAlt();
    }
}
