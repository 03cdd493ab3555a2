package unnamed;

public final class RankEntry {
   private final String label;
   private final int minLevel;
   private final int maxLevel;
   private final int tier;
   private final int kind;
   public final int xOffset;
   public final int yOffset;
   public final int rank;
   public final int index;
   public final long timestamp;
   private static DataSource listener;
   private static boolean enabled = true;
   private static RankEntry empty;

   /**
    * Only index and rank feed the hash, matching equals, so entries that differ only in label,
    * position or timestamp collide and compare equal.
    */
   public final int hashCode() {
      return this.index * 29 + this.rank;
   }

   public static void disable() {
      enabled = false;
   }

   /**
    * A null source disables the class, and getCurrent then falls back to the shared empty entry.
    */
   public static void setListener(DataSource source) {
      enabled = true;
      if(source == null) {
         enabled = false;
      }

      listener = source;
      getCurrent();
   }

   /**
    * Built lazily on the first call and reused afterwards. Every int field is -1, so isValid is
    * false, and the timestamp comes from that first call.
    */
   public static RankEntry getEmpty() {
      RankEntry entry;
      if(empty == null) {
         long now = System.currentTimeMillis();
         entry = new RankEntry((String)null, -1, -1, -1, -1, -1, -1, -1, -1, -1, now);
         empty = entry;
      }

      return empty;
   }

   public static RankEntry getCurrent() {
      RankEntry result;
      if(listener == null) {
         result = getEmpty();
      } else {
         result = listener.getCanvas();
      }

      return result;
   }

   public final boolean isValid() {
      boolean result;
      // An entry counts as valid by its index alone: -1 means invalid.
      if(this.index != -1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Equality uses the same two fields as hashCode. The exact-class check keeps any other type
    * unequal.
    */
   public final boolean equals(Object obj) {
      boolean result = true;
      if(this != obj) {
         if(obj != null && this.getClass() == obj.getClass()) {
            RankEntry other = (RankEntry)obj;
            if(this.index == other.index && this.rank == other.rank) {
               return result;
            }
         }

         result = false;
      }

      return result;
   }

   private RankEntry(String label, int kind, int index, int rank, int side, int xOffset, int yOffset, int minLevel, int maxLevel, int tier, long timestamp) {
      this.label = label;
      this.index = index;
      this.rank = rank;
      this.xOffset = xOffset;
      this.yOffset = yOffset;
      this.minLevel = minLevel;
      this.maxLevel = maxLevel;
      this.kind = kind;
      this.tier = tier;
      this.timestamp = timestamp;
   }

   public static RankEntry create(String label, int level, int index, int rank, int side, int x, int y, int min, int max, int tier, long timestamp) {
      return new RankEntry(label, level, index, rank, side, x, y, min, max, tier, timestamp);
   }

   public static RankEntry create(String label, int kind, int index, int rank, int side, int x, int y, int minLevel, int maxLevel, int tier) {
      long ts = System.currentTimeMillis();
      return new RankEntry(label, kind, index, rank, side, x, y, minLevel, maxLevel, tier, ts);
   }
}
