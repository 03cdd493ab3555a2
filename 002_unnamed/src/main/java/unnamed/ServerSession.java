package unnamed;

/**
 * Each instance takes the next value of the shared counter as its id, starting at 0, and toString
 * shows only that id.
 */
public final class ServerSession implements Measurable, Callback {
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
      this.record.put(17, this.record.getRecord(17));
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
      this.record = new DataRecord(Clock.SERVER_KIND);
      if(name == null) {
         if(item == null) {
            // Both name and item null is rejected.
            throw new IllegalArgumentException();
         }

         this.record.put(2, item.getKey());
      } else {
         this.record.put(1, name);
      }

      this.record.put(51, true);
   }

   public final void configure(int timeoutMillis) {
      DataRecord rootRecord = this.record.getRecord(33);
      this.record.put(33, rootRecord);
      DataRecord entryRecord = new DataRecord(Clock.ENTRY_KIND);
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
   public DataRecord reply;

   /**
    * The label of the neighbouring view with the key, from the reply: entries in field 3 with
    * key 1 and label 2. Null when there is none.
    */
   public final String getLabel(int key) {
      if (this.reply == null) {
         return null;
      }
      for (int i = 0; i < this.reply.count(3); i++) {
         DataRecord entry = this.reply.getRecordAt(3, i);
         if (entry.getInt(1) == key) {
            return entry.getString(2);
         }
      }
      return null;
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
