/*
 * Holds one map tile's encoded bytes and turns them into a 128x128 image on demand. getImage
 * decodes on the calling thread until a background worker runs; after that it queues the tile and
 * returns the older or placeholder image, and the worker decodes it and calls hide on the
 * registered MapScreen. The first decode is timed, and if it took over 70 ms the single worker
 * thread is started. Tiles serialize as their key, an unsigned-short length and the bytes. The
 * queue, locks, flags and placeholder images are static and shared by every tile.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public final class TileImage implements Runnable {
  /**
   * Set once the worker thread starts and cleared by the worker when it stops; setData and
   * getImage read it to choose between queuing and decoding inline.
   */
  private static volatile boolean workerStarted;
  private static volatile boolean shutdownRequested;

  /**
   * Guards tileQueue, while workerLock is only what the worker waits on and is woken through.
   */
  private static Object queueLock = new Object();
  /**
   * FIFO of tiles waiting to decode, recreated on each worker start; enqueue keeps out tiles equal
   * by key.
   */
  private static volatile Vector tileQueue;

  private static Object workerLock = new Object();

  /**
   * Selects the blank placeholder instead of the loading one while no image exists.
   */
  private boolean blank;
  public MapTile key;
  public long lastAccess;
  private byte[] data;
  /**
   * True while baseImage is an image given from outside that a decode of data should replace; it
   * is still returned meanwhile.
   */
  public boolean imageStale;

  /** Set when the server answered that it has no image for this tile. */
  public boolean failed;

  /** Bytes of the tile image still expected from the server. */
  public long pendingBytes;
  /**
   * image holds the last level-0 decode, while baseImage is what getImage returns and can be
   * another level; revertImage copies image back.
   */
  private ImageWrapper image;
  private ImageWrapper baseImage;
  public int imageLevel;
  public int updateCount;
  public long firstTouchTime;
  private long lastTouchTime;

  private static MapScreen imageLoader;

  /**
   * Null until the first timed decode; true means that decode took over 70 ms and decodes go
   * through the worker.
   */
  private static Boolean imageDecodeFast = null;

  private static ImageWrapper no_tile;
  private static ImageWrapper load_tile;
  private static ImageWrapper blank_tile;


  /**
   * Tiles are equal when their keys are equal or both null, matching hashCode's use of key.hash.
   */
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof TileImage)) return false;

    TileImage tile = (TileImage) other;
    if (key != null) return key.equals(tile.key);
    if (tile.key != null) return false;
    return true;
  }

  public final int hashCode() {
    MapTile k = this.key;
    return k != null ? k.hash : 0;
  }

  /**
   * The length goes out as a short and read takes it back unsigned, so up to 65535 bytes
   * round-trip.
   */
  public final void write(DataOutput out)
      throws IOException {
    key.write(out);
    out.writeShort(data.length);
    out.write(data);
  }

  /**
   * The worker sees the flag after waking, clears workerStarted and exits, so a later decode can
   * start a new one.
   */
  public static void shutdown() {
    shutdownRequested = true;
    notifyWorkers();
  }

  public static void setImageLoader(MapScreen loader) {
    TileImage.imageLoader = loader;
  }

  private TileImage(MapTile key) {
    this(key, null, false);
  }

  public TileImage(MapTile key, ImageWrapper image) {
    this(key, image, false);
  }

  private TileImage(MapTile key, byte[] data) {
    this.key = key;
    setData(data);
  }

  public TileImage(MapTile key, ImageWrapper image, boolean blank) {
    this.key = key;
    this.blank = blank;
    this.baseImage = image;
    this.imageStale = image != null;
  }

  private static void notifyWorkers() {
    synchronized (workerLock) {
      workerLock.notifyAll();
    }
  }

  private static void startWorker() {
    if (!workerStarted) {
      shutdownRequested = false;
      tileQueue = new Vector();

      // The worker is a keyless TileImage; its priority is min(2, 5), which is 2.
      Thread t = new Thread(new TileImage(null));
      t.setPriority(Math.min(2, 5));
      t.start();
      workerStarted = true;
    }
  }

  public final void revertImage() {
    this.baseImage = this.image;
    this.imageLevel = 0;
  }

  public final boolean hasImage() {
    return baseImage != null;
  }

  public final boolean hasData() {
    return data != null;
  }

  /**
   * Only tiles with data drop their images, since they can decode again from it.
   */
  public final synchronized void clear() {
    if (hasData()) {
      baseImage = null;
      image = null;
      imageLevel = 0;
    }
  }

  public final void discardStaleImage() {
    if (imageStale) {
      imageStale = false;
      baseImage = null;
    }
  }

  /**
   * With no counted updates, a touch more than 2000 ms after the last one (unless the last equals
   * threshold) restarts firstTouchTime; e.g. last 1000, now 4000 gives 3000 > 2000, so
   * firstTouchTime becomes 4000.
   */
  public final void touch(long time, long threshold) {
    if ((updateCount == 0) && (lastTouchTime != threshold) && (time - lastTouchTime > 2000L)) {
      firstTouchTime = 0L;
    }

    if (firstTouchTime == 0L) {
      firstTouchTime = time;
    }
    lastTouchTime = time;

    if (hasImage()) {
      // Counts touches only while a non-stale image exists, capped at Integer.MAX_VALUE.
      if ((!imageStale) &&
          (updateCount < 2147483647)) {
        updateCount += 1;
      }
    }
  }

  public final void setImage(ImageWrapper image, int level) {

    // Only level 0 is remembered in image, so revertImage returns to the last level-0 image.
    if (level == 0) {
      this.image = image;
    }
    this.baseImage = image;
    this.imageLevel = level;
  }

  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.key.toString());
    sb.append(data != null ? "B" + data.length : "B?");
    return sb.toString();
  }

  public final int dataLength() {
    return data != null ? data.length : 0;
  }

  /**
   * Data can be set once; the image is discarded but a stale baseImage is kept so it shows until
   * the new decode replaces it.
   */
  public final synchronized void setData(byte[] data) {
    if (!hasData()) {
      this.imageLevel = 0;
      this.data = data;
      this.image = null;
      if (!this.imageStale) {
        this.baseImage = null;
      }

      if (workerStarted) {
        enqueue(this);
      }
    } else {
      throw new RuntimeException("Tile already complete");
    }
  }

  public static TileImage read(DataInput in)
      throws IOException {
    MapTile key = MapTile.read(in);

    int dataLen = in.readUnsignedShort();
    byte[] data = new byte[dataLen];
    in.readFully(data);

    return new TileImage(key, data);
  }

  /**
   * Decodes inline when no worker runs; with a worker it queues the tile and returns the stale
   * image or a placeholder. A tile without data but with a stale image returns that image
   * unchanged.
   */
  public final synchronized ImageWrapper getImage() {
    this.lastAccess = System.currentTimeMillis();
    if ((baseImage == null) || (imageStale)) {
      if (hasData()) {
        if (workerStarted) {
          enqueue(this);
          if (baseImage == null) {
            return getPlaceholder();
          }
          return baseImage;
        }
        decode();
      } else if (baseImage == null) {
        return getPlaceholder();
      }

    }

    if (baseImage == null) {
      throw new IllegalStateException("null image");
    }

    // Every returned image must be exactly 128x128.
    if ((baseImage.getHeight() != 128) || (baseImage.getWidth() != 128))
      throw new IllegalArgumentException(
          "wrong image size: " + baseImage.getWidth() + " " + baseImage.getHeight());

    return baseImage;
  }

  private static void enqueue(TileImage job) {
    if (!job.hasData()) throw new IllegalStateException("MapTile is not complete");

    synchronized (queueLock) {
      if (!tileQueue.contains(job)) {
        tileQueue.addElement(job);
        notifyWorkers();
      }
    }
  }

  /**
   * The decode worker: takes queued tiles one at a time and decodes their images, asking the map
   * to draw again after each, until shutdown. It then marks itself stopped, so a later decode can
   * start a new worker.
   */
  public final void run() {
    while (true) {
      synchronized (workerLock) {
        // The 5-second timeout and loop recheck the shutdown flag and queue even if a wakeup is
        // missed.
        while (!shutdownRequested && tileQueue.isEmpty()) {
          try {
            workerLock.wait(5000L);
          } catch (InterruptedException e) {
            // look at the queue again
          }
        }
      }
      if (shutdownRequested) {
        workerStarted = false;
        return;
      }
      TileImage job = null;
      // The queue head is taken under queueLock, separate from the wait, so enqueue never blocks
      // on the waiting worker.
      synchronized (queueLock) {
        if (!tileQueue.isEmpty()) {
          job = (TileImage) tileQueue.elementAt(0);
          tileQueue.removeElementAt(0);
        }
      }
      if (job != null) {
        job.decode();
        MapScreen screen = imageLoader;
        if (screen != null) {
          screen.hide();
        }
      }
    }
  }

  /**
   * Synchronized on the tile, so the worker and getImage never decode the same tile at once.
   */
  private synchronized void decode() {
    if ((baseImage == null) || (imageStale)) {
      long te = System.currentTimeMillis();

      if (imageDecodeFast != null) {
        // A known-slow result with no worker running, as after shutdown, starts the worker again.
        if ((imageDecodeFast.booleanValue()) && (!workerStarted))
          startWorker();
      }
      else {
        // Before the first timed decode, collection runs and the clock restarts so only decoding
        // is measured.
        System.gc();

        te = System.currentTimeMillis();
      }

      ImageWrapper newImage;
      if (data.length != 0) {
        // Three bytes give a solid RGB fill; e.g. 0x12, 0x34, 0x56 give 0x123456 over the whole
        // 128x128 image.
        if (data.length == 3) {
          // three bytes describe a solid RGB colour
          int argb = 0;
          byte[] tmpData = this.data;
          int offset = 0;
          if (tmpData.length >= 0 + offset + 3) {
            int result = (tmpData[(0 + offset + 0)] & 0xFF) << 16;
            result |= (tmpData[(0 + offset + 1)] & 0xFF) << 8;
            argb = result | tmpData[(0 + offset + 2)] & 0xFF;
          }

          newImage = LocationReporter.getInstance().getConverter()
              .createImage(128, 128);
          GraphicsContext g = newImage.getGraphics();
          g.setColor(argb);
          g.fillRect(0, 0, 128, 128);
        }
        else {
          byte[] tmpData = this.data;
          byte[] magic = magicHeader;
          boolean hasMagic = false;
          // Data starting with the four magicHeader bytes is unpacked by AuthManager before
          // decoding.
          if (tmpData.length >= 0 + magic.length) {
            hasMagic = true;
            for (int i = 0; i < magic.length; i++) {
              if (tmpData[(0 + i)] != magic[i]) {
                hasMagic = false;
                break;
              }
            }
          }

          if (hasMagic) {
            try {
              tmpData = this.data;
              tmpData = AuthManager.unpackImageData(tmpData);

              newImage = LocationReporter.getInstance().getConverter()
                  .decodeImage(tmpData, 0, tmpData.length);
            }
            catch (IllegalArgumentException e) {
              // A failed unpack or decode logs the error and shows the no-tile image.
              EventLogger.logError("MAP", e);
              newImage = getNoTile();
            }

          }
          else {
            newImage = LocationReporter.getInstance().getConverter()
                .decodeImage(data, 0, data.length);
          }

        }

      }
      else {
        // Empty data shows the no-tile image.
        newImage = getNoTile();
      }

      setImage(newImage, 0);

      // Only the first decode sets the flag; e.g. a 120 ms decode sets true and starts the worker,
      // while 50 ms sets false and decoding stays inline.
      if (imageDecodeFast == null)
        if (System.currentTimeMillis() - te > 70L) {
          imageDecodeFast = new Boolean(true);
          startWorker();
        }
        else {
          imageDecodeFast = new Boolean(false);
        }
      this.imageStale = false;

      System.currentTimeMillis();
    }
  }

  /**
   * Loaded once and cached; if loading fails a plain 128x128 image is created and cached instead.
   */
  private static ImageWrapper getNoTile() {
    AuthManager converter = LocationReporter.getInstance().getConverter();
    if (no_tile == null)
      try {
        no_tile = converter.loadImage("/no_tile_128.png");
      }
      catch (IOException e) {
        no_tile = converter.createImage(
            128, 128);
        EventLogger.logError("MAP",
            e);
      }

    return no_tile;
  }

  private ImageWrapper getPlaceholder() {
    // Both images load together, retried while either is missing; on failure both share one plain
    // 128x128 image.
    if ((blank_tile == null) || (load_tile == null)) {
      AuthManager converter = LocationReporter.getInstance().getConverter();
      try {
        load_tile = converter.loadImage("/loading_tile.png");
        blank_tile = converter.loadImage("/blank_tile.png");
      }
      catch (IOException e) {
        blank_tile = load_tile = converter.createImage(
            128, 128);
        EventLogger.logError("MAP",
            e);
      }

    }

    return this.blank ? blank_tile : load_tile;
  }

  private static byte[] magicHeader = {67, 74, 80, 71};
}
