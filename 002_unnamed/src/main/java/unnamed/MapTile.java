/*
 * Holds one map tile's raw bytes and turns them on demand into a 128×128 image, with shared
 * placeholder images for loading, blank and missing tiles. getImage decodes inline through load,
 * or, once the background thread runs, puts the tile on a shared queue that run drains one tile at
 * a time, repainting through the listener after each. The first timed decode sets fastDevice, and
 * when it comes out true the worker thread is started. setData, release and stale mark when an
 * image must be decoded again, and touch keeps hit and timing counters for each tile.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class MapTile implements Runnable {

    /**
     * Null until the first load finishes; from then on it decides whether load and resume start
     * the worker thread.
     */
    private static Boolean fastDevice = null;

    private static Engine listener = null;

    /**
     * Replaced with a fresh Vector by each startWorker; adds and removes happen under queueLock.
     */
    private static volatile Vector loadQueue = null;

    private static volatile boolean workerStarted = false;

    private static volatile boolean queueClosed = false;

    /**
     * Empty means a missing tile, exactly three bytes a solid RGB colour, anything else an encoded
     * image that may carry the packed-format signature.
     */
    private byte[] data;

    /**
     * Last image set with type 0; applyPending copies it back into image.
     */
    private ImageWrapper pendingImage;

    private ImageWrapper image;

    public int sourceKind;

    private boolean blank;

    public TileKey id;

    /**
     * True when image came from older data, so the next getImage decodes again while the old image
     * can still be shown.
     */
    public boolean stale;

    private long lastTime;

    public long lastAccess;

    public long startTime;

    public int hits;

    private static Object queueLock = new Object();
    
    private static Object waitLock = new Object();

    private static ImageWrapper loadingImage;

    private static ImageWrapper blankImage;

    private static ImageWrapper missingImage;


    private static final byte[] signature = {'C', 'J', 'P', 'G'};

    private MapTile(TileKey id) {
	this(id, null, false);
    }

    /**
     * Tiles are equal by id alone, and two tiles with null ids are equal; the queue's contains
     * check relies on this.
     */
    public boolean equals(Object obj) {
	// check identity
	if (this == obj) {
	    return true;
	}

	// check type of tile
	if (!(obj instanceof MapTile)) {
	    return false;
	}

	// now compare ID's
	MapTile mp = (MapTile)obj;
	if (this.id != null) {
	    return this.id.equals(mp.id);
	}
	
	if (mp.id != null) {
	    return false;
	}
	
	// both id's are null
	return true;
    }

    public int hashCode() {
	if (id != null) {
	    return id.hash;
	}
	return 0;
    }

    public boolean hasImage() {
	if (image != null) {
	    return true;
	}
	return false;
    }

    public boolean hasData() {
	if (data != null) {
	    return true;
	}
	return false;
    }

    public static void setListener(Engine l) {
	listener = l;
    }
    
    private static void wakeWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }
    
    private static void startWorker() {
	if (!workerStarted) {
	    queueClosed = false;
	    loadQueue = new Vector();
	    Thread t = new Thread(new MapTile(null));
	    // Math.min(2, NORM_PRIORITY) is 2, so the worker always runs below normal priority.
	    t.setPriority(Math.min(2, Thread.NORM_PRIORITY));
	    t.start();
	    workerStarted = true;
	}    
    }

    private void load()  
    {
	// only load if we have no image or the image is stale
	if ((image == null) || stale) {
	    // start timing
	    long currentTime = System.currentTimeMillis();

	    // determine if we should start a device thread
	    if (fastDevice != null) {
		if (fastDevice.booleanValue() && !workerStarted) {
		    startWorker();
		}
	    } else {
		// Only before the first timed decode: a collection runs first and the clock restarts, so
		// that its time is not counted.
		System.gc();
		currentTime = System.currentTimeMillis();
	    }
	    
	    // look at the data
	    ImageWrapper img = null;
	    if (data.length == 0) {
		img = getMissingImage();
	    } else if (data.length == 3) {
		// Solid color mode
		if (data.length >= 3) {
		    // Each byte is masked with 0xFF so negative bytes do not sign-extend; for example
		    // 0x12, 0x34, 0x56 give 0x123456.
		    int rgb = ((((int)data[0])&0x0FF)<<16)
			       |((((int)data[1])&0x0FF)<<8)
			       |(((int)data[2])&0x0FF);
		    img = AppConfig.getInstance().getImageLoader().createImage(128,128);
		    Painter g = img.createGraphics();
		    g.setColor(rgb);
		    g.fillRect(0,0,128,128);
		} else {
		    img = getMissingImage();
		}
	    } else {
		// check if is our compressed format
		boolean aCJPG = false;
		int offset = 0;
		// The signature is matched only at the start of the data.
		if(data.length >= offset+signature.length) {
		    boolean matched = true;
		    for(int i = 0; i < signature.length; i++) {
			if(data[offset+i] != signature[i]) {
			    matched = false;
			    break;
			}
		    }
		    if (matched) {
			aCJPG = true;
		    }
		}
		
		if (aCJPG) {
		    try {
			byte[] unpacked = EmptyTile.unpack(data);
			img = AppConfig.getInstance().getImageLoader().decodeImage(unpacked, 0, unpacked.length);
		    } catch(IllegalArgumentException ill) {
		       // A packed tile that fails to unpack is logged and shown as the missing-tile image.
		       EventLog.recordError("MAP", ill);
                       img = getMissingImage();
		    }
		} else {
		    // Load image from data
		    img = AppConfig.getInstance().getImageLoader().decodeImage(data, 0, data.length);
		}
	    }
	    setImage(img, 0);
	    
	    // record timing
	    long msecs = System.currentTimeMillis() - currentTime;
	    
	    // set the fast device flag
	    if (fastDevice == null) {
		// Set once, from the first decode: more than 70 ms gives true and starts the worker,
		// otherwise false.
		if (msecs > 70) {
		    fastDevice = new Boolean(true);
		    startWorker();
		} else {
		    fastDevice = new Boolean(false);
		}
	    }

	    stale = false;
	}
    }

    /**
     * Throws when the tile has no data; a tile already queued (equal by id) is not added a second
     * time.
     */
    private static void enqueue(MapTile tile) 
    { 
	if (tile.hasData()) {
            synchronized(queueLock) {
                // Add the tile to the queue
                if (!loadQueue.contains(tile)) {
                    loadQueue.addElement(tile);
                    wakeWaiters();
                }
	    }
	} else {
	    throw new IllegalStateException("MapTile is not complete");
	}
    }

    public static void shutdown() {
        // run checks this flag at the top of each pass, so the worker ends after its current tile
        // or wait and then clears workerStarted.
        queueClosed = true;
        wakeWaiters();
    }
    
    /** Set when the tile has been asked for from the server and the data is still to come. */
    public boolean requested;

    /** The tile data arrived: it is decoded on the next getImage, and the map is redrawn. */
    public synchronized void setData(byte[] data) {
        this.data = data;
        this.requested = false;
        // Stale is set only when an older image exists, so that image stays visible until the new
        // data is decoded.
        this.stale = (image != null);
        if (listener != null) {
            listener.repaint();
        }
    }

    /** Drops the decoded image to free memory; the data stays, so it can be decoded again. */
    public synchronized void release() {
        image = null;
        pendingImage = null;
    }

    /** Lets the loading thread run again after shutdown, on devices that use it. */
    public static void resume() {
        queueClosed = false;
        if (fastDevice != null && fastDevice.booleanValue()) {
            startWorker();
        }
    }

    /**
     * The loading thread: decodes queued tiles one at a time and asks the map to redraw, until
     * shutdown.
     */
    public void run() {
        while (!queueClosed) {
            MapTile next = null;
            synchronized (queueLock) {
                if (!loadQueue.isEmpty()) {
                    next = (MapTile) loadQueue.elementAt(0);
                    loadQueue.removeElementAt(0);
                }
            }
            if (next == null) {
                synchronized (waitLock) {
                    try {
                        // The one-second timeout makes the loop check queueClosed again even when
                        // no notify arrives.
                        waitLock.wait(1000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                continue;
            }
            // Locking the tile keeps load from overlapping getImage, setData or release, which
            // lock on the same tile.
            synchronized (next) {
                next.load();
            }
            if (listener != null) {
                listener.repaint();
            }
        }
        workerStarted = false;
    }

    private static ImageWrapper getMissingImage() {
        EmptyTile nt = AppConfig.getInstance().getImageLoader();
        if (missingImage == null) {
            try {
                missingImage = nt.loadImage("/no_tile_128.png");
            } catch(IOException e) {
                missingImage = nt.createImage(128, 128);
                EventLog.recordError("MAP", e);
            }
        }
        return missingImage;
    }
    
    private ImageWrapper getLoadingImage() {
        // Both images load together once; if either fails, both share one plain 128×128 image.
        if (blankImage == null || loadingImage == null) {
            EmptyTile nt = AppConfig.getInstance().getImageLoader();
            try {
                loadingImage = nt.loadImage("/loading_tile.png");
                blankImage = nt.loadImage("/blank_tile.png");
            } catch(IOException e) {
                loadingImage = blankImage = nt.createImage(128, 128);
		EventLog.recordError("MAP", e);
            }
        }
        if (blank) {
            return blankImage;
        }
        return loadingImage;
    }
    public void applyPending() {
        image = pendingImage;
        sourceKind = 0;
    }
    public void discardStale() {
        if (stale) {
            stale = false;
            image = null;
        }
    }

    public void touch(long now,
            long previousRefresh) {
        // Example: with no hits and a last touch outside the previous refresh, a gap of more than
        // 2000 ms resets startTime to now.
        if (hits == 0 && this.lastTime != previousRefresh) {
            if (now - this.lastTime > 2000) {
                this.startTime = 0;
            }
        }
        if (this.startTime == 0) {
            this.startTime = now;
        }
        this.lastTime = now;
        // Only a current, non-stale image counts as a hit, and the count stops at
        // Integer.MAX_VALUE instead of wrapping.
        if (hasImage() && !stale) {
            if (hits < Integer.MAX_VALUE) {
                hits++;
            }
        }
    }

    public void setImage(ImageWrapper img, int type) {
        if (type == 0 ) {
	    this.pendingImage = img;
	}
	image = img;
	this.sourceKind = type;
    }

    public MapTile(TileKey id, ImageWrapper image, boolean isBlank) {
        this.id = id;
        blank = isBlank;
        this.image = image;
        // A tile built with an image starts stale, so it is decoded again as soon as it has data.
        stale = (this.image != null);
    }

    public String toString() {
	    
      StringBuffer str = new StringBuffer(id.toString());
      if (this.data != null) {
	    str.append("B").append(data.length);
      } else {
	    str.append("B?");
      }
      return str.toString();
    }

    /**
     * Returns the placeholder while there is no data, queues the tile when the worker runs, and
     * otherwise decodes inline before returning.
     */
    public synchronized ImageWrapper getImage() {
	lastAccess = System.currentTimeMillis();
        // Load the image if we have the data and either we do
        // not have an image or if the image is stale.
        if (hasData() && (image == null || stale)) {
            // On the worker path, the caller gets the old image or the loading image while the
            // decode waits in the queue.
            if (workerStarted) {
                enqueue(this);
		if (image == null) {
		    return getLoadingImage();
		}
		return image;
	    } else {
		load();
	    }
        } else if (image == null) {
            return getLoadingImage();
        }
        
        if (image != null) {
            // Only 128×128 images are returned; any other size throws.
            if (image.getImageHeight() == 128 &&
                image.getImageWidth() == 128) {
                return image;
            }
            throw new IllegalArgumentException("wrong image size: " + image.getImageWidth() + " " + image.getImageHeight());
        }
	// Reached when load left image null, for example when decoding returned no image.
	throw new IllegalStateException("null image");
    }
}
