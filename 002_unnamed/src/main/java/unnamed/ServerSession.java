package unnamed;

/**
 * Each instance takes the next value of the shared counter as its id, starting at 0, and toString
 * shows only that id.
 */
public final class ServerSession implements ServerRequest, Callback {
   private final PreviewController owner;
   private final DataRecord record;
   private final int instanceId;
   private final long startTime;
   private static int instanceCounter;
   public static int retryCount;
   public boolean enabled = true;

   public ServerSession(PreviewController owner, String name) {
      this(owner, name, (Item)null);
   }

   public ServerSession(PreviewController owner, Item item) {
      this(owner, (String)null, item);
   }

   private void enqueue() {
      TileMapController.current().push(this);
   }

   /** The timer that sends the request again after the retry delay. */
   public TimerThread loader;

   /** The retry delay has passed: the request goes out once. */
   public final void tick() {
      this.loader.cancel();
      this.enqueue();
   }

   public final void toggleFlag() {
      this.record.setRecord(17, this.record.createRecord(17));
   }

   /**
    * With a positive retryCount and key 17 present, the session is handed to a Timer with
    * retryCount; otherwise it is pushed right away.
    */
   public final void dispatch() {
      if(retryCount > 0 && this.record.hasKey(17)) {
         this.loader = new TimerThread(this);
         this.loader.schedule(retryCount);
      } else {
         this.enqueue();
      }

   }

   /**
    * Either name or item is required, and name wins when both are given. Key 51 is always set to
    * true.
    */
   private ServerSession(PreviewController owner, String name, Item item) {
      this.startTime = System.currentTimeMillis();
      this.owner = owner;
      this.instanceId = instanceCounter++;
      this.record = new DataRecord(MessageKind.SERVER_KIND);
      if(name == null) {
         if(item == null) {
            // Both name and item null is rejected.
            throw new IllegalArgumentException();
         }

         this.record.put(2, EmptyTile.encodeItem(item));
      } else {
         this.record.put(1, name);
      }

      this.record.put(51, true);
   }

   public final void configure(int timeoutMillis) {
      DataRecord rootRecord = this.record.createRecord(33);
      this.record.setRecord(33, rootRecord);
      DataRecord entryRecord = new DataRecord(MessageKind.ENTRY_KIND);
      entryRecord.putInt(16, 2);
      rootRecord.put(34, entryRecord);
      rootRecord.putInt(35, 64);
      rootRecord.putInt(36, timeoutMillis);
   }

   public final String toString() {
      return new StringBuffer("SVR[").append(this.instanceId).append("]").toString();
   }

   public final boolean isReady() {
      return this.enabled;
   }

   public final int getOrder() {
      return 40;
   }

   /** The reply record, once it came. */
   public volatile DataRecord reply;

   /** Asks for one more tile of the panorama, at column x and row y (after configure). */
   public final void setWindow(int x, int y) {
      DataRecord window = new DataRecord(null);
      window.setInt(39, x);
      window.setInt(40, y);
      this.record.getRecord(33).putRecord(37, window);
   }

   /**
    * The id of the neighbouring view the key (a heading in 1/65536 turns) looks at, from the
    * reply's links (3, then 49, a 52 per link: 53 heading, 54 id): the link nearest to the
    * heading, less than a quarter turn off. Null when there is none.
    */
   public final String getLabel(int key) {
      DataRecord links = this.properties(49);
      String best = null;
      int bestOff = 16384;
      for (int i = 0; links != null && i < links.count(52); i++) {
         DataRecord link = links.getRecordAt(52, i);
         int off = (link.getInt(53) - key) & 0xffff;
         off = Math.min(off, 65536 - off);
         if (off < bestOff) {
            bestOff = off;
            best = link.getString(54);
         }
      }
      return best;
   }

   /** The reply's property group of the tag (3, then 1 the panorama, 49 its links), or null. */
   private DataRecord properties(int tag) {
      DataRecord properties = this.reply != null ? this.reply.getRecord(3) : null;
      return properties != null ? properties.getRecord(tag) : null;
   }

   /** The id of the panorama the server found (reply field 2); null when there is none there. */
   public final String getPanoramaId() {
      return this.reply != null ? this.reply.getString(2) : null;
   }

   /** The panorama's picture width (size 0) or height (size 1) in pixels, 0 when unknown. */
   public final int getSize(int size) {
      DataRecord panorama = this.properties(1);
      return panorama != null ? panorama.getIntOrDefault(3 + size, 0) : 0;
   }

   /** The point the panorama stands at, or null. */
   public final Item getPoint() {
      DataRecord point = this.properties(1) != null ? this.properties(1).getRecord(10) : null;
      return point != null ? EmptyTile.decodeItem(point) : null;
   }

   /** The tiles that came (17, a 22 per tile): the entry i's column (0), row (1). */
   public final int getTileCount() {
      DataRecord tiles = this.reply != null ? this.reply.getRecord(17) : null;
      return tiles != null ? tiles.count(22) : 0;
   }

   public final int getTilePosition(int i, int axis) {
      return this.reply.getRecord(17).getRecordAt(22, i).getInt(23 + axis);
   }

   /** The image bytes of tile entry i. */
   public final byte[] getTileImage(int i) {
      return this.reply.getRecord(17).getRecordAt(22, i).getBytes(25);
   }

   /** The request record, as an int length and the record bytes. */
   public final void write(java.io.DataOutput out) throws java.io.IOException {
      byte[] bytes = this.record.toByteArray();
      out.writeInt(bytes.length);
      out.write(bytes);
   }

   /** The reply: a record read the same way (a negative length marks compressed data). */
   public final void read(java.io.DataInput in) throws java.io.IOException {
      this.reply = Checker.readBag(null, in);
   }
}
