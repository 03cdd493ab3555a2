package unnamed;

public final class CellInfo {
   private final String label;
   private final int homeMcc;
   private final int homeMnc;
   private final int tier;
   private final int networkType;
   public final int mcc;
   public final int mnc;
   public final int lac;
   public final int cellId;
   public final long timestamp;
   private static CellInfoSource listener;
   private static boolean enabled = true;
   private static CellInfo empty;

   /**
    * Only cellId and lac feed the hash, matching equals, so entries that differ only in label,
    * country and network codes or timestamp collide and compare equal.
    */
   public final int hashCode() {
      return this.cellId * 29 + this.lac;
   }

   public static void disable() {
      enabled = false;
   }

   /**
    * A null source disables the class, and getCurrent then falls back to the shared empty entry.
    */
   public static void setListener(CellInfoSource source) {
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
   public static CellInfo getEmpty() {
      CellInfo entry;
      if(empty == null) {
         long now = System.currentTimeMillis();
         entry = new CellInfo((String)null, -1, -1, -1, -1, -1, -1, -1, -1, -1, now);
         empty = entry;
      }

      return empty;
   }

   public static CellInfo getCurrent() {
      CellInfo result;
      if(listener == null) {
         result = getEmpty();
      } else {
         result = listener.getCellInfo();
      }

      return result;
   }

   public final boolean isValid() {
      boolean result;
      // An entry counts as valid by its cellId alone: -1 means invalid.
      if(this.cellId != -1) {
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
            CellInfo other = (CellInfo)obj;
            if(this.cellId == other.cellId && this.lac == other.lac) {
               return result;
            }
         }

         result = false;
      }

      return result;
   }

   private CellInfo(String label, int networkType, int cellId, int lac, int side, int mcc, int mnc, int homeMcc, int homeMnc, int tier, long timestamp) {
      this.label = label;
      this.cellId = cellId;
      this.lac = lac;
      this.mcc = mcc;
      this.mnc = mnc;
      this.homeMcc = homeMcc;
      this.homeMnc = homeMnc;
      this.networkType = networkType;
      this.tier = tier;
      this.timestamp = timestamp;
   }

   public static CellInfo create(String label, int level, int cellId, int lac, int side, int x, int y, int min, int max, int tier, long timestamp) {
      return new CellInfo(label, level, cellId, lac, side, x, y, min, max, tier, timestamp);
   }

   public static CellInfo create(String label, int networkType, int cellId, int lac, int side, int x, int y, int homeMcc, int homeMnc, int tier) {
      long ts = System.currentTimeMillis();
      return new CellInfo(label, networkType, cellId, lac, side, x, y, homeMcc, homeMnc, tier, ts);
   }
}
