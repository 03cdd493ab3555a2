/*
 * Map tile loader that steps back and forth through an array of NavigationView entries. startLoad
 * picks the neighbouring entry. If that entry names a different map, startLoad begins an inherited
 * load and parks the index in pendingIndex. If it names the same map, it commits at once through
 * refreshView. refreshView copies the entry's cleaned label and status text and derives rotation
 * and pinRotation from the entry's pointA, location and pointB coordinates. drawOverlay then turns
 * pinRotation into an arrow. setEntries and startLoad share the inherited monitor lock.
 */
package unnamed;

public final class ChoiceWidget extends MapTileLoader {
	  
	/**
	 * Index into entries of the entry shown now; pendingIndex holds the one waiting to be
	 * committed, or -1 after a commit.
	 */
	private int currentIndex;
	private String description;
	private NavigationView[] entries;
	private boolean hasPin;
	
	private String loadedMapName;
	
	
	private int pendingIndex;
	private int pinRotation;

	/**
	 * Hands the longitude and latitude differences from `from` to `to` to FixedVector.wrapAngle;
	 * both rotation fields are filled from this result.
	 */
	private static int compareDistance(Coordinate from, Coordinate to) {
		final int dLatitude = to.latitude - from.latitude;
		return FixedVector.wrapAngle(to.longitude - from.longitude, dLatitude);
	}
	
	/**
	 * Returns null past either end of entries, for example when going backward from index 0 (index
	 * -1).
	 */
	private NavigationView getNeighbor(boolean forward) {
		final int neighborIndex = forward ? currentIndex + 1 : currentIndex - 1;
		if (neighborIndex >= 0 && neighborIndex < entries.length) {
			return entries[neighborIndex];
		}
		return null;
	}
	
	
	/**
	 * Precondition: pendingIndex must be a valid index into entries; it is cleared to -1 once
	 * copied into currentIndex.
	 */
	private void refreshView() {
		this.currentIndex = pendingIndex;
		this.pendingIndex = -1;
		
		NavigationView c = this.entries[this.currentIndex];
		
		// The label is stripped of escapes and its whitespace collapsed before it is exposed
		// through getLoadedMapName.
		loadedMapName = StringUtil.collapseWhitespace(StringUtil.stripEscapes(c.label), true, true, false);
		description = c.statusText;
		
		NavigationView c1 = entries[currentIndex];
		
    final Coordinate startA;
    final Coordinate endA;
    
    final Coordinate startB;
    final Coordinate endB;
		
    // With A and C, A–B sets rotation and B–C sets the pin. With A only, both use A–B and there is
    // no pin. With C only, both use B–C. With neither, rotation is 0 and pinRotation is kept.
    if (c1.pointA != null) {
    	if (c1.pointB != null) {
        startA = c1.pointA;
        endA = c1.location;
        startB = c1.location;
        endB = c1.pointB;
        this.hasPin = true;
      } else {
      	startA = c1.pointA;
      	endA = c1.location;  	
      	startB = c1.pointA;
      	endB = c1.location;  	
      	this.hasPin = false;
      }
      
   } else if (c1.pointB != null) {
    	startA = c1.location;
    	endA = c1.pointB;  	
    	startB = c1.location;
    	endB = c1.pointB;
    	this.hasPin = true;
    } else {
    	this.hasPin = false;
    	this.rotation = 0;
    	return;
    }
    
    this.rotation = compareDistance(startA, endA);
    this.pinRotation = compareDistance(startB, endB);
	}
	
	
	/**
	 * Ignores both arguments and only commits the pending entry through refreshView.
	 */
	public final void restoreRotation(AppState appState, boolean persistent) {
		refreshView();
	}

	
	/**
	 * A neighbour without an origin counts as having no map name, so this returns null for it as
	 * well as past the ends.
	 */
	public final String getMapNameFor(boolean forward) {
		final NavigationView neighbor = getNeighbor(forward);
		if (neighbor != null && neighbor.hasOrigin()) {
			return neighbor.locationName;
		}
		return null;
	}
	
	
	public final String getLoadedMapName() {
		return loadedMapName;
	}
	
	
	public final String getDescription() {
		// Returns no description while the inherited flipped flag is set.
		return flipped ? null : description;
	}
	

	public final boolean isLoading() {
		return true;
	}
	

	/**
	 * Refuses with a localized status message when the neighbour exists but has no origin.
	 * Otherwise it compares map names: a different map starts an inherited load and stores
	 * pendingIndex only if that load actually started. The same map commits immediately without
	 * loading.
	 */
	public final boolean startLoad(boolean forward) {
		synchronized (monitor) {
			final NavigationView neighbor = getNeighbor(forward);
			if (neighbor != null && !neighbor.hasOrigin()) {
				this.menuPanel.showStatus(LocationReporter.getLocaleString(506));
				return false;
			} else {
				final int newIndex = currentIndex + (forward ? 1 : -1);
				if (!currentName.equals(getMapNameFor(forward))) {
					final boolean started = super.startLoad(forward);
					if (started) {
						pendingIndex = newIndex;
					}
					return started;
				} else {
					pendingIndex = newIndex;
					refreshView();
					return true;
				}
			}
		}
	}
	

	public final void setEntries(int index, NavigationView[] newEntries) {
		// The chosen entry is read before taking the lock, so index must already be valid for
		// newEntries.
		final NavigationView c = newEntries[index];
		synchronized (monitor) {
			this.currentIndex = index;
			// Both indices are set to index so that a later refreshView commits this same entry.
			this.pendingIndex = index;
			this.entries = newEntries;
			startWorker(new ServerConnection(this, c.locationName));
		}
	}
	

	/**
	 * The rotation parameter shadows the field; the arrow angle uses the caller's value, not this
	 * widget's own rotation.
	 */
	public final void drawOverlay(GraphicsCanvas canvas, int x, int y, int width, int height, boolean degraded, int rotation, boolean visible) {	
		if (currentState != null && this.hasPin) {
			final int n = x + width / 2;
			// The arrow sits horizontally centred and one sixth of the height above the bottom,
			// e.g. height 120 gives y + 100.
			final int n2 = y + (height - height / 6);
			// Masking to 16 bits wraps a negative difference, e.g. -1 becomes 65535, before
			// toAngle converts it.
			final int angle = FixedVector.toAngle(this.pinRotation - rotation & 0xFFFF);
			UiHelper.getInstance().drawStreetviewArrow(canvas, n, n2, angle, degraded);
		}
	}
	
	
	public ChoiceWidget(MenuPanel menu, int tint) {
		super(menu, tint);
	}

}
