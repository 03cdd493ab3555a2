package unnamed;

import java.util.Vector;

///
/// CellIdLoader
/// 
/// Location request for cell ids that averages the recent cell locations
/// into a single position and radius.
///
public final class CellIdLoader extends LocationRequest
       implements ResultListener {
    //
    // Properties
    //

    private volatile boolean valid = false;
    /**
     * Used only to wake threads waiting on it; no field is guarded by this lock.
     */
    private final Object lock = new Object();

    private final AuthManager authManager;

    private WorldKey worldKey;

    private static int MAX_SAMPLES = 6;
    private Vector samples;
    private Vector sampleTimes;

    //
    // Methods
    //

    /// Whether the key is missing or older than twelve minutes
    private static boolean isStale(WorldKey key) {
        // A null key counts as stale. 720000 ms is 12 × 60 × 1000, so a key exactly twelve minutes
        // old still counts as fresh.
        if (key != null && System.currentTimeMillis() - key.timestamp <= 720000L) {
            return false;
        }
        return true;
    }

    /**
     * Get the name of this request type
     * @return "cellid"
     */
    public final String getStatus() {
        return "cellid";
    }

    /**
     * Always false for this request type.
     */
    public final boolean isSupported() {
        return false;
    }

    /**
     * Get the validity
     * @return the validity
     */
    public final boolean isValid() {
        return valid;
    }

    /**
     * Wake any waiters and clear the authorization manager.
     */
    public final void adjustMode() {
        wakeWaiters();
        authManager.clear();
    }

    /**
     * Constructor
     */
    public CellIdLoader(LocationReporter reporter) {
        super(reporter, true, false);

        // Initialize the authorization manager
        new AuthManager(false, false, false, false,
                        false, false, false, false,
                        false, false, false, false,
                        false, false);
        // The instance built just above is not kept; the field takes whatever getInstance returns.
        authManager = AuthManager.getInstance();
        samples = new Vector(MAX_SAMPLES);
        sampleTimes = new Vector(MAX_SAMPLES);
    }

    private void wakeWaiters() {
        synchronized(lock) {
            lock.notifyAll();
        }
    }

    /// Clears the request flag or reports an error, depending on the
    /// return code
    private void setState(int rc) {
        // Code 2 only clears the pending-request flag. Code 1 reports error 4, and every other
        // code reports error 1.
        switch (rc) {
          case 2:
            requested = false;
            break;

          case 1:
            notifyError(4);
            break;

          default:
            notifyError(1);
            break;
        }
    }

    /// Adds a location to the set of locations to be factored into the
    /// average cell location
    private void recordSample(CellLocationEntry cellEntry) {
        // Report the entry itself first
        if (cellEntry!= null && cellEntry.hasHits()) {
            // Listeners get the raw entry here and the averaged fix from the final update, so one
            // sample yields two updates.
            update(cellEntry.location, -1, -1, cellEntry.hits);
        }

        // Bail if the cell information contains no location
        if (cellEntry == null || !cellEntry.hasHits()) {
            // Null or hitless entries are never stored, so they cannot dilute the average.
            return;
        }

        long now = System.currentTimeMillis();

        // Add the latest sample to the list, and trim the list if it's full
        if (samples.size() == MAX_SAMPLES) {
            samples.removeElementAt(0);
            sampleTimes.removeElementAt(0);
        }
        samples.addElement(cellEntry);
        sampleTimes.addElement(new Long(now));

        // Compute the average location
        long sumLatitude = 0;
        long sumLongitude = 0;
        long sumHits = 0;
        int total = samples.size();
        int sampleCount = 0;
        CellLocationEntry worst = null;
        int maxHits = cellEntry.hits;
        int flatMin = Integer.MAX_VALUE;
        
        Coordinate location = cellEntry.location;
        // Only samples from the last 30 seconds take part in the average.
        long limit = now - 30000;

        // Walk from newest to oldest and stop at the first old sample. Entries are appended in
        // time order, so every earlier one is older too. The sample just added is always inside
        // the window, so sampleCount ends at 1 or more and worst is set.
        for (int i = total - 1; i >= 0; i--) {
            CellLocationEntry sample =
                (CellLocationEntry)samples.elementAt(i);
            long timeStamp = ((Long)sampleTimes.elementAt(i)).longValue();
            if (timeStamp < limit) {
                break;
            }

            Coordinate sampleLocation = sample.location;
            // The sums are longs, so adding up to six int coordinates cannot overflow.
            sumLatitude += sampleLocation.latitude;
            sumLongitude += sampleLocation.longitude;
            sumHits += sample.hits;

            // Remember the sample with the fewest hits
            int hits = sample.hits;
            // The strict comparison keeps the newest sample among ties.
            if (hits < flatMin) {
                flatMin = hits;
                worst = sample;
            }

            sampleCount++;
        }

        // Average the recent samples and estimate the radius
        if (sampleCount != 0) {
            boolean anyOutliers = false;
            long sumVariance = 0;
            location = new Coordinate((int)(sumLatitude / sampleCount),
                                      (int)(sumLongitude / sampleCount));
            // The counted samples are exactly the last sampleCount entries.
            for (int i = total - sampleCount; i < total; i++) {
                CellLocationEntry sample =
                    (CellLocationEntry)samples.elementAt(i);
                long distance =
                    sample.location.roughDistance(location);
                // roughDistance is compared with hits squared and is later passed to isqrtLong, so
                // it is treated as a squared distance.
                if (distance >
                    sample.hits * sample.hits) {
                    anyOutliers = true;
                }
                sumVariance += distance;
            }
            if (anyOutliers) {
                // Radius is (sum of hits + root of summed distances) / count. For example, two
                // samples of 100 hits with a summed distance of 40000 give (200 + 200) / 2 = 200.
                maxHits = (int)((sumHits + MapTileManager.isqrtLong(sumVariance, 0,
                                                                    sumVariance / 2)) / sampleCount);
            } else {
                // Without outliers, the radius is the larger of the smallest hit count and the
                // root of the weakest sample's distance from the average.
                long minDistance = (long)flatMin;
                long distance = worst.location.roughDistance(location);
                maxHits = (int)Math.max(minDistance,
                                        MapTileManager.isqrtLong(distance, 0,
                                                                 distance / 2));
            }
        }

        update(location, -1, -1, maxHits);
    }

    /**
     * Callback method for results.  Records the single result as a sample,
     * or updates the request status.
     * @param results the results
     */
    public final void onResults(PlayerSession[] results) {
        CellLocationEntry location = null;

        // If we have a valid cell id location, use it
        if (results != null && results.length == 1) {
            // Only a single result is used; null, empty or multiple results fall through to error
            // 4.
            PlayerSession cellId = results[0];
            if (cellId.isInitial()) {
                // Update the client-side location cache
                long now = System.currentTimeMillis();
                // worldKey must be set before results arrive, because its ids tag the cache entry.
                location =
                    new CellLocationEntry(worldKey.majorId,
                                          worldKey.minorId,
                                          cellId.size,
                                          cellId.coordinate,
                                          now);

                // Update the cell's physical centroid and range
                recordSample(location);

                // Pass the reported location on to the authorization manager
                authManager.recordSample(location);
            } else {
                // A non-idle result still gives the authorization manager an entry for this cell,
                // built from the cell ids alone.
                location =
                    CellLocationEntry.create(worldKey.majorId,
                                             worldKey.minorId);
                authManager.recordSample(location);
                
                // Mark the request as failed
                setState(1);
            }
        } else {
            // Treat an error or empty result set as a client-side error
            setState(1);
        }

        // Invalidate the results
        valid = false;

        // Wake anyone who's waiting
        wakeWaiters();
    }

    /**
     * Looks up the serving cell on the server and waits for onResults. Without a readable cell it
     * reports error 1; the same cell while its last lookup is under twelve minutes old is not
     * asked again.
     */
    public final void doRequest() {
        WorldKey key = WorldKey.getCurrent();
        if (key == null || !key.isValid()) {
            setState(0);
            return;
        }
        if (key.equals(worldKey) && !isStale(worldKey)) {
            return;
        }
        worldKey = key;
        valid = true;
        // Sent at once (enabled): the loader waits for its answer.
        MapTileManager.getInstance().submit(new PlayerSession(new WorldKey[] {key},
            new ReportEntry[] {ReportEntry.getEmpty()}, false, true, this));
        synchronized (lock) {
            if (valid) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
